/*
 * Shows a modal dialog that collects a type and a mandatory name for a new member of a
 * configuration group. Depending on the allowed type list, the type is entered in an editable text
 * field, shown in a read-only field, or picked from a combo box. OK, Cancel and the window's close
 * box all change the JOptionPane's value, and propertyChange validates and hides the dialog in
 * response. A type must be non-blank; a name must be non-blank and, when a nameValidator is set,
 * accepted by it. With no configuration, the dialog shows only an error message.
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

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Class instances are designed to acquire both a type identifier (in
 * combination with ISimulatorConfiguration.GroupKey) and a (mandatory) name.
 */
public class ConfigNameAndTypeDialog extends JDialog implements ActionListener, PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private static final String BUTTON_OK_TEXT = "OK";
	private static final String BUTTON_CANCEL_TEXT = "Cancel";
	
	private JOptionPane optionPane;
	private int dialogReturnValue = JOptionPane.CANCEL_OPTION;
	/**
	 * Clicking a button makes the pane's value one of these strings; propertyChange treats only
	 * "OK" as accept.
	 */
	Object[] options = {BUTTON_OK_TEXT, BUTTON_CANCEL_TEXT};
	
	private JPanel pnlCtrls;
	private ISimulatorConfiguration.GroupKey groupKey;
	/**
	 * Private copy, filled when the caller's list has more than one entry or a single non-blank
	 * entry, and left empty otherwise.
	 */
	private List<String> allowedTypeTexts;
	private JLabel lblType;
	private JLabel lblName;
	private JComboBox cbxType;
	private JTextField tbxType;
	private JComponent typeSelectorComponent;
	private JTextField tbxName;
	private IStringValidator nameValidator;
	
	private ISimulatorConfiguration simConfig;

	public ConfigNameAndTypeDialog(Frame ownerFrame, ISimulatorConfiguration.GroupKey groupKey, ISimulatorConfiguration simConfig, List<String> allowedTypeTexts) {
		super(ownerFrame, true);
		this.dialogReturnValue = JOptionPane.CANCEL_OPTION;
		setTitle("Specify New Type and Name");
		this.groupKey = groupKey;
		this.simConfig = simConfig;
		
		// a combo box is offered only when there is more than one allowed type
		this.allowedTypeTexts = new ArrayList<String>();
		// Traces: null, an empty list, or [""] give an editable empty field; ["A"] gives a
		// read-only field showing "A"; ["A","B"] gives a non-editable combo box. Afterwards
		// exactly one of cbxType and tbxType is non-null.
		if(allowedTypeTexts == null || allowedTypeTexts.size() <= 1) {
			tbxType = new JTextField();
			if(allowedTypeTexts == null || allowedTypeTexts.isEmpty() || Utils.isNullOrEmpty(allowedTypeTexts.get(0))) {
				tbxType.setText("");
				tbxType.setEditable(true);
			}
			else {
				this.allowedTypeTexts.addAll(allowedTypeTexts);
				tbxType.setText(allowedTypeTexts.get(0));
				tbxType.setEditable(false);
			}
			typeSelectorComponent = tbxType;
			cbxType = null;
		}
		else {
			this.allowedTypeTexts.addAll(allowedTypeTexts);
			cbxType = new JComboBox();
			// A zero-length String array makes toArray return a new String array sized to the
			// list.
			cbxType.setModel(new DefaultComboBoxModel(this.allowedTypeTexts.toArray(new String[0]))); // tricky: pass in a zero-length array
			cbxType.setEditable(false);
			typeSelectorComponent = cbxType;
			tbxType = null;
		}
		
		tbxName = new JTextField("");
		
		// Without a configuration, lblType and lblName stay null, so the label setters below need
		// a configuration to have been supplied.
		if(this.simConfig != null) {
			pnlCtrls = new JPanel(new BorderLayout(4,4));
			JPanel labels = new JPanel(new GridLayout(0,1, 2,2));
			
			// For a group title "Sensor" the labels read "Sensor Type" and "Sensor Name"; a null
			// title shows as "null".
			String typeText = new StringBuilder(String.valueOf(this.groupKey.getTitleText())).append(" Type").toString();
			lblType = new JLabel(typeText, JLabel.RIGHT);
			labels.add(lblType);
			String nameText = new StringBuilder(String.valueOf(groupKey.getTitleText())).append(" Name").toString();
			lblName = new JLabel(nameText, JLabel.RIGHT);
			labels.add(lblName);
			
			pnlCtrls.add(labels, BorderLayout.WEST);
			
			JPanel controls = new JPanel(new GridLayout(0,1, 2,2));
			controls.add(typeSelectorComponent);
			controls.add(tbxName);
			pnlCtrls.add(controls, BorderLayout.CENTER);
			
			optionPane = new JOptionPane(pnlCtrls,
					JOptionPane.QUESTION_MESSAGE,
					JOptionPane.OK_CANCEL_OPTION,
					null,
					options,
					null
					);
			
			setContentPane(optionPane);
			
			// Puts focus on whichever type selector was built each time the dialog is shown.
			addComponentListener(new ComponentAdapter() {
	            @Override
	            public void componentShown(ComponentEvent ce) {
	            	typeSelectorComponent.requestFocusInWindow(); // should work for both
	            }
	        });

			typeSelectorComponent.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					// no op
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					validateType();
				}
			});
			
			tbxName.addFocusListener(new FocusListener() {
				@Override
				public void focusGained(FocusEvent e) {
					// no op
				}
				
				@Override
				public void focusLost(FocusEvent e) {
					validateName();
				}
			});
			
			// The name starts empty, so its label starts red; the type label starts red only when
			// the type text is empty.
			validateName();
			validateType();
		}
		else {
			String failMessage = "<html>No Simulator Configuration data available.<br>Either load an existing configuration or create a new one<br>before attempting to add configuation data to it.</html>";
			optionPane = new JOptionPane(failMessage, JOptionPane.ERROR_MESSAGE);
			setContentPane(optionPane);
			
			setResizable(false);
		}
		
		// The close box sets an Integer value, which propertyChange treats as cancel.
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
	 * Requires lblName, which exists only when a configuration was given.
	 */
	public void setSpecifiedNameLabelText(String labelText) {
		lblName.setText(labelText);
	}
	
	public String getSpecifiedName() {
		return tbxName.getText().trim();
	}

	public void setNameValidator(IStringValidator nameValidator) {
		this.nameValidator = nameValidator;
	}
	
	/**
	 * Returns the combo box's selected item, or else the field's text, which unlike the name is
	 * not trimmed.
	 */
	public String getSpecifiedType() {
		if(cbxType != null) {
			return (String) cbxType.getSelectedItem();
		}
		
		return tbxType.getText();
	}
	
	public void setSpecifiedTypeLabelText(String labelText) {
		lblType.setText(labelText);
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		System.out.println(new StringBuilder("source=").append(ev.getSource().toString()).toString());
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		String propName = ev.getPropertyName();
		
		// Handles only value changes on this dialog's pane while it is visible; the reset below
		// fires an event that is ignored.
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
			
			// Any value other than the string "OK", or a missing configuration, ends the dialog
			// with CANCEL_OPTION.
			if(simConfig == null || !(value instanceof String)|| !value.equals(BUTTON_OK_TEXT)) {
				dialogReturnValue = JOptionPane.CANCEL_OPTION;
				setVisible(false);
			}
			else {
				// Both checks run so that each field shows its state; the dialog closes with
				// OK_OPTION only when both pass.
				boolean isValidType = validateType();
				boolean isValidName = validateName();
				
				if(isValidType && isValidName) {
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
	 * Checks only that the type is non-empty, so a combo selection or preset read-only type always
	 * passes unless its text is empty.
	 */
	private boolean validateType() {
		if(Utils.isNullOrEmpty(this.getSpecifiedType())) {
			String errorMsg = "Type cannot be left unspecified.";
			setErrorState(lblType, Color.red, errorMsg);
			return false;
		}
		
		setErrorState(lblType, Color.black, "");

		setErrorState(lblType, Color.black, "");
		setErrorState(lblType, Color.black, "");
		setErrorState(typeSelectorComponent, Color.black, "");

		return true;
	}
	
	private boolean validateName() {
		if(Utils.isNullOrEmpty(this.getSpecifiedName())) {
			String errorMsg = "Name cannot be left unspecified.";
			setErrorState(lblName, Color.red, errorMsg);
			return false;
		}
		
		setErrorState(lblName, Color.black, "");
		
		// The validator is optional, and without one any non-blank name passes; a rejection marks
		// the text field, whereas a blank name marks the label.
		if(nameValidator != null && !nameValidator.isValid(this.getSpecifiedName())) {
			String errorMsg = new StringBuilder("Specified name \"")
				.append(this.getSpecifiedName())
				.append("\" is either already in use or contains invalid text.")
				.toString();
			setErrorState(tbxName, Color.red, errorMsg);
			return false;
		}

		setErrorState(lblName, Color.black, "");
		setErrorState(tbxName, Color.black, "");

		return true;
	}
}
