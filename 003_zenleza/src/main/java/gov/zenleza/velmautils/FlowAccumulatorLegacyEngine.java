package gov.zenleza.velmautils;

import java.util.List;

/**
 * The flow accumulation of FlowAccumulatorEngine, found the older way: without a computational
 * order, by sweeping the grid again and again, doing each watershed cell once all its higher
 * watershed neighbours are done.
 */
public class FlowAccumulatorLegacyEngine
{
	/**
	 * @return the flow accumulation of every cell of the grid, for the watershed above the grid's
	 * outlet as delineated by the flow directions (which must be set).
	 */
	public static double[] createFacc(ITopographicData topo)
	{
		List<Integer> dlnCells = DelineatorEngine.createDelineation(topo, topo.getOutletI());
		FlowAccumulatorEngine.FlowWeights weights = new FlowAccumulatorEngine.FlowWeights(topo, dlnCells, null, null);
		boolean[] isDone = new boolean[topo.getCellCount()];
		int pendingCount = dlnCells.size();
		boolean isProgressing = true;
		while (pendingCount > 0 && isProgressing)
		{
			isProgressing = false;
			for (int iCell = 0; iCell < topo.getCellCount(); iCell++)
			{
				if (weights.isInSid(iCell) && !isDone[iCell] && areHigherNeighboursDone(topo, weights, isDone, iCell))
				{
					weights.facc[iCell] = weights.getCellFacc(iCell);
					isDone[iCell] = true;
					pendingCount--;
					isProgressing = true;
				}
			}
		}
		return weights.getFaccGrid();
	}

	private static boolean areHigherNeighboursDone(ITopographicData topo, FlowAccumulatorEngine.FlowWeights weights, boolean[] isDone, int iCell)
	{
		for (int k = 1; k <= 8; k++)
		{
			int iUp = topo.getAdjacentCellIndex(iCell, k);
			if (iUp != -1 && weights.isInSid(iUp) && topo.getDemAt(iUp) > topo.getDemAt(iCell) && !isDone[iUp])
			{
				return false;
			}
		}
		return true;
	}
}
