package gov.zenleza.velmasimulator;

import java.util.List;
import java.util.Map;

/**
 * The stable isotopes of the water (startups useIsotopeCode): the del values of 18O and 2H, in
 * per mil against VSMOW, of each cell's precipitation, of its standing (surface) water and of the
 * water held in each of its soil layers. The isotopes move with the water: each store is taken as
 * well mixed, every inflow brings the del value of the water it comes from, and outflows leave at
 * the store's del value (no fractionation).
 * <p>
 * Precipitation, snow melt included, takes the del 18O of the cell's air temperature T (degC) by
 * the temperature relation 0.69 * T - 13.6, and the del 2H of the global meteoric water line,
 * 8 * del 18O + 10. A cell starts with all its water at the del values of its first step's
 * precipitation; a cell not yet computed (e.g. a contributor cell) gives its inflows the del values
 * of its own precipitation.
 */
public class PsmIsotopes extends SpatialPoolManager {

	public enum SpatialPool {
		DEL_18O_PRECIPITATION("Del_18O_Precipitation", false),
		DEL_18O_SURFACE_WATER("Del_18O_Surface_Water", false),
		DEL_18O_SOIL_WATER("Del_18O_Soil_Water", true),
		DEL_2H_PRECIPITATION("Del_2H_Precipitation", false),
		DEL_2H_SURFACE_WATER("Del_2H_Surface_Water", false),
		DEL_2H_SOIL_WATER("Del_2H_Soil_Water", true);

		private final String nameText;
		private final boolean isLayered;

		SpatialPool(String nameText, boolean isLayered) {
			this.nameText = nameText;
			this.isLayered = isLayered;
		}

		public String getKeyText() {
			return toString();
		}

		public String getNameText() {
			return nameText;
		}

		public String getUnitsText() {
			return "permil";
		}

		public boolean isLayered() {
			return isLayered;
		}
	}

	/** Per isotope (0 = 18O, 1 = 2H): the precipitation, surface water and soil water pools. */
	private final SpatialData[] precipitation, surfaceWater, soilWater;
	/** Per cell: whether its del values have been computed at least once. */
	private final boolean[] isStarted;
	/** Per cell, the standing water and the water stored per layer at its last computation (or at construction). */
	private final double[] surfaceWaterT1;
	private final double[][] soilWaterT1;

	/** The running mixture of computeIsotopeDelValues: amount of water and its del value. */
	private double mixAmount, mixDel;

	public PsmIsotopes(GlobalState gS) {
		super(gS.getColCount(), gS.getRowCount(), gS.getLayerCount());
		for (SpatialPool poolInfo : SpatialPool.values()) {
			createSpatialDataPool(poolInfo.getKeyText(), poolInfo.isLayered(), poolInfo.getNameText(), poolInfo.getUnitsText(), SpatialData.AvailabilityContext.CORE);
		}
		precipitation = new SpatialData[] { getSpatialDataPool(SpatialPool.DEL_18O_PRECIPITATION.getKeyText()), getSpatialDataPool(SpatialPool.DEL_2H_PRECIPITATION.getKeyText()) };
		surfaceWater = new SpatialData[] { getSpatialDataPool(SpatialPool.DEL_18O_SURFACE_WATER.getKeyText()), getSpatialDataPool(SpatialPool.DEL_2H_SURFACE_WATER.getKeyText()) };
		soilWater = new SpatialData[] { getSpatialDataPool(SpatialPool.DEL_18O_SOIL_WATER.getKeyText()), getSpatialDataPool(SpatialPool.DEL_2H_SOIL_WATER.getKeyText()) };

		int nLayers = gS.getLayerCount();
		isStarted = new boolean[gS.getCellCount()];
		surfaceWaterT1 = new double[gS.getCellCount()];
		soilWaterT1 = new double[gS.getCellCount()][nLayers];
		for (int i = 0; i < gS.getSidCount(); i++) {
			int iCell = gS.getSidAt(i);
			surfaceWaterT1[iCell] = gS.getStandingWaterAt(iCell);
			for (int iLayer = 0; iLayer < nLayers; iLayer++) {
				soilWaterT1[iCell][iLayer] = gS.getSzAt(iCell, iLayer);
			}
		}
	}

	/**
	 * @return the del values {18O, 2H} of precipitation at the given air temperature (degC)
	 */
	private static double[] getPrecipitationDelValues(double airTemperature) {
		double del18O = 0.69 * airTemperature - 13.6;
		return new double[] { del18O, 8.0 * del18O + 10.0 };
	}

	/**
	 * Updates the del values of one delineated cell, after its water balance and chemistry transport
	 * of the step. Surface water: the water standing at the cell's last computation, plus this step's
	 * precipitation and snow melt and the surface inflow from each upslope neighbour. Soil layer:
	 * the water stored at the last computation, plus the water that entered from above (infiltration
	 * from the surface water for the top layer, drainage of the layer above otherwise) and the
	 * lateral inflow from each upslope neighbour's same layer.
	 * Example: 30 mm stored at -8 per mil and 10 mm in at -12 per mil give -9 per mil.
	 * @param iCell the cell being updated.
	 * @param simEngine the running simulator engine.
	 * @param stepState the step state holding the cell's lateral inflows by adjacent cell.
	 */
	public void computeIsotopeDelValues(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		ISimulatorClock clock = gS.getClock();
		int nLayers = gS.getLayerCount();
		List<Map<Integer, Double>> topLayerIn = stepState.getAdjacentValues(WaterBalance.HFlowCellState.CELL_TOP_LAYER_BLENDED_LATERAL_IN.getKeyText());
		List<Map<Integer, Double>> layersIn = stepState.getAdjacentValues(WaterBalance.HFlowCellState.CELL_LATERAL_IN.getKeyText());
		double[] precipitationDel = getPrecipitationDelValues(gS.getAirTemperature(iCell, clock));
		double precipitationIn = gS.getRainAt(iCell, clock) + gS.getSnowMelt(iCell, clock);
		double infiltration = gS.getValueAt(GlobalState.SpatialPool.WATER_INFLOW.getKeyText(), iCell, 0);

		for (int iIsotope = 0; iIsotope < precipitationDel.length; iIsotope++) {
			precipitation[iIsotope].setValue(iCell, 0, precipitationDel[iIsotope]);

			startMix(surfaceWaterT1[iCell], getDelAt(surfaceWater[iIsotope], iCell, 0, iIsotope, gS));
			mixIn(precipitationIn, precipitationDel[iIsotope]);
			// The top layer map holds surface plus top layer inflow per neighbour.
			for (Map.Entry<Integer, Double> inflow : topLayerIn.get(0).entrySet()) {
				int iAdjacent = inflow.getKey();
				double surfaceIn = inflow.getValue() - layersIn.get(0).getOrDefault(iAdjacent, 0.0);
				mixIn(surfaceIn, getDelAt(surfaceWater[iIsotope], iAdjacent, 0, iIsotope, gS));
			}
			double aboveDel = mixDel;
			surfaceWater[iIsotope].setValue(iCell, 0, aboveDel);

			for (int iLayer = 0; iLayer < nLayers; iLayer++) {
				startMix(soilWaterT1[iCell][iLayer], getDelAt(soilWater[iIsotope], iCell, iLayer, iIsotope, gS));
				mixIn((iLayer == 0) ? infiltration : gS.vdf[iCell][iLayer - 1], aboveDel);
				for (Map.Entry<Integer, Double> inflow : layersIn.get(iLayer).entrySet()) {
					mixIn(inflow.getValue(), getDelAt(soilWater[iIsotope], inflow.getKey(), iLayer, iIsotope, gS));
				}
				aboveDel = mixDel;
				soilWater[iIsotope].setValue(iCell, iLayer, aboveDel);
			}
		}

		isStarted[iCell] = true;
		surfaceWaterT1[iCell] = gS.getStandingWaterAt(iCell);
		for (int iLayer = 0; iLayer < nLayers; iLayer++) {
			soilWaterT1[iCell][iLayer] = gS.getSzAt(iCell, iLayer);
		}
	}

	/**
	 * The del value of a cell's water in the pool; for a cell not yet computed, that of its
	 * precipitation.
	 */
	private double getDelAt(SpatialData pool, int iCell, int iLayer, int iIsotope, GlobalState gS) {
		return isStarted[iCell] ? pool.getValueDbl(iCell, iLayer)
			: getPrecipitationDelValues(gS.getAirTemperature(iCell, gS.getClock()))[iIsotope];
	}

	private void startMix(double amount, double del) {
		mixAmount = Math.max(0.0, amount);
		mixDel = del;
	}

	/**
	 * Adds an inflow to the running mixture; an empty mixture takes the inflow's del value.
	 */
	private void mixIn(double amount, double del) {
		if (amount > 0) {
			mixDel = (mixAmount * mixDel + amount * del) / (mixAmount + amount);
			mixAmount += amount;
		}
	}
}
