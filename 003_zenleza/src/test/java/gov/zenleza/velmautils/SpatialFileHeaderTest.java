/*
 * Tests for SpatialFileHeader cover four things: the defaults of a new object, reading key/value
 * header lines from a BufferedReader until spatial data begins, round-tripping through
 * getStateText, and deriving a header for a sub-window with generateDerivedHeader. Each test
 * builds header text in memory and wraps it in a ByteArrayInputStream and BufferedReader. It then
 * calls load and checks the getters. Two helpers are shared: createNonEmptySpatialFileHeader
 * builds and loads a nine-line header from parameters, and areDeeplyEqual compares two headers
 * getter by getter. The only state the tests share is the LINE_SEP constant.
 */
package gov.zenleza.velmautils;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertThat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.junit.Test;

/**
 * Test methods for the SpatialFileHeader class.
 */
public class SpatialFileHeaderTest {

    /**
     * The platform separator is used for every built line, so testGetStateText can compare
     * getStateText output to the input text character for character.
     */
    private static final String LINE_SEP = System.getProperty("line.separator");

    //========================================
    //
    //   Constructor Tests
    //
    //========================================

    @Test
    public void testSpatialFileHeader() {
        // A header that has never been loaded should hold only its built-in defaults.
        SpatialFileHeader hdrInfo = new SpatialFileHeader();

        assertThat(hdrInfo, notNullValue());
        assertThat(hdrInfo.getColCount(), is(0));
        assertThat(hdrInfo.getRowCount(), is(0));
        assertThat(hdrInfo.getOriginX(), is(0.0));
        assertThat(hdrInfo.getOriginY(), is(0.0));
        assertThat(hdrInfo.getCellSize(), is(0.0f));
        assertThat(hdrInfo.isOriginFromCellCenter(), is(false));
        // Unlike the counts and origin, which start at zero, the no-data value starts at -9999.0
        // and the outlets start at -1.
        assertThat(hdrInfo.getNoDataValue(), is(-9999.0f));
        assertThat(hdrInfo.getOriginCorner(), is(SpatialOriginCorner.SOUTHWEST));
        assertThat(hdrInfo.getOutletX(), is(-1));
        assertThat(hdrInfo.getOutletY(), is(-1));
    }

    //========================================
    //
    //   Load data into the object
    //
    //========================================

    @Test
    public void testLoadInputStream() {
        // Tests load of contents from an InputStream.

        // Create expected data for header and verify the SpatialFileHeader object returns the
        // expected values.
        HashMap<String, String> expected = new HashMap<String, String>();
        // The keys are deliberately mixed-case, so the test expects load to match key names
        // without regard to case. HashMap iteration order is unspecified, so the lines also reach
        // load in an arbitrary order.
        expected.put("NoData_VALUE", "-9876");
        expected.put("ncols", "56");
        expected.put("nRoWs", "52");
        expected.put("outletx", "14");
        // The center keys are used here instead of xllcorner/yllcorner, which is why
        // isOriginFromCellCenter is expected to be true below.
        expected.put("xllcenter", "1234.56");
        expected.put("YLLCENTER", "7890.32");
        // The lower-case value "northwest" is expected to resolve to
        // SpatialOriginCorner.NORTHWEST.
        expected.put("ORIGINCORNER", "northwest");
        expected.put("OUTLeTY", "18");
        expected.put("cellSize", "125.0");

        // Build a String with some header data and some non-header spatial data. The
        // non-header data will trigger the load method to stop loading the header and return.
        StringBuilder sb = new StringBuilder();
        // One header line is counted per map entry, giving nine, because each entry becomes
        // exactly one line.
        int expectedLineCount = 0;
        for ( String key : expected.keySet() ) {
            sb.append(key + " " + expected.get(key) + LINE_SEP);
            expectedLineCount++;
        }

        // Build a String with numeric data to indicate the end of the header information.
        for ( int i = 0; i < 10; i++ ) {
            // The loop writes -0.1, 1.1, -2.1, 3.1 and so on, negating every even index. The data
            // line therefore starts with a number, which is what load is expected to treat as the
            // end of the header. This line has no trailing separator.
            float fVal = (float) i + 0.1f;
            if ( i % 2 == 0 ) fVal = -fVal;
            sb.append(fVal + " ");
        }

        // Create an InputStream based on the data String.
        InputStream inStrm = new ByteArrayInputStream(sb.toString().getBytes());
        // Encoding and decoding both use the platform default charset, which is enough here
        // because the text is plain ASCII.
        BufferedReader rdr = new BufferedReader(new InputStreamReader(inStrm));

        SpatialFileHeader hdrInfo = new SpatialFileHeader();
        // The returned count covers only the header lines consumed; the numeric data line must not
        // be included.
        int headerLineCount = hdrInfo.load(rdr);

        // Verify the number of lines that were read compares to the expected value.
        assertThat(headerLineCount, is(expectedLineCount));
        // The same count is also expected to be retained on the object.
        assertThat(hdrInfo.getHeaderLineCount(), is(expectedLineCount));

        // Verify that the values contained in the SpatialFileHeader object match what is expected.
        assertThat(hdrInfo.getColCount(), is(56));
        assertThat(hdrInfo.getRowCount(), is(52));
        // Doubles are compared exactly. Parsing "1234.56" yields the same double as the literal
        // 1234.56, so no tolerance is needed.
        assertThat(hdrInfo.getOriginX(), is(1234.56));
        assertThat(hdrInfo.getOriginY(), is(7890.32));
        assertThat(hdrInfo.getCellSize(), is(125.0f));
        assertThat(hdrInfo.isOriginFromCellCenter(), is(true));
        // The integer text "-9876" is expected to load as the float -9876.0.
        assertThat(hdrInfo.getNoDataValue(), is(-9876.0f));
        assertThat(hdrInfo.getOriginCorner(), is(SpatialOriginCorner.NORTHWEST));
        assertThat(hdrInfo.getOutletX(), is(14));
        assertThat(hdrInfo.getOutletY(), is(18));
    }

    //========================================
    //
    //   get... Methods
    //
    //========================================

    @Test
    public void testGetStateText() {
        // Create input text.

        StringBuilder sbOriginal = new StringBuilder();
        // These lines use lower-case keys and corner-style origin keys, in the exact order and
        // number format that getStateText(false) is expected to emit. For example, the int prints
        // as "0" and the doubles print as "2.0".
        sbOriginal.append("ncols 0" + LINE_SEP);
        sbOriginal.append("nrows 1" + LINE_SEP);
        sbOriginal.append("xllcorner 2.0" + LINE_SEP);
        sbOriginal.append("yllcorner 3.0" + LINE_SEP);
        sbOriginal.append("cellsize 4.0" + LINE_SEP);
        sbOriginal.append("nodata_value 5.0" + LINE_SEP);
        sbOriginal.append("origincorner NORTHWEST" + LINE_SEP);
        sbOriginal.append("outletx 6" + LINE_SEP);
        sbOriginal.append("outlety 7" + LINE_SEP);
        // All nine lines are header lines and no data follows, so load must stop at end of stream
        // and still report nine.
        int expectedLineCount = 9;

        // Create an InputStream based on the input data String.
        InputStream inStrm = new ByteArrayInputStream(sbOriginal.toString().getBytes());
        BufferedReader rdr = new BufferedReader(new InputStreamReader(inStrm));

        SpatialFileHeader hdrOne = new SpatialFileHeader();
        int hdrOneLineCount = hdrOne.load(rdr);
        assertThat(hdrOneLineCount, is(expectedLineCount));
        // The text regenerated from the loaded state must equal the input exactly, including key
        // order, separators and numeric formatting.
        assertThat(hdrOne.getStateText(false), is(sbOriginal.toString()));

        // Create a second object using the data generated by the first object.
        inStrm = new ByteArrayInputStream(hdrOne.getStateText(false).getBytes());
        rdr = new BufferedReader(new InputStreamReader(inStrm));

        SpatialFileHeader hdrTwo = new SpatialFileHeader();
        int hdrTwoLineCount = hdrTwo.load(rdr);
        assertThat(hdrTwoLineCount, is(expectedLineCount));
        // A second round trip must be stable: the text from the second object equals the text from
        // the first.
        assertThat(hdrTwo.getStateText(false), is(hdrOne.getStateText(false)));
    }

    //========================================
    //
    //   deriveHeader Methods
    //
    //========================================

    @Test
    public void testGenerateDerivedHeader() {
        // Test that we can derive a header for a subset of the spatial data.

        // Create a default header.
        int ncols = 10;
        int nrows = 10;
        double xllCorner = 100.0;
        double yllCorner = 100.0;
        double cellSize = 30.0;
        double nodata = -9999.0;
        SpatialOriginCorner originCorner = SpatialOriginCorner.SOUTHWEST;
        int xOutlet = -1;
        int yOutlet = -1;

        // The outlet is moved from the -1 default into the grid at (5,5) before the header text is
        // built.
        xOutlet = 5;
        yOutlet = 5;

        SpatialFileHeader hdrOriginal = createNonEmptySpatialFileHeader(ncols, nrows, xllCorner, yllCorner, cellSize, nodata, originCorner, xOutlet, yOutlet);
        // A window covering the whole grid, offset (0,0) with size 10 by 10, should reproduce
        // every field, including the header line count, since true is passed below.
        SpatialFileHeader hdrGenerated = hdrOriginal.generateDerivedHeader(0, 0, ncols, nrows);
        assertThat("Generated header is not null", hdrGenerated, notNullValue());
        assertThat("Generated header should equal Original", areDeeplyEqual(hdrGenerated, hdrOriginal, true), is(true));

        // derive new header starting from center of original header
        xOutlet = 3;
        yOutlet = 3;
        hdrOriginal = createNonEmptySpatialFileHeader(ncols, nrows, xllCorner, yllCorner, cellSize, nodata, originCorner, xOutlet, yOutlet);
        // This requests a 4 by 4 window offset by 3 cells on both axes, so with the outlet at
        // (3,3) it lands on the window's first cell.
        hdrGenerated = hdrOriginal.generateDerivedHeader(3, 3, 4, 4);
        // With a 30-unit cell, the expected origin is 100 + 3 * 30 = 190 on both axes.
        double expectedOriginX = xllCorner + (3 * cellSize);
        double expectedOriginY = yllCorner + (3 * cellSize);
        assertThat("Generated header is not null", hdrGenerated, notNullValue());
        assertThat("Check derived xOrigin", hdrGenerated.getOriginX(), is(expectedOriginX));
        assertThat("Check derived yOrigin", hdrGenerated.getOriginY(), is(expectedOriginY));
        // The derived outlet is the original outlet minus the window offset: (3-3, 3-3) = (0,0).
        assertThat("Expect derived xOutlet at upper-left corner", hdrGenerated.getOutletX(), is(0));
        assertThat("Expect derived yOutlet at upper-left corner", hdrGenerated.getOutletY(), is(0));

        // next test does everything, but outlet is at upper-right corner
        xOutlet = 6;
        yOutlet = 3;
        hdrOriginal = createNonEmptySpatialFileHeader(ncols, nrows, xllCorner, yllCorner, cellSize, nodata, originCorner, xOutlet, yOutlet);
        hdrGenerated = hdrOriginal.generateDerivedHeader(3, 3, 4, 4);
        assertThat("Generated header is not null", hdrGenerated, notNullValue());
        assertThat("Expect derived xOutlet at upper-right corner", hdrGenerated.getOutletX(), is(3));
        assertThat("Expect derived yOutlet at upper-right corner", hdrGenerated.getOutletY(), is(0));

        // next test does everything, but outlet is at lower-right corner
        xOutlet = 6;
        yOutlet = 6;
        hdrOriginal = createNonEmptySpatialFileHeader(ncols, nrows, xllCorner, yllCorner, cellSize, nodata, originCorner, xOutlet, yOutlet);
        hdrGenerated = hdrOriginal.generateDerivedHeader(3, 3, 4, 4);
        assertThat("Generated header is not null", hdrGenerated, notNullValue());
        assertThat("Expect derived xOutlet at lower-right corner", hdrGenerated.getOutletX(), is(3));
        assertThat("Expect derived yOutlet at lower-right corner", hdrGenerated.getOutletY(), is(3));

        // next test does everything, but outlet is at lower-left corner
        xOutlet = 3;
        yOutlet = 6;
        hdrOriginal = createNonEmptySpatialFileHeader(ncols, nrows, xllCorner, yllCorner, cellSize, nodata, originCorner, xOutlet, yOutlet);
        hdrGenerated = hdrOriginal.generateDerivedHeader(3, 3, 4, 4);
        assertThat("Generated header is not null", hdrGenerated, notNullValue());
        assertThat("Expect derived xOutlet at lower-left corner", hdrGenerated.getOutletX(), is(0));
        assertThat("Expect derived yOutlet at lower-left corner", hdrGenerated.getOutletY(), is(3));
    }

    //========================================
    //
    //   Helper Methods
    //
    //========================================

    private SpatialFileHeader createNonEmptySpatialFileHeader(int ncols, int nrows, double xllcorner, double yllcorner,
                                                              double cellsize, double nodata, SpatialOriginCorner originCorner,
                                                              int xOutlet, int yOutlet) {
        // Create input text.

        StringBuilder sbOriginal = new StringBuilder();
        // Values are written with plain string concatenation, so doubles appear as, for example,
        // "100.0", and the enum appears as its name via toString.
        sbOriginal.append("ncols " + ncols + LINE_SEP);
        sbOriginal.append("nrows " + nrows + LINE_SEP);
        sbOriginal.append("xllcorner " + xllcorner + LINE_SEP);
        sbOriginal.append("yllcorner " + yllcorner + LINE_SEP);
        sbOriginal.append("cellsize " + cellsize + LINE_SEP);
        sbOriginal.append("nodata_value " + nodata + LINE_SEP);
        sbOriginal.append("origincorner " + originCorner + LINE_SEP);
        sbOriginal.append("outletx " + xOutlet + LINE_SEP);
        sbOriginal.append("outlety " + yOutlet + LINE_SEP);
        // The text always has nine lines and contains no data line, so load should count all of
        // them.
        int expectedLineCount = 9;

        // Create an InputStream based on the input data String.
        InputStream inStrm = new ByteArrayInputStream(sbOriginal.toString().getBytes());
        BufferedReader rdr = new BufferedReader(new InputStreamReader(inStrm));

        SpatialFileHeader hdrOne = new SpatialFileHeader();

        int hdrOneLineCount = hdrOne.load(rdr);
        // A wrong count throws rather than asserting, so the calling test ends with an error
        // instead of continuing with a partly loaded header.
        if (hdrOneLineCount != expectedLineCount) {
            throw new RuntimeException("Failed to create correct SpatialFileHeader object.");
        }
        return hdrOne;
    }

    /**
     * Every field is checked and each mismatch is printed, rather than returning at the first
     * difference, so one failing run shows all differing fields. The header line count is compared
     * only when the flag is set.
     */
    private boolean areDeeplyEqual (SpatialFileHeader hdrA, SpatialFileHeader hdrB, boolean considerHeaderLineCount) {
        boolean areEqual = true;

        // The positional arguments are, in order, the getter name, hdrA's value and hdrB's value.
        String failMsgFmt = "%1$s mismatch: hdrA=%2$s hdrB=%3$s";

        if (hdrA.getColCount() != hdrB.getColCount()) {
            System.out.println(String.format(failMsgFmt, "getColCount", hdrA.getColCount(), hdrB.getColCount()));
            areEqual = false;
        }

        if (hdrA.getRowCount() != hdrB.getRowCount()) {
            System.out.println(String.format(failMsgFmt, "getRowCount", hdrA.getRowCount(), hdrB.getRowCount()));
            areEqual = false;
        }

        // Origins and cell size use exact != comparison with no tolerance.
        if (hdrA.getOriginX() != hdrB.getOriginX()) {
            System.out.println(String.format(failMsgFmt, "getOriginX", hdrA.getOriginX(), hdrB.getOriginX()));
            areEqual = false;
        }

        if (hdrA.getOriginY() != hdrB.getOriginY()) {
            System.out.println(String.format(failMsgFmt, "getOriginY", hdrA.getOriginY(), hdrB.getOriginY()));
            areEqual = false;
        }

        if (hdrA.getCellSize() != hdrB.getCellSize()) {
            System.out.println(String.format(failMsgFmt, "getCellSize", hdrA.getCellSize(), hdrB.getCellSize()));
            areEqual = false;
        }

        if (hdrA.isOriginFromCellCenter() != hdrB.isOriginFromCellCenter()) {
            System.out.println(String.format(failMsgFmt, "isOriginFromCellCenter", hdrA.isOriginFromCellCenter(), hdrB.isOriginFromCellCenter()));
            areEqual = false;
        }

        if (hdrA.getNoDataValue() != hdrB.getNoDataValue()) {
            System.out.println(String.format(failMsgFmt, "getNoDataValue", hdrA.getNoDataValue(), hdrB.getNoDataValue()));
            areEqual = false;
        }

        // Enum values are compared by identity, which for enum constants is equivalent to equals.
        if (hdrA.getOriginCorner() != hdrB.getOriginCorner()) {
            System.out.println(String.format(failMsgFmt, "getOriginCorner", hdrA.getOriginCorner(), hdrB.getOriginCorner()));
            areEqual = false;
        }

        if (hdrA.getOutletX() != hdrB.getOutletX()) {
            System.out.println(String.format(failMsgFmt, "getOutletX", hdrA.getOutletX(), hdrB.getOutletX()));
            areEqual = false;
        }

        if (hdrA.getOutletY() != hdrB.getOutletY()) {
            System.out.println(String.format(failMsgFmt, "getOutletY", hdrA.getOutletY(), hdrB.getOutletY()));
            areEqual = false;
        }

        // The header line count is optional to compare, because it records how the object was
        // loaded rather than the grid it describes.
        if (considerHeaderLineCount) {
            if (hdrA.getHeaderLineCount() != hdrB.getHeaderLineCount()) {
                System.out.println(String.format(failMsgFmt, "getHeaderLineCount",
                        hdrA.getHeaderLineCount(),
                        hdrB.getHeaderLineCount()));
                areEqual = false;
            }
        }

        // The result is true only if no comparison above cleared the flag.
        return areEqual;
    }
}
