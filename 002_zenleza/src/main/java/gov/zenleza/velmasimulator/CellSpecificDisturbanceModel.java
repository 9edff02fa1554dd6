/*
 * Keeps a per-cell schedule of disturbance dates and parameter groups read from a cell data file,
 * and answers which parameter groups apply for a given cell, loop, year and day. Properties passed
 * to the constructor set the active loops, the data file, the age modifier and the buffering mode.
 * The file is either parsed whole when its name is set, or parsed one year at a time from
 * isApplicable when full buffering is off. Both paths feed addDateToSchedule, which builds the
 * nested cell, year, day-range and parameter-ID maps that isApplicable and
 * getHistoricalDataAsCsvRows read. Subclasses supply the model name and the apply step.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

public abstract class CellSpecificDisturbanceModel implements IDisturbanceModel
{    
    protected File modelDirectory;
    protected File cellDataFile;

    /**
     * Loop numbers in which the disturbance may act, 1-based and sorted. It stays null until
     * initializeActiveLoops or setLegacyDefaultActiveLoops runs, and isApplicable reads it
     * directly, so one of them must run first.
     */
    protected Set<Integer> activeLoops;
    /*********************************************************************************************
     * Loops in which this disturbance generator is allowed perform it's function.(Calibration) (A
     * comma separated list of the loops numbers (index range [1, nth-Loop]) in which the
     * disturbance generator applies)
     ********************************************************************************************/
    @Description({
        "The comma-separated list of loop index numbers (range [1, nth-Loop]) in which the disturbance occurs.",
        "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
        "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"
    })
    @Calibration
    public void initializeActiveLoops(String propertyText)
    {
        if (activeLoops == null)
            activeLoops = new TreeSet<Integer>();
        
        // The set is reused and cleared, so a later call replaces the earlier loops rather than
        // adding to them.
        activeLoops.clear();

        // With null or empty text nothing is parsed, so the set stays empty and isApplicable
        // returns null for every loop until setLegacyDefaultActiveLoops fills it.
        if (!Utils.isNullOrEmpty(propertyText))
            Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);        
    }

    /**
     * Fills the active loops with every loop of the run, but only when none were configured; an
     * explicit list is left untouched.
     */
    public void setLegacyDefaultActiveLoops(GlobalState globalState)
    {
        if (activeLoops == null)
            activeLoops = new TreeSet<Integer>();
        
        if (activeLoops.isEmpty())
        {
            // No loops were set explicitly: default to all loops [1, n]
            String numberSetText = String.format("1-%1$s", globalState.numberOfLoops);
            // For example, numberOfLoops 10 gives the text "1-10", which parses to loops 1 through
            // 10.
            Utils.parseNumberSet(activeLoops, numberSetText, 1, Integer.MAX_VALUE);
        }
    }

    /**
     * Year whose data is buffered when full buffering is off; -1 means nothing is loaded yet, so
     * the next isApplicable call for a real year reloads.
     */
    private int currentYear = -1;


    @Description({
        "Set this property's value to the file name of a cell data file.",
        "The name may be either a fully-qualified path + name + .extension, or a simple name + .extension.",
        "When a simple file name + .extension is provided, its location is assumed to be the directory path",
        "specified by the simulation configuration for input data.",    
        "A .extension of \".csv\" indicates comma-separated data fields.",
        "Any other .extension (e.g. \".txt\") indicates whitespace data field separation.",
        "The cell data file specifies which cells are affected, the dates they are affected, and the parameters used to affect them.",
        "The file must contain one row of data for each affected cell, in this repeating format:",
        "<pre>",
        "iCell [year jdayRange gCount {(pID1 pCount1 p1 .. pN) (pID2 pCount2 p1 .. pN)}] [year jdayRange gCount ...]",
        "</pre>",
        "Note: the [], {} and () characters should NOT appear in the actual file.",
        "The iCell value must be the linear index of an iCell within the simulation watershed.",
        "The year values must be full year integer values (i.e. do NOT use 98 for 1998).",
        "The jdayRange field(s) values may be a single day value, or a dash-separated day range, e.g. \"121\" or \"90-180\".",
        "There must be no whitespace between the 2 range values and the dash-separator character.",
        "The jdayRange values must be within [1, 366], and for ranges, the second number must be greater than the first.",
        "The gCount value indicates how many parameter groups the preceding year,jdayRange pair applies to.",
        "The gCount value MUST be an integer.",
        "The pCount values also MUST be integer values.  They indicate how many parameters follow for a given pID."
        
    })
    @Calibration
    public void cellDataFileName(String propertyText) throws IOException
    {
        // A relative name is resolved against modelDirectory; an absolute one is used as given.
        cellDataFile = new File(propertyText);
        if ( !cellDataFile.isAbsolute() )
            cellDataFile = new File(modelDirectory, propertyText);
        // A new file discards all buffered schedules and resets currentYear, so demand loading
        // also starts over from the new file.
        cellSchedules.clear();
        currentYear = -1;
        
        // enableFullDataBuffer is read at call time, so the value in effect then decides whether
        // the whole file is parsed now with no year filter, or left for isApplicable to read one
        // year at a time.
        if (this.enableFullDataBuffer)
            loadCellData(cellDataFile, null);
    }    
    
    @InitializationDefault("+0")
    @Description({
        "(Optional) Specifies the number of years to subtract or add to the age of the cover in affected cells when the disturbance occurs.",
        "To set the cell's cover age to a specific number of years, specify a number, n, without any sign prefix.",
        "To add n years to a cell's cover age, prefix a plus (+) sign to the number n.",
        "To subtract n years to a cell's cover age, prefix a minus (-) sign to the number n.",
        "Subtraction halts at zero (e.g. a cover age of 7, given -10 as the modifier will result in 0, not -3 as the modified age).",
        "(Defaults to +0 (current cover age + 0) -- i.e. no change to the cover's age.)"
    })
    @Calibration
    public void initializeAgeModification(String propertyText)
    {
        ageM = new AgeModifier(propertyText);
    }
    protected AgeModifier ageM;
    
    @Description({
        "This disturbance can output spatial data map (.asc) files each time it occurs.",
        "The files provide a detailed report of how this disturbance affected each watershed cell.",
        "However, a large number files may be generated if this disturbance occurs frequently.",
        "This parameter is set \"false\" by default to reduce the number of files a simulation run generates.",
        "Change the parameter's setting to \"true\" to turn on reporting and generate map files."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean enableAutomaticSpatialReporting = false;    
    
    @InitializationDefault("false")
    @Description({
        "When set true, dimensions of the output file are set to bounding box of current watershed.",
        "When set false, dimensions of the output file match dimensions of original DEM grid ascii file.",
        "Default == false (i.e. output to the full DEM grid dimensions)."        
    })
    @Calibration
    protected boolean trimOutputToWatershedBoundary = false;
    
    @InitializationDefault("true")
    @Description({
        "When enableFullDataBuffer is true (default) all historical data is loaded",
        "from the file specified by the initializeHistoricalDataFile parameter at simulation startup.",
        "This may use a lot of memory, but runs quickly.",
        "When enableFullDataBuffer is false, data is read from the file on a per-simulation-year basis.",
        "This usually takes less memory, but runs less quickly, too."    
    })
    @Calibration
    protected boolean enableFullDataBuffer = true;    
    

    protected final boolean occursAtStepStart = false;    
    
    /**
     * @param modelDirectory -
     *            directory against which relative cell data file names are resolved
     * @param modelProps -
     *            set of properties for configuring this model
     */
    public CellSpecificDisturbanceModel(File modelDirectory, Properties modelProps)
    {
        try
        {
            this.currentYear = -1;
            this.modelDirectory = modelDirectory;
            // The schedule map is created before properties are applied, because cellDataFileName
            // clears it and, with full buffering on, fills it.
            this.cellSchedules = new HashMap<>();
            Utils.initializeObjectProperties(this,
                                    Calibration.class,
                                    InitializationDefault.class,
                                    modelProps);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any setup failure is printed and rethrown wrapped in IllegalArgumentException, so no
            // half-configured instance is returned.
            throw new IllegalArgumentException(ex);
        } // end try
    } // end constructor
        
    
    public abstract String getModelNameText();

    
    /**
     * Schedule keyed by cell index, then year, then day range, then parameter-group ID, giving
     * that group's values; a range scheduled with no groups maps to an empty map.
     */
    private Map<Integer, Map<Integer, Map<IntegerRange, Map<String, List<Double>>>>> cellSchedules;
    
    /**
     * Emits one CSV row per cell, with cells and years in ascending order. Each day range is
     * written after its year, followed by its group count and groups. Day ranges and
     * groups come out in HashMap order.
     */
    public List<String> getHistoricalDataAsCsvRows()
    {
        final String CSV_FIELD_TEXT_DELIM = ",";
        List<String> csvRows = new ArrayList<String>();
        
        if (cellSchedules != null)
        {
            List<Integer> sortedCells = new ArrayList<Integer>(cellSchedules.keySet());
            // Cells, and below them years, are sorted before writing; HashMap keys alone would
            // come out in no set order.
            Collections.sort(sortedCells);

            for(int iCell: sortedCells)
            {
                StringBuilder sbCsvRow = new StringBuilder();
                // For example, cell 1832 holding year 1975, range 90-180 and group bfs [1.1]
                // yields 1832, 1975, the range text, then 1, bfs, 1, 1.1, all comma-joined.
                sbCsvRow.append(iCell);
                
                Map<Integer, Map<IntegerRange, Map<String, List<Double>>>> yearSchedules = cellSchedules.get(iCell);                
                List<Integer> sortedYears = new ArrayList<Integer>(yearSchedules.keySet());
                Collections.sort(sortedYears);
                
                for(int iYear: sortedYears)
                {
                    Map<IntegerRange, Map<String, List<Double>>> jdayParameters = yearSchedules.get(iYear);
                    
                    for(Map.Entry<IntegerRange, Map<String, List<Double>>> jdayEntry: jdayParameters.entrySet())
                    {
                        IntegerRange jdayRange = jdayEntry.getKey();
                        // The year is repeated before every day range, so each range forms a full
                        // year, range, group-count record as in the input layout.
                        sbCsvRow.append(CSV_FIELD_TEXT_DELIM + iYear);
                        sbCsvRow.append(CSV_FIELD_TEXT_DELIM + jdayRange.toParsableString());
                        
                        Map<String, List<Double>> paramGroups = jdayEntry.getValue();
                        // The group count is the number of stored IDs, so a gCount of 0 in the
                        // input comes back as 0 with no groups after it.
                        sbCsvRow.append(CSV_FIELD_TEXT_DELIM + paramGroups.size());
                        
                        for(Map.Entry<String, List<Double>> paramEntry: paramGroups.entrySet())
                        {
                            sbCsvRow.append(CSV_FIELD_TEXT_DELIM + paramEntry.getKey());
                            
                            List<Double> paramsVals = paramEntry.getValue();
                            sbCsvRow.append(CSV_FIELD_TEXT_DELIM + paramsVals.size());
                        
                            // An empty value list writes only its count of 0; otherwise the values
                            // follow, joined by commas.
                            if (paramsVals.size() > 0)
                            {
                                String paramsText = Utils.makeString(paramsVals, CSV_FIELD_TEXT_DELIM);
                                sbCsvRow.append(CSV_FIELD_TEXT_DELIM + paramsText);                               
                            }
                        }
                    }
                }
                
                csvRows.add(sbCsvRow.toString());
            }
            return csvRows;
        }
        else
            return csvRows;
    }
    
    
    /**
     * Opens the file with the platform default charset, picks the delimiter and parses it; a null
     * loadYears keeps every year. Any failure, including one already wrapped by the reader
     * overload, is rethrown as a RuntimeException.
     */
    protected void loadCellData(File fullDataFile, IntegerRange loadYears)
    {
        try
        {
            try (BufferedReader rdr = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(fullDataFile))))
            {
                // The pattern is chosen from the file name alone; the tests use a .csv name for
                // comma data and a .txt name for whitespace data.
                String fieldSepPattern = IoUtils.getFieldDelimiterPattern(fullDataFile.getName());
                loadCellData(rdr, fieldSepPattern, loadYears);
            }
        }
        catch (Exception ex)
        {
            throw new RuntimeException("FAIL! Cannot load cell-specific disturbance data", ex);
        };
    }
    

    /**
     * Parses each line as one cell number followed by repeated year, day-range, group-count
     * records until its tokens run out, and stores only records whose year passes loadYears.
     */
    protected void loadCellData(BufferedReader rdr, String fieldSepPattern, IntegerRange loadYears)
    {
        String line = null;
        int iline = 0, ifield = 0;
        try
        {            
            while( (line = rdr.readLine()) != null)
            {
                iline++;
                // Only the first line may carry a byte-order mark; stripping it keeps the cell
                // number parseable.
                if (iline == 1) line = UtfBom.bomRemover(line);
                ifield = 0;
                
                // Tokens are trimmed, so padding such as " 1832 , 2001" does not break number
                // parsing. A blank line yields one empty token and fails on the cell number.
                String[] tokens = Arrays.stream(line.split(fieldSepPattern))
                                        .map(String::trim)
                                        .toArray(String[]::new);

                int iCell = Integer.parseInt(tokens[ifield++]);

                // Each pass consumes exactly one record; a line whose tokens end partway through a
                // record fails with an index error instead of being skipped.
                while (ifield < tokens.length)
                {
                    int year = Integer.parseInt(tokens[ifield++]);
                    // Day ranges must lie within [1, 366].
                    IntegerRange jDayRange = IntegerRange.parseIntegerRange(tokens[ifield++], 1, 366);
                    int gCount = Integer.parseInt(tokens[ifield++]);
                    
                    // A gCount of zero or less reads no groups and records the date alone, with an
                    // empty group map.
                    if (gCount > 0)
                    {
                        for(int iGroup = 0; iGroup < gCount; iGroup++)
                        {
                            String paramID = tokens[ifield++];
                            int pcount = Integer.parseInt(tokens[ifield++]);
                            List<Double> paramVals = new ArrayList<Double>();
                            
                            for(int iparam = 0; iparam < pcount; iparam++)
                                paramVals.add(Double.parseDouble(tokens[ifield++]));
                            
                            // The year filter runs after the tokens are consumed, so a dropped
                            // record still advances ifield and the next record starts at the right
                            // token. For example, with loadYears 1960-2010 a 1950 record is read,
                            // then dropped.
                            if ( loadYears == null || loadYears.isInRange(year) )
                                addDateToSchedule(iCell, year, jDayRange, paramID, paramVals);
                        }                    
                    }
                    else
                    {
                        if ( loadYears == null || loadYears.isInRange(year) )
                            addDateToSchedule(iCell, year, jDayRange);
                    }
                }
            }
        }
        catch(Exception ex)
        {
            // A duplicate group ID rejected by addDateToSchedule is also reported here, together
            // with its line.
            VelmaSimulatorEngine.anonLogger.severe(String.format("FAIL! Caught exception: %1$s", ex.toString()));
            // The line number is 1-based. ifield has already been incremented past the failing
            // token, so it equals that token's 1-based position; a bad range in the third token
            // reports field=3.
            String failFmt = "FAIL! Cell-specific disturbance date file: line=%1$s field=%2$s text=\"%3$s\"";
            String failMsg = String.format(failFmt, iline, ifield, line);
            throw new RuntimeException(failMsg, ex);
        }
    }    
    
    
    @Override
    public String getShortDetailsText()
    {
        StringBuilder sb = new StringBuilder();
        
        String modelNameText = getModelNameText();        
        sb.append(modelNameText);
        
        return sb.toString();
    }

    @Override
    public String getDetailsText()
    {
        // The detailed text is the same as the short text: the subclass's model name.
        StringBuilder sb = new StringBuilder(getShortDetailsText());
        
        return sb.toString();
    }
    
    @Override
    public abstract void apply(boolean isStepStart, ISimulatorClock clock,
                                        VelmaSimulatorEngine engine,
                                        List<IDisturbance> disturbances);
    
    /**
     * Returns the groups scheduled for the cell on that day. A date scheduled without groups gives
     * an empty map; an inactive loop or no matching cell, year and range gives null.
     */
    protected Map<String, List<Double>> isApplicable(int iCell, int loop, int year, int jDay)
    {
        if ( !activeLoops.contains(loop + 1) )
            return null;
        
        // Note: activeLoops uses loop number (range [1, n]).
        //       However, the iLoop value is an index number (range [0, n-1]),
        //       which is why the
        //       value is normalized by adding 1
        //       before trying to find in activeLoops.
        
        if (!this.enableFullDataBuffer && this.currentYear != year)
        {
            // With full buffering off, a change of year discards the buffer and rereads the file
            // for that single year, so calls alternating between years reread the file each time.
            // The loop check runs first, so inactive loops never trigger a read.
            long tStart = System.currentTimeMillis();
            this.cellSchedules.clear();
            
            loadCellData(this.cellDataFile, 
                        new IntegerRange(year));
            
            this.currentYear = year;
            long tStop = System.currentTimeMillis(); 
            long tElapsed = tStop - tStart;
            VelmaSimulatorEngine.anonLogger.info(String.format("Demand-loaded cell data file=\"%1$s\" year=%2$s tElapsed(ms)=%3$s",
                                                cellDataFile,
                                                currentYear,
                                                tElapsed));
        }
        
        Map<String, List<Double>> applicableParams = null;
            
        if (this.cellSchedules.containsKey(iCell))
        {
            Map<Integer, Map<IntegerRange, Map<String, List<Double>>>> yearSchedules = this.cellSchedules.get(iCell);
            if (yearSchedules.containsKey(year))
            {
                Map<IntegerRange, Map<String, List<Double>>> jdayParameters = yearSchedules.get(year);
                
                // Ranges are scanned in HashMap order and the first one containing jDay wins. With
                // overlapping ranges, such as 90-180 and 1-100 for day 95, which group set is
                // returned is not fixed.
                for(IntegerRange jDayRange: jdayParameters.keySet())
                    if (jDayRange.isInRange(jDay))
                    {
                        // The stored map itself is returned, so a caller that changes it changes
                        // the schedule.
                        applicableParams = jdayParameters.get(jDayRange);
                        break;
                    }
            }
        }
        
        return applicableParams;
    }
    
    
    /**
     * Records a date with no parameter groups; isApplicable then returns an empty map for that
     * day.
     */
    protected void addDateToSchedule(int iCell, int year, IntegerRange jDayRange)
    {
        addDateToSchedule(iCell, year, jDayRange, null, null);
    }
    
    
    protected void addDateToSchedule(int iCell, int year, IntegerRange jDayRange, String parameterID, List<Double> parameters)
    {
        // Missing cell, year and range levels are created on demand, so a range entry exists even
        // when no parameter ID follows.
        if (!cellSchedules.containsKey(iCell))
            cellSchedules.put(iCell, new HashMap<>());
            
        Map<Integer, Map<IntegerRange, Map<String, List<Double>>>> yearSchedules = this.cellSchedules.get(iCell);
        if (!yearSchedules.containsKey(year))
            yearSchedules.put(year, new HashMap<>());
            
        Map<IntegerRange, Map<String, List<Double>>> jdayParameters = yearSchedules.get(year);
        if (!jdayParameters.containsKey(jDayRange))
            jdayParameters.put(jDayRange, new HashMap<>());
        
        Map<String, List<Double>> paramGroups = jdayParameters.get(jDayRange);
        
        // A null or empty ID stops here, once the range entry exists, leaving the date scheduled
        // with no groups.
        if (Utils.isNullOrEmpty(parameterID))
            return;
        
        // The list is stored as passed, not copied. A second group with the same ID under the same
        // cell, year and range is rejected; other IDs or ranges merge into the existing maps.
        if (!paramGroups.containsKey(parameterID))
            paramGroups.put(parameterID, parameters);
        else
        {
            String failMsg = String.format("FAIL! Multiple parameter groups for single jdayRange: iCell=%1$s year=%2$s jdayRange=%3$s",
                                            iCell, year, jDayRange);
            throw new IllegalArgumentException(failMsg);
        }
    }

    protected boolean isEligibleStepPhase(boolean isStepStart)
    {
        // Returns true for every call made outside the step-start phase.
        if ( isStepStart )  // Does NOT occur when step starts
            return false;
        
        return true;
    }
} // end class CellSpecificDisturbanceModel
