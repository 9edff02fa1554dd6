/*
 * Modal dialog that asks for a source name, a new unique name and a numeric ID, and checks the
 * name and ID against the simulator configuration under one group key. The source field is a combo
 * box when more than one allowed name is given, a read-only text field when one non-empty name is
 * given, and an editable empty field otherwise. Name and ID are validated at construction,
 * whenever their fields lose focus, and again when OK is pressed, and OK closes the dialog only
 * when both pass. Callers show the dialog, then read getDialogValue and the getters once the modal
 * call returns. Without a configuration an error pane is shown instead, and any way of closing it
 * yields CANCEL_OPTION.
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

public class CopyNameAndIdDialog extends JDialog implements ActionListener, PropertyChangeListener {

    private static final long serialVersionUID = 1L;
    private static final String BUTTON_OK_TEXT = "OK";
    private static final String BUTTON_CANCEL_TEXT = "Cancel";
    
    public static final String DEFAULT_SOURCE_NAME_LABEL_TEXT = "Source to Copy";
    public static final String DEFAULT_NAME_LABEL_TEXT = "Target Unique Name";
    public static final String DEFAULT_ID_LABEL_TEXT = "Target Unique ID #";

    private JOptionPane optionPane;
    /**
     * Starts as CANCEL_OPTION and becomes OK_OPTION only in propertyChange after both validators
     * pass, so any other way of closing reports cancel.
     */
    private int dialogReturnValue;
    /**
     * Custom button labels; pressing one sets the option pane's value to that String, which
     * propertyChange compares with BUTTON_OK_TEXT.
     */
    private static Object[] options = {BUTTON_OK_TEXT, BUTTON_CANCEL_TEXT};
    private JPanel pnlCtrls;
    
    /**
     * Prefixes are prepended to validation tooltips only when a validator runs, so text set after
     * construction affects later messages; for example prefix "Cover" gives "Cover Name cannot be
     * left unspecified."
     */
    public String prefixNameText = "";
    public String prefixIdText = "";
    /**
     * Label texts are read once when the labels are built in the constructor; later changes must
     * go through the setLabel setters to reach the screen.
     */
    public String lblSourceNameText = DEFAULT_SOURCE_NAME_LABEL_TEXT;
    public String lblNameText = DEFAULT_NAME_LABEL_TEXT;
    public String lblIdText = DEFAULT_ID_LABEL_TEXT;

    private ISimulatorConfiguration.GroupKey groupKey;
    /**
     * Caller's names are copied here only in the combo box case or the single non-empty name case,
     * and the list stays empty otherwise.
     */
    private List<String> allowedSourceNames;
    
    private JLabel lblSourceName;
    private JComboBox cbxSourceName;
    private JTextField tbxSourceName;
    
    /**
     * Holds whichever source control was built; exactly one of cbxSourceName and tbxSourceName is
     * non-null.
     */
    private JComponent sourceNameComponent;
    
    private JLabel lblName;
    private JLabel lblId;
    private JTextField tbxName;
    private JTextField tbxId;
    
    private ISimulatorConfiguration simConfig;

    public CopyNameAndIdDialog(
            Frame ownerFrame, 
            ISimulatorConfiguration.GroupKey groupKey, 
            ISimulatorConfiguration simConfig,
            List<String> allowedSourceNames) {
        
        super(ownerFrame, true);
        this.dialogReturnValue = JOptionPane.CANCEL_OPTION;

        this.setTitle("Specify Name and ID");
        this.groupKey = groupKey;
        this.simConfig = simConfig;
        
        this.allowedSourceNames = new ArrayList<String>();
        // Chooses the source control by list size: ["A","B"] gives a combo box, ["A"] gives a
        // read-only field showing "A", and null, an empty list or [""] give an editable empty
        // field.
        if ((allowedSourceNames != null) && (allowedSourceNames.size() > 1)) {
            this.allowedSourceNames.addAll(allowedSourceNames);
            this.cbxSourceName = new JComboBox();
            this.cbxSourceName.setModel(new DefaultComboBoxModel(this.allowedSourceNames.toArray(new String[0])));
            this.cbxSourceName.setEditable(false);
            this.sourceNameComponent = this.cbxSourceName;
            this.tbxSourceName = null;
        } else {
            this.tbxSourceName = new JTextField();
            if ((allowedSourceNames != null) 
                    && !allowedSourceNames.isEmpty()
                    && !Utils.isNullOrEmpty(allowedSourceNames.get(0))) {
                this.allowedSourceNames.addAll(allowedSourceNames);
                this.tbxSourceName.setText(allowedSourceNames.get(0));
                this.tbxSourceName.setEditable(false);
            } else {
                this.tbxSourceName.setText("");
                this.tbxSourceName.setEditable(true);
            }
            this.sourceNameComponent = this.tbxSourceName;
            this.cbxSourceName = null;
        }
        
        this.tbxName = new JTextField("");
        this.tbxName = new JTextField("");
        this.tbxId = new JTextField("");
        
        // The validators dereference simConfig, so the input form and its validation are built
        // only when a configuration exists.
        if (this.simConfig != null) {
        
            pnlCtrls = new JPanel(new BorderLayout(4, 4));

            // Labels and controls sit in two single-column grids with the same three rows, so each
            // label lines up with its control.
            JPanel labels = new JPanel(new GridLayout(0, 1, 2, 2));
            this.lblSourceName = new JLabel(this.lblSourceNameText, JLabel.RIGHT);      labels.add(this.lblSourceName);
            this.lblName = new JLabel(this.lblNameText, JLabel.RIGHT);                  labels.add(this.lblName);
            this.lblId = new JLabel(this.lblIdText, JLabel.RIGHT);                      labels.add(this.lblId);
            pnlCtrls.add(labels, BorderLayout.WEST);

            JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
            controls.add(this.sourceNameComponent);
            controls.add(this.tbxName);
            controls.add(this.tbxId);
            pnlCtrls.add(controls, BorderLayout.CENTER);

            // Buttons come from options, so the pane's value becomes the pressed button's label
            // text rather than an Integer option code.
            optionPane = new JOptionPane(
                    pnlCtrls,
                    JOptionPane.QUESTION_MESSAGE,
                    JOptionPane.OK_CANCEL_OPTION,
                    null,
                    options,
                    null);

            this.setContentPane(optionPane);

            // Puts the caret in the name field each time the dialog is shown.
            this.addComponentListener(new ComponentAdapter() {
                
                @Override
                public void componentShown(ComponentEvent ce) {
                    tbxName.requestFocusInWindow();
                }
            });
            
            // Validating on focus loss colors the label or field and sets its tooltip as soon as
            // the user leaves it.
            tbxName.addFocusListener(new FocusListener() {
                
                @Override
                public void focusLost(FocusEvent e) {
                    validateName();
                }
                
                @Override
                public void focusGained(FocusEvent e) { }
            });
            
            tbxId.addFocusListener(new FocusListener() {
                
                @Override
                public void focusLost(FocusEvent e) {
                    validateId();
                }
                
                @Override
                public void focusGained(FocusEvent e) { }
            });
            
            // Both fields are empty at this point, so both labels start red with "cannot be left
            // unspecified" tooltips.
            this.validateName();
            this.validateId();
        }
        else {
            String failMessage = "<html>No Simulator Configuration data available.<br>" + 
                    "Either load an existing configuration or create a new one<br>" + 
                    "before attempting to add configuation data to it.</html>";
            optionPane = new JOptionPane(failMessage, JOptionPane.ERROR_MESSAGE);
            this.setContentPane(optionPane);
            this.setResizable(false);
        }
        
        // Closing the window does nothing by itself; windowClosing instead sets the pane value to
        // an Integer CANCEL_OPTION, which propertyChange handles the same way as the Cancel
        // button.
        this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent we) {
                optionPane.setValue(new Integer(JOptionPane.CANCEL_OPTION));
            }
        });

        // Registered last, after optionPane has been assigned in either branch.
        optionPane.addPropertyChangeListener(this);
        
    }// end constructor
    
    /**
     * Returns OK_OPTION or CANCEL_OPTION; because the dialog is modal, read it after
     * setVisible(true) returns.
     */
    public int getDialogValue() {
        return this.dialogReturnValue;
    }
    
    /**
     * Prefers the combo box selection, then the text field's text.
     */
    public String getSourceName() {
        if (this.cbxSourceName != null) {
            return this.cbxSourceName.getSelectedItem().toString();
        }
        else if (this.tbxSourceName != null) {
            return this.tbxSourceName.getText();
        }
        else {
            return "";
        }
    }
    
    /**
     * Trimmed, and the validators use this same trimmed text, so "  x " is checked and returned as
     * "x".
     */
    public String getSpecifiedName() {
        return this.tbxName.getText().trim();
    }
    
    public String getSpecifiedId() {
        return this.tbxId.getText().trim();
    }
    
    public void setPrefixNameText(String text) {
        this.prefixNameText = text;
    }
    
    public void setPrefixIdText(String text) {
        this.prefixIdText = text;
    }
    
    /**
     * The label setters update the label at once; they need the dialog to have been built with a
     * configuration, since the labels are created only then.
     */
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
    
    /**
     * Only prints the event source to standard output and changes no dialog state.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        
        System.out.println("source=" + ev.getSource().toString());
        
    }
    
    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        
        String propName = ev.getPropertyName();
        // Acts only while visible and only on value changes of this dialog's own option pane.
        boolean actionRequired = isVisible() 
                && (ev.getSource() == optionPane)
                && ((JOptionPane.VALUE_PROPERTY.equals(propName)) || (JOptionPane.INPUT_VALUE_PROPERTY.equals(propName)));
        
        if (actionRequired) {
            Object value = optionPane.getValue();

            if (value == JOptionPane.UNINITIALIZED_VALUE) {
                return; //ignore reset
            }
            
            // Reset the JOptionPane's value. If you don't do this, then
            // if the user presses the same button next time,
            // no property change event will be fired.
            optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

            // Only the String "OK" counts as accept; the Cancel label, the Integer set on window
            // close, and the error pane's button all take the cancel branch. When validation fails
            // the dialog stays open, and because the value was reset, pressing OK again fires a
            // new event.
            if ((this.simConfig != null) && 
                    ((value instanceof String) && value.equals(BUTTON_OK_TEXT))) {
                // Both validators run unconditionally, so both fields get their error marks
                // refreshed even when the first check fails.
                boolean isValidName = this.validateName();
                boolean isValidId = this.validateId();
                if (isValidName && isValidId) {
                    this.dialogReturnValue = JOptionPane.OK_OPTION;
                    setVisible(false);
                }
            } else { //user closed dialog or clicked cancel
                this.dialogReturnValue = JOptionPane.CANCEL_OPTION;
                setVisible(false);
            }
        }
    }
    
    /**
     * A null tip becomes "", so clearing an error always leaves an empty tooltip.
     */
    private void setErrorState(JComponent c, Color foreColor, String tipText) {
        c.setForeground(foreColor);
        c.setToolTipText((tipText == null) ? "" : tipText);
    }
    
    /**
     * Emptiness is checked first and marks the label; only a non-empty name is looked up, and a
     * configuration entry already present under the group key and name marks the text field as a
     * duplicate.
     */
    private boolean validateName() {

        if (Utils.isNullOrEmpty(getSpecifiedName())) {
            String errorMsg = this.prefixNameText + " Name cannot be left unspecified.";
            setErrorState(this.lblName, Color.red, errorMsg);
            return false;
        }
        else {
            setErrorState(this.lblName, Color.black, "");
        }

        String coverKeyText = simConfig.getKeyText(groupKey.getKeyText(), getSpecifiedName());
        Properties props = simConfig.getProperties(coverKeyText);
        if (props != null) {
            String errorMsg = this.prefixNameText + " Name \"" + getSpecifiedName() + "\" is already in use.";
            setErrorState(tbxName, Color.red, errorMsg);
            return false;
        }
        else {
            setErrorState(this.lblName, Color.black, "");
            setErrorState(this.tbxName, Color.black, "");
        }
        
        return true;
    }
    
    /**
     * Checks in order that the ID is non-empty, parses as an int, and matches no "uniqueId"
     * property of any sub-key in the group, stopping at the first failure.
     */
    private boolean validateId() {

        if (Utils.isNullOrEmpty(getSpecifiedId())) {
            String errorMsg = this.prefixIdText + " ID cannot be left unspecified.";
            setErrorState(this.lblId, Color.red, errorMsg);
            return false;
        }
        else {
            setErrorState(this.lblId, Color.black, "");
        }

        // Integer.MIN_VALUE is the fallback on a failed parse, so any text that yields that value,
        // including "-2147483648" itself, is reported as invalid.
        int coverId = Utils.tryParse(getSpecifiedId(), Integer.MIN_VALUE, true);
        if (coverId == Integer.MIN_VALUE) {
            String errorMsg = this.prefixIdText + " ID is not a valid id value.";
            setErrorState(this.lblId, Color.red, errorMsg);
            return false;
        }

        // Check all simulation configuration cover sub-items to ensure 
        // 'UniqueID' values do not use the user-specified value.
        String propertyKeyText = "uniqueId";
        // Uniqueness is compared as text: "007" does not match a stored "7", and a sub-key with no
        // uniqueId property never matches.
        List<String> subKeyTexts = simConfig.getSubKeys(groupKey.getKeyText());
        for (String subKeyText : subKeyTexts) {
            String fullKeyText = simConfig.getKeyText(groupKey.getKeyText(), subKeyText, propertyKeyText);
            String uniqueIdValue = simConfig.getProperty(fullKeyText);
            if (getSpecifiedId().equals(uniqueIdValue)) {
                String errorMsg = this.prefixIdText + " ID \"" + getSpecifiedId() + "\" is already in use.";
                setErrorState(this.tbxId, Color.red, errorMsg);
                return false;
            }
        }
        setErrorState(this.lblId, Color.black, "");
        setErrorState(this.tbxId, Color.black, "");
        
        return true;
    }

}// end class declaration
