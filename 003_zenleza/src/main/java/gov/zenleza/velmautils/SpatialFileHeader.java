package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * The Class SpatialFileHeader describes ESRI ASCII grid header.
 */
public class SpatialFileHeader implements Cloneable {

	/** The number of columns present in the file. */
	private int ncols;
	
	/** The number of rows present in the file. */
	private int nrows;
	
	/** The value of X coordinate at bottom-left point. */
	private double xOrigin;
	
	/** The value of Y coordinate at bottom-left point. */
	private double yOrigin;
	
	/**
	 * If true, then X and Y values in the header specify cell center instead of cell corner.
	 *   For Xllcenter and Yllcenter, this field is set to true
	 *   For Xllcorner and Yllcorner, it is set to false
	 */
	private boolean isLlCenter;
	
	/** The raster cell size, which is equal in X and Y directions. */
	private float cellSize;
	
	/** No data value used in the file. */
	private float noData;
	
	/** The corner of the grid used as the spatial origin (SOUTHWEST by default) */
	private SpatialOriginCorner  originCorner;

	/** The X coordinate number for a flow accumulation outlet point on the raster
	 * (indexed from 0 with western edge = 0 and 
	 * increasing eastward according to the cellsize in the loaded header). */
	private int xOutlet;
	
	/** The Y coordinate number for a flow accumulation outlet point on the raster
	 * (indexed from 0 with southern-most row = 0 and 
	 * increasing northward according to the cellsize in the loaded header). */
	private int yOutlet;


	/** Number of header lines in the spatial file. */
	private int headerLineCount;
	
	
	/** Enumeration for possible header record identifiers stored in the interface file. */
	public enum RecordIdentifier {
		
		/*
		 * Constants for fields in the interface file.
		 * Keys read from the file are upper-cased before lookup.
		 */
		NCOLS(false),
		NROWS(false),
		XLLCENTER(false), 
		XLLCORNER(false), 
		YLLCENTER(false), 
		YLLCORNER(false), 
		CELLSIZE(false), 
		NODATA_VALUE(false), 
		
		/**
		 * These three records are the ones getStateText(true) leaves out.
		 */
		ORIGINCORNER(true),
		OUTLETX(true),
		OUTLETY(true);
		
		private RecordIdentifier(boolean isExtension) {
			this.isExtension = isExtension;
		}
		
		private boolean isExtension;
		
		public boolean isExtension() {
			return(this.isExtension);
		}
	}; 


	public SpatialFileHeader () {
		resetState();
	}

	/**
	 * Load header of a raster file.
	 * 
	 * @param fullFile the full file
	 * 
	 * @return the Header line count
	 */
	public int load(File fullFile) {		

		try {

			// load(String) catches its own failures, so this catch only sees errors from resolving
			// the canonical path.
			headerLineCount = load(IoUtils.filterText(fullFile.getCanonicalPath()));
			
		}
		catch (Exception ex) {
			// With the state reset, the returned count is -1.
			String errorMsg = "Load Failed. Exception: " + ex.getMessage();
			System.out.println(errorMsg);
			resetState();
		}
		
		return headerLineCount;
	}

	/**
	 * Load header of a raster file.
	 *
	 * @param fullName the Full Name of the file
	 * 
	 * @return the Header line count
	 */
	public int load(String fullName) {		

	BufferedReader rdr = null;
	try {
		InputStream inStrm = new FileInputStream(IoUtils.filterText(fullName));
		rdr = new BufferedReader(new InputStreamReader(inStrm));
		// The state is filled directly from the reader. A failure part-way through leaves nothing,
		// because resetState clears every field.
		headerLineCount = load(rdr);	
	} catch (Exception ex) {
		String errorMsg = "Load Failed. Exception: " + ex.getMessage();
		System.out.println(errorMsg);
		resetState();
	} finally {
		try {
			if (rdr != null) {
				rdr.close();
			}
		} catch (IOException ex) {
			String errorMsg = "Failed to close file. Exception: " + ex.getMessage();
			System.out.println(errorMsg);
			// A close failure also discards the values just loaded, so this overload returns -1.
			resetState();
		}
	}
	
	return headerLineCount;
}

	/**
	 * Load header of a raster file.
	 *
	 * @param rdr the BufferedReader that has been opened 
	 * 
	 * @return the Header line count
	 */
public int load(BufferedReader rdr) {		
		
	// Only the count restarts here. Other fields keep their previous values, so a record missing
	// from this file leaves the value from an earlier load or from resetState.
	headerLineCount = 0;  // set as the initial value
	try {
		String lineText;
			while ((lineText = rdr.readLine()) != null) {
				lineText = lineText.trim(); // remove leading and trailing whitespace
				if (!lineText.isEmpty()) {
					// Check if the line is within header or part of the numeric grid
					// which starts with an integer or a negative numbers
					if (Character.isDigit(lineText.charAt(0)) || lineText.charAt(0) == '-') {
						break;
					}
				}
				// Blank lines also reach this call and are counted. They produce a single token
				// and set nothing.
				processHeaderLine(lineText);
				headerLineCount++;
		}
	}
	catch (IOException ex) {
		String errorMsg = "Load Failed " + ex.getMessage();
		System.out.println(errorMsg);
		// resetState sets headerLineCount to -1, and that value is returned.
		resetState();
	}
	
	return headerLineCount;
}

	/**
	 * Gets the number of header lines in the loaded numeric grid file.
	 * Note that this corresponds to the row number where numeric data starts on
	 * and doesn't include any trailing line breaks.
	 * @return the line count
	 */
	public int getHeaderLineCount() {
		return headerLineCount;
	}

	/**
	 * Gets the row count per file header  .
	 * 
	 * @return the row count
	 */
	public int getRowCount() {
		return nrows;
	}
	
	/**
	 * Gets the column count per file header  .
	 * 
	 * @return the column count
	 */
	public int getColCount(){
		return ncols;
	}

	
	/**
	 * Gets the origin corner marker read from the header record in the raster 
	 * or the default value if record value not present.
	 * 
	 *  Note, the core ESRI ASCII file format does not include an origin corner marker.
	 *  So this feature may depend on application convention.
	 *
	 * 
	 * @return the origin corner marker
	 */
	public SpatialOriginCorner getOriginCorner() {
		return originCorner;
	}

	/**
	 * Sets the origin corner marker.
	 * 
	 * Note, the core ESRI ASCII file format does not include an origin corner marker.
	 * So this feature may depend on application convention.
	 *
	 * @param originCorner the new origin corner marker
	*/
	public void setOriginCorner(SpatialOriginCorner originCorner) {
		this.originCorner = originCorner;
	}

	/**
	 * Gets the loaded header record for X of the outlet grid cell
	 *  (used as the location for simulated overland flow) that is read from the header record 
	 *  or the default value if the header value is not present.
	 * 
	 * Note, the core ESRI ASCII file format does not include this value.
	 *       So this feature may depend on application convention.
	 *       
	 * The grid cell numbering is based on indexing starting at 0 for the west edge
	 *   of the raster and increasing toward the east.
	 *
	 * 
	 * @return the outlet grid cell position
	 */
	public int getOutletX() {
		return xOutlet;
	}

	/**
	 * Gets the loaded header record for Y of the outlet grid cell
	 *  (used as the location for simulated overland flow) that is read from the header record 
	 *  or the default value if the header value is not present.
	 * 
	 * Note, the core ESRI ASCII file format does not include this value.
	 *       So this feature may depend on application convention.
	 *         
	 * The grid cell numbering is based on indexing starting at 0 for the south-most
	 *   of the raster and increasing toward the north.
	 * 
	 * @return the outlet grid cell position
	 */
	public int getOutletY() {
		return yOutlet;
	}

	/**
	 * Gets the grid cell size in distance units.
	 * 
	 * @return the grid cell size
	 */
	public float getCellSize() {
		return cellSize;
	}
	
	/**
	 * Gets the X coordinate associated with the west edge of the raster.
	 * The value depends on [isLlcenter].
	 * 
	 * @return the x origin
	 */
	public double getOriginX() {
		return xOrigin;
	}
	
	/**
	 * Gets the Y coordinate associated with the south edge of the raster.
	 * The value depends on [isLlcenter].
	 * 
	 * @return the y origin
	 */
	public double getOriginY() {
		return yOrigin;
	}
	
	/**
	 * Gets a flag indicating whether the origin values (X and Y) 
	 * read from the header identify the cell center (true) or cell corner (false). 
	 * 
	 *   For Xllcenter and Yllcenter, this field is set to true
	 *   For Xllcorner and Yllcorner, it is set to false
	 *   
	 * @return the isLlcenter flag
	 */
	public boolean isOriginFromCellCenter() {
		return isLlCenter;
	}

	/**
	 * The header's xll, yll and llcenter values under the names of the grid state that takes
	 * them: {@link #getOriginX()}, {@link #getOriginY()} and {@link #isOriginFromCellCenter()}.
	 */
	public double getXll() {
		return getOriginX();
	}

	public double getYll() {
		return getOriginY();
	}

	public boolean isLlCenter() {
		return isOriginFromCellCenter();
	}
	
	/**
	 * Gets the no data value specified by the loaded header.
	 * If no No Data header record is present, -9999 is used.
	 *
	 * @return the no data value applied to create the raster
	 */
	public float getNoDataValue() {
		return noData;
	}
	
	/**
	 * Generate another header for a sub-set of cells in the current raster.
	 * Note: this column and row order is assumed to have the cell (ndx 0,0) in 
	 *  the upper-left corner of the original raster 
	 *  whereas after the derived header record is created, the derived records
	 *  would describe a raster with cell (ndx 0,0) in the lower-left corner
	 *      
	 * @param minColIndex the min column index
	 * @param minRowIndex the min row index
	 * @param derivedColCount the derived column count
	 * @param derivedRowCount the derived row count
	 * 
	 * @return the derived header
	 */
	public SpatialFileHeader generateDerivedHeader(int minColIndex, int minRowIndex, int derivedColCount, int derivedRowCount) {
		
		SpatialFileHeader derivedHeader = null;
		
		// Verify points of the derived grid are valid
		if (minColIndex < 0 || minColIndex >= ncols) {
			return (derivedHeader);
		}
		
		if (minRowIndex < 0 || minRowIndex >= nrows) {
			return (derivedHeader);
		}
		
		if (derivedColCount < 1) {
			return (derivedHeader);
		}

		if (derivedRowCount < 1) {
			return (derivedHeader);
		}

		// These are inclusive last indices. A start of 3 with a count of 2 covers indices 3 and 4.
		int maxColIndex = minColIndex + derivedColCount - 1;
		int maxRowIndex = minRowIndex + derivedRowCount - 1;

		
		if (maxColIndex >= ncols) {
			return (derivedHeader);
		}
		
		if (maxRowIndex >= nrows) {
			return (derivedHeader);
		}
		
		try {
		// Start by cloning the current info
		derivedHeader = (SpatialFileHeader) this.clone();
		
		// Adjust for changes
		derivedHeader.ncols = derivedColCount;
		derivedHeader.nrows = derivedRowCount;
		
		// xOrigin equals the left edge value plus the number of cells multiplied by 
		//  the cell size that are left of the derived grid
		derivedHeader.xOrigin = this.xOrigin + minColIndex * cellSize;
		// Source rows are counted from the top, so the derived origin rises by the rows below the
		// window. Example: nrows 10, minRowIndex 2, derivedRowCount 3 gives maxRowIndex 4, and the
		// origin moves up (10 - 1 - 4) = 5 cells.
		derivedHeader.yOrigin = this.yOrigin + ( (this.nrows - 1 - maxRowIndex) * cellSize);

		// If the current outlet is within the grid, adjust else set as the first cell
		if (xOutlet >= minColIndex && xOutlet <= maxColIndex) {
			derivedHeader.xOutlet = xOutlet - minColIndex;
		}
		else {
			derivedHeader.xOutlet = 0;
		}
		
		if (yOutlet >= this.nrows - 1 - maxRowIndex && yOutlet <= this.nrows - 1 - minRowIndex) {
			derivedHeader.yOutlet = yOutlet - (this.nrows - 1 - maxRowIndex);
		}
		else {
			derivedHeader.yOutlet = 0;
		}
		

		} catch (CloneNotSupportedException e) {
			derivedHeader = null;
			e.printStackTrace();
		}
		
		return (derivedHeader);
		
	}

	
 	/**
 	 * Reset the Header state.
 	 */
	private void resetState() {
		nrows = 0;
		ncols = 0;
		cellSize = 0;
		xOrigin = 0;
		yOrigin = 0;
		isLlCenter = false;
		noData = -9999.0F;
		originCorner = SpatialOriginCorner.SOUTHWEST;
		// -1 marks an outlet that has not been set. generateDerivedHeader maps it to 0 because -1
		// lies outside every window.
		xOutlet = -1;
		yOutlet = -1;
		// The constructor also runs this method, so a header that was never loaded reports -1.
		headerLineCount = -1;  // Bad/no data
	}

	/**
	 * Gets the header info in the standard Esri Ascii header format.
	 * NcCols, nrows, xllCorner (or xllCenter), yllCorner (or yllCenter), cellsize, no_data_value
	 * It includes the additional fields added by VelmaUtilites
	 * 
	 * @return the text version
	 */
	public String getStateText() {
		return getStateText(false);
	}
	
	/**
	 * Gets the header info formatted in the standard Esri Ascii header format.
	 * If onlyEsriData is selected (true) then
	 * NcCols, nrows, xllCorner (or xllCenter), yllCorner (or yllCenter), cellsize, no_data_value
	 * get returned. These values are common with Esri file header formatting.
	 * 
	 * Otherwise (false), the info includes the additional fields added by VelmaUtilites
	 * These currently include origincorner outletx outlety.
	 * 
	 * @param onlyEsriData if true, selects only the Esri file header lines
	 * 
	 * @return the text version
	 */
	public String getStateText(boolean onlyEsriData) {
		
		String lineSep = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		
		sb.append("ncols " + ncols + lineSep);
		sb.append("nrows " + nrows  + lineSep);
		// The single isLlCenter flag picks the key names for both x and y, so mixed center and
		// corner output is not possible.
		sb.append((isLlCenter ? "xllcenter " : "xllcorner ") + xOrigin + lineSep);
		sb.append((isLlCenter ? "yllcenter " : "yllcorner ") + yOrigin + lineSep);
		sb.append("cellsize " + cellSize  + lineSep);
		// The keys written here match the RecordIdentifier names after upper-casing, so
		// processHeaderLine can read this text back.
		sb.append("nodata_value " + noData  + lineSep);

		if (!onlyEsriData) {
			// Reading this line back goes through SpatialOriginCorner.valueOf on the upper-cased
			// text. The printed form must therefore match a constant name to round-trip.
			sb.append("origincorner " + originCorner + lineSep);
			sb.append("outletx " + xOutlet + lineSep);
			sb.append("outlety " + yOutlet  + lineSep);
		}
		
		return sb.toString();
	}
	
	
	/**
	 *  Gets header text in the standard Esri Ascii header format.
	 * Note these are the same values as for [getStateText(false)];
	 * 
	 * NcCols, nrows, xllCorner (or xllCenter), yllCorner (or yllCenter), cellsize, no_data_value
	 * 
	 *  It includes the additional fields added by VelmaUtilities
	 * 
	 * @param nrows the nrows
	 * @param ncols the ncols
	 * @param cellSize the cell size
	 * @param xOrigin the x origin
	 * @param yOrigin the y origin
	 * @param isLlCenter origin is recorded as cell center 
	 * @param noData the no data value
	 * @param originCorner the origin corner
	 * @param xOutlet the x outlet
	 * @param yOutlet the y outlet
	 * 
	 * @return the text version
	 */
	public static String getStateText(int nrows, int ncols, float cellSize, float xOrigin, float yOrigin, 
			boolean isLlCenter, float noData,
			SpatialOriginCorner originCorner, int xOutlet, int yOutlet) {
		
		// onlyEsriData is false here, so the origin corner and outlet lines are included.
		return getStateText(nrows, ncols, cellSize, xOrigin, yOrigin, isLlCenter, noData, originCorner, xOutlet, yOutlet, false);
		
	}
	
	/**
	 *  Gets header text in the standard Esri Ascii header format.
	 * This is mainly used to create a text string to be added to a Esri Ascii grid file.
	 * 
	 * NcCols, nrows, xllCorner (or xllCenter), yllCorner (or yllCenter), cellsize, no_data_value
	 * 
	 * @param nrows the nrows
	 * @param ncols the ncols
	 * @param cellSize the cell size
	 * @param xOrigin the x origin
	 * @param yOrigin the y origin
	 * @param isLlCenter origin is recorded as cell center 
	 * @param noData the no data value
	 * 
	 * @return the text version
	 */
	public static String getStateText(int nrows, int ncols, float cellSize, double xOrigin, double yOrigin, 
			boolean isLlCenter, float noData) {
		
		// onlyEsriData is true here, so the SOUTHWEST corner and zero outlets given here are never
		// printed.
		return getStateText(nrows, ncols, cellSize, xOrigin, yOrigin, isLlCenter, noData, 
				SpatialOriginCorner.SOUTHWEST, 0, 0, true);
		
	}

	/**
	 * Gets the state text.
	 *
	 * @param nrows the nrows
	 * @param ncols the ncols
	 * @param cellSize the cell size
	 * @param xOrigin the x origin
	 * @param yOrigin the y origin
	 * @param isLlCenter the is ll center
	 * @param noData the no data value
	 * @param originCorner the origin corner
	 * @param xOutlet the x outlet
	 * @param yOutlet the y outlet
	 * @param onlyEsriData if true then only export the Esri header records
	 * 
	 * @return the text version
	 */
	public static String getStateText(int nrows, int ncols, float cellSize, double xOrigin, double yOrigin, 
			boolean isLlCenter, float noData,
			SpatialOriginCorner originCorner, int xOutlet, int yOutlet,
			boolean onlyEsriData) {
		
		SpatialFileHeader hdrInfo = new SpatialFileHeader();
		hdrInfo.nrows = nrows;
		hdrInfo.ncols = ncols;
		hdrInfo.cellSize = cellSize;
		hdrInfo.xOrigin = xOrigin;
		hdrInfo.yOrigin = yOrigin;
		hdrInfo.isLlCenter = isLlCenter;
		hdrInfo.noData = noData;
		hdrInfo.originCorner = originCorner;
		hdrInfo.xOutlet = xOutlet;
		hdrInfo.yOutlet = yOutlet;
		
		return (hdrInfo.getStateText(onlyEsriData));

	}

	/**
	 * Record the Header information found in one line of the header.
	 * 
	 * @param line the line of text being examined
	 */
	private void processHeaderLine(String line) {

		String[] lineTokens = line.split("\\s+");
		// A key with no value is ignored. Tokens after the second are ignored too.
		if (lineTokens.length > 1) {
			String keyText =  lineTokens[0].trim().toUpperCase();
			String valText = lineTokens[1].trim();
				// An unknown key such as "NODATA" throws IllegalArgumentException, and a bad
				// number throws NumberFormatException. Neither is caught by load(BufferedReader),
				// so callers of that overload see the exception; load(String) catches it and
				// resets the state.
				RecordIdentifier curRecord = RecordIdentifier.valueOf(keyText);
				
				if (curRecord == RecordIdentifier.NCOLS) {
					ncols = Integer.parseInt(valText);
				}
				else if (curRecord == RecordIdentifier.NROWS) {
					nrows = Integer.parseInt(valText);
				}
				else if (curRecord == RecordIdentifier.XLLCENTER) {
					xOrigin = Double.parseDouble(valText);
					// If the x-origin value is from a cell center
					//  then the header will use xllcenter as the record name.
					isLlCenter = true;
				}
				else if (curRecord == RecordIdentifier.XLLCORNER) {
					xOrigin = Double.parseDouble(valText);
					// If the x-origin value is from a cell corner
					//   then the header will use xllcorner as the record name.
					isLlCenter = false;
				}
				else if (curRecord == RecordIdentifier.YLLCENTER) {
					yOrigin = Double.parseDouble(valText);
					// If the y-origin value is from a cell center
					//   then the header will use yllcenter as the record name.
					isLlCenter = true;
				}
				else if (curRecord == RecordIdentifier.YLLCORNER) {
					yOrigin = Double.parseDouble(valText);
					// If the y-origin value is from a cell corner
					//   then the header will use yllcorner as the record name.
					isLlCenter = false;
				}
				else if (curRecord == RecordIdentifier.CELLSIZE) {
					cellSize = Float.parseFloat(valText);
				}
				else if (curRecord == RecordIdentifier.NODATA_VALUE) {
					noData = Float.parseFloat(valText);
				}
				else if (curRecord == RecordIdentifier.ORIGINCORNER) {
					// The value is upper-cased, so "southwest" and "SOUTHWEST" both match. Any
					// other text throws IllegalArgumentException.
					originCorner = SpatialOriginCorner.valueOf(valText.toUpperCase());
				}
				else if (curRecord == RecordIdentifier.OUTLETX) {
					xOutlet = Integer.parseInt(valText);
				}
				else if (curRecord == RecordIdentifier.OUTLETY) {
					yOutlet = Integer.parseInt(valText);
				}			
		}
	}
		
}
