package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.CoverSpecies;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ILinearDataSource;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Four daily charts stacked under the header, each full width and one quarter high, with one line
 * per soil layer: the denitrification, and its responses to soil water (WFPS), NO3 and CO2. The
 * values are the watershed's, or those of the cells of one cover species.
 */
public class DenitrificationCalibrationLinearDisplay extends DisplayBase
{
	private static final Color[] LAYER_COLORS = { Color.white, Color.yellow, Color.green, Color.red };

	private static final GlobalState.Daily[] WATERSHED_VALUES = {
		GlobalState.Daily.DENITRIFICATION_LAYERS, GlobalState.Daily.WATER_DENITRIFICATION_FACTOR_LAYERS,
		GlobalState.Daily.NO3_DENITRIFICATION_FACTOR_LAYERS, GlobalState.Daily.CO2_DENITRIFICATION_FACTOR_LAYERS };
	private static final CoverSpecies.Daily[] COVER_VALUES = {
		CoverSpecies.Daily.DENITRIFICATION_LAYERS, CoverSpecies.Daily.WATER_DENITRIFICATION_FACTOR_LAYERS,
		CoverSpecies.Daily.NO3_DENITRIFICATION_FACTOR_LAYERS, CoverSpecies.Daily.CO2_DENITRIFICATION_FACTOR_LAYERS };

	private final LinearChartConfiguration[] chartConfigs = new LinearChartConfiguration[4];

	/**
	 * @param cover the cover species whose cells the values are of, or null for the whole
	 * watershed
	 */
	public DenitrificationCalibrationLinearDisplay(int widthMain, int heightMain, GlobalState gS, CoverSpecies cover)
	{
		super(widthMain, heightMain, gS);

		String[] titles = { "Denitrification", "Water Response", "NO3 Response", "CO2 Response" };
		String[] units = { "(gN/m^2/day)", "", "", "" };
		float[] maxValues = { gS.maxDenitrificationDaySpatialDisplay, DenitrificationCalibrationDisplay.MAX_WFPS_RESPONSE,
			DenitrificationCalibrationDisplay.MAX_NO3_CO2_RESPONSE, DenitrificationCalibrationDisplay.MAX_NO3_CO2_RESPONSE };
		String titlePrefix = (cover == null) ? "Delineated-Average " : cover.getUniqueName() + " ";

		int w = 4 * getQuarterWidth();
		int h = getQuarterHeight();
		for (int iChart = 0; iChart < chartConfigs.length; iChart++) {
			LinearChartConfiguration config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight + iChart * h).build();
			config.setLeftHeader(units[iChart]);
			config.setCenterHeader(titlePrefix + titles[iChart] + " by Layer");
			for (int iLayer = gS.getLayerCount() - 1; iLayer >= 0; iLayer--) {
				String name = "Layer " + (iLayer + 1);
				Color color = LAYER_COLORS[iLayer % LAYER_COLORS.length];
				ILinearChartData linData = (cover == null)
					? new DailyLinearChartData(name, color, gS.getDailyData(WATERSHED_VALUES[iChart].getKeyText()), iLayer, 0f, maxValues[iChart])
					: new DailyLinearChartData(name, color, getLayerData(cover, COVER_VALUES[iChart], iLayer), 0f, maxValues[iChart]);
				config.addDataSource(linData, ChartSide.LEFT);
			}
			config.setChartScale(0, ChartSide.LEFT);
			chartConfigs[iChart] = config;
		}
	}

	private static ILinearDataSource<Float> getLayerData(final CoverSpecies cover, final CoverSpecies.Daily daily, final int iLayer)
	{
		return new ILinearDataSource<Float>() {
			@Override
			public Float get(int index) {
				return cover.getDailyValue(daily, index, iLayer);
			}

			@Override
			public int size() {
				// A cover's daily values hold one element per day of the year.
				return TemporalData.DAILY_RESULTS_ELEMENTS;
			}
		};
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		for (LinearChartConfiguration config : chartConfigs) {
			blitThis(DailyPlotter.draw(gS, clock, config), config.getOriginX(), config.getOriginY());
		}
	}
}
