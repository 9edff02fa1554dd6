/*
 * Writes one spatial quantity per simulation day as an ESRI ASCII grid file.
 * initializeSpatialDataSources turns a "name" or "name,layer" property into a reflected getter and
 * the object it belongs to. writeSpatialData then calls that getter for each grid cell and prints
 * a header followed by space-separated rows. A getter that cannot be resolved leaves
 * dataSourceGetMethod null, so isActive is false and file names use "NULL". The static helpers
 * build and parse file names of the form Spatial_<name>_<layer>_<loop>_<year>_<jday>.asc.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.SpatialDataSource;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

public class SpatialDataWriter extends SpatialWriterBase {

	/**
	 * POOL getters take the pool name and a cell index (and a layer); ACCESSOR getters are
	 * annotated methods that take only a cell index (and a layer).
	 */
	private enum DataSourceCategory {
		POOL,
		ACCESSOR
	}

	public static String OUTPUT_FILE_EXTENSION = ".asc";
	public static String OUTPUT_FILE_PREFIX_ELEMENT = "Spatial";
	public static String OUTPUT_FILE_ELEMENT_SEPARATOR = "_";
	public static String LAYER_TEXT_ALL_PREFIX = "ALL";
	public static String LAYER_TEXT_LAYERED_PREFIX = "L#";
	public static int NOT_LAYERED_LAYER_INDEX = -1;

	/**
	 * Set only by initializeSpatialDataSources; null means no source was found, and
	 * writeSpatialData relies on it being non-null whenever isActive is true.
	 */
	private Method dataSourceGetMethod;
	private Object dataSourceObject;
	private DataSourceCategory dataSourceSignature;
	private String dataSourceName;
	/**
	 * Zero-based layer index, or NOT_LAYERED_LAYER_INDEX (-1) when the property named no layer.
	 */
	private int dataSourceLayer;

	@Override
	@Description({"The name (and sometimes, the comma-separated layer number) of the spatial data source.",
		"The name must be the exact (case-sensitive) name of a defined spatial data source.",
		"When the name references a layered spatial data source, append a comma and the layer number to the name.",
		"Layer numbers are 1-based, on the range [1, numberOfLayers]."})
	@Calibration
	public void initializeSpatialDataSources(String propertyText) {

		// Cleared first so that calling this again with a name that cannot be found leaves the
		// writer inactive instead of keeping the old source.
		dataSourceGetMethod = null;
		dataSourceObject = null;

		// Key texts of the manager's pools, which are checked only after the GlobalState pools
		// fail to match.
		List<String> sdWriterMgrSpatialPoolKeyText = Arrays.stream(SpatialDataWriterManager.SpatialPool.values()).map(SpatialDataWriterManager.SpatialPool::getKeyText).collect(Collectors.toList());
		
		try {

			dataSourceLayer = NOT_LAYERED_LAYER_INDEX;
			
			// For example "Soil_Water,3" splits into the name "Soil_Water" and layer text "3",
			// which is stored as index 2. A non-numeric or out-of-range layer throws, and that
			// exception is not caught here.
			String propertyTokens[] = propertyText.trim().split(",");
			if (propertyTokens.length > 1) {
				dataSourceLayer = Integer.parseInt(propertyTokens[1].trim());
				dataSourceLayer--;
				if ((dataSourceLayer < 0) || (dataSourceLayer >= gS.getLayerCount())) {
					String msg = new StringBuilder("Invalid spatial data layer=")
							.append(dataSourceLayer).append(" (valid range [1,")
							.append(gS.getLayerCount()).append("]).").toString();
					throw new IllegalArgumentException(msg);
				}
			}
			
			dataSourceName = propertyTokens[0].trim();
			
			// Names are tried in a fixed order: GlobalState pools, then manager pools, then
			// annotated methods. The first match wins.
			if (writerSpatialPoolKeyText.contains(dataSourceName)) {

				GlobalState.SpatialPool dataSourcePoolType = GlobalState.SpatialPool.valueOf(dataSourceName);
				dataSourceObject = gS;
				// A layered pool with no layer given is written as its sum over layers; otherwise
				// getValueAt reads one layer, using layer 0 for a pool without layers.
				if (dataSourcePoolType.isLayered() && (dataSourceLayer < 0)) {
					dataSourceGetMethod = gS.getClass().getMethod("getLayeredSumAt", new Class[]{String.class, int.class});
				}
				else {
					dataSourceGetMethod = gS.getClass().getMethod("getValueAt", new Class[]{String.class, int.class, int.class});
				}
				dataSourceSignature = DataSourceCategory.POOL;

			}
			else if (sdWriterMgrSpatialPoolKeyText.contains(dataSourceName)) {

				SpatialDataWriterManager sdWriterMgr = null;
				// Uses the first SpatialDataWriterManager in the source list.
				for (Object writerSource : writerGetMethodSources) {
					if (writerSource instanceof SpatialDataWriterManager) {
						sdWriterMgr = (SpatialDataWriterManager) writerSource;
						break;
					}
				}

				SpatialDataWriterManager.SpatialPool dataSourcePoolType = SpatialDataWriterManager.SpatialPool.valueOf(dataSourceName);
				dataSourceObject = sdWriterMgr;
				if (dataSourcePoolType.isLayered() && (dataSourceLayer < 0)) {
					dataSourceGetMethod = sdWriterMgr.getClass().getMethod("getLayeredSumAt", new Class[]{String.class, int.class});
				}
				else {
					dataSourceGetMethod = sdWriterMgr.getClass().getMethod("getValueAt", new Class[]{String.class, int.class, int.class});
				}
				dataSourceSignature = DataSourceCategory.POOL;

			}
			else {

				// Searches declared methods, including private ones, for a @SpatialDataSource
				// whose name matches exactly. The getter is then looked up again with getMethod by
				// name and parameter shape, so it must be public.
				for (Object writerSource : writerGetMethodSources) {
					Method[] methods = writerSource.getClass().getDeclaredMethods();
					for (Method aMethod : methods) {
						aMethod.setAccessible(true);
						if (aMethod.isAnnotationPresent(SpatialDataSource.class)) {
							SpatialDataSource sdsAnnotation = aMethod.getAnnotation(SpatialDataSource.class);
							if (sdsAnnotation.name().equals(dataSourceName)) {
								dataSourceObject = writerSource;
								// With no layer the accessor must take (int cell); with a layer it
								// must take (int cell, int layer).
								if (dataSourceLayer < 0) {
									dataSourceGetMethod = writerSource.getClass().getMethod(aMethod.getName(), new Class[]{int.class});									
								}
								else {
									dataSourceGetMethod = writerSource.getClass().getMethod(aMethod.getName(), new Class[]{int.class, int.class});
								}
								dataSourceSignature = DataSourceCategory.ACCESSOR;
								break;
							}
						}
					}
					// Stops at the first source object that supplied a matching method.
					if (dataSourceGetMethod != null) {
						break;
					}
				}

			}

		} catch (SecurityException e) {
			// A reflection failure leaves both fields null, so the writer reports itself as
			// inactive rather than failing during the run.
			dataSourceGetMethod = null;
			dataSourceObject = null;
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			dataSourceGetMethod = null;
			dataSourceObject = null;
			e.printStackTrace();
		}

	}

	public SpatialDataWriter(GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props) {
		super(gS, writerSources, props);
		// Records this writer's class name for the base class.
		modelClass = SpatialDataWriter.class.getName();
	}

	@Override
	public String getDataSourceText() {

		// Gives "NULL" when no getter was resolved, so the text still has the usual name_layer
		// shape.
		String name = (dataSourceGetMethod == null || dataSourceName.isEmpty()) ? "NULL" :
			dataSourceName;
		return buildDataSourceText(name, dataSourceLayer);
		
	}

	private String getDataSourceFileName(int loop, int year, int jday) {

		String name = (dataSourceGetMethod == null || dataSourceName.isEmpty()) ? "NULL" :
			dataSourceName;
		return buildDataFileName(name, dataSourceLayer, loop, year, jday);

	}

	public static String buildDataSourceText(String nameText, int sourceLayer) {
		
		// Layer index 1 gives "L#2" and index -1 gives "ALL", so "Foo" becomes "Foo_L#2" or
		// "Foo_ALL".
		String layerText = (sourceLayer < 0) ? LAYER_TEXT_ALL_PREFIX : (LAYER_TEXT_LAYERED_PREFIX + String.valueOf(sourceLayer+1));

		return new StringBuilder().append(nameText).append(OUTPUT_FILE_ELEMENT_SEPARATOR).
				append(layerText).toString();
		
	}

	/**
	 * For example "Foo", layer 1, loop 1, year 2005, day 120 gives
	 * "Spatial_Foo_L#2_1_2005_120.asc".
	 */
	public static String buildDataFileName(String dataSourceName, int dataSourceLayer, int loop,
			int year, int jday) {

		String dataName = buildDataSourceText(dataSourceName, dataSourceLayer);

		StringBuilder sb = new StringBuilder(OUTPUT_FILE_PREFIX_ELEMENT);
		sb.append(OUTPUT_FILE_ELEMENT_SEPARATOR + dataName);
		sb.append(OUTPUT_FILE_ELEMENT_SEPARATOR + loop);
		sb.append(OUTPUT_FILE_ELEMENT_SEPARATOR + year);
		sb.append(OUTPUT_FILE_ELEMENT_SEPARATOR + jday);
		sb.append(OUTPUT_FILE_EXTENSION);
		return sb.toString();

	}

	/**
	 * Reverses buildDataFileName and returns {name, layer, loop, year, jday}, or null when the
	 * prefix or extension is missing or the tokens run short.
	 */
	public static String[] getDataFileNameElements(String dataFileName) {

		final int iName = 0;
		final int iLayer = 1;
		final int iLoop = 2;
		final int iYear = 3;
		final int iJday = 4;

		String[] elements = new String[5];

		try {

			if (!(dataFileName.startsWith(OUTPUT_FILE_PREFIX_ELEMENT) &&
					dataFileName.endsWith(OUTPUT_FILE_EXTENSION))) {
				elements = null;
			}
			else {
	
				// Tokens are read from the end because the source name may itself contain "_".
				// "Spatial_Soil_Water_L#2_1_2005_120.asc" yields jday 120, year 2005, loop 1,
				// layer "L#2", and name "Soil_Water".
				String trimmedName = dataFileName.trim().replace(OUTPUT_FILE_EXTENSION, "");
				String[] nameTokens = trimmedName.split(OUTPUT_FILE_ELEMENT_SEPARATOR);
	
				int iPos = nameTokens.length - 1;
				elements[iJday] = nameTokens[iPos];
				iPos--;
				elements[iYear] = nameTokens[iPos];
				iPos--;
				elements[iLoop] = nameTokens[iPos];
				iPos--;
				elements[iLayer] = nameTokens[iPos];
	
				StringBuilder sbDataSourceName = new StringBuilder();
				// Starts at token 1 to skip the "Spatial" prefix and rejoins the name tokens with
				// "_".
				for (int namePos = 1; namePos < iPos; namePos++) {
					if (namePos != 1) {
						sbDataSourceName.append(OUTPUT_FILE_ELEMENT_SEPARATOR);
					}
					sbDataSourceName.append(nameTokens[namePos]);
				}
	
				elements[iName] = sbDataSourceName.toString();
	
			}
			
		} catch (Exception ex) {
			elements = null;
		}

		return elements;

	}

	/**
	 * Maps layer text from a file name to a zero-based index: "ALL" gives 0, "L#3" gives 2, and
	 * empty or unrecognised text gives -1.
	 */
	public static int getSpatialDataLayerIndex(String dataLayerText) {
		
		int iLayer = -1;
		if (!Utils.isNullOrEmpty(dataLayerText)) {
			if (dataLayerText.equals(LAYER_TEXT_ALL_PREFIX)) {
				// Use the first layer as a proxy for all layers
				iLayer = 0;
			}
			else if (dataLayerText.startsWith(LAYER_TEXT_LAYERED_PREFIX)) {
				String numberText = dataLayerText.replace(LAYER_TEXT_LAYERED_PREFIX, "").trim();
				// Text that does not parse falls back to -1, so zero and negative layer numbers
				// both end up as -1.
				iLayer = Utils.tryParse(numberText, -1);
				iLayer = iLayer > 4 ? -1 : iLayer - 1;
				if (iLayer < 0) { iLayer = -1; }
			}
			else {
				iLayer = -1;
			}
		}
		
		return iLayer;
		
	}

	@Override
	public String getFileExt() { return "asc"; }

	@Override
	public boolean isActive() { return dataSourceGetMethod != null; }

	@Override
	public String getDataSourceName() { return dataSourceName; }

	@Override
	public boolean needsDataBuffer() {

		// Only sources from the manager need a buffer; GlobalState pools and accessors are read
		// directly.
		if (dataSourceObject != null && dataSourceObject instanceof SpatialDataWriterManager) { return true; }
		return false;
	}
	
	@Override
	public void writeSpatialData(ISimulatorClock clock) {

		PrintWriter wtr = null;
		String fileName = "";
		
		try {

			// The clock's loop is zero-based, so it is shifted to make the loop number in file
			// names start at 1.
			final int iLoop = clock.getLoop() + 1;
			final int iYear = clock.getYear();
			final int jDay = clock.getDayOfYear();

			// Files are written only on days the base class schedules; on other days nothing is
			// opened.
			if (isActiveNow(clock)) {

				fileName = getDataSourceFileName(iLoop, iYear, jDay);
				GlobalState.anonLogger.info(String.format("%1$s Writing Spatial Data File \"%2$s\"", clock.getDateString(), fileName));
				// Writes into resultsLocation when it is set, otherwise into the output path that
				// GlobalState builds.
				wtr = new PrintWriter(resultsLocation == null ? gS.getOutputFullName(fileName) : new File(resultsLocation, fileName).getPath());

				int iStartCol = 0;
				int iStartRow = 0;
				int cellCols = gS.getDemCols();
				int cellRows = gS.getDemRows();
				float cellSize = gS.getCellSize();
				double xOrigin = gS.getCellOffsetX();
				double yOrigin = gS.getCellOffsetY();
				float noData = getNoDataValue();
				boolean isLlCenter = false;

				// Trimming limits the grid to the watershed's bounding box and moves the
				// lower-left origin to match. Rows count from the top, so with 100 DEM rows and
				// yfidMax 79 the y origin rises by 20 cells.
				if (trimOutputToWatershedBoundary) {
					iStartCol = gS.xfidMin;
					cellCols = gS.fidWidth;
					xOrigin += gS.xfidMin * cellSize;
					iStartRow = gS.yfidMin;
					cellRows = gS.fidHeight;
					yOrigin += (gS.getDemRows() - 1 -gS.yfidMax) * cellSize;
				}

				String headerText = SpatialFileHeader.getStateText(cellRows, cellCols, cellSize,
						xOrigin, yOrigin, isLlCenter, noData);
				wtr.print(headerText);
				wtr.flush();

				for (int iRow = iStartRow; iRow < cellRows + iStartRow; iRow++) {
					for (int iCol = iStartCol; iCol < cellCols + iStartCol; iCol++) {

						// Cells that are skipped keep the no-data value from the header.
						Float curValue = noData;

						// The index uses the full DEM width even when the output is trimmed,
						// because the data sources are indexed over the whole DEM.
						int iCell = iRow * gS.getDemCols() + iCol;
						// Unless non-watershed cells are allowed, only cells whose fid is 1 are
						// read.
						if (allowNonWatershedCellValues || (gS.fid[iCell] == 1)) {

							if (dataSourceSignature == DataSourceCategory.POOL) {
								// Fewer than three parameters means getLayeredSumAt(name, cell)
								// was bound; otherwise getValueAt(name, cell, layer) was bound.
								if (dataSourceGetMethod.getParameterTypes().length < 3) {
									// The getter's return value is converted through its text, so
									// any numeric return type can be printed as a Float.
									curValue = new Float(dataSourceGetMethod.invoke(dataSourceObject,
											dataSourceName, iCell).toString());
								}
								else {
									int iLayer = (dataSourceLayer < 0) ? 0 : dataSourceLayer;
									curValue = new Float(dataSourceGetMethod.invoke(dataSourceObject,
											dataSourceName, iCell, iLayer).toString());
								}
							}
							else {
								// One parameter means the accessor was bound without a layer.
								if (dataSourceGetMethod.getParameterTypes().length < 2) {
									curValue = new Float(dataSourceGetMethod.invoke(dataSourceObject, iCell).toString());									
								}
								else {
									curValue = new Float(dataSourceGetMethod.invoke(dataSourceObject,
											iCell, dataSourceLayer).toString());
								}
							}
							
						}

						// A space separates values after the first column, and each row ends with
						// a newline.
						if (iCol > iStartCol) { wtr.print(" "); }
						wtr.print(curValue);

					}

					wtr.println();
					wtr.flush();

				}

				GlobalState.anonLogger.info(String.format("%1$s Completed: Spatial File \"%2$s\"", clock.getDateString(), fileName));

			}

		} catch (Exception ex) {
			// Any failure is logged and the loop stops, which can leave a partly written file; the
			// finally block still closes it.
			GlobalState.anonLogger.severe("Caught exception:" + ex.getMessage());
			ex.printStackTrace();
			GlobalState.anonLogger.severe("Cannot write Spatial File \"" + fileName + "\"");
		} finally {
			// Release the file
			if (wtr != null) {
				wtr.close();
			}
		}

	}

}
