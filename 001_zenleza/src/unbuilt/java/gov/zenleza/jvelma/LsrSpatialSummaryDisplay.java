package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

import java.util.HashMap;
import java.util.Map;

/**
 * @summary Displays spatial carbon pool and NPP plots in a quad view layout.
 */
public class LsrSpatialSummaryDisplay extends DisplayBase {
	//holds all of the spatial plot configurations using an enumeration to keep track of them
	private Map<QuadDisplayZone, SpatialPlotConfiguration> spcGrid;
	
	/**
	 * Lays out four spatial plots in a 2x2 grid: biomass, detritus, humus and NPP.
	 */
	public LsrSpatialSummaryDisplay(int g2Width, int g2Height, GlobalState gS)
	{
		//call the base constructor
		super(g2Width, g2Height, gS);
		//calculate the size of each chart
		int spcW = (widthMain / 2) - 1;
		// Each cell is half the main size less one pixel; a main width of 801 gives 399, so the
		// right column starts at x = 399.
		int spcH = (heightMain / 2) - 1;
		int spcRow, spcCol;
		//initialize the map for each quad display zone
		spcGrid = new HashMap<QuadDisplayZone, SpatialPlotConfiguration>(QuadDisplayZone.values().length);
		//configure the chart for the top left position
		spcRow = 0; spcCol = 0;
		// Origin is row or column times the cell size, so the top-left plot starts at 0,0.
		int y = spcRow * spcH; int x = spcCol * spcW;
		ISpatialColorProvider colorist = new TotalBiomassCarbonSpatialPoolColorProvider(gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
		SpatialPlotConfiguration spc = new SpatialPlotConfiguration.Builder(spcW, spcH).
				xOrigin(x).
				yOrigin(y).
				colorMode(SpatialPlotConfiguration.ColorMode.HSB).
				colorProvider(colorist).
				build();
		spc.setLeftHeader("Biomass (gC/m^2)");
		spcGrid.put(QuadDisplayZone.TOP_LEFT, spc);
		//configure the chart for the top right position
		spcRow = 0; spcCol = 1;
		y = spcRow * spcH; x = spcCol * spcW;
		colorist = new TotalDetritusCarbonSpatialPoolColorProvider(gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH).
				xOrigin(x).
				yOrigin(y).
				colorMode(SpatialPlotConfiguration.ColorMode.HSB).
				colorProvider(colorist).
				build();
		spc.setLeftHeader("Detritus (gC/m^2)");
		spcGrid.put(QuadDisplayZone.TOP_RIGHT, spc);
		
		//configure the chart for the bottom left position
		spcRow = 1; spcCol = 0;
		y = spcRow * spcH; x = spcCol * spcW;
		colorist = new TotalHumusCarbonSpatialPoolColorProvider(gS.minHumusDayDisplay, gS.maxHumusDayDisplay);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH).
				xOrigin(x).
				yOrigin(y).
				colorMode(SpatialPlotConfiguration.ColorMode.HSB).
				colorProvider(colorist).
				build();
		spc.setLeftHeader("Humus (gC/m^2)");
		spcGrid.put(QuadDisplayZone.BOTTOM_LEFT, spc);		
		
		//configure the chart for the bottom right position
		spcRow = 1; spcCol = 1;
		y = spcRow * spcH; x = spcCol * spcW;
		SpatialData nppCpool = gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_C.getKeyText());
		// NPP is colored from the NPP_C spatial pool with a fixed floor of 0 and only the upper
		// bound taken from the state.
		colorist = new TotalSpatialPoolColorProvider(nppCpool, 0.0f, gS.maxNppDayDisplay);
		spc = new SpatialPlotConfiguration.Builder(spcW, spcH).
				xOrigin(x).
				yOrigin(y).
				colorMode(SpatialPlotConfiguration.ColorMode.HSB).
				colorProvider(colorist).
				build();
		spc.setLeftHeader("NPP (gC/m2)");
		spcGrid.put(QuadDisplayZone.BOTTOM_RIGHT, spc);		
		
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock) {
		//show the current clock time on the top right chart
		SpatialPlotConfiguration spc;
		spc = spcGrid.get(QuadDisplayZone.TOP_RIGHT);
		// The clock text is refreshed before every draw and goes only on the top-right plot.
		if (spc != null) spc.setRightHeader(getDefaultHeaderText(clock));
		
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		//plot the spatial plots, translating to the appropriate quadrant grid position
		SpatialPlotConfiguration spc;
		// Iterating the enum values keeps draw order tied to declaration order rather than to
		// HashMap order; zones without a configuration are skipped.
		for (QuadDisplayZone curZone: QuadDisplayZone.values())
		{
			spc = spcGrid.get(curZone);
			if (spc == null) continue;
			blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
		}
		
	}

}
