/*
 * Fills a caller-supplied int array from whitespace-separated text lines, tracking the smallest
 * and largest values stored.
 */
package gov.zenleza.velmautils;

public class IntArrayLineLoader implements IArrayLineLoader {
	private int[] data;
	private int minValue;
	private int maxValue;
	
	public IntArrayLineLoader(int[] data) {
		this.data = data;
		minValue = Integer.MAX_VALUE;
		// Opposite extremes, so the first stored value sets both bounds.
		maxValue = Integer.MIN_VALUE;
	}
	
	/**
	 * Each token must parse as a whole integer or parseInt throws; blank tokens are skipped and
	 * values past the array's end are dropped uncounted, so "7 8" at the last index stores 7 and
	 * returns 1.
	 */
	public int applyData(int startIndex, String line) {
		if (startIndex < 0) {
			throw new RuntimeException("startIndex is less than zero.");
		}
		int lineIndex = startIndex;
		int fVal;
		String[] tokens = line.split("\\s+");
		for (String token : tokens) {
			if (token.isEmpty()) { continue; }
			fVal = Integer.parseInt(token);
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
	
	public int getMinValue() {
		return minValue;
	}
	
	public int getMaxValue() {
		return maxValue;
	}
}
