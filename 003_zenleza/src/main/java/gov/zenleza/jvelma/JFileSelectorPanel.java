package gov.zenleza.jvelma;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A label, a file name text field and a browse button. The browse dialog starts in the current
 * directory, and the chosen file is shown as its name or its full path, per the text context.
 * Focus leaving the panel is reported to the panel's own focus listeners, so a form can treat the
 * panel as one control.
 */
public class JFileSelectorPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * How a browsed file is written into the text field.
	 */
	public static enum TextContext {
		FILE_NAME,
		FULL_NAME
	}

	private JLabel lblFile;
	private JTextField tbxFile;
	private JButton btnBrowse;

	private File currentDirectory = new File(".");
	private TextContext textContext = TextContext.FULL_NAME;
	private boolean browseable = true;
	private boolean useReadOnlyColor = true;

	public JFileSelectorPanel(String labelText, String fileText) {
		super(new GridBagLayout());
		lblFile = new JLabel(labelText);
		tbxFile = new JTextField(fileText);
		btnBrowse = new JButton("...");
		btnBrowse.setMargin(new Insets(0, 4, 0, 4));
		btnBrowse.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});

		final Insets leftSpace = new Insets(0, 4, 0, 0);
		add(lblFile, new Gbc.Builder(0, 0).anchor(GridBagConstraints.LINE_END).Build());
		add(tbxFile, new Gbc.Builder(1, 0).weight(1.0, 0).fill(GridBagConstraints.HORIZONTAL).insets(leftSpace).Build());
		add(btnBrowse, new Gbc.Builder(2, 0).insets(leftSpace).Build());

		final FocusListener focusForwarder = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// Moves between the field and the button stay inside the panel and are not reported.
				final Component opposite = e.getOppositeComponent();
				if ((opposite == null) || !SwingUtilities.isDescendingFrom(opposite, JFileSelectorPanel.this)) {
					final FocusEvent panelEvent = new FocusEvent(JFileSelectorPanel.this, FocusEvent.FOCUS_LOST, e.isTemporary(), opposite);
					for (FocusListener listener : getFocusListeners()) {
						listener.focusLost(panelEvent);
					}
				}
			}
		};
		tbxFile.addFocusListener(focusForwarder);
		btnBrowse.addFocusListener(focusForwarder);
	}

	public String getFileText() {
		return tbxFile.getText();
	}

	public void setFileText(String fileText) {
		tbxFile.setText(fileText);
	}

	public void setEditable(boolean editable) {
		tbxFile.setEditable(editable);
		updateTextBackground();
	}

	/**
	 * When false, a read-only field keeps the normal text background instead of the look and
	 * feel's read-only colour.
	 */
	public void setUseReadOnlyColor(boolean useReadOnlyColor) {
		this.useReadOnlyColor = useReadOnlyColor;
		updateTextBackground();
	}

	public void setBrowseable(boolean browseable) {
		this.browseable = browseable;
		btnBrowse.setVisible(browseable);
		btnBrowse.setEnabled(browseable && isEnabled());
	}

	public void setTextContext(TextContext textContext) {
		this.textContext = textContext;
	}

	/**
	 * Directory where the browse dialog starts.
	 */
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		lblFile.setEnabled(enabled);
		tbxFile.setEnabled(enabled);
		btnBrowse.setEnabled(enabled && browseable);
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		lblFile.setToolTipText(text);
		tbxFile.setToolTipText(text);
	}

	private void updateTextBackground() {
		final boolean showAsEditable = tbxFile.isEditable() || !useReadOnlyColor;
		final Color backColor = UIManager.getColor(showAsEditable ? "TextField.background" : "TextField.inactiveBackground");
		if (backColor != null) {
			// A plain Color, unlike the look and feel's own, is not swapped when editability changes.
			tbxFile.setBackground(new Color(backColor.getRGB()));
		}
	}

	private void browse() {
		final JFileChooser fc = new JFileChooserWithLnkSupression();
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setDialogTitle(lblFile.getText());
		if (currentDirectory != null) {
			fc.setCurrentDirectory(currentDirectory);
			if (!getFileText().trim().isEmpty()) {
				final File typedFile = new File(getFileText().trim());
				fc.setSelectedFile(typedFile.isAbsolute() ? typedFile : new File(currentDirectory, getFileText().trim()));
			}
		}
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			final File selectedFile = fc.getSelectedFile();
			setFileText((textContext == TextContext.FILE_NAME) ? selectedFile.getName() : selectedFile.getAbsolutePath());
		}
	}
}
