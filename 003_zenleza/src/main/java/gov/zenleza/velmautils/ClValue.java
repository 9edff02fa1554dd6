package gov.zenleza.velmautils;

/**
 * Contour length across which a cell drains to its neighbour in each of the eight flow directions
 * (1 E, 2 SE, 3 S, 4 SW, 5 W, 6 NW, 7 N, 8 NE), for multiple-flow-direction routing: half the cell
 * size for the odd (straight) directions, 0.354 of it for the even (diagonal) ones.
 */
public class ClValue {

	private final float cellSize;

	public ClValue(float cellSize) {
		this.cellSize = cellSize;
	}

	public float get(int k) {
		return (k % 2 == 1) ? 0.5f * cellSize : 0.354f * cellSize;
	}
}
