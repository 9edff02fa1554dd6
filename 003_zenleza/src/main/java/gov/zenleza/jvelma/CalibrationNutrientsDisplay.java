package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ILinearDataSource;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Four daily charts stacked under the header, each full width and one quarter high: the observed
 * stream concentration of DON, NH4, NO3 and DOC against the simulated one, the day's loss carried
 * by the day's runoff.
 */
public class CalibrationNutrientsDisplay extends DisplayBase
{
	/**
	 * Each chart's title, observed driver series and simulated daily loss. The observed DIN column
	 * holds NH4, so NH4 is compared with the NH4 loss.
	 */
	private static final String[] TITLES = { "DON", "NH4", "NO3", "DOC" };
	private static final GlobalState.Driver[] OBSERVED = {
		GlobalState.Driver.OBSERVED_DON, GlobalState.Driver.OBSERVED_NH4,
		GlobalState.Driver.OBSERVED_NO3, GlobalState.Driver.OBSERVED_DOC };
	private static final GlobalState.Daily[] LOSSES = {
		GlobalState.Daily.DON_LOSS, GlobalState.Daily.NH4_LOSS,
		GlobalState.Daily.NO3_LOSS, GlobalState.Daily.DOC_LOSS };

	private final LinearChartConfiguration[] chartConfigs = new LinearChartConfiguration[TITLES.length];

	public CalibrationNutrientsDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		super(widthMain, heightMain, gS);

		TemporalData simRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());

		int w = 4 * getQuarterWidth();
		int h = getQuarterHeight();
		for (int iChart = 0; iChart < chartConfigs.length; iChart++) {
			TemporalData observed = gS.getDriverData(OBSERVED[iChart].getKeyText());
			TemporalData loss = gS.getDailyData(LOSSES[iChart].getKeyText());
			// Both lines share the observed series' scale.
			float maxValue = getObservedMax(observed);

			LinearChartConfiguration config = new LinearChartConfiguration.Builder(w, h).yOrigin(headerHeight + iChart * h).build();
			config.setLeftHeader("(mg/L)");
			config.setCenterHeader(TITLES[iChart] + " Stream Concentration");
			ILinearChartData linData = new DailyLinearChartData(TITLES[iChart] + " (OBS)", Color.yellow, observed, 0f, maxValue);
			config.addDataSource(linData, ChartSide.LEFT);
			linData = new DailyLinearChartData(TITLES[iChart] + " (SIM)", Color.red, getConcentration(loss, simRunoff), 0f, maxValue);
			config.addDataSource(linData, ChartSide.LEFT);
			config.setChartScale(1, ChartSide.LEFT);
			chartConfigs[iChart] = config;
		}
	}

	/**
	 * @return the largest observed value of the whole driver record, or 1 when there is none (no
	 * observed stream chemistry), so that the chart keeps a scale
	 */
	static float getObservedMax(TemporalData observed)
	{
		float maxValue = 0f;
		for (int index = 0; index < observed.getElementCount(); index++) {
			float value = observed.getValueFlt(index, 0);
			if (!Float.isNaN(value)) {
				maxValue = Math.max(maxValue, value);
			}
		}
		return (maxValue > 0f) ? maxValue : 1f;
	}

	/**
	 * The day's concentration (mg/L) of the water leaving the watershed: a loss of g/m^2 carried
	 * by a runoff of mm (L/m^2). For example, a loss of 0.002 gN/m^2 in 4 mm of runoff gives
	 * 0.5 mg/L. A day without runoff gives 0.
	 */
	private static ILinearDataSource<Float> getConcentration(final TemporalData loss, final TemporalData runoff)
	{
		return new ILinearDataSource<Float>() {
			@Override
			public Float get(int index) {
				float runoffDepth = runoff.getLayeredSumFlt(index);
				return (runoffDepth > 0f) ? 1000f * loss.getLayeredSumFlt(index) / runoffDepth : 0f;
			}

			@Override
			public int size() {
				return loss.getElementCount();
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
