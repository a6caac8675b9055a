/*
 * Validated, normalized input for NLSGenerator: a trimmed header name, a dot-separated package
 * name, the locales as an array sorted by locale name, and the message keys reordered by their
 * numeric ids. The isExternal flag starts false and changes only through setExternal.
 */
package com.bravetor.nls.generator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class NLSData {

	private final String header;
	private final String packageName;
	private final NLSLocale[] locales;
	private final Map<NLSKey, Integer> messageKeyIds;
	private boolean isExternal;

	public NLSData(String header, String packageName, Set<NLSLocale> locales, Map<NLSKey, Integer> messageKeyIds) {
		// check header
		if ((header = header.trim()).length() == 0)
			throw new IllegalArgumentException("Header name cannot be empty.");

		// check package name
		if ((packageName = packageName.trim()).length() == 0)
			throw new IllegalArgumentException("Default package is forbidden.");

		// check lists
		if (locales == null)
			throw new NullPointerException("Set of locales is null.");
		if (messageKeyIds == null)
			throw new NullPointerException("Set of messages keys IDs is null.");

		// Both strings are stored trimmed, and whitespace-only values were rejected above. A null
		// header or package name already fails with a NullPointerException at trim.
		this.header = header;
		this.packageName = getPackageName(packageName);
		this.locales = sortNLSLocales(locales);
		this.messageKeyIds = sortMessageKeyByIds(messageKeyIds);
		this.isExternal = false;
	}

	public String getHeader() {
		return header;
	}

	public String getPackageName() {
		return packageName;
	}

	public NLSLocale[] getLocales() {
		return locales;
	}

	public Map<NLSKey, Integer> getMessageKeyIds() {
		return messageKeyIds;
	}

	public void setExternal() {
		isExternal= true;
	}

	public boolean isExternal() {
		return isExternal;
	}

	private String getPackageName(String packageName) {
		// Accepts slash or dot separators and drops one leading and one trailing dot. For example,
		// "/foo/bar/" becomes ".foo.bar." and then "foo.bar".
		packageName = packageName.replaceAll("/", "\\.");
		if (packageName.endsWith(".")) {
			packageName = packageName.substring(0, packageName.length() - 1);
		}
		if (packageName.startsWith(".")) {
			packageName = packageName.substring(1);
		}
		return packageName;
	}

	private NLSLocale[] sortNLSLocales(Set<NLSLocale> locales) {
		// Set order is arbitrary, so sorting by getLocaleName gives the generator the same locale
		// order on every run.
		NLSLocale[] localesArray = new NLSLocale[locales.size()];
		int i = 0;
		for (NLSLocale locale : locales) {
			localesArray[i] = locale;
			i++;
		}
		Arrays.sort(localesArray, new Comparator<NLSLocale>() {

			@Override
			public int compare(NLSLocale o1, NLSLocale o2) {
				return o1.getLocaleName().compareTo(o2.getLocaleName());
			}
		});
		return localesArray;
	}

	private Map<NLSKey, Integer> sortMessageKeyByIds(Map<NLSKey, Integer> messageKeyIds) {
		Comparator<NLSKey> cmp = new MessageIdComparator(messageKeyIds);
		// The TreeMap iterates keys by ascending id. Its comparator reads ids from its own copy of
		// the map.
		Map<NLSKey, Integer> sortedMessageKeyIds = new TreeMap<>(cmp);
		sortedMessageKeyIds.putAll(messageKeyIds);
		return sortedMessageKeyIds;
	}

	/**
	 * Utility class used to sort messages by IDs and more precisely to map message with same IDs through locales.
	 */
	class MessageIdComparator implements Comparator<NLSKey> {

		/**
		 * compare looks up both keys here and never returns 0, since equal ids give 1. Two keys
		 * sharing id 3 are therefore both kept, after any key with id 2. A key missing from this
		 * map would fail when its null Integer is unboxed.
		 */
		Map<NLSKey, Integer> map = new HashMap<>();

		/**
		 * Constructor.
		 * 
		 * @param messageKeyIds
		 *            the message keys with their IDs
		 */
		MessageIdComparator(Map<NLSKey, Integer> messageKeyIds) {
			map.putAll(messageKeyIds);
		}

		/**
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(NLSKey msgKey1, NLSKey msgKey2) {
			// compare value but do not return equality to be sure to keep
			// two keys with the same value.
			return (map.get(msgKey1) >= map.get(msgKey2)) ? 1 : -1;
		}
	}
}
