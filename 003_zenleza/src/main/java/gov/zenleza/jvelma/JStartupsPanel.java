/*
 * Builds a two-group Swing form that shows and edits simulator configuration properties, with each
 * bound control tied to one property key string. The constructor creates the controls and places
 * them in a GridBagLayout. It fills ctrlPathMap with control-to-key pairs and pairedLabelMap with
 * control-to-label pairs, then sets key tooltips and attaches a focus listener that writes a
 * control's value back when it loses focus. setDataSource stores the configuration and calls
 * updateState, which copies each bound property into its control, or clears the controls when no
 * configuration is set. writebackState pushes every bound control back, and combo box values
 * convert between zero-based indices and one-based property numbers.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.SoilParameters;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel whose controls mirror entries of an ISimulatorConfiguration. All reads and writes go
 * through simConfig and the key strings in ctrlPathMap, so a control left out of that map is never
 * loaded, saved, cleared or toggled by setEnabled.
 */
@Deprecated
public class JStartupsPanel extends JPanel {
    
    private static final long serialVersionUID = 1L;
    //==========================================================
    /** configuration source the controls read from and write back to */
    private ISimulatorConfiguration simConfig = null;
    //==========================================================
    
    /** label for components */
    private JLabel lblRunName = null;
    /**
     * Run name field, bound to the run_index key and paired with lblRunName for its tooltip.
     */
    private JTextField tbxRunName = null;
    /** label for components */
    private JLabel lblGridData = null;
    /**
     * DEM file selector bound to input_dem; of all the selectors, only this one is also made
     * non-browseable by the constructor.
     */
    private JFileSelectorPanel fspGridFullName = null;
    /** label for components */
    private JLabel lblGridCol = null;
    /**
     * Column count field bound to ncol; the row and cell-size fields below follow the same pattern
     * with nrow and cell.
     */
    private JTextField tbxGridCol = null;
    /** label for components */
    private JLabel lblGridRow = null;
    private JTextField tbxGridRow = null;
    /** label for components */
    private JLabel lblGridCell = null;
    private JTextField tbxGridCell = null;
    /** label for components */
    private JLabel lblDriverData = null;
    /**
     * Air temperature and rain file selectors, bound to input_at and input_rain.
     */
    private JFileSelectorPanel fspAirTFullName = null;
    private JFileSelectorPanel fspRainFullName = null;
    /** label for components */
    private JLabel lblSoilWaterData = null;
    /**
     * Soil texture map selector bound to input_soil_txt and disabled by the constructor; see
     * setEnabled for how that can change.
     */
    private JFileSelectorPanel fspSoilTextureFullName = null;
    /** label for components */
    private JLabel lblSoilTexture = null;
    /**
     * Items come from the legacy soil texture names; the stty property stores the selected
     * position counted from one, not from zero.
     */
    private JComboBox cbxSoilTexture = null;
    /** label for components */
    private JLabel lblSoilDepth = null;
    /**
     * Soil depth field bound to sdmm.
     */
    private JTextField tbxSoilDepth = null;
    /** label for components */
    private JLabel lblKs = null;
    /**
     * Surface Ks field bound to ks; the lateral and vertical fields below use f_ksl and f_ksv.
     */
    private JTextField tbxKs = null;
    /** label for components */
    private JLabel lblExpoDecay = null;
    /** label for components */
    private JLabel lblKsl = null;
    private JTextField tbxKsl = null;
    /** label for components */
    private JLabel lblKsv = null;
    private JTextField tbxKsv = null;
    /**
     * Soil depth map selector bound to input_soil_depth, disabled by the constructor like the soil
     * texture map selector.
     */
    private JFileSelectorPanel fspSoilDepthFullName = null;
    /** label for components */
    private JLabel lblObsData = null;
    /**
     * Observed stream flow and stream chemistry selectors, bound to input_runoff and
     * input_stream_chem.
     */
    private JFileSelectorPanel fspObsStreamflow = null;
    private JFileSelectorPanel fspObsStreamChem = null;

    /** label for components */
    private JLabel lblDataAvailableFrom = null;
    /**
     * Shown read-only, yet still bound to forcing_start (and its partner to forcing_end), so
     * writebackState stores their trimmed text back into the configuration.
     */
    private JTextField tbxDataAvailableFrom = null;
    /** label for components */
    private JLabel lblDataAvailableTo = null;
    private JTextField tbxDataAvailableTo = null;
    /** label for components */
    private JLabel lblRunSimulatorFrom = null;
    /**
     * Run range and loop count fields, bound to syear, eyear and numberOfLoops.
     */
    private JTextField tbxRunSimulatorFrom = null;
    /** label for components */
    private JLabel lblRunSimulatorTo = null;
    private JTextField tbxRunSimulatorTo = null;
    /** label for components */
    private JLabel lblLoops = null;
    private JTextField tbxLoops = null;

    /**
     * Cover index and cover age map selectors, bound to coverSpeciesIndexMapFileName and
     * coverAgeMapFileName.
     */
    private JFileSelectorPanel fspCoverIndexFullName = null;
    private JFileSelectorPanel fspCoverAgeFullName = null;
    /** label for components */
    private JLabel lblCoverData = null;

    /**
     * Serves as a section header and also as the tooltip target paired with tbxCoverFileNames.
     */
    private JLabel lblCoverFileNames = null;
    /**
     * Multi-line text bound to initializeCoverSpeciesFileNames; it is reached through ctrlPathMap
     * by load, save and clear, but gets no focus write-back listener.
     */
    private JTextArea tbxCoverFileNames = null;


    //==========================================================

    /** hashmap of control to object path */
    private Map<JComponent, String> ctrlPathMap = null;

    /** hashmap of control to label */
    private Map<JComponent, JLabel> pairedLabelMap = null;
    
    //==========================================================

    public JStartupsPanel() {
        super();

        // Shared background for section header labels; each header also calls setOpaque(true),
        // because a JLabel paints no background unless it is opaque.
        Color sectionHeaderColor = new Color(0,206,209);


        lblRunName = new JLabel("Simulation Run Name");
        lblRunName.setBackground(sectionHeaderColor);
        lblRunName.setOpaque(true);

        tbxRunName = new JTextField("");

        lblGridData = new JLabel("Grid Data");
        lblGridData.setBackground(sectionHeaderColor);
        lblGridData.setOpaque(true);

        // Every selector starts with an empty path; updateState fills the text from the
        // configuration once a data source is set.
        fspGridFullName = new JFileSelectorPanel("DEM File", "");
        fspGridFullName.setEditable(false);
        fspGridFullName.setUseReadOnlyColor(false);
        // Only the grid selector turns browsing off; the other selectors keep whatever browse
        // setting JFileSelectorPanel starts with.
        fspGridFullName.setBrowseable(false);
        fspGridFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);

        lblGridCol = new JLabel("Columns");
        tbxGridCol = new JTextField("");

        lblGridRow = new JLabel("Rows");
        tbxGridRow = new JTextField("");

        lblGridCell = new JLabel("Cell Size");
        lblGridCell.setToolTipText("Cell Size indicates the diameter (in meters) of a cell in the Grid.  Cells are always square."); 
        tbxGridCell = new JTextField("");


        lblDriverData = new JLabel("Simulation Driver Data");
        lblDriverData.setBackground(sectionHeaderColor);
        lblDriverData.setOpaque(true);

        lblDataAvailableFrom = new JLabel("Available From");
        tbxDataAvailableFrom = new JTextField("");

        lblDataAvailableTo = new JLabel("To");
        tbxDataAvailableTo = new JTextField("");
        // The available-data range is display-only; users type only the run range fields below.
        tbxDataAvailableFrom.setEditable(false);
        tbxDataAvailableTo.setEditable(false);
        
        lblRunSimulatorFrom = new JLabel("Run Simulator From");
        tbxRunSimulatorFrom = new JTextField("");

        lblRunSimulatorTo = new JLabel("To");
        tbxRunSimulatorTo = new JTextField("");
        
        lblLoops = new JLabel("Number of Loops");
        tbxLoops = new JTextField("");

        fspAirTFullName = new JFileSelectorPanel("AirT File", "");
        fspAirTFullName.setEditable(false);
        fspAirTFullName.setUseReadOnlyColor(false);
        fspAirTFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);

        fspRainFullName = new JFileSelectorPanel("Rain File", "");
        fspRainFullName.setEditable(false);
        fspRainFullName.setUseReadOnlyColor(false);
        fspRainFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);


        lblObsData = new JLabel("Observed Reference Data");
        lblObsData.setBackground(sectionHeaderColor);
        lblObsData.setOpaque(true);

        fspObsStreamflow = new JFileSelectorPanel("Stream Flow", "");
        fspObsStreamflow.setEditable(false);
        fspObsStreamflow.setUseReadOnlyColor(false);
        fspObsStreamflow.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);

        fspObsStreamChem = new JFileSelectorPanel("Stream Chem", "");
        fspObsStreamChem.setEditable(false);
        fspObsStreamChem.setUseReadOnlyColor(false);
        fspObsStreamChem.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);


        lblCoverFileNames = new JLabel("Cover Species Parameterization File Names");
        lblCoverFileNames.setBackground(sectionHeaderColor);
        lblCoverFileNames.setOpaque(true);
        
        tbxCoverFileNames = new JTextArea("");
        // Borrows the text field's border so the area matches the single-line fields around it.
        tbxCoverFileNames.setBorder(this.tbxRunName.getBorder());
        // Only this scroll pane is added to the layout; the text area inside it is reached through
        // ctrlPathMap instead.
        JScrollPane scrollCoverFileNames = new JScrollPane(tbxCoverFileNames);

        
        lblSoilWaterData = new JLabel("Soil and Water Parameters");
        lblSoilWaterData.setBackground(sectionHeaderColor);
        lblSoilWaterData.setOpaque(true);

        fspSoilTextureFullName = new JFileSelectorPanel("Soil Texture Map File", "");
        fspSoilTextureFullName.setEditable(false);
        fspSoilTextureFullName.setUseReadOnlyColor(false);
        fspSoilTextureFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);
        fspSoilTextureFullName.setEnabled(false);        
        lblSoilTexture = new JLabel("Soil Texture");
        cbxSoilTexture = new JComboBox(SoilParameters.getLegacySoilTextureNamesArray());
        
        lblKs = new JLabel("Surface Ks");
        tbxKs = new JTextField("");
        
        lblExpoDecay = new JLabel("Ks Exponential Decay Parameters");
        
        lblKsl=new JLabel("Lateral");
        tbxKsl=new JTextField("");

        lblKsv=new JLabel("Vertical");
        tbxKsv=new JTextField("");
        
        
        fspSoilDepthFullName = new JFileSelectorPanel("Soil Depth Map File", "");
        fspSoilDepthFullName.setEditable(false);
        fspSoilDepthFullName.setUseReadOnlyColor(false);
        fspSoilDepthFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);
        fspSoilDepthFullName.setEnabled(false);
        lblSoilDepth = new JLabel("Soil Depth");
        tbxSoilDepth = new JTextField("");

        lblCoverData = new JLabel("Cover Species Maps");
        lblCoverData.setBackground(sectionHeaderColor);
        lblCoverData.setOpaque(true);

        fspCoverIndexFullName = new JFileSelectorPanel("Cover Indices Map", "");
        fspCoverIndexFullName.setEditable(false);
        fspCoverIndexFullName.setUseReadOnlyColor(false);
        fspCoverIndexFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);

        fspCoverAgeFullName = new JFileSelectorPanel("Cover Age Map", "");
        fspCoverAgeFullName.setEditable(false);
        fspCoverAgeFullName.setUseReadOnlyColor(false);
        fspCoverAgeFullName.setTextContext(JFileSelectorPanel.TextContext.FILE_NAME);


        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);

        // All grouped controls share one horizontal weight, so extra width is split evenly among
        // their columns.
        int stdWeightx = 20;
        int gapWeightx = 0;    // to keep columns each tight
        int gapWeighty = 100; // to push everything up

        // first column - 4 columns for fspController
        this.add(lblRunName,
                new Gbc.Builder(0,0)
                        .weight(stdWeightx,0.0)
                        .fill(GridBagConstraints.BOTH)
                        .Build());
        this.add(tbxRunName,
                new Gbc.Builder(1,0)
                        .weight(stdWeightx,0)
                        .width(3,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        // Section headers and file selectors span all four columns of the left group, columns 0 to
        // 3.
        this.add(lblGridData,
                new Gbc.Builder(0,1)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.BOTH)
                        .Build());
        this.add(fspGridFullName,
                new Gbc.Builder(0,2)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        // Labels in two-field rows anchor at LINE_END so their text sits next to the field on
        // their right.
        this.add(lblGridCol,
                new Gbc.Builder(0,3)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxGridCol,
                new Gbc.Builder(1,3)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblGridRow,
                new Gbc.Builder(2,3)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxGridRow,
                new Gbc.Builder(3,3)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblGridCell,
                new Gbc.Builder(0,4)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxGridCell,
                new Gbc.Builder(1,4)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblDriverData,
                new Gbc.Builder(0,5)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.BOTH)
                        .Build());
        this.add(lblDataAvailableFrom,
                new Gbc.Builder(0,6)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxDataAvailableFrom,
                new Gbc.Builder(1,6)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblDataAvailableTo,
                new Gbc.Builder(2,6)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxDataAvailableTo,
                new Gbc.Builder(3,6)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblRunSimulatorFrom,
                new Gbc.Builder(0,7)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxRunSimulatorFrom,
                new Gbc.Builder(1,7)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblRunSimulatorTo,
                new Gbc.Builder(2,7)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxRunSimulatorTo,
                new Gbc.Builder(3,7)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblLoops,
                new Gbc.Builder(0,8)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxLoops,
                new Gbc.Builder(1,8)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());

        this.add(fspAirTFullName,
                new Gbc.Builder(0,9)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(fspRainFullName,
                new Gbc.Builder(0,10)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblObsData,
                new Gbc.Builder(0,11)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.BOTH)
                        .Build());
        this.add(fspObsStreamflow,
                new Gbc.Builder(0,12)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(fspObsStreamChem,
                new Gbc.Builder(0,13)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());


        // gap column between the two groups of controls
        final int rigidGap = 20;
        // A rigid 20-pixel strip in column 4 separates the left group, columns 0 to 3, from the
        // right group, columns 5 to 8; its zero x weight keeps it from widening.
        Box gapBox = Box.createHorizontalBox();
        gapBox.add(Box.createRigidArea(new Dimension(rigidGap, 0)));
        this.add(gapBox,
                new Gbc.Builder(4,0)
                        .weight(gapWeightx,0)
                        .Build());

        //second column - 4 columns for fspController
        this.add(lblSoilWaterData,
                new Gbc.Builder(5,1)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.BOTH)
                        .Build());
        this.add(fspSoilTextureFullName,
                new Gbc.Builder(5,2)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        
        this.add(lblSoilTexture,
                new Gbc.Builder(5,3)
                        .weight(stdWeightx,0)
                        .Build());
        this.add(cbxSoilTexture,
                new Gbc.Builder(6,3)
                        .weight(stdWeightx,0)
                        .width(3,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
       this.add(lblKs,
                new Gbc.Builder(5,4)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxKs,
                new Gbc.Builder(6,4)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        // Sits under the Ks field across columns 6 to 8 as a caption for the lateral and vertical
        // pair on the next row.
        this.add(lblExpoDecay,
                new Gbc.Builder(6,5)
                        .weight(stdWeightx,0)
                        .width(3,1)
                        .Build());
        // The lateral pair fills columns 5 and 6 and the vertical pair columns 7 and 8, so both
        // exponents share row 6.
        this.add(lblKsl,
                new Gbc.Builder(5,6)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxKsl,
                new Gbc.Builder(6,6)
                        .weight(stdWeightx,0)
                        .weight(stdWeightx, 0.0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblKsv,
                new Gbc.Builder(7,6)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
         this.add(tbxKsv,
                new Gbc.Builder(8,6)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());

        this.add(fspSoilDepthFullName,
                new Gbc.Builder(5,7)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(lblSoilDepth,
                new Gbc.Builder(5,8)
                        .weight(stdWeightx,0)
                        .anchor(GridBagConstraints.LINE_END)
                        .Build());
        this.add(tbxSoilDepth,
                new Gbc.Builder(6,8)
                        .weight(stdWeightx,0)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());

        this.add(lblCoverFileNames,
                new Gbc.Builder(5, 9)
                        .weight(stdWeightx, 0.0)
                        .width(4, 1)
                        .fill(GridBagConstraints.BOTH)
                        .Build());

        // The cover data header starts at row 13, leaving rows 10 to 12 for this scroll pane.
        this.add(scrollCoverFileNames,
                new Gbc.Builder(5, 10)
                        .weight(stdWeightx, 0.0)
                        .width(4,3)
                        .fill(GridBagConstraints.BOTH)
                        .Build());

        this.add(lblCoverData,
                new Gbc.Builder(5,13)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.BOTH)
                        .Build());
        this.add(fspCoverIndexFullName,
                new Gbc.Builder(5,14)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());
        this.add(fspCoverAgeFullName,
                new Gbc.Builder(5,15)
                        .weight(stdWeightx,0)
                        .width(4,1)
                        .fill(GridBagConstraints.HORIZONTAL)
                        .Build());

        // An empty vertical box at row 17 takes all the extra height through its y weight, so rows
        // 0 to 15 stay packed at the top; its two rigid areas of 10 give it at least 20 pixels.
        final int rigidFill = 10;
        Box bottomBox = Box.createVerticalBox();
        bottomBox.add(Box.createRigidArea(new Dimension(0,rigidFill)));
        bottomBox.add(Box.createVerticalGlue());
        bottomBox.add(Box.createRigidArea(new Dimension(0,rigidFill)));
        this.add(bottomBox,
                new Gbc.Builder(0,17)
                        .weight(0,gapWeighty)
                        .fill(GridBagConstraints.VERTICAL)
                        .Build());


        // Both maps are keyed by control identity, since Swing components keep Object equality.
        // HashMap iteration order is unspecified, so the order in which controls are loaded, saved
        // or cleared is not fixed.
        this.ctrlPathMap = new HashMap<JComponent, String>();
        this.pairedLabelMap = new HashMap<JComponent, JLabel>();
        //==========================================================
        // CONTROL PATH MAP
        //==========================================================
        //----------------------------------------------------------
        // Simulation Run Name
        //----------------------------------------------------------
        this.ctrlPathMap.put(this.tbxRunName, "/calibration/VelmaInputs.properties/run_index");
        // Only controls with a separate caption label get a pairing; file selectors carry their
        // own title and have no entry here.
        this.pairedLabelMap.put(this.tbxRunName, this.lblRunName);

        //----------------------------------------------------------
        // Grid Data
        //----------------------------------------------------------
        this.ctrlPathMap.put(this.fspGridFullName, "/calibration/VelmaInputs.properties/input_dem");
        this.ctrlPathMap.put(this.tbxGridCol, "/calibration/VelmaInputs.properties/ncol");
        this.ctrlPathMap.put(this.tbxGridRow, "/calibration/VelmaInputs.properties/nrow");
        // Keys all share the /calibration/VelmaInputs.properties prefix followed by the property
        // name, for example ncol for the column count.
        this.ctrlPathMap.put(this.tbxGridCell, "/calibration/VelmaInputs.properties/cell");

        this.pairedLabelMap.put(this.tbxGridCol, this.lblGridCol);
        this.pairedLabelMap.put(this.tbxGridRow, this.lblGridRow);
        this.pairedLabelMap.put(this.tbxGridCell, this.lblGridCell);


        //----------------------------------------------------------
        // Simulation Driver Data
        //----------------------------------------------------------
        this.ctrlPathMap.put(this.tbxDataAvailableFrom, "/calibration/VelmaInputs.properties/forcing_start");
        this.ctrlPathMap.put(this.tbxDataAvailableTo, "/calibration/VelmaInputs.properties/forcing_end");

        this.pairedLabelMap.put(this.tbxDataAvailableFrom, this.lblDataAvailableFrom);
        this.pairedLabelMap.put(this.tbxDataAvailableTo, this.lblDataAvailableTo);

        this.ctrlPathMap.put(this.tbxRunSimulatorFrom, "/calibration/VelmaInputs.properties/syear");
        this.ctrlPathMap.put(this.tbxRunSimulatorTo, "/calibration/VelmaInputs.properties/eyear");
        this.ctrlPathMap.put(this.tbxLoops, "/calibration/VelmaInputs.properties/numberOfLoops");

        this.pairedLabelMap.put(this.tbxRunSimulatorFrom, this.lblRunSimulatorFrom);
        this.pairedLabelMap.put(this.tbxRunSimulatorTo, this.lblRunSimulatorTo);
        this.pairedLabelMap.put(this.tbxLoops, this.lblLoops);

        this.ctrlPathMap.put(this.fspAirTFullName, "/calibration/VelmaInputs.properties/input_at");
        this.ctrlPathMap.put(this.fspRainFullName, "/calibration/VelmaInputs.properties/input_rain");
        this.ctrlPathMap.put(this.fspObsStreamflow, "/calibration/VelmaInputs.properties/input_runoff");
        this.ctrlPathMap.put(this.fspObsStreamChem, "/calibration/VelmaInputs.properties/input_stream_chem");

        //----------------------------------------------------------
        // Soil Data
        //----------------------------------------------------------
        this.ctrlPathMap.put(this.fspSoilTextureFullName, "/calibration/VelmaInputs.properties/input_soil_txt");
        this.ctrlPathMap.put(this.cbxSoilTexture, "/calibration/VelmaInputs.properties/stty");
        // Pairing the Soil Texture caption lets it show the stty key tooltip as well.
        this.pairedLabelMap.put(this.cbxSoilTexture, this.lblSoilTexture);
        this.ctrlPathMap.put(this.tbxKs, "/calibration/VelmaInputs.properties/ks");

        this.ctrlPathMap.put(this.tbxKsl, "/calibration/VelmaInputs.properties/f_ksl");
        this.ctrlPathMap.put(this.tbxKsv, "/calibration/VelmaInputs.properties/f_ksv");

        this.ctrlPathMap.put(this.fspSoilDepthFullName, "/calibration/VelmaInputs.properties/input_soil_depth");
        this.ctrlPathMap.put(this.tbxSoilDepth, "/calibration/VelmaInputs.properties/sdmm");

        this.pairedLabelMap.put(this.tbxKs, this.lblKs);
        this.pairedLabelMap.put(this.tbxKsl, this.lblKsl);
        this.pairedLabelMap.put(this.tbxKsv, this.lblKsv);
        this.pairedLabelMap.put(this.tbxSoilDepth, this.lblSoilDepth);

        //----------------------------------------------------------
        // Cover Data
        //----------------------------------------------------------
        this.ctrlPathMap.put(this.tbxCoverFileNames, "/calibration/VelmaInputs.properties/initializeCoverSpeciesFileNames");
        this.ctrlPathMap.put(this.fspCoverIndexFullName, "/calibration/VelmaInputs.properties/coverSpeciesIndexMapFileName");
        this.ctrlPathMap.put(this.fspCoverAgeFullName, "/calibration/VelmaInputs.properties/coverAgeMapFileName");

        // The cover file names header doubles as this text area's caption for tooltip purposes.
        this.pairedLabelMap.put(tbxCoverFileNames, lblCoverFileNames);

        //==========================================================
        // add tooltips for each ctrlPathMap entry
        for (JComponent aComponent : this.ctrlPathMap.keySet()) {
            // Builds an HTML tooltip naming the bound key, for example "ID Key =
            // /calibration/VelmaInputs.properties/ks" for the surface Ks field.
            StringBuilder sbHtml = new StringBuilder("<html><b>");
            sbHtml.append("<html><b>");
            sbHtml.append("<i>ID Key = </i><b>");
            sbHtml.append(this.ctrlPathMap.get(aComponent));
            sbHtml.append("</b>");
            sbHtml.append("</html>");
            aComponent.setToolTipText(sbHtml.toString());
            // The paired label, if any, gets the identical text, so hovering either the caption or
            // the control shows the key.
            if (this.pairedLabelMap.containsKey(aComponent)) {
                this.pairedLabelMap.get(aComponent).setToolTipText(sbHtml.toString());
            }
        }

        //==========================================================

        // write values back to the configuration whenever an editable control loses focus
        WritebackFocusListener globalWbfListener = new WritebackFocusListener();
        // getComponents lists only direct children of this panel, so controls nested inside
        // another container, such as the text area in its scroll pane, are not reached here.
        for (Component aComponent : this.getComponents())   {
            // Labels, boxes and the scroll pane are skipped; one shared listener instance serves
            // all matched controls.
            if ((aComponent instanceof JTextField) || (aComponent instanceof JFileSelectorPanel)
                    || (aComponent instanceof JComboBox))   {
                aComponent.addFocusListener(globalWbfListener);
            }
        }

    }

    /**
     * Replacing the configuration immediately reloads every bound control from it; passing null
     * clears them instead.
     */
    public void setDataSource(ISimulatorConfiguration config) {
        this.simConfig = config;
        updateState();
    }
    
    /**
     * Loads each ctrlPathMap control from simConfig and points every file selector at the input
     * data root. With no configuration it falls to clearState, whose write-back step is then
     * skipped because simConfig is null.
     */
    public void updateState()  {
        // Assumes the Sim ConfigSource  is defined
        // if not, clears all values
        
        if (this.simConfig != null) {
            // Computed once before the loop so all selectors share the same starting directory.
            File inputRoot = this.getCurrentRootDirectory();
            for (Component aComponent : this.ctrlPathMap.keySet())  {
                this.updateComponent(aComponent);
                if (aComponent instanceof JFileSelectorPanel)  {
                    JFileSelectorPanel jsp = (JFileSelectorPanel)aComponent;
                    jsp.setCurrentDirectory(inputRoot);
                }
            }
        } else {
            this.clearState();
        }
    }
    
    /**
     * Copies one property into its control, choosing the setter by runtime type; controls missing
     * from ctrlPathMap are ignored. Requires a non-null simConfig, which updateState checks first.
     */
    protected void updateComponent(Component aComponent)  {
        if (this.ctrlPathMap.containsKey(aComponent))  {
            // get the key
            String keyText = this.ctrlPathMap.get(aComponent);
            // Whatever getProperty returns for the key, including for an absent key, is handed to
            // the control as is.
            String propText = this.simConfig.getProperty(keyText);
            
            // put the propText into the aComponent
            if (aComponent instanceof JTextField) {
                ((JTextField)aComponent).setText(propText);
            } else if (aComponent instanceof JTextArea) {
                ((JTextArea)aComponent).setText(propText);
            } else if (aComponent instanceof JFileSelectorPanel) {
                JFileSelectorPanel jsp = (JFileSelectorPanel)aComponent;
                jsp.setFileText(propText);
            } else if (aComponent instanceof JComboBox) {
                // property values are one-based, combo box indices zero-based
                int oneBasedIndex = Integer.parseInt(propText);
                // Example: an stty of 3 selects item index 2, and 0 becomes -1, which clears the
                // selection. Integer.parseInt throws NumberFormatException on a null or
                // non-numeric value, and setSelectedIndex throws IllegalArgumentException for a
                // number above the item count or below 0.
                int zeroBasedIndex = oneBasedIndex - 1;
                ((JComboBox)aComponent).setSelectedIndex(zeroBasedIndex);
            }
        }
    }
    
    /**
     * Saves every bound control into simConfig, including the cover file text area that the focus
     * listener never sees. Does nothing while simConfig is null.
     */
    public void writebackState() {
        // assumes that the current configuration comes from the ConfigSource
        // does nothing if no configSource
        if (this.simConfig != null) {
            for (JComponent aComponent : this.ctrlPathMap.keySet())  {
                this.componentWriteback(aComponent);
            }
        }
    }
    
    /**
     * Writes one control's trimmed value under its key; components not in ctrlPathMap are ignored.
     * Requires a non-null simConfig, which every shown caller checks before calling.
     */
    protected void componentWriteback(Component aComponent) {
        // the key field is expected to match an entry of the SimConfig property list
        // or a construct that can be used to add an element of the SimConfig property list
        
        if (this.ctrlPathMap.containsKey(aComponent))  {
            String keyText = this.ctrlPathMap.get(aComponent);
            
            // put the value of the aComponent into the simConfig
            if (aComponent instanceof JTextField) {
                JTextField tbx = (JTextField)aComponent;
                simConfig.setProperty(keyText, tbx.getText().trim());
            } else if (aComponent instanceof JTextArea) {
                JTextArea tbx = (JTextArea)aComponent;
                simConfig.setProperty(keyText, tbx.getText().trim());
            } else if (aComponent instanceof JComboBox) {
                JComboBox cbx = (JComboBox)aComponent;
                // Example: item index 2 is saved as "3", while no selection gives -1 and is saved
                // as "0".
                int zeroBasedIndex = cbx.getSelectedIndex();
                int oneBasedIndex = zeroBasedIndex + 1;
                simConfig.setProperty(keyText, String.valueOf(oneBasedIndex));
            } else if (aComponent instanceof JFileSelectorPanel) {
                JFileSelectorPanel jsp = (JFileSelectorPanel)aComponent;
                simConfig.setProperty(keyText, jsp.getFileText().trim());
            }
        }

    }
    
    /**
     * Returns the text componentWriteback would store for a control, using the same trimming and
     * one-based combo conversion, without touching the configuration. Unlike the other helpers it
     * does not consult ctrlPathMap, and an unhandled component type yields an empty string.
     */
    protected String getCurrentValueText(Component aComponent)  {
        String valueText = "";

        if (aComponent instanceof JTextField) {
            JTextField tbx = (JTextField)aComponent;
            valueText = tbx.getText().trim();
        } else if (aComponent instanceof JTextArea) {
            JTextArea tbx = (JTextArea)aComponent;
            valueText = tbx.getText().trim();
        } else if (aComponent instanceof JComboBox) {
            JComboBox cbx = (JComboBox)aComponent;
            int zeroBasedIndex = cbx.getSelectedIndex();
            int oneBasedIndex = zeroBasedIndex + 1;
            valueText = String.valueOf(oneBasedIndex);
        } else if (aComponent instanceof JFileSelectorPanel) {
            JFileSelectorPanel jsp = (JFileSelectorPanel)aComponent;
            valueText = jsp.getFileText().trim();
        }
        return valueText;
    }
    
    /**
     * Empties every bound control and, when a configuration exists, writes the emptied values
     * back, so stty becomes "0" and the text properties become empty strings.
     */
    protected void clearState()  {
        for (Component aComponent : this.ctrlPathMap.keySet())  {
            this.clearComponent(aComponent);
            if (this.simConfig != null) {
                this.componentWriteback(aComponent);
            }
        }
    }
    
    /**
     * Combo boxes are cleared with index -1, meaning no selection, which componentWriteback later
     * turns into "0".
     */
    protected void clearComponent(Component aComponent)  {
        if (this.ctrlPathMap.containsKey(aComponent))  {
            if (aComponent instanceof JTextField) {
                JTextField tbx = (JTextField)aComponent;
                tbx.setText("");
            } else if (aComponent instanceof JTextArea) {
                JTextArea tbx = (JTextArea)aComponent;
                tbx.setText("");
            } else if (aComponent instanceof JComboBox) {
                JComboBox cbx = (JComboBox)aComponent;
                cbx.setSelectedIndex(-1);
            } else if (aComponent instanceof JFileSelectorPanel) {
                JFileSelectorPanel jsp = (JFileSelectorPanel)aComponent;
                jsp.setFileText("");
            }
        }
    }

    /**
     * Resolves the directory the file selectors open in from two startups properties, using the
     * root name as parent and the directory name as child. Falls back to the working directory
     * when there is no configuration, the path does not exist or it names a file.
     */
    protected File getCurrentRootDirectory()  {
        File currentRoot = new File(".");
        if (this.simConfig != null)  {
            String keyRoot = "/startups/VelmaStartups.properties/inputDataLocationRootName";
            String valRoot = this.simConfig.getProperty(keyRoot);
            String keyDir = "/startups/VelmaStartups.properties/inputDataLocationDirName";
            String valDir = this.simConfig.getProperty(keyDir);
            // With java.io.File a null root leaves just the directory name as a relative path,
            // while a null directory name throws NullPointerException.
            currentRoot = new File(valRoot, valDir);
            if (!currentRoot.exists() || currentRoot.isFile())  currentRoot = new File(".");

        }
        return currentRoot;
    }

    //==========================================================
    // =====================================================
    // OVERRIDDEN METHODS

    @Override
    public void setEnabled(boolean b) {
        // override enabled so we also disable the controls in the ctrlPathMap
        super.setEnabled(b);
        // Only ctrlPathMap controls follow the panel state; labels are untouched. setEnabled(true)
        // also re-enables the two soil map selectors that the constructor disabled.
        for (JComponent aComponent : this.ctrlPathMap.keySet()) {
            aComponent.setEnabled(b);
        }
    }
    
    // =====================================================
    // FOCUS LISTENER
    class WritebackFocusListener extends FocusAdapter {
        public WritebackFocusListener() {
            super();
        }

        /**
         * Saves the control that just lost focus, so edits reach simConfig without an explicit
         * writebackState call; nothing happens until setDataSource supplies a configuration.
         */
        @Override
        public void focusLost(FocusEvent e) {
            if (e.getComponent() != null && JStartupsPanel.this.simConfig != null)   {
                // Only JComponent sources are passed on, and componentWriteback then ignores any
                // that are not ctrlPathMap keys.
                if (e.getComponent() instanceof JComponent) {
                    JStartupsPanel.this.componentWriteback((JComponent)e.getComponent());
                }
            }
        }
    }
    //========================================================

   
}
