/*
 * Tests IoUtils' name splitting and delimiter choice, the row-inversion index of Utils, and
 * IoUtils.loadData on in-memory text. Each case table pairs inputs with expected outputs by
 * position.
 */
package gov.zenleza.velmautils;

import static org.hamcrest.CoreMatchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

public class IoUtilsTest
{
	@Test
	public void testGetFileNameWithoutExtension()
	{
		// Covers null, a trailing "._" extension, a path whose directories are dropped, and a
		// doubled dot where only the last dot is removed.
		String[] originalText = {null, "File Name._", "A:/B/C/D.E", "A.B..C",};
		String[] expectedText = {"", "File Name", "D", "A.B."};
		for (int i = 0; i < originalText.length; i++)
		{
			String actualText = IoUtils.getFileNameWithoutExtension(originalText[i]);
			String msg = "Original=" + originalText[i] + "  Expected=" + expectedText[i] + "  Acutal=" + actualText;
			assertTrue(msg, actualText.equals(expectedText[i]));
		}
	}

	@Test
	public void testGetFileExtension()
	{
		// "." has its only dot at index 0, so it counts as having no extension.
		String[] originalText = {null, "File Name._", "A:/B/C/D.E", "." };
		String[] expectedText = {"", "._", ".E", "" };
		for (int i = 0; i < originalText.length; i++)
		{
			String actualText = IoUtils.getFileExtension(originalText[i]);
			String msg = "Original=" + originalText[i] + "  Expected=" + expectedText[i] + "  Acutal=" + actualText;
			assertTrue(msg, actualText.equals(expectedText[i]));
		}
	}

	@Test
	public void testGetFieldDelimiterPattern()
	{
		// Null gives an empty extension, which is not ".csv", so whitespace is expected.
		String[] originalText = {null, "File Name._", "A:/B/C/D.csv" };
		String[] expectedText = {"\\s+", "\\s+", "," };
		for (int i = 0; i < originalText.length; i++)
		{
			String actualText = IoUtils.getFieldDelimiterPattern(originalText[i]);
			String msg = "Original=" + originalText[i] + "  Expected=" + expectedText[i] + "  Acutal=" + actualText;
			assertTrue(msg, actualText.equals(expectedText[i]));
		}
	}


	@Test
	public void testInvertRaster()
	{
		// In a 4-row, 3-column grid, inverting reverses the row order and keeps the columns: index
		// 0 maps to 9, and index 4 (row 1, column 1) maps to 7.
		int rowCount = 4;
		int colCount = 3;
		String[] originalText = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"};
		String[] expectedText = {"9", "10", "11", "6", "7", "8", "3", "4", "5", "0", "1", "2"};
		for (int i = 0; i < originalText.length; i++)
		{
			int iInvert = Utils.getInvertedIndex(i, rowCount, colCount);
			String msg = "At i=" + i + " invert=" + iInvert + " expected=" + expectedText[i] + " result=" + originalText[iInvert];
			assertTrue(msg, expectedText[i].equals(originalText[iInvert]));
		}

		// Repeats the same check with int values instead of strings.
		int[] originalVal = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};
		int[] expectedVal = new int[12];
		expectedVal[0] = 9;
		expectedVal[1] = 10;
		expectedVal[2] = 11;
		expectedVal[3] = 6;
		expectedVal[4] = 7;
		expectedVal[5] = 8;
		expectedVal[6] = 3;
		expectedVal[7] = 4;
		expectedVal[8] = 5;
		expectedVal[9] = 0;
		expectedVal[10] = 1;
		expectedVal[11] = 2;
		for (int i = 0; i < originalVal.length; i++)
		{
			int iInvert = Utils.getInvertedIndex(i, rowCount, colCount);
			String msg = "At i=" + i + " invert=" + iInvert + " expected=" + expectedVal[i] + " result=" + originalVal[iInvert];
			assertTrue(msg, expectedVal[i] == originalVal[iInvert]);
		}
	}

	@Test
	public void testLoadData()
	{
		final String lineSep = System.getProperty("line.separator");

		// The test assumes the header text spans headerCount lines, which loadData skips. The
		// header's 3 by 4 size differs from the 16 values, which works because loadData checks no
		// dimensions.
		final String header = SpatialFileHeader.getStateText(3, 4, 10.0f, 0.0f, 0.0f, false, -9999.0f, SpatialOriginCorner.SOUTHEAST, 0, 0);
		final int headerCount = 9;

		final int elementCount = 16;
		// Each pass breaks lines differently: a break follows value i when i % iLine == 0. Value 0
		// is therefore always alone on the first data line, and with iLine 3 the next line holds
		// 1.0 2.0 3.0.
		for (int iLine = 1; iLine < elementCount; iLine++)
		{
			StringBuilder sb = new StringBuilder(header);
			for (int i = 0; i < elementCount; i++)
			{
				sb.append((float)i);
				// The trim in loadData removes the trailing spaces.
				sb.append(" ");
				if (i % iLine == 0)
				{
					sb.append(lineSep);
				}
			}
			System.out.println("= Line Breaks every " + iLine + " elements =" + lineSep + sb.toString());

			// getBytes and InputStreamReader both use the default charset, so the text
			// round-trips.
			BufferedReader rdr = new BufferedReader(new InputStreamReader(
				new ByteArrayInputStream(sb.toString().getBytes())));
			try
			{
				float[] data = new float[elementCount];
				FloatArrayLineLoader loader = new FloatArrayLineLoader(data);
				IoUtils.loadData(rdr, headerCount, loader);
				for (int i = 0; i < data.length; i++)
				{
					assertThat(data[i], is((float)i));
				}
				// Values 0 through 15 were loaded, so the loader's extremes must be 0 and 15.
				assertThat(loader.getMinValue(), is(0.0f));
				assertThat(loader.getMaxValue(), is((float)(data.length - 1)));
			}
			catch (Exception ex)
			{
				// Any exception fails the test with its text.
				assertFalse("Test caught exception: " + ex.toString(), true);
			}
		}
	}
}
