package gov.zenleza.jvelma;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Table of the items of one configuration group, each with a checkbox to select it. Column widths
 * and centering come from the model.
 */
public class JVelmaGroupItemsSelectorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * At most this many rows are shown before the table scrolls.
	 */
	private static final int MAX_VISIBLE_ROWS = 15;

	public JVelmaGroupItemsSelectorPanel(SelectableGroupItemsTableModel itemsModel) {
		super(new BorderLayout());

		JTable tblItems = new JTable(itemsModel);
		tblItems.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		tblItems.getTableHeader().setReorderingAllowed(false);

		DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
		centerRenderer.setHorizontalAlignment(SwingConstants.CENTER);
		for (int iCol = 0; iCol < itemsModel.getColumnCount(); iCol++) {
			TableColumn column = tblItems.getColumnModel().getColumn(iCol);
			// A width of -1 leaves the column to the table's own sizing.
			int fixedWidth = itemsModel.getFixedWidth(iCol);
			if (fixedWidth > 0) {
				column.setMinWidth(fixedWidth);
				column.setMaxWidth(fixedWidth);
				column.setPreferredWidth(fixedWidth);
			}
			// The selector column keeps the table's checkbox renderer.
			if (itemsModel.isCentered(iCol) && (iCol != SelectableGroupItemsTableModel.SELECTOR_COLUMN_INDEX)) {
				column.setCellRenderer(centerRenderer);
			}
		}

		int visibleRows = Math.max(1, Math.min(itemsModel.getRowCount(), MAX_VISIBLE_ROWS));
		tblItems.setPreferredScrollableViewportSize(new Dimension(
				tblItems.getPreferredSize().width, visibleRows * tblItems.getRowHeight()));

		JScrollPane scroller = new JScrollPane(tblItems);
		// The table puts its header in the scroll pane only when shown; put in now, the header
		// counts in the preferred height the Remove dialog is sized by.
		scroller.setColumnHeaderView(tblItems.getTableHeader());
		add(scroller, BorderLayout.CENTER);
	}
}
