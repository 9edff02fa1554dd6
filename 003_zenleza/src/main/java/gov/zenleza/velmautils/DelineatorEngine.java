package gov.zenleza.velmautils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Finds the watershed above an outlet by its flow directions, and orders the watershed's cells
 * for computation.
 */
public class DelineatorEngine
{
	/**
	 * @return the cells that drain to the outlet, the outlet first and then breadth-first upstream:
	 * a neighbour belongs when its flow direction points into a cell already found. Empty when the
	 * outlet lies outside the grid.
	 */
	public static List<Integer> createDelineation(ITopographicData topo, int iOutlet)
	{
		List<Integer> dlnCells = new ArrayList<Integer>();
		if (iOutlet < 0 || iOutlet >= topo.getCellCount())
		{
			return dlnCells;
		}
		Queue<Integer> toProcess = new LinkedList<Integer>();
		toProcess.add(iOutlet);
		while (!toProcess.isEmpty())
		{
			int iCell = toProcess.remove();
			dlnCells.add(iCell);
			for (int k = 1; k <= 8; k++)
			{
				int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
				if (iAdjacent != -1 && drainsInto(topo, iAdjacent, iCell))
				{
					toProcess.add(iAdjacent);
				}
			}
		}
		return dlnCells;
	}

	/**
	 * Sets the delineation grid: 1 for the given cells, 0 for every other cell.
	 */
	public static void setFidGrid(ITopographicData topo, List<Integer> dlnCells)
	{
		for (int iCell = 0; iCell < topo.getCellCount(); iCell++)
		{
			topo.setFidAt(iCell, 0);
		}
		for (int iCell : dlnCells)
		{
			topo.setFidAt(iCell, 1);
		}
	}

	/**
	 * @return the computational order (sid) of the given cells: highest elevation first, cells of
	 * equal elevation by index. Each cell thus follows every higher neighbour that can drain into
	 * it, and a watershed's outlet, its lowest cell, comes last.
	 */
	public static List<Integer> createSid(ITopographicData topo, List<Integer> cells)
	{
		List<Integer> sid = new ArrayList<Integer>(cells);
		sid.sort((a, b) -> {
			int byElevation = Double.compare(topo.getDemAt(b), topo.getDemAt(a));
			return (byElevation != 0) ? byElevation : Integer.compare(a, b);
		});
		return sid;
	}

	/**
	 * @return the computational order of the watershed above the outlet.
	 */
	public static List<Integer> createSid(ITopographicData topo, int iOutlet)
	{
		return createSid(topo, createDelineation(topo, iOutlet));
	}

	/**
	 * @return true when the cell's flow direction points into the target cell.
	 */
	static boolean drainsInto(ITopographicData topo, int iCell, int iTarget)
	{
		int direction = topo.getFdirAt(iCell);
		return (direction >= 1) && (direction <= 8) && (topo.getAdjacentCellIndex(iCell, direction) == iTarget);
	}
}
