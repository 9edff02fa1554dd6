package gov.zenleza.velmasimulator;

import java.io.PrintStream;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Writes log records to the console as they come: warnings and errors to standard error, the rest to
 * standard output. The streams are looked up at each record, so a redirected System.out (the GUI's console)
 * receives them.
 */
public class CustomConsoleLogHandler extends Handler {

	public CustomConsoleLogHandler(Formatter formatter) {
		setFormatter(formatter);
	}

	@Override
	public void publish(LogRecord record) {
		if (!isLoggable(record)) return;
		PrintStream out = (record.getLevel().intValue() >= Level.WARNING.intValue()) ? System.err : System.out;
		out.print(getFormatter().format(record));
		out.flush();
	}

	@Override
	public void flush() {
		System.out.flush();
		System.err.flush();
	}

	@Override
	public void close() {
		flush();
	}
}
