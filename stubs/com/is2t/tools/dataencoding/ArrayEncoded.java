/*
 * Replacement for the data-encoding library com.is2t.tools.dataencoding, which no registry
 * serves. Only the members that the NLS generator calls are here.
 */
package com.is2t.tools.dataencoding;

/**
 * An array encoded by {@link ArrayEncoder}.
 */
public class ArrayEncoded {

	final byte[] bytes;

	ArrayEncoded(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * @return the count of bytes that adding this array to a {@link ResourceBufferEncoder} writes
	 */
	public int size() {
		return this.bytes.length;
	}
}
