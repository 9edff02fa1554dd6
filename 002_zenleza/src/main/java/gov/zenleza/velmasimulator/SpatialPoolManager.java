package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages VELMA spatial data-sets.
 */

public class SpatialPoolManager implements ISpatialDataProvider {

  private final int numberOfColumns;
  private final int numberOfRows;
  private final int numberOfElements;
  private final int numberOfLayers;

  private Map<String, SpatialData> spatialDataPools;
  private List<SpatialData> spatialDataResults;

  public SpatialPoolManager(int numberOfColumns, int numberOfRows, int numberOfLayers) {
    this.numberOfColumns = numberOfColumns;
    this.numberOfRows = numberOfRows;
    // Cells are stored flat, so the element count is columns times rows, e.g. 10 x 7 = 70.
    this.numberOfElements = this.numberOfColumns * this.numberOfRows;
    this.numberOfLayers = numberOfLayers;

    this.spatialDataPools = new HashMap<String, SpatialData>();
    this.spatialDataResults = new ArrayList<SpatialData>();
  }

  /*
   * Create access methods for spatial data pool management functions.
   */

  /**
   * Return value float value at specified cellIndex and layerIndex for named
   * spatial data pool by keyText.
   * 
   * @param keyText
   * @param iCell
   * @param iLayer
   * @return the value as float
   */
  public float getValueAt(String keyText, int iCell, int iLayer) {
    // keyText must name an existing pool; an unknown key gives a null map entry and this call
    // throws.
    return spatialDataPools.get(keyText).getValueFlt(iCell, iLayer);
  }

  /**
   * Return total of float value at specified cellIndex with all layer values
   * added-up for named spatial data pool by keyText.
   * 
   * @param keyText
   * @param iCell
   * 
   * @return sum of layer values as float
   */
  public float getLayeredSumAt(String keyText, int iCell) {
    return spatialDataPools.get(keyText).getLayeredSumFlt(iCell);
  }

  /**
   * Set a value of the specified data pool at the specified cell index and layer
   * index.
   * 
   * @param keyText
   * @param iCell
   * @param iLayer
   * @param value
   */
  public void setValueAt(String keyText, int iCell, int iLayer, double value) {
    spatialDataPools.get(keyText).setValue(iCell, iLayer, value);
  }

  /**
   * Add a value to the current value at the specified cell index and layer index
   * of the specified data pool.
   * 
   * @param keyText
   * @param iCell
   * @param iLayer
   * @param value
   */
  public void addToValueAt(String keyText, int iCell, int iLayer, double value) {
    spatialDataPools.get(keyText).addToValue(iCell, iLayer, value);
  }

  /**
   * Create a new Spatial Pool and add it to the "managed" collection of Spatial
   * Pools.
   * 
   * @param poolKeyText
   * @param isLayered
   * @param columnText
   * @param unitsText
   * @param avaContext
   * @return the new pool, or null if a pool with poolKeyText already exists
   */
  public SpatialData createSpatialDataPool(String poolKeyText, boolean isLayered,
      String columnText, String unitsText, SpatialData.AvailabilityContext avaContext) {

    SpatialData spatialPool = null;

    // poolKeyText must be unique, so we check that.
    if (this.getSpatialDataPool(poolKeyText) == null) {

      // A non-layered pool always has exactly one layer, whatever numberOfLayers is.
      int layerCount = isLayered ? this.numberOfLayers : 1;

      spatialPool = new SpatialData(this.numberOfElements, layerCount, poolKeyText,
          columnText, unitsText, avaContext, VelmaSimulatorEngine.anonLogger);
      spatialDataPools.put(poolKeyText, spatialPool);

    }

    return spatialPool;

  }

  /**
   * Load a 2D ascii grid file data into a layer of the specified Spatial Data
   * Pool.
   * 
   * @param poolKeyText
   * @param iLayer
   * @param spatialDataFile
   */
  public void loadSpatialData(String poolKeyText, int iLayer, File spatialDataFile) {

    SpatialData spatialPool = this.getSpatialDataPool(poolKeyText);

    if (spatialPool == null) {
      String failMsg = String.format(
          "FAIL: No pool named poolKeyText=\"%1$s\" exits : cannot load data from file.",
          poolKeyText);
      throw new RuntimeException(failMsg);
    }

    // A non-layered pool has one layer, so any iLayer above 0 fails here.
    if (iLayer >= spatialPool.getLayerCount()) {
      String failMsg = String.format(
          "FAIL: Specified iLayer=%1$s does not exist in poolKeyText=\"%2$s\" : cannot load data from file.",
          iLayer, poolKeyText);
      throw new RuntimeException(failMsg);
    }

    spatialPool.loadFromGridAscii(spatialDataFile, iLayer);

  }

  /*
   * Implementation of the ISpatialDataProvider interface.
   */

  @Override
  public SpatialData getSpatialDataPool(String poolKeyText) {
    // Unknown keys return null rather than throwing; other methods rely on this to test for
    // existence.
    return (this.spatialDataPools.containsKey(poolKeyText))
        ? this.spatialDataPools.get(poolKeyText)
        : null;
  }

  @Override
  public int getNumberOfSpatialDataPools() {
    return this.spatialDataPools.size();
  }

  @Override
  public List<String> getSpatialDataPoolKeyNames() {
    // Returns a new list in HashMap order, not creation order; changing it does not affect the
    // pools.
    return new ArrayList<String>(this.spatialDataPools.keySet());
  }

  /**
   * Get the current list of registered SpatialData objects that are to be
   * included in daily results ouptut.
   * 
   * The set of columns may be an empty list, but can NEVER be null.
   * 
   * @return a list of SpatialData objects registered as results columns
   */
  @Override
  public List<SpatialData> getSpatialDataResultsColumns() {
    // Returns the live list, so later adds and clears show through to callers holding it.
    return this.spatialDataResults;
  }

  /**
   * Clear the list of spatial data columns that are used to provide daily results
   * data.
   * 
   * The list will be empty of any columns upon return.
   */
  public void clearSpatialDataResultsColumns() {
    this.spatialDataResults.clear();
  }

  /**
   * Add a SpatialData column to the list that are used to provide daily results
   * data.
   * 
   * @throws IllegalArgumentException if no pool exists for poolKeyText
   */
  public void addSpatialDataResultsColumn(String poolKeyText) {

    // No duplicate check: adding the same key twice registers the pool twice.
    if (this.spatialDataPools.containsKey(poolKeyText))
      this.spatialDataResults.add(this.spatialDataPools.get(poolKeyText));
    else {
      String failMsg = String.format(
          "FAIL! No SpatialData for poolKeyText=%s : cannot set as a results column source.",
          poolKeyText);
      throw new IllegalArgumentException(failMsg);
    }

  }

}
