/*
 * Defines a fixed, numbered outline of configuration-parameter topics. Each topic pairs a dotted
 * sequence number and a display title with three filter strings, for group, item and parameter
 * name. The constants have no behavior beyond their getters. getIndentPrefix turns the depth of
 * the sequence number into leading spaces, and main walks values() to print the outline with that
 * indentation. The filter strings are stored as given and are not compiled or checked here, so
 * topics can overlap: one parameter name can satisfy several patterns, such as deg_l under both
 * 6.4 and 6.5.
 */
package gov.zenleza.jvelma;

/**
 * Outline of configuration-parameter topics. Each constant has a dotted sequence number, a title,
 * and filter strings for the group, item and parameter name. The parameter filters are written in
 * regular-expression syntax.
 */
public enum TopicFilter {

    /**
     * All three filters are empty here. Its sequence 0.0 has only a zero after the first token, so
     * getIndentPrefix gives it no indent.
     */
    ALL_PARAMETERS("0.0", "All Configuration Parameters",
    "", "", ""),
    INPUT_LOCATION("1.0", "Input Data Location",
    "startups", "", "^in.*DataLoc"),
    RESULTS_LOCATION("2.0", "Results Data Location (Results Data Directory Placed Under This Location)",
    "calibration", "Input", "OutputData"),
    RESULTS_LOCATION_NAME("2.1", "Results Data Directory Name (Results Data Placed in Directory With This Name)",
    "calibration", "Input", "run_in"),
    RESUSLT_LOCATION_LOGNAMES("2.2", "Results Directory Logfile Names",
    "calibration", "Input", "LogFile"),
    /**
     * The 3.0 pattern is wider than its children 3.1 to 3.3. cell[O]? accepts cell or cellO
     * anywhere in the name, while 3.2 uses cell$, and (_dem) belongs to none of the children.
     */
    DEM_DIMENSIONS("3.0", "Spatial Dimensions and DEM File",
    "calibration", "Input", "(nrow)|(ncol)|(cell[O]?)|(^out)|(_dem)"),
    DEM_DIMENSIONS_ROW_COL("3.1", "DEM Row and Column Counts",
    "calibration", "Input", "(nrow)|(ncol)"),
    DEM_DIMENSIONS_CELL_SIZE("3.2", "DEM Cell Size (Assumes a square cell, i.e. Width and Height equal)",
    "calibration", "Input", "cell$"),
    DEM_DIMENSIONS_OUTLET("3.3", "Watershed Outlet (X and Y coordinates are Column and Row indices)",
    "calibration", "Input", "^out"),
    SOIL_PARAMETERS("4.0", "Soil Types",
    "soil", "", ""),
    SOIL_ID_MAP("4.1", "Soil ID Map File",
    "calibration", "Input", "^so.*FileName"),
    SOIL_ID_AND_NAME("4.2", "Soil IDs and Names",
    "soil", "", "^unique"),
    /**
     * A parent topic's parameter pattern is the alternation of its children's patterns. For
     * example, SOIL_DEPTH joins the 4.3.1 and 4.3.2 patterns, and SOIL_KS, CHEMISTRY and
     * DECOMPOSITION are built the same way. Editing a child pattern means editing the parent to
     * match.
     */
    SOIL_DEPTH("4.3", "Soil Depth Values",
    "soil", "", "(La.*Th)|(Co.*Dep)|(L.*Wei)"),
    SOIL_DEPTH_DIRECT("4.3.1", "Soil Depth Direct Specification",
    "soil", "", "La.*Th"),
    SOIL_DEPTH_INDIRECT("4.3.2", "Soil Depth Indirect Specification",
    "soil", "", "(Co.*Dep)|(L.*Wei)"),
    SOIL_KS("4.4", "Soil Ks Values",
    "soil", "", "(^set.*Ks[LV])|(surfaceK)|(^ks.*Decay)"),
    SOIL_KS_DIRECT("4.4.1", "Soil Ks Values Direct Specification",
    "soil", "", "^set.*Ks[LV]"),
    SOIL_KS_INDIRECT("4.4.2", "Soil Ks Values Indirect Specification",
    "soil", "", "(surfaceK)|(^ks.*Decay)"),
    SOIL_OTHER_HYDRO("4.5", "Soil Other Hydrologic Parameters",
    "soil", "", "(^poro)|(^bulk)|(^wilt)|(^fieldCap)"),
    COVER_PARAMETERS("5.0", "Cover Types",
    "cover", "", ""),
    COVER_ID_MAP("5.1", "Cover ID Map File",
    "calibration", "Input", "^coverS"),
    COVER_AGE_MAP("5.2", "Cover Age Map File",
    "calibration", "Input", "^coverA"),
    COVER_ID_AND_NAME("5.3", "Cover IDs and Names",
    "cover", "", "^unique"),
    COVER_C_TO_N("5.4", "Cover Carbon-To-Nitrogen Ratios",
    "cover", "", "CtoN"),
    COVER_INIT("5.5", "Cover Uniform-Cell Initialization Amounts",
    "cover", "", "init.*C"),
    COVER_GALE_GRIGAL("5.6", "Cover Gale-Grigal Root Parameters",
    "cover", "", "GaleGrigal"),
    COVER_LSR("5.7", "Cover Leaf Stem and Root Pool Parameters",
    "cover", "", "([Ll]eaf)|([Gg][Ss]tem)|([Rr]oot)"),
    COVER_LSR_LEAF("5.7.1", "Cover Leaf Pool Parameters",
    "cover", "", "[Ll]eaf"),
    COVER_LSR_AG_STEM("5.7.2", "Cover Above-Ground Stem Pool Parameters",
    "cover", "", "[Aa][Gg][Ss]tem"),
    COVER_LSR_BG_STEM("5.7.3", "Cover Below-Ground Stem Pool Parameters",
    "cover", "", "[Bb][Gg][Ss]tem"),
    COVER_LSR_ROOT("5.7.4", "Cover Root Pool Parameters",
    "cover", "", "[Rr]oot"),
    WEATHER_PARAMETERS("6.0", "Weather Model",
    "weather", "", ""),
    WEATHER_RAIN_DRIVER("6.1", "Weather Rain Driver File",
    "weather", "", "^rainDrive"),
    WEATHER_AIRT_DRIVER("6.2", "Weather Air Temperature Driver File",
    "weather", "", "^airT.*Drive"),
    /**
     * Its sequence 6.3.1 has two non-zero tokens after the first, so getIndentPrefix gives it
     * eight spaces, although no 6.3 topic is declared.
     */
    WEATHER_SPATIAL_COEFFS("6.3.1", "Weather Model Coefficients Files (Only Spatial Weather)",
    "weather", "", "Coeff.*File"),
    WEATHER_LAT_LON("6.4", "Latitude/Longitude",
    "calibration", "", "deg_l"),
    /**
     * deg_l also appears in 6.4, so latitude and longitude names satisfy both topics. ^isc$,
     * ^srth$ and ^sr1$ are anchored at both ends and accept only those exact names, whereas ^sr2
     * has no end anchor.
     */
    WEATHER_SOLAR_RAD("6.5", "Solar Radiation",
    "calibration", "", "(deg_l)|(^isc$)|(^srth$)|(^sr1$)|(^sr2)"),
    WEATHER_SOIL_LAYER_T("6.6", "Soil Layer Temperature",
    "calibration", "", "avgA"),
    UNIFORM_WATER_INIT("7.0", "Initialize Uniform Water Amount per Cell ?",
    "calibration", "", "init.*Soil.*Moi"),
    CHEMISTRY("8.0", "Chemistry Pools",
    "", "", "(qf_)|(^initial[N_])"),
    CHEMISTRY_INIT("8.1", "Chemistry Amounts for uniform cell-initialization",
    "", "", "^initial[N_]"),
    CHEMISTRY_LOSS("8.2", "Chemistry Water Loss Fractions",
    "", "", "qf_"),
    NIN_ALL("9.0", "Nitrogen Deposition",
    "calibration", "", "(^use.*Nin)|(^nin)|(_nin)"),
    NIN_SELECTOR("9.1", "Nitrogen Deposition Model Selection (useExperimental=true HIGHLY RECOMMENDED)",
    "calibration", "", "^use.*Nin"),
    /**
     * 9.1.1 and 9.1.2 both repeat the 9.1 selector pattern ^use.*Nin, so a selector name satisfies
     * 9.1, 9.1.1 and 9.1.2 alike. The two differ in (^nin) at the start of a name versus (_nin)
     * after an underscore.
     */
    NIN_NEW("9.1.1", "Nitrogen Deposition Parameters",
    "calibration", "", "(^use.*Nin)|(^nin)"),
    NIN_OLD("9.1.2", "Old (DEPRECATED) Nitrogen Deposition Parameters",
    "calibration", "", "(^use.*Nin)|(_nin)"),
    TRANSPIRATION("10.0", "Transpiration",
    "", "", ""),
    TRANSPIRATION_ET_CORE("10.1", "Core PET and ET Parameters",
    "", "", "(^be$)|(Pet)|(petP)|(^roair)"),
    TRANSPIRATION_ET_SELECTOR("10.2", "ET Recovery On/Off ?",
    "", "", "^useEtR"),
    TRANSPIRATION_ET_PARAMETERS("10.2.1", "ET Recovery Parameters",
    "", "", "^etR"),
    TRANSPIRATION_LIMITER_SELECTOR("10.3", "Transpiration Limiter On/Off ?",
    "", "", "^useTra"),
    TRANSPIRATION_LIMITER_PARAMETERS("10.3.1", "Transpiration Parameters",
    "", "", "Limi"),
    UPTAKE("11.0", "Plant Uptake",
    "", "", "([Uu]pt)|(Kn)|(insul)|(deg.*Thre)|(^nppTo)"),
    UPTAKE_NH4("11.1", "Plant Uptake NH4-specific",
    "", "", "nh4"),
    UPTAKE_NO3("11.2", "Plant Uptake NO3-specific",
    "", "", "no3"),
    UPTAKE_GEM_T("11.3", "Plant Uptake GEM Temperature Component",
    "", "", "^uptake"),
    /**
     * The cover group narrows this child, while its 11.0 parent leaves the group filter empty.
     */
    UPTAKE_NPP_FRACTIONS("11.4", "Plant Update NPP Distribution Fractions",
    "cover", "", "^nppTo"),
    UPTAKE_PHENOLOGY("11.5", "Plant Uptake Phenology",
    "", "", "(jDayUp)|(jDaySen.*Off)|(insul)|(^al.*Up)|(deg.*Thre)"),
    MORTALITY("12.0", "Plant Mortality",
    "", "", "(jDay.*Sen)|([Mm]ort)"),
    MORTALITY_SELECTOR("12.1", "Plant Mortality Logistic or Linear ?",
    "", "", "useLin.*Mort"),
    /**
     * [Mm]ort on its own also matches every name the four 12.1.1.x patterns match, since each of
     * those only adds a pool part after mort.
     */
    MORTALITY_LOGISTIC("12.1.1", "Plant Mortality Logistic Parameters",
    "", "", "[Mm]ort"),
    MORTALITY_LOGISTIC_LEAF("12.1.1.1", "Plant Mortality Leaf Logistic Parameters",
    "", "", "[Mm]ort.*[Ll]eaf"),
    MORTALITY_LOGISTIC_AG_STEM("12.1.1.2", "Plant Mortality Above-Ground Stem Logistic Parameters",
    "", "", "[Mm]ort.*[Aa][Gg][Ss]tem"),
    MORTALITY_LOGISTIC_BG_STEM("12.1.1.3", "Plant Mortality Below-Ground Stem Logistic Parameters",
    "", "", "[Mm]ort.*[Bb][Gg][Ss]tem"),
    MORTALITY_LOGISTIC_ROOT("12.1.1.4", "Plant Mortality Root Logistic Parameters",
    "", "", "[Mm]ort.*[Rr]oot"),
    MORTALITY_LINEAR("12.2", "Plant Mortality Phenology",
    "", "", "jDay.*Sen"),
    DECOMPOSITION("13.0", "Decomposition",
    "", "", "(^psm_q$)|(^co2Res)|(^microbe)|(Decay$)"),
    DECOMPOSITION_N_TO_DON_FRACTION("13.1", "Decomposition Nitrogen-To-DON Fraction",
    "calibration", "", "^psm_q$"),
    DECOMPOSITION_CO2_RESPIRATION_FRACTION("13.2", "Decomposition CO2 Respiration Fraction",
    "calibration", "", "^co2Res"),
    DECOMPOSITION_MICROBES("13.3", "Decomposition Microbe Efficiency",
    "calibration", "", "^microbe"),
    DECOMPOSITION_COVER("13.4", "Decomposition Cover-Specific Parameters",
    "cover", "", "Decay$"),
    N_FIXATION("14.0", "Nitrogen-Fixation",
    "cover", "", "[Ff]ix"),
    N_FIXATION_SELECTOR("14.1",
    "Nitrogen-Fixation On/Off ?",
    "", "", "^useN.*Fix"),
    /**
     * The ^[^Dd]+ branch accepts a name only when no D or d comes before the nitri part. That
     * keeps names such as denitrification ones out through this branch.
     */
    NITRIFICATION("15.0", "Nitrification",
    "", "", "(useN)|(^[Nn]itri)|(^[^Dd]+[Nn]itri)|(^warmestMax.*Temp)"),
    /**
     * The selector and the function type sit in the calibration group, while the 15.1.2 soil
     * parameters are filtered by the soil group.
     */
    NITRIFICATION_SELECTOR("15.1", "Nitrification On/Off ?",
    "calibration", "", "useNitri"),
    NITRIFICATION_FUNCTION("15.1.1", "Nitrification Function Type",
    "calibration", "", "setNitri"),
    NITRIFICATION_SOIL("15.1.2", "Nitrification Soil-Specific Parameters",
    "soil", "", "(^nitri)|(^pH$)"),
    DENITRIFICATION("16.0", "Denitrification",
    "", "", "[Dd]enit"),
    DENITRIFICATION_SELECTOR("16.1", "Denitrification On/Off ?",
    "", "", "useDeni"),
    /**
     * 16.1.1 and 16.1.2 share the pattern [Dd]enit and differ only in group, calibration versus
     * soil.
     */
    DENITRIFICATION_CORE("16.1.1", "Denitrification Core Parameters",
    "calibration", "", "[Dd]enit"),
    DENITRIFICATION_SOIL("16.1.2", "Denitrification Soil-Specific Parameters",
    "soil", "", "[Dd]enit"),
    RUN_SCHEDULE("17.0", "Simulation Run Schedule",
    "", "", "(forc)|(year)|(num.*[Ll]oop)"),
    NASH_SUTCLIFFE("18.0", "Years to Compute Nash-Sutcliffe for Runoff",
    "", "", "nash"),
    OBSERVED_DATA("19.0", "Observed Data Files",
    "", "", "(input_st)|(input_ru)"),
    SPINUP_START("20.0",
    "Simulation-End Data Capture for Spin-up Initialization Use",
    "startups", "", "^setE.*Location"),
    SPINUP_END("21.0",
    "Simulation-Start Initialization from Spin-up Data",
    "startups", "", "^setS.*Location"),
    CELL_WRITER("22.0", "Cell Data Writer Items",
    "cellDataWriter", "", ""),
    SPATIAL_WRITER("23.0", "Spatial Data Writer Items",
    "spatialDataWriter", "", ""),
    /**
     * modelClass is also the pattern of 24.1, and only the group, spatialDataWriter versus
     * disturbance, separates the two topics. The same holds for ^initializeA in 23.3 and 24.2.
     */
    SPATIAL_WRITER_MODELS("23.1", "Spatial Data Writer Items by Model Type",
    "spatialDataWriter", "", "modelClass"),
    SPATIAL_WRITER_SOURCE("23.2", "Spatial Data Writer Items Data Sources",
    "spatialDataWriter", "", "^initializeS"),
    SPATIAL_WRITER_SCHEDULE("23.3", "Spatial Data Writer Items Core Scheduling",
    "spatialDataWriter", "", "^initializeA"),
    SPATIAL_WRITER_OUTPUT("23.4", "Spatial Data Writer Items Output Map Size",
    "spatialDataWriter", "", "^trim"),
    DISTURBANCES("24.0", "Disturbance Items",
    "disturbance", "", ""),
    DISTURBANCES_MODELS("24.1", "Disturbance Items by Model Type",
    "disturbance", "", "modelClass"),
    DISTURBANCES_CORE_SCEHDULE("24.2", "Disturbance Items Core Scheduling",
    "disturbance", "", "(^initializeA)|(^occurs)"),
    /**
     * [CF] after initialize accepts initializeC or initializeF at the start of a name.
     */
    DISTURBANCES_MAP_SETTINGS("24.3", "Disturbance Items Spatial Specifiers",
    "disturbance", "", "(^initialize[CF])|(^filt)"),
    /**
     * Matches names that start with min or max and contain Disp, such as minBiomassDayDisplay and
     * maxRainDayDisplay, the settings the time-plot display reads for its chart ranges.
     */
    RUNTIME_DISPLAY("25.0", "Runtime Chart Display Scale",
    "calibration", "", "^m[ai][nx].*Disp"),;
    /**
     * Assigned only in the constructor and never changed afterwards.
     */
    private String sequenceText;
    /**
     * Title text that main prints after the indent prefix.
     */
    private String topicText;
    /**
     * Group filter. It is empty for many topics, for example 8.0 and 10.0.
     */
    private String groupFilterText;
    /**
     * Item filter. It is Input for several calibration topics and empty for every other topic.
     */
    private String itemFilterText;
    /**
     * Parameter-name pattern in regex syntax. It is empty for group-level topics such as 0.0, 4.0
     * and 22.0.
     */
    private String parameterFilterText;

    /**
     * Constructor with parameters.
     *
     * @param sequenceText
     * @param topicText
     * @param groupFilterText
     * @param itemFilterText
     * @param parameterFilterText
     */
    private TopicFilter(String sequenceText, String topicText,
            String groupFilterText, String itemFilterText, String parameterFilterText) {
        // Values are stored as given, with no null or format check. A sequence text that is not
        // dotted digits is kept as is, and getIndentPrefix then counts whatever tokens it splits
        // into.
        this.sequenceText = sequenceText;
        this.topicText = topicText;
        this.groupFilterText = groupFilterText;
        this.itemFilterText = itemFilterText;
        this.parameterFilterText = parameterFilterText;
    }

    /**
     * @return the sequenceText
     */
    public String getSequenceText() {
        // Dotted outline number such as 12.1.1.1. getIndentPrefix derives the topic's depth from
        // it.
        return sequenceText;
    }

    /**
     * @return the topicText
     */
    public String getTopicText() {
        return topicText;
    }

    /**
     * @return the groupFilterText
     */
    public String getGroupFilterText() {
        return groupFilterText;
    }

    /**
     * @return the itemFilterText
     */
    public String getItemFilterText() {
        return itemFilterText;
    }

    /**
     * @return the parameterFilterText
     */
    public String getParameterFilterText() {
        return parameterFilterText;
    }

    public String getIndentPrefix() {
        final String INDENT_GAP = "    ";
        StringBuilder sbIndent = new StringBuilder();
        // String.split takes a regular expression, so the dot is escaped. An unescaped "." matches
        // every character and leaves no tokens, so nothing would be indented.
        String[] sequenceTokens = this.getSequenceText().split("\\.");
        // Starting at 1 skips the top-level number, so chapter topics are never indented. A 0
        // token adds no depth, so an X.0 topic stays at the left margin.
        for (int i = 1; i < sequenceTokens.length; i++) {
            // Trimming lets a zero token with surrounding spaces still count as zero.
            if (!sequenceTokens[i].trim().equals("0")) {
                sbIndent.append(INDENT_GAP);
            }
        }
        // An empty string when no token counts, which main still places between its two separating
        // spaces.
        return sbIndent.toString();
    }

    /**
     * Test program.
     *
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // values() returns constants in declaration order, so the listing follows the order
        // written here, not a sort by sequence number. A new topic shows up in outline position
        // only if it is declared there.
        TopicFilter[] allTopics = TopicFilter.values();
        for (TopicFilter tf : allTopics) {
            String key = String.format("%1$-6s %2$s %3$s", tf.getSequenceText(), tf.getIndentPrefix(), tf.getTopicText());
            // One line per topic, with no header and no blank lines between chapters.
            System.out.println(key);
        }
    }
}
