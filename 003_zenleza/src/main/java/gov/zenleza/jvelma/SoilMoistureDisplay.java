package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.jvelma.SpatialPlotConfiguration.ColorMode;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

/**
 * Four soil-layer moisture maps in a 2x2 grid over the top three quarters of the height, with a
 * daily chart of the watershed's mean moisture of each layer below.
 */
public class SoilMoistureDisplay extends DisplayBase
{
	private final SpatialPlotConfiguration[] spConfigs = new SpatialPlotConfiguration[4];
	private final LinearChartConfiguration linConfig;

	public SoilMoistureDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		super(widthMain, heightMain, gS);

		TemporalData moistureLayers = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());

		// The same layout as TemperatureDisplay: map rows of 3/8 of the height, the chart in the
		// bottom quarter.
		int spcW = 2 * getQuarterWidth() - 1;
		int h = (int) ((3f * (heightMain / 4f)) / 2f);
		// Layers 0 to 3 fill the grid row by row.
		for (int iLayer = 0; iLayer < spConfigs.length; iLayer++) {
			int x = (iLayer % 2) * spcW;
			int y = (iLayer / 2) * h;
			spConfigs[iLayer] = new SpatialPlotConfiguration.Builder(spcW, h).xOrigin(x).yOrigin(y)
					.colorMode(ColorMode.HSB).colorProvider(new SaturationSpatialColorProvider(gS, iLayer)).build();
			spConfigs[iLayer].setLeftHeader(String.format("Layer %1$d Soil Moisture (%%V/V)", iLayer + 1));
		}

		int linW = 4 * getQuarterWidth();
		int linH = (heightMain / 4) - 1;
		int y = 3 * (heightMain / 4) + 1;
		linConfig = new LinearChartConfiguration.Builder(linW, linH).xOrigin(0).yOrigin(y).build();
		linConfig.setLeftHeader("(%V/V)");
		linConfig.setCenterHeader("Delineated-Average Daily Soil Moisture");

		// The daily values are volume fractions; the factor of 100 shows them as percents, as the
		// maps do.
		Color[] layerColors = new Color[] {Color.ORANGE, Color.YELLOW, Color.GREEN, Color.CYAN};
		for (int iLayer = moistureLayers.getLayerCount() - 1; iLayer >= 0; iLayer--) {
			ILinearChartData linData = new DailyLinearChartData("Layer " + (iLayer + 1), layerColors[iLayer % layerColors.length],
					moistureLayers, iLayer, 0f, 1f);
			linData.setScaleFactor(100f);
			linConfig.addDataSource(linData, ChartSide.LEFT);
		}
		linConfig.setChartScale(0, ChartSide.LEFT);
	}

	@Override
	protected void doPreDraw(ISimulatorClock clock)
	{
		// Only the top-right map carries the clock text.
		spConfigs[1].setRightHeader(getDefaultHeaderText(clock));
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock)
	{
		for (SpatialPlotConfiguration spc : spConfigs) {
			blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
		}
		blitThis(DailyPlotter.draw(gS, clock, linConfig), linConfig.getOriginX(), linConfig.getOriginY());
	}
}
