/*
 * Loads spatial data writers from the simulator configuration and keeps the per-cell pools that
 * some of them read from. load reads every "spatialDataWriter" sub-key, resolves each writer class
 * by reflection, and builds it from the GlobalState, the provider list and its properties. It
 * keeps only writers that are active and that the clock says will ever run, and creates a pool in
 * the SpatialPoolManager for each kept writer that needs a data buffer. Callers then fill pools
 * through setValueAt and addToValue, and reset them with zeroAllDayBuffers. getSpatialDataPool
 * also creates a pool on first request for any key the SpatialPool enum names.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.MethodResult;
import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Uses the ISimulatorConfiguration interface to load a list of SpatialWriterBase instances, and then
 * supervises their operation.
 */
public
class SpatialDataWriterManager implements Iterable<SpatialWriterBase>, ISpatialDataProvider {

	/**
	 * Holds only the writers accepted by the last load; load clears it first and again on any
	 * exception, so a reload replaces the list rather than adding to it.
	 */
	private List<SpatialWriterBase> sdWriters = new ArrayList<SpatialWriterBase>();
	/**
	 * Pools here are keyed by SpatialPool key text, which is the enum constant name, and are sized
	 * by the constructor's dimensions.
	 */
	private SpatialPoolManager poolManager;

	/**
	 * Each constant describes one buffer: a results column title, a units label, whether it has
	 * layers, and when its data is available.
	 */
	public enum SpatialPool {
		NH4_LATERAL_IN ("NH4_Lateral_In", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		NO3_LATERAL_IN ("NO3_Lateral_In", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DON_LATERAL_IN ("DON_Lateral_In", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DOC_LATERAL_IN ("DOC_Lateral_In", "gC/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),

		NH4_LATERAL_OUT ("NH4_Lateral_Out", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		NO3_LATERAL_OUT ("NO3_Lateral_Out", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DON_LATERAL_OUT ("DON_Lateral_Out", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DOC_LATERAL_OUT ("DOC_Lateral_Out", "gC/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),

		NH4_LOSS ("NH4_Loss", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		NO3_LOSS ("NO3_Loss", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DON_LOSS ("DON_Loss", "gN/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),
		DOC_LOSS ("DOC_Loss", "gC/day/m2", true, SpatialData.AvailabilityContext.CALIBRATION),

		FERTILIZATION_HUMUS_N_ADDED ("Fertilization_HUMUS_N_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
		FERTILIZATION_NH4_ADDED ("Fertilization_NH4_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
		FERTILIZATION_NO3_ADDED ("Fertilization_NO3_Added", "gN/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),

		TIDEWATER_ADDED ("Tidwater_Added", "mm/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
		TIDEWATER_N_ADDED ("Tidwater_N_Added", "mm/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),

		GROUNDWATER_STORAGE_ADDED ("Groundwater_Storage_Added", "mm/day/m2", false, SpatialData.AvailabilityContext.CALIBRATION),
		;

		private final String columnText;
		private final String unitsText;
		private final boolean isLayered;
		private final SpatialData.AvailabilityContext avaContext;

		private SpatialPool(String columnTitle, String unitsText, boolean layered,
												SpatialData.AvailabilityContext availability) {
			this.columnText = columnTitle;
			this.unitsText = unitsText;
			this.isLayered = layered;
			this.avaContext = availability;
		}

		/**
		 * Key text is the constant name, for example "NH4_LATERAL_IN", not the column title
		 * "NH4_Lateral_In"; valueOfKeyText reverses this mapping.
		 */
		public String getKeyText() {
			return this.toString();
		}

		public String getColumnText() {
			return this.columnText;
		}

		public String getUnitsText() {
			return this.unitsText;
		}

		public boolean isLayered() {
			return this.isLayered;
		}

		public SpatialData.AvailabilityContext getAvailabilityContext() { return this.avaContext; }

		/**
		 * valueOf throws on an unknown or null name, and the catch turns both cases into a null
		 * return.
		 */
		public static SpatialPool valueOfKeyText(String keyText) {
			try {
				return SpatialPool.valueOf(keyText);
			} catch (Exception ex) {
				return null;
			}
		}
	}

	public SpatialDataWriterManager(int numberOfColumns, int numberOfRows, int numberOfLayers) {
		poolManager = new SpatialPoolManager(numberOfColumns, numberOfRows, numberOfLayers);
	}

	/**
	 * Builds two sections: each writer's details, then the data sources grouped by output
	 * location. Writers without their own results location fall under the global output directory.
	 * The TreeMap keyed by canonical path sorts locations and merges duplicates. An IOException
	 * from a canonical path silently ends the grouping, leaving only the locations gathered so
	 * far.
	 */
	public
	String getCurrentWritersText(GlobalState gS) {
		StringBuilder sb = new StringBuilder();
		sb.append("Current Spatial Data Writers:");
		if (sdWriters.size() != 0) {
			for (SpatialWriterBase aWriter : sdWriters) {
				sb.append(System.getProperty("line.separator"));
				sb.append(aWriter.getDetailsText());
			}
		} else {
			sb.append(System.getProperty("line.separator"));
			sb.append("-- No Spatial Data Writers --");
		}

		sb.append(System.getProperty("line.separator"));
		sb.append("Current Spatial Data Writer Data Sources Grouped by Output Location:");
		sb.append(System.getProperty("line.separator"));
		Map<String, List<String>> sourcesByLocation = new TreeMap<String, List<String>>();
		try {
			for (SpatialWriterBase aWriter : sdWriters) {
				File locationFile = aWriter.getResultsLocation()==null ? gS.getOutputLocationDir() :
						aWriter.getResultsLocation();
				String locationText = locationFile.getCanonicalPath();
				// A location already in the map was fully collected when it was first seen, since
				// getWritersByOutputLocation returns every writer at that location.
				if (!sourcesByLocation.containsKey(locationText)) {
					List<SpatialWriterBase> foundWriters = getWritersByOutputLocation(locationFile, gS);
					List<String> dataSources = new ArrayList<String>();
					for (SpatialWriterBase foundWriter : foundWriters) {
						dataSources.add(foundWriter.getDataSourceText());
					}
					Collections.sort(dataSources);
					sourcesByLocation.put(locationText, dataSources);
				}
			}
		} catch (IOException iox) { }

		for (String locationText : sourcesByLocation.keySet()) {
			sb.append(locationText + ": ");
			sb.append(Utils.makeString(sourcesByLocation.get(locationText), " "));
			sb.append(System.getProperty("line.separator"));
		}

		return sb.toString();
	}

	public
	int size() {
		return sdWriters.size();
	}

	@Override
	public
	Iterator<SpatialWriterBase> iterator() {
		return sdWriters.iterator();
	}

	/**
	 * Returns OK only when every configured writer was kept. Any exception clears all writers and
	 * returns a WARNING, so a load never leaves a partial set after an error.
	 */
	public
	MethodResult load(GlobalState gS, List<ISpatialDataProvider> writerGetMethodSources, ISimulatorConfiguration simConfig) {
		int totalWriters = 0;
		try {
			ISimulatorClock clock = gS.getClock();
			sdWriters.clear();
			List<String> subKeys = simConfig.getSubKeys("spatialDataWriter");
			totalWriters = subKeys.size();
			for (String subKeyText : subKeys) {
				SpatialWriterBase aWriter = null;
				String writerPropsKeyText = simConfig.getKeyText("spatialDataWriter", subKeyText);
				Properties writerProps = simConfig.getProperties(writerPropsKeyText);
				String className = writerProps.getProperty("modelClass");
				// A writer with no modelClass property defaults to SpatialDataWriter.
				if (Utils.isNullOrEmpty(className)) {
					className = SpatialDataWriter.class.getName();
				}
				Class<?> modelClass = getSpatialWriterClass(className);
				Constructor<?> modelCtor = Utils.getConstructorBySignature(modelClass, GlobalState.class,
						List.class, Properties.class);
				// A class without a (GlobalState, List, Properties) constructor leaves aWriter
				// null, which leads to the "Cannot create" warning below.
				if (modelCtor != null) {
					aWriter = (SpatialWriterBase)modelCtor.newInstance(gS, writerGetMethodSources, writerProps);
				}
				if (aWriter != null) {
					// Both tests must pass. A writer that is valid but whose loop/year/day
					// settings never fall inside the simulation is dropped with a warning, as is
					// an inactive one.
					if (aWriter.isActive() && aWriter.isActiveEver(clock)) {
						sdWriters.add(aWriter);
						if (aWriter.needsDataBuffer()) {
							// valueOf throws for a data source name that is not a SpatialPool
							// constant, and that exception reaches the outer catch, which drops
							// every writer.
							SpatialPool pool = SpatialPool.valueOf(aWriter.getDataSourceName());
							poolManager.createSpatialDataPool(pool.getKeyText(), pool.isLayered(),
									pool.getColumnText(), pool.getUnitsText(), pool.getAvailabilityContext());
						}
					} else {
						// Collects each failed condition so the warning can name both reasons when
						// both apply.
						List<String> reasons = new ArrayList<String>();
						if (!aWriter.isActive()) {
							reasons.add(String.format("Writer data source \"%1$s\" is invalid or unavailable",
									writerProps.getProperty("initializeSpatialDataSources")));
						}
						if (!aWriter.isActiveEver(clock)) {
							reasons.add("Writer {Loop,Year,Jday} parameterization will never occur during simulation.");
						}
						VelmaSimulatorEngine.anonLogger.warning(
							String.format("IGNORED Spatial Writer=\"%1$s\" reasons=[%2$s]", subKeyText, Utils.makeString(reasons, ", "))
						);
					}
				} else {
					VelmaSimulatorEngine.anonLogger.warning(
						String.format("IGNORED Spatial Writer=\"%1$s\" reasons=[Cannot create %2$s=\"%3$s\"]",
							subKeyText, "modelClass", className)
					);
				}
			}
		} catch (Exception ex) {
			sdWriters.clear();
			String failMsg = "NO Spatial Data Writers loaded: Spatial Writer Manager deactivated by exception=" + ex.toString();
			return new MethodResult(MethodResult.FailLevel.WARNING, failMsg);
		}
		// Example: 5 sub-keys with 3 kept gives WARNING "loaded 3 of 5 Spatial Data Writers: 2
		// Spatial Data Writers failed to load."; one missed uses "Writer"; zero sub-keys gives OK
		// "loaded 0 of 0".
		int loadedWriters = sdWriters.size();
		int missedWriters = totalWriters - loadedWriters;
		boolean allLoaded = (loadedWriters == totalWriters);
		MethodResult.FailLevel loadLevel =  allLoaded ? MethodResult.FailLevel.OK : MethodResult.FailLevel.WARNING;
		String loadMsg = String.format("Spatial Writer Manager loaded %1$s of %2$s Spatial Data Writers%3$s",
			loadedWriters, totalWriters, allLoaded ? "" : String.format(": %1$s Spatial Data %2$s failed to load.",
			missedWriters, missedWriters > 1 ? "Writers" : "Writer"));
		return new MethodResult(loadLevel, loadMsg);
	}

	/**
	 * Compares canonical paths, so differently spelled paths to the same directory match. A writer
	 * whose path cannot be resolved is skipped; the search goes on for the others.
	 */
	public List<SpatialWriterBase> getWritersByOutputLocation(File targetFullPath, GlobalState gS) {
		List<SpatialWriterBase> matchedWriters = new ArrayList<SpatialWriterBase>();
		for (SpatialWriterBase aWriter : sdWriters) {
			File writerResultsLocation = aWriter.getResultsLocation();
			if (writerResultsLocation == null) {
				writerResultsLocation = gS.getOutputLocationDir();
			}
			try {
				if (writerResultsLocation.getCanonicalPath().equals(targetFullPath.getCanonicalPath())) {
					matchedWriters.add(aWriter);
				}
			} catch (IOException iox) { }
		}
		return matchedWriters;
	}

	/**
	 * A name with no dot is taken to be in SpatialWriterBase's package, so "SpatialDataWriter"
	 * becomes that package plus ".SpatialDataWriter". A name with a dot is used as given, after
	 * trimming. Any failure, including a null name, yields null.
	 */
	public static
	Class<?> getSpatialWriterClass(String modelName) {
		Class<?> modelClass = null;
		try {
			boolean isQualified = modelName.contains("."); // qualified if it has any package prefix
			String packageName = isQualified ? "" : SpatialWriterBase.class.getPackage().getName();
			String qualifiedModelName = (packageName.isEmpty()) ? modelName.trim() : packageName + "." + modelName.trim();
			modelClass = Class.forName(qualifiedModelName);
		} catch (Exception ex) {
			modelClass = null;
		}
		return modelClass;
	}

	/**
	 * Lists every data source name a writer could request, with its layer count: 4 for layered
	 * sources, otherwise 1. Names come from GlobalState pools, this class's pools, and annotated
	 * public methods, in that order, so a later entry with the same name overwrites an earlier
	 * one. The TreeMap returns them sorted by name.
	 */
	public static
	Map<String, Integer> getSpatialDataSourceInfo() {
		Map<String, Integer> spatialSources = new TreeMap<String, Integer>();

		for (GlobalState.SpatialPool spatialPool : GlobalState.SpatialPool.values()) {
			int layerCount = (spatialPool.isLayered()) ? 4 : 1;
			spatialSources.put(spatialPool.getKeyText(), layerCount);
		}

		for (SpatialPool spatialPool : SpatialPool.values()) {
			int layerCount = (spatialPool.isLayered()) ? 4 : 1;
			spatialSources.put(spatialPool.getKeyText(), layerCount);
		}

		Class<?>[] classSources = new Class<?>[] {
			VelmaSimulatorEngine.class,
			GlobalState.class,
			CoverSpecies.class,
		};

		for (Class<?> sourceClass : classSources) {
			Method[] methods = sourceClass.getMethods();
			for (Method aMethod : methods) {
				// getMethods covers only public methods, including inherited ones, so non-public
				// annotated methods are never listed.
				if (aMethod.isAnnotationPresent(SpatialDataSource.class)) {
					SpatialDataSource aSpatial = aMethod.getAnnotation(SpatialDataSource.class);
					int layerCount = 1;
					try {
						// a getter taking a layer argument besides the cell is layered
						if (aMethod.getParameterTypes().length > 1) {
							layerCount = 4;
						}
					} catch (Exception ex) {
						layerCount = 1;
					}
					spatialSources.put(aSpatial.name(), layerCount);
				}
			}
		}

		return spatialSources;
	}

	/**
	 * Lists every enum key whether or not its pool has been created yet; compare
	 * getNumberOfSpatialDataPools, which counts only created pools.
	 */
	@Override
	public List<String> getSpatialDataPoolKeyNames() {
		List<String> keyNames = new ArrayList<String>();

		for (SpatialPool poolInfo : SpatialPool.values()) {
			keyNames.add(poolInfo.getKeyText());
		}
		return keyNames;
	}

	@Override
	public int getNumberOfSpatialDataPools() {
		return poolManager.getNumberOfSpatialDataPools();
	}

	/**
	 * One shared immutable empty list serves every call, so callers cannot add to it.
	 */
	private static final List<SpatialData> EMPTY_SPATIAL_DATA_LIST = Collections.emptyList();

	@Override
	public List<SpatialData> getSpatialDataResultsColumns() {
		// the SpatialWriterManager does not have user-selectable results columns
		return EMPTY_SPATIAL_DATA_LIST;
	}

	/**
	 * Resets all 18 enum pools to zero. setAllValues does nothing for a pool that has not been
	 * created, so this call creates no pools.
	 */
	public void zeroAllDayBuffers() {
		setAllValues(SpatialPool.NH4_LATERAL_IN.getKeyText(), 0.0f);
		setAllValues(SpatialPool.NO3_LATERAL_IN.getKeyText(), 0.0f);
		setAllValues(SpatialPool.DON_LATERAL_IN.getKeyText(), 0.0f);
		setAllValues(SpatialPool.DOC_LATERAL_IN.getKeyText(), 0.0f);

		setAllValues(SpatialPool.NH4_LATERAL_OUT.getKeyText(), 0.0f);
		setAllValues(SpatialPool.NO3_LATERAL_OUT.getKeyText(), 0.0f);
		setAllValues(SpatialPool.DON_LATERAL_OUT.getKeyText(), 0.0f);
		setAllValues(SpatialPool.DOC_LATERAL_OUT.getKeyText(), 0.0f);

		setAllValues(SpatialPool.NH4_LOSS.getKeyText(), 0.0f);
		setAllValues(SpatialPool.NO3_LOSS.getKeyText(), 0.0f);
		setAllValues(SpatialPool.DON_LOSS.getKeyText(), 0.0f);
		setAllValues(SpatialPool.DOC_LOSS.getKeyText(), 0.0f);

		setAllValues(SpatialPool.FERTILIZATION_HUMUS_N_ADDED.getKeyText(), 0.0f);
		setAllValues(SpatialPool.FERTILIZATION_NO3_ADDED.getKeyText(), 0.0f);
		setAllValues(SpatialPool.FERTILIZATION_NH4_ADDED.getKeyText(), 0.0f);

		setAllValues(SpatialPool.TIDEWATER_ADDED.getKeyText(), 0.0f);
		setAllValues(SpatialPool.TIDEWATER_N_ADDED.getKeyText(), 0.0f);

		setAllValues(SpatialPool.GROUNDWATER_STORAGE_ADDED.getKeyText(), 0.0f);
	}

	public void clearPerYearBuffers() {
		// nothing yet
	}

	/**
	 * Reads the pool manager directly, so an uncreated pool gives NaN rather than being created.
	 * NaN lets callers tell a missing pool from a stored zero.
	 */
	public float getValueAt(String keyText, int iCell, int iLayer) {
		float fVal = Float.NaN;
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			fVal = dataPool.getValueFlt(iCell, iLayer);
		}
		return fVal;
	}

	/**
	 * Sums the cell's layers in the pool; like getValueAt, it returns NaN when the pool has not
	 * been created.
	 */
	public float getLayeredSumAt(String keyText, int iCell) {
		float fVal = Float.NaN;
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			fVal = dataPool.getLayeredSumFlt(iCell);
		}
		return fVal;
	}

	/**
	 * Writes to a pool that has not been created are dropped without notice; call
	 * getSpatialDataPool first to make sure the pool exists.
	 */
	public void setValueAt(String keyText, int iCell, int iLayer, float value) {
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			dataPool.setValue(iCell, iLayer, value);
		}
	}

	public void setValueAt(String keyText, int iCell, int iLayer, double value) {
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			dataPool.setValue(iCell, iLayer, value);
		}
	}

	public void setAllValues(String keyText, float newValue) {
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			dataPool.setAllValues(newValue);
		}
	}

	public void addToValue(String keyText, int iCell, int iLayer, float addend) {
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			dataPool.addToValue(iCell, iLayer, addend);
		}
	}

	/**
	 * The addend is cast to float before adding, unlike the double setValueAt, which hands the
	 * double to the pool as is.
	 */
	public void addToValue(String keyText, int iCell, int iLayer, double addend) {
		addToValue(keyText, iCell, iLayer, (float)addend);
	}

	/**
	 * Creates a missing pool only when the key names a SpatialPool constant; any other unknown key
	 * returns null. Once created, the pool is returned by later lookups through any method.
	 */
	@Override
	public SpatialData getSpatialDataPool(String poolKeyText) {
		SpatialData poolData = poolManager.getSpatialDataPool(poolKeyText);
		if (poolData == null) {
			SpatialPool poolInfo = SpatialPool.valueOfKeyText(poolKeyText);
			if (poolInfo != null) {
				poolData = poolManager.createSpatialDataPool(poolInfo.getKeyText(), poolInfo.isLayered(),
					poolInfo.getColumnText(), poolInfo.getUnitsText(), poolInfo.getAvailabilityContext());
			}
		}
		return poolData;
	}
}
