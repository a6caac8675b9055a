package com.bravetor.nls.example;

import com.bravetor.nls.NLSProcessor;

import ej.tool.addon.AddonProcessor.ExecutionKind;
import ej.tool.addon.Delta;
import ej.tool.addon.FolderKind;
import ej.tool.addon.JavaProject;
import ej.tool.addon.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Plays the host: runs the processor on a project folder and prints its markers and the files it
 * wrote. Arguments: the project folder and the output folder, which is emptied first.
 */
public class NLSExample {

	public static void main(String[] args) {
		// The output folder holds only what this run writes, because files already in it are
		// removed.
		File outputFolder = new File(args[1]);
		List<Marker> markers = new NLSProcessor().execute(ExecutionKind.Full, project(new File(args[0])),
				Collections.<Delta> emptyList(), outputFolder);
		for (Marker marker : markers) {
			System.out.println(marker.getLevel() + " " + marker.getFile() + ":" + marker.getLine() + " " //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					+ marker.getMessage());
		}
		for (File file : FileUtils.listFiles(outputFolder, null, true)) {
			System.out.println("Written: " + file); //$NON-NLS-1$
		}
	}

	/**
	 * @return the project whose main Java and main resource folders are "src/main/java" and
	 *         "src/main/resources" under the given folder, each only where it exists
	 */
	public static JavaProject project(final File dir) {
		return new JavaProject() {
			@Override
			public List<File> getFolders(FolderKind kind) {
				// Any kind other than MainJava maps to the resources folder.
				File folder = new File(dir, kind == FolderKind.MainJava ? "src/main/java" : "src/main/resources"); //$NON-NLS-1$ //$NON-NLS-2$
				List<File> folders = new ArrayList<File>();
				// A missing folder gives an empty list, never a path that does not exist.
				if (folder.isDirectory()) {
					folders.add(folder);
				}
				return folders;
			}

			@Override
			public File getIvyModule() {
				// Returned whether the file exists or not.
				return new File(dir, "module.ivy"); //$NON-NLS-1$
			}
		};
	}
}
