package gov.zenleza.velmasimulator;

import java.util.List;

/**
 * A holder of named spatial data pools. Spatial writers and disturbances look the pools they
 * need up by key text among the providers the engine registers.
 */
public interface ISpatialDataProvider {

	/**
	 * @return the pool with the given key text, or null when this provider has no such pool
	 */
	SpatialData getSpatialDataPool(String poolKeyText);

	int getNumberOfSpatialDataPools();

	List<String> getSpatialDataPoolKeyNames();

	/**
	 * @return the pools included in the daily results; may be empty, never null
	 */
	List<SpatialData> getSpatialDataResultsColumns();
}
