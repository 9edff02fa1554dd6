/*
 * Tests for LossTransfersAccumulator covering zeroed construction, add with resetToZero, header
 * naming with and without prefix and suffix, and data columns laid out in the same order as the
 * headers. A shared fixture builds a GlobalStateProxy from
 * Reference_OR_BlueRiver_WS10.demDataText, adds six transfers between fixed cell pairs, and
 * returns the accumulator paired with a map of expected counts per category. Expected amounts are
 * always derived as expected count times the single constant amount passed to every add call.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import gov.zenleza.velmasimulator.LossTransfersAccumulator.ColumnSelection;
import gov.zenleza.velmasimulator.LossTransfersAccumulator.TransferCategory;
import gov.zenleza.velmautils.Pair;
import gov.zenleza.velmautils.Reference_OR_BlueRiver_WS10;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

public class LossTransfersAccumulatorTest {
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}
	
	/**
	 * Returns the accumulator after six add calls, each using transferConstant, together with the
	 * counts those calls should produce per TransferCategory.
	 */
	private Pair<LossTransfersAccumulator, Map<LossTransfersAccumulator.TransferCategory,Long>> getLossTransfersAccumulatorInstance(double transferConstant) {
		// The cell indices below only make sense for this grid data; add classifies each cell by
		// comparing the log of getFaccAt with gS.cht.
		GlobalStateProxy gS = new GlobalStateProxy(Reference_OR_BlueRiver_WS10.demDataText, 16, 4);
		// The add calls below read getFaccAt and cht from this proxy after this initialization.
		gS.mimicInitializeForRun();
		LossTransfersAccumulator lta = new LossTransfersAccumulator("testLta", "testLta");
		Map<LossTransfersAccumulator.TransferCategory, Long> expectCounts = new HashMap<>();
		// Counts mirror the calls below: 205 to 229 three times as NON_TO_NON, 184 to 207 twice as
		// NON_TO_CHT, 389 to 388 once as CHT_TO_CHT, and no pair lands in CHT_TO_NON.
		expectCounts.put(LossTransfersAccumulator.TransferCategory.NON_TO_NON, 3L);
		expectCounts.put(LossTransfersAccumulator.TransferCategory.NON_TO_CHT, 2L);
		expectCounts.put(LossTransfersAccumulator.TransferCategory.CHT_TO_CHT, 1L);
		expectCounts.put(LossTransfersAccumulator.TransferCategory.CHT_TO_NON, 0L);
		
		// set up data
		lta.add(gS, 205, 229, transferConstant);
		lta.add(gS, 205, 229, transferConstant);
		lta.add(gS, 205, 229, transferConstant);
		// Each add raises its category's count by one and amount by transferConstant, so with 2.5
		// the NON_TO_NON amount ends at 3 × 2.5 = 7.5.
		lta.add(gS, 184, 207, transferConstant);
		lta.add(gS, 184, 207, transferConstant);
		lta.add(gS, 389, 388, transferConstant);
		return new Pair<LossTransfersAccumulator, Map<LossTransfersAccumulator.TransferCategory, Long>>(lta, expectCounts);
	}

	@Test
	public void testLossTransfersAccumulator() {
		// The constructor calls resetToZero, so every category starts at count 0 and amount 0.0
		// before any add.
		LossTransfersAccumulator lta = new LossTransfersAccumulator("MyPrefix", "MySuffix");
		for (LossTransfersAccumulator.TransferCategory category : LossTransfersAccumulator.TransferCategory.values()) {
			assertThat(category + " count initially zero", lta.getCount(category), equalTo(0L));
			// Exact double equality is fine here because the stored starting value is the literal
			// 0.0.
			assertThat(category + " amount initially zero", lta.getAmount(category), equalTo(0.0));
		}
	}

	/**
	 * Placeholder kept so the method list is complete; the real checks sit in testAdd.
	 */
	@Ignore("The resetToZero method is tested within the testAdd unit test.")
	@Test
	public void testResetToZero() {}

	@Test
	public void testAdd() {
		// Must equal the literal passed to the fixture, or every expected amount below is off by a
		// factor.
		double transferAmount = 2.5;
		Pair<LossTransfersAccumulator, Map<TransferCategory,Long>> kvp = null;
		try {
			kvp = getLossTransfersAccumulatorInstance(2.5);
		}
		catch (Exception ex) {
			// Any failure in fixture setup is printed and turned into null, so the following
			// assertion reports it as a test failure instead of an error.
			System.err.println("UNEXPECTED DURING TEST: exception=" + ex.toString());
			kvp = null;
		}
		assertThat("LossTransfersAccumulator init and add calls occurred OK?", kvp, notNullValue());
		LossTransfersAccumulator lta = kvp.getLeft();
		Map<TransferCategory,Long> expectCounts = kvp.getRight();
		
		for (LossTransfersAccumulator.TransferCategory category : LossTransfersAccumulator.TransferCategory.values()) {
			long expectCount = expectCounts.get(category);
			// Exact equality holds since 2.5 is exact in binary and repeated sums like 2.5 + 2.5 +
			// 2.5 = 7.5 stay exact.
			double expectAmount = expectCount * transferAmount;
			long actualCount = lta.getCount(category);
			double actualAmount = lta.getAmount(category);
			assertThat(category + " count", actualCount, equalTo(expectCount));
			assertThat(category + " amount", actualAmount, equalTo(expectAmount));
		}
		
		// reset and check
		lta.resetToZero();
		// After resetToZero every category, including those that received transfers, must read 0
		// and 0.0 again.
		for (LossTransfersAccumulator.TransferCategory category : LossTransfersAccumulator.TransferCategory.values()) {
			long actualCount = lta.getCount(category);
			double actualAmount = lta.getAmount(category);
			assertThat("after reset " + category + " count", actualCount, equalTo(0L));
			assertThat("after reset " + category + " amount", actualAmount, equalTo(0.0));
		}
	}

	@Ignore("The getCount method is tested within the testAdd unit test.")
	@Test
	public void testGetCount() {}

	@Ignore("The getAmount method is tested within the testAdd unit test.")
	@Test
	public void testGetAmount() {}

	@Test
	public void testGetHeaderCols() {
		String prefixText = "MyPrefix";
		String suffixText = "MySuffix";
		{
			// With both set, a header reads like
			// Transfer_Count_MyPrefix_NONchannel_to_NONchannel_MySuffix, since the constructor
			// appends an underscore after the prefix and puts one before the suffix.
			LossTransfersAccumulator lta = new LossTransfersAccumulator(prefixText, suffixText);
			LossTransfersAccumulator.ColumnSelection colSelect = LossTransfersAccumulator.ColumnSelection.ALL;
			List<String> headerCols = lta.getHeaderCols(colSelect);
			// ALL returns the four count headers followed by the four amount headers, hence twice
			// the number of categories.
			assertThat(colSelect + " cols size", headerCols.size(), equalTo(2*TransferCategory.values().length));
			for (String headerText : headerCols) {
				assertTrue(colSelect + " cols: prefix check", headerText.contains(prefixText));
				assertTrue(colSelect + " cols: suffix check", headerText.contains(suffixText));
			}
		}
		{
			// Empty prefix and suffix must leave neither text in any header.
			LossTransfersAccumulator lta = new LossTransfersAccumulator("", "");
			LossTransfersAccumulator.ColumnSelection colSelect = LossTransfersAccumulator.ColumnSelection.ALL;
			List<String> headerCols = lta.getHeaderCols(colSelect);
			assertThat(colSelect + " cols size", headerCols.size(), equalTo(2*TransferCategory.values().length));
			for (String headerText : headerCols) {
				assertFalse(colSelect + " cols: no-prefix check", headerText.contains(prefixText));
				assertFalse(colSelect + " cols: no-suffix check", headerText.contains(suffixText));
			}
		}
		{
			LossTransfersAccumulator lta = new LossTransfersAccumulator(prefixText, "");
			LossTransfersAccumulator.ColumnSelection colSelect = LossTransfersAccumulator.ColumnSelection.COUNTS;
			List<String> headerCols = lta.getHeaderCols(colSelect);
			assertThat(colSelect + " cols size", headerCols.size(), equalTo(1*TransferCategory.values().length));
			for (String headerText : headerCols) {
				assertTrue(colSelect + " cols: prefix check", headerText.contains(prefixText));
				assertFalse(colSelect + " cols: no-suffix check", headerText.contains(suffixText));
				// Lowercasing matches the Transfer_Count_ and Transfer_Amount_ stems; the category
				// texts contain neither word, so these checks only see the stem.
				assertTrue(colSelect + " cols: should contain", headerText.toLowerCase().contains("count"));
				assertFalse(colSelect + " cols: should not contain", headerText.toLowerCase().contains("amount"));
			}
		}
		{
			// Suffix only with AMOUNTS: four headers, each with the suffix and the Amount stem but
			// no prefix.
			LossTransfersAccumulator lta = new LossTransfersAccumulator("", suffixText);
			LossTransfersAccumulator.ColumnSelection colSelect = LossTransfersAccumulator.ColumnSelection.AMOUNTS;
			List<String> headerCols = lta.getHeaderCols(colSelect);
			assertThat(colSelect + " cols size", headerCols.size(), equalTo(1*TransferCategory.values().length));
			for (String headerText : headerCols) {
				assertFalse(colSelect + " cols: no-prefix check", headerText.contains(prefixText));
				assertTrue(colSelect + " cols: suffix check", headerText.contains(suffixText));
				assertFalse(colSelect + " cols: should not contain", headerText.toLowerCase().contains("count"));
				assertTrue(colSelect + " cols: should contain", headerText.toLowerCase().contains("amount"));
			}
		}
	}

	/**
	 * Checks each data string against both the getters and the fixture's expected values, relying
	 * on getDataCols following the same category order as getHeaderCols.
	 */
	@Test
	public void testGetDataCols() {
		double transferAmount = 2.5;
		Pair<LossTransfersAccumulator, Map<TransferCategory,Long>> kv = getLossTransfersAccumulatorInstance(transferAmount);
		LossTransfersAccumulator lta = kv.getLeft();
		Map<TransferCategory,Long> expectCounts = kv.getRight();
		
		// ALL columns
		{
			List<String> data = lta.getDataCols(ColumnSelection.ALL);
			
			int iCount = 0;
			for (LossTransfersAccumulator.TransferCategory category : LossTransfersAccumulator.TransferCategory.values()) {
				// In ALL the counts come first in enum order, so category i has its count at index
				// i and its amount at i + 4.
				int iAmount = iCount + LossTransfersAccumulator.TransferCategory.values().length;
				
				// data check that strings match getCount/getAmount values
				long dataCount = lta.getCount(category);
				double dataAmount = lta.getAmount(category);
				// Parsing back compares numbers rather than text; String.valueOf on long and
				// double round-trips to the same value.
				long actualCount = Long.parseLong(data.get(iCount));
				double actualAmount = Double.parseDouble(data.get(iAmount));
				assertThat(String.format("category=%1$s data-check iCount=%2$s", category, iCount), actualCount, equalTo(dataCount));
				assertThat(String.format("category=%1$s data-check iAmount=%2$s", category, iAmount), actualAmount, equalTo(dataAmount));
				
				// expected value check
				long expectCount = expectCounts.containsKey(category) ? expectCounts.get(category) : 0L;
				double expectAmount = expectCount * transferAmount;
				assertThat(String.format("category=%1$s expected-check iCount=%2$s", category, iCount), actualCount, equalTo(expectCount));
				assertThat(String.format("category=%1$s expected-check iAmount=%2$s", category, iAmount), actualAmount, equalTo(expectAmount));
				
				iCount += 1;
			}
		}
		
		// COUNTS columns
		{
			// COUNTS yields only the four count strings, starting at index 0.
			List<String> data = lta.getDataCols(ColumnSelection.COUNTS);
			
			int iCount = 0;
			for (LossTransfersAccumulator.TransferCategory category : LossTransfersAccumulator.TransferCategory.values()) {
				// data check that strings match getCount values
				long dataCount = lta.getCount(category);
				long actualCount = Long.parseLong(data.get(iCount));
				assertThat(String.format("category=%1$s data-check iCount=%2$s", category, iCount), actualCount, equalTo(dataCount));
				
				// expected value check
				long expectCount = expectCounts.containsKey(category) ? expectCounts.get(category) : 0L;
				assertThat(String.format("category=%1$s expected-check iCount=%2$s", category, iCount), actualCount, equalTo(expectCount));
				
				iCount += 1;
			}
		}
		
		// AMOUNTS columns
		{
			// AMOUNTS yields only the four amount strings, so amounts also start at index 0 here.
			List<String> data = lta.getDataCols(ColumnSelection.AMOUNTS);
			
			int iAmount = 0;
			for (LossTransfersAccumulator.TransferCategory category : LossTransfersAccumulator.TransferCategory.values()) {
				// data check that strings match getAmount values
				double dataAmount = lta.getAmount(category);
				double actualAmount = Double.parseDouble(data.get(iAmount));
				assertThat(String.format("category=%1$s data-check iAmount=%2$s", category, iAmount), actualAmount, equalTo(dataAmount));
				
				// expected value check
				long expectCount = expectCounts.containsKey(category) ? expectCounts.get(category) : 0L;
				double expectAmount = expectCount * transferAmount;
				assertThat(String.format("category=%1$s expected-check iAmount=%2$s", category, iAmount), actualAmount, equalTo(expectAmount));
				
				iAmount += 1;
			}
		}
	}

}
