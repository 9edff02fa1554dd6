package gov.zenleza.jvelma;

import gov.zenleza.velmautils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

/**
 * This is a <i>JPanel</i> control used to view and edit the quad configuration parameters of the simulation.
 * 
 */
public class JVelmaQuadParametersPanel extends JPanel implements Observer {

    private static final long serialVersionUID = 1L;

    /**
     * Defines the model column indices that are eligible to participate in filtering.
     */
    private static List<Integer> filteredModelColumnIndices;
    
    /**
     * Button for clearing the filter inputs.
     */
    private JButton btnClearFilter;

    /**
     * Button for replacing field values used by the simulation configuration.
     */
    private JButton btnReplace;
    
    /**
     * Data filter text structure.
     */
    private JVelmaQuadFilterTextPanel filters;

    /**
     * Panel displays the data filter controls.
     */
    private JPanel pnlFilterCtrls;

    /**
     * Filter combobox control for the topic filters.
     */
    private JComboBox cbxTopicFilter;

    /**
     * Mapping for the display text for the topics to the item class topics.
     */
    private Map<String, TopicFilter> topicFilters;

    /**
     * Data source and cached data for the simulation configuration.
     */
    private SimulatorConfigurationQuadTableModel simConfig;

    /**
     * Sorter for the simulation configuration data.
     */
    private TableRowSorter<SimulatorConfigurationQuadTableModel> simConfigSorter;

    /**
     * Table for viewing and editing the simulation configuration data.
     */
    private JTable tblConfig;

    /**
     * Scroll pan for the simulation configuration data table.
     */
    private JScrollPane pnlScrollConfig;

    /**
     * Layout splitter meant to display a single filter topic combo box on top and the simulation configuration table
     * under that.
     */
    private JSplitPane splitter;

    /**
     * Popup menu used to manage data filters.
     */
    private JPopupMenu mnuPopConfig;

    /**
     * Instantiator of the "customized" JTable grid with the filter topic combo box up top, plus filter controls and a
     * value text replacement utility. This is a standard <i>JPanel</i> Swing control.
     */
    public JVelmaQuadParametersPanel() {

        // Initialize column model indices participating in filtering
        filteredModelColumnIndices = new ArrayList<>();
        // These are model column indices in this order. They must match the keys of the filter
        // panel, and updateColumnFiltering(TopicFilter) pairs them by position with its regex
        // array and notifies only on 4.
        filteredModelColumnIndices.add(1);
        filteredModelColumnIndices.add(2);
        filteredModelColumnIndices.add(3);
        filteredModelColumnIndices.add(4);

        // Initialize the mapping from the topic combo box text display to the topic item classes
        TopicFilter[] allTopics = TopicFilter.values();
        // LinkedHashMap keeps enum declaration order for the combo list. Topics that format to the
        // same key collapse into one entry.
        topicFilters = new LinkedHashMap<String, TopicFilter>(allTopics.length);
        for (TopicFilter tf : allTopics) {
            // The sequence text is left-justified in six characters: "3.1" becomes "3.1" plus
            // three spaces, then a space, the indent prefix and the topic text.
            String key = String.format("%1$-6s %2$s %3$s", tf.getSequenceText(), tf.getIndentPrefix(),
                    tf.getTopicText());
            topicFilters.put(key, tf);
        }

        // create the UI controls but don't configure until needed
        // we will chain them into position where needed

        filters = new JVelmaQuadFilterTextPanel();
        filters.addFilterChangedObserver(this);
        

        btnClearFilter = new JButton("Clear Filters");
        btnClearFilter.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent arg0) {
                filters.clearAllFilterTexts(true);
            }
        });

        btnReplace = new JButton("Replace Values");
        btnReplace.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {

                // This may be null when the panel is not inside a JFrame; JOptionPane then uses a
                // default frame.
                JFrame parentFrame = getParentFrame();

                if (simConfig == null) {
                    // nothing to do
                    JOptionPane.showMessageDialog(parentFrame, "No Simulation Configuration Data Available",
                            "Cannot Replace Text", JOptionPane.ERROR_MESSAGE);
                }
                else {

                    FindReplaceDialog dlg = new FindReplaceDialog(parentFrame, "", "");
                    dlg.setTitle("Replace Parameter Text");
                    dlg.pack();
                    dlg.setLocationRelativeTo(parentFrame);
                    dlg.setVisible(true);
                    
                    
                    String targetText = dlg.getTargetText();
                    String replacementText = dlg.getReplaceText();

                    // Replaces only on OK and when target and replacement differ, since identical
                    // texts would change nothing.
                    if (dlg.getDialogValue() == JOptionPane.OK_OPTION && !targetText.equals(replacementText)) {
                                                
                        // actually do the replacement
                        // returns a report summarizing what was changed
                        List<String> replacementReport = replaceValueText(targetText, replacementText);
                        
                        
                        // display results of the replacement
                        //       if ok option selected
                        //       and this view contents were edited
                                                
                        String newline = System.getProperty("line.separator");
                        
                        // Every report line is preceded by a line separator and one more is
                        // appended, so the text starts with a blank line.
                        JTextArea reportArea = new JTextArea();
                        for (String line : replacementReport) {
                            reportArea.append(newline);
                            reportArea.append(line);
                        }
                        reportArea.append(newline);
                        reportArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                        
                        JScrollPane reportScroller = new JScrollPane(reportArea);
                        reportScroller.setPreferredSize(new Dimension(500, 400));
                        
                        JOptionPane.showMessageDialog(parentFrame, 
                                reportScroller,
                                "Value Text Replacement Done", JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        });

        // assemble the data filter controls

        pnlFilterCtrls = new JPanel();
        pnlFilterCtrls.setLayout(new BoxLayout(pnlFilterCtrls, BoxLayout.X_AXIS));

        pnlFilterCtrls.add(btnClearFilter);
        pnlFilterCtrls.add(Box.createRigidArea(new Dimension(10, 0)));
        pnlFilterCtrls.add(filters);
        pnlFilterCtrls.add(Box.createRigidArea(new Dimension(10, 0)));
        pnlFilterCtrls.add(btnReplace);

        // prep data table to be viewed and edited

        Font tblFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);

        cbxTopicFilter = new JComboBox(topicFilters.keySet().toArray(new String[topicFilters.keySet().size()]));
        cbxTopicFilter.setEditable(false);
        cbxTopicFilter.setFont(tblFont);
        cbxTopicFilter.setMaximumRowCount(28);
        cbxTopicFilter.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                Object objSelected = cbxTopicFilter.getSelectedItem();
                // Falls back to INPUT_LOCATION when the selection is null or not a known key.
                TopicFilter tf = TopicFilter.INPUT_LOCATION;
                if (objSelected != null && topicFilters.containsKey(objSelected.toString())) {
                    tf = topicFilters.get(objSelected.toString());
                }
                updateColumnFiltering(tf);
            }
        });

        tblConfig = new JTable();
        tblConfig.setDefaultRenderer(String.class, new SimConfigTextCellRenderer());
        // Commits, or else cancels, an in-progress cell edit when focus leaves the table, so
        // clicking a button never leaves an edit pending.
        tblConfig.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tblConfig.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tblConfig.setFont(tblFont);

        // apply the table font to the default editor

        ((DefaultCellEditor) tblConfig.getDefaultEditor(Object.class)).getComponent().setFont(tblFont);

        // adjust the height of the default table rows by adding 8 pixels

        int augmentedHeight = 8 + tblConfig.getFontMetrics(tblFont).getHeight();

        // For example, a font height of 15 gives rows of 23 pixels. The 5 pixel vertical spacing
        // comes out of that height, leaving 18 for the cell.
        tblConfig.setRowHeight(augmentedHeight);
        tblConfig.setIntercellSpacing(new Dimension(0, 5));

        // Add column header color

        JTableHeader tblHeader = tblConfig.getTableHeader();
        Color sectionHeaderColor = new Color(0, 206, 209);

        tblHeader.setBackground(sectionHeaderColor);
        // View column order is fixed, but view indices still differ from model indices by the
        // hidden column.
        tblHeader.setReorderingAllowed(false);

        pnlScrollConfig = new JScrollPane(tblConfig);

        // assemble into a JSplitter

        splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitter.add(cbxTopicFilter);
        splitter.add(pnlScrollConfig);
        splitter.setOneTouchExpandable(true);
        // A weight of 0 gives all extra space to the table while the topic combo keeps its size.
        splitter.setResizeWeight(0.0);

        // we have our primary panel - now let's chain everything together

        setLayout(new BorderLayout());
        add(pnlFilterCtrls, BorderLayout.NORTH);
        add(splitter, BorderLayout.CENTER);

        // set up the table popup menu

        mnuPopConfig = new JPopupMenu();

        MouseListener mnuPopConfigListener = new SimConfigPopupMenuMouseHandler(mnuPopConfig);
        tblConfig.addMouseListener(mnuPopConfigListener);

        // and finally, update the state of all UI elements

        updateFilterCtrlsEnabledState();
    }

    /**
     * Sets the table data source to the one provided as the input argument. This triggers updated to the filter
     * controls and table grid, as well as other internal state processes.
     * 
     * @param simConfig SimulatorConfigurationQuadTableModel object used a data source for the table grid.
     */
    public void setDataSource(SimulatorConfigurationQuadTableModel simConfig) {

        this.simConfig = simConfig;

        // Install a table sorter on top of the model

        simConfigSorter = new TableRowSorter<SimulatorConfigurationQuadTableModel>(this.simConfig);
        // createDefaultColumnsFromModel rebuilds the columns (setModel does not when the model is
        // the same), so removing column 0 must follow it and happen on every call. Column 0 stays
        // in the model, so view column v maps to model column v + 1, which is why indices are
        // converted elsewhere.
        tblConfig.setModel(this.simConfig);
        tblConfig.createDefaultColumnsFromModel();

        // hide the first model column from the view

        tblConfig.removeColumn(tblConfig.getColumnModel().getColumn(0));
        // Installed after setModel so the table ends with a sorter built on the new model.
        tblConfig.setRowSorter(simConfigSorter);

        // now we can update our enabled state knowing we have a non-null simConfig variable

        updateFilterCtrlsEnabledState();

        // now we can update the JTable with the new data model

        repaint();
    }

    /**
     * Update the editable state of the configuration data view.
     * 
     * @param editable true - make the associated data source editable <br>
     *            false - make the associated data source uneditable
     */
    public void setEditable(boolean editable) {

        if (simConfig != null) {
            simConfig.setEditable(editable);
        }

        // Repaint is needed because the renderer colors depend on isEditable.
        tblConfig.repaint();
    }

    /**
     * Get the top/outermost parent <i>JFrame</i> from this control.
     * 
     * @return <i>JFrame</i> or null if no parent <i>JFrame</i> exists.
     */
    public JFrame getParentFrame() {

        Container parentContainer = getTopLevelAncestor();
        return (parentContainer == null || !(parentContainer instanceof JFrame)) ? null : (JFrame) parentContainer;
    }

    /**
     * Replace all text field selected by the view filters matching the target parameter with the text specified by
     * the replacement parameter.
     * 
     * @param targetText Text to be located in one or more fields.
     * @param replacementText Text to be substituted for the located target text.
     * @return List of change descriptions as a result of the replacement.
     */
    public List<String> replaceValueText(String targetText, String replacementText) {

        // JTable.getRowCount is the view count after filtering, so only rows passing the current
        // filters are replaced. The list holds their model indices in view order.
        List<Integer> modelRows = new ArrayList<>(tblConfig.getRowCount());

        for (int viewRow = 0; viewRow < tblConfig.getRowCount(); viewRow++) {
            int modelRow = tblConfig.convertRowIndexToModel(viewRow);
            modelRows.add(modelRow);
        }

        List<String> replacementReport = simConfig.replaceValueText(modelRows, targetText, replacementText);
        return replacementReport;
    }
    
    /**
     * Sets the filters to the ones derived from the regular expression text. Only supports Group and Item tokens. Calls
     * the filtering update process.
     * 
     * @param filterRegex regular expression for the filters in the form of "Group/Item"
     * @param forceSet Currently unused.
     */
    public void setCurrentFineFilterRegex(String filterRegex, boolean forceSet) {

        if (!Utils.isNullOrEmpty(filterRegex)) {
        
            // "A/B" sets group "A" and item "B". "A" leaves the item filter unchanged, and "A/"
            // also gives one token because split drops trailing empty strings. The group text
            // selects only if it is in the combo list.
            String[] reTokens = filterRegex.trim().split("/");
            
            filters.setFilterText(1, reTokens[0], false);
            if (reTokens.length > 1) {
                filters.setFilterText(2, reTokens[1], false);
            }
            
            // The setters above pass false, so the filters are applied here once.
            updateColumnFiltering();
        }
    }

    /**
     * Updates the table data filters based on filter control states.
     */
    private void updateColumnFiltering() {

        // Does nothing until setDataSource has run.
        if (simConfig == null || simConfigSorter == null) {
            return;
        }

        // We need to filter on all filter command controls, starting with group, item, parameter, and value filters in order

        RowFilter<SimulatorConfigurationQuadTableModel, Object> rf = null;

        List<RowFilter<SimulatorConfigurationQuadTableModel, Object>> colFilters = new ArrayList<>(
                tblConfig.getColumnCount());

        for (int iModelCol : filteredModelColumnIndices) {

            RowFilter<SimulatorConfigurationQuadTableModel, Object> rfCol = null;

            // An invalid pattern drops only this column's filter while the others still apply.
            try {
                String filterText = filters.getFilterText(iModelCol);
                if (filterText != null && filterText != "") {
                    // regexFilter uses find, so the pattern can match anywhere in the cell string;
                    // for example, "ab" matches "xaby".
                    rfCol = RowFilter.regexFilter(filterText, iModelCol);
                }
            }
            catch (PatternSyntaxException e) {
                // skips this filter until the user has a valid regular expression filter
                System.out.println(new StringBuilder().append("Skipping Filter : Column=").append(iModelCol)
                        .append(" exception=\"").append(e.toString()).append("\"").toString());
            }

            if (rfCol != null) {
                colFilters.add(rfCol);
            }
        }

        // A null filter shows every row. Otherwise a row must match every column pattern.
        if (!colFilters.isEmpty()) {
            rf = RowFilter.andFilter(colFilters);
        }

        simConfigSorter.setRowFilter(rf);
    }

    /**
     * Updates the item and parameter controls data filters based on table filter control.
     */
    private void updateColumnFiltering(TopicFilter tf) {

        if (simConfig == null || simConfigSorter == null) {
            return;
        }

        // Slot i pairs with the i-th entry of filteredModelColumnIndices. The value column filter
        // is always cleared.
        String[] regex = new String[4];
        regex[0] = tf.getGroupFilterText();
        regex[1] = tf.getItemFilterText();
        regex[2] = tf.getParameterFilterText();
        regex[3] = "";

        int iFilter = 0;

        // only the last filter set notifies the observers
        for (int iModelCol : filteredModelColumnIndices) {
            // Only column 4, the last, notifies, so the table refilters after all four texts are
            // set.
            boolean notifyWhenChanged = iModelCol > 3;
            filters.setFilterText(iModelCol, regex[iFilter], notifyWhenChanged);
            iFilter++;
        }
    }

    /**
     * Updates the enabled state of the filter controls based on the simConfig existence.
     */
    private void updateFilterCtrlsEnabledState() {

        // Controls are enabled only when a data source exists.
        boolean isEnabled = (simConfig != null);

        btnClearFilter.setEnabled(isEnabled);
        btnReplace.setEnabled(isEnabled);

        filters.updateFilterCtrlsEnabledState(isEnabled);
        
        cbxTopicFilter.setEnabled(isEnabled);
    }

    /**
     * Listener updates the table filtering upon receipt of a filter change broadcast from the filter text panel.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        // Refilters on every broadcast from the filter panel, whatever the argument.
        updateColumnFiltering();
    }

    /**
     * SimConfig table mouse listener that shows the column filter popup menu.
     */
    private class SimConfigPopupMenuMouseHandler extends MouseAdapter {

        private JPopupMenu mnuPopup;

        public SimConfigPopupMenuMouseHandler(JPopupMenu mnuPopup) {
            this.mnuPopup = mnuPopup;
        }

        /**
         * Item clicked
         */
        @Override
        public void mouseClicked(MouseEvent evt) {

            maybeSetSelection(evt);
            maybeShowPopup(evt);
        }

        /**
         * Setter for current selection
         * 
         * @param e MouseEvent object created by the mouse action.
         */
        private void maybeSetSelection(MouseEvent e) {

            e.getButton();
        }

        /**
         * Controls popup menu sequence
         * 
         * @param e MouseEvent object created by the mouse action.
         */
        private void maybeShowPopup(MouseEvent e) {

            int viewCol = tblConfig.columnAtPoint(e.getPoint());
            int viewRow = tblConfig.rowAtPoint(e.getPoint());
            final int modelCol = tblConfig.convertColumnIndexToModel(viewCol);
            final int modelRow = tblConfig.convertRowIndexToModel(viewRow);

            // BUTTON1 is 1, so only middle or right clicks open the menu, and NOBUTTON (0) is
            // excluded.
            boolean canPopup = e.getButton() > 1;

            // A negative model row means no row was hit.
            canPopup = canPopup && (modelRow >= 0);

            if (canPopup) {

                // title the popup menu with the clicked column's header text

                String colHeaderText = tblConfig.getColumnModel().getColumn(viewCol).getHeaderValue().toString();

                // mnuPopConfig and mnuPopup are the same menu object.
                mnuPopConfig.setBorder(new TitledBorder(colHeaderText));

                // regenerate the menu items
                mnuPopup.removeAll();

                // This section modifies the filters

                String mnuText = "Clear Column Filter";
                JMenuItem mnuItem = new JMenuItem(mnuText);
                mnuItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        filters.clearFilterText(modelCol, true);
                    }
                });
                mnuPopup.add(mnuItem);

                // Read through model indices, so sorting and the hidden column don't matter.
                Object objVal = simConfig.getValueAt(modelRow, modelCol);

                // The cell text becomes a regex unchanged, so characters such as . or ( keep their
                // regex meaning. A text like "a(b" is invalid and is skipped by
                // updateColumnFiltering. Columns without a filter control ignore both menu items.
                final String newFilterText = objVal == null ? "" : objVal.toString();

                mnuText = new StringBuilder().append("Set Column Filter to ").append("\"").append(newFilterText)
                        .append("\"").toString();
                mnuItem = new JMenuItem(mnuText);
                mnuItem.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent arg0) {
                        // For the group column, a value not in the combo list is ignored.
                        filters.setFilterText(modelCol, newFilterText, true);
                    }
                });
                mnuPopup.add(mnuItem);

                mnuPopup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Custom defined cell renderer to change the field color when the value is empty.
     */
    private class SimConfigTextCellRenderer extends DefaultTableCellRenderer {

        private static final long serialVersionUID = 1L;

        /**
         * Constructor.
         */
        public SimConfigTextCellRenderer() {
        }

        /**
         * Renders the cell based on changes to the cells conditions.
         * 
         * @param table Associated JTable control.
         * @param value Object representation of the cell value.
         * @param isSelected If true, indicates the cell is selected.
         * @param hasFocus If true Indicates the cell has focus.
         * @param rowIndex Row index associated with the cell.
         * @param colIndex Column index associated with the cell.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                int rowIndex, int colIndex) {

            // rowIndex and colIndex are view indices, and simConfig needs model indices.
            int modelRow = table.convertRowIndexToModel(rowIndex);
            int modelCol = table.convertColumnIndexToModel(colIndex);

            // Value columns are drawn with the inactive color while the data source is read-only.
            String colorPropText = simConfig.isValueColumn(modelCol) && !simConfig.isEditable() ? "TextField.inactiveForeground" : "TextField.foreground";

            Color cellForeColor = UIManager.getColor(colorPropText);
            // The colors are set before the super call. DefaultTableCellRenderer records them as
            // its unselected colors and applies them there, while selected cells get the table's
            // selection colors. They are reset on every call because one renderer instance paints
            // every cell.
            setForeground(cellForeColor);
            
            // default cell back color is the text field background
            Color cellBackColor = UIManager.getColor("TextField.background");

            // yellow background on empty value and not selected and not in focus
            if (simConfig.isValueColumn(modelCol) && !isSelected && !hasFocus && value != null && value.toString().isEmpty()) {
                // Only empty strings are highlighted; null values keep the default background.
                cellBackColor = Color.yellow;
            }
            
            setBackground(cellBackColor);
            
            String tipText = simConfig.getDescriptionHtml(modelRow, modelCol);
            setToolTipText(tipText);

            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
            // This runs after the super call, which sets its own focus border, so the padding
            // replaces that border on every cell.
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
            return this;
        }
    }
}
