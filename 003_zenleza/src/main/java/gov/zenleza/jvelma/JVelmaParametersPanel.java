/*
 * Swing panel that shows simulator configuration parameters in a sortable, filterable table, with
 * a row of controls above it for choosing a regex filter and for replacing value text. The static
 * block fills standardFilters with named regexes, and the constructor copies them into
 * parameterFineFilters, whose sorted names fill the editable combo box. Every filter control ends
 * in updateConfigFilter, which sets a regex RowFilter on the sorter over either the key column or
 * the value column. setDataSource must be called before filtering, replacing or rendering can
 * work, because until then simConfig and the sorter are null.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmautils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableRowSorter;

//Table component holding 'current' JVelma simulator parameters

@SuppressWarnings({"rawtypes", "unchecked"})
public class JVelmaParametersPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	// Combo selection that means no named filter; getCurrentFilterName maps an empty or non-String
	// selection to this value.
	private static final String CONFIG_FILTER_DEFAULT_NAME = "";
	// Regex that matches every row; updateConfigFilter uses it when filtering is off or the regex
	// is empty.
	private static final String CONFIG_FILTER_DEFAULT_REGEX = ".*";

	//custom data providers for filtering and display
	private SimulatorConfigurationTableModel simConfig;
	private TableRowSorter<SimulatorConfigurationTableModel> simConfigSorter;

	// Per-panel map from combo display name to regex, filled from standardFilters by
	// getGroupKeyTexts; a name missing from it is used as a regex as typed.
	private Map<String,String> parameterFineFilters;

	private static final Map<String,String> standardFilters;
	static {
		//build the standard fine fiters
		standardFilters = new HashMap<String, String>();

		ISimulatorConfiguration.GroupKey[] keys = ISimulatorConfiguration.GroupKey.values();
		// Each group key gives an "All <text>" entry whose regex is the key text itself, so it
		// matches any cell containing that text.
		for (ISimulatorConfiguration.GroupKey groupKey : keys) {
			String filterName = "All " + groupKey.getKeyText();
			String filterRegex = groupKey.getKeyText();
			standardFilters.put(filterName, filterRegex);
		}
		String filterName = "All Inputs";
		String filterRegex = "Inputs";
		standardFilters.put(filterName, filterRegex);

		filterName = "Simulator Run";
		filterRegex = "(run_index)|(year$)|(forcing_)|(numberOfLoops)|([Oo]ut.*[Ll]ocation)|([Ii]n.*[Ll]ocation)|([Ll]og[Ff]ile)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Chart Display Min/Max Values";
		filterRegex = "[Dd]isplay$";
		standardFilters.put(filterName, filterRegex);

		filterName = "Mortality";
		filterRegex = "([Mm]ort)|([Ss]enesc)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Decomposition";
		filterRegex = "([Dd]ec[ao])|([Mm]icrobe)|(psm_q)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Nash-Sutcliffe";
		filterRegex = "[Nn]ash.*[Ss]ut";
		standardFilters.put(filterName, filterRegex);

		filterName = "N Uptake";
		filterRegex = "([Uu]ptake)|([Kk]n)|([Ff]ine)|([Rr]oot)|([Ww]ater[Ss]tress)";
		standardFilters.put(filterName, filterRegex);

		filterName = "N Deposition";
		filterRegex = "(nin[A-Z])|(_[Nn]in)|(use.*[Nn]in$)";
		standardFilters.put(filterName, filterRegex);

		filterName = "N Fixation";
		filterRegex = "[Ff]ix[ae]";
		standardFilters.put(filterName, filterRegex);

		filterName = "Nitrification";
		filterRegex = "([Nn]itri)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Denitrification";
		filterRegex = "[Dd]e[Nn]it";
		standardFilters.put(filterName, filterRegex);

		filterName = "Biogeochemistry Loss";
		filterRegex = "([Qq]f)|([Ll]oss)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Evapotranspiration";
		filterRegex = "(p?[Ee][Tt])(([Rr]e)|([Ff]r))|(be\u0024)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Initialization Values";
		filterRegex = "([Ii]nit)|([Cc][Tt][Nn])";
		standardFilters.put(filterName, filterRegex);

		filterName = "Snow Dynamics";
		filterRegex = "([Ss]now)|(Tsn\u0024)|(Tmlt\u0024)|(DDs\u0024)|(ros\u0024)";
		standardFilters.put(filterName, filterRegex);

		filterName = "Soil Properties";
		filterRegex = "([Ss]oil)|(ks\u0024)|(ks[vl])|(sdm)|(stty)";
		standardFilters.put(filterName, filterRegex);
	}

	// Each filter control's listener reads the combo again and reapplies the filter, so the
	// checkbox state, the column choice and the selected name always combine into one RowFilter.
	public JVelmaParametersPanel() {

		ckbUseFilter = new JCheckBox("Filter On");
		ckbUseFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				updateFilterCtrlsEnabledState();
				String filterRegexCur = getCurrentFilterName(cbxFineFilterName, parameterFineFilters);
				updateConfigFilter(filterRegexCur);
			}
		});
		rbnUseKey = new JRadioButton("ID Key", true);
		rbnUseKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String filterRegexCur = getCurrentFilterName(cbxFineFilterName, parameterFineFilters);
				updateConfigFilter(filterRegexCur);
			}
		});
		rbnUseVal = new JRadioButton("Value", false);
		rbnUseVal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String filterRegexCur = getCurrentFilterName(cbxFineFilterName, parameterFineFilters);
				updateConfigFilter(filterRegexCur);
			}
		});
		rbnFilterGroup = new ButtonGroup();
		rbnFilterGroup.add(rbnUseKey);
		rbnFilterGroup.add(rbnUseVal);
		// getGroupKeyTexts also fills parameterFineFilters, which every later listener reads, so
		// the combo must be built before any filter event can fire.
		cbxFineFilterName = new JComboBox(getGroupKeyTexts());
		cbxFineFilterName.setEditable(true);
		cbxFineFilterName.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				String filterRegexCur = getCurrentFilterName(cbxFineFilterName, parameterFineFilters);
				updateConfigFilter(filterRegexCur);
			}
		});
		cbxFineFilterName.setPreferredSize( new Dimension(240, (int)cbxFineFilterName.getPreferredSize().getHeight()) );
		btnClearFilter = new JButton("Clear Filter");
		btnClearFilter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				clearConfigFilterCtrls();
			}
		});

		btnReplace = new JButton("Replace Text");
		btnReplace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JFrame parentFrame = getParentFrame();
				if (simConfig == null) {
					JOptionPane.showMessageDialog(parentFrame,
							"No Simulation Configuration Data Available",
							"Cannot Replace Text", JOptionPane.ERROR_MESSAGE);
					return;
				}

				// The target and replacement text and the dialog result are read as soon as
				// setVisible returns; replacement runs only on OK and only when the two texts
				// differ.
				FindReplaceDialog dlg = new FindReplaceDialog(parentFrame, "", "");
				dlg.setTitle("Replace Parameter Text");
				dlg.pack();
				dlg.setLocationRelativeTo(parentFrame);
				dlg.setVisible(true);

				String targetText = dlg.getTargetText();
				String replacementText = dlg.getReplaceText();
				if (dlg.getDialogValue() == JOptionPane.OK_OPTION
						&& !targetText.equals(replacementText)) {
					List<String> replacementReport
					= replaceValueText(targetText, replacementText);

					String newline = System.getProperty("line.separator");
					JTextArea reportArea = new JTextArea();
					// Each report line is preceded by a line separator, and one more follows the
					// last line.
					for (String line : replacementReport) {
						reportArea.append(newline);
						reportArea.append(line);
					}
					reportArea.append(newline);
					reportArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

					JScrollPane reportScroller = new JScrollPane(reportArea);
					reportScroller.setPreferredSize( new Dimension(500, 400) );

					JOptionPane.showMessageDialog(parentFrame,
							reportScroller,
							"Value Text Replacement Done",
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});
		pnlConfigFilterCtrls = new JPanel(new FlowLayout());
		pnlConfigFilterCtrls.add(ckbUseFilter);
		pnlConfigFilterCtrls.add(rbnUseKey);
		pnlConfigFilterCtrls.add(rbnUseVal);
		pnlConfigFilterCtrls.add(cbxFineFilterName);
		pnlConfigFilterCtrls.add(btnClearFilter);
		pnlConfigFilterCtrls.add(btnReplace);
		// Runs before the table exists and before any data source is set, so updateConfigFilter
		// returns early; its real effect is to uncheck the filter box and disable the other
		// controls.
		resetConfigFilterCtrls(false);

		//configuration popup menu
		mnuPopConfig = new JPopupMenu();
		mnuPopConfig.setBorder(new TitledBorder("Set Filter Text"));
		MouseListener mnuPopConfigListener = new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				maybeSetSelection(e);
				maybeShowPopup(e);
			}
			private void maybeSetSelection(MouseEvent e) {
				// A right-click first moves the single selection to the row under the pointer, or
				// clears it when the pointer is below the last row, so the popup always offers
				// tokens from the row that was clicked.
				if (e.getButton() == MouseEvent.BUTTON3) {
					int rowIndex = tblConfig.rowAtPoint(e.getPoint());
					if (rowIndex < 0 || rowIndex >= tblConfig.getRowCount())
						tblConfig.clearSelection();
					else
						tblConfig.setRowSelectionInterval(rowIndex,rowIndex);
				}
			}
			private void maybeShowPopup(MouseEvent e) {
				// Any button other than the left one can open the menu, but only when a row is
				// selected; the view index is converted because the model's token list is indexed
				// by model row.
				boolean canPopup = e.getButton() > MouseEvent.BUTTON1;
				//no view row selected means no model row either
				int viewRowSelected = tblConfig.getSelectedRow();
				int rowSelected = (viewRowSelected >= 0) ? tblConfig.convertRowIndexToModel(viewRowSelected) : -1;
				canPopup = canPopup && (rowSelected >= 0);
				if (canPopup) {
					mnuPopConfig.removeAll();
					for (String filterText
							: simConfig.getRowFilterTokensText(rowSelected,
									false)) {
						JMenuItem mnuFilterText = new JMenuItem(filterText);
						mnuFilterText.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								Object objSource = event.getSource();
								if (objSource instanceof JMenuItem) {
									String filterText = ((JMenuItem)objSource).getText();
									// Passing true turns filtering on, so choosing a token filters
									// at once even if the checkbox was off.
									setCurrentFineFilterRegex(filterText, true);
								}
							}
						});
						mnuPopConfig.add(mnuFilterText);
					}
					mnuPopConfig.show(e.getComponent(),e.getX(), e.getY());
				}
			}
		};

		//configuration table
		tblConfig = new JTable();
		tblConfig.setDefaultRenderer(String.class, new SimConfigTextCellRenderer());
		tblConfig.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		tblConfig.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		Font tblFont = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		tblConfig.setFont(tblFont);
		//increase the default cell editor font, too
		DefaultCellEditor cellEditor = (DefaultCellEditor)tblConfig.getDefaultEditor(Object.class);
		Component editorComponent = cellEditor.getComponent();
		editorComponent.setFont(tblFont);
		// Row height is the monospaced font height plus 8 pixels; for example a 15-pixel font
		// gives 23-pixel rows, and the 5-pixel vertical intercell spacing takes part of that extra
		// space.
		int augmentedHeight = tblConfig.getFontMetrics(tblFont).getHeight() + 8;
		tblConfig.setRowHeight( augmentedHeight );
		tblConfig.setIntercellSpacing( new Dimension(0, 5) ); //cuts the vertical space configurably

		//make the table headers 'pop'
		JTableHeader tblHeader = tblConfig.getTableHeader();
		Color sectionHeaderColor = new Color(0,206,209); //dark turquoise
		tblHeader.setBackground(sectionHeaderColor);
		// Column reordering is blocked, which keeps view column 0 as the key column and view
		// column 1 as the value column.
		tblHeader.setReorderingAllowed(false);

		pnlScrollConfig = new JScrollPane(tblConfig);

		//and assemble the panel content
		setLayout(new BorderLayout());
		add(pnlScrollConfig, BorderLayout.CENTER);
		add(pnlConfigFilterCtrls, BorderLayout.PAGE_START);

		tblConfig.addMouseListener(mnuPopConfigListener);
	}

	// A new sorter is made for each model, and resetConfigFilterCtrls(true) turns filtering on
	// with an empty name. That name resolves to the empty regex, which updateConfigFilter replaces
	// with ".*", so all rows show.
	public void setDataSource(SimulatorConfigurationTableModel simConfig) {
		this.simConfig = simConfig;
		simConfigSorter = new TableRowSorter<SimulatorConfigurationTableModel>(this.simConfig);
		this.tblConfig.setModel( this.simConfig );
		this.tblConfig.setRowSorter(simConfigSorter);
		resetConfigFilterCtrls(true);
	}
	// The repaint makes the renderer redraw value cells in the active or inactive foreground
	// colour.
	public void setEditable(boolean editable) {
		if (simConfig != null)
			simConfig.setEditable(editable);
		tblConfig.repaint();
	}

	// Returns null when the panel is not inside a JFrame, for example before it is shown;
	// JOptionPane then uses its default parent.
	public JFrame getParentFrame() {
		Container parentContainer = getTopLevelAncestor();
		return (parentContainer != null && parentContainer instanceof JFrame)
				? (JFrame)parentContainer : null;
	}

	// Collects the model indices of the rows currently visible, in view order, so only rows that
	// pass the active filter are passed to the model for replacement; with no visible rows the
	// list is empty.
	public List<String> replaceValueText(String targetText, String replacementText) {
		List<Integer> modelRows = new ArrayList<Integer>(tblConfig.getRowCount());
		for (int viewRow = 0; viewRow < tblConfig.getRowCount(); viewRow++) {
			int modelRow = tblConfig.convertRowIndexToModel(viewRow);
			modelRows.add( modelRow );
		}
		List<String> replacementReport = simConfig.replaceValueText(modelRows, targetText, replacementText);
		return replacementReport;
	}

	// The TreeMap keeps filter names in alphabetical order, so the combo lists them sorted, and
	// clearing first leaves only the standard filters.
	private String[] getGroupKeyTexts()
	{
		if (parameterFineFilters == null)
			parameterFineFilters = new TreeMap<String,String>();
		parameterFineFilters.clear();
		parameterFineFilters.putAll(standardFilters);

		return parameterFineFilters.keySet().toArray(new String[parameterFineFilters.keySet().size()]);
	}
	// Returns a regex, not a name: a known display name maps to its stored regex, and any other
	// text, such as typed text, is returned as the regex. For example "Mortality" gives
	// "([Mm]ort)|([Ss]enesc)", and "Tmlt" gives "Tmlt".
	private String getCurrentFilterName(JComboBox cbx, Map<String,String> filtersMap) {
		Object objSelected = cbx.getSelectedItem();
		String nameSelected = (objSelected instanceof String && !Utils.isNullOrEmpty((String)objSelected))
				? (String)objSelected : CONFIG_FILTER_DEFAULT_NAME;
		String regexSelected = (filtersMap != null && filtersMap.containsKey(nameSelected))
				? filtersMap.get(nameSelected) : nameSelected;
		return regexSelected;
	}
	// Without forceSet the call does nothing while filtering is off. setSelectedItem fires the
	// combo listener, which resolves the same text and applies the filter a second time.
	public void setCurrentFineFilterRegex(String filterRegex, boolean forceSet) {
		if(forceSet) {
			ckbUseFilter.setSelected(true);
			updateFilterCtrlsEnabledState();
		}
		if(ckbUseFilter.isSelected()) {
			String actualFilterRegex = Utils.isNullOrEmpty(filterRegex) ? CONFIG_FILTER_DEFAULT_NAME : filterRegex;
			updateConfigFilter(actualFilterRegex);
			cbxFineFilterName.setSelectedItem(actualFilterRegex);
		}
	}
	private void updateConfigFilter(String newFilterRegex) {
		if (simConfig == null || simConfigSorter == null)
			return;

		// With the checkbox off, the filter becomes ".*" whatever the combo holds, so all rows
		// show while the chosen name stays in place.
		String regText = (ckbUseFilter.isSelected() && !Utils.isNullOrEmpty(newFilterRegex))
				? newFilterRegex : CONFIG_FILTER_DEFAULT_REGEX;

		RowFilter<SimulatorConfigurationTableModel, Object> rf = null;
		int filterColumnIndex = (rbnUseKey.isSelected()) ? 0 : 1; //key column : value column
		// RowFilter.regexFilter matches with find, so a partial match is enough. An invalid
		// pattern, for example one with an unclosed "(" typed into the combo, leaves the previous
		// filter in effect.
		try {
			rf = RowFilter.regexFilter(regText, filterColumnIndex);
		} catch (PatternSyntaxException e) {
			return;
		}
		simConfigSorter.setRowFilter(rf);
	}
	// The checkbox is left as it is. Setting the combo to empty fires its listener, which applies
	// ".*" again.
	private void clearConfigFilterCtrls() {
		updateConfigFilter(CONFIG_FILTER_DEFAULT_REGEX);
		cbxFineFilterName.setSelectedItem(CONFIG_FILTER_DEFAULT_NAME);
	}

	// The key column is always chosen again here. The combo is set before the filter is applied so
	// that the regex is taken from the empty selection.
	private void resetConfigFilterCtrls(boolean isFilterOn) {
		ckbUseFilter.setSelected(isFilterOn);
		rbnUseKey.setSelected(true);
		cbxFineFilterName.setSelectedItem(CONFIG_FILTER_DEFAULT_NAME);
		updateFilterCtrlsEnabledState();
		String filterRegex = getCurrentFilterName(cbxFineFilterName, parameterFineFilters);
		updateConfigFilter(filterRegex);
	}
	// Every control in the filter row except the checkbox follows the checkbox, so with filtering
	// off only the checkbox can be used.
	private void updateFilterCtrlsEnabledState()
	{
		for (Component aComponent : pnlConfigFilterCtrls.getComponents()) {
			if (aComponent != ckbUseFilter) {
				boolean isEnabled = ckbUseFilter.isSelected();
				aComponent.setEnabled( isEnabled );
			}
		}
	}

	// Renders string cells. Value cells are greyed when the model is not editable, empty value
	// cells are yellow, and every cell gets the model's HTML description as its tooltip.
	private class SimConfigTextCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public SimConfigTextCellRenderer() { }
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int rowIndex, int colIndex) {
			int modelRow = table.convertRowIndexToModel(rowIndex);
			int modelCol = table.convertColumnIndexToModel(colIndex);

			// Only value cells change colour with the editable flag; key cells always use the
			// normal text colour.
			String colorPropText = simConfig.isValueColumn(modelCol) && !simConfig.isEditable()
					? "TextField.inactiveForeground" : "TextField.foreground";

			Color cellForeColor = UIManager.getColor(colorPropText);
			// On DefaultTableCellRenderer, setForeground and setBackground store the colours for
			// unselected cells, which the super call then applies; selected cells get the table's
			// selection colours instead.
			setForeground(cellForeColor);

			Color cellBackColor = UIManager.getColor("TextField.background");
			// The yellow mark is skipped for selected or focused cells, so the selection highlight
			// stays visible, and it applies only when the value text is empty, not when the value
			// is null.
			if (simConfig.isValueColumn(modelCol) && !isSelected && !hasFocus)
				if (value != null && value.toString().isEmpty())
					cellBackColor = Color.yellow;
			setBackground(cellBackColor);

			//set cell mouse-over tip to row current row key description
			String tipText = simConfig.getDescriptionHtml(modelRow, modelCol);
			setToolTipText(tipText);
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, colIndex);
			// The border is set after the super call because that call installs its own focus or
			// no-focus border.
			setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
			return this;
		}
	}
	// Holds the filter checkbox and the controls that updateFilterCtrlsEnabledState enables and
	// disables together.
	private JPanel pnlConfigFilterCtrls;
	private JCheckBox ckbUseFilter;
	private JRadioButton rbnUseKey;
	private JRadioButton rbnUseVal;
	private ButtonGroup rbnFilterGroup;
	private JComboBox cbxFineFilterName;
	private JButton btnClearFilter;
	private JButton btnReplace;
	private JPopupMenu mnuPopConfig;
	// Its model and row sorter are replaced on each setDataSource call; row indices from it are
	// view indices and must be converted before the model uses them.
	private JTable tblConfig;
	private JScrollPane pnlScrollConfig;
}
