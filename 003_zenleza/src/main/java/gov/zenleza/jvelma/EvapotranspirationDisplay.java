/*
 * Fetches its daily series and annual arrays from the global state once, in the constructor, and
 * builds three chart configurations that hold them as data sources. On each draw, drawGraphs
 * renders the two daily charts through DailyPlotter and the annual chart through YearlyPlotter for
 * the given clock, then blits each image at its configuration's origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Three charts stacked under the header, each full width and one third high: daily potential and
 * actual evapotranspiration, daily evapotranspiration by soil layer, and the annual sums.
 */
public class EvapotranspirationDisplay extends DisplayBase
{
	private final LinearChartConfiguration dailyConfig;
	private final LinearChartConfiguration layersConfig;
	private final LinearChartConfiguration annualConfig;

	public EvapotranspirationDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		super(widthMain, heightMain, gS);

		TemporalData pet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());
		TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
		TemporalData etLayers = gS.getDailyData(GlobalState.Daily.ET_LAYERS.getKeyText());
		TemporalData airT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText());

		int w = 4 * getQuarterWidth();
		int h = getThirdHeight();
		// The charts stack at headerHeight + i * h; for example, a 30-pixel header with h = 200
		// puts them at y 30, 230 and 430, so they never overlap.
		int y = headerHeight;
		dailyConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		dailyConfig.setLeftHeader("(mm/day)");
		dailyConfig.setCenterHeader("Potential and Actual Evapotranspiration");
		dailyConfig.setRightHeader("(deg C)");
		// Potential ET and ET share the range 0 to maxEtDayDisplay, so both lines can be read
		// against the same left axis.
		ILinearChartData linData = new DailyLinearChartData("Potential ET", Color.yellow, pet, 0f, gS.maxEtDayDisplay);
		dailyConfig.addDataSource(linData, ChartSide.LEFT);
		linData = new DailyLinearChartData("ET", Color.green, allEt, 0f, gS.maxEtDayDisplay);
		dailyConfig.addDataSource(linData, ChartSide.LEFT);
		dailyConfig.setChartScale(1, ChartSide.LEFT);
		// Air temperature has its own range and goes on the right side, so its degrees do not
		// distort the millimetre axis.
		linData = new DailyLinearChartData("AirT", Color.red, airT, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
		dailyConfig.addDataSource(linData, ChartSide.RIGHT);
		dailyConfig.setChartScale(0, ChartSide.RIGHT);

		y = headerHeight + h;
		layersConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		layersConfig.setLeftHeader("(mm/day)");
		layersConfig.setCenterHeader("Evapotranspiration by Layer");
		Color[] layerColors = new Color[] {Color.white, Color.yellow, Color.green, Color.red};
		// The layer count comes from the ET_LAYERS data itself. The loop runs from the deepest
		// layer up, so layer 1 is added last, and the colours repeat every four layers: layer 5
		// (iLayer 4) is white again, like layer 1.
		for (int iLayer = etLayers.getLayerCount() - 1; iLayer >= 0; iLayer--) {
			linData = new DailyLinearChartData("Layer " + (iLayer + 1), layerColors[iLayer % layerColors.length],
					etLayers, iLayer, 0f, gS.maxEtDayDisplay);
			layersConfig.addDataSource(linData, ChartSide.LEFT);
		}
		layersConfig.setChartScale(0, ChartSide.LEFT);

		y = headerHeight + 2 * h;
		annualConfig = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		annualConfig.setLeftHeader("(mm/year)");
		annualConfig.setCenterHeader("Annual Evapotranspiration (Year-Sum Values)");
		annualConfig.setRightHeader("(%)");
		// All three year sums share the hydro year-sum range, so precipitation, potential ET and
		// ET are comparable on one axis.
		linData = new YearlyLinearChartData("Precipitation", Color.cyan, gS.annualPrecip, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		annualConfig.addDataSource(linData, ChartSide.LEFT);
		linData = new YearlyLinearChartData("Potential ET", Color.yellow, gS.annualPet, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		annualConfig.addDataSource(linData, ChartSide.LEFT);
		linData = new YearlyLinearChartData("ET", Color.green, gS.annualEt, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		annualConfig.addDataSource(linData, ChartSide.LEFT);
		annualConfig.setChartScale(2, ChartSide.LEFT);
		// The ratio of ET to potential ET, from 0 to 1 shown as a percent.
		linData = new YearlyLinearChartData("ET/PET", Color.red, gS.annualEt, gS.annualPet, 0f, 1f);
		// The factor multiplies both the values and the range, so a ratio of 0.62 plots as 62 on a
		// 0 to 100 axis.
		linData.setScaleFactor(100f);
		annualConfig.addDataSource(linData, ChartSide.RIGHT);
		annualConfig.setChartScale(0, ChartSide.RIGHT);
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		blitThis(DailyPlotter.draw(gS, clock, dailyConfig), dailyConfig.getOriginX(), dailyConfig.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, layersConfig), layersConfig.getOriginX(), layersConfig.getOriginY());
		blitThis(YearlyPlotter.draw(gS, clock, annualConfig), annualConfig.getOriginX(), annualConfig.getOriginY());
	}
}
