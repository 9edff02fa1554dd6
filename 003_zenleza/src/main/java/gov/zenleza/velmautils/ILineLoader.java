package gov.zenleza.velmautils;

/**
 * Receives the lines of a text file, one at a time, from IoUtils.loadData.
 */
public interface ILineLoader {

	/**
	 * @param startIndex running count of the values loaded before this line.
	 * @param line the trimmed line text.
	 * @return the number of values this line loaded.
	 */
	int applyData(int startIndex, String line);
}
