package gov.zenleza.velmasimulator;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;

/***
 * readAsciiRaster
 * remember this only reads in one data set from an ascii raster
 * 
 * sample file
 * ncols        284
 * nrows        380
 * xllcorner    592719.113138009375426
 * yllcorner    4599691.525222990289330
 * cellsize     10.000000000000000
 * NODATA_value  -9999
 *  -9999 -9999 -9999 2 1 ...
 *  -9999 -9999 2 1 1 ...
 */

class asciiFile {
	
	/**  # rows FROM nrows */
	int _rows;
	/**  # columns FROM ncols */
	int _cols;
	/** no data value FROM NODATA_value */
	int _nodata;
	/** minimum value FROM file */
	float _min;
	/** maximum value FROM file */
	float _max;
	/** actual grid */
	float[][] _data;

	/** constructor */
	public asciiFile(String path) {
		ReadAsciiFile(path);
	}
	
	/**
	 * read at ascii file
	 * @param ascFile filename
	 */
	public void ReadAsciiFile(String ascFile) {

		// The header is positional: line 1 is ncols, line 2 is nrows and line 6 is NODATA_value.
		// Each value is the last whitespace token, so "ncols 284" gives 284.
		LineNumberReader lnr = null;
		try {
			FileInputStream fis = new FileInputStream(ascFile);
			InputStreamReader isr = new InputStreamReader(fis);
			lnr = new LineNumberReader(isr);
			String line = lnr.readLine(), fields[];
			fields = line.split("\\s+");
			_cols = Integer.parseInt(fields[fields.length - 1]);
			line = lnr.readLine();
			fields = line.split("\\s+");
			_rows = Integer.parseInt(fields[fields.length - 1]);
			// Three header lines are skipped; in the sample layout these are xllcorner, yllcorner
			// and cellsize.
			line = lnr.readLine();
			line = lnr.readLine();
			line = lnr.readLine();
			line = lnr.readLine();
			fields = line.split("\\s+");
			_nodata = Integer.parseInt(fields[fields.length - 1]);

			_data = new float[_rows][_cols];
			// The bounds start at opposite extremes so the first cell sets both. Nodata cells are
			// not filtered, so -9999 counts toward _min.
			_min = Float.MAX_VALUE;
			_max = -Float.MAX_VALUE;
			int nLine = 0;
			while ((line = lnr.readLine()) != null) {
				if (line.trim().isEmpty()) continue;
				fields = line.trim().split("\\s+");
				// Only the first _cols tokens of each line are read, and each grid line fills the
				// next row.
				for (int i = 0; i < _cols; i++) {

					float value = Float.parseFloat(fields[i]);

					if (value < _min) _min = value;
					if (value > _max) _max = value;
					_data[nLine][i] = value;
				}
				nLine++;
			}

		} catch (IOException e1) {
			// Read errors are only printed; fields keep whatever was set before the failure.
			e1.printStackTrace();
		}
		finally {
			if (lnr != null) {
				try {
					lnr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
		}
	}
}
