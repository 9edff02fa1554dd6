/*
 * Disturbance model that, at each eligible time, gathers the cells that pass its cover, age and
 * cell filters. It then schedules one disturbance that will modify a chosen layer of a named
 * spatial data pool by a fixed value. The annotated setters parse property text into the
 * operation, value, pool name and layer. apply freezes those settings, together with the current
 * date and the cell list, into a new ModifySpatialDataByValueDisturbance added to dMgr.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class ModifySpatialDataByValueDisturbanceModel
    extends BasicDisturbanceModel {

  public enum ModificationOp {
    ADD_VALUE_TO_CELL,
    SUBTRACT_VALUE_FROM_CELL,
    MULTIPLY_CELL_BY_VALUE,
    DIVIDE_CELL_BY_VALUE,
    SET_CELL_TO_VALUE
  }

  /**
   * Picks the arithmetic by op. For example, MULTIPLY_CELL_BY_VALUE with value 0.5 on a cell
   * holding 8 gives 4. A null op matches no branch and returns the cell unchanged, and dividing by
   * 0 follows float rules to Infinity or NaN.
   */
  public static float getModifiedValue(ModificationOp op, float modificationValue, float currentValue) {
      float modifiedValue = currentValue;
      if(op == ModificationOp.ADD_VALUE_TO_CELL) modifiedValue = currentValue + modificationValue;
      else if(op == ModificationOp.SUBTRACT_VALUE_FROM_CELL) modifiedValue = currentValue - modificationValue;
      else if(op == ModificationOp.MULTIPLY_CELL_BY_VALUE) modifiedValue = currentValue * modificationValue;
      else if(op == ModificationOp.DIVIDE_CELL_BY_VALUE) modifiedValue = currentValue / modificationValue;
      else if(op == ModificationOp.SET_CELL_TO_VALUE) modifiedValue = modificationValue;
      return modifiedValue;
  }

  protected float modificationValue;
  @Description("The value to modify each cell of the specified spatial data by.")
  @InitializationDefault("0.0")
  @Calibration
  public void setModificationValue(String propertyText) {
    // Non-numeric text throws NumberFormatException.
    modificationValue = Float.parseFloat(propertyText);
  }

  protected ModificationOp modificationOperation;
  @Description({
    "The operation to apply to each cell of the specified spatial data.",
    "Valid modification operation parameter texts are:",
    "ADD_VALUE_TO_CELL",
    "SUBTRACT_VALUE_FROM_CELL",
    "MULTIPLY_CELL_BY_VALUE",
    "DIVIDE_CELL_BY_VALUE",
    "SET_CELL_TO_VALUE"
  })
  @InitializationDefault("ADD_VALUE_TO_CELL")
  @Calibration
  public void setModificationOperation(String propertyText) {
    // Text is upper-cased first, so "add_value_to_cell" is accepted; any name outside the enum
    // makes Enum.valueOf throw IllegalArgumentException.
    this.modificationOperation = Enum.valueOf(ModificationOp.class, propertyText.toUpperCase());
  }

  protected String spatialDataName;
  @Description("The key-name of the spatial data pool whose cell values will be modified by this disturbance.")
  @InitializationDefault("")
  @Calibration
  public void setSpatialDataToModify(String propertyText) {
    // Stored as given, with no check here that such a pool exists.
    this.spatialDataName = propertyText;
  }

  protected int spatialDataLayer;
  @Description({"The layer (in the range [1, 4]) of the spatial data pool that this disturbance affects.",
    "(For single-layer spatial data pools, set this value as 1)"})
  @InitializationDefault("1")
  @Calibration
  public void setLayerToModify(String propertyText) {
    // The documented range [1, 4] is not enforced here.
    this.spatialDataLayer = Integer.parseInt(propertyText);
  }

  public ModifySpatialDataByValueDisturbanceModel(
      File modelDirectory, Properties modelProps) {
    super(modelDirectory, modelProps);
  }

  @Override
  public String getModelNameText() {
    return "Modify Spatial Data By Value Disturbance Model";
  }

  @Override
  public String getDetailsText() {
    StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    sb.append(String.format(" ageThreshold=%1$s", ageThreshold));
    sb.append(" modificationOperation=" + this.modificationOperation);
    sb.append(" modificationValue=" + this.modificationValue);
    sb.append(" spatialDataName=" + this.spatialDataName);
    sb.append(" spatialDataLayer=" + this.spatialDataLayer);
    sb.append(" Active on");
    sb.append(" Loops=[" + Utils.makeString(activeLoops)+"]");
    sb.append(" Years=[" + Utils.makeString(activeYears)+"]");
    sb.append(" Jdays=[" + Utils.makeString(activeJdays)+"]");
    return sb.toString();
  }

  @Override
  public void apply(boolean isStepStart, ISimulatorClock clock,
      GlobalState gS, List<IDisturbance> dMgr) {
    // Returns before scanning any cells when the step, loop, year or day is not active.
    if (!isEligibleNow(isStepStart, clock)) {
      return;
    }
    // Capacity is the sid count, the most cells that could qualify.
    List<Integer> eligibleCells = new ArrayList<Integer>(gS.getSidCount());
    // Sid indices run from 1 to getSidCount inclusive.
    for (int iSid = 1; iSid <= gS.getSidCount(); ++iSid) {
      int iCell = gS.getSidValueAt(iSid);
      // A cell is kept only if cover, age and the cell filter all accept it.
      if (isEligibleCover(iCell, gS) && isEligibleAge(iCell, gS)) {
        if (isEligibleFilteredCell(iCell)) {
          eligibleCells.add(iCell);
        }
      }
    }
    // No disturbance is queued when no cell qualifies.
    if (eligibleCells.size() > 0) {
      // Cloned so the disturbance keeps its own Calendar rather than the instance returned by the
      // clock.
      Calendar nowDate = (Calendar) clock.getNow().clone();
      ModifySpatialDataByValueDisturbance iDisturbance
          = new ModifySpatialDataByValueDisturbance(nowDate, eligibleCells,
              ageM, modificationValue, modificationOperation, spatialDataName, spatialDataLayer);
      dMgr.add(iDisturbance);
      GlobalState.anonLogger.info("Scheduled at "
          + DisturbanceModelManager.getStepPhaseText(isStepStart)
          + " " + iDisturbance.getDetailsText());
    }
  }
}
