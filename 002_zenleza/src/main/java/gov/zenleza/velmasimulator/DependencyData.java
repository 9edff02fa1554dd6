/*
 * Reads the outputs of already-run upstream watershed simulations (the dependencies) and serves
 * them as inputs to the current run. loadContributorsData walks upstream from the primary outlet
 * along flow directions, stopping at other delineated outlets, which become dependencies. An
 * optional relocation manifest lets a dependency take its files from another run's directory by
 * copying them into its own Results directory. Open is then called for each dependency: it opens
 * streaming readers on the per-step cell data file and the daily results file, and loads the small
 * state and summary CSVs into maps. Accessors read values by outlet index. Cell data can only move
 * forward in time, daily values must be loaded in batches with loadDailySteps before
 * GetDailyValue, and Close releases the readers.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IDependencyData;
import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.UtfBom;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-outlet data live in parallel maps keyed by the dependency's outlet cell index; an outlet
 * counts as a dependency once Open has put it into _stepData.
 */
public class DependencyData implements IDependencyData
{
    /**
     * Suffix that ends a dependency's cell data file name,
     * Cell_i{index}_x{column}_y{row}_OutletWriter.csv; a relocated source's writer file is renamed
     * to carry it.
     */
    public static final String OUTLET_CELL_WRITER_NAME = "OutletWriter";

    /**
     * Files copied under the same names from a relocation source directory into the dependency's
     * Results directory. The cell writer file is found and copied separately because its name
     * holds the source's own index. Any name missing from the source makes Files.copy throw and
     * stops loading.
     */
    private static final String[] sourceDataFiles =
        {
            "DailyResults.csv",
            "DemState.csv",
            "CoverState.csv",
            "SoilState.csv",
            "CellWriterSummary.csv",
        };

    /**
     * Outlet index to the caption/value pairs of the single data row of that outlet's
     * DemState.csv; values stay text and are parsed by accessors such as GetDemSidCount.
     */
    private Map<Integer, Map<String, String>> _demStateData = new HashMap<>();
    /**
     * Outlet index to cover unique id to that cover row's caption/value pairs from CoverState.csv.
     */
    private Map<Integer, Map<Integer, Map<String, String>>> _coverStateData = new HashMap<>();
    /**
     * Outlet index to soil unique id to that soil row's caption/value pairs from SoilState.csv.
     */
    private Map<Integer, Map<Integer, Map<String, String>>> _soilStateData = new HashMap<>();
    /**
     * Created on the first loadCellSummaryData call; outlet index to the caption/value pairs of
     * its matching CellWriterSummary.csv row, read by GetFacc.
     */
    private Map<Integer, Map<String, String>> _cellSummaryData; //Note: assumes only one summary row per cell!

    //data for CellData_*.csv file
    private Map<Integer, BufferedReader> _dataReaders = new HashMap<>();               //outlet key-     reader per outlet dependency
    private Map<Integer, Integer> _currentDataStep = new HashMap<>();                 //outlet key-     track current time step of outlet cell data
    /**
     * One map shared by all outlets and replaced on each Open, so every cell data file is parsed
     * with the captions of the most recently opened file; the files must share one column layout.
     */
    private Map<Integer, String> _dataCaptions = new HashMap<>();                //column key-   captions of outlet data

    /**
     * Holds the parsed row for the step in _currentDataStep. Its key set is the set of dependent
     * outlets used by isDependentUpon, NumberOfDependentOutlets, GetDependentOutlets and
     * GetTotalDailySidCountAndValue.
     */
    private Map<Integer, Map<String, Float>> _stepData = new HashMap<>();         //outlet key-     float value of data item caption

    //data for DailyResults.csv file
    private Map<Integer, BufferedReader> _dailyReaders = new HashMap<>();               //outlet key-     reader per outlet dependency
    private Map<Integer, Integer> _currentDailyStep = new HashMap<>();                 //outlet key-     track current time step of outlet cell data
    private Map<Integer, Map<Integer, String>> _dailyCaptions = new HashMap<>();                //column key-   captions of outlet data

    /**
     * Outlet to daily caption to day index within the batch last read by loadDailySteps; the
     * caption maps are created empty in Open and refilled per batch.
     */
    private Map<Integer, Map<String, Map<Integer, Float>>> _stepDailyData = new HashMap<>();         //outlet key-     float value of data item caption

    /**
     * Set and returned through the two accessors below; nothing else in this class reads it.
     */
    private int _containingOutlet;

    //accessors
    public Set<Map.Entry<Integer, Map<String, Float>>> GetDependencyEntrySet()
    {
        // Returns the entry set view of _stepData, one entry per opened outlet with its
        // current-step values.
        return _stepData.entrySet();
    }

    public boolean IsEdgeCellData(int cell)
    {
        // True when the cell has no daily captions registered, which holds for any index never
        // passed to Open.
        if ((_stepDailyData.get(cell) == null) || (_stepDailyData.get(cell).size() == 0))
            return true;
        return false;
    }

    public void SetContainingOutlet(int outlet)
    {
        _containingOutlet = outlet;
    }

    public int GetContainingOutlet()
    {
        return _containingOutlet;
    }

    public static List<Integer> loadContributorsData(GlobalState gS,
                                                     Iterable<Integer> dlnOutlets) throws Exception
    {
        // Same as the three-argument form with no relocation manifest.
        return loadContributorsData(gS, dlnOutlets, null);
    }

    /**
     * Collects the delineated cells and the dependencies, applies optional relocations, opens
     * every dependency into gS.dependencyData and returns the delineated cells. The dependency
     * list itself is kept only inside gS.dependencyData.
     */
    public static List<Integer> loadContributorsData(GlobalState gS,
                                                     Iterable<Integer> dlnOutlets,
                                                     String relocationManifestCsvFullName) throws Exception
    {
        //create list of cell dependencies for current outlet
        Set<Integer> dlnCells = new HashSet<Integer>();
        List<Integer> dependencies = new ArrayList<Integer>();

        Map<Integer, List<Integer>> containingOutlets = new HashMap<Integer, List<Integer>>();

        int primaryOutlet = gS.getOutletI();

        // Breadth-first search from the primary outlet: a neighbour is queued when its flow
        // direction points at the cell being processed, so the search climbs upstream.
        Queue<Integer> neighbors = new LinkedList<>();
        neighbors.add(primaryOutlet);
        while (!neighbors.isEmpty())
        {
            int front = neighbors.remove();
            boolean processNeighbor = true;
            // A reached cell that is another delineated outlet becomes a dependency and is not
            // expanded, so cells draining into it are left to that outlet's own run. The primary
            // outlet is excluded from this check so the search can start from it.
            for (int dlnOutlet : dlnOutlets)
            {
                if ((front != primaryOutlet) && (front == dlnOutlet))
                {
                    processNeighbor = false;
                    dependencies.add(dlnOutlet);
                    if (!containingOutlets.containsKey(front))
                    {
                        containingOutlets.put(front, new ArrayList<Integer>());
                    }
                    containingOutlets.get(front).add(primaryOutlet);
                }
            }
            if (processNeighbor)
            {
                dlnCells.add(front);

                // Checks all eight neighbours; -1 from getAdjacentCellIndex means there is no
                // neighbour in that direction.
                for (int k = 1; k <= 8; k++)
                {
                    int iAdjacent = gS.getAdjacentCellIndex(front, k);

                    if (iAdjacent != -1)
                    {
                        int dir = gS.getFdirAt(iAdjacent);
                        //skip adjacent cells without a flow direction
                        if (dir != -1)
                        {
                            // Example: if following the neighbour's flow direction leads back to
                            // front, water from it enters front, so it lies upstream and is
                            // queued.
                            int fdirCell = gS.getAdjacentCellIndex(iAdjacent, dir);

                            if (fdirCell == front)
                                neighbors.add(iAdjacent);
                        }
                    }
                }
            }
        }

        //a relocated id is only used if it is an active dependency; its source's cell data and
        // summary files are then copied into that dependency's Results directory below.
        Map<Integer, RelocationRecord> relocations = new HashMap<>();

        //report relocation records loaded from manifest
        if (!Utils.isNullOrEmpty(relocationManifestCsvFullName))
        {
            // A null or empty manifest name leaves relocations empty, so every dependency reads
            // its own Results directory.
            File relocationManifestCsvFile = new File(relocationManifestCsvFullName);
            relocations = loadRelocationManifestCsv(relocationManifestCsvFile);

            //confirm expectations on relocation target ids that they are active dependencies
            for (int iRelocation : relocations.keySet())
            {
                // Each manifest key is an iUseAs id. It must be an active dependency and must not
                // be the primary outlet, or loading stops before any file is copied.
                if (iRelocation == primaryOutlet)
                    throw new RuntimeException("FAIL: DependencyData: relocation iUseAs matches primaryOutlet. relocation={" + relocations.get(iRelocation) + "}");

                if (!dependencies.contains(iRelocation))
                    throw new RuntimeException("FAIL: DependencyData: relocation iUseAs missing from dependencies list. useAsId=" + iRelocation + " dlnOutlets=" + Utils.makeString(dependencies));
            }
        }

        //create instances of each outlet contained within current iOutlet watershed boundary
        for (int iContributor : dependencies)
        {
            // Column and row of the contributor form part of the cell data file name below.
            int xContributor = gS.getColIndex(iContributor);
            int yContributor = gS.getRowIndex(iContributor);

            // Example: with output root R, contributor 42 reads from R/Results_42, joined with the
            // platform separator.
            String resultsLocationName = String.format("%1$s%2$sResults_%3$s",
                    gS.getOutputLocationRoot().getPath(),
                    File.separator,
                    iContributor);

            // A relocated dependency's Results directory is filled with copies of the source run's
            // files, overwriting any already there; afterwards it is read exactly like a
            // non-relocated one.
            if (relocations.containsKey(iContributor))
            {
                RelocationRecord relocation = relocations.get(iContributor);
                int iSource = relocation.getSourceId();
                File sourceLocation = relocation.getSourceFullPath();

                //use the execution pool's Output root directory as is assumed for the DLN Results basic execution
                File resultsLocation = new File(resultsLocationName);
                // An existing directory is reused; a plain file of that name, or a directory that
                // cannot be created, stops loading.
                if (resultsLocation.exists())
                {
                    if (!resultsLocation.isDirectory())
                        throw new RuntimeException("FAIL: DependencyData existing file name collision with expected results directory=" + resultsLocation.getPath());
                }
                else if (!resultsLocation.mkdirs())
                    throw new RuntimeException("FAIL: DependencyData cannot create results location for relocation={" + relocation + "}");

                //copy the expected output data files found for the 'iDlnSource' into the 'iUseAs' DLN Results directory

                //1. need to identify the OUTLET_CELL_WRITER_NAME source and copy into destination for this iUseAs
                File[] cellDataFiles = getCellDataWriterFile(sourceLocation, iSource);

                //fail if no cellDataSources found for this pattern
                if (cellDataFiles == null || cellDataFiles.length < 1)
                    throw new RuntimeException("FAIL: DependencyData cannot find source CellDataWriter file for relocation={" + relocation + "}");

                File cellWriterOriginalFile = cellDataFiles[0];
                // The copy is renamed to the contributor's own index, column and row so the path
                // built below finds it as if the contributor had been run in place. Example:
                // contributor 42 at column 3, row 7 becomes Cell_i42_x3_y7_OutletWriter.csv.
                String cellWriterRelocatedName = String.format("Cell_i%1$s_x%2$s_y%3$s_%4$s.csv",
                                                iContributor,
                                                xContributor,
                                                yContributor,
                                                OUTLET_CELL_WRITER_NAME);

                File cellWriterRelocatedFile = new File(resultsLocation, cellWriterRelocatedName);
                Files.copy(cellWriterOriginalFile.toPath(), cellWriterRelocatedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                //2. copy other source data files into destination for this iUseAs
                for (String sourceCsvFileName : sourceDataFiles)
                {
                    File sourceCsvFile = new File(sourceLocation, sourceCsvFileName);
                    // REPLACE_EXISTING lets loading be repeated over the same Results directory; a
                    // source file that does not exist makes the copy throw.
                    Files.copy(sourceCsvFile.toPath(), new File(resultsLocation, sourceCsvFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }

            //define input files based on resultsLocationName, even if was DLN target copied from relocated source
            String cellDataFile = String.format("%1$s%2$sCell_i%3$s_x%4$s_y%5$s_%6$s.csv",
                            resultsLocationName,
                            File.separator,
                            iContributor,
                            xContributor,
                            yContributor,
                            OUTLET_CELL_WRITER_NAME);

            String dailyResultsFile = String.format("%1$s%2$s%3$s",
                            resultsLocationName,
                            File.separator,
                            "DailyResults.csv");

            String demStateFile = String.format("%1$s%2$s%3$s",
                            resultsLocationName,
                            File.separator,
                            "DemState.csv");

            String coverStateFile = String.format("%1$s%2$s%3$s",
                            resultsLocationName,
                            File.separator,
                            "CoverState.csv");

            String soilStateFile = String.format("%1$s%2$s%3$s",
                            resultsLocationName,
                            File.separator,
                            "SoilState.csv");

            String cellSummaryFile = String.format("%1$s%2$s%3$s",
                            resultsLocationName,
                            File.separator,
                            "CellWriterSummary.csv");

            // Open may swap this exact cell data path for another file with the same Cell_i_x_y
            // prefix. It throws if this contributor was already opened, through the duplicate
            // check in loadCellSummaryData.
            gS.dependencyData.Open(iContributor, relocations, cellDataFile, dailyResultsFile, demStateFile, coverStateFile, soilStateFile, cellSummaryFile);
        }

        //report all dependencies found
        for (int iOutlet : gS.dependencyData.GetDependentOutlets())
        {
            // One config log line per dependent outlet with its delineated cell count, plus the
            // relocation record when one applied.
            StringBuilder sb = new StringBuilder("DependencyData");

            sb.append(" iOutlet=" + iOutlet);
            sb.append(" cell count=" + gS.dependencyData.GetDemSidCount(iOutlet));

            if (relocations.containsKey(iOutlet))
                sb.append(" relocation={" + relocations.get(iOutlet) + "}");

            VelmaSimulatorEngine.anonLogger.config(sb.toString());
        }

        // Returns the cells reached upstream of the primary outlet, including the outlet itself
        // but not the dependency outlets; copied from a HashSet, so the order is unspecified.
        return new ArrayList<>(dlnCells);
    }

    /**
     * protected method assumes csv is small enough to fit into memory.
     *
     * @param relocationManifestCsvFullFile
     * @throws IOException
     */
    protected static Map<Integer, RelocationRecord> loadRelocationManifestCsv(File relocationManifestCsvFullFile) throws IOException
    {
        BufferedReader rdr = null;

        try
        {
            // The reader is closed in the finally block whether parsing succeeds or throws.
            rdr = new BufferedReader(new FileReader(relocationManifestCsvFullFile));

            return loadRelocationManifestCsv(rdr);
        }
        finally
        {
            if (rdr != null)
                rdr.close();
        }
    }

    /**
     * Each data row becomes a RelocationRecord keyed by its iUseAs id, so a later row with the
     * same id replaces an earlier one. Only the first line may be a header, recognised by not
     * starting with a number; any later line must parse as a record or the parse exception
     * propagates.
     */
    protected static Map<Integer, RelocationRecord> loadRelocationManifestCsv(BufferedReader rdr) throws IOException
    {
        Map<Integer, RelocationRecord> relocations = new HashMap<>();

        String csvRow;
        int iLine = 0;

        while ((csvRow = rdr.readLine()) != null)
        {
            if (iLine == 0)
            {
                csvRow = UtfBom.bomRemover(csvRow); //strip a BOM from the first line; skip it if it is a header

                if (!Utils.startsWithNumber(csvRow))
                {
                    iLine++;

                    continue;
                }
            }

            RelocationRecord r = RelocationRecord.parseFromCsvText(csvRow);

            relocations.put(r.getUseAsId(), r);

            iLine++;
        }

        return relocations;
    }

    protected static File[] getCellDataWriterFile(File dirLocation, int iCell, int xCell, int yCell)
    {
        // Returns the files in dirLocation whose names start with Cell_i{i}_x{x}_y{y}_; the
        // trailing underscore keeps row 7 from matching row 71. Returns null when listFiles does,
        // for example when dirLocation is not a directory.
        final String targetPrefix = String.format("Cell_i%1$s_x%2$s_y%3$s_", iCell, xCell, yCell);

        //Find all files in dirLocation with this prefix (only one expected)
        File[] cellDataSources = dirLocation.listFiles(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String name)
                            {
                                boolean isFile = new File(dir, name).isFile();

                                if (isFile && name.startsWith(targetPrefix))
                                    return true;

                                return false;
                            }
                        });

        return cellDataSources;
    }

    protected static File[] getCellDataWriterFile(File dirLocation, int iCell)
    {
        // The index is fixed and any column and row are accepted. Because _x must follow the index
        // digits, index 4 matches Cell_i4_x3_y7_... but not Cell_i42_x3_y7_...; find with the
        // anchor means only the name's start is tested.
        final String targetRegex = String.format("^Cell_i%1$s_x[0-9]+_y[0-9]+", iCell);
        final Pattern pat = Pattern.compile(targetRegex);

        //Find all files in dirLocation with this prefix (only one expected)
        File[] cellDataSources = dirLocation.listFiles(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String name)
                            {
                                boolean isFile = new File(dir, name).isFile();
                                boolean hasPrefix = pat.matcher(name).find();

                                if (isFile && hasPrefix)
                                    return true;

                                return false;
                            }
                        });

        return cellDataSources;
    }

    /**
     * Reads one line from the reader's current position, drops a BOM and maps each comma-separated
     * field to its zero-based column. String.split drops trailing empty fields, so a header ending
     * in commas yields fewer captions.
     */
    protected static Map<Integer, String> getCsvHeaderCaptions(BufferedReader csvReader)  throws IOException
    {
        Map<Integer, String> captions = new HashMap<Integer, String>();

        String line = UtfBom.bomRemover(csvReader.readLine());
        String[] fields = line.split(",");

        for (int i = 0; i < fields.length; i++)
            captions.put(i, fields[i]);

        return captions;
    }

    /**
     * Registers one dependency outlet: opens readers on its cell data and daily results files,
     * caches cell data step 0, sets up empty daily maps and loads its state and summary files. The
     * two readers stay open for GetDataValue and loadDailySteps until Close.
     */
    public void Open(int outlet,
                     Map<Integer, RelocationRecord> relocations,
                     String cellDataFullName,
                     String dailyResultsFullName,
                     String demStateFullName,
                     String coverStateFullName,
                     String soilStateFullName,
                     String cellSummaryFullName) throws Exception
    {
        //if the expected cell data file is missing, fall back to a file in the same directory
        //with the same Cell_i*_x*_y* prefix
        File cellDataFile = new File(cellDataFullName);

        if (!cellDataFile.exists() || !cellDataFile.isFile())
        {
            // The Cell_i*_x*_y* part is cut from the expected name, and any file in the same
            // directory starting with it is used, so a writer file with another suffix still
            // serves. Example: a missing Cell_i42_x3_y7_OutletWriter.csv can be replaced by
            // Cell_i42_x3_y7_Z.csv.
            Pattern pat = Pattern.compile("^Cell_i[0-9]+_x[0-9]+_y[0-9]+");

            Matcher mat = pat.matcher(cellDataFile.getName());

            if (mat.find())
            {
                final String targetCell = mat.group(0);

                //Find all files in dirLocation with this prefix (only one expected)
                File[] altCellDataSources = cellDataFile.getParentFile().listFiles(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File dir, String name)
                            {
                                boolean isFile = new File(dir, name).isFile();

                                if (isFile && name.startsWith(targetCell))
                                    return true;

                                return false;
                            }
                        });

                if (altCellDataSources == null || altCellDataSources.length < 1)
                {
                    String failMsg = "DependencyData cannot find alternate for file \"" + cellDataFile.getPath() + "\"";

                    VelmaSimulatorEngine.anonLogger.config(failMsg);

                    throw new RuntimeException(failMsg);
                }
                else
                {
                    // With several matches the first in listFiles order is used, which is
                    // unspecified.
                    cellDataFile = altCellDataSources[0];
                }
            }
            else
            {
                String failMsg = "DependencyData cannot find file \"" + cellDataFile.getPath() + "\"";

                VelmaSimulatorEngine.anonLogger.config(failMsg);

                throw new RuntimeException(failMsg);
            }
        }

        //data file reader and captions
        BufferedReader cellDataReader = new BufferedReader(new FileReader(cellDataFile));

        _dataReaders.put(outlet, cellDataReader);
        // Reading the header here leaves the reader at the first data row.
        _dataCaptions = getCsvHeaderCaptions(cellDataReader);

        // The first data row is parsed now as step 0, so GetDataValue can answer step 0 without
        // reading; _currentDataStep starts at 0 to match.
        String line = cellDataReader.readLine();

        _currentDataStep.put(outlet, 0);
        _stepData.put(outlet, new HashMap<String, Float>());

        String[] values = line.split(",");

        for (int i = 0; i < values.length; i++)
        {
            String caption = _dataCaptions.get(i);

            _stepData.get(outlet).put(caption, Float.parseFloat(values[i]));
        }

        //daily results file reader and captions
        BufferedReader dailyReader = new BufferedReader(new FileReader(dailyResultsFullName));

        _dailyReaders.put(outlet, dailyReader);

        // Only the header is read from the daily results file; data rows wait for loadDailySteps.
        _dailyCaptions.put(outlet, getCsvHeaderCaptions(dailyReader));

        _currentDailyStep.put(outlet, 0);
        _stepDailyData.put(outlet, new HashMap<String, Map<Integer, Float>>());

        int numberOfCaptions = _dailyCaptions.get(outlet).size();

        for (int i = 0; i < numberOfCaptions; i++)
        {
            String caption = _dailyCaptions.get(outlet).get(i);
            _stepDailyData.get(outlet).put(caption, new HashMap<Integer, Float>());
        }

        // Each state loader opens, reads and closes its own file, so nothing from these files
        // stays open.
        loadDemStateData(outlet, demStateFullName);
        loadCoverStateData(outlet, coverStateFullName);
        loadSoilStateData(outlet, soilStateFullName);
        loadCellSummaryData(outlet, relocations, cellSummaryFullName);

        //debug dumps of current values
        String relocatedText = (relocations.containsKey(outlet))
                               ? " relocated from original source iOutlet=" + relocations.get(outlet).getSourceId()
                               : "";

        // Debug output to standard out of the DEM state and cell summary rows, tagged with the
        // relocation source index when the outlet was relocated.
        System.out.println("=== DependencyData: Dem State for iOutlet=" + outlet + relocatedText);
        dumpOutletStateData(outlet, _demStateData);

        System.out.println("=== DependencyData: Cell Summary for iOutlet=" + outlet + relocatedText);
        dumpOutletStateData(outlet, _cellSummaryData);
    }

    /**
     * Reads only the header and the first data row, so further rows are ignored. Pairs are taken
     * up to the shorter of the two field lists, so a short data row leaves the remaining captions
     * out; a later load for the same outlet overwrites matching captions.
     */
    protected void loadDemStateData(int outlet, String demStateFullName) throws IOException
    {
        try (BufferedReader demStateReader = new BufferedReader(new FileReader(demStateFullName)))
        {
            if (!_demStateData.containsKey(outlet))
                _demStateData.put(outlet, new HashMap<String, String>());

            String line = UtfBom.bomRemover(demStateReader.readLine());
            String[] demCaptions = line.split(",");

            line = demStateReader.readLine();

            String[] demValues = line.split(",");

            for (int i = 0; i < demCaptions.length; i++)
            {
                if (demCaptions.length > i && demValues.length > i)
                    _demStateData.get(outlet).put(demCaptions[i], demValues[i]);
            }
        }
    }

    /**
     * Finds the column headed by CoverSpecies' unique id header and stores every following row
     * under its parsed id. Rows with the same id merge, with later values replacing earlier ones.
     * Each row needs an integer id and at least as many fields as the header.
     */
    protected void loadCoverStateData(int outlet, String coverStateFullName) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(coverStateFullName)))
        {
            String line = UtfBom.bomRemover(reader.readLine());
            String[] headerTexts = line.split(",");

            int idColumn = -1;

            for (int i = 0; i < headerTexts.length; i++)
            {
                if (headerTexts[i].equals(CoverSpecies.getUniqueIdCsvTextHeader()))
                {
                    idColumn = i;

                    break;
                }
            }

            if (idColumn < 0)
            {
                reader.close();

                throw new RuntimeException("Cannot register Cover State from file: \"" + coverStateFullName + "\"");
            }

            if (!_coverStateData.containsKey(outlet))
                _coverStateData.put(outlet, new HashMap<Integer, Map<String, String>>());

            Map<Integer, Map<String, String>> outletCoverData = _coverStateData.get(outlet);

            while ((line = reader.readLine()) != null)
            {
                String[] valueTexts = line.split(",");
                int uniqueId = Integer.parseInt(valueTexts[idColumn]);

                if (!outletCoverData.containsKey(uniqueId))
                    outletCoverData.put(uniqueId, new HashMap<String, String>());

                Map<String, String> coverRowData = outletCoverData.get(uniqueId);

                for (int i = 0; i < headerTexts.length; i++)
                    coverRowData.put(headerTexts[i], valueTexts[i]);
            }
        }
    }

    /**
     * Same steps as loadCoverStateData, keyed by the SoilParameters unique id header.
     */
    protected void loadSoilStateData(int outlet, String soilStateFullName) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(soilStateFullName)))
        {
            String line = UtfBom.bomRemover(reader.readLine());
            String[] headerTexts = line.split(",");

            int idColumn = -1;

            for (int i = 0; i < headerTexts.length; i++)
            {
                if (headerTexts[i].equals(SoilParameters.getUniqueIdCsvTextHeader()))
                {
                    idColumn = i;

                    break;
                }
            }

            if (idColumn < 0)
            {
                reader.close();

                throw new RuntimeException("Cannot register Soil State from file: \"" + soilStateFullName + "\"");
            }

            if (!_soilStateData.containsKey(outlet))
                _soilStateData.put(outlet, new HashMap<Integer, Map<String, String>>());

            Map<Integer, Map<String, String>> outletSoilData = _soilStateData.get(outlet);

            while ((line = reader.readLine()) != null)
            {
                String[] valueTexts = line.split(",");
                int uniqueId = Integer.parseInt(valueTexts[idColumn]);

                if (!outletSoilData.containsKey(uniqueId))
                    outletSoilData.put(uniqueId, new HashMap<String, String>());

                Map<String, String> soilRowData = outletSoilData.get(uniqueId);

                for (int i = 0; i < headerTexts.length; i++)
                    soilRowData.put(headerTexts[i], valueTexts[i]);
            }
        }
    }

    /**
     * Keeps the row whose cell index column equals the outlet or, for a relocated outlet, equals
     * its source index. Each match replaces the stored map, so the last matching row wins; with no
     * match no entry is made, and GetFacc then has nothing to read.
     */
    protected void loadCellSummaryData(int outlet,
                                       Map<Integer, RelocationRecord> relocations,
                                       String cellSummaryFullName) throws IOException
    {
        if (_cellSummaryData == null)
            _cellSummaryData = new HashMap<>();

        try (BufferedReader reader = new BufferedReader(new FileReader(cellSummaryFullName)))
        {
            String line = UtfBom.bomRemover(reader.readLine());
            String[] headerTexts = line.split(",");

            int idColumn = -1;

            for (int i = 0; i < headerTexts.length; i++)
            {
                if (headerTexts[i].equals(CellDataWriterManager.getCellIndexHeaderText()))
                {
                    idColumn = i;

                    break;
                }
            }

            if (idColumn < 0)
            {
                reader.close();

                throw new RuntimeException("Cannot register cell summary data from file: \"" + cellSummaryFullName + "\"");
            }

            // A second registration of the same outlet is refused rather than merged.
            if (_cellSummaryData.containsKey(outlet))
            {
                reader.close();

                String failMsg = String.format("Duplicate registration: iCell=%1$s file=\"%2$s\"", outlet, cellSummaryFullName);

                throw new RuntimeException(failMsg);
            }

            while ((line = reader.readLine()) != null)
            {
                String[] valueTexts = line.split(",");

                // The id text is trimmed before parsing, unlike in the cover and soil loaders.
                int lineCellId = Integer.parseInt(valueTexts[idColumn].trim());
                boolean isDirectMatch = (lineCellId == outlet);
                boolean isRelocatedMatch = relocations.containsKey(outlet) && (relocations.get(outlet).getSourceId() == lineCellId);

                if (isDirectMatch || isRelocatedMatch)
                {
                    // Example: outlet 42 relocated from source 17 keeps the row for cell 17 under
                    // key 42, with its index column rewritten to 42.
                    _cellSummaryData.put(outlet, new HashMap<String, String>());

                    Map<String, String> outletCellSummary = _cellSummaryData.get(outlet);

                    //a relocated row takes the outlet's own cell index
                    if (isRelocatedMatch)
                        valueTexts[idColumn] = String.valueOf(outlet);

                    for (int i = 0; i < headerTexts.length; i++)
                        outletCellSummary.put(headerTexts[i], valueTexts[i]);
                }
            }
        }
    }

    /**
     * Prints one line, iOutlet=N [caption=value, ...], in HashMap iteration order; an outlet
     * without data prints empty brackets.
     */
    protected static void dumpOutletStateData(int iOutletKey, Map<Integer, Map<String, String>> stateData)
    {
        Map<String, String> rowData = stateData.get(iOutletKey);

        if (rowData == null)
            rowData = new HashMap<>();

        System.out.print("iOutlet=" + iOutletKey + " [");

        String separator = "";

        for (String keyText : rowData.keySet())
        {
            System.out.print(String.format("%1$s%2$s=%3$s",
                                            separator,
                                            keyText,
                                            rowData.get(keyText)));

            separator = ", ";
        }

        System.out.println("]");
    }

    /**
     * Replaces the outlet's daily values with the next steps rows of DailyResults.csv under day
     * indexes 0 to steps-1, so GetDailyValue's timestep counts within this batch, not within the
     * file. Any exception, including reading past the end, is logged as severe and not rethrown;
     * values read before it stay.
     */
    public void loadDailySteps(int outlet, int steps)
    {
        String caption = null;

        try
        {
            // Clearing first stops days from an earlier, longer batch from surviving.
            for (int i = 0; i < _dailyCaptions.get(outlet).size(); i++)
            {
                caption = _dailyCaptions.get(outlet).get(i);
                _stepDailyData.get(outlet).get(caption).clear();
            }

            BufferedReader reader = _dailyReaders.get(outlet);

            for (int iDay = 0; iDay < steps; iDay++)
            {
                String line = reader.readLine();
                // Field i goes under the caption for column i, so a row with more fields than
                // captions fails and is logged.
                String[] values = line.split(",");

                for (int i = 0; i < values.length; i++)
                {
                    caption = _dailyCaptions.get(outlet).get(i);

                    _stepDailyData.get(outlet).get(caption).put(iDay, Float.parseFloat(values[i]));
                }
            }
        }
        catch (Exception e)
        {
            // caption holds the last caption touched, pointing the log at the failing column.
            String failMsg = String.format("FAILED loading daily steps: outlet=%1$s steps=%2$s caption=%3$s exception=\"%4$s", outlet, steps, caption, e);

            VelmaSimulatorEngine.anonLogger.severe(failMsg);
        }
    }

    public void Close() throws Exception
    {
        // Closes every reader opened by Open; the state maps stay filled.
        for (Map.Entry<Integer, BufferedReader> entry : _dataReaders.entrySet())
        {
            entry.getValue().close();
        }
        for (Map.Entry<Integer, BufferedReader> entry : _dailyReaders.entrySet())
        {
            entry.getValue().close();
        }
    }

    /**
     * Reads cell data forward only. A request for the current step is served from the cache; a
     * later step reads and skips lines until the reader reaches it, then parses only the last line
     * into the cache. Example: at step 2, a request for step 5 reads three lines and parses the
     * third.
     */
    public float GetDataValue(String keyCaption, int outlet, int timestep)
    {
        try
        {
            float value = 0.0f;

            if (timestep == _currentDataStep.get(outlet))
                return _stepData.get(outlet).get(keyCaption);

            String line = "";

            // An earlier step skips this loop, leaves line empty and fails parsing. Reading past
            // the end or asking for a caption absent from the row also fails; each failure is
            // logged and rethrown as IllegalStateException.
            while (timestep > _currentDataStep.get(outlet))
            {
                line = _dataReaders.get(outlet).readLine();

                _currentDataStep.put(outlet, _currentDataStep.get(outlet) + 1);
            }

            String[] values = line.split(",");

            for (int i = 0; i < values.length; i++)
            {
                String caption = _dataCaptions.get(i);

                _stepData.get(outlet).put(caption, Float.parseFloat(values[i]));
            }

            value = _stepData.get(outlet).get(keyCaption);

            return value;
        }
        catch (Exception e)
        {
            String failMsg = String.format("GetDataValue: FAILED! timstep=%1$s outlet=%2$s exception=%3$s", timestep, outlet, e);

            VelmaSimulatorEngine.anonLogger.warning(failMsg);

            throw new IllegalStateException(e);
        }
    }

    public float GetQSout(int outlet, int timestep)
    {
        // Surface lateral outflow has a single column, requested as column 1.
        String key = GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getColumnText(1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetQout(int outlet, int timestep, int layer)
    {
        // layer is zero-based here; its column text is requested with layer + 1, as in the
        // per-layer getters that follow.
        String key = GlobalState.SpatialPool.LATERAL_OUTFLOW.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetNh4(int outlet, int timestep, int layer)
    {
        String key = GlobalState.SpatialPool.NH4.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetNo3(int outlet, int timestep, int layer)
    {
        String key = GlobalState.SpatialPool.NO3.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetDon(int outlet, int timestep, int layer)
    {
        String key = GlobalState.SpatialPool.DON.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetDoc(int outlet, int timestep, int layer)
    {
        String key = GlobalState.SpatialPool.DOC.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetSz(int outlet, int timestep, int layer)
    {
        String key = GlobalState.SpatialPool.WATER_STORED.getColumnText(layer + 1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetNh4LateralOut(int outlet, int timestep, int layer)
    {
        // The lateral-out and vertical-delta getters take their captions from
        // CellDataWriter.DayValue instead of GlobalState.SpatialPool but are read the same way.
        String key = CellDataWriter.DayValue.NH4_LATERAL_OUT.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetNo3LateralOut(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.NO3_LATERAL_OUT.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetDonLateralOut(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.DON_LATERAL_OUT.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetDocLateralOut(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.DOC_LATERAL_OUT.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetNh4VerticalDelta(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.NH4_VERTICAL_DELTA.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetNo3VerticalDelta(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.NO3_VERTICAL_DELTA.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetDonVerticalDelta(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.DON_VERTICAL_DELTA.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetDocVerticalDelta(int outlet, int timestep, int layer)
    {
        String key = CellDataWriter.DayValue.DOC_VERTICAL_DELTA.getColumnText(layer+1);

        return GetDataValue(key, outlet, timestep);
    }

    public float GetWaterSurfaceT(int outlet, int timestep)
    {
        // Single column, requested as column 1 like GetQSout.
        String key = GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE.getColumnText(1);

        return GetDataValue(key, outlet, timestep);
    }

    @Override
    public boolean isDependentUpon(int iOutlet)
    {
        // True only for outlets passed to Open.
        return _stepData.containsKey(iOutlet);
    }

    public int NumberOfDependentOutlets()
    {
        return _stepData.keySet().size();
    }

    public List<Integer> GetDependentOutlets()
    {
        return new ArrayList<>(_stepData.keySet());
    }

    public float GetDailyValue(String keyCaption, int outlet, int timestep)
    {
        // Returns 0 when the outlet was not opened or lacks the caption. A known caption whose day
        // index is outside the batch loaded by loadDailySteps has no entry and throws
        // NullPointerException when unboxed.
        if (_stepDailyData.containsKey(outlet) && _stepDailyData.get(outlet).containsKey(keyCaption))
            return _stepDailyData.get(outlet).get(keyCaption).get(timestep);

        return 0f;
    }

    /**
     * Sums over every dependent outlet; each outlet's cell count is its delineated cells plus its
     * contributors' cells.
     */
    public Pair<Float, Float> GetTotalDailySidCountAndValue(String keyCaption, int timeStep, float receiverCellSize)
    {
        float contributorPoolTotal = 0.0f;
        float scaledContributorSidCount = 0.0f;

        for (Iterator<Map.Entry<Integer, Map<String, Float>>> cellIterator =
                                                                       GetDependencyEntrySet().iterator();
             cellIterator.hasNext();)
        {
            int iContributor = cellIterator.next().getKey().intValue();
            int contributorSidCount = GetDemSidCount(iContributor) + GetTotalContributorSidCount(iContributor);
            float contributorPoolValue = GetDailyValue(keyCaption, iContributor, timeStep);
            // Squaring the size ratio converts contributor cells into receiver-cell areas.
            // Example: 20 m contributor cells into a 10 m receiver give a ratio of 4.
            float cellSizeRatio = (float) Math.pow(GetDemCellSize(iContributor) / receiverCellSize,
                                                    2.0);

            // Example: with ratio 4, 5 delineated plus 15 contributor cells and a value of 0.5,
            // the total grows by 40 and the count by 80; dividing total by count gives the
            // area-weighted mean of the contributors' values.
            contributorPoolTotal += cellSizeRatio * (contributorPoolValue * contributorSidCount);
            scaledContributorSidCount += cellSizeRatio * contributorSidCount;
        }

        // First element is the scaled cell count, second the weighted total; both are 0 when there
        // are no dependencies.
        return new Pair<>(scaledContributorSidCount, new Float(contributorPoolTotal));
    }

    public float GetAllRunoff(int outlet, int timestep)
    {
        // Builds the delineated-average RUNOFF_ALL caption for column 1 and reads it from the
        // loaded daily batch.
        String key = TemporalData.getColumnText("",
                                                GlobalState.Daily.RUNOFF_ALL.nameText(),
                                                GlobalState.Daily.RUNOFF_ALL.getUnitsText(),
                                                TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText(),
                                                1,
                                                GlobalState.Daily.RUNOFF_ALL.getLayerCount());

        return GetDailyValue(key, outlet, timestep);
    }

    public float GetNh4Loss(int outlet, int timestep)
    {
        // The loss getters read their delineated-average columns through
        // GetDelineatedAverageDailyValue, so they share its 0 default for unknown outlets or
        // captions.
        return GetDelineatedAverageDailyValue(GlobalState.Daily.NH4_LOSS, outlet, timestep);
    }

    public float GetNo3Loss(int outlet, int timestep)
    {
        return GetDelineatedAverageDailyValue(GlobalState.Daily.NO3_LOSS, outlet, timestep);
    }

    public float GetDonLoss(int outlet, int timestep)
    {
        return GetDelineatedAverageDailyValue(GlobalState.Daily.DON_LOSS, outlet, timestep);
    }

    public float GetDocLoss(int outlet, int timestep)
    {
        return GetDelineatedAverageDailyValue(GlobalState.Daily.DOC_LOSS, outlet, timestep);
    }

    // The outlet's daily results value of the delineated-average column, as GetAllRunoff reads it.
    private float GetDelineatedAverageDailyValue(GlobalState.Daily daily, int outlet, int timestep)
    {
        String key = TemporalData.getColumnText("", daily.nameText(), daily.getUnitsText(),
                                                TemporalData.ColumnSuffix.DELINEATED_AVERAGE.getSuffixText(),
                                                1, daily.getLayerCount());

        return GetDailyValue(key, outlet, timestep);
    }

    @Override
    public double GetFacc(int outlet)
    {
        // Parses the value under CellDataWriterManager's Facc header from the outlet's cell
        // summary row; the outlet must have one.
        String key = CellDataWriterManager.getFaccHeaderText();

        return Double.parseDouble(_cellSummaryData.get(outlet).get(key));
    }

    public String GetDemStateValue(int outlet, String key)
    {
        // Returns null for an unknown caption; the outlet must have been opened.
        return _demStateData.get(outlet).get(key);
    }

    public float GetDemCellSize(int outlet)
    {
        // This getter and the two below parse DemState.csv text on each call, so a missing caption
        // or non-numeric text throws.
        String key = "Cell_Size_(meters)";

        return Float.parseFloat(GetDemStateValue(outlet, key));
    }

    public int GetDemSidCount(int outlet)
    {
        String key = "Delineated_Cell_Count";

        return Integer.parseInt(GetDemStateValue(outlet, key));
    }

    public int GetTotalContributorSidCount(int outlet)
    {
        String key = "Total_Contributors_Cell_Count";

        return Integer.parseInt(GetDemStateValue(outlet, key));
    }

    public boolean isCoverReferenced(int outlet, int coverId)
    {
        if (_coverStateData.containsKey(outlet) && _coverStateData.get(outlet).containsKey(coverId))
            return true;

        return false;
    }

    public boolean isCoverReferenced(int coverId)
    {
        // True if any opened outlet's CoverState.csv lists the cover id.
        for (int outlet : _coverStateData.keySet())
        {
            if (isCoverReferenced(outlet, coverId))
                return true;
        }

        return false;
    }

    public String GetCoverStateValue(int outlet, int coverId, String key)
    {
        // Falls back to the text 0 when the outlet, cover or caption is unknown, so the count
        // getters below return 0 for them.
        if (_coverStateData.containsKey(outlet)
                 && _coverStateData.get(outlet).containsKey(coverId)
                 && _coverStateData.get(outlet).get(coverId).containsKey(key))
        {
            return _coverStateData.get(outlet).get(coverId).get(key);
        }

        return "0";
    }

    public int GetCoverSidCount(int outlet, int coverId)
    {
        String key = CoverSpecies.getCellCountTextHeader();

        return Integer.parseInt(GetCoverStateValue(outlet, coverId, key));
    }

    public int GetTotalCoverContributorSidCount(int outlet, int coverId)
    {
        String key = CoverSpecies.getTotalContributorCellCountTextHeader();

        return Integer.parseInt(GetCoverStateValue(outlet, coverId, key));
    }

    public boolean isSoilReferenced(int outlet, int soilId)
    {
        if (_soilStateData.containsKey(outlet) && _soilStateData.get(outlet).containsKey(soilId))
            return true;

        return false;
    }

    public boolean isSoilReferenced(int soilId)
    {
        // True if any opened outlet's SoilState.csv lists the soil id.
        for (int outlet : _soilStateData.keySet())
        {
            if (isSoilReferenced(outlet, soilId))
                return true;
        }

        return false;
    }

    public String GetSoilStateValue(int outlet, int soilId, String key)
    {
        // Falls back to the text 0 when the outlet, soil or caption is unknown, so the soil count
        // getters return 0 for them.
        if (_soilStateData.containsKey(outlet)
                 && _soilStateData.get(outlet).containsKey(soilId)
                 && _soilStateData.get(outlet).get(soilId).containsKey(key))
        {
            return _soilStateData.get(outlet).get(soilId).get(key);
        }

        return "0";
    }

    public int GetSoilSidCount(int outlet, int soilId)
    {
        String key = SoilParameters.getCellCountTextHeader();

        return Integer.parseInt(GetSoilStateValue(outlet, soilId, key));
    }

    public int GetTotalSoilContributorSidCount(int outlet, int soilId)
    {
        String key = SoilParameters.getTotalContributorCellCountTextHeader();

        return Integer.parseInt(GetSoilStateValue(outlet, soilId, key));
    }

    //one row of the relocation manifest
    public static class RelocationRecord
    {
        public static final String FIELD_SEPARATOR_REGEX = "\\s*,\\s*"; //commas, possibly surrounded by white space

        /**
         * Dependency index whose Results directory receives the copies.
         */
        private int iUseAs;
        /**
         * Index of the run whose files are copied; used to find its cell writer file and its
         * summary row.
         */
        private int iSource;
        /**
         * Directory holding the source run's files.
         */
        private File sourceFullPath;

        public RelocationRecord(int iUseAs, int iSource, File sourceFullPath)
        {
            this.iUseAs = iUseAs;
            this.iSource = iSource;
            this.sourceFullPath = sourceFullPath;
        }

        public int getUseAsId()
        {
            return this.iUseAs;
        }

        public int getSourceId()
        {
            return this.iSource;
        }

        public File getSourceFullPath()
        {
            return this.sourceFullPath;
        }

        @Override
        public String toString()
        {
            // Prints the fields in manifest order, so a logged record reads like its manifest row.
            return String.format("%1$s, %2$s, %3$s", iUseAs, iSource, sourceFullPath);
        }

        /**
         * record format: {iUseAs}, {iSource}, {sourceFullName}
         *
         * @param csvText text assuming fields format described in comment.
         */
        public static RelocationRecord parseFromCsvText(String csvText)
        {
            // Fields beyond the third are ignored, so a source path containing a comma is cut
            // there; fewer than three fields or non-integer ids throw. Example: 42, 17, Results_17
            // gives useAs 42, source 17 and directory Results_17.
            String[] fields = csvText.split(FIELD_SEPARATOR_REGEX);

            int iUseAs = Integer.parseInt(fields[0]);
            int iSource = Integer.parseInt(fields[1]);
            File sourceFullPath = new File(fields[2]);

            RelocationRecord r = new RelocationRecord(iUseAs, iSource, sourceFullPath);

            return r;
        }
    } //end static class
}
