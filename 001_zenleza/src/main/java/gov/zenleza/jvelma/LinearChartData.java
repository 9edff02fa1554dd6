/*
 * Base for a named, colored chart series whose subclasses supply the plotted value per day. It
 * keeps the unscaled bounds given at construction and derives the current min, max and range from
 * them through the scale factor.
 */
package gov.zenleza.jvelma;

import java.awt.Color;

/**
 * Monthly or Daily data
 *
 */
public abstract class LinearChartData implements ILinearChartData {
	
	protected String name;
	protected Color color;	
	protected boolean chartInverted;
	protected float dataMin;
	protected float dataMax;
	protected float dataRange;		
	protected float dataScaleFactor;
	protected LinearPlotStyle plotStyle;
	/**
	 * The unscaled bounds let each setScaleFactor call start from the originals, so factors do not
	 * compound. Bounds of 0 to 50 with factor 2 become 0 to 100, and a later factor of 0.5 gives 0
	 * to 25.
	 */
	private float baseMin;
	private float baseMax;
	
	protected LinearChartData(String name, Color color, float dataMin, float dataMax) {	
		this.name = name;
		this.color = color;
		this.dataMin = dataMin;
		this.dataMax = dataMax;		
		this.baseMin = dataMin;
		this.baseMax = dataMax;
		dataRange = dataMax - dataMin;	
		plotStyle = LinearPlotStyle.LINE;		
		
		setScaleFactor(1.0f);
		setChartInverted(false);				
	}
	
	public String getName() {
		return name;
	}
	
	public int getColor() {
		// Returned as Color's packed ARGB int.
		return color.getRGB();
	}
				
	public boolean isChartInverted() {
		return chartInverted;
	}

	public void setChartInverted(boolean chartInverted) {
		this.chartInverted = chartInverted;
	}

	public float getMinValue() {
		return dataMin;
	}
	
	public float getMaxValue() {
		return dataMax;
	}
	
	public abstract float getPlotValue(int day, float iWidth);

	public LinearPlotStyle getPlotStyle() {
		return plotStyle;
	}

	public void setPlotStyle(LinearPlotStyle plotStyle) {
		this.plotStyle = plotStyle;
	}
	
	/**
	 * Sets the data scale factor and initializes/resets, i.e. maximum/range
	 * 
	 * @param scaleFactor
	 */
	public void setScaleFactor(float scaleFactor) {
		this.dataScaleFactor = scaleFactor;
		this.dataMin = baseMin * scaleFactor;
		this.dataMax = baseMax * scaleFactor;		
		dataRange = dataMax - dataMin;
	}
}
