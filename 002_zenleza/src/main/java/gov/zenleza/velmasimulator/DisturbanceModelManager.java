package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Holds the disturbance models read from the simulator configuration and collects the disturbances
 * they schedule at each step phase. Iteration follows the order in which the models were loaded.
 */
public class DisturbanceModelManager implements Iterable<IDisturbanceModel> {
    /**
	 * Name of the disturbance model class
	 */
	@Description("The disturbance model's actual Java class name.")
	@Calibration
	private String modelClass;
			
	private List<IDisturbanceModel> models;

    /**
     * Instantiate a DisturbanceModelManager.
     */
    public DisturbanceModelManager() {
    	this.models = new ArrayList<IDisturbanceModel> ();
	}

    /**
     * Return a descriptive String for Step Phase.
     * @param isStepStart true iff step phase is start, false iff step phase is end
     * @return generated String = "Step START" or "Step END"
     */
	public static String getStepPhaseText(boolean isStepStart) {
		return isStepStart ? "Step START" : "Step END"; 
	}
	
	/**
	 * Return multiline String with details describing the current disturbance models.
	 * @return generated String 
	 */
	public String getCurrentModelsText() {
		StringBuilder sb = new StringBuilder();
		sb.append("Current Disturbance Models:");

		if (models.size() != 0) {
		
			for (IDisturbanceModel dModel : models) {
				sb.append(System.getProperty("line.separator"));
				sb.append(dModel.getDetailsText());
			}

		} else {
			sb.append(System.getProperty("line.separator"));
			sb.append("-- No Disturbance Models --");
		}
		
		return sb.toString();
	}

	/**
	 * Get a list of the short details of the current disturbance models.
	 * @return List of String, one String for each model
	 */
	public List<String> getCurrentModelsShortTextList() {
		List<String> textList = new ArrayList<String>();
		for (IDisturbanceModel dModel : models) {
			textList.add(dModel.getShortDetailsText());
		}
		return textList;
	}
	
	/**
	 * Answer the number of disturbance models held by the DisturbanceModelManager
	 * @return number of models
	 */
	public int size() {
		return this.models.size();
	}

	@Override
	public Iterator<IDisturbanceModel> iterator() {
		// Iterates the live model list, so the order matches the order of the configuration
		// sub-keys at load time.
		return this.models.iterator();
	}

	/**
	 * Get the collection of Disturbances that satisfy all the dictates of the Disturbance Models that would apply to the current simulation.
	 * Note: an empty List is returned if no Disturbances apply to the current simulation.
	 * @param isStepStart
	 * @param clock
	 * @param simEngine
	 * @return the list of applicable Disturbances
	 */
	public List<IDisturbance> getApplicableDisturbances(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine) {
	    // Every model appends to this one shared list, so the disturbances come out grouped by
	    // model in load order. If no model applies, the list is returned empty rather than null.
	    List<IDisturbance> distList = new ArrayList<IDisturbance>();
	    for (IDisturbanceModel dModel : this) {
	        dModel.apply(isStepStart, clock, simEngine, distList);
	    }
    	return distList;
	}
	
	/**
	 * Replaces the current models with those named under the "disturbance" configuration key. A
	 * model that fails to load is logged and skipped while the others still load. Any other
	 * exception leaves the manager with no models.
	 */
	public boolean load(String modelPropertiesFullDirName, ISimulatorConfiguration simConfig, List<ISpatialDataProvider> poolProviders) {
		VelmaSimulatorEngine.anonLogger.config(new StringBuilder("Disturbance Models Load Start: ").append(Utils.getMemorySnapshotText()).toString());
		boolean loadOk = false;
		try {
			// Cleared first so that a reload never keeps models from an earlier load.
			models.clear();
	        
			//verify that the disturbances parent directory exists.
			File dirFile = new File(modelPropertiesFullDirName);
			if (dirFile.exists() && dirFile.isDirectory()) {
				List<String> subKeys = simConfig.getSubKeys("disturbance");
				
				for (String subKeyText : subKeys) {
					loadModel(dirFile, subKeyText, simConfig, poolProviders);
				}
				loadOk = true;
		        
			} else {
				loadOk = false;
				String failMsg = new StringBuilder("NO Disturbances loaded: cannot find specified ancillary data location dir=\"").append(dirFile.getPath()).append("\"").toString();
				VelmaSimulatorEngine.anonLogger.warning(failMsg);
			}
		} catch (Exception ex) {
			// Cleared again so that an exception part-way through leaves no partial set of models.
			models.clear();
			loadOk = false;

			String failMsg = new StringBuilder("NO Disturbances loaded: Disturbance Manager deactivated by exception=").append(ex.toString()).toString();
			VelmaSimulatorEngine.anonLogger.warning(failMsg);
		}
		VelmaSimulatorEngine.anonLogger.config(new StringBuilder("Disturbance Models Load Stop:  ").append(Utils.getMemorySnapshotText()).toString());
		return loadOk;
	}
	
	/**
	 * A model is added only when construction succeeds. The spatial data providers are handed to
	 * it before it joins the list.
	 */
	protected boolean loadModel(File dirFile, String subKeyText, ISimulatorConfiguration simConfig, List<ISpatialDataProvider> poolProviders) {
		boolean loadOk = false;
		
		String modelName = "";
		IDisturbanceModel dModel = null;
		try {
			String modelPropsKeyText = simConfig.getKeyText("disturbance", subKeyText);
			Properties modelProps = simConfig.getProperties(modelPropsKeyText);
			
			//get model class name and instantiate model object
			modelName = modelProps.getProperty("modelClass");
			Class<?> modelClass = DisturbanceModelManager.getDisturbanceModelClass(modelName);
			Constructor<?> modelCtor = Utils.getConstructorBySignature(modelClass, File.class, Properties.class);
			
			// If the (File, Properties) constructor is absent, the (Properties) constructor is
			// tried. If that is also absent, getConstructor throws, and the model is logged and
			// ignored below.
			if (modelCtor == null) { // old-style ctor with only Properties parm, so try it.
				modelCtor = modelClass.getConstructor(Properties.class);
				dModel = (IDisturbanceModel)modelCtor.newInstance(modelProps);
			} else {
				dModel = (IDisturbanceModel)modelCtor.newInstance(dirFile, modelProps);
			}
			
			loadOk = (dModel != null);
			
		} catch (Exception ex) {
			loadOk = false;
			// Cleared so that the finally block cannot add a model whose construction failed.
			dModel = null;
			
			//setup and log error message for failed load.
			StringBuilder sbFailMsg = new StringBuilder("IGNORED disturbance");
			sbFailMsg.append(new StringBuilder(" model=").append(modelName).toString());
			sbFailMsg.append(new StringBuilder(" name=").append(subKeyText).toString());
			sbFailMsg.append(" reasons=[");
			
			Throwable cause = ex;
			sbFailMsg.append(cause.toString());

			//display the causing exceptions.
			while (cause.getCause() != null) {
				cause = cause.getCause();
				sbFailMsg.append(new StringBuilder(",").append(cause.toString()).toString());
			}
			sbFailMsg.append("]");
			VelmaSimulatorEngine.anonLogger.warning(sbFailMsg.toString());
			
		} finally {
			// Runs on success and failure alike. The null check is what keeps failed models out of
			// the list.
			if (dModel != null) {
				setSpatialDataProvider(dModel, poolProviders);
				models.add(dModel);
			}
		}

		return loadOk;
	}
	
	/**
	 * Specify that legacy default Loop settings should be applied to the appropriate CellSpecificDisturbanceModels and HistoricalLsrDisturbanceModels.
	 * @param simEngine
	 */
	public void addressLegacyIssues(VelmaSimulatorEngine simEngine) {
		for (IDisturbanceModel aModel : models) {
			if (aModel instanceof HistoricalLsrDisturbanceModel) {
				HistoricalLsrDisturbanceModel lsrDistModel = (HistoricalLsrDisturbanceModel)aModel;
				lsrDistModel.setLegacyDefaultActiveLoops(simEngine.getGlobalState()); // properly set legacy default for activeLoops if properties were of the legacy JS type
			}
			// This is a separate check rather than an else-if, so a model of both types receives
			// both calls.
			if (aModel instanceof CellSpecificDisturbanceModel) { // deal with legacy type HistoricalCellDisturbanceModel as well
				CellSpecificDisturbanceModel cellDistModel = (CellSpecificDisturbanceModel)aModel;
				cellDistModel.setLegacyDefaultActiveLoops(simEngine.getGlobalState()); // properly set legacy default for activeLoops if properties were of the legacy JS type
			}
		}
	}
	
	/**
	 * Pass the spatial data providers to the model, if it has a setSpatialDataProvider(List) method.
	 * @param dModel the Disturbance Model to receive the spatial data provider
	 * @param poolProviders the list of ISpatialDataProviders
	 */
	private static void setSpatialDataProvider(IDisturbanceModel dModel, List<ISpatialDataProvider> poolProviders) {
		String methodName = "setSpatialDataProvider";
		Method method;
		
		try {
			// getMethod finds only public methods, including inherited ones. Models without the
			// method are skipped silently.
			method = dModel.getClass().getMethod(methodName, List.class);
		} catch (NoSuchMethodException | SecurityException e) {
			method = null;
		}
		
		if (method != null) {
			try {
				method.invoke(dModel, poolProviders);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// A failed invocation is logged rather than thrown, so the model is still added by
				// loadModel.
				VelmaSimulatorEngine.anonLogger.warning(new StringBuilder("Cannot invoke method=").
						append(method.getName()).
						append(" for disturbance model=").
						append(dModel.getDetailsText()).toString());
			}
		}
	}
	
	/**
	 * Resolve a disturbance model class by name; unqualified names are looked up in this package.
	 * @param modelName the simple or fully qualified model class name
	 * @return the disturbance model Class (or null if not found)
	 */
	public static Class<?> getDisturbanceModelClass(String modelName) {
		Class<?> modelClass = null;
		try {
			// Any dot marks the name as fully qualified. Otherwise, for example,
			// "FertilizeLsrDisturbanceModel" becomes
			// "gov.zenleza.velmasimulator.FertilizeLsrDisturbanceModel".
			boolean isQualified = modelName.contains(".");
			String packageName = isQualified ? "" : IDisturbanceModel.class.getPackage().getName();
			String qualifiedModelName = packageName.isEmpty() ? modelName.trim() : new StringBuilder(packageName).append(".").append(modelName.trim()).toString();
			modelClass = Class.forName(qualifiedModelName);
		} catch (Exception ex) {
			// A null name, an unknown class or a load failure all yield null rather than an
			// exception.
			modelClass = null;
		}
		
		return modelClass;
	}
}
