package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Four yearly charts stacked under the header, each full width and one quarter high: the observed
 * stream concentration of DON, NH4, NO3 and DOC (the year's mean of the daily values) against the
 * simulated one (the year's loss carried by the year's runoff).
 */
public class CalibrationNutrientsAnnualDisplay extends DisplayBase
{
	private final LinearChartConfiguration[] chartConfigs = new LinearChartConfiguration[4];

	public CalibrationNutrientsAnnualDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		super(widthMain, heightMain, gS);

		String[] titles = { "DON", "NH4", "NO3", "DOC" };
		GlobalState.Driver[] observedDrivers = {
			GlobalState.Driver.OBSERVED_DON, GlobalState.Driver.OBSERVED_NH4,
			GlobalState.Driver.OBSERVED_NO3, GlobalState.Driver.OBSERVED_DOC };
		List<Map<Integer, Float>> observedSums = Arrays.asList(gS.annualObsDon, gS.annualObsNh4, gS.annualObsNo3, gS.annualObsDoc);
		List<Map<Integer, Float>> lossSums = Arrays.asList(gS.annualQtDon, gS.annualQtNh4, gS.annualQtNo3, gS.annualQtDoc);
		Map<Integer, Float> days = AnnualDisplay.getDaysInYears(gS);

		int w = 4 * getQuarterWidth();
		int h = getQuarterHeight();
		for (int iChart = 0; iChart < chartConfigs.length; iChart++) {
			// Both lines share the scale of the observed daily values.
			float maxValue = CalibrationNutrientsDisplay.getObservedMax(gS.getDriverData(observedDrivers[iChart].getKeyText()));

			LinearChartConfiguration config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight + iChart * h).build();
			config.setLeftHeader("(mg/L)");
			config.setCenterHeader(titles[iChart] + " Stream Concentration (Year-Mean Values)");
			ILinearChartData yData = new YearlyLinearChartData(titles[iChart] + " (OBS)", Color.yellow, observedSums.get(iChart), days, 0f, maxValue);
			config.addDataSource(yData, ChartSide.LEFT);
			// g/m^2 over mm (L/m^2) is g/L; the factor of 1000 gives mg/L.
			yData = new YearlyLinearChartData(titles[iChart] + " (SIM)", Color.red, lossSums.get(iChart), gS.annualRunoff, 0f, maxValue / 1000f);
			yData.setScaleFactor(1000f);
			config.addDataSource(yData, ChartSide.LEFT);
			config.setChartScale(0, ChartSide.LEFT);
			chartConfigs[iChart] = config;
		}
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		for (LinearChartConfiguration config : chartConfigs) {
			blitThis(YearlyPlotter.draw(gS, clock, config), config.getOriginX(), config.getOriginY());
		}
	}
}
