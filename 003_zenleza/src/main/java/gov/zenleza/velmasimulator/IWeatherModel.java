package gov.zenleza.velmasimulator;

/**
 * The contract of a weather model: the daily air temperature, precipitation (as rain or snow),
 * snowmelt and snow depth of each cell. A model is set up from its configuration group by
 * initialize, prepared for a run by initializeForRun, and brought to the current day by
 * updateForSimulationStepStart at the start of each simulation step.
 */
public interface IWeatherModel {

	/**
	 * The spatial data pools in which spatial weather models keep their per-cell values; each
	 * holds one (non-layered) value per cell.
	 */
	enum SpatialPool {
		HEAT_INDEX           ("Heat_Index", "scalar"),
		AIR_TEMPERATURE      ("Air_Temperature", "degC"),
		MIN_AIR_TEMPERATURE  ("Min_Air_Temperature", "degC"),
		MAX_AIR_TEMPERATURE  ("Max_Air_Temperature", "degC"),
		RAIN                 ("Rain", "mm/day"),
		SNOW                 ("Snow", "mm/day"),
		SNOW_MELT            ("Snow_Melt", "mm/day"),
		SNOW_DEPTH           ("Snow_Depth", "mm");

		/** Key text is the constant's name, used as the pool manager key. */
		public String getKeyText() { return toString(); }

		public String getColumnText() { return columnText; }

		public String getUnitsText() { return unitsText; }

		public boolean isLayered() { return false; }

		public SpatialData.AvailabilityContext getAvailabilityContext() { return SpatialData.AvailabilityContext.CORE; }

		private SpatialPool(String columnText, String unitsText) {
			this.columnText = columnText;
			this.unitsText = unitsText;
		}

		private final String columnText;
		private final String unitsText;
	}

	String getUniqueName();

	int getUniqueId();

	/**
	 * Sets the model's parameters from its configuration group.
	 *
	 * @param simConfig the simulation configuration
	 * @param subKeyText the sub-key of the model's weather model group
	 * @return true when the model was initialized, false otherwise
	 */
	boolean initialize(ISimulatorConfiguration simConfig, String subKeyText);

	/**
	 * Loads the model's driver data for a run; the engine's global state is initialized first.
	 */
	void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception;

	void updateForSimulationStepStart(ISimulatorClock clock);

	float getAirTemperature(int iCell, ISimulatorClock clock);

	/**
	 * @return the day's minimum air temperature, or NaN when the model has no such data
	 */
	float getMinAirTemperature(int iCell, ISimulatorClock clock);

	/**
	 * @return the day's maximum air temperature, or NaN when the model has no such data
	 */
	float getMaxAirTemperature(int iCell, ISimulatorClock clock);

	boolean hasMinAirTemperatureData();

	boolean hasMaxAirTemperatureData();

	float getRain(int iCell, ISimulatorClock clock);

	float getSnow(int iCell, ISimulatorClock clock);

	float getSnowDepth(int iCell, ISimulatorClock clock);

	float getSnowMelt(int iCell, ISimulatorClock clock);

	/**
	 * Replaces the current snow depth of the cell; the model's next steps go on from that depth.
	 * A model that keeps no snow state of its own ignores it.
	 */
	default void setSnowDepth(GlobalState gS, int iCell, float value) {
	}
}
