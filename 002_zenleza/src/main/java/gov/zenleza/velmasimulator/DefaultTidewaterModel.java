package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Adds tidal water and nitrogen to cells whose elevation is at or below the day's high tide, using
 * one row of driver data per simulation day for the whole domain.
 */
public class DefaultTidewaterModel extends BaseTidewaterModel {

    // -- ENUMERATOR INITIALIZATION -------------------------------------
    
    /**
     * Daily tidal driver data items read from the driver data file
     */
    public enum Driver {
        
        /**
         * Each constant becomes one non-layered scalar TemporalData block holding one value per
         * day, keyed by the constant's name.
         */
        LOW_TIDE_ELEVATION          ("Low_Tide_Elevation", "mm", false, TemporalData.ValueContext.SCALAR, TemporalData.AvailabilityContext.CORE),
        HIGH_TIDE_ELEVATION         ("High_Tide_Elevation", "mm", false, TemporalData.ValueContext.SCALAR, TemporalData.AvailabilityContext.CORE),
        NO3_CONCENTRATION_CONSTANT  ("NO3_Concentration_Constant", "muMols/L", false, TemporalData.ValueContext.SCALAR, TemporalData.AvailabilityContext.CORE),
        NH4_CONCENTRATION_CONSTANT  ("NH4_Concentration_Constant", "muMols/L", false,TemporalData.ValueContext.SCALAR, TemporalData.AvailabilityContext.CORE),
        DON_CONCENTRATION_CONSTANT  ("DON_Concentration_Constant", "muMols/L", false,TemporalData.ValueContext.SCALAR, TemporalData.AvailabilityContext.CORE),
        ;
        
        private final String columnText;
        private final String unitsText;
        private final boolean isLayered;
        private final TemporalData.ValueContext valContext;
        private final TemporalData.AvailabilityContext avaContext;
        
        Driver(String columnTitle, String unitsText, boolean isLayered, 
               TemporalData.ValueContext valContext, TemporalData.AvailabilityContext avaContext)
        {
            this.columnText = columnTitle;
            this.unitsText = unitsText;
            this.isLayered = isLayered;
            this.valContext = valContext;
            this.avaContext = avaContext;
        }
        
        public String getKeyText() { return this.toString(); }
        public String getColumnText() { return this.columnText; }
        public String getUnitsText() { return this.unitsText; }
        public boolean isLayered() { return this.isLayered; }
        public TemporalData.ValueContext getValueContext() { return this.valContext; }
        public TemporalData.AvailabilityContext  getAvailabilityContext() { return this.avaContext; }

    }
    
    // -- MEMEMBER DATA VARIABLES ---------------------------------------
    
    /**
     * Enter a valid file name for input of tidal Driver data. This allows setting the daily high
     * and low tide levels for the entire domain.  The file must include columns of data ordered 
     * as follows: Year, Julian Day, High Tide (m), Low Tide (m), NO3 Conc (micro-mols N/Liter), NH4 Conc (micro-mols N/Liter), DON Conc (micro-mols N/Liter)
     */
    @Description({
        "The driver data file for daily high and low tide data.",
        "The file name may be either a fully-qualified path + name + .csv extension, or a simple name + .csv extension.",
        "A simple name + .csv extension is assumed to reside in the simulation configuration's input location + root directory.",
        "The file must contain 1 row of data for each day between (and including) Jan 1 of Forcing Start and Dec 31 Simulation End",
        "Each row must contain a comma-separated sequence of column values:",
        "Column 1 [REQUIRED]: Year (must be full year value, e.g. \"1999\", NOT \"99\")",
        "Column 2 [REQUIRED]: Julian Day (range [1, 365] or [1, 366] if Year is leap year)",
        "Column 3 [REQUIRED]: daily high tide (in meters)",
        "Column 4 [REQUIRED]: daily low tide  (in meters)",
        "Column 5 [OPTIONAL]: NO3 concentration constant (in micro-mols N / Liter)",
        "Column 6 [OPTIONAL]: NH4 concentration constant (in micro-mols N / Liter)",
        "Column 7 [OPTIONAL]: DON concentration constant (in micro-mols N / Liter)"
        })
    @Calibration
    public String tidalDriverDataFileName = "";

    /**
     * All time-dependent driver data values for this model
     */
    protected TemporalDataManager driverDataManager = new TemporalDataManager();
    
    // -- ABSTRACT METHOD IMPLEMENTATION
    
    /**
     * Initialize this tidewater model instance, pulling configuration parameters 
     * from the ISimulatorConfiguration object.
     */
    @Override
    public boolean initialize(ISimulatorConfiguration simConfig, String subKeyText) {
        
        // Locate my property group from full property list
        String propsKeyText = simConfig.getKeyText(ISimulatorConfiguration.GroupKey.TIDEWATER_MODEL.getKeyText(), 
                                                   subKeyText);
        Properties tidewaterProps = simConfig.getProperties(propsKeyText);
        boolean okInit = initialize(tidewaterProps);
        return okInit;
    }

    /**
     * Initialize this tidewater model instance from a property list.  This is different
     * than the initialize(ISimulatorConfiguration, String) method in that the input parameter is the 
     * property group applied to this model type.
     */
    protected boolean initialize(Properties tidewaterProps) {
        // Failures are reported by returning false and logging at SEVERE, never by throwing.
        boolean okInit = true;
        try {
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, tidewaterProps);
        }
        catch (Exception e) {
            okInit = false;
            VelmaSimulatorEngine.anonLogger.severe("FAILED: Tidewater Model Initialization with exception: " + e.toString());
        }
        return okInit;
    }

    @Override
    public void initializeForRun(GlobalState gS) throws Exception {
        // Get full name and path to data file.
        tidalDriverDataFileName = gS.getInputFullName(tidalDriverDataFileName);

        // Each block gets one row per simulation day; startDayOffset is the number of file lines
        // skipped before the first stored day.
        int numberOfSimulationDays = gS.getOstep();
        int startDayOffset = gS.getStartDayOffset();

        // Set up all TemporalData blocks, add to manager.
        for (Driver driverVal : Driver.values()) {
            TemporalData dataItem 
                    = new TemporalData(numberOfSimulationDays, 1, driverVal.getKeyText(),
                                       driverVal.getColumnText(), driverVal.getUnitsText(), 
                                       driverVal.getValueContext(), driverVal.getAvailabilityContext(),
                                       VelmaSimulatorEngine.anonLogger);
            driverDataManager.put(dataItem.getKeyText(), dataItem);
        }
        // Read daily tide driver data.
        initializeTidalDriversFromFile(tidalDriverDataFileName, numberOfSimulationDays, startDayOffset);
    }

    /**
     * Read the driver data file to populate the driverData object
     */
    public void initializeTidalDriversFromFile(String tidalDriverDataFileFullName,
                                               int numberOfRows,
                                               int startRowOffset) throws Exception {

        FileInputStream ifsTides = new FileInputStream(tidalDriverDataFileFullName);
        initializeTidalDriversFromFile(ifsTides, numberOfRows, startRowOffset);
    }
    /**
     * Expects the blocks created by initializeForRun. Rows are taken as consecutive days in order;
     * the year and day columns are never checked.
     */
    public void initializeTidalDriversFromFile(InputStream inTideData, int numberOfDataRows, int startRow) throws Exception {

        // local convenience variables
        TemporalData highTideDriver = driverDataManager.getTemporalData(Driver.HIGH_TIDE_ELEVATION.getKeyText());
        TemporalData lowTideDriver = driverDataManager.getTemporalData(Driver.LOW_TIDE_ELEVATION.getKeyText());
        TemporalData no3ConcentrationDriver = driverDataManager.getTemporalData(Driver.NO3_CONCENTRATION_CONSTANT.getKeyText());
        TemporalData nh4ConcentrationDriver = driverDataManager.getTemporalData(Driver.NH4_CONCENTRATION_CONSTANT.getKeyText());
        TemporalData donConcentrationDriver = driverDataManager.getTemporalData(Driver.DON_CONCENTRATION_CONSTANT.getKeyText());

        // Read values sequentially and store into array.  Intentional assumption: The
        // compiled data is complete and in perfect order.
        BufferedReader rdrTide = null;
        try {
            rdrTide = new BufferedReader(new InputStreamReader(inTideData));

            VelmaSimulatorEngine.anonLogger.config(this.getClass().getSimpleName() + " Daily Tidal Driver Data Start Row=" + startRow);
            // A skipped header still counts as line 0, so startRow includes it. With a header and
            // startRow=2, the header and the first data row are skipped. Without a header, the
            // first two data rows are skipped.
            int iLineCount = 0; // because of first-row header
            int iDataCount = 0; // because subset of data may be read

            String driverLine = null;
            // Lines past numberOfDataRows are still read but skipped, so the file may cover more
            // days than the run.
            while ((driverLine = rdrTide.readLine()) != null) {

                // Process first line - check for BOM (Byte Order Mark) put in by Excel
                if (iLineCount == 0) {
                    // if a UTF BOM in first row turned up wrong from driver csv file
                    driverLine = UtfBom.bomRemover(driverLine);
                    // if we did not read a number, skip it
                    if (!Utils.startsWithNumber(driverLine)) {
                        iLineCount++;
                        continue;
                    }
                }

                // Skip records before the start row or beyond the requested row count.
                if (iLineCount < startRow || iDataCount >= numberOfDataRows) {
                    iLineCount++;
                    continue;
                }

                // Splits on commas with any surrounding whitespace. String.split drops trailing
                // empty fields, so a row ending in commas simply has fewer tokens.
                String[] tokens = driverLine.split("\\s*,\\s*");
                // A short row aborts the whole read; the finally block still closes the reader.
                if (tokens.length < 4) {
                    String failMsg = "FAIL: Found less than 4 elements in row of Tidewater Drivers Data File: possible outdated driver data?";
                    throw new RuntimeException(failMsg);
                }

                // Save high and low tide level data for current day
                float highValue = Float.parseFloat(tokens[2].trim());
                float lowValue = Float.parseFloat(tokens[3].trim());
                highTideDriver.setValue(iDataCount, 0, highValue);
                lowTideDriver.setValue(iDataCount, 0, lowValue);

                // NO3 concentration is optional
                float no3ConcentrationK = 0;
                if (tokens.length > 4 && !tokens[4].isEmpty()) {
                    no3ConcentrationK = Float.parseFloat(tokens[4].trim());
                }
                no3ConcentrationDriver.setValue(iDataCount, 0, no3ConcentrationK);

                // NH4 concentration is optional
                float nh4ConcentrationK = 0;
                if (tokens.length > 5 && !tokens[5].isEmpty()) {
                    nh4ConcentrationK = Float.parseFloat(tokens[5].trim());
                }
                nh4ConcentrationDriver.setValue(iDataCount, 0, nh4ConcentrationK);

                // DON concentration is optional
                float donConcentrationK = 0;
                if (tokens.length > 6 && !tokens[6].isEmpty()) {
                    donConcentrationK = Float.parseFloat(tokens[6].trim());
                }
                donConcentrationDriver.setValue(iDataCount, 0, donConcentrationK);

                // Advances only for stored rows, so it is the day index used by getLoopStep
                // lookups.
                iDataCount++;
                iLineCount++;
            }
        }
        finally {
            // Closing the reader also closes the stream passed in, including the FileInputStream
            // opened by the file-name overload.
            if (rdrTide != null) {
                rdrTide.close();
            }
        }
    }

    // -- ABSTRACT METHOD IMPLEMENTATIONS -------------------------------
    @Override
    public void updateForSimulationStepStart(ISimulatorClock clock, GlobalState gS) {
        // No action needed
    }

    /** The tide reaches the cell as a whole, so every layer gets the cell's value. */
    @Override
    public double getTidewaterAt(GlobalState gS, int iCell, int iLayer) {
        return getTidewaterAt(gS, iCell);
    }

    /**
     * Returns the depth in mm of high tide above the cell. Example: DEM 1.2 m and high tide 1.5 m
     * give 1500 - 1200 = 300 mm. A cell exactly at high tide gets 0, and any cell above it also
     * gets 0.
     */
    @Override
    public double getTidewaterAt(GlobalState gS, int iCell) {
        
        ISimulatorClock clock = gS.getClock();
        
        // Assume we get no tidal water (or nitrogen)
        double tidewaterAdditionAmount = 0.;
        
        // Get current cell's elevation
        double mmElevation = gS.getDemAt(iCell) * 1000.;  // dem is stored in meters, calculations are in mm
        
        // If cell is at or below high tide level, add tidal water.
        double mmHighTideElevation = getHighTideElevation(iCell, clock) * 1000.f;
        double tideAboveCell = 0.;
        if (mmElevation <= mmHighTideElevation) {
            tideAboveCell = mmHighTideElevation - mmElevation;
            tidewaterAdditionAmount = tideAboveCell;
        }
        return tidewaterAdditionAmount;
    }

    @Override
    public double getNo3InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount) {
        return getInfiltrationAmountAt(gS, iCell, Driver.NO3_CONCENTRATION_CONSTANT, tidewaterInfiltrationAmount);
    }

    @Override
    public double getNh4InfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount) {
        return getInfiltrationAmountAt(gS, iCell, Driver.NH4_CONCENTRATION_CONSTANT, tidewaterInfiltrationAmount);
    }

    @Override
    public double getDonInfiltrationAt(GlobalState gS, int iCell, double tidewaterInfiltrationAmount) {
        return getInfiltrationAmountAt(gS, iCell, Driver.DON_CONCENTRATION_CONSTANT, tidewaterInfiltrationAmount);
    }

    private double getInfiltrationAmountAt(GlobalState gS, int iCell, Driver driver, double tidewaterInfiltrationAmount) {

        ISimulatorClock clock = gS.getClock();
        // The loop step indexes the day row of the driver blocks, with row 0 being the first
        // stored day.
        int iNow = clock.getLoopStep();
        
        // Assume we get no tidal N
        double infiltrationAmount = 0.;
        double concentrationK = 0.;
        
        // Get current cell's elevation
        double mmElevation = gS.getDemAt(iCell) * 1000.;  // dem is stored in meters, calculations are in mm
        
        // If cell is at or below high tide level, add tidal nitrogen.
        double mmHighTideElevation = getHighTideElevation(iCell, clock) * 1000.f;
        // The same elevation test as getTidewaterAt, so nitrogen is added only where tidal water
        // is.
        if (mmElevation <= mmHighTideElevation)
        {
            // get current concentration for this driver
            // conc in micro mols N / Liter
            // get concentration variable and convert units (micro mols N / liter to mm/m/m)
            concentrationK = driverDataManager.getTemporalData(driver.getKeyText()).getValueDbl(iNow, 0);
            // Example: 10 muMols/L × 0.000014 × 300 mm gives 0.042.
            double conversionFactor = 0.000014;
            infiltrationAmount = concentrationK * conversionFactor * tidewaterInfiltrationAmount;
        }
        // Negative, NaN or infinite results are described together with the inputs that produced
        // them; the value is returned as computed.
        if (infiltrationAmount < 0 || Double.isNaN(infiltrationAmount) || Double.isInfinite(infiltrationAmount)) {
            StringBuilder sb = new StringBuilder("Tidal Nitrogen Infiltration Fail:");
            sb.append(" step=" + clock.getStep());
            sb.append(" driver=" + driver.toString());
            sb.append(" mmElevation=" + mmElevation);
            sb.append(" mmHighTideElevation=" + mmHighTideElevation);
            sb.append(" tidwaterInfiltrationAmount=" + tidewaterInfiltrationAmount);
            sb.append(" concentrationK=" + concentrationK);
            sb.append(" nitrogenInfiltrationAmount=" + infiltrationAmount);
        }
        return infiltrationAmount;
    }
    
    // -- HELPER METHODS ------------------------------------------------
    public float getLowTideElevation(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return driverDataManager.getTemporalData(Driver.LOW_TIDE_ELEVATION.getKeyText()).getValueFlt(iNow, 0);
    }
    public float getHighTideElevation(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return driverDataManager.getTemporalData(Driver.HIGH_TIDE_ELEVATION.getKeyText()).getValueFlt(iNow, 0);
    }
    public float getNo3ConcentrationConstant(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return driverDataManager.getTemporalData(Driver.NO3_CONCENTRATION_CONSTANT.getKeyText()).getValueFlt(iNow, 0);
    }
    public float getNh4ConcentrationConstant(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return driverDataManager.getTemporalData(Driver.NH4_CONCENTRATION_CONSTANT.getKeyText()).getValueFlt(iNow, 0);
    }
    public float getDonConcentrationConstant(int iCell, ISimulatorClock clock) {
        int iNow = clock.getLoopStep();
        return driverDataManager.getTemporalData(Driver.DON_CONCENTRATION_CONSTANT.getKeyText()).getValueFlt(iNow, 0);
    }

}
