package gov.zenleza.jvelma;

import static gov.zenleza.jvelma.SwingTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmasimulator.VelmaSimulatorEngine;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Runs the example watershed (one year, 2000) from the main window's START and watches the Chart
 * tab. The engine is held at two points of its own log, so the checks see a run in progress: on
 * day 180, where the example's spatial writer logs its file, and at the year's end ("Completed
 * 2000"). Needs a display (CI runs the build under xvfb-run); skipped when headless.
 */
public class JVelmaRunDisplaysTest {

	private static final File EXAMPLE_XML = new File("example/ExampleWatershed.xml").getAbsoluteFile();
	private static final String RUN_INDEX = "t";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Rule
	public Timeout timeout = Timeout.seconds(120);

	private JVelmaFrame frame;
	private File resultsDir;
	private PrintStream stdout;
	private PrintStream stderr;
	private String userHome;
	private Filter loggerFilter;
	private final List<EngineGate> gates = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		stdout = System.out;
		stderr = System.err;
		userHome = System.getProperty("user.home");
		// The window reads and writes JVELMA.properties in the home directory.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// The gates see the engine's log lines as a filter of its logger, which each new engine
		// keeps (it replaces the logger's handlers).
		loggerFilter = VelmaSimulatorEngine.anonLogger.getFilter();
		VelmaSimulatorEngine.anonLogger.setFilter(record -> {
			for (EngineGate gate : gates) {
				gate.pass(record);
			}
			return (loggerFilter == null) || loggerFilter.isLoggable(record);
		});
	}

	@After
	public void tearDown() throws Exception {
		if (stdout == null) {
			return;
		}
		for (EngineGate gate : gates) {
			gate.release.countDown();
		}
		SwingUtilities.invokeAndWait(() -> {
			if (frame != null) {
				// Stops the window's executors and writes its defaults into the test's home.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		VelmaSimulatorEngine.anonLogger.setFilter(loggerFilter);
		System.setOut(stdout);
		System.setErr(stderr);
		System.setProperty("user.home", userHome);
	}

	/**
	 * START runs the loaded configuration; a display chosen during the run draws the run's
	 * state, Snapshot writes it as run_..., and Capture Images Daily writes day_... images and the
	 * year's out_... image into the results folder.
	 */
	@Test
	public void startRunsSimulationAndChosenDisplayIsDrawnAndSaved() throws Exception {
		final EngineGate midYear = gate("Writing Spatial Data File");
		final EngineGate yearEnd = gate("Completed 2000");
		openAndStart();

		assertTrue("the engine did not reach day 180", midYear.reached.await(60, TimeUnit.SECONDS));
		final JVelmaChartPanel chart = onEdt(() -> one(JVelmaChartPanel.class, c -> true));
		final BufferedImage shown = onEdt(() -> {
			final JComboBox<?> displays = displayCombo();
			displays.setSelectedItem("Default Layer 1");
			assertEquals("Default Layer 1", displays.getSelectedItem());
			one(AbstractButton.class, b -> "Capture Images Daily".equals(b.getText())).setSelected(true);
			one(AbstractButton.class, b -> "Snapshot".equals(b.getText())).doClick();
			return chart.createChartImage();
		});
		assertEquals(180, onEdt(() -> chart.getEngine().getGlobalState().getClock().getDayOfYear()).intValue());
		assertNotBlank("Default Layer 1", shown);
		midYear.release.countDown();

		// Held on the year's last day until the frame has written that day's out_ image.
		assertTrue("the engine did not finish the year", yearEnd.reached.await(60, TimeUnit.SECONDS));
		final File outImage = result("out_t_1_2000.png");
		for (int i = 0; (i < 400) && !outImage.exists(); i++) {
			Thread.sleep(25);
		}
		yearEnd.release.countDown();
		waitForRunEnd();

		// The snapshot holds what the chart showed when it was taken.
		final BufferedImage snapshot = ImageIO.read(result("run_t_1_2000.png"));
		assertNotNull("no snapshot", snapshot);
		assertTrue("the snapshot differs from the chart", sameImage(shown, snapshot));
		final BufferedImage yearEndImage = ImageIO.read(outImage);
		assertNotNull("no year-end image", yearEndImage);
		assertNotBlank("out_t_1_2000.png", yearEndImage);
		// The chosen display went on drawing each day after the snapshot: the last day's image.
		final BufferedImage lastDay = ImageIO.read(result("day_t_1_2000_366.png"));
		assertNotNull("no image of the last day", lastDay);
		assertTrue("the last day's image is the snapshot", !sameImage(snapshot, lastDay));
		onEdt(() -> one(JSimulatorStatusLabel.class, l -> l.getText().contains("Simulator DONE")));
	}

	/**
	 * Every display the window lists (its display map, in the combo) opens and paints the
	 * state of a run in progress without an error, and none is blank.
	 */
	@Test
	public void everyListedDisplayPaintsTheRunState() throws Exception {
		final EngineGate midYear = gate("Writing Spatial Data File");
		openAndStart();
		assertTrue("the engine did not reach day 180", midYear.reached.await(60, TimeUnit.SECONDS));

		final JVelmaChartPanel chart = onEdt(() -> one(JVelmaChartPanel.class, c -> true));
		final JComboBox<?> displays = onEdt(this::displayCombo);
		final int count = onEdt(displays::getItemCount);
		final List<String> failures = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			final int index = i;
			final String failure = onEdt(() -> {
				final String name = String.valueOf(displays.getItemAt(index));
				try {
					displays.setSelectedIndex(index);
					// Paints the panel as the window does, then takes its image.
					chart.paintImmediately(0, 0, chart.getWidth(), chart.getHeight());
					return (nonBlackFraction(chart.createChartImage()) < 0.02) ? name + ": blank" : null;
				} catch (RuntimeException ex) {
					return name + ": " + ex;
				}
			});
			if (failure != null) {
				failures.add(failure);
			}
		}
		midYear.release.countDown();
		// 4 soil layers, 29 more of the frame's own, 6 for the calibration data the example
		// collects, 1 for its cover.
		assertEquals("displays listed", 40, count);
		assertEquals(new ArrayList<String>(), failures);
		waitForRunEnd();
	}

	// ------------------------------------------------------------ driving the window

	/** Opens the window, loads the run's configuration through File > Load, and presses START. */
	private void openAndStart() throws Exception {
		final File xml = writeConfiguration();
		frame = onEdt(() -> {
			final JVelmaFrame f = new JVelmaFrame();
			f.setVisible(true);
			return f;
		});
		final JMenuItem load = onEdt(() -> menuItem("File", "Load Configuration From VELMA XML File"));
		SwingUtilities.invokeLater(load::doClick);
		final JDialog dlg = waitDialog("Select Velma XML File to Load");
		SwingUtilities.invokeAndWait(() -> {
			final JFileChooser chooser = oneIn(dlg, JFileChooser.class, c -> true);
			chooser.setSelectedFile(xml);
			chooser.approveSelection();
		});
		SwingUtilities.invokeAndWait(() -> {
			final AbstractButton start = one(AbstractButton.class, b -> "START".equals(b.getText()));
			assertTrue("START is not enabled after the load", start.isEnabled());
			start.doClick();
		});
	}

	/**
	 * The example for the year 2000 only, its inputs read where they are and its results written
	 * to the test's folder.
	 */
	private File writeConfiguration() throws Exception {
		final SimulationConfiguration cfg = new SimulationConfiguration();
		cfg.loadConfigurationFromXml(EXAMPLE_XML.getPath());
		cfg.setProperty("/startups/VelmaStartups.properties/inputDataLocationRootName", EXAMPLE_XML.getParent());
		final String in = "/calibration/VelmaInputs.properties/";
		final File resultsRoot = tmp.newFolder("results");
		cfg.setProperty(in + "initializeOutputDataLocationRoot", resultsRoot.getPath());
		cfg.setProperty(in + "run_index", RUN_INDEX);
		cfg.setProperty(in + "eyear", "2000");
		resultsDir = new File(resultsRoot, RUN_INDEX);
		final File xml = tmp.newFile("Run.xml");
		cfg.writeConfigurationToXml(xml.getPath());
		return xml;
	}

	private EngineGate gate(String messageText) {
		final EngineGate gate = new EngineGate(messageText);
		gates.add(gate);
		return gate;
	}

	/** START is enabled again when the run has ended, and the year-end image writes are drained. */
	private void waitForRunEnd() throws Exception {
		final AbstractButton start = onEdt(() -> one(AbstractButton.class, b -> "START".equals(b.getText())));
		for (int i = 0; (i < 2400) && !onEdt(start::isEnabled); i++) {
			Thread.sleep(25);
		}
		assertTrue("the run did not end", onEdt(start::isEnabled));
	}

	private File result(String fileName) {
		return new File(resultsDir, fileName);
	}

	/**
	 * Holds the engine's thread in the first log line that contains the text, until released.
	 */
	private static class EngineGate {
		private final String messageText;
		final CountDownLatch reached = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);

		EngineGate(String messageText) {
			this.messageText = messageText;
		}

		void pass(LogRecord record) {
			final String message = record.getMessage();
			if ((message != null) && message.contains(messageText) && (reached.getCount() > 0)) {
				reached.countDown();
				try {
					release.await(60, TimeUnit.SECONDS);
				} catch (InterruptedException ex) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	// ------------------------------------------------------------ images

	private static void assertNotBlank(String name, BufferedImage image) {
		assertTrue(name + " is blank", nonBlackFraction(image) >= 0.02);
	}

	private static double nonBlackFraction(BufferedImage image) {
		int count = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				if ((image.getRGB(x, y) & 0xFFFFFF) != 0) {
					count++;
				}
			}
		}
		return (double) count / (image.getWidth() * image.getHeight());
	}

	private static boolean sameImage(BufferedImage a, BufferedImage b) {
		if ((a.getWidth() != b.getWidth()) || (a.getHeight() != b.getHeight())) {
			return false;
		}
		for (int y = 0; y < a.getHeight(); y++) {
			for (int x = 0; x < a.getWidth(); x++) {
				if (a.getRGB(x, y) != b.getRGB(x, y)) {
					return false;
				}
			}
		}
		return true;
	}

	// ------------------------------------------------------------ finding components

	/** The menu item at the end of the path of item texts. */
	private JMenuItem menuItem(String... path) {
		MenuElement current = frame.getJMenuBar();
		for (String text : path) {
			final MenuElement[] children = (current instanceof JMenu) ? ((JMenu) current).getPopupMenu().getSubElements() : current.getSubElements();
			MenuElement next = null;
			for (MenuElement child : children) {
				if ((child instanceof JMenuItem) && text.equals(((JMenuItem) child).getText())) {
					next = child;
				}
			}
			assertNotNull(text, next);
			current = next;
		}
		return (JMenuItem) current;
	}

	/** The display choice, beside START. */
	private JComboBox<?> displayCombo() {
		return oneIn(one(AbstractButton.class, b -> "START".equals(b.getText())).getParent(), JComboBox.class, c -> true);
	}

	private <T extends Component> T one(Class<T> type, Predicate<T> p) {
		return oneIn(frame.getContentPane(), type, p);
	}

}
