package gov.zenleza.velmautils;

/**
 * Sets the D8 flow direction of every cell of a grid: the direction (1-8) of the neighbour with
 * the steepest descent, the drop in elevation over the distance between the cell centres.
 */
public class FlowDirectionEngine
{
	/**
	 * Sets each cell's flow direction. Of equally steep neighbours the lowest direction number is
	 * taken. Cells on the grid's edge, and cells with no lower neighbour, get -1 (no direction).
	 */
	public static void setFdirGrid(ITopographicData topo)
	{
		DdValue dd = new DdValue(topo.getCellSize());
		int colCount = topo.getColCount();
		int rowCount = topo.getRowCount();
		for (int iCell = 0; iCell < topo.getCellCount(); iCell++)
		{
			int row = iCell / colCount;
			int col = iCell % colCount;
			int direction = -1;
			if (row > 0 && row < rowCount - 1 && col > 0 && col < colCount - 1)
			{
				double maxSlope = 0.0;
				for (int k = 1; k <= 8; k++)
				{
					int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
					double slope = (topo.getDemAt(iCell) - topo.getDemAt(iAdjacent)) / dd.get(k);
					if (slope > maxSlope)
					{
						maxSlope = slope;
						direction = k;
					}
				}
			}
			topo.setFdirAt(iCell, direction);
		}
	}
}
