package gov.zenleza.velmautils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Divides a watershed into reaches (sub-watersheds), one above each reach outlet cell.
 */
public class ReachMapEngine
{
	/**
	 * A reach mapping: iCellToReachMap gives each mapped cell's reach, reachOutlets each reach's
	 * outlet cell, and reachTree each reach's set of reaches draining directly into it (empty for
	 * a headwater reach).
	 */
	public static class ReachMapResults
	{
		public Map<Integer, Integer> iCellToReachMap = new HashMap<Integer, Integer>();
		public Map<Integer, Integer> reachOutlets = new HashMap<Integer, Integer>();
		public Map<Integer, Set<Integer>> reachTree = new HashMap<Integer, Set<Integer>>();
	}

	/**
	 * Maps the reaches above the given outlets. The reach of the outlet at position i of the list
	 * is reach i (a repeated outlet is left out). A reach holds its outlet and the cells draining to
	 * it without first passing through another of the outlets. Cells that drain to none of the
	 * outlets are left unmapped.
	 */
	public static ReachMapResults doReachMapping(ITopographicData topo, List<Integer> reachOutletCells)
	{
		ReachMapResults rmr = new ReachMapResults();
		Map<Integer, Integer> outletReaches = new HashMap<Integer, Integer>();
		for (int iReach = 0; iReach < reachOutletCells.size(); iReach++)
		{
			int iOutlet = reachOutletCells.get(iReach);
			if (iOutlet >= 0 && iOutlet < topo.getCellCount() && !outletReaches.containsKey(iOutlet))
			{
				outletReaches.put(iOutlet, iReach);
				rmr.reachOutlets.put(iReach, iOutlet);
				rmr.reachTree.put(iReach, new TreeSet<Integer>());
			}
		}
		for (Map.Entry<Integer, Integer> outletReach : outletReaches.entrySet())
		{
			Queue<Integer> toProcess = new LinkedList<Integer>();
			toProcess.add(outletReach.getKey());
			while (!toProcess.isEmpty())
			{
				int iCell = toProcess.remove();
				rmr.iCellToReachMap.put(iCell, outletReach.getValue());
				for (int k = 1; k <= 8; k++)
				{
					int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
					if (iAdjacent != -1 && !outletReaches.containsKey(iAdjacent) && DelineatorEngine.drainsInto(topo, iAdjacent, iCell))
					{
						toProcess.add(iAdjacent);
					}
				}
			}
		}
		for (Map.Entry<Integer, Integer> reachOutlet : rmr.reachOutlets.entrySet())
		{
			int iOutlet = reachOutlet.getValue();
			int direction = topo.getFdirAt(iOutlet);
			int iDownstream = (direction >= 1 && direction <= 8) ? topo.getAdjacentCellIndex(iOutlet, direction) : -1;
			Integer downstreamReach = rmr.iCellToReachMap.get(iDownstream);
			if (downstreamReach != null)
			{
				rmr.reachTree.get(downstreamReach).add(reachOutlet.getKey());
			}
		}
		return rmr;
	}

	/**
	 * Finds the reach outlets of the watershed above iOutlet: the outlet itself, then, in cell
	 * order, every channel cell draining into a confluence, a channel cell that two or more channel
	 * cells drain into. Channel cells are the watershed's cells whose flow accumulation (one
	 * reach, no upstream runs) reaches the channel threshold.
	 */
	public static List<Integer> findReachOutlets(ITopographicData topo, int iOutlet)
	{
		List<Integer> dlnCells = DelineatorEngine.createDelineation(topo, iOutlet);
		double[] facc = FlowAccumulatorEngine.createFaccGrid(topo, DelineatorEngine.createSid(topo, dlnCells), null, null);
		Set<Integer> channelCells = new TreeSet<Integer>();
		for (int iCell : dlnCells)
		{
			if (Math.log(facc[iCell]) >= topo.getChannelThreshold())
			{
				channelCells.add(iCell);
			}
		}
		Set<Integer> confluenceOutlets = new TreeSet<Integer>();
		for (int iCell : channelCells)
		{
			List<Integer> channelInflows = new ArrayList<Integer>();
			for (int k = 1; k <= 8; k++)
			{
				int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
				if (channelCells.contains(iAdjacent) && DelineatorEngine.drainsInto(topo, iAdjacent, iCell))
				{
					channelInflows.add(iAdjacent);
				}
			}
			if (channelInflows.size() >= 2)
			{
				confluenceOutlets.addAll(channelInflows);
			}
		}
		List<Integer> reachOutlets = new ArrayList<Integer>();
		if (iOutlet >= 0 && iOutlet < topo.getCellCount())
		{
			reachOutlets.add(iOutlet);
		}
		confluenceOutlets.remove(iOutlet);
		reachOutlets.addAll(confluenceOutlets);
		return reachOutlets;
	}
}
