/*
 * Shows simulator configuration parameters in a sortable, single-selection table inside a scroll
 * pane. The constructor styles the table and its default editor. setDataSource must run before
 * setEditable, because setEditable calls into the model that setDataSource stores. The inner
 * renderer reads that shared model on every paint to pick the text color, mark empty value cells
 * and attach per-cell HTML tooltips.
 */
package gov.zenleza.jvelma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultCellEditor;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableRowSorter;

public class JVelmaTreeTableParametersPanel extends JPanel {
	
	private static final long serialVersionUID = 1L;		
	
	/** The list of simulation configuration parameters */
	private SimulatorConfigurationTableModel simConfig;

	/** The sorter for the simulation configuration parameters table */
	private TableRowSorter<SimulatorConfigurationTableModel> simConfigSorter;
	
	private JTree treeConfig = new JTree();
	private JTable tableConfig = new JTable();
	private JScrollPane pnlScrollConfig;
	
	private JSplitPane splitterMain;	
	
	public JVelmaTreeTableParametersPanel() {	 
		tableConfig.setDefaultRenderer(String.class, new SimConfigTextCellRenderer());
		// With this client property, JTable stops an active cell edit when focus leaves the table,
		// so a typed value is not left pending in the editor.
		tableConfig.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		tableConfig.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The same font is also given to the default editor's component, so text looks alike while
		// shown and while edited.
		Font tblFont = new Font("Monospaced", Font.PLAIN, 12);
		tableConfig.setFont(tblFont);
		((DefaultCellEditor) tableConfig.getDefaultEditor(Object.class)).getComponent().setFont(tblFont);
        Color sectionHeaderColor = new Color(0, 206, 209);
        tableConfig.getTableHeader().setBackground(sectionHeaderColor);

		pnlScrollConfig = new JScrollPane(tableConfig);		
		setLayout(new BorderLayout());
		add(pnlScrollConfig, BorderLayout.CENTER);
	}

	/**
	 * Sets the configuration model shown in the table
	 */		
	public void setDataSource(SimulatorConfigurationTableModel simConfig) {
		this.simConfig = simConfig;		
		// A new sorter is built for each model, since a TableRowSorter is bound to the model it
		// was created with.
		simConfigSorter = new TableRowSorter<SimulatorConfigurationTableModel>(this.simConfig);
		tableConfig.setModel(this.simConfig);
		tableConfig.setRowSorter(simConfigSorter);
	}
	
	public void setEditable(boolean editable) {
		simConfig.setEditable(editable);
		// The renderer reads isEditable at paint time, so the repaint is what makes the changed
		// text color appear.
		tableConfig.repaint();
	}

	/**
	 * Used by JTables
	 */
	private class SimConfigTextCellRenderer extends DefaultTableCellRenderer {
		
		private static final long serialVersionUID = 1L;
		
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, 
				boolean isSelected, boolean hasFocus, int rowIndex, int colIndex) {
			// Sorting can reorder view rows, so indexes are converted to model coordinates before
			// the model is asked about columns and tooltips.
			int modelRow = table.convertRowIndexToModel(rowIndex);
			int modelCol = table.convertColumnIndexToModel(colIndex);
			String colorPropText = (simConfig.isValueColumn(modelCol) && !simConfig.isEditable())
				? "TextField.inactiveForeground" : "TextField.foreground";
			Color cellForeColor = UIManager.getColor(colorPropText);			
			// DefaultTableCellRenderer keeps these as its unselected colors, so they must be set
			// before the super call, which applies them to unselected cells and uses the table's
			// selection colors otherwise.
			setForeground(cellForeColor);
			Color cellBackColor = UIManager.getColor("TextField.background");
			// Highlight empty value cells
			if (simConfig.isValueColumn(modelCol) && !isSelected && !hasFocus && value != null && value.toString().isEmpty()) {
				cellBackColor = Color.YELLOW;
			}
			setBackground(cellBackColor);
			String tipText = simConfig.getDescriptionHtml(modelRow, modelCol); 
			setToolTipText(tipText);
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
		}			
	}	
}
