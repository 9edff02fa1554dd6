package gov.zenleza.jvelma;

import javax.swing.SwingUtilities;

/**
 * Starts the desktop front end: the main window, built on the Swing event thread.
 */
public class JVelma {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new GuiLauncher());
	}
}
