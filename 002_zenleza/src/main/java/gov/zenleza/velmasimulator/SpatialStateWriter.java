/*
 * Writes one CSV snapshot of selected spatial pools on each time step that isActiveNow accepts: a
 * header row of a cell-index column plus one column per layer of each pool, then one row per grid
 * cell. The pool names come from a comma-separated property parsed by
 * initializeSpatialDataSources, and writeSpatialData resolves each name through the global state,
 * skipping unknown ones with a warning. Static helpers build and parse the "KEY:Layer=n" header
 * text, using one-based layer numbers in the text and zero-based indices in code.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Write-out the state of all cells by time-step variables for every spatial
 * data pool or variable layer.
 */

public class SpatialStateWriter extends SpatialWriterBase {

	/*
	 * Register model configuration parameters
	 * -------------------------------------------------------------------------------------------
	 */

	private List<String> spatialPoolNames;

	@Override
	@Description({
		"The comma-separated list of spatial data pools to write spatial data for.",
		"Each name in the list must be the exact (case-sensitive) name of a defined spatial data source."
	})
	@InitializationDefault("STANDING_WATER, WATER_STORED, NH4, NO3, HUMUS, DON, DOC, BIOMASS_LEAF_N, BIOMASS_AG_STEM_N, BIOMASS_BG_STEM_N, BIOMASS_ROOT_N, DETRITUS_LEAF_N, DETRITUS_AG_STEM_N, DETRITUS_BG_STEM_N, DETRITUS_ROOT_N")
	@Calibration
	public void initializeSpatialDataSources(String propertyText) {

		// Each call replaces the whole list; entries are trimmed, so an empty middle entry as in
		// "A, ,B" becomes an empty name that writeSpatialData later reports as not found.
		spatialPoolNames = new ArrayList<String>();
		for (String poolName : propertyText.split(",")) {
			spatialPoolNames.add(poolName.trim());
			}

		}

	/*
	 * Write model code
	 * --------------------------------------------------------------------------------------------------
	 */

	public SpatialStateWriter(GlobalState gS, List<ISpatialDataProvider> writerSources, Properties props) {
		super(gS, writerSources, props);

		this.modelClass = SpatialStateWriter.class.getName();
		}

	@Override
	public boolean isActive() {
		// Always true; whether a given day is written is decided per call by isActiveNow inside
		// writeSpatialData.
		return true;
		}

	/**
	 * Get text describing the set of spatial data pools written by this writer.
	 * 
	 * @return the comma-separated list of spatial data pool names.
	 */

	@Override
	public String getDataSourceText() {
		return Utils.makeString(spatialPoolNames, ", ");
		}

	/**
	 * Get text describing the three character file-extension to use when
	 * creating the output file.
	 * 
	 * @return three character alpha-numeric text describing the file-extension
	 *         to use when creating output files.
	 */

	@Override
	public String getFileExt() {
		return "csv"; // Always name CSV files *.csv
		}

	@Override
	public void writeSpatialData(ISimulatorClock clock) {
		PrintWriter wtr = null;
		String fileName = "";
		try {
			// The loop number is shifted to one-based for the file name: loop 0, year 1995, day 91
			// gives "SpatialState_1_1995_91.csv".
			int iLoop = clock.getLoop() + 1;
			int iYear = clock.getYear();
			int jDay = clock.getDayOfYear();
			if (isActiveNow(clock)) {
				String nameFmt = "SpatialState_%1$s_%2$s_%3$s.%4$s";
				fileName = String.format(nameFmt, iLoop, iYear, jDay, getFileExt());
				
				VelmaSimulatorEngine.anonLogger.info(String.format("%1$s Writing Spatial State File \"%2$s\"", clock.getDateString(), fileName));
				// The writer is opened only on active days and is closed in the finally block even
				// when writing fails part-way.
				wtr = new PrintWriter(gS.getOutputFullName(fileName));

				int iStartCol = 0;
				int iStartRow = 0;
				int cellCols = gS.getColCount();
				int cellRows = gS.getRowCount();
				float noData = (float) gS.getNoDataValue();

				// Trimming moves the loop origin to the watershed bounding box and narrows the
				// extent to its width and height, so fewer rows are written.
				if (trimOutputToWatershedBoundary) {
					// restrict output to the watershed bounding box
					iStartCol = gS.xfidMin;
					cellCols = gS.fidWidth;
					iStartRow = gS.yfidMin;
					cellRows = gS.fidHeight;
					}


        // Holds only the pools that resolved, so the header and every data row walk the same pools
        // in the same order with the same layer counts and the columns stay aligned.
        List<SpatialData> spatialPools = new ArrayList<SpatialData>(spatialPoolNames.size());

        StringBuilder sbHeader = new StringBuilder(getCellIndexColumnHeaderText());        
        for (String poolName : spatialPoolNames) {
           
          SpatialData poolData = gS.getSpatialDataPool(poolName);

          if (poolData != null) {
            
            spatialPools.add(poolData);
            
            for (int iLayer = 0; iLayer < poolData.getLayerCount(); iLayer++) {
              sbHeader.append("," + getColumnHeaderText(poolData.getKeyText(), iLayer) );
            }            
            
          }
          else {
            String warnMsg = "Cannot find Spatial Data Pool Named \"" + poolName + "\" -- output skipped.";
            VelmaSimulatorEngine.anonLogger.warning(warnMsg);            
          }
          
        }

        // write header
        wtr.println(sbHeader.toString());
        wtr.flush();
          
        for (int iRow = iStartRow; iRow < cellRows + iStartRow; iRow++) {
          for (int iCol = iStartCol; iCol < cellCols + iStartCol; iCol++) {
            
            // The cell index always uses the full grid width, not the trimmed one, so indices
            // match whole-grid numbering: with 10 columns, row 2 column 3 is cell 23.
            int iCell = iRow * gS.getColCount() + iCol;            
            StringBuilder sbCell = new StringBuilder();
            sbCell.append(iCell);
            
            for (SpatialData poolData : spatialPools ){
              
              for (int iLayer = 0; iLayer < poolData.getLayerCount(); iLayer++) {
            
                float fVal = 0f;
                            
                // show NODATA on non-watershed cells (fid != 1)
                // unless non-watershed cell values are allowed.
                if (allowNonWatershedCellValues || gS.getFidAt(iCell) == 1) {
                  fVal = poolData.getValueFlt(iCell, iLayer);                  
                }
                else {
                  // Cells outside the watershed get the grid's NODATA value instead of the pool
                  // value, so the row still has one entry per header column.
                  fVal = noData; 
                  }
                
                sbCell.append("," + fVal);
                } // for iLayer
              
            } // for iPool
            
              // write line for iCell
              wtr.println(sbCell.toString());
              wtr.flush();            
            
          }
        }
            
      VelmaSimulatorEngine.anonLogger.info(String.format("%1$s Completed: Spatial State File \"%2$s\"", clock.getDateString(), fileName));

	  	} // if active
		} catch (Exception ex) {
      // Any failure is logged and swallowed, so the simulation carries on and a partly written
      // file may remain.
      VelmaSimulatorEngine.anonLogger.severe("Caught exception:" + ex.getMessage());
      ex.printStackTrace();
      VelmaSimulatorEngine.anonLogger.severe("Cannot write Spatial  State File \"" + fileName + "\"");
		} finally {
			if (wtr != null)
				wtr.close();
		  }

	}

  /*
   * Utility functions for transforming column names
   */

  public static String getCellIndexColumnHeaderText() {
    return "iCell" ;
  }
  
  /**
   * Layer numbers in the header are one-based: key "NH4" with iLayer 0 gives "NH4:Layer=1".
   */
  public static String getColumnHeaderText(String poolKeyText, int iLayer) {
    return String.format("%1$s:Layer=%2$d", poolKeyText, iLayer + 1);
  }

  
  /**
   * Returns the text before the first ':' trimmed; text with no ':' is returned whole, trimmed.
   */
  public static String getPoolKeyText(String columnHeaderText) {
    String poolKeyText = "";
    
    String[] tokens = columnHeaderText.split(":");
    
    if (tokens.length > 0) {
      poolKeyText = tokens[0].trim();
      }
        
    return poolKeyText;
    
  }

  /**
   * Reverses getColumnHeaderText: "NH4:Layer=1" splits into "Layer=1", then "1", which is shifted
   * to index 0. Text without both ':' and '=' returns -1, and only parsed values above zero are
   * shifted.
   */
  public static int getLayerIndex(String columnHeaderText) {
    int iLayer = -1;
    
    String[] tokens = columnHeaderText.split(":");
    
    if (tokens.length > 1 ) {
      
      tokens = tokens[1].split("=");      
      
      if (tokens.length > 1) {
        iLayer = Utils.tryParse(tokens[1], -1);
        
        if (iLayer > 0) {
          iLayer -= 1; // adjust to zero-based index
        }
        
      }      
    }
    
    return iLayer;
    
  }

}
