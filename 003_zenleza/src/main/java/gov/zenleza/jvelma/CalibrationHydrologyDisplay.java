/*
 * Lays out and draws a hydrology calibration view of four full-width charts stacked top to bottom:
 * observed against simulated runoff with precipitation, potential against actual
 * evapotranspiration, runoff by soil layer and surface, and yearly water-balance sums with ET
 * ratios. The constructor pulls each series from GlobalState's daily, driver or annual stores. It
 * wraps each one in a chart data object with a label, color and display range taken from
 * GlobalState, then attaches it to the left or right axis of a LinearChartConfiguration.
 * drawGraphs renders the three daily charts through DailyPlotter and the yearly chart through
 * YearlyPlotter, blitting each at its configured origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Calibration hydrology display for the VELMA simulator.
 */
public class CalibrationHydrologyDisplay extends DisplayBase
{
	
	/**
	 * Daily Plot #0: Observed and simulated daily runoff
	 */
	private LinearChartConfiguration dpc0;
	
	/**
	 * Daily Plot #1: Simulated Potential evapotranspiration vs. actual evapotranspiration
	 */
	private LinearChartConfiguration dpc1;

	/**
	 * Daily Plot #2: Simulated surface and subsurface runoff by depth
	 */
	private LinearChartConfiguration dpc2;
	
	/**
	 * Yearly Plot #0: Yearly water balance between P, Q, Q-Obs and ET
	 */
	private LinearChartConfiguration ypc0;
	
	/**
	 * Constructor - Accept the graphics 2D source
	 * @param g2Width int Width of the console area
	 * @param g2Height int Height of the console area
	 * @param gS GlobalState All simulator values are housed here - the "bridge" to access data
	 */
	public CalibrationHydrologyDisplay(final int g2Width, final int g2Height, final GlobalState gS)
	{
		super(g2Width, g2Height, gS);
		
		TemporalData	rainData = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
		TemporalData	snowData = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
		// Observed runoff is read from driver data, while every other daily series here is read
		// from the simulator's daily output.
		TemporalData	obsRunoff = gS.getDriverData(GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText());
		TemporalData	simRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		TemporalData	inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
		TemporalData	ppet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());
		TemporalData	allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
		TemporalData	subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
		TemporalData	surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
		
		ILinearChartData yData;
		
		Color	rgbRain = new Color(0, 255, 255);	// 0x00FFFF
		Color	rgbInflow = new Color(139, 0, 204);	// 0x8B00CC

		// Daily Chart #0
		int w = 4 * getQuarterWidth();
		// Every chart is four quarter widths wide and one quarter height tall. Rows start at
		// headerHeight + k × h, so with headerHeight 20 and h 150 the charts start at y = 20, 170,
		// 320 and 470.
		int h = getQuarterHeight();
		int y = headerHeight;
		dpc0 = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		dpc0.setLeftHeader("Q(mm/day)");
		dpc0.setCenterHeader("Runoff and Precipitation");
		dpc0.setRightHeader("P(mm/day)");
		// Both runoff series share the range 0 to maxRunoffDayDisplay on the left axis, so
		// observed and simulated values are drawn to the same scale.
		yData = new DailyLinearChartData("Q (OBS)", Color.red, obsRunoff, 0.0f, gS.maxRunoffDayDisplay);
		dpc0.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new DailyLinearChartData("Q (SIM)", Color.green, simRunoff, 0.0f, gS.maxRunoffDayDisplay);
		dpc0.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		dpc0.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);
		// Snow, rain and inflow all go on the right axis, each flagged inverted, and share the
		// range 0 to maxRainDayDisplay.
		yData = new DailyLinearChartData("Snow", Color.white, snowData, 0.0f, gS.maxRainDayDisplay);
		yData.setChartInverted(true);
		dpc0.addDataSource(yData, LinearChartConfiguration.ChartSide.RIGHT);
		yData = new DailyLinearChartData("Rain", rgbRain, rainData, 0.0f, gS.maxRainDayDisplay);
		yData.setChartInverted(true);
		dpc0.addDataSource(yData, LinearChartConfiguration.ChartSide.RIGHT);
		// Inflow uses the rain maximum rather than a range of its own, so it reads on the same
		// right-axis scale as rain and snow.
		yData = new DailyLinearChartData("Inflow", rgbInflow, inflow, 0.0f, gS.maxRainDayDisplay);
		yData.setChartInverted(true);
		dpc0.addDataSource(yData, LinearChartConfiguration.ChartSide.RIGHT);
		dpc0.setChartScale(1, LinearChartConfiguration.ChartSide.RIGHT);

		
		// Daily Chart #1
		y = headerHeight + h;
		dpc1 = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		dpc1.setLeftHeader("(mm/day)");
		dpc1.setCenterHeader("Evapotranspiration");
		yData = new DailyLinearChartData("Potential ET", Color.yellow, ppet, 0.0f, gS.maxEtDayDisplay);
		dpc1.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new DailyLinearChartData("ET", Color.red, allEt, 0.0f, gS.maxEtDayDisplay);
		dpc1.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		dpc1.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);
	
		y = headerHeight + 2 * h;
		dpc2 = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		dpc2.setLeftHeader("(mm/day)");
		dpc2.setCenterHeader("Simulated Runoff by Layer");
		// The integer argument selects a column of the layered runoff data. Indices 3 down to 0
		// are labelled Layer 4 down to Layer 1, so each label is one more than its index. Surface
		// runoff comes from its own series, and all five share maxSubRunoffDayDisplay.
		yData = new DailyLinearChartData("Layer 4", Color.red, subSurfaceRunoff, 3, 0.0f, gS.maxSubRunoffDayDisplay);
		dpc2.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new DailyLinearChartData("Layer 3", Color.green, subSurfaceRunoff, 2, 0.0f, gS.maxSubRunoffDayDisplay);
		dpc2.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new DailyLinearChartData("Layer 2", Color.yellow, subSurfaceRunoff, 1, 0.0f, gS.maxSubRunoffDayDisplay);
		dpc2.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new DailyLinearChartData("Layer 1", Color.white, subSurfaceRunoff, 0, 0.0f, gS.maxSubRunoffDayDisplay);
		dpc2.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new DailyLinearChartData("Surface", new Color(0xed11c9), surfaceRunoff, 0.0f, gS.maxSubRunoffDayDisplay);
		dpc2.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		dpc2.setChartScale(4, LinearChartConfiguration.ChartSide.LEFT);
		
		// Yearly chart #0
		y = headerHeight + 3 * h;
		ypc0 = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		ypc0.setLeftHeader("(mm/year)");
		ypc0.setCenterHeader("Annual Hydrology (Year-Sum Values)");
		ypc0.setRightHeader("(%)");
		// Annual sums of ET, rain, and observed and simulated runoff share the min/max year-sum
		// display range on the left axis, in mm/year.
		yData = new YearlyLinearChartData("ET", Color.yellow, gS.annualEt, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		ypc0.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new YearlyLinearChartData("Rain", rgbRain, gS.annualRain, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		ypc0.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new YearlyLinearChartData("Q (OBS)", Color.white, gS.annualObsRunoff, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		ypc0.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		yData = new YearlyLinearChartData("Q (SIM)", Color.green, gS.annualRunoff, gS.minHydroYearSumDisplay, gS.maxHydroYearSumDisplay);
		ypc0.addDataSource(yData, LinearChartConfiguration.ChartSide.LEFT);
		ypc0.setChartScale(2, LinearChartConfiguration.ChartSide.LEFT);		
		// Ratio series take two annual arrays, labelled numerator over denominator, here
		// gS.annualEt over gS.annualRain. They use a range of 0 to 1 and a scale factor of 100,
		// matching the (%) right header. For example, ET 450 over rain 900 gives 0.5 in that
		// range, or 50 after the factor.
		yData = new YearlyLinearChartData("ET/Rain", Color.red, gS.annualEt, gS.annualRain, 0.0f, 1.0f);
		yData.setScaleFactor(100.0f);
		ypc0.addDataSource(yData, LinearChartConfiguration.ChartSide.RIGHT);
		// ET/Inflow uses the same range and factor, with annual inflow in place of rain as the
		// denominator.
		yData = new YearlyLinearChartData("ET/Inflow", rgbInflow, gS.annualEt, gS.annualInflow, 0.0f, 1.0f);
		yData.setScaleFactor(100.0f);
		ypc0.addDataSource(yData, LinearChartConfiguration.ChartSide.RIGHT);
		ypc0.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);
	}
	/**
	 * Draws the display for the specified day
	 * @param clock ISimulatorClock instance 
	 */
	@Override
	protected void drawGraphs(final ISimulatorClock clock)
	{
		// Draw daily charts
		blitThis(DailyPlotter.draw(gS, clock, dpc0), dpc0.getOriginX(), dpc0.getOriginY());
		// Each plotter receives the clock as well as GlobalState. The three daily configurations
		// go through DailyPlotter, and only ypc0 goes through YearlyPlotter.
		blitThis(DailyPlotter.draw(gS, clock, dpc1), dpc1.getOriginX(), dpc1.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, dpc2), dpc2.getOriginX(), dpc2.getOriginY());
		
		// Draw yearly charts
		blitThis(YearlyPlotter.draw(gS, clock, ypc0), ypc0.getOriginX(), ypc0.getOriginY());

	}
}
