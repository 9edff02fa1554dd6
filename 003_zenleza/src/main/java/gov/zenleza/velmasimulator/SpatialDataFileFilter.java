package gov.zenleza.velmasimulator;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the files a SpatialDataWriter writes ("Spatial_<name>_<layer>_<loop>_<year>_<jday>.asc")
 * whose layer text is of one type: "L#n" (MULTI) or "ALL" (SINGLE).
 */
public class SpatialDataFileFilter implements FileFilter {

	public enum LayerType { SINGLE, MULTI }

	private final LayerType layerType;

	public SpatialDataFileFilter(LayerType layerType) {
		this.layerType = layerType;
	}

	@Override
	public boolean accept(File file) {
		String name = file.getName();
		if (!file.isFile() || !name.startsWith("Spatial_") || !name.endsWith(".asc")) return false;
		return name.contains(layerType == LayerType.MULTI ? "_L#" : "_ALL_");
	}
}
