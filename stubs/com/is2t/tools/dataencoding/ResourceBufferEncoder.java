/*
 * Replacement for the data-encoding library com.is2t.tools.dataencoding, which no registry
 * serves. Only the members that the NLS generator calls are here.
 */
package com.is2t.tools.dataencoding;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Appends bytes in order (32-bit values big-endian) and writes them to a resource file.
 */
public class ResourceBufferEncoder {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void add8(int value) {
		this.buffer.write(value);
	}

	public void add32(int value) {
		add8(value >>> 24);
		add8(value >>> 16);
		add8(value >>> 8);
		add8(value);
	}

	public void add(ArrayEncoded array) {
		add(array.bytes);
	}

	public void add(byte[] bytes) {
		this.buffer.write(bytes, 0, bytes.length);
	}

	public void add(WatchableByteArrayOutputStream stream) {
		add(stream.toByteArray());
	}

	/**
	 * Writes the bytes to the file of the given name in the package folder under the output
	 * folder.
	 */
	public void writeTo(File outputDir, String packageDir, String fileName) throws IOException {
		Files.write(new File(new File(outputDir, packageDir), fileName).toPath(), this.buffer.toByteArray());
	}
}
