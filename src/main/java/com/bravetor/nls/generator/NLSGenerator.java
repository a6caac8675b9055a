/*
 * Turns NLS data into two outputs under the package directory of the output folder: a binary .nls
 * resource holding each locale's strings, and a Java interface rendered from a StringTemplate
 * group that lists each message key with its ID. The constructor checks its inputs and the message
 * IDs, then creates the target directory. generate computes one CRC-32 over the message key names
 * and writes it into both outputs. The binary writer first builds a deduplicated string pool. It
 * then keeps re-encoding the offset tables, whose encoded size can change with their values, until
 * every absolute offset is stable.
 */
package com.bravetor.nls.generator;

import com.is2t.tools.dataencoding.ArrayEncoded;
import com.is2t.tools.dataencoding.ArrayEncoder;
import com.is2t.tools.dataencoding.ResourceBufferEncoder;
import com.is2t.tools.dataencoding.StringEncoder;
import com.is2t.tools.dataencoding.WatchableByteArrayOutputStream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

public class NLSGenerator {

	private static final String NEW_LINE = "\n"; //$NON-NLS-1$

	/**
	 * Line break followed by the Javadoc continuation prefix; getJavadoc puts it before each
	 * comment line.
	 */
	private static final String NEW_LINE_JAVADOC = "\n * "; //$NON-NLS-1$

	private static final String JAVADOC_END = "/"; //$NON-NLS-1$

	private static final String JAVADOC_START = "/**"; //$NON-NLS-1$

	/**
	 * Written as the byte after the seven signature characters, completing an 8-byte file
	 * signature.
	 */
	private static final byte FORMAT_VERSION = 1;

	// StringTemplate properties

	private static final String NLS_STRING_TEMPLATE_FILE_NAME = "com/bravetor/nls/generator/nls.stg"; //$NON-NLS-1$

	/**
	 * Extension of the binary resource; the Java source gets JAVA instead, and both are named
	 * after data.getHeader().
	 */
	private static final String BIN = ".nls"; //$NON-NLS-1$

	private static final String JAVA = ".java"; //$NON-NLS-1$

	/**
	 * Template group loaded once per class from the classpath resource; generateNLSInterface takes
	 * its NLSInterface template.
	 */
	private static final STGroup NlsSTGroup = new STGroupFile(NLS_STRING_TEMPLATE_FILE_NAME);

	// instance members

	private final NLSData data;

	private final StringEncoder stringEncoder;

	/**
	 * Package path with a slash at both ends, resolved against outputDir to locate both generated
	 * files.
	 */
	private final String packageDir;

	private final File outputDir;

	/**
	 * Throws IllegalArgumentException on any null argument, NLSGeneratorException when an ID is
	 * below 1, and RuntimeException when the package directory can't be created, so a constructed
	 * generator always has its target directory.
	 */
	public NLSGenerator(NLSData data, File outputDir, StringEncoder stringEncoder)
			throws NLSGeneratorException {

		if (data == null) {
			throw new IllegalArgumentException("The NLS data is not specified"); //$NON-NLS-1$
		}
		if (outputDir == null) {
			throw new IllegalArgumentException("The output directory is not specified."); //$NON-NLS-1$
		}
		if (stringEncoder == null) {
			throw new IllegalArgumentException("The string encoder is not specified"); //$NON-NLS-1$
		}

		// Copy
		this.data = data;
		this.stringEncoder = stringEncoder;

		// Compute output locations
		this.packageDir = getPackageDir(data.getPackageName());
		this.outputDir = outputDir;

		// Check inputs
		validateMessageIds();

		// Create needed directories
		createOutputGeneratedDir(getGeneratedDir());

	}

	/**
	 * The same checksum value is stored in the binary header and passed to the interface template,
	 * so both outputs carry a matching value.
	 */
	public void generate() throws IOException {

		// retrieve the crc32 to write the Java class and NLS file(s)
		int crc32 = crc32();

		generateNLSBinaryFile(crc32);
		generateNLSInterface(crc32);
	}

	/**
	 * Turns dots into slashes and ensures a slash at both ends, e.g. com.example.text gives
	 * /com/example/text/, and an empty package name gives /.
	 */
	private String getPackageDir(String packageName) {
		String packageDir = packageName.replaceAll("\\.", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		if (!packageDir.endsWith("/")) { //$NON-NLS-1$
			packageDir += "/"; //$NON-NLS-1$
		}
		if (!packageDir.startsWith("/")) { //$NON-NLS-1$
			packageDir = "/" + packageDir; //$NON-NLS-1$
		}
		return packageDir;
	}

	/**
	 * Check ID are correct
	 *
	 * @throws NLSGeneratorException
	 */
	private void validateMessageIds() throws NLSGeneratorException {

		// For all messages IDs
		for (Map.Entry<NLSKey, Integer> entry : data.getMessageKeyIds().entrySet()) {
			// IDs start at 1 because slot 0 of each locale's offset table holds the display name
			// position; duplicates and gaps are not rejected here.
			if (entry.getValue() <= 0) {
				throw new NLSGeneratorException("NLS message ID must be greater or equal than 1"); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Returns 0 when there are no keys, which leaves each locale table with only the display name
	 * slot.
	 */
	private int getMaxId() {
		int maxId = 0;
		for (Map.Entry<NLSKey, Integer> entry : data.getMessageKeyIds().entrySet()) {
			int id = entry.getValue();
			if (id > maxId) {
				maxId = id;
			}
		}
		return maxId;
	}

	/**
	 * Linear scan; with duplicate IDs the first entry the map yields wins, and an ID no key uses
	 * gives null.
	 */
	private NLSKey getMessageKeyById(Integer msgId) {
		for (Map.Entry<NLSKey, Integer> entry : data.getMessageKeyIds().entrySet()) {
			if (entry.getValue().equals(msgId)) {
				return entry.getKey();
			}
		}
		// non existing key
		return null;
	}

	/**
	 * Checksum of the computed key names in the order the map iterates them, using the platform
	 * default charset; ID values are not part of it, and the cast to int can make it negative,
	 * which Integer.toHexString later prints as unsigned hex.
	 */
	private int crc32() {
		Checksum crc = new CRC32();
		for (Map.Entry<NLSKey, Integer> entry : data.getMessageKeyIds().entrySet()) {
			byte[] msgKey = entry.getKey().computedName.getBytes();
			crc.update(msgKey, 0, msgKey.length);
		}
		return (int) crc.getValue();
	}

	private void generateNLSInterface(final int crc32) throws IOException {

		String nlsInterfaceName = this.data.getHeader();

		final ST nlsInterface = NlsSTGroup.getInstanceOf("NLSInterface"); //$NON-NLS-1$

		nlsInterface.add("package", this.data.getPackageName()); //$NON-NLS-1$
		nlsInterface.add("interfaceName", nlsInterfaceName); //$NON-NLS-1$

		// crc32
		nlsInterface.add("crc32", Integer.toHexString(crc32)); //$NON-NLS-1$

		// message keys and ids
		for (Map.Entry<NLSKey, Integer> entry : this.data.getMessageKeyIds().entrySet()) {
			NLSKey nlsKey = entry.getKey();
			String msgKey = nlsKey.computedName;
			int msgId = entry.getValue();
			String comment = getJavadoc(nlsKey.comment);
			// Each entry adds one aggregate of Javadoc text, identifier-safe key and numeric ID to
			// the template's messageKeyIds attribute.
			nlsInterface.addAggr("messageKeyIds.{msgComment, msgKey, msgId}", comment, msgKey, msgId); //$NON-NLS-1$
		}

		// write Java source
		final File nlsInterfaceFile = new File(getGeneratedDir(), nlsInterfaceName + JAVA);
		// Written as UTF-8, replacing any existing file of that name.
		writeGeneratedCode(nlsInterface, nlsInterfaceFile);

	}

	private String getJavadoc(String comment) {

		if (!comment.endsWith(NEW_LINE)) {
			comment = comment.concat(NEW_LINE);
		}
		comment = comment.replaceAll(NEW_LINE, NEW_LINE_JAVADOC);
		comment = NEW_LINE_JAVADOC.concat(comment);
		comment = comment.substring(0, comment.length() - 1);
		comment = JAVADOC_START.concat(comment).concat(JAVADOC_END);

		return comment;
	}

	private File getGeneratedDir() {
		return new File(this.outputDir, this.packageDir);
	}

	/**
	 * File layout: 8-byte signature, 4-byte CRC, the encoded table of locale block offsets, then
	 * for each locale its encoded message offset table and encoded name, and last the shared
	 * string pool; all offsets count from the file start.
	 */
	private void generateNLSBinaryFile(final int crc32) throws IOException {
		int nbLocales = data.getLocales().length;
		ArrayEncoder arrayEncoder = new ArrayEncoder();
		arrayEncoder.setAlignement(4);
		// Locale names are encoded up front because their lengths feed every offset computation.
		byte[][] convertedLocalesNames = getConvertedLocalesNames();
		// load locales messages
		try (final WatchableByteArrayOutputStream messages = new WatchableByteArrayOutputStream()) {
			// Get raw offsets
			int[][] messagesOffsets = getMessagesOffsets(messages);
			ArrayEncoded convertedLocalesOffsets;
			ArrayEncoded[] convertedMessagesOffsets = new ArrayEncoded[nbLocales];
			// Rewrites messagesOffsets in place to absolute positions and fills
			// convertedMessagesOffsets.
			convertedLocalesOffsets = adjustOffsets(arrayEncoder, convertedLocalesNames,
					messagesOffsets, convertedMessagesOffsets);
			ResourceBufferEncoder buffer = new ResourceBufferEncoder();
			buffer.add8('M');
			buffer.add8('E');
			buffer.add8('J');
			buffer.add8('_');
			buffer.add8('N');
			buffer.add8('L');
			buffer.add8('S');
			buffer.add8(FORMAT_VERSION);

			// CRC-32
			buffer.add32(crc32);

			// Start writing file
			buffer.add(convertedLocalesOffsets);
			// for each local
			for (int i = -1; ++i < nbLocales;) {
				// Each locale's offset table comes right before its name, the same order in which
				// getConvertedLocalesOffsets and getMessagesSectionOffset sum sizes.
				buffer.add(convertedMessagesOffsets[i]);
				buffer.add(convertedLocalesNames[i]);
			}
			// The string pool goes last, at the offset getMessagesSectionOffset computed.
			buffer.add(messages);

			// Output file
			buffer.writeTo(this.outputDir, this.packageDir, this.data.getHeader() + BIN);
		}

	}

	/**
	 * Fixed-point search: encoded table sizes depend on the values they hold, and those values
	 * depend on where the tables end up. The inner loop shifts string offsets by the move of the
	 * pool start until re-encoding no longer moves it; the outer loop re-encodes the locale table
	 * and repeats while that table grew. Both loops continue only while a size rises.
	 */
	private ArrayEncoded adjustOffsets(ArrayEncoder arrayEncoder, byte[][] convertedLocalesNames,
			int[][] messagesOffsets, ArrayEncoded[] convertedMessagesOffsets) {
		ArrayEncoded convertedLocalesOffsets;
		// Adjust offset will numeric array length
		// First step will adjust numeric array offsets
		convertArray(arrayEncoder, messagesOffsets, convertedMessagesOffsets);
		convertedLocalesOffsets = getConvertedLocalesOffsets(arrayEncoder, convertedMessagesOffsets,
				convertedLocalesNames);
		int newConvertedLocalesOffsetsArrayLength = convertedLocalesOffsets.size();
		int currentConvertedLocalesOffsetsArrayLength = 0;
		int currentMessagesOffset = 0;
		// Offsets encoded on variable length, we need to adjust offsets until array
		// length is no more increased
		do {
			currentConvertedLocalesOffsetsArrayLength = newConvertedLocalesOffsetsArrayLength;
			int newMessagesOffset = getMessagesSectionOffset(convertedLocalesOffsets,
					convertedMessagesOffsets, convertedLocalesNames);
			// Second step will adjust string offsets
			// On string offsets array, new offsets are never lower than a previous one
			while (true) {
				// On the first pass currentMessagesOffset is 0, so pool-relative positions become
				// absolute; later passes add only the difference, e.g. a start moving from 120 to
				// 124 adds 4.
				applyOffset(messagesOffsets, -currentMessagesOffset + newMessagesOffset);
				convertArray(arrayEncoder, messagesOffsets, convertedMessagesOffsets);
				currentMessagesOffset = newMessagesOffset;
				newMessagesOffset = getMessagesSectionOffset(convertedLocalesOffsets,
						convertedMessagesOffsets, convertedLocalesNames);
				// Stop once re-encoding leaves the pool start where it was.
				if (newMessagesOffset <= currentMessagesOffset) {
					break;
				}
			}
			convertedLocalesOffsets = getConvertedLocalesOffsets(arrayEncoder,
					convertedMessagesOffsets, convertedLocalesNames);
			newConvertedLocalesOffsetsArrayLength = convertedLocalesOffsets.size();
		} while (newConvertedLocalesOffsetsArrayLength > currentConvertedLocalesOffsetsArrayLength);
		return convertedLocalesOffsets;
	}

	/**
	 * Builds one table per locale: slot 0 holds the display name position, and slot id holds the
	 * translation, else the key's original name, else -1 when no key has that id. Positions are
	 * relative to the pool start and shared across locales through positions, so equal strings are
	 * stored once.
	 */
	private int[][] getMessagesOffsets(WatchableByteArrayOutputStream messages) {
		Map<String, Integer> positions = new HashMap<>();
		NLSLocale[] locales = data.getLocales();
		int nbLocales = locales.length;
		int localeTranslationCount = getMaxId();
		// Width is 1 + max ID so IDs index directly, e.g. IDs {1, 3} give tables of 4 with slot 2
		// left at -1.
		int[][] messagesOffsets = new int[nbLocales][1 + localeTranslationCount];
		// For each locale
		for (int i = -1; ++i < nbLocales;) {
			NLSLocale locale = data.getLocales()[i];
			// Write locale display name
			messagesOffsets[i][0] = writeString(messages, locale.getDisplayName(), positions);
			// For all messages
			for (int id = 0; ++id <= localeTranslationCount;) {
				// Write message offset
				int position = -1;
				NLSKey msgKey = getMessageKeyById(id);
				// Is there an existing translation (an ID without a key keeps the offset -1)
				String translation = msgKey == null ? null : locale.getTranslation(msgKey);
				if (translation != null) {
					// Write translation

					position = writeString(messages, translation, positions);
				} else if (msgKey != null) {
					// Write originalName
					position = writeString(messages, msgKey.originalName, positions);
				}
				messagesOffsets[i][id] = position;
			}
		}
		return messagesOffsets;
	}

	/**
	 * Get converted string tab
	 *
	 * @return converted string tab
	 */
	private byte[][] getConvertedLocalesNames() {
		// Saves and restores the encoder's alignment so locale names use 4-byte alignment while
		// pool strings keep the caller's setting.
		int align = stringEncoder.getAlignment();
		stringEncoder.setAlignement(4);
		int nbLocales = data.getLocales().length;
		byte[][] convertedLocalesNames = new byte[nbLocales][];
		for (int i = -1; ++i < nbLocales;) {
			convertedLocalesNames[i] = stringEncoder
					.encodeString(data.getLocales()[i].getLocaleName());
		}
		stringEncoder.setAlignement(align);
		return convertedLocalesNames;
	}

	/**
	 * Starts from the size of a table of zeros, then recomputes each locale's block start from
	 * header plus current table size until the table stops growing. Example with a 12-byte table
	 * and blocks of 20 and 24 bytes: starts are 24 and 44.
	 */
	private ArrayEncoded getConvertedLocalesOffsets(ArrayEncoder encoder,
			ArrayEncoded[] convertedMessagesOffsets, byte[][] convertedLocalesNames) {
		int nbLocales = convertedMessagesOffsets.length;
		int[] offsets = new int[nbLocales];
		ArrayEncoded convertedOffset = encoder.encodeArray(offsets, false);
		int newOffset = getHeaderSize() + convertedOffset.size();
		int currentOffset;
		// Compute again and again till array length make no more change
		do {
			// Update current offset
			currentOffset = newOffset;
			int offset = currentOffset;
			// For each local
			for (int i = -1; ++i < nbLocales;) {
				offsets[i] = offset;
				offset += convertedMessagesOffsets[i].size();
				offset += convertedLocalesNames[i].length;
			}
			// Prepare next loop
			convertedOffset = encoder.encodeArray(offsets, false);
			newOffset = getHeaderSize() + convertedOffset.size();
		} while (newOffset > currentOffset);
		return convertedOffset;
	}

	/**
	 * Start of the string pool: header, locale table, then every locale's offset table and name.
	 */
	private int getMessagesSectionOffset(ArrayEncoded convertedLocalesOffsets,
			ArrayEncoded[] convertedMessagesOffsets, byte[][] convertedLocalesNames) {
		int nbLocales = convertedMessagesOffsets.length;
		int messagesOffset = getHeaderSize() + convertedLocalesOffsets.size();
		// For each local
		for (int i = -1; ++i < nbLocales;) {
			messagesOffset += convertedMessagesOffsets[i].size();
			messagesOffset += convertedLocalesNames[i].length;
		}
		return messagesOffset;
	}

	/**
	 * Seven signature characters, the version byte and the 4-byte CRC.
	 */
	private int getHeaderSize() {
		return 12;
	}

	/**
	 * Re-encodes each locale's table from its current values into the same index of out and
	 * returns their total size.
	 */
	private int convertArray(ArrayEncoder encoder, int[][] in, ArrayEncoded[] out) {
		int size = 0;
		for (int i = in.length; --i >= 0;) {
			out[i] = encoder.encodeArray(in[i], false);
			size += out[i].size();
		}
		return size;
	}

	/**
	 * Adds offset to every entry except -1, so missing-message markers survive each shift.
	 */
	private void applyOffset(int[][] array, int offset) {
		for (int i = array.length; --i >= 0;) {
			final int[] subArray = array[i];

			for (int j = subArray.length; --j >= 0;) {
				if (subArray[j] != -1) {
					subArray[j] += offset;
				}
			}
		}
	}

	/**
	 * Appends a string only the first time it is seen and returns its pool position, so locales
	 * sharing a text point at one copy; the position is read before writing, so it marks where the
	 * bytes start.
	 */
	private int writeString(WatchableByteArrayOutputStream messages, String string,
			Map<String, Integer> positions) {
		Integer position = positions.get(string);
		if (position != null) {
			// Already write
			return position.intValue();
		}
		byte[] stringBytes = this.stringEncoder.encodeString(string);
		int pos = messages.getPosition();
		messages.write(stringBytes, 0, stringBytes.length);
		positions.put(string, new Integer(pos));
		return pos;
	}

	/**
	 * Write Java source
	 *
	 * @param template
	 * @param file
	 * @throws IOException
	 */
	static void writeGeneratedCode(ST template, File file) throws IOException {
		// Renders the whole template into memory before writing it.
		try (BufferedWriter out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))) { //$NON-NLS-1$
			out.write(template.render());
			out.flush();
		}
	}

	/**
	 * Create output directory
	 *
	 * @param output
	 */
	static void createOutputGeneratedDir(File output) {
		// An existing directory is accepted as is; otherwise mkdirs returning false becomes a
		// RuntimeException.
		if (output.isDirectory()) {
			return;
		}
		if (!output.mkdirs()) {
			throw new RuntimeException(String.format("Can not create the output directory: %s",
					output.getAbsolutePath()));
		}
	}

}
