package gov.zenleza.jvelma;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Finds components and dialogs of the running window for the GUI tests, and runs code on the event thread.
 */
final class SwingTestSupport {

	private SwingTestSupport() {
	}

	/** Runs the call on the event thread and returns its result, or throws what it threw. */
	static <T> T onEdt(Callable<T> c) throws Exception {
		final List<Object> result = new ArrayList<>();
		final List<Throwable> failure = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.add(c.call());
			} catch (Throwable t) {
				failure.add(t);
			}
		});
		if (!failure.isEmpty()) {
			if (failure.get(0) instanceof Error) {
				throw (Error) failure.get(0);
			}
			throw (Exception) failure.get(0);
		}
		@SuppressWarnings("unchecked")
		final T t = (T) result.get(0);
		return t;
	}

	/** Waits up to 10 s for a showing dialog whose title holds the text. */
	static JDialog waitDialog(String titleText) throws Exception {
		for (int i = 0; i < 400; i++) {
			final JDialog dlg = onEdt(() -> {
				for (Window w : Window.getWindows()) {
					if ((w instanceof JDialog) && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).contains(titleText)) {
						return (JDialog) w;
					}
				}
				return null;
			});
			if (dlg != null) {
				return dlg;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no dialog \"" + titleText + "\"");
	}

	/** The first component of the type under the container that passes the test; fails when there is none. */
	static <T extends Component> T oneIn(Container c, Class<T> type, Predicate<T> p) {
		for (T t : all(c, type)) {
			if (p.test(t)) {
				return t;
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Every component of the type under the container, depth first. */
	static <T extends Component> List<T> all(Container c, Class<T> type) {
		final List<T> found = new ArrayList<>();
		for (Component k : c.getComponents()) {
			if (type.isInstance(k)) {
				found.add(type.cast(k));
			}
			if (k instanceof Container) {
				found.addAll(all((Container) k, type));
			}
		}
		return found;
	}
}
