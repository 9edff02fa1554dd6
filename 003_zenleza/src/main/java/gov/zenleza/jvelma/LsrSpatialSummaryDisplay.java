/*
 * Shows four spatial maps in a two-by-two grid. Biomass, detritus and humus carbon are each
 * colored between the state's daily display minimum and maximum, and NPP carbon comes from its
 * spatial pool, colored between 0 and maxNppDayDisplay. The constructor builds one HSB plot
 * configuration per quadrant. Before each draw, the top-right plot's right header gets the clock
 * text, and drawGraphs renders each configuration and copies it to its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

import java.util.HashMap;
import java.util.Map;

public class LsrSpatialSummaryDisplay extends DisplayBase {

    /**
     * One key per quadrant; the declaration order sets the drawing order in drawGraphs.
     */
    private enum DisplayZone {

        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    };
    private Map<DisplayZone, SpatialPlotConfiguration> spcGrid;

    public LsrSpatialSummaryDisplay(int width, int height, GlobalState gS) {
        super(width, height, gS);

        // Each tile is half the main area minus one pixel, so with widthMain 800 a tile is 399
        // wide and the right column starts at x 399.
        final int spcW = widthMain / 2 - 1;
        final int spcH = heightMain / 2 - 1;

        spcGrid = new HashMap<>(DisplayZone.values().length);

        int spcRow = 0;
        int spcCol = 0;
        // Origins are row and column times the tile size; the top-left tile sits at 0,0.
        int y = spcRow * spcH;
        int x = spcCol * spcW;
        ISpatialColorProvider colorist = new TotalBiomassCarbonSpatialPoolColorProvider(gS.minBiomassDayDisplay, gS.maxBiomassDayDisplay);
        SpatialPlotConfiguration spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
                                                                   .xOrigin(x).yOrigin(y)
                                                                   .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                                                                   .colorProvider(colorist)
                                                                   .build();
        spc.setLeftHeader("Biomass (gC/m^2)");
        spcGrid.put(DisplayZone.TOP_LEFT, spc);

        spcRow = 0;
        spcCol = 1;
        y = spcRow * spcH;
        x = spcCol * spcW;
        colorist = new TotalDetritusCarbonSpatialPoolColorProvider(gS.minLitterDayDisplay, gS.maxLitterDayDisplay);
        spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
                                          .xOrigin(x).yOrigin(y)
                                          .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                                          .colorProvider(colorist)
                                          .build();
        spc.setLeftHeader("Detritus (gC/m^2)");
        spcGrid.put(DisplayZone.TOP_RIGHT, spc);

        spcRow = 1;
        spcCol = 0;
        y = spcRow * spcH;
        x = spcCol * spcW;
        colorist = new TotalHumusCarbonSpatialPoolColorProvider(gS.minHumusDayDisplay, gS.maxHumusDayDisplay);
        spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                .colorProvider(colorist)
                .build();
        spc.setLeftHeader("Humus (gC/m^2)");
        spcGrid.put(DisplayZone.BOTTOM_LEFT, spc);

        spcRow = 1;
        spcCol = 1;
        y = spcRow * spcH;
        x = spcCol * spcW;
        // NPP reads its SpatialData pool directly and fixes the lower color bound at 0 instead of
        // a state minimum.
        SpatialData nppCpool = gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_C.getKeyText());
        colorist = new TotalSpatialPoolColorProvider(nppCpool, 0, gS.maxNppDayDisplay);
        spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
                .xOrigin(x).yOrigin(y)
                .colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                .colorProvider(colorist)
                .build();
        spc.setLeftHeader("NPP (gC/m2)");
        spcGrid.put(DisplayZone.BOTTOM_RIGHT, spc);

    }

    @Override
    protected void doPreDraw(ISimulatorClock clock) {
        // Only the top-right plot carries the date header; the null check guards against a missing
        // map entry.
        final SpatialPlotConfiguration spc = spcGrid.get(DisplayZone.TOP_RIGHT);
        if (spc != null) {
            spc.setRightHeader(getDefaultHeaderText(clock));
        }
    }

    @Override
    protected void drawGraphs(ISimulatorClock clock) {
        // Walks the enum rather than the HashMap so quadrants are drawn in a fixed order, skipping
        // any without a configuration.
        for (DisplayZone curZone : DisplayZone.values()) {
            SpatialPlotConfiguration spc = spcGrid.get(curZone);
            if (spc != null) {
                blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
            }
        }
    }

}
