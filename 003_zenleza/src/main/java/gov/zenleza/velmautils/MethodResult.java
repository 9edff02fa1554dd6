package gov.zenleza.velmautils;

import java.util.logging.Level;

/**
 * The outcome of a method: how far it failed, and a text saying why.
 */
public class MethodResult {

	public enum FailLevel {
		OK(Level.INFO),
		WARNING(Level.WARNING),
		ERROR(Level.SEVERE);

		private final Level loggingLevel;

		FailLevel(Level loggingLevel) {
			this.loggingLevel = loggingLevel;
		}

		/** The logging level at which a result of this level is reported. */
		public Level getLoggingLevel() {
			return loggingLevel;
		}
	}

	private final FailLevel level;
	private final String text;

	public MethodResult(FailLevel level, String text) {
		this.level = level;
		this.text = text;
	}

	public FailLevel getLevel() {
		return level;
	}

	public String getText() {
		return text;
	}
}
