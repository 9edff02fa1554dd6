/*
 * Builds a four-panel display of the water state. The top half holds two maps side by side:
 * standing water on the left and soil saturation for one layer on the right. The bottom half holds
 * two full-width daily charts stacked one above the other, each a quarter of the height tall. The
 * configurations are built once in the constructor and kept in fields. doPreDraw puts the clock
 * text into the saturation map's right header, and drawGraphs renders each panel and copies it to
 * that panel's origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.jvelma.SpatialPlotConfiguration.ColorMode;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.GlobalState.Driver;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

public class StandingWaterDisplay extends DisplayBase
{
	private SpatialPlotConfiguration spcTopLeft, spcTopRight;
	private LinearChartConfiguration config0, config1;
	
	/**
	 * iLayer is zero-based; the saturation header shows it plus one, so layer 0 appears as "Layer
	 * 1".
	 */
	public StandingWaterDisplay(int g2Width, int g2Height, GlobalState gS, int iLayer)
	{
		super(g2Width,g2Height,gS);
		
		TemporalData rainData = gS.getDailyData(GlobalState.Daily.RAIN.getKeyText());
		TemporalData snowData = gS.getDailyData(GlobalState.Daily.SNOW.getKeyText());
		
		TemporalData obsRunoffData = gS.getDriverData(Driver.OBSERVED_RUNOFF_ALL.getKeyText());
		TemporalData simRunoffData = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		TemporalData simProbeCellRunoffData = gS.getDailyData(GlobalState.Daily.PROBE_CELL_RUNOFF_ALL.getKeyText());		
		TemporalData simProbeCellStandingWaterData = gS.getDailyData(GlobalState.Daily.PROBE_CELL_STANDING_WATER.getKeyText());
		
		int halfWidth = 2*getQuarterWidth()-1;
		// With a height of 800 this gives 199 for each chart and 397 for the maps, so the first
		// chart starts at y 398 and the second at y 597.
		int quarterHeight = (g2Height/4)-1;
		int halfHeight = 2*quarterHeight-1;
		
		int w = halfWidth;
		int h = halfHeight;
		int x=0;
		int y=0;
		
		// The standing-water map colors values from 0 up to the same maximum that the outlet chart
		// below uses for standing water.
		ISpatialColorProvider scp = new StandingWaterSpatialColorProvider(0, gS.maxStandingWaterDayDisplay);
		
		spcTopLeft = new SpatialPlotConfiguration.Builder(w,h).xOrigin(x).yOrigin(y).colorMode(ColorMode.RGB).colorProvider(scp).build();
		spcTopLeft.setLeftHeader("Standing Water (mm)");
		
		// The saturation map starts where the standing-water map ends, sharing its width and
		// height.
		x=halfWidth;
		
		scp = new SaturationSpatialColorProvider(gS, iLayer);
		
		spcTopRight = new SpatialPlotConfiguration.Builder(w,h).xOrigin(x).yOrigin(y).colorMode(ColorMode.HSB).colorProvider(scp).build();
		spcTopRight.setLeftHeader("Soil Saturation at Layer "+(iLayer+1));
		
		w = g2Width;
		h = quarterHeight;
		y = halfHeight+1;
	
		config0 = new LinearChartConfiguration.Builder(w,h).yOrigin(y).build();
		config0.setLeftHeader("(mm/day)");
		config0.setCenterHeader(String.format("Delineated-Average Runoff and Precipitation", gS.outx, gS.outy));
		config0.setRightHeader("(mm/day)");
		
		// Observed and simulated runoff share the left axis with a 0 to maxRunoffDayDisplay range,
		// so the two curves can be compared directly.
		ILinearChartData linData = new DailyLinearChartData("Q (OBS)",  	Color.yellow,	obsRunoffData,			0, gS.maxRunoffDayDisplay);
		config0.addDataSource(linData, ChartSide.LEFT);
		linData = new DailyLinearChartData("Q (SIM)",  	Color.red,		simRunoffData,			0, gS.maxRunoffDayDisplay);
		config0.addDataSource(linData, ChartSide.LEFT);
		config0.setChartScale(1, ChartSide.LEFT);

		linData = new DailyLinearChartData("Snow",  Color.white,	snowData,			0, gS.maxRainDayDisplay);
		// Snow and rain go on the right axis with the rain display maximum, and both are flagged
		// inverted.
		linData.setChartInverted(true);
		config0.addDataSource(linData, ChartSide.RIGHT);
		
        linData = new DailyLinearChartData("Rain",  Color.green,	rainData,			0, gS.maxRainDayDisplay);
        linData.setChartInverted(true);
        config0.addDataSource(linData, ChartSide.RIGHT);
    	config0.setChartScale(1, ChartSide.RIGHT);
    	
    	y = halfHeight + quarterHeight + 1;
    	config1 = new LinearChartConfiguration.Builder(w,h).yOrigin(y).build();
		config1.setLeftHeader("(mm/day)");
		config1.setCenterHeader(String.format("Runoff and Standing Water at Outlet X=%1$d Y=%2$d", gS.outx, gS.outy));
		
        // The outlet chart keeps only a left axis; probe-cell runoff and standing water are both
        // scaled to the standing-water display maximum.
        linData = new DailyLinearChartData("Q (SIM)",  	Color.red,		simProbeCellRunoffData,			0, gS.maxStandingWaterDayDisplay);
        config1.addDataSource(linData, ChartSide.LEFT);		

        linData = new DailyLinearChartData("Standing Water",  	Color.cyan,		simProbeCellStandingWaterData,			0, gS.maxStandingWaterDayDisplay);
        config1.addDataSource(linData, ChartSide.LEFT);
        config1.setChartScale(1,ChartSide.LEFT);
	}	
	
	@Override
	protected void doPreDraw(ISimulatorClock clock)
	{
		// The header text is read when SpatialPlotter.draw renders spcTopRight, so the saturation
		// map shows the clock's current text.
		spcTopRight.setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		// Each call renders a new image from the current GlobalState and copies it to the panel's
		// origin.
		blitThis(SpatialPlotter.draw(gS, spcTopLeft), spcTopLeft.getOriginX(), spcTopLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcTopRight), spcTopRight.getOriginX(), spcTopRight.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, config0), config0.getOriginX(), config0.getOriginY());
		blitThis(DailyPlotter.draw(gS, clock, config1), config1.getOriginX(), config1.getOriginY());
	}
}
