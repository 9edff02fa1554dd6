/*
 * JUnit tests for SoilParameters. They cover porosity before and after configuration, and the
 * derived soil-parameter entries that addDerivedSoilParameters writes for each texture.
 * Configurations are built through SimulationConfiguration with keys in the calibration group's
 * "VelmaInputs.properties" section. Expected values come from the static texture tables imported
 * above. emitLegacyTable only prints and asserts nothing.
 */
package gov.zenleza.velmasimulator;

import static gov.zenleza.velmasimulator.SoilParameters.soilTextureNames;
import static gov.zenleza.velmasimulator.SoilParameters.tBulkDensity;
import static gov.zenleza.velmasimulator.SoilParameters.tNitrificationWfpsCoeff0;
import static gov.zenleza.velmasimulator.SoilParameters.tNitrificationWfpsCoeff1;
import static gov.zenleza.velmasimulator.SoilParameters.tNitrificationWfpsCoeff2;
import static gov.zenleza.velmasimulator.SoilParameters.tNitrificationWfpsCoeff3;
import static gov.zenleza.velmasimulator.SoilParameters.tfc;
import static gov.zenleza.velmasimulator.SoilParameters.tks;
import static gov.zenleza.velmasimulator.SoilParameters.tsa;
import static gov.zenleza.velmasimulator.SoilParameters.twp;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertThat;

import gov.zenleza.velmasimulator.ISimulatorConfiguration.GroupKey;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SoilParametersTest {

	/**
	 * The lifecycle hooks are empty; each test builds its own configuration.
	 */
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
	 * A freshly built SoilParameters reports zero porosity in each of its four layers.
	 */
	@Test
	public void testSoilParameters() {
		SoilParameters soil = new SoilParameters();
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			assertThat(soil.getPorosityFraction(iLayer), equalTo(0f));
		}
	}

	@Test
	public void testInitializeProperties() {
		
		String calibrationGroupKeyText = GroupKey.CALIBRATION.getKeyText();

		ISimulatorConfiguration simConfig = new SimulationConfiguration();
		simConfig.resetToDefaultConfiguration();
		
		// Texture 3 is used as an index into the static tables, so the expected porosity after
		// initialization is tsa[3].
		int stty = 3;
		float sdmm = 2f;
		float ks = 600f;
		float f_ksv = 0.0013f;
		float f_ksl = 0.00155f;
		
		// Four comma-separated layer weights, given as the initializeSoilDepth property.
		String layerWeightsText = "0.15, 0.375, 0.375, 0.10";
				
		simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"), Integer.toString(stty));
		simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "sdmm"), Float.toString(sdmm));
		simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ks"), Float.toString(ks));
		simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksv"), Float.toString(f_ksv));
		simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "f_ksl"), Float.toString(f_ksl));
		simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "initializeSoilDepth"), layerWeightsText);
		
		SoilParameters soil = new SoilParameters();
		
		System.out.println(SoilParameters.getStateCsvTextHeader());
		System.out.println(soil.getStateAsCsvText(null));

		// Before initialization the porosity must differ from the texture value, so the later
		// check shows that initialize changed it.
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			assertThat(soil.getPorosityFraction(iLayer), not(tsa[stty]));
		}

		// The order matters: properties are extracted from the configuration, applied by
		// initialize, and then initializeForRun runs before porosity is read.
		Properties soilProps = SoilParameters.createProperties(simConfig);
		soil.initialize(soilProps);
		soil.initializeForRun(null);
		
		System.out.println(soil.getStateAsCsvText(null));
		
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			assertThat(soil.getPorosityFraction(iLayer), equalTo(tsa[stty]));
		}
		
	}

	@Test
	public void testAddDerivedSoilParameters() {
		String calibrationGroupKeyText = GroupKey.CALIBRATION.getKeyText();
		String soilGroupKeyText = GroupKey.SOIL_PARAMETERS.getKeyText();
		
		// Covers textures 1 through 11, with a new default configuration for each so that exactly
		// one derived soil subgroup exists.
		for (int iSoil = 1; iSoil < 12; iSoil++) {
			ISimulatorConfiguration simConfig = new SimulationConfiguration();
			simConfig.resetToDefaultConfiguration();
			
			// Set the soil texture and the associated Ks
			simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"), Integer.toString(iSoil));
			// Ks is taken from the table for the same texture.
			simConfig.setProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "ks"), Float.toString(tks[iSoil]));

			SoilParameters.addDerivedSoilParameters(simConfig);
			
			List<String> soilSubKeyTexts = simConfig.getSubKeys(GroupKey.SOIL_PARAMETERS.getKeyText());
			// The derived parameters must form exactly one subgroup, whose key is used for all the
			// reads below.
			assertThat("Derived soild parameters exist uniquely", soilSubKeyTexts.size(), equalTo(1));
			String soilSubKeyText = soilSubKeyTexts.get(0);
			
			String sttyText = simConfig.getProperty(simConfig.getKeyText(calibrationGroupKeyText, "VelmaInputs.properties", "stty"));
			String uniqueName = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "uniqueName"));
			String ksText = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "surfaceKs"));
			String porosityText = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "porosityFraction"));
			String fieldCapacityText = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "fieldCapacity"));
			String wiltPointText = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "wiltPoint"));
			String bulkDensityText = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "bulkDensity"));

			String nitriCo0Text = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff0"));
			String nitriCo1Text = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff1"));
			String nitriCo2Text = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff2"));
			String nitriCo3Text = simConfig.getProperty(simConfig.getKeyText(soilGroupKeyText, soilSubKeyText, "nitrificationWfpsCoeff3"));
			
			assertThat("stty", sttyText, equalTo(String.valueOf(iSoil)));
			// The name list is zero-based while the numeric tables are indexed by texture number,
			// hence iSoil - 1 here.
			assertThat("Unique Name", uniqueName, equalTo(String.valueOf(soilTextureNames.get(iSoil - 1))));
			// Values are compared as text, so the stored property must equal Float.toString of the
			// table entry exactly.
			assertThat("Surface Ks", ksText, equalTo(String.valueOf(tks[iSoil])));
			assertThat("Porosity", porosityText, equalTo(String.valueOf(tsa[iSoil])));
			assertThat("Field Capacity", fieldCapacityText, equalTo(String.valueOf(tfc[iSoil])));
			assertThat("Wilt Point", wiltPointText, equalTo(String.valueOf(twp[iSoil])));
			assertThat("Bulk Density", bulkDensityText, equalTo(String.valueOf(tBulkDensity[iSoil])));

			assertThat("Nitrification wfps Coeff 0", nitriCo0Text, equalTo(String.valueOf(tNitrificationWfpsCoeff0[iSoil])));
			assertThat("Nitrification wfps Coeff 1", nitriCo1Text, equalTo(String.valueOf(tNitrificationWfpsCoeff1[iSoil])));
			assertThat("Nitrification wfps Coeff 2", nitriCo2Text, equalTo(String.valueOf(tNitrificationWfpsCoeff2[iSoil])));
			assertThat("Nitrification wfps Coeff 3", nitriCo3Text, equalTo(String.valueOf(tNitrificationWfpsCoeff3[iSoil])));
		}
		
	}

	@Test
	public void emitLegacyTable() {
		// Prints the table to standard output and has no assertions, so it fails only if printing
		// throws.
		SoilParameters.printLegacyTable();
	}

}
