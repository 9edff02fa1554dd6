package gov.zenleza.velmautils;

/**
 * Float values of a number of elements (grid cells), held in one or more layers.
 */
public interface ILayeredDataFlt
{
	int getLayerCount();

	int getElementCount();

	float getValueFlt(int iElement, int iLayer);

	void setValue(int iElement, int iLayer, float newValue);
}
