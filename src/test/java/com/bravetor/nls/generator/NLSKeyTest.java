/*
 * Checks that stringToKey makes Java identifiers: accents go, separated words join capitalized, a
 * leading digit gets an underscore prefix, and symbols such as '-' and '!' become underscores.
 */
package com.bravetor.nls.generator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NLSKeyTest {

	@Test
	public void stringToKeyMakesJavaIdentifiers() {
		assertEquals("EleveEte", NLSKey.stringToKey("élève été")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("HelloBigWorld", NLSKey.stringToKey("hello_BIG world")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("_2Items", NLSKey.stringToKey("2 items")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("_ok_", NLSKey.stringToKey("-ok!")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
