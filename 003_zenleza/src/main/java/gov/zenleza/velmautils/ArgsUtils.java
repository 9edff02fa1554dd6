package gov.zenleza.velmautils;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Parses command-line arguments of the form --kv="<key>,<value>".
 */
public class ArgsUtils {

	private static final String KV_OVERRIDE_PREFIX = "--kv=";

	private ArgsUtils() {
	}

	public static boolean isKvOverride(String arg) {
		return arg != null && arg.trim().startsWith(KV_OVERRIDE_PREFIX);
	}

	/**
	 * Splits the text after "--kv=" (quotes around it removed) at its first comma: the key before, the value after.
	 *
	 * @return the key and value, or null when there is no comma or the key is empty.
	 */
	public static Map.Entry<String, String> parseKvOverride(String arg) {
		if (!isKvOverride(arg)) return null;
		String kvText = arg.trim().substring(KV_OVERRIDE_PREFIX.length());
		if (kvText.length() >= 2 && kvText.startsWith("\"") && kvText.endsWith("\"")) {
			kvText = kvText.substring(1, kvText.length() - 1);
		}
		int iComma = kvText.indexOf(',');
		if (iComma < 0) return null;
		String key = kvText.substring(0, iComma).trim();
		if (key.isEmpty()) return null;
		return new AbstractMap.SimpleImmutableEntry<String, String>(key, kvText.substring(iComma + 1).trim());
	}
}
