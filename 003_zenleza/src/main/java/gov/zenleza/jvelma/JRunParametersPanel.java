/*
 * A Swing panel that shows and edits a fixed set of simulator configuration properties, each bound
 * to one control through a slash-delimited key text. The constructor builds the widgets, lays them
 * out in four sub-panels and fills two maps: one from control to property key, and one from
 * control to the label that shares its tooltip. setDataSource attaches an ISimulatorConfiguration
 * and calls updateState, which copies each keyed property into its control. Changes flow back per
 * control when it loses focus, or all at once through writebackState. Only controls with a key
 * entry take part in loading, saving, clearing, tooltips and enabling.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmautils.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class JRunParametersPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	// panel section heading colors
	private static Color SECTION_HEADER_COLOR = new Color(0, 206, 209);

	
	// ---------------- properties

	private ISimulatorConfiguration simConfig;
	
	
	// ---------------- widgets
	
	private JLabel lblRunName = new JLabel("Simulation Run Name");
	/**
	 * Its border is also copied onto the notes area, so it must exist before tbxNotes is built.
	 */
	private JTextField tbxRunName;

	/**
	 * Four sub-panels on the main GridBagLayout: left, center and right share row 0, and south
	 * spans all three columns on row 1.
	 */
	private JPanel leftPanel;
	private JPanel rightPanel;
	private JPanel centerPanel;
	private JPanel southPanel;

	// ---------------- grid data widgets
	
	private JLabel lblGridData;
	/**
	 * Receives a current directory from getCurrentRootDirectory on every updateState with a config
	 * attached, besides its file text.
	 */
	private JFileSelectorPanel fspGridFullName;
	private JLabel lblGridCol;
	private JTextField tbxGridCol;
	private JLabel lblGridRow;
	private JTextField tbxGridRow;
	private JLabel lblGridCell;
	private JTextField tbxGridCell;
	private JLabel lblOutletX;
	private JTextField tbxOutletX;
	private JLabel lblOutletY;
	private JTextField tbxOutletY;
	
	// ---------------- driver data widgets
	
	private JLabel lblDriverData;
	private JLabel lblDataAvailableFrom;
	/**
	 * The two "Available" fields are made non-editable, but they are still keyed, so their text is
	 * written back on focus loss and by writebackState like any other field.
	 */
	private JTextField tbxDataAvailableFrom;
	private JLabel lblDataAvailableTo;
	private JTextField tbxDataAvailableTo;
	private JLabel lblRunSimulatorFrom;
	private JTextField tbxRunSimulatorFrom;
	private JLabel lblRunSimulatorTo;
	private JTextField tbxRunSimulatorTo;
	private JLabel lblLoops;
	private JTextField tbxLoops;

	/**
	 * A section heading in the left panel, styled like the other headers, with its own From/To
	 * pair below it.
	 */
	private JLabel lblNashSutcliffe;
	private JTextField tbxNashSutcliffeStart;
	private JLabel lblNashSutcliffeStart;
	private JTextField tbxNashSutcliffeEnd;
	private JLabel lblNashSutcliffeEnd;
	
	// ---------------- global configuration widgets
	
	private JLabel lblGlobalConfigSwitches;
	/**
	 * Stored in the configuration as the strings "true" or "false".
	 */
	private JCheckBox ckbUseNitrification;
	private JCheckBox ckbUseDenitrification;
	private JCheckBox ckbUseEtUptake;
	private JCheckBox ckbDisablePsmWaterStressor;
	
	// ---------------- chemistry loss rate widgets
	
	private JLabel lblGlobalFractions;
	private JLabel lblQfNh4;
	private JTextField tbxQfNh4;
	private JLabel lblQfNo3;
	private JTextField tbxQfNo3;
	private JLabel lblQfDon;
	private JTextField tbxQfDon;
	private JLabel lblQfDoc;
	private JTextField tbxQfDoc;
	
	// ---------------- notes widgets
	
	private JLabel lblNotes;
	/**
	 * Sits inside a JScrollPane created in the constructor, so the scroll pane, not the area
	 * itself, is added to the south panel.
	 */
	private JTextArea tbxNotes;
	
	// ---------------- XREF maps
	
	private Map<JComponent, String> ctrlToKeyTextMap;
	/**
	 * ctrlToKeyTextMap gives each bound control its full property key, and pairedLabelMap gives
	 * the component whose tooltip should match that control. Both are HashMaps, so every loop over
	 * keySet visits controls in no fixed order, and no step may rely on one control being handled
	 * before another.
	 */
	private Map<JComponent, JComponent> pairedLabelMap;
	
	// ---------------- construction
	
	public JRunParametersPanel() {
		// Widgets are created first, then laid out, then the maps are filled, and only after that
		// are tooltips and focus listeners attached, because those last two loops walk the map
		// keys and would find nothing if run earlier.
		super();
		
		// ----- up-front widget creation
		
		lblRunName.setBackground(SECTION_HEADER_COLOR);
		// JLabel is not opaque by default, so without this the header background color would not
		// be painted.
		lblRunName.setOpaque(true);
		tbxRunName = new JTextField("");
		
		// grid widgets
		lblGridData = new JLabel("Grid Data");
		lblGridData.setBackground(SECTION_HEADER_COLOR);
		lblGridData.setOpaque(true);
		fspGridFullName = new JFileSelectorPanel("DEM File", "");
		// The DEM selector is configured for display: the editable and browseable switches are
		// turned off, and its text is treated as a file name.
		fspGridFullName.setEditable(false);
		fspGridFullName.setUseReadOnlyColor(false);
		fspGridFullName.setBrowseable(false);
		fspGridFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);
		lblGridCol = new JLabel("Columns");
		tbxGridCol = new JTextField("");
		lblGridRow = new JLabel("Rows");
		tbxGridRow = new JTextField("");
		lblGridCell = new JLabel("Cell Size");
		lblGridCell.setToolTipText("Cell Size indicates the diameter (in meters) of a cell in the Grid.  Cells are always square.");
		tbxGridCell = new JTextField("");
		lblOutletX = new JLabel("Outlet X");
		tbxOutletX = new JTextField("");
		lblOutletY = new JLabel("Outlet Y");
		tbxOutletY = new JTextField("");
		
		// driver data widgets
		lblDriverData = new JLabel("Simulation Driver Data");
		lblDriverData.setBackground(SECTION_HEADER_COLOR);
		lblDriverData.setOpaque(true);
		lblDataAvailableFrom = new JLabel("Available From");
		tbxDataAvailableFrom = new JTextField("");
		lblDataAvailableTo = new JLabel("To");
		tbxDataAvailableTo = new JTextField("");
		// Users can read but not type into the available-data range fields.
		tbxDataAvailableFrom.setEditable(false);
		tbxDataAvailableTo.setEditable(false);
		lblRunSimulatorFrom = new JLabel("Run Simulator From");
		tbxRunSimulatorFrom = new JTextField("");
		lblRunSimulatorTo = new JLabel("To");
		tbxRunSimulatorTo = new JTextField("");
		lblLoops = new JLabel("Number of Loops");
		tbxLoops = new JTextField("");
		
		lblNashSutcliffe = new JLabel("Nash-Sutcliffe Coefficient for Runoff");
		lblNashSutcliffe.setBackground(SECTION_HEADER_COLOR);
		lblNashSutcliffe.setOpaque(true);
		lblNashSutcliffeStart = new JLabel("Compute From");
		tbxNashSutcliffeStart = new JTextField("");
		lblNashSutcliffeEnd = new JLabel("To");
		tbxNashSutcliffeEnd = new JTextField("");
		
		// global configuration widgets
		lblGlobalConfigSwitches = new JLabel("Simulator-Wide Configuration Switches");
		lblGlobalConfigSwitches.setBackground(SECTION_HEADER_COLOR);
		lblGlobalConfigSwitches.setOpaque(true);
		// Every checkbox starts unchecked; updateState replaces this with the stored value once a
		// config is attached.
		ckbUseNitrification = new JCheckBox("Use Nitrification Model", false);
		ckbUseDenitrification = new JCheckBox("Use Denitrification Model", false);
		ckbUseEtUptake = new JCheckBox("Use Evapotransipration-based uptake", false);
		ckbDisablePsmWaterStressor = new JCheckBox("Disable the PSM Water Stressor", false);
		
		// fraction widgets
		lblGlobalFractions = new JLabel("Chemistry Loss Rates to Stream");
		lblGlobalFractions.setBackground(SECTION_HEADER_COLOR);
		lblGlobalFractions.setOpaque(true);
		// The HTML markup lets the label render the 4 as a subscript.
		lblQfNh4 = new JLabel("<html>NH<sub>4</sub> Fraction</html>");
		tbxQfNh4 = new JTextField("");
		lblQfNo3 = new JLabel("<html>NO<sub>3</sub> Fraction</html>");
		tbxQfNo3 = new JTextField("");
		lblQfDon = new JLabel("DON Fraction");
		tbxQfDon = new JTextField("");
		lblQfDoc = new JLabel("DOC Fraction");
		tbxQfDoc = new JTextField("");

		// scrolling widgets
		lblNotes = new JLabel("Notes / Comments");
		lblNotes.setBackground(SECTION_HEADER_COLOR);
		lblNotes.setOpaque(true);
		tbxNotes = new JTextArea("");
		// Borrowing the run-name field's border makes the notes area look like the other inputs.
		tbxNotes.setBorder(tbxRunName.getBorder());
		// With line wrapping on, long notes wrap at the visible width, so the scroll pane only
		// needs to scroll vertically.
		tbxNotes.setLineWrap(true);
		JScrollPane scrollNotes = new JScrollPane(tbxNotes);
		
		// ----- panel 1 construction (main panel)
		
		// overall layout manager
		
		GridBagLayout layout = new GridBagLayout();
		setLayout(layout);
		
		leftPanel = new JPanel(new GridBagLayout());
		
		// Left with its default layout and no children, so it serves only as a gap between the
		// left and right panels.
		centerPanel = new JPanel();
		
		rightPanel = new JPanel(new GridBagLayout());
		
		southPanel = new JPanel(new GridBagLayout());
		
		// panel manager
		
		add(leftPanel, new Gbc.Builder(0, 0).weight(0.6, 0).fill(GridBagConstraints.BOTH).Build());
		// The small 0.01 weight keeps the empty center column narrow next to the 0.6 and 0.4
		// columns.
		add(centerPanel, new Gbc.Builder(1, 0).weight(0.01, 0).fill(GridBagConstraints.BOTH).Build());
		add(rightPanel, new Gbc.Builder(2, 0).weight(0.4, 0).fill(GridBagConstraints.BOTH).Build());
		// The south panel is the only one with vertical weight, so any extra height goes to the
		// notes area rather than the form rows.
		add(southPanel, new Gbc.Builder(0, 1).weight(1.0, 1).width(3, 1).fill(GridBagConstraints.BOTH).Build());

		// ----- left panel
		
		// run name
		leftPanel.add(lblRunName, new Gbc.Builder(0, 0).Build());
		// The run-name field spans columns 1 to 5 with weight 1, lining it up with the six-column
		// grid-dimension row below.
		leftPanel.add(tbxRunName, new Gbc.Builder(1, 0).weight(1, 0).width(5, 1).fill(GridBagConstraints.HORIZONTAL).Build());

		// grid data heading
		leftPanel.add(lblGridData, new Gbc.Builder(0, 1).width(6, 1).fill(GridBagConstraints.HORIZONTAL).Build());

		// DEM file selector
		leftPanel.add(fspGridFullName, new Gbc.Builder(0, 2).width(6, 1).fill(GridBagConstraints.HORIZONTAL).Build());

		// grid dimensions and outlet location
		leftPanel.add(lblGridCol, new Gbc.Builder(0, 3).weight(0,0 ).anchor(GridBagConstraints.LINE_END).Build());
		// The three grid text boxes each take weight 0.25, while their labels have weight 0 and
		// anchor LINE_END, so labels stay at their preferred width beside the fields.
		leftPanel.add(tbxGridCol, new Gbc.Builder(1, 3).weight(0.25, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		leftPanel.add(lblGridRow, new Gbc.Builder(2, 3).weight(0,0 ).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxGridRow, new Gbc.Builder(3, 3).weight(0.25, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		leftPanel.add(lblGridCell, new Gbc.Builder(4, 3).weight(0,0 ).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxGridCell, new Gbc.Builder(5, 3).weight(0.25, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// The outlet row reuses columns 0 to 3 with no weights, so these fields take their width
		// from the columns set up in the row above.
		leftPanel.add(lblOutletX, new Gbc.Builder(0, 4).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxOutletX, new Gbc.Builder(1, 4).fill(GridBagConstraints.HORIZONTAL).Build());
		leftPanel.add(lblOutletY, new Gbc.Builder(2, 4).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxOutletY, new Gbc.Builder(3, 4).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// driver data heading
		leftPanel.add(lblDriverData, new Gbc.Builder(0, 5).width(4, 1).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// available data range
		leftPanel.add(lblDataAvailableFrom, new Gbc.Builder(0, 6).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxDataAvailableFrom, new Gbc.Builder(1, 6).fill(GridBagConstraints.HORIZONTAL).Build());
		leftPanel.add(lblDataAvailableTo, new Gbc.Builder(2, 6).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxDataAvailableTo, new Gbc.Builder(3, 6).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// simulation run range
		leftPanel.add(lblRunSimulatorFrom, new Gbc.Builder(0, 7).anchor(GridBagConstraints.LINE_END).Build());
		// The run range follows the same label and field pattern in columns 0 to 3.
		leftPanel.add(tbxRunSimulatorFrom, new Gbc.Builder(1, 7).fill(GridBagConstraints.HORIZONTAL).Build());
		leftPanel.add(lblRunSimulatorTo, new Gbc.Builder(2, 7).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxRunSimulatorTo, new Gbc.Builder(3, 7).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// number of loops
		leftPanel.add(lblLoops, new Gbc.Builder(0, 8).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxLoops, new Gbc.Builder(1, 8).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// Nash-Sutcliffe heading
		leftPanel.add(lblNashSutcliffe, new Gbc.Builder(0, 9).width(4, 1).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// Nash-Sutcliffe range
		leftPanel.add(lblNashSutcliffeStart, new Gbc.Builder(0, 10).anchor(GridBagConstraints.LINE_END).Build());
		// Compute From and To sit in the same column positions as the run range above them.
		leftPanel.add(tbxNashSutcliffeStart, new Gbc.Builder(1, 10).fill(GridBagConstraints.HORIZONTAL).Build());
		leftPanel.add(lblNashSutcliffeEnd, new Gbc.Builder(2, 10).anchor(GridBagConstraints.LINE_END).Build());
		leftPanel.add(tbxNashSutcliffeEnd, new Gbc.Builder(3, 10).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// ----- center panel (between left and right supports) does not contain controls
		
		// ----- right panel
		
		// controls for configuration widgets
		rightPanel.add(lblGlobalConfigSwitches, new Gbc.Builder(0,0).weight(1, 0).fill(GridBagConstraints.HORIZONTAL).width(3, 1).Build());
		// The header carries the right panel's horizontal weight, and every checkbox spans all
		// three columns so it can use the full width.
		rightPanel.add(ckbUseNitrification, new Gbc.Builder(0,1).fill(GridBagConstraints.HORIZONTAL).width(3, 1).Build());
		rightPanel.add(ckbUseDenitrification, new Gbc.Builder(0,2).fill(GridBagConstraints.HORIZONTAL).width(3, 1).Build());
		rightPanel.add(ckbUseEtUptake, new Gbc.Builder(0,3).fill(GridBagConstraints.HORIZONTAL).width(3, 1).Build());
		rightPanel.add(ckbDisablePsmWaterStressor, new Gbc.Builder(0,4).fill(GridBagConstraints.HORIZONTAL).width(3, 1).Build());
		
		// controls for fraction widgets
		rightPanel.add(lblGlobalFractions, new Gbc.Builder(0,5).fill(GridBagConstraints.HORIZONTAL).width(3, 1).Build());
		// Each fraction row has a label in column 0, a field in column 1 with weight 0.3, and a
		// blank filler label in column 2 with weight 0.7, so the field gets roughly three tenths
		// of the extra width.
		rightPanel.add(lblQfNh4, new Gbc.Builder(0,6).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(tbxQfNh4, new Gbc.Builder(1,6).weight(0.3, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(new JLabel(" "), new Gbc.Builder(2,6).weight(0.7, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(lblQfNo3, new Gbc.Builder(0,7).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(tbxQfNo3, new Gbc.Builder(1,7).weight(0.3, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(new JLabel(" "), new Gbc.Builder(2,7).weight(0.7, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(lblQfDon, new Gbc.Builder(0,8).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(tbxQfDon, new Gbc.Builder(1,8).weight(0.3, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(new JLabel(" "), new Gbc.Builder(2,8).weight(0.7, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(lblQfDoc, new Gbc.Builder(0,9).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(tbxQfDoc, new Gbc.Builder(1,9).weight(0.3, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		rightPanel.add(new JLabel(" "), new Gbc.Builder(2,9).weight(0.7, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		
		// ----- south panel (below left and right supports)
		
		southPanel.add(lblNotes, new Gbc.Builder(0,0).weight(1.0, 0).fill(GridBagConstraints.HORIZONTAL).Build());
		// The scroll pane fills both directions with weight 1 vertically, so it absorbs the south
		// panel's extra height.
		southPanel.add(scrollNotes, new Gbc.Builder(0,1).weight(1,1).fill(GridBagConstraints.BOTH).Build());
		
		
		// ----- map initialization

		ctrlToKeyTextMap = new HashMap<JComponent, String>();
		pairedLabelMap = new HashMap<JComponent, JComponent>();
		
		// ----- configuration key decoding layer
		
		String calibrationPrefix = "/" 
				+ ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText() 
				+ "/" + "VelmaCalibration.properties" + "/";
		// Keys take the form "/" + group key text + "/" + file name + "/" + property name; for
		// example, tbxGridCol gets "/<CALIBRATION key text>/VelmaInputs.properties/ncol". This
		// prefix uses the same group key as calibrationPrefix and differs only in the file-name
		// segment.
		String inputsPrefix = "/" 
				+ ISimulatorConfiguration.GroupKey.CALIBRATION.getKeyText() 
				+ "/" + "VelmaInputs.properties" + "/";
		// The file name is assembled here from "VelmaStartups" and ".properties", and the prefix
		// sits under the STARTUPS group.
		String startupsPrefix = "/" 
				+ ISimulatorConfiguration.GroupKey.STARTUPS.getKeyText() 
				+ "/" + "VelmaStartups" + ".properties" + "/";
		
		// run name
		ctrlToKeyTextMap.put(tbxRunName, inputsPrefix + "run_index");
		// Each text control that has a visible label is paired with it, so hovering over either
		// one shows the same key tooltip.
		pairedLabelMap.put(tbxRunName, lblRunName);

		// grid data
		ctrlToKeyTextMap.put(fspGridFullName, inputsPrefix + "input_dem");
		// The DEM selector is keyed but has no paired label, so its key tooltip appears only on
		// the selector itself.
		ctrlToKeyTextMap.put(tbxGridCol, inputsPrefix + "ncol");
		ctrlToKeyTextMap.put(tbxGridRow, inputsPrefix + "nrow");
		ctrlToKeyTextMap.put(tbxGridCell, inputsPrefix + "cell");
		pairedLabelMap.put(tbxGridCol, lblGridCol);
		pairedLabelMap.put(tbxGridRow, lblGridRow);
		pairedLabelMap.put(tbxGridCell, lblGridCell);
		ctrlToKeyTextMap.put(tbxOutletX, inputsPrefix + "outx");
		ctrlToKeyTextMap.put(tbxOutletY, inputsPrefix + "outy");
		pairedLabelMap.put(tbxOutletX, lblOutletX);
		pairedLabelMap.put(tbxOutletY, lblOutletY);

		// driver data
		ctrlToKeyTextMap.put(tbxDataAvailableFrom, inputsPrefix + "forcing_start");
		ctrlToKeyTextMap.put(tbxDataAvailableTo, inputsPrefix + "forcing_end");
		pairedLabelMap.put(tbxDataAvailableFrom, lblDataAvailableFrom);
		pairedLabelMap.put(tbxDataAvailableTo, lblDataAvailableTo);

		// The run range, loop count and other input values live under the inputs-file prefix.
		ctrlToKeyTextMap.put(tbxRunSimulatorFrom, inputsPrefix + "syear");
		ctrlToKeyTextMap.put(tbxRunSimulatorTo, inputsPrefix + "eyear");
		ctrlToKeyTextMap.put(tbxLoops, inputsPrefix + "numberOfLoops");
		pairedLabelMap.put(tbxRunSimulatorFrom, lblRunSimulatorFrom);
		pairedLabelMap.put(tbxRunSimulatorTo, lblRunSimulatorTo);
		pairedLabelMap.put(tbxLoops, lblLoops);
		
		// The Nash-Sutcliffe range is keyed under the calibration-file prefix, unlike the
		// driver-data fields above it.
		ctrlToKeyTextMap.put(tbxNashSutcliffeStart, calibrationPrefix + "nashSutcliffeStartYearForRunoffStats");
		ctrlToKeyTextMap.put(tbxNashSutcliffeEnd, calibrationPrefix + "nashSutcliffeEndYearForRunoffStats");
		pairedLabelMap.put(tbxNashSutcliffeStart, lblNashSutcliffeStart);
		pairedLabelMap.put(tbxNashSutcliffeEnd, lblNashSutcliffeEnd);
		
		// global configuration switches
		ctrlToKeyTextMap.put(ckbUseNitrification, calibrationPrefix + "useNitrification");
		ctrlToKeyTextMap.put(ckbUseDenitrification, calibrationPrefix + "useDenitrification");
		ctrlToKeyTextMap.put(ckbUseEtUptake, calibrationPrefix + "useEtUptake");
		ctrlToKeyTextMap.put(ckbDisablePsmWaterStressor, calibrationPrefix + "disablePsmWaterStressor");
		// Checkboxes carry their own text, so each is paired with itself, and the tooltip loop
		// sets the same tooltip on it a second time.
		pairedLabelMap.put(ckbUseNitrification, ckbUseNitrification);
		pairedLabelMap.put(ckbUseDenitrification, ckbUseDenitrification);
		pairedLabelMap.put(ckbUseEtUptake, ckbUseEtUptake);
		pairedLabelMap.put(ckbDisablePsmWaterStressor, ckbDisablePsmWaterStressor);
		
		// chemistry loss fractions
		ctrlToKeyTextMap.put(tbxQfNh4, calibrationPrefix + "qf_din");
		// Each fraction field maps to a key under the calibration prefix; the NH4 field uses the
		// qf_din key.
		ctrlToKeyTextMap.put(tbxQfNo3, calibrationPrefix + "qf_NO3");
		ctrlToKeyTextMap.put(tbxQfDon, calibrationPrefix + "qf_don");
		ctrlToKeyTextMap.put(tbxQfDoc, calibrationPrefix + "qf_doc");
		pairedLabelMap.put(tbxQfNh4, lblQfNh4);
		pairedLabelMap.put(tbxQfNo3, lblQfNo3);
		pairedLabelMap.put(tbxQfDon, lblQfDon);
		pairedLabelMap.put(tbxQfDoc, lblQfDoc);
		
		// notes text
		ctrlToKeyTextMap.put(tbxNotes, startupsPrefix + "notesText");

		// ----- wire up tooltips
		
		for (JComponent jComponent : ctrlToKeyTextMap.keySet()) {
			// Builds one HTML tooltip per control that shows its full property key, so users can
			// see which configuration entry a field edits.
			StringBuilder sbHtml = new StringBuilder("<html><b>");
			sbHtml.append("<html><b>");
			sbHtml.append("<i>ID Key = </i><b>");
			sbHtml.append(ctrlToKeyTextMap.get(jComponent));
			sbHtml.append("</b>");
			sbHtml.append("</html>");
			jComponent.setToolTipText(sbHtml.toString());
			// Only paired controls give their tooltip to a second component; the notes area has no
			// pairing, so lblNotes gets no key tooltip.
			if (pairedLabelMap.containsKey(jComponent)) {
				pairedLabelMap.get(jComponent).setToolTipText(sbHtml.toString());
			}
		}
		
		// ----- use WritebackFocusListener to capture changes automatically
		
		WritebackFocusListener globalWbfListener = new WritebackFocusListener();
		// A single listener instance serves every keyed control, because it reads the source from
		// each FocusEvent to decide which control to write back.
		for (Component aComponent : ctrlToKeyTextMap.keySet()) {
			aComponent.addFocusListener(globalWbfListener);
		}
	}
	
	/**
	 * Replaces the bound configuration and reloads every control from it. Passing null goes
	 * through updateState to clearState, which empties the fields without writing anything,
	 * because simConfig is already null by then.
	 */
	public void setDataSource(ISimulatorConfiguration simConfig) {
		this.simConfig = simConfig;
		updateState();
		
		// Resets the caret so the notes scroll pane shows the start of the text rather than
		// wherever setText left the caret.
		tbxNotes.setCaretPosition(0);
	}
	
	/**
	 * The root directory is computed once before the loop, then handed to each file selector after
	 * its text is loaded. When no config is attached, the controls are cleared instead.
	 */
	public void updateState() {
		if (simConfig != null) {
			// update all the controls according to the ctrlToKeyText map
			File inputRoot = getCurrentRootDirectory();
			for (Component aComponent : ctrlToKeyTextMap.keySet()) {
				updateComponent(aComponent);

				// specialized post processing
				if (aComponent instanceof JFileSelectorPanel) {
					JFileSelectorPanel jsp = (JFileSelectorPanel) aComponent;
					jsp.setCurrentDirectory(inputRoot);
				}
			}
		} else {
			clearState();
		}
	}
	
	/**
	 * Looks up the control's key, fetches the property text, and chooses a setter by control type.
	 * JTextField and JTextArea are tested first, and a control that matches no branch is left
	 * unchanged.
	 */
	protected void updateComponent(Component aComponent) {
		if (ctrlToKeyTextMap.containsKey(aComponent)) {
			String keyText = ctrlToKeyTextMap.get(aComponent);
			String propText = simConfig.getProperty(keyText);

			// update the component with the property text value
			if (aComponent instanceof JTextField) {
				((JTextField) aComponent).setText(propText);
			} else if (aComponent instanceof JTextArea) {
				((JTextArea) aComponent).setText(propText);
			} else if (aComponent instanceof JCheckBox) {
				JCheckBox ckb = (JCheckBox) aComponent;
				ckb.setSelected(Utils.tryParse(propText, false));
			} else if (aComponent instanceof JFileSelectorPanel) {
				JFileSelectorPanel jsp = (JFileSelectorPanel) aComponent;
				jsp.setFileText(propText);
				
			} else if(aComponent instanceof JComboBox) {
				// Stored combo values are one-based: a property of "3" selects index 2. A null or
				// non-numeric property makes Integer.parseInt throw NumberFormatException.
				int oneBasedIndex = Integer.parseInt(propText);
				int zeroBasedIndex = oneBasedIndex - 1;
				((JComboBox<?>)aComponent).setSelectedIndex(zeroBasedIndex);
			}
		}
	}
	
	/**
	 * Pushes every keyed control into the configuration in map order; does nothing when no config
	 * is attached.
	 */
	public void writebackState() {
		if (simConfig != null) {
			// write out all of the controls to the model
			for (JComponent aComponent : ctrlToKeyTextMap.keySet()) {
				componentWriteback(aComponent);
			}
		}
	}
	
	/**
	 * Text values are trimmed before storing, so "  1990 " is saved as "1990". Checkboxes are
	 * saved as "true" or "false". Controls not in the key map are ignored.
	 */
	protected void componentWriteback(Component aComponent) {
		if (ctrlToKeyTextMap.containsKey(aComponent)) {
			String keyText = ctrlToKeyTextMap.get(aComponent);
			
			// set the property to the component text value
			if (aComponent instanceof JTextField) {
				JTextField tbx = (JTextField) aComponent;
				simConfig.setProperty(keyText, tbx.getText().trim());
			} else if (aComponent instanceof JTextArea) {
				JTextArea tbx = (JTextArea) aComponent;
				simConfig.setProperty(keyText, tbx.getText().trim());
			} else if (aComponent instanceof JCheckBox) {
				JCheckBox ckb = (JCheckBox) aComponent;
				simConfig.setProperty(keyText, String.valueOf(ckb.isSelected()));
			} else if (aComponent instanceof JComboBox) {
				
				// we must convert from 0-based to 1-based index to persist data
				JComboBox<?> cbx = (JComboBox<?>) aComponent;
				// When nothing is selected, getSelectedIndex returns -1, so the value stored is
				// "0".
				int zeroBasedIndex = cbx.getSelectedIndex();
				int oneBasedIndex = zeroBasedIndex + 1;
				
				simConfig.setProperty(keyText, String.valueOf(oneBasedIndex));
			} else if (aComponent instanceof JFileSelectorPanel) {
				JFileSelectorPanel jsp = (JFileSelectorPanel) aComponent;
				simConfig.setProperty(keyText, jsp.getFileText().trim());
			}
		}
	}
	
	/**
	 * Applies the same conversions as componentWriteback, including trimming and the one-based
	 * combo index, but only returns the text. It does not consult the key map or touch the config,
	 * and returns "" for any other control type.
	 */
	protected String getCurrentValueText(Component aComponent) {
		String valueText = "";
		if (aComponent instanceof JTextField) {
			JTextField tbx = (JTextField) aComponent;
			valueText = tbx.getText().trim();
		} else if (aComponent instanceof JTextArea) {
			JTextArea tbx = (JTextArea) aComponent;
			valueText = tbx.getText().trim();
		} else if (aComponent instanceof JCheckBox) {
			JCheckBox ckb = (JCheckBox) aComponent;
			valueText = String.valueOf(ckb.isSelected());
		} else if(aComponent instanceof JComboBox){
			
			// we must convert from 0-based to 1-based index to persist data
			JComboBox<?> cbx = (JComboBox<?>) aComponent;
			int zeroBasedIndex = cbx.getSelectedIndex();
			int oneBasedIndex = zeroBasedIndex + 1;
			
			valueText = String.valueOf(oneBasedIndex);
		} else if (aComponent instanceof JFileSelectorPanel) {
			JFileSelectorPanel jsp = (JFileSelectorPanel) aComponent;
			valueText = jsp.getFileText().trim();
		}		
		return valueText;
	}
	
	/**
	 * Empties each keyed control and, when a config is attached, saves the emptied value right
	 * away.
	 */
	protected void clearState() {
		
		// clear all of the controls and write back the empty values
		for (Component aComponent : ctrlToKeyTextMap.keySet()) {
			// clearComponent has no checkbox branch, so checkboxes keep their selection here and,
			// when connected, that selection is written back unchanged.
			clearComponent(aComponent);

			// write out the component if we're connected
			if (simConfig != null) {
				componentWriteback(aComponent);
			}
		}
	}
	
	protected void clearComponent(Component aComponent) {
		if (ctrlToKeyTextMap.containsKey(aComponent)) {
			// clear this control
			if (aComponent instanceof JTextField) {
				JTextField tbx = (JTextField) aComponent;
				tbx.setText("");
			} else if (aComponent instanceof JTextArea) {
				JTextArea tbx = (JTextArea) aComponent;
				tbx.setText("");
			} else if (aComponent instanceof JComboBox) {
				// combo boxes must be specifically cleared
				JComboBox<?> cbx = (JComboBox<?>) aComponent;
				// An index of -1 clears the selection; writing back afterward stores "0".
				cbx.setSelectedIndex(-1);
			} else if (aComponent instanceof JFileSelectorPanel) {
				JFileSelectorPanel jsp = (JFileSelectorPanel) aComponent;
				jsp.setFileText("");
			}
		}
	}
	
	/**
	 * Resolves the directory for file selectors from two startups properties, using
	 * java.io.File(parent, child). For example, root "data" and dir "run1" give data/run1 relative
	 * to the working directory. The result falls back to "." when no config is attached, or when
	 * that path is missing or is a file. A null dir property makes the File constructor throw
	 * NullPointerException.
	 */
	protected File getCurrentRootDirectory() {
		File currentRoot = new File(".");
		if (simConfig != null) {
			String keyRoot = "/startups/VelmaStartups.properties/inputDataLocationRootName";
			String valRoot = simConfig.getProperty(keyRoot);
			String keyDir = "/startups/VelmaStartups.properties/inputDataLocationDirName";
			String valDir = simConfig.getProperty(keyDir);
			currentRoot = new File(valRoot, valDir);
			if (!currentRoot.exists() || currentRoot.isFile()) {
				currentRoot = new File(".");
			}
		}
		return currentRoot;
	}
	
	// ----------------- writeback focus listener
	
	class WritebackFocusListener extends FocusAdapter {
		/**
		 * An inner class, so each event goes through the enclosing panel's simConfig and
		 * componentWriteback; it holds no state of its own.
		 */
		public WritebackFocusListener() {
		}

		/**
		 * Saving on focus loss means an edit reaches the configuration as soon as the user leaves
		 * the control, without a call to writebackState.
		 */
		@Override
		public void focusLost(FocusEvent e) {
			// Skips the write when no config is attached, so focus changes before setDataSource,
			// or after a null one, change nothing.
			if (simConfig != null && e.getComponent() != null && e.getComponent() instanceof JComponent) {
				componentWriteback((JComponent) e.getComponent());
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Disabling a Swing container does not disable its children, so each keyed control is
		// toggled explicitly. Labels, headings and filler labels are not keyed and stay enabled.
		super.setEnabled(enabled);
		
		// cycle through all of the ctrlToKey text controls
		for (JComponent aComponent : ctrlToKeyTextMap.keySet()) {
			aComponent.setEnabled(enabled);
		}
		
	}
	
}
