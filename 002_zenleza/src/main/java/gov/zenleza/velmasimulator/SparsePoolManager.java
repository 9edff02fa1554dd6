package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.SparseData;
import gov.zenleza.velmautils.SpatialFileHeader;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps named pools, each holding per-layer sparse cell values. A pool is created only when a
 * write asks for it.
 */
public class SparsePoolManager
{
     // key: pool name, value: per-layer sparse cell values
    private Map<String, SparseData> sparsePools = new HashMap<>();
    
    
    public boolean hasSparsePoolValueAt(String poolKeyText, int iCell, int iLayer) {
        boolean hasValue = false;
        if (sparsePools.containsKey(poolKeyText)) {
            SparseData sparseLayers = sparsePools.get(poolKeyText);
            hasValue = sparseLayers.hasValueAt(iCell, iLayer);
        }
        return hasValue;
    }

    
    /**
     * Returns 0 when the pool does not exist.
     */
    public float getSparsePoolValueAt(String poolKeyText, int iCell, int iLayer) {
        float cellValue = 0;
        if (sparsePools.containsKey(poolKeyText)) {
            SparseData sparseLayers = sparsePools.get(poolKeyText);
            cellValue = sparseLayers.getValueAt(iCell, iLayer);
        }
        return cellValue;
    }


    /**
     * If the pool is missing and createIfMissing is false, the call does nothing. The flag is also
     * passed down for the cell itself.
     */
    public void setSparsePoolValueAt(
            String poolKeyText, int iCell, int iLayer, float cellValue, boolean createIfMissing
    ) {
        if (!sparsePools.containsKey(poolKeyText)) {
            if (!createIfMissing) return;
            sparsePools.put(poolKeyText, new SparseData());
        }
        SparseData sparseLayers = sparsePools.get(poolKeyText);
        sparseLayers.setValueAt(iCell, iLayer, cellValue, createIfMissing);
    }


    /**
     * Retrieve a pool's cell/value pairs.
     * @param poolKeyText The key of the pool
     * @param iLayer The layer for which cell/value pairs are requested
     * @return Map of cell index to data value for the layer.
     * Returns null if the pool does not exist.
     */
    public Map<Integer, Float> getSparseCells(String poolKeyText, int iLayer) {
        Map<Integer, Float> sparseCells = null;
        if (sparsePools.containsKey(poolKeyText)) {
            SparseData sparseLayers = sparsePools.get(poolKeyText);
            sparseCells = sparseLayers.getSparseCells(iLayer);
        }
        return sparseCells;
    }


    /**
     * Releases all data currently being used to track data in the pool.
     */
    public void clearSparsePool(String poolKeyText) {
        if (sparsePools.containsKey(poolKeyText)) {
            sparsePools.remove(poolKeyText);
        }
    }

    
    /**
     * Writes one layer as a grid text file, optionally cropped to the watershed's bounding box. If
     * the values are null or empty, no file is written.
     */
    public static void writeSpatialDataMapFile(
        GlobalState gS
        ,String dataSourceName
        ,int iLayer
        ,Map<Integer, Float> cellValues
        ,boolean trimOutputToWatershedBoundary
    ) {
        if ((cellValues == null) || cellValues.isEmpty()) return;

        boolean allowNonWatershedCellValues = false;
        float noData = (float)gS.getNoDataValue();
        float emptyCellValue = 0;
        PrintWriter writer = null;
        String fileName = "";
        try {
            // Build the name of the output file to be written
            int loop = gS.getClock().getLoop() + 1;
            int year = gS.getClock().getYear();
            int jday = gS.getClock().getDayOfYear();
            fileName = SpatialDataWriter.buildDataFileName(
                dataSourceName, iLayer, loop, year, jday
            );
            // Open the map file for output (overwrite if already exists)
            writer = new PrintWriter( gS.getOutputFullName(fileName) );


            // Write the map file header
            int iStartCol = (trimOutputToWatershedBoundary) ? gS.xfidMin : 0;
            int iStartRow = (trimOutputToWatershedBoundary) ? gS.yfidMin : 0;
            int cellCols = (trimOutputToWatershedBoundary) ? 
                gS.fidWidth : gS.getColCount();
            int cellRows = (trimOutputToWatershedBoundary) ? 
                gS.fidHeight : gS.getRowCount();
       
            float cellSize = gS.getCellSize();
            // The header always declares corner coordinates. xll and yll are converted using the
            // grid's own centre/corner flag.
            boolean isLlCenter = false; // Odd, but output is always "corners"
            // When output is cropped, the origin moves to the first column and row written.
            double xll = GridUtils.getXllValue(
                iStartCol, gS.getColCount()
                ,gS.getXll()
                ,gS.isLlCenter()
                ,cellSize );
            double yll = GridUtils.getYllValue(
                iStartRow, cellRows, gS.getRowCount()
                ,gS.getYll()
                ,gS.isLlCenter()
                ,cellSize );          
            String headerText = SpatialFileHeader.getStateText(
                cellRows
                ,cellCols
                ,cellSize
                ,xll
                ,yll
                ,isLlCenter
                ,noData
            );
            writer.print(headerText);
            writer.flush();

            // Write each line of values in the state data
            for( int iRow = iStartRow; iRow < iStartRow + cellRows; ++iRow) {
                for( int iCol = iStartCol; iCol < iStartCol + cellCols; ++ iCol) {
                    // Cells outside the watershed (fid not 1) are written as noData even if they
                    // have a value. Watershed cells without an entry are written as 0.
                    Float curValue = noData;
                    // Row-major index over the full grid width, even when the output is cropped.
                    // With 100 columns, row 2 column 5 is cell 205.
                    int iCell = iRow * gS.getColCount() + iCol;
                    // If the current cell is inside the watershed
                    if (gS.getFidAt(iCell) == 1) {
                        // If the current cell has a valid value
                        curValue = ((cellValues.containsKey(iCell)) ? 
                            cellValues.get(iCell) : emptyCellValue);
                    }
                    // Output delimiter for non-first values
                    if (iCol > iStartCol) writer.print(" ");
                    writer.print(curValue);
                }
                writer.println();
                writer.flush();
            }
            VelmaSimulatorEngine.anonLogger.info(
                String.format(
                    "%1$s Completed: Spatial File \"%2$s\"",
                    gS.getClock().getDateString(), fileName
                )
            );
        } catch (Exception ex) {
            // Errors are logged and not rethrown, so a partly written file may remain.
            VelmaSimulatorEngine.anonLogger.severe(ex.toString() );
        } finally {
            // Closed in finally, so the file handle is released even after a failure.
            if (writer != null ) writer.close();
        }
    }
}
