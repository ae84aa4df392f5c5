package ralrarex.android.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Splitting and reading text.
 */
public final class TextUtils {
	private TextUtils() {
	}

	/** The non-empty lines of a UTF-8 text file in the archive, or null where it has none. */
	public static String[] readLines(ResourceArchive archive, String name) throws IOException {
		InputStream in = archive.open(name);
		if (in == null) {
			return null;
		}
		return split(new String(DataIo.readAll(in), "UTF-8").replace("\r", ""), "\n", false, true);
	}

	public static String[] split(String text, String separator) {
		return split(text, separator, false, false);
	}

	/** Splits text at each separator, trimming each part where trim is set and dropping empty parts where skipEmpty is. */
	public static String[] split(String text, String separator, boolean trim, boolean skipEmpty) {
		Vector<String> parts = new Vector<String>();
		for (int start = 0;;) {
			int end = text.indexOf(separator, start);
			String part = text.substring(start, end < 0 ? text.length() : end);
			if (trim) {
				part = part.trim();
			}
			if (!skipEmpty || part.length() > 0) {
				parts.add(part);
			}
			if (end < 0) {
				return parts.toArray(new String[parts.size()]);
			}
			start = end + separator.length();
		}
	}

	/** The numbers of a list such as "1,2,3"; an empty text gives none. */
	public static int[] splitInts(String text, String separator) {
		String[] parts = text.length() == 0 ? new String[0] : split(text, separator, true, false);
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			values[i] = Integer.parseInt(parts[i]);
		}
		return values;
	}

	public static String replace(String text, String from, String to) {
		return text.replace(from, to);
	}
}
