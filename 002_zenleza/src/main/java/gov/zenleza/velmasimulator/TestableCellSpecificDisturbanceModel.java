package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * A test harness for the
 * {@link gov.zenleza.velmasimulator.CellSpecificDisturbanceModel}.
 * It disables the cell data file name handling so the model can be instantiated without a data file.
 */
class TestableCellSpecificDisturbanceModel extends CellSpecificDisturbanceModel {

    /**
     * With no file name stored, the inherited model has no cell data to load.
     */
    @Override
    public void cellDataFileName(String propertyText) {
        // Intentionally does nothing, so no cell data file is required for instantiation.
    }

    public TestableCellSpecificDisturbanceModel(File modelDirectory, Properties modelProps) {
        super(modelDirectory, modelProps);
    }

    @Override
    public String getModelNameText() {
        return "Testable Cell Specific Disturbance Model";
    }

    /**
     * This does nothing, so this model never adds disturbances to the list.
     */
    @Override
    public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> distList) {
    }
    
}
