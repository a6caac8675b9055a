/*
 * Replacement for the data-encoding library com.is2t.tools.dataencoding, which no registry
 * serves. Only the members that the NLS generator calls are here.
 */
package com.is2t.tools.dataencoding;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Encodes a string as its UTF-8 byte count (32 bits, big-endian), then its UTF-8 bytes, padded
 * with zeros to a multiple of the alignment.
 */
public class StringEncoder {

	private int alignment = 1;

	public int getAlignment() {
		return this.alignment;
	}

	public void setAlignement(int alignment) {
		this.alignment = alignment;
	}

	public byte[] encodeString(String string) {
		byte[] chars = string.getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(ArrayEncoder.align(4 + chars.length, this.alignment));
		buffer.putInt(chars.length).put(chars);
		return buffer.array();
	}
}
