package gov.zenleza.velmasimulator;

/**
 * Resolves the weather model class named by a weather model group's modelClass value, e.g.
 * DefaultWeatherModel, SingleLocationWeatherModel, MultipleLocationWeatherModel,
 * MultipleWeightedLocationWeatherModel or SpatialWeatherModel.
 */
public class WeatherModelManager {

	/**
	 * Resolve a weather model class by name; unqualified names are looked up in this package.
	 * @param modelName the simple or fully qualified model class name
	 * @return the weather model Class (or null if not found)
	 */
	public static Class<?> getWeatherModelClass(String modelName) {
		Class<?> modelClass = null;
		try {
			// Any dot marks the name as fully qualified. Otherwise, for example,
			// "SpatialWeatherModel" becomes "gov.zenleza.velmasimulator.SpatialWeatherModel".
			boolean isQualified = modelName.contains(".");
			String packageName = isQualified ? "" : WeatherModelManager.class.getPackage().getName();
			String qualifiedModelName = packageName.isEmpty() ? modelName.trim() : new StringBuilder(packageName).append(".").append(modelName.trim()).toString();
			modelClass = Class.forName(qualifiedModelName);
		} catch (Exception ex) {
			// A null name, an unknown class or a load failure all yield null.
			modelClass = null;
		}
		return modelClass;
	}
}
