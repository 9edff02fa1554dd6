/*
 * TopicFilter defines an ordered catalogue of configuration topics. Each topic carries a dotted
 * outline number, a display title and three filter strings: a group filter, an item filter and a
 * parameter-name pattern written in regular-expression syntax. Parent topics such as "5.3" are
 * followed by child topics such as "5.3.1" and "5.3.2". getIndentPrefix turns the depth of the
 * outline number into leading spaces so that a listing shows the hierarchy. main prints every
 * topic in declaration order with that indent, which gives a quick view of the outline.
 */
package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.ISimulatorConfiguration;

/**
 * Declaration order is the order values() returns and main prints, so a new constant appears
 * wherever it is placed. The sequence strings are never compared with that order.
 */
public enum TopicFilter {

    /**
     * "0.0" yields an empty indent because its only token after the first is "0".
     */
    ALL_PARAMETERS("0.0", "All Configuration Parameters", "", "", ""),
    INPUT_LOCATION("1.0", "Input Data Location", "startups", "", "^in.*DataLoc"),
    /**
     * Only the second alternative is anchored with $, so "input_dem" matches anywhere in a name,
     * while the file-name group needs a prefix such as "soil" followed by a name ending in
     * "FileName".
     */
    INPUT_LOCATION_MINIMUM_REQUIRED_FILESET("1.1", "Input Data Minimum Required Fileset",
            "", "", "(input_dem)|(((air)|(cover)|(heat)|(rain)|(soil)|(tid[ea])).*FileName$)"),
    RESULTS_LOCATION("2.0", "Results Data Location (Results Data Directory Placed Under This Location)",
		"calibration", "Input", "OutputData"),
    RESULTS_LOCATION_NAME("2.1", "Results Data Directory Name (Results Data Placed in Directory With This Name)",
		"calibration", "Input", "run_in"),
    RESUSLT_LOCATION_LOGNAMES("2.2", "Results Directory Logfile Names",
		"calibration", "Input", "LogFile"),
    DEM_DIMENSIONS("3.0", "Spatial Dimensions and DEM File", "calibration", "Input",
        "(nrow)|(ncol)|(cell[O]?)|(^out)|(_dem)"),
    DEM_DIMENSIONS_ROW_COL("3.1", "DEM Row and Column Counts", "calibration", "Input",
        "(nrow)|(ncol)"),
    DEM_DIMENSIONS_CELL_SIZE("3.2", "DEM Cell Size (Assumes a square cell, i.e. Width and Height equal)",
		"calibration", "Input", "cell$"),
    DEM_DIMENSIONS_OUTLET("3.3", "Watershed Outlet (X and Y coordinates are Column and Row indices)",
		"calibration", "Input", "^out"),
    REACHMAP_PARAMETERS("4.0", "Sub-Reach Mapping", "calibration", "", "[Rr]each"),
    REACHMAP_PARAMETERS_SELECTOR("4.1", "Sub-Reach Mapping Mode", "calibration", "", "enable.*[Rr]each"),
    REACHMAP_PARAMETERS_OUTLETS("4.2", "Sub-Reach Outlets Specification", "calibration", "", "initialReach"),
    SOIL_PARAMETERS("5.0", "Soil Types", "soil", "", ""),
    SOIL_ID_MAP("5.1", "Soil ID Map File", "calibration", "Input", "^so.*FileName"),
    SOIL_ID_AND_NAME("5.2", "Soil IDs and Names", "soil", "", "^unique"),
    /**
     * The pattern is the union of the 5.3.1 and 5.3.2 patterns below, so the parent selects every
     * parameter that either child selects.
     */
    SOIL_DEPTH("5.3", "Soil Depth Values", "soil", "", "(La.*Th)|(Co.*Dep)|(L.*Wei)"),
    SOIL_DEPTH_DIRECT("5.3.1", "Soil Depth Direct Specification", "soil", "", "La.*Th"),
    SOIL_DEPTH_INDIRECT("5.3.2", "Soil Depth Indirect Specification", "soil", "", "(Co.*Dep)|(L.*Wei)"),
    SOIL_KS("5.4", "Soil Ks Values", "soil", "", "(^set.*Ks[LV])|(surfaceK)|(^ks.*Decay)"),
    SOIL_KS_DIRECT("5.4.1", "Soil Ks Values Direct Specification", "soil", "", "^set.*Ks[LV]"),
    SOIL_KS_INDIRECT("5.4.2", "Soil Ks Values Indirect Specification", "soil", "", "(surfaceK)|(^ks.*Decay)"),
    SOIL_OTHER_HYDRO("5.5", "Soil Other Hydrologic Parameters", "soil", "", "(^poro)|(^bulk)|(^wilt)|(^fieldCap)"),
    SOIL_CHEMICAL_LOSS("5.6", "Soil (Chemistry) Water Loss Fractions", "soil", "", ".*LossFraction$"),
    SOIL_HUMUS("5.7", "Soil Humus Parameters", "soil", "", "[Hh][Uu][Mm][Uu]"),
    COVER_PARAMETERS("6.0", "Cover Types", "cover", "", ""),
    COVER_ID_MAP("6.1", "Cover ID Map File", "calibration", "Input", "^coverS"),
    COVER_AGE_MAP("6.2", "Cover Age Map File", "calibration", "Input", "^coverA"),
    COVER_ID_AND_NAME("6.3", "Cover IDs and Names", "cover", "", "^unique"),
    COVER_C_TO_N("6.4", "Cover Carbon-To-Nitrogen Ratios", "cover", "", "CtoN"),
    COVER_INIT("6.5", "Cover Uniform-Cell Initialization Amounts", "cover", "", "init.*C"),
    COVER_SEEDLING("6.6", "Cover Seedling Value Amounts", "cover", "", "seedling"),
    COVER_GALE_GRIGAL("6.7", "Cover Gale-Grigal Root Parameters", "cover", "", "GaleGrigal"),
    COVER_LSR("6.8", "Cover Leaf Stem and Root Pool Parameters", "cover", "", "([Ll]eaf)|([Gg][Ss]tem)|([Rr]oot)"),
	COVER_LSR_LEAF("6.8.1", "Cover Leaf Pool Parameters", "cover", "", "[Ll]eaf"),
	COVER_LSR_AG_STEM("6.8.2", "Cover Above-Ground Stem Pool Parameters", "cover", "", "[Aa][Gg][Ss]tem"),
	COVER_LSR_BG_STEM("6.8.3", "Cover Below-Ground Stem Pool Parameters", "cover", "", "[Bb][Gg][Ss]tem"),
	COVER_LSR_ROOT("6.8.4", "Cover Root Pool Parameters", "cover", "", "[Rr]oot"),
    WEATHER_PARAMETERS("7.0", "Weather Model", "weather", "", ""),
    WEATHER_RAIN_DRIVER("7.1", "Weather Rain Driver File", "weather", "", "^rainDrive"),
    WEATHER_AIRT_DRIVER("7.2", "Weather Air Temperature Driver File", "weather", "", "^airT.*Drive"),
    WEATHER_SPATIAL_COEFFS("7.3.1", "Weather Model Coefficients Files (Only Spatial Weather)", "weather", "", "Coeff.*File"),
    WEATHER_LAT_LON("7.4", "Latitude/Longitude", "calibration", "", "deg_l"),
    /**
     * "^isc$" and "^srth$" are anchored at both ends, so they match only those exact names, while
     * "^sr2" also matches longer names that start with sr2.
     */
    WEATHER_SOLAR_RAD("7.5", "Solar Radiation", "calibration", "", "(deg_l)|(^isc$)|(^srth$)|(^sr1$)|(^sr2)"),
    WEATHER_SOIL_LAYER_T("7.6", "Soil Layer Temperature", "calibration", "", "avgA"),
    UNIFORM_WATER_INIT("8.0", "Initialize Uniform Water Amount per Cell ?", "calibration", "", "init.*Soil.*Moi"),
    /**
     * "^...LossFraction$" needs exactly three characters before "LossFraction". 9.2 instead uses
     * ".*LossFraction$", which allows any prefix.
     */
    CHEMISTRY("9.0", "Chemistry Pools", "", "", "(^...LossFraction$)|(^initial[N_])"),
    CHEMISTRY_INIT("9.1", "Chemistry Amounts for uniform cell-initialization", "", "", "^initial[N_]"),
    CHEMISTRY_LOSS_SOIL("9.2", "Chemistry (Soil-Specific) Water Loss Fractions", "soil", "", ".*LossFraction$"),
    NIN_ALL("10.0", "Nitrogen Deposition", "calibration", "", "(^use.*Nin)|(^nin)|(_nin)"),
    NIN_SELECTOR("10.1", "Nitrogen Deposition Model Selection (RECOMMENDED: useExperimental=NIN_BANKED_MICHAELIS_MENTEN)", "calibration", "", "^use.*Nin"),
    NIN_NEW("10.1.1", "Nitrogen Deposition Parameters", "calibration", "", "(^use.*Nin)|(^nin)"),
    NIN_OLD("10.1.2", "Old (DEPRECATED) Nitrogen Deposition Parameters", "calibration", "", "(^use.*Nin)|(_nin)"),
    TRANSPIRATION("11.0", "Transpiration", "", "", "(^be$)|(Pet)|(petP)|(^roair)|(^useEtR)|(^etR)|(^useTra)|(^trans.*Limi)"),
    TRANSPIRATION_ET_CORE("11.1", "Core PET and ET Parameters", "", "", "(^be$)|(Pet)|(petP)|(^roair)"),
    TRANSPIRATION_ET_SELECTOR("11.2", "ET Recovery On/Off ?", "", "", "^useEtR"),
    TRANSPIRATION_ET_PARAMETERS("11.2.1", "ET Recovery Parameters", "", "", "^etR"),
    TRANSPIRATION_LIMITER_SELECTOR("11.3", "Transpiration Limiter On/Off ?", "", "", "^useTra"),
    TRANSPIRATION_LIMITER_PARAMETERS("11.3.1", "Transpiration Parameters", "", "", "^trans.*Limi"),
    UPTAKE("12.0", "Plant Uptake", "", "", "([Uu]pt)|(Kn)|(insul)|(deg.*Thre)|(^nppTo)"),
    UPTAKE_NH4("12.1", "Plant Uptake NH4-specific", "", "", "nh4"),
    UPTAKE_NO3("12.2", "Plant Uptake NO3-specific", "", "", "no3"),
    UPTAKE_GEM_T("12.3", "Plant Uptake GEM Temperature Component", "", "", "^uptake"),
    UPTAKE_NPP_FRACTIONS("12.4", "Plant Update NPP Distribution Fractions", "cover", "", "^nppTo"),
    UPTAKE_PHENOLOGY("12.5", "Plant Uptake Phenology", "", "", "(jDayUp)|(jDaySen.*Off)|(insul)|(^al.*Up)|(deg.*Thre)"),
    MORTALITY("13.0", "Plant Mortality", "", "", "(jDay.*Sen)|([Mm]ort)"),
    MORTALITY_SELECTOR("13.1", "Plant Mortality Logistic or Linear ?", "", "", "useLin.*Mort"),
    MORTALITY_LOGISTIC("13.1.1", "Plant Mortality Logistic Parameters", "", "", "[Mm]ort"),
    MORTALITY_LOGISTIC_LEAF("13.1.1.1", "Plant Mortality Leaf Logistic Parameters", "", "", "[Mm]ort.*[Ll]eaf"),
    MORTALITY_LOGISTIC_AG_STEM("13.1.1.2", "Plant Mortality Above-Ground Stem Logistic Parameters", "", "", "[Mm]ort.*[Aa][Gg][Ss]tem"),
    MORTALITY_LOGISTIC_BG_STEM("13.1.1.3", "Plant Mortality Below-Ground Stem Logistic Parameters", "", "", "[Mm]ort.*[Bb][Gg][Ss]tem"),
    MORTALITY_LOGISTIC_ROOT("13.1.1.4", "Plant Mortality Root Logistic Parameters", "", "", "[Mm]ort.*[Rr]oot"),
    MORTALITY_LINEAR("13.2", "Plant Mortality Phenology", "", "", "jDay.*Sen"),
    DECOMPOSITION("14.0", "Decomposition", "", "", "(^psm_q$)|(^co2Res)|(Decay$)"),
    DECOMPOSITION_N_TO_DON_FRACTION("14.1", "Decomposition Nitrogen-To-DON Fraction", "calibration", "", "^psm_q$"),
    DECOMPOSITION_CO2_RESPIRATION_FRACTION("14.2", "Decomposition CO2 Respiration Fraction", "calibration", "", "^co2Res"),
    DECOMPOSITION_COVER("14.3", "Decomposition Cover-Specific Parameters", "cover", "", "Decay$"),
    N_FIXATION("15.0", "Nitrogen-Fixation", "cover", "", "[Ff]ix"),
    N_FIXATION_SELECTOR("15.1", "Nitrogen-Fixation On/Off ?", "", "", "^useN.*Fix"),
    /**
     * "^[^Dd]+[Nn]itri" needs one or more characters before "nitri" and allows no D or d among
     * them. A name such as "denitrificationRate" therefore falls to 17.x rather than here.
     */
    NITRIFICATION("16.0", "Nitrification", "", "", "(useN)|(^[Nn]itri)|(^[^Dd]+[Nn]itri)|(^warmestMax.*Temp)"),
    NITRIFICATION_SELECTOR("16.1", "Nitrification On/Off ?", "calibration", "", "useNitri"),
    NITRIFICATION_FUNCTION("16.1.1", "Nitrification Function Type", "calibration", "", "setNitri"),
    NITRIFICATION_SOIL("16.1.2", "Nitrification Soil-Specific Parameters", "soil", "", "(^nitri)|(^pH$)"),
    DENITRIFICATION("17.0", "Denitrification", "", "", "[Dd]enit"),
    DENITRIFICATION_SELECTOR("17.1", "Denitrification On/Off ?", "", "", "useDeni"),
    /**
     * The negative lookahead rejects a match when "Display" appears anywhere after "denit". For
     * example, "denitRate" matches but "denitDisplayOn" does not.
     */
    DENITRIFICATION_CORE("17.1.1", "Denitrification Core Parameters", "calibration", "", "[Dd]enit((?!Display).)*$"),
    DENITRIFICATION_SOIL("17.1.2", "Denitrification Soil-Specific Parameters", "soil", "", "[Dd]enit"),
    RUN_SCHEDULE("18.0", "Simulation Run Schedule", "", "", "(forc)|(year)|(num.*[Ll]oop)"),
    NASH_SUTCLIFFE("19.0", "Years to Compute Nash-Sutcliffe for Runoff", "", "", "nash"),
    OBSERVED_DATA("20.0", "Observed Data Files", "", "", "(input_st)|(input_ru)"),
    SPINUP_START("21.0", "Simulation-End Data Capture for Spin-up Initialization Use", "startups", "", "^setE.*Location"),
    SPINUP_END("22.0", "Simulation-Start Initialization from Spin-up Data", "startups", "", "^setS.*Location"),
    CELL_WRITER("23.0", "Cell Data Writer Items", "cellDataWriter", "", ""),
    SPATIAL_WRITER("24.0", "Spatial Data Writer Items", "spatialDataWriter", "", ""),
    SPATIAL_WRITER_MODELS("24.1", "Spatial Data Writer Items by Model Type", "spatialDataWriter", "", "modelClass"),
    SPATIAL_WRITER_SOURCE("24.2", "Spatial Data Writer Items Data Sources", "spatialDataWriter", "", "^initializeS"),
    SPATIAL_WRITER_SCHEDULE("24.3", "Spatial Data Writer Items Core Scheduling", "spatialDataWriter", "", "^initializeA"),
    SPATIAL_WRITER_OUTPUT("24.4", "Spatial Data Writer Items Output Map Size", "spatialDataWriter", "", "^trim"),
    DISTURBANCES("25.0", "Disturbance Items", "disturbance", "", ""),
    DISTURBANCES_MODELS("25.1", "Disturbance Items by Model Type", "disturbance", "", "modelClass"),
    DISTURBANCES_CORE_SCEHDULE("25.2", "Disturbance Items Core Scheduling", "disturbance", "", "(^initializeA)|(^occurs)"),
    DISTURBANCES_MAP_SETTINGS("25.3", "Disturbance Items Spatial Specifiers", "disturbance", "", "(^initialize[CF])|(^filt)"),
    CONTAMINANT("26.0", "Contaminants", "contaminant", "", ""),
    CONTAMINANT_ID_AND_NAME("26.1", "Contaminant IDs and Names", "contaminant", "", "^unique"),
    GROUNDWATER("27.0", "Groundwater Storage", "", "", "setGround"),
    PERMEABILITY("28.0", "Surface-to-Soil Permeability", "", "", "setPerm"),
    BALANCE_CHECKS("29.0", "Balance-Check Options", "", "", "(enable.*[Bb]alance)|(enable.*[Cc]heck)"),
    LEGACY_FIXUP("30.0", "Legacy Extrema Behavior", "", "", "([Aa]llow)|([Ee]xtrema)"),
    /**
     * The group text comes from a simulator configuration key, not from a string literal, so it
     * follows that key's text.
     */
    RUNTIME_DISPLAY("31.0", "Runtime Charts Display", ISimulatorConfiguration.GroupKey.DISPLAY.getKeyText(), "", "");

    /**
     * All five fields are assigned only in the constructor, and no method here changes them after
     * that.
     */
    private String sequenceText;
    private String topicText;
    private String groupFilterText;
    private String itemFilterText;
    private String parameterFilterText;

    /**
     * Arguments are stored in the same order they appear in each constant: sequence, title, group,
     * item, parameter pattern.
     */
    private TopicFilter(String sequenceText, String topicText, String groupFilterText, String itemFilterText, String parameterFilterText) {
        this.sequenceText = sequenceText;
        this.topicText = topicText;
        this.groupFilterText = groupFilterText;
        this.itemFilterText = itemFilterText;
        this.parameterFilterText = parameterFilterText;
    }

    public String getSequenceText() {
        return sequenceText;
    }

    public String getTopicText() {
        return topicText;
    }

    public String getGroupFilterText() {
        return groupFilterText;
    }

    public String getItemFilterText() {
        return itemFilterText;
    }

    public String getParameterFilterText() {
        return parameterFilterText;
    }

    public String getIndentPrefix() {
        final String indentGap = "    ";

        final StringBuilder sbIndent = new StringBuilder();
        // The dot is escaped because split takes a regular expression. A bare "." matches every
        // character, so "5.3" would split into only empty tokens, the trailing empty tokens would
        // be dropped, and the result would be an empty array.
        final String[] sequenceTokens = getSequenceText().split("\\.");
        // Starting at index 1 skips the top-level number, so every "N.0" topic stays flush left.
        for (int i = 1; i < sequenceTokens.length; i++) {

            // A "0" sequence level adds no indent
            if (sequenceTokens[i].trim().equals("0")) {
                continue;
            }

            sbIndent.append(indentGap);
        }

        return sbIndent.toString();
    }

    /**
     * main lists the catalogue on standard output for inspection only. It reads no arguments and
     * changes no state.
     */
    public static void main(String[] args) {

        TopicFilter[] filters = TopicFilter.values();
        for (TopicFilter tf : filters) {
            String key = String.format("%1$-6s %2$s %3$s", tf.getSequenceText(), tf.getIndentPrefix(), tf.getTopicText());
            System.out.println(key);
        }
    }
}
