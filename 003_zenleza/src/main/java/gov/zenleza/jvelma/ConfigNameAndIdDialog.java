/*
 * Shows a modal dialog that asks for a name and a numeric ID for a new member of a configuration
 * group, and rejects blank values or values already present in the simulator configuration. The
 * content pane is a JOptionPane. The OK and Cancel buttons and the window's close box all change
 * the pane's value, and propertyChange reacts to that change by validating the input and hiding
 * the dialog. Validation runs whenever a field loses focus and again on OK, and marks problems
 * with a red foreground and a tooltip. Callers show the dialog, which blocks while it is open,
 * then read getDialogValue and the trimmed name and ID.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;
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
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Acquires a name and an ID for a new member of a configuration group.
 * Both are mandatory and must not already be in use within the group.
 */
public class ConfigNameAndIdDialog extends JDialog implements ActionListener, PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private static final String BUTTON_OK_TEXT = "OK";
	private static final String BUTTON_CANCEL_TEXT = "Cancel";

	public static final String DEFAULT_NAME_LABEL_TEXT = "Unique Name";
	public static final String DEFAULT_ID_LABEL_TEXT = "Unique ID #";
	
	/**
	 * Clicking a button makes the pane's value the matching string, so propertyChange can spot OK
	 * by comparing the value with BUTTON_OK_TEXT.
	 */
	private static Object[] options = {BUTTON_OK_TEXT, BUTTON_CANCEL_TEXT};

	/**
	 * Prepended to every validation message through String.valueOf, so a null prefix shows as
	 * "null"; with prefix "Cover" a blank name gives "Cover Name cannot be left unspecified."
	 */
	public String prefixNameText = "";
	public String prefixIdText = "";
	/**
	 * The constructor reads these when it builds the labels, so changing the fields afterwards
	 * shows nothing; setLabelNameText and setLabelIdText also update the visible label.
	 */
	public String lblNameText = DEFAULT_NAME_LABEL_TEXT;
	public String lblIdText = DEFAULT_ID_LABEL_TEXT;

	private ISimulatorConfiguration.GroupKey groupKey;

	/**
	 * Becomes OK_OPTION only when OK is pressed with both fields valid; every other way out leaves
	 * CANCEL_OPTION.
	 */
	private int dialogReturnValue = JOptionPane.CANCEL_OPTION;
	
	private JOptionPane optionPane;
	private JPanel pnlCtrls;
	private JLabel lblName;
	private JLabel lblId;
	private JTextField tbxName;
	private JTextField tbxId;

	private ISimulatorConfiguration simConfig;

	/**
	 * Nested keyset for the given groupKey should be called 'uniqueId',
	 * and that value is what will be compared to the value of tbxId.
	 * @param groupKey ID property of all group members should be named 'uniqueId'
	 */
	public ConfigNameAndIdDialog(Frame ownerFrame, ISimulatorConfiguration.GroupKey groupKey, ISimulatorConfiguration simConfig) {
		// Modal, so setVisible(true) blocks the caller until propertyChange hides the dialog.
		super(ownerFrame, true);
		setTitle("Specify Name and ID");
		this.groupKey = groupKey;
		this.simConfig = simConfig;
		
		tbxName = new JTextField("");
		tbxId = new JTextField("");
		
		// Without a configuration, no fields or labels are placed; the dialog only shows an error,
		// and lblName and lblId stay null.
		if(this.simConfig != null) {
			pnlCtrls = new JPanel(new BorderLayout(4,4));
			JPanel labels = new JPanel(new GridLayout(0,1, 2,2));
			
			lblName = new JLabel(lblNameText, JLabel.RIGHT);
			labels.add(lblName);
			lblId = new JLabel(lblIdText, JLabel.RIGHT);
			labels.add(lblId);
			
			pnlCtrls.add(labels, BorderLayout.WEST);
			
			JPanel controls = new JPanel(new GridLayout(0,1, 2,2));

			controls.add(tbxName);
			controls.add(tbxId);

			pnlCtrls.add(controls, BorderLayout.CENTER);
			
			optionPane = new JOptionPane(pnlCtrls,
					JOptionPane.QUESTION_MESSAGE,
					JOptionPane.OK_CANCEL_OPTION,
					null,
					options,
					null
					);
			
			setContentPane(optionPane);
			
			// Puts the caret in the name field each time the dialog is shown.
			addComponentListener(new ComponentAdapter() {
	            @Override
	            public void componentShown(ComponentEvent ce) {
	                tbxName.requestFocusInWindow();
	            }
	        });

			// Validates on leaving each field, so errors appear as the user moves on and not only
			// when OK is pressed.
			tbxName.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					// no op
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					validateCoverName();
				}
			});

			tbxId.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					// no op
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					validateCoverId();
				}
			});

			// Both fields start empty, so these calls turn both labels red with their
			// "unspecified" tooltips before the dialog first appears.
			validateCoverName();
			validateCoverId();
		}
		else {
			String failMessage = "<html>No Simulator Configuration data available.<br>Either load an existing configuration or create a new one<br>before attempting to add configuation data to it.</html>";
			optionPane = new JOptionPane(failMessage, JOptionPane.ERROR_MESSAGE);
			setContentPane(optionPane);
			
			setResizable(false);
		}
		
		// The close box is routed through the option pane: the Integer value is not a String, so
		// propertyChange takes the cancel branch and hides the dialog.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				/*
				 * Instead of directly closing the window, we're going
				 * to change the JOptionPane's value property.
				 */
				optionPane.setValue(new Integer(JOptionPane.CANCEL_OPTION));
			}
		});
		optionPane.addPropertyChangeListener(this);
	}
	
	
	public int getDialogValue() {
		return dialogReturnValue;
	}
	
	/**
	 * Trimmed, so "  abc " is validated and returned as "abc", and an all-blank entry counts as
	 * empty.
	 */
	public String getSpecifiedName() {
		return tbxName.getText().trim();
	}

	public String getSpecifiedId() {
		return tbxId.getText().trim();
	}
	
	public void setPrefixNameText(String text) {
		prefixNameText = text;
	}
	
	public void setPrefixIdText(String text) {
		prefixIdText = text;
	}
	
	public void setLabelNameText(String text) {
		lblNameText = text;
		if(lblName != null) {
			lblName.setText(lblNameText);
		}
	}
	
	public void setLabelIdText(String text) {
		lblIdText = text;
		if(lblId != null) {
			lblId.setText(lblIdText);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		System.out.println(new StringBuilder("source=").append(ev.getSource().toString()).toString());
	}
	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		String propName = ev.getPropertyName();
		
		// Only value changes on this dialog's own pane while it is showing are handled; resetting
		// to UNINITIALIZED_VALUE below fires another event, which the next check drops.
		boolean actionRequired = (isVisible()
			&& (ev.getSource() == optionPane)
			&& (JOptionPane.VALUE_PROPERTY.equals(propName) || JOptionPane.INPUT_VALUE_PROPERTY.equals(propName)));
		
		if(actionRequired) {
			Object value = optionPane.getValue();

			if(value == JOptionPane.UNINITIALIZED_VALUE) {
				// ignore reset
				return;
			}
			
			// Reset the JOptionPane's value.
			// If you don't do this, then if the user
			// presses the same button next time, no
			// property change event will be fired.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);
			
			// Anything other than the string "OK", including the Integer from windowClosing,
			// counts as cancel, as does a missing configuration.
			if(simConfig == null || !(value instanceof String)|| !value.equals(BUTTON_OK_TEXT)) {
				dialogReturnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
			else {
				// Both validators run before the test so that each field shows its own error; if
				// either fails, the dialog stays open and dialogReturnValue is unchanged.
				boolean isValidName = validateCoverName();
				boolean isValidId = validateCoverId();
				
				if(isValidName && isValidId) {
					dialogReturnValue = JOptionPane.OK_OPTION;
					setVisible(false);
				}
			}
		}
	}

	private void setErrorState(JComponent c, Color foreColor, String tipText) {
		c.setForeground(foreColor);
		c.setToolTipText(tipText == null ? "" : tipText);
	}

	/**
	 * Name is invalid if it is left blank or if it matches an existing member name of this group.
	 */
	private boolean validateCoverName() {
		// A blank name marks the label, while the in-use check further down marks the text field.
		if(Utils.isNullOrEmpty(getSpecifiedName())) {
			String errorMsg = new StringBuilder(String.valueOf(prefixNameText)).append(" Name cannot be left unspecified.").toString();
			setErrorState(lblName, Color.red, errorMsg);
			return false;
		}
		
		setErrorState(lblName, Color.black, "");
		
		// The name is joined to the group's key text, and any non-null Properties stored under
		// that key means the name is taken.
		String coverKeyText = this.simConfig.getKeyText(this.groupKey.getKeyText(), this.getSpecifiedName());
		Properties props = this.simConfig.getProperties(coverKeyText);
		
		if(props != null) {
			String errorMsg = new StringBuilder(String.valueOf(prefixNameText)).append(" Name \"").append(this.getSpecifiedName()).append("\" is already in use.").toString();
			setErrorState(tbxName, Color.red, errorMsg);
			return false;
		}
		
		setErrorState(lblName, Color.black, "");
		setErrorState(tbxName, Color.black, "");

		return true;
	}
	
	private boolean validateCoverId() {
		if(Utils.isNullOrEmpty(this.getSpecifiedId())) {
			String errorMsg = new StringBuilder(String.valueOf(prefixIdText)).append(" ID cannot be left unspecified.").toString();
			setErrorState(lblId, Color.red, errorMsg);
			return false;
		}
		
		setErrorState(lblId, Color.black, "");

		// Integer.MIN_VALUE is passed as the fallback, and any result equal to it is reported as
		// not a valid id.
		int coverId = Utils.tryParse(this.getSpecifiedId(), Integer.MIN_VALUE, true);
		
		if(coverId == Integer.MIN_VALUE) {
			String errorMsg = new StringBuilder(String.valueOf(prefixIdText)).append(" ID is not a valid id value.").toString();
			setErrorState(lblId, Color.red, errorMsg);
			return false;
		}
		
		String propertyKeyText = "uniqueId";
		// Every sub key under the group is checked; its "uniqueId" property is compared as text
		// with the trimmed input, so only an exact string match counts as in use.
		List<String> subKeyTexts = this.simConfig.getSubKeys(this.groupKey.getKeyText());

		for(String subKeyText : subKeyTexts) {
			String fullKeyText = this.simConfig.getKeyText(this.groupKey.getKeyText(), subKeyText, propertyKeyText);
			String uniqueIdValue = this.simConfig.getProperty(fullKeyText);
			if(this.getSpecifiedId().equals(uniqueIdValue)) {
				String errorMsg = new StringBuilder(String.valueOf(prefixIdText))
						.append(" ID \"")
						.append(this.getSpecifiedId())
						.append("\" is already in use.")
						.toString();
				setErrorState(tbxId, Color.red, errorMsg);
				return false;
			}
		}

		setErrorState(lblId, Color.black, "");
		setErrorState(tbxId, Color.black, "");

		return true;
	}
}
