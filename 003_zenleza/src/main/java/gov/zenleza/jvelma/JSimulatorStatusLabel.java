/*
 * Each Status carries a background colour, and setStatus paints it. The constructor's
 * setOpaque(true) is needed because a JLabel is transparent by default, and the colour would
 * otherwise not show.
 */
package gov.zenleza.jvelma;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * Status bar label whose background colour tells the simulator's state at a glance.
 */
public class JSimulatorStatusLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	public static enum Status {
		READY(new Color(204, 255, 204)),
		INITIALIZING(new Color(255, 255, 153)),
		RUNNING(new Color(153, 204, 255)),
		FAILED(new Color(255, 153, 153));

		private final Color backColor;

		Status(Color backColor) {
			this.backColor = backColor;
		}

		public Color getBackColor() {
			return backColor;
		}
	}

	public JSimulatorStatusLabel(String text, Status status) {
		super(text);
		setOpaque(true);
		setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
		setStatus(status);
	}

	/**
	 * Changes the text and the state colour in one call.
	 */
	public void setText(String text, Status status) {
		setText(text);
		setStatus(status);
	}

	public void setStatus(Status status) {
		setBackground(status.getBackColor());
	}
}
