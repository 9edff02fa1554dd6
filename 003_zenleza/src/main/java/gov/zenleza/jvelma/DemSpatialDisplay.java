package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

/**
 * Four topography maps in a 2 x 2 grid: elevation of every cell, elevation of the delineated
 * watershed, log flow accumulation, and the delineated watershed itself.
 */
public class DemSpatialDisplay extends DisplayBase {

	private static final int TOP_LEFT = 0;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;

	private final SpatialPlotConfiguration[] spConfigs = new SpatialPlotConfiguration[4];

	public DemSpatialDisplay(int widthMain, int heightMain, GlobalState gS) {
		super(widthMain, heightMain, gS);

		// Each map is half the display less one pixel, as in the other 2 x 2 displays.
		final int spcW = (2 * getQuarterWidth()) - 1;
		final int spcH = (heightMain / 2) - 1;

		spConfigs[TOP_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.RGB)
				.colorProvider(new DemSpatialColorProvider(DemSpatialColorProvider.DisplayCells.ALL))
				.build();
		spConfigs[TOP_LEFT].setLeftHeader("Elevation (meters)");

		spConfigs[TOP_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.RGB)
				.colorProvider(new DemSpatialColorProvider(DemSpatialColorProvider.DisplayCells.DELINEATED))
				.build();
		spConfigs[TOP_RIGHT].setLeftHeader("Delineated Elevation (meters)");

		// Cells outside the watershed show their elevation; the watershed's cells show ln(30 * facc).
		spConfigs[BOTTOM_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.RGB)
				.colorProvider(new LogFaccColorProvider())
				.build();
		spConfigs[BOTTOM_LEFT].setLeftHeader("Log Flow Accumulation");

		spConfigs[BOTTOM_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.RGB)
				.colorProvider(new SimpleSpatialColorProvider())
				.build();
		spConfigs[BOTTOM_RIGHT].setLeftHeader("Delineated Watershed");
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock) {
		// Only the top-right map carries the clock header.
		spConfigs[TOP_RIGHT].setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		for (SpatialPlotConfiguration spc : spConfigs) {
			blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
		}
	}
}
