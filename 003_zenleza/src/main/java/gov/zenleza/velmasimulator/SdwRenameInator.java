package gov.zenleza.velmasimulator;

import java.io.File;

/**
 * SdwRenameInator
 * Static Utility class to rename SpatialDataWriter output files for VISTAS compatibility.
 */
public class SdwRenameInator {

	// Console message prefix
	private static final String MSG_PREFIX = "SdwRenameInator: ";

	/**
	 * Main method entry point for utility.
	 * 
	 * If no arguments are provided, this method shows the usage instructions.
	 * If the provided location is not an existing directory, this method shows an error message.
	 */
	public static void main(String[] args) {

		// Console message
		String targetLocationText = "";
		// An empty args[0] leaves msg empty, so only a blank line is printed.
		String msg = "";

		// Basic input validation
		if (args.length < 1) {
			msg = getUsageText();
			targetLocationText = "";
		}
		else {
			targetLocationText = args[0];
		}

		// If a target directory is provided
		if (!targetLocationText.isEmpty()) {
			// Validate the target directory exists
			File targetLocationPath = new File(targetLocationText);
			// isDirectory() is already false for a missing path.
			if (targetLocationPath.isDirectory() && targetLocationPath.exists()) {
				// Rename the spatial data files in the directory
				msg = renameFiles(targetLocationPath);
			}
			// Else show an error message that the location cannot be used
			else {
				msg = MSG_PREFIX + "Cannot find/open location \"" + targetLocationPath + "\"";
			}
		}
		// This prints the usage text, the location error, or the rename trace.
		System.out.println(msg);
	}

	/**
	 * Provides usage text for this utility.
	 * 
	 * @return the utility usage text.
	 */
	protected static String getUsageText() {
		StringBuffer sbMsg = new StringBuffer();
		sbMsg.append(MSG_PREFIX + "Renames SpatialDataWriter Output Files for VISTAS compatibility." + "\n");
		sbMsg.append("Usage: SdwRenameInator <targetDirectory>" + "\n");
		sbMsg.append("Where:" + "\n");
		sbMsg.append("<targetDirectory> = the fully-qualified path + name of the directory containing SpatialDataWriter output to rename." + "\n");

		return sbMsg.toString();
	}

	protected static String renameFiles(File targetLocationFullPath) {
		StringBuilder sbTrace = new StringBuilder();
		int renamedCount = 0;

		// Process Multilayer Spatial Data File Names in the indicated output directory
		File[] sdLayerFiles = targetLocationFullPath.listFiles(new SpatialDataFileFilter(SpatialDataFileFilter.LayerType.MULTI));
		// The location must be an existing directory; listFiles returns null otherwise or on an
		// I/O error.
		for (File sdFile : sdLayerFiles) {
			String oldFullName = sdFile.getPath();
			// replace changes every occurrence in the file name only; the directory is kept. For
			// example, "a_L#2" becomes "a_L_2".
			String newFullName = new File(sdFile.getParentFile(), sdFile.getName().replace("_L#", "_L_")).getPath();
			try {
				File nuFile = new File(newFullName);
				// renameTo reports most failures by returning false rather than throwing, and both
				// failure paths record the same message.
				if (sdFile.renameTo(nuFile)) {
					System.out.println(String.format("Renamed: \"%1$s\" --> \"%2$s\"", sdFile.getName(), nuFile.getName()));
					renamedCount++;
				}
				else {
					sbTrace.append(MSG_PREFIX + "Rename FAILED for \"" + oldFullName + "\"");
				}
			} 
			catch (Exception ex) {
				sbTrace.append(MSG_PREFIX + "Rename FAILED for \"" + oldFullName + "\"");
			}
		}	
		
		// Process Single Layer Spatial Data File Names in the indicated output directory
		File[] sdSingleFiles = targetLocationFullPath.listFiles(new SpatialDataFileFilter(SpatialDataFileFilter.LayerType.SINGLE));
		for (File sdFile : sdSingleFiles) {
			String oldFullName = sdFile.getPath();
			// Single-layer names map "_ALL_" to "_A_0_", in the file name only.
			String newFullName = new File(sdFile.getParentFile(), sdFile.getName().replace("_ALL_", "_A_0_")).getPath();
			try {
				File nuFile = new File(newFullName);
				if (sdFile.renameTo(nuFile)) {
					System.out.println(String.format("Renamed: \"%1$s\" --> \"%2$s\"", sdFile.getName(), nuFile.getName()));
					renamedCount++;
				}
				else {
					sbTrace.append(MSG_PREFIX + "Rename FAILED for \"" + oldFullName + "\"");
				}
			} 
			catch (Exception ex) {
				sbTrace.append(MSG_PREFIX + "Rename FAILED for \"" + oldFullName + "\"");
			}
		}
		
		// Add summary count of renames
		sbTrace.append(MSG_PREFIX + "Renamed " + renamedCount + " files.");

		// The trace holds only failures plus the final count; successful renames were already
		// printed.
		return sbTrace.toString();
	}
}
