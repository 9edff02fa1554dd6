package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * @summary Displays layered charts of root biomass, detritus and humus carbon
 */
public class LsrLayerDetailsDisplay extends DisplayBase {
	/**
	 * Four charts are stacked top to bottom, one per carbon pool, and the array length sets how
	 * many slots drawGraphs visits.
	 */
	private static final int NUMBER_OF_CHARTS = 4;
	
	/**
	 * The constructor fills every slot; drawGraphs still skips any slot left null.
	 */
	private LinearChartConfiguration[] chartConfigs = new LinearChartConfiguration[NUMBER_OF_CHARTS];

	/**
	 * Builds four full-width charts, each one quarter of the display height, stacked under the
	 * header in this order: root biomass, below-ground stem detritus, root detritus, humus.
	 */
	public LsrLayerDetailsDisplay(int widthMain, int heightMain, GlobalState gS)
	{
		//call the base constructor
		super(widthMain, heightMain, gS);
		//set up a list of colors for displaying the layers
		Color[] layerColors = new Color[] {Color.red, Color.green, Color.cyan, Color.yellow};
		//get the reference to the temporal data from the model
		TemporalData dailyBiomassRootC = gS.getDailyData(GlobalState.Daily.BIOMASS_ROOT_C_LAYERS.getKeyText());
		TemporalData dailyDetritusBgStemC = gS.getDailyData(GlobalState.Daily.DETRITUS_BG_STEM_C_LAYERS.getKeyText());
		TemporalData dailyDetritusRootC = gS.getDailyData(GlobalState.Daily.DETRITUS_ROOT_C_LAYERS.getKeyText());
		TemporalData dailyHumusC = gS.getDailyData(GlobalState.Daily.HUMUS_C_LAYERS.getKeyText());
		//calculate layout information for this display
		int w = getQuarterWidth() * 4;
		// Each chart spans four quarter-widths and takes one quarter-height band.
		int h = getQuarterHeight();
		ILinearChartData linData;
		//create the configuration
		int y = headerHeight;
		// The first chart sits right under the header, and each later chart is offset by h more;
		// with header 20 and h 100 the origins are 20, 120, 220 and 320.
		chartConfigs[0] = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		//set chart header information
		chartConfigs[0].setLeftHeader(dailyBiomassRootC.getUnitsText());
		chartConfigs[0].setCenterHeader("ROOT Biomass Layers");
		//add data sources
		for (int iLayer = gS.getLayerCount() - 1; iLayer >= 0; iLayer--)
		{
			// The label is 1-based for display, while atLayer stays 0-based as the data index.
			String labelText = "Layer " + (iLayer + 1);
			// Colors cycle through the four entries by layer index, so a fifth layer (index 4)
			// reuses red.
			Color dataColor = layerColors[iLayer % layerColors.length];
			int atLayer = iLayer;
			//create the chart data for this layer
			linData = new DailyLinearChartData(labelText, dataColor, dailyBiomassRootC, atLayer, gS.minBiomassRootLayersDayDisplay, gS.maxBiomassRootLayersDayDisplay);
			// Layers are added from the highest index down to 0; with a layer count of zero, the
			// chart gets no data sources.
			chartConfigs[0].addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
		}
		//configure the chart axis displays
		chartConfigs[0].setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
		//create the configuration
		y = headerHeight + h;
		chartConfigs[1] = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		//set chart header information
		chartConfigs[1].setLeftHeader(dailyDetritusBgStemC.getUnitsText());
		chartConfigs[1].setCenterHeader("BELOW-GROUND STEM Detrius Layers");
		//add data sources
		for (int iLayer = gS.getLayerCount() - 1; iLayer >= 0; iLayer--)
		{
			String labelText = "Layer " + (iLayer + 1);
			Color dataColor = layerColors[iLayer % layerColors.length];
			int atLayer = iLayer;
			//create the chart data for this layer
			linData = new DailyLinearChartData(labelText, dataColor, dailyDetritusBgStemC, atLayer, gS.minDetritusBgStemLayersDayDisplay, gS.maxDetritusBgStemLayersDayDisplay);
			chartConfigs[1].addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
		}
		//configure the chart axis displays
		chartConfigs[1].setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
		//create the configuration
		y = headerHeight + (h * 2);
		chartConfigs[2] = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		//set chart header information
		chartConfigs[2].setLeftHeader(dailyDetritusRootC.getUnitsText());
		chartConfigs[2].setCenterHeader("ROOT Detritus Layers");
		//add data sources
		for (int iLayer = gS.getLayerCount() - 1; iLayer >= 0; iLayer--)
		{
			String labelText = "Layer " + (iLayer + 1);
			Color dataColor = layerColors[iLayer % layerColors.length];
			int atLayer = iLayer;
			//create the chart data for this layer
			linData = new DailyLinearChartData(labelText, dataColor, dailyDetritusRootC, atLayer, gS.minDetritusRootLayersDayDisplay, gS.maxDetritusRootLayersDayDisplay);
			chartConfigs[2].addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
		}
		//configure the chart axis displays
		chartConfigs[2].setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
		//create the configuration
		y = headerHeight + (h * 3);
		chartConfigs[3] = new LinearChartConfiguration.Builder(w, h).yOrigin(y).build();
		//set chart header information
		chartConfigs[3].setLeftHeader(dailyHumusC.getUnitsText());
		chartConfigs[3].setCenterHeader("Humus Layers");
		//add data sources
		for (int iLayer = gS.getLayerCount() - 1; iLayer >= 0; iLayer--)
		{
			String labelText = "Layer " + (iLayer + 1);
			Color dataColor = layerColors[iLayer % layerColors.length];
			int atLayer = iLayer;
			//create the chart data for this layer
			linData = new DailyLinearChartData(labelText, dataColor, dailyHumusC, atLayer, gS.minHumusLayersDayDisplay, gS.maxHumusLayersDayDisplay);
			chartConfigs[3].addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
		}
		//configure the chart axis displays
		chartConfigs[3].setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
	}

	@Override
	protected void drawGraphs(ISimulatorClock clock) {
		BufferedImage aPlot;
		for (LinearChartConfiguration aConfig: chartConfigs)
		{
			if (aConfig == null) continue;
			// Each chart is rendered against the current clock and copied to the display at its
			// own origin.
			aPlot = DailyPlotter.draw(gS, clock, aConfig);
			blitThis(aPlot, aConfig.getOriginX(), aConfig.getOriginY());
		}
	}

}
