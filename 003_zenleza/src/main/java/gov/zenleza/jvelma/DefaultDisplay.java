/*
 * Shows one soil layer: four colour maps and one daily chart, all built in the constructor and
 * drawn on each pass. The constructor fetches the layer's pools and daily series from GlobalState
 * by key text. It passes them, with the zero-based layer, to HSB colour providers and to
 * DailyLinearChartData. doPreDraw writes the clock text into the top-right map's header.
 * drawGraphs renders the four maps with SpatialPlotter and the chart with DailyPlotter, then blits
 * each at its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.jvelma.SpatialPlotConfiguration.ColorMode;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * The state of one soil layer: moisture, temperature, NH4 and NO3 maps in a 2x2 grid over the top
 * three quarters of the height, with a daily chart of the layer's runoff and moisture below.
 */
public class DefaultDisplay extends DisplayBase
{
	/**
	 * The four maps, laid out as a 2x2 grid.
	 */
	private final SpatialPlotConfiguration spcTopLeft, spcTopRight, spcMidLeft, spcMidRight;
	/**
	 * The daily chart of the layer's runoff and moisture along the bottom.
	 */
	private final LinearChartConfiguration linConfig;

	/**
	 * @param iLayer zero-based soil layer; the headers show it one-based
	 */
	public DefaultDisplay(int widthMain, int heightMain, GlobalState gS, int iLayer)
	{
		super(widthMain, heightMain, gS);

		// These pool and series objects are handed straight to the providers and chart data below.
		// A wrong key here shows up as a missing map or line.
		SpatialData temperaturePool = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS.getKeyText());
		SpatialData nh4Pool = gS.getSpatialDataPool(GlobalState.SpatialPool.NH4.getKeyText());
		SpatialData no3Pool = gS.getSpatialDataPool(GlobalState.SpatialPool.NO3.getKeyText());
		TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
		TemporalData moistureLayers = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());
		final int layerNumber = iLayer + 1;

		// The same layout as TemperatureDisplay.
		int spcW = 2 * getQuarterWidth() - 1;
		// Two map rows split the top three quarters of the height. For example, heightMain 800
		// gives 600 / 2 = 300 per row, so the second row starts at y 300.
		int h = (int) ((3f * (heightMain / 4f)) / 2f);

		// Moisture takes the state and the layer and needs no explicit range. The other three maps
		// pass a min and max for their colour scale.
		spcTopLeft = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(0).yOrigin(0).colorMode(ColorMode.HSB)
				.colorProvider(new SaturationSpatialColorProvider(gS, iLayer)).build();
		spcTopLeft.setLeftHeader("Layer " + layerNumber + " Soil Moisture (%V/V)");

		// The top-right map starts at spcW, so the two columns meet without overlap.
		spcTopRight = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(spcW).yOrigin(0).colorMode(ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, temperaturePool, gS.minAirTSpatialDisplay, gS.maxAirTSpatialDisplay)).build();
		spcTopRight.setLeftHeader("Layer " + layerNumber + " Temperature (degC)");

		// NH4 and NO3 are coloured from 0 up to their own spatial display maximum.
		spcMidLeft = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(0).yOrigin(h).colorMode(ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, nh4Pool, 0.0f, gS.maxNh4SpatialDisplay)).build();
		spcMidLeft.setLeftHeader("Layer " + layerNumber + " NH4 (gN/m^2)");

		spcMidRight = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(spcW).yOrigin(h).colorMode(ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, no3Pool, 0.0f, gS.maxNo3SpatialDisplay)).build();
		spcMidRight.setLeftHeader("Layer " + layerNumber + " NO3 (gN/m^2)");

		int linW = 4 * getQuarterWidth();
		// With heightMain 800, the chart starts at 601 and is 199 high. It sits one pixel below
		// the maps and ends at 800.
		int linH = (heightMain / 4) - 1;
		int y = 3 * (heightMain / 4) + 1;
		linConfig = new LinearChartConfiguration.Builder(linW, linH).xOrigin(0).yOrigin(y).build();
		linConfig.setLeftHeader("(mm/day)");
		linConfig.setCenterHeader("Layer " + layerNumber + " Runoff and Soil Moisture");
		linConfig.setRightHeader("(%V/V)");

		// The layer index selects this layer's values from the layered runoff series. The left
		// axis spans 0 to maxSubRunoffDayDisplay.
		ILinearChartData linData = new DailyLinearChartData("Runoff", Color.RED, subSurfaceRunoff, iLayer, 0f, gS.maxSubRunoffDayDisplay);
		linConfig.addDataSource(linData, ChartSide.LEFT);
		linConfig.setChartScale(0, ChartSide.LEFT);

		// The daily moisture is a volume fraction; the factor of 100 shows it as a percent.
		linData = new DailyLinearChartData("Soil Moisture", Color.CYAN, moistureLayers, iLayer, 0f, 1f);
		linData.setScaleFactor(100f);
		linConfig.addDataSource(linData, ChartSide.RIGHT);
		// The right axis takes its labels from the moisture source.
		linConfig.setChartScale(0, ChartSide.RIGHT);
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
		// The maps are drawn first and the daily chart last.
		blitThis(SpatialPlotter.draw(gS, spcTopLeft), spcTopLeft.getOriginX(), spcTopLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcTopRight), spcTopRight.getOriginX(), spcTopRight.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcMidLeft), spcMidLeft.getOriginX(), spcMidLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcMidRight), spcMidRight.getOriginX(), spcMidRight.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, linConfig), linConfig.getOriginX(), linConfig.getOriginY());
	}
}
