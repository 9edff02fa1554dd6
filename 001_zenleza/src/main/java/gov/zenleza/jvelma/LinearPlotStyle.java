package gov.zenleza.jvelma;

/**
 * What kind of plot to draw w/ this data 
 *
 */
enum LinearPlotStyle {
	/**
	 * LinearChartData starts every series as LINE.
	 */
	LINE, POINT, LINE_AND_POINT;	
}
