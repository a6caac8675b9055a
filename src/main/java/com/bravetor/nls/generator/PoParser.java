package com.bravetor.nls.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.fedorahosted.tennera.jgettext.Catalog;
import org.fedorahosted.tennera.jgettext.Message;
import org.fedorahosted.tennera.jgettext.catalog.parse.ParseException;

/**
 * Collects locales, translations and message keys from ".po" files whose names start with the
 * header. It searches the directory tree recursively.
 */
public class PoParser {

	private static final String PO = ".po"; //$NON-NLS-1$

	private final File poFilesDir;

	private final String header;

	private final Set<NLSLocale> locales;

	private final Map<String, Set<String>> keysToComment;

	private final Set<NLSKey> messagesKeys;

	private File fileLastError;

	public PoParser(File poFilesDir, String header) {
		this.poFilesDir = poFilesDir;
		this.header = header;
		this.locales = new HashSet<NLSLocale>();
		this.keysToComment = new HashMap<String, Set<String>>();
		this.messagesKeys = new HashSet<NLSKey>();
	}

	public void parse() throws FileNotFoundException, IOException {

		fileLastError = null;

		// A null directory leaves locales and keys empty without error.
		if (this.poFilesDir == null) {
			return;
		}

		// List all po files from the dir
		List<File> listFiles = PoParser.listFiles(this.poFilesDir, this.header, PO);

		// Iterate over all po files
		for (File file : listFiles) {
			org.fedorahosted.tennera.jgettext.PoParser parser = new org.fedorahosted.tennera.jgettext.PoParser();
			Catalog catalog = null;

			try {
				catalog = parser.parseCatalog(file);
			} catch (IOException | ParseException e) {
				fileLastError = file;
				throw new IOException(
						String.format("error while parsing the po file '%s'", file.getAbsoluteFile()),
						e);
			}

			Iterator<Message> messages = catalog.iterator();

			// Get the locale name (instead of display value)
			String fileName = file.getName();
			// The name keeps the header prefix, for example "Messages_fr.po" gives "Messages_fr".
			// A "Language" header entry may replace it.
			String localeName = fileName.substring(0, fileName.length() - PO.length());
			// display value=locale name for now
			String displayName = localeName;

			NLSLocale locale = new NLSLocale(localeName, displayName);

			// Extract each message from po
			while (messages.hasNext()) {
				Message message = messages.next();

				// ignore obsolete or plurial
				if (message.isObsolete() || message.isPlural()) {
					continue;
				}

				// NLSLocale informations
				if (message.isHeader()) {
					parseHeader(locale, message);
					continue;
				}

				// Store key and its translation
				String key = message.getMsgid();
				String translation = message.getMsgstr();
				locale.addTranslation(key, translation);

				addComment(message, key);

			}
			// Add locale
			this.locales.add(locale);
		}

		extractMessageKeys();

	}

	private void parseHeader(NLSLocale locale, Message message) {
		String header = message.getMsgstr();
		// Captures the rest of the line after the field name, so a newline must follow the value.
		// Only the first match is used.
		Pattern pattern = Pattern.compile("Language-Team: *(.*)\n.*"); //$NON-NLS-1$
		Matcher matcher = pattern.matcher(header);
		if (matcher.find()) {
			String displayName = matcher.group(1);
			locale.setDisplayName(displayName);
		}
		pattern = Pattern.compile("Language: *(.*)\n.*"); //$NON-NLS-1$
		matcher = pattern.matcher(header);
		if (matcher.find()) {
			String localeName = matcher.group(1);
			locale.setLocaleName(localeName);
		}
	}

	/**
	 * Comments are gathered per msgid across all files, and identical comments are kept once.
	 */
	private Set<String> addComment(Message msg, String key) {
		Set<String> comments = this.keysToComment.get(key);
		if (comments == null) {
			comments = new HashSet<String>();
			this.keysToComment.put(key, comments);
		}
		comments.add(getComment(msg));
		return comments;
	}

	private String getComment(Message msg) {
		Collection<String> commentsCollection = msg.getComments();
		StringBuilder commentsBuilder = new StringBuilder();
		for (String string : commentsCollection) {
			commentsBuilder.append(string).append('\n');
		}
		return commentsBuilder.toString();
	}

	/**
	 * Comments are joined in HashSet order. When a key has none, the key text itself becomes the
	 * comment.
	 */
	private void extractMessageKeys() {
		for (Map.Entry<String, Set<String>> entry : this.keysToComment.entrySet()) {
			String key = entry.getKey();
			Set<String> value = entry.getValue();
			StringBuilder commentBuilder = new StringBuilder();
			for (String string : value) {
				commentBuilder.append(string);
			}
			String comment = commentBuilder.toString();
			if (comment.isEmpty()) {
				comment = key;
			}
			// Keys with the same computed name collapse to the first one added.
			NLSKey nlsKey = new NLSKey(key, comment);
			this.messagesKeys.add(nlsKey);
		}
	}

	public Set<NLSLocale> getLocales() {
		return this.locales;
	}

	public Set<NLSKey> getMessagesKeys() {
		return this.messagesKeys;
	}

	/**
	 * Returns the last file on which an error has occurred or {@code null}.
	 *
	 * @return the last file on which an error has occurred or {@code null}.
	 */
	public File getLastErrorOnFile() {
		return fileLastError;
	}

	/**
	 * Lists all the file named with given prefix and extension matching in the
	 * given directory, recursive search.
	 *
	 * @param directory  the directory to look for
	 * @param prefix     the file prefix
	 * @param extension  the file extension
	 * @return a {@link List} of {@link File} from the given directory
	 */
	public static List<File> listFiles(File directory, String prefix, String extension)
			throws NullPointerException, IllegalArgumentException {

		// Throws for a missing path or a plain file. Subdirectories are searched with the same
		// prefix and extension.
		if (!directory.exists() || !directory.isDirectory()) {
			throw new IllegalArgumentException(
					"Given file does not denote an existing directory pathname");
		}

		// Container
		List<File> files = new ArrayList<>();

		File[] children = directory.listFiles();

		// Search recursively
		for (File child : children) {
			// It is a file
			if (child.isFile()) {
				// Add it
				if (child.getName().startsWith(prefix) && child.getName().endsWith(extension)) {
					files.add(child);
				}
				// Recursive search
			} else {
				files.addAll(listFiles(child, prefix, extension));
			}
		}

		return files;
	}

}
