/*
 * Stand-in for the host build tool's add-on API (ej.tool.addon), which the host supplies at run
 * time. Only the members that the processor and its example call are here.
 */
package ej.tool.addon;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

/**
 * An add-on processor that the host calls with a Java project and an output folder.
 */
public interface AddonProcessor {

	/**
	 * How the host runs the processor.
	 */
	enum ExecutionKind {
		/** The whole project is processed. */
		Full
	}

	String getId();

	FolderKind getPreferredOutputFolderKind();

	/**
	 * Tells which changed files of the project concern this processor.
	 */
	FilenameFilter getDeltaFilter(JavaProject project);

	List<Marker> execute(ExecutionKind kind, JavaProject project, List<Delta> deltas, File outputFolder);
}
