package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>VelmaUtils: AnnualResultsBuilder</p>
 * <p>Logic used to convert a Velma-Generate Daily Results .csv file to 
 * an Annual Results equivalent consisting of the following rows of data
 * - Initial Day
 * - Final Day
 * - Annual Change = Final Day - Initial Day
 * - Lowest Value
 * - Day of Lowest Value 
 * - Highest Value
 * - Day of Highest Value 
 * - Annual Sum
 * - Annual Average
 * - Day Count
 * </p>
 */
public class AnnualResultsBuilder {
	/** messaging text in case anyone asks for help */
	private static final String usageText =
		"usage: AnnualResultsBuilder fullPath/DailyResults.csv\n" +
		"where: fullPath/DailyResults.csv is the fully-qualified path+name of a Velma-generated Daily Results .csv file.";

	/** row types used to generate the annual results */
	private enum ResultType {
		INITIAL_VALUE, //	first known value for the column
		FINAL_VALUE,   //	last known value for the column
		ANNUAL_DELTA,  //	final value - initial value
		MIN_VALUE,     //	lowest known value for column
		MIN_VALUE_JDAY,//  day at which lowest known value occurred
		MAX_VALUE,     //	highest known value for column
		MAX_VALUE_JDAY,//  day at which highest known value occurred
		ANNUAL_SUM,    //	sum of all known values for column
		ANNUAL_AVERAGE,//	sum / count for column
		DAY_COUNT;     //	number of days with known values for column
	};

	/** CLI-test program to run AnnualResultsBuilder
	 * <p>prints the annual results to output console</p>
	 * <p>or,
	 * prints usage text to allow user to correct their input</p>
	 */
	public static void main(String[] args) {
		// With no argument, print usage and exit without reading anything.
		if (args.length < 1) {
			System.out.println(usageText);
			return;
		}
		File fullFile = new File(args[0]);
		if (! fullFile.exists()) {
			System.out.println("Cannot find or open file \"" + fullFile.getPath() + "\"");
			System.out.println(usageText);
			return;
		}
		List<String> allRows = AnnualResultsBuilder.createAnnualData(fullFile.getPath());
		for (String outRow : allRows) {
			System.out.println(outRow);
		}
	}

	/** <p>creates the annual results data from an original Velma Daily Results file.
	 * THE INPUT DAILY RESULTS FILE IS NOT MODIFIED.</p>
	 * <p>rows are grouped by their Loop and Year values.
	 * For example:<br/>
	 * 0,2005,...<br/>
	 * 0,2005,...<br/>
	 * ...<br/>
	 * 0,2005,...<br/>
	 * 0,2006,...<br/>
	 * 0,2006,...<br/>
	 * 0,2007,...<br/>
	 * 1,2005,...<br/>
	 * 1,2005,...<br/>
	 * </p>
	 * @param dailyResultsFullName path+name of the Daily Results .csv file
	 * @return rows of annual data, headed by Loop,Year,Annual_Result followed by the
	 * Daily Results data column headers; an empty list if the data could not be created.
	 */
	public static List<String> createAnnualData(String dailyResultsFullName) {
		List<String> allRows = new ArrayList<String>();
		// Fixed column positions: loop is 0, year is 2, jday is 3 and data starts at 4. Column 1
		// is never read.
		final int colLoop = 0;
		final int colYear = 2;
		final int colJday = 3;
		final int firstDataColIndex = 4;
		// read the entire Daily Results .csv file, save to Map
		// keys should be Loop and Year, separate 2nd-level key should be column name
		// 3rd level map stores values for Double-keys FINAL_VALUE, MIN_VALUE etc...
		BufferedReader rdrSource = null;
		try {
			rdrSource = new BufferedReader(new FileReader(dailyResultsFullName));
			// Keyed by the "loop,year" text. The TreeMap orders groups as strings, so "10,2005"
			// comes before "2,2005".
			Map<String,Map<String,Map<ResultType,Double>>> allResults =
				new TreeMap<String,Map<String,Map<ResultType,Double>>>();
			String headerRow = rdrSource.readLine();
			// The split drops whitespace around commas, so "a , b" gives "a" and "b".
			String[] headerTokens = headerRow.split("\\s*,\\s*");
            String dataRow = "";
			while ((dataRow = rdrSource.readLine()) != null) {
                String[] colTokens = dataRow.split("\\s*,\\s*");
                String loopText = colTokens[colLoop].trim();
                String yearText = colTokens[colYear].trim();
                String rowKey = loopText + "," + yearText;
                Double jdayValue = Utils.tryParse(colTokens[colJday], Double.NaN);
                if (allResults.containsKey(rowKey)) {
                	// found array map for Day 0 of this year+loop
                	// do lookups and update with the current row of Daily Result values
                	Map<String,Map<ResultType,Double>> rowResults =
                		allResults.get(rowKey);
                	// Later rows look up each column by the header name stored from the group's
                	// first row. A column absent from that first row yields null here.
                	for (int iCol = firstDataColIndex; iCol < colTokens.length; iCol++) {
                		String headerText = headerTokens[iCol].trim();
                		Map<ResultType,Double> colResults =
                			rowResults.get(headerText);
                		Double cellValue =
                			Utils.tryParse(colTokens[iCol], Double.NaN);
                		colResults.put(ResultType.FINAL_VALUE, cellValue);
                		Double currentSum = colResults.get(ResultType.ANNUAL_SUM);
                		colResults.put(ResultType.ANNUAL_SUM, (currentSum + cellValue));
                		Double currentDay = colResults.get(ResultType.DAY_COUNT);
                		Double currentMin = colResults.get(ResultType.MIN_VALUE);
                		if (cellValue < currentMin) {
                			colResults.put(ResultType.MIN_VALUE, cellValue);
                			// The JDAY entries store the row's value from the file's jday column.
                			colResults.put(ResultType.MIN_VALUE_JDAY, jdayValue);
                		}
                		Double currentMax = colResults.get(ResultType.MAX_VALUE);
                		if (cellValue > currentMax) {
                			colResults.put(ResultType.MAX_VALUE, cellValue);
                			colResults.put(ResultType.MAX_VALUE_JDAY, jdayValue);
                		}
                		colResults.put(ResultType.DAY_COUNT, (currentDay + 1.0));
                	}
                }
                else {
                	// found first-occurrence of Day 0 of this year
                	// create new arrays to store values from original Daily Results
                	Map<String,Map<ResultType,Double>> rowResults =
        				new HashMap<String,Map<ResultType,Double>>();
                	for (int iCol = firstDataColIndex; iCol < colTokens.length; iCol++) {
                		String headerText = headerTokens[iCol].trim();
                		Map<ResultType,Double> colResults =
                			new HashMap<ResultType,Double>();
                		Double cellValue =
                			Utils.tryParse(colTokens[iCol], Double.NaN);
                		// The first row of a group seeds every statistic with itself, counted as day 1.
                		colResults.put(ResultType.INITIAL_VALUE, cellValue);
                		colResults.put(ResultType.FINAL_VALUE, cellValue);
                		Double currentDay = 1.0;
                		colResults.put(ResultType.MIN_VALUE, cellValue);
                		colResults.put(ResultType.MIN_VALUE_JDAY, jdayValue);
                		colResults.put(ResultType.MAX_VALUE, cellValue);
                		colResults.put(ResultType.MAX_VALUE_JDAY, jdayValue);
                		colResults.put(ResultType.ANNUAL_SUM, cellValue);
                		colResults.put(ResultType.DAY_COUNT, currentDay);
                		rowResults.put(headerText, colResults);
                	}
                	allResults.put(rowKey, rowResults);
                }
			}
			// see to finishing off the ANNUAL_DELTA
			// and ANNUAL_AVERAGE columns
			for (String rowKey : allResults.keySet()) {
            	Map<String,Map<ResultType,Double>> rowResults =
            		allResults.get(rowKey);
				// Walks every header column. A group missing any column makes get return null, and
				// the whole result falls to the catch.
				for (int iCol = firstDataColIndex; iCol < headerTokens.length; iCol++) {
            		String colKey = headerTokens[iCol].trim();
            		Map<ResultType,Double> colResults = rowResults.get(colKey);
            		double annualDelta =
            			(colResults.get(ResultType.FINAL_VALUE).doubleValue() -
            			 colResults.get(ResultType.INITIAL_VALUE).doubleValue());
            		colResults.put(ResultType.ANNUAL_DELTA, annualDelta);
            		// Example: sum 12 over count 4 gives 3.0.
            		double annualAverage =
            			(colResults.get(ResultType.ANNUAL_SUM).doubleValue() /
            			 colResults.get(ResultType.DAY_COUNT).doubleValue());
            		colResults.put(ResultType.ANNUAL_AVERAGE, annualAverage);
            	}
			}
			// now use the Map<String,Map<Double>> data structure to produce
			// a List<String> of comma-delimited rows for the table
			StringBuilder sbHeader = new StringBuilder("Loop,Year,Annual_Result");
			for (int iCol = firstDataColIndex; iCol < headerTokens.length; iCol++) {
        		String colKey = headerTokens[iCol].trim();
        		sbHeader.append("," + colKey);
        	}
        	allRows.add(sbHeader.toString());
        	// Six decimals for values. DAY_COUNT uses zero decimals, so 365.0 prints as "365".
        	String dblFmt = "%1$.6f";
        	String intFmt = "%1$.0f";
        	for (String rowKey : allResults.keySet()) {
            	Map<String,Map<ResultType,Double>> rowResults =
            		allResults.get(rowKey);
            	// Each group emits one row per ResultType in enum declaration order; reordering
            	// the enum reorders the output.
            	for (ResultType subResult : ResultType.values()) {
            		StringBuilder sbResult = new StringBuilder(rowKey);
        			sbResult.append("," + subResult.toString());
        			for (int iCol = firstDataColIndex; iCol < headerTokens.length; iCol++) {
                		String colKey = headerTokens[iCol].trim();
                		Map<ResultType,Double> colResults = rowResults.get(colKey);
                		double cellResult = colResults.get(subResult).doubleValue();
                		sbResult.append("," + String.format((subResult == ResultType.DAY_COUNT ? intFmt : dblFmt), cellResult));
                	}
            		allRows.add(sbResult.toString());
            	}
        	}
		}
		catch (Exception ex) {
			System.out.println("FAIL: Could Not Create Annual Data!");
			ex.printStackTrace();
			allRows = new ArrayList<String>();
		}
		finally {
			if (null != rdrSource) {
				// A failed close is ignored, and the result is still returned.
				try { rdrSource.close(); }
				catch (IOException exIO) { rdrSource = null; }
			}
		}
		return allRows;
	}
}
