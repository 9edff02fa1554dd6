package gov.zenleza.velmasimulator;

import java.util.List;
import java.util.Map;

/**
 * Sets the temperature of the water held in each soil layer of a cell (the WATER_TEMPERATURE_LAYERS
 * pool). Runs per cell after the cell's water balance and soil temperatures are updated.
 */
public class WaterTemperature {

	/**
	 * With useSoilLayerTemperature true, each layer's water takes the layer's own soil temperature.
	 * Otherwise (startups useExperimentalWaterTemperatureCode) the water stored in a layer, at the
	 * soil temperature, is blended with the lateral inflows this step brought from the adjacent cells,
	 * each at that neighbour's water temperature in the same layer; the top layer counts surface plus
	 * top layer inflow. The surface water is blended by the selected stream temperature model.
	 * Example: 30 mm stored at 8 °C and 10 mm in from a neighbour at 12 °C give 9 °C.
	 * @param iCell the cell being updated.
	 * @param simEngine the running simulator engine.
	 * @param useSoilLayerTemperature true for the standard path, false for the blending path.
	 * @param stepState the step state holding the cell's lateral inflows by adjacent cell.
	 */
	public void updateWaterTemperatureAtCell(int iCell, VelmaSimulatorEngine simEngine, boolean useSoilLayerTemperature, LocalStepState stepState) {
		GlobalState gS = simEngine.getGlobalState();
		SpatialData groundTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS);
		SpatialData waterTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_TEMPERATURE_LAYERS);
		int nLayers = gS.getLayerCount();

		if (useSoilLayerTemperature) {
			for (int iLayer = 0; iLayer < nLayers; iLayer++) {
				waterTpool.setValue(iCell, iLayer, groundTpool.getValueDbl(iCell, iLayer));
			}
			return;
		}

		// Surface water: only a cell still holding standing water has a temperature to blend.
		if (gS.getStandingWaterAt(iCell) > 0) {
			simEngine.computeFinalBlending(iCell);
		}

		List<Map<Integer, Double>> topLayerIn = stepState.getAdjacentValues(WaterBalance.HFlowCellState.CELL_TOP_LAYER_BLENDED_LATERAL_IN.getKeyText());
		List<Map<Integer, Double>> layersIn = stepState.getAdjacentValues(WaterBalance.HFlowCellState.CELL_LATERAL_IN.getKeyText());
		for (int iLayer = 0; iLayer < nLayers; iLayer++) {
			double soilT = groundTpool.getValueDbl(iCell, iLayer);
			double stored = Math.max(0.0, gS.getSzAt(iCell, iLayer));
			double numerator = stored * soilT;
			double denominator = stored;
			Map<Integer, Double> inflows = (iLayer == 0) ? topLayerIn.get(0) : layersIn.get(iLayer);
			for (Map.Entry<Integer, Double> inflow : inflows.entrySet()) {
				double q = inflow.getValue();
				if (q > 0) {
					numerator += q * waterTpool.getValueDbl(inflow.getKey(), iLayer);
					denominator += q;
				}
			}
			// A dry layer with no inflow keeps the soil temperature.
			waterTpool.setValue(iCell, iLayer, (denominator > 0) ? numerator / denominator : soilT);
		}
	}
}
