package gov.zenleza.velmautils;

/**
 * A grid's topography: elevations, and the flow direction, delineation and flow accumulation
 * derived from them. Cells are indexed row by row (index = row * column count + column); flow
 * directions are the numbers 1-8 that getAdjacentCellIndex takes, -1 where a cell has none.
 */
public interface ITopographicData
{
	int getColCount();

	int getRowCount();

	int getCellCount();

	/** @return the width of a cell (m). */
	float getCellSize();

	/** @return the neighbour of the cell in direction k (1-8), or -1 outside the grid. */
	int getAdjacentCellIndex(int iCell, int k);

	/** @return the cell's elevation (m). */
	double getDemAt(int iCell);

	int getFdirAt(int iCell);

	void setFdirAt(int iCell, int direction);

	/** Sets the cell's delineation value: 1 in the watershed, 0 outside. */
	void setFidAt(int iCell, int fidValue);

	/** @return the cell's flow accumulation (cells). */
	double getFaccAt(int iCell);

	void setFaccAt(int iCell, double value);

	/** @return the outlet cell of the watershed, or -1 when it lies outside the grid. */
	int getOutletI();

	/** @return the channel threshold: a cell is a channel where ln(flow accumulation) reaches it. */
	double getChannelThreshold();
}
