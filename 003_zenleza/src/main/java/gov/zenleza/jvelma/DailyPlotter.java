package gov.zenleza.jvelma;

import gov.zenleza.jvelma.LinearChartConfiguration.ChartSide;
import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.ISimulatorClock;
import gov.zenleza.velmasimulator.SimulatorClock;
import gov.zenleza.velmasimulator.TemporalData;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

/**
 * JVELMA daily data chart: the days of the clock's year along x, each series drawn from January 1
 * up to the day before the clock's day. The engine advances the clock when a day is done, so the
 * clock's own day is not simulated yet.
 */
public class DailyPlotter {
	private final static Font TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
	private final static Font ANNOTATION_FONT = new Font(Font.DIALOG, Font.BOLD, 14);
	private static final Stroke chartLineStroke = new BasicStroke(2f);
	private static final int TICK_COUNT = 5;
	private static final int TICK_LENGTH = 5;

	/**
	 * Create and draw the entire graph and return the image
	 */
	public static BufferedImage draw(GlobalState globalState, ISimulatorClock clock, LinearChartConfiguration config) {
		final int displayWidth = config.getWidth();
		final int displayHeight = config.getHeight();
		BufferedImage bimActual = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bimActual.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);

		final FontMetrics titleMetrics = g2.getFontMetrics(TITLE_FONT);
		final FontMetrics annotationMetrics = g2.getFontMetrics(ANNOTATION_FONT);
		g2.setFont(TITLE_FONT);

		// The same layout as YearlyPlotter: a title row above the plot, month labels below it and
		// room for a seven-digit axis label on each side.
		final int titleFontHeight = titleMetrics.getHeight();
		final int annotationHalfHeight = (annotationMetrics.getHeight() - annotationMetrics.getDescent()) / 2;
		final int topMarginHeight = titleFontHeight + 5;
		final int bottomMarginHeight = titleFontHeight + 10;
		final int horizontalPad = (int) annotationMetrics.getStringBounds("00", g2).getWidth();
		final int sideMarginWidth = (int) annotationMetrics.getStringBounds("0000000", g2).getWidth() + horizontalPad;
		final int plotWidth = displayWidth - 2 * sideMarginWidth;
		final int plotHeight = displayHeight - (topMarginHeight + bottomMarginHeight);
		final int plotLeft = sideMarginWidth;
		final int plotRight = plotLeft + plotWidth;
		final int plotTop = topMarginHeight;
		final int plotBottom = plotTop + plotHeight;

		final int year = clock.getYear();
		final int daysInYear = clock.getDaysInYear();
		// For example, 365 days over 730 px give 2 px per day.
		final float dayWidth = (float) plotWidth / daysInYear;

		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, displayWidth, displayHeight);
		g2.setColor(Color.WHITE);
		g2.drawRect(plotLeft, plotTop, plotWidth, plotHeight);

		//
		// x-axis: a tick at the first day of each month, labelled with the month name
		//
		final int yFooter = plotBottom + 2 + titleFontHeight;
		int monthStartDay = 0;
		for (int month = 1; month <= 12; month++) {
			final int xTick = plotLeft + (int) (dayWidth * monthStartDay);
			g2.drawLine(xTick, plotBottom, xTick, plotBottom - TICK_LENGTH);
			g2.drawString(SimulatorClock.getMonString(month), xTick + 2, yFooter);
			monthStartDay += SimulatorClock.getDaysInMonth(year, month);
		}

		//
		// data charts, clipped to the plot so that values beyond the range stay inside it
		//
		final int today = clock.getZeroBasedDayOfYear();
		Stroke savedStroke = g2.getStroke();
		g2.setStroke(chartLineStroke);
		g2.setClip(plotLeft, plotTop, plotWidth + 1, plotHeight + 1);
		for (ChartSide side : ChartSide.values()) {
			for (int iDcp = 0; iDcp < config.dataSourcesSize(side); iDcp++) {
				final ILinearChartData dcp = config.getDataSource(iDcp, side);
				final int elementCount = dcp.getDataElementsCount();
				// Daily results hold one element per day of the year; longer series (the driver
				// data) hold one per day of the loop, so January 1 sits at the loop step of today
				// less today's day of the year.
				final int firstIndex = (elementCount > TemporalData.DAILY_RESULTS_ELEMENTS)
						? clock.getLoopStep() - today : 0;
				g2.setColor(new Color(dcp.getColor()));
				boolean hasPre = false;
				int xPre = 0;
				int yPre = 0;
				for (int day = 0; day < today; day++) {
					final int index = firstIndex + day;
					if (index < 0 || index >= elementCount) {
						hasPre = false;
						continue;
					}
					final float plotValue = dcp.getPlotValue(index, plotHeight);
					// A day without a value (NaN) leaves a gap in the line.
					if (Float.isNaN(plotValue)) {
						hasPre = false;
						continue;
					}
					final int x = plotLeft + (int) (dayWidth * day);
					// Inverted values are measured down from the plot top, others up from the
					// bottom.
					final int y = dcp.isChartInverted() ? plotTop + (int) plotValue : plotBottom - (int) plotValue;
					if (hasPre) {
						g2.drawLine(xPre, yPre, x, y);
					}
					hasPre = true;
					xPre = x;
					yPre = y;
				}
			}
		}
		g2.setClip(null);
		g2.setStroke(savedStroke);
		g2.setColor(Color.WHITE);

		//
		// Header labels (left, center, right)
		//
		final int yHeader = plotTop - 5;
		g2.drawString(config.getLeftHeader(), plotLeft, yHeader);
		float textWidth = (float) titleMetrics.getStringBounds(config.getCenterHeader(), g2).getWidth();
		g2.drawString(config.getCenterHeader(), plotLeft + (plotWidth - textWidth) / 2f, yHeader);
		textWidth = (float) titleMetrics.getStringBounds(config.getRightHeader(), g2).getWidth();
		g2.drawString(config.getRightHeader(), plotRight - textWidth, yHeader);

		//
		// y-axis ticks and values, from the scale source of each side
		//
		g2.setFont(ANNOTATION_FONT);
		for (ChartSide side : ChartSide.values()) {
			final ILinearChartData dcpScale = config.getChartScaleSource(side);
			if (dcpScale == null) continue;
			final float minValue = dcpScale.getMinValue();
			final float maxValue = dcpScale.getMaxValue();
			final float scaleValue = (maxValue - minValue) / TICK_COUNT;
			final boolean isRight = (side == ChartSide.RIGHT);
			final int xAxis = isRight ? plotRight : plotLeft;
			for (int iTick = 0; iTick <= TICK_COUNT; iTick++) {
				final int yPos = plotBottom - (plotHeight * iTick) / TICK_COUNT;
				g2.drawLine(xAxis, yPos, isRight ? xAxis - TICK_LENGTH : xAxis + TICK_LENGTH, yPos);
				// An inverted scale reads from the top down, e.g. 0 at the top and max at the
				// bottom.
				final float tickValue = minValue + scaleValue * (dcpScale.isChartInverted() ? TICK_COUNT - iTick : iTick);
				final String labelText = getFormattedLabel(tickValue);
				final int labelWidth = (int) annotationMetrics.getStringBounds(labelText, g2).getWidth();
				final int xLabel = isRight ? xAxis + horizontalPad : Math.max(0, plotLeft - horizontalPad - labelWidth);
				g2.drawString(labelText, xLabel, yPos + annotationHalfHeight);
			}
			// Draw the zero line
			if (minValue < 0 && maxValue > 0) {
				final int yZeroOffset = (int) (-minValue * plotHeight / (maxValue - minValue));
				final int yZeroPos = dcpScale.isChartInverted() ? plotTop + yZeroOffset : plotBottom - yZeroOffset;
				g2.drawLine(plotLeft, yZeroPos, plotRight, yZeroPos);
				YearlyPlotter.plotDiamond(g2, xAxis, yZeroPos);
			}
		}

		//
		// Legend(s): left sources from the left edge, right sources from the right edge
		//
		g2.setFont(TITLE_FONT);
		final int yTextPos = plotTop + (titleFontHeight - titleMetrics.getDescent());
		final int yLinePos = plotTop + titleFontHeight / 2;
		final int xLineWidth = 20;
		g2.setStroke(chartLineStroke);
		int xPos = plotLeft + 10;
		for (int iDcp = config.dataSourcesSize(ChartSide.LEFT) - 1; iDcp >= 0; iDcp--) {
			final ILinearChartData dcp = config.getDataSource(iDcp, ChartSide.LEFT);
			g2.setColor(new Color(dcp.getColor()));
			g2.drawLine(xPos, yLinePos, xPos + xLineWidth, yLinePos);
			xPos += xLineWidth + 5;
			g2.setColor(Color.WHITE);
			g2.drawString(dcp.getName(), xPos, yTextPos);
			xPos += (int) titleMetrics.getStringBounds(dcp.getName(), g2).getWidth() + 20;
		}
		xPos = plotRight - 15;
		for (int iDcp = 0; iDcp < config.dataSourcesSize(ChartSide.RIGHT); iDcp++) {
			final ILinearChartData dcp = config.getDataSource(iDcp, ChartSide.RIGHT);
			xPos -= (int) titleMetrics.getStringBounds(dcp.getName(), g2).getWidth();
			g2.setColor(Color.WHITE);
			g2.drawString(dcp.getName(), xPos, yTextPos);
			xPos -= xLineWidth + 10;
			g2.setColor(new Color(dcp.getColor()));
			g2.drawLine(xPos, yLinePos, xPos + xLineWidth, yLinePos);
			xPos -= 20;
		}
		g2.setStroke(savedStroke);
		g2.dispose();

		return bimActual;
	}

	/**
	 * Whole numbers show no decimals and others four, e.g. 20 gives "20" and 0.01 gives "0.0100".
	 */
	private static String getFormattedLabel(float fVal) {
		final boolean isInteger = (Math.abs(fVal) - Math.abs(Math.floor(fVal)) == 0.0);
		return String.format(isInteger ? "%1$.0f" : "%1$.4f", fVal);
	}
}
