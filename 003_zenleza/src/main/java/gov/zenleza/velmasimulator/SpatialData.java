package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.SimulationDataFlt;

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

	public AvailabilityContext getAvailabilityContext() {
		return avaContext;
	}

}
