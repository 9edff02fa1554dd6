package gov.zenleza.jvelma;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * Shows what is printed to System.out and System.err in a text component. Text still goes to the
 * original stream too, so a terminal keeps its copy.
 */
public class MessageConsole {

	private final JTextComponent textComponent;

	public MessageConsole(JTextComponent textComponent) {
		this.textComponent = textComponent;
	}

	public void redirectOut() {
		System.setOut(new PrintStream(new ConsoleOutputStream(System.out), true));
	}

	public void redirectErr() {
		System.setErr(new PrintStream(new ConsoleOutputStream(System.err), true));
	}

	/**
	 * Collects bytes until the PrintStream flushes (at each line end), then appends the text on the
	 * event thread, since simulation threads print too.
	 */
	private class ConsoleOutputStream extends ByteArrayOutputStream {
		private final PrintStream echoStream;

		ConsoleOutputStream(PrintStream echoStream) {
			this.echoStream = echoStream;
		}

		@Override
		public synchronized void flush() {
			if (size() == 0) {
				return;
			}
			final String text = toString();
			reset();
			echoStream.print(text);
			echoStream.flush();
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					final Document doc = textComponent.getDocument();
					try {
						doc.insertString(doc.getLength(), text, null);
						textComponent.setCaretPosition(doc.getLength());
					} catch (BadLocationException ex) {
						// Cannot happen: text is always inserted at the document's end.
					}
				}
			});
		}
	}
}
