package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

/**
 * Four maps of one soil layer in a 2 x 2 grid: the day's denitrification and the three response
 * functions that set it, of soil water (WFPS), NO3 and CO2. The response functions are kept only
 * while the global state collects calibration data.
 */
public class DenitrificationCalibrationDisplay extends DisplayBase {

	/**
	 * The NO3 response saturates at 40 ugN/g/day. The CO2 response is compared with it (the
	 * smaller of the two limits denitrification), so both share this scale.
	 */
	static final float MAX_NO3_CO2_RESPONSE = 40.0f;
	/**
	 * The WFPS response lies between 0 and 0.95.
	 */
	static final float MAX_WFPS_RESPONSE = 1.0f;

	private static final int TOP_LEFT = 0;
	private static final int TOP_RIGHT = 1;
	private static final int BOTTOM_LEFT = 2;
	private static final int BOTTOM_RIGHT = 3;

	private final SpatialPlotConfiguration[] spConfigs = new SpatialPlotConfiguration[4];

	/**
	 * @param iLayer zero-based soil layer; the headers show it one-based
	 */
	public DenitrificationCalibrationDisplay(int widthMain, int heightMain, GlobalState gS, int iLayer) {
		super(widthMain, heightMain, gS);

		final int spcW = (2 * getQuarterWidth()) - 1;
		final int spcH = (heightMain / 2) - 1;
		final String headerFmt = "Layer %1$d %2$s";

		SpatialData deniPool = gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION.getKeyText());
		spConfigs[TOP_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, deniPool, 0.0f, gS.maxDenitrificationDaySpatialDisplay))
				.build();
		spConfigs[TOP_LEFT].setLeftHeader(String.format(headerFmt, iLayer + 1, "Denitrification (gN/m^2/day)"));

		SpatialData waterPool = gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText());
		spConfigs[TOP_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(0)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, waterPool, 0.0f, MAX_WFPS_RESPONSE))
				.build();
		spConfigs[TOP_RIGHT].setLeftHeader(String.format(headerFmt, iLayer + 1, "Water Response"));

		SpatialData no3Pool = gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText());
		spConfigs[BOTTOM_LEFT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(0).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, no3Pool, 0.0f, MAX_NO3_CO2_RESPONSE))
				.build();
		spConfigs[BOTTOM_LEFT].setLeftHeader(String.format(headerFmt, iLayer + 1, "NO3 Response"));

		SpatialData co2Pool = gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText());
		spConfigs[BOTTOM_RIGHT] = new SpatialPlotConfiguration.Builder(spcW, spcH)
				.xOrigin(spcW).yOrigin(spcH)
				.colorMode(SpatialPlotConfiguration.ColorMode.HSB)
				.colorProvider(new LayeredSpatialPoolColorProvider(iLayer, co2Pool, 0.0f, MAX_NO3_CO2_RESPONSE))
				.build();
		spConfigs[BOTTOM_RIGHT].setLeftHeader(String.format(headerFmt, iLayer + 1, "CO2 Response"));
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
