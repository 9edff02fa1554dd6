package gov.zenleza.jvelma;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Modal dialog that asks for a text to find and the text that replaces it. Both are returned
 * exactly as typed, since blanks can be part of a value. OK is accepted only with a non-empty
 * find text.
 */
public class FindReplaceDialog extends JDialog implements PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private static final String BUTTON_OK_TEXT = "OK";
	private static final String BUTTON_CANCEL_TEXT = "Cancel";

	private JOptionPane optionPane;
	/**
	 * Stays CANCEL_OPTION unless OK is pressed with a find text.
	 */
	private int dialogReturnValue = JOptionPane.CANCEL_OPTION;
	private Object[] options = {BUTTON_OK_TEXT, BUTTON_CANCEL_TEXT};

	private JLabel lblTarget;
	private JTextField tbxTarget;
	private JTextField tbxReplace;

	public FindReplaceDialog(Frame ownerFrame, String targetText, String replaceText) {
		super(ownerFrame, true);
		setTitle("Find and Replace Text");

		tbxTarget = new JTextField(targetText, 30);
		tbxReplace = new JTextField(replaceText, 30);

		JPanel pnlCtrls = new JPanel(new BorderLayout(4, 4));
		JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
		lblTarget = new JLabel("Find Text", JLabel.RIGHT);
		labels.add(lblTarget);
		labels.add(new JLabel("Replace With", JLabel.RIGHT));
		pnlCtrls.add(labels, BorderLayout.WEST);

		JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
		controls.add(tbxTarget);
		controls.add(tbxReplace);
		pnlCtrls.add(controls, BorderLayout.CENTER);

		optionPane = new JOptionPane(pnlCtrls,
				JOptionPane.QUESTION_MESSAGE,
				JOptionPane.OK_CANCEL_OPTION,
				null,
				options,
				null);
		setContentPane(optionPane);

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent ce) {
				tbxTarget.requestFocusInWindow();
			}
		});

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

	public String getTargetText() {
		return tbxTarget.getText();
	}

	public String getReplaceText() {
		return tbxReplace.getText();
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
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
		// Reset the value, so pressing the same button again fires another change.
		optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		if (!BUTTON_OK_TEXT.equals(value)) {
			dialogReturnValue = JOptionPane.CANCEL_OPTION;
			setVisible(false);
		} else if (getTargetText().isEmpty()) {
			// Replacing an empty text would insert the replacement between every character.
			lblTarget.setForeground(Color.red);
			lblTarget.setToolTipText("Find text cannot be left empty.");
		} else {
			dialogReturnValue = JOptionPane.OK_OPTION;
			setVisible(false);
		}
	}
}
