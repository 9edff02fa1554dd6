/*
 * Generates template Java properties files by reflection. Each configuration lists owner classes
 * and annotation types; every field and method of an owner that carries one of those annotations
 * becomes a "name = value" line, preceded by "! " comment lines taken from its UnusedProperty and
 * Description annotations. main either writes every configuration, each to its own file in a
 * directory or all to standard output, or writes one configuration, optionally taking values from
 * an existing properties file. The writePropertiesFile overloads chain from a configuration down
 * to owners, annotations and source values, writing a header first and then the members owner by
 * owner.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Startup;
import gov.zenleza.velmautils.UnusedProperty;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public class PropertiesFileGenerator {
	
	public static final String DEFAULT_OUTPUT_DIR_NAME = ".";
	public static final String PROPERTIES_EXT = ".properties";
	/**
	 * A line starting with '!' is a comment in the java.util.Properties file format, so the header
	 * and description lines are skipped when a generated file is loaded.
	 */
	public static final String COMMENT_PREFIX = "! ";
	
	/**
	 * Each constant pairs an output base name with the owner classes to scan, in output order, and
	 * the annotation types to match. For BURN_DISTURBANCE_MODEL, DisturbanceModelManager's members
	 * are written first, then MappedOccurrenceDisturbanceModel's, then BurnDisturbanceModel's.
	 */
	public enum SiVelmaPropertiesFileConfiguration {
		GLOBAL_STARTUPS("TEMPLATE_VelmaStartups", 
				new Class<?>[]{VelmaSimulatorEngine.class}, 
				new Class[]{Startup.class}),
				
		GLOBAL_GUI_INPUT("TEMPLATE_VelmaInputs",
				new Class<?>[]{GlobalState.class},
				new Class[]{GuiInput.class}),

		GLOBAL_CALIBRATION("TEMPLATE_VelmaCalibration", 
				new Class<?>[]{GlobalState.class},
				new Class[]{Calibration.class}),
		
		COVER_SPECIES("TEMPLATE_CoverSpecies", 
				new Class<?>[]{CoverSpecies.class}, 
				new Class[]{Calibration.class}),
				
		CELL_DATA_WRITER("TEMPLATE_CellDataWriter", 
				new Class<?>[]{CellDataWriter.class}, 
				new Class[]{Calibration.class}),
				
		SPATIAL_DATA_WRITER("TEMPLATE_SpatialDataWriter", 
		 		new Class<?>[]{SpatialWriterBase.class, SpatialDataWriter.class}, 
		 		new Class[]{Calibration.class}),
			
		BURN_DISTURBANCE_MODEL("TEMPLATE_BurnDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, MappedOccurrenceDisturbanceModel.class, BurnDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		HISTORICAL_BURN_DISTURBANCE_MODEL("TEMPLATE_HistoricalBurnDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, HistoricalDisturbanceModel.class, HistoricalBurnDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		GRAZE_DISTURBANCE_MODEL("TEMPLATE_GrazeDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, MappedOccurrenceDisturbanceModel.class, GrazeDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		HISTORICAL_GRAZE_DISTURBANCE_MODEL("TEMPLATE_HistoricalGrazeDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, HistoricalDisturbanceModel.class, HistoricalGrazeDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
		
		FERTILIZE_DISTURBANCE_MODEL("TEMPLATE_FertilizeDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, MappedOccurrenceDisturbanceModel.class, FertilizeDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		HISTORICAL_FERTILIZE_DISTURBANCE_MODEL("TEMPLATE_HistoricalFertilizeDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, HistoricalDisturbanceModel.class, HistoricalFertilizeDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		HARVEST_LSR_DISTURBANCE_MODEL("TEMPLATE_HarvestLsrDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, BasicDisturbanceModel.class, HarvestLsrDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		SET_SPATIAL_DATA_BY_MAP_DISTURBANCE_MODEL("TEMPLATE_SetSpatialDataByMapDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, SetSpatialDataByMapDisturbanceModel.class}, 
		 		new Class[]{Calibration.class}),
				
		SET_SPATIAL_DATA_BY_CSV_DISTURBANCE_MODEL("TEMPLATE_SetSpatialDataByCsvDisturbanceModel", 
		 		new Class<?>[]{DisturbanceModelManager.class, SetSpatialDataByCsvDisturbanceModel.class}, 
		 		new Class[]{Calibration.class})
		;
		
		private final String fileName;
		private final Class<?>[] owners;
		private final Class<? extends Annotation>[] annotations;
		
		SiVelmaPropertiesFileConfiguration(String fileName,
									Class<?>[] owners,
									Class<? extends Annotation>[] annotations)
		{
			this.fileName = fileName;
			this.owners = owners;
			this.annotations = annotations;
		}
		
		public String getFileName() {
			return fileName;	
		}
		
		public Class<?>[] getOwners() {
			return owners;
		}
		
		public Class<? extends Annotation>[] getAnnotations() {
			return annotations;
		}
		
		/**
		 * Takes the simple name of the last listed owner, for example "BurnDisturbanceModel" for
		 * BURN_DISTURBANCE_MODEL, or returns an empty string when the owner list is empty. It
		 * becomes the default modelClass value.
		 */
		public String getLeafOwnerName() {
			String ownerName = "";
			if (owners.length > 0) {
				Class<?> ownerClass = owners[owners.length - 1];
				ownerName = ownerClass.getSimpleName();
			}
			return ownerName;
		}
		
	};

	
	
	public static void main(String[] args) throws IOException {
		
		// With no arguments, the usage text is shown and nothing is written.
		if (args.length < 1) { displayUsage(); return; }

		// Options are matched by prefix with startsWith, so any first argument beginning with
		// "--all" selects this mode.
		if (args[0].startsWith("--all")) {
			String targetDir = null;
			// --targetDir is honoured only as the second argument with a value after it. The
			// directory is joined to the file name with a separator where needed, so "out" or
			// "out/" gives "out/TEMPLATE_VelmaStartups.properties".
			if ((args.length > 2) && args[1].startsWith("--targetDir")) {
				targetDir = args[2];
			}
			
			for (SiVelmaPropertiesFileConfiguration siConfig : SiVelmaPropertiesFileConfiguration.values()) {
				// An empty name sends output to System.out, because writePropertiesFile maps an
				// empty name to standard output. The banner and blank lines are printed only in
				// that case, to separate the templates in one stream.
				String fullName = (targetDir == null)
						? ""
						: Paths.get(targetDir, siConfig.fileName + PROPERTIES_EXT).toString();
				String prefix = "!---- ";
				String ownerName = siConfig.toString();
				if (fullName.isEmpty()) {
					System.out.print(prefix + ownerName);
					// Pads the banner to 80 columns. For GLOBAL_STARTUPS: 6 prefix characters + 15
					// name characters + 1 space = 22, leaving 58 dashes.
					int spaceRemaining = 80 - (prefix.length() + ownerName.length() + 1);
					if (spaceRemaining > 0) System.out.print(" " + Utils.fillString(spaceRemaining, '-'));
					System.out.println();
				}
				writePropertiesFile(fullName, siConfig);
				if (fullName.isEmpty()) System.out.println();

			}
			
			return;
		}
		
		if (args[0].startsWith("--type")) {
			// read through the siConfig, source and target name arguments.
			SiVelmaPropertiesFileConfiguration siConfig = null;
			if (args.length > 1) {
				// Enum.valueOf throws IllegalArgumentException for a name that is not an exact
				// constant name, so an unknown configuration ends the run with an exception rather
				// than with the usage text.
				siConfig = SiVelmaPropertiesFileConfiguration.valueOf(args[1]);
			}
			else { displayUsage(); return; }
			String sourceFullName = "";
			// The options are positional. --update is read only as the third argument and
			// --targetName only as the fifth, so --targetName given without a preceding --update
			// pair is ignored.
			if ((args.length > 3) && args[2].startsWith("--update")) {
				sourceFullName = args[3];
			}
			String targetFullName = "";
			if ((args.length > 5) && args[4].startsWith("--targetName")) {
				targetFullName = args[5];
			}
			
			// An empty target writes to standard output. An empty source produces a bare template
			// holding only the default modelClass value.
			updatePropertiesFile(siConfig, sourceFullName, targetFullName);
			return;
		}
		
		displayBadArg(args[0]); return;
	}
		
    public static void displayBadArg(String argText) {
  		System.out.println("Invalid value: \"" + argText + "\"");
  		displayUsage();
  	}

	public static void displayUsage() {
		System.out.println("Usage:");
		System.out.println("ProperitesFileGenerator --all [--targetDir <targetFullPath>]");
		System.out.println("or");
		System.out.println("--type <configurationName> [--update <sourceFullName>] [--targetName <targetFullName>]");
		System.out.println("<configurationName> must be one of the following:");
		for (SiVelmaPropertiesFileConfiguration siConfig : SiVelmaPropertiesFileConfiguration.values()) {
			System.out.println(siConfig.toString());
		}
	}

	public static void updatePropertiesFile(SiVelmaPropertiesFileConfiguration configTemplate,
			String sourceFullName,
			String targetFullName) throws IOException
	{
		// Values already in the source file are copied into the matching property lines. Keys that
		// match no annotated member are dropped.
		Properties sourceProps = sourceFullName.isEmpty() ? null : IoUtils.getProperties(new File(sourceFullName));
					
		writePropertiesFile(targetFullName, configTemplate, sourceProps);
	}
	
	
	public static void writePropertiesFile(String fullName, 
			SiVelmaPropertiesFileConfiguration siConfig) throws FileNotFoundException
	{
		writePropertiesFile(fullName, siConfig, null);
	}
	
	
	public static void writePropertiesFile(String fullName, 
			SiVelmaPropertiesFileConfiguration siConfig, Properties sourceProps) throws FileNotFoundException  {
		
		// Without source values, a new set holds only modelClass. That value appears only if an
		// annotated member is named modelClass; every other property is written with an empty
		// value.
		if (sourceProps == null) {
			sourceProps = new Properties();
			sourceProps.setProperty("modelClass", siConfig.getLeafOwnerName());
		}
		
		writePropertiesFile(fullName, siConfig.getOwners(), siConfig.getAnnotations(), sourceProps);
	}
	
	public static void writePropertiesFile(String fullName, 
			Class<?>[] owners, Class<? extends Annotation>[] annotations, Properties sourceProps) throws FileNotFoundException {
		
		// A null or empty name selects standard output instead of a file.
		File outFile = (fullName == null || fullName.isEmpty()) ? null : new File(fullName);
        PrintStream printStream = (outFile == null) ? System.out : new PrintStream(outFile);
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("VELMA Simulator Properties File");
			if (outFile != null) sb.append(": " + fullName);
			for (String headLine : getHeaderText(sb.toString())) {
				printStream.println(headLine);
			}

			// The owner loop is outermost, so all annotation types are written for one owner
			// before the next owner begins.
			for (Class<?> ownerClass : owners) {
				for (Class<? extends Annotation> annotationClass : annotations) {
					writeProperties(printStream, ownerClass, annotationClass, sourceProps );
				}
			}
		}
		finally {
			// Only a stream this method opened is closed; System.out is left open for later
			// writes.
			if (outFile != null) printStream.close();
		}
	}
	
	/**
	 * Fields of one owner and annotation are written before its methods. getDeclaredFields and
	 * getDeclaredMethods return only members declared on that class, not inherited ones, so each
	 * class in an owner list contributes only its own members.
	 */
	public static void writeProperties(PrintStream printStream,
			Class<?> ownerClass, Class<? extends Annotation> annotationClass, Properties sourceProps)
	{		
		List<Field> fieldList = getPropertyFields(ownerClass, annotationClass);
		for (Field aField : fieldList) {
			writeComment(printStream, aField);
			writeProperty(printStream, aField.getName(), sourceProps);
		}
			
		List<Method> methodList = getPropertyMethods(ownerClass, annotationClass);
		for (Method aMethod : methodList) {
			writeComment(printStream, aMethod);
			writeProperty(printStream, aMethod.getName(), sourceProps);
		}		
	}
	
	/**
	 * A missing key or null source gives an empty value, producing a line such as "modelClass = ".
	 */
	public static void writeProperty(PrintStream printStream, String propName, Properties sourceProps) {
		String propText = "";
		if (sourceProps != null) {
			if (sourceProps.containsKey(propName)) {
				propText = sourceProps.getProperty(propName);
			}
		}
		printStream.println(propName + " = " + propText);
	}
	
	public static void writeComment(PrintStream printStream, AnnotatedElement annotatedObj) {
		List<String> commentLines = getCommentText(annotatedObj);
		// A blank line goes before each commented member only. Members with no comment text follow
		// the previous line directly.
		if (commentLines.size() > 0) printStream.println();
		for (String commentText : commentLines) {
			printStream.println(commentText);
		}
	}
	
	/**
	 * UnusedProperty lines come before Description lines, and each string in their value arrays
	 * becomes its own "! " line.
	 */
	public static List<String> getCommentText(AnnotatedElement annotatedObj) {
		List<String> commentLines = new ArrayList<String>();
		UnusedProperty unused = annotatedObj.getAnnotation(UnusedProperty.class);
		Description desc = annotatedObj.getAnnotation(Description.class);
		if (unused != null) {
			for (String unusedText : unused.value()) {
				commentLines.add(COMMENT_PREFIX + unusedText);
			}
		}
		if (desc == null) return commentLines;
		for (String descText : desc.value()) {
			commentLines.add(COMMENT_PREFIX + descText);
		}
		return commentLines;		
	}
	
	public static List<String> getHeaderText(String titleText) {
		List<String> headerLines = new ArrayList<String>();
		headerLines.add(COMMENT_PREFIX + titleText);
		// Local time with seconds, for example "File generated on 2000-01-01 12:00:00" in that
		// layout.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		headerLines.add(COMMENT_PREFIX + "File generated on " + sdf.format(Calendar.getInstance().getTime()));
		return headerLines;		
	}
	
	public static List<Field> getPropertyFields(Class<?> ownerClass, Class<? extends Annotation> annotationClass) {
		

		// Members whose annotation returns a non-negative sequence() are ordered by that number.
		// The rest follow in the order reflection returns them. With sequences 3, 1 and no
		// sequence, the output is 1, 3, then the unnumbered member. A later member with an already
		// used number replaces the earlier one in the map.
		Method sequenceMethod = getSequenceMethod(annotationClass);
		
		List<Field> unsortedFields = new ArrayList<Field>();
		TreeMap<Integer, Field> sortedFields = new TreeMap<Integer, Field>();
		for (Field aField : ownerClass.getDeclaredFields()) {
			if (aField.isAnnotationPresent(annotationClass)) {
				Annotation annotationObj = aField.getAnnotation(annotationClass);
				Integer sequenceNumber = -1;
				if (sequenceMethod != null) {
					try {
						// A failing invoke or cast, and any negative value, leaves the member
						// among the unsequenced ones.
						sequenceNumber = (Integer)sequenceMethod.invoke(annotationObj);
					}
					catch (Exception ex) {
						sequenceNumber = -1;
					}
				}
				if (sequenceNumber >= 0) {
					sortedFields.put(sequenceNumber, aField);
				}
				else {
					unsortedFields.add(aField);
				}
			}
		}
		
		List<Field> propFields = new ArrayList<Field>();
		propFields.addAll(sortedFields.values());
		propFields.addAll(unsortedFields);
		
		return propFields;
	}
	
	public static List<Method> getPropertyMethods(Class<?> ownerClass, Class<? extends Annotation> annotationClass) {
	
		// Same ordering rules as getPropertyFields, applied to declared methods.
		Method sequenceMethod = getSequenceMethod(annotationClass);
		

		List<Method> unsortedMethods = new ArrayList<Method>();
		TreeMap<Integer, Method> sortedMethods = new TreeMap<Integer, Method>();
		for (Method aMethod : ownerClass.getDeclaredMethods()) {
			if (aMethod.isAnnotationPresent(annotationClass)) {
				Annotation annotationObj = aMethod.getAnnotation(annotationClass);
				Integer sequenceNumber = -1;
				if (sequenceMethod != null) {
					try {
						sequenceNumber = (Integer)sequenceMethod.invoke(annotationObj);
					}
					catch (Exception ex) {
						sequenceNumber = -1;
					}
				}
				if (sequenceNumber >= 0) {
					sortedMethods.put(sequenceNumber, aMethod);
				}
				else {
					unsortedMethods.add(aMethod);
				}
			}
		}
		
		List<Method> propMethods = new ArrayList<Method>();
		propMethods.addAll(sortedMethods.values());
		propMethods.addAll(unsortedMethods);
		
		return propMethods;
	}

	/**
	 * Looks up an annotation element named sequence. Returns null when the annotation type has
	 * none, so all its members keep reflection order.
	 */
	private static Method getSequenceMethod(Class<? extends Annotation> annotationClass) {

		Method sequenceMethod = null;
		
		try {
			sequenceMethod = annotationClass.getMethod("sequence");
		}
		catch (Exception ex) {
			sequenceMethod = null;
		}
		
		return sequenceMethod;
	}

}
