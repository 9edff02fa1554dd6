/*
 * Writes a CSV snapshot of selected spatial data pools, one row per grid cell, on the loop, year
 * and day combinations the base class marks active. The pool names come from a calibration
 * property, parsed by initializeSpatialDataSources during the base constructor's reflective pass.
 * writeSpatialData resolves each name through the global state at write time. Column headers use a
 * "KEY:Layer=n" form that getPoolKeyText and getLayerIndex invert, so a reader of these files can
 * map each column back to a pool and a zero-based layer.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SpatialStateWriter extends SpatialWriterBase
{

    //<editor-fold defaultstate="collapsed" desc="Calibration: activeDataSources">
    @Override
    @Description({"The comma-separated list of spatial data pools to write spatial data for.",
        "Each name in the list must be the exact (case-sensitive) name of a defined spatial data source."
    })
    @InitializationDefault("STANDING_WATER, WATER_STORED, NH4, NO3, HUMUS, DON, DOC, BIOMASS_LEAF_N, BIOMASS_AG_STEM_N, "
        + "BIOMASS_BG_STEM_N, BIOMASS_ROOT_N, DETRITUS_LEAF_N, DETRITUS_AG_STEM_N, DETRITUS_BG_STEM_N, DETRITUS_ROOT_N")
    @Calibration
    public void initializeSpatialDataSources(final String propertyText)
    {
        // A fresh list is made on each call, so re-initializing replaces earlier names instead of
        // appending; each comma-separated name is trimmed, e.g. "NH4, NO3" gives NH4 and NO3.
        spatialPoolNames = new ArrayList<>();
        for (String poolName : propertyText.split(","))
        {
            spatialPoolNames.add(poolName.trim());
        }
        return;
    }

    private List<String> spatialPoolNames;
    //</editor-fold>

    public SpatialStateWriter(GlobalState gS, Object[] writerSources, Properties props)
    {
        super(gS, writerSources, props);
        // This runs after the base constructor, so the class name replaces any modelClass value
        // the property pass set.
        this.modelClass = SpatialStateWriter.class.getName();
    }

    @Override
    public String getDataSourceText()
    {
        return Utils.makeString(spatialPoolNames, ", ");
    }

    @Override
    public String getFileExt()
    {
        return "csv";
    }

    @Override
    public void writeSpatialData(final ISimulatorClock clock)
    {
        PrintWriter wtr = null;
        String fileName = "";
        try
        {
            // Clock loops are zero-based; the file name uses a one-based loop number, so loop
            // index 0 appears as 1.
            int iLoop = clock.getLoop() + 1;
            int iYear = clock.getYear();
            int jDay = clock.getDayOfYear();
            if (isActiveNow(clock))
            {
                String nameFmt = "SpatialState_%1$s_%2$s_%3$s.%4$s";
                fileName = String.format(nameFmt, iLoop, iYear, jDay, this.getFileExt());
                GlobalState.anonLogger.info(String.format("%1$s Writing Spatial State File \"%2$s\"", clock.getDateString(), fileName));
                wtr = new PrintWriter(gS.getOutputFullName(fileName));
                int iStartCol = 0;
                int iStartRow = 0;
                int cellCols = gS.getDemCols();
                int cellRows = gS.getDemRows();
                // Flooring leaves the default -9999 unchanged and turns any fractional override
                // into a whole number.
                float noData = (float) Math.floor(this.getNoDataValue());
                if (trimOutputToWatershedBoundary)
                {
                    iStartCol = gS.xfidMin;
                    cellCols = gS.fidWidth;
                    iStartRow = gS.yfidMin;
                    cellRows = gS.fidHeight;
                }
                List<SpatialData> spatialPools = new ArrayList<>(spatialPoolNames.size());
                StringBuilder sbHeader = new StringBuilder(getCellIndexColumnHeaderText());
                for (String poolName : spatialPoolNames)
                {
                    SpatialData poolData = gS.getSpatialDataPool(poolName);
                    // A name with no matching pool is logged and left out of both header and rows,
                    // so the column count after iCell equals the summed layer counts of the pools
                    // found.
                    if (poolData != null)
                    {
                        spatialPools.add(poolData);
                        for (int iLayer = 0; iLayer < poolData.getLayerCount(); ++iLayer)
                        {
                            sbHeader.append(new StringBuilder(",").append(getColumnHeaderText(poolData.getKeyText(), iLayer)).toString());
                        }
                    }
                    else
                    {
                        String warnMsg = new StringBuilder("Cannot find Spatial Data Pool Named \"").append(poolName).append("\"").append(" -- output skipped.").toString();
                        GlobalState.anonLogger.warning(warnMsg);
                    }
                }
                wtr.println(sbHeader.toString());
                wtr.flush();
                // Rows and columns are scanned in row-major order from the start offsets, giving
                // one output line per cell.
                for (int iRow = iStartRow; iRow < cellRows + iStartRow; ++iRow)
                {
                    for (int iCol = iStartCol; iCol < cellCols + iStartCol; ++iCol)
                    {
                        // The index always uses the full DEM width, so trimmed output still
                        // reports whole-grid cell indices, e.g. row 2, column 5 in a 100-column
                        // DEM is cell 205.
                        int iCell = (iRow * gS.getDemCols()) + iCol;
                        StringBuilder sbCell = new StringBuilder();
                        sbCell.append(iCell);
                        for (SpatialData poolData : spatialPools)
                        {
                            for (int iLayer = 0; iLayer < poolData.getLayerCount(); ++iLayer)
                            {
                                float fVal;
                                // Cells whose fid mark is not 1 get the no-data value unless
                                // non-watershed values are allowed.
                                if (!allowNonWatershedCellValues && gS.fid[iCell] != 1)
                                {
                                    fVal = noData;
                                }
                                else
                                {
                                    fVal = poolData.getValueFlt(iCell, iLayer);
                                }
                                sbCell.append(new StringBuilder(",").append(fVal).toString());
                            }
                        }
                        wtr.println(sbCell.toString());
                        wtr.flush();
                    }
                }
                GlobalState.anonLogger.info(String.format("%1$s Completed: Spatial State File \"%2$s\"", clock.getDateString(), fileName));
            }
        }
        catch (Exception ex)
        {
            // Failures are logged and swallowed, so one bad snapshot does not stop the run; the
            // finally block closes any file already opened.
            GlobalState.anonLogger.severe(new StringBuilder("Caught exception:").append(ex.getMessage()).toString());
            ex.printStackTrace();
            GlobalState.anonLogger.severe(new StringBuilder("Cannot write Spatial  State File \"").append(fileName).append("\"").toString());
        }
        finally
        {
            if (wtr != null)
            {
                wtr.close();
            }
        }
    }

    public static String getCellIndexColumnHeaderText()
    {
        return "iCell";
    }

    public static String getColumnHeaderText(String poolKeyText, int iLayer)
    {
        // Layers are shown one-based, e.g. key NH4 and index 1 give "NH4:Layer=2".
        return String.format("%1$s:Layer=%2$d", poolKeyText, iLayer + 1);
    }

    public static String getPoolKeyText(String columnHeaderText)
    {
        // Takes the text before the first colon, trimmed, e.g. "NH4:Layer=2" gives "NH4"; a header
        // without a colon is returned whole, trimmed.
        String poolKeyText = "";
        String[] tokens = columnHeaderText.split(":");
        if (tokens.length > 0)
        {
            poolKeyText = tokens[0].trim();
        }
        return poolKeyText;
    }

    public static int getLayerIndex(String columnHeaderText)
    {
        // Reverses getColumnHeaderText, so "NH4:Layer=2" yields 1. The result is -1 when the colon
        // part or the equals part is missing, and parsed values of zero or below are returned
        // unshifted.
        int iLayer = -1;
        String[] tokens = columnHeaderText.split(":");
        if (tokens.length > 1)
        {
            tokens = tokens[1].split("=");
            if (tokens.length > 1)
            {
                iLayer = Utils.tryParse(tokens[1], -1);
                if (iLayer > 0)
                {
                    --iLayer;
                }
            }
        }
        return iLayer;
    }

}
