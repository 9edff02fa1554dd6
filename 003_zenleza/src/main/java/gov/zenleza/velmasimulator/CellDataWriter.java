package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Collects one CSV row per active jday for a single DEM cell and appends them to a per-cell file.
 * Column order is fixed by getCellStateCsvTextHeader and getCellStateCsvText, which must be
 * changed together.
 */
public class CellDataWriter
{
    /**
     * Extension of every file this writer produces.
     */
    protected static final String FILE_EXT = "csv";

    /** 
     * Values that can be buffered per day for inclusion in the Cell data CSV output;
     * the column text of each element also appears in the corresponding Cell CSV output header.
     */
    public enum DayValue
    {
        N_IN                        ("Daily N_in",  ValueContext.LayerColumn),
        // Biomass values
        TOTAL_STEM_BIOMASS          ("Total_Stem_Biomass",          ValueContext.LayerSingle),
        DELTA_BIOMASS_LEAF          ("Delta_Biomass_Leaf",          ValueContext.LayerSingle),
        ANNUAL_MORTALITY_LEAF       ("Annual_Mortality_Leaf",       ValueContext.LayerSingle),
        DAILY_MORTALITY_LEAF        ("Daily_Mortality_Leaf",        ValueContext.LayerSingle),
        MORTALITY_NPP_RATIO_LEAF    ("Mortality_NPP_Ratio_Leaf",    ValueContext.LayerSingle),
        DELTA_BIOMASS_AG_STEM       ("Delta_Biomass_AgStem",        ValueContext.LayerSingle),
        ANNUAL_MORTALITY_AG_STEM    ("Annual_Mortality_AgStem",     ValueContext.LayerSingle),
        DAILY_MORTALITY_AG_STEM     ("Daily_Mortality_AgStem",      ValueContext.LayerSingle),
        MORTALITY_NPP_RATIO_AG_STEM ("Mortality_NPP_Ratio_AgStem",  ValueContext.LayerSingle),
        DELTA_BIOMASS_BG_STEM       ("Delta_Biomass_BgStem",        ValueContext.LayerSingle),
        ANNUAL_MORTALITY_BG_STEM    ("Annual_Mortality_BgStem",     ValueContext.LayerSingle),
        DAILY_MORTALITY_BG_STEM     ("Daily_Mortality_BgStem",      ValueContext.LayerSingle),
        MORTALITY_NPP_RATIO_BG_STEM ("Mortality_NPP_Ratio_BgStem",  ValueContext.LayerSingle),
        DELTA_BIOMASS_ROOT          ("Delta_Biomass_Root",          ValueContext.LayerSingle),
        ANNUAL_MORTALITY_ROOT       ("Annual_Mortality_Root",       ValueContext.LayerSingle),
        DAILY_MORTALITY_ROOT        ("Daily_Mortality_Root",        ValueContext.LayerSingle),
        MORTALITY_NPP_RATIO_ROOT    ("Mortality_NPP_Ratio_Root",    ValueContext.LayerSingle),
        // Lateral flow values
        NH4_LATERAL_OUT             ("NH4_Lateral_OUT",             ValueContext.LayerColumn),
        NH4_LATERAL_IN              ("NH4_Lateral_IN",              ValueContext.LayerColumn),
        NO3_LATERAL_OUT             ("NO3_Lateral_OUT",             ValueContext.LayerColumn),
        NO3_LATERAL_IN              ("NO3_Lateral_IN",              ValueContext.LayerColumn),
        DON_LATERAL_OUT             ("DON_Lateral_OUT",             ValueContext.LayerColumn),
        DON_LATERAL_IN              ("DON_Lateral_IN",              ValueContext.LayerColumn),
        DOC_LATERAL_OUT             ("DOC_Lateral_OUT",             ValueContext.LayerColumn),
        DOC_LATERAL_IN              ("DOC_Lateral_IN",              ValueContext.LayerColumn),
        // Disturbance values
        DISTURBANCE_N_ADDED         ("Disturbance_N_Added",         ValueContext.LayerColumn),
        DISTURBANCE_N_REMOVED       ("Disturbance_N_Removed",       ValueContext.LayerColumn),
        FERTILIZATION_NH4_ADDED_N   ("Fertilization_NH4_Added_N",   ValueContext.LayerSingle),
        FERTILIZATION_NO3_ADDED_N   ("Fertilization_NO3_Added_N",   ValueContext.LayerSingle),
        FERTILIZATION_HUMUS_ADDED_N ("Fertilization_HUMUS_Added_N", ValueContext.LayerSingle),
        BURNED_BIOMASS_LEAF_C       ("Burned_Biomass_Leaf_C",       ValueContext.LayerSingle),
        BURNED_BIOMASS_AG_STEM_C    ("Burned_Biomass_AgStem_C",     ValueContext.LayerSingle),
        BURNED_DETRITUS_LEAF_C      ("Burned_Detritus_Leaf_C",      ValueContext.LayerSingle),
        BURNED_DETRITUS_AG_STEM_C   ("Burned_Detritus_AgStem_C",    ValueContext.LayerSingle),
        BURNED_ASH_AMOUNT_N         ("Burned_Ash_Amount_N",         ValueContext.LayerSingle),
        BURNED_AG_TOTAL_N           ("Burned_Ag_Total_N",           ValueContext.LayerSingle),
        BURNED_VOLATILIZED_AMOUNT_N ("Burned_Volatilized_Amount_N", ValueContext.LayerSingle),
        // Vertical transport values
        NH4_VERTICAL_DELTA          ("NH4_Vertical_Delta",          ValueContext.LayerColumn),
        NO3_VERTICAL_DELTA          ("NO3_Vertical_Delta",          ValueContext.LayerColumn),
        DON_VERTICAL_DELTA          ("DON_Vertical_Delta",          ValueContext.LayerColumn),
        DOC_VERTICAL_DELTA          ("DOC_Vertical_Delta",          ValueContext.LayerColumn),
        // Groundwater values
        GROUNDWATER_STORAGE_ADDED   ("Groundwater_Storage_Added",   ValueContext.LayerSingle),
        ;

        /** The choices for the context of DayBuffer's values: single layer, or multiple layers. */
        public enum ValueContext
        {
            /** Only a single value is buffered. */
            LayerSingle,
            /** One value per layer is buffered. */
            LayerColumn,
        }

        /**
         * Base header text; the layer suffix is added by appendCsvHeaderSequence.
         */
        private final String columnText;
        private final ValueContext context;

        /**
         * Constructs a DayValue enum.
         * @param columnText the base text of the day value; see {@link #getColumnText(String, String)}.
         * @param context the context for the stored value.
         */
        DayValue(String columnText, ValueContext context)
        {
            this.columnText = columnText;
            this.context = context;
        }

        /** Getter for storage context. */
        public ValueContext getContext() { return context; }

        /** Getter for column text base, unadorned with affixes. */
        public String getColumnText() { return getColumnText("", ""); }

        /**
         * Getter for column text base, including affixes.
         * @param prefix the string to prepend to the base column text
         * @param suffix the string to append to the base column text
         */
        public String getColumnText(String prefix, String suffix)
        {
            // Result is prefix + base + suffix. For example, getColumnText("X_", "_1") on
            // NH4_LATERAL_OUT gives "X_NH4_Lateral_OUT_1".
            return String.format("%1$s%2$s%3$s", prefix, columnText, suffix);
        }

        /**
         * Getter for the header text of one column, as appendCsvHeaderSequence writes it: a
         * LayerColumn value gets "_Layer" and the layer number counted from 1.
         */
        public String getColumnText(int layerNumber)
        {
            return getColumnText("", context == ValueContext.LayerColumn ? "_Layer" + layerNumber : "");
        }
    }

    /**
     * Describes a group of dynamic columns that a process model adds to every cell writer: the key
     * its values are buffered under, the column text and units of the header, and the number of
     * layers (one column each).
     */
    public static class ColumnDescriptorData
    {
        public final String keyText;
        public final String colText;
        public final String unitsText;
        public final int layerCount;

        public ColumnDescriptorData(String keyText, String colText, String unitsText, int layerCount)
        {
            this.keyText = keyText;
            this.colText = colText;
            this.unitsText = unitsText;
            this.layerCount = layerCount;
        }

        /**
         * Header text of the column for the given layer, counted from 1; for example
         * "Contaminant_Mercury(g/m2)_Layer2".
         */
        public String getColumnText(int layerNumber)
        {
            return TemporalData.getColumnText("", colText, unitsText, "", layerNumber, layerCount);
        }
    }

    
    /** ****************************
    * CALIBRATION PROPERTIES 
    *******************************/
    @Description("The X-coordinate (column index) of the cell, relative to DEM upper-left corner.")
    @Calibration protected int cellX;
    @Description("The Y-coordinate (column index) of the cell, relative to DEM upper-left corner.")
    @Calibration protected int cellY;

    /**
     * List of Julian days on which output will occur. If omitted, default value is 1-366 (all days of the year).
     */
    protected Set<Integer> activeJdays;
    
    /**
     * Stays null until the first active apply, and clearCellData and writeCellData both depend on
     * that.
     */
    protected List<String> csvRows;
    
    /**
     * Keyed by every DayValue; each list has length 4 for LayerColumn keys and 1 for LayerSingle
     * keys.
     */
    protected Map<DayValue, List<Double>> dayValueBuffers;
    
    protected GlobalState gS;
    /**
     * The configuration sub-key this writer was loaded from; it names the writer's file.
     */
    protected String uniqueName = "";
    /**
     * Dynamic columns of the process models, in header order, and their buffers by key text.
     */
    protected List<ColumnDescriptorData> columnDescriptors = new ArrayList<>();
    protected Map<String, List<Double>> keyedBuffers = new HashMap<>();
    /**
     * Derived from cellX and cellY in the constructor; negative when the cell is outside the DEM.
     */
    protected int cellIndex; // calculated property
    
    @Description({"The comma-separated list of Julian days on which the spatial data source is output.",
            "Entries in the list may be either single Julian days, or start-end (dash-separated) ranges.",
            "A valid Julian day is any positive whole number between 1 and 366 (however day 366 is ignored in non-leap years).",
            "For example, the following text triggers output on days 1, 365 and between 30 and 90, inclusive: \"1, 30-90, 365\"",
            "When left unspecified, this property will default to \"1-366\", i.e. every day in the year, including leap days."})
    @InitializationDefault("1-366")
    @Calibration
    public void initializeActiveJdays(String propertyText)
    {
        if (activeJdays == null)
        {
            activeJdays = new TreeSet<>();
        }
        // The set is cleared first so that a repeated call replaces the active days rather than
        // merging with the previous set.
        activeJdays.clear();
        // A null or empty property selects every day, 1 through 366.
        String jdaysText = Utils.isNullOrEmpty(propertyText) ? "1-366" : propertyText;
        // Entries are bounded to 1..366. Being a TreeSet, the set lists the days in ascending
        // order in getDetailsText.
        Utils.parseNumberSet(activeJdays, jdaysText, 1, 366);
    }
    
    /**
     * Default constructor; leaves the writer without global state or day buffers.
     */
    public CellDataWriter() 
    { 
        // No buffers or global state are set here. The buffer, header and row methods need the
        // writer built with GlobalState and Properties.
        this.gS = null;
        this.dayValueBuffers = null;
    }
    
    /**
     * Constructs a CellDataWriter enabled with settings in the given {@link Properties Map}.
     * @param gS the global state the cell data is taken from
     * @param props the settings to be processed
     * @throws IllegalArgumentException if any errors occur while applying the settings.
     */
    public CellDataWriter(GlobalState gS, Properties props) 
    {
        try
        {
            this.gS = gS;
            this.dayValueBuffers = new HashMap<>();

            // Every DayValue gets a zero-filled buffer before the properties are applied, so the
            // header always contains all dynamic columns.
            for (DayValue key : DayValue.values())
            {
                List<Double> bufferValues = new ArrayList<>();

                if (key.getContext().equals(DayValue.ValueContext.LayerColumn))
                {
                    // The 4 here must match the 4 used by the fixed layered columns in the header
                    // and the row. A LayerColumn buffer gets one CSV column per layer, and a
                    // LayerSingle buffer gets exactly one.
                    for (int iLayer = 0; iLayer < 4; iLayer++)
                    {
                        bufferValues.add(0d);
                    }
                }
                else
                {
                    bufferValues.add(0d);
                }
                this.dayValueBuffers.put(key, bufferValues);
            }
            
            Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, props);
            
            // Calculated properties
            cellIndex = gS.getCellIndex(cellX, cellY);
        }
        catch (IllegalArgumentException ex)
        {
            // An IllegalArgumentException is wrapped without printing a stack trace. Any other
            // failure is printed first, then wrapped, so callers only ever see
            // IllegalArgumentException.
            throw new IllegalArgumentException(ex);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new IllegalArgumentException(ex);
        }
    }

    public String getDetailsText()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Cell Data Writer name=" + uniqueName + " for");
        sb.append(" " + getCoordinatesText());
        sb.append(" on jdays: " + Utils.makeString(activeJdays));
        return sb.toString();
    }
    
    public String getCoordinatesText()
    {
        return "x=" + cellX + " y=" + cellY + " index=" + cellIndex;
    }
    
    public int getCellIndex()
    {
        return cellIndex;
    }
    
    /**
     * Throws out and readies for new entries accumulated cell data (both CSV rows and the dayValueBuffers).
     */
    public void clearCellData()
    {
        // The buffers are zeroed only once apply has created csvRows. Before the first active day
        // this method changes nothing.
        if (csvRows != null)
        {
            csvRows.clear();
            zeroAllDayBuffers();
        }
    }
    
    public void zeroAllDayBuffers()
    {
        for (DayValue key : DayValue.values())
        {
            List<Double> bufferList = dayValueBuffers.get(key);
            for (int i = 0; i < bufferList.size(); i++)
            {
                bufferList.set(i, 0d);
            }
        }
        for (List<Double> bufferList : keyedBuffers.values())
        {
            bufferList.replaceAll(value -> 0d);
        }
    }

    /**
     * Adds the dynamic columns of a process model: a zeroed buffer of one value per layer for each
     * descriptor, written after the DayValue columns.
     */
    public void addColumnDescriptors(List<ColumnDescriptorData> descriptors)
    {
        for (ColumnDescriptorData descriptor : descriptors)
        {
            columnDescriptors.add(descriptor);
            keyedBuffers.put(descriptor.keyText, new ArrayList<>(Collections.nCopies(descriptor.layerCount, 0d)));
        }
    }

    /**
     * Assigns a single value into the iLayer entry of a process model's buffer named by keyText,
     * as {@link #setDayBuffer(ISimulatorClock, int, int, DayValue, double)} does for a DayValue.
     */
    public void setDayBuffer(ISimulatorClock clock, int iCell, int iLayer, String keyText, double value)
    {
        int jDay = clock.getDayOfYear();
        if (cellIndex != iCell)                 { return; }
        if (! activeJdays.contains(jDay))       { return; }

        List<Double> values = keyedBuffers.get(keyText);
        if (values != null && iLayer >= 0 && iLayer < values.size())
        {
            values.set(iLayer, value);
        }
        else
        {
            String fmt = "Assignment Failed: DayBuffer %1$s has no element at iLayer=%2$d.";
            GlobalState.anonLogger.severe(String.format(fmt, keyText, iLayer));
        }
    }
    
    /**
     * Captures the given one-dimensional array of values in the dayValueBuffers arrays corresponding to the given key, overwriting previous entries.
     * Nothing is captured unless iCell is this writer's cell and the clock's jday is in the active set.
     * @param clock specifies the jday to be captured
     * @param iCell the cell referenced
     * @param key the key locating the dayBuffer referenced
     * @param values the source values to be assigned into the buffer, indexed in parallel to the iLayer dimension. Assignments 
     * are limited to the shorter of the buffer and this array.
     */
    public void setDayBuffer(ISimulatorClock clock, int iCell, DayValue key, double[] values)
    {
        int jDay = clock.getDayOfYear();
        // Calls for any other cell, or on an inactive jday, are silently ignored. Every writer can
        // therefore be offered every cell's values.
        if (cellIndex != iCell)                 { return; }
        if (! activeJdays.contains(jDay))       { return; }

        List<Double> bufferValues = dayValueBuffers.get(key);
        if (values != null)
        {
            for (int i = 0; i < bufferValues.size(); i++)
            {
                if (i < values.length)
                {
                    bufferValues.set(i, values[i]);
                }
            }
            // Only the overlapping positions are copied. For example, a 4-element buffer given 3
            // values sets layers 0..2, keeps its previous layer 3 and logs a mismatch. Given 5
            // values it sets 0..3 and ignores the fifth.
            if (bufferValues.size() != values.length)
            {
                String fmt = "Assignment mismatch: DayBuffer %1$s has %2$d elements, was presented %3$d; %4$s";
                String suffix = bufferValues.size() > values.length ? "missing elements not set." : "excess elements ignored.";
                GlobalState.anonLogger.severe(String.format(fmt, key, bufferValues.size(), values.length, suffix));
            }
        }
        else
        {
            String fmt = "Assignment Failed: values array presented to DayBuffer %1$s is NULL.";
            GlobalState.anonLogger.severe(String.format(fmt, key));
        }
    }
    
    /**
     * Assigns a single value into the iLayer entry of the array of values indexed by the key, overwriting previous entries.
     * Nothing is assigned unless iCell is this writer's cell and the clock's jday is in the active set.
     * @param clock specifies the jday to be captured
     * @param iCell the cell referenced
     * @param iLayer the index location within the dimension to be affected; an error is logged if no such element exists
     * @param key the key locating the DayBuffer referenced
     * @param value the source value to be assigned into the dimension element referenced
     */
    public void setDayBuffer(ISimulatorClock clock, int iCell, int iLayer, DayValue key, double value)
    {
        int jDay = clock.getDayOfYear();
        if (cellIndex != iCell)                 { return; }
        if (! activeJdays.contains(jDay))       { return; }

        List<Double> values = dayValueBuffers.get(key);
        // An out-of-range iLayer (negative, or 1 or more for a LayerSingle key) is logged and the
        // buffer is left unchanged; no exception is thrown.
        if (iLayer >= 0 && iLayer < values.size())
        {
            values.set(iLayer, value);
        }
        else 
        {
            String fmt = "Assignment Failed: DayBuffer %1$s has no element at iLayer=%2$d.";
            GlobalState.anonLogger.severe(String.format(fmt, key, iLayer));
        }
    }
    
    /**
     * Increments the existing dayValueBuffer array entries with the given one dimension of values.
     * Nothing is added unless iCell is this writer's cell and the clock's jday is in the active set.
     * @param clock specifies the jday to be captured
     * @param iCell the cell referenced
     * @param key the key locating the dayBuffer referenced
     * @param values the values to be added, indexed in parallel to the iLayer dimension. Values are accessed only up to the shorter of the buffer and this array.
     */
    public void addToDayBuffer(ISimulatorClock clock, int iCell, DayValue key, double[] values)
    {
        int jDay = clock.getDayOfYear();
        if (cellIndex != iCell)                 { return; }
        if (! activeJdays.contains(jDay))       { return; }

         List<Double> dayValues = dayValueBuffers.get(key);
         if (values != null)
         {
             for (int i = 0; i < dayValues.size(); i++)
             {
                 if (i < values.length)
                 {
                     // Sums into whatever the buffer already holds. Across days the total keeps
                     // growing unless the buffers are zeroed between them.
                     dayValues.set(i, dayValues.get(i) + values[i]);
                 }
             }
             if (dayValues.size() != values.length)
             {
                 String fmt = "Assignment mismatch: DayBuffer %1$s has %2$d elements, was presented %3$d; %4$s";
                 String suffix = dayValues.size() > values.length ? "missing elements not augmented." : "excess elements ignored.";
                 GlobalState.anonLogger.severe(String.format(fmt, key, dayValues.size(), values.length, suffix));
             }
         }
         else
         {
             String fmt = "Assignment Failed: values array presented to DayBuffer %1$s is NULL.";
             GlobalState.anonLogger.severe(String.format(fmt, key));
         }
    }
    
    /**
     * Increments a single entry in a dimension array located by the given key.
     * Nothing is added unless iCell is this writer's cell and the clock's jday is in the active set.
     * @param clock specifies the jday to be captured
     * @param iCell the cell referenced
     * @param iLayer the index location within the dimension to be affected; an error is logged if no such element exists
     * @param key the key locating the dayBuffer referenced
     * @param value the value to be added to the element referenced
     */
    public void addToDayBuffer(ISimulatorClock clock, int iCell, int iLayer, DayValue key, double value)
    {
        int jDay = clock.getDayOfYear();
        if (cellIndex != iCell)                 { return; }
        if (! activeJdays.contains(jDay))       { return; }

        List<Double> values = dayValueBuffers.get(key);
        // An out-of-range iLayer is logged and nothing is added, so a LayerSingle key accepts only
        // iLayer 0.
        if (iLayer >= 0 && iLayer < values.size())
        {
            double valueT1 = values.get(iLayer);
            values.set(iLayer, valueT1 + value);
        }
        else
        {
            String fmt = "Addition Failed: DayBuffer %1$s has no element at iLayer=%2$d.";
            GlobalState.anonLogger.severe(String.format(fmt, key, iLayer));
        }
    }
    
    /**
     * Appends the current cell state as one CSV row, but only on active jdays.
     */
    public void apply(ISimulatorClock clock)
    {
        int jDay = clock.getDayOfYear();
        // Rows are recorded only on active jdays. Buffer values are not reset here, so a buffer
        // keeps its last value in later rows until zeroAllDayBuffers or clearCellData resets it.
        if (! activeJdays.contains(jDay))       { return; }
        
        if (csvRows == null)
        {
            csvRows = new ArrayList<>();
        }
        
        // The row captures the buffers as they stand now. Buffer updates for the day must be made
        // before apply to appear in that day's row.
        csvRows.add(getCellStateCsvText(clock));
    }
    
    /**
     * Subclasses override this to give their files a distinct name while keeping the same naming
     * pattern.
     */
    protected String getFileNamePrefixText()
    {
        return "Cell";
    }
    
    /**
     * Appends the collected rows to the per-cell file named from the prefix, index and
     * coordinates. Nothing is written when no rows are held.
     */
    public void writeCellData(GlobalState gS)
    {
        PrintWriter wrtr = null;
        String fullName = "";
        try
        {
            // csvRows is left unchanged after writing. Unless clearCellData is called between
            // writes, the next write appends the same rows to the file again.
            if (csvRows != null && csvRows.size() > 0)
            {
                // x = column#, y = row #
                String nameFmt = getFileNamePrefixText() + "_i%1$s_x%2$s_y%3$s_%4$s." + /*file ext*/ FILE_EXT;
                // For example, cellIndex 12, cellX 3, cellY 4 and writer OutletWriter give
                // "Cell_i12_x3_y4_OutletWriter.csv" with the default prefix.
                String fileName = String.format(nameFmt, cellIndex, cellX, cellY, uniqueName);
                fullName = gS.getOutputFullName(fileName, /*isBin*/false);
                File subjFi = new File(fullName);
                // The file's existence is checked before the FileWriter is opened, because opening
                // in append mode creates the file. The header is written only when the file is
                // new. Repeated writes for the same cell therefore add rows under a single header.
                boolean needsHeader = ! subjFi.exists();
                
                GlobalState.anonLogger.info(String.format("Writing: Cell Data File STARTED at %1$s \"%2$s\"", Utils.getRealtimeStamp(), fullName));
                wrtr = new PrintWriter(new FileWriter(gS.getOutputFullName(fileName, /*isBin*/false), /*append*/true));
                if (needsHeader) { wrtr.println(getCellStateCsvTextHeader()); }
                for (String csvRow : csvRows)
                {
                    wrtr.println(csvRow);
                }
                GlobalState.anonLogger.info(String.format("Writing: Cell Data File    DONE at %1$s \"%2$s\"", Utils.getRealtimeStamp(), fullName));
            }
        }
        catch(Exception ex)
        {
            // Reached when the file cannot be opened or written; having no rows yet is not a
            // failure and writes nothing.
            GlobalState.anonLogger.severe("Caught exception:" + ex.getMessage());
            ex.printStackTrace();
            GlobalState.anonLogger.severe("Cannot write Cell Data file \"" + fullName + "\"");
        }
        finally
        {
            if (wrtr != null)
            {
                // The file is flushed and closed even when writing fails. Failures are only
                // logged, never rethrown, so the caller cannot tell that a file is missing.
                wrtr.flush();
                wrtr.close();
            }
        }
    }
    
    public boolean locationEquals(int cellX, int cellY)
    {
        // Compares coordinates only; cellIndex plays no part.
        if (this.cellX == cellX && this.cellY == cellY)             { return true; }
        return false;
    }
    
    /**
     * Builds the header whose columns correspond one-to-one with the fields of
     * getCellStateCsvText; any column added in one must be added at the same position in the
     * other.
     */
    public String getCellStateCsvTextHeader()
    {
        String fmt = ",%1$s(%2$s)";
        String fmtNoComma = "%1$s(%2$s)";
        StringBuilder sb = new StringBuilder();
        sb.append("Loop");
        sb.append(",Step");
        
        sb.append(",Year");
        sb.append(",Jday");
        sb.append(",Cell_Index");
        sb.append(",Cell_X");
        sb.append(",Cell_Y");
        sb.append(",DEM_Elevation(m)");
        sb.append(",Flow_Direction");
        sb.append(",fid");
        sb.append(",sid_Index");
        sb.append(",superSid_Index");
        sb.append(",Flow_Accumulation");
        sb.append(",Soil_Id");
        
        appendCsvHeaderSequence(sb, "Soil_Thickness(mm)", 4);
        appendCsvHeaderSequence(sb, "Porosity", 4);
        appendCsvHeaderSequence(sb, "Field_Capacity", 4);
        appendCsvHeaderSequence(sb, "Wilt_Point", 4);
        
        sb.append(",Snow(mm/day)");
        sb.append(",Snow_Depth(mm)");
        sb.append(",Snow_Melt(mm/day)");
        sb.append(",Rain(mm/day)");
        
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.STANDING_WATER.getColumnText(), GlobalState.SpatialPool.STANDING_WATER.getUnitsText()));
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.WATER_STORED.getColumnText(), GlobalState.SpatialPool.WATER_STORED.getUnitsText()), 4);
        
        appendCsvHeaderSequence(sb, "Vertical_Downflow(mm/day)", 4);
        appendCsvHeaderSequence(sb, "Vertical_Upflow(mm/day)", 4);
        
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.LATERAL_INFLOW.getColumnText(), GlobalState.SpatialPool.LATERAL_INFLOW.getUnitsText()), 4);
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getColumnText(), GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getUnitsText()));
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.LATERAL_OUTFLOW.getColumnText(), GlobalState.SpatialPool.LATERAL_OUTFLOW.getUnitsText()), 4);
        
        sb.append(",ET_Potential(mm/day)");
        appendCsvHeaderSequence(sb, "ET_Actual(mm/day)", 4);
        sb.append(",Air_Temperature(degC)");
        sb.append(",Surface_Ground_Temperature(degC)");
        appendCsvHeaderSequence(sb, "Ground_Temperature(degC)", 4);

        sb.append(",Cover_Age(years)");
        sb.append(",Cover_Id");
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY.getColumnText(), GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_APEX_TOTAL_STEM_N.getColumnText(),  GlobalState.SpatialPool.BIOMASS_APEX_TOTAL_STEM_N.getUnitsText()));
        
        sb.append(",Biomass(gN/m2)");
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_LEAF_N.getColumnText(),       GlobalState.SpatialPool.BIOMASS_LEAF_N.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_AG_STEM_N.getColumnText(),    GlobalState.SpatialPool.BIOMASS_AG_STEM_N.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_BG_STEM_N.getColumnText(),    GlobalState.SpatialPool.BIOMASS_BG_STEM_N.getUnitsText()));
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_ROOT_N.getColumnText(), GlobalState.SpatialPool.BIOMASS_ROOT_N.getUnitsText()), 4);
        // Sum over all root layers, written after the four per-layer root columns.
        sb.append(String.format(",%1$s(%2$s)", "SUM_" + GlobalState.SpatialPool.BIOMASS_ROOT_N.getColumnText(),         GlobalState.SpatialPool.BIOMASS_ROOT_N.getUnitsText()));

        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N.getColumnText(),       GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N.getColumnText(),    GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_DELTA_BG_STEM_N.getColumnText(),    GlobalState.SpatialPool.BIOMASS_DELTA_BG_STEM_N.getUnitsText()));
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N.getColumnText(),    GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N.getUnitsText()), 4);
        sb.append(String.format(",%1$s(%2$s)", "SUM_" + GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N.getColumnText(), GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N.getUnitsText()));

        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.DETRITUS_LEAF_N.getColumnText(),    GlobalState.SpatialPool.DETRITUS_LEAF_N.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.DETRITUS_AG_STEM_N.getColumnText(), GlobalState.SpatialPool.DETRITUS_AG_STEM_N.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.DETRITUS_BG_STEM_N.getColumnText(), GlobalState.SpatialPool.DETRITUS_BG_STEM_N.getUnitsText()));
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.DETRITUS_ROOT_N.getColumnText(), GlobalState.SpatialPool.DETRITUS_ROOT_N.getUnitsText()), 4);
        sb.append(String.format(",%1$s(%2$s)", "SUM_" + GlobalState.SpatialPool.DETRITUS_ROOT_N.getColumnText(),  GlobalState.SpatialPool.DETRITUS_ROOT_N.getUnitsText()));
        appendCsvHeaderSequence(sb, "Humus(gN/m2)", 4);
        
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.ACCUMULATED_N_IN.getColumnText(), GlobalState.SpatialPool.ACCUMULATED_N_IN.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getColumnText(), GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT.getColumnText(), GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getColumnText(), GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS.getUnitsText()));
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.UPTAKE_N.getColumnText(), GlobalState.SpatialPool.UPTAKE_N.getUnitsText()), 4);
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.NPP_C.getColumnText(), GlobalState.SpatialPool.NPP_C.getUnitsText()));
        sb.append(String.format(",%1$s(%2$s)", GlobalState.SpatialPool.NPP_N.getColumnText(), GlobalState.SpatialPool.NPP_N.getUnitsText()));
        
        appendCsvHeaderSequence(sb, "NH4(gN/m2)", 4);
        appendCsvHeaderSequence(sb, "NO3(gN/m2)", 4);
        appendCsvHeaderSequence(sb, "DON(gN/m2)", 4);
        appendCsvHeaderSequence(sb, "DOC(gC/m2)", 4);
        
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.NITRIFICATION.getColumnText(), GlobalState.SpatialPool.NITRIFICATION.getUnitsText()), 4);
        appendCsvHeaderSequence(sb, String.format("%1$s(%2$s)", GlobalState.SpatialPool.DENITRIFICATION.getColumnText(), GlobalState.SpatialPool.DENITRIFICATION.getUnitsText()), 4);
        // This condition must match the one in getCellStateCsvText. Otherwise the header and rows
        // disagree by 16 columns (4 pools of 4 layers).
        if (gS.collectCalibrationData())
        {
            appendCsvHeaderSequence(sb, "CO2(gC/m2)", 4);
            appendCsvHeaderSequence(sb, "CO2_Denitrification_Scalar", 4);
            appendCsvHeaderSequence(sb, "NO3_Denitrification_Scalar", 4);
            appendCsvHeaderSequence(sb, "Water_Denitrification_Scalar", 4);
        }
        
        // Dynamic column list from dayValueBuffers
        for (DayValue key : DayValue.values())
        {
            // This loop walks DayValue.values() in declaration order, as does the matching loop in
            // getCellStateCsvText, so header and row columns line up. Reordering or adding enum
            // constants changes the column layout of new files. Rows then appended to an existing
            // file will not match that file's old header.
            if (dayValueBuffers.containsKey(key))
            {
                appendCsvHeaderSequence(sb, key.getColumnText(), dayValueBuffers.get(key).size());
            }
        }
        for (ColumnDescriptorData descriptor : columnDescriptors)
        {
            for (int layerNumber = 1; layerNumber <= descriptor.layerCount; layerNumber++)
            {
                sb.append("," + descriptor.getColumnText(layerNumber));
            }
        }

        return sb.toString();
    }
    
    /**
     * Appends nlayer header columns sharing one prefix, each preceded by a comma.
     */
    protected static void appendCsvHeaderSequence(StringBuilder sbCsv, String prefix, int nlayer)
    {
        for (int iLayer = 0; iLayer < nlayer; iLayer++)
        {
            // With a single element no layer suffix is added. For example, a LayerSingle key gives
            // the column "Total_Stem_Biomass". With 4 elements the same prefix gives "_Layer1"
            // through "_Layer4", so the suffix numbers start at 1 while iLayer starts at 0.
            String layerText  = nlayer < 2 ? "" : "_" + "Layer" + (1 + iLayer);
            sbCsv.append("," + prefix + layerText);
        }
    }
    
    /**
     * Appends layers 0..nlayer-1 of this cell from the spatial pool, each preceded by a comma.
     */
    protected static void appendCsvTextSequence(StringBuilder sbCsv, SpatialData data, int iCell, int nlayer)
    {
        for (int iLayer = 0; iLayer < nlayer; iLayer++)
        {
            sbCsv.append("," + data.getValueFlt(iCell, iLayer));
        }
    }
    
    protected static void appendCsvTextSequence(StringBuilder sbCsv, float[][] data, int iCell, int nlayer)
    {
        for (int iLayer = 0; iLayer < nlayer; iLayer++)
        {
            sbCsv.append("," + data[iCell][iLayer]);
        }
    }
    
    /**
     * Reads layers through a provider so that soil-parameter columns follow the same
     * comma-prefixed layout as the pool columns.
     */
    protected static void appendCsvTextSequence(StringBuilder sbCsv, ICellDataWriterLayerArrayProvider cdwLayeredData, int nlayer)
    {
        for (int iLayer = 0; iLayer < nlayer; iLayer++)
        {
            sbCsv.append("," + cdwLayeredData.get(iLayer));
        }
    }
    
    /**
     * Appends every element of the list, so the column count follows the buffer's length.
     */
    protected static void appendCsvTextSequence(StringBuilder sbCsv, List<Double> data)
    {
        for (double fVal : data)
        {
            // Each buffered double is narrowed to float before printing, so these columns show
            // float precision like the other float-valued columns.
            sbCsv.append("," + (float)(fVal));
        }
    }
    
    /**
     * Builds one row in the column order of getCellStateCsvTextHeader. The first seven fields are
     * written even when the cell is outside the DEM.
     */
    protected String getCellStateCsvText(ISimulatorClock clock)
    {
        StringBuilder sb = new StringBuilder();
        
        sb.append(clock.getLoop());
        sb.append("," + clock.getLoopStep());
        
        sb.append("," + clock.getYear());
        sb.append("," + clock.getDayOfYear());
        sb.append("," + cellIndex);
        sb.append("," + cellX); //column
        sb.append("," + cellY); //row
        
        // If the cell lies outside the DEM, the row stops after Cell_Y with one error field. That
        // row is much shorter than the header, and no gS arrays are indexed with the negative
        // index.
        if (cellIndex < 0) 
        {
            sb.append(",ERROR: Specified Cell's (x, y) are outside current DEM");
            return sb.toString();
        }
        SoilParameters soil = gS.getSoilAt(cellIndex);
        
        sb.append("," + gS.dem[cellIndex]);

        sb.append("," + gS.fdir[cellIndex]);
        sb.append("," + gS.fid[cellIndex]);
        
        // Computed once, on the first row, then cached for the writer's lifetime. Later rows reuse
        // the cached value, so a change to the sid list after the first row is not reflected.
        // After this block the value is the matching position, or -1 if the cell is not in the
        // list.
        if (sidIndex < -1)
        {
            // Initialize first time in: locate this cell's position within the array
            sidIndex = -1;
            // The search runs from position 1 through getSidCount() inclusive, so position 0 of
            // gS.sid is never examined.
            for (int i = 1; i <= gS.getSidCount(); i++)
            {
                if (gS.getSidValueAt(i) == cellIndex) 
                {
                    sidIndex = i;
                    break;
                }
            }
        }
        sb.append("," + sidIndex);
        
        if (superSidIndex < -1)
        {
            // Initialize first time in: locate this cell's position within the array
            superSidIndex = -1;
            // Unlike sid, superSid is searched from position 0 up to size() - 1.
            for (int i = 0; i < gS.superSid.size(); i++)
            {
                if (gS.superSid.get(i) == cellIndex)
                {
                    superSidIndex = i;
                    break;
                }
            }
        }
        sb.append("," + superSidIndex);
        
        sb.append("," + gS.facc[cellIndex]);
        sb.append("," + gS.soilId[cellIndex]);

        appendCsvTextSequence(sb, new LayerThicknessData(soil), 4);
        appendCsvTextSequence(sb, new PorosityLayerData(soil), 4);
        appendCsvTextSequence(sb, new FieldCapacityLayerData(soil), 4);
        appendCsvTextSequence(sb, new WiltPointLayerData(soil), 4);

        sb.append("," + gS.getSnow(cellIndex, clock)); 
        sb.append("," + gS.getSnowDepth(cellIndex, clock));
        sb.append("," + gS.getSnowMelt(cellIndex, clock));
        sb.append("," + gS.getRainAt(cellIndex, clock));
        // Single-valued pools are read at layer 0 to fill their one column.
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER.getKeyText()).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_STORED.getKeyText()), cellIndex, 4);

        appendCsvTextSequence(sb, gS.vdf, cellIndex, 4);
        appendCsvTextSequence(sb, gS.vuf, cellIndex, 4);
        
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_INFLOW.getKeyText()), cellIndex, 4);
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText()).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText()), cellIndex, 4);

        sb.append("," + gS.pet[cellIndex]);
        appendCsvTextSequence(sb, gS.qet, cellIndex, 4);
        sb.append("," + gS.getAirTemperature(cellIndex, clock));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_SURFACE_TEMPERATURE.getKeyText()).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS.getKeyText()), cellIndex, 4);

        sb.append("," + gS.coverAge[cellIndex]);
        sb.append("," + gS.coverId[cellIndex]);
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_APEX_TOTAL_STEM_N).getValueFlt(cellIndex, 0));
        
        // Written under the "Biomass(gN/m2)" header column.
        sb.append("," + gS.getTotalBiomassNitrogenAt(cellIndex));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_AG_STEM_N).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_BG_STEM_N).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N.getKeyText()), cellIndex, 4);
        // Pairs with the SUM_ root column in the header, following the four per-layer values.
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_ROOT_N).getLayeredSumFlt(cellIndex));

        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_BG_STEM_N).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N.getKeyText()), cellIndex, 4);
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_DELTA_ROOT_N).getLayeredSumFlt(cellIndex));

        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BG_STEM_N).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N.getKeyText()), cellIndex, 4);
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_ROOT_N).getLayeredSumFlt(cellIndex));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS.getKeyText()), cellIndex, 4);

        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_N_IN).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.ASYMBIOTIC_NITROGEN_FIXED).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_PLANT).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.SYMBIOTIC_NITROGEN_FIXED_HUMUS).getValueFlt(cellIndex, 0));
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.UPTAKE_N), cellIndex, 4);
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_C).getValueFlt(cellIndex, 0));
        sb.append("," + gS.getSpatialDataPool(GlobalState.SpatialPool.NPP_N).getValueFlt(cellIndex, 0));

        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.NH4.getKeyText()), cellIndex, 4);
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.NO3.getKeyText()), cellIndex, 4);
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DON.getKeyText()),  cellIndex, 4);
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DOC.getKeyText()),  cellIndex, 4);
            
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.NITRIFICATION.getKeyText()) , cellIndex, 4);
        appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION.getKeyText()), cellIndex, 4);
        
        // Mirrors the calibration block in the header. Both must be evaluated against the same gS
        // setting.
        if (gS.collectCalibrationData())
        {
            appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.CO2.getKeyText())                            , cellIndex, 4);
            appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION_CO2_SCALAR.getKeyText())    , cellIndex, 4);
            appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION_NO3_SCALAR.getKeyText())    , cellIndex, 4);
            appendCsvTextSequence(sb, gS.getSpatialDataPool(GlobalState.SpatialPool.DENITRIFICATION_WATER_SCALAR.getKeyText()), cellIndex, 4);
        }
        
        // Dynamic column set taken from dayValueBuffer array lists
        for (DayValue key : DayValue.values())
        {
            if (dayValueBuffers.containsKey(key))
            {
                appendCsvTextSequence(sb, dayValueBuffers.get(key));
            }
        }
        for (ColumnDescriptorData descriptor : columnDescriptors)
        {
            appendCsvTextSequence(sb, keyedBuffers.get(descriptor.keyText));
        }
        return sb.toString();        
    }
    
    /**
     * Both indices start uncomputed and are filled on the first call to getCellStateCsvText.
     */
    private int sidIndex = -2; // Tracks if and where the cell is in the sid list; sentinel value of -2 == "not yet determined"
    private int superSidIndex = -2; // Tracks if and where the cell is in the superSid list; sentinel value of -2 == "not yet determined"
    
    //------------------------------
    // ICellDataWriterLayerArrayProvider internal classes
    //------------------------------
    /**
     * Contract for a CellDataWriter layered data provider
     */
    protected interface ICellDataWriterLayerArrayProvider 
    {
        /**
         * Returns the value for layer i, counted from 0.
         */
        float get(int i);
    }
    
    protected class LayerThicknessData implements ICellDataWriterLayerArrayProvider
    {
        SoilParameters soil = null;
        
        public LayerThicknessData(SoilParameters soil) { this.soil = soil; }
        
        @Override public float get(int iLayer)
        {
            // With no soil parameters for the cell, each soil column prints "NaN", so the row
            // keeps its column count.
            return soil == null ? Float.NaN : soil.getLayerThickness(iLayer);
        }
    }
    
    protected class PorosityLayerData implements ICellDataWriterLayerArrayProvider
    {
        SoilParameters soil = null;
        
        public PorosityLayerData(SoilParameters soil) { this.soil = soil; }
        
        @Override public float get(int iLayer)
        {
            return soil == null ? Float.NaN : soil.getPorosityFraction(iLayer);
        }
    }
    
    protected class WiltPointLayerData implements ICellDataWriterLayerArrayProvider
    {
        SoilParameters soil = null;
        
        public WiltPointLayerData(SoilParameters soil) { this.soil = soil; }
        
        @Override public float get(int iLayer)
        {
            return soil == null ? Float.NaN : soil.getWiltPoint(iLayer);
        }
    }
    
    protected class FieldCapacityLayerData implements ICellDataWriterLayerArrayProvider
    {
        SoilParameters soil = null;
        
        public FieldCapacityLayerData(SoilParameters soil) { this.soil = soil; }
        
        @Override public float get(int iLayer)
        {
            return soil == null ? Float.NaN : soil.getFieldCapacity(iLayer);
        }
    }
}
