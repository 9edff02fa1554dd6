package gov.zenleza.velmasimulator;

/**
 * A data item that names its results columns, one per layer.
 */
public interface IColumnTextProvider {

	/**
	 * @return the column text of the given layer
	 */
	String getColumnText(int iLayer);

	int getLayerCount();
}
