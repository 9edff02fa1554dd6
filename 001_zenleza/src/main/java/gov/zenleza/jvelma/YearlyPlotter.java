/*
 * Renders a yearly line chart into a new ARGB image sized by the configuration. The draw method
 * works in a fixed order: it takes margins from font metrics, then draws the background and frame,
 * the year ticks, one line per data source on each chart side, the headers, the y-axis scales with
 * an optional zero line, and the legends. Each data point goes through plotYearlyValue or
 * plotInvertedYearlyValue, and both mark segment ends with plotDiamond. The Graphics2D font, color
 * and stroke are shared state that each section sets before drawing, so reordering sections
 * changes how later elements look.
 */
package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * JVELMA Yearly data chart visualization class
 *
 */
public class YearlyPlotter {
	/**
	 * Set as the current font before the year labels, so it styles the x-axis labels, the headers
	 * and the legend names.
	 */
	private final static Font TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
	private final static Font ANNOTATION_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
	/**
	 * Used for data lines, their diamonds and the legend swatches; each use restores the previous
	 * stroke afterwards so that text and scale ticks keep the default stroke.
	 */
	private static final Stroke chartLineStroke = new BasicStroke(2f);
	
	/**
	 * Create and draw the entire graph and return the image
	 */
	public static BufferedImage draw(GlobalState globalState, ISimulatorClock clock, LinearChartConfiguration config) {
		// The plot rectangle is what remains after subtracting the margins below from these
		// dimensions.
		final int displayWidth = config.getWidth();
		final int displayHeight = config.getHeight();
		BufferedImage bimActual = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2Actual = bimActual.createGraphics();
		g2Actual.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Shapes are drawn without antialiasing while text is antialiased.
		g2Actual.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_OFF);
		g2Actual.setRenderingHint(RenderingHints.KEY_DITHERING,
			RenderingHints.VALUE_DITHER_DISABLE);
		g2Actual.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);
		
		FontMetrics titleMetrics = g2Actual.getFontMetrics(TITLE_FONT);
		FontMetrics annotationMetrics = g2Actual.getFontMetrics(ANNOTATION_FONT);
	
		g2Actual.setFont(TITLE_FONT);
		final int titleFontHeight = (int)titleMetrics.getHeight();
		// Height minus descent, halved, is added to a tick's y so that a label's glyphs sit
		// roughly centred on the tick.
		final int annotationHalfHeight = (int)((annotationMetrics.getHeight() - annotationMetrics.getDescent()) / 2d);
		final int topMarginHeight = titleFontHeight + 5;
		final int bottomMarginHeight = titleFontHeight + 10;
		// The width of "00" is used as padding, and the left margin fits a seven-digit-wide label
		// plus that padding; the right margin mirrors it so right-side labels fit too.
		final int horizontalPad = (int)annotationMetrics.getStringBounds("00", g2Actual).getBounds2D().getWidth();
		final int leftMarginWidth = (int)(annotationMetrics.getStringBounds("0000000", g2Actual).getBounds2D().getWidth() + horizontalPad);
		final int rightMarginWidth = leftMarginWidth;
		final int plotWidth =displayWidth - (leftMarginWidth + rightMarginWidth);
		final int plotHeight = displayHeight - (topMarginHeight + bottomMarginHeight);
		final int plotLeft = leftMarginWidth;
		final int plotRight = leftMarginWidth + plotWidth;
		final int plotTop = topMarginHeight;
		final int plotBottom = topMarginHeight + plotHeight;
		
		
		final int startYear = clock.getStartYear();
		final int endYear = clock.getEndYear();
		final int curYear = clock.getYear();
		// Counts intervals, not years: 2000 to 2010 gives 10 intervals and 11 tick marks.
		final int totalYears = endYear - startYear;
		
		final float tickLength = 5.0f;
		// With fewer than one interval the width is 0, which avoids a division by zero and puts
		// every tick and point on the left edge; for example, plotWidth 500 over 10 intervals
		// gives 50 pixels per year.
		final float yearWidth = (totalYears >= 1) ? (float)plotWidth / (float)totalYears : 0;
		g2Actual.setColor(Color.BLACK);
		g2Actual.fillRect(0,0, displayWidth, displayHeight);
		g2Actual.setColor(Color.WHITE);
		g2Actual.drawRect(plotLeft, plotTop, plotWidth, plotHeight);
		
		//
		// x-axis labels
		//
		final int yFooter = plotBottom + 2 + titleFontHeight;
		// The bound is inclusive, so the end year also gets a tick.
		for (int i=0;i<=totalYears;i++) {
			final float xTick = leftMarginWidth + 
				(yearWidth*i);
			g2Actual.drawLine((int)xTick, plotBottom, (int)xTick, (int)(plotBottom-tickLength));
			// Drops the first two digits, so 2005 is labelled "05".
			final String s = Integer.toString(startYear+i).substring(2);
			// Shifted 8 pixels left so the label sits roughly under its tick.
			g2Actual.drawString(s, (float)(xTick-8), yFooter);	
		}
		
		//
		// data charts
		//
		Stroke savedStroke = g2Actual.getStroke();
		g2Actual.setStroke(chartLineStroke);
		for (ChartSide side : LinearChartConfiguration.ChartSide.values()) {
			for (int iDcp = 0; iDcp < config.dataSourcesSize(side); iDcp++) {
				final ILinearChartData dcp = config.getDataSource(iDcp, side);
				final Color lineColor = new Color(dcp.getColor());
				g2Actual.setColor(lineColor);
				// <- now a new dcp (a new chart line)
				for (int nowYear = startYear; 
					(curYear <= endYear && nowYear <= curYear); nowYear++) {
					// Each iteration draws the segment from the previous year to nowYear; the loop
					// runs only while curYear is not past endYear, so a clock beyond the end draws
					// no data lines.
					final boolean showLine = true; // yearly data points should be always shown
					// For the first year the previous point is the same point, so only a diamond
					// appears; for start 2000 and nowYear 2002, preYear is 2001, xLofs is 1 and
					// xRofs is 2.
					int preYear = (nowYear == startYear) ? nowYear : (nowYear - 1);
					// x offset of the previous data point (same as the current one for the first year)
					int xLofs = (nowYear == startYear) ? 0 : (nowYear - startYear - 1);
					// actual x offset where the data point is placed
					int xRofs = nowYear - startYear;
					// y values (can be inverted)
					float preVal = dcp.getPlotValue(preYear, plotHeight);
					// The data source receives plotHeight and returns a pixel offset inside the
					// plot.
					float nowVal = dcp.getPlotValue(nowYear, plotHeight);
					// Inverted sources measure their offset down from the top edge instead of up
					// from the bottom.
					if (dcp.isChartInverted()) {
						plotInvertedYearlyValue(g2Actual, xLofs, xRofs, yearWidth, plotLeft, plotBottom, plotHeight, preVal, nowVal, showLine);
					} else {
						plotYearlyValue(g2Actual, xLofs, xRofs, yearWidth, plotLeft, plotBottom, preVal, nowVal, showLine);
					}
				}
			}
		}
		// Restores the default stroke and switches to white for the header text.
		g2Actual.setStroke(savedStroke);
		g2Actual.setColor(Color.WHITE);
		
		//
		// Header labels (left, center, right)
		//
		final int yHeader = plotTop-5; // baseline for the header strings, relative to the top edge of the data window
		// LEFT
		g2Actual.drawString(config.getLeftHeader(), plotLeft, yHeader);
		// CENTER
		final float xMid = plotWidth / 2f;
		// The centre header is centred on the plot midpoint, and the right header below ends at
		// plotRight.
		float textWidth = (float)titleMetrics.getStringBounds(config.getCenterHeader(), g2Actual).getBounds2D().getWidth();
		float xHeader = plotLeft + xMid - textWidth / 2f;
		g2Actual.drawString(config.getCenterHeader(), xHeader, yHeader);
		// RIGHT
		textWidth = (float)titleMetrics.getStringBounds(config.getRightHeader(), g2Actual).getBounds2D().getWidth();
		xHeader = plotRight - textWidth;
		g2Actual.drawString(config.getRightHeader(), xHeader, yHeader);
		
		//
		// y-axis labels and values
		//
		g2Actual.setFont(ANNOTATION_FONT);
		final int tickCount = 5;
		for (ChartSide side : LinearChartConfiguration.ChartSide.values()) {
			final ILinearChartData dcpScale = config.getChartScaleSource(side);
			if (null == dcpScale) continue;
			// Value step between the five intervals; for example, min -50 and max 50 give 20,
			// labelling -50, -30, -10, 10, 30, 50.
			final float scaleValue = 
				(dcpScale.getMaxValue() - dcpScale.getMinValue()) / tickCount;
			for (int iTick = 0; iTick <= tickCount; iTick++) {
				// Integer arithmetic: with plotHeight 303, tick 1 lies 60 pixels above the bottom.
				final float yPos = plotBottom - ((plotHeight * iTick) / tickCount);
				final int xPos1 = 
					(side == LinearChartConfiguration.ChartSide.RIGHT) ? plotRight : plotLeft;
				final int xPos2 = 
					(side == LinearChartConfiguration.ChartSide.RIGHT) ? xPos1 - (int)tickLength : xPos1 + (int)tickLength;
				g2Actual.drawLine(xPos1, (int)yPos, xPos2, (int)yPos);
				
				final float tickValue = 
					dcpScale.getMinValue() + scaleValue * ((dcpScale.isChartInverted()) ? tickCount - iTick : iTick);
				final String labelText = getFormattedLabel(tickValue, side, 8);
				// Left labels are right-aligned against the frame, ending one pad before the
				// margin edge; the offset is clamped to 0 when a label is wider than the margin.
				// Right labels start one pad right of the frame.
				int pushIn = 
					(int)(leftMarginWidth - 
							(horizontalPad + annotationMetrics.getStringBounds(labelText, g2Actual).getBounds2D().getWidth()));
				if (pushIn < 0) pushIn = 0;
				final int pushOut = horizontalPad;
				final int xs = (side == LinearChartConfiguration.ChartSide.RIGHT) ? xPos1 + pushOut : pushIn;
				g2Actual.drawString(labelText, xs, yPos+annotationHalfHeight);
			}
			// Draw the zero line
			if (dcpScale.getMinValue() < 0 && dcpScale.getMaxValue() > 0) {
				final float dataRange = dcpScale.getMaxValue() - dcpScale.getMinValue();
				final float yZeroOffset = Math.abs(dcpScale.getMinValue()) * (plotHeight / dataRange);
				float yZeroPos = (dcpScale.isChartInverted()) ? 
					(plotBottom - plotHeight) + yZeroOffset : plotBottom - yZeroOffset;
				g2Actual.drawLine(plotLeft,(int)yZeroPos,plotRight ,(int)yZeroPos);
				final int xCenter = (side == LinearChartConfiguration.ChartSide.RIGHT) ? plotRight : plotLeft;
				plotDiamond(g2Actual, xCenter, (int) yZeroPos);
			}
		}
		
		//
		// Legend(s)
		//
		g2Actual.setFont(TITLE_FONT);
		// Legends sit inside the top of the plot, with the text baseline one title line down and
		// swatches at half a title height.
		final int yTextPos = plotTop + (titleFontHeight - titleMetrics.getDescent());
		final int yLinePos = plotTop + titleFontHeight / 2;
		final int xLineWidth = 20;

		savedStroke = g2Actual.getStroke();
		g2Actual.setStroke(chartLineStroke);
		
		// LEFT
		ChartSide side = ChartSide.LEFT;
		int xPos = plotLeft + (int)10;
		// Left legends are iterated in reverse order and laid out left to right as a swatch, a
		// 5-pixel gap, the name and a 20-pixel gap.
		for (int iDcp = config.dataSourcesSize(side) - 1; iDcp >= 0; iDcp--) {
			final ILinearChartData dcp = config.getDataSource(iDcp, side);
			final Color lineColor = new Color(dcp.getColor());
			g2Actual.setColor(lineColor);
			g2Actual.drawLine(xPos, yLinePos, xPos + xLineWidth, yLinePos);
			xPos = xPos + xLineWidth + 5;
			g2Actual.setColor(Color.WHITE);
			g2Actual.drawString(dcp.getName(), xPos, yTextPos);
			int xTextWidth = (int)titleMetrics.getStringBounds(dcp.getName(), g2Actual).getBounds2D().getWidth();
			xPos = xPos + xTextWidth + 20;
		}
		
		// RIGHT
		side = ChartSide.RIGHT;
		// Right legends are laid out leftwards from 15 pixels inside plotRight: name first, then
		// the swatch 10 pixels before it, then a 20-pixel gap.
		xPos = plotRight - 15;
		for (int iDcp =0; iDcp < config.dataSourcesSize(side) ; iDcp++) {
			final ILinearChartData dcp = config.getDataSource(iDcp, side);
			int xTextWidth = (int)titleMetrics.getStringBounds(dcp.getName(), g2Actual).getBounds2D().getWidth();
			xPos -= xTextWidth;
			g2Actual.setColor(Color.WHITE);
			g2Actual.drawString(dcp.getName(), xPos, yTextPos);
			xPos = xPos - xLineWidth - 10;
			final Color lineColor = new Color(dcp.getColor());
			g2Actual.setColor(lineColor);
			g2Actual.drawLine(xPos, yLinePos, xPos + xLineWidth, yLinePos);
			xPos -= 20;
		}
		
		g2Actual.setStroke(savedStroke);
		
		// Releases the graphics context; the finished image is returned to the caller.
		g2Actual.dispose();
		return bimActual;
	}

	/**
	 * Utility methods for drawing chart lines
	 */
	public static void plotDiamond(Graphics2D g2, int xCenter, int yCenter) {
		// Four lines join the points 3 pixels above, right, below and left of the centre.
		final int radius = 3;
		g2.drawLine(xCenter, yCenter-radius, xCenter+radius, yCenter);
		g2.drawLine(xCenter+radius, yCenter, xCenter, yCenter+radius);
		g2.drawLine(xCenter, yCenter+radius, xCenter-radius, yCenter);
		g2.drawLine(xCenter-radius, yCenter, xCenter, yCenter-radius);
	}
	private static void plotYearlyValue(Graphics2D g2, int xLofs, int xRofs,
			float xWidth, float bx, float by, float preVal, float nowVal, boolean showLine) {
		// x advances one yearWidth per year index from the plot's left edge, and y subtracts the
		// value from the bottom edge.
		final float x1 = bx + (xWidth * xLofs);
		final float y1 = by - preVal;
		final float x2 = bx + (xWidth * xRofs);
		final float y2 = by - nowVal;
		plotDiamond(g2,(int)x1,(int)y1);
		if (showLine) g2.drawLine((int)x1,(int)y1,(int)x2,(int)y2);
		plotDiamond(g2,(int)x2,(int)y2);
	}
	
	private static void plotInvertedYearlyValue(Graphics2D g2, int xLofs, int xRofs,
			float xWidth, float bx, float by, float boxHeight, float preVal, float nowVal, boolean showLine) {
		final float x1 = bx + (xWidth * xLofs);
		// The top edge is bottom minus box height, and values are added downward from it.
		final float y1 = (by - boxHeight) + preVal;
		final float x2 = bx + (xWidth * xRofs);
		final float y2 = (by - boxHeight) + nowVal;
		plotDiamond(g2,(int)x1,(int)y1);
		if (showLine) g2.drawLine((int)x1,(int)y1,(int)x2,(int)y2);
		plotDiamond(g2,(int)x2,(int)y2);
	}
	
	/**
	 * Get a formatted string from a value and left/right chart side (handles alignment)
	 * @param fVal a float
	 * @param side the chart side
	 * @param width label width (number of characters)
	 * @return the value formatted with the Java format string "%1$[-]<width>.<precision>f"
	 */
	private static String getFormattedLabel(float fVal, ChartSide side, int width) {
		// Builds a format string such as "%1$8.4f"; 12.5 on the left becomes " 12.5000", while 20
		// on the right uses "%1$-8.0f" and becomes "20" padded to 8.
		final StringBuilder sb = new StringBuilder();
		sb.append("%1$");
		if (side == ChartSide.RIGHT) sb.append("-");
		if (width > 0) sb.append(width);
		// we provide no true precision support yet
		final boolean isInteger = (Math.abs(fVal) - Math.abs(Math.floor(fVal)) == 0.0);
		if (isInteger) {
			// truncate <width>.
			sb.append(".0");
		} else {
			// use max precision, truncate if longer than 4
			sb.append(".4");
		}
		sb.append("f");
		return String.format(sb.toString(), fVal);
	}

}
