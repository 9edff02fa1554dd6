/*
 * Provides a tidewater model that contributes nothing: every cell and layer reads as zero
 * tidewater. addDerivedDefaultTideWaterParameters registers the model under the tidewater group
 * and returns its sub-key. initialize(simConfig, subKeyText) rebuilds that key, loads its property
 * group and fills annotated members by reflection. Run setup does nothing, so the model keeps no
 * per-run state.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.util.Properties;

public class StubTidewaterModel extends BaseTidewaterModel
{
   @Override
    public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText)
    {
        // The key is composed from the tidewater group key and the sub-key, the same form used
        // when the entry was registered.
        String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText(), subKeyText);
        Properties tidewaterProps = simConfig.getProperties(propsKeyText);
        return initialize(tidewaterProps);
    }
    
    protected boolean initialize(Properties tidewaterProps)
    {
        boolean okInit = true;
        try
        {
            // Initialize most parameters for this model core through
            // reflection based on the contents of the properties object.
            Utils.initializeObjectProperties(this, Calibration.class,InitializationDefault.class, tidewaterProps);
        }
        catch (Exception e)
        {
            // Any exception from the reflective pass, such as a missing or malformed property,
            // becomes a false return instead of propagating, with its message logged.
            okInit = false;
            GlobalState.anonLogger.severe("Tidewater Model Initialization FAILED");
            GlobalState.anonLogger.severe("Please check the status of file.");
            GlobalState.anonLogger.severe("Exception was:");
            GlobalState.anonLogger.severe(e.getMessage());
        }
        return okInit;
    }
    
    @Override
    public void initializeForRun(GlobalState gS) throws Exception
    {
        // No-op
    }

    @Override
    public double getTidewaterAt(GlobalState gS, int iCell, int iLayer)
    {
        return 0d;
    }   

    public static String addDerivedDefaultTideWaterParameters(ISimulatorConfiguration simConfig)
    {
        String modelName = StubTidewaterModel.class.getSimpleName();
        String uniqueName = "Stub Tidewater Model (Does Nothing)";
        String uniqueIdText = "1";
        String tidewaterGroupKeyText = ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText();
        String tidewaterSubKeyText = modelName;
        // The sub-key is the simple class name, and the unique id is fixed at one.
        simConfig.addGroupData(ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL, tidewaterSubKeyText, uniqueName, uniqueIdText, modelName);
        simConfig.setProperty(
            simConfig.getKeyText(tidewaterGroupKeyText, tidewaterSubKeyText, "uniqueName"), uniqueName);
        simConfig.setProperty(
            simConfig.getKeyText(tidewaterGroupKeyText, tidewaterSubKeyText, "uniqueId"), uniqueIdText);
        return tidewaterSubKeyText;
    }
}
