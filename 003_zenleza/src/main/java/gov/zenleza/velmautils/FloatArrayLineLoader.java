/*
 * Fills a caller-supplied float array from whitespace-separated text lines, tracking the smallest
 * and largest values stored.
 */
package gov.zenleza.velmautils;

public class FloatArrayLineLoader implements IArrayLineLoader {
	private float[] data;
	private float minValue;
	private float maxValue;
	
	public FloatArrayLineLoader(float[] data) {
		this.data = data;
		// Opposite extremes, so the first stored value replaces both; if nothing is stored they
		// stay put.
		minValue = Float.MAX_VALUE;
		maxValue = -Float.MAX_VALUE;
	}
	
	/**
	 * Blank tokens are skipped and values beyond the array's end are parsed but dropped; the
	 * result counts only stored values, e.g. "2.5 3 4" at index 1 of a length-3 array stores two
	 * and returns 2.
	 */
	public int applyData(int startIndex, String line) {
		if (startIndex < 0) {
			throw new RuntimeException("startIndex is less than zero.");
		}
		int lineIndex = startIndex;
		float fVal;
		String[] tokens = line.split("\\s+");
		for (String token : tokens) {
			if (token.isEmpty()) { continue; }
			fVal = Float.parseFloat(token);
			if (lineIndex < data.length) {
				data[lineIndex] = fVal;
				lineIndex++;
				if (fVal > maxValue) { maxValue = fVal; }
				if (fVal < minValue) { minValue = fVal; }
			}
		}
		return lineIndex - startIndex;
	}
	
	public void invertDataRows(int rowCount, int colCount) {
		Utils.invertSpatialArray(data, rowCount, colCount);
	}

	public int getDataLength() {
		return data.length;
	}
	
	public float getMinValue() {
		return minValue;
	}
	
	public float getMaxValue() {
		return maxValue;
	}
}
