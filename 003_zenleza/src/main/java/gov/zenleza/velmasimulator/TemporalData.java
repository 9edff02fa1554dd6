package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.SimulationDataFlt;

import java.util.logging.Logger;

/**
 * A float table of elements by layer, with a column title, a value context and an availability
 * context.
 */
public class TemporalData extends SimulationDataFlt
{
    /**
     * One element per day, sized for leap years.
     */
    public static final int DAILY_RESULTS_ELEMENTS = 366;

    public static enum AvailabilityContext
    {
        CORE, CALIBRATION;
    }
    
    public static enum ValueContext
    {
        SCALAR, SUM_OF_CELLS, AVERAGE_PER_CELL;
    }

    /**
     * Suffixes of the results columns derived from a daily value: its average over the cells of
     * the delineated watershed, and over its covered cells.
     */
    public static enum ColumnSuffix
    {
        DELINEATED_AVERAGE("_Delineated_Average"), COVER_AVERAGE("_Cover_Average");

        private final String suffixText;

        ColumnSuffix(final String suffixText)
        {
            this.suffixText = suffixText;
        }

        public String getSuffixText()
        {
            return suffixText;
        }
    }

    private final String columnText;
    private final ValueContext valContext;
    private final AvailabilityContext avaContext;
    
    /**
     * Construct a daily output data table.
     */
    public TemporalData(final int numberOfElements, final int numberOfLayers, final String keyText, final String columnText, 
        final String unitsText, final ValueContext valContext, final AvailabilityContext avaContext, final Logger logger)
    {
        super(numberOfElements, numberOfLayers, keyText, unitsText, logger);
        this.columnText = columnText;
        this.valContext = valContext;
        this.avaContext = avaContext;
    }

    public TemporalData(final int numberOfLayers, final String keyText, final String columnText, 
        final String unitsText, final ValueContext valContext, final AvailabilityContext avaContext, final Logger logger)
    {
        super(DAILY_RESULTS_ELEMENTS, numberOfLayers, keyText, unitsText, logger);
        this.columnText = columnText;
        this.valContext = valContext;
        this.avaContext = avaContext;
    }
    
    /**
     * The copied metadata is a String and two enums, so sharing it with the source is harmless.
     */
    public TemporalData(final TemporalData source)
    {
        super(source);
        this.columnText = source.columnText;
        this.valContext = source.valContext;
        this.avaContext = source.avaContext;
    }
    
    public String getColumnTitle(String prefix)
    {
        if (prefix != null && !prefix.isEmpty())
        {
            // For example, prefix "Mean_", column "Runoff" and units "mm" give "Mean_Runoff(mm)".
            // A null or empty prefix is omitted.
            return String.format("%1$s%2$s(%3$s)", prefix, columnText, this.getUnitsText());
        }
        else
        {
            return String.format("%1$s(%2$s)", columnText, this.getUnitsText());
        }
    }

    public String getColumnTitle(final String prefix, final String suffix)
    {
        // Unlike the one-argument form, a null prefix or suffix is formatted as the text "null".
        return this.getColumnTitle(prefix, "", suffix);
    }
    
    public String getColumnTitle(final String prefix, final String unitsSuffix, final String suffix)
    {
        // unitsSuffix goes inside the parentheses, so units "g" with "/m2" give "(g/m2)". The
        // parentheses are dropped when the combined units are empty.
        String units = "".equals(unitsSuffix) ? getUnitsText() : getUnitsText() + unitsSuffix;
        units = "".equals(units) ? "" : "(" + units + ")";
        return String.format("%1$s%2$s%3$s%4$s", prefix, columnText, units, suffix);
    }

    public String getColumnText()
    {
        return columnText;
    }

    /**
     * The results column header of one layer; see {@link #getColumnText(String, String, String, String, int, int)}.
     */
    public String getColumnText(final int layerNumber)
    {
        return getColumnText("", layerNumber);
    }

    public String getColumnText(final String suffix, final int layerNumber)
    {
        return getColumnText("", columnText, getUnitsText(), suffix, layerNumber, getLayerCount());
    }

    /**
     * A results column header: prefix, name, units in parentheses (left out when empty), suffix,
     * and for data of more than one layer "_Layer" with the one-based layer number, the form the
     * cell data writers use. For example "Runoff_All(mm/day)_Delineated_Average" and
     * "NH4(gN/m2)_Layer2".
     */
    public static String getColumnText(final String prefix, final String nameText, final String unitsText,
        final String suffix, final int layerNumber, final int layerCount)
    {
        String units = (unitsText == null || unitsText.isEmpty()) ? "" : "(" + unitsText + ")";
        String layerText = (layerCount < 2) ? "" : "_Layer" + layerNumber;
        return prefix + nameText + units + suffix + layerText;
    }

    public ValueContext getValueContext()
    {
        return valContext;
    }

    public AvailabilityContext getAvailabilityContext()
    {
        return avaContext;
    }

    @Deprecated
    public float[] exposeDataAtLayer(final int iLayer)
    {
        // Returns the array held in data itself, not a copy, so writes to it change the table.
        return data[iLayer];
    }
}
