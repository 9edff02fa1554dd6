/*
 * Shows four spatial maps in a two-by-two grid: asymbiotic nitrogen fixation, symbiotic fixation
 * by plant and by humus (each colored from 0 to a state maximum), and cover by unique id.
 * Configurations live in a fixed array indexed by quadrant constants. Before drawing, the
 * top-right map's right header gets the clock text, and drawGraphs renders every non-null entry at
 * its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

public class NitrogenFixationSpatialDisplay extends DisplayBase {

    /**
     * Array indices into spConfigs; NUMBER_OF_CHARTS sizes the array and must exceed the largest
     * index.
     */
    private static final int TOP_LEFT = 0;
    private static final int TOP_RIGHT = 1;
    private static final int BOTTOM_LEFT = 2;
    private static final int BOTTOM_RIGHT = 3;
    private static final int NUMBER_OF_CHARTS = 4;

    private SpatialPlotConfiguration[] spConfigs;

    public NitrogenFixationSpatialDisplay(int widthMain, int heightMain, GlobalState gS) {
        super(widthMain, heightMain, gS);
        // Builds headers like "Name (units)" from a pool's column and units text.
        final String headerFmt = "%1$s (%2$s)";

        spConfigs = new SpatialPlotConfiguration[NUMBER_OF_CHARTS];
        // Tiles are two quarter widths wide and half the height tall, each minus one pixel; with
        // heightMain 600 a tile is 299 high, so the bottom row starts at y 299.
        final int chartWidth = (2 * getQuarterWidth()) - 1;
        final int chartHeight = (heightMain / 2) - 1;
        int x = 0;
        int y = 0;
        SpatialData nFixedAsymPool = gS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getKeyText());
        ISpatialColorProvider colorist = new TotalSpatialPoolColorProvider(nFixedAsymPool, 0, gS.maxAsymbioticNfixedDayDisplay);
        String headerText = String.format(headerFmt, GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getColumnText(), GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText());
        // These maps use RGB color mode, unlike the HSB summary grid.
        spConfigs[TOP_LEFT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.RGB)
                .colorProvider(colorist)
                .build();
        spConfigs[TOP_LEFT].setLeftHeader(headerText);

        // The right column and bottom row start one tile width or height in, so the tiles abut
        // with no gap.
        x = chartWidth;
        y = 0;
        SpatialData nppCpool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT.getKeyText());
        headerText = String.format(headerFmt, GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT.getColumnText(), GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText());
        // The plant and humus symbiotic maps share maxSymbioticNfixedDayDisplay, so their colors
        // compare directly.
        colorist = new TotalSpatialPoolColorProvider(nppCpool, 0, gS.maxSymbioticNfixedDayDisplay);
        spConfigs[TOP_RIGHT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.RGB)
                .colorProvider(colorist)
                .build();
        spConfigs[TOP_RIGHT].setLeftHeader(headerText);

        x = 0;
        y = chartHeight;
        SpatialData nh4pool = gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getKeyText());
        colorist = new TotalSpatialPoolColorProvider(nh4pool, 0, gS.maxSymbioticNfixedDayDisplay);
        headerText = String.format(headerFmt, GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getColumnText(), GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText());
        spConfigs[BOTTOM_LEFT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.RGB)
                .colorProvider(colorist)
                .build();
        spConfigs[BOTTOM_LEFT].setLeftHeader(headerText);

        x = chartWidth;
        y = chartHeight;
        // The cover map's colorist is built from the whole global state instead of a single
        // SpatialData pool.
        colorist = new CoverSpatialColorProvider(gS);
        new SpatialPlotConfiguration.Builder(chartWidth, chartHeight)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.RGB)
                .colorProvider(colorist)
                .build();
        spConfigs[BOTTOM_RIGHT] = new SpatialPlotConfiguration.Builder(chartWidth, chartHeight)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.RGB)
                .colorProvider(colorist)
                .build();
        spConfigs[BOTTOM_RIGHT].setLeftHeader("Cover by Unique Id");
    }

    @Override
    protected void doPreDraw(ISimulatorClock clock) {
        // Only the top-right map carries the date text.
        if (spConfigs[TOP_RIGHT] != null) {
            spConfigs[TOP_RIGHT].setRightHeader(getDefaultHeaderText(clock));
        }
    }

    @Override
    protected void drawGraphs(ISimulatorClock clock) {
        // Null slots are skipped, so a quadrant left unset is not drawn.
        for (int i = 0; i < spConfigs.length; i++) {
            if (spConfigs[i] != null) {
                blitThis(SpatialPlotter.draw(gS, spConfigs[i]), spConfigs[i].getOriginX(), spConfigs[i].getOriginY());
            }
        }
    }

}
