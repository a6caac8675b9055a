/*
 * Holds one locale's name, display name and translations keyed by the identifier form of each
 * message name; locales compare by name alone.
 */
package com.bravetor.nls.generator;

import java.util.Hashtable;
import java.util.Map;

public class NLSLocale {

	private static final String LOCALES_IMMUTABLES_SUFFIX = "locales"; //$NON-NLS-1$

	private String localeName;

	private String displayName;

	/**
	 * Keys go through NLSKey.stringToKey so getTranslation finds them by computedName; Hashtable
	 * throws NullPointerException on a null translation.
	 */
	private final Map<String, String> translations = new Hashtable<String, String>();

	public NLSLocale(final String localeName, final String displayName) {
		this.setLocaleName(localeName);
		this.setDisplayName(displayName);
	}

	public String getTranslation(NLSKey msgKey) {
		return this.translations.get(msgKey.computedName);
	}

	public void addTranslation(String key, String translation) {
		translations.put(NLSKey.stringToKey(key), translation);
	}

	public void setDisplayName(final String displayName) {
		if (displayName == null) {
			throw new NullPointerException("null display name"); //$NON-NLS-1$
		}
		this.displayName = displayName;
	}

	/**
	 * Changes the hash code, so call it before the locale goes into a hash-based set.
	 */
	public void setLocaleName(final String localeName) {
		// Rejects the name locales; a null name throws NullPointerException here.
		if (localeName.equals(LOCALES_IMMUTABLES_SUFFIX)) {
			throw new IllegalArgumentException("invalid locale name " + localeName); //$NON-NLS-1$
		}
		this.localeName = localeName;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public String getLocaleName() {
		return this.localeName;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof NLSLocale)) {
			return false;
		}
		NLSLocale that = (NLSLocale) o;
		return this.localeName.equals(that.getLocaleName());
	}

	@Override
	public int hashCode() {
		return this.localeName.hashCode();
	}
}
