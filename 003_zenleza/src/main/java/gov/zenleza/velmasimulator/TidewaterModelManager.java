package gov.zenleza.velmasimulator;

/**
 * Resolves the tidewater model class named by a tidewater model group's modelClass value, e.g.
 * SimpleTidewaterModel, DefaultTidewaterModel or StubTidewaterModel.
 */
public class TidewaterModelManager {

	/**
	 * Resolve a tidewater model class by name; unqualified names are looked up in this package.
	 * @param modelName the simple or fully qualified model class name
	 * @return the tidewater model Class (or null if not found)
	 */
	public static Class<?> getTidewaterModelClass(String modelName) {
		// Resolved the same way as a disturbance model class, against this package.
		return DisturbanceModelManager.getDisturbanceModelClass(modelName);
	}
}
