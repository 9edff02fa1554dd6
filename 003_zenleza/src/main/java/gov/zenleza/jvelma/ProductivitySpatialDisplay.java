/*
 * Builds four spatial plot configurations once, each a half-width, half-height tile, and draws
 * them on each redraw. The top tiles read the NPP carbon and uptake nitrogen pools. The bottom
 * tiles show biomass carbon, derived from nitrogen pools by cover C:N, and the cover species.
 * doPreDraw refreshes the clock text on one tile, and drawGraphs renders every tile and blits it
 * at its own origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

/**
 * Four maps in a 2 x 2 grid: the day's NPP and plant nitrogen uptake on top, the standing biomass
 * and the cover species below.
 */
public class ProductivitySpatialDisplay extends DisplayBase {

	private static final int TOP_LEFT = 0;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;

	/**
	 * Indexed by the four position constants; drawGraphs draws in index order.
	 */
	private final SpatialPlotConfiguration[] spConfigs = new SpatialPlotConfiguration[4];

	public ProductivitySpatialDisplay(int widthMain, int heightMain, GlobalState gS) {
		super(widthMain, heightMain, gS);

		// For example, a quarter width of 200 gives tiles 399 wide, so the right column starts at
		// x 399.
		final int spcW = (2 * getQuarterWidth()) - 1;
		// For example, a height of 600 gives tiles 299 high, so the bottom row starts at y 299.
		final int spcH = (heightMain / 2) - 1;

		SpatialData nppCpool = gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_C.getKeyText());
		// The NPP scale always starts at 0; only its top comes from the global state.
		spConfigs[TOP_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new TotalSpatialPoolColorProvider(nppCpool, 0, gS.maxNppDayDisplay))
				.build();
		spConfigs[TOP_LEFT].setLeftHeader("NPP (gC/m^2/day)");

		// The uptake pool is layered; each cell shows its sum over the layers.
		SpatialData uptakeNpool = gS.getSpatialDataPool(GlobalState.SpatialPool.UPTAKE_N.getKeyText());
		spConfigs[TOP_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new TotalSpatialPoolColorProvider(uptakeNpool, gS.minPlantUptakeSpatialDisplay, gS.maxPlantUptakeSpatialDisplay))
				.build();
		spConfigs[TOP_RIGHT].setLeftHeader("Plant Uptake (gN/m^2/day)");

		spConfigs[BOTTOM_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new TotalBiomassCarbonSpatialPoolColorProvider(gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay))
				.build();
		spConfigs[BOTTOM_LEFT].setLeftHeader("Biomass (gC/m^2)");

		spConfigs[BOTTOM_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new CoverSpatialColorProvider(gS))
				.build();
		spConfigs[BOTTOM_RIGHT].setLeftHeader("Cover Species by Unique Id");
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock) {
		// The other tiles keep an empty right header, so the clock shows once.
		spConfigs[TOP_RIGHT].setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		for (SpatialPlotConfiguration spc : spConfigs) {
			// Each tile is rendered from the current global state and copied into the display at
			// its origin.
			blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
		}
	}
}
