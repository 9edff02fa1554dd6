/*
 * Builds a display of ground temperature. Four maps in a two-by-two grid show ground-temperature
 * layers 0 to 3, and a full-width daily chart along the bottom quarter plots those layers together
 * with surface and air temperature. Every map and chart series uses the same air-temperature
 * display range, so a color or height means the same temperature in every panel. The
 * configurations are built once in the constructor. doPreDraw puts the clock text into the
 * top-right map's header, and drawGraphs renders and copies all five panels.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.jvelma.SpatialPlotConfiguration.ColorMode;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

public class TemperatureDisplay extends DisplayBase
{
	private SpatialPlotConfiguration spcTopLeft, spcTopRight, spcMidLeft, spcMidRight;
	private LinearChartConfiguration linConfig;

	public TemperatureDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		super(widthMain,heightMain,gS);
		
		SpatialData gtLayer = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS.getKeyText());

		TemporalData airT = gS.getDailyData(GlobalState.Daily.AIR_TEMPERATURE.getKeyText());
		TemporalData surfaceT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_SURFACE.getKeyText());
		TemporalData groundLayerT = gS.getDailyData(GlobalState.Daily.GROUND_TEMPERATURE_LAYERS.getKeyText());

		// The maps in the right column start at x = spcW, one pixel short of two quarter widths.
		int spcW = 2*getQuarterWidth()-1;
		
		// Each map row is half of the top three quarters of the height: a height of 800 gives map
		// rows 300 px tall at y 0 and 300.
		int h = (int)((3f*(heightMain/4f))/2f);		
		int x=0;
		int y=0;
		
		// The first argument selects the layer within the ground-temperature pool, and the headers
		// show it plus one.
		ISpatialColorProvider colorist = new LayeredSpatialPoolColorProvider(0, gtLayer, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
		spcTopLeft = new SpatialPlotConfiguration.Builder(spcW,h).xOrigin(x).yOrigin(y).colorMode(ColorMode.HSB).colorProvider(colorist).build();
		spcTopLeft.setLeftHeader("Layer 1 Temperature (degC)");

		x = spcW;
		y = 0;
		colorist = new LayeredSpatialPoolColorProvider(1, gtLayer, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
		spcTopRight = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(x).yOrigin(y).colorMode(ColorMode.HSB).colorProvider(colorist).build();
		spcTopRight.setLeftHeader("Layer 2 Temperature (degC)");
		
		x = 0;
		y = h;
		colorist = new LayeredSpatialPoolColorProvider(2, gtLayer, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
		spcMidLeft = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(x).yOrigin(y).colorMode(ColorMode.HSB).colorProvider(colorist).build();
		spcMidLeft.setLeftHeader("Layer 3 Temperature (degC)");

		x = spcW;
		y = h;
		colorist = new LayeredSpatialPoolColorProvider(3, gtLayer, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
		spcMidRight = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(x).yOrigin(y).colorMode(ColorMode.HSB).colorProvider(colorist).build();
		spcMidRight.setLeftHeader("Layer 4 Temperature (degC)");

		// Now the linear chart
		int linW = 4*getQuarterWidth();
		int linH = (heightMain/4)-1;
		
		x=0;
		y = 3*(heightMain/4);
		y += 1;
		
		linConfig = new LinearChartConfiguration.Builder(linW, linH).xOrigin(x).yOrigin(y).build();
		linConfig.setLeftHeader("(degC)");
		linConfig.setCenterHeader("Daily Temperature");
		
        // The layer series pass the same zero-based layer index as the maps, so "Layer 4" reads
        // index 3. The surface and air series read single-valued daily data and take no index.
        ILinearChartData linData = new DailyLinearChartData("Layer 4",  Color.CYAN,	groundLayerT, 3, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, ChartSide.LEFT);
        linData = new DailyLinearChartData("Layer 3",  					Color.GREEN, 	groundLayerT, 2, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, ChartSide.LEFT);
		linData = new DailyLinearChartData("Layer 2",  					Color.YELLOW, 	groundLayerT, 1, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, ChartSide.LEFT);
        linData = new DailyLinearChartData("Layer 1",  					Color.ORANGE, 	groundLayerT, 0, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, ChartSide.LEFT);
        linData = new DailyLinearChartData("Surface",  					Color.MAGENTA, 	surfaceT, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, ChartSide.LEFT);
        linData = new DailyLinearChartData("Air",  						Color.RED, 		airT, gS.minAirTDayDisplay, gS.maxAirTDayDisplay);
        linConfig.addDataSource(linData, ChartSide.LEFT);
        linConfig.setChartScale(5, ChartSide.LEFT);
	}
	
	@Override
	protected void doPreDraw(ISimulatorClock clock)
	{
		// This header is read when SpatialPlotter.draw renders spcTopRight, so only that map shows
		// the clock's text.
		spcTopRight.setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		// All four maps share gS, so they show the same simulation state, each at its own layer.
		blitThis(SpatialPlotter.draw(gS, spcTopLeft), spcTopLeft.getOriginX(), spcTopLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcTopRight), spcTopRight.getOriginX(), spcTopRight.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcMidLeft), spcMidLeft.getOriginX(), spcMidLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcMidRight), spcMidRight.getOriginX(), spcMidRight.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, linConfig), linConfig.getOriginX(), linConfig.getOriginY());
	}
}
