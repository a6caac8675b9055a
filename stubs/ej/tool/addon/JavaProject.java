/*
 * Stand-in for the host build tool's add-on API (ej.tool.addon), which the host supplies at run
 * time. The host hands the project in; the example implements it.
 */
package ej.tool.addon;

import java.io.File;
import java.util.List;

/**
 * The Java project that a processor works on.
 */
public interface JavaProject {

	/**
	 * @return the project's existing folders of the given kind
	 */
	List<File> getFolders(FolderKind kind);

	/**
	 * @return the project's Ivy module file, where markers with no file of their own point
	 */
	File getIvyModule();
}
