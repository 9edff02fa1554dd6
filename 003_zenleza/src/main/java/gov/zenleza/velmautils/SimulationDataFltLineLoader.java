package gov.zenleza.velmautils;

/**
 * Used to populate one layer of a SimulationDataFlt instance.
 */
public class SimulationDataFltLineLoader implements IArrayLineLoader
{
	private SimulationDataFlt data;
	private int iLayer;
	
	/**
	 * Constructs this instance.
	 * @param data Instance to be informed of each new value.
	 * @param iLayer Zero-based index of layer in the SimulationDataFlt to be populated.
	 */
	public SimulationDataFltLineLoader(SimulationDataFlt data, int iLayer)
	{
		this.data = data;
		this.iLayer = iLayer;
	}
	
	/**
	 * Accepts a line of text and uses the whitespace characters as delimiters to separate individual text values as floats.
	 * Values beyond the element count are parsed but ignored.
	 * @param startIndex 0-based index of the first element of the array to be assigned.
	 * @param line String containing real values, presumably in float format, separated by any whitespace character (' ', '\t', etc). 
	 * @return Number of elements loaded from this line.
	 */
	@Override
	public int applyData(int startIndex, String line)
	{
		// A negative start is rejected before any token is parsed.
		if (startIndex < 0)
		{
			throw new RuntimeException("startIndex is less than zero.");
		}
		
		int lineIndex = startIndex;
		
		// Separate the line into tokens using the whitespace as the delimiter.
		for (String token: line.split("\\s+"))
		{
			if (token.isEmpty()) { continue; }
			// Every token is parsed, so a malformed token past the element count still throws.
			float fVal = Float.parseFloat(token);
			
			if (lineIndex < data.getElementCount())
			{
				data.setValue(lineIndex, iLayer, fVal);		
				lineIndex ++;
			}
		}
		// Only stored values are counted. With startIndex 10, 12 elements and 4 tokens, 2 are
		// stored and 2 is returned.
		return lineIndex - startIndex; // Return number of elements loaded from this line.
	}

	/**
	 * Inverts one layer that was just imported from a raster format to the VELMA's array index by rows.
	 */
	@Override
	public void invertDataRows(int rowCount, int colCount)
	{
		Utils.invertSpatialArray(data, iLayer, rowCount, colCount);
	}

	@Override
	public int getDataLength()
	{
		return data.getElementCount();
	}
}
