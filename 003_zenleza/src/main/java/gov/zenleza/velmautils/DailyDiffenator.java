package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Command-line tool that prints a cell-by-cell difference of two CSV files to stdout.
 */
public class DailyDiffenator {
	
	public static final String ARE_SAME_TEXT = "";
	public static final String STRING_DIFF_TEXT = "TEXT_DIFF";
	
	
	/**
	 * Program's main entry point.
	 * 
	 * Command-line parameters: <br />
	 * -diff=[SIMPLE|PERCENT_CHANGE] - optional <br />
	 * FileA.csv - two text table csv files <br />
	 * FileB.csv <br />
	 * <br />
	 * Note: assumes FileA and FileB have the same number of rows and same number of columns. <br />
	 * 
	 * The difference function can be either SIMPLE or PERCENT_CHANGE: <br />
	 * SIMPLE diff is (b - a), as real numbers. <br />
	 * PERCENT_CHANGE diff is (b - a)/|a| or (b - a) when |a| == 0. <br />
	 * a and b are corresponding cells in FileA and FileB. <br />
	 * <br />
	 * Results are written to stdout as a .csv file, where string cells are identical ("") <br />
	 * if there is no difference between FileA and FileB. Non-identical strings are noted <br />
	 * as STRING_DIFF_TEXT.
	 * @param args list of command-line parameters.
	 */
	public static void main(String[] args) {

		if (args.length < 2 || (args[0].startsWith("-diff=") && args.length < 3)) {
			System.out.println("usage: DailyDiffenator [options] <FileA.csv> <FileB.csv>");
			System.out.println("Compares FileA to FileB cell by cell, and outputs the differences to stdout as a new .csv file.");
			System.out.println("Warning: Assumes FileA and FileB have the same number of rows and columns!");
			System.out.println("[options] are:");
			System.out.println("-diff=[SIMPLE|PERCENT_CHANGE]");
			System.out.println("         SIMPLE diff is (b - a)");
			System.out.println(" PERCENT_CHANGE diff is (b - a)/ABS(a) or (b - a) when ABS(a) == 0");
			System.out.println(" Where a and b are corresponding cells in FileA and FileB.");
			System.out.println(" When -diff is not specified, it defaults to SIMPLE."); 
			return;
		}
		// Indexes of the two file arguments. They move up by one when the first argument is the
		// -diff option.
		int iA = 0;
		int iB = 1;
		
		String diffText = "SIMPLE";
		DiffFunction diffType = DiffFunction.SIMPLE;
		// If first command-line argument starts with "-diff=", extract the difference function.
		if (args[0].startsWith("-diff=")) {
			// The option is only recognised in first position. Its value is upper-cased, so
			// -diff=percent_change also works.
			iA++;
			iB++;
			diffText = args[0].replaceFirst("^-diff=", "").trim().toUpperCase();			
		}
		// Parse difference function as DiffFunction enumeration type.
		try {
			// valueOf throws IllegalArgumentException for any name that is not a constant, which
			// ends the run below.
			diffType = Enum.valueOf(DiffFunction.class, diffText);
		}
		catch (Exception ex) {
			System.out.println("Difference function \"" + diffText + "\" not recognized.");
			System.out.println("No further actions taken.  Done.");
			return;
		}

		File aFile = new File(args[iA]);
		File bFile = new File(args[iB]);

		BufferedReader aRdr = null;
		BufferedReader bRdr = null;
		try {
			aRdr = new BufferedReader(new InputStreamReader(new FileInputStream(aFile)));
			bRdr = new BufferedReader(new InputStreamReader(new FileInputStream(bFile)));
			
			// Read in one line at a time, until either file hits EOF (end of file).
			String aLine = null;
			String bLine = null;
			// Reads A first. When B runs out, the loop breaks with aLine still holding an
			// unmatched line, which the do-while below prints before reading further.
			while ((aLine = aRdr.readLine()) != null) {
				if ((bLine = bRdr.readLine()) != null) {
					
					// compute the difference between A and B on this line.
					String[] aTokens = aLine.split(",");
					// split drops trailing empty fields, so trailing empty columns do not count
					// toward tokenCount.
					String[] bTokens = bLine.split(",");
					// Takes the longer row; surplus columns from either file are copied unchanged.
					int tokenCount = Math.max(aTokens.length, bTokens.length);
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < tokenCount; i++) {
						if (i > 0) {
							sb.append(",");
						}
						if (i < aTokens.length) {   // does A have a value here?
							if (i < bTokens.length) {  // does B have a value here?
								if (isNumeric(aTokens[i]) && isNumeric(bTokens[i])) {
									double aDval = Double.parseDouble(aTokens[i]);
									double bDval = Double.parseDouble(bTokens[i]);
									double diffVal = getDifference(diffType, aDval, bDval);
									// A difference of exactly 0 prints ARE_SAME_TEXT. With
									// PERCENT_CHANGE, a = -4 and b = 2 prints 1.5, and a = 0 and b
									// = 3 prints 3.
									sb.append((diffVal == 0) ? ARE_SAME_TEXT : diffVal);
								}
								else {
									// A cell that is numeric in only one file is compared as text.
									sb.append(aTokens[i].equals(bTokens[i]) ? ARE_SAME_TEXT : STRING_DIFF_TEXT);
								}
							}
							else {
								// A has values too many for B
								sb.append(aTokens[i]);
							}
						}
						else {
							// B has too many values for A
							sb.append(bTokens[i]);
						}
					}  // end for (i)...
					System.out.println(sb.toString());
				}
				else {
					break;
				}
			}  // end while
			
			// We've hit the EOF on one of the files.  If the files have a different number of rows,
			// print the remaining lines of whichever file still has text.
			if (aLine == null) {
				// If both files end together, this reads null at once and prints nothing.
				while ((bLine = bRdr.readLine()) != null) {
					System.out.println(bLine);
				}
			}
			else {
				// aLine already holds the first unmatched line of A.
				do {
					System.out.println(aLine);
				} while ((aLine = aRdr.readLine()) != null);
			}
			
		}
		catch (FileNotFoundException e) {
			// Errors are only reported. Lines already printed stay on stdout, and main returns
			// normally.
			System.out.println("FAIL: file not found!");
			e.printStackTrace();
		}
		catch (IOException e) {
			System.out.println("FAIL: io exception!");
			e.printStackTrace();
		}
		finally {
			if (aRdr != null) {
				try {
					aRdr.close();
				}
				catch (IOException e) {
					System.out.println("WARNING: Diff File A did not close properly.");
					e.printStackTrace();
				}
			}
			if (bRdr != null) {
				try {
					bRdr.close();
				}
				catch (IOException e) {
					System.out.println("WARNING: Diff File B did not close properly.");
					e.printStackTrace();
				}
			}
		}
	}  // end Main()

	
	/**
	 * Returns true if cell value is numeric, using Double.parseDouble.
	 */
	public static boolean isNumeric(String numText) {
		try {
			Double.parseDouble(numText);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	
	/**
	 * Computes the difference between B and A using the difference function specified:
	 * <br /><br />
	 * 	SIMPLE diff is (b - a) <br />
	 * 	PERCENT_CHANGE diff is (b - a)/|a| or (b - a) when |a| == 0 <br />
	 * <br />
	 * If an unsupported difference function is used, Double.NaN is returned.
	 * 
	 * @param diffFun The difference function to use.
	 * @param aVal The value "a".
	 * @param bVal The value "b".
	 * 
	 * @return A double that indicates the algebraic difference between the two numbers.
	 */
	public static double getDifference(DiffFunction diffFun, double aVal, double bVal) {
		// Stays NaN for a null diffFun or any constant other than the two handled.
		double diff = Double.NaN;
		
		if (diffFun == DiffFunction.SIMPLE) {
			diff = bVal - aVal;			
		}
		else if (diffFun == DiffFunction.PERCENT_CHANGE) {
			diff = (aVal == 0) ?
					(bVal - aVal) :
					(bVal - aVal) / Math.abs(aVal);			
		}
		
		return diff;
	}
	
	
}  // end class DailyDiffenator
