package gov.zenleza.velmautils;

/**
 * Index and coordinate arithmetic for a grid of rows by columns stored as one array in row order:
 * cell index = row * colCount + col. Row 0 is the first data line of an ASCII grid file.
 */
public class GridUtils
{
	/**
	 * @return row * colCount + col, or -1 when the column or row falls outside the grid.
	 */
	public static int getCellIndex(int col, int row, int colCount, int rowCount)
	{
		if (col < 0 || col >= colCount || row < 0 || row >= rowCount)
		{
			return -1;
		}
		return row * colCount + col;
	}

	/**
	 * @return the column of the cell, or -1 when the index falls outside the grid.
	 */
	public static int getColIndex(int iCell, int colCount, int rowCount)
	{
		if (iCell < 0 || iCell >= colCount * rowCount)
		{
			return -1;
		}
		return iCell % colCount;
	}

	/**
	 * @return the row of the cell, or -1 when the index falls outside the grid.
	 */
	public static int getRowIndex(int iCell, int colCount, int rowCount)
	{
		if (iCell < 0 || iCell >= colCount * rowCount)
		{
			return -1;
		}
		return iCell / colCount;
	}

	/**
	 * Straight-line distance between two points of the plane.
	 */
	public static double getLinearDistance(double x1, double y1, double x2, double y2)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		return Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Straight-line distance between two points of space.
	 */
	public static double getLinearDistance(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		double dx = x2 - x1;
		double dy = y2 - y1;
		double dz = z2 - z1;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * The x of the lower-left corner of a block of the grid that starts at column iStartCol.
	 * @param iStartCol first column of the block.
	 * @param colCount columns of the whole grid.
	 * @param xll x of the whole grid's lower-left corner, or of that cell's centre when isLlCenter.
	 * @param isLlCenter true when xll is a cell centre.
	 * @param cellSize width of a cell.
	 */
	public static double getXllValue(int iStartCol, int colCount, double xll, boolean isLlCenter, double cellSize)
	{
		double xllCorner = isLlCenter ? xll - cellSize / 2.0 : xll;
		return xllCorner + iStartCol * cellSize;
	}

	/**
	 * The y of the lower-left corner of a block of the grid made of the blockRows rows starting at
	 * row iStartRow. Rows are stored north first (as an ASCII grid lists them), so the block's south
	 * edge lies (rowCount - iStartRow - blockRows) rows above the whole grid's south edge.
	 * @param iStartRow first row of the block.
	 * @param blockRows rows in the block.
	 * @param rowCount rows of the whole grid.
	 * @param yll y of the whole grid's lower-left corner, or of that cell's centre when isLlCenter.
	 * @param isLlCenter true when yll is a cell centre.
	 * @param cellSize height of a cell.
	 */
	public static double getYllValue(int iStartRow, int blockRows, int rowCount, double yll, boolean isLlCenter, double cellSize)
	{
		double yllCorner = isLlCenter ? yll - cellSize / 2.0 : yll;
		return yllCorner + (rowCount - iStartRow - blockRows) * cellSize;
	}
}
