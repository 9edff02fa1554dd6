/*
 * Unit tests of WaterDrainRecord covering the empty state after construction, parsing with and
 * without an inlet capacity threshold, blank and -1 outlet fields, and spacing around the colon in
 * the inlet fraction field. The tests read the record's protected fields directly, which works
 * because they share its package.
 */
package gov.zenleza.velmasimulator;

import org.hamcrest.CoreMatchers;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class WaterDrainRecordTest {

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

	@Test
	public void testWaterDrainRecord() {
		WaterDrainRecord wdr = new WaterDrainRecord();
		
		// A new record starts in the state set by reset.
		Assert.assertThat("empty wdr has off-grid iInlet value", wdr.iInlet, CoreMatchers.equalTo(-1));
		Assert.assertThat("empty wdr has zero total removed fraction", wdr.totalWaterRemovedFraction, CoreMatchers.equalTo(0.0));
		Assert.assertThat("empty wdr has zero outlets", wdr.outlets.size(), CoreMatchers.equalTo(0));
	}
	
	@Test
	public void testParseRecordLegacy() {
		// There is no capacity part after 0.5, so the threshold stays at the -1 sentinel. The
		// blank sixth field is an outlet with no index, expected to parse as -1. The 9 fields give
		// 3 pairs, matching the declared count of 3.
		final String VALID_RECORD_TEXT = " 123, 0.5, 3, 456, 0.3, ,0.6, 789, 0.1";

		WaterDrainRecord wdr = new WaterDrainRecord();

		wdr.parseRecord(VALID_RECORD_TEXT);

		Assert.assertThat("Valid inlet", wdr.iInlet,CoreMatchers.equalTo(123));
		Assert.assertThat("Valid total removed", wdr.totalWaterRemovedFraction, CoreMatchers.equalTo(0.5));
		Assert.assertThat("Valid outlets count", wdr.outlets.size(), CoreMatchers.equalTo(3));
		Assert.assertThat("Valid outlet 1", wdr.outlets.get(0).getOutletIndex(), CoreMatchers.equalTo(456));
		Assert.assertThat("Valid fraction 1", wdr.outlets.get(0).getOutletFraction(), CoreMatchers.equalTo(0.3));
		Assert.assertThat("Valid outlet 2", wdr.outlets.get(1).getOutletIndex(), CoreMatchers.equalTo(-1));
		Assert.assertThat("Valid fraction 2", wdr.outlets.get(1).getOutletFraction(), CoreMatchers.equalTo(0.6));
		Assert.assertThat("Valid outlet 3", wdr.outlets.get(2).getOutletIndex(), CoreMatchers.equalTo(789));
		Assert.assertThat("Valid fraction 3", wdr.outlets.get(2).getOutletFraction(), CoreMatchers.equalTo(0.1));

	}
	
	@Test
	public void testParseRecord() {
		// "0.5:125.5" sets both the removed fraction and a capacity of 125.5. The second outlet is
		// written as -1 directly instead of being left blank.
		final String VALID_RECORD_TEXT = " 123, 0.5:125.5, 3, 456, 0.3,-1 ,0.6, 789, 0.1";

		WaterDrainRecord wdr = new WaterDrainRecord();

		wdr.parseRecord(VALID_RECORD_TEXT);

		Assert.assertThat("Valid inlet", wdr.iInlet,CoreMatchers.equalTo(123));
		Assert.assertThat("Valid total removed", wdr.totalWaterRemovedFraction, CoreMatchers.equalTo(0.5));
		Assert.assertThat("has capacity threshold", wdr.hasCapacityThreshold(), CoreMatchers.equalTo(true));
		Assert.assertThat("Valid capacity threshold", wdr.capacityThreshold, CoreMatchers.equalTo(125.5));
		Assert.assertThat("Valid outlets count", wdr.outlets.size(), CoreMatchers.equalTo(3));
		Assert.assertThat("Valid outlet 1", wdr.outlets.get(0).getOutletIndex(), CoreMatchers.equalTo(456));
		Assert.assertThat("Valid fraction 1", wdr.outlets.get(0).getOutletFraction(), CoreMatchers.equalTo(0.3));
		Assert.assertThat("Valid outlet 2", wdr.outlets.get(1).getOutletIndex(), CoreMatchers.equalTo(-1));
		Assert.assertThat("Valid fraction 2", wdr.outlets.get(1).getOutletFraction(), CoreMatchers.equalTo(0.6));
		Assert.assertThat("Valid outlet 3", wdr.outlets.get(2).getOutletIndex(), CoreMatchers.equalTo(789));
		Assert.assertThat("Valid fraction 3", wdr.outlets.get(2).getOutletFraction(), CoreMatchers.equalTo(0.1));

	}

	@Test
	public void testParseInletSubParams() {
		final String RECORD_TEXT_FMT = " 123, %1$s, 3, 456, 0.3, ,0.6, 789, 0.1";
		final String[] validSubs = {
						"0.2:1.0",
						"0.2 :2.0",
						"0.2: 3.0",
						"0.2    :  4.0"
		};
		//Matching values specified in validSubs as expected outcome
		double expectTotalFraction = 0.2;
		// The post-increment in the loop compares against 1.0, 2.0, 3.0 and 4.0 in turn, matching
		// the capacities in validSubs in order.
		double expectCapacity = 1.0;
		
		// One record is reused for every input, relying on parseRecord to reset it before each
		// parse.
		WaterDrainRecord wdr = new WaterDrainRecord();

		for (String validSub : validSubs) {
			// %1$s places each variant in the inlet fraction column.
			wdr.parseRecord(String.format(RECORD_TEXT_FMT, validSub));
			Assert.assertThat("capacity is specified", wdr.hasCapacityThreshold(), CoreMatchers.equalTo(true));
			Assert.assertThat("capacity is correct value", wdr.getCapacityThreshold(), CoreMatchers.equalTo(expectCapacity++));
			Assert.assertThat("total fraction is correct value", wdr.getTotalWaterRemovedFraction(), CoreMatchers.equalTo(expectTotalFraction));
		}
	}
	
}
