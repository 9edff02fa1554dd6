package gov.zenleza.velmasimulator;

import java.util.Properties;

/**
 * The cell data writer a calibration run adds at one cell (the outlet): its configuration
 * sub-key and its properties, which write a row on every day of the year.
 */
public final class CellDataAccumulator {

	private CellDataAccumulator() {
	}

	/**
	 * For example, cell 15, 20 gives "CellDataAccumulator_x15_y20.properties".
	 */
	public static String createPropertiesFileName(int cellX, int cellY) {
		return String.format("CellDataAccumulator_x%1$s_y%2$s.properties", cellX, cellY);
	}

	public static Properties createProperties(int cellX, int cellY) {
		Properties props = new Properties();
		props.setProperty("cellX", String.valueOf(cellX));
		props.setProperty("cellY", String.valueOf(cellY));
		props.setProperty("initializeActiveJdays", "1-366");
		return props;
	}
}
