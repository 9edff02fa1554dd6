package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * A {@link SurfaceDepositionDisturbance } model based on data contained in a known-format text file.
 */
public class SurfaceDepositionDisturbanceModel implements IDisturbanceModel {

    //<editor-fold defaultstate="collapsed" desc="Injected Values">
    /**
     * The directory that relative data file names are resolved against.
     */
    private File modelDirectory;

    /**
     * Initializes the set identifying specific loops within which disturbance records are entered into the input set.
     * 
     * @param propertyText comma-separated list of loop index numbers in the range 1 to nth-Loop,
     * where entries may be either single loop numbers or start-end (dash-separated).
     */
    @Description({
        "The comma-separated list of loop index number (range [1, nth-Loop]) in which the spatial data pool is set.",
        "Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
        "A valid loop index number is any positive whole number between 1 and the number of loops specified for the simulation run.",
        "For example, in a simulation run for 10 loops, this text triggers output in loops 1, 3 through 5 and 10, inclusive: 1, 3-5, 10"
    })
    @Calibration
    public void initializeActiveLoops(String propertyText) {
        // Created on the first call only. Each later call clears and refills the same set, so a
        // new setting replaces the earlier list rather than adding to it.
        if (activeLoops == null) {
            activeLoops = new TreeSet<>();     // Needs ordered enumeration.
        }
        activeLoops.clear();
        // The lower bound of 1 matches the 1-based loop numbers that isActiveNow tests, since it
        // adds 1 to the clock's loop.
        Utils.parseNumberSet(activeLoops, propertyText, 1, Integer.MAX_VALUE);
    }
    /**
     * The set identifying specific loops within which disturbance records are entered into the input set.
     */
    protected Set<Integer> activeLoops;

    /**
     * When true, the deposition is applied at the start of a step; otherwise at the end of a step.
     */
    @Description({
        "Boolean flag that specifies whether the spatial data pool is set at the start or end of applicable simulation steps.",
        "When \"true\", the specified spatial data is set at the start.  ",
        "When \"false\" (default) the specified spatial data is set at the end."
    })
    @InitializationDefault("false")
    @Calibration
    protected boolean occursAtStepStart = false;

    /**
     * The name of the target Spatial Pool for depositions.
     */
    @Description({
        "The name of the surface spatial data pool to deposit amounts onto.",
        "WARNING: It is an error to leave this parameter unspecified!",
        "Spelling and capitalization of the pool name must be exact.",
        "Common spatial pools targeted are:",
        "  SURFACE_NH4, SURFACE_NO3, SURFACE_DON and SURFACE_DOC."
    })
    @InitializationDefault("")
    @Calibration
    String targetSurfacePoolName = "";

    /**
     * The name of the text file containing the cell deposition dates and amounts.
     */
    @Description({
        "The name of a comma-separated values (.csv) file that specifies cell deposition dates and amounts.",
        "When the specified name is not a fully-qualified path+name, it is assumed to reside",
        "under the specified inputDataLocationDirName/inputDataLocationRootName parameter pair.",
        "WARNING: It is an error to leave this parameter unspecfied!",
        "Each record of the file must contain the following fields, in this order:",
        "Field  0 : Linear cell index of inlet cell",
        "Field  1 : Year Range (either a single year, e.g. 2003, or a dash-separated range, e.g. 2003-2010)",
        "Field  2 : Jday Range (either a single Julian day, e.g. 120, or a dash-separated range, e.g. 90-205)",
        "Field  3 : deposition amount: amount to deposit on this cell, in units appropriate for the target pool.",
        "[ . . . ] fields 1 through 3 may be repeated for different year, jday, value triplets.",
        "WARNING: It is an error to specify the same year, jday pair more than once per record.",
        "WARNING: year and jday values must be valid date values in the context of the simulation."
    })    
    @InitializationDefault("")
    @Calibration
    protected String cellDepositionDataFileName = "";
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Internal Values">
    /**
     * The fully-qualified name of the text file that the model instance was initialized from.
     */
    protected File cellDepositionFullFile = null;

    /**
     * The cell deposition values loaded for trigger dates at model initialization.
     */
    protected Map<Integer, CellValuesCalendar> cellDepositionValues = null;

    /**
     * A pre-processed collection of date values to trigger data injection at.
     */
    protected Map<Integer, Set<Integer>> triggerDates = null;

    /**
     * A list of available spatial data pool resources for deposition bookkeeping.
     */
    private List<ISpatialDataProvider> availableSpatialDataProviders = null;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Model Constructor">
    public SurfaceDepositionDisturbanceModel(File modelDirectory, Properties modelProps) {
        // Every failure, including a missing or unreadable data file, leaves this constructor as
        // an IllegalArgumentException. Other exception types are printed and then replaced by one
        // that carries no message.
        try {
            // This must run first, because the injected file name is read below and the trigger
            // test reads the other injected values.
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);

            this.modelDirectory = modelDirectory;

            // A relative name is resolved against the model directory. For example, "dep.csv"
            // becomes modelDirectory/dep.csv. The directory must therefore be assigned before this
            // step.
            this.cellDepositionFullFile = new File(cellDepositionDataFileName);
            if (!cellDepositionFullFile.isAbsolute()) {
                cellDepositionFullFile = new File(this.modelDirectory, cellDepositionDataFileName);
            }
            // The trigger index is derived from the loaded values, so loading must come before
            // building the index.
            this.cellDepositionValues = getCellValuesCalendars(cellDepositionFullFile);

            this.triggerDates = buildTriggerData(cellDepositionValues);

        } catch (IllegalArgumentException ex) {
            // Retain illegal argument errors.
            throw new IllegalArgumentException(ex);
        } catch (Exception ex) {
            // Report anything else as illegal argument.
            ex.printStackTrace();
            throw new IllegalArgumentException();
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="IDisturbanceModel Implementation">
    @Override
    public String getShortDetailsText() {
        return "Surface Deposition Disturbance Model";
    }

    @Override
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder();
        sb.append(getShortDetailsText());
        // This is the resolved path, either absolute or under the model directory, not the name as
        // configured.
        sb.append(String.format(" using data from file \"%1$s\"", cellDepositionFullFile.getPath()));
        return sb.toString();
    }

    @Override
    public void apply(
            boolean isStepStart, 
            ISimulatorClock clock, 
            VelmaSimulatorEngine simEngine, 
            List<IDisturbance> dList
        ) {

        if (isActiveNow(isStepStart, clock)) {
            // The clone gives the disturbance its own Calendar object instead of the one returned
            // by the clock.
            Calendar nowDate = (Calendar) clock.getNow().clone();
            SurfaceDepositionDisturbance iDisturbance = new SurfaceDepositionDisturbance(
                    nowDate, 
                    targetSurfacePoolName,
                    cellDepositionValues);
            // This passes whatever list was last given to setSpatialDataProvider, or null if it
            // was never called.
            iDisturbance.setSpatialDataProvider(this.availableSpatialDataProviders);
            dList.add(iDisturbance);
            VelmaSimulatorEngine.anonLogger.info(new StringBuilder("Scheduled at ")
                    .append(DisturbanceModelManager.getStepPhaseText(isStepStart))
                    .append(" ")
                    .append(iDisturbance.getDetailsText()).toString());
        }
    }
    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="Internal Methods">
    /**
     * Sets available reference to CellSpatialDataProviders for state bookkeeping.
     *
     * @param availablePoolProviders - list of CellSpatialDataProviders this disturbance objects can bookkeep deposition
     * against.
     */
    public void setSpatialDataProvider(List<ISpatialDataProvider> availablePoolProviders) {
        this.availableSpatialDataProviders = availablePoolProviders;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Class Methods">
    /**
     * Gets a map containing all valid cell values and calendar dates read from the
     * specified text file.
     *
     * @param waterDrainDataFullFile the fully-qualified name of the data file.
     * @return A map containing all valid cell values and calendar dates read from the file, with the index number of
     * each cell used as match keys.
     * @throws RuntimeException on an error during the read operation.
     */
    protected Map<Integer, CellValuesCalendar> getCellValuesCalendars(
            File waterDrainDataFullFile
    ) {
        // Rows are keyed by cell index. A later row for the same cell replaces the earlier one
        // rather than merging with it.
        Map<Integer, CellValuesCalendar> cellValues = new HashMap<>();
        BufferedReader rdr = null;
        String line = null;
        int iLine = 0;

        try {
            rdr = new BufferedReader(new InputStreamReader(new FileInputStream(waterDrainDataFullFile)));

            while ((line = rdr.readLine()) != null) {
                // Only the first line is checked for a byte-order mark and a header. A non-numeric
                // line further down goes to the parser like any other row.
                if (iLine == 0) {
                    line = UtfBom.bomRemover(line);
                    if (!Utils.startsWithNumber(line)) {
                        // Ignore non-numeric header record.
                        ++iLine;
                        continue;
                    }
                }
                CellValuesCalendar cvc = CellValuesCalendar.parseCellValuesCalendar(line, false);
                // Rows that parse to index -1 or carry no values are dropped without any error.
                if (cvc.getCellIndex() != -1 && !cvc.isEmpty()) {
                    // Only process valid rows that contain some content.
                    cellValues.put(cvc.getCellIndex(), cvc);
                }
                ++iLine;
            }
            return cellValues;
        } catch (Exception ex) {
            // iLine is the 0-based position of the failing line, counting a skipped header. The
            // text shows that line, or null if the file could not be opened.
            cellValues.clear();
            StringBuilder sb = new StringBuilder("FAIL! Cannot load Cell Deposition Schedule and Amounts Data");
            sb.append(new StringBuilder(" file=\"").append(waterDrainDataFullFile.getPath()).append("\"").toString());
            sb.append(new StringBuilder(" exception=").append(ex.toString()).toString());
            sb.append(new StringBuilder(" iLine=").append(iLine).toString());
            sb.append(new StringBuilder(" text=\"").append(line).append("\"").toString());
            throw new RuntimeException(sb.toString());
        } finally {
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (IOException ex) {
                    // An exception thrown here replaces both the normal return and any exception
                    // from the try block. A failed close therefore discards a completed load.
                    cellValues.clear();
                    StringBuilder sb = new StringBuilder("FAIL! Cell Deposition Data file failed to close properly");
                    sb.append(new StringBuilder(" file=\"").append(waterDrainDataFullFile.getPath()).append("\"").toString());
                    sb.append(new StringBuilder(" exception=").append(ex.toString()).toString());
                    throw new RuntimeException(sb.toString());
                }
            }
        }
    }


    /**
     * Constructs a specialized index for determine whether to trigger dispensing data into the cells.
     *
     * @param cellValues the reduced set of CellValues records previously loads.
     * @return an index structure for quick checks for data dispensing trigger points.
     */
    protected Map<Integer, Set<Integer>> buildTriggerData(
            Map<Integer, CellValuesCalendar> cellValues
    ) {
        // Each year maps to the union of trigger days across all cells. For example, cell 5 with
        // 2003 day 120 and cell 9 with 2003 day 90 give {2003: {90, 120}}. A day that any cell
        // lists therefore triggers the disturbance.
        Map<Integer, Set<Integer>> triggers = new HashMap<>();

        for (CellValuesCalendar cvc : cellValues.values()) {
            for (int iYear : cvc.getYears()) {
                if (!triggers.containsKey(iYear)) {
                    triggers.put(iYear, new HashSet<>());
                }
                Set<Integer> jdays = triggers.get(iYear);
                jdays.addAll(cvc.getJdays(iYear));
            }
        }

        return triggers;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Support Functions">
    /**
     * Tests whether to apply the model during the current simulation loop, at the
     * current time.
     *
     * @param isStepStart true when at the start of the simulation step phase; otherwise false (end of phase).
     * @param clock simulation clock instance.
     * @return true when the step phase matches, the current loop is an active loop and the current
     * year and day of year are trigger dates; otherwise false.
     */
    private boolean isActiveNow(boolean isStepStart, ISimulatorClock clock) {
        boolean isCorrectStepPhase = (this.occursAtStepStart == isStepStart);
        // The clock's loop is 0-based and activeLoops is 1-based. For example, clock loop 0
        // matches a configured loop 1.
        int iLoop = clock.getLoop() + 1;
        int iYear = clock.getYear();
        int jDay = clock.getDayOfYear();
        // The containsKey test short-circuits, so get is only called for a year that has trigger
        // days.
        if (isCorrectStepPhase && activeLoops.contains(iLoop) && triggerDates.containsKey(iYear) && triggerDates.get(iYear).contains(jDay)) {
            return true;
        }
        return false;
    }
    //</editor-fold>

}
