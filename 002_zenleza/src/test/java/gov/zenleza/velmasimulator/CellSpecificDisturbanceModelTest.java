/*
 * Checks that loadCellData parses cell records from an in-memory reader, and that isApplicable
 * finds a loaded group but returns null for an unknown cell, an inactive loop, an unlisted year
 * and a day outside the range. One test feeds whitespace-separated text under a .txt name. The
 * other feeds comma-separated text whose first line starts with a UTF-8 byte-order mark and whose
 * fields carry padding. Both build the model through TestableCellSpecificDisturbanceModel with the
 * stub properties from setUp, and collect any exception for one assertNull at the end.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.UtfBom;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class CellSpecificDisturbanceModelTest
{
    Properties stubProps = new Properties();

    @Before
    public void setUp() throws Exception
    {
        // Only loop number 1 is active, so isApplicable with loop index 0 can match and loop index
        // 3 (loop number 4) cannot.
        stubProps.setProperty("initializeActiveLoops", "1");
        stubProps.setProperty("cellDataFileName", "./foo");
        stubProps.setProperty("initializeAgeModification", "+0");
        stubProps.setProperty("enableFullDataBuffer", "true");
        stubProps.setProperty("enableAutomaticSpatialReporting", "false");
        stubProps.setProperty("trimOutputToWatershedBoundary", "false");        
    }

    @After
    public void tearDown() throws Exception
    {
        stubProps = null;
    }

    
    @Test
    public void testLoadCellDataBufferedReaderStringIntegerRange()
    {
        List<String> sourceTxt = new ArrayList<String>();
        // Cell 1735 has two records: 1988 over days 1-366 with bfs holding five values, and 1998
        // on day 102 with bfs holding three. Cell 1832 has a 2001 record with gCount 0, then 1975
        // over 90-180 with bfs [1.1].
        sourceTxt.add( "1735 1988 1-366 1 bfs 5 1.0 2.0 3.0 4.0 5.0 1998 102 1 bfs 3 6 7 8");
        sourceTxt.add( "1832 2001 1-366 0 1975 90-180 1 bfs 1 1.1");
        
        StringBuilder sb = new StringBuilder();
        
        for(String txtRow: sourceTxt)
            sb.append(txtRow + "\n");
        
        Exception caughtException = null;
        try(BufferedReader rdr = new BufferedReader( new InputStreamReader(
                                            new ByteArrayInputStream(sb.toString().getBytes()))))
        {
            TestableCellSpecificDisturbanceModel tcs = new TestableCellSpecificDisturbanceModel(null, stubProps);
            
            // Every data year (1975, 1988, 1998, 2001) lies inside 1960-2010, so nothing is
            // filtered out; the .txt name selects the whitespace delimiter.
            tcs.loadCellData(rdr, IoUtils.getFieldDelimiterPattern("stub.txt"),
                                    new IntegerRange(1960, 2010));

            List<String> actualCsv = tcs.getHistoricalDataAsCsvRows();
            // The CSV dump is printed for inspection only and is not asserted.
            actualCsv.stream().forEach(System.out::println);
            
            Map<String, List<Double>> expectParams = new HashMap<String, List<Double>>();
            expectParams.put("bfs", Arrays.asList(new Double[] {(1.1)}));

            // Loop index 0, year 1975 and day 95 fall in cell 1832's 90-180 range, so the bfs
            // group [1.1] is expected.
            Map<String, List<Double>> actualParams = tcs.isApplicable(1832, 0, 1975, 95);
                            
            Assert.assertThat("found loaded parameters", actualParams.get("bfs"), CoreMatchers.equalTo(expectParams.get("bfs")));
            
            //--------------------------------------------
            expectParams = null;
                            
            // Each miss changes one input: cell 1831 was never loaded, loop index 3 is an inactive
            // loop number 4, year 2002 has no record, and day 181 lies outside 90-180. Each must
            // return null.
            actualParams = tcs.isApplicable(1831, 0, 1975, 95);
            Assert.assertThat("invalid cell NOT found", actualParams, CoreMatchers.equalTo(expectParams));
            
            actualParams = tcs.isApplicable(1832, 3, 1975, 95);
            Assert.assertThat("invalid loop NOT found", actualParams, CoreMatchers.equalTo(expectParams));
            
            actualParams = tcs.isApplicable(1832, 0, 2002, 95);
            Assert.assertThat("invalid year NOT found", actualParams, CoreMatchers.equalTo(expectParams));
        
            actualParams = tcs.isApplicable(1832, 0, 1975, 181);
            Assert.assertThat("invalid jday NOT found", actualParams, CoreMatchers.equalTo(expectParams));
        }
        catch(Exception ex)
        {
            // Exceptions are stored and printed so the final assertNull fails with them; a failed
            // assertThat throws an Error, which is not caught here and fails the test directly.
            caughtException = ex;
            System.err.println(ex.toString());
        }
        
        Assert.assertNull("Expect no exception", caughtException);
    }
    

    @Test
    public void testLoadCellDataBufferedReaderForUtf8Bom()
    {
        // The first line starts with the UTF-8 signature character, which loadCellData must strip
        // before the cell number can parse.
        final String utfBomBlankChar = String.valueOf(UtfBom.UTF8.signature());
        
        List<String> sourceTxt = new ArrayList<String>();
        sourceTxt.add( utfBomBlankChar + "1735, 1988, 1-366, 1, bfs, 5, 1.0, 2.0, 3.0, 4.0, 5.0, 1998, 102, 1, bfs, 3, 6, 7, 8");
        // Spaces around the comma-separated fields and a trailing space exercise token trimming.
        sourceTxt.add( " 1832 , 2001,1-366,0 , 1975 , 90-180,1,bfs,1,1.1 ");
        
        StringBuilder sb = new StringBuilder();
        
        for(String txtRow: sourceTxt)
            sb.append(txtRow + "\n");
        
        Exception caughtException = null;
        try(BufferedReader rdr = new BufferedReader( new InputStreamReader(
                                            new ByteArrayInputStream(sb.toString().getBytes()))))
        {
            TestableCellSpecificDisturbanceModel tcs = new TestableCellSpecificDisturbanceModel(null, stubProps);
            
            // The .csv name selects the comma delimiter.
            tcs.loadCellData(rdr, IoUtils.getFieldDelimiterPattern("stub.csv"),
                                    new IntegerRange(1960, 2010));

            List<String> actualCsv = tcs.getHistoricalDataAsCsvRows();
            actualCsv.stream().forEach(System.out::println);
            
            Map<String, List<Double>> expectParams = new HashMap<String, List<Double>>();
            expectParams.put("bfs", Arrays.asList(new Double[] {(1.1)}));

            // These expectations match the whitespace test, so both formats must yield the same
            // schedule.
            Map<String, List<Double>> actualParams = tcs.isApplicable(1832, 0, 1975, 95);
                            
            Assert.assertThat("found loaded parameters", actualParams.get("bfs"), CoreMatchers.equalTo(expectParams.get("bfs")));
            
            //--------------------------------------------
            expectParams = null;
                            
            actualParams = tcs.isApplicable(1831, 0, 1975, 95);
            Assert.assertThat("invalid cell NOT found", actualParams, CoreMatchers.equalTo(expectParams));
            
            actualParams = tcs.isApplicable(1832, 3, 1975, 95);
            Assert.assertThat("invalid loop NOT found", actualParams, CoreMatchers.equalTo(expectParams));
            
            actualParams = tcs.isApplicable(1832, 0, 2002, 95);
            Assert.assertThat("invalid year NOT found", actualParams, CoreMatchers.equalTo(expectParams));
        
            actualParams = tcs.isApplicable(1832, 0, 1975, 181);
            Assert.assertThat("invalid jday NOT found", actualParams, CoreMatchers.equalTo(expectParams));
        }
        catch(Exception ex)
        {
            caughtException = ex;
            System.err.println(ex.toString());
        }
        
        Assert.assertNull("Expect no exception", caughtException);
    }
}
