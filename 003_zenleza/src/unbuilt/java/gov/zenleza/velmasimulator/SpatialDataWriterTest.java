/*
 * JUnit tests covering SpatialDataWriter's static helpers for layer text and file names, how it
 * parses its active Julian-day list, and the manager's data source discovery. Each Julian-day case
 * builds a fresh writer from its own Properties. It then compares the writer's activeJdays, in
 * iteration order, with an expected ascending array.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.junit.Assert.assertThat;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.junit.Assert;
import org.junit.Test;

public class SpatialDataWriterTest {

	public SpatialDataWriterTest() {

	}

	@Test
	public void testGetSpatialDataLayerIndex() {
		// Arrange
		String[] testText = { SpatialDataWriter.LAYER_TEXT_ALL_PREFIX,
				new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append("0").toString(),
				new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append("1").toString(),
				new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append("2").toString(),
				new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append("3").toString(),
				new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append("4").toString(),
				new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append("5").toString(), "ALL_",
				"BOGUS", "L2" };
		// The layered suffix is 1-based: suffix "1" maps to index 0 and "4" to index 3. Suffixes
		// "0" and "5" are out of range and give -1, as do "ALL_", "BOGUS" and "L2". The bare ALL
		// prefix also yields 0.
		int[] expect = { 0, -1, 0, 1, 2, 3, -1, -1, -1, -1 };

		for (int iTest = 0; iTest < testText.length; iTest++) {
			int actual = SpatialDataWriter.getSpatialDataLayerIndex(testText[iTest]);

			String msg = String.format("LayerText=\"%1$s\" expect=%2$d actual=%3$d", testText[iTest], expect[iTest],
					actual);
			assertThat(msg, actual, equalTo(expect[iTest]));
		}
	}

	@Test
	public void testBuildDataFileName() {
		// Arrange
		String expectName = "Spatial_MY_DATA_POOL_ALL_2_1990_123.asc";

		// Act
		String actualName = SpatialDataWriter
				.buildDataFileName("MY_DATA_POOL", -1, 2, 1990, 123);

		// Assert
		assertThat("Expect name OK", actualName, notNullValue());
		// Layer -1 is written as the ALL prefix. The fields follow in order: name, layer text,
		// loop, year and jday, separated by underscores, with a "Spatial_" prefix and an ".asc"
		// suffix.
		assertThat("actualName == expecteName", actualName, equalTo(expectName));
	}

	@Test
	public void testGetDataFileNameElements() {
		// Arrange
		String dataFileName;
		String[] elements;

		// Act
		dataFileName = SpatialDataWriter.buildDataFileName("MY_DATA_POOL", -1, 2, 1990,
				123);
		// The parse must return exactly the five fields buildDataFileName joined, so the two
		// methods are checked as a round trip.
		elements = SpatialDataWriter.getDataFileNameElements(dataFileName);

		// Assert
		assertThat("Expect elements OK", elements, notNullValue());
		assertThat("dataSourceName", elements[0], equalTo("MY_DATA_POOL"));
		assertThat("dataSourceLayer", elements[1], equalTo(SpatialDataWriter.LAYER_TEXT_ALL_PREFIX));
		assertThat("loop", elements[2], equalTo("2"));
		assertThat("year", elements[3], equalTo("1990"));
		assertThat("jday", elements[4], equalTo("123"));

		// Arrange
		dataFileName = SpatialDataWriter.buildDataFileName("MY_DATA_LAYERED_POOL", 2, 12, 1990, 315);

		// Act
		elements = SpatialDataWriter.getDataFileNameElements(dataFileName);

		// Assert
		assertThat("Expect elements OK", elements, notNullValue());
		assertThat("dataSourceName", elements[0], equalTo("MY_DATA_LAYERED_POOL"));
		// Layer index 2 is written with suffix 3, because the file-name layer text is 1-based.
		assertThat("dataSourceLayer", elements[1],
				equalTo(new StringBuilder().append(SpatialDataWriter.LAYER_TEXT_LAYERED_PREFIX).append(3).toString()));
		assertThat("loop", elements[2], equalTo("12"));
		assertThat("year", elements[3], equalTo("1990"));
		assertThat("jday", elements[4], equalTo("315"));

		// Arrange
		dataFileName = "NOT_" + dataFileName;

		// Act
		elements = SpatialDataWriter.getDataFileNameElements(dataFileName);

		// Assert
		assertThat("Expect elements invalid (null)", elements, nullValue());
	}

	// ***JULIAN DAYS***

	@Test
	public void testInitializeActiveJdays() {
		// Arrange

		testActiveJdaysHelper("Valid minumum value", "1", new int[] { 1 });
		testActiveJdaysHelper("Valid single-values", "1, 30, 60, 90, 309", new int[] { 1, 30, 60, 90, 309 });
		testActiveJdaysHelper("Valid maximum value", "366", new int[] { 366 });
		// Out-of-range single days are clamped into 1..366, not dropped: 0 becomes 1 and 367
		// becomes 366.
		testActiveJdaysHelper("Invalid-low", "0", new int[] { 1 });
		testActiveJdaysHelper("Invalid-high", "367", new int[] { 366 });

		int[] expectedJdays = new int[365];
		for (int i = 1; i <= 365; i++) {
			expectedJdays[i - 1] = i;
		}
		testActiveJdaysHelper("Valid range", "1-365", expectedJdays);

		expectedJdays = new int[366];
		for (int i = 1; i <= 366; i++) {
			expectedJdays[i - 1] = i;
		}
		// Range ends are clamped too. "0-390" therefore covers every day 1 through 366.
		testActiveJdaysHelper("Invalid range-both-outside", "0-390", expectedJdays);

		// A reversed range such as "17-12" is read as 12..17. Overlaps with "10-15" merge, with no
		// duplicates, into one sorted run 10..17.
		testActiveJdaysHelper("Overlapping range", "10-15, 17-12", new int[] { 10, 11, 12, 13, 14, 15, 16, 17 });
		// Entries with a negative or doubled dash, like "-2-30" or "25--30", are skipped. Valid
		// neighbours such as 1 and 191 still count.
		testActiveJdaysHelper("Bogus ranges ignored", "1, -2-30, 25--30, 191", new int[] { 1, 191 });

		testActiveJdaysHelper("Invalid range-both-high", "367-550", new int[] { 366 });
		testActiveJdaysHelper("Invalid range-high", "364-550", new int[] { 364, 365, 366 });
		testActiveJdaysHelper("Invalid range-low", "0-10", new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		// An empty list, or one made only of bogus entries, leaves activeJdays empty rather than
		// failing construction.
		testActiveJdaysHelper("Empty List yields no entries", "", new int[] {});
		testActiveJdaysHelper("Only bogus ranges yields no entries", "--1, 10--11", new int[] {});
	}

	private static void testActiveJdaysHelper(String prefix, String jDayTextList, int[] expectedJdays) {
		// Arrange
		GlobalState gS = new GlobalState();
		Properties props = new Properties();
		props.setProperty("initializeSpatialDataSources", "agBiomass");
		props.setProperty("initializeActiveLoops", "1");
		props.setProperty("initializeActiveYears", "1985");
		props.setProperty("initializeActiveJdays", jDayTextList);
		props.setProperty("modelClass", SpatialDataWriter.class.getSimpleName());
		// The writer receives gS itself as its only method source, which is enough for the
		// "agBiomass" data source named above.
		SpatialDataWriter sdWriter = new SpatialDataWriter(gS, new Object[] { gS }, props);
		
		// Assert
		Assert.assertTrue(prefix, ConfirmActiveJdays(expectedJdays, sdWriter));
	}

	/**
	 * Checks the size first so the loop never calls next past the end of a shorter set. Each pair
	 * is printed to help diagnose a mismatch.
	 */
	private static boolean ConfirmActiveJdays(int[] expectedJdays, SpatialDataWriter sdWriter) {
		// Compare arrays
		if (expectedJdays.length != sdWriter.activeJdays.size())
			return false;
		Iterator<Integer> iter = sdWriter.activeJdays.iterator();
		for (int i = 0; i < expectedJdays.length; i++) {
			int actualJday = iter.next();

			System.out.println(
					"i=" + i + " actual=" + actualJday + " expect=" + expectedJdays[i]);
			
			if (actualJday != expectedJdays[i])
				return false;
		}
		return true;
	}

	@Test
	public void testFindSpatialDataSources() {

		Map<String, Integer> spatialSources = SpatialDataWriterManager.getSpatialDataSourceInfo();

		for (String keyText : spatialSources.keySet()) {
			System.out.println(
					new StringBuilder().append("keyText --> ").append(keyText).append(" | layerCount --> ")
							.append(spatialSources.get(keyText)).toString());
		}

		// Every GlobalState.SpatialPool constant is put into the map under its own key, so the map
		// can only be smaller than that enum if two constants share a key.
		Assert.assertTrue("Enough spatial sources for SpatialPool enum values?",
				spatialSources.size() >= GlobalState.SpatialPool.values().length);
	}

}
