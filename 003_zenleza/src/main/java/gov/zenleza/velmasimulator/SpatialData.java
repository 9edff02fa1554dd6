package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.FloatArrayLineLoader;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SimulationDataFlt;

import java.io.File;
import java.util.logging.Logger;

/**
 * A float simulation data set that also carries a column caption and the context (core or
 * calibration) in which it is available.
 */
public class SpatialData extends SimulationDataFlt {

	public enum AvailabilityContext {
		CORE,
		CALIBRATION
	}

	private final String columnText;
	private final AvailabilityContext avaContext;

	public SpatialData(int numberOfElements, int numberOfLayers, String keyText, String columnText, String unitsText, AvailabilityContext avaContext, Logger logger) {
		super(numberOfElements, numberOfLayers, keyText, unitsText, logger);
		this.columnText = columnText;
		this.avaContext = avaContext;
	}

	public SpatialData(SpatialData source) {
		super(source);
		columnText = source.columnText;
		avaContext = source.avaContext;
	}

	/**
	 * A null or empty prefix is left out. For example, caption "N" with units "kg" gives "N(kg)",
	 * and with prefix "L1_" gives "L1_N(kg)".
	 */
	public String getColumnTitle(String prefix) {

		if ((prefix == null) || (prefix.isEmpty())) {
			return String.format("%1$s(%2$s)", columnText, getUnitsText());
		}
		else {
			return String.format("%1$s%2$s(%3$s)", prefix, columnText, getUnitsText());
		}
		
	}

	public String getColumnTitle(String prefix, String suffix) {
		return getColumnTitle(prefix, "", suffix);
	}

	/**
	 * The units suffix is appended to the units. Parentheses are dropped when the combined units
	 * are empty. A null prefix or suffix is printed as "null".
	 */
	public String getColumnTitle(String prefix, String unitsSuffix, String suffix) {

		String units = "".equals(unitsSuffix) ? getUnitsText() : (getUnitsText()+unitsSuffix);
		units = "".equals(units) ? "" : "(" + units + ")";
		return String.format("%1$s%2$s%3$s%4$s", prefix, columnText, units, suffix);
		
	}

	public String getColumnText() {
		return columnText;
	}

	/**
	 * A spatial pool's column header for one layer, in the form of
	 * {@link TemporalData#getColumnText(String, String, String, String, int, int)}, for example
	 * "Surface_Evaporation(mm/day)" and "Contaminant_Mercury(g/m2)_Layer3".
	 */
	public static String getColumnText(String nameText, String unitsText, int layerNumber, int layerCount) {
		return TemporalData.getColumnText("", nameText, unitsText, "", layerNumber, layerCount);
	}

	/**
	 * Takes up to amount out of one element of a pool, leaving it no lower than zero.
	 * 
	 * @return the amount actually taken.
	 */
	public static double reduceValue(int iElement, int iLayer, SpatialData pool, double amount) {
		double available = pool.getValueDbl(iElement, iLayer);
		double taken = Math.min(amount, Math.max(0.0, available));
		pool.setValue(iElement, iLayer, available - taken);
		return taken;
	}

	/**
	 * Takes up to amount out of values[index], leaving it no lower than zero.
	 * 
	 * @return the amount actually taken.
	 */
	public static double reduceValue(int index, double[] values, double amount) {
		double taken = Math.min(amount, Math.max(0.0, values[index]));
		values[index] -= taken;
		return taken;
	}

	/**
	 * Moves up to amount from one element of a pool layer to another element of the same layer.
	 * 
	 * @return the amount actually moved.
	 */
	public static double transferValue(int iFromElement, int iToElement, int iLayer, SpatialData pool, double amount) {
		return transferValue(iFromElement, iLayer, pool, iToElement, iLayer, pool, amount);
	}

	/**
	 * Moves up to amount from one pool element to another, leaving the source no lower than zero.
	 * 
	 * @return the amount actually moved.
	 */
	public static double transferValue(int iFromElement, int iFromLayer, SpatialData fromPool,
		int iToElement, int iToLayer, SpatialData toPool, double amount) {
		double moved = reduceValue(iFromElement, iFromLayer, fromPool, amount);
		toPool.addToValue(iToElement, iToLayer, moved);
		return moved;
	}

	/**
	 * Loads one layer from an ESRI ASCII grid file, whose grid must hold as many cells as this
	 * data has elements. Rows are reordered by the header's origin corner, as for every spatial
	 * input, and each value passes through setValue so that the layer's range follows it.
	 */
	public void loadFromGridAscii(File gridAsciiFile, int iLayer) {
		float[] layerValues = new float[getElementCount()];
		try {
			IoUtils.loadSpatialArray(gridAsciiFile, new FloatArrayLineLoader(layerValues));
		} catch (Exception ex) {
			String failMsg = String.format("FAIL: Cannot load layer %1$s of \"%2$s\" from file \"%3$s\": %4$s",
				iLayer, getKeyText(), gridAsciiFile.getPath(), ex.getMessage());
			throw new RuntimeException(failMsg, ex);
		}
		for (int iElement = 0; iElement < layerValues.length; iElement++) {
			setValue(iElement, iLayer, layerValues[iElement]);
		}
	}

	public AvailabilityContext getAvailabilityContext() {
		return avaContext;
	}

}
