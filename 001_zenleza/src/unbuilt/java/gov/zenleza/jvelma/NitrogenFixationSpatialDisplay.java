/*
 * Builds four spatial plots in a two-by-two grid: asymbiotic fixed nitrogen, plant and humus
 * symbiotic fixed nitrogen, and a cover map by unique id. The first three are colored by
 * pool-based providers on a scale from zero to a display maximum held on gS. The constructor fills
 * the configuration array once. doPreDraw writes the clock text into the top-right header, and
 * drawGraphs renders each configuration with SpatialPlotter and blits it at its stored origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

/**
 * @summary Displays rendered graphs on a 2D grid.
 */
public class NitrogenFixationSpatialDisplay extends DisplayBase {
  /**
   * These constants index spConfigs, and NUMBER_OF_CHARTS sizes it, so drawGraphs visits the slots
   * in the order top left, top right, bottom left, bottom right.
   */
  private static final int TOP_LEFT=0,
      TOP_RIGHT=1,
      BOTTOM_LEFT=2,
      BOTTOM_RIGHT=3,
      NUMBER_OF_CHARTS=4;
  
  private SpatialPlotConfiguration[] spConfigs;
  
  public NitrogenFixationSpatialDisplay(int widthMain, int heightMain, GlobalState gS) {
    super(widthMain, heightMain, gS);
    // Gives headers such as "name (units)", with the pool's name text as argument 1 and its units
    // text as argument 2.
    String headerFmt = ("%1$s (%2$s)");
    spConfigs = new SpatialPlotConfiguration[NUMBER_OF_CHARTS];
    // Two quarter widths less one pixel, so two charts placed at x = 0 and x = chartWidth fit side
    // by side; a quarter width of 200 gives 399, and the right chart spans 399 to 797.
    int chartWidth = getQuarterWidth() * 2 - 1;
    // With heightMain 600 this is 299, which is also the y origin of the bottom row.
    int chartHeight = (heightMain / 2) - 1;
    int y;
    int x = 0;
    
    //configure the chart for the top left position
    y = 0;
    x = 0;
    SpatialData nFixedAsymPool = gS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getKeyText());
    // The color range is fixed at zero up to the display maximum rather than following each day's
    // data.
    ISpatialColorProvider colorist = new TotalSpatialPoolColorProvider(nFixedAsymPool, 0.0f, gS.maxAsymbioticNfixedDayDisplay);
    String headerText = String.format(headerFmt, GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getNameText(),
        GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText());
    spConfigs[TOP_LEFT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight).
        xOrigin(x).
        yOrigin(y).
        colorMode(SpatialPlotConfiguration.ColorMode.RGB).
        colorProvider(colorist).
        build();
    spConfigs[TOP_LEFT].setLeftHeader(headerText);
    
    //configure the chart for the top right position
    x = chartWidth;
    y = 0;
    SpatialData nppCpool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT.getKeyText());
    headerText = String.format(headerFmt, GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT.getNameText(),
        GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText());
    // The top-right and bottom-left plots share maxSymbioticNfixedDayDisplay, so their colors can
    // be compared directly.
    colorist = new TotalSpatialPoolColorProvider(nppCpool, 0.0f, gS.maxSymbioticNfixedDayDisplay);
    spConfigs[TOP_RIGHT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight).
        xOrigin(x).
        yOrigin(y).
        colorMode(SpatialPlotConfiguration.ColorMode.RGB).
        colorProvider(colorist).
        build();
    spConfigs[TOP_RIGHT].setLeftHeader(headerText);
    
    //configure the chart for the bottom left position
    x = 0;
    y = chartHeight;
    SpatialData nh4pool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getKeyText());
    colorist = new TotalSpatialPoolColorProvider(nh4pool, 0.0f, gS.maxSymbioticNfixedDayDisplay);
    headerText = String.format(headerFmt, GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getNameText(),
        GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText());
    spConfigs[BOTTOM_LEFT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight).
        xOrigin(x).
        yOrigin(y).
        colorMode(SpatialPlotConfiguration.ColorMode.RGB).
        colorProvider(colorist).
        build();
    spConfigs[BOTTOM_LEFT].setLeftHeader(headerText);
    
    //configure the chart for the bottom right position
    x = chartWidth;
    y = chartHeight;
    // This provider is built from the whole GlobalState instead of a single pool and value range.
    colorist = new CoverSpatialColorProvider(gS);
    new SpatialPlotConfiguration.Builder(chartWidth, chartHeight).
        xOrigin(x).
        yOrigin(y).
        colorMode(SpatialPlotConfiguration.ColorMode.RGB).
        colorProvider(colorist).
        build();
    spConfigs[BOTTOM_RIGHT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight).
        xOrigin(x).
        yOrigin(y).
        colorMode(SpatialPlotConfiguration.ColorMode.RGB).
        colorProvider(colorist).
        build();
    spConfigs[BOTTOM_RIGHT].setLeftHeader("Cover by Unique Id");
    
  }

	@Override
  protected void doPreDraw(ISimulatorClock clock) {
	  //show the current clock time on the top right chart
	  if (spConfigs[TOP_RIGHT] != null) spConfigs[TOP_RIGHT].setRightHeader(getDefaultHeaderText(clock));
  }

	@Override
  protected void drawGraphs(ISimulatorClock clock) {
    // Slots left null are skipped, so a chart that is never configured leaves its quadrant
    // undrawn.
    for (int i = 0; i < spConfigs.length; i++)
    {
      if (spConfigs[i] == null) continue;
      blitThis(SpatialPlotter.draw(gS, spConfigs[i]), spConfigs[i].getOriginX(), spConfigs[i].getOriginY());
    }

  }

}
