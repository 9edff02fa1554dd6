/*
 * Fills a caller-supplied double array from whitespace-separated text lines, tracking the smallest
 * and largest values stored.
 */
package gov.zenleza.velmautils;

public class DoubleArrayLineLoader implements IArrayLineLoader {
	private double[] data;
	private double minValue;
	private double maxValue;
	
	public DoubleArrayLineLoader(double[] data) {
		this.data = data;
		// Opposite extremes, so the first stored value sets both; with nothing stored they keep
		// these.
		minValue = Double.MAX_VALUE;
		maxValue = -Double.MAX_VALUE;
	}
	
	/**
	 * Empty tokens, such as the leading one split gives for " 1 2", are skipped; tokens past the
	 * array's end are parsed but neither stored nor counted, so that line at 0 in a length-1 array
	 * stores 1 and returns 1.
	 */
	public int applyData(int startIndex, String line) {
		if (startIndex < 0) {
			throw new RuntimeException("startIndex is less than zero.");
		}
		int lineIndex = startIndex;
		double fVal;
		String[] tokens = line.split("\\s+");
		for (String token : tokens) {
			if (token.isEmpty()) { continue; }
			fVal = Double.parseDouble(token);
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
	
	public double getMinValue() {
		return minValue;
	}
	
	public double getMaxValue() {
		return maxValue;
	}
}
