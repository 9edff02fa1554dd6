/*
 * Builds and draws a six-panel fire view: three columns and two rows of spatial maps showing fuel
 * carbon, surface moisture, cover species and above-ground carbon burned in the current year. The
 * constructor fixes each panel's size, origin, color provider and fixed header once. doPreDraw
 * sets the two headers that depend on the clock. drawGraphs renders every panel through
 * SpatialPlotter and blits it at its configured origin. All panels read the GlobalState passed to
 * the constructor.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

public class BurnSpatialDisplay extends DisplayBase
{
	/**
	 * Spatial #1: Biomass leaf + ag stem carbon
	 */
	private SpatialPlotConfiguration spcTopLeft;
	
	/**
	 * Spatial #2: Surface moisture
	 */
	private SpatialPlotConfiguration spcTopRight;
	
	/**
	 * Spatial #3: All above-ground carbon available
	 */
	private SpatialPlotConfiguration spcTopMid;
	
	/**
	 * Spatial #4: Total above-ground carbon burned this year
	 */
	private SpatialPlotConfiguration spcBotMid;
	
	/**
	 * Spatial #5: Detritus leaf + ag stem carbon
	 */
	private SpatialPlotConfiguration spcBotLeft;

	/**
	 * Spatial #6: Cover species by unique id
	 */
	private SpatialPlotConfiguration spcBotRight;
	
	public BurnSpatialDisplay(final int g2Width, final int g2Height, final GlobalState gS)
	{
		super(g2Width, g2Height, gS);		

		int thirdWidth = getThirdWidth();
		// Each row is half the main height less one pixel, so with heightMain 600 a panel is 299
		// high and the bottom row starts at y = 299.
		int halfHeight = heightMain / 2 - 1;
		int w = thirdWidth;
		int h = halfHeight;
		// x and y carry over from panel to panel, but a panel only takes the origins passed to its
		// builder, so the first panel passes none.
		int x = 0;
		int y = 0;
		
		ISpatialColorProvider colorist;
		
		// Biomass C = N x C:N
		// Detritus C = N x C:N
		
		colorist = new BiomassFuelNSpatialColorProvider(gS);
		spcTopLeft = new SpatialPlotConfiguration.Builder(w, h).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
		.colorProvider(colorist).build();
		spcTopLeft.setLeftHeader("Biomass Leaf + Ag Stem (gC/m^2)");
		
		// Columns start at 0, thirdWidth and 2 × thirdWidth; with thirdWidth 300 the top-row
		// origins are x = 0, 300 and 600.
		x = thirdWidth;
		colorist = new AgCarbonSpatialColorProvider(gS);
		spcTopMid = new SpatialPlotConfiguration.Builder(w, h).xOrigin(x).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
		.colorProvider(colorist).build();
		spcTopMid.setLeftHeader("All Ag Available (gC/m^2)");
		
		x = thirdWidth + thirdWidth;
		colorist = new SaturationSpatialColorProvider(gS, 0);
		spcTopRight = new SpatialPlotConfiguration.Builder(w, h).xOrigin(x).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
		.colorProvider(colorist).build();
		spcTopRight.setLeftHeader("Surface Moisture (%V/V)");
		
		// y stays at halfHeight for the whole bottom row. This panel passes only yOrigin, so the x
		// of 2 × thirdWidth left over from the panel above is not applied to it.
		y = halfHeight;
		colorist = new DetritusFuelNSpatialColorProvider(gS);
		spcBotLeft = new SpatialPlotConfiguration.Builder(w, h).yOrigin(y).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
		.colorProvider(colorist).build();
		spcBotLeft.setLeftHeader("Detritus Leaf + Ag Stem (gC/m^2)");
		
		x = thirdWidth;
		// No left header is set here, because doPreDraw sets it from the clock's year.
		colorist = new BurnedFuelCSpatialColorProvider(gS);
		spcBotMid = new SpatialPlotConfiguration.Builder(w, h).xOrigin(x).yOrigin(y).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
		.colorProvider(colorist).build();
		
		x = thirdWidth + thirdWidth;
		colorist = new CoverSpatialColorProvider(gS);
		spcBotRight = new SpatialPlotConfiguration.Builder(w, h).xOrigin(x).yOrigin(y).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
		.colorProvider(colorist).build();
		spcBotRight.setLeftHeader("Cover Species by Unique Id");
	}	
	
	@Override
	protected void doPreDraw(final ISimulatorClock clock)
	{
		spcTopRight.setRightHeader(getDefaultHeaderText(clock));
		// The %1$d placeholder takes clock.getYear(), so this title follows the simulation year.
		spcBotMid.setLeftHeader(String.format("Total Ag Burned in %1$d (gC/m^2)", clock.getYear()));
	}
	
	/**
	 * Draws the display for the specified day
	 * @param clock ISimulatorClock instance 
	 */
	@Override
	protected void drawGraphs(final ISimulatorClock clock)
	{
		// ----------------fuels
		blitThis(SpatialPlotter.draw(gS, spcTopLeft), spcTopLeft.getOriginX(), spcTopLeft.getOriginY()); 
		blitThis(SpatialPlotter.draw(gS, spcTopMid), spcTopMid.getOriginX(), spcTopMid.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcTopRight), spcTopRight.getOriginX(), spcTopRight.getOriginY());
		
		// ----------------landscape + burn
		blitThis(SpatialPlotter.draw(gS, spcBotLeft), spcBotLeft.getOriginX(), spcBotLeft.getOriginY()); 
		blitThis(SpatialPlotter.draw(gS, spcBotMid), spcBotMid.getOriginX(), spcBotMid.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcBotRight), spcBotRight.getOriginX(), spcBotRight.getOriginY());
	}
	
}
