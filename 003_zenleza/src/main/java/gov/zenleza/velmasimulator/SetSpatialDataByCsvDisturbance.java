package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Disturbance that loads spatial pool data (one or more pools and/or layers) from a comma-separated-values text file.
 * The CSV file must contain a header line in which one column identifies the cell index and the other
 * columns identify the pool and layer to which the column data are applied.
 */
public class SetSpatialDataByCsvDisturbance implements IDisturbance {

  /**
   * Holds only the year, month and day of the event, copied into a new Calendar, so later changes
   * to the caller's Calendar do not move this event.
   */
  protected Calendar when;
  private String spatialDataFileFullName;

   /**
    * Construct a disturbance for the given event date.
    * @param when provides the year, month and day of month of this disturbance regardless of time-of-day.
    * @param spatialDataFileFullName the fully-qualified name of the file from which to load the data to apply.
    */
  public SetSpatialDataByCsvDisturbance(
          Calendar when, String spatialDataFileFullName) {

    if (when == null)
      throw new IllegalArgumentException("Calendar argument is null.");

    // Only the date fields are copied. The fresh instance keeps the time-of-day of the moment of
    // construction, which isSameDate ignores.
    int year = when.get(Calendar.YEAR);
    int month = when.get(Calendar.MONTH);
    int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
    this.when = Calendar.getInstance();
    this.when.set(year, month, dayOfMonth);

    this.spatialDataFileFullName = spatialDataFileFullName;

  }

  @Override
  public void apply(ISimulatorClock clock, GlobalState gS,
          CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager) {

    BufferedReader rdr = null;
    File spatialDataFile = null;
    try {

      // A name that does not exist as given is retried relative to the input data location
      // directory.
      spatialDataFile = new File(this.spatialDataFileFullName);
      if (!spatialDataFile.exists())
        spatialDataFile = new File(gS.getInputDataLocationDir(), this.spatialDataFileFullName);

      rdr = new BufferedReader(new InputStreamReader(new FileInputStream(
              spatialDataFile)));

      // Establish the column labels/data-keys and the column with index values.
      String iCellColumnKeyText = SpatialStateWriter.getCellIndexColumnHeaderText();
      // Stays -1 until a header matches the cell-index text. Only the first matching column is
      // used.
      int iCellColumnIndex = -1;
      List<Pair<String, Integer>> columnMetaData = new ArrayList<Pair<String, Integer>>();
      String csvLine = rdr.readLine();
      // An empty file gives a null first line, so nothing is applied and no error is reported.
      if (csvLine != null) {
        // We have a file header/first-line:
        String[] headerTokens = csvLine.split(",");
        for (int iCol = 0; iCol < headerTokens.length; ++iCol) {
          String iColHeaderText = headerTokens[iCol].trim();
          if (iColHeaderText.equals(iCellColumnKeyText)) {
            // Placeholder entry with layer -1 keeps columnMetaData aligned with the header
            // columns, because iDataCol indexes both the tokens and this list.
            columnMetaData.add(new Pair(iCellColumnKeyText, -1));
            if (iCellColumnIndex < 0)
              iCellColumnIndex = iCol;
          } else {
            // Translate the column header into the associated pool key and layer:
            String keyText = SpatialStateWriter.getPoolKeyText(iColHeaderText);
            int iLayer = SpatialStateWriter.getLayerIndex(iColHeaderText);
            columnMetaData.add(new Pair(keyText, iLayer));
          }
        }

        // A header without the cell-index column aborts the load. The exception is caught below
        // and printed, and no rows are applied.
        if (iCellColumnIndex < 0) {
          // But we are missing the cell index column required.
          throw new RuntimeException(new StringBuilder()
                  .append("Missing \"")
                  .append(SpatialStateWriter.getCellIndexColumnHeaderText())
                  .append("\" cell index column.")
                  .toString());
        }

        while ((csvLine = rdr.readLine()) != null) {
          // Parse each set of row data and update the spatial state data set:
          String[] csvTokens = csvLine.split(",");
          // String.split drops trailing empty tokens, so the bound is the shorter of the header and
          // the row: a trailing empty value leaves its pool value unchanged.
          for (int iDataCol = 0; iDataCol < Math.min(headerTokens.length, csvTokens.length); ++iDataCol) {

            // Parse the cell index from the line value:
            int iCell = Utils.tryParse(csvTokens[iCellColumnIndex], -1);
            if (iDataCol != iCellColumnIndex) {
              // Fetch the pool:
              String poolKeyText = columnMetaData.get(iDataCol).getLeft();
              int iLayer = columnMetaData.get(iDataCol).getRight();
              SpatialData poolData = gS.getSpatialDataPool(poolKeyText);
              // Columns whose header maps to no known pool are skipped without error.
              if (poolData != null) {
                // Parse the data value associated with the cell index and pool key:
                float cellValue = Utils.tryParse(csvTokens[iDataCol], Float.NaN);
                poolData.setValue(iCell, iLayer, cellValue);
              }
            }
          }
        }
      }

    } catch (Exception e) {
      // Failures are printed and swallowed, so the run continues.
      System.out.println(new StringBuilder().append(getDisturbanceNameText()).append(" FAILED with exception ").append(e.getMessage()).toString());
      e.printStackTrace();
    } finally {
      // The reader is closed on success and failure alike.
      if (rdr != null)
        try {
          rdr.close();
        } catch (IOException e1) {
          System.out.println(new StringBuilder().append(getDisturbanceNameText()).append(" FAILED to close source file.").toString());
          e1.printStackTrace();
          rdr = null;
        }
    }
  }

  public String getDisturbanceNameText() {
    return "Set Spatial Data By Csv Disturbance";
  }

  @Override
  public String getDetailsText() {
    StringBuilder sb = new StringBuilder();
    sb.append(getDisturbanceNameText());
    sb.append(String.format(" at: %1$tY-%1$tm-%1$td", when));
    sb.append(String.format(" using data from file \"%1$s\"", spatialDataFileFullName));
    return sb.toString();
  }

  @Override
  public void parseData(String[] tokens) {
    throw new Error(new StringBuilder().append(getDisturbanceNameText()).append(" parseData NOT IMPLEMENTED").toString());
  }

  /**
   * Check to see if the given calendar is equivalent to the date of this disturbance. Only years, months and days are considered; time-of-day
   * is ignored.
   *
   * @param other the date to compare.
   * @return true if this event occurs at the date supplied.
   */
  @Override
  public boolean isSameDate(Calendar other) {
    boolean sameDate = false;
    if (other != null) {

      int year = when.get(Calendar.YEAR);
      int otherYear = other.get(Calendar.YEAR);
      int month = when.get(Calendar.MONTH);
      int otherMonth = other.get(Calendar.MONTH);
      int dayOfMonth = when.get(Calendar.DAY_OF_MONTH);
      int otherDayOfMonth = other.get(Calendar.DAY_OF_MONTH);

      sameDate = (year == otherYear) && (month == otherMonth) && (dayOfMonth == otherDayOfMonth);
    }
    return sameDate;
  }

  @Override
  public Calendar getWhen() {
    return this.when;
  }
}
