/*
 * Presents a SimulationConfiguration as a two-column Swing table of keys and values, and also
 * passes every ISimulatorConfiguration call through to it. keyEntries caches the key list from
 * simConfig. Each operation that can add, remove or rename keys refills that cache from getAllKeys
 * and then calls fireTableDataChanged, so row indices keep matching keys. hasChanges tracks
 * unsaved edits: loads and XML writes clear it, while structural edits and real value changes set
 * it. Table edits pass from setValueAt to setProperty, and only the value column can be edited,
 * and only while dataEditable is true.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

public class SimulatorConfigurationTableModel extends
		AbstractTableModel implements ISimulatorConfiguration {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Backing store for all configuration data; the table keeps nothing but a copy of its key
	 * list.
	 */
	protected SimulationConfiguration simConfig;
	
	/**
	 * Gates isCellEditable; every load, import, reset and add or remove of group data turns it
	 * back on.
	 */
	private boolean dataEditable;
	
	private static final int NUMBER_OF_COLUMNS=2; 
	private static final int KEY_COLUMN_INDEX=0;
	private static final int VALUE_COLUMN_INDEX=1;
	
	public String[] columnNames = {"ID Key", "Value"};
	public Class<?>[] columnClasses = {String.class, String.class};
	
	/**
	 * Row cache in getAllKeys order, so row i shows keyEntries.get(i); without a refill after key
	 * changes, rows would point at stale or out-of-range keys.
	 */
	private List<String> keyEntries;
	
	/**
	 * Once set, only a load or an XML write clears it; edits that restore an old value do not.
	 */
	private boolean hasChanges; 

	public SimulatorConfigurationTableModel() {
		simConfig=new SimulationConfiguration();
		keyEntries=new ArrayList<String>();
		dataEditable=true;
		hasChanges=false;
	}

	@Override
	public void loadConfiguration(String startupsFullName) {
		// A load starts from a clean state: editable, with no pending changes.
		simConfig.loadConfiguration(startupsFullName);
		// The cache is refilled before the event fires so the listening table reads the new row
		// count.
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		dataEditable=true;
		hasChanges=false;
		fireTableDataChanged();
	}

	@Override
	public void loadConfiguration(String startupsFullName, boolean loadForCalibration) {
		simConfig.loadConfiguration(startupsFullName, loadForCalibration);
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		dataEditable=true;
		hasChanges=false;
		fireTableDataChanged();
	}

	@Override
	public void loadConfigurationFromXml(String xmlConfigFullName) {
		simConfig.loadConfigurationFromXml(xmlConfigFullName);
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		dataEditable=true;
		hasChanges=false;
		fireTableDataChanged();
	}

	@Override
	public void writeConfigurationToXml(String xmlConfigFullName) {
		simConfig.writeConfigurationToXml(xmlConfigFullName);
		// Only the XML write clears hasChanges; the CSV write below leaves it as it is.
		hasChanges=false;
	}

	@Override
	public void writeConfigurationToCsv(String csvConfigFullName) {
		simConfig.writeConfigurationToCsv(csvConfigFullName);
	}

	/**
	 * Imports keyed property values from another configuration
	 * 
	 * @param fullKeyTexts List of fully keyed names or key tokens
	 * @param srcConfig Source configuration to be used for importing value(s) 
	 * @return Report of the import
	 */
	@Override
	public List<String> importProperties(List<String> fullKeyTexts, ISimulatorConfiguration srcConfig) {
		List<String> importReport=simConfig.importProperties(fullKeyTexts, srcConfig);
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		dataEditable=true;
		// Marked as changed whatever the report says, even if no value was imported.
		hasChanges=true;
		fireTableDataChanged();
		return importReport;
	}

	@Override
	public void resetToDefaultConfiguration() {
		simConfig.resetToDefaultConfiguration();
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		dataEditable=true;
		hasChanges=true;
		fireTableDataChanged();
	}

	/**
	 * Get specific property info ID key (lookup key)
	 * 
	 * @param rootText The ID text, e.g.,
	 * "scenario"
	 * @param fileSourceText The ID instance text, e.g., "V125_2013"
	 *                       
	 * @return The property lookup key text, e.g.,
	 * "scenario.V125_2013"
	 */
	@Override
	public String getKeyText(String rootText, String fileSourceText) {
		return simConfig.getKeyText(rootText, fileSourceText);
	}

	/**
	 * Get specific property info ID key (lookup key)
	 * 
	 * @param rootText The ID text, e.g.,
	 * "scenario"
	 * @param fileSourceText The ID instance text, e.g., "V125_2013"
	 * @param propertyKeyText The property ID text, e.g., "description"
	 *                       
	 * @return The property lookup key text, e.g.,
	 * "scenario.V125_2013.description"
	 */
	@Override
	public String getKeyText(String rootText, String fileSourceText, String propertyKeyText) {
		return simConfig.getKeyText(rootText, fileSourceText, propertyKeyText);
	}

	@Override
	public Properties getProperties(String keyText) {
		return simConfig.getProperties(keyText);
	}

	@Override
	public List<String> getSubKeys(String rootKeyText) {
		return simConfig.getSubKeys(rootKeyText);
	}

	@Override
	public boolean renameSubKey(String groupKeyText, String oldSubKeyText, String newSubKeyText) {
		boolean renamed=simConfig.renameSubKey(groupKeyText, oldSubKeyText, newSubKeyText);
		// Rows are refreshed and the change flag set only when the backing configuration reports a
		// rename.
		if (renamed) {
			hasChanges=true;
			keyEntries.clear();
			keyEntries.addAll(simConfig.getAllKeys());
			fireTableDataChanged();
		}
		return renamed;
	}
	
	@Override
	public String getProperty(String keyText) {
		return simConfig.getProperty(keyText);
	}


	@Override
	public void setProperty(String keyText, String valText) {
		// Reading the value before and after the write means hasChanges is set only when the
		// stored text really differs: old "5" and new "5" leaves it false, old "5" and new "6"
		// sets it, and null to any value counts as a change.
		String oldText=getProperty(keyText);
		simConfig.setProperty(keyText, valText);
		String newText=getProperty(keyText);
		
		if ((oldText == null) && (newText != null)) {
			hasChanges=true;
		} else {
			// Once hasChanges is true, no further comparison is made.
			if (!hasChanges) {
				hasChanges=!(oldText.equals(newText));
			}
		}
	}

	/**
	 * Applies various property value overrides  
	 * 
	 * @param kvPropertyOverrides Property value overrides in format
	 *      propertyKey1=propertyValue1
	 *      propertyKey2=propertyValue2
	 */
	@Override
	public void applyOverrides (String[] kvPropertyOverrides) {
		simConfig.applyOverrides(kvPropertyOverrides);
	}

	@Override
	public List<String> getAllKeys() {
		return simConfig.getAllKeys();
	}

	@Override
	public void addGroupData(GroupKey groupKey, 
			String subKeyText, String... options) {
		simConfig.addGroupData(groupKey, subKeyText, options);
		
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		
		hasChanges=true;
		fireTableDataChanged();
	}

	@Override
	public void copyGroupData(GroupKey groupKey, 
			String sourceSubKeyText, String targetSubKeyText, String... options) {
		simConfig.copyGroupData(groupKey, sourceSubKeyText, targetSubKeyText, options);
		
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		
		hasChanges=true;
		fireTableDataChanged();
	}

	@Override
	public void removeGroupData(GroupKey groupKey, String subKeyText) {
		simConfig.removeGroupData(groupKey, subKeyText);
		
		keyEntries.clear();
		keyEntries.addAll(simConfig.getAllKeys());
		
		hasChanges=true;
		fireTableDataChanged();
	}

	@Override
	public List<String> removeUnusedProperties() {
		// Returns an empty list, with no event, when simConfig is null.
		List<String> allPropsRemoved=new ArrayList<String>();
		if (simConfig != null) {
			allPropsRemoved.addAll(simConfig.removeUnusedProperties());

			keyEntries.clear();
			keyEntries.addAll(simConfig.getAllKeys());
			
			hasChanges=true;
			fireTableDataChanged();
		}
		return allPropsRemoved;
	}

	@Override
	@Deprecated
	public List<String> updatePropertyValues(String filterStemText, 
			File sourceFile) {
		List<String> allPropsImported=new ArrayList<String>();
		if (simConfig != null) {
			// Only values are re-read by the table here; keyEntries is not refilled.
			allPropsImported.addAll(simConfig.updatePropertyValues(filterStemText, sourceFile));

			hasChanges=true;
			fireTableDataChanged();
		}
		return allPropsImported;
	}
	
	@Override
	public File initializeInputDataLocation() {
		return simConfig.initializeInputDataLocation();
	}

	@Override
	public int getColumnCount() {
		return NUMBER_OF_COLUMNS;
	}

	@Override
	public int getRowCount() {
		return keyEntries.size();
	}
	
	@Override
	public String getColumnName(int colIndex) {
		return columnNames[colIndex];
	}

	@Override
	public Class<?> getColumnClass(int colIndex) {
		return columnClasses[colIndex];
	}
	
	@Override
	public boolean isCellEditable(int rowIndex, int colIndex) { 
		// The row is not considered, so the key column is never editable and any row's value
		// column is editable while dataEditable holds.
		if (dataEditable  && colIndex==VALUE_COLUMN_INDEX) {
			return true;
		} else {
			return false;
		} 
	}
	
	@Override
	public void setValueAt(Object aValue, int rowIndex, int colIndex){
		setValueAt(aValue, rowIndex, colIndex, true);
		 
	}

	/**
	 * With notifyOnUpdate false, bulk callers such as replaceValueText fire one table event at the
	 * end instead of one per cell. Cells that are not editable are ignored without notice.
	 */
	private void setValueAt(Object aValue, int rowIndex, int colIndex, 
			boolean notifyOnUpdate){
		if (isCellEditable(rowIndex, colIndex)) {
			String keyText=keyEntries.get(rowIndex);
			
			String valText = aValue.toString();
			
			setProperty(keyText, valText);
			
			if (notifyOnUpdate) {
				fireTableCellUpdated(rowIndex, colIndex);
			}
		}
	}

	@Override
	public Object getValueAt(int rowIndex, int colIndex) {
		Object obj=null;
		// The property is looked up for every column, even when only the key is returned.
		String keyText=keyEntries.get(rowIndex);
		String valText = getProperty(keyText);
		
		if (colIndex==KEY_COLUMN_INDEX) {
			obj=keyText;
		} else if (colIndex==VALUE_COLUMN_INDEX) {
			obj=valText;
		} else {
			obj=null;
		}
		return obj;
	}
	
	public boolean isValueColumn(int colIndex) {
		if (colIndex == VALUE_COLUMN_INDEX) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setEditable(boolean editable) {
		if (dataEditable != editable) {
			dataEditable = editable;
		}
	}
	
	public boolean isEditable() {
		return dataEditable;
	}

	public boolean hasChanges() {
		return hasChanges;
	}

	/**
	 * Returns "" for a row out of range. The value column gives the value wrapped in html tags.
	 * Any other column gives the property description, with its leading "<html>" replaced by a
	 * title that starts with its own "<html>", so the result opens with one tag followed by the
	 * bold key text.
	 */
	public String getDescriptionHtml(int rowIndex, int colIndex) {
		String htmlText="";
		
		if (rowIndex >= 0 && rowIndex < getRowCount()) {
			if (colIndex==VALUE_COLUMN_INDEX) {
				htmlText="<html>" + getValueAt(rowIndex, colIndex).toString() + "</html>";
			} else {
				String fullKeyText=getValueAt(rowIndex, KEY_COLUMN_INDEX).toString();
				htmlText=simConfig.getPropertyDescriptionHtml(fullKeyText);
				
				String htmlTitle = "<html><b>[ " + simConfig.getPropertyKeyText(fullKeyText) + " ]</b><br>";
				if (Utils.isNullOrEmpty(htmlText)) {
					htmlText=htmlTitle + "<i>No description available.<i>";					
				} else {
					htmlText=htmlText.replace("<html>", htmlTitle);
				}
			}
		}
		
		return htmlText;
	}

/**
 * Returns ROW FILTER STEM TEXT (the first two key tokens joined by "/")
 * <br>SUGGESTED USE <b>RowFilter.regexFilter(...)</b> from the RowFilter class...
 * <br><br> Row Filter regexFilter method displays rows 
 * that match <u>an expression</u> in the specified table model indices. */	
	public String getRowFilterStemText(int rowIndex) {
		// Splits the key cell on the regex "/" with empty pieces dropped: "a/b/c" gives "a/b",
		// "a//b" gives "a/b", and a key with fewer than two pieces gives "".
		List<String> tokensText=new ArrayList<String>();
		tokensText.addAll(getCellFilterTokensText(rowIndex, KEY_COLUMN_INDEX, "/"));
		
		String stemText="";
		if (tokensText.size() > 1) {
			stemText=tokensText.get(0) + "/" + tokensText.get(1);
		}
		
		return stemText;
	}

	/**
	 * Returns ROW FILTER TOKENS TEXT
	 *  
	 * <br><br> SUGGESTED USE <b>RowFilter.orFilter(...)</b> 
	 * from the RowFilter class...
	 * <br> Row filter orFilter method displays rows
	 * that match <u>at least one</u> of the specified filters (RowFilters). */	
	public String[] getRowFilterTokensText(int rowIndex, boolean allowEmptyText) {
		// Gives the key pieces, then the value pieces, with an optional leading "" first: key
		// "a/b", value "x", allowEmptyText true gives ["", "a", "b", "x"].
		List<String> tokensText=new ArrayList<String>();
		
		if (allowEmptyText) {
			tokensText.add("");
		}
		
		tokensText.addAll(getCellFilterTokensText(rowIndex, KEY_COLUMN_INDEX, "/"));
		
		tokensText.addAll(getCellFilterTokensText(rowIndex, VALUE_COLUMN_INDEX, "/"));
		
		return tokensText.toArray(new String[0]);
	}

	/**
	 * regexSplitter is used as a regular expression. A null or empty splitter keeps the whole cell
	 * text as one token, and an index out of range gives an empty list.
	 */
	private List<String> getCellFilterTokensText(int rowIndex, int colIndex, 
			 String regexSplitter) {
		List<String> tokensText=new ArrayList<String>();
		
		if (rowIndex >= 0 && rowIndex < getRowCount() 
				&& colIndex >= 0 && colIndex < getColumnCount()) {
			
			String cellText = getValueAt(rowIndex, colIndex).toString();
			
			if (!Utils.isNullOrEmpty(regexSplitter)) {
				String[] subTokensText = cellText.split(regexSplitter);
				for (String subText : subTokensText) {
					if (!Utils.isNullOrEmpty(subText)) {
						tokensText.add(subText);	
					}
				}
			} else {
				tokensText.add(cellText);
			}
		}
		
		return tokensText;
	}

	/**
	 * Uses String.replace, so every literal occurrence is replaced: "a-b-a" with "a" to "c"
	 * becomes "c-b-c". Each visited row is counted as either skipped or changed, and the summary
	 * line comes after the per-row lines.
	 */
	public List<String> replaceValueText(Iterable<Integer>
			rowIndices, String targetText, String replacementText) {
		List<String> replacementReport=new ArrayList<String>();
		
		int totalCount=0;
		int changedCount=0;
		int skippedCount=0;
		
		for (int rowIndex : rowIndices) {
			Object valObj = getValueAt(rowIndex, VALUE_COLUMN_INDEX);
			if (valObj != null) {
				String oldText=valObj.toString();
				String newText=oldText.replace(targetText, replacementText);

				// Written without a per-cell event; one fireTableDataChanged follows the loop.
				setValueAt(newText, rowIndex, VALUE_COLUMN_INDEX, false);

				// The editability check can follow the write because isCellEditable does not
				// depend on the row. A row that was not editable was left untouched by setValueAt,
				// so it counts as skipped.
				if (newText.equals(oldText) || !isCellEditable(rowIndex, VALUE_COLUMN_INDEX)) {
					skippedCount++;
				} else {
					changedCount++;
					replacementReport.add(String.format("%1$s value changed from \"%2$s\" "
							+ "to \"%3$s\"", 
							keyEntries.get(rowIndex), oldText, newText));
				}
			} else {
				skippedCount++;
			}
			
			totalCount++;
		}
		
		fireTableDataChanged();
		
		replacementReport.add(String.format("Parameters Specified=%1$s "
				+ "Skipped=%2$s Changed=%3$s", 
				totalCount, skippedCount, changedCount));
		
		
		return replacementReport;
	}


}
