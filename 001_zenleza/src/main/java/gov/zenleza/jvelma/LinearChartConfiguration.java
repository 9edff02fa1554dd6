/*
 * Holds the size, origin, headers and data series of one two-sided line chart. A Builder fixes the
 * size, origin and initial headers, and the headers can still be changed afterwards. Series are
 * appended to a left or right list and addressed by insertion index. setChartScale records which
 * index on each side supplies that side's scale, and getChartScaleSource reads it back.
 */
package gov.zenleza.jvelma;

import java.util.ArrayList;
import java.util.List;

/**
 * Configuration for a chart
 *
 */
class LinearChartConfiguration {	

	private int xOrigin;
	private int yOrigin;
	
	private int totalWidth;
	private int totalHeight;
	
	private String leftHeader;
	private String centerHeader;
	private String rightHeader;
	
	private List<ILinearChartData> lDataSources = new ArrayList<ILinearChartData>();
	private List<ILinearChartData> rDataSources = new ArrayList<ILinearChartData>();
	
	// Default to no scale
	private int lSideIndex = -1;
	/**
	 * getDataSource rejects -1, so getChartScaleSource returns null for a side until setChartScale
	 * is called.
	 */
	private int rSideIndex = -1;
	
	public enum ChartSide {
		LEFT, RIGHT
	}
	
	/**
	 * Builds a configuration
	 */
	public static class Builder {
		private int totalWidth;
		private int totalHeight;
		/**
		 * Origins default to 0 and headers to empty text when the matching builder methods are not
		 * called.
		 */
		private int xOrigin = 0;
		private int yOrigin = 0;
		private String leftHeader = "";
		private String centerHeader = "";
		private String rightHeader = "";
		
		public Builder(int width, int height) {
			this.totalWidth = width;
			this.totalHeight = height;			
		}
		
		public Builder xOrigin(int xOrigin) {
			this.xOrigin = xOrigin;
			return this;
		}
		
		public Builder yOrigin(int yOrigin) {
			this.yOrigin = yOrigin;
			return this;
		}
		
		public Builder leftHeader(String text) {
			this.leftHeader = text;
			return this;
		}
		
		public Builder centerHeader(String text) {
			this.centerHeader = text;
			return this;
		}
		
		public Builder rightHeader(String text) {
			this.rightHeader = text;
			return this;
		}
		
		public LinearChartConfiguration build() {
			return new LinearChartConfiguration(this);
		}
	}
	
	public LinearChartConfiguration(Builder builder) {
		this.xOrigin = builder.xOrigin;
		this.yOrigin = builder.yOrigin;		
		this.totalWidth = builder.totalWidth;
		this.totalHeight = builder.totalHeight;
		this.leftHeader = builder.leftHeader;
		this.centerHeader = builder.centerHeader;
		this.rightHeader = builder.rightHeader;		
	}	
	
	public int getOriginX() {
		return xOrigin;
	}
	
	public int getOriginY() {
		return yOrigin;
	}
	
	/**
	 * @return The total width of the chart
	 */
	public int getWidth() {
		return totalWidth;
	}
	
	/**
	 * @return The total height of the chart
	 */
	public int getHeight() {
		return totalHeight;
	}
				
	public String getLeftHeader() {
		return leftHeader;
	}
	
	public void setLeftHeader(String text) {
		this.leftHeader = text;
	}
	
	public String getCenterHeader() {
		return centerHeader;
	}
	
	public void setCenterHeader(String text) {
		this.centerHeader = text;
	}
	
	public String getRightHeader() {
		return rightHeader;
	}
	
	public void setRightHeader(String text) {
		this.rightHeader = text;
	}	
	
	/**
	 * The index is stored unchecked. If it does not match an added source, getChartScaleSource
	 * yields null for that side.
	 */
	public void setChartScale(int dcpIndex, ChartSide scaleSide) {
		if (scaleSide == ChartSide.RIGHT) {
			this.rSideIndex = dcpIndex;
		} else {
			this.lSideIndex = dcpIndex;
		}
	}
		
	public int dataSourcesSize(ChartSide side) {
		// Any side other than RIGHT, including null, is treated as LEFT here and in the other
		// methods that dispatch on side.
		return (side == ChartSide.RIGHT) ? rDataSources.size() : lDataSources.size();
	}
				
	public void addDataSource(ILinearChartData icd, ChartSide side) {
		if (side == ChartSide.RIGHT) {
			rDataSources.add(icd);
		} else {
			lDataSources.add(icd);
		}
	}		
		
	public ILinearChartData getDataSource(int i, ChartSide side) {		
		ILinearChartData icd = null;
		// Out-of-range indexes, such as the -1 default or one past the end, give null rather than
		// an exception. For example, with two left sources, index 2 returns null.
		if (i < 0 || i >= dataSourcesSize(side)) {
			// do nothing
		} else {
			icd = (side == ChartSide.RIGHT) ? rDataSources.get(i) : lDataSources.get(i);
		}
		return icd;
	}
		
	/**
	 * @return The data source for determining the chart scale
	 */
	public ILinearChartData getChartScaleSource(ChartSide side) {
		return getDataSource((side == ChartSide.RIGHT) ? rSideIndex : lSideIndex, side);
	}
}
