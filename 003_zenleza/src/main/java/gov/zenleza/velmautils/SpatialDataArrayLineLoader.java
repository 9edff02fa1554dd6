package gov.zenleza.velmautils;

public class SpatialDataArrayLineLoader implements IArrayLineLoader {
	private float[][] spatialData;
	private int iLayer;
	private float minValue;
	private float maxValue;

	/**
	 * Ctor takes input data into which to drop the read-in values.
	 * @param data data[iSpatialElement][iDataLayer]
	 * @param iLayer destination of spatial data in data[*][iDataLayer]
	 */
	public SpatialDataArrayLineLoader(float[][] data, int iLayer) {
		spatialData = data;
		this.iLayer = iLayer;
		// Starting at the extremes lets the first parsed value replace both. -Float.MAX_VALUE is
		// used because Float.MIN_VALUE is the smallest positive float, not the most negative.
		minValue = Float.MAX_VALUE;
		maxValue = -Float.MAX_VALUE;
	}
	
	/*
	 * see IArrayLineLoader#applyData(int, java.lang.String)
	 * 
	 * @param startIndex zero based; to offset the progressive read of the line 
	 */
	@Override
	public int applyData(int startIndex, String line) {
		String[]	tokens;
		String[]	ss;
		int 		lineIndex;
		
		// Only a negative start is rejected; a start past the array end fails on the first write
		// instead.
		if (startIndex < 0) {
			throw new RuntimeException("startIndex is less than zero.");
		}

		lineIndex = startIndex;
		// Tokens are split on runs of whitespace, and each must parse as a float or
		// NumberFormatException propagates. An empty token, as a blank or indented line gives, is skipped.
		tokens = line.split("\\s+");
		for (String token: ss = tokens) {
			if (token.isEmpty()) { continue; }
			float 	fVal = Float.parseFloat(token);
			// Values fill consecutive spatial rows in the one fixed layer, starting at startIndex.
			spatialData[lineIndex][iLayer] = fVal;
			lineIndex++;
			if (fVal > maxValue) {
				maxValue = fVal;
			}
			if (fVal < minValue) {
				minValue = fVal;
			}
		}
		// Count of values written, for example startIndex 10 with three tokens fills rows 10 to 12
		// and returns 3.
		return lineIndex - startIndex;
	}
	
	/*
	 * see IArrayLineLoader#invertDataRows(int, int)
	 * 
	 * @param rowCount num left-right rows; 'm' in matlab
	 * @param colCount num top-bottom columns; 'n' in matlab
	 */
	@Override
	public void invertDataRows(int rowCount, int colCount) {
		// Only the layer given to the constructor is rearranged; other layers are left as they
		// are.
		Utils.invertSpatialArray(spatialData, iLayer, rowCount, colCount);
	}

	@Override
	public int getDataLength() { return spatialData.length;}
}
