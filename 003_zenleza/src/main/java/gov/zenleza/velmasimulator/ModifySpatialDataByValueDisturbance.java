/*
 * A scheduled disturbance that, for each cell in its list, replaces one layer's value of a named
 * spatial pool with ModifySpatialDataByValueDisturbanceModel.getModifiedValue of the current
 * value, and sets the cell's cover age through the age modifier. The pool is looked up by name in
 * the global state when apply runs, not when the disturbance is built. The time, the cells and the
 * age modifier are held by BasicDisturbance.
 */
package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.List;

/**
 * Modifies one layer of a spatial data pool at each listed cell by one value and operation (see
 * ModifySpatialDataByValueDisturbanceModel.getModifiedValue), and applies the age modifier there.
 */
public class ModifySpatialDataByValueDisturbance extends BasicDisturbance {

	private float modificationValue;
	private ModifySpatialDataByValueDisturbanceModel.ModificationOp modificationOperation;
	private String spatialDataName;
	private int spatialDataLayer;

	/**
	 * @param spatialDataLayer the one-based layer of the pool
	 */
	public ModifySpatialDataByValueDisturbance(Calendar when, List<Integer> where, AgeModifier ageM,
			float modificationValue, ModifySpatialDataByValueDisturbanceModel.ModificationOp modificationOperation,
			String spatialDataName, int spatialDataLayer) {
		// The time, cell list and age modifier go to BasicDisturbance; apply walks its where list.
		super(when, where, ageM);
		this.modificationValue = modificationValue;
		this.modificationOperation = modificationOperation;
		this.spatialDataName = spatialDataName;
		this.spatialDataLayer = spatialDataLayer;
	}

	@Override
	public String getDisturbanceNameText() {
		return "Modify Spatial Data By Value Disturbance";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder(super.getDetailsText());
		// After the base details, appends the operation and the value, then " for pool" with the
		// name and " at layer" with the one-based layer.
		sb.append(String.format(" %1$s %2$s", modificationOperation, modificationValue));
		sb.append(String.format(" for pool %1$s at layer %2$s", spatialDataName, spatialDataLayer));
		return sb.toString();
	}

	@Override
	public void apply(ISimulatorClock clock, GlobalState gS, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		SpatialData pool = gS.getSpatialDataPool(spatialDataName);
		// The configured layer is one-based.
		int iLayer = spatialDataLayer - 1;
		// A missing pool or a layer outside [1, layer count] logs a warning and returns before any
		// cell is touched, so neither values nor cover ages change. Layer 1 maps to index 0, while
		// layer 0 gives -1 and is refused.
		if (pool == null || iLayer < 0 || iLayer >= pool.getLayerCount()) {
			VelmaSimulatorEngine.anonLogger.warning(String.format("FAIL! %1$s: no pool \"%2$s\" with layer %3$s",
					getDisturbanceNameText(), spatialDataName, spatialDataLayer));
			return;
		}
		for (int iCell : where) {
			float currentValue = pool.getValueFlt(iCell, iLayer);
			// Value and age change together, cell by cell, in one pass; a cell listed twice is
			// modified twice.
			pool.setValue(iCell, iLayer, ModifySpatialDataByValueDisturbanceModel.getModifiedValue(modificationOperation, modificationValue, currentValue));
			gS.setCoverAgeAt(iCell, ageM.getModifiedAge(gS.getCoverAgeAt(iCell)));
		}
		// Logged once, after every listed cell has been changed.
		VelmaSimulatorEngine.anonLogger.info(new StringBuilder("Applied ").append(getDetailsText()).toString());
	}
}
