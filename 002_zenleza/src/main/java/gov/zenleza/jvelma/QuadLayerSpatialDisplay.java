/*
 * Divides the main drawing area into a 2×2 grid of spatial plots, one per layer 0 to 3, filled row
 * by row. The constructors differ only in the colour provider: a float layer array, or a
 * SpatialData pool with an optional log scale. Before each draw, the top-right plot receives the
 * clock header, and each plot is then rendered and blitted at its origin.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SpatialData;

public class QuadLayerSpatialDisplay extends DisplayBase {
	
	private SpatialPlotConfiguration[][] spcGrid; 

	public QuadLayerSpatialDisplay(
		int g2Width,
		int g2Height,
		GlobalState gS,
		String lhText,
		float[][] spatialData, 
		float minValue, float maxValue
	) {
		super(g2Width, g2Height, gS);

		// Each cell is two quarter-widths wide and half the main height tall, less one pixel. For
		// example, a quarter width of 100 and heightMain of 400 give 199×199 cells with origins at
		// x 0 or 199 and y 0 or 199.
		int spcW = (2 * getQuarterWidth()) - 1;  
		int spcH = (heightMain / 2) - 1;
		spcGrid = new SpatialPlotConfiguration[2][2];
        // Layers go in row-major order: top-left 0, top-right 1, bottom-left 2, bottom-right 3.
        // Headers show iLayer+1, so the first plot reads "Layer 1".
        int iLayer = 0;
		for (int spcRow = 0; spcRow < 2; spcRow++) {
            int y = (spcRow * spcH);
			for (int spcCol = 0; spcCol < 2; spcCol++) {
                int x = spcCol * spcW;
                ISpatialColorProvider colorist = new LayeredSpatialColorProvider(iLayer, spatialData, minValue, maxValue);
                SpatialPlotConfiguration spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
                        .xOrigin(x).yOrigin(y).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                        .colorProvider(colorist).build();
                spc.setLeftHeader(String.format("Layer %1$d %2$s", iLayer+1, lhText));
				spcGrid[spcRow][spcCol] = spc;
                ++iLayer;
			}
		}
	}

    public QuadLayerSpatialDisplay(
            int g2Width,
            int g2Height,
            GlobalState gS,
            String lhText,
            SpatialData poolData,
            float minValue, float maxValue
    ){
        // Uses the raw, non-logarithmic values.
        this(g2Width, g2Height, gS, lhText, poolData, false, minValue, maxValue);
    }

	public QuadLayerSpatialDisplay(
		int g2Width,
		int g2Height,
		GlobalState gS,
		String lhText,
		SpatialData poolData,
        boolean useLogValue,
		float minValue, float maxValue
	) {
		super(g2Width, g2Height, gS);

		int spcW = (2 * getQuarterWidth()) - 1;  
		int spcH = (heightMain / 2) - 1;
		spcGrid = new SpatialPlotConfiguration[2][2];
        int iLayer = 0;
		for (int spcRow = 0; spcRow < 2; spcRow++) {
            int y = (spcRow * spcH);
			for (int spcCol = 0; spcCol < 2; spcCol++) {
                int x = spcCol * spcW;
                ISpatialColorProvider colorist = new LayeredSpatialPoolColorProvider(iLayer, poolData, useLogValue,minValue, maxValue);
                SpatialPlotConfiguration spc = new SpatialPlotConfiguration.Builder(spcW, spcH)
                        .xOrigin(x).yOrigin(y).colorMode(SpatialPlotConfiguration.ColorMode.HSB)
                        .colorProvider(colorist).build();
                spc.setLeftHeader(String.format("Layer %1$d %2$s", iLayer+1, lhText));
				spcGrid[spcRow][spcCol] = spc;
                ++iLayer;
			}
		}
	}

    @Override
    protected void doPreDraw(ISimulatorClock clock) {
		// Only the top-right plot carries the time header, so it sits at the top right of the
		// whole display.
		if (spcGrid[0][1] != null) {
            spcGrid[0][1].setRightHeader(getDefaultHeaderText(clock));
        }
    }

    @Override
    protected void drawGraphs(ISimulatorClock clock) {
		for (int spcRow = 0; spcRow < 2; spcRow++) {
			for (int spcCol = 0; spcCol < 2; spcCol++) {
                SpatialPlotConfiguration spc = spcGrid[spcRow][spcCol];
				if (spc != null) {
					// Each plot is rendered into its own image and copied onto the display at the
					// origin that the constructor assigned.
					blitThis(SpatialPlotter.draw(gS, spc), spc.getOriginX(), spc.getOriginY());
				}
			}
		}
    }
		
}
