package gov.zenleza.velmautils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A hand-made reference grid: an ASCII grid DEM and the flow map it was made to follow, one
 * character per cell ('>' east, 'v' south, '<' west, '^' north, '.' none). The map was drawn first;
 * the elevations were then chosen so that each cell's steepest (D8) descent is the drawn one.
 * The expected results of the reference classes follow from the map and the elevations.
 *
 * Cells are indexed row by row from the DEM's first data line (index = row * columns + column).
 * Directions are numbered as the model numbers them: 1 east, 2 south-east, 3 south, 4 south-west,
 * 5 west, 6 north-west, 7 north, 8 north-east.
 */
final class ReferenceGrid {

	static final int NO_DATA = -9999;
	private static final int[] COL_STEP = { 0, 1, 1, 0, -1, -1, -1, 0, 1 };
	private static final int[] ROW_STEP = { 0, 0, 1, 1, 1, 0, -1, -1, -1 };

	final int colCount;
	final int rowCount;
	final float cellSize;
	final double[] dem;
	final int[] flow;

	ReferenceGrid(String demDataText, String[] flowMap) {
		String[] lines = demDataText.split("\n");
		Map<String, String> header = new HashMap<>();
		for (int i = 0; i < 6; i++) {
			String[] tokens = lines[i].trim().split("\\s+");
			header.put(tokens[0].toLowerCase(), tokens[1]);
		}
		colCount = Integer.parseInt(header.get("ncols"));
		rowCount = Integer.parseInt(header.get("nrows"));
		cellSize = Float.parseFloat(header.get("cellsize"));
		dem = new double[colCount * rowCount];
		flow = new int[colCount * rowCount];
		for (int row = 0; row < rowCount; row++) {
			String[] tokens = lines[6 + row].trim().split("\\s+");
			for (int col = 0; col < colCount; col++) {
				int iCell = row * colCount + col;
				dem[iCell] = Double.parseDouble(tokens[col]);
				flow[iCell] = "?>?v?<?^".indexOf(flowMap[row].charAt(col));
			}
		}
	}

	int getNeighbour(int iCell, int k) {
		int col = iCell % colCount + COL_STEP[k];
		int row = iCell / colCount + ROW_STEP[k];
		return (col < 0 || col >= colCount || row < 0 || row >= rowCount) ? -1 : row * colCount + col;
	}

	/** @return the cell the drawn flow leads to, or -1. */
	int getDownstream(int iCell) {
		return (flow[iCell] < 1) ? -1 : getNeighbour(iCell, flow[iCell]);
	}

	/** @return the first of the cells met on the drawn flow path from iCell (iCell included), or -1. */
	private int getFirstMet(int iCell, Set<Integer> cells) {
		int iPath = iCell;
		while (iPath != -1 && !cells.contains(iPath)) {
			iPath = getDownstream(iPath);
		}
		return iPath;
	}

	/** @return the cells whose drawn flow path reaches the outlet, in cell order. */
	List<Integer> getWatershed(int iOutlet) {
		Set<Integer> outlet = new TreeSet<>();
		outlet.add(iOutlet);
		List<Integer> cells = new ArrayList<>();
		for (int iCell = 0; iCell < dem.length; iCell++) {
			if (getFirstMet(iCell, outlet) == iOutlet) {
				cells.add(iCell);
			}
		}
		return cells;
	}

	/** @return the watershed's cells from the highest to the lowest, equal elevations in cell order. */
	List<Integer> getSidList(int iOutlet) {
		List<Integer> cells = getWatershed(iOutlet);
		cells.sort((a, b) -> (dem[a] != dem[b]) ? Double.compare(dem[b], dem[a]) : Integer.compare(a, b));
		return cells;
	}

	/**
	 * @return for each cell, the position in the list of the first outlet its drawn flow path
	 * meets, or NO_DATA.
	 */
	int[] getReachIds(List<Integer> reachOutlets) {
		Set<Integer> outlets = new TreeSet<>(reachOutlets);
		int[] reachIds = new int[dem.length];
		for (int iCell = 0; iCell < dem.length; iCell++) {
			int iOutlet = getFirstMet(iCell, outlets);
			reachIds[iCell] = (iOutlet == -1) ? NO_DATA : reachOutlets.indexOf(iOutlet);
		}
		return reachIds;
	}

	/** @return for each reach, the reaches whose flow passes through it, directly or not. */
	Map<Integer, Set<Integer>> getReachContributors(List<Integer> reachOutlets) {
		int[] reachIds = getReachIds(reachOutlets);
		Map<Integer, Set<Integer>> contributors = new HashMap<>();
		for (int iReach = 0; iReach < reachOutlets.size(); iReach++) {
			contributors.put(iReach, new TreeSet<>());
		}
		for (int iReach = 0; iReach < reachOutlets.size(); iReach++) {
			int iCell = getDownstream(reachOutlets.get(iReach));
			while (iCell != -1 && reachIds[iCell] != NO_DATA) {
				contributors.get(reachIds[iCell]).add(iReach);
				iCell = getDownstream(reachOutlets.get(reachIds[iCell]));
			}
		}
		return contributors;
	}

	/**
	 * The flow accumulation of the watershed above the outlet, by the model's rule: in computational
	 * order, each watershed cell takes 1 plus, from each higher watershed neighbour (of the same
	 * reach, when reach outlets are given), the neighbour's accumulation times contour length times
	 * slope to the cell, over the sum of contour length times slope to all of the neighbour's lower
	 * watershed neighbours (of its reach). Float arithmetic, in direction order, as the model sums.
	 * Cells outside the watershed keep 1.
	 */
	double[] getFacc(int iOutlet, List<Integer> reachOutlets) {
		List<Integer> sid = getSidList(iOutlet);
		boolean[] isInWatershed = new boolean[dem.length];
		for (int iCell : sid) {
			isInWatershed[iCell] = true;
		}
		int[] reachIds = (reachOutlets == null) ? new int[dem.length] : getReachIds(reachOutlets);
		DdValue ddValue = new DdValue(cellSize);
		ClValue clValue = new ClValue(cellSize);
		float[] facc = new float[dem.length];
		java.util.Arrays.fill(facc, 1.0f);
		for (int iCell : sid) {
			float cellFacc = 1.0f;
			for (int k = 1; k <= 8; k++) {
				int iUp = getNeighbour(iCell, k);
				if (iUp == -1 || !isInWatershed[iUp] || reachIds[iUp] != reachIds[iCell] || !(dem[iUp] > dem[iCell])) {
					continue;
				}
				float aw = 0.0f;
				for (int j = 1; j <= 8; j++) {
					int iDown = getNeighbour(iUp, j);
					if (iDown != -1 && isInWatershed[iDown] && reachIds[iDown] == reachIds[iUp] && dem[iUp] > dem[iDown]) {
						aw = aw + clValue.get(j) * (float) ((dem[iUp] - dem[iDown]) / ddValue.get(j));
					}
				}
				if (aw > 0) {
					cellFacc = cellFacc + facc[iUp] * clValue.get(k) * (float) ((dem[iUp] - dem[iCell]) / ddValue.get(k)) / aw;
				}
			}
			facc[iCell] = cellFacc;
		}
		double[] faccGrid = new double[dem.length];
		for (int iCell = 0; iCell < dem.length; iCell++) {
			faccGrid[iCell] = facc[iCell];
		}
		return faccGrid;
	}

	static int[] toArray(List<Integer> values) {
		return values.stream().mapToInt(Integer::intValue).toArray();
	}
}
