package gov.zenleza.jvelma;

import java.awt.Component;
import java.awt.Window;

import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Listener of the main window's File menu. Each time the menu opens, the window's Save items are
 * enabled to match whether a configuration is loaded, so a Save cannot run without one.
 */
class FileMenuListener implements MenuListener {
	@Override
	public void menuSelected(MenuEvent e) {
		Window window = SwingUtilities.getWindowAncestor((Component) e.getSource());
		if (window instanceof JVelmaFrame) {
			((JVelmaFrame) window).updateFileMenuItemsStatus();
		}
	}

	@Override
	public void menuDeselected(MenuEvent e) {
	}

	@Override
	public void menuCanceled(MenuEvent e) {
	}
}
