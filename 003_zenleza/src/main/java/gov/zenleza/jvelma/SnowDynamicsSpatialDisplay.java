/*
 * Lays out six spatial plots in a three-wide, two-high grid when constructed, then draws them each
 * frame. Each plot takes its width from getThirdWidth, half of heightMain less one as its height,
 * and an origin at column times width and row times height. Rain, elevation and air temperature
 * fill the top row; snow, snow depth and snow melt fill the bottom. Before drawing, doPreDraw puts
 * the clock header on the top-right plot, and drawGraphs renders each configured zone with
 * SpatialPlotter.draw and blits it at that plot's origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

import java.util.HashMap;
import java.util.Map;

public class SnowDynamicsSpatialDisplay extends DisplayBase {


	/**
	 * A zone with no entry here is skipped when drawing.
	 */
	private Map<DisplayZone, SpatialPlotConfiguration> spcGrid;
	
	/**
	 * Declaration order sets the order in which drawGraphs paints the plots.
	 */
	private enum DisplayZone {
		TOP_LEFT,
		TOP_MIDDLE,
		TOP_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_MIDDLE,
		BOTTOM_RIGHT
	}
	
	/**
	 * 
	 * Display class for snow dynamics
	 * 
	 * Layout is: rain, elevation, air temp / snow, snow depth, snow melt
	 */
	public SnowDynamicsSpatialDisplay(int g2Width, int g2Height, GlobalState gS) {
		super(g2Width, g2Height, gS);

		int spcW = getThirdWidth(); 
		// With heightMain 600, each plot is 299 high and the bottom row starts at y=299.
		int spcH = heightMain / 2 - 1; 

		spcGrid = new HashMap<DisplayZone, SpatialPlotConfiguration>(
				DisplayZone.values().length);
		
		// Underscores in the column text become spaces, and the units follow in parentheses.
		String titleFmt="%1$s (%2$s)";
		
		int spcRow=0;
		int spcCol=0;
		
		int y=spcRow * spcH;
		int x=spcCol * spcW; 
		
		String chartTitle=String.format(titleFmt, 
				GlobalState.Daily.RAIN.getColumnText().replaceAll("_", " "),
				GlobalState.Daily.RAIN.getUnitsText());
		// Rain colors are scaled from 0 up to gS.maxRainSpatialDisplay.
		ISpatialColorProvider colorist = new RainColorProvider(0f, gS.maxRainSpatialDisplay);
		SpatialPlotConfiguration spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(x).yOrigin(y)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(colorist)
				.build();
		
		spc.setLeftHeader(chartTitle);
		spcGrid.put(DisplayZone.TOP_LEFT, spc);
		
		spcRow=0;
		spcCol=1;
		y=spcRow * spcH;
		x=spcCol * spcW; 
		
		chartTitle=String.format(titleFmt, "Elevation", "meters");
		// Elevation is the only plot drawn in RGB mode, colored only over delineated cells.
		ISpatialColorProvider scp =	new DemSpatialColorProvider(
				DemSpatialColorProvider.DisplayCells.DELINEATED);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(x).yOrigin(y)
				.colorMode(SpatialPlotConfiguration.ColorMode.RGB)
				.colorProvider(scp)
				.build();
		spc.setLeftHeader(chartTitle);
		spcGrid.put(DisplayZone.TOP_MIDDLE, spc);

		spcRow=0;
		spcCol=2;
		y=spcRow * spcH;
		x=spcCol * spcW; 
		
		chartTitle=String.format(titleFmt, 
				GlobalState.Daily.AIR_TEMPERATURE.getColumnText().replaceAll("_", " "),
				GlobalState.Daily.AIR_TEMPERATURE.getUnitsText());
		// Air temperature takes both its lower and upper bounds from gS, while the other HSB plots
		// start at 0.
		colorist = new AirTemperatureColorProvider(
				gS.minAirTSpatialDisplay, gS.maxAirTSpatialDisplay);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(x).yOrigin(y)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(colorist)
				.build();
		spc.setLeftHeader(chartTitle);
		spcGrid.put(DisplayZone.TOP_RIGHT, spc);

		spcRow=1;
		spcCol=0;
		y=spcRow * spcH;
		x=spcCol * spcW; 
		
		chartTitle=String.format(titleFmt, 
				GlobalState.Daily.SNOW.getColumnText().replaceAll("_", " "),
				GlobalState.Daily.SNOW.getUnitsText());
		colorist = new SnowColorProvider(0f, gS.maxSnowSpatialDisplay);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(x).yOrigin(y)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(colorist)
				.build();
		spc.setLeftHeader(chartTitle);
		spcGrid.put(DisplayZone.BOTTOM_LEFT, spc);

		spcRow=1;
		spcCol=1;
		y=spcRow * spcH;
		x=spcCol * spcW; 
		
		chartTitle=String.format(titleFmt, 
				GlobalState.Daily.SNOW_DEPTH.getColumnText().replaceAll("_", " "),
				GlobalState.Daily.SNOW_DEPTH.getUnitsText());
		colorist = new SnowDepthColorProvider(0f, gS.maxSnowDepthSpatialDisplay);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(x).yOrigin(y)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(colorist)
				.build();
		spc.setLeftHeader(chartTitle);
		spcGrid.put(DisplayZone.BOTTOM_MIDDLE, spc);
		
		spcRow=1;
		spcCol=2;
		y=spcRow * spcH;
		x=spcCol * spcW; 
		
		chartTitle=String.format(titleFmt, 
				GlobalState.Daily.SNOW_MELT.getColumnText().replaceAll("_", " "),
				GlobalState.Daily.SNOW_MELT.getUnitsText());
		
		colorist = new SnowMeltColorProvider(0f, gS.maxSnowMeltSpatialDisplay);
		
		
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(x).yOrigin(y)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(colorist)
				.build();
		spc.setLeftHeader(chartTitle);
		spcGrid.put(DisplayZone.BOTTOM_RIGHT, spc);

	}

	@Override
	protected void doPreDraw(ISimulatorClock clock) {
		// Only the top-right plot carries the clock header; the others keep only their left title.
		SpatialPlotConfiguration spc = spcGrid.get(DisplayZone.TOP_RIGHT);
		if (spc != null) {
			spc.setRightHeader(getDefaultHeaderText(clock));
		}
		
	}
	
	/**
	 * Draw all spatial plots.
	 * 
	 * @param clock The simulator clock.
	 */
	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		// Iterating the enum instead of the map keeps the drawing order fixed, since HashMap order
		// is not.
		for (DisplayZone curZone : DisplayZone.values()) {
			SpatialPlotConfiguration spc = spcGrid.get(curZone);
			if (spc != null ) {
				blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
			}
		}
		
	}
}
