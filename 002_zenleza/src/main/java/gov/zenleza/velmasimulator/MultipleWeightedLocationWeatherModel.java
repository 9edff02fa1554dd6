package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * The MultipleWeightedLocationWeatherModel class provides access to climate
 * data streams from ordinary daily weather driver files that are NOT stored in pools.
 * Each weather driver file represents a location where climate data were or are generated
 * from an actual weather station. The distance between the center point of each
 * run simulation grid cell and each weather station location affects how its climate
 * data affect its state. The inverse of this distance, raised to the configured exponent,
 * serves as the weight for each weather station when estimating the climate data for a cell.
 */
public class MultipleWeightedLocationWeatherModel
extends BaseWeatherModel
{
	/**
	 * Collection of SpatialPool metadata for all available weather pools.
	 */
	protected static List<SpatialPool> weatherPoolKeys = new ArrayList<SpatialPool>();
	/**
	 * All of these pools are created in initializeForRun under each pool's key text. The getters
	 * read them back with the same keys.
	 */
	static
	{
		weatherPoolKeys.add(SpatialPool.AIR_TEMPERATURE);
		weatherPoolKeys.add(SpatialPool.MIN_AIR_TEMPERATURE);
		weatherPoolKeys.add(SpatialPool.MAX_AIR_TEMPERATURE);
		weatherPoolKeys.add(SpatialPool.RAIN);
		weatherPoolKeys.add(SpatialPool.SNOW);
		weatherPoolKeys.add(SpatialPool.SNOW_MELT);
		weatherPoolKeys.add(SpatialPool.SNOW_DEPTH);
	}

	/**
	 * The name of the comma-separated-values (.csv) file containing coordinates and driver-file names
	 * for each weather driver that this Multiple-Location Weather Model will use.
	 * Unless the filename is a fully-specified path + name, it is assumed to reside in the directory
	 * specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters.
	 * The row format for each line of the weather locations data file must be:
	 * <pre>
	 * x-coordinate,y-coordinate,uniqueName,driverDataFileName
	 * </pre>
	 */
	@Description({"The name of the comma-separated-values (.csv) file containing coordinates and driver-file names",
				 "for each weather driver that this Multiple-Location Weather Model will use.",
				 "Unless the filename is a fully-specified path + name, it is assumed to reside in the directory",
				 "specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters.",
				 "The row format for each line of the weather locations data file must be:",
				 "<pre>",
				 "x-coordinate,y-coordinate,uniqueName,driverDataFileName",
				 "</pre>"})
	@Calibration
	protected String weatherLocationsDataFileName = "";

	/**
	 * The exponent applied to the linear distance value between a cell and a given weather station value.
	 * The default value is 2.0
	 */
    @Description({"The exponent applied to the linear distance value between a cell and a given weather station value.",
    			  "The default value is 2.0"})
	@InitializationDefault("2.0")
	@Calibration
	protected double distanceExponent = 2.0;
	
	/**
	 * Snow model snow formation temperature (degrees C): if temperature > Tsn, rain, else snow.
	 */
    @Description("Snow model snow formation temperature: if temperature > Tsn, rain, else snow.")
	@InitializationDefault("-1.0")
	@Calibration
	protected float snowFormationTemperature = -1.f;
	
	/**
	 * Snow model melt temperature (degrees C): if temperature > Tmlt, snow melts.
	 */
    @Description("Snow model melt temperature: if temperature > Tmlt, snow melts.")
	@InitializationDefault("2.0")
	@Calibration
	protected float snowMeltTemperature = 2.f;
	
	/**
	 * Snow model melt rate (mm / degree C above snow melt temperature).
	 */
    @Description("Snow model melt rate in mm of water per degree C above snow melt temperature.")
	@InitializationDefault("5.0")
	@Calibration
	protected float snowMeltRate = 5f;
	
	/**
	 * Snow model rain-on-snow effect on snow melt (unitless).
	 */
    @Description("Snow model rain-on-snow effect on snow melt (unitless).")
	@InitializationDefault("0.5")
	@Calibration
	protected float rainOnSnowEffect = 0.5f;

	/**
	 * List of WeatherLocationDriverData containing all the data for any simulation grid cell weather stations.
	 */
	protected List<WeatherLocationDriverData> weatherDrivers;
	
	/**
	 * Map of all WeatherWeighterDriverData objects, one for each cell listed by the GlobalState's sid indices.
	 * The map key is the cell index value for the respective cell.
	 */
	protected Map<Integer, WeatherWeighterDriverData> weatherWeighters;
	
	/**
	 * Manager of the spatial data pools maintained by this model.
	 */
	protected SpatialPoolManager poolManager;
	
	/**
	 * Reference to the GlobalState for this simulation run.
	 */
	protected GlobalState gS;
	
	/**
	 * Number of columns in the grid to which this weather model is attached.
	 */
	protected int gridCols = -1;
	
	/**
	 * Number of rows in the grid to which this weather model is attached.
	 */
	protected int gridRows = -1;

	/**
	 * Indicator of whether actual min-air-T values are available from this model (true) or not (false).
	 * The default setting is false.
	 */
	protected boolean hasMinAirT = false;
	
	/**
	 * Indicator of whether actual max-air-T values are available from this model (true) or not (false).
	 * The default setting is false.
	 */
	protected boolean hasMaxAirT = false;


	
	/**
	 * Constructor method for a MultipleWeightedLocationWeatherModel object.
	 */
	public MultipleWeightedLocationWeatherModel()
	{
		// These references stay null until initializeForRun, so any getter called before then
		// throws NullPointerException.
		super();
		weatherDrivers   = null;
		weatherWeighters = null;
		poolManager      = null;
		gS               = null;
	}

	/**
	 * Load all configuration properties for this MultipleWeightedLocationWeatherModel.
	 * 
	 * @param weatherProps the Properties object containing all required data for this object
	 * @return true if no errors occurred during initialization, false otherwise.
	 */
	public boolean initialize(Properties weatherProps)
	{
		boolean okInit = true;
		try {
			// Any exception while applying the properties is logged and reported as a false return
			// rather than thrown.
			Utils.initializeObjectProperties (this, Calibration.class, InitializationDefault.class, weatherProps);
		}
		catch (Exception e) {
			okInit = false;
			VelmaSimulatorEngine.anonLogger.severe("FAIL! Cannot initialize the weather model: " + e.toString() );
		}
		return okInit;
	}


	/**
	 * Initialize this WeatherModel object using the specified ISimulatorConfiguration object.
	 * 
	 * @param simConfig a ISimulatorConfiguration object that manages all configuration of the current simulation run
	 * @param subKeyText identifier for either this specific WeatherModel object 
	 *                   or a weather-model-specific sub-section of configuration data
	 * @return true if this initialization succeeded, false otherwise
	 */
	@Override
	public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText)
	{
		// The property section is found by combining the weather-model group key with subKeyText.
		String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
		Properties weatherProps = simConfig.getProperties(propsKeyText);
		return initialize(weatherProps);
	}


	/**
	 * Method to initialize this object at the beginning of a run, after all configuration has been done.
	 * This initialization completes all the initialization that requires reference to the GlobalState. 
	 * 
	 * @param simEngine a VelmaSimulatorEngine reference for access to the VELMA simulation configuration
	 * @throws Exception if a fatal error occurred
	 */
	@Override
	public void initializeForRun(VelmaSimulatorEngine simEngine)
	throws Exception
	{
		// Retrieve the global variable object.
		gS = simEngine.getGlobalState();

		// Save the grid size to reduce method call overhead
		gridCols = gS.getColCount();
		gridRows = gS.getRowCount();

		// Create the spatial data pool manager and then create all pools in it.
		poolManager = new SpatialPoolManager(gridCols, gridRows, gS.getLayerCount());
		for (SpatialPool poolInfo : weatherPoolKeys) {
			poolManager.createSpatialDataPool(poolInfo.getKeyText(), poolInfo.isLayered(), poolInfo.getColumnText(), poolInfo.getUnitsText(), poolInfo.getAvailabilityContext());
		}

		// Retrieve the weather driver file locations 
		List<WeatherLocationRecord> weatherLocations = loadWeatherLocationsData(gS);
		
		// For each location record, load then save its driver data.
		weatherDrivers = new ArrayList<WeatherLocationDriverData>(weatherLocations.size());
		boolean missingMinAirT = false;
		boolean missingMaxAirT = false;
		// Duplicates are detected by cell index, so two rows whose coordinates resolve to the same
		// cell are rejected even if their names differ.
		Set<Integer> registeredLocations = new HashSet<Integer>(weatherLocations.size());
		for (WeatherLocationRecord weatherLocation : weatherLocations)
		{
			// Validate the location: within grid, not already registered, and uniquely named.
			int iWeather = GridUtils.getCellIndex(weatherLocation.xLocation, weatherLocation.yLocation, gridCols, gridRows);
			// The file object is built before validation so that every error message can name the
			// driver file.
			File driverFile = new File(gS.getInputFullName(weatherLocation.driverFileName));
			// A result of -1 means the coordinates fall outside the gridCols by gridRows grid.
			if (iWeather == -1) {
				String exMsg = String.format("Invalid Weather Location iCell=%1$s xCell=%2$s yCell=%3$s in file=\"%4$s\"",
						                     iWeather, weatherLocation.xLocation, weatherLocation.yLocation, driverFile.getPath());
				throw new RuntimeException(exMsg);
			}
			if (registeredLocations.contains(iWeather)) {
				String exMsg = String.format("Duplicate Weather Location iCell=%1$s xCell=%2$s yCell=%3$s in file=\"%4$s\"",
						                     iWeather, weatherLocation.xLocation, weatherLocation.yLocation, driverFile.getPath());
				throw new RuntimeException(exMsg);
			}
			// weatherDrivers holds only the stations accepted so far, so this catches a name
			// repeated by an earlier row. It depends on weatherDrivers being created before the
			// loop.
			if (findModelByUniqueName(weatherLocation.uniqueName) != null) {
				String exMsg = String.format("Duplicate uniqueName=\"%1$s\" in file=\"%2$s\"",
						                     weatherLocation.uniqueName, driverFile.getPath());
				throw new RuntimeException(exMsg);
			}
			// Validate the driver data file.
			if (!driverFile.exists() || !driverFile.isFile()) {
				String exMsg = String.format("Invalid or Missing file=\"%2$s\"",
						                     weatherLocation.uniqueName, driverFile.getPath());
				throw new RuntimeException(exMsg);
			}
			
			// Load this weather station's driver data from the given file.
			WeatherLocationDriverData weatherDriver = new WeatherLocationDriverData(weatherLocation.uniqueName, weatherLocation.xLocation, weatherLocation.yLocation);
			weatherDriver.initializeForRun(gS, driverFile);
			if (!weatherDriver.hasMinAirTemperatureData()) {
				missingMinAirT = true;
			}
			if (!weatherDriver.hasMaxAirTemperatureData()) {
				missingMaxAirT = true;
			}
			
			// Save this weather driver and its location for later reference.
			registeredLocations.add(iWeather);
			weatherDrivers.add(weatherDriver);
		}

		// If min or max air temperature data is missing for any of the weather stations, then disable it throughout.
		for (WeatherLocationDriverData weatherDriver : weatherDrivers)
		{
			if (missingMinAirT) {
				weatherDriver.disableMinAirTemperatureData();
			}
			if (missingMaxAirT) {
				weatherDriver.disableMaxAirTemperatureData();
			}
		}
		hasMinAirT = !missingMinAirT;
		hasMaxAirT = !missingMaxAirT;

		// Now verify that we have at least ONE weather station.
		if (weatherDrivers.size() < 1) {
			String exMsg = "No WeatherLocationDriverData available.";
			throw new RuntimeException(exMsg);
		}

		// Set up a WeatherWeighterDriverData object for each cell listed by the sid indices.
		weatherWeighters = new HashMap<Integer, WeatherWeighterDriverData>(gS.getCellCount());
		// Weighters exist only for cells listed by the sid indices, keyed by cell index. Each one
		// holds its own distance weights, computed once here for the whole run.
		for (int iSid = 0; iSid < gS.getSidCount(); iSid++)
		{
			int iCell = gS.getSidAt(iSid);
			weatherWeighters.put(iCell, new WeatherWeighterDriverData(iCell, distanceExponent, weatherDrivers, gS));
		}
	}


	/**
	 * Method to update this object's outputs for the current simulation step.
	 * This method is used to update those output values that have interdependencies
	 * such that changing one value means that other values must also be changed
	 * using methods that require complex computation beyond simple assignment.
	 * 
	 * @param clock the current SimulatorClock for the simulation.
	 */
	@Override
	public void updateForSimulationStepStart(ISimulatorClock clock)
	{
		// Update the selected weather pools from the currently assigned weather source(s).
		SpatialData airtPool = poolManager.getSpatialDataPool(SpatialPool.AIR_TEMPERATURE.getKeyText());
		SpatialData minAirtPool = poolManager.getSpatialDataPool(SpatialPool.MIN_AIR_TEMPERATURE.getKeyText());
		SpatialData maxAirtPool = poolManager.getSpatialDataPool(SpatialPool.MAX_AIR_TEMPERATURE.getKeyText());
		SpatialData rainPool = poolManager.getSpatialDataPool(SpatialPool.RAIN.getKeyText());
		SpatialData snowPool = poolManager.getSpatialDataPool(SpatialPool.SNOW.getKeyText());
		SpatialData snowMeltPool = poolManager.getSpatialDataPool(SpatialPool.SNOW_MELT.getKeyText());
		SpatialData snowDepthPool = poolManager.getSpatialDataPool(SpatialPool.SNOW_DEPTH.getKeyText());
		// Each cell is updated independently, so the HashMap's iteration order does not affect
		// results.
		for (WeatherWeighterDriverData weatherWeighter : weatherWeighters.values())
		{
			// Ensure the current cell value is exactly as provided by the weather weighter.
			int iCell = weatherWeighter.getCellIndex();
			double airT = weatherWeighter.getAirTemperature(clock);
			// Weather values are written to layer 0 only.
			airtPool.setValue(iCell, 0, airT);
			double minAirT = weatherWeighter.getMinAirTemperature(clock);
			minAirtPool.setValue(iCell, 0, minAirT);
			double maxAirT = weatherWeighter.getMaxAirTemperature(clock);
			maxAirtPool.setValue(iCell, 0, maxAirT);
			
			// Apply the very simple snow model to weighted precipitation & temperature
			double precipitation = weatherWeighter.getRain(clock);
			double rainAmount = 0.0;
			double snowAmount = 0.0;
			// All of the day's precipitation goes to either snow or rain, never split between
			// them. The choice depends on the weighted air temperature and
			// snowFormationTemperature.
			if (isSnowing(airT, snowFormationTemperature)) {
				snowAmount = precipitation;
			}
			else {
				rainAmount = precipitation;
			}
			rainPool.setValue(iCell, 0, rainAmount);
			snowPool.setValue(iCell, 0, snowAmount);
			// Add accumulated snow to previous depth.
			double newSnowDepth = snowDepthPool.getValueDbl(iCell, 0) + snowAmount;
			double newSnowMelt = computeSnowMelt(airT, snowMeltTemperature, snowMeltRate, rainOnSnowEffect, rainAmount);
			// Melt is capped at the snow on hand, so melt never exceeds what the cell holds this
			// step.
			if (newSnowMelt > newSnowDepth) { newSnowMelt = newSnowDepth; }
			newSnowDepth -= newSnowMelt;
			snowDepthPool.setValue(iCell, 0, newSnowDepth);
			snowMeltPool.setValue(iCell, 0, newSnowMelt);
		}
	}


	/**
	 * Get the current air temperature for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current air temperature
	 */
	@Override
	public float getAirTemperature(int iCell, ISimulatorClock clock)
	{
		// The pools hold only the values written for the engine's current step. A request for any
		// other step is computed directly from the cell's weighter. Cells not listed by the sid
		// indices have no weighter and get NaN.
		if (clock.getStep() != gS.getClock().getStep()) {
			WeatherWeighterDriverData weighter = weatherWeighters.get(iCell);
			return (weighter == null ? Float.NaN : (float)weighter.getAirTemperature(clock));
		}
		else {
			return poolManager.getValueAt(SpatialPool.AIR_TEMPERATURE.getKeyText(), iCell, 0);
		}
	}


	/**
	 * Get the current daily min air temperature for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current daily min air temperature
	 */
	@Override
	public float getMinAirTemperature(int iCell, ISimulatorClock clock)
	{
		// When min-T was disabled across stations, NaN is returned for every cell and step without
		// consulting pools or weighters.
		if (!hasMinAirTemperatureData()) {
			return Float.NaN;
		}
		if (clock.getStep() != gS.getClock().getStep()) {
			WeatherWeighterDriverData weighter = weatherWeighters.get(iCell);
			return (weighter == null ? Float.NaN : (float)weighter.getMinAirTemperature(clock));
		}
		else {
			return poolManager.getValueAt(SpatialPool.MIN_AIR_TEMPERATURE.getKeyText(), iCell, 0);
		}
	}


	/**
	 * Get the current daily max air temperature for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current daily max air temperature
	 */
	@Override
	public float getMaxAirTemperature(int iCell, ISimulatorClock clock)
	{
		if (!hasMaxAirTemperatureData()) {
			return Float.NaN;
		}
		if (clock.getStep() != gS.getClock().getStep()) {
			WeatherWeighterDriverData weighter = weatherWeighters.get(iCell);
			return (weighter == null ? Float.NaN : (float)weighter.getMaxAirTemperature(clock));
		}
		else {
			return poolManager.getValueAt(SpatialPool.MAX_AIR_TEMPERATURE.getKeyText(), iCell, 0);
		}
	}

	
	/**
	 * Returns an indicator of whether minimum daily air temperature is available from this weather model.
	 * @return true if min-air-T data are available from this weather model, false otherwise
	 */
	@Override
	public boolean hasMinAirTemperatureData()
	{
		return hasMinAirT;
	}


	/**
	 * Returns an indicator of whether maximum daily air temperature is available from this weather model.
	 * @return true if max-air-T data are available from this weather model, false otherwise
	 */
	@Override
	public boolean hasMaxAirTemperatureData()
	{
		return hasMaxAirT;
	}

	
	/**
	 * Get the current rainfall for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current rainfall
	 */
	@Override
	public float getRain(int iCell, ISimulatorClock clock)
	{
		// Unlike the temperature getters, rain, snow, snow depth and snow melt are always read
		// from the pools. They therefore reflect the last step run by
		// updateForSimulationStepStart, whatever clock is passed.
		return poolManager.getValueAt(SpatialPool.RAIN.getKeyText(), iCell, 0);
	}


	/**
	 * Get the current snowfall for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current snowfall
	 */
	@Override
	public float getSnow(int iCell, ISimulatorClock clock)
	{
		return poolManager.getValueAt(SpatialPool.SNOW.getKeyText(), iCell, 0);
	}
	
	
	/**
	 * Get the current snowpack depth for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current snowpack depth
	 */
	@Override
	public float getSnowDepth(int iCell, ISimulatorClock clock)
	{
		return poolManager.getValueAt(SpatialPool.SNOW_DEPTH.getKeyText(), iCell, 0);
	}


	/**
	 * Get the current snow melt for the specified cell and current simulation step.
	 * @param iCell the index of the target cell
	 * @param clock the current SimulatorClock for the simulation.
	 * @return the cell's current snow melt
	 */
	@Override
	public float getSnowMelt(int iCell, ISimulatorClock clock)
	{
		return poolManager.getValueAt(SpatialPool.SNOW_MELT.getKeyText(), iCell, 0);
	}

	
	/**
	 * Set the snowpack depth for the specified cell for the final step of the previous simulation step.
	 * This method is intended for use only when setting the climate initial condition at end-point of 
	 * a simulation run.
	 * @param gS the GlobalState for the simulation.
	 * @param iCell the index of the target cell
	 * @param value the new value to be set for the cell's snowpack depth
	 */
	@Override
	public void setSnowDepth(GlobalState gS, int iCell, float value)
	{
		poolManager.setValueAt(SpatialPool.SNOW_DEPTH.getKeyText(), iCell, 0, value);
	}


	/**
	 * Load the weather location data records from the comma-separate-values data file specified in the current configuration.
	 * 
	 * @param gS the GlobalState object for the current VELMA run.
	 * @return a List of WeatherLocationRecords sequentially from the data file.
	 * @throws Exception if a fatal error occurred
	 */
	protected List<WeatherLocationRecord> loadWeatherLocationsData(GlobalState gS)
	throws Exception
	{
		File weatherLocationsDataFile = new File(gS.getInputFullName(weatherLocationsDataFileName));
		// The reader that wraps this stream in the loader is opened in try-with-resources, which
		// closes the stream too.
		FileInputStream infsData = new FileInputStream(weatherLocationsDataFile);
		return loadWeatherLocationsData(infsData);
	}


	/**
	 * Load the weather location data records from the specified ASCII text table
	 * containing comma-separated-values (.csv) text data.
	 * 
	 * @param insTable the InputStream to the ASCII text table containing the CSV text data to be loaded.
	 * @return a List of WeatherLocationRecord objects sequentially defining weather driver files and locations.
	 * @throws Exception if a fatal error occurred
	 */
	protected static List<WeatherLocationRecord> loadWeatherLocationsData(InputStream insTable)
	throws Exception
	{
		// Create a List to contain all the WeatherLocationRecord objects for this model.
		List<WeatherLocationRecord> weatherList = new ArrayList<WeatherLocationRecord>();

		String driverLine = null;
		int iLine = 0;
		try (
			 BufferedReader rdrDriver = new BufferedReader(new InputStreamReader(insTable));
			)
		{
			while ((driverLine = rdrDriver.readLine()) != null)
			{
				// Only the first line gets the byte-order mark removed and the header check. A
				// non-numeric line anywhere later fails to parse instead of being skipped.
				if (iLine == 0) {		
					driverLine = UtfBom.bomRemover(driverLine);
					if (!Utils.startsWithNumber(driverLine)) {
						// If we have a header record, then skip it.
						iLine++;
						continue;
					}
				}

				WeatherLocationRecord weatherRecord = new WeatherLocationRecord();
				weatherRecord.parseFromCsvText(driverLine);
				weatherList.add(weatherRecord);
				
				iLine++;
			}
		}
		catch (Exception ex)
		{
			// The failing line index is logged, then the original exception is rethrown unchanged.
			StringBuilder sb = new StringBuilder("FAIL! MultipleLocationWeatherModel.loadWeatherLocationsTable");
			sb.append(" Last iLine=" + iLine);
			sb.append(" Exception: " + ex.toString());
			VelmaSimulatorEngine.anonLogger.severe(sb.toString());
			weatherList.clear();
			throw ex;
		}

		return weatherList;
	}


	/**
	 * Utility method to find and return the weather station corresponding to the specified unique label.
	 * 
	 * @param uniqueName the unique label for the weather model to be returned.
	 * @return the identified weather model or null if it was not found
	 */
	protected WeatherLocationDriverData findModelByUniqueName(String uniqueName)
	{
		WeatherLocationDriverData foundModel = null;
		for (WeatherLocationDriverData weatherModel : weatherDrivers)
		{
			if (Objects.equals(weatherModel.getUniqueName(), uniqueName)) {
				foundModel = weatherModel;
				break;
			}
		}
		return foundModel;
	}
	
	
	/**
	 * Inner class WeatherLocationRecord defines the data record that is read from the
	 * weather location data file for this weather model.
	 * See the weatherLocationsDataFileName description for the full CSV text format for these records.
	 */
	protected static class WeatherLocationRecord
	{
		/**
		 * Column index of the weather station location
		 */
		public int xLocation;

		/**
		 * Row index of the weather station location
		 */
		public int yLocation;

		/**
		 * Unique name of this weather station
		 */
		public String uniqueName;
		
		
		/**
		 * Name of this weather station's driver data file
		 */
		public String driverFileName;

		/**
		 * Constructor method for a WeatherLocationRecord object that sets all data elements to default values.
		 */
		public WeatherLocationRecord()
		{
			this(-1, -1, "", "");
		}


		/**
		 * Constructor method for a WeatherLocationRecord object to set all data elements.
		 * @param xLocation column index of the weather station location
		 * @param yLocation row index of the weather station location
		 * @param uniqueName unique name of this weather station
		 * @param driverFileName name of this weather station's driver data file
		 */
		public WeatherLocationRecord(int xLocation, int yLocation, String uniqueName, String driverFileName)
		{
			this.xLocation = xLocation;
			this.yLocation = yLocation;
			this.uniqueName = uniqueName;
			this.driverFileName = driverFileName;
		}


		/**
		 * Parse a WeatherLocationRecord from comma separated values (.csv) format text.
		 * @param csvText the comma separated values (.csv) format text to parse for this WeatherLocationRecord
		 */
		public void parseFromCsvText(String csvText)
		{
			// Fields are split on bare commas with no quoting. A row with fewer than four fields,
			// or a non-integer coordinate, throws and aborts loading. Fields past the fourth are
			// ignored.
			String[] csvTokens = csvText.trim().split(",");
			xLocation = Integer.parseInt(csvTokens[0].trim());
			yLocation = Integer.parseInt(csvTokens[1].trim());
			uniqueName = csvTokens[2].trim();
			driverFileName = csvTokens[3].trim();
		}


		@Override
		public String toString()
		{
			return String.format("%1$s,%2$s,%3$s,%4$s", xLocation, yLocation, uniqueName, driverFileName);
		}
	}


	/**
	 * Inner class to contain all the data from a single weather station file.
	 */
	protected static class WeatherLocationDriverData
	{
		/**
		 * The unique label for this weather station.
		 */
		private String uniqueName;
		
		/**
		 * The column index of the cell in the grid where this weather station is located.
		 */
		private int xLocation;
		
		/**
		 * The row index of the cell in the grid where this weather station is located.
		 */
		private int yLocation;
		
		/**
		 * TemporalData object with driver array for air temperature.
		 */
		private TemporalData airtDriver = null;
		
		/**
		 * TemporalData object with driver array for min-air-temperature.
		 */
		private TemporalData minAirtDriver = null;
		
		/**
		 * TemporalData object with driver array for max-air-temperature.
		 */
		private TemporalData maxAirtDriver = null;
		
		/**
		 * TemporalData object with driver array for rainfall, where that is the precipitation source value that will be used.
		 */
		private TemporalData rainDriver = null;

		/**
		 * Indicator of whether actual min-air-T values are available from this model (true) or not (false).
		 * The default setting is false.
		 */
		private boolean hasMinAirT = false;
		
		/**
		 * Indicator of whether actual max-air-T values are available from this model (true) or not (false).
		 * The default setting is false.
		 */
		private boolean hasMaxAirT = false;

		/**
		 * Length of the simulation model run, expressed as total number of days.
		 */
		private int oStep = 0;

		/**
		 * Count of leading days in each driver dataset that will be ignored for this simulation model run.
		 */
		private int startDayOffSet = 0;
		
		
		/**
		 * Constructor method for WeatherLocationDriverData object.
		 * @param uniqueName the unique label for this weather station.
		 * @param xLocation the column index of the cell in the grid where this weather station is located.
		 * @param yLocation the row index of the cell in the grid where this weather station is located.
		 */
		public WeatherLocationDriverData(String uniqueName, int xLocation, int yLocation)
		{
			this.uniqueName = uniqueName;
			this.xLocation = xLocation;
			this.yLocation = yLocation;
		}


		/**
		 * Initializes the driver arrays for this weather station for the current simulation run.
		 * 
		 * @param gS the GlobalState object for the current VELMA run.
		 * @param driverDataFile the weather station's driver data file
		 * @throws Exception if a fatal error occurred
		 */
		public void initializeForRun(GlobalState gS, File driverDataFile)
		throws Exception
		{
			// Create the collection of driver arrays; the Driver objects define the value context.
	
			// Save the run's oStep and startDayOffSet values for later reference.
			this.oStep = gS.getOstep();
			this.startDayOffSet = gS.getStartDayOffset();
	
			GlobalState.Driver driverVal = GlobalState.Driver.AIR_TEMPERATURE;
			// Each series holds oStep days in a single column; rows past oStep in the file are
			// never stored.
			airtDriver = new TemporalData(oStep, 1, driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), driverVal.getValueContext(), driverVal.getAvailabilityContext(), VelmaSimulatorEngine.anonLogger);
	
			driverVal = GlobalState.Driver.MIN_AIR_TEMPERATURE;
			minAirtDriver = new TemporalData(oStep, 1, driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), driverVal.getValueContext(), driverVal.getAvailabilityContext(), VelmaSimulatorEngine.anonLogger);
	
			driverVal = GlobalState.Driver.MAX_AIR_TEMPERATURE;
			maxAirtDriver = new TemporalData(oStep, 1, driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), driverVal.getValueContext(), driverVal.getAvailabilityContext(), VelmaSimulatorEngine.anonLogger);
	
			driverVal = GlobalState.Driver.RAIN;
			rainDriver = new TemporalData(oStep, 1, driverVal.getKeyText(), driverVal.getColumnText(), driverVal.getUnitsText(), driverVal.getValueContext(), driverVal.getAvailabilityContext(), VelmaSimulatorEngine.anonLogger);
	
			// Now read the weather data.
			initializeWeatherDriversFromFile(driverDataFile.getPath());
		}

		
		/**
		 * Get the unique label for this weather station.
		 * @return the unique label for this weather station
		 */
		public String getUniqueName()
		{
			return this.uniqueName;
		}


		/**
		 * Get the column index of the cell in the grid where this weather station is located.
		 * @return the column index of the cell in the grid where this weather station is located
		 */
		public int getXlocation()
		{
			return this.xLocation;
		}


		/**
		 * Get the row index of the cell in the grid where this weather station is located.
		 * @return the row index of the cell in the grid where this weather station is located
		 */
		public int getYlocation()
		{
			return this.yLocation;
		}


		/**
		 * Get the current air temperature for this weather station for the current simulation step.
		 * @param clock the current SimulatorClock for the simulation.
		 * @return this weather station's current air temperature
		 */
		public float getAirTemperature(ISimulatorClock clock)
		{
			// The loop step indexes arrays filled from day 0 of the run, after startDayOffSet rows
			// were skipped.
			int iNow = clock.getLoopStep();
			return (airtDriver.getValueFlt(iNow, 0));
		}


		/**
		 * Get the current daily min air temperature for this weather station for the current simulation step.
		 * @param clock the current SimulatorClock for the simulation.
		 * @return this weather station's current daily min air temperature
		 */
		public float getMinAirTemperature(ISimulatorClock clock)
		{
			if (hasMinAirT) {
				int iNow = clock.getLoopStep();
				return (minAirtDriver.getValueFlt(iNow, 0));
			}
			else  {
				return Float.NaN;
			}
		}


		/**
		 * Get the current daily max air temperature for this weather station for the current simulation step.
		 * @param clock the current SimulatorClock for the simulation.
		 * @return this weather station's current daily max air temperature
		 */
		public float getMaxAirTemperature(ISimulatorClock clock)
		{
			if (hasMaxAirT) {
				int iNow = clock.getLoopStep();
				return (maxAirtDriver.getValueFlt(iNow, 0));
			}
			else {
				return Float.NaN;
			}
		}


		/**
		 * Returns an indicator of whether minimum daily air temperature is available from this weather model.
		 * @return true if min-air-T data are available from this weather model, false otherwise
		 */
		public boolean hasMinAirTemperatureData()
		{
			return hasMinAirT;
		}


		/**
		 * Returns an indicator of whether maximum daily air temperature is available from this weather model.
		 * @return true if max-air-T data are available from this weather model, false otherwise
		 */
		public boolean hasMaxAirTemperatureData()
		{
			return hasMaxAirT;
		}

		
		/**
		 * Get the rainfall for this weather station for the current simulation step.
		 * @param clock the current SimulatorClock for the simulation.
		 * @return this weather station's current rainfall
		 */
		public float getRain(ISimulatorClock clock)
		{
			int iNow = clock.getLoopStep();
			return (rainDriver.getValueFlt(iNow, 0));
		}


		/**
		 * Initializes the static driver arrays from the given weather station data file.
		 * The format of the data in the weather station driver files read by this method is:
		 * <pre>
		 * integer,integer,dailyPrecip,dailyAve-T(,dailyMin-T(,dailyMax-T(,...)))
		 * </pre>
		 * Any further columns, if included in the driver file, are ignored by this method.
		 * 
		 * @param weatherDriverFileFullName the fully-specified pathname of the weather-driver file.
		 * @throws Exception if a fatal error occurred
		 */
		protected void initializeWeatherDriversFromFile(String weatherDriverFileFullName)
		throws Exception
		{
			// The stream is closed by the try-with-resources reader in the overload it is passed
			// to.
			FileInputStream ifsDriver = new FileInputStream(weatherDriverFileFullName);
			initializeWeatherDriversFromFile(ifsDriver);
		}

		
		/**
		 * Initializes the static driver arrays from the given weather station data file.
		 * The format of the data in the weather station driver files read by this method is:
		 * <pre>
		 * integer,integer,dailyPrecip,dailyAve-T(,dailyMin-T(,dailyMax-T(,...)))
		 * </pre>
		 * Any further columns, if included in the driver file, are ignored by this method.
		 * 
		 * @param insDriver the InputStream containing the CSV weather station driver data retrieved previously.
		 * @throws Exception if a fatal error occurred
		 */
		protected void initializeWeatherDriversFromFile(InputStream insDriver)
		throws Exception
		{
			String driverLine = null;
			int iLine = 0;	// Index of the current driver data file line
			int iDay = 0;	// Array index for the current simulation step
			int startLine = startDayOffSet;	// File line index of the first day to load
			boolean missingMinAirT = false;
			boolean missingMaxAirT = false;
			try (
				 BufferedReader rdrDriver = new BufferedReader(new InputStreamReader(insDriver));
				)
			{
				// Read each line of data from the weather data.
				while ((driverLine = rdrDriver.readLine()) != null)
				{
					if (iLine == 0) {
						driverLine = UtfBom.bomRemover(driverLine);
						if (!Utils.startsWithNumber(driverLine)) {
							// If we have a header record, then skip it.
							iLine++;
							startLine++;
							continue;
						}
					}

					// The first startDayOffSet data rows and rows beyond oStep loaded days are
					// skipped. With or without a header, an offset of 3 skips three data rows.
					if (iLine >= startLine && iDay < oStep)
					{
						// Since there is still data to be loaded, parse the current data record.
						String[] driverTokens = driverLine.trim().split(",");
						// The two leading integer columns are only validated.
						Integer.parseInt(driverTokens[0].trim());
						Integer.parseInt(driverTokens[1].trim());
						float rainVal = Float.parseFloat(driverTokens[2].trim());
						float airT = Float.parseFloat(driverTokens[3].trim());
						float minAirT = Float.NaN;
						// Once one loaded row lacks a min-T column or has it empty, the flag stays
						// set. Later rows then store NaN without parsing, and the station reports
						// no min-T data at all. The max-T column follows the same rule.
						if (!missingMinAirT && driverTokens.length > 4) {
							String textMinAirT = driverTokens[4].trim();
							if (textMinAirT.isEmpty()) {
								missingMinAirT = true;
							}
							else {
								minAirT = Float.parseFloat(textMinAirT);
							}
						}
						else {
							missingMinAirT = true;
						}
						float maxAirT = Float.NaN;
						if (!missingMaxAirT && driverTokens.length > 5) {
							String textMaxAirT = driverTokens[5].trim();
							if (textMaxAirT.isEmpty()) {
								missingMaxAirT = true;
							}
							else {
								maxAirT= Float.parseFloat(textMaxAirT);
							}
						}
						else {
							missingMaxAirT = true;
						}

						airtDriver.setValue(iDay, 0, airT);
						minAirtDriver.setValue(iDay, 0, minAirT);
						maxAirtDriver.setValue(iDay, 0, maxAirT);
						rainDriver.setValue(iDay, 0, rainVal);
						iDay++;
					}

					iLine++;
				}
				
				// Record which weather values (min-air-temp and max-air-temp) are available from this station's data.
				hasMinAirT = !missingMinAirT;
				hasMaxAirT = !missingMaxAirT;
			}
			catch (Exception ex)
			{
				// Disable all temperature data from this weather station.
				hasMinAirT = false;
				hasMaxAirT = false;
				
				// Add context information for this exception's text and then rethrow it.
				StringBuilder sb = new StringBuilder("FATAL: MultipleLocationPooledWeatherModel.WeatherLocationDriverData: ");
				sb.append(" startDayOffset=" + startDayOffSet);
				sb.append(" Last iLine=" + iLine);
				sb.append(" Last iDay=" + iDay);
				sb.append(" Exception: " + ex.toString());
				VelmaSimulatorEngine.anonLogger.severe(sb.toString());
				throw ex;
				
			}

			// Record that these driver data were successfully loaded from the given file.
			StringBuilder sb = new StringBuilder("Loaded driver data for weather station");
			sb.append(" name="    + this.uniqueName);
			sb.append(" xCell="   + this.xLocation);
			sb.append(" yCell="   + this.yLocation);
			sb.append(" hasMinAirT=" + hasMinAirT);
			sb.append(" hasMaxAirT=" + hasMaxAirT);
			VelmaSimulatorEngine.anonLogger.config(sb.toString());
		}


		/**
		 * Sets this weather station as not having any min-air-temperature data.
		 */
		public void disableMinAirTemperatureData()
		{
			hasMinAirT = false;
			// Filling the series with NaN keeps the stored values in line with the cleared flag.
			minAirtDriver.setAllValues(Float.NaN);
		}


		/**
		 * Sets this weather station as not having any max-air-temperature data.
		 */
		public void disableMaxAirTemperatureData()
		{
			hasMaxAirT = false;
			maxAirtDriver.setAllValues(Float.NaN);
		}
	}


	/**
	 * Inner class WeatherWeighterDriverData uses all available WeatherLocationDriverData
	 * objects of this model to generate the weighted and combined climate data for the specified
	 * grid cell.
	 */
	protected static class WeatherWeighterDriverData
	{
		/**
		 * Sequential index of this weather weighter's grid cell.
		 */
		private int iCell = -1;
		
		/**
		 * List of weather drivers used by this object. If this is SOLE-STATION mode,
		 * then this reference is set to null.
		 */
		private List<WeatherLocationDriverData> weatherDrivers = null;
		
		/**
		 * List of the (distance ^ power) distance components for this cell.
		 */
		private List<Double> powDistances = null;
		
		/**
		 * Reference to the weather driver representing this cell, if this mode is such that
		 * this cell is a weather location (SOLE-STATION mode). In INTERPOLATED-mode, this
		 * reference is set to null;
		 */
		private WeatherLocationDriverData soleDriver = null;
		
		/**
		 * Sum of inverse power distance components for this cell.
		 */
		private double sumInversePowDistances = 0.0;
		
		
		/**
		 * Constructor method for a WeatherWeighterDriverData object. Depending upon the sample cell
		 * though, this object may have only the driver data for that single cell (SOLE-STATION mode)
		 * or it may have all the inverse distance weights for the weather drivers (INTERPOLATED mode).
		 * 
		 * @param iCell the index of this weather weighter's grid cell.
		 * @param distanceExponent the exponent of the weighting distance function
		 * @param weatherDrivers the list of weather drivers that this object will use
		 * @param gS the GlobalState for the application
		 */
		public WeatherWeighterDriverData(int iCell, double distanceExponent, List<WeatherLocationDriverData> weatherDrivers, GlobalState gS)
		{
			// The list is copied, so later changes to the model's list do not change this
			// weighter. The station objects themselves are shared. powDistances is filled in the
			// same order, so index i in both lists refers to the same station.
			this.weatherDrivers = new ArrayList<WeatherLocationDriverData>(weatherDrivers);
			this.powDistances = new ArrayList<Double>(this.weatherDrivers.size());
			int gridCols = gS.getColCount();
			int gridRows = gS.getRowCount();

			// Save the index reference for this cell.
            this.iCell = iCell;

            //Retrieve the instance grid-cell for the specified locations
            double xCell = GridUtils.getColIndex(iCell, gridCols, gridRows);
            double yCell = GridUtils.getRowIndex(iCell, gridCols, gridRows);

            //Retrieve the altitude elevations of both the instance grid-cell and the weather station
            double zCell = gS.getDemAt(iCell);


            // If this is a sole-driver instance, then save it as such and bail out.
            this.sumInversePowDistances = 0.0;
            for (int i=0; i < this.weatherDrivers.size(); i++)
            {
            	WeatherLocationDriverData weatherDriver = this.weatherDrivers.get(i);
            	double xWeather = weatherDriver.getXlocation();
            	double yWeather = weatherDriver.getYlocation();
				// Coordinates were stored as ints, so the cast back from double is exact.
				int iWeather = GridUtils.getCellIndex((int)xWeather, (int)yWeather, gridCols, gridRows);
            	// A station in this very cell is used directly instead of being weighted, and the
            	// loop stops at the first such match. The partial distance list built for earlier
            	// stations is dropped with it. In this mode weatherDrivers and powDistances stay
            	// null, so every getter must check isSoleDriverMode() before touching them.
            	if (iCell == iWeather) {
            		this.soleDriver = weatherDriver;
            		this.weatherDrivers = null;
            		this.powDistances = null;
            		return;
            	}
            	else {
            		// Append the weather weighting data for this driver.
                    double zWeather = gS.getDemAt(iWeather);
                    double distance = GridUtils.getLinearDistance(xCell, yCell, zCell, xWeather, yWeather, zWeather);
                    // Worked example with distanceExponent 2.0: stations 1 and 2 cells away give
                    // powDistances 1 and 4, weights 1/1 and 1/4, and a sum of 1.25. Values 10 and
                    // 20 then blend to (10/1 + 20/4) / 1.25 = 12, so the nearer station dominates.
                    double powDistance = Math.pow(distance, distanceExponent);
                    powDistances.add(powDistance);
                    this.sumInversePowDistances += 1.0 / powDistance;
            	}
            }
            // A null soleDriver marks interpolated mode.
            this.soleDriver = null;
		}

		
		/**
		 * Get the cell index associated with this WEATHER DRIVER DATA object.
		 * @return the cell index
		 */
		public int getCellIndex()
		{
			return this.iCell;
		}

		
		/**
		 * Returns an indicator of whether this weighter is in sole-driver mode.
		 * @return true if this weighter is using the driver at its own cell location, false otherwise
		 */
		public boolean isSoleDriverMode()
		{
			if (soleDriver != null) {
				return true;
			}
			return false;
		}


		/**
		 * Return the air temperature for this object's cell and the specified point in time,
		 * The temperature value is weighted and averaged from all the available
		 * WeatherLocationDriverData objects, using the inverse power distance between
		 * this object's cell and each respective weather station.
		 * @param clock the SimulationClock with the current simulation time
		 * @return average of all this object's air temperatures
		 */
		public double getAirTemperature(ISimulatorClock clock)
		{
			// Bail out if we have a sole driver.
			if (isSoleDriverMode()) {
				return soleDriver.getAirTemperature(clock);
			}

			double sumAirTElements = 0.0;
			for (int i=0; i< this.weatherDrivers.size(); i++)
            {	
				double rawAirT = this.weatherDrivers.get(i).getAirTemperature(clock);
				sumAirTElements += rawAirT / this.powDistances.get(i);
            }
			// Dividing by the sum of inverse power distances makes the weights add to 1. The
			// result is a weighted mean, not a weighted sum. The same pattern is used for min-T,
			// max-T and rain.
			return sumAirTElements / this.sumInversePowDistances;
		}


		/**
		 * Return the minimum daily air temperature for this object's cell and the specified point in time,
		 * The temperature value is weighted and averaged from all the available
		 * WeatherLocationDriverData objects, using the inverse power distance between
		 * this object's cell and each respective weather station.
		 * @param clock the SimulationClock with the current simulation time
		 * @return average of all this object's minimum daily air temperatures
		 */
		public double getMinAirTemperature(ISimulatorClock clock)
		{
			// Bail out if we have a sole driver.
			if (isSoleDriverMode()) {
				return soleDriver.getMinAirTemperature(clock);
			}

			double sumAirTElements = 0.0;
			for (int i=0; i< this.weatherDrivers.size(); i++)
            {
				// When min-T is disabled every station returns NaN, so this sum would also be NaN.
				// The outer model checks availability first.
				double rawAirT = this.weatherDrivers.get(i).getMinAirTemperature(clock);
				sumAirTElements += rawAirT / this.powDistances.get(i);
            }
			return sumAirTElements / this.sumInversePowDistances;
		}


		/**
		 * Return the maximum daily air temperature for this object's cell and the specified point in time,
		 * The temperature value is weighted and averaged from all the available
		 * WeatherLocationDriverData objects, using the inverse power distance between
		 * this object's cell and each respective weather station.
		 * @param clock the SimulationClock with the current simulation time
		 * @return average of all this object's maximum daily air temperatures
		 */
		public double getMaxAirTemperature(ISimulatorClock clock)
		{
			// Bail out if we have a sole driver.
			if (isSoleDriverMode()) {
				return soleDriver.getMaxAirTemperature(clock);
			}

			double sumAirTElements = 0.0;
			for (int i=0; i< this.weatherDrivers.size(); i++)
            {
				double rawAirT = this.weatherDrivers.get(i).getMaxAirTemperature(clock);
				sumAirTElements += rawAirT / this.powDistances.get(i);
            }
			return sumAirTElements / this.sumInversePowDistances;
		}


		/**
		 * Return the rain for this object's cell and the specified point in time,
		 * The rain value is weighted and averaged from all the available
		 * WeatherLocationDriverData objects, using the inverse power distance between
		 * this object's cell and each respective weather station.
		 * @param clock the SimulationClock with the current simulation time
		 * @return average of all this object's rainfall amounts
		 */
		public double getRain(ISimulatorClock clock)
		{
			// Bail out if we have a sole driver.
			if (isSoleDriverMode()) {
				return soleDriver.getRain(clock);
			}

			double sumRainElements = 0.0;
			for (int i=0; i< this.weatherDrivers.size(); i++)
            {	
				double rawRain = this.weatherDrivers.get(i).getRain(clock);
				sumRainElements += rawRain / this.powDistances.get(i);
            }
			return sumRainElements / this.sumInversePowDistances;
		}
	}


}
