/*
 * Builds four map configurations in a 2 x 2 grid, each coloured by its own provider. doPreDraw
 * puts the clock header text on the top-right map, and drawGraphs renders every map and blits it
 * at its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

/**
 * Four maps in a 2 x 2 grid of the pools a harvest moves: total biomass and total detritus carbon
 * on top, leaf plus above-ground stem biomass carbon and the cover species below.
 */
public class HarvestSpatialDisplay extends DisplayBase {

	private static final int TOP_LEFT = 0;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;

	private final SpatialPlotConfiguration[] spConfigs = new SpatialPlotConfiguration[4];

	public HarvestSpatialDisplay(int widthMain, int heightMain, GlobalState gS) {
		super(widthMain, heightMain, gS);

		// Each map is half the area less one pixel; heightMain 600 gives spcH 299, so the bottom
		// row starts at y 299. The maps begin at y 0, not below a header.
		final int spcW = (2 * getQuarterWidth()) - 1;
		final int spcH = (heightMain / 2) - 1;

		spConfigs[TOP_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new TotalBiomassCarbonSpatialPoolColorProvider(gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay))
				.build();
		spConfigs[TOP_LEFT].setLeftHeader("Biomass (gC/m^2)");

		// Harvested biomass left on site becomes detritus.
		spConfigs[TOP_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new TotalDetritusCarbonSpatialPoolColorProvider(gS.minLitterDayDisplay, gS.maxLitterDayDisplay))
				.build();
		spConfigs[TOP_RIGHT].setLeftHeader("Detritus (gC/m^2)");

		// This provider and the cover provider take the whole global state and no explicit range,
		// unlike the two above.
		spConfigs[BOTTOM_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new BiomassFuelNSpatialColorProvider(gS))
				.build();
		spConfigs[BOTTOM_LEFT].setLeftHeader("Biomass Leaf + Ag Stem (gC/m^2)");

		spConfigs[BOTTOM_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new CoverSpatialColorProvider(gS))
				.build();
		spConfigs[BOTTOM_RIGHT].setLeftHeader("Cover Species by Unique Id");
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock) {
		spConfigs[TOP_RIGHT].setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		for (SpatialPlotConfiguration spc : spConfigs) {
			blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
		}
	}
}
