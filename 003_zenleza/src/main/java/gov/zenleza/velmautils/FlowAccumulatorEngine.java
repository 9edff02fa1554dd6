package gov.zenleza.velmautils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Multiple-flow-direction flow accumulation (cells) of a watershed. A cell's accumulation is 1, for
 * itself, plus a share of the accumulation of each higher neighbour: the neighbour's outflow is
 * divided among all its lower neighbours in proportion to contour length times slope. The cells
 * are computed in computational order (sid), so every higher neighbour is done first.
 *
 * Only watershed (sid) cells take part: flow to or from other cells is left out. With a reach map,
 * only cells of the same reach take part in each other's flow. The outlets of upstream runs
 * (dependency data) feed their lower watershed neighbours with the accumulation found by those
 * runs. Cells outside the watershed keep an accumulation of 1.
 */
public class FlowAccumulatorEngine
{
	/**
	 * Sets the flow accumulation of the watershed above the grid's outlet.
	 * @param iCellToReachMap reach of each cell, or null for a single reach.
	 * @param dependencies outlets of upstream runs, or null.
	 */
	public static void setFaccGrid(ITopographicData topo, Map<Integer, Integer> iCellToReachMap, IDependencyData dependencies)
	{
		setFaccGrid(topo, topo.getOutletI(), iCellToReachMap, dependencies);
	}

	/**
	 * Sets the flow accumulation of the watershed above the given outlet.
	 * @param iCellToReachMap reach of each cell, or null for a single reach.
	 * @param dependencies outlets of upstream runs, or null.
	 */
	public static void setFaccGrid(ITopographicData topo, int iOutlet, Map<Integer, Integer> iCellToReachMap, IDependencyData dependencies)
	{
		List<Integer> sid = DelineatorEngine.createSid(topo, iOutlet);
		double[] faccGrid = createFaccGrid(topo, sid, iCellToReachMap, dependencies);
		for (int iCell = 0; iCell < faccGrid.length; iCell++)
		{
			topo.setFaccAt(iCell, faccGrid[iCell]);
		}
	}

	/**
	 * @param sid the watershed's cells in computational order.
	 * @param iCellToReachMap reach of each cell, or null for a single reach.
	 * @param dependencies outlets of upstream runs, or null.
	 * @return the flow accumulation of every cell of the grid.
	 */
	public static double[] createFaccGrid(ITopographicData topo, List<Integer> sid, Map<Integer, Integer> iCellToReachMap, IDependencyData dependencies)
	{
		FlowWeights weights = new FlowWeights(topo, sid, iCellToReachMap, dependencies);
		for (int iCell : sid)
		{
			weights.facc[iCell] = weights.getCellFacc(iCell);
		}
		return weights.getFaccGrid();
	}

	/**
	 * The watershed, its reaches and the contour lengths and distances by direction, with the
	 * accumulation of the cells done so far (1 until a cell is done).
	 */
	static class FlowWeights
	{
		private final ITopographicData topo;
		private final boolean[] isInSid;
		private final Map<Integer, Integer> iCellToReachMap;
		private final IDependencyData dependencies;
		private final float[] dd = new float[9];
		private final float[] cl = new float[9];
		final float[] facc;

		FlowWeights(ITopographicData topo, List<Integer> sid, Map<Integer, Integer> iCellToReachMap, IDependencyData dependencies)
		{
			this.topo = topo;
			this.iCellToReachMap = iCellToReachMap;
			this.dependencies = dependencies;
			isInSid = new boolean[topo.getCellCount()];
			for (int iCell : sid)
			{
				isInSid[iCell] = true;
			}
			DdValue ddValue = new DdValue(topo.getCellSize());
			ClValue clValue = new ClValue(topo.getCellSize());
			for (int k = 1; k <= 8; k++)
			{
				dd[k] = ddValue.get(k);
				cl[k] = clValue.get(k);
			}
			facc = new float[topo.getCellCount()];
			Arrays.fill(facc, 1.0f);
		}

		boolean isInSid(int iCell)
		{
			return isInSid[iCell];
		}

		/**
		 * @return true when the higher cell iUp drains into iCell: both in the same reach of the
		 * watershed, or iUp the outlet of an upstream run.
		 */
		boolean isContributor(int iUp, int iCell)
		{
			if (isInSid[iUp])
			{
				return isSameReach(iUp, iCell);
			}
			return (dependencies != null) && dependencies.isDependentUpon(iUp);
		}

		private boolean isSameReach(int iCell, int iOther)
		{
			return (iCellToReachMap == null) || Objects.equals(iCellToReachMap.get(iCell), iCellToReachMap.get(iOther));
		}

		/**
		 * @return 1 plus the cell's shares of its contributors' accumulation. The contributors'
		 * accumulation must be done.
		 */
		float getCellFacc(int iCell)
		{
			float cellFacc = 1.0f;
			double cellDem = topo.getDemAt(iCell);
			for (int k = 1; k <= 8; k++)
			{
				int iUp = topo.getAdjacentCellIndex(iCell, k);
				if (iUp == -1 || !(topo.getDemAt(iUp) > cellDem) || !isContributor(iUp, iCell))
				{
					continue;
				}
				float upFacc = isInSid[iUp] ? facc[iUp] : (float) dependencies.GetFacc(iUp);
				float aw = getOutflowWeight(iUp);
				if (aw > 0)
				{
					cellFacc = cellFacc + upFacc * cl[k] * (float) ((topo.getDemAt(iUp) - cellDem) / dd[k]) / aw;
				}
			}
			return cellFacc;
		}

		/**
		 * @return the sum, over the cell's lower neighbours that take its flow, of contour length
		 * times slope.
		 */
		private float getOutflowWeight(int iUp)
		{
			float aw = 0.0f;
			double upDem = topo.getDemAt(iUp);
			for (int k = 1; k <= 8; k++)
			{
				int iDown = topo.getAdjacentCellIndex(iUp, k);
				if (iDown != -1 && isInSid[iDown] && (!isInSid[iUp] || isSameReach(iUp, iDown)) && upDem > topo.getDemAt(iDown))
				{
					aw = aw + cl[k] * (float) ((upDem - topo.getDemAt(iDown)) / dd[k]);
				}
			}
			return aw;
		}

		double[] getFaccGrid()
		{
			double[] faccGrid = new double[facc.length];
			for (int iCell = 0; iCell < facc.length; iCell++)
			{
				faccGrid[iCell] = facc[iCell];
			}
			return faccGrid;
		}
	}
}
