/*
 * Unit tests for MercuryContaminantModel: its fixed name and ids, and parsing of per-map-id rate
 * rows into DmRateConstants. Each rate row, as the expectations show, holds a map id, a key name,
 * then nLayers demethylation rate constants followed by nLayers methylation rate constants.
 * loadDmRates is run on two in-memory readers, one plain and one with a UTF-8 byte order mark in
 * front. A parsed row is also written back with getAsCsvText and parsed again to check the round
 * trip.
 */
package gov.zenleza.velmasimulator;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import gov.zenleza.velmasimulator.MercuryContaminantModel.DmRateConstants;
import gov.zenleza.velmautils.UtfBom;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.junit.Test;

public class MercuryContaminantModelTest {

	@Test
	public void testGetUniqueName() {
		MercuryContaminantModel mcm = new MercuryContaminantModel();
		assertThat(mcm.getUniqueName(), equalTo("Mercury"));
	}

	@Test
	public void testGetUniqueId() {
		MercuryContaminantModel mcm = new MercuryContaminantModel();
		assertThat(mcm.getUniqueId(), equalTo(0));
	}

	@Test
	public void testGetUniqueSequenceId() {
		MercuryContaminantModel mcm = new MercuryContaminantModel();
		assertThat(mcm.getUniqueSequenceId(), equalTo(0));
	}

	@Test
	public void testLoadDmRates() {
		final int nLayers = 4;
		// Two rows of four layers each: for WETLAND the first four numbers after the name are
		// demethylation (0.015, 0.015, 0, 0) and the last four methylation (0.01, 0, 0, 0);
		// ARID_PLAIN uses 0, 1, 2, 3 for both.
		final String csvSource =
				"1, WETLAND, 0.015, 0.015, 0.0, 0.0,  0.01, 0.0, 0.0, 0.0\n"
				+ "2, ARID_PLAIN, 0.0, 1.0, 2.0, 3.0, 0.0, 1.0, 2.0, 3.0\n"
				;
		// Try-with-resources closes the reader; an IOException fails the test instead of
		// propagating.
		try (BufferedReader rdr = new BufferedReader(new StringReader(csvSource))) {
			final Map<Integer,DmRateConstants> dmRates =
				MercuryContaminantModel.loadDmRates(rdr, nLayers);
			float[] dExpect = {0.015f, 0.015f, 0.0f, 0.0f};
			float[] mExpect = {0.01f, 0.0f, 0.0f, 0.0f};
			// Results are looked up by map id, the first column, not by row position.
			checkDmrcState("ASCII Test:", dmRates.get(1), nLayers, 1, "WETLAND", dExpect, mExpect);
			dExpect = new float[] {0.0f, 1.0f, 2.0f, 3.0f};
			mExpect = dExpect;
			checkDmrcState("ASCII Test:", dmRates.get(2), nLayers, 2, "ARID_PLAIN", dExpect, mExpect);
		} catch (IOException ex) {
			ex.printStackTrace();
			fail("ASCII Test: Caught UNEXPECTED exception: " + ex.toString());
		}
		// Prefixing the byte order mark checks that loadDmRates copes with it: the same two
		// entries must come back under map ids 1 and 2, so the mark must not end up in the first
		// row's id.
		final String bomSource = UtfBom.UTF8.signature() + csvSource;
		try (BufferedReader rdr = new BufferedReader(new StringReader(bomSource))) {
			final Map<Integer,DmRateConstants> dmRates =
				MercuryContaminantModel.loadDmRates(rdr, nLayers);
			assertThat("UTF8 TEST: elements", dmRates.size(), equalTo(2));
			float[] dExpect = {0.015f, 0.015f, 0.0f, 0.0f};
			float[] mExpect = {0.01f, 0.0f, 0.0f, 0.0f};
			checkDmrcState("UTF8 TEST:", dmRates.get(1), nLayers, 1, "WETLAND", dExpect, mExpect);
			dExpect = new float[] {0.0f, 1.0f, 2.0f, 3.0f};
			mExpect = dExpect;
			checkDmrcState("UTF8 TEST:", dmRates.get(2), nLayers, 2, "ARID_PLAIN", dExpect, mExpect);
		} catch (IOException ex) {
			ex.printStackTrace();
			fail("UTF8 TEST: Caught UNEXPECTED exception: " + ex.toString());
		}
	}

	/**
	 * Compares one parsed entry against expected arrays indexed by 0-based layer, with floats
	 * compared exactly rather than within a tolerance. A null dmrc, from a map id that wasn't
	 * loaded, fails with a NullPointerException rather than an assertion message.
	 */
	private static void checkDmrcState(String prefix, DmRateConstants dmrc, int nLayers,
			int expectMapId, String expectKeyName, float[] dExpect, float[] mExpect) {

		assertThat(prefix + " mapId", dmrc.getMapId(), equalTo(expectMapId));
		assertThat(prefix +" keyName", dmrc.getKeyName(), equalTo(expectKeyName));
		for(int iLayer = 0; iLayer < nLayers; ++iLayer) {
			assertThat("Demethyl L" + iLayer, dmrc.getDemethylRateConstant(iLayer), equalTo(dExpect[iLayer]));
			assertThat("Methyl L" + iLayer, dmrc.getMethylRateConstant(iLayer), equalTo(mExpect[iLayer]));
		}
	}

	@Test
	public void testDmRateConstantsParse() {
		final int nLayers = 4;
		final String csvSource = "1, WETLAND, 0.015, 0.015, 0.0, 0.0,  0.01, 0.0, 0.0, 0.0";
		final int expectMapId = 1;
		final String expectKeyName = "WETLAND";
		final float val0 = 0.0f;
		final float val1 = 0.015f;
		final float val2 = 0.01f;
		DmRateConstants dmrc = DmRateConstants.parseFromCsvData(csvSource, nLayers);
		assertThat("mapId", dmrc.getMapId(), equalTo(expectMapId));
		assertThat("keyName", dmrc.getKeyName(), equalTo(expectKeyName));
		for(int iLayer = 0; iLayer < nLayers; ++iLayer) {
			// With nLayers 4, demethylation expects 0.015 for layers 0 and 1 (iLayer < 2) and 0
			// after; methylation expects 0.01 only for layer 0 (iLayer < 1).
			float dExpect = (iLayer < (nLayers -2) ? val1 : val0);
			float mExpect = (iLayer < (nLayers -3) ? val2 : val0);
			assertThat("Demethyl L" + iLayer, dmrc.getDemethylRateConstant(iLayer), equalTo(dExpect));
			assertThat("Methyl L" + iLayer, dmrc.getMethylRateConstant(iLayer), equalTo(mExpect));
		}
	}

	@Test
	public void testDmRoundTrip() {
		final int nLayers = 4;
		final String csvSource = "1, ARID_PLAIN, 0.0, 1.0, 2.0, 3.0, 0.0, 1.0, 2.0, 3.0";
		DmRateConstants one_dmrc = DmRateConstants.parseFromCsvData(csvSource, nLayers);
		// Feeding getAsCsvText back through parseFromCsvData checks that the text form keeps the
		// map id, key name and all eight rates exactly.
		DmRateConstants two_dmrc = DmRateConstants.parseFromCsvData(one_dmrc.getAsCsvText(), nLayers);
		assertThat("mapId", two_dmrc.getMapId(), equalTo(one_dmrc.getMapId()));
		assertThat("keyName", two_dmrc.getKeyName(), equalTo(one_dmrc.getKeyName()));
		for(int iLayer = 0; iLayer < nLayers; ++iLayer) {
			assertThat("Demethyl L" + iLayer, two_dmrc.getDemethylRateConstant(iLayer),
					equalTo(one_dmrc.getDemethylRateConstant(iLayer)));
			assertThat("Methyl L" + iLayer, two_dmrc.getMethylRateConstant(iLayer),
					equalTo(one_dmrc.getMethylRateConstant(iLayer)));
		}
	}
}
