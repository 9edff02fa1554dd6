/*
 * Builds four stacked two-sided line charts of daily carbon pools: leaf, above-ground stem,
 * below-ground stem and root. Each chart has biomass on the left scale and detritus on the right.
 * The constructor fetches the eight daily series from GlobalState by key, pairs each one with
 * display bounds also held there, and lays the charts out full width and one quarter high below
 * the header. drawGraphs then renders each stored configuration for the current clock and blits it
 * at its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.GlobalState.Daily;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.Color;

public class LeafStemRootDisplay extends DisplayBase {
	
	private static final int NUMBER_OF_CHARTS = 4;
	private LinearChartConfiguration[] chartConfigs = new LinearChartConfiguration[NUMBER_OF_CHARTS];

	public LeafStemRootDisplay(int widthMain, int heightMain, GlobalState gS) {
		super(widthMain, heightMain, gS);

		// Each series is looked up by its Daily key text, and its units text feeds the side
		// headers below.
		TemporalData dailyBiomassLeafC = gS.getDailyData(Daily.BIOMASS_LEAF_C.getKeyText());
		TemporalData dailyBiomassAgStemC = gS.getDailyData(Daily.BIOMASS_AG_STEM_C.getKeyText());
		TemporalData dailyBiomassBgStemC = gS.getDailyData(Daily.BIOMASS_BG_STEM_C.getKeyText());
		TemporalData dailyBiomassRootC = gS.getDailyData(Daily.BIOMASS_ROOT_C_LAYERS.getKeyText());
		TemporalData dailyDetritusLeafC = gS.getDailyData(Daily.DETRITUS_LEAF_C.getKeyText());
		TemporalData dailyDetritusAgStemC = gS.getDailyData(Daily.DETRITUS_AG_STEM_C.getKeyText());
		TemporalData dailyDetritusBgStemC = gS.getDailyData(Daily.DETRITUS_BG_STEM_C_LAYERS.getKeyText());
		TemporalData dailyDetritusRootC = gS.getDailyData(Daily.DETRITUS_ROOT_C_LAYERS.getKeyText());
		
		// Chart #1 of 4: Leaf LH / Detritus RH 
		int w = 4 * getQuarterWidth();
		// The four charts, each one quarter high, stack down the panel. For example, a quarter
		// height of 100 and a header height of 20 put their tops at y = 20, 120, 220 and 320.
		int h = getQuarterHeight();
		int y = headerHeight;
		// The builder leaves the x origin at 0, so every chart starts at the left edge.
		chartConfigs[0] = new LinearChartConfiguration.Builder(w, h)
			.yOrigin(y).build();
		chartConfigs[0].setLeftHeader(dailyBiomassLeafC.getUnitsText());
		chartConfigs[0].setCenterHeader("LEAF Biomass and Detritus");
		chartConfigs[0].setRightHeader(dailyDetritusLeafC.getUnitsText());
		// The display bounds come from GlobalState fields, with one min and max pair per series.
		ILinearChartData linData = new DailyLinearChartData("Biomass", Color.GREEN, dailyBiomassLeafC, gS.minBiomassLeafDayDisplay, gS.maxBiomassLeafDayDisplay); 
		chartConfigs[0].addDataSource(linData, ChartSide.LEFT);
		// Index 0 picks the first source added on this side as the one that sets the side's scale.
		// It only resolves after a source has been added, which is why it comes after
		// addDataSource.
		chartConfigs[0].setChartScale(0, ChartSide.LEFT);
		linData = new DailyLinearChartData("Detritus", Color.CYAN, dailyDetritusLeafC, gS.minDetritusLeafDayDisplay, gS.maxDetritusLeafDayDisplay);
		chartConfigs[0].addDataSource(linData, ChartSide.RIGHT);
		chartConfigs[0].setChartScale(0, ChartSide.RIGHT);

		// Chart #2 of 4: Ag-Stem LH / Detritus RH 
		y = headerHeight + h;
		chartConfigs[1] = new LinearChartConfiguration.Builder(w, h)
			.yOrigin(y).build();		
		chartConfigs[1].setLeftHeader(dailyBiomassAgStemC.getUnitsText());
		chartConfigs[1].setCenterHeader("ABOVE-GROUND STEM Biomass and Detrius");
		chartConfigs[1].setRightHeader(dailyDetritusAgStemC.getUnitsText());
		linData = new DailyLinearChartData("Biomass", Color.GREEN, dailyBiomassAgStemC, gS.minBiomassAgStemDayDisplay, gS.maxBiomassAgStemDayDisplay);
		chartConfigs[1].addDataSource(linData, ChartSide.LEFT);
		chartConfigs[1].setChartScale(0, ChartSide.LEFT);
		linData = new DailyLinearChartData("Detritus", Color.CYAN, dailyDetritusAgStemC, gS.minDetritusAgStemDayDisplay, gS.maxDetritusAgStemDayDisplay);
		chartConfigs[1].addDataSource(linData, ChartSide.RIGHT);					
		chartConfigs[1].setChartScale(0, ChartSide.RIGHT);
		
		// Chart #3 of 4: Bg-Stem LH / Detritus RH
		y = headerHeight + (2 * h);
		chartConfigs[2] = new LinearChartConfiguration.Builder(w, h)
			.yOrigin(y).build();			
		chartConfigs[2].setLeftHeader(dailyBiomassBgStemC.getUnitsText());
		chartConfigs[2].setCenterHeader("BELOW-GROUND STEM Biomass and Detritus");
		chartConfigs[2].setRightHeader(dailyDetritusBgStemC.getUnitsText());
		linData = new DailyLinearChartData("Biomass", Color.GREEN, dailyBiomassBgStemC, gS.minBiomassBgStemDayDisplay, gS.maxBiomassBgStemDayDisplay);
		chartConfigs[2].addDataSource(linData, ChartSide.LEFT);
		chartConfigs[2].setChartScale(0, ChartSide.LEFT);		
		// The label marks this series as a sum over layers, matching its LAYERS key.
		linData = new DailyLinearChartData("Detritus (Layers Sum)", Color.CYAN, dailyDetritusBgStemC, gS.minDetritusBgStemDayDisplay, gS.maxDetritusBgStemDayDisplay);
		chartConfigs[2].addDataSource(linData, ChartSide.RIGHT);
		chartConfigs[2].setChartScale(0, ChartSide.RIGHT);
				
		// Chart #4 of 4: Root LH / Detritus RH
		y = headerHeight + (3 * h);
		chartConfigs[3] = new LinearChartConfiguration.Builder(w, h)
			.yOrigin(y).build();
		chartConfigs[3].setLeftHeader(dailyBiomassRootC.getUnitsText());
		chartConfigs[3].setCenterHeader("ROOT Biomass and Detritus");
		chartConfigs[3].setRightHeader(dailyDetritusRootC.getUnitsText());
		linData = new DailyLinearChartData("Biomass (Layers Sum)", Color.GREEN, dailyBiomassRootC, gS.minBiomassRootDayDisplay, gS.maxBiomassRootDayDisplay);
		chartConfigs[3].addDataSource(linData, ChartSide.LEFT);
		chartConfigs[3].setChartScale(0, ChartSide.LEFT);
		linData = new DailyLinearChartData("Detritus (Layers Sum)", Color.CYAN, dailyDetritusRootC, gS.minDetritusRootDayDisplay, gS.maxDetritusRootDayDisplay);
		chartConfigs[3].addDataSource(linData, ChartSide.RIGHT);					
		chartConfigs[3].setChartScale(0, ChartSide.RIGHT);
	}
	
	@Override
	protected void drawGraphs(ISimulatorClock clock) {	
		
		// Draw each chart and blit it at its configured origin
		for (LinearChartConfiguration config : chartConfigs) {
			if (config != null) {
				blitThis(
					DailyPlotter.draw(gS, clock, config),
					config.getOriginX(), 
					config.getOriginY());
			}
		}
	}
}
