/*
 * Each test redirects user.home to a temporary folder in setUp, builds or finds the window, and
 * then works only through its menus, file choosers and dialogs. Helpers split event-thread work
 * two ways. Steps that return at once run with invokeAndWait. Steps that open a modal dialog are
 * queued with later, so the test thread can find that dialog and answer it. settle and waitClosed
 * poll between steps so each action finishes before the next one starts. Results are read from the
 * SimulatorConfigurationQuadTableModel behind the All Parameters table, and some are compared with
 * a SimulationConfiguration loaded outside the window.
 */
package gov.zenleza.jvelma;

import static gov.zenleza.jvelma.SwingTestSupport.*;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmasimulator.ISimulatorConfiguration.GroupKey;
import gov.zenleza.velmasimulator.SimulationConfiguration;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Drives the main window through its own menus, buttons and dialogs, as a user would, on the
 * example watershed. Modal dialogs are answered from the test thread while the event thread shows
 * them. Needs a display (CI runs the build under xvfb-run); skipped when headless.
 */
public class JVelmaFrameTest {

	/**
	 * This path is resolved against the working directory, so the tests expect to run where the
	 * example folder lies; its parent is compared with the directory the window remembers.
	 */
	private static final File EXAMPLE_XML = new File("example/ExampleWatershed.xml").getAbsoluteFile();
	/**
	 * A parameter key is this prefix plus the name: IN + "outx" gives
	 * "/calibration/VelmaInputs.properties/outx".
	 */
	private static final String IN = "/calibration/VelmaInputs.properties/";
	private static final String CAL = "/calibration/VelmaCalibration.properties/";

	/**
	 * Each test gets a fresh folder, which holds the redirected home, saved files and startups
	 * files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A modal dialog that no step answers would block the test forever; the timeout ends it after
	 * 90 seconds.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(90);

	/**
	 * Set by openFrame, or found after JVelma.main; one and menuItem search inside it.
	 */
	private JVelmaFrame frame;
	/**
	 * The stream and property originals are kept so tearDown can put them back after the window
	 * has replaced them.
	 */
	private PrintStream stdout;
	private PrintStream stderr;
	private String userHome;
	private int tooltipDismissDelay;

	@Before
	public void setUp() throws Exception {
		// When headless, the test is skipped rather than failed, and stdout stays null.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		stdout = System.out;
		stderr = System.err;
		userHome = System.getProperty("user.home");
		// The window reads and writes JVELMA.properties in the home directory.
		System.setProperty("user.home", tmp.newFolder("home").getPath());
		// Each window multiplies the shared tooltip delay by five, as if it were the only one, so
		// the delay starts from the Swing default here.
		tooltipDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();
		ToolTipManager.sharedInstance().setDismissDelay(4000);
	}

	@After
	public void tearDown() throws Exception {
		// stdout is null only when setUp stopped at the assumption, so there is nothing to
		// restore.
		if (stdout == null) {
			return;
		}
		// Disposing every window, dialogs left open by a failed step included, happens on the
		// event thread and finishes before the properties are restored.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
		});
		System.setOut(stdout);
		System.setErr(stderr);
		System.setProperty("user.home", userHome);
		ToolTipManager.sharedInstance().setDismissDelay(tooltipDismissDelay);
	}

	/** The start class opens the window with its four tabs and the bottom bar. */
	@Test
	public void startOpensWindowWithTabsAndBottomBar() throws Exception {
		// main returns before the window shows, so the loop polls for it.
		JVelma.main(new String[0]);
		// Up to 200 tries of 50 ms, about ten seconds.
		for (int i = 0; (i < 200) && (frame == null); i++) {
			Thread.sleep(50);
			frame = onEdt(() -> {
				for (Frame f : Frame.getFrames()) {
					if ((f instanceof JVelmaFrame) && f.isShowing()) {
						// Disposed by tearDown, never closed: closing it would exit the JVM.
						((JFrame) f).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
						return (JVelmaFrame) f;
					}
				}
				return null;
			});
		}
		assertNotNull("no window", frame);
		final JTabbedPane tabs = one(JTabbedPane.class, t -> true);
		assertEquals(Arrays.asList("Run Parameters", "All Parameters", "Chart", "Console"), onEdt(() -> {
			final List<String> titles = new ArrayList<>();
			for (int i = 0; i < tabs.getTabCount(); i++) {
				titles.add(tabs.getTitleAt(i));
			}
			return titles;
		}));
		// Components on a hidden tab do not report isShowing, so the Chart tab is selected first.
		SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(2));
		// With no configuration loaded, each button is present but disabled.
		for (String text : new String[] {"START", "Snapshot", "Capture Images Daily"}) {
			final AbstractButton b = one(AbstractButton.class, x -> text.equals(x.getText()));
			assertTrue(text, onEdt(() -> b.isShowing() && !b.isEnabled()));
		}
		assertTrue(onEdt(() -> one(JComboBox.class, c -> c.getItemCount() == 0).isShowing()));
		assertTrue(onEdt(() -> one(JSimulatorStatusLabel.class, l -> "NO CONFIGURATION LOADED".equals(l.getText())).isShowing()));
		// The Console tab shows what the program prints.
		System.out.println("console check");
		// Printed text reaches the text area through the event thread, so the test waits before
		// reading it.
		settle();
		// Index 3 is the Console tab.
		assertTrue(onEdt(() -> oneIn((Container) tabs.getComponentAt(3), JTextArea.class, a -> true).getText()).contains("console check"));
	}

	/** Load from XML into both tabs, save to XML that loads again alike, save as CSV. */
	@Test
	public void loadFromXmlThenSaveXmlAndCsv() throws Exception {
		openFrame();
		loadExample();
		final SimulatorConfigurationQuadTableModel model = model();
		assertEquals("VELMA : example/ExampleWatershed.xml", onEdt(() -> frame.getTitle()));
		assertEquals("example", onEdt(() -> field("Simulation Run Name").getText()));
		// Every configuration key shows as one row, since no filter is set after loading.
		assertEquals(onEdt(() -> model.getAllKeys().size()), onEdt(() -> table().getRowCount()));

		clickMenu("File", "Save Configuration To VELMA XML");
		// The name has no extension; the file read back is saved.xml.
		chooseFile("Save Configuration to XML", new File(tmp.getRoot(), "saved"));
		// A configuration loaded outside the window checks the round trip key by key.
		final SimulationConfiguration saved = new SimulationConfiguration();
		saved.loadConfigurationFromXml(new File(tmp.getRoot(), "saved.xml").getPath());
		// The cast makes both arguments Integer, so the Object overload of assertEquals compares
		// them.
		assertEquals(onEdt(() -> model.getAllKeys().size()), (Integer) saved.getAllKeys().size());
		for (String key : onEdt(() -> model.getAllKeys())) {
			assertEquals(key, onEdt(() -> model.getProperty(key)), saved.getProperty(key));
		}

		clickMenu("File", "Save Configuration As CSV");
		chooseFile("Save Configuration to CSV", new File(tmp.getRoot(), "saved"));
		final List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "saved.csv").toPath(), StandardCharsets.UTF_8);
		final List<String> sorted = new ArrayList<>(lines);
		sorted.sort(null);
		// The CSV lines must already be in sorted order.
		assertEquals(sorted, lines);
		// One line per key of the saved configuration, each as "key, value".
		assertEquals(saved.getAllKeys().size(), lines.size());
		assertTrue(lines.contains(IN + "outx, 4"));
	}

	/** Load from a startups .properties file; Create a New, Empty Configuration fills the defaults. */
	@Test
	public void loadFromStartupsPropertiesThenCreateNewConfiguration() throws Exception {
		// The files are written before the window opens; the returned file is the startups file.
		final File startups = writeStartupsFiles(tmp.newFolder("startups"));
		openFrame();
		clickMenu("File", "Load Configuration From VELMA Startups File");
		chooseFile("Select VELMA Startup .properties File", startups);
		assertEquals("VELMA : startups/VelmaStartups.properties", onEdt(() -> frame.getTitle()));
		// The value comes from the inputs file written beside the startups file: the example's
		// outx, 4.
		assertEquals("4", onEdt(() -> field("Outlet X").getText()));
		assertEquals("dem.asc", onEdt(() -> model().getProperty(IN + "input_dem")));
		assertEquals(onEdt(() -> model().getAllKeys().size()), onEdt(() -> table().getRowCount()));

		// A startups file whose input folder is missing is refused; the loaded configuration stays.
		final SimulatorConfigurationQuadTableModel loaded = model();
		final Properties badStartups = new Properties();
		// The root names a folder that is never created.
		badStartups.setProperty("inputDataLocationRootName", new File(tmp.getRoot(), "missing").getPath());
		badStartups.setProperty("inputDataLocationDirName", "");
		final File bad = new File(tmp.newFolder("bad"), "VelmaStartups.properties");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			badStartups.store(out, null);
		}
		clickMenu("File", "Load Configuration From VELMA Startups File");
		chooseFile("Select VELMA Startup .properties File", bad);
		// The refusal is shown in a modal dialog that must be dismissed.
		click(waitDialog("Load Failed"), "OK");
		assertEquals("VELMA : startups/VelmaStartups.properties", onEdt(() -> frame.getTitle()));
		// The same model instance is still in place, so the refused load replaced nothing.
		assertTrue(loaded == model());
		assertEquals("4", onEdt(() -> field("Outlet X").getText()));

		clickMenu("Edit", "Create a New, Empty Configuration");
		// Replacing a loaded configuration asks first, and OK goes ahead.
		click(waitDialog("Possible Work Loss"), "OK");
		// The expected values come from a fresh configuration reset to its defaults.
		final SimulationConfiguration defaults = new SimulationConfiguration();
		defaults.resetToDefaultConfiguration();
		final SimulatorConfigurationQuadTableModel model = model();
		// The cast unboxes, so both arguments are int.
		assertEquals(defaults.getAllKeys().size(), (int) onEdt(() -> model.getAllKeys().size()));
		assertEquals(defaults.getProperty(IN + "syear"), onEdt(() -> field("Run Simulator From").getText()));
		for (String key : defaults.getAllKeys()) {
			assertEquals(key, defaults.getProperty(key), onEdt(() -> model.getProperty(key)));
		}
		// The table shows the new rows under all four headings.
		assertEquals(Arrays.asList("Group", "Item", "Parameter", "Value"), onEdt(() -> {
			final List<String> names = new ArrayList<>();
			for (int c = 0; c < table().getColumnCount(); c++) {
				names.add(table().getColumnName(c));
			}
			return names;
		}));
		// The row count equals the default key count, so every new key is shown.
		assertEquals(defaults.getAllKeys().size(), (int) onEdt(() -> table().getRowCount()));
	}

	/** About opens; closing the window writes JVELMA.properties in the home directory. */
	@Test
	public void aboutOpensAndClosingSavesDefaults() throws Exception {
		openFrame();
		clickMenu("File", "About VELMA");
		click(waitDialog("About VELMA"), "OK");
		// Opening the File menu enables Save only while a configuration exists.
		assertFalse(onEdt(() -> menuItem("File", "Save Configuration To VELMA XML").isEnabled()));
		// Loading creates the configuration, and the next File menu opening enables Save.
		loadExample();
		clickMenu("File", "About VELMA");
		click(waitDialog("About VELMA"), "OK");
		assertTrue(onEdt(() -> menuItem("File", "Save Configuration To VELMA XML").isEnabled()));
		// The closing event reaches the window's closing handling as a click on its close box
		// would, and that handling writes JVELMA.properties under the redirected home.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		final Properties saved = new Properties();
		saved.load(Files.newInputStream(new File(System.getProperty("user.home"), "JVELMA.properties").toPath()));
		// The remembered directory is the one the example file was chosen from.
		assertEquals(EXAMPLE_XML.getParent(), saved.getProperty("lastDirectoryAccessed"));
	}

	/** Edits in the Run Parameters tab reach the configuration, and back. */
	@Test
	public void runParametersEditsReachTheConfiguration() throws Exception {
		openFrame();
		loadExample();
		// The form fields are edited directly on the event thread.
		SwingUtilities.invokeAndWait(() -> {
			field("Outlet X").setText("3");
			// The padding is trimmed on write-back, so "6" is stored.
			field("Outlet Y").setText(" 6 ");
			field("Run Simulator From").setText("2001");
			field("DON Fraction").setText("0.03");
			// The checkbox is matched by the start of its label text as shown.
			one(JCheckBox.class, b -> b.getText().startsWith("Use Evapotransipration")).doClick();
		});
		// Leaving the tab writes the form back.
		SwingUtilities.invokeAndWait(() -> one(JTabbedPane.class, t -> true).setSelectedIndex(1));
		final SimulatorConfigurationQuadTableModel model = model();
		assertEquals("3", onEdt(() -> model.getProperty(IN + "outx")));
		assertEquals("6", onEdt(() -> model.getProperty(IN + "outy")));
		assertEquals("2001", onEdt(() -> model.getProperty(IN + "syear")));
		assertEquals("0.03", onEdt(() -> model.getProperty(CAL + "qf_don")));
		// qf_doc was not edited and keeps its value.
		assertEquals("0.01", onEdt(() -> model.getProperty(CAL + "qf_doc")));
		assertEquals("true", onEdt(() -> model.getProperty(CAL + "useEtUptake")));
		// The DEM file is read-only in this tab: an edit in the All Parameters table shows there.
		SwingUtilities.invokeAndWait(() -> {
			// Column 2 holds the parameter name and column 3 its value, after the Group, Item,
			// Parameter, Value headings.
			final JTable table = table();
			for (int row = 0; row < table.getRowCount(); row++) {
				if ("input_dem".equals(table.getValueAt(row, 2))) {
					table.setValueAt("dem2.asc", row, 3);
				}
			}
		});
		// The file selector panel picks up the value edited in the table.
		assertEquals("dem2.asc", onEdt(() -> one(JFileSelectorPanel.class, p -> true).getFileText()));
	}

	/** START writes back the Run Parameters edits made without leaving the tab. */
	@Test
	public void startWritesBackRunParametersEdits() throws Exception {
		openFrame();
		loadExample();
		// The tab is not left, so only START can write the edit back.
		SwingUtilities.invokeAndWait(() -> field("Outlet X").setText("3"));
		// START opens a modal dialog, and invokeAndWait would block until that dialog closed.
		later(() -> one(JButton.class, b -> "START".equals(b.getText())).doClick());
		// Cancel stops the run, but the write-back has already happened before the dialog.
		click(waitDialog("Unsaved Configuration Changes"), "Cancel");
		assertEquals("3", onEdt(() -> model().getProperty(IN + "outx")));
	}

	/** The topic filter and column filters narrow the rows; Replace Values changes only those. */
	@Test
	public void allParametersFiltersAndReplaceValues() throws Exception {
		openFrame();
		loadExample();
		SwingUtilities.invokeAndWait(() -> one(JTabbedPane.class, t -> true).setSelectedIndex(1));
		// The topic list is found by its first item.
		final JComboBox<?> topics = one(JComboBox.class, c -> String.valueOf(c.getItemAt(0)).contains("All Configuration Parameters"));
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < topics.getItemCount(); i++) {
				if (String.valueOf(topics.getItemAt(i)).contains("Watershed Outlet")) {
					topics.setSelectedIndex(i);
				}
			}
		});
		assertEquals(Arrays.asList("outx", "outy"), visibleParameters());

		SwingUtilities.invokeAndWait(() -> {
			topics.setSelectedIndex(0);
			// The second filter field filters the Parameter column, after the column order of the
			// table.
			final List<JTextField> filters = all(one(JVelmaQuadFilterTextPanel.class, p -> true), JTextField.class);
			final JTextField parameterFilter = filters.get(1);
			parameterFilter.setText("^qf_");
			// The filter takes effect on the Enter key release, which is dispatched straight to
			// the field.
			parameterFilter.dispatchEvent(new KeyEvent(parameterFilter, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		// The order is sorted, so the check does not depend on row order.
		assertEquals(Arrays.asList("qf_NO3", "qf_din", "qf_doc", "qf_don"), sorted(visibleParameters()));

		// Replace Values opens a modal dialog, so the click is queued.
		later(() -> one(JButton.class, b -> "Replace Values".equals(b.getText())).doClick());
		final JDialog find = waitDialog("Replace Parameter Text");
		SwingUtilities.invokeAndWait(() -> {
			final List<JTextField> fields = all(find, JTextField.class);
			// The first field holds the text to find and the second its replacement.
			fields.get(0).setText("0.01");
			fields.get(1).setText("0.02");
		});
		click(find, "OK");
		final JDialog report = waitDialog("Value Text Replacement Done");
		// Three of the four visible qf_ values equal 0.01; qf_NO3 is 0.1 and stays as it is.
		assertTrue(onEdt(() -> oneIn(report, JTextArea.class, a -> true).getText()).contains("Changed=3"));
		click(report, "OK");
		final SimulatorConfigurationQuadTableModel model = model();
		assertEquals("0.02", onEdt(() -> model.getProperty(CAL + "qf_din")));
		assertEquals("0.1", onEdt(() -> model.getProperty(CAL + "qf_NO3")));
		// A row the filters hide keeps its value.
		assertEquals("0.01", onEdt(() -> model.getProperty(CAL + "maxNinDayDisplay")));
	}

	/** Add, duplicate, rename and remove a group of each kind through the Edit menus. */
	@Test
	public void editMenusAddDuplicateRenameRemoveGroups() throws Exception {
		openFrame();
		loadExample();
		// An empty name is refused: the dialog stays open.
		clickMenu("Edit", "Cell Data Writer", "Add");
		final JDialog add = waitDialog("Specify Cell Writer Name");
		// OK is pressed with the name still empty.
		click(add, "OK");
		assertTrue(onEdt(() -> add.isShowing()));
		click(add, "Cancel");

		// typeText picks the model class for the kinds that offer one, and withId is true for the
		// kinds that take an id.
		editGroups("Cell Data Writer", GroupKey.CELL_WRITER, null, false);
		editGroups("Cover Species", GroupKey.COVER, null, true);
		editGroups("Disturbances", GroupKey.DISTURBANCE_MODEL, "HarvestLsrDisturbanceModel", false);
		editGroups("Soil Parameterization", GroupKey.SOIL_PARAMETERS, null, true);
		editGroups("Spatial Data Writer", GroupKey.SPATIAL_WRITER, "SpatialStateWriter", false);
		// The renamed group keeps the type chosen when it was added.
		assertEquals("HarvestLsrDisturbanceModel", onEdt(() -> model().getProperty("/disturbance/G3/modelClass")));
		// The id 72 given at duplication survives the rename.
		assertEquals("72", onEdt(() -> model().getProperty("/soil/G3/uniqueId")));
	}

	/** The weather and tidewater models are replaced; unused parameters are removed and reported. */
	@Test
	public void setModelsAndRemoveUnusedParameters() throws Exception {
		openFrame();
		loadExample();
		final SimulatorConfigurationQuadTableModel model = model();
		clickMenu("Edit", "Set Weather Model", "Spatial Weather Model");
		// A single subkey is left, so setting a model replaces any earlier one.
		assertEquals(Arrays.asList("SpatialWeatherModel"), onEdt(() -> model.getSubKeys("weather")));
		assertEquals("gov.zenleza.velmasimulator.SpatialWeatherModel", onEdt(() -> model.getProperty("/weather/SpatialWeatherModel/modelClass")));
		clickMenu("Edit", "Set Tidewater Model", "Simple Tidewater Model");
		assertEquals(Arrays.asList("SimpleTidewaterModel"), onEdt(() -> model.getSubKeys("tidewater")));
		clickMenu("Edit", "Set Tidewater Model", "NO Tidewater Model");
		// Choosing no model removes the tidewater group entirely.
		assertTrue(onEdt(() -> model.getSubKeys("tidewater")).isEmpty());

		// An unknown key is put straight into the model so that it can be reported as unused.
		SwingUtilities.invokeAndWait(() -> model.setProperty(IN + "noSuchParameter", "1"));
		clickMenu("Edit", "Remove Unused Parameters");
		final JDialog report = waitDialog("Unused Parameters Removal Completed");
		assertTrue(onEdt(() -> oneIn(report, JTextArea.class, a -> true).getText()).contains(IN + "noSuchParameter"));
		click(report, "OK");
		assertNull(onEdt(() -> model.getProperty(IN + "noSuchParameter")));
	}

	/** Import Parameters from Xml adds the keys ticked in its dialog. */
	@Test
	public void importParametersAddsPickedKeys() throws Exception {
		// The source is the example plus a Grass cover with id 2 and changed outlet values.
		final SimulationConfiguration source = new SimulationConfiguration();
		source.loadConfigurationFromXml(EXAMPLE_XML.getPath());
		source.addGroupData(GroupKey.COVER, "Grass", "2");
		source.setProperty(IN + "outx", "5");
		source.setProperty(IN + "outy", "6");
		final File sourceXml = new File(tmp.getRoot(), "source.xml");
		source.writeConfigurationToXml(sourceXml.getPath());

		openFrame();
		loadExample();
		clickMenu("Edit", "Import Parameters from Xml");
		chooseFile("Select Velma XML File Import Source", sourceXml);
		// The dialog title names the source file.
		final JDialog picker = waitDialog("Import Parameters from : source.xml");
		SwingUtilities.invokeAndWait(() -> {
			final JTable table = oneIn(picker, JTable.class, t -> true);
			for (int row = 0; row < table.getRowCount(); row++) {
				final String key = String.valueOf(table.getValueAt(row, SimulatorConfigurationImportSourceTableModel.KEY_COLUMN_INDEX));
				// Only the Grass keys and outx are ticked, so outy keeps the loaded value, 7.
				if (key.startsWith("/cover/Grass/") || key.equals(IN + "outx")) {
					table.setValueAt(Boolean.TRUE, row, SimulatorConfigurationImportSourceTableModel.SELECTOR_COLUMN_INDEX);
				}
			}
		});
		click(picker, "Import Selected");
		click(waitDialog("Parameters Import Done"), "OK");
		final SimulatorConfigurationQuadTableModel model = model();
		// Forest comes from the example and Grass from the import.
		assertEquals(Arrays.asList("Forest", "Grass"), sorted(onEdt(() -> model.getSubKeys("cover"))));
		assertEquals("2", onEdt(() -> model.getProperty("/cover/Grass/uniqueId")));
		assertEquals("5", onEdt(() -> model.getProperty(IN + "outx")));
		assertEquals("7", onEdt(() -> model.getProperty(IN + "outy")));
	}

	// ------------------------------------------------------------ driving the window

	private void openFrame() throws Exception {
		// The window is built and shown on the event thread, as Swing requires.
		frame = onEdt(() -> {
			final JVelmaFrame f = new JVelmaFrame();
			f.setVisible(true);
			return f;
		});
	}

	private void loadExample() throws Exception {
		clickMenu("File", "Load Configuration From VELMA XML File");
		chooseFile("Select Velma XML File to Load", EXAMPLE_XML);
		assertNotNull(onEdt(() -> model()));
	}

	/**
	 * Adds G1, duplicates it as G2, renames G2 to G3 and removes G1, each through its dialog. Ids,
	 * where the kind has them, are 71 and 72.
	 */
	private void editGroups(String menuText, GroupKey key, String typeText, boolean withId) throws Exception {
		// The group names are taken before the edits; the net change expected afterwards is G3
		// added.
		final List<String> before = onEdt(() -> model().getSubKeys(key.getKeyText()));
		clickMenu("Edit", menuText, "Add");
		answer(waitDialog("Specify"), typeText, withId ? new String[] {"G1", "71"} : new String[] {"G1"});
		clickMenu("Edit", menuText, "Duplicate");
		answer(waitDialog("Source and Duplicate Name"), "G1", withId ? new String[] {"G2", "72"} : new String[] {"G2"});
		clickMenu("Edit", menuText, "Change");
		// G2 is picked in the list and G3 typed as its new name.
		answer(waitDialog("Key Name"), "G2", "G3");
		clickMenu("Edit", menuText, "Remove");
		final JDialog selector = waitDialog("Items to REMOVE");
		SwingUtilities.invokeAndWait(() -> {
			final JTable table = oneIn(selector, JTable.class, t -> true);
			// Every item shows, with no scrolling.
			assertEquals(table.getHeight(), table.getVisibleRect().height);
			for (int row = 0; row < table.getRowCount(); row++) {
				// Only the row named G1 is ticked.
				if ("G1".equals(table.getValueAt(row, SelectableGroupItemsTableModel.ITEM_NAME_COLUMN_INDEX))) {
					table.setValueAt(Boolean.TRUE, row, SelectableGroupItemsTableModel.SELECTOR_COLUMN_INDEX);
				}
			}
		});
		click(selector, "OK");
		final JDialog report = waitDialog("Items Removed");
		// Exactly one item is removed.
		assertTrue(onEdt(() -> oneIn(report, JTextArea.class, a -> true).getText()).contains("Total Items Removed: 1"));
		click(report, "OK");
		// G1 is removed and G2 renamed, so G3 is the only addition.
		final List<String> expected = new ArrayList<>(before);
		expected.add("G3");
		assertEquals(menuText, sorted(expected), sorted(onEdt(() -> model().getSubKeys(key.getKeyText()))));
	}

	/** Picks the choice in the dialog's list, if it has one, types the texts into its last fields and presses OK. */
	private void answer(JDialog dlg, String choice, String... texts) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			// The first list holds the choice, such as a model type or a source group.
			final List<JComboBox> lists = all(dlg, JComboBox.class);
			if ((choice != null) && !lists.isEmpty()) {
				lists.get(0).setSelectedItem(choice);
			}
			final List<JTextField> fields = all(dlg, JTextField.class);
			for (int i = 0; i < texts.length; i++) {
				// The texts fill the last fields in order: with three fields and {"G1", "71"},
				// fields 1 and 2 are set and field 0 is left.
				fields.get(fields.size() - texts.length + i).setText(texts[i]);
			}
		});
		click(dlg, "OK");
		// Waiting here stops the next menu click from racing the closing dialog.
		waitClosed(dlg);
	}

	/** Opens the menu (so its listener sets the items' state), then clicks the item without waiting. */
	private void clickMenu(String... path) throws Exception {
		final JMenuItem item = onEdt(() -> {
			final JMenu top = (JMenu) menuItem(path[0]);
			// Selecting and deselecting the menu fires its menu events, so its listener sets the
			// items' enabled state without showing the popup.
			top.setSelected(true);
			top.setSelected(false);
			return menuItem(path);
		});
		// The click is queued, because an item that opens a modal dialog would block
		// invokeAndWait.
		later(item::doClick);
		// A modal dialog keeps pumping events, so settle still returns while it is open.
		settle();
	}

	/** The menu item at the end of the path of item texts (each given by its start). */
	private JMenuItem menuItem(String... path) {
		MenuElement current = frame.getJMenuBar();
		for (String text : path) {
			// A JMenu's items hang under its popup menu; the bar holds its menus directly.
			final MenuElement[] children = (current instanceof JMenu) ? ((JMenu) current).getPopupMenu().getSubElements() : current.getSubElements();
			MenuElement next = null;
			for (MenuElement child : children) {
				// When several items share the same start, the last one wins.
				if ((child instanceof JMenuItem) && ((JMenuItem) child).getText().startsWith(text)) {
					next = child;
				}
			}
			// The message names the path step that was not found.
			assertNotNull(text, next);
			current = next;
		}
		return (JMenuItem) current;
	}

	/** Answers the file dialog with the given file through the chooser's own approve step. */
	private void chooseFile(String titleText, File file) throws Exception {
		final JDialog dlg = waitDialog(titleText);
		SwingUtilities.invokeAndWait(() -> {
			final JFileChooser chooser = oneIn(dlg, JFileChooser.class, c -> true);
			chooser.setSelectedFile(file);
			// Approving does what the chooser's own button does, which closes the dialog with the
			// file.
			chooser.approveSelection();
		});
		waitClosed(dlg);
	}

	private static void waitClosed(JDialog dlg) throws Exception {
		// Up to 400 checks of 25 ms, about ten seconds; settle runs even if the dialog is still
		// showing.
		for (int i = 0; (i < 400) && onEdt(() -> dlg.isShowing()); i++) {
			Thread.sleep(25);
		}
		settle();
	}

	private static void click(Container c, String buttonText) throws Exception {
		// The button must match the text exactly and be inside the given container.
		SwingUtilities.invokeAndWait(() -> oneIn(c, JButton.class, b -> buttonText.equals(b.getText())).doClick());
		settle();
	}

	/** Lets the event thread finish what the last action queued. */
	private static void settle() throws Exception {
		// Each invokeAndWait waits for the events queued before it, and the sleep lets events
		// posted in between arrive; three rounds cover chained steps.
		for (int i = 0; i < 3; i++) {
			SwingUtilities.invokeAndWait(() -> { });
			Thread.sleep(20);
		}
	}

	private static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	private SimulatorConfigurationQuadTableModel model() {
		// A new configuration brings a new model, so callers fetch it again rather than keep it.
		return (SimulatorConfigurationQuadTableModel) table().getModel();
	}

	private JTable table() {
		// The table is found by its model type rather than by position.
		return one(JTable.class, t -> t.getModel() instanceof SimulatorConfigurationQuadTableModel);
	}

	/** The Run Parameters text field that follows the label with this text. */
	private JTextField field(String labelText) {
		// HTML tags are stripped, so a label such as "<html>Outlet X</html>" still matches.
		final JLabel label = one(JLabel.class, l -> labelText.equals(l.getText().replaceAll("<[^>]*>", "")));
		final Container parent = label.getParent();
		// The field is the component right after the label in the same container.
		return (JTextField) parent.getComponent(Arrays.asList(parent.getComponents()).indexOf(label) + 1);
	}

	private List<String> visibleParameters() throws Exception {
		return onEdt(() -> {
			final List<String> names = new ArrayList<>();
			// Column 2 is the Parameter column.
			for (int row = 0; row < table().getRowCount(); row++) {
				names.add(String.valueOf(table().getValueAt(row, 2)));
			}
			return names;
		});
	}

	private <T extends Component> T one(Class<T> type, Predicate<T> p) {
		// Only the frame's content pane is searched; dialogs are separate windows.
		return oneIn(frame.getContentPane(), type, p);
	}

	private static List<String> sorted(List<String> list) {
		final List<String> copy = new ArrayList<>(list);
		// Null sorts by natural order, and the copy leaves the caller's list unchanged.
		copy.sort(null);
		return copy;
	}

	/** The example's startups, inputs and calibration groups as .properties files, read from dir. */
	private static File writeStartupsFiles(File dir) throws Exception {
		final SimulationConfiguration example = new SimulationConfiguration();
		example.loadConfigurationFromXml(EXAMPLE_XML.getPath());
		for (String keyText : new String[] {"/startups/VelmaStartups.properties", "/calibration/VelmaInputs.properties", "/calibration/VelmaCalibration.properties"}) {
			final Properties props = example.getProperties(keyText);
			if (keyText.startsWith("/startups/")) {
				// Pointing the root at dir makes the loader look there for the inputs written
				// next.
				props.setProperty("inputDataLocationRootName", dir.getPath());
			}
			// Each file is named after the last part of its key, such as "VelmaInputs.properties".
			try (FileOutputStream out = new FileOutputStream(new File(dir, keyText.substring(keyText.lastIndexOf('/') + 1)))) {
				props.store(out, null);
			}
		}
		return new File(dir, "VelmaStartups.properties");
	}
}
