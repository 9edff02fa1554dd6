/*
 * Loads a small XML configuration that holds only a few input, calibration, cover and weather
 * values, then reads parameters it never mentions back through getProperty by slash-separated
 * paths that follow the element nesting under velmaConfiguration.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimulationConfigurationXmlTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadFillsMissingParametersWithDefaults() throws Exception {
		File xml = tmp.newFile("small.xml");
		// A single-element list, so the whole document is written as one line.
		Files.write(xml.toPath(), Collections.singletonList("<?xml version=\"1.0\" encoding=\"UTF-8\"?><velmaConfiguration>"
			+ "<calibration><VelmaInputs.properties><input_dem>dem.asc</input_dem><ncol>9</ncol></VelmaInputs.properties>"
			+ "<VelmaCalibration.properties><Tsn>-2.5</Tsn></VelmaCalibration.properties></calibration>"
			+ "<cover><Forest><uniqueId>1</uniqueId><biomassLeafCtoN>35.0</biomassLeafCtoN></Forest></cover>"
			+ "<weather><DefaultWeatherModel><modelClass>DefaultWeatherModel</modelClass></DefaultWeatherModel></weather>"
			+ "</velmaConfiguration>"));

		SimulationConfiguration loaded = new SimulationConfiguration();
		loaded.loadConfigurationFromXml(xml.getPath());
		// Missing parameters come from the @InitializationDefault of the class that reads them.
		assertEquals("3.0", loaded.getProperty("/calibration/VelmaCalibration.properties/cht"));
		// The XML has no startups section at all, yet its parameter still gets a value.
		assertEquals("ORIGINAL", loaded.getProperty("/startups/VelmaStartups.properties/setSoilTemperatureModel"));
		// Forest gives only uniqueId and one C-to-N ratio, so biomassRootCtoN must come from its
		// default.
		assertEquals("60.0", loaded.getProperty("/cover/Forest/biomassRootCtoN"));
	}
}
