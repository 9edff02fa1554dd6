package gov.zenleza.velmautils;

/**
 * Loads the lines of a spatial (grid) file into an array of fixed length.
 */
public interface IArrayLineLoader extends ILineLoader {

	/**
	 * Reverses the row order of the loaded array, for grids whose first row is the north edge.
	 */
	void invertDataRows(int rowCount, int colCount);

	/**
	 * @return the number of elements the target array holds.
	 */
	int getDataLength();
}
