package gov.zenleza.jvelma;

import java.awt.Color;
import java.util.Map;

/**
 * Chart series with one value per year: a yearly value, or the ratio of two yearly values.
 */
class YearlyLinearChartData extends LinearChartData {

	private final Map<Integer, Float> data;
	/**
	 * Null for a plain yearly series.
	 */
	private final Map<Integer, Float> divisorData;

	public YearlyLinearChartData(String name, Color color, Map<Integer, Float> yearlyData, float dataMin, float dataMax) {
		this(name, color, yearlyData, null, dataMin, dataMax);
	}

	public YearlyLinearChartData(String name, Color color, Map<Integer, Float> yearlyData,
			Map<Integer, Float> divisorData, float dataMin, float dataMax) {
		super(name, color, dataMin, dataMax);
		this.data = yearlyData;
		this.divisorData = divisorData;
	}

	/**
	 * A year without a value, or a ratio with a zero or missing divisor, plots as 0. For example,
	 * 450 over 900 gives 0.5, which a scale factor of 100 shows as 50.
	 */
	@Override
	public float getPlotValue(int year, float chartHeight) {
		float dataVal = getValue(data, year);
		if (divisorData != null) {
			float divisor = getValue(divisorData, year);
			dataVal = (divisor == 0f) ? 0f : dataVal / divisor;
		}
		return (dataVal * dataScaleFactor - dataMin) * chartHeight / dataRange;
	}

	@Override
	public int getDataElementsCount() {
		return (data == null) ? 0 : data.size();
	}

	private static float getValue(Map<Integer, Float> yearlyData, int year) {
		Float value = (yearlyData == null) ? null : yearlyData.get(year);
		return (value == null) ? 0f : value;
	}
}
