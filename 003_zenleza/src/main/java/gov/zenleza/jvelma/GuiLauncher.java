/*
 * Runnable that builds the main frame, makes it visible and exit-on-close, then gives it a
 * two-buffer strategy after it has become displayable.
 */
package gov.zenleza.jvelma;

import javax.swing.JFrame;

class GuiLauncher implements Runnable {

    @Override
    public void run() {
        JFrame viewerFrame = new JVelmaFrame();
		viewerFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		viewerFrame.setResizable(true);
		viewerFrame.setVisible(true);
		// Create Double-Buffered BufferStrategy
		viewerFrame.createBufferStrategy(2);
		return;
    }
    
}
