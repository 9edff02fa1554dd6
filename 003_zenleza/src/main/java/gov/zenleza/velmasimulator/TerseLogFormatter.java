package gov.zenleza.velmasimulator;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Formats a log record as its message alone, with the level named first for warnings and errors.
 */
public class TerseLogFormatter extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		if (record.getLevel().intValue() >= Level.WARNING.intValue()) {
			sb.append(record.getLevel().getName()).append(": ");
		}
		sb.append(formatMessage(record)).append(System.lineSeparator());
		if (record.getThrown() != null) {
			sb.append(record.getThrown()).append(System.lineSeparator());
		}
		return sb.toString();
	}
}
