/*
 * Renders a simulator grid as a framed image. getSpatialImage colors one pixel per grid cell
 * through the configuration's color provider, and draw scales that image by a whole-number factor
 * into the center of a black canvas sized by the configuration. draw then adds an outlet marker at
 * GlobalState's outlet cell, an optional color bar across the configuration's value range, left
 * and right header text, and a one-pixel border. Apart from the two fonts, no state is kept
 * between calls, and each draw builds fresh images from the current GlobalState.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

public class SpatialPlotter
{
	private final static Font HEADER_FONT_BOLD = new Font("Dialog", Font.BOLD, 14);
	private final static Font ANNOTATION_FONT_BOLD = new Font("Dialog", Font.BOLD, 12);
	
	public static BufferedImage draw(GlobalState gS, SpatialPlotConfiguration plotConfig)
	{
		int displayWidth = plotConfig.getWidth();
		int displayHeight = plotConfig.getHeight();
		BufferedImage bimActual = getSpatialImage(plotConfig, gS);
		
		Graphics2D g2Actual = bimActual.createGraphics();
		g2Actual.setFont(HEADER_FONT_BOLD);
		g2Actual.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		g2Actual.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		FontMetrics useMetrics = g2Actual.getFontMetrics();
		
		int marginLeft = 5;
		int marginRight = 5;
		int plotPad = 5;
		
		// Header draw area defined here (But drawn later)
		int headerWidth = displayWidth-(marginLeft+marginRight);
		int fontHeight = useMetrics.getAscent() + useMetrics.getDescent();
		// The header band is the font's ascent plus descent with 5 px above and below; a 17 px
		// font gives a 27 px band, which becomes marginTop.
		int headerHeight = plotPad + fontHeight + plotPad;
		
		int headerTextBaseline = fontHeight;
		int barWidth = displayWidth-(marginLeft+marginRight);
		int barHeight = 30;
		
		int marginTop = headerHeight;
		// The bottom band is always 5+30+5 = 40 px, whether or not the color bar is drawn.
		int marginBottom = plotPad+barHeight+plotPad;

		int xHeaderOrigin = marginLeft;
		int yHeaderOrigin = plotPad;
		
		int xPlotOrigin = marginLeft;
		int yPlotOrigin = marginTop;
		int plotWidth = displayWidth-(marginLeft+marginRight);
		int plotHeight = displayHeight-(marginTop+marginBottom);
		
		boolean reduce = false;
		int pixelRatio = 1;
		
		double wScale = (double)plotWidth/(double)gS.fidWidth;
		double hScale = (double)plotHeight/(double)gS.fidHeight;
		
		// Taking the smaller ratio makes the scaled grid fit both dimensions of the plot area.
		double useScale = Math.min(wScale, hScale);
		
		reduce = useScale < 1.0;
		
		// If reducing, then pixelRatio should be ceil of reciprocal 
		pixelRatio = reduce ? (int)Math.ceil(1/useScale) : (int)useScale;
		
		// A zero ratio is replaced by 1, so the scaling and outlet division below never use zero.
		if (pixelRatio == 0) pixelRatio = 1;
		
		// The sign tells getScaledValue whether to divide or multiply: 1000/3 = 333 when reducing,
		// 100*2 = 200 when enlarging.
		int scaledWidth = getScaledValue(gS.fidWidth, reduce ? -pixelRatio : pixelRatio);
		int scaledHeight = getScaledValue(gS.fidHeight, reduce ? -pixelRatio : pixelRatio);
		
		
		BufferedImage bimScaled = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2Scaled = bimScaled.createGraphics();
		
		// Nearest-neighbour interpolation keeps each cell a hard-edged block when scaled, so no
		// colors are blended between cells.
		g2Scaled.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
				
		// Color background
		g2Scaled.setColor(Color.BLACK);
		g2Scaled.fillRect(0,0,displayWidth,displayHeight);

		// This centres the grid in the plot area; with a 400 px area and a 333 px grid, x = 5 +
		// 67/2 = 38.
		int xPlotLocation = xPlotOrigin + (plotWidth-scaledWidth)/2;
		int yPlotLocation = yPlotOrigin + (plotHeight-scaledHeight)/2;

		// Draw the image
		g2Scaled.drawImage(bimActual, xPlotLocation, yPlotLocation, xPlotLocation+scaledWidth, yPlotLocation+scaledHeight, 0, 0, bimActual.getWidth(), bimActual.getHeight(), null);
		
		bimActual = null;
				
		g2Scaled.setFont(HEADER_FONT_BOLD);
		g2Scaled.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
		g2Scaled.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
		// The outlet is first made relative to the grid's minimum corner, matching
		// getSpatialImage's pixel-to-cell offset.
		int xOutletCenter = gS.outx-gS.xfidMin;
		int yOutletCenter = gS.outy-gS.yfidMin;
	
		if (reduce)
		{
			xOutletCenter /= pixelRatio;
			yOutletCenter /= pixelRatio;
		}
		else
		{
			// When enlarging, the half-block offset puts the marker at the middle of the cell's
			// block: cell 10 at ratio 4 maps to 10*4+2 = 42.
			xOutletCenter = xOutletCenter*pixelRatio + (pixelRatio/2);
			yOutletCenter = yOutletCenter*pixelRatio + (pixelRatio/2);			
		}

		xOutletCenter += xPlotLocation;
		yOutletCenter += yPlotLocation;

		// The marker is skipped when either coordinate lands above or left of the canvas.
		if (xOutletCenter >= 0 && yOutletCenter>=0)
			drawOutlet(xOutletCenter, yOutletCenter, g2Scaled);
		
		// Color bar area
		int xBarOrigin = 5;
		// The bar sits 5 px below the plot area, inside the 40 px bottom band.
		int yBarOrigin = plotPad + (displayHeight-marginBottom);
		
		if (plotConfig.isColorBarEnabled())
			drawColorBar(xBarOrigin, yBarOrigin, barWidth, barHeight, plotConfig, g2Scaled, gS);
		
		// Draw headers
		g2Scaled.setColor(Color.WHITE);
		String curText = "";
		Rectangle2D textRect = null;
		
		curText = plotConfig.getLeftHeader();
		// Both headers must be non-null, because isEmpty is called on them directly.
		if (!curText.isEmpty())
		{	
			textRect = useMetrics.getStringBounds(curText, g2Scaled);
			g2Scaled.drawString(curText, xHeaderOrigin, headerTextBaseline);
		}
		
		curText = plotConfig.getRightHeader();
		if (!curText.isEmpty())
		{
			textRect = useMetrics.getStringBounds(curText, g2Scaled);
			
			// The text is right-aligned by shifting it by the spare header width: a 200 px string
			// in a 390 px header starts 190 px to the right of the left margin.
			int pushRight = (headerWidth-(int)textRect.getWidth());
			g2Scaled.drawString(curText, xHeaderOrigin+pushRight, headerTextBaseline);
		}
		
		boolean isDebug = false;
		
		if (isDebug)
		{
			g2Scaled.setColor(Color.CYAN);
			g2Scaled.drawRect(xPlotOrigin, yPlotOrigin, plotWidth, plotHeight);
			
			g2Scaled.setColor(Color.WHITE);
			g2Scaled.drawRect(xHeaderOrigin, yHeaderOrigin, headerWidth, headerHeight);
			
			g2Scaled.drawRect(xPlotLocation, yPlotLocation, scaledWidth, scaledHeight);
	
			g2Scaled.drawRect(xBarOrigin, yBarOrigin, barWidth, barHeight);
		}
	
		// So the edges are always drawn
		g2Scaled.setColor(Color.PINK);
		// drawRect covers width+1 pixels, so the -1 keeps the right and bottom edges inside the
		// image.
		g2Scaled.drawRect(0,0,displayWidth-1, displayHeight-1);

		g2Scaled.dispose();
		g2Actual.dispose();

		return bimScaled;
	}
	
	/**
	 * Builds an opaque image at native size, with pixel (x, y) showing cell (x + xfidMin, y +
	 * yfidMin). The color comes back packed as 0xRRGGBB, and its bytes are split into the raster's
	 * R, G, B and alpha samples.
	 */
	public static BufferedImage getSpatialImage(SpatialPlotConfiguration plotConfig, GlobalState gS)
	{
		// Draw into the actual image buffer before scaling by setting pixel values directly.
		BufferedImage bimActual = new BufferedImage(gS.fidWidth, gS.fidHeight, BufferedImage.TYPE_INT_ARGB);
		WritableRaster bimRaster = bimActual.getRaster();
		int alpha = 255;
		int[] displayPixel = new int[] {0,0,0,alpha};
		int xCell, yCell, xPixel, yPixel;
		
		for (yPixel=0; yPixel < gS.fidHeight; yPixel++)
		{
			yCell = yPixel+gS.yfidMin;
			
			for (xPixel=0; xPixel < gS.fidWidth; xPixel++)
			{
				xCell = xPixel+gS.xfidMin;
								
				int iColor = plotConfig.getColor(xCell, yCell, 1, gS);
										
				displayPixel[0] = (iColor >> 16) & 0xFF;  // R channel
				displayPixel[1] = (iColor >> 8) & 0xFF;   // G channel
				displayPixel[2] = iColor & 0xFF; // B channel

				bimRaster.setPixel(xPixel, yPixel, displayPixel);
			}
		}
		
		return bimActual;
	}
	
	/**
	 * A zoom below -1 divides by its magnitude and a zoom above 1 multiplies; -1, 0 and 1 leave
	 * the value unchanged.
	 */
	private static int getScaledValue(int actual, int zoom)
	{
		if (zoom < -1) // cut down by
			return actual / Math.abs(zoom);
		else if (zoom > 1) // scale by
			return actual * zoom;
		else // no scale
			return actual;
	}
	
	/**
	 * Formats whole values with no decimals and the rest with four: 3.0 gives "3" and 2.5 gives
	 * "2.5000".
	 */
	private static String floatText(float fVal)
	{
	    StringBuilder sb = new StringBuilder();
	    sb.append("%1$");
	    if (Math.abs(fVal)-Math.abs(Math.floor(fVal)) == 0)
	    	sb.append(".0");
	    else
	    	sb.append(".4");
	    sb.append("f");
	    return String.format(sb.toString(), fVal);																		
	}
	
	/**
	 * Draws a white 5x5 square centred on the pixel, with a cross whose arms reach 3 px from the
	 * centre, so the tips stick out one pixel beyond the square.
	 */
	private static void drawOutlet(int xCenterPixel, int yCenterPixel, Graphics2D g2)
	{
		Color pixColor = Color.WHITE;
		
		g2.setColor(pixColor);
		
		for (int y=yCenterPixel-2; y <= yCenterPixel+2; y++)
		{
			for (int x=xCenterPixel-2;x <= xCenterPixel+2; x++)
			{
				g2.fillRect(xCenterPixel-2, yCenterPixel-2, 5, 5);
			}
		}

		g2.drawLine(xCenterPixel, yCenterPixel-3, xCenterPixel, yCenterPixel+3);
		g2.drawLine(xCenterPixel-3, yCenterPixel, xCenterPixel+3, yCenterPixel);
	}	
	
	/**
	 * Fills a horizontal gradient from the configuration's minimum to maximum value, labels it at
	 * the ends and quarter points, and draws a border and quarter dividers. The caller's font is
	 * restored before returning.
	 */
	private static void drawColorBar(int xOrigin, int yOrigin, int width, int height, SpatialPlotConfiguration plotConfig, Graphics2D g2, GlobalState gS)
	{
		// Save the old font, set the annotation font and restore the old font afterwards.
		Font savedFont = g2.getFont();
		g2.setFont(ANNOTATION_FONT_BOLD);
		
		FontMetrics useMetrics = g2.getFontMetrics();
		int textHeight = useMetrics.getHeight();
		int barHeight = height-textHeight;
		int yBarOrigin = yOrigin;
		
		// If the text line leaves less than 3 px for the bar, the bar takes the full height and
		// the labels fall below the given area.
		if (barHeight < 3)
		{
			barHeight = height;
		}
		int halfWidth = width/2;
		int quartWidth = width/4;
		int threeQuartWidth = halfWidth+quartWidth;
		
		int quartPos = xOrigin + quartWidth;
		int halfPos = xOrigin+halfWidth;
		int threeQuartPos = xOrigin+threeQuartWidth;
		 
		int barBottomPos = yOrigin+barHeight;
		int yTextOrigin = barBottomPos;
		int yTextBaseline = yTextOrigin + textHeight;
		
		Color c;
		int iColor;
		float minValue = plotConfig.getMinValue(gS);
		float maxValue = plotConfig.getMaxValue(gS); 
		float valueRange = maxValue-minValue;
		// quartValue first holds the quarter step, so the midpoint and three-quarter values must
		// be computed before it becomes an absolute value; with 0..100 the labels become 25, 50
		// and 75.
		float quartValue = (valueRange/4.0f);
		float midValue = minValue + 2*quartValue;
		float threeQuartValue = minValue + 3*quartValue;
		quartValue = minValue + quartValue;
		
		float valueIncrement = valueRange/width;
		float curValue;
		
		for (int i=0; i < width; i++)
		{
			curValue = minValue + valueIncrement*i;
			
			iColor = plotConfig.getColor(curValue, gS);
			c = new Color(iColor);
			g2.setColor(c);
			// Each rectangle runs to the bar's right end and is overdrawn by the next column's, so
			// every column ends up showing its own value's color.
			g2.fillRect(xOrigin + i, yBarOrigin, width-i, barHeight);
		}

		g2.setColor(Color.WHITE);
		
		String curText = floatText(minValue);
		Rectangle2D textRect = useMetrics.getStringBounds(curText, g2);
		int xTextPos = xOrigin;
			
		g2.drawString(curText, xTextPos, yTextBaseline);
		
		curText = floatText(quartValue);
		textRect = useMetrics.getStringBounds(curText, g2);
		// The string bounds start at x 0, so subtracting their centre places the label centred on
		// the divider.
		xTextPos = quartPos - (int)textRect.getCenterX();
			
		g2.drawString(curText, xTextPos, yTextBaseline);
		
		curText = floatText(midValue);
		textRect = useMetrics.getStringBounds(curText, g2);
		xTextPos = halfPos - (int)textRect.getCenterX();
			
		g2.drawString(curText, xTextPos, yTextBaseline);

		curText = floatText(threeQuartValue);				
		textRect = useMetrics.getStringBounds(curText, g2);
		xTextPos = threeQuartPos - (int)textRect.getCenterX();
			
		g2.drawString(curText, xTextPos, yTextBaseline);

		curText = floatText(maxValue);
		textRect = useMetrics.getStringBounds(curText, g2);
		// The maximum label is right-aligned to the bar's right edge.
		xTextPos = xOrigin + width - (int)textRect.getWidth();
			
		g2.drawString(floatText(maxValue), xTextPos, yTextBaseline);
		
		// Draw the border
		g2.drawRect(xOrigin, yBarOrigin, width, barHeight);
		
		// Draw the dividers
		g2.drawLine(quartPos, yBarOrigin, quartPos, barBottomPos);
		g2.drawLine(halfPos,yBarOrigin,halfPos,barBottomPos);
		g2.drawLine(threeQuartPos,yOrigin,threeQuartPos,barBottomPos);
		
		g2.setFont(savedFont);
	}
}
