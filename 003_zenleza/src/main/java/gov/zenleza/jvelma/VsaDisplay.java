package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.jvelma.SpatialPlotConfiguration.ColorMode;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Variable source area (VSA) maps and hydrology charts: the cells whose saturation-excess rain
 * reached the channels in the last step, and the surface soil moisture, side by side on top, with
 * two daily charts stacked below them.
 */
public class VsaDisplay extends DisplayBase
{
	private final SpatialPlotConfiguration spcTopLeft, spcTopRight;
	private final LinearChartConfiguration config0, config1;

	public VsaDisplay(int g2Width, int g2Height, GlobalState gS)
	{
		super(g2Width, g2Height, gS);

		TemporalData rainData = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
		TemporalData snowData = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
		TemporalData obsRunoffData = gS.getDriverData(GlobalState.Driver.OBSERVED_RUNOFF_ALL.getKeyText());
		TemporalData simRunoffData = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		TemporalData surfaceRunoffData = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
		TemporalData vsaData = gS.getDailyData(GlobalState.Daily.VSA.getKeyText());

		// The same layout as StandingWaterDisplay: maps in the top half, two quarter-height charts
		// below.
		int halfWidth = 2 * getQuarterWidth() - 1;
		int quarterHeight = (g2Height / 4) - 1;
		int halfHeight = 2 * quarterHeight - 1;

		// VSA cells are cyan, the other watershed cells gray.
		spcTopLeft = new SpatialPlotConfiguration.Builder(halfWidth, halfHeight).xOrigin(0).yOrigin(0)
				.colorMode(ColorMode.RGB).colorProvider(new VsaPositionSpatialColorProvider()).build();
		spcTopLeft.setLeftHeader("Variable Source Area");

		spcTopRight = new SpatialPlotConfiguration.Builder(halfWidth, halfHeight).xOrigin(halfWidth).yOrigin(0)
				.colorMode(ColorMode.HSB).colorProvider(new SaturationSpatialColorProvider(gS, 0)).build();
		spcTopRight.setLeftHeader("Surface Moisture (%V/V)");

		int y = halfHeight + 1;
		config0 = new LinearChartConfiguration.Builder(g2Width, quarterHeight).yOrigin(y).build();
		config0.setLeftHeader("Q(mm/day)");
		config0.setCenterHeader("Runoff and Precipitation");
		config0.setRightHeader("P(mm/day)");

		ILinearChartData linData = new DailyLinearChartData("Q (OBS)", Color.yellow, obsRunoffData, 0, gS.maxRunoffDayDisplay);
		config0.addDataSource(linData, ChartSide.LEFT);
		linData = new DailyLinearChartData("Q (SIM)", Color.red, simRunoffData, 0, gS.maxRunoffDayDisplay);
		config0.addDataSource(linData, ChartSide.LEFT);
		config0.setChartScale(1, ChartSide.LEFT);

		// Precipitation hangs from the top of the chart.
		linData = new DailyLinearChartData("Snow", Color.white, snowData, 0, gS.maxRainDayDisplay);
		linData.setChartInverted(true);
		config0.addDataSource(linData, ChartSide.RIGHT);
		linData = new DailyLinearChartData("Rain", Color.green, rainData, 0, gS.maxRainDayDisplay);
		linData.setChartInverted(true);
		config0.addDataSource(linData, ChartSide.RIGHT);
		config0.setChartScale(1, ChartSide.RIGHT);

		y = halfHeight + quarterHeight + 1;
		config1 = new LinearChartConfiguration.Builder(g2Width, quarterHeight).yOrigin(y).build();
		config1.setLeftHeader("(mm/day)");
		config1.setCenterHeader("Delineated-Average VSA and Surface Runoff");

		// Both are runoff depths, so they share the runoff scale.
		linData = new DailyLinearChartData("Surface Runoff", new Color(0xed11c9), surfaceRunoffData, 0, gS.maxRunoffDayDisplay);
		config1.addDataSource(linData, ChartSide.LEFT);
		linData = new DailyLinearChartData("VSA", Color.cyan, vsaData, 0, gS.maxRunoffDayDisplay);
		config1.addDataSource(linData, ChartSide.LEFT);
		config1.setChartScale(1, ChartSide.LEFT);
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock)
	{
		// Only the top-right map carries the clock text.
		spcTopRight.setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		blitThis(SpatialPlotter.draw(gS, spcTopLeft), spcTopLeft.getOriginX(), spcTopLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcTopRight), spcTopRight.getOriginX(), spcTopRight.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, config0), config0.getOriginX(), config0.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, config1), config1.getOriginX(), config1.getOriginY());
	}
}
