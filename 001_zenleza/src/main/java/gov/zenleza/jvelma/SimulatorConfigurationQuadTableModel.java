/*
 * Presents a simulation configuration as a five-column Swing table and forwards the simulator
 * configuration interface to a wrapped SimulationConfiguration. Each row is one full key from the
 * cached keyEntries list, and the group, item, parameter and value columns are read live from the
 * configuration for that key. Calls that can add, remove or rename keys rebuild keyEntries from
 * getAllKeys() and then fire a whole-table change, so JTable reads the new row count; keyEntries
 * must match the configuration before any row index is used. The dataEditable flag gates value
 * edits, and hasChanges records unsaved edits until a load or an XML write clears it.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * Acts both as the table model for a JTable and as an ISimulatorConfiguration, so callers can use
 * one object to edit settings and to load or save them.
 */
public class SimulatorConfigurationQuadTableModel extends AbstractTableModel implements ISimulatorConfiguration {
    private static final long serialVersionUID = 1L;


    /**
     * Holds every property; the table reads it directly and caches only the key order.
     */
    protected SimulationConfiguration simConfig;
    /**
     * Checked by isCellEditable, so when false no cell accepts a value through setValueAt.
     */
    protected boolean dataEditable;

    protected static final int NUMBER_OF_COLUMNS = 5;
    
    protected static final int KEY_COLUMN_INDEX = 0;
    
    /**
     * Column indices are offsets from the key column and must follow the order of columnNames and
     * columnClasses, which are indexed by them.
     */
    protected static final int GROUP_COLUMN_INDEX = KEY_COLUMN_INDEX + 1;
    protected static final int ITEM_COLUMN_INDEX = KEY_COLUMN_INDEX + 2;
    protected static final int PARAMETER_COLUMN_INDEX = KEY_COLUMN_INDEX + 3;
    protected static final int VALUE_COLUMN_INDEX = KEY_COLUMN_INDEX + 4;

    public String[] columnNames = { "ID Key"
                                 , "Group"
                                 , "Item"
                                 , "Parameter"
                                 , "Value" };

    public Class<?>[] columnClasses = { String.class
                                     , String.class
                                     , String.class
                                     , String.class
                                     , String.class };

    /**
     * Row order of the table: row n shows keyEntries.get(n), so this list is replaced whenever the
     * key set may have changed.
     */
    private List<String> keyEntries;
    /**
     * Set by any edit or structural change and cleared only by a load or an XML write.
     */
    private boolean hasChanges;


    /**
     * Starts with an empty key list, so the table has zero rows until a configuration is loaded or
     * data is added.
     */
    public SimulatorConfigurationQuadTableModel() {
        simConfig = new SimulationConfiguration();
        keyEntries = new ArrayList<String>();
        
        dataEditable = true;      
        hasChanges = false;
    }

    @Override
    public void loadConfiguration(String startupsFullName, boolean loadForCalibration) {
        // The key list is rebuilt after loading because the loaded keys replace whatever rows were
        // shown before.
        simConfig.loadConfiguration(startupsFullName, loadForCalibration);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        dataEditable = true;      
        // A freshly loaded configuration counts as unchanged.
        hasChanges = false;

        fireTableDataChanged();
    }

    @Override
    public void loadConfigurationFromXml(String xmlConfigFullName) {
        simConfig.loadConfigurationFromXml(xmlConfigFullName);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());


        dataEditable = true;      
        hasChanges = false;

        fireTableDataChanged();
    }

    @Override
    public void writeConfigurationToXml(String xmlConfigFullName) {
        simConfig.writeConfigurationToXml(xmlConfigFullName);

        // Only the XML write clears the changed flag; the CSV write below leaves it unchanged.
        hasChanges = false;
    }

    @Override
    public void writeConfigurationToCsv(String csvConfigFullName){
        simConfig.writeConfigurationToCsv(csvConfigFullName);
    }

    @Override
    public List<String> importProperties(List<String> fullKeyTexts, ISimulatorConfiguration srcConfig){
        List<String> importReport = simConfig.importProperties(fullKeyTexts, srcConfig);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        dataEditable = true;      
        // Imported values count as a change, unlike a load.
        hasChanges = true;

        fireTableDataChanged();
        return importReport;
    }

    @Override
    public void resetToDefaultConfiguration(){
        simConfig.resetToDefaultConfiguration();

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        dataEditable = true;      
        hasChanges = true;

        fireTableDataChanged();
    }

    @Override
    public String getKeyText(String rootText, String subKeyText){
        return simConfig.getKeyText(rootText, subKeyText);
    }


    @Override
    public String getKeyText(String rootText, String subKeyText, String propertyKeyText){
        return simConfig.getKeyText(rootText, subKeyText, propertyKeyText);
    }


    @Override
    public Properties getProperties(String keyText){
        return simConfig.getProperties(keyText);
    }


    @Override
    public List<String> getSubKeys(String rootKeyText){
        return simConfig.getSubKeys(rootKeyText);
    }

    @Override
    public boolean renameSubKey(String groupKeyText, String oldSubKeyText, String newSubKeyText){
        // The row list and the changed flag are touched only when the rename succeeded, so a
        // failed rename fires no table event.
        boolean renamed = simConfig.renameSubKey(groupKeyText, oldSubKeyText, newSubKeyText);

        if(renamed){
            hasChanges = true;
            keyEntries.clear();
            keyEntries.addAll(simConfig.getAllKeys());

            fireTableDataChanged();
        }
        return renamed;
    }


    @Override
    public String getProperty(String keyText){
        return simConfig.getProperty(keyText);
    }

    @Override
    public String getPropertyDescriptionHtml(String fullKeyText) {
        return simConfig.getPropertyDescriptionHtml(fullKeyText);
    }


    @Override
    public void setProperty(String keyText, String valText){
        // Reads the value before and after the store, so the changed flag compares what the
        // configuration actually holds rather than the text passed in.
        String oldText = getProperty(keyText);
        simConfig.setProperty(keyText, valText);
        String newText = getProperty(keyText);

        // A key that had no value and now has one counts as a change; otherwise an existing change
        // is kept, and only an unchanged state is recomputed by text equality.
        if(oldText == null && newText != null){
            hasChanges = true;
        }
        else if(!hasChanges){
            hasChanges = !oldText.equals(newText);
        }
    }


    @Override
    public void applyOverrides(String[] kvPropertyOverrides){
        simConfig.applyOverrides(kvPropertyOverrides);
    }

    @Override
    public List<String> applyOverrides(Map<String, String> kvPropertyOverrides){
        List<String> overrideReport = simConfig.applyOverrides(kvPropertyOverrides);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        dataEditable = true;      
        // Overrides always mark the configuration as changed, whatever the report says was
        // applied.
        hasChanges = true;


        fireTableDataChanged();        
        return overrideReport;
    }

    @Override
    public List<String> getAllKeys() {
        return simConfig.getAllKeys();
    }


    @Override
    public void addGroupData(GroupKey groupKey, String subKeyText, String... options){ 

        simConfig.addGroupData(groupKey, subKeyText, options);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        hasChanges = true;

        fireTableDataChanged();        
    }


    @Override
    public void copyGroupData(GroupKey groupKey, String sourceSubKeyText, String targetSubKeyText, String... options){ 

        simConfig.copyGroupData(groupKey, sourceSubKeyText, targetSubKeyText, options);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        hasChanges = true;

        fireTableDataChanged();        
    }



    @Override
    public void removeGroupData(GroupKey groupKey, String subKeyText){ 

        simConfig.removeGroupData(groupKey, subKeyText);

        keyEntries.clear();
        keyEntries.addAll(simConfig.getAllKeys());

        hasChanges = true;

        fireTableDataChanged();        
    }

    @Override
    public List<String> removeUnusedProperties(){ 
        List<String> allPropsRemoved = new ArrayList<String>();


        // With no configuration the method returns an empty list and fires no event.
        if(simConfig != null){
            allPropsRemoved.addAll(simConfig.removeUnusedProperties());

            keyEntries.clear();
            keyEntries.addAll(simConfig.getAllKeys());

            hasChanges = true;

            fireTableDataChanged();        
        }
        return allPropsRemoved;        
    }



    /** Returns the configured location of the simulation input data */
    @Override
    public File initializeInputDataLocation(){ 
        return simConfig.initializeInputDataLocation();
    }

    @Override
    public void setTransientProperty(String keyText, String valText) {
        simConfig.setTransientProperty(keyText, valText);
    }

    @Override
    public boolean containsTransientProperty(String keyText) {
        return simConfig.containsTransientProperty(keyText);
    }

    @Override
    public String getTransientProperty(String keyText) {        
        return simConfig.getTransientProperty(keyText);
    }


    /*=====================================================================================================*/
    /** Table Model Implementation */
    /*=====================================================================================================*/

    /** Returns the number of columns in the table model */
    @Override
    public int getColumnCount() {
        return NUMBER_OF_COLUMNS;
    }

    /** Returns the number of property entries in the table model */
    @Override
    public int getRowCount() {
        return keyEntries.size();
    }

    /** Returns the column name label according to the given index */
    @Override
    public String getColumnName(int colIndex) {
        return columnNames[colIndex];
    }

    /** Returns the column class type according to the given index */
    @Override
    public Class<?> getColumnClass(int colIndex) {
        return columnClasses[colIndex];
    }

    /** Returns a flag indicating whether the specified entry is editable */
    @Override
    public boolean isCellEditable(int rowIndex, int colIndex){
        // The row index is not used: every row's value cell is editable together, and the other
        // four columns never are.
        if(dataEditable && colIndex == VALUE_COLUMN_INDEX){
            return true;
        }
        return false;
    }

    /** Applies the value change to the specified entry */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int colIndex){
        setValueAt(aValue, rowIndex, colIndex, true);
    }

    /**
     * notifyOnUpdate lets a batch caller suppress the per-cell event and fire one refresh at the
     * end; aValue must not be null because it is converted with toString.
     */
    private void setValueAt(Object aValue, int rowIndex, int colIndex, boolean notifyOnUpdate){
        if(isCellEditable(rowIndex, colIndex)){
            String keyText = keyEntries.get(rowIndex);
            String valText = aValue.toString();
            // Goes through setProperty so a table edit updates the changed flag the same way a
            // direct call does.
            setProperty(keyText, valText);

            if(notifyOnUpdate){
                fireTableCellUpdated(rowIndex, colIndex);
            }
        }
    }

    /** Returns the value at the specified table model row and column */
    @Override
    public Object getValueAt(int rowIndex, int colIndex) {
        // The row must be within keyEntries, since List.get throws for an index outside it; an
        // unknown column yields null.
        Object obj = null;

        String keyText = keyEntries.get(rowIndex);
        String valText = getProperty(keyText);

        if(colIndex == KEY_COLUMN_INDEX){ 
            obj = keyText;
        }
        else if(colIndex == GROUP_COLUMN_INDEX){ 
            // Group, item and parameter text are derived from the full key by the configuration,
            // not stored in the model.
            obj = simConfig.getGroupKeyText(keyText);
        }
        else if(colIndex == ITEM_COLUMN_INDEX){ 
            obj = simConfig.getItemKeyText(keyText);
        }
        else if(colIndex == PARAMETER_COLUMN_INDEX){ 
            obj = simConfig.getPropertyKeyText(keyText);
        }
        else if(colIndex == VALUE_COLUMN_INDEX){ 
            obj = valText;
        }
        else{
            obj = null;
        }
        return obj;
    }


    public boolean isValueColumn(int colIndex){
        if(colIndex == VALUE_COLUMN_INDEX){ 
            return true;
        }
        return false;
    }










    /*=====================================================================================================*/
    /** Misc */
    /*=====================================================================================================*/

    /** Sets a flag indicating whether the configured settings are editable */
    public void setEditable(boolean editable){
        // No table event is fired; JTable sees the new editability the next time it asks
        // isCellEditable.
        if(dataEditable != editable){
            dataEditable = editable;
        }
    }


    /** Returns a flag indicating whether or not settings are editable */
    public boolean isEditable(){
        return dataEditable;
    }


    /** Returns a flag indicating whether or not the configuration has changed */
    public boolean hasChanges(){
        return hasChanges;
    }


    /** Returns the formatted html description for the value cell or the property entry */
    public String getDescriptionHtml(int rowIndex, int colIndex){        
        String htmlText = "";

        // An out-of-range row gives an empty string rather than an exception.
        if(rowIndex >= 0 && rowIndex < getRowCount()){
            if(colIndex == VALUE_COLUMN_INDEX){
                // The value cell's tooltip is just the raw value wrapped in code tags.
                htmlText = new StringBuilder("<html><code>").append(getValueAt(rowIndex, colIndex).toString()).append("</code></html>").toString();
            }
            else {
                // Returns the property description for the specified configurable property entry
                String fullKeyText = getValueAt(rowIndex, KEY_COLUMN_INDEX).toString();        
                
                htmlText = simConfig.getPropertyDescriptionHtml(fullKeyText);                                
                // The title shows only the parameter part of the key in bold brackets, so a
                // parameter named rate gives a title beginning with "<html><code><b>[ rate
                // ]</b></code><br>".
                String htmlTitle = new StringBuilder("<html><code><b>[ ").append(simConfig.getPropertyKeyText(fullKeyText)).append(" ]</b></code><br>").toString();    
                                
                if(Utils.isNullOrEmpty(htmlText)){
                    htmlText = new StringBuilder(htmlTitle).append("<i>No description available.<i>").toString();
                }
                else {
                    // Replacing the opening html tag puts the title inside the description's own
                    // html document instead of nesting a second document; every occurrence of that
                    // tag is replaced.
                    htmlText = htmlText.replace("<html>", htmlTitle);
                    
                }
            }
        }
        return htmlText;
    }


    /** Returns the filter group text from the column cells of the specified model row index */
    public String getRowFilterStemText(int rowIndex){
        List<String> tokensText = new ArrayList<String>();
        // Empty tokens are dropped by the helper, so a key "/a/b/c" and a key "a/b/c" both give
        // the stem "a/b".
        tokensText.addAll(getCellFilterTokensText(rowIndex, KEY_COLUMN_INDEX, "/"));

        String stemText = "";

        // A key with fewer than two non-empty segments has no stem and yields an empty string.
        if(tokensText.size() > 1){
            stemText = new StringBuilder(tokensText.get(0)).append("/").append(tokensText.get(1)).toString();
        }
        return stemText;
    }


    /** Returns the filter tokens text from the column cells of the specified model row index */
    public String[] getRowFilterTokensText(int rowIndex, boolean allowEmptyText){
        List<String> tokensText = new ArrayList<String>();

        // When allowed, an empty string is placed first, ahead of all key and value tokens.
        if(allowEmptyText){
            tokensText.add("");
        }

        // Key tokens come before value tokens; for key "g/i/p" and value "x/y" with allowEmptyText
        // true the result is "", "g", "i", "p", "x", "y".
        tokensText.addAll(getCellFilterTokensText(rowIndex, KEY_COLUMN_INDEX, "/"));
        tokensText.addAll(getCellFilterTokensText(rowIndex, VALUE_COLUMN_INDEX, "/"));

        return tokensText.toArray(new String[0]);
    }



    /**
     * regexSplitter is a regular expression passed to String.split, so characters with regex
     * meaning must be escaped by the caller.
     */
    private List<String> getCellFilterTokensText(int rowIndex, int colIndex, String regexSplitter){
        List<String> tokensText = new ArrayList<String>();

        // Out-of-range rows or columns return an empty list instead of throwing.
        if(rowIndex < 0 || rowIndex >= getRowCount() || colIndex < 0|| colIndex >= getColumnCount()){
            return tokensText;            
        }

        String cellText = getValueAt(rowIndex, colIndex).toString();

        if(!Utils.isNullOrEmpty(regexSplitter)){
            for(String subText : cellText.split(regexSplitter)){
                // Skips the empty pieces split produces for leading or doubled separators.
                if(!Utils.isNullOrEmpty(subText)){
                    tokensText.add(subText);
                }
            }
        }
        else{
            // With no splitter the whole cell text is one token.
            tokensText.add(cellText);
        }
        return tokensText;
    }


    /**
     * Replaces every literal occurrence of targetText, since String.replace does not use regex.
     * rowIndices are model indices into keyEntries. A row whose value is null or unchanged, or any
     * row while editing is off, counts as skipped. The last report line gives the totals, for
     * example 5 rows with 2 changed gives "Parameters Specified=5 Skipped=3 Changed=2".
     */
    public List<String> replaceValueText(Iterable<Integer> rowIndices, String targetText, String replacementText){

        List<String> replacementReport = new ArrayList<String>();

        String oldText, newText;
        Object valObj;
        int rowIndex;

        int totalCount = 0;
        int changedCount = 0;
        int skippedCount = 0;

        // Each index is read through getValueAt, so an index outside keyEntries throws and stops
        // the loop before the final event and report line.
        for(int rowIndices_ : rowIndices){
            rowIndex = rowIndices_;

            valObj = getValueAt(rowIndex, VALUE_COLUMN_INDEX);

            if(valObj != null){
                oldText =  valObj.toString();
                newText = oldText.replace(targetText, replacementText);

                // Per-row events are suppressed here; a single whole-table event after the loop
                // covers every row.
                setValueAt(newText, rowIndex, VALUE_COLUMN_INDEX, false);

                // When editing is off, setValueAt stores nothing, so the computed text was never
                // applied and the row is counted as skipped.
                if(!dataEditable || newText.equals(oldText)){
                    skippedCount++;
                }
                else{
                    changedCount++;
                    // Each change line names the full key, followed by the old and new text in
                    // quotes.
                    replacementReport.add(String.format("%1$s value changed from \"%2$s\" to \"%3$s\"", keyEntries.get(rowIndex), oldText, newText));
                }
            }
            else{
                skippedCount++;
            }
            totalCount++;
        }

        // Fired even when nothing changed, so views always refresh once per call.
        fireTableDataChanged();

        replacementReport.add(String.format("Parameters Specified=%1$s Skipped=%2$s Changed=%3$s", totalCount, skippedCount, changedCount));
        return replacementReport;
    }



}
