package gov.zenleza.velmasimulator;

/**
 * The BASELINE_LINEAR stream temperature option: the daily stream water temperature of a channel
 * cell is a linear regression on the day's air temperature at the cell,
 * Tw = 5.0 + 0.75 * Ta [Stefan and Preudhomme, 1993]. It keeps no state between calls.
 */
public class StreamTemperatureLinearRegressionModel {

	/**
	 * Regression intercept (°C).
	 */
	static final double INTERCEPT = 5.0;

	/**
	 * Regression slope on air temperature.
	 */
	static final double SLOPE = 0.75;

	/**
	 * Sets the water surface temperature of a channel cell from its air temperature; other cells
	 * are left untouched. Liquid water does not go below 0 °C, so Ta 10 gives 12.5 and Ta -10
	 * gives 0.
	 * @param iCell the cell being updated.
	 * @param clock the simulation clock for the current simulation.
	 * @param simEngine the running simulator engine.
	 */
	public static void updateStreamTemperature(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
		GlobalState gS = simEngine.getGlobalState();
		if (gS.isChannelCell(iCell)) {
			double airT = gS.getAirTemperature(iCell, clock);
			double waterT = Math.max(0.0, INTERCEPT + SLOPE * airT);
			gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE).setValue(iCell, 0, waterT);
		}
	}
}
