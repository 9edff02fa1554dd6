/*
 * Holds a raster grid of doubles in one row-major array, with its lower-left origin, cell width,
 * missing-value marker and the lowest and highest real values. load opens the file twice: one
 * reader feeds SpatialFileHeader, and a second goes with the header and an inner line loader to
 * IoUtils.loadSpatialArray, which hands text lines to the loader's applyData. The loader writes
 * straight into this grid's fields, so setDimensions must size values before any line arrives. Row
 * and column helpers convert between (row, col) and the flat index.
 */
package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class AscGrid {

	protected int ncol;
	protected int nrow;
	protected double yll;
	protected double xll;
	protected float cell;
	protected double ndata;
	protected double zmax;
	protected double zmin;

	/**
	 * Cell (r, c) sits at r * ncol + c; the array's length, nrow * ncol, is what hasData and
	 * getCellCount report.
	 */
	protected double[] values;
	
	
	/**
	 * Leaves a zero-length array so hasData returns false; zmin and zmax keep their old values.
	 */
	public void setToEmpty() {
		setDimensions(0, 0, -9999);
		xll = 0;
		yll = 0;
		cell = 0;
	}
	
	/**
	 * Replaces values with a new all-zero array, dropping earlier data; the float marker is
	 * widened to double, which isNoDataAt compares against.
	 */
	public void setDimensions(int numberOfRows, int numberOfColumns, float noDataValue) {
		nrow = numberOfRows;
		ncol = numberOfColumns;
		int cellCount = nrow * ncol;
		values = new double[cellCount];
		ndata = noDataValue;
	}

	public boolean hasData() {
		if (values.length > 0) {
			return true;
		}
		return false;
	}

	public int getCellCount() {
		return values.length;
	}
	
	public int getRowCount() {
		return nrow;
	}
	
	public int getColCount() {
		return ncol;
	}
	
	public float getCellWidth() {
		return cell;
	}
	
	/**
	 * With ncol 4, cell 9 gives row 9 / 4 = 2 and column 9 % 4 = 1; an index outside the array
	 * gives -1.
	 */
	public int getRowIndex(int iCell) {
		return (iCell >= 0 && iCell < values.length) ? (iCell / ncol) : -1;
	}
	
	public int getColIndex(int iCell) {
		return (iCell >= 0 && iCell < values.length) ? (iCell % ncol) : -1;
	}

	/**
	 * Inverse of getRowIndex and getColIndex: row 2, column 1 with ncol 4 gives 9; anything
	 * outside the grid gives -1.
	 */
	public int getCellIndex(int atRow, int atCol) {
		if (atRow < 0 || atRow >= nrow || atCol < 0 || atCol >= ncol) {
			return -1;
		}
		return (atRow * ncol) + atCol;
	}
	
	public double getValueAt(int iCell) {
		return values[iCell];
	}

	public double getValueAt(int atRow, int atCol) {
		return getValueAt(getCellIndex(atRow, atCol));
	}

	/**
	 * Exact equality, so a value that only rounds to the marker counts as data.
	 */
	public boolean isNoDataAt(int iCell) {
		if (values[iCell] == ndata) {
			return true;
		}
		return false;
	}
	
	public void setValueAt(int iCell, double value) {
		values[iCell] = value;
	}
	
	public void setValueAt(int atRow, int atCol, double value) {
		setValueAt(getCellIndex(atRow, atCol), value);
	}

	public double getMinZ() {
		return zmin;
	}
	
	public double getMaxZ() {
		return zmax;
	}
	
	public double getXlowerLeft() {
		return xll;
	}
	
	public double getYLowerLeft() {
		return yll;
	}
	
	/**
	 * Sets the x coord of the lower left corner of the grid.
	 * @param xll x coordinate of the lower left corner of the grid.
	 */
	public void setXlowerLeft(double xll) {
		this.xll = xll;
	}
	
	/**
	 * Sets the y coord of the lower left corner of the grid.
	 * @param yll y coordinate of the lower left corner of the grid.
	 */
	public void setYlowerLeft(double yll) {
		this.yll = yll;
	}
	
	public String getCurrentStateText() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("hasData=" + hasData());
		sb.append(" ncol=" + ncol);
		sb.append(" nrow=" + nrow);
		sb.append(" xll=" + xll);
		sb.append(" yll=" + yll);
		sb.append(" cell=" + cell);
		sb.append(" ndata=" + ndata);
		sb.append(" zmin=" + zmin);
		sb.append(" zmax=" + zmax);
		
		return sb.toString();
	}
	
	
	/**
	 * Loads in a DEM file into current DEM object.  Any .asc raster file can be loaded this way. <br />
	 * <br />
	 * If an error occurs the current instance is set to empty and the error's stack trace
	 * is printed.
	 * @param demFile The .asc raster file to load.
	 */
	public void load(File demFile) throws Exception {
		IArrayLineLoader demLineLoader = new DemLineLoader();
		load(demFile, demLineLoader);
	}

	/**
	 * Every exception from reading is caught here, printed, and the grid is emptied, so callers
	 * get an empty grid instead of the exception; both readers are closed in finally however far
	 * it got.
	 */
	private void load(File demFile, IArrayLineLoader demLineLoader) throws Exception {
		BufferedReader headerRdr = null;
		BufferedReader dataRdr = null;
		
		try {
			try {
				headerRdr = new BufferedReader(new InputStreamReader(new FileInputStream(demFile)));
				SpatialFileHeader headerInfo = new SpatialFileHeader();
				headerInfo.load(headerRdr);
				
				dataRdr = new BufferedReader(new InputStreamReader(new FileInputStream(demFile)));
				loadData(dataRdr, headerInfo, demLineLoader);
			}
			catch (Exception ex) {
				System.out.println("DEM File Load Failed.");
				setToEmpty();
				ex.printStackTrace();
			}
		}
		finally {
			try {
				if (headerRdr != null) {
					headerRdr.close();
				}
				if (dataRdr != null) {
					dataRdr.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				System.out.println("WARNING: Successful load, but could not close file handle correctly.");
			}
		}
	}

	protected void loadData(BufferedReader rdr, SpatialFileHeader headerInfo, IArrayLineLoader demLineLoader) throws Exception {
		// A negative header line count counts as a bad header; the grid is emptied before
		// throwing.
		if (headerInfo == null || headerInfo.getHeaderLineCount() < 0) {
			setToEmpty();
			throw new IOException("Error in spatial file's header data.");
		}
		
		// Must run before loadSpatialArray, since the loader writes into values by index.
		setDimensions(headerInfo.getRowCount(), headerInfo.getColCount(), headerInfo.getNoDataValue());
		xll = headerInfo.getOriginX();
		yll = headerInfo.getOriginY();
		cell = headerInfo.getCellSize();
		IoUtils.loadSpatialArray(rdr, demLineLoader, headerInfo);
	}

	protected void loadData(BufferedReader rdr, SpatialFileHeader headerInfo) throws Exception {
		loadData(rdr, headerInfo, new DemLineLoader());
	}
	
	protected class DemLineLoader implements IArrayLineLoader {
		
		/**
		 * Each new loader resets the grid's extent; if every cell is missing, zmin and zmax stay
		 * at MAX_VALUE and -MAX_VALUE.
		 */
		public DemLineLoader() {
			zmin = Double.MAX_VALUE;    // a very big number
			zmax = -Double.MAX_VALUE;   // a very small number			
		}
		
		/**
		 * Stores each whitespace-separated number from startIndex on and returns the count; "5
		 * -9999 7" from 10 with marker -9999 fills cells 10 to 12, leaves the extent at least 5 to
		 * 7, and returns 3.
		 */
		public int applyData(int startIndex, String line) {
			if (startIndex < 0) {
				throw new RuntimeException("startIndex is less than zero.");
			}
			int lineIndex = startIndex;
			double demVal;
			String[] tokens = line.split("\\s+");
			for (String token : tokens) {
				demVal = Double.parseDouble(token);
				if (demVal != ndata) {
					if (demVal > zmax) { zmax = demVal; }
					if (demVal < zmin) { zmin = demVal; }
				}
				values[lineIndex] = demVal;
				lineIndex++;
			}
			return lineIndex - startIndex;
		}
		
		public void invertDataRows(int rowCount, int colCount) {
			Utils.invertSpatialArray(values, rowCount, colCount);
		}

		public int getDataLength() {
			return values.length;
		}
	}
	
}  // end class AscGrid
