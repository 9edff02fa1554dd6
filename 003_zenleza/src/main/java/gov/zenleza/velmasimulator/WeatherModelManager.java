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
		// Resolved the same way as a disturbance model class, against this package.
		return DisturbanceModelManager.getDisturbanceModelClass(modelName);
	}
}
