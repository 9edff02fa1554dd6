package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;

/**
 * Configuration of one spatial plot: its size and place in the display, its headers, and the
 * color provider that colors its cells and its color bar.
 */
class SpatialPlotConfiguration {

	/**
	 * The color scheme of the plot's color provider: a hue scale, or red/green/blue intensities.
	 */
	public enum ColorMode {
		HSB, RGB
	}

	private final int xOrigin;
	private final int yOrigin;
	private final int totalWidth;
	private final int totalHeight;
	private final ColorMode colorMode;
	private final ISpatialColorProvider colorProvider;

	private String leftHeader = "";
	private String rightHeader = "";

	/**
	 * Builds a configuration
	 */
	public static class Builder {
		private int totalWidth;
		private int totalHeight;
		private int xOrigin = 0;
		private int yOrigin = 0;
		private ColorMode colorMode = ColorMode.HSB;
		private ISpatialColorProvider colorProvider = null;

		public Builder(int width, int height) {
			this.totalWidth = width;
			this.totalHeight = height;
		}

		public Builder xOrigin(int xOrigin) {
			this.xOrigin = xOrigin;
			return this;
		}

		public Builder yOrigin(int yOrigin) {
			this.yOrigin = yOrigin;
			return this;
		}

		public Builder colorMode(ColorMode colorMode) {
			this.colorMode = colorMode;
			return this;
		}

		public Builder colorProvider(ISpatialColorProvider colorProvider) {
			this.colorProvider = colorProvider;
			return this;
		}

		public SpatialPlotConfiguration build() {
			return new SpatialPlotConfiguration(this);
		}
	}

	/**
	 * Values are copied, so changing the builder afterwards does not affect this configuration.
	 */
	public SpatialPlotConfiguration(Builder builder) {
		this.xOrigin = builder.xOrigin;
		this.yOrigin = builder.yOrigin;
		this.totalWidth = builder.totalWidth;
		this.totalHeight = builder.totalHeight;
		this.colorMode = builder.colorMode;
		this.colorProvider = builder.colorProvider;
	}

	public int getOriginX() {
		return xOrigin;
	}

	public int getOriginY() {
		return yOrigin;
	}

	/**
	 * @return The total width of the plot
	 */
	public int getWidth() {
		return totalWidth;
	}

	/**
	 * @return The total height of the plot
	 */
	public int getHeight() {
		return totalHeight;
	}

	public String getLeftHeader() {
		return leftHeader;
	}

	public void setLeftHeader(String text) {
		this.leftHeader = text;
	}

	public String getRightHeader() {
		return rightHeader;
	}

	public void setRightHeader(String text) {
		this.rightHeader = text;
	}

	/**
	 * The color bar shows the provider's value range, so a plot without a provider has none.
	 */
	public boolean isColorBarEnabled() {
		return colorProvider != null;
	}

	/**
	 * Without a color provider every cell is black.
	 */
	public int getColor(int xPos, int yPos, int iSize, GlobalState gS) {
		return (colorProvider == null) ? Color.BLACK.getRGB() : colorProvider.getColor(xPos, yPos, iSize, gS);
	}

	public int getColor(float value, GlobalState gS) {
		return (colorProvider == null) ? Color.BLACK.getRGB() : colorProvider.getColor(value, gS);
	}

	public float getMinValue(GlobalState gS) {
		return (colorProvider == null) ? 0f : colorProvider.getMinValue(gS);
	}

	public float getMaxValue(GlobalState gS) {
		return (colorProvider == null) ? 0f : colorProvider.getMaxValue(gS);
	}
}
