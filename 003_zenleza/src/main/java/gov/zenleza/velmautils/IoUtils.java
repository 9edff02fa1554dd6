/*
 * Static helpers for file names and text-file I/O. The name helpers split a path's last component
 * into a base name and an extension, join paths while turning "%20" back into spaces, and pick an
 * unused file name by appending a counter. The readers load properties, whole files and
 * line-by-line data. Line-by-line loading feeds each line after a header to a loader, which
 * reports how many values it took. The spatial loaders first check a grid header's dimensions
 * against the loader and may ask it to reverse row order afterwards. The writers print lines, one
 * block of an ASCII grid, or several files joined into one.
 */
package gov.zenleza.velmautils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;
import java.util.Properties;

public class IoUtils
{
	/**
	 * Takes only the last path component, then drops everything from the last dot on. A dot at
	 * index 0 is kept, so ".profile" stays whole, and "A.B..C" becomes "A.B.". Null gives "".
	 */
	public static String getFileNameWithoutExtension(String fullName)
	{
		String fileName = "";
		if (fullName != null)
		{
			fileName = new File(fullName).getName();
			int extIndex = fileName.lastIndexOf('.');
			if (extIndex >= 1)
			{
				fileName = fileName.substring(0, extIndex);
			}
		}

		return fileName;
	}

	/**
	 * Uses the same split as getFileNameWithoutExtension and returns the extension with its dot,
	 * e.g. ".E" for "A:/B/C/D.E". Null, a name without a dot, or a name whose only dot is first
	 * (".") give "".
	 */
	public static String getFileExtension(String fullName)
	{
		String extName = "";
		if (fullName != null)
		{
			String fileName = new File(fullName).getName();
			int extIndex = fileName.lastIndexOf('.');
			if (extIndex > 0)
			{
				extName = fileName.substring(extIndex);
			}
		}

		return extName;
	}

	/**
	 * Returns a regex for String.split: a comma only when the extension is exactly ".csv" (case
	 * matters, so ".CSV" gets whitespace), otherwise one or more whitespace characters.
	 */
	public static String getFieldDelimiterPattern(String fullName) {
		return getFileExtension(fullName).equals(".csv") ? "," : "\\s+";
	}

	/**
	 * Strips any extension from baseName and adds a leading dot to a non-empty suffix, so
	 * ("run.txt", "log") yields the candidates run.log, run_0.log, run_1.log and so on in
	 * locationDir. Returns the first candidate that does not exist, without creating it, and
	 * throws once the counter passes 9,999,999.
	 */
	public static File getUniqueFileFullName(File locationDir, String baseName, String suffix) throws Exception {
		File fileFullName;

		// Initial values
		int index = 0;
		String name = getFileNameWithoutExtension(baseName);
		String dotSuffix = suffix;
		// An empty suffix stays empty, which gives names with no extension.
		if (!dotSuffix.isEmpty() && !dotSuffix.startsWith(".")) {
			dotSuffix = "." + suffix;
		}

		// Loop until a unique IO filename is found, or the index limit is passed
		fileFullName = new File(locationDir, name + dotSuffix);
		do {
			if (!fileFullName.exists()) {
				return fileFullName;
			}
			// Built after the existence check above, so each pass tests the name made in the
			// previous pass.
			fileFullName = new File(locationDir, name + "_" + index + dotSuffix);
		} while (++index <= 9_999_999);

		// Give up and let the user handle the problem
		throw new Exception("Cannot generate unique IO name.");
	}

	/**
	 * Decodes "%20" in both parts before joining them; a null part throws in filterText.
	 */
	public static File getFileFullName(String fullPath, String fileName)
	{
		File fileFullName = new File(filterText(fullPath), filterText(fileName));
		return fileFullName;
	}

	/**
	 * Resolves against the location of the code source of the object's runtime class (its jar or
	 * class directory), so files can be found beside the deployed code.
	 */
	public static File getFileFullName(Object rootClass, String subPath, String fileName)
	{
		// URL paths keep spaces as "%20", which filterText turns back into spaces.
		String root = rootClass.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
		File fullPathName = new File(filterText(root), filterText(subPath));

		File fileFullName = new File(fullPathName, filterText(fileName));
		return fileFullName;
	}

	/**
	 * The canonical form resolves "." and ".." and may throw IOException for paths the file system
	 * cannot resolve.
	 */
	public static String getFullName(String fullPath, String fileName) throws IOException
	{
		File fileFullName = getFileFullName(fullPath, fileName);
		return filterText(fileFullName.getCanonicalPath());
	}

	public static String getFullName(Object rootClass, String subPath, String fileName) throws IOException
	{
		File fileFullName = getFileFullName(rootClass, subPath, fileName);
		return filterText(fileFullName.getCanonicalPath());
	}

	/**
	 * Uses replaceAll, but "%20" has no regex metacharacters, so it matches literally. Other
	 * percent escapes are left as they are, and a null argument throws NullPointerException.
	 */
	public static String filterText(String fullName)
	{
		/*
		 * Function to replace escaped spaces ("%20") with actual spaces.
		 */
		return fullName.replaceAll("%20", " ");
	}

	/**
	 * Any exception from building or checking the path, such as one from a null argument, is
	 * reported as false rather than thrown.
	 */
	public static boolean fileExists(String fullPath, String fileName)
	{
		boolean fileExists = true;

		try
		{
			File fileFullName = getFileFullName(fullPath, fileName);
			fileExists = fileFullName.exists();
		}
		catch (Exception ex)
		{
			fileExists = false;
		}

		return fileExists;
	}

	/**
	 * Reads name-value pair properties from the file given by path and name.
	 *
	 * @param fullPath
	 *            Path of the directory containing the properties file.
	 * @param fileName
	 *            Name of the properties file.
	 * 
	 * @return Encapsulated properties read from the specified file.
	 *
	 * @throws IOException If any I/O failures occur.
	 */
	public static Properties getProperties(String fullPath, String fileName) throws IOException
	{
		File fileFullName = getFileFullName(fullPath, fileName);
		
		Properties inputs = new Properties();
		// Try-with-resources closes the reader even when load fails. FileReader reads with the
		// platform default charset.
		try (FileReader inStream = new FileReader(filterText(fileFullName.getCanonicalPath())))
		{
			inputs.load(inStream);
		}

		return inputs;
	}

	
	/**
	 * Reads name-value pair properties from the specified File.
	 *
	 * @param propFile Properties file
	 * 
	 * @return Encapsulated properties read from the specified file.
	 *
	 * @throws IOException If any I/O failures occur.
	 */	
	public static Properties getProperties(File propFile) throws IOException
	{
		Properties inputs = new Properties();
		try (FileReader inStream = new FileReader(propFile))
		{
			inputs.load(inStream);
		}

		return inputs;
	}
	
	
	
	
	/**
	 * pull all strings from a text file
	 *
	 * @param fullName
	 *            File to load
	 * @throws IOException            Error while reading from the file.
	 */
	public static String[] loadStrings(String fullName) throws IOException
	{
		// Collects every line in file order without its line terminator; an empty file gives an
		// empty array.
		ArrayList<String> arrLines = new ArrayList<>();

		BufferedReader bRdr = null;
		String curLine = null;

		try
		{
			bRdr = new BufferedReader(new FileReader(fullName));
			while ((curLine = bRdr.readLine()) != null)
			{
				arrLines.add(curLine);
			}
		}
		finally
		{
			// bRdr stays null if opening fails, so only a reader that was actually opened is
			// closed.
			if (bRdr != null)
			{
				bRdr.close();
			}
		}

		return arrLines.toArray(new String[0]);
	}



	/**
	 * Opens the file with the platform default charset and delegates to the reader overload. The
	 * finally block closes the file even if the loader throws.
	 */
	public static void loadData(File dataFile, int startAt, ILineLoader loader)
		throws Exception
	{
		BufferedReader rdr = null;
		try
		{
			rdr = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile)));
			loadData(rdr, startAt, loader);
		}
		finally
		{
			if (rdr != null)
			{
				rdr.close();
			}
		}
	}



	/**
	 * Skips the first startAt lines, then passes each later line, trimmed, to the loader along
	 * with iData, the count of values loaded so far. The loader returns how many values it took.
	 * For lines "1 2 3" and "4 5" with startAt 0, the calls are applyData(0, "1 2 3"), which
	 * returns 3, and then applyData(3, "4 5"). The reader is left open for its owner to close.
	 */
	public static void loadData(BufferedReader rdr, int startAt, ILineLoader loader)
		throws Exception
	{
		String line = null;
		int iLine = 0;
		int iData = 0;
		int lineCount = 0;
		while ((line = rdr.readLine()) != null)
		{
			// iLine counts every line, blank ones included, so startAt is a raw line count.
			if (iLine >= startAt)
			{
				lineCount = loader.applyData(iData, line.trim());
				iData += lineCount;
			}
			iLine++;
		}
	}

	public static void loadSpatialArray(String fullName, IArrayLineLoader loader) throws Exception
	{
		File spatialFile = new File(fullName);
		loadSpatialArray(spatialFile, loader);
	}

	/**
	 * Reads the header from the file, then reads the file again for the data. With a header, the
	 * grid must have at least one row and one column, and rows times columns must equal the
	 * loader's length; otherwise an Exception naming the file is thrown. Without a header (count
	 * 0), all lines are data, nothing is checked and no rows are reversed.
	 */
	public static void loadSpatialArray(File spatialFile, IArrayLineLoader loader) throws Exception
	{
		int startAt = 0;
		boolean invertRows = false;
		int rowCount, colCount;
		SpatialFileHeader headerInfo = new SpatialFileHeader();
		int headerLineCount = headerInfo.load(spatialFile);
		rowCount = headerInfo.getRowCount();
		colCount = headerInfo.getColCount();
		if (headerLineCount > 0)
		{
			if (rowCount < 1 || colCount < 1)
			{
				String fmt = "File \"%1$s\" has invalid dimensions: row=%2$s col=%3$s";
				String msg = String.format(fmt, spatialFile.getName(), rowCount, colCount);
				throw new Exception(msg);
			}
			if (loader.getDataLength() != rowCount * colCount)
			{
				String fmt = "File \"%1$s\" dimensions (row=%2$s * col=%3$s) mismatch " +
					"with data array length=%4$s";
				String msg = String.format(fmt, spatialFile.getName(), rowCount, colCount, loader.getDataLength());
				throw new Exception(msg);
			}
			startAt = headerLineCount;
			// Grids whose origin is a northern corner have their rows reversed after loading;
			// grids with southern origins are kept as read.
			invertRows = (headerInfo.getOriginCorner() == SpatialOriginCorner.NORTHWEST ||
				headerInfo.getOriginCorner() == SpatialOriginCorner.NORTHEAST);
		}
		loadData(spatialFile, startAt, loader);
		if (invertRows)
		{
			loader.invertDataRows(rowCount, colCount);
		}
	}

	/**
	 * Works like the File overload, but the caller parses the header. The reader must still be at
	 * its first line, since loadData skips getHeaderLineCount lines itself.
	 */
	public static void loadSpatialArray(BufferedReader rdr, IArrayLineLoader loader, SpatialFileHeader headerInfo)
		throws Exception
	{
		int startAt = 0;
		boolean invertRows = false;
		int rowCount, colCount;
		int headerLineCount = headerInfo.getHeaderLineCount();
		rowCount = headerInfo.getRowCount();
		colCount = headerInfo.getColCount();
		if (headerLineCount > 0)
		{
			if (rowCount < 1 || colCount < 1)
			{
				String fmt = "Spatial Data has invalid dimensions: row=%1$s col=%2$s";
				String msg = String.format(fmt, rowCount, colCount);
				throw new Exception(msg);
			}
			if (loader.getDataLength() != rowCount * colCount)
			{
				String fmt = "Spatial Data dimensions (row=%1$s * col=%2$s) mismatch " +
					"with data array length=%3$s";
				String msg = String.format(fmt, rowCount, colCount, loader.getDataLength());
				throw new Exception(msg);
			}
			startAt = headerLineCount;
			invertRows = (headerInfo.getOriginCorner() == SpatialOriginCorner.NORTHWEST ||
				headerInfo.getOriginCorner() == SpatialOriginCorner.NORTHEAST);
		}
		loadData(rdr, startAt, loader);
		if (invertRows)
		{
			loader.invertDataRows(rowCount, colCount);
		}
	}



	/**
	 * Writes a block of a grid as an Esri ASCII grid file: the header, then writeRows lines of writeCols
	 * space-separated values, from row iStartRow and column iStartCol of the full rowCount by colCount grid,
	 * first row first. Each value is the text that cellText gives for the cell's index in the full grid.
	 */
	public static void writeAsciiGrid(String fullName, int iStartRow, int iStartCol, int writeRows, int writeCols,
		int rowCount, int colCount, float cellSize, double yll, double xll, double noData, IntFunction<String> cellText)
		throws FileNotFoundException
	{
		// PrintWriter creates or truncates the file and does not throw IOException on write
		// errors.
		try (PrintWriter wrtr = new PrintWriter(fullName))
		{
			// The header describes only the written block, writeRows by writeCols. xll and yll are
			// passed in that order, and noData is narrowed to float.
			wrtr.print(SpatialFileHeader.getStateText(writeRows, writeCols, cellSize, xll, yll, false, (float) noData));
			for (int iRow = iStartRow; iRow < iStartRow + writeRows; iRow++)
			{
				StringBuilder sb = new StringBuilder();
				for (int iCol = iStartCol; iCol < iStartCol + writeCols; iCol++)
				{
					if (iCol > iStartCol) sb.append(' ');
					// Cells are indexed row-major in the full grid: with colCount 5, iStartRow 2
					// and iStartCol 1, the first value is for index 2 * 5 + 1 = 11.
					sb.append(cellText.apply(iRow * colCount + iCol));
				}
				wrtr.println(sb.toString());
			}
		}
	}



	/**
	 * Creates or truncates the file and writes each string as one line, using the platform line
	 * separator.
	 */
	public static void writeToFile(Iterable<String> textLines, String fullName)
		throws FileNotFoundException
	{
		PrintWriter wrtr = null;
		try
		{
			wrtr = new PrintWriter(fullName);
			for (String line : textLines)
			{
				wrtr.println(line);
			}
			wrtr.flush();
		}
		finally
		{
			if (wrtr != null)
			{
				wrtr.close();
			}
		}
	}



	/**
	 * Copies the remaining lines of rdrSource to wrtrTarget and flushes. A null argument makes
	 * this do nothing, and neither stream is closed here.
	 */
	public static void addToFile(PrintWriter wrtrTarget, BufferedReader rdrSource)
		throws IOException
	{
		if (wrtrTarget == null || rdrSource == null) return;
		String sourceLine = null;
		while ((sourceLine = rdrSource.readLine()) != null)
		{
			wrtrTarget.println(sourceLine);
		}
		wrtrTarget.flush();
	}



	/**
	 * A null or empty list returns before the target is touched. Otherwise the target is created
	 * or truncated, sources that do not exist are skipped, and each copied source is followed by
	 * an empty line.
	 */
	public static void combineTextFiles(String targetFullName, List<String> sourceFullNames)
		throws IOException
	{
		if (sourceFullNames == null || sourceFullNames.size() <= 0) return;

		PrintWriter wrtrTarget = null;
		BufferedReader rdrSource = null;
		try
		{
			wrtrTarget = new PrintWriter(targetFullName);
			for (String sourceFullName : sourceFullNames)
			{
				if (new File(sourceFullName).exists())
				{
					rdrSource = new BufferedReader(new FileReader(sourceFullName));
					addToFile(wrtrTarget, rdrSource);
					wrtrTarget.println("");
					rdrSource.close();
				}
			}
		}
		finally
		{
			if (wrtrTarget != null)
			{
				wrtrTarget.close();
			}
		}
	}
}
