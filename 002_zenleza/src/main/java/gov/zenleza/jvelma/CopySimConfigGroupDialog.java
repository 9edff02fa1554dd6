/*
 * Shows a modal dialog that collects a source group, a new name, a unique ID and a unique sequence
 * ID for copying a group in a simulator configuration, and checks each entry against the groups
 * already stored under the same group key. The constructor picks the source control, lays out the
 * labels and fields inside a JOptionPane, and registers focus-loss validators. OK, Cancel and
 * window-close all arrive in propertyChange through the option pane's value. The dialog is hidden
 * only after a fully valid OK or a cancel. Callers read getDialogValue and the getters after
 * setVisible(true) returns.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
import gov.zenleza.velmautils.IStringValidator;
import gov.zenleza.velmautils.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The content pane is a JOptionPane, and this dialog listens to its property changes rather than
 * to button actions.
 */
public class CopySimConfigGroupDialog extends JDialog implements
	ActionListener, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private JOptionPane optionPane;
	private static final String BUTTON_OK_TEXT = "OK";
	private static final String BUTTON_CANCEL_TEXT = "Cancel";
	/**
	 * Starts as CANCEL_OPTION, so every way of closing other than a fully validated OK reports a
	 * cancel.
	 */
	private int dialogReturnValue = JOptionPane.CANCEL_OPTION;
	/**
	 * These button labels become the option pane's value when clicked; propertyChange recognises
	 * OK by comparing against BUTTON_OK_TEXT.
	 */
	private static Object[] options = { BUTTON_OK_TEXT, BUTTON_CANCEL_TEXT };

	private JPanel pnlCtrls;

	/**
	 * Prepended to the error messages that the validators put into tooltips.
	 */
	public String prefixNameText = "";
	public String prefixIdText = "";
	public String prefixSequenceIdText = "";

	public static final String DEFAULT_SOURCE_NAME_LABEL_TEXT = "Source to Copy";
	public static final String DEFAULT_NAME_LABEL_TEXT = "Target Unique Name";
	public static final String DEFAULT_ID_LABEL_TEXT = "Target Unique ID #";
	public static final String DEFAULT_SEQUENCE_ID_LABEL_TEXT = "Target Unique Sequence ID #";

	public String lblSourceNameText = DEFAULT_SOURCE_NAME_LABEL_TEXT;
	public String lblNameText = DEFAULT_NAME_LABEL_TEXT;
	public String lblIdText = DEFAULT_ID_LABEL_TEXT;
	public String lblSequenceIdText = DEFAULT_SEQUENCE_ID_LABEL_TEXT;

	private ISimulatorConfiguration.GroupKey groupKey;

	/**
	 * Holds the caller's names only when there is more than one, or exactly one non-empty one;
	 * otherwise it stays empty.
	 */
	private List<String> allowedSourceNames;
	private JLabel lblSourceName;
	private JComboBox<String> cbxSourceName;
	private JTextField tbxSourceName;
	/**
	 * Whichever of the combo box or the text field was built; it goes into the controls column.
	 */
	private JComponent sourceNameComponent;

	private JLabel lblName;
	private JLabel lblId;
	private JLabel lblSequenceId;

	private JTextField tbxName;
	private IStringValidator nameValidator;

	private JTextField tbxId;
	private JTextField tbxSequenceId;

	private ISimulatorConfiguration simConfig;

	/**
	 * Returns the combo selection when two or more names were given, otherwise the text field
	 * contents, which may be fixed or typed by the user.
	 */
	public String getSourceName() {
		if (cbxSourceName != null) {
			return cbxSourceName.getSelectedItem().toString();
		} else if (tbxSourceName != null) {
			return tbxSourceName.getText();
		}
		return "";
	}

	public int getDialogValue() {
		return dialogReturnValue;
	}

	/**
	 * The value is trimmed, so an entry of only spaces counts as empty and fails the "cannot be
	 * left unspecified" check.
	 */
	public String getSpecifiedName() {
		return tbxName.getText().trim();
	}

	public void setNameValidator(IStringValidator nameValidator) {
		this.nameValidator = nameValidator;
	}

	public String getSpecifiedId() {
		return tbxId.getText().trim();
	}

	public String getSpecifiedSequenceId() {
		return tbxSequenceId.getText().trim();
	}

	/**
	 * Prefixes only change message text, and they show up on the next validation run.
	 */
	public void setPrefixNameText(String text) {
		this.prefixNameText = text;
	}

	public void setPrefixIdText(String text) {
		this.prefixIdText = text;
	}

	public void setPrefixSequenceIdText(String text) {
		this.prefixSequenceIdText = text;
	}

	public void setLabelSourceNameText(String text) {
		this.lblSourceNameText = text;
		this.lblSourceName.setText(this.lblSourceNameText);
	}

	public void setLabelNameText(String text) {
		this.lblNameText = text;
		this.lblName.setText(this.lblNameText);
	}

	public void setLabelIdText(String text) {
		this.lblIdText = text;
		this.lblId.setText(this.lblIdText);
	}

	public void setLabelSequenceIdText(String text) {
		this.lblSequenceIdText = text;
		this.lblSequenceId.setText(this.lblSequenceIdText);
	}

	/**
	 * Constructor. Creates name entry dialog.
	 * 
	 * @param ownerFrame
	 *            Owner frame (for dialog modality)
	 */
	public CopySimConfigGroupDialog(Frame ownerFrame,
		ISimulatorConfiguration.GroupKey groupKey,
		ISimulatorConfiguration simConfig, List<String> allowedSourceNames) {
		// Modal, so setVisible(true) blocks the caller until propertyChange or the error pane
		// hides the dialog.
		super(ownerFrame, true);

		setTitle("Specify Name and ID");

		this.groupKey = groupKey;
		this.simConfig = simConfig;

		this.allowedSourceNames = new ArrayList<String>();
		// More than one name gives a read-only combo box. Exactly one non-empty name gives a
		// read-only, pre-filled text field. A null list, an empty list or an empty first entry
		// gives a blank editable field. For example, ["A","B"] gives a combo, ["A"] gives a fixed
		// "A", and [""] gives free entry.
		if ((allowedSourceNames != null) && (allowedSourceNames.size() > 1)) {
			this.allowedSourceNames.addAll(allowedSourceNames);
			cbxSourceName = new JComboBox<String>();
			cbxSourceName
				.setModel(new DefaultComboBoxModel<String>(this.allowedSourceNames
					.toArray(new String[0])));
			cbxSourceName.setEditable(false);
			this.sourceNameComponent = cbxSourceName;
			tbxSourceName = null;
		} else {
			tbxSourceName = new JTextField();
			if ((allowedSourceNames == null) || allowedSourceNames.isEmpty()
				|| Utils.isNullOrEmpty(allowedSourceNames.get(0))) {
				tbxSourceName.setText("");
				tbxSourceName.setEditable(true);
			} else {
				this.allowedSourceNames.addAll(allowedSourceNames);
				tbxSourceName.setText(allowedSourceNames.get(0));
				tbxSourceName.setEditable(false);
			}
			this.sourceNameComponent = tbxSourceName;
			cbxSourceName = null;
		}

		tbxName = new JTextField("");
		tbxId = new JTextField("");
		tbxSequenceId = new JTextField("");

		// Without a configuration there is nothing to check names or IDs against, so only an error
		// message is shown.
		if (this.simConfig != null) {

			pnlCtrls = new JPanel(new BorderLayout(4, 4));

			// Labels and controls are two one-column grids filled in the same order, so each label
			// lines up with its field.
			JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
			lblSourceName = new JLabel(lblSourceNameText, JLabel.RIGHT);
			labels.add(lblSourceName);
			lblName = new JLabel(lblNameText, JLabel.RIGHT);
			labels.add(lblName);
			lblId = new JLabel(lblIdText, JLabel.RIGHT);
			labels.add(lblId);
			lblSequenceId = new JLabel(lblSequenceIdText, JLabel.RIGHT);
			labels.add(lblSequenceId);
			pnlCtrls.add(labels, BorderLayout.WEST);

			JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
			controls.add(sourceNameComponent);
			controls.add(tbxName);
			controls.add(tbxId);
			controls.add(tbxSequenceId);
			pnlCtrls.add(controls, BorderLayout.CENTER);

			// Create the JOptionPane.
			optionPane = new JOptionPane(pnlCtrls,
				JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
				null, options, null);

			setContentPane(optionPane);

			// Give the name field focus when the dialog is shown.
			addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent ce) {
					tbxName.requestFocusInWindow();
				}
			});

			// Validating on focus loss gives immediate red-label or tooltip feedback before OK is
			// pressed.
			tbxName.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					validateName();
				}
			});

			tbxId.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					validateId();
				}
			});

			tbxSequenceId.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
				}

				@Override
				public void focusLost(FocusEvent e) {
					validateSequenceId();
				}
			});

			// Runs once at construction so empty required fields are flagged in red from the
			// start.
			validateName();
			validateId();
			validateSequenceId();

		} else {
			String failMessage = "<html>" + "No Simulator Configuration data available."
				+ "<br>"
				+ "Either load an existing configuration or create a new one"
				+ "<br>" + "before attempting to add configuation data to it."
				+ "</html>";
			// In this branch the pane has no OK text option, so propertyChange sends every value
			// to the cancel path because simConfig is null.
			optionPane = new JOptionPane(failMessage,
				JOptionPane.ERROR_MESSAGE);
			setContentPane(optionPane);
			setResizable(false);
		}

		// Handle window closing correctly.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, the close box is routed through the option pane's value, so it
		// reaches the same cancel handling as the Cancel button.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(new Integer(JOptionPane.CANCEL_OPTION));
			}
		});

		// Register an event handler that reacts to option pane state changes.
		optionPane.addPropertyChangeListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		System.out.println("source=" + ev.getSource().toString());
	}

	/** This method reacts to state changes in the option pane. */
	public void propertyChange(PropertyChangeEvent ev) {
		String propName = ev.getPropertyName();
		// Reacts only while visible and only to value changes on this dialog's own pane.
		boolean actionRequired = (isVisible()
			&& (ev.getSource() == optionPane) && (JOptionPane.VALUE_PROPERTY
			.equals(propName) || JOptionPane.INPUT_VALUE_PROPERTY
			.equals(propName)));

		if (actionRequired) {
			Object value = optionPane.getValue();

			// Setting UNINITIALIZED_VALUE below fires another property change, and this early
			// return drops that echo.
			if (value == JOptionPane.UNINITIALIZED_VALUE) {
				// Ignore reset.
				return;
			}

			// Reset the JOptionPane's value.
			// If you don't do this, then if the user
			// presses the same button next time, no
			// property change event will be fired.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

			// The do/while(false) lets break skip the cancel code. An OK with any invalid field
			// leaves the dialog open with the errors shown.
			do {
				if ((simConfig != null) && (value instanceof String)
					&& (value.equals(BUTTON_OK_TEXT))) {

					// All three validators run without short-circuiting, so every field's colour
					// and tooltip is refreshed on each OK.
					boolean isValidName = validateName();
					boolean isValidId = validateId();
					boolean isValidSequenceId = validateSequenceId();

					if (isValidName && isValidId && isValidSequenceId) {
						dialogReturnValue = JOptionPane.OK_OPTION;
						setVisible(false);
					}
					break;
				}

				// Reached for Cancel, for the Integer set by window closing, or for any value when
				// no configuration exists.
				dialogReturnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);

			} while (false);
		}
	}

	/**
	 * A null tooltip becomes an empty string, which clears any earlier message.
	 */
	private void setErrorState(JComponent c, Color foreColor, String tipText) {
		c.setForeground(foreColor);
		c.setToolTipText((tipText == null ? "" : tipText));
	}

	/**
	 * Fails in red on the label when the name is empty, and in red on the text field when a
	 * properties group already exists for the key built from the group key text plus the name. For
	 * example, entering "B" when a group "B" exists is rejected as "already in use".
	 */
	private boolean validateName() {
		if (Utils.isNullOrEmpty(getSpecifiedName())) {
			String errorMsg = prefixNameText
				+ " Name cannot be left unspecified.";
			setErrorState(lblName, Color.red, errorMsg);
			return false;
		}

		// Clears a stale "unspecified" error before the lookup, so only a duplicate error can
		// remain.
		setErrorState(lblName, Color.black, "");

		// See if there is any properties group for this name of this key type:
		String coverKeyText = simConfig.getKeyText(groupKey.getKeyText(),
			getSpecifiedName());

		Properties props = simConfig.getProperties(coverKeyText);

		if (props != null) {
			String errorMsg = prefixNameText + " Name \""
				+ getSpecifiedName() + "\" is already in use.";
			setErrorState(tbxName, Color.red, errorMsg);
			return false;
		}

		setErrorState(lblName, Color.black, "");
		setErrorState(tbxName, Color.black, "");
		return true;
	}

	/**
	 * Checks, in order, that the ID is present, that it parses as an integer, and that it is not
	 * already used as the uniqueId property of any existing sub-key under this group key.
	 */
	private boolean validateId() {
		if (Utils.isNullOrEmpty(getSpecifiedId())) {
			String errorMsg = prefixIdText + " ID cannot be left unspecified.";
			setErrorState(lblId, Color.red, errorMsg);
			return false;
		}

		setErrorState(lblId, Color.black, "");

		int coverId = Utils.tryParse(getSpecifiedId(), Integer.MIN_VALUE, true);

		// Integer.MIN_VALUE is the marker for text that did not parse, such as "abc".
		if (coverId == Integer.MIN_VALUE) {
			String errorMsg = prefixIdText + " ID is not a valid id value.";
			setErrorState(lblId, Color.red, errorMsg);
			return false;
		}

		String propertyKeyText = "uniqueId";

		// Duplicates are found by exact string comparison with each sibling's stored uniqueId. So
		// "07" does not match a stored "7", and a sibling with no uniqueId never matches.
		List<String> subKeyTexts = simConfig.getSubKeys(groupKey.getKeyText());

		String uniqueIdValue;

		for (String subKeyText : subKeyTexts) {

			String fullKeyText = simConfig.getKeyText(groupKey.getKeyText(),
				subKeyText, propertyKeyText);

			uniqueIdValue = simConfig.getProperty(fullKeyText);

			if (getSpecifiedId().equals(uniqueIdValue)) {
				String errorMsg = prefixIdText + " ID \"" + getSpecifiedId()
					+ "\" is already in use.";
				setErrorState(tbxId, Color.red, errorMsg);
				return false;
			}
		}

		if ((nameValidator != null) && !nameValidator.isValid(getSpecifiedName())) {
			String errorMsg = "Specified name \"" + getSpecifiedName()
				+ "\" contains invalid text.";
			setErrorState(tbxName, Color.red, errorMsg);
			return false;
		}

		setErrorState(lblId, Color.black, "");
		setErrorState(tbxId, Color.black, "");
		return true;
	}

	/**
	 * Works the same way as validateId, but against each sibling's uniqueSequenceId property, and
	 * it reports under prefixSequenceIdText.
	 */
	private boolean validateSequenceId() {
		if (Utils.isNullOrEmpty(getSpecifiedSequenceId())) {
			String errorMsg = prefixSequenceIdText
				+ " ID cannot be left unspecified.";
			setErrorState(lblSequenceId, Color.red, errorMsg);
			return false;
		}

		setErrorState(lblSequenceId, Color.black, "");

		int coverId = Utils.tryParse(getSpecifiedSequenceId(), Integer.MIN_VALUE, true);

		if (coverId == Integer.MIN_VALUE) {
			String errorMsg = prefixSequenceIdText
				+ " ID is not a valid id value.";
			setErrorState(lblSequenceId, Color.red, errorMsg);
			return false;
		}

		String propertyKeyText = "uniqueSequenceId";

		List<String> subKeyTexts = simConfig.getSubKeys(groupKey.getKeyText());

		String uniqueIdValue;

		for (String subKeyText : subKeyTexts) {

			String fullKeyText = simConfig.getKeyText(groupKey.getKeyText(),
				subKeyText, propertyKeyText);

			uniqueIdValue = simConfig.getProperty(fullKeyText);

			if (getSpecifiedSequenceId().equals(uniqueIdValue)) {
				String errorMsg = prefixSequenceIdText + " ID \""
					+ getSpecifiedSequenceId() + "\" is already in use.";
				setErrorState(tbxSequenceId, Color.red, errorMsg);
				return false;
			}
		}

		setErrorState(lblSequenceId, Color.black, "");
		setErrorState(tbxSequenceId, Color.black, "");
		return true;
	}

}
