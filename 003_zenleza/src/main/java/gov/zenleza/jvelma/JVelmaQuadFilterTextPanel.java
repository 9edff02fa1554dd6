package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Filter text structure and state. This is composition of text controls for entering filter text for use by the
 * <code>JVelmaQuadParametersPanel</code> control row sorter.
 * 
 */
public class JVelmaQuadFilterTextPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Default filter text value the filter text box. */
    public static final String DEFAULT_FILTER_TEXT = "";
    
    /** Map from the model column index to a control used to enter filter text. */
    private Map<Integer, JComponent> filterCtrls;
    
    /**
     * Observable that allows <code>Observer</code> objects to be notified when changes are made to the filter criteria. 
     */
    private FilterChangeObservable filterObservable = new FilterChangeObservable();

    /** <i>true</i> while the group combo selection is being set from code rather than by the user. */
    private boolean updatingComboSelection = false;

    /**
     * Default constructor.
     */
    public JVelmaQuadFilterTextPanel() {
        
        Font monoFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
                
        JTextField tbxItemFilter = new JTextField();
        tbxItemFilter.setFont(monoFont);
        tbxItemFilter.addFocusListener(new JTextFieldFocusListener());
        tbxItemFilter.addKeyListener(new JTextEnterKeyListener());
        
        JTextField tbxParameterFilter = new JTextField();
        tbxParameterFilter.setFont(monoFont);
        tbxParameterFilter.addFocusListener(new JTextFieldFocusListener());
        tbxParameterFilter.addKeyListener(new JTextEnterKeyListener());
        
        JTextField tbxValueFilter = new JTextField();
        tbxValueFilter.setFont(monoFont);
        tbxValueFilter.addFocusListener(new JTextFieldFocusListener());
        tbxValueFilter.addKeyListener(new JTextEnterKeyListener());
        
        Vector<String> groupFilterTexts = new Vector<>();
        // The leading empty entry lets the group filter be cleared. Selecting it reads back as
        // empty filter text.
        groupFilterTexts.add("");
        for (ISimulatorConfiguration.GroupKey groupKey : ISimulatorConfiguration.GroupKey.values()) {
            groupFilterTexts.add(groupKey.getKeyText());            
        }        
        // The remaining entries are the group key texts in enum declaration order.
        JComboBox cbxGroupFilter = new JComboBox(groupFilterTexts);
        cbxGroupFilter.setEditable(false);
        cbxGroupFilter.setFont(monoFont);
        cbxGroupFilter.setBackground(tbxItemFilter.getBackground());
        cbxGroupFilter.setMaximumRowCount(20);
        cbxGroupFilter.addActionListener(new JComboBoxActionListener());
        
        int defaultCtrlWidth = 120;
        // The height is read from the combo's own preferred size before any preferred size is set,
        // so all four controls share one row height. The combo gets 32 pixels more width, e.g. 152
        // against 120.
        int defaultCtrlHEight = (int) cbxGroupFilter.getPreferredSize().getHeight();
        
        cbxGroupFilter.setPreferredSize(new Dimension(defaultCtrlWidth + 32, defaultCtrlHEight));
        tbxItemFilter.setPreferredSize(new Dimension(defaultCtrlWidth, defaultCtrlHEight));
        tbxParameterFilter.setPreferredSize(new Dimension(defaultCtrlWidth, defaultCtrlHEight));
        tbxValueFilter.setPreferredSize(new Dimension(defaultCtrlWidth, defaultCtrlHEight));

        filterCtrls = new HashMap<>();
        // Keys are model column indices. Column 0 is a key with no control, so getFilterText
        // returns "" for it and setFilterText ignores it. Keys 1 to 4 must match
        // filteredModelColumnIndices in JVelmaQuadParametersPanel.
        filterCtrls.put(0, null);
        filterCtrls.put(1, cbxGroupFilter);
        filterCtrls.put(2, tbxItemFilter);
        filterCtrls.put(3, tbxParameterFilter);
        filterCtrls.put(4, tbxValueFilter);
        
        // chain together the UI controls
        
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        
        // Added left to right in the same order as column keys 1 to 4.
        add(cbxGroupFilter);
        add(tbxItemFilter);
        add(tbxParameterFilter);
        add(tbxValueFilter);
    }
    
    /**
     * Adds a <code>Observer</code> to the list of <code>Observer</code> watching the filter criteria. 
     * @param o Observer to be added.
     */
    public void addFilterChangedObserver(Observer o) {
        filterObservable.addObserver(o);
    }
    
    /**
     * Deletes an <code>Observer</code> from the list of <code>Observer</code> watching for filter criteria changes. 
     * @param o Observer to be deleted.
     */
    public void deleteFilterChangedObserver(Observer o) {
        filterObservable.deleteObserver(o);
    }
    
    /**
     * Get filter text by model column index.
     * @param modelColumnIndex index of the model column associated with the filter text.
     * @return Filter text assigned to the model column.
     */
    public String getFilterText(int modelColumnIndex) {
        
        // Returns "" for an unknown index, for column 0 and for a combo with nothing selected.
        String filterText = "";
        
        // the filters are assumed to fall only in consecutive trailing columns of the JTable
        
        if (filterCtrls.containsKey(modelColumnIndex)) {
            JComponent filterCtrl = filterCtrls.get(modelColumnIndex);
            
            if (filterCtrl != null) {
                
                if (filterCtrl instanceof JTextField) {
                    filterText = ((JTextField) filterCtrl).getText();
                }
                else if (filterCtrl instanceof JComboBox) {
                    Object valObj = ((JComboBox) filterCtrl).getSelectedItem();
                    filterText = valObj == null ? "" : valObj.toString();
                }
            }
        }
        return filterText;
    }
    
    /**
     * Set filter text by model column index.
     * @param modelColumnIndex index of the model column associated with the filter text.
     * @param filterText Filter text assigned to the model column.
     * @param notifyWhenChanged if <i>true</i> notify observers when filter text is changed.
     */
    public void setFilterText(int modelColumnIndex, String filterText, boolean notifyWhenChanged) {
                
        // the filters are assumed to fall only in consecutive trailing columns of the JTable
        
        if (filterCtrls.containsKey(modelColumnIndex)) {
            JComponent filterCtrl = filterCtrls.get(modelColumnIndex);
            
            if (filterCtrl != null) {
        
                // A null text is treated the same as clearing the filter.
                filterText = filterText == null ? "" : filterText;
                
                if (filterCtrl instanceof JTextField) {
                    ((JTextField) filterCtrl).setText(filterText);
                }
                else if (filterCtrl instanceof JComboBox) {
                    JComboBox cbx = (JComboBox) filterCtrl;
                    // The combo box is not editable, so a text missing from its list leaves the
                    // selection unchanged. JComboBox.setSelectedItem also fires the combo's action
                    // listener, which skips its broadcast while this selection is made.
                    updatingComboSelection = true;
                    try {
                        cbx.setSelectedItem(filterText);
                    } finally {
                        updatingComboSelection = false;
                    }
                }
                
                // setText on a text field broadcasts nothing by itself, so for text fields this
                // flag is the only notification.
                if (notifyWhenChanged) {
                    filterObservable.broadcastChanged();
                }
            }
        }
    }
    
    /**
     * Clear filter text by model column index.
     * @param modelColumnIndex index of the model column associated with the filter text.
     * @param notifyWhenChanged if <i>true</i> notify observers when filter text is changed.
     */
    public void clearFilterText(int modelColumnIndex, boolean notifyWhenChanged) {
        setFilterText(modelColumnIndex, DEFAULT_FILTER_TEXT, notifyWhenChanged);
    }
    
    /**
     * Clear the filter texts of all model columns.
     * @param notifyWhenChanged if <i>true</i> notify observers when filter text is changed.
     */
    public void clearAllFilterTexts(boolean notifyWhenChanged) {
        for (int modelColumnIndex : filterCtrls.keySet()) {
            // Each column is set without notifying, so observers get one broadcast at the end
            // rather than one per column. This includes the group combo.
            setFilterText(modelColumnIndex, DEFAULT_FILTER_TEXT, false);
        }
        
        if (notifyWhenChanged) {
            filterObservable.broadcastChanged();
        }
    }
    
    /**
     * Update the filter controls enabled state to the one indicated by this input argument.
     * @param isEnabled If <i>true</i> enables all filter controls.
     *                  If <i>false</i> disables all filter controls.
     */
    public void updateFilterCtrlsEnabledState(boolean isEnabled) {
        
        for (int modelColumnIndex : filterCtrls.keySet()) {
            
            JComponent filterCtrl = filterCtrls.get(modelColumnIndex);
            
            if (filterCtrl != null) {
                // Skips the null entry for column 0.
                filterCtrl.setEnabled(isEnabled);
            }
        }
    }
    
    /**
     * Notifies observers of changes to the filter text.
     */
    private class FilterChangeObservable extends Observable {

        /**
         * Constructor.
         */
        public FilterChangeObservable() {
            super();
        }

        /**
         * Broadcast instantiator for filter text change. 
         */
        public void broadcastChanged() {
            // notifyObservers does nothing unless setChanged is called first. Observers run
            // synchronously on the calling thread and receive a null argument.
            setChanged();
            notifyObservers();
            clearChanged();
        }
    }
    
    /**
     * Filter text box focus listener.
     */
    private class JTextFieldFocusListener implements FocusListener {

        /**
         * Constructor.
         */
        public JTextFieldFocusListener() {
        }

        /**
         * Select the field text.
         */
        @Override
        public void focusGained(final FocusEvent e) {
            
            Component eComponent = e.getComponent();
            final JTextField tbx = (JTextField) eComponent;
            
            // Deferred so the selection is made after the current focus event, and any caret
            // placement from the same click, has been handled. Selecting at once could be undone
            // by them.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    tbx.selectAll();
                }
            });
        }

        /**
         * Apply the field text.
         */
        @Override
        public void focusLost(FocusEvent e) {
            // Leaving a field applies its text. Typing alone never refilters.
            filterObservable.broadcastChanged();
        }
    }
    
    /**
     * Filter text change enter key listener.
     */
    private class JTextEnterKeyListener extends KeyAdapter {

        /**
         * Constructor.
         */
        public JTextEnterKeyListener() {
        }

        /**
         * Regenerate the filtered view when Enter is pressed.
         */
        @Override
        public void keyReleased(KeyEvent e) {
            // Only Enter applies the text while the field keeps focus.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                filterObservable.broadcastChanged();
            }
        }
    }
    
    /**
     * ComboBox control click or select listener.
     */
    private class JComboBoxActionListener implements ActionListener {

        /**
         * Constructor.
         */
        public JComboBoxActionListener() {
        }
    
        /**
         * Apply the selection text.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // This runs for user picks and for every programmatic setSelectedItem call, but only
            // user picks broadcast here.
            if (!updatingComboSelection) {
                filterObservable.broadcastChanged();
            }
        }
    }
}
