package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

/**
 * Two maps side by side, each half the width and the full height: the soil and the cover species
 * of each cell, by unique id.
 */
public class SoilAndCoverSpatialDisplay extends DisplayBase {

	private final SpatialPlotConfiguration spcLeft;
	private final SpatialPlotConfiguration spcRight;

	public SoilAndCoverSpatialDisplay(int widthMain, int heightMain, GlobalState gS) {
		super(widthMain, heightMain, gS);

		final int spcW = (2 * getQuarterWidth()) - 1;
		final int spcH = heightMain - 1;

		spcLeft = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new SoilSpatialColorProvider(gS))
				.build();
		spcLeft.setLeftHeader("Soil by Unique Id");

		spcRight = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new CoverSpatialColorProvider(gS))
				.build();
		spcRight.setLeftHeader("Cover Species by Unique Id");
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock) {
		// Only the right map carries the clock header.
		spcRight.setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		blitThis(SpatialPlotter.draw(gS, spcLeft), spcLeft.getOriginX(), spcLeft.getOriginY());
		blitThis(SpatialPlotter.draw(gS, spcRight), spcRight.getOriginX(), spcRight.getOriginY());
	}
}
