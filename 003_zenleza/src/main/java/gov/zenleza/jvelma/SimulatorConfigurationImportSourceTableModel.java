package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmasimulator.SimulationConfiguration;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.table.AbstractTableModel;

/**
 * This table model wraps a configuration to import from. It implements ISimulatorConfiguration by
 * delegating to that source and keeps a per-key selection plus how each key compares with a target
 * configuration.
 */
public class SimulatorConfigurationImportSourceTableModel extends AbstractTableModel implements ISimulatorConfiguration {
    private static final long serialVersionUID = 1L;
    
    protected SimulationConfiguration importSourceSimConfig;
    protected ISimulatorConfiguration importTargetSimConfig;
    
	//*** Define columns
	public static final int NUMBER_OF_COLUMNS = 4;
	public static final int SELECTOR_COLUMN_INDEX = 0;	// column with "checkbox" for marking as import selection
	public static final int INFO_COLUMN_INDEX = 1;		// column with info to advise user which are overwrites vs. additions
	public static final int KEY_COLUMN_INDEX = 2;		// column with identifying (full) key text values
	public static final int VALUE_COLUMN_INDEX = 3;		// column with property value text values
	// Constants for "INFO_STATE" values for each visible row of the column info table
	public static enum InfoState { 
		COMMON_EQUAL(" ", "Exists in both import source and target configurations with same value."),
		COMMON_DIFFER("!", "Exists in both import source and target configurations with different values.<br>" + 
							"Import will overwrite current target value."),
		UNIQUE_SOURCE("*", "Exists only in import source.<br>" + 
							"Import will add source value into target configuration."),
		UNIQUE_TARGET("-", "Exists only in target."),
		UNKNOWN("?", "No information available.");
		
		private String displayText;
		private String descriptionText;
		InfoState(String displayText, String descriptionText) {
			this.displayText = displayText;
			this.descriptionText = descriptionText;
		}
		public String getDisplayText() {return displayText;}
		public String getDescriptionText() {return descriptionText;}
	};
    
	/**
	 * Array positions must match the column index constants above, in both this array and
	 * columnClasses.
	 */
	public String[] columnNames = {"IMPORT", " ", "ID Key", "Value"};	
	public Class<?>[] columnClasses = {Boolean.class, InfoState.class, String.class, String.class};	
    
    // Model implementation properties
    private List<KeyAndSelectorState> keyEntries;
    /**
     * Set by edits and group operations; cleared by loads, resets and writeConfigurationToXml.
     */
    private boolean hasChanges;
    

	/**
	 * The internal inner class KeyAndSelectorState defines an entry for the table consisting
	 * of a properties parameter key and a boolean checkbox value whether selected as input
	 * to the import action.
	 */
	private class KeyAndSelectorState {
		
		private String keyText = "";
		private InfoState info = InfoState.UNKNOWN;
		private Boolean isSelected = Boolean.FALSE;
		
		public KeyAndSelectorState(String keyText, Boolean isSelected, InfoState infoText) {
			this.keyText = keyText;
			this.info = infoText;
			this.isSelected = isSelected;
		}
		
		public String getKeyText() {return keyText;}
		public InfoState getInfo() {return info;}
		public Boolean isSelected() {return isSelected;}
		public void toggleSelected() {
			isSelected = isSelected ? Boolean.FALSE : Boolean.TRUE;
		}
	}
	
	//*** PUBLIC METHODS ***
	
	/**
	 * Instantiates a new SimulatorConfigurationImportSourceTableModel.
	 */
	public SimulatorConfigurationImportSourceTableModel() {
		importSourceSimConfig = new SimulationConfiguration();
		// With no target, every key is UNKNOWN until setTargetSimulatiorConfiguration is called
		// and the entries are rebuilt, for example by a load.
		importTargetSimConfig = null;
		keyEntries = new ArrayList<KeyAndSelectorState>();
		hasChanges = false;
    }
    
    /**
     * Initialize key entries with the given list of full key texts, marking each entry from
     * the given list of keys as "not selected" and with an information state to decide
     * whether given entry overwrites or adds to the current simulator configuration.
     * 
     * @param fullKeyTexts the full key texts for all properties from the import source
     * simulator configuration to be considered for import.
     */
    protected void initializeKeyEntries(List<String> fullKeyTexts) {
		// Rebuilding drops every prior selection, and each entry restarts unselected. A null list
		// leaves the table empty.
		keyEntries.clear();
		if (fullKeyTexts != null) {
			for (String keyText : fullKeyTexts) {
				// The info state is fixed when the entry is made. A later change of target shows
				// only after the entries are rebuilt.
				InfoState info = determineInfoState(keyText);
				keyEntries.add(new KeyAndSelectorState(keyText, Boolean.FALSE, info));
			}
		}
    }
    
    /**
     * Determine information state of import between the current target simulator
     * configuration and the current import source simulator configuration, with
     * regards to the property associated with the given full key text.
     *
     * @param fullKeyText the full key text.
     * @return the information state 
     */
    protected InfoState determineInfoState(String fullKeyText) {
    	InfoState info = InfoState.UNKNOWN;
    	if ((importTargetSimConfig != null) && (importSourceSimConfig != null)) {
    		String tgtValueText = importTargetSimConfig.getProperty(fullKeyText);
    		String srcValueText = importSourceSimConfig.getProperty(fullKeyText);
    		// The source is checked first, so a key missing from both configurations is reported
    		// as UNIQUE_TARGET. Without both configurations, every key stays UNKNOWN.
    		if (srcValueText == null) {
    			info = InfoState.UNIQUE_TARGET;
    		} else if (tgtValueText == null) {
    			info = InfoState.UNIQUE_SOURCE;
    		} else {
    			// Values compare as exact text, so "1.0" against "1" is COMMON_DIFFER.
    			info = (tgtValueText.equals(srcValueText)) ? InfoState.COMMON_EQUAL : InfoState.COMMON_DIFFER;
    		}
    	}
    	return info;
    }
    
    /**
     * Make a table row entry corresponding to the given the full key text 
     * and given selector checkbox value as a list of values,
     * that is, the first element in row entry list corresponds to the key text,
     * the second element corresponds to selector checkbox value.
     *
     * @param keyText the key text for this table row entry.
     * @param isSelected the Boolean selected state value for this row entry (checked if included in import).
     * @return the table row entry as an ordered list of column values
     */
    protected List<Object> makeKeyRow(String keyText, Boolean isSelected) {
    	// The list holds the key first and the selection second, which is not the table's column
    	// order.
    	List<Object> keyRow = new ArrayList<Object>();
    	keyRow.add(keyText);
    	keyRow.add(isSelected);
    	return keyRow;
    }

	// Methods from ISimulatorConfiguration
	//*** Instance management operations ***
	public void loadConfiguration(String startupsFullName) {
		importSourceSimConfig.loadConfiguration(startupsFullName); 
		// Entries are rebuilt after each load so the rows match the loaded source. The load itself
		// does not count as a change.
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = false;
		fireTableDataChanged();
	}
	public void loadConfiguration(String startupsFullName, boolean loadForCalibration) {
		importSourceSimConfig.loadConfiguration(startupsFullName, loadForCalibration); 
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = false;
		fireTableDataChanged();
	}
	public void loadConfigurationFromXml(String xmlConfigFullName) {
		importSourceSimConfig.loadConfigurationFromXml(xmlConfigFullName); 
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = false;
		fireTableDataChanged();
	}
	public void writeConfigurationToXml(String xmlConfigFullName) {
		// No action, but reset change flag to false
		hasChanges = false;
	} 
	public void writeConfigurationToCsv(String csvConfigFullName) {/* no action */} 

	//*** Special Import property operations ***
	public List<String> importProperties(List<String> fullKeyTexts, ISimulatorConfiguration srcConfig) {
		List<String> importReport = new ArrayList<String>();
		// No import happens here: the report holds one line and neither configuration changes.
		importReport.add("NOT IMPLEMENTED: No action performed.");
		return importReport;
	}
	
	//*** Configuration property management operations --- delegate to internal Configuration
	public void resetToDefaultConfiguration() {
		// There is no default to reset to; key entries are rebuilt from the import source
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = false;
		fireTableDataChanged();
	}
	public String getKeyText(String rootText, String fileSourceText) {
		return importSourceSimConfig.getKeyText(rootText, fileSourceText);
	}
	public String getKeyText(String rootText, String fileSourceText, String propertyKeyText) {	
		return importSourceSimConfig.getKeyText(rootText, fileSourceText, propertyKeyText);
	}
	public Properties getProperties(String keyText) {
		return importSourceSimConfig.getProperties(keyText);
	}	
	public List<String> getSubKeys(String rootKeyText) {
		return importSourceSimConfig.getSubKeys(rootKeyText);
	}
	public boolean renameSubKey(String groupKeyText, String oldSubKeyText, String newSubKeyText) {
		boolean renamed = importSourceSimConfig.renameSubKey(groupKeyText, oldSubKeyText, newSubKeyText);
		if (renamed) {
			hasChanges = true;
			initializeKeyEntries(importSourceSimConfig.getAllKeys());
			fireTableDataChanged();		
		}
		return renamed;
	}
	public String getProperty(String keyText) {
		return importSourceSimConfig.getProperty(keyText);
	}
	public void setProperty(String keyText, String valText) {
		String oldText = getProperty(keyText);
		importSourceSimConfig.setProperty(keyText, valText);
		String newText = getProperty(keyText);
		
		// Once hasChanges is true it stays true. Otherwise it turns true when the stored text
		// differs from the text before the call.
		if (oldText == null && newText != null) {
			hasChanges = true;
		} else if (!hasChanges) {
			hasChanges = !oldText.equals(newText);
		}
	}
	public void applyOverrides(String[] kvPropertyOverrides) {
		importSourceSimConfig.applyOverrides(kvPropertyOverrides);
	}
	public List<String> getAllKeys() {return importSourceSimConfig.getAllKeys();}
	public void addGroupData(GroupKey groupKey, String subKeyText, String... options) {
		importSourceSimConfig.addGroupData(groupKey, subKeyText, options);
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = true;
		fireTableDataChanged();
	}
	public void copyGroupData(GroupKey groupKey, String sourceSubKeyText, 
			String targetSubKeyText, String... options) {
		importSourceSimConfig.copyGroupData(groupKey, sourceSubKeyText, targetSubKeyText, options);
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = true;
		fireTableDataChanged();
	}
	public void removeGroupData(GroupKey groupKey, String subKeyText) {
		importSourceSimConfig.removeGroupData(groupKey, subKeyText);
		initializeKeyEntries(importSourceSimConfig.getAllKeys());
		hasChanges = true;
		fireTableDataChanged();
	}
	public List<String> removeUnusedProperties() { 
		List<String> allPropsRemoved = new ArrayList<String>();
		if (importSourceSimConfig != null) {
			allPropsRemoved.addAll(importSourceSimConfig.removeUnusedProperties());
			initializeKeyEntries(importSourceSimConfig.getAllKeys());
			// The flag is set even when the returned list is empty.
			hasChanges = true;
			fireTableDataChanged();
		}
		return allPropsRemoved;
	}
	public List<String> updatePropertyValues(String filterStemText, File sourceFile) {
		List<String> allPropsImported = new ArrayList<String>();
		if (importSourceSimConfig != null) {
			// Key entries are not rebuilt here, so the refresh only redraws the existing rows with
			// their current values.
			allPropsImported.addAll(importSourceSimConfig.updatePropertyValues(filterStemText, sourceFile));
			hasChanges = true;
			fireTableDataChanged();
		}
		return allPropsImported;
	}
	
	public File initializeInputDataLocation() { return importSourceSimConfig.initializeInputDataLocation(); }  

    //*** AbstractTableModel interface implementation ***
    
    public int getColumnCount() {return NUMBER_OF_COLUMNS;}
    public int getRowCount() {return keyEntries.size();}
    
    /** Use column class definitions to inform the UI sub-system (e.g., the JTable)
     * what kinds of input elements are needed to display or input data into the table.
     * Note: Given strict definition of parameter keys as strictly strings, column
     * class definitions could have been replaced with just array of strings
     * and remove this attribute getColumnClass().
     */
	public String getColumnName(int colIndex) {return columnNames[colIndex];}
	public Class<?> getColumnClass(int colIndex) {return columnClasses[colIndex];}
	
	public boolean isCellEditable(int rowIndex, int colIndex) {
    	// Only the selector checkbox column is editable; the info, key and value cells are
    	// read-only in the table.
    	boolean isColumnOk = colIndex == 0;
    	return isColumnOk;
    }

    public void setValueAt(Object aValue, int rowIndex, int colIndex) {
    	if (isCellEditable(rowIndex, colIndex)) {
    		String keyText = keyEntries.get(rowIndex).getKeyText();
    		if (colIndex == 0) {
    			// The selector ignores aValue and flips the entry's flag, so each table edit
    			// toggles the selection once.
    			keyEntries.get(rowIndex).toggleSelected();
    		} else if (colIndex == 2) {
    			// No action from this cell.
    		} else if (colIndex == 3) {
    			String valText = aValue.toString();
    			setProperty(keyText, valText);	    				
    		}
            fireTableCellUpdated(rowIndex, colIndex);
    	}
    }
    
    public Object getValueAt(int rowIndex, int colIndex) {
    	Object obj = null;
    	if (colIndex == SELECTOR_COLUMN_INDEX) {
    		obj = keyEntries.get(rowIndex).isSelected();
    	} else if (colIndex == INFO_COLUMN_INDEX) {
    		obj = keyEntries.get(rowIndex).getInfo();
    	} else if (colIndex == KEY_COLUMN_INDEX) {
    		obj = keyEntries.get(rowIndex).getKeyText();
    	} else if (colIndex == VALUE_COLUMN_INDEX) {
    		// Value cells read through to the source configuration on each call instead of caching
    		// text.
    		obj = getProperty(keyEntries.get(rowIndex).getKeyText());
       	} else {
       		obj = null;
       	} 
    	return obj;
    }

	//*** Additional Public Methods ***
	
	public boolean isSelectorColumn(int colIndex) {
		if (colIndex == SELECTOR_COLUMN_INDEX) {return true;} else {return false;}
	}

	public boolean isValueColumn(int colIndex) {
		if (colIndex == VALUE_COLUMN_INDEX) {return true;} else {return false;}
	}
	
	public boolean hasChanges() {return hasChanges;}
	
	/**
	 * Gets the description html text for the given row and column.
	 *
	 * @param rowIndex the row index
	 * @param colIndex the column index
	 * @return the description text is html format
	 */
	public String getDescriptionHtml(int rowIndex, int colIndex) { 
		String htmlText = ""; 
		
		// A row index out of range returns an empty string.
		if ((rowIndex >=0) && (rowIndex < getRowCount())) {
			if (colIndex == VALUE_COLUMN_INDEX) {
				htmlText = "<html>" + 
						getValueAt(rowIndex, colIndex).toString() + "</html>";     			        			
			} else if (colIndex == INFO_COLUMN_INDEX) {
				htmlText = "<html>" + 
						keyEntries.get(rowIndex).getInfo().getDescriptionText() + "</html>";     	
			} else { // defaults to use the data source description text
				String fullKeyText = getValueAt(rowIndex, KEY_COLUMN_INDEX).toString();
				htmlText = importSourceSimConfig.getPropertyDescriptionHtml(fullKeyText);	
				String htmlTitle = "<html><b>[ " + importSourceSimConfig.getPropertyKeyText(fullKeyText) + " ]</b><br>";
				if (Utils.isNullOrEmpty(htmlText)) {
					htmlText = htmlTitle + "<i>No description available.<i>";
				} else {
					// The source description's opening <html> tag is replaced by a title that
					// reopens <html> and shows the property key in bold brackets.
					htmlText = htmlText.replace("<html>", htmlTitle);		
				}
	
			} 
		}
		
		return htmlText;
	}
	
	/**
	 * Gets the row filter stem text. In this case, the stem text
	 * is the group key text and the item identification text
	 * parsed from the row full key text.
	 *
	 * @param rowIndex the row index
	 * @return the row filter stem text
	 */
	public String getRowFilterStemText(int rowIndex) {
		List<String> tokensText = new ArrayList<String>();
		
		tokensText.addAll(getCellFilterTokensText(rowIndex, KEY_COLUMN_INDEX, "/"));
		String stemText = "";
		// The stem is the first two key tokens, so "a/b/c" gives "a/b". A key with fewer than two
		// tokens gives an empty stem.
		if (tokensText.size() > 1) {
			stemText = tokensText.get(0) + "/" + tokensText.get(1); 
		} 
		
		return stemText;
	}
	
	/**
	 * Gets the row filter tokens text. In this case, the tokens text
	 * are the tokens parsed from the row full key text and from the
	 * row value text.
	 * As utility, also allows first token to be populated with an
	 * empty string to allow "find next" functionality to search
	 * from start of string.
	 *
	 * @param rowIndex the row index.
	 * @param allowEmptyText the allow empty text flag.
	 * @return the row filter tokens text
	 */
	public String[] getRowFilterTokensText(int rowIndex, boolean allowEmptyText) {
		List<String> tokensText = new ArrayList<String>();
		
		if (allowEmptyText) {
			// The leading empty token lets find-next match from the start of the text.
			tokensText.add("");
		}
		tokensText.addAll(getCellFilterTokensText(rowIndex, KEY_COLUMN_INDEX, "/"));
		tokensText.addAll(getCellFilterTokensText(rowIndex, VALUE_COLUMN_INDEX, "/"));
		
		return tokensText.toArray(new String[0]);
	}

	/**
	 * Gets the filter tokens text from the splitting (via regex) cell text from
	 * the given column index into constituent tokens for filter search text.
	 *
	 * @param rowIndex the row index
	 * @param colIndex the column index
	 * @param regexSplitter the regex splitter of string
	 * @return the cell filter tokens text
	 */
	private List<String> getCellFilterTokensText(int rowIndex, int colIndex, String regexSplitter) {
		List<String> tokensText = new ArrayList<String>();
		
		if ((rowIndex >= 0) && (rowIndex < getRowCount()) &&
			(colIndex >= 0) && (colIndex < getColumnCount())) {
			String cellText = getValueAt(rowIndex, colIndex).toString();
			if (!Utils.isNullOrEmpty(regexSplitter)) {
				// The splitter is a regular expression, and empty pieces are dropped, so "/a//b"
				// yields "a" and "b".
				for (String subText : cellText.split(regexSplitter)) {
					if (!Utils.isNullOrEmpty(subText)) {
						tokensText.add(subText);
					}
				}
			} else { // default to add entire string as single element
				tokensText.add(cellText);
			}
		}

		return tokensText;
	}

	/**
	 * Sets the target simulator configuration for 
	 * determining add vs. overwrite information for the table.
	 *
	 * @param importTargetSimConfig the new target simulator configuration
	 */
	public void setTargetSimulatiorConfiguration(ISimulatorConfiguration importTargetSimConfig) {
		// Existing rows keep their old info states here; they change only when the key entries are
		// rebuilt.
		this.importTargetSimConfig = importTargetSimConfig;
	}

	/**
	 * Gets the selected full key texts.
	 *
	 * @return the selected full key texts
	 */
	public List<String> getSelectedFullKeyTexts() {
		List<String> fullKeyTexts = new ArrayList<String>();
		
		// Selected keys are returned in row order.
		for (KeyAndSelectorState keyEntry : keyEntries) {
			if (keyEntry.isSelected()) {
				fullKeyTexts.add(keyEntry.getKeyText());
			}
		}
		
		return fullKeyTexts;
	}

}
