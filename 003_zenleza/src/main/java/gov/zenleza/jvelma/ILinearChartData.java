package gov.zenleza.jvelma;

/**
 * One series of a line chart: its name, color and value range, and its values as pixel heights.
 */
interface ILinearChartData {

	String getName();

	/**
	 * @return the packed ARGB color of the line
	 */
	int getColor();

	/**
	 * An inverted series hangs from the top of the chart.
	 */
	boolean isChartInverted();

	void setChartInverted(boolean chartInverted);

	float getMinValue();

	float getMaxValue();

	/**
	 * @return the value at the given index (a day or a year) as a height in pixels, 0 at
	 * getMinValue and chartHeight at getMaxValue
	 */
	float getPlotValue(int index, float chartHeight);

	/**
	 * Multiplies the values and the value range by scaleFactor.
	 */
	void setScaleFactor(float scaleFactor);

	/**
	 * @return the number of indices that hold values
	 */
	int getDataElementsCount();
}
