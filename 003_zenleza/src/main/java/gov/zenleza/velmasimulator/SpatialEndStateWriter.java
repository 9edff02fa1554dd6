package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.ILayeredDataFlt;
import gov.zenleza.velmautils.SpatialFileHeader;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;

/**
 * Writes one layer of a spatial data pool, of any spatial data provider, as a full-grid ASCII
 * file at the end of a run. The file is named as SpatialDataWriter names its files, so the
 * start-state readers of a later run can load it back into the same pool and layer.
 */
public class SpatialEndStateWriter extends SpatialWriterBase {

	// These fields are set while the base constructor applies the properties, so they take no
	// initializers (an initializer would run afterwards and clear them).
	private String dataSourceName;
	private int dataSourceLayer;
	private ILayeredDataFlt dataSource;

	@Override
	@Description({"The name and, for a layered pool, the comma-separated layer number of the spatial data pool.",
		"Layer numbers are 1-based, on the range [1, numberOfLayers]."})
	@Calibration
	public void initializeSpatialDataSources(String propertyText) {
		String[] propertyTokens = propertyText.trim().split(",");
		dataSourceName = propertyTokens[0].trim();
		dataSourceLayer = (propertyTokens.length > 1) ? Integer.parseInt(propertyTokens[1].trim()) - 1 : SpatialDataWriter.NOT_LAYERED_LAYER_INDEX;
		dataSource = null;
		// The pool is looked up as the start-state readers look it up: the first provider that holds
		// it, then a layered data field of that name.
		for (ISpatialDataProvider provider : writerGetMethodSources) {
			if (dataSource == null) dataSource = provider.getSpatialDataPool(dataSourceName);
		}
		try {
			for (ISpatialDataProvider provider : writerGetMethodSources) {
				for (Field field : provider.getClass().getDeclaredFields()) {
					if (dataSource == null && field.getType().equals(ILayeredDataFlt.class) && field.getName().equals(dataSourceName)) {
						field.setAccessible(true);
						dataSource = (ILayeredDataFlt) field.get(provider);
					}
				}
			}
		} catch (IllegalAccessException ex) {
			dataSource = null;
		}
		// A layer the pool does not hold leaves the writer without a source, so it is reported and
		// left out rather than stopping the other writers.
		if (dataSource != null && dataSourceLayer >= dataSource.getLayerCount()) dataSource = null;
	}

	public SpatialEndStateWriter(GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props) {
		super(gS, writerSources, props);
		modelClass = SpatialEndStateWriter.class.getName();
	}

	@Override
	public boolean isActive() {
		return dataSource != null;
	}

	@Override
	public String getDataSourceText() {
		return SpatialDataWriter.buildDataSourceText(dataSource == null ? "NULL" : dataSourceName, dataSourceLayer);
	}

	@Override
	public String getDataSourceName() {
		return dataSourceName;
	}

	@Override
	public String getFileExt() {
		return "asc";
	}

	/**
	 * On an active step, writes the whole DEM grid of the layer (layer 1 of a pool written without
	 * a layer); cells outside the watershed get the no-data value unless non-watershed values are
	 * allowed.
	 */
	@Override
	public void writeSpatialData(ISimulatorClock clock) {
		if (!isActiveNow(clock)) return;
		String fileName = SpatialDataWriter.buildDataFileName(dataSourceName, dataSourceLayer,
			clock.getLoop() + 1, clock.getYear(), clock.getDayOfYear());
		File fullFile = (resultsLocation == null) ? new File(gS.getOutputFullName(fileName)) : new File(resultsLocation, fileName);
		int iLayer = Math.max(dataSourceLayer, 0);
		float noData = (float) gS.getNoDataValue();
		VelmaSimulatorEngine.anonLogger.info(String.format("%1$s Writing End-State Spatial Data File \"%2$s\"", clock.getDateString(), fullFile.getPath()));
		try (PrintWriter wtr = new PrintWriter(fullFile)) {
			wtr.print(SpatialFileHeader.getStateText(gS.getRowCount(), gS.getColCount(), gS.getCellSize(),
				gS.getCellOffsetX(), gS.getCellOffsetY(), false, noData));
			for (int iRow = 0; iRow < gS.getRowCount(); iRow++) {
				for (int iCol = 0; iCol < gS.getColCount(); iCol++) {
					int iCell = iRow * gS.getColCount() + iCol;
					float value = (allowNonWatershedCellValues || gS.getFidAt(iCell) == 1) ? dataSource.getValueFlt(iCell, iLayer) : noData;
					if (iCol > 0) wtr.print(" ");
					wtr.print(value);
				}
				wtr.println();
			}
		} catch (Exception ex) {
			VelmaSimulatorEngine.anonLogger.severe("Caught exception:" + ex.getMessage());
			VelmaSimulatorEngine.anonLogger.severe("Cannot write End-State Spatial Data File \"" + fullFile.getPath() + "\"");
		}
	}
}
