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
		Class<?> modelClass = null;
		try {
			// Any dot marks the name as fully qualified. Otherwise, for example,
			// "SimpleTidewaterModel" becomes "gov.zenleza.velmasimulator.SimpleTidewaterModel".
			boolean isQualified = modelName.contains(".");
			String packageName = isQualified ? "" : TidewaterModelManager.class.getPackage().getName();
			String qualifiedModelName = packageName.isEmpty() ? modelName.trim() : new StringBuilder(packageName).append(".").append(modelName.trim()).toString();
			modelClass = Class.forName(qualifiedModelName);
		} catch (Exception ex) {
			// A null name, an unknown class or a load failure all yield null.
			modelClass = null;
		}
		return modelClass;
	}
}
