/*
 * Checks that SdwRenameInator, run through main on a folder, rewrites the layer tag in spatial
 * grid file names ("L#2" to "L_2", "ALL" to "A_0") and leaves DailyResults_ALL_.csv unchanged.
 */
package gov.zenleza.velmasimulator;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SdwRenameInatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void renamesLayeredAndAllLayerSpatialFiles() throws Exception {
		for (String name : new String[] { "Spatial_NO3_L#2_1_2005_10.asc", "Spatial_DEM_ALL_1_2005_10.asc", "DailyResults_ALL_.csv" }) {
			tmp.newFile(name);
		}
		SdwRenameInator.main(new String[] { tmp.getRoot().getPath() });
		String[] names = tmp.getRoot().list();
		// Sorted because File.list gives names in no set order.
		Arrays.sort(names);
		assertEquals(Arrays.asList("DailyResults_ALL_.csv", "Spatial_DEM_A_0_1_2005_10.asc", "Spatial_NO3_L_2_1_2005_10.asc"),
			Arrays.asList(names));
	}
}
