package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Weather model from one or more weather stations (or other data source) loaded from file.
 * Implements the capability to provide weather values at all grid cells from 
 * the nearest available weather location data source.
 */
public class MultipleLocationWeatherModel extends BaseWeatherModel {
  //<editor-fold desc="class constants">
  
  /** Default filename of the output map file that records the correspondence
   * between weather driver source locations and zones 
   * (all cells having the same driver source) on the grid.
   */
  public static final String WEATHER_DRIVER_ZONES_FILENAME = "WeatherDriverZones.asc";
  //</editor-fold>
  
  //<editor-fold desc="class fields">
  //<editor-fold defaultstate="collapsed" desc="Calibration constants">
  @Description({
    "The name of the comma-separated-values (.csv) file containing coordinates and driver-file names",
    "for each weather driver that this Multiple-Location Weather Model will use.",
    "Unless the filename is a fully-specified path + name, it is assumed to reside in the directory",
    "specified by the inputDataLocationRootName/inputDataLocationDirName pair of parameters.",
    "The row format for each line of the weather locations data file must be:",
    "<pre>",
    "x-coordinate,y-coordinate,uniqueName,driverDataFileName",
    "</pre>"
  })
  @Calibration()
  protected String weatherLocationsDataFileName = "";

  @Description({
    "Snow model snow formation temperature: if temperature > Tsn, rain, else snow."
  })
  @InitializationDefault(value = "-1.0")
  @Calibration()
  protected float snowFormationTemperature = -1.0f;
  
  @Description({
    "Snow model melt temperature: if temperature > Tmlt, snow melts."
  })
  @InitializationDefault(value = "2.0")
  @Calibration()
  protected float snowMeltTemperature = 2.0f;

  @Description({
    "Snow model melt rate in mm of water per degree C above snow melt temperature."
  })
  @InitializationDefault(value = "5.0")
  @Calibration()
  protected float snowMeltRate = 5.0f;

  @Description({
    "Snow model rain-on-snow effect on snow melt (unitless)."
  })
  @InitializationDefault(value = "0.5")
  @Calibration()
  protected float rainOnSnowEffect = 0.5f;
  //</editor-fold>

  /** Registered list of weather models to use during the simulation run. 
   * Maps the 1-D cell index of the weather location. */
  TreeMap<Integer, SingleLocationWeatherModel> registeredModels;

  /** Number of columns in the simulation grid. */
  protected int gridCols = -1;
  /** Number of rows in the simulation grid. */
  protected int gridRows = -1;
  
  /**
   * True only when every registered station has the data; otherwise the per-cell getters return
   * NaN for all cells.
   */
  protected boolean hasMinAirT = false, hasMaxAirT = false;
  /** Header for the weather driver zones output file. */
  protected String mapHeader = null;
  /* Output files */
  /** Weather driver-zones map file. */
  protected File weatherDriverZonesMapFile;

  /** Mapping from each cell on the grid to its weather model.
   * Values are the 1-D cell index of the nearest weather location, used as
   * the key into {@link #registeredModels}; -1 means no source assigned.
   */
  protected int[] iCellToWeatherSource;
  //</editor-fold>
  
  //<editor-fold desc="initialization">
  public MultipleLocationWeatherModel() {
    // Both stay null until initializeForRun, so the per-cell getters throw NullPointerException if
    // called earlier.
    this.registeredModels = null;
    iCellToWeatherSource = null;
  }
  
  public boolean initialize(Properties weatherProps) {
    // Failures are logged and reported through the return value rather than thrown.
    boolean okInit = true;
    
    try {
      Utils.initializeObjectProperties(this, Calibration.class,
          InitializationDefault.class,
          weatherProps);
    }
    catch (Exception e) {
      okInit = false;
      VelmaSimulatorEngine.anonLogger.severe("FAIL! Cannot initialize the weather model: " + e.toString()) ;
    }
    return okInit;
  }

  @Override
  public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
    // The property group is found by combining the weather-model group key with subKeyText.
    String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.WEATHER_MODEL.getKeyText(), subKeyText);
    Properties weatherProps = simConfig.getProperties(propsKeyText);
    return initialize(weatherProps);
  }
  
  @Override
  public void initializeForRun(VelmaSimulatorEngine simEngine) throws Exception {
    GlobalState gS = simEngine.getGlobalState();

    this.gridCols = gS.getColCount(); 
    this.gridRows = gS.getRowCount();
    final int gridCellCount = gridCols * gridRows;
    List<WeatherLocationRecord> weatherLocations = loadWeatherLocationsData(gS);

    // Create a mapping of all the weather models
    this.registeredModels = new TreeMap<Integer, SingleLocationWeatherModel>();
    // Map from each cell to the weather source (if any)
    this.iCellToWeatherSource = new int[gridCellCount];
    // Every entry is overwritten by the nearest-station loop below, or an exception is thrown; -1
    // never survives a successful run.
    Arrays.fill(iCellToWeatherSource, -1);
    // Generate unique IDs sequentially beginning at base and skipping used values
    int locationUniqueId = 1;
    // Advance past this model's own uniqueId so the stations get ids that do not collide with it.
    // For example, uniqueId 3 gives stations 4, 5 and 6. If the loop wraps past Integer.MAX_VALUE,
    // the value goes negative and the check below rejects it.
    while (locationUniqueId <= uniqueId && locationUniqueId > 0) {
      locationUniqueId++;
    }

    // These start true and are ANDed over every station, so min/max temperature is reported only
    // if all stations supply it.
    hasMinAirT = true;
    hasMaxAirT = true;

    for (WeatherLocationRecord weatherLocation : weatherLocations) {
      // locationUniqueId grows by one per station, so it can only drop below 1 through int
      // overflow.
      if (locationUniqueId < 1) {
        String exMsg = String.format("Cannot allocate a uniqueId for weather location.");
        throw new RuntimeException(exMsg);
      }

      int iWeather = GridUtils.getCellIndex(weatherLocation.xLocation, weatherLocation.yLocation, gridCols, gridRows);
      // Relative driver file names are resolved against the simulation's input location.
      File driverFile = new File(gS.getInputFullName(weatherLocation.driverFileName));

      if (iWeather == -1) {
        String exMsg = String.format(
                "Invalid Weather Location iCell=%1$s xCell=%2$s yCell=%3$s in file=\"%4$s\"",
                iWeather, weatherLocation.xLocation, weatherLocation.yLocation, driverFile.getPath());
        throw new RuntimeException(exMsg);
      } else if (registeredModels.containsKey(iWeather)) {
        String exMsg = String.format(
                "Duplicate Weather Location iCell=%1$s xCell=%2$s yCell=%3$s in file=\"%4$s\"",
                iWeather, weatherLocation.xLocation, weatherLocation.yLocation, driverFile.getPath());
        throw new RuntimeException(exMsg);
      } else if (findModelByUniqueName(weatherLocation.uniqueName) != null) {
        String exMsg = String.format(
                "Duplicate uniqueName=\"%1$s\" in file=\"%2$s\"",
                weatherLocation.uniqueName, driverFile.getPath());
        throw new RuntimeException(exMsg);
      } else if (!(driverFile.exists() && driverFile.isFile())) {
        String exMsg = String.format(
                "Invalid or Missing file=\"%2$s\"",
                weatherLocation.uniqueName, driverFile.getPath());
        throw new RuntimeException(exMsg);
      }

      // Create properties for this weather model, and initialize it.
      Properties weatherProps = new Properties();
      // Each station gets its own property set, and the snow parameters below are copied from this
      // model so all stations share them.
      weatherProps.setProperty("modelClass", SingleLocationWeatherModel.class.getSimpleName());
      weatherProps.setProperty("uniqueName", weatherLocation.uniqueName);
      weatherProps.setProperty("uniqueId", String.valueOf(locationUniqueId));
      locationUniqueId++;
      weatherProps.setProperty("xLocation", String.valueOf(weatherLocation.xLocation));
      weatherProps.setProperty("yLocation", String.valueOf(weatherLocation.yLocation));
      weatherProps.setProperty("weatherDriverDataFileName", driverFile.getPath());
      weatherProps.setProperty("snowFormationTemperature", String.valueOf(this.snowFormationTemperature));
      weatherProps.setProperty("snowMeltTemperature", String.valueOf(this.snowMeltTemperature));
      weatherProps.setProperty("snowMeltRate", String.valueOf(this.snowMeltRate));
      weatherProps.setProperty("rainOnSnowEffect", String.valueOf(this.rainOnSnowEffect));
      SingleLocationWeatherModel weatherModel = new SingleLocationWeatherModel();
      // initialize must run before initializeForRun so the station's properties are set before it
      // loads its driver file.
      weatherModel.initialize(weatherProps);
      weatherModel.initializeForRun(simEngine);

      // Must follow initializeForRun, which is where the station reads its driver data.
      hasMinAirT = hasMinAirT && weatherModel.hasMinAirTemperatureData();
      hasMaxAirT = hasMaxAirT && weatherModel.hasMaxAirTemperatureData();

      // Add the weather model the set of registered models for lookup as needed
      registeredModels.put(iWeather, weatherModel);
    }

    // Map each cell in the grid to a weather model (if available)
    for (int iCell = 0; iCell < gridCellCount; iCell++) {
      // Ties in distance go to the first station in TreeMap order, the lowest cell index, because
      // findNearestWeatherModelIndex uses a strict comparison.
      int iWeatherLocation = findNearestWeatherModelIndex(iCell);

      // Reached for every cell when the locations file has no data rows.
      if (iWeatherLocation == -1) {
        String failMsg = "FAIL! cannot find a weather source for iCell=" + iCell;
        throw new RuntimeException(failMsg);
      }

      iCellToWeatherSource[iCell] = iWeatherLocation;
    }

    // With output suppressed, mapHeader and weatherDriverZonesMapFile stay null and no map is
    // written.
    if (!gS.getAllOutputFileSuppression()) {
      weatherDriverZonesMapFile = new File(gS.getOutputFullName(WEATHER_DRIVER_ZONES_FILENAME)) ;
      double xll = GridUtils.getXllValue(0, gridCols, gS.getXll(), gS.isLlCenter(), gS.getCellSize());
      double yll = GridUtils.getYllValue(0, gridRows, gridRows, gS.getYll(), gS.isLlCenter(), gS.getCellSize());
      // The header always declares lower-left corner coordinates, independent of the grid's own
      // isLlCenter setting.
      boolean isLlCenter = false;
      mapHeader = SpatialFileHeader.getStateText(gridRows, gridCols, gS.cell, xll, yll, isLlCenter, (float) gS.getNoDataValue());
      writeDriverZonesMapFile();
    }
  }
  //</editor-fold>
  
  //<editor-fold desc="interface method implementations">
  @Override
  public void updateForSimulationStepStart(ISimulatorClock clock) {
    // Call the update method on each registered model so they are ready
    for (IWeatherModel weatherModel : registeredModels.values()) {
      // Each station updates once per step, not once per cell.
      weatherModel.updateForSimulationStepStart(clock);
    }
  }
  
  //<editor-fold defaultstate="collapsed" desc="temperature getters">
  /** Get the temperature at an arbitrary 1-D simulation grid cell,
   * taken from the weather model of the zone (nearest weather location)
   * that covers the cell.
   * @param iCell 1-D location on the DEM grid.
   * @param clock Current time in the simulation (to get the current value).
   * @return Air temperature at the specified grid cell and clock simulation time.
   */
  @Override
  public float getAirTemperature(int iCell, ISimulatorClock clock) {
    // Call the same method on the weather model associated with this cell
    final int iWeather = iCellToWeatherSource[iCell];
    // The station model is queried with the station's own cell index, not iCell, so every cell in
    // a zone gets exactly the station's value.
    return registeredModels.get(iWeather).getAirTemperature(iWeather, clock);
  }
  
  @Override
  public float getMinAirTemperature(int iCell, ISimulatorClock clock) {
    // NaN is returned for every cell as soon as any one station lacks minimum temperature data.
    if (!hasMinAirTemperatureData()) {
      return Float.NaN;
    } else {
      final int iWeather = iCellToWeatherSource[iCell];
      return registeredModels.get(iWeather).getMinAirTemperature(iWeather, clock);
    }
  }
  
  @Override
  public float getMaxAirTemperature(int iCell, ISimulatorClock clock) {
    if (!hasMaxAirTemperatureData()) {
      return Float.NaN;
    } else {
      final int iWeather = iCellToWeatherSource[iCell];
      return registeredModels.get(iWeather).getMaxAirTemperature(iWeather, clock);
    }
  }
  
  @Override
  public boolean hasMinAirTemperatureData() {
    return this.hasMinAirT;
  }

  @Override
  public boolean hasMaxAirTemperatureData() {
    return this.hasMaxAirT;
  }
  //</editor-fold>

  @Override
  public float getRain(int iCell, ISimulatorClock clock) {
    final int iWeather = iCellToWeatherSource[iCell];
    return registeredModels.get(iWeather).getRain(iWeather, clock);
  }

  @Override
  public float getSnow(int iCell, ISimulatorClock clock) {
    // Call the same method on the weather model associated with this cell
    final int iWeather = iCellToWeatherSource[iCell];
    return registeredModels.get(iWeather).getSnow(iWeather, clock);
  }

  @Override
  public float getSnowDepth(int iCell, ISimulatorClock clock) {
    // Call the same method on the weather model associated with this cell
    final int iWeather = iCellToWeatherSource[iCell];
    return registeredModels.get(iWeather).getSnowDepth(iWeather, clock);
  }

  @Override
  public float getSnowMelt(int iCell, ISimulatorClock clock) {
    // Call the same method on the weather model associated with this cell
    final int iWeather = iCellToWeatherSource[iCell];
    return registeredModels.get(iWeather).getSnowMelt(iWeather, clock);
  }

  @Override
  public void setSnowDepth(GlobalState gS, int iCell, float value) {
    // Snow depth is held per station, keyed by the station's cell index. A call for any other cell
    // is silently ignored.
    if (registeredModels.containsKey(iCell)) {
      registeredModels.get(iCell).setSnowDepth(gS, iCell, value);
    }
  }  //</editor-fold>

  //<editor-fold desc="implementation methods">
  /** Load {@link WeatherLocationRecord} instances from a local file, specified relative
   * to the location-data file-name and other parameters.
   * @param gS Singleton state for the current simulation.
   * @return List of weather-data records loaded from the file. May be an empty list if no records available
   * @throws Exception
   */
  protected List<WeatherLocationRecord> loadWeatherLocationsData(GlobalState gS) throws Exception {
    File weatherLocationsDataFile = new File(gS.getInputFullName(weatherLocationsDataFileName));
    // The stream opened here is closed by the overload it is passed to.
    FileInputStream infsData = new FileInputStream(weatherLocationsDataFile);
    return loadWeatherLocationsData(infsData);
  }

  /** Load {@link WeatherLocationRecord} instances from an input stream.
   * @param insTable Input stream with the table data, access to which will be closed at the
   * end of this method.
   * @return List of weather-data records loaded from the input stream. May be an empty list if no records available.
   * @throws Exception
   */
  protected static List<WeatherLocationRecord> loadWeatherLocationsData(InputStream insTable) throws Exception {
    List<WeatherLocationRecord> weatherList = new ArrayList<>();

    String driverLine = null;
    int iLine = 0;

    // Closing the reader also closes insTable, so callers must not reuse the stream.
    try (BufferedReader rdrDriver = new BufferedReader(new InputStreamReader(insTable))) {
      while ((driverLine = rdrDriver.readLine()) != null) {
        // Only the first line is checked for a byte-order mark and a header. A non-numeric line
        // later in the file reaches parseFromCsvText and throws.
        if (iLine == 0) {
          driverLine = UtfBom.bomRemover(driverLine);
          // Quick hack to detect whether the first character is a number
          // -- if not, then it must be a header line
          if (!Utils.startsWithNumber(driverLine)) {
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
    catch (Exception ex) {
      StringBuilder sb = new StringBuilder("FAIL! MultipleLocationWeatherModel.loadWeatherLocationsTable") ;
      sb.append(new StringBuilder(" Last iLine=" + iLine).toString()) ;
      sb.append(new StringBuilder(" Exception: " + ex.toString()).toString()) ;
     
      VelmaSimulatorEngine.anonLogger.severe(sb.toString()) ;
      
      // The partial list is cleared and the exception is rethrown, so callers never receive a
      // partly loaded table.
      weatherList.clear();
      throw ex;
    }

    return weatherList;
  }

  /** Get the 1-D index of the nearest weather model to the given cell, or -1
   * if no weather models are available.
   * @param iCell 1D index to a location in the simulation grid.
   * @return 1-D index of the weather model nearest to this cell, from the set
   * of weather models available, or -1 if none is available.
   */
  protected int findNearestWeatherModelIndex(int iCell) {
    // Starting at MAX_VALUE lets any finite distance win. With no registered stations the loop
    // never runs and -1 is returned.
    double minDistance = Double.MAX_VALUE;
    int minWeather = -1;
    // Get 2D column/row index of the target cell
    double xCell = GridUtils.getColIndex(iCell, gridCols, gridRows);
    double yCell = GridUtils.getRowIndex(iCell, gridCols, gridRows);

    // Compute linear distance to each weather and return the index of min value
    for (Map.Entry<Integer, SingleLocationWeatherModel> en : registeredModels.entrySet()) {
      int iLocation = en.getKey();
      SingleLocationWeatherModel wm = en.getValue();
      double xWeather = wm.getXlocation();
      double yWeather = wm.getYlocation();
      // Distance is measured in column/row index units, not map units, between cell positions.
      double distance = GridUtils.getLinearDistance(xCell, yCell, xWeather, yWeather);

      if (distance < minDistance) {
        minDistance = distance;
        minWeather = iLocation;
      }
    }

    return minWeather;
  }

  /** Find a registered model by its unique name. Case-sensitive.
   * @param uniqueName Name to look for.
   * @return Model with this name, or <code>null</code> if no such model
   * was registered.
   */
  protected SingleLocationWeatherModel findModelByUniqueName(String uniqueName) {
    // Objects.equals lets a null name match a station whose name is also null.
    SingleLocationWeatherModel foundModel = null;
    for (SingleLocationWeatherModel weatherModel : registeredModels.values()) {
      if (Objects.equals(weatherModel.getUniqueName(), uniqueName)) {
        foundModel = weatherModel;
        break;
      }
    }
    
    return foundModel;
  }

  /** Writes weather driver zone-map file with header and grid of integer
   * values representing the 1-D index of each cell's "driver" locations.
   * Uses {@link #mapHeader} and {@link #iCellToWeatherSource}. */
  protected void writeDriverZonesMapFile() {
    // Only FileNotFoundException is caught; it is logged as a warning and the run continues
    // without the map.
    try (PrintWriter wrtr = new PrintWriter(weatherDriverZonesMapFile)) {
      writeDriverZonesMapFile(wrtr);
    }
    catch (FileNotFoundException ex) {
      String failMsg = String.format("Cannot write weather driver zones map file: exception=%s"
              , ex.toString()) ;
      VelmaSimulatorEngine.anonLogger.warning(failMsg) ;
    }
  }

  /** Helper method for {@link #writeDriverZonesMapFile() } that supplies a {@link PrintWriter}.
   * Uses {@link #mapHeader} and {@link #iCellToWeatherSource}
   * @param wrtr PrintWriter to write to.
   */
  protected void writeDriverZonesMapFile(PrintWriter wrtr) {
    wrtr.print(mapHeader);
    String prefix = "";
    for (int iRow = 0; iRow < gridRows; iRow++) {
      prefix = "";
      for (int iCol = 0; iCol < gridCols; iCol++) {
        // Rows are written from row 0 upward in index order, one text line per row.
        int iCell = GridUtils.getCellIndex(iCol, iRow, gridCols, gridRows);
        int iWeather = iCellToWeatherSource[iCell];
        // Values written are station cell indices (the registeredModels keys), not station
        // uniqueIds.
        wrtr.print(prefix + iWeather);
        prefix = " ";
      }
      wrtr.println();
    }
    wrtr.flush();
  }
  //</editor-fold>
  
  //<editor-fold desc="supporting classes">
  /** Container for weather-location data that's loaded from a text file. */
  protected static class WeatherLocationRecord {
    //<editor-fold desc="class fields">
    public int xLocation;
    public int yLocation;
    public String uniqueName;
    public String driverFileName;
    //</editor-fold>
    
    //<editor-fold desc="initialization">
    public WeatherLocationRecord() {
      // The -1 coordinates mark a record that has not been parsed yet; GridUtils.getCellIndex
      // yields -1 for such positions and initializeForRun rejects them.
      this(-1, -1, "", "");
    }

    public WeatherLocationRecord(int xLocation, int yLocation, String uniqueName, String driverFileName) {
      this.xLocation = xLocation;
      this.yLocation = yLocation;
      this.uniqueName = uniqueName;
      this.driverFileName = driverFileName;
    }
    
    public void parseFromCsvText(String csvText) {
      // The format is "x,y,name,file", for example "12,7,siteA,a.csv" gives x 12, y 7. Fewer than
      // four fields throws ArrayIndexOutOfBoundsException, and extra fields are ignored. Names and
      // file names cannot contain commas.
      final String[] csvTokens = csvText.trim().split(",") ;
      // Coordinates must be integer cell column/row values; anything else throws
      // NumberFormatException.
      this.xLocation = Integer.parseInt(csvTokens[0].trim()) ;
      this.yLocation = Integer.parseInt(csvTokens[1].trim()) ;
      this.uniqueName = csvTokens[2].trim() ;
      this.driverFileName = csvTokens[3].trim() ;
    }
    //</editor-fold>

    //<editor-fold desc="overrides">
    @Override
    public String toString() {
      // The output matches the input row format, so parseFromCsvText can read it back when the
      // name has no commas.
      return String.format("%1$s,%2$s,%3$s,%4$s"
                    , xLocation, yLocation
                    , uniqueName, driverFileName);
    }
    //</editor-fold>
  }
  //</editor-fold>

}
