package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Buffers one CSV row per time step for a single target cell and appends the rows to a file on
 * request. A header is written only when the file does not exist yet.
 */
@Deprecated
public class CellDependencyDataWriter
{
 /**
  * CTOR.
  * @param iTargetCell
  */
 public CellDependencyDataWriter(int iTargetCell)
 {
  this.iTargetCell = iTargetCell;
 }
 /**
  * Returns the target cell index.
  * @return the target cell index
  */
 public int getTargetCellIndex()
 {
  return this.iTargetCell;
 }
 /**
  * Generates data row for target cell index of a
  * single time step and adds it to list of rows.
  * @param gS
  */
 public void addCellDependencyData(GlobalState gS)
 {
  // The row is built at call time, so it captures the state of gS at this step. Rows stay in
  // memory until writeCellDependencyData is called.
  this.csvRows.add(this.getDataRowText(gS));
 }
 /**
  * Writes accumulated rows to the CSV file. Flushes accumulated rows.
  * Creates a new file if it doesn't exist; otherwise, appends to the file.
  * @param gS
  * @param fileFullName full file name
  */
 public void writeCellDependencyData(GlobalState gS, String fileFullName)
 {
  PrintWriter oWriter = null;
  try
  {
   // With no buffered rows nothing is opened, so an empty call never creates a header-only file.
   if (this.csvRows.size() > 0)
   {
    File outFile = new File(fileFullName);
    // Existence must be checked before the FileWriter opens the file, because opening in append
    // mode creates it. Checked afterwards, the header would always be skipped.
    boolean needsHeader = !(outFile.exists());
    GlobalState.anonLogger.info(String.format("Writing: Cell Dependency Data File STARTED at %1$s \"%2$s\"", Utils.getRealtimeStamp(), fileFullName));
    oWriter = new PrintWriter(new BufferedWriter(new FileWriter(outFile, true /* append mode */)));
    // write header text before writing rows of data text
    if (needsHeader)
    {
     oWriter.println(getHeaderRowText(gS));
    }
    for(String rowText : this.csvRows)
    {
     oWriter.println(rowText);
    }
    GlobalState.anonLogger.info(String.format("Writing: Cell Data File    DONE at %1$s \"%2$s\"", Utils.getRealtimeStamp(), fileFullName));
   }
  }
  catch (IOException ex)
  {
   GlobalState.anonLogger.severe(new StringBuilder().append("Caught exception:").append(ex.getMessage()).toString());
   ex.printStackTrace();
   GlobalState.anonLogger.severe(new StringBuilder().append("Cannot write Cell Dependency Data file \"").append(fileFullName).append("\"").toString());
  }
  finally
  {
   if (oWriter != null)
   {
    oWriter.flush();
    oWriter.close();
   }
   // Rows are cleared in finally, so after an IOException the buffered rows are dropped, not kept
   // for the next call.
   this.csvRows.clear();
  }
 }
 /**
  * Returns CSV string to be added to header text file for the data text.
  * We do not perform any calculation intensive task in this routine.
  * @param gS
  * @return CSV string to be added to the header text file for the data row
  */
 protected static String getHeaderRowText( GlobalState gS)
 {
  // Column order here must follow getDataRowText: surface outflow, lateral outflow, water stored,
  // NH4, NO3, DON, DOC. A pool added to one method needs the same place in the other.
  int nLayers = gS.getLayerCount();
  String fmtNoComma = "%1$s(%2$s)";

  StringBuilder sbCsv = new StringBuilder();
  // HYDROLOGY
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getColumnText(), GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getUnitsText()), 1);
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.LATERAL_OUTFLOW.getColumnText(), GlobalState.SpatialPool.LATERAL_OUTFLOW.getUnitsText()), nLayers) ;
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.WATER_STORED.getColumnText(), GlobalState.SpatialPool.WATER_STORED.getUnitsText()), nLayers);
  // NUTRIENT
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.NH4.getColumnText(), GlobalState.SpatialPool.NH4.getUnitsText()), nLayers);
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.NO3.getColumnText(), GlobalState.SpatialPool.NO3.getUnitsText()), nLayers);
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.DON.getColumnText(), GlobalState.SpatialPool.DON.getUnitsText()), nLayers);
  CellDependencyDataWriter.appendCsvHeaderSequence(sbCsv, String.format(fmtNoComma, GlobalState.SpatialPool.DOC.getColumnText(), GlobalState.SpatialPool.DOC.getUnitsText()), nLayers);

  // The first sequence always adds a leading comma that the data row does not have; drop it.
  return sbCsv.substring(1);
 }
 /**
  * Returns CSV data row text for the target cell.
  * @param gS
  * @return CSV data row text for the target cell
  */
 protected String getDataRowText( GlobalState gS)
 {
  int iCell = this.iTargetCell;
  int nLayers = gS.getLayerCount();
  StringBuilder sbCsv = new StringBuilder();
  // HYDROLOGY
  sbCsv.append(gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0));
  CellDependencyDataWriter.appendCsvTextSequence(sbCsv, gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_OUTFLOW), iCell, nLayers);
  CellDependencyDataWriter.appendCsvTextSequence(sbCsv, gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_STORED), iCell, nLayers);
  // NUTRIENT
  CellDependencyDataWriter.appendCsvTextSequence(sbCsv, gS.getSpatialDataPool(GlobalState.SpatialPool.NH4), iCell, nLayers);
  CellDependencyDataWriter.appendCsvTextSequence(sbCsv, gS.getSpatialDataPool(GlobalState.SpatialPool.NO3), iCell, nLayers);
  CellDependencyDataWriter.appendCsvTextSequence(sbCsv, gS.getSpatialDataPool(GlobalState.SpatialPool.DON), iCell, nLayers);
  CellDependencyDataWriter.appendCsvTextSequence(sbCsv, gS.getSpatialDataPool(GlobalState.SpatialPool.DOC), iCell, nLayers);
  return sbCsv.toString();
 }
 /**
  * Appends string that represents column names for the sequence of values in a data
  * row into the given buffer.
  * @param sbCsv <code>StringBuilder</code> buffer
  * @param prefix prefix for the sequence
  * @param nlayer number of layers
  */
 protected static void appendCsvHeaderSequence(StringBuilder sbCsv, String prefix, int nlayer)
 {
  String layerText;
  for(int iLayer = 0; iLayer < nlayer; iLayer++)
  {
   // The layer suffix is 1-based and is left off when there are fewer than 2 layers. For example,
   // nlayer 3 gives ",X_Layer1,X_Layer2,X_Layer3", nlayer 1 gives ",X", and nlayer 0 appends
   // nothing.
   layerText = (nlayer < 2) ? "" : new StringBuilder().append("_Layer").append(1+iLayer).toString();
   sbCsv.append(new StringBuilder().append(",").append(prefix).append(layerText).toString());
  }
 }
 /*
  * Appends string that represents the sequence of values in a data row into
  * the given buffer.
  * @param sbCsv <code>StringBuilder</code> buffer
  * @param data generic data
  * @param iCell index of cell
  * @param nlayer number of layers
  */
 protected static void appendCsvTextSequence(StringBuilder sbCsv, SpatialData data, int iCell, int nlayer)
 {
  for(int iLayer = 0; iLayer < nlayer; iLayer++)
  {
   sbCsv.append(new StringBuilder().append(",").append(data.getValueFlt(iCell, iLayer)).toString());
  }
 }
 /**
  * Appends string that represents the sequence of values in a data row into
  * the given buffer.
  * @param sbCsv <code>StringBuilder</code> buffer
  * @param data generic data
  * @param iCell index of cell
  * @param nlayer number of layers
  */
 protected static void appendCsvTextSequence(StringBuilder sbCsv, float[][] data, int iCell, int nlayer)
 {
  for(int iLayer = 0; iLayer < nlayer; iLayer++)
  {
   // The array is indexed [cell][layer]. An iCell outside the first dimension throws
   // ArrayIndexOutOfBoundsException.
   sbCsv.append(new StringBuilder().append(",").append(data[iCell][iLayer]).toString());
  }
 }
 /**
  * To-be-digested Data Rows
  */
 protected List<String> csvRows = new ArrayList<String>();
 /**
  * Target Cell Index
  */
 protected int iTargetCell;
}
