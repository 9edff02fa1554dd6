package gov.zenleza.velmasimulator;

/**
 * A read-only sequence of values, one per index (for daily data, one per day), that a chart
 * plots as a line.
 */
public interface ILinearDataSource<T> {

	/**
	 * @return the value at the given index, 0 to size() - 1
	 */
	T get(int index);

	int size();
}
