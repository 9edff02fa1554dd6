package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The Class SelectableGroupItemsTableModel serves as the underlying data model 
 * for JTable SelectableGroupItemsTable -- manages selection of the items of a
 * configuration group.
 */
class SelectableGroupItemsTableModel extends AbstractTableModel {
	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;
	
	/** The selector column index. */
	public static int SELECTOR_COLUMN_INDEX = 0;
	
	/** The item name column index. */
	public static int ITEM_NAME_COLUMN_INDEX = 1; 
	
	/** The options start column index. */
	public static int OPTIONS_START_COLUMN_INDEX = 2; 

	/** The rows of columns. */
	private List<Map<Integer, Object>> rowsOfColumns;
	
	/** The column names. */
	private Map<Integer, String> columnNames;
	
	/** The column keys. */
	private Map<Integer, String> columnKeys;
	
	/** The fixed width. */
	private Map<Integer, Integer> fixedWidth;
	
	/** The align center. */
	private Map<Integer, Boolean> alignCenter;

    /** The number of columns. */
    private int numberOfColumns; 	// Number of columns dependent on group key of data shown by the model.
    
    /**
     * Instantiates a new selectable group items table model.
     *
     * @param simConfig the simulator configuration from which to populate the given Group of data into the data model.
     * @param groupKey the group key for which to add all data items from the given IsimulatorConfiguration.
     */
    public SelectableGroupItemsTableModel(ISimulatorConfiguration simConfig, ISimulatorConfiguration.GroupKey groupKey) {
		rowsOfColumns = new ArrayList<Map<Integer, Object>>();
		columnNames = new HashMap<Integer, String>();
		columnKeys = new HashMap<Integer, String>();
		fixedWidth = new HashMap<Integer, Integer>();
		alignCenter = new HashMap<Integer, Boolean>();
    	
        // Initialize the columns specific to the given group key.
		// Note, a "selector" column common to all groups also tracks which "items" are selected.
		columnNames.put(SELECTOR_COLUMN_INDEX, "SELECT");
		// The selector width is fixed at 60 so the checkbox column does not stretch; see
		// getFixedWidth.
		fixedWidth.put(SELECTOR_COLUMN_INDEX, 60);
		columnNames.put(ITEM_NAME_COLUMN_INDEX, groupKey.getTitleText() + " Item");
		// Each branch adds option columns from OPTIONS_START_COLUMN_INDEX upward. Every option
		// column gets a property key so the row loop can fill it; width and centering are optional
		// per column.
		if (groupKey == ISimulatorConfiguration.GroupKey.CELL_WRITER) {
			int iCol = OPTIONS_START_COLUMN_INDEX;
			columnNames.put(iCol, "cell X"); columnKeys.put(iCol, "cellX"); 
			fixedWidth.put(iCol, 60); alignCenter.put(iCol, true); iCol++;
			columnNames.put(iCol, "cell Y"); columnKeys.put(iCol, "cellY"); 
			fixedWidth.put(iCol, 60); alignCenter.put(iCol, true); iCol++;
			columnNames.put(iCol, "Active Jdays"); columnKeys.put(iCol, "initializeActiveJdays"); 
			fixedWidth.put(iCol, 120); alignCenter.put(iCol, true);
		} else if (groupKey == ISimulatorConfiguration.GroupKey.COVER ||
				 	groupKey == ISimulatorConfiguration.GroupKey.SOIL_PARAMETERS) {
			int iCol = OPTIONS_START_COLUMN_INDEX;
			columnNames.put(iCol, "Name"); columnKeys.put(iCol, "uniqueName"); iCol++;
			columnNames.put(iCol, "Id"); columnKeys.put(iCol, "uniqueId"); 
			fixedWidth.put(iCol, 60); alignCenter.put(iCol, true);
		} else if (groupKey == ISimulatorConfiguration.GroupKey.DISTURBANCE_MODEL) {
			int iCol = OPTIONS_START_COLUMN_INDEX; 
			columnNames.put(iCol, "Type"); columnKeys.put(iCol, "modelClass"); iCol++;
			columnNames.put(iCol, "Active Loops"); columnKeys.put(iCol, "initializeActiveLoops"); 
			fixedWidth.put(iCol, 120); alignCenter.put(iCol, true); iCol++;
			columnNames.put(iCol, "Active Years"); columnKeys.put(iCol, "initializeActiveYears"); 
			fixedWidth.put(iCol, 120); alignCenter.put(iCol, true); iCol++;
			columnNames.put(iCol, "Active Jdays"); columnKeys.put(iCol, "initializeActiveJdays"); 
			fixedWidth.put(iCol, 120); alignCenter.put(iCol, true); 
		} else if (groupKey == ISimulatorConfiguration.GroupKey.SPATIAL_WRITER) {
			int iCol = OPTIONS_START_COLUMN_INDEX; 
			columnNames.put(iCol, "Data Source and Layer"); columnKeys.put(iCol, "initializeSpatialDataSources"); iCol++;
			columnNames.put(iCol, "Active Loops"); columnKeys.put(iCol, "initializeActiveLoops"); 
			fixedWidth.put(iCol, 120);  alignCenter.put(iCol, true); iCol++;
			columnNames.put(iCol, "Active Years"); columnKeys.put(iCol, "initializeActiveYears"); 
			fixedWidth.put(iCol, 120);  alignCenter.put(iCol, true); iCol++;
			columnNames.put(iCol, "Active Jdays"); columnKeys.put(iCol, "initializeActiveJdays"); 
			fixedWidth.put(iCol, 120);  alignCenter.put(iCol, true); 
		} 
	    // The column count is the number of named columns, so indexes must run from 0 without
	    // gaps, because the row loop only visits 0 to count-1. CELL_WRITER names 0..4 and gives 5
	    // columns. DISTURBANCE_MODEL and SPATIAL_WRITER give 6, COVER and SOIL_PARAMETERS give 4,
	    // and any other group gets only the selector and item-name columns.
	    numberOfColumns = columnNames.size();
    	
        // Allocate and initialize the grid data structure.
        for (String itemKeyText : simConfig.getSubKeys(groupKey.getKeyText())) {
        	// There is one row per sub-key, in the order getSubKeys returns them. Every row starts
        	// unselected and is named by its sub-key text.
        	Map<Integer, Object> columns = new HashMap<Integer, Object>();
        	for (int iCol = 0; iCol < numberOfColumns; iCol++) {
        		if (iCol == SELECTOR_COLUMN_INDEX) {
        			columns.put(SELECTOR_COLUMN_INDEX, Boolean.FALSE);
        		} else if (iCol == ITEM_NAME_COLUMN_INDEX) {
        			columns.put(ITEM_NAME_COLUMN_INDEX, itemKeyText);
        		} else if (columnKeys.containsKey(iCol)) {
	        		// An option cell holds the property found under the group key, item key and
	        		// column property key. A property missing from the configuration leaves the
	        		// cell null.
	        		String propertyText = simConfig.getProperty(
	        			simConfig.getKeyText(groupKey.getKeyText(), itemKeyText, columnKeys.get(iCol)));
	        		columns.put(iCol, propertyText);
         		}
        	}
        	rowsOfColumns.add(columns);
    	}
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int colIndex) {
    	// An unknown index gets an empty header rather than null.
    	String colName = "";
    	if (columnNames.containsKey(colIndex)) {
    		colName = columnNames.get(colIndex);
    	}
        return colName;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnClass(int)
     */
    public Class<?> getColumnClass(int colIndex) { 
    	// Boolean makes the JTable draw the selector as a checkbox; every other column is shown as
    	// text.
    	return colIndex == SELECTOR_COLUMN_INDEX ? Boolean.class : String.class; 
    }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() { return numberOfColumns; }
    
    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() { return rowsOfColumns.size(); }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
     */
    public boolean isCellEditable(int rowIndex, int colIndex) {
    	// Only the selector is editable, so item-name and option cells are display only.
    	boolean editOK = colIndex == SELECTOR_COLUMN_INDEX;
    	return editOK;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int rowIndex, int colIndex) { 
    	Object objVal = null;
    	Map<Integer, Object> columns = rowsOfColumns.get(rowIndex);
		if (colIndex == SELECTOR_COLUMN_INDEX) {
			objVal = columns.get(colIndex);
		} else {
			objVal = columns.get(colIndex);
		}
		return objVal;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
     */
    public void setValueAt(Object aValue, int rowIndex, int colIndex) {
    	// Edits coming through the public method always fire a cell-updated event so the view
    	// repaints.
    	setValueAt(aValue, rowIndex, colIndex, true);
    }
    
    /**
     * Sets the value at
     *
     * @param aValue the a value
     * @param rowIndex the row index
     * @param colIndex the column index
     * @param notifyOnUpdate the notify on update flag
     */
    private void setValueAt(Object aValue, int rowIndex, int colIndex, boolean notifyOnUpdate) {
    	if (isCellEditable(rowIndex, colIndex)) {
    		Map<Integer, Object> columns = rowsOfColumns.get(rowIndex);
			if (colIndex == SELECTOR_COLUMN_INDEX) {
				// The selector ignores aValue and flips its stored flag, so each edit from the
				// table toggles the row once.
				boolean bVal = !((Boolean) columns.get(colIndex)).booleanValue();
				columns.put(colIndex, bVal);
	        } else {
				columns.put(colIndex, aValue.toString());
	        }
	       	if (notifyOnUpdate) {
	       		fireTableCellUpdated(rowIndex, colIndex);
	       	}
     	}
    }
    
    /**
     * Checks if is selected for the given row.
     *
     * @param rowIndex the row index
     * @return true, if is selected
     */
    public boolean isSelected(int rowIndex) {
    	// Every row stores a Boolean in the selector column from construction on, so this cast and
    	// unboxing hold for any valid row. An out-of-range index throws.
    	return ((Boolean) rowsOfColumns.get(rowIndex).get(SELECTOR_COLUMN_INDEX)).booleanValue();
    }
    
    /**
     * Gets the fixed width of the given column index.
     *
     * @param colIndex the column index
     * @return the fixed width
     */
    public int getFixedWidth(int colIndex) {  	
    	int width = -1; // default implies column width is managed by the ui "auto-calc"
    	if (fixedWidth.containsKey(colIndex)) {
    		width = fixedWidth.get(colIndex);
    	}
    	return width;
    }
    
    /**
     * Checks if is centered.
     *
     * @param colIndex the column index
     * @return true, if is centered
     */
    public boolean isCentered(int colIndex) {  	
    	// A column with no entry is reported as not centered.
    	boolean isCentered = false;
    	if (alignCenter.containsKey(colIndex)) {
    		isCentered = alignCenter.get(colIndex);
    	}
    	return isCentered;
    }
    
}
