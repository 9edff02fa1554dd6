/*
 * Loads the configured spatial writers and owns the per-cell accumulation pools they read from.
 * load builds one writer for each "spatialDataWriter" sub-key by reflection. For each writer that
 * needs a data buffer, it creates a pool in the SpatialPoolManager keyed by a SpatialPool constant
 * name. Simulation code then fills those pools through the key-based setters and adders, and
 * zeroAllDayBuffers resets them. A key with no created pool is ignored by the setters and reads as
 * NaN. Static helpers resolve writer class names and list every known data source with its layer
 * count.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.SpatialData.AvailabilityContext;
import gov.zenleza.velmautils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class SpatialDataWriterManager implements Iterable<SpatialWriterBase> {

	/**
	 * Writers in configuration sub-key order; cleared and rebuilt on every load call, and emptied
	 * entirely if load hits an exception.
	 */
	private List<SpatialWriterBase> sdWriters = new ArrayList<>();
	private SpatialPoolManager poolManager;

	/**
	 * getKeyText returns the enum constant name, so a writer's data source name such as "NO3_LOSS"
	 * maps back through valueOf, and the pool is registered under that same text. isLayered picks
	 * the pool manager's layer count instead of one layer.
	 */
	public enum SpatialPool {

		NH4_LATERAL_IN("NH4_Lateral_In", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		NO3_LATERAL_IN("NO3_Lateral_In", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		DON_LATERAL_IN("DON_Lateral_In", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		DOC_LATERAL_IN("DOC_Lateral_In", "gC/day/m2", true, AvailabilityContext.CALIBRATION),

		NH4_LATERAL_OUT("NH4_Lateral_Out", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		NO3_LATERAL_OUT("NO3_Lateral_Out", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		DON_LATERAL_OUT("DON_Lateral_Out", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		DOC_LATERAL_OUT("DOC_Lateral_Out", "gC/day/m2", true, AvailabilityContext.CALIBRATION),

		NH4_LOSS("NH4_Loss", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		NO3_LOSS("NO3_Loss", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		DON_LOSS("DON_Loss", "gN/day/m2", true, AvailabilityContext.CALIBRATION),
		DOC_LOSS("DOC_Loss", "gC/day/m2", true, AvailabilityContext.CALIBRATION),

		FERTILIZATION_HUMUS_N_ADDED("Fertilization_HUMUS_N_Added", "gN/day/m2", false, AvailabilityContext.CALIBRATION),
		FERTILIZATION_NH4_ADDED("Fertilization_NH4_Added", "gN/day/m2", false, AvailabilityContext.CALIBRATION),
		FERTILIZATION_NO3_ADDED("Fertilization_NO3_Added", "gN/day/m2", false, AvailabilityContext.CALIBRATION);

		private final String columnText;
		private final String unitsText;
		private final boolean isLayered;
		private final AvailabilityContext avaContext;

		private SpatialPool(String columnTitle, String unitsText, boolean isLayered, AvailabilityContext availability) {
			this.columnText = columnTitle;
			this.unitsText = unitsText;
			this.isLayered = isLayered;
			this.avaContext = availability;
		}

		public String getKeyText() {
			return this.toString();
		}

		public String getColumnText() {
			return columnText;
		}

		public String getUnitsText() {
			return unitsText;
		}

		public boolean isLayered() {
			return isLayered;
		}
		
		public AvailabilityContext getAvailabilityContext() {
			return this.avaContext;
		}

	}
	
	public SpatialDataWriterManager(int numberOfColumns, int numberOfRows, int numberOfLayers) {
		this.poolManager = new SpatialPoolManager(numberOfColumns, numberOfRows, numberOfLayers);
	}

	/**
	 * With two writers this yields the heading followed by each writer's details text on its own
	 * line. With none, the heading is followed by a single "-- No Spatial Data Writers --" line.
	 */
	public String getCurrentWritersText() {
		StringBuilder sb = new StringBuilder();

		sb.append("Current Spatial Data Writers:");

		if (sdWriters.size() != 0) {
			for (SpatialWriterBase aWriter : sdWriters) {
				sb.append(System.getProperty("line.separator")).append(aWriter.getDetailsText());
			}
		} else {
			sb.append(System.getProperty("line.separator")).append("-- No Spatial Data Writers --");
		}

		return sb.toString();
	}

	public int size() {
		return this.sdWriters.size();
	}

	@Override
	public Iterator<SpatialWriterBase> iterator() {
		return this.sdWriters.iterator();
	}

	/**
	 * Returns false if any sub-key failed to produce a writer. Successful writers from the other
	 * sub-keys stay loaded in that case. Any exception, including one from the constructor or from
	 * valueOf, discards every writer and also returns false.
	 */
	public boolean load(GlobalState gS, Object[] writerGetMethodSources, ISimulatorConfiguration simConfig) {

		boolean loadOk = true;
		String className = "";
		SpatialWriterBase aWriter = null;

		try {

			// Reloading replaces the previous writer set. Pools already created in poolManager are
			// kept.
			this.sdWriters.clear();

			List<String> subKeys = simConfig.getSubKeys("spatialDataWriter");

			for (String subKeyText : subKeys) {
				// Each sub-key must build its own writer
				aWriter = null;

				String writerPropsKeyText = simConfig
						.getKeyText("spatialDataWriter", subKeyText);
				Properties writerProps = simConfig.getProperties(writerPropsKeyText);

				// A missing or empty modelClass falls back to SpatialDataWriter. A short name like
				// "SpatialDataWriter" is package-qualified by getSpatialWriterClass.
				className = writerProps.getProperty("modelClass");

				if (Utils.isNullOrEmpty(className)) {
					className = SpatialDataWriter.class.getName();
				}

				Class<?> modelClass = SpatialDataWriterManager.getSpatialWriterClass(className);
				// The writer class must expose a constructor taking exactly (GlobalState,
				// Object[], Properties). Without one, aWriter stays null and the sub-key is logged
				// as a failure rather than thrown.
				Constructor<?> modelCtor = Utils.getConstructorBySignature(modelClass, GlobalState.class,
						Object[].class, Properties.class);

				if (modelCtor != null) {
					aWriter = (SpatialWriterBase) modelCtor.newInstance(gS, writerGetMethodSources, writerProps);
				}

				if (aWriter != null) {
					this.sdWriters.add(aWriter);
					if (aWriter.needsDataBuffer()) {
						// valueOf throws IllegalArgumentException when the data source name is not
						// a constant of this enum. That exception lands in the catch below and
						// empties the whole writer list.
						SpatialPool pool = SpatialPool.valueOf(aWriter.getDataSourceName());
						// createSpatialDataPool does nothing for a key that already exists, so two
						// writers on the same data source share one pool.
						this.poolManager.createSpatialDataPool(pool.getKeyText(), pool.isLayered(),
								pool.getColumnText(), pool.getUnitsText(), pool.getAvailabilityContext());
					}
				} else {
					GlobalState.anonLogger.warning(new StringBuilder().append("Failed to load Spatial Writer \"")
							.append(subKeyText).append("\" type=\"").append(className).append("\"").toString());
				}

				// Once false, loadOk stays false, but later sub-keys are still loaded.
				if (loadOk) {
					loadOk = (aWriter != null);
				}
			}

		} catch (Exception ex) {
			this.sdWriters.clear();
			loadOk = false;

			GlobalState.anonLogger.warning(new StringBuilder().append("Exception caught while loading Spatial Writers: ")
					.append(ex.getMessage()).toString());
			GlobalState.anonLogger.warning("Cannot load any Spatial Writers.");
			GlobalState.anonLogger.warning("No Spatial Writers loaded.");
		}

		return loadOk;
	}

	/**
	 * A name with no dot is resolved in SpatialWriterBase's package. For example,
	 * "SpatialDataWriter" becomes "gov.zenleza.velmasimulator.SpatialDataWriter". Any failure,
	 * including a null name, returns null.
	 */
	public static Class<?> getSpatialWriterClass(String modelName) {
		Class<?> modelClass = null;
		try {
			boolean isQualified = modelName.contains(".");

			String packageName = !isQualified ? SpatialWriterBase.class.getPackage().getName() : "";

			String qualifiedModelName = !packageName.isEmpty() ? new StringBuilder()
					.append(packageName).append(".").append(modelName.trim()).toString() : modelName.trim();

			modelClass = Class.forName(qualifiedModelName);

		} catch (Exception ex) {
			modelClass = null;
		}
		return modelClass;
	}

	public static Map<String, Integer> getSpatialDataSourceInfo() {

		Map<String, Integer> spatialSources = new TreeMap<>();

		for (GlobalState.SpatialPool spatialPool : GlobalState.SpatialPool.values()) {
			
			// Layered pools are reported as 4 layers and all others as 1, independent of the layer
			// count the pool manager was built with.
			int layerCount = spatialPool.isLayered() ? 4 : 1;
			spatialSources.put(spatialPool.getKeyText(), layerCount);
		}

		for (SpatialPool spatialPool : SpatialPool.values()) {
			
			int layerCount = spatialPool.isLayered() ? 4 : 1;
			spatialSources.put(spatialPool.getKeyText(), layerCount);
		}
		
		Class<?>[] classSources = new Class<?>[] { VelmaSimulatorEngine.class, GlobalState.class,
				CoverSpecies.class };
		for (Class<?> sourceClass : classSources) {
			Method[] sourceMethods = sourceClass.getMethods();
			for (Method aMethod : sourceMethods) {
				if (aMethod.isAnnotationPresent(SpatialDataSource.class)) {
					SpatialDataSource aSpatial = aMethod.getAnnotation(SpatialDataSource.class);

					int layerCount = 1;
					try {
						// An annotated getter with more than one parameter counts as layered. For
						// example, a method taking (cell, layer) reports 4, while one taking only
						// a cell reports 1.
						layerCount = aMethod.getParameterTypes().length > 1 ? 4 : 1;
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
	 * Lists every constant of this enum in declaration order, whether or not a pool was created
	 * for it. It is not the set of live pools.
	 */
	public static List<String> getSpatialDataPoolKeyNames() {
		List<String> keyNames = new ArrayList<>();

		for (SpatialPool poolInfo : SpatialPool.values()) {
			keyNames.add(poolInfo.getKeyText());
		}
		return keyNames;
	}

	public int getSpatialDataPoolCount() {
		return this.poolManager.size();
	}

	/**
	 * Resets every pool of this enum to zero. Pools no writer asked for are absent, and
	 * setAllValues skips them silently.
	 */
	public void zeroAllDayBuffers() {
		setAllValues(SpatialPool.NH4_LATERAL_IN.getKeyText(), 0f);
		setAllValues(SpatialPool.NO3_LATERAL_IN.getKeyText(), 0f);
		setAllValues(SpatialPool.DON_LATERAL_IN.getKeyText(), 0f);
		setAllValues(SpatialPool.DOC_LATERAL_IN.getKeyText(), 0f);

		setAllValues(SpatialPool.NH4_LATERAL_OUT.getKeyText(), 0f);
		setAllValues(SpatialPool.NO3_LATERAL_OUT.getKeyText(), 0f);
		setAllValues(SpatialPool.DON_LATERAL_OUT.getKeyText(), 0f);
		setAllValues(SpatialPool.DOC_LATERAL_OUT.getKeyText(), 0f);

		setAllValues(SpatialPool.NH4_LOSS.getKeyText(), 0f);
		setAllValues(SpatialPool.NO3_LOSS.getKeyText(), 0f);
		setAllValues(SpatialPool.DON_LOSS.getKeyText(), 0f);
		setAllValues(SpatialPool.DOC_LOSS.getKeyText(), 0f);

		setAllValues(SpatialPool.FERTILIZATION_HUMUS_N_ADDED.getKeyText(), 0f);
		setAllValues(SpatialPool.FERTILIZATION_NO3_ADDED.getKeyText(), 0f);
		setAllValues(SpatialPool.FERTILIZATION_NH4_ADDED.getKeyText(), 0f);

	}

	public void clearPerYearBuffers() {
	}


	// convenience methods
	public float getValueAt(String keyText, int iCell, int iLayer) {
		// NaN marks a key with no pool, so callers can tell "no buffer" apart from a real zero.
		float fVal = Float.NaN;
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			fVal = dataPool.getValueFlt(iCell, iLayer);
		}
		return fVal;
	}

	public float getLayeredSumAt(String keyText, int iCell) {
		float fVal = Float.NaN;
		SpatialData dataPool = poolManager.getSpatialDataPool(keyText);
		if (dataPool != null) {
			fVal = dataPool.getLayeredSumFlt(iCell);
		}
		return fVal;
	}

	/**
	 * Writes to a missing pool are dropped without error, which lets simulation code update every
	 * key whether or not a writer uses it.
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
	 * The addend is narrowed to float before being added, so a double addend keeps only float
	 * precision.
	 */
	public void addToValue(String keyText, int iCell, int iLayer, double addend) {
		addToValue(keyText, iCell, iLayer, (float) addend);
	}

}
