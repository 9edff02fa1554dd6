package gov.zenleza.jvelma;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints built in one expression: new Gbc.Builder(x, y).fill(...).Build(). Anything
 * not given keeps the GridBagConstraints default.
 */
public class Gbc extends GridBagConstraints {
	private static final long serialVersionUID = 1L;

	private Gbc(Builder builder) {
		super();
		gridx = builder.gridx;
		gridy = builder.gridy;
		gridwidth = builder.gridwidth;
		gridheight = builder.gridheight;
		weightx = builder.weightx;
		weighty = builder.weighty;
		anchor = builder.anchor;
		fill = builder.fill;
		insets = builder.insets;
	}

	public static class Builder {
		private int gridx;
		private int gridy;
		private int gridwidth = 1;
		private int gridheight = 1;
		private double weightx = 0.0;
		private double weighty = 0.0;
		private int anchor = GridBagConstraints.CENTER;
		private int fill = GridBagConstraints.NONE;
		private Insets insets = new Insets(0, 0, 0, 0);

		/**
		 * The cell at column gridx and row gridy.
		 */
		public Builder(int gridx, int gridy) {
			this.gridx = gridx;
			this.gridy = gridy;
		}

		/**
		 * Number of columns and rows the component spans.
		 */
		public Builder width(int gridwidth, int gridheight) {
			this.gridwidth = gridwidth;
			this.gridheight = gridheight;
			return this;
		}

		public Builder weight(double weightx, double weighty) {
			this.weightx = weightx;
			this.weighty = weighty;
			return this;
		}

		public Builder anchor(int anchor) {
			this.anchor = anchor;
			return this;
		}

		public Builder fill(int fill) {
			this.fill = fill;
			return this;
		}

		/**
		 * The given Insets are copied, so one Insets can serve several components.
		 */
		public Builder insets(Insets insets) {
			this.insets = (Insets) insets.clone();
			return this;
		}

		public Gbc Build() {
			return new Gbc(this);
		}
	}
}
