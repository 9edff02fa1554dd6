package gov.zenleza.velmautils;

/**
 * The Unicode byte order mark, as it stands at the start of a decoded text line.
 */
public enum UtfBom {
	UTF8('\uFEFF');

	private final char signature;

	UtfBom(char signature) {
		this.signature = signature;
	}

	public char signature() {
		return signature;
	}

	/**
	 * @return the line without a leading byte order mark; null stays null.
	 */
	public static String bomRemover(String line) {
		if (line != null && !line.isEmpty() && line.charAt(0) == UTF8.signature) {
			return line.substring(1);
		}
		return line;
	}
}
