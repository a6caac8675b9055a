/*
 * Stand-in for the host build tool's add-on API (ej.tool.addon), which the host supplies at run
 * time.
 */
package ej.tool.addon;

/**
 * The kinds of project folders.
 */
public enum FolderKind {
	MainJava, MainResources
}
