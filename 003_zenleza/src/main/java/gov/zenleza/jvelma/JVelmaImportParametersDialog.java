/*
 * Wraps a JOptionPane that holds a sortable table of the source parameters in a modal dialog, and
 * turns the pane's value change into a stored result. Pressing a button or closing the window sets
 * the pane's value. propertyChange then resets that value, records OK or Cancel, and hides the
 * dialog, which lets the blocked setVisible(true) call return. The cell renderer reads tooltips
 * from the source model by model indices, so the tooltips stay right after the user sorts the
 * table.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Modal dialog listing every parameter of an import source, each with a checkbox. The info column
 * tells whether importing adds the parameter or overwrites the current one; tooltips give the
 * details and, for values, the current value in the target. getDialogValue is OK_OPTION only when
 * OK was pressed; the caller then reads the ticked keys from the source model.
 */
public class JVelmaImportParametersDialog extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private static final String BUTTON_OK_TEXT = "Import Selected";
	private static final String BUTTON_CANCEL_TEXT = "Cancel";

	private JOptionPane optionPane;
	/**
	 * The result stays Cancel until propertyChange records a button choice.
	 */
	private int dialogReturnValue = JOptionPane.CANCEL_OPTION;
	/**
	 * The buttons are strings, so the pane's value becomes the chosen string, and propertyChange
	 * compares it with BUTTON_OK_TEXT.
	 */
	private Object[] options = {BUTTON_OK_TEXT, BUTTON_CANCEL_TEXT};

	private SimulatorConfigurationImportSourceTableModel srcConfig;
	private ISimulatorConfiguration targetConfig;

	public JVelmaImportParametersDialog(Frame ownerFrame,
			SimulatorConfigurationImportSourceTableModel srcConfig,
			ISimulatorConfiguration targetConfig) {
		// Because the dialog is modal, setVisible(true) blocks until propertyChange hides it.
		super(ownerFrame, true);
		setTitle("Import Parameters");
		this.srcConfig = srcConfig;
		this.targetConfig = targetConfig;

		JTable tblImport = new JTable(srcConfig);
		// Once sorted, view rows no longer match model rows, so the renderer converts indices
		// before it queries srcConfig.
		tblImport.setAutoCreateRowSorter(true);
		tblImport.getTableHeader().setReorderingAllowed(false);
		tblImport.setDefaultRenderer(String.class, new ImportTextCellRenderer());
		tblImport.setDefaultRenderer(SimulatorConfigurationImportSourceTableModel.InfoState.class, new ImportTextCellRenderer());
		setFixedWidth(tblImport.getColumnModel().getColumn(SimulatorConfigurationImportSourceTableModel.SELECTOR_COLUMN_INDEX), 60);
		setFixedWidth(tblImport.getColumnModel().getColumn(SimulatorConfigurationImportSourceTableModel.INFO_COLUMN_INDEX), 30);
		tblImport.getColumnModel().getColumn(SimulatorConfigurationImportSourceTableModel.KEY_COLUMN_INDEX).setPreferredWidth(500);
		tblImport.getColumnModel().getColumn(SimulatorConfigurationImportSourceTableModel.VALUE_COLUMN_INDEX).setPreferredWidth(250);

		JScrollPane scrollImport = new JScrollPane(tblImport);
		scrollImport.setPreferredSize(new Dimension(850, 500));

		optionPane = new JOptionPane(scrollImport,
				JOptionPane.PLAIN_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION,
				null,
				options,
				null);
		setContentPane(optionPane);

		// Closing is routed through the option pane by the window listener, so a close follows the
		// same path as a button.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				// Closing the window counts as Cancel.
				optionPane.setValue(Integer.valueOf(JOptionPane.CANCEL_OPTION));
			}
		});
		optionPane.addPropertyChangeListener(this);
	}

	public int getDialogValue() {
		return dialogReturnValue;
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		// The pane also fires for other properties, and this guard skips any change made while the
		// dialog is hidden.
		boolean actionRequired = isVisible()
				&& (ev.getSource() == optionPane)
				&& JOptionPane.VALUE_PROPERTY.equals(ev.getPropertyName());
		if (!actionRequired) {
			return;
		}

		Object value = optionPane.getValue();
		if (value == JOptionPane.UNINITIALIZED_VALUE) {
			// ignore reset
			return;
		}
		// Without this reset, pressing the same button on a later showing would not change the
		// value, and no event would fire.
		optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		// Closing the window sets an Integer, which never equals BUTTON_OK_TEXT, so it counts as
		// Cancel.
		dialogReturnValue = BUTTON_OK_TEXT.equals(value) ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION;
		setVisible(false);
	}

	/**
	 * Equal minimum, maximum and preferred widths pin the column, so neither resizing nor dragging
	 * changes it.
	 */
	private static void setFixedWidth(TableColumn column, int width) {
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
	}

	/**
	 * Shows the info state by its short display text, centered, and sets each cell's tooltip.
	 */
	private class ImportTextCellRenderer extends DefaultTableCellRenderer {
		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int rowIndex, int colIndex) {
			int modelRow = table.convertRowIndexToModel(rowIndex);
			int modelCol = table.convertColumnIndexToModel(colIndex);
			Object shownValue = value;
			// The one renderer instance is reused for every cell, so a centered info cell would
			// leave later cells centered unless the alignment is reset here.
			setHorizontalAlignment(SwingConstants.LEADING);
			if (value instanceof SimulatorConfigurationImportSourceTableModel.InfoState) {
				shownValue = ((SimulatorConfigurationImportSourceTableModel.InfoState) value).getDisplayText();
				setHorizontalAlignment(SwingConstants.CENTER);
			}
			super.getTableCellRendererComponent(table, shownValue, isSelected, hasFocus, rowIndex, colIndex);

			String tipText = srcConfig.getDescriptionHtml(modelRow, modelCol);
			if (srcConfig.isValueColumn(modelCol) && (targetConfig != null)) {
				// The key is read by model row, so it comes from the same parameter as the value
				// cell even when sorted.
				String keyText = (String) srcConfig.getValueAt(modelRow, SimulatorConfigurationImportSourceTableModel.KEY_COLUMN_INDEX);
				String targetValueText = targetConfig.getProperty(keyText);
				if (targetValueText != null) {
					// For example, "<html>desc</html>" with a target value of 5 becomes
					// "<html>desc<br><i>Current value: </i>5</html>". A tip without "</html>"
					// stays unchanged.
					tipText = tipText.replace("</html>", "<br><i>Current value: </i>" + targetValueText + "</html>");
				}
			}
			setToolTipText(tipText);
			return this;
		}
	}
}
