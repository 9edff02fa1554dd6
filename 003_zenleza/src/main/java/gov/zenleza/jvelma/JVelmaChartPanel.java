package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.VelmaSimulatorEngine;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * The Chart tab: shows the chosen display drawn for the engine's current clock. Each repaint
 * draws the display anew, so a repaint per simulated day shows that day.
 */
class JVelmaChartPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private VelmaSimulatorEngine simEngine;
	private JVelmaFrame.IChartDisplay chartDisplay;

	public JVelmaChartPanel() {
		setBackground(Color.BLACK);
	}

	public VelmaSimulatorEngine getEngine() {
		return simEngine;
	}

	public void setEngine(VelmaSimulatorEngine simEngine) {
		this.simEngine = simEngine;
		repaint();
	}

	/**
	 * A null display leaves the panel black.
	 */
	public void setDisplay(JVelmaFrame.IChartDisplay chartDisplay) {
		this.chartDisplay = chartDisplay;
		repaint();
	}

	/**
	 * @return an image of the panel's size holding what the panel shows: the display drawn for
	 * the engine's clock at its top-left corner over a black background.
	 */
	public BufferedImage createChartImage() {
		BufferedImage bim = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bim.createGraphics();
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, bim.getWidth(), bim.getHeight());
		final VelmaSimulatorEngine engine = simEngine;
		final JVelmaFrame.IChartDisplay display = chartDisplay;
		if ((engine != null) && (display != null) && (engine.getGlobalState() != null)) {
			// The same lock the frame holds while it reads the engine's state.
			synchronized (engine) {
				g2.drawImage(display.drawChart(engine.getGlobalState().getClock()), 0, 0, null);
			}
		}
		g2.dispose();
		return bim;
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		g.drawImage(createChartImage(), 0, 0, null);
	}
}
