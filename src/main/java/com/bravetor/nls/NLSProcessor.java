/*
 * Add-on processor that turns a project's .nls.list and .po files into generated NLS classes in
 * the output folder. The private execute runs a fixed pipeline: it wipes the output folder,
 * collects list files, builds one NLSInterface per valid list line, feeds each interface what
 * PoParser finds for its class name, and then runs NLSGenerator on each. Each stage adds problems
 * to a shared Marker list and returns false to stop the pipeline. The public execute turns any
 * uncaught Throwable into a single error marker.
 */
package com.bravetor.nls;

import com.is2t.tools.dataencoding.StringEncoder;
import com.bravetor.nls.generator.NLSData;
import com.bravetor.nls.generator.NLSGenerator;
import com.bravetor.nls.generator.NLSGeneratorException;
import com.bravetor.nls.generator.PoParser;

import ej.tool.addon.AddonProcessor;
import ej.tool.addon.Delta;
import ej.tool.addon.FolderKind;
import ej.tool.addon.JavaProject;
import ej.tool.addon.Marker;
import ej.tool.addon.Marker.MarkerLevel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class NLSProcessor implements AddonProcessor {

	private static final String PROCESSOR_ID = "nlspo"; //$NON-NLS-1$

	private static final String EXT_PO = ".po"; //$NON-NLS-1$
	private static final String EXT_NLS = ".nls.list"; //$NON-NLS-1$

	private static final String LINE_COMMENT = "#"; //$NON-NLS-1$

	@Override
	public String getId() {
		return PROCESSOR_ID;
	}

	@Override
	public FolderKind getPreferredOutputFolderKind() {
		return FolderKind.MainJava;
	}

	@Override
	public FilenameFilter getDeltaFilter(JavaProject project) {
		return new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Lowercasing makes the extension test case-insensitive, so "Strings.PO" also
				// counts as a change.
				name = name.toLowerCase();
				return name.endsWith(EXT_PO) || name.endsWith(EXT_NLS);
			}
		};
	}

	@Override
	public List<Marker> execute(ExecutionKind kind, JavaProject project, List<Delta> deltas, File outputFolder) {
		List<Marker> markers = new ArrayList<Marker>();
		try {
			execute(project, outputFolder, markers);
		} catch (Throwable e) {
			markers.add(new Marker("Unknown error " + (e.getCause() != null ? e.getCause() : e), //$NON-NLS-1$
					project.getIvyModule(), 0, MarkerLevel.Error));
		}
		return markers;
	}

	private void execute(JavaProject project, File outputFolder, List<Marker> markers) {

		// clean
		if (!cleanDirectory(project, outputFolder, markers)) {
			return;
		}

		// list all the resource involved
		List<File> nls = new ArrayList<File>();
		List<File> pos = new ArrayList<File>();
		if (!listFiles(project, nls, pos, markers)) {
			return;
		}

		// parse and check list file(s)
		List<NLSInterface> interfaces = new ArrayList<NLSInterface>();
		if (!listInterfaces(nls, interfaces, markers)) {
			return;
		}

		// parse PO file(s)
		if (!parsePO(project, interfaces, markers)) {
			return;
		}

		// generate NLS classes
		generate(interfaces, outputFolder, markers);
	}

	private void generate(List<NLSInterface> interfaces, File outputFolder, List<Marker> markers) {
		for (NLSInterface i : interfaces) {
			NLSGenerator nlsGenerator = null;
			try {

				// getMessages is first called here, after parsePO has finished every interface,
				// which freezes the key numbering. A construction failure stops all remaining
				// interfaces, while an IOException from generate only marks this one.
				NLSData data = new NLSData(i.getClassname(), i.getPackname(), i.getLocales(), i.getMessages());
				nlsGenerator = new NLSGenerator(data, outputFolder, new StringEncoder());

			} catch (NLSGeneratorException e) {
				markers.add(new Marker("Invalid PO message ID", i.getFile(), i.getLine(), MarkerLevel.Error)); //$NON-NLS-1$
				return;
			}

			try {
				nlsGenerator.generate();
			} catch (IOException e) {
				markers.add(new Marker("IO exception during NLS generation", i.getFile(), i.getLine(), //$NON-NLS-1$
						MarkerLevel.Error));
			}
		}
	}

	private boolean parsePO(JavaProject project, List<NLSInterface> interfaces, List<Marker> markers) {
		for (NLSInterface i : interfaces) {
			// Each interface is searched in both folder kinds, and the first failure aborts the
			// pass for all later interfaces.
			for (File folder : project.getFolders(FolderKind.MainJava)) {
				if (!parsePO(folder, i, markers))
					return false;
			}
			for (File folder : project.getFolders(FolderKind.MainResources)) {
				if (!parsePO(folder, i, markers))
					return false;
			}

			// Runs after both folder kinds so that the default locale is added only when neither
			// kind contributed one.
			i.checkLocales();
		}
		return true;
	}

	private boolean parsePO(File sourceDir, NLSInterface header, List<Marker> markers) {
		PoParser poParser = new PoParser(sourceDir, header.getClassname());
		try {
			poParser.parse();
			header.addLocalesAndMessages(poParser.getLocales(), poParser.getMessagesKeys());
			return true;
		} catch (IOException e) {
			// When the failing PO file is known, the marker points at its first line with the
			// cause's message; otherwise it points at the interface's line in the list file.
			File lastError = poParser.getLastErrorOnFile();
			if (lastError == null) {
				markers.add(new Marker("A PO file cannot be parsed for this header", header.getFile(), header.getLine(), //$NON-NLS-1$
						MarkerLevel.Error));
			} else {
				markers.add(new Marker("PO file parsing error (" + e.getCause().getMessage() + ")", lastError, 1, //$NON-NLS-1$ //$NON-NLS-2$
						MarkerLevel.Error));
			}
		}
		return false;
	}

	private boolean listInterfaces(List<File> nls, List<NLSInterface> interfaces, List<Marker> markers) {

		for (File file : nls) {

			// Counts every line read, blank and # lines included, so marker line numbers match the
			// list file.
			int lineCounter = 1;
			BufferedReader br = null;

			try {
				br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					line = line.trim();
					if (line.length() > 0 && !line.startsWith(LINE_COMMENT)) {
						try {
							// A malformed line becomes an error marker carrying the constructor's
							// message, but reading continues with the next line.
							interfaces.add(new NLSInterface(line, file, lineCounter));
						} catch (IllegalArgumentException e) {
							markers.add(new Marker(e.getMessage(), file, lineCounter, MarkerLevel.Error));
						}
					}
					lineCounter++;
				}
			} catch (FileNotFoundException e) {
				markers.add(new Marker("File unknown error", file, 0, MarkerLevel.Error)); //$NON-NLS-1$
				return false;
			} catch (IOException e) {
				markers.add(new Marker("Invalid line content", file, lineCounter, MarkerLevel.Error)); //$NON-NLS-1$
				return false;
			} finally {
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
						// nothing to do
					}
				}
			}
		}

		// no interface => return
		if (interfaces.size() == 0) {
			// Also reached when every listed line was invalid; the run then ends before PO
			// parsing.
			markers.add(
					new Marker("No interface listed in nls list file(s). Nothing to do.", MarkerLevel.Warning)); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	private boolean listFiles(JavaProject project, List<File> nls, List<File> pos, List<Marker> markers) {

		for (File folder : project.getFolders(FolderKind.MainJava)) {
			listFiles(folder, nls, pos);
		}
		for (File folder : project.getFolders(FolderKind.MainResources)) {
			listFiles(folder, nls, pos);
		}

		// no nls file => return
		if (nls.size() == 0) {
			markers.add(new Marker("There is no nls file to parse", MarkerLevel.Warning)); //$NON-NLS-1$
			return false;
		}
		return true;
	}

	private void listFiles(File file, List<File> nls, List<File> pos) {
		if (file.isDirectory()) {
			for (File subfile : file.listFiles()) {
				listFiles(subfile, nls, pos);
			}
		} else {
			// Only regular files are tested, by case-insensitive extension; anything else is
			// ignored.
			String filename = file.getName().toLowerCase();
			if (filename.endsWith(EXT_NLS)) {
				nls.add(file);
			} else if (filename.endsWith(EXT_PO)) {
				pos.add(file);
			}
		}
	}

	private boolean cleanDirectory(JavaProject project, File outputFolder, List<Marker> markers) {
		try {
			// The whole output folder is deleted and recreated empty, so anything else stored in
			// it is lost.
			FileUtils.deleteDirectory(outputFolder);
			outputFolder.mkdirs();
			return true;
		} catch (Throwable e) {
			markers.add(new Marker("Cannot delete directory " + outputFolder.getName(), project.getIvyModule(), 0, //$NON-NLS-1$
					MarkerLevel.Error));
			return false;
		}
	}
}
