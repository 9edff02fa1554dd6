package gov.zenleza.velmasimulator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * CellDependencyDataWriterManager.
 */
@Deprecated
public class CellDependencyDataWriterManager
{
 public void setOutputLocation(File outputLocation)
 {
  this.outputLocation = new File(outputLocation.getPath());
 }
 public void setOutputLocation(String outputLocationFullPath)
 {
  this.outputLocation = new File(outputLocationFullPath);
 }
 public int getNumberOfWriters()
 {
  return this.writers.size();
 }
 /**
  * Adds Cell-Dependency-Data writers for the given list of target cell indices.
  * @param targetCellIndices list of target cell indices
  */
 public void addWriters(Iterable<Integer> targetCellIndices)
 {
  // Each index gets its own writer. Duplicate indices give writers that share one file name, so
  // both append to the same file.
  int iTargetCell;
  for(Integer integer : targetCellIndices)
  {
   iTargetCell = (int)integer;
   this.writers.add(new CellDependencyDataWriter(iTargetCell));
  }
 }
 /**
  * Updates all Cell-Dependency-Data writers by adding one row of dependency data.
  * @param gS state space data
  */
 public void updateAllWriters(GlobalState gS)
 {
  for(CellDependencyDataWriter writer : this.writers)
  {
   writer.addCellDependencyData(gS);
  }
 }
 /**
  * Writes the accumulated rows of all Cell-Dependency-Data writers
  * and flushes them.
  * @param gS state space data
  */
 public void writeAllWriters(GlobalState gS)
 {
  for(CellDependencyDataWriter writer : this.writers)
  {
   // full file name = outputPath + fileName
   File fullFile = new File(this.outputLocation, CellDependencyDataWriterManager.getFileName(writer.getTargetCellIndex()));
   writer.writeCellDependencyData(gS, fullFile.getPath());
  }
 }
 /**
  * Returns file name.
  * @param iTargetCell index of target cell
  * @return file name
  */
 public static String getFileName(int iTargetCell)
 {
  // For example, cell 42 gives "EdgeCell_42.csv".
  return new StringBuilder().append("EdgeCell_").append(iTargetCell).append(".csv").toString();
 }
 /**
  * Writers.
  */
 protected List<CellDependencyDataWriter> writers = new ArrayList<>();
 /**
  * Outgoing edge destination output folder.
  */
 protected File outputLocation;
}
