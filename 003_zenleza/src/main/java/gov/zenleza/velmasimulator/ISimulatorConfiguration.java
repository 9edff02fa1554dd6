package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The configuration of a simulation: maps of properties, each stored under a group key and a
 * sub-key, and each property read and written by its full key
 * "/{group key text}/{sub-key}/{property key}", for example
 * "/startups/VelmaStartups.properties/inputDataLocationDirName".
 */
public interface ISimulatorConfiguration {

	/**
	 * The configuration groups. Each key text is the group's element name in an XML
	 * configuration file and the first token of its full keys; each title text names the group
	 * to a user.
	 */
	enum GroupKey {
		STARTUPS("startups", "Startups"),
		CALIBRATION("calibration", "Calibration"),
		COVER("cover", "Cover Species"),
		SOIL_PARAMETERS("soil", "Soil Parameterization"),
		CELL_WRITER("cellDataWriter", "Cell Writer"),
		SPATIAL_WRITER("spatialDataWriter", "Spatial Writer"),
		DISTURBANCE_MODEL("disturbance", "Disturbance"),
		WEATHER_MODEL("weather", "Weather Model"),
		TIDEWATER_MODEL("tidewater", "Tidewater Model"),
		CONTAMINANT("contaminant", "Contaminant"),
		SEDIMENT_MODEL("sediment", "Sediment Model"),
		SURFACE_EVAPORATION_MODEL("surfaceEvaporation", "Surface Evaporation Model"),
		MERCURY_MODEL("mercury", "Mercury Model"),
		DISPLAY("display", "Display");

		private final String keyText;
		private final String titleText;

		GroupKey(String keyText, String titleText) {
			this.keyText = keyText;
			this.titleText = titleText;
		}

		public String getKeyText() {
			return keyText;
		}

		public String getTitleText() {
			return titleText;
		}
	}

	/**
	 * Loads the configuration named by a startups properties file, not for calibration.
	 */
	default void loadConfiguration(String startupsFullName) {
		loadConfiguration(startupsFullName, false);
	}

	void loadConfiguration(String startupsFullName, boolean loadForCalibration);

	void loadConfigurationFromXml(String xmlConfigFullName);

	void writeConfigurationToXml(String xmlConfigFullName);

	void writeConfigurationToCsv(String csvConfigFullName);

	List<String> importProperties(List<String> fullKeyTexts, ISimulatorConfiguration srcConfig);

	void resetToDefaultConfiguration();

	File initializeInputDataLocation();

	String getKeyText(String rootText, String subKeyText);

	String getKeyText(String rootText, String subKeyText, String propertyKeyText);

	Properties getProperties(String keyText);

	List<String> getSubKeys(String rootKeyText);

	boolean renameSubKey(String groupKeyText, String oldSubKeyText, String newSubKeyText);

	List<String> getAllKeys();

	String getProperty(String fullKeyText);

	void setProperty(String fullKeyText, String valText);

	/**
	 * The HTML help text of a property; "" where the configuration holds none.
	 */
	default String getPropertyDescriptionHtml(String fullKeyText) {
		return "";
	}

	void applyOverrides(String[] kvPropertyOverrides);

	/**
	 * Sets each full key of the map to its value, and reports each change as one line.
	 */
	default List<String> applyOverrides(Map<String, String> kvPropertyOverrides) {
		List<String> overrideReport = new ArrayList<>();
		for (Map.Entry<String, String> kv : kvPropertyOverrides.entrySet()) {
			String oldValText = getProperty(kv.getKey());
			setProperty(kv.getKey(), kv.getValue());
			overrideReport.add(String.format("Override \"%1$s\" value changed from \"%2$s\" to \"%3$s\"",
				kv.getKey(), oldValText, kv.getValue()));
		}
		return overrideReport;
	}

	void addGroupData(GroupKey groupKey, String subKeyText, String... options);

	void copyGroupData(GroupKey groupKey, String sourceSubKeyText, String targetSubKeyText, String... options);

	void removeGroupData(GroupKey groupKey, String subKeyText);

	List<String> removeUnusedProperties();

	/**
	 * Only configurations that read whole properties files support this.
	 */
	@Deprecated
	default List<String> updatePropertyValues(String filterStemText, File sourceFile) {
		throw new UnsupportedOperationException("updatePropertyValues");
	}

	/**
	 * Transient properties are values held for the current session only: they are kept apart
	 * from the configuration's properties and never written out. A configuration without such
	 * a store holds none and refuses to set one.
	 */
	default void setTransientProperty(String keyText, String valText) {
		throw new UnsupportedOperationException("setTransientProperty");
	}

	default boolean containsTransientProperty(String keyText) {
		return false;
	}

	default String getTransientProperty(String keyText) {
		return null;
	}
}
