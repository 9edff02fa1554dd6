package gov.zenleza.velmasimulator;

import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Passes to the console the simulation's messages of level INFO and above; the CONFIG and finer detail
 * that the logger also takes stays off the console.
 */
public class CustomConsoleFilter implements Filter {

	@Override
	public boolean isLoggable(LogRecord record) {
		return record.getLevel().intValue() >= Level.INFO.intValue();
	}
}
