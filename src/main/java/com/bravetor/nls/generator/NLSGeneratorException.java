/*
 * Checked exception carrying a message, thrown when message IDs fail validation.
 */
package com.bravetor.nls.generator;

public class NLSGeneratorException extends Exception {

	private static final long serialVersionUID = 6448622997538671111L;

	public NLSGeneratorException(final String msg) {
		super(msg);
	}
}
