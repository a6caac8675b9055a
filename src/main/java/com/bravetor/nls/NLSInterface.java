/*
 * Holds one entry of a .nls.list file: a dotted class name split into package and simple class
 * name, the list file and line used to place error markers, and the locales and message keys
 * gathered for that class. Locales and keys are added through addLocalesAndMessages. The first
 * call to getMessages numbers the keys and caches the result, and any later add throws.
 */
package com.bravetor.nls;

import com.bravetor.nls.generator.NLSKey;
import com.bravetor.nls.generator.NLSLocale;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Represents an NLS interface describe in a nls.list file.
 */
public class NLSInterface {

	private final String packname;
	private final String classname;
	private final File file;
	private final int line;
	private final Set<NLSLocale> locales;
	private final Set<NLSKey> messagesKeys;
	private Map<NLSKey, Integer> messagesKeyIdPair;

	public NLSInterface(String name, File file, int line) {

		// Parse the string line
		String classnamePatternDescriptor = "\\p{javaJavaIdentifierStart}\\p{javaJavaIdentifierPart}*";
		// Accepts one or more Java identifiers joined by single dots, with no whitespace. For
		// example, "foo.bar.Messages" matches, while "foo..Messages" and "foo.bar." do not.
		Pattern classnamePattern = Pattern
				.compile(classnamePatternDescriptor + "(\\." + classnamePatternDescriptor + ")*");
		if (!classnamePattern.matcher(name).matches()) {
			throw new IllegalArgumentException("Line does not denote a class name");
		}

		if (!name.contains(".")) {
			throw new IllegalArgumentException("Default package is forbidden");
		}

		// the syntax is -> packageName.headerName
		int lastIndexOfDot = name.lastIndexOf('.');
		// For "foo.bar.Messages" the last dot gives classname "Messages" and packname "foo.bar".
		// The dot check above means the package part is never empty here.
		String header = name.substring(lastIndexOfDot + 1);
		String pack = lastIndexOfDot == -1 ? "" : name.substring(0, lastIndexOfDot);
		pack.replace('.', File.separatorChar);

		// set the generation information
		this.packname = pack;
		this.classname = header;
		this.file = file;
		this.line = line;
		this.locales = new HashSet<NLSLocale>();
		this.messagesKeys = new HashSet<NLSKey>();
	}

	public String getClassname() {
		return this.classname;
	}

	public String getPackname() {
		return this.packname;
	}

	public Set<NLSLocale> getLocales() {
		return this.locales;
	}

	/**
	 * Gets the parsed keys with the keyID
	 *
	 * @return a set of pair < messageKey, messageKeyId>
	 */
	public Map<NLSKey, Integer> getMessages() {

		if (this.messagesKeyIdPair == null) {

			// Keys are sorted by their computedName string and numbered from 1 in that order, so
			// the ids do not depend on HashSet iteration order. For example, keys named "beta" and
			// "alpha" get 2 and 1.
			NLSKey[] keys = this.messagesKeys.toArray(new NLSKey[this.messagesKeys.size()]);
			Arrays.sort(keys, new Comparator<NLSKey>() {
				@Override
				public int compare(NLSKey o1, NLSKey o2) {
					return o1.computedName.compareTo(o2.computedName);
				}
			});
			int id = 1;
			this.messagesKeyIdPair = new HashMap<NLSKey, Integer>();
			for (NLSKey key : keys) {
				this.messagesKeyIdPair.put(key, new Integer(id++));
			}
		}
		return this.messagesKeyIdPair;
	}

	public File getFile() {
		return this.file;
	}

	public int getLine() {
		return this.line;
	}

	/**
	 * @param locales
	 *            the set of locales to add
	 * @param messagesKeys
	 *            the set of keys to add
	 */
	public void addLocalesAndMessages(Set<NLSLocale> locales, Set<NLSKey> messagesKeys) {
		// Once ids exist, a newly added key would have no id, so adding is refused instead.
		if (this.messagesKeyIdPair != null) {
			throw new IllegalArgumentException("Cannot add more locales or messages once the messages pair are retrieved");
		}
		this.locales.addAll(locales);
		this.messagesKeys.addAll(messagesKeys);
	}

	public void checkLocales() {
		// Gives an interface that no PO folder supplied a locale for a single "default" locale. It
		// must run only after every folder has been parsed.
		if (locales.size() == 0) {
			locales.add(new NLSLocale("default", "default"));
		}
	}

}
