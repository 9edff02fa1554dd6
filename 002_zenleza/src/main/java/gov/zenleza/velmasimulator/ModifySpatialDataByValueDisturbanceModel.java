/*
 * Schedules a disturbance that applies one arithmetic operation with a fixed value to a layer of a
 * named spatial data pool, limited to cells that pass the cover, age and cell filters. The
 * annotated setters turn property text into the value, the operation, the pool name and the layer.
 * apply checks whether the step is eligible, walks the global state's sid list to collect eligible
 * cell indices, and hands them to a ModifySpatialDataByValueDisturbance. getModifiedValue holds
 * the per-cell arithmetic for each operation.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class ModifySpatialDataByValueDisturbanceModel extends BasicDisturbanceModel {
	public static enum ModificationOp {
		ADD_VALUE_TO_CELL, SUBTRACT_VALUE_FROM_CELL, MULTIPLY_CELL_BY_VALUE, DIVIDE_CELL_BY_VALUE, SET_CELL_TO_VALUE
	};

	/**
	 * Returns currentValue unchanged when op is null. With value 2 and current 10, the operations
	 * in enum order give 12, 8, 20, 5 and 2; dividing by 0 follows float rules, giving Infinity,
	 * or NaN for 0/0.
	 */
	public static float getModifiedValue(ModificationOp op, float modificationValue, float currentValue) {
		float modifiedValue = currentValue;

		if (op == ModificationOp.ADD_VALUE_TO_CELL) {
			modifiedValue = currentValue + modificationValue;
		} else if (op == ModificationOp.SUBTRACT_VALUE_FROM_CELL) {
			modifiedValue = currentValue - modificationValue;
		} else if (op == ModificationOp.MULTIPLY_CELL_BY_VALUE) {
			modifiedValue = currentValue * modificationValue;
		} else if (op == ModificationOp.DIVIDE_CELL_BY_VALUE) {
			modifiedValue = currentValue / modificationValue;
		} else if (op == ModificationOp.SET_CELL_TO_VALUE) {
			modifiedValue = modificationValue;
		}

		return modifiedValue;
	}

	// REGION Properties
	protected float modificationValue;
	protected ModificationOp modificationOperation;
	protected String spatialDataName;
	protected int spatialDataLayer;

	/**
	 * Text that is not a number makes Float.parseFloat throw NumberFormatException.
	 */
	@Description("The value to modify each cell of the specified spatial data by.")
	@InitializationDefault("0.0")
	@Calibration
	public void setModificationValue(String propertyText) {
		this.modificationValue = Float.parseFloat(propertyText);
	}

	/**
	 * The text is upper-cased before lookup, so case does not matter; any other name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	@Description({ "The operation to apply to each cell of the specified spatial data.",
			"Valid modification operation parameter texts are:", "ADD_VALUE_TO_CELL", "SUBTRACT_VALUE_FROM_CELL",
			"MULTIPLY_CELL_BY_VALUE", "DIVIDE_CELL_BY_VALUE", "SET_CELL_TO_VALUE" })
	@InitializationDefault("ADD_VALUE_TO_CELL")
	@Calibration
	public void setModificationOperation(String propertyText) {
		this.modificationOperation = Enum.valueOf(ModificationOp.class, propertyText.toUpperCase());
	}

	@Description("The key-name of the spatial data pool whose cell values will be modified by this disturbance.")
	@InitializationDefault("")
	@Calibration
	public void setSpatialDataToModify(String propertyText) {
		this.spatialDataName = propertyText;
	}

	/**
	 * Parsed with Integer.parseInt; the layer range is not checked here.
	 */
	@Description({ "The layer (in the range [1, 4]) of the spatial data pool that this disturbance affects.",
			"(For single-layer spatial data pools, set this value as 1)" })
	@InitializationDefault("1")
	@Calibration
	public void setLayerToModify(String propertyText) {
		this.spatialDataLayer = Integer.parseInt(propertyText);
	}

	// -- END Properties

	public ModifySpatialDataByValueDisturbanceModel(File modelDirectory, Properties modelProps) {
		super(modelDirectory, modelProps);
	}

	@Override
	public String getModelNameText() {
		return "Modify Spatial Data By Value Disturbance Model";
	}

	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder(super.getShortDetailsText());
		sb.append(String.format(" ageThreshold={%1$s}", Utils.makeString(ageThresholds, " ")));
		sb.append(new StringBuilder().append(" modificationOperation=").append(modificationOperation).toString());
		sb.append(new StringBuilder().append(" modificationValue=").append(modificationValue).toString());
		sb.append(new StringBuilder().append(" spatialDataName=").append(spatialDataName).toString());
		sb.append(new StringBuilder().append(" spatialDataLayer=").append(spatialDataLayer).toString());
		sb.append(" Active on");
		sb.append(new StringBuilder().append(" Loops=[").append(Utils.makeCompactString(activeLoops)).append("]").toString());
		sb.append(new StringBuilder().append(" Years=[").append(Utils.makeCompactString(activeYears)).append("]").toString());
		sb.append(new StringBuilder().append(" Jdays=[").append(IntegerRange.makeCompactString(activeJdays)).append("]").toString());

		return sb.toString();
	}

	/**
	 * Cells are gathered only when the step itself is eligible. No disturbance is scheduled when
	 * no cell passes, so each call adds at most one entry to the list.
	 */
	@Override
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> dMgr) {
		if (isEligibleNow(isStepStart, clock)) {
			GlobalState gS = simEngine.getGlobalState();
			// The capacity is the sid count, which is the most cells that can qualify.
			List<Integer> eligibleCells = new ArrayList<Integer>(gS.getSidCount());
			for (int iSid = 0; iSid < gS.getSidCount(); iSid++) {
				// Each sid index is mapped to a cell index, and the filters and the disturbance
				// use the cell index.
				int iCell = gS.getSidAt(iSid);
				if (isEligibleCover(iCell, gS) && isEligibleAge(iCell, gS) && isEligibleFilteredCell(iCell)) {
					eligibleCells.add(iCell);
				}
			}

			if (eligibleCells.size() > 0) {
				// Cloned so the disturbance keeps this step's date.
				Calendar nowDate = (Calendar) clock.getNow().clone();
				ModifySpatialDataByValueDisturbance iDisturbance = new ModifySpatialDataByValueDisturbance(nowDate, eligibleCells, ageM,
						modificationValue, modificationOperation, spatialDataName, spatialDataLayer);
				dMgr.add(iDisturbance);
				VelmaSimulatorEngine.anonLogger.info(new StringBuilder().append("Scheduled at ").append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(iDisturbance.getDetailsText()).toString());
			}
		}
	}

}
