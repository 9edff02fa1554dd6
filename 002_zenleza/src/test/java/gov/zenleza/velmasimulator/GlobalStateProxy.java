package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.DoubleArrayLineLoader;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SpatialFileHeader;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collections;

/**
 * A GlobalState built from an in-memory DEM and an outlet, for tests that need a grid and its
 * watershed without a run configuration. The run parameters keep their defaults.
 */
class GlobalStateProxy extends GlobalState {

	/**
	 * @param demDataText the text of an ESRI ASCII grid DEM file, header included
	 * @param outletRow the outlet's row (y)
	 * @param outletCol the outlet's column (x)
	 */
	GlobalStateProxy(String demDataText, int outletRow, int outletCol) {
		super();
		try {
			SpatialFileHeader demHeader = new SpatialFileHeader();
			if (demHeader.load(new BufferedReader(new StringReader(demDataText))) < 1) {
				throw new IllegalArgumentException("The DEM text has no header.");
			}
			ncol = demHeader.getColCount();
			nrow = demHeader.getRowCount();
			cell = demHeader.getCellSize();
			xllOrigin = demHeader.getOriginX();
			yllOrigin = demHeader.getOriginY();
			isLlCenter = demHeader.isOriginFromCellCenter();
			demNoDataValue = demHeader.getNoDataValue();
			dem = new double[ncol * nrow];
			DoubleArrayLineLoader demLoader = new DoubleArrayLineLoader(dem);
			IoUtils.loadSpatialArray(new BufferedReader(new StringReader(demDataText)), demLoader, demHeader);
			mindem = demLoader.getMinValue();
			maxdem = demLoader.getMaxValue();
		} catch (IllegalArgumentException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalArgumentException("Cannot load the DEM text: " + ex.getMessage(), ex);
		}
		initializeGrid(outletRow, outletCol);
	}

	/**
	 * @param demData the DEM elevations in row order, row 0 first
	 * @param outletRow the outlet's row (y)
	 * @param outletCol the outlet's column (x)
	 */
	GlobalStateProxy(int colCount, int rowCount, float cellSize, double yll, double xll, double noDataValue,
			double[] demData, int outletRow, int outletCol) {
		super();
		ncol = colCount;
		nrow = rowCount;
		cell = cellSize;
		xllOrigin = xll;
		yllOrigin = yll;
		demNoDataValue = noDataValue;
		dem = demData.clone();
		mindem = Double.MAX_VALUE;
		maxdem = -Double.MAX_VALUE;
		for (double elevation : dem) {
			mindem = Math.min(mindem, elevation);
			maxdem = Math.max(maxdem, elevation);
		}
		initializeGrid(outletRow, outletCol);
	}

	private void initializeGrid(int outletRow, int outletCol) {
		allocateTopographicDataSpace();
		setOutletY(outletRow);
		setOutletX(outletCol);
	}

	/**
	 * Computes flow directions, the watershed, its flow accumulation and computational order as a
	 * run's initialization does, and checks the order.
	 */
	void mimicInitializeForRun() {
		try {
			initializeTopography();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * As mimicInitializeForRun, without checking the computational order.
	 */
	void mimicInitializeForRunWithoutSidVerify() {
		try {
			initializeWatershed();
		} catch (RuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * Exchanges two positions of the computational order.
	 */
	void swapSidIndices(int i, int j) {
		Collections.swap(sid, i, j);
	}
}
