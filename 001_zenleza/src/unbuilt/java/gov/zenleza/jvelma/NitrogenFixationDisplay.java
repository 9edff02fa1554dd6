package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;
import gov.zenleza.velmautils.ILinearDataSource;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * @summary Displays temporal charts of nitrogen fixation, deposition, plant uptake, nitrification,
 * denitrification and nitrogen loss.
 */
public class NitrogenFixationDisplay extends DisplayBase {
  /** Container for the configuration of each information chart to display */
  private List<LinearChartConfiguration> configs;
  
  /**
   * Builds four full-width charts stacked under the header: symbiotic fixation, asymbiotic
   * fixation with deposition, uptake with nitrification and denitrification, and nitrogen loss.
   */
  public NitrogenFixationDisplay(int widthMain, int heightMain, GlobalState gS) {
  	//call the base constructor
  	super(widthMain, heightMain, gS);
  	//retrieve each of the necessary temporal data sources
  	TemporalData symbioticNitrogenFixedPlant = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_PLANT.getKeyText());
    TemporalData symbioticNitrogenFixedHumus = gS.getDailyData(GlobalState.Daily.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getKeyText());
    TemporalData asymbioticNitrogenFixed = gS.getDailyData(GlobalState.Daily.ASYMBIOTIC_NITROGEN_FIXED.getKeyText());
    TemporalData uptakeN = gS.getDailyData(GlobalState.Daily.UPTAKE_N.getKeyText());
    TemporalData nitrification = gS.getDailyData(GlobalState.Daily.NITRIFICATION_ALL.getKeyText());
    TemporalData denitrification = gS.getDailyData(GlobalState.Daily.DENITRIFICATION_ALL.getKeyText());
    TemporalData nin = gS.getDailyData(GlobalState.Daily.N_IN.getKeyText());
    // These three series are final so that the anonymous total-loss source below can capture them.
    final TemporalData qtDon = gS.getDailyData(GlobalState.Daily.DON_LOSS.getKeyText());
    final TemporalData qtNh4 = gS.getDailyData(GlobalState.Daily.NH4_LOSS.getKeyText());
    final TemporalData qtNo3 = gS.getDailyData(GlobalState.Daily.NO3_LOSS.getKeyText());
    // Derived daily series that sums the layered values of the three loss series; for example,
    // 0.002 + 0.001 + 0.003 g gives 0.006 g, which shows as 6 mg after the scale factor of 1000.
    ILinearDataSource<Float> dailyTotalNitrogenLoss = new ILinearDataSource<Float>()
    {
      @Override
      public Float get(int i)
      {
        float donLoss = qtDon.getLayeredSumFlt(i);
        float nh4Loss = qtNh4.getLayeredSumFlt(i);
        float no3Loss = qtNo3.getLayeredSumFlt(i);
        return donLoss + nh4Loss + no3Loss;
      }
      
      @Override
      public int size()
      {
        // Length follows the NO3 series alone, so the DON and NH4 series must hold at least as
        // many elements to keep get in range.
        return qtNo3.getElementCount();
      }
    };
    //calculate layout information for this display
    int w = getQuarterWidth() * 4;
    int h = getQuarterHeight();
    ILinearChartData linData;
    LinearChartConfiguration aConfig;
    configs = new ArrayList<LinearChartConfiguration>();
    //create the configuration
    int y = headerHeight;
    // Chart origins run headerHeight + k * h for k = 0 to 3, one quarter-height band each.
    aConfig = new LinearChartConfiguration.Builder(w, h).
        yOrigin(y).
        build();
    //set chart header information
    aConfig.setLeftHeader("(g N/day/m2)");
    aConfig.setCenterHeader("Symbiotic Plant and Humus Nitrogen Fixation");
    //add data sources
    linData = new DailyLinearChartData("Symbiotic N Fixed Humus", Color.yellow, symbioticNitrogenFixedHumus, 0.0f, gS.maxSymbioticNfixedDayDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    linData = new DailyLinearChartData("Symbiotic N Fixed Plant", Color.green, symbioticNitrogenFixedPlant, 0.0f, gS.maxSymbioticNfixedDayDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    //configure the chart axis displays
    aConfig.setChartScale(1, LinearChartConfiguration.ChartSide.LEFT);
    //add the config to the list of charts to be drawn
    configs.add(aConfig);
    //create the configuration
    y = headerHeight + h;
    aConfig = new LinearChartConfiguration.Builder(w, h).
        yOrigin(y).
        build();
    //set chart header information
    aConfig.setLeftHeader("(g N/day/m2)");
    aConfig.setCenterHeader("Asymbiotic Nitrogen Fixation and Nitrogen Deposition");
    // Fixation and deposition each get their own axis and maximum, so one does not flatten the
    // other.
    aConfig.setRightHeader("(g N/day/m2)");
    //add data sources
    linData = new DailyLinearChartData("Asymbiotic N Fixed", Color.green, asymbioticNitrogenFixed, 0.0f, gS.maxAsymbioticNfixedDayDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
    linData = new DailyLinearChartData("N Deposition", Color.cyan, nin, 0.0f, gS.maxNinDayDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
    //configure the chart axis displays
    aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);
    //add the config to the list of charts to be drawn
    configs.add(aConfig);
    //create the configuration
    y = headerHeight + (h * 2);
    aConfig = new LinearChartConfiguration.Builder(w, h).
        yOrigin(y).
        build();
    //set chart header information
    aConfig.setLeftHeader("(g N/day/m2)");
    aConfig.setCenterHeader("Plant Uptake and Nitrification, Denitrification");
    aConfig.setRightHeader("(g N/day/m2)");
    //add data sources
    linData = new DailyLinearChartData("Plant Uptake", Color.green, uptakeN, 0.0f, gS.maxPlantUptakeSpatialDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    //configure the chart axis displays
    aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
    //add nitrification and denitrification on the right axis
    linData = new DailyLinearChartData("Nitrification", Color.red, nitrification, 0.0f, gS.maxNitrificationDaySpatialDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
    linData = new DailyLinearChartData("Denitrification", Color.yellow, denitrification, 0.0f, gS.maxDenitrificationDaySpatialDisplay);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
    //configure the chart axis displays
    aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);
    //add the config to the list of charts to be drawn
    configs.add(aConfig);
    //create the configuration
    y = headerHeight + (h * 3);
    aConfig = new LinearChartConfiguration.Builder(w, h).
        yOrigin(y).
        build();
    //set chart header information
    aConfig.setLeftHeader("(mg N/day/m2)");
    aConfig.setCenterHeader("DON, NH4, NO3 and Total Nitrogen Loss");
    aConfig.setRightHeader("(mg N/day/m2)");
    //add data sources, scaled from g to mg
    linData = new DailyLinearChartData("NO3", Color.blue, qtNo3, 0.0f, gS.maxDonLossDayDisplay);
    // A factor of 1000 turns grams into milligrams to match the mg headers; every loss line,
    // including the total, gets the same factor.
    linData.setScaleFactor(1000);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    linData = new DailyLinearChartData("NH4", Color.green, qtNh4, 0.0f, gS.maxDonLossDayDisplay);
    linData.setScaleFactor(1000);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    linData = new DailyLinearChartData("DON", Color.red, qtDon, 0.0f, gS.maxDonLossDayDisplay);
    linData.setScaleFactor(1000);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.LEFT);
    //configure the chart axis displays
    aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.LEFT);
    // The total sits on its own right axis and maximum, separate from the three components on the
    // left.
    linData = new DailyLinearChartData("Total (DON + NH4 + NO3)", Color.pink, dailyTotalNitrogenLoss, 0.0f, gS.maxTotalNLossDayDisplay);
    linData.setScaleFactor(1000);
    aConfig.addDataSource(linData, LinearChartConfiguration.ChartSide.RIGHT);
    //configure the chart axis displays
    aConfig.setChartScale(0, LinearChartConfiguration.ChartSide.RIGHT);
    //add the config to the list of charts to be drawn
    configs.add(aConfig);
  }

	@Override
  protected void drawGraphs(ISimulatorClock clock) {
  	BufferedImage aPlot;
		// Charts are drawn in the order they were added; every list entry is non-null, so no null
		// check is made here.
		for (LinearChartConfiguration aConfig: configs)
		{
			aPlot = DailyPlotter.draw(gS, clock, aConfig);
			blitThis(aPlot, aConfig.getOriginX(), aConfig.getOriginY());
		}
  }

}
