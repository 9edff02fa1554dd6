/*
 * Builds four yearly charts once and redraws them from the simulation state on each draw. The
 * constructor gives each LinearChartConfiguration a band of the display and its
 * YearlyLinearChartData sources, which read the GlobalState annual maps keyed by year. Each source
 * comes with its own display range. The loss chart also takes a day count per year from
 * getDaysInYears. drawGraphs has YearlyPlotter render each configuration to an image and blits the
 * image at that configuration's origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SimulatorClock;

import java.awt.Color;
import java.util.Map;
import java.util.TreeMap;

/**
 * Four yearly charts stacked under the header, each full width and one quarter high: the water
 * balance sums, the year-end plant carbon, the year-end soil carbon, and the mean daily nitrogen
 * and carbon losses of each year.
 */
public class AnnualDisplay extends DisplayBase
{
	/**
	 * Indexed top to bottom. drawGraphs paints them in this order.
	 */
	private final LinearChartConfiguration[] chartConfigs = new LinearChartConfiguration[4];

	public AnnualDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		super(widthMain, heightMain, gS);

		// The charts are as wide as four quarter widths. The bands start at headerHeight and stack
		// down by h, so band k starts at headerHeight + k * h.
		int w = 4 * getQuarterWidth();
		int h = getQuarterHeight();

		LinearChartConfiguration config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight).build();
		config.setLeftHeader("(mm/year)");
		config.setCenterHeader("Annual Hydrology (Year-Sum Values)");
		// All four hydrology sources share the year-sum display range, so their lines can be
		// compared on one left axis.
		ILinearChartData yData = new YearlyLinearChartData("PET", Color.yellow, gS.annualPet, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("ET", Color.red, gS.annualEt, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("Q (SIM)", Color.green, gS.annualRunoff, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("Precipitation", Color.cyan, gS.annualPrecip, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		// Makes Precipitation, the fourth left source, the one whose range labels the left axis.
		config.setChartScale(3, ChartSide.LEFT);
		chartConfigs[0] = config;

		config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight + h).build();
		config.setLeftHeader("(g C/m^2)");
		config.setCenterHeader("Plant Carbon (Year-End Values)");
		// The biomass display range holds the three plant lines on one scale.
		yData = new YearlyLinearChartData("BgBiomass", Color.pink, gS.annualFinBgBiomass, gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("AgBiomass", Color.cyan, gS.annualFinAgBiomass, gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("Biomass", Color.green, gS.annualFinBiomass, gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		config.setChartScale(2, ChartSide.LEFT);
		chartConfigs[1] = config;

		config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight + 2 * h).build();
		config.setLeftHeader("(g C/m^2)");
		config.setCenterHeader("Soil Carbon (Year-End Values)");
		config.setRightHeader("(g C/m^2)");
		yData = new YearlyLinearChartData("BgLitter", Color.pink, gS.annualFinBgLitter, gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("AgLitter", Color.cyan, gS.annualFinAgLitter, gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
		config.addDataSource(yData, ChartSide.LEFT);
		// The litter lines take their left axis from AgLitter. Humus is added on the right with
		// its own range and gives the right axis its labels.
		config.setChartScale(1, ChartSide.LEFT);
		yData = new YearlyLinearChartData("Humus", Color.yellow, gS.annualFinHumus, gS.minHumusDayDisplay, gS.maxHumusDayDisplay);
		config.addDataSource(yData, ChartSide.RIGHT);
		config.setChartScale(0, ChartSide.RIGHT);
		chartConfigs[2] = config;

		// Each year's loss sum over its days gives the mean daily loss, shown in mg on the same
		// scales as the daily loss charts.
		Map<Integer, Float> days = getDaysInYears(gS);
		// Each nitrogen series uses the same 0 to maxDonLossDayDisplay range, so DIN, NO3, NH4 and
		// DON share the left axis. DOC gets its own range on the right.
		config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight + 3 * h).build();
		config.setLeftHeader("(mg N/day/m^2)");
		config.setCenterHeader("DIN, NO3, NH4, DON and DOC Loss (Year-Mean Values)");
		config.setRightHeader("(mg C/day/m^2)");
		yData = new YearlyLinearChartData("DIN", Color.white, gS.annualQtDin, days, 0f, gS.maxDonLossDayDisplay);
		yData.setScaleFactor(1000f);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("NO3", Color.blue, gS.annualQtNo3, days, 0f, gS.maxDonLossDayDisplay);
		yData.setScaleFactor(1000f);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("NH4", Color.green, gS.annualQtNh4, days, 0f, gS.maxDonLossDayDisplay);
		yData.setScaleFactor(1000f);
		config.addDataSource(yData, ChartSide.LEFT);
		yData = new YearlyLinearChartData("DON", Color.red, gS.annualQtDon, days, 0f, gS.maxDonLossDayDisplay);
		yData.setScaleFactor(1000f);
		config.addDataSource(yData, ChartSide.LEFT);
		config.setChartScale(0, ChartSide.LEFT);
		yData = new YearlyLinearChartData("DOC", Color.yellow, gS.annualQtDoc, days, 0f, gS.maxDocLossDayDisplay);
		yData.setScaleFactor(1000f);
		config.addDataSource(yData, ChartSide.RIGHT);
		config.setChartScale(0, ChartSide.RIGHT);
		chartConfigs[3] = config;
	}

	/**
	 * @return the number of days of each simulation year, e.g. 366 for 2000 and 365 for 2001
	 */
	static Map<Integer, Float> getDaysInYears(GlobalState gS)
	{
		// A TreeMap keeps the years in ascending order. The keys run from syear to eyear
		// inclusive. If syear is after eyear, the map is empty.
		Map<Integer, Float> days = new TreeMap<Integer, Float>();
		for (int year = gS.syear; year <= gS.eyear; year++) {
			// getDayCount over a one-year span gives that year's length as a float, ready to
			// divide the float loss sums.
			days.put(year, (float) SimulatorClock.getDayCount(year, year));
		}
		return days;
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		for (LinearChartConfiguration config : chartConfigs) {
			// Each chart is redrawn from the current state of gS on every call. Nothing is cached
			// between draws.
			blitThis(YearlyPlotter.draw(gS, clock, config), config.getOriginX(), config.getOriginY());
		}
	}
}
