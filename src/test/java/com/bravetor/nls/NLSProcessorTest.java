/*
 * Tests the NLS processor end to end: each test writes list and PO files under a temporary project
 * folder, runs a full build through the example project, checks the returned markers, compiles the
 * generated interface with the system Java compiler and decodes the .nls resource byte by byte.
 * One test calls the generator directly with hand-made data instead. The helpers follow the
 * resource layout: readArray decodes a head word holding width and count followed by 1-, 2- or
 * 4-byte entries, readString a 32-bit length followed by UTF-8 bytes, and assertLocale finds a
 * locale's name just past its 4-byte-aligned offset array.
 */
package com.bravetor.nls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravetor.nls.example.NLSExample;
import com.bravetor.nls.generator.NLSData;
import com.bravetor.nls.generator.NLSGenerator;
import com.bravetor.nls.generator.NLSKey;
import com.bravetor.nls.generator.NLSLocale;
import com.is2t.tools.dataencoding.StringEncoder;

import ej.tool.addon.AddonProcessor.ExecutionKind;
import ej.tool.addon.Delta;
import ej.tool.addon.FolderKind;
import ej.tool.addon.Marker;
import ej.tool.addon.Marker.MarkerLevel;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the processor as the host does, on projects written in a temporary folder.
 */
public class NLSProcessorTest {

	/**
	 * Holds both the project and the output folder, fresh for each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void generatesInterfaceAndResource() throws IOException {
		// The list file is in the Java folder while the PO files for com.acme.Texts are in the
		// resources folder under the same package path; both are picked up.
		write("src/main/java/com/acme/app.nls.list", "com.acme.Texts"); //$NON-NLS-1$ //$NON-NLS-2$
		// Offsets fit one byte in the pool but not in the file, so the arrays widen once placed.
		String hallo = "hallo Welt" + new String(new char[160]).replace('\0', '!'); //$NON-NLS-1$
		// The header entry has an empty msgid; its Language and Language-Team lines give the
		// locale name "fr" and display name "French". The doubled backslash puts a literal \n
		// escape into the file.
		write("src/main/resources/com/acme/Texts_fr.po", "msgid \"\"", "msgstr \"\"", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"\"Language-Team: French\\n\"", "\"Language: fr\\n\"", "", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"msgid \"hello world\"", "msgstr \"bonjour le monde\"", //$NON-NLS-1$ //$NON-NLS-2$
				"msgid \"Bye\"", "msgstr \"au revoir\"", "msgid \"Accept\"", "msgstr \"Accepter\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		write("src/main/resources/com/acme/Texts_de.po", "msgid \"hello world\"", "msgstr \"" + hallo + "\"", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				"msgid \"Bye\"", "msgstr \"tschüss\""); //$NON-NLS-1$ //$NON-NLS-2$
		// This file must be gone after the run, so a run replaces earlier output rather than
		// adding to it.
		File stale = new File(output(), "Stale.java"); //$NON-NLS-1$
		Files.write(stale.toPath(), new byte[0]);

		assertEquals(Collections.emptyList(), run());
		assertFalse(stale.exists());

		String java = compile("com/acme/Texts"); //$NON-NLS-1$
		// IDs follow the alphabetical order of the keys, not the PO order: fr lists "hello world"
		// first, yet its key HelloWorld gets 3, after Accept and Bye.
		assertTrue(java, java.contains("int Accept = 1;") && java.contains("int Bye = 2;") //$NON-NLS-1$ //$NON-NLS-2$
				&& java.contains("int HelloWorld = 3;")); //$NON-NLS-1$

		ByteBuffer nls = ByteBuffer.wrap(Files.readAllBytes(new File(output(), "com/acme/Texts.nls").toPath())); //$NON-NLS-1$
		// The header is seven ASCII bytes, a byte equal to 1, the 32-bit CRC at offset 8, then the
		// locale offset array at offset 12.
		assertEquals("MEJ_NLS", new String(nls.array(), 0, 7, StandardCharsets.US_ASCII)); //$NON-NLS-1$
		assertEquals(1, nls.get(7));
		// The resource's CRC must equal the CRC32 constant in the interface, tying each resource
		// to the interface it was built with.
		assertEquals(crc(java), nls.getInt(8));
		// Locales sort by name; a PO file with no header is named after its file.
		assertLocale(nls, 0, "Texts_de", "Texts_de", "Accept", "tschüss", hallo); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertLocale(nls, 1, "fr", "French", "Accepter", "au revoir", "bonjour le monde"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
	}

	@Test
	public void generatesAResourceWhenAnIdHasNoKey() throws Exception {
		// Only IDs 1 and 3 get keys, leaving ID 2 without one.
		Map<NLSKey, Integer> ids = new HashMap<NLSKey, Integer>();
		ids.put(new NLSKey("One", "One"), 1); //$NON-NLS-1$ //$NON-NLS-2$
		ids.put(new NLSKey("Three", "Three"), 3); //$NON-NLS-1$ //$NON-NLS-2$
		NLSLocale fr = new NLSLocale("fr", "French"); //$NON-NLS-1$ //$NON-NLS-2$
		// The package "a" becomes the folder of the written Gaps.nls.
		new NLSGenerator(new NLSData("Gaps", "a", Collections.singleton(fr), ids), output(), //$NON-NLS-1$ //$NON-NLS-2$
				new StringEncoder()).generate();

		ByteBuffer nls = ByteBuffer.wrap(Files.readAllBytes(new File(output(), "a/Gaps.nls").toPath())); //$NON-NLS-1$
		// Follows the first locale offset to that locale's message offsets.
		int[] messagesOffsets = readArray(nls, readArray(nls, 12)[0]);
		// A missing ID gets -1 instead of a string offset; since readArray yields -1 only from a
		// 4-byte entry, this also expects the array at width 4.
		assertEquals(-1, messagesOffsets[2]);
		assertEquals("Three", readString(nls, messagesOffsets[3])); //$NON-NLS-1$
	}

	@Test
	public void withoutPoFileGeneratesTheDefaultLocale() throws IOException {
		// The list file lies in the resources folder, and no PO file exists for a.b.Empty.
		write("src/main/resources/a/b.nls.list", "a.b.Empty"); //$NON-NLS-1$ //$NON-NLS-2$

		assertEquals(Collections.emptyList(), run());
		ByteBuffer nls = ByteBuffer.wrap(Files.readAllBytes(new File(output(), "a/b/Empty.nls").toPath())); //$NON-NLS-1$
		assertEquals(crc(compile("a/b/Empty")), nls.getInt(8)); //$NON-NLS-1$
		assertEquals(1, readArray(nls, 12).length);
		// Name and display name are both "default", and no messages follow the display name.
		assertLocale(nls, 0, "default", "default"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void marksBadListLinesAndGeneratesTheGoodOnes() throws IOException {
		// The comment and blank lines are skipped, the third line starts with a digit, the fourth
		// is accepted despite its leading spaces and the fifth has no package.
		File list = write("src/main/java/x.nls.list", "# texts", "", "1com.acme.Bad", "  com.acme.Good", "Default"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// A PO file in the Java folder counts too.
		write("src/main/java/com/acme/Good_fr.po", "msgid \"Yes\"", "msgstr \"Oui\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		List<Marker> markers = run();
		// Markers come in list line order with 1-based line numbers.
		assertMarker(markers.get(0), "Line does not denote a class name", list, 3, MarkerLevel.Error); //$NON-NLS-1$
		assertMarker(markers.get(1), "Default package is forbidden", list, 5, MarkerLevel.Error); //$NON-NLS-1$
		assertEquals(2, markers.size());
		assertTrue(compile("com/acme/Good").contains("int Yes = 1;")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void marksThePoFileThatCannotBeParsed() throws IOException {
		write("src/main/java/x.nls.list", "com.acme.Texts"); //$NON-NLS-1$ //$NON-NLS-2$
		// The first msgid has no closing quote, so the error marker points at the first line.
		File po = write("src/main/resources/com/acme/Texts_fr.po", "msgid \"Yes", "msgstr \"Oui\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		List<Marker> markers = run();
		assertEquals(1, markers.size());
		assertEquals(po, markers.get(0).getFile());
		assertEquals(1, markers.get(0).getLine());
		assertEquals(MarkerLevel.Error, markers.get(0).getLevel());
		assertTrue(markers.get(0).getMessage().startsWith("PO file parsing error")); //$NON-NLS-1$
		// A PO file that fails to parse stops that interface's resource from being written.
		assertFalse(new File(output(), "com/acme/Texts.nls").exists()); //$NON-NLS-1$
	}

	@Test
	public void warnsWhenThereIsNothingToGenerate() throws IOException {
		// Without any .nls.list file the PO file alone only yields a warning.
		write("src/main/java/Texts_fr.po", "msgid \"Yes\"", "msgstr \"Oui\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertMarker(run().get(0), "There is no nls file to parse", null, 0, MarkerLevel.Warning); //$NON-NLS-1$

		// A list file holding only a comment counts as present but lists nothing.
		write("src/main/java/x.nls.list", "# nothing yet"); //$NON-NLS-1$ //$NON-NLS-2$
		assertMarker(run().get(0), "No interface listed in nls list file(s). Nothing to do.", null, 0, //$NON-NLS-1$
				MarkerLevel.Warning);
	}

	@Test
	public void tellsTheHostItsFilterIdAndOutputFolder() {
		NLSProcessor processor = new NLSProcessor();
		FilenameFilter filter = processor.getDeltaFilter(NLSExample.project(tmp.getRoot()));
		for (String name : Arrays.asList("Texts_fr.po", "Texts_FR.PO", "app.nls.list", "APP.NLS.List")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertTrue(name, filter.accept(tmp.getRoot(), name));
		}
		// "app.list" lacks the nls part, "Texts.pot" has another extension and "po" lacks the dot;
		// accepted endings match in any case.
		for (String name : Arrays.asList("Texts.java", "app.list", "Texts.pot", "po")) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertFalse(name, filter.accept(tmp.getRoot(), name));
		}
		assertEquals("nlspo", processor.getId()); //$NON-NLS-1$
		assertEquals(FolderKind.MainJava, processor.getPreferredOutputFolderKind());
	}

	/**
	 * mkdirs does nothing when the folder exists, so each call is harmless and the folder is in
	 * place before anything writes into it.
	 */
	private File output() {
		File output = new File(tmp.getRoot(), "out"); //$NON-NLS-1$
		output.mkdirs();
		return output;
	}

	private List<Marker> run() {
		return new NLSProcessor().execute(ExecutionKind.Full, NLSExample.project(new File(tmp.getRoot(), "project")), //$NON-NLS-1$
				Collections.<Delta> emptyList(), output());
	}

	/**
	 * Paths are relative to the project folder; the file is returned so marker files can be
	 * compared against it.
	 */
	private File write(String path, String... lines) throws IOException {
		File file = new File(tmp.getRoot(), "project/" + path); //$NON-NLS-1$
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	/**
	 * Compiles the generated interface and returns its source.
	 */
	private String compile(String path) throws IOException {
		File source = new File(output(), path + ".java"); //$NON-NLS-1$
		// Class files go to a fresh folder so they never land in the output folder; exit code 0
		// means the source compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", //$NON-NLS-1$
				tmp.newFolder().getPath(), source.getPath()));
		return new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
	}

	private static int crc(String java) {
		Matcher matcher = Pattern.compile("int CRC32 = 0x(\\p{XDigit}+);").matcher(java); //$NON-NLS-1$
		assertTrue(java, matcher.find());
		// Parsed as long and narrowed because values from 0x80000000 up overflow an int parse:
		// FFFFFFFF gives 4294967295, which narrows to -1, matching getInt on the same bytes.
		return (int) Long.parseLong(matcher.group(1), 16);
	}

	private static void assertMarker(Marker marker, String message, File file, int line, MarkerLevel level) {
		assertEquals(message, marker.getMessage());
		assertEquals(file, marker.getFile());
		assertEquals(line, marker.getLine());
		assertEquals(level, marker.getLevel());
	}

	/**
	 * Checks the name of the locale at the given index of the .nls file, then the strings that its
	 * message offsets lead to: the display name, then the messages by ID.
	 */
	private static void assertLocale(ByteBuffer nls, int index, String name, String... strings) {
		int[] localesOffsets = readArray(nls, 12);
		int[] messagesOffsets = readArray(nls, localesOffsets[index]);
		int width = nls.get(localesOffsets[index]);
		// The name follows the offset array rounded up to 4 bytes: 4 offsets at width 2 give (4 +
		// 8 + 3) / 4 * 4 = 12.
		int nameOffset = localesOffsets[index] + (4 + messagesOffsets.length * width + 3) / 4 * 4;
		assertEquals(name, readString(nls, nameOffset));
		String[] read = new String[messagesOffsets.length];
		for (int i = 0; i < read.length; i++) {
			read[i] = readString(nls, messagesOffsets[i]);
		}
		assertEquals(Arrays.asList(strings), Arrays.asList(read));
	}

	private static int[] readArray(ByteBuffer nls, int offset) {
		int head = nls.getInt(offset);
		// A head of 0x02000004 gives width 2 and count 4.
		int width = head >>> 24;
		int[] values = new int[head & 0xFFFFFF];
		for (int i = 0; i < values.length; i++) {
			int at = offset + 4 + i * width;
			// 1- and 2-byte entries are read unsigned, 4-byte ones as signed.
			values[i] = width == 1 ? nls.get(at) & 0xFF : width == 2 ? nls.getShort(at) & 0xFFFF : nls.getInt(at);
		}
		return values;
	}

	private static String readString(ByteBuffer nls, int offset) {
		return new String(nls.array(), offset + 4, nls.getInt(offset), StandardCharsets.UTF_8);
	}
}
