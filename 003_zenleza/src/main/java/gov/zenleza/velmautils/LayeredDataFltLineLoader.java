package gov.zenleza.velmautils;

import java.util.function.BiFunction;

/**
 * Loads the values of a spatial (grid) file into one layer of an ILayeredDataFlt, each value
 * combined with the element's current value: new value = mapOp(current value, file value).
 */
public class LayeredDataFltLineLoader implements IArrayLineLoader
{
	private ILayeredDataFlt data;
	private int iLayer;
	private BiFunction<Float, Float, Float> mapOp;
	// The layer's values before loading and the file's values, by element, kept so that a row
	// inversion can combine each file value with the current value of the element it lands on.
	private float[] currentValues;
	private float[] fileValues;

	/**
	 * @param data Instance whose layer receives the values.
	 * @param iLayer Zero-based index of the layer to be populated.
	 * @param mapOp Combines an element's current value (first argument) with the file's value (second).
	 */
	public LayeredDataFltLineLoader(ILayeredDataFlt data, int iLayer, BiFunction<Float, Float, Float> mapOp)
	{
		this.data = data;
		this.iLayer = iLayer;
		this.mapOp = mapOp;
		this.currentValues = new float[data.getElementCount()];
		this.fileValues = new float[data.getElementCount()];
	}

	/**
	 * Splits the line on whitespace and sets one element per value, from startIndex on. Values
	 * beyond the element count are parsed but ignored.
	 * @return Number of elements loaded from this line.
	 */
	@Override
	public int applyData(int startIndex, String line)
	{
		if (startIndex < 0)
		{
			throw new RuntimeException("startIndex is less than zero.");
		}
		int lineIndex = startIndex;
		for (String token : line.split("\\s+"))
		{
			if (token.isEmpty()) { continue; }
			float fVal = Float.parseFloat(token);
			if (lineIndex < data.getElementCount())
			{
				currentValues[lineIndex] = data.getValueFlt(lineIndex, iLayer);
				fileValues[lineIndex] = fVal;
				data.setValue(lineIndex, iLayer, mapOp.apply(currentValues[lineIndex], fVal));
				lineIndex++;
			}
		}
		return lineIndex - startIndex;
	}

	/**
	 * Moves each file value to the mirrored row, combined with the current value found there.
	 */
	@Override
	public void invertDataRows(int rowCount, int colCount)
	{
		for (int i = 0; i < rowCount * colCount; i++)
		{
			int iTarget = Utils.getInvertedIndex(i, rowCount, colCount);
			data.setValue(iTarget, iLayer, mapOp.apply(currentValues[iTarget], fileValues[i]));
		}
	}

	@Override
	public int getDataLength()
	{
		return data.getElementCount();
	}
}
