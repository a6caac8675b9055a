/*
 * Replacement for the data-encoding library com.is2t.tools.dataencoding, which no registry
 * serves. Only the members that the NLS generator calls are here.
 */
package com.is2t.tools.dataencoding;

import java.nio.ByteBuffer;

/**
 * Encodes an int array at the narrowest width (1, 2 or 4 bytes) that holds all its values. The
 * encoding starts with a 32-bit big-endian word holding the width in its high byte and the count
 * in its low 24 bits, then the values, big-endian, padded with zeros to a multiple of the
 * alignment.
 */
public class ArrayEncoder {

	private int alignment = 1;

	public void setAlignement(int alignment) {
		this.alignment = alignment;
	}

	/**
	 * @param signed
	 *            whether the values are read as signed; otherwise they are read as unsigned
	 */
	public ArrayEncoded encodeArray(int[] values, boolean signed) {
		int width = 1;
		for (int value : values) {
			width = Math.max(width, getWidth(value, signed));
		}
		ByteBuffer buffer = ByteBuffer.allocate(align(4 + width * values.length, this.alignment));
		buffer.putInt(width << 24 | values.length);
		for (int value : values) {
			if (width == 1) {
				buffer.put((byte) value);
			} else if (width == 2) {
				buffer.putShort((short) value);
			} else {
				buffer.putInt(value);
			}
		}
		return new ArrayEncoded(buffer.array());
	}

	private static int getWidth(int value, boolean signed) {
		if (signed ? value == (byte) value : (value & ~0xFF) == 0) {
			return 1;
		}
		if (signed ? value == (short) value : (value & ~0xFFFF) == 0) {
			return 2;
		}
		return 4;
	}

	/**
	 * @return the size rounded up to a multiple of the alignment
	 */
	static int align(int size, int alignment) {
		return (size + alignment - 1) / alignment * alignment;
	}
}
