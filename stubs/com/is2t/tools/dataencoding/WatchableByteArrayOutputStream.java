/*
 * Replacement for the data-encoding library com.is2t.tools.dataencoding, which no registry
 * serves. Only the members that the NLS generator calls are here.
 */
package com.is2t.tools.dataencoding;

import java.io.ByteArrayOutputStream;

/**
 * A byte array output stream that tells how many bytes were written so far.
 */
public class WatchableByteArrayOutputStream extends ByteArrayOutputStream {

	/**
	 * @return the count of bytes written so far, which is where the next byte goes
	 */
	public int getPosition() {
		return size();
	}
}
