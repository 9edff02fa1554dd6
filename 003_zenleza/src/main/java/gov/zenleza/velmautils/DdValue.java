package gov.zenleza.velmautils;

/**
 * Centre-to-centre distance from a cell to its neighbour in each of the eight flow directions
 * (1 E, 2 SE, 3 S, 4 SW, 5 W, 6 NW, 7 N, 8 NE): the cell size for the odd (straight) directions,
 * the cell size times the square root of 2 for the even (diagonal) ones.
 */
public class DdValue {

	private final float cellSize;

	public DdValue(float cellSize) {
		this.cellSize = cellSize;
	}

	public float get(int k) {
		return (k % 2 == 1) ? cellSize : (float) (cellSize * Math.sqrt(2.0));
	}
}
