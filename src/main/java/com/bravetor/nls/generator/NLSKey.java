/*
 * Wraps a message name with its comment and a derived Java identifier, and compares keys by that
 * identifier alone.
 */
package com.bravetor.nls.generator;

import java.text.Normalizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;

public class NLSKey {

	public final String comment;

	public final String originalName;

	/**
	 * Built by stringToKey; equals and hashCode use only this, so names differing just in case,
	 * accents, spaces or underscores count as one key.
	 */
	public final String computedName;

	public NLSKey(String name, String comment) {
		this.comment = comment;
		this.originalName = name;
		this.computedName = stringToKey(name);
	}

	/**
	 * Strips accents, camel-cases on underscores and spaces, then maps remaining illegal
	 * characters to underscores; e.g. mot clé gives MotCle, HTTP error gives HttpError, 2nd try
	 * gives _2ndTry, and an empty string gives _.
	 */
	public static String stringToKey(String string) {
		// Remove accents
		string = Normalizer.normalize(string, Normalizer.Form.NFD);
		string = string.replaceAll("\\p{IncombiningDiacriticalMarks}+", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Camel case
		string = WordUtils.capitalizeFully(string, new char[] { '_', ' ' });
		string = StringUtils.remove(string, '_');
		string = StringUtils.remove(string, ' ');
		// Remove invalid characters
		int len = string.length();
		StringBuilder key = new StringBuilder();
		// First character
		char firstChar = len > 0 ? string.charAt(0) : '_';
		if (Character.isLetter(firstChar) || firstChar == '$' || firstChar == '_') {
			key.append(firstChar);
		} else {
			key.append('_');
			if (Character.isDigit(firstChar)) {
				key.append(firstChar);
			}
		}
		// Remove other invalid characters
		for (int i = 0; ++i < len;) {
			char c = string.charAt(i);
			if (Character.isLetterOrDigit(c) || c == '$' || c == '_') {
				key.append(c);
			} else {
				key.append('_');
			}
		}

		return key.toString();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof NLSKey)) {
			return false;
		}
		NLSKey that = (NLSKey) o;
		return this.computedName.equals(that.computedName);
	}

	@Override
	public int hashCode() {
		return this.computedName.hashCode();
	}

}
