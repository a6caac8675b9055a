/*
 * Stand-in for the host build tool's add-on API (ej.tool.addon), which the host supplies at run
 * time.
 */
package ej.tool.addon;

import java.io.File;

/**
 * A problem that a processor reports to the host, on a line of a file or on the whole project.
 */
public class Marker {

	/**
	 * The severity of a marker.
	 */
	public enum MarkerLevel {
		Error, Warning
	}

	private final String message;
	private final File file;
	private final int line;
	private final MarkerLevel level;

	public Marker(String message, File file, int line, MarkerLevel level) {
		this.message = message;
		this.file = file;
		this.line = line;
		this.level = level;
	}

	public Marker(String message, MarkerLevel level) {
		this(message, null, 0, level);
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * @return the file, or {@code null} for a marker on the whole project
	 */
	public File getFile() {
		return this.file;
	}

	public int getLine() {
		return this.line;
	}

	public MarkerLevel getLevel() {
		return this.level;
	}
}
