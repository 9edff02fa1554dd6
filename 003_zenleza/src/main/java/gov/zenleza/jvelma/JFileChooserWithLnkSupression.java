package gov.zenleza.jvelma;

import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that does not list Windows shortcut (.lnk) files, which the chooser would
 * otherwise follow to their targets instead of treating them as files.
 */
public class JFileChooserWithLnkSupression extends JFileChooser {
	private static final long serialVersionUID = 1L;

	@Override
	public boolean accept(File f) {
		if ((f != null) && f.getName().toLowerCase().endsWith(".lnk")) {
			return false;
		}
		return super.accept(f);
	}
}
