package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/** Implements the burn disturbance model which manages which eligible
* pixels are advertised on the disturbance manager's work list for the
* current day and when these pixels become actually burned.
*/
public class BurnDisturbanceModel extends MappedOccurrenceDisturbanceModel {

    /** The saturation fraction in a pixel below/at which a burn can occur. */
    @Description("The saturation fraction in a pixel below/at which a burn can occur.")
    @Calibration
    float moistureThreshold;

    /** The number of days prior to the current day used
    * when computing the accumulated precipitation value. */
    @Description({"The number of days prior to the current day used",
            "when computing the accumulated precipitation value."})
    @Calibration
    int accumulatedPrecipDayCount;

    /** The amount of precipitation (in mm) accumulated over the
    * accumulatedPrecipDayCount prior days below/at which a burn can occur. */
    @Description({"The amount of precipitation (in mm) accumulated over the accumulatedPrecipDayCount",
            "below/at which a burn can occur."})
    @Calibration
    float accumulatedPrecipThreshold;

    /** The current day's amount of precipitation (in mm) below/at which a burn can occur. */
    @Description("The current day's amount of precipitation (in mm) below/at which a burn can occur.")
    @Calibration
    float currentDayPrecipThreshold;

    /** The (gC/m^2) quantity of fuel (above-ground litter) in a cell above/at which a burn can occur. */
    @Description("The (gC/m^2) quantity of fuel (above-ground litter) in a cell above/at which a burn can occur.")
    @Calibration
    float fuelThreshold;

    /** The burn loss constant used to calculate the per-pixel burn fraction.<br>
    * burnFraction = exp(-burnLossK * saturationFraction)<br>
    * Value must be >= 0
    */
    @Description({"The burn loss constant used to calculate the per-pixel burn fraction.",
        "burnFraction = exp(-burnLossK * saturationFraction)",
        "Value must be >= 0"})
    @Calibration
    float burnLossK;

    /** List of eligible pixels remaining to burn during current year. */
    private List<Integer> eligiblePixels = null;

   /** Constructor for this class.
   * @param modelDirectory The directory path into which model configuration and
   *                       operational information is stored/retrieved.
   * @param modelProps The model properties
   */
    public BurnDisturbanceModel(File modelDirectory, Properties modelProps) {
        super(modelDirectory, modelProps);
    }

    /** returns the name text identifying the disturbance type.
    * @return the name text identifying the disturbance type.
    */
    public String getModelNameText() {
        return "Burn Disturbance Model";
    }

    /** returns a string of specific current parameter settings and active state.
    * @return a string of specific current parameter settings and active state.
    */
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder(getShortDetailsText());
        sb.append(String.format(" burnLossK=%1$f", burnLossK));
        sb.append(String.format(" moisture <= %1$f", moistureThreshold));
        sb.append(String.format(" precip DayCount=%1$d", accumulatedPrecipDayCount));
        sb.append(String.format(" accumulated threshold <= %1$f", accumulatedPrecipThreshold));
        sb.append(String.format(" current-day threshold <= %1$f", currentDayPrecipThreshold));
        sb.append(String.format(" fuel >= %1$f", fuelThreshold));

        return sb.toString();
    }

    /** Performs model-specific processing.
    * @param isStepStart true if step start from clock.getLoopStep(), else false.
    * @param clock The clock that can be used to access day and loop information.
    * @param gS The GlobalState singleton object.
    * @param dMgr DisturbanceManager calling this method.
    */
    public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, List<IDisturbance> dMgr) {

        //use of jDay should be consistent with the method used to increment the clock 
        int jDayNow = clock.getDayOfYear();
        // Work happens only inside the jDayApplicableStart..jDayApplicableStop window, both ends
        // inclusive, and only in the eligible step phase. Any other call drops this year's
        // remaining pixels.
        if (isEligibleStepPhase(isStepStart) && (jDayNow >= jDayApplicableStart) && (jDayNow <= jDayApplicableStop) ) {

            // A null list means this year's candidates have not been picked yet. It is built once,
            // on the first eligible day, and then only shrinks as pixels burn.
            if (eligiblePixels == null) {
                eligiblePixels = new ArrayList<Integer>(gS.getSidCount());
                // SIDs run from 1 through getSidCount inclusive.
                for (int iSid=1; iSid<=gS.getSidCount(); iSid++) {
                    int iCell = gS.getSidValueAt(iSid);
                    // Year eligibility is fixed when the list is built. A cover change later in
                    // the year neither adds nor removes a pixel.
                    if ( isBurnableThisYear(iCell, clock, gS) ) {
                        eligiblePixels.add(iCell);
                    }
                }
            }

            if (eligiblePixels.size() > 0) {

                //set up list of pixels that must wait
                List<Integer> waitPixels = new ArrayList<Integer>(eligiblePixels.size());
                //set up scheduling list
                List<Integer> burnPixels = new ArrayList<Integer>(eligiblePixels.size());

                //determine which pixels are ready to be burned now or must wait until later
                for (Integer eligibleCell : eligiblePixels) {
                    int iCell = eligibleCell.intValue();
                    // Pixels that fail today's weather or fuel test stay on the list and are
                    // retried on the next eligible day.
                    if ( isBurnableNow(iCell, gS.getClock(), gS) ) {
                        burnPixels.add(iCell);
                    } else {
                        waitPixels.add(iCell);
                    }
                }

                
                //schedule the pixels ready to be burned now
                if (burnPixels.size() > 0) {
                    // The disturbance gets its own copy of the current date.
                    Calendar burnDate = (Calendar) clock.getNow().clone();
                    IDisturbance iDisturbance
                            = new BurnDisturbance(burnDate, burnPixels, burnLossK, ageM);
                    // Burned pixels do not go back on the list, so each pixel is scheduled at most
                    // once per year.
                    dMgr.add(iDisturbance);
                    
                    //output details about scheduled item
                    GlobalState.anonLogger.info(new StringBuilder("Scheduled at ")
                        .append(DisturbanceModelManager.getStepPhaseText(isStepStart))
                        .append(" ")
                        .append(iDisturbance.getDetailsText()).toString());
                }

                //replace the list with the waiting pixels
                eligiblePixels = waitPixels;
                //output status details
                GlobalState.anonLogger.info(getStatusText(gS.getClock(), gS, "remain unburnt."));
            }

            // -----------------
            // check if current step is the last step of the year
            // if all pixels have not been burned report those that will never get burned now
            if (jDayNow == clock.getDaysInYear()) {
                //if still have eligible pixels left to remain unburned for this year
                if (eligiblePixels.size()>0) {
                    //output status details
                    GlobalState.anonLogger.info(getStatusText(clock, gS, "dropped and never burnt."));
                }
                // reset year's list of pixels to play with
                eligiblePixels = null;
            }

        } else if (isEligibleStepPhase(isStepStart)) { //wrong time of year
            //if still have eligible pixels left to remain unburned for this year
            if (eligiblePixels != null && eligiblePixels.size()>0) {
                //output status details
                GlobalState.anonLogger.info(getStatusText(clock, gS, "dropped and never burnt."));
            }
            // reset year's list of pixels to play with
            eligiblePixels = null;
        }

    }

    /** Returns a status message describing the count and fate of the eligible pixels.
    * @param clock the simulator clock used to access date information
    * @param gS GlobalState reference used to access model parameters
    * @param statusText brief text describing the eligible pixel fate
    *
    * @return status message describing cell count and fate
    */
    private String getStatusText(ISimulatorClock clock, GlobalState gS, String statusText) {
        // This dereferences eligiblePixels, so it must only be called while the list is non-null.
        return new StringBuilder("At ")
            .append(clock.getDateString())
            .append(" ")
            .append(eligiblePixels.size())
            .append(" eligible pixels ")
            .append(statusText).toString();
    }

    /** returns true if the requested pixel meets the condition which makes it eligible to be burned this year.
    * @param iCell the requested pixel number
    * @param clock the simulator clock used to access date information
    * @param gS GlobalState reference used to access model parameters
    *
    * @return true if the requested pixel meets the condition which makes it eligible to be burned this year.
    */
    private boolean isBurnableThisYear (int iCell, ISimulatorClock clock, GlobalState gS) {
        //check cover applicabilty
        boolean isCorrectCover =  applicableCoverIds.contains(gS.getCoverIdAt(iCell));

        //check occurrence schedule applicability
        int curYear = clock.getYear();
        // Every cell needs an entry here. A missing entry fails when it is unboxed.
        int dataId = occurrenceDataIdMap.get( iCell ).intValue();
        int burnFrequency = occurrenceDataTable.get(dataId).getOccursFrequency();
        int knownBurnYear = occurrenceDataTable.get(dataId).getKnownOccursYear();
        // The frequency > 0 test comes first, so a frequency of 0 never burns and never divides by
        // zero. For example, known year 2003 with frequency 5 burns in 2008 and 2013, and also in
        // 1998, since -5 % 5 == 0. 2001 gives -2 % 5 == -2 and does not burn.
        boolean isApplicableYear =
                ( burnFrequency>0 ) && ( (curYear-knownBurnYear) % burnFrequency == 0 );

        // The pixel must have an applicable cover and fall in a scheduled year.
        if ( isApplicableYear && isCorrectCover ) {
            return true;
        } else {
            return false;
        }
    }

    /** returns true if the requested pixel meets the current conditions to be burned now.
    * @param iCell the requested pixel number
    * @param clock the simulator clock used to access date information
    * @param gS GlobalState reference used to access model parameters
    *
    * @return true if the requested pixel meets the current conditions to be burned now.
    */
    private boolean isBurnableNow(int iCell, ISimulatorClock clock, GlobalState gS) {

        //check precipitation conditions
        int iNow = clock.getLoopStep();
        // Snow counts as precipitation too.
        float todaysPrecip = gS.getRainAt(iCell, clock) + gS.getSnow(iCell,  clock);
        boolean isDryEnough = todaysPrecip <= currentDayPrecipThreshold;
        //compute accumulated precipitation
        float accumulatedPrecip = 0;
        // This clamp keeps the look-back from starting before loop step 0.
        int iStartDay = iNow-accumulatedPrecipDayCount;
        if (iStartDay < 0) {
            iStartDay = 0;
        }
        // Only days before today are summed, not today itself. For example, loop step 10 with a
        // count of 3 sums steps 7, 8 and 9 and steps accumulatorClock forward once per day.
        ISimulatorClock accumulatorClock = clock.getOffsetClock(iStartDay - iNow);
        for (int iDay=iStartDay; iDay < iNow; iDay++) {
            accumulatedPrecip += gS.getRainAt(iCell, accumulatorClock)
                    + gS.getSnow(iCell, accumulatorClock);
            accumulatorClock.incrementDay();
        }
        isDryEnough = isDryEnough && accumulatedPrecip <= accumulatedPrecipThreshold;
        
        //check soil moisture conditions
        float soilMoisture = gS.getVolumetricSoilMoistureAt(iCell, 0);
        // All three moisture tests must hold, and every threshold is inclusive.
        isDryEnough = isDryEnough && soilMoisture <= moistureThreshold;

        //check for sufficient fuel
        CoverSpecies curCover = gS.getCoverAt(iCell);
        // Fuel carbon is the detritus N pool times the current cover's C:N ratio. For example, 2
        // gN/m^2 at C:N 50 gives 100 gC/m^2.
        float detritusLeafC = gS.getSpatialDataPool(
            GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0)
                * curCover.detritusLeafCtoN;
        float detritusAgStemC = gS.getSpatialDataPool(
            GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0)
                * curCover.detritusAgStemCtoN;
        float fuelCarbon = detritusLeafC + detritusAgStemC;
        // Fuel exactly equal to fuelThreshold still counts as enough.
        boolean hasEnoughFuel = fuelCarbon >= fuelThreshold;
        
        if (isDryEnough && hasEnoughFuel) {
            return true;
        } else {
            return false;
        }
    }

    /** Main method allows utility method testing.
    * @param args command line argument list.
    * @throws java.io.IOException if file I/O errors occur.
    */
    public static void main(String[] args) throws IOException {

        //parse command line
        if (args.length > 6) {

            //decode
            String fullName = args[0];
            // At least seven arguments are needed. With fewer, main prints nothing.
            int startYear = Integer.parseInt(args[1]);
            int startCol = Integer.parseInt(args[2]);
            int endCol = Integer.parseInt(args[3]);
            int frequencyCol = Integer.parseInt(args[4]);
            int rowCount = Integer.parseInt(args[5]);
            int colCount = Integer.parseInt(args[6]);

            String fieldSepPattern = IoUtils.getFieldDelimiterPattern(fullName);
            String[] attributeRows = IoUtils.loadStrings(fullName);

            //set up Burn Data Records
            List<OccurrenceDataRecord> burnDataRows
                = buildBurnDataRecordRows(attributeRows,
                fieldSepPattern, startYear, startCol, endCol, frequencyCol);

            //set up Burn Data Table
            HashMap<Integer,OccurrenceDataRecord> burnDataTable
                = buildBurnDataTable(burnDataRows, startYear);

            //set up Burn Data Cell ID Map
            List<Integer> burnDataIdMap = buildBurnDataIdMap(burnDataRows, burnDataTable);

            //for debugging only, display a representation of the map data table
            for (int i : burnDataTable.keySet()) {
                System.out.print(i);
                System.out.print(" " + burnDataTable.get(i).getOccursFrequency());
                System.out.print(" " + burnDataTable.get(i).getKnownOccursYear());
                System.out.println();
            }
            //for debugging only, display a representation of the map
            for (int i=0; i<burnDataIdMap.size(); i++) {
                // Entries are printed in the order given by Utils.getInvertedIndex, not in list
                // order.
                int mapIndex = Utils.getInvertedIndex(i, rowCount, colCount);
                System.out.println(burnDataIdMap.get(mapIndex));
            }

            //summarize
            System.out.println("size attributeRows=" + attributeRows.length);
            System.out.println("size  burnDataRows=" + burnDataRows.size());
            System.out.println("size burnDataIdMap=" + burnDataIdMap.size());
            
        }
    }

    /** Summarizes row data.
     * @param attributeRows table of attribute text records.
     * @param fieldSepPattern regular expression separating adjacent attribute fields.
     * @param startYear the first year of the time series of numeric-data columns.
     * @param startCol col number for start year.
     * @param endCol col number for end year.
     * @param frequencyCol col number for frequency value.
     * @return list of BurnDataRecord in row-column order.
     */
    private static List<OccurrenceDataRecord> buildBurnDataRecordRows(String[] attributeRows,
        String fieldSepPattern, int startYear, int startCol, int endCol, int frequencyCol) {

        List<OccurrenceDataRecord> burnDataRows = new ArrayList<OccurrenceDataRecord>();
        for (int iRow=0; iRow<attributeRows.length; iRow++) {
            // Row 0 is a header and is never parsed. A file with only a header yields an empty
            // list.
            if (iRow > 0) { //zero offset row is header
                OccurrenceDataRecord burnRecord = getBurnDataRecord(
                        attributeRows[iRow], fieldSepPattern, startYear, startCol, endCol, frequencyCol);
                burnDataRows.add( burnRecord );
            }
        }

        return burnDataRows;
    }

    /** Summarizes row data.
     * @param burnDataRows attribute details for each row and column.
     * @param startYear the first year of the time series of numeric-data columns.
     * @return map of BurnDataRecord keyed by occurDataId.
     */
    private static HashMap<Integer,OccurrenceDataRecord> buildBurnDataTable(
        List<OccurrenceDataRecord> burnDataRows, int startYear) {

        HashMap<Integer,OccurrenceDataRecord> burnDataTable
            = new HashMap<Integer,OccurrenceDataRecord>();

        //create column offset zero element for pixel with no creation/occurrence
        int indexer = 0;
        // Id 0 is reserved with frequency 0, so any pixel mapped to it never burns.
        int knownBurnYear = startYear;
        //a value of zero prevents the pixel ever being burned
        int burnFrequency = 0;

        burnDataTable.put( indexer,
            new OccurrenceDataRecord(burnFrequency, knownBurnYear) );

        indexer++;

        //place unique creation/occurrence records in burnDataTable
        for (OccurrenceDataRecord curBurnRec : burnDataRows) {
            //put curBurnRec in burnDataTable if it is not yet there
            if ( ! burnDataTable.containsValue(curBurnRec) ) {
                burnDataTable.put(indexer, curBurnRec);
                indexer++;
            }
        }

        return burnDataTable;
    }

    /** Summarizes row data.
     * @param burnDataRows attribute details for each row and column.
     * @param burnDataTable table of BurnDataRecord keyed by occurDataId.
     * @return list of tableColumnOffset pointing into burnDataTable for each cell.
     */
    private static List<Integer> buildBurnDataIdMap(List<OccurrenceDataRecord> burnDataRows,
        HashMap<Integer,OccurrenceDataRecord> burnDataTable) {
        List<Integer> burnDataIdMap = new ArrayList<Integer>();

        for (OccurrenceDataRecord curBurnRec : burnDataRows) {
            //search burnDataTable for matching creation/occurrence record
            for (int curBurnTableKey : burnDataTable.keySet()) {
                // The table was built from these same rows, so every row finds a match and gets
                // exactly one id. The map keeps the row order of burnDataRows.
                if (curBurnRec.equals( burnDataTable.get(curBurnTableKey) ) ) {
                    burnDataIdMap.add(curBurnTableKey);
                    break; //find next curBurnRec in burnDataRows
                }
            }
        }

        return burnDataIdMap;
    }

    /** Assembles attributes for a row.
     * @param attributeRow text describing a row of attribute data.
     * @param fieldSepPattern regular expression separating adjacent attribute fields.
     * @param startYear the first year of the time series of numeric-data columns.
     * @param startCol col number for start year.
     * @param endCol col number for end year.
     * @param frequencyCol col number for frequency value.
     *
     * @return a BurnDataRecord for the row.
     */
    private static OccurrenceDataRecord getBurnDataRecord(String attributeRow,
        String fieldSepPattern, int startYear, int startCol, int endCol, int frequencyCol) {

        int knownBurnYear = startYear;
        //a value of zero prevents the pixel ever being burned
        int burnFrequency = 0;

        String[] tokens = attributeRow.split(fieldSepPattern);

        // This column holds the number of burn years. A count of 0 or less leaves frequency 0, so
        // the pixel never burns.
        int burnYearCount = Integer.parseInt(tokens[frequencyCol]);
        if (burnYearCount>0) { //ok to process time-series columns, else keep default occursFrequency

            int columnCount = endCol - startCol + 1;
            //identify the first year in the time-series with a value > 0 as the knownBurnYear
            for (int i=0; i<columnCount; i++) {
                int iCol = startCol+i;
                // Blank year columns are skipped. Any other non-numeric token throws
                // NumberFormatException.
                if ( tokens[iCol].trim().isEmpty() ) {
                    //skip empty columns
                } else { //process non-empty column
                    int colValue = Integer.parseInt( tokens[iCol] );
                    if (colValue > 0) {
                        // The first positive column sets the known year. For example, startYear
                        // 2000 with the first positive value at offset 3 gives 2003. If no column
                        // is positive, startYear is kept.
                        knownBurnYear = startYear+i;
                        break;
                    }
                }
            }

            //derive the frequency from the number of years and the occurrence count
            int yearsCount = endCol-startCol+1;
            // For example, 10 year columns with 3 burns gives frequency 8. A count equal to the
            // column count gives 1, a burn every year. A count above the column count gives 0 or
            // less, so the pixel never burns.
            burnFrequency = yearsCount - burnYearCount + 1;
        }

        return new OccurrenceDataRecord(burnFrequency, knownBurnYear);
    }

}
