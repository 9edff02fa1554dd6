package gov.zenleza.velmautils;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Static text, parsing, array and reflection helpers shared by the simulator, its tools and its GUI.
 */
public class Utils {

	private static final Pattern XML_ELEMENT_PATTERN = Pattern.compile("^[A-Za-z_][A-Za-z0-9._-]*$");
	private static final Pattern STARTS_WITH_NUMBER_PATTERN = Pattern.compile("^\\s*[+-]?(\\d|\\.\\d).*", Pattern.DOTALL);

	private Utils() {
	}

	///<summary>
	/// True for null or zero-length text.
	///</summary>
	public static boolean isNullOrEmpty(String text) {
		return text == null || text.isEmpty();
	}

	///<summary>
	/// True for text that carries no value: null, blank, or a "#" comment.
	///</summary>
	public static boolean isCommentText(String text) {
		return text == null || text.trim().isEmpty() || text.trim().startsWith("#");
	}

	///<summary>
	/// True when the text, leading blanks aside, starts with a number (e.g. a data row, not a header row).
	///</summary>
	public static boolean startsWithNumber(String text) {
		return text != null && STARTS_WITH_NUMBER_PATTERN.matcher(text).matches();
	}

	///<summary>
	/// True when the text can stand as an XML element name.
	///</summary>
	public static boolean isValidXmlElementText(String text) {
		return text != null && XML_ELEMENT_PATTERN.matcher(text).matches() && !text.toLowerCase().startsWith("xml");
	}

	public static String makeString(Collection<?> values) {
		return makeString(values, ",");
	}

	public static String makeString(Collection<?> values, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			if (sb.length() > 0) sb.append(delimiter);
			sb.append(value);
		}
		return sb.toString();
	}

	public static String makeString(int[] values) {
		List<Integer> list = new ArrayList<Integer>();
		for (int value : values) list.add(value);
		return makeString(list);
	}

	///<summary>
	/// The set as comma-separated runs of consecutive numbers, e.g. {1,2,3,5} gives "1-3,5".
	///</summary>
	public static String makeCompactString(Set<Integer> values) {
		List<IntegerRange> ranges = new ArrayList<IntegerRange>();
		Integer runStart = null, runEnd = null;
		for (int value : new TreeSet<Integer>(values)) {
			if (runStart != null && value == runEnd + 1) {
				runEnd = value;
				continue;
			}
			if (runStart != null) ranges.add(new IntegerRange(runStart, runEnd));
			runStart = runEnd = value;
		}
		if (runStart != null) ranges.add(new IntegerRange(runStart, runEnd));
		return IntegerRange.makeCompactString(ranges);
	}

	///<summary>
	/// Capitalizes each delimiter-separated word: "CONTAMINANT_SURFACE_pcb" gives "Contaminant_Surface_Pcb".
	///</summary>
	public static String capitalizeWords(String text, char delimiter) {
		StringBuilder sb = new StringBuilder(text.length());
		boolean isWordStart = true;
		for (char c : text.toCharArray()) {
			sb.append(isWordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
			isWordStart = (c == delimiter);
		}
		return sb.toString();
	}

	///<summary>
	/// Keeps letters, digits, '_' and '-'; any other character is removed.
	///</summary>
	public static String makeAcceptableVelmaFileNameText(String text) {
		return text.replaceAll("[^A-Za-z0-9_-]", "");
	}

	public static String fillString(int count, char fill) {
		char[] chars = new char[Math.max(0, count)];
		Arrays.fill(chars, fill);
		return new String(chars);
	}

	///<summary>
	/// The last dot-separated part of a qualified name, or defaultText when there is none.
	///</summary>
	public static String trimToName(String qualifiedName, String defaultText) {
		if (isNullOrEmpty(qualifiedName)) return defaultText;
		return qualifiedName.substring(qualifiedName.lastIndexOf('.') + 1);
	}

	///<summary>
	/// The lines as one HTML text (for tool tips), lines joined by line breaks.
	///</summary>
	public static String getHtmlString(String[] lines, boolean isWrapped) {
		StringBuilder sb = new StringBuilder(isWrapped ? "<html>" : "");
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) sb.append("<br>");
			sb.append(lines[i]);
		}
		return sb.append(isWrapped ? "</html>" : "").toString();
	}

	///<summary>
	/// Splits one CSV line into its fields; a field in double quotes may hold commas ("" stands for a quote).
	/// Each field is trimmed.
	///</summary>
	public static List<String> getCsvFields(String line) {
		List<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean inQuotes = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				if (inQuotes && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					field.append(c);
					i++;
				} else {
					inQuotes = !inQuotes;
				}
			} else if (c == ',' && !inQuotes) {
				fields.add(field.toString().trim());
				field.setLength(0);
			} else {
				field.append(c);
			}
		}
		fields.add(field.toString().trim());
		return fields;
	}

	public static String getRealtimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	public static String getTimeStampText() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	public static String getMemorySnapshotText() {
		Runtime rt = Runtime.getRuntime();
		final long mb = 1024L * 1024L;
		return String.format("Memory (MB): used=%1$d free=%2$d total=%3$d max=%4$d",
			(rt.totalMemory() - rt.freeMemory()) / mb, rt.freeMemory() / mb, rt.totalMemory() / mb, rt.maxMemory() / mb);
	}

	public static void throwOnNanOrInfinity(double value, String format, Object... args) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			throw new ArithmeticException(String.format(format, args) + " value=" + value);
		}
	}

	//---------------------------------------------------------------------
	// Parsing: each tryParse returns the failure value for text that does not parse.
	//---------------------------------------------------------------------

	public static double tryParse(String text, double failValue) {
		try {
			return Double.parseDouble(text.trim());
		} catch (Exception ex) {
			return failValue;
		}
	}

	public static float tryParse(String text, float failValue) {
		return tryParse(text, failValue, true);
	}

	public static float tryParse(String text, float failValue, boolean isSilent) {
		try {
			return Float.parseFloat(text.trim());
		} catch (Exception ex) {
			reportParseFailure(text, isSilent);
			return failValue;
		}
	}

	public static int tryParse(String text, int failValue) {
		return tryParse(text, failValue, true);
	}

	public static int tryParse(String text, int failValue, boolean isSilent) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception ex) {
			reportParseFailure(text, isSilent);
			return failValue;
		}
	}

	///<summary>
	/// "true" or "false" in any case; other text gives failValue.
	///</summary>
	public static boolean tryParse(String text, boolean failValue) {
		if (text == null) return failValue;
		String trimmed = text.trim();
		if (trimmed.equalsIgnoreCase("true")) return true;
		if (trimmed.equalsIgnoreCase("false")) return false;
		return failValue;
	}

	private static void reportParseFailure(String text, boolean isSilent) {
		if (!isSilent) {
			System.out.println("Cannot parse \"" + text + "\" as a number.");
		}
	}

	///<summary>
	/// Parses comma- or blank-separated numbers; an entry that does not parse gives failValue in its place.
	///</summary>
	public static List<Double> tryParseSequence(String text, double failValue) {
		List<Double> values = new ArrayList<Double>();
		if (isNullOrEmpty(text)) return values;
		for (String token : text.trim().split("[,\\s]+")) {
			if (!token.isEmpty()) values.add(tryParse(token, failValue));
		}
		return values;
	}

	///<summary>
	/// Adds to the set each number of the comma-separated list of numbers and "a-b" ranges, each clamped to
	/// [lowLimit, highLimit]; entries that are not of that form are ignored.
	///</summary>
	public static void parseNumberSet(Set<Integer> numberSet, String text, int lowLimit, int highLimit) {
		List<IntegerRange> ranges = new ArrayList<IntegerRange>();
		parseIntegerRangeCollection(ranges, text, lowLimit, highLimit);
		for (IntegerRange range : ranges) {
			for (int value = range.getMin(); value <= range.getMax(); value++) {
				numberSet.add(value);
			}
		}
	}

	///<summary>
	/// Adds to the list each entry of the comma-separated list of numbers and "a-b" ranges, each clamped to
	/// [lowLimit, highLimit]; entries that are not of that form are ignored.
	///</summary>
	public static void parseIntegerRangeCollection(List<IntegerRange> ranges, String text, int lowLimit, int highLimit) {
		if (isNullOrEmpty(text)) return;
		for (String token : text.split(",")) {
			IntegerRange range = IntegerRange.parseIntegerRange(token, lowLimit, highLimit);
			if (range != null) ranges.add(range);
		}
	}

	//---------------------------------------------------------------------
	// Spatial arrays: index 0 is the south-west cell, rows run north.
	//---------------------------------------------------------------------

	///<summary>
	/// The index of the element at the same column in the mirrored row (row r becomes row rowCount-1-r).
	///</summary>
	public static int getInvertedIndex(int index, int rowCount, int colCount) {
		int row = index / colCount;
		int col = index % colCount;
		return (rowCount - 1 - row) * colCount + col;
	}

	public static void invertSpatialArray(float[] data, int rowCount, int colCount) {
		invertRows(rowCount, colCount, (i, j) -> { float t = data[i]; data[i] = data[j]; data[j] = t; });
	}

	public static void invertSpatialArray(double[] data, int rowCount, int colCount) {
		invertRows(rowCount, colCount, (i, j) -> { double t = data[i]; data[i] = data[j]; data[j] = t; });
	}

	public static void invertSpatialArray(int[] data, int rowCount, int colCount) {
		invertRows(rowCount, colCount, (i, j) -> { int t = data[i]; data[i] = data[j]; data[j] = t; });
	}

	public static void invertSpatialArray(float[][] data, int iLayer, int rowCount, int colCount) {
		invertRows(rowCount, colCount, (i, j) -> { float t = data[i][iLayer]; data[i][iLayer] = data[j][iLayer]; data[j][iLayer] = t; });
	}

	public static void invertSpatialArray(SimulationDataFlt data, int iLayer, int rowCount, int colCount) {
		invertRows(rowCount, colCount, (i, j) -> {
			float t = data.getValueFlt(i, iLayer);
			data.setValue(i, iLayer, data.getValueFlt(j, iLayer));
			data.setValue(j, iLayer, t);
		});
	}

	///<summary>
	/// Calls swap(i, j) for each element i of the southern half of the grid and its mirror j.
	///</summary>
	private static void invertRows(int rowCount, int colCount, IntBinaryConsumer swap) {
		for (int i = 0; i < (rowCount / 2) * colCount; i++) {
			swap.accept(i, getInvertedIndex(i, rowCount, colCount));
		}
	}

	private interface IntBinaryConsumer {
		void accept(int i, int j);
	}

	//---------------------------------------------------------------------
	// Reflection: a parameter is a field or a one-String-argument method carrying the annotation;
	// its property key is the field's or method's name.
	//---------------------------------------------------------------------

	///<summary>
	/// The class and its superclasses, the class first, Object left out.
	///</summary>
	public static List<Class<?>> getClassHierarchy(Class<?> aClass) {
		List<Class<?>> hierarchy = new ArrayList<Class<?>>();
		for (Class<?> c = aClass; c != null && c != Object.class; c = c.getSuperclass()) {
			hierarchy.add(c);
		}
		return hierarchy;
	}

	///<summary>
	/// A public constructor whose parameters accept the given types, or null when the class has none.
	///</summary>
	public static Constructor<?> getConstructorBySignature(Class<?> aClass, Class<?>... parameterTypes) {
		for (Constructor<?> ctor : aClass.getConstructors()) {
			Class<?>[] ctorTypes = ctor.getParameterTypes();
			if (ctorTypes.length != parameterTypes.length) continue;
			boolean isMatch = true;
			for (int i = 0; i < ctorTypes.length && isMatch; i++) {
				isMatch = ctorTypes[i].isAssignableFrom(parameterTypes[i]);
			}
			if (isMatch) return ctor;
		}
		return null;
	}

	///<summary>
	/// The parameters of the class that carry annotationClass, each keyed by name with the value of its
	/// defaultValueClass annotation ("" where it has none).
	///</summary>
	public static Properties getClassProperties(Class<?> aClass, Class<? extends Annotation> annotationClass,
		Class<? extends Annotation> defaultValueClass) throws Exception {
		Properties props = new Properties();
		for (AccessibleObject element : getAnnotatedElements(aClass, annotationClass)) {
			String defaultText = getAnnotationValueText(element, defaultValueClass);
			props.setProperty(((Member) element).getName(), defaultText == null ? "" : defaultText);
		}
		return props;
	}

	///<summary>
	/// Sets each parameter of the object that carries annotationClass from props, by its name; a parameter
	/// that props lacks takes its defaultValueClass annotation's value, and one with neither is left as is.
	/// Fields of primitive, boxed, String and enum types are parsed from the text; methods are called with it.
	/// Empty text for a field that is parsed counts as lacking, as the loader gives it to a left-out parameter.
	///</summary>
	public static void initializeObjectProperties(Object target, Class<? extends Annotation> annotationClass,
		Class<? extends Annotation> defaultValueClass, Properties props) throws Exception {
		for (AccessibleObject element : getAnnotatedElements(target.getClass(), annotationClass)) {
			String name = ((Member) element).getName();
			String valueText = (props == null) ? null : props.getProperty(name);
			if (valueText == null || (valueText.trim().isEmpty() && element instanceof Field && ((Field) element).getType() != String.class)) {
				valueText = getAnnotationValueText(element, defaultValueClass);
			}
			if (valueText == null) continue;
			element.setAccessible(true);
			if (element instanceof Method) {
				((Method) element).invoke(target, valueText);
			} else {
				Field field = (Field) element;
				field.set(target, parseValue(field.getType(), valueText.trim()));
			}
		}
	}

	private static List<AccessibleObject> getAnnotatedElements(Class<?> aClass, Class<? extends Annotation> annotationClass) {
		List<AccessibleObject> elements = new ArrayList<AccessibleObject>();
		for (Class<?> hClass : getClassHierarchy(aClass)) {
			for (Field field : hClass.getDeclaredFields()) {
				if (field.isAnnotationPresent(annotationClass)) elements.add(field);
			}
			for (Method method : hClass.getDeclaredMethods()) {
				if (method.isAnnotationPresent(annotationClass) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == String.class) {
					elements.add(method);
				}
			}
		}
		return elements;
	}

	private static String getAnnotationValueText(AccessibleObject element, Class<? extends Annotation> annotationClass)
		throws Exception {
		Annotation annotation = (annotationClass == null) ? null : element.getAnnotation(annotationClass);
		if (annotation == null) return null;
		Object value = annotationClass.getMethod("value").invoke(annotation);
		if (value instanceof String[]) {
			return String.join(",", (String[]) value);
		}
		return String.valueOf(value);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object parseValue(Class<?> type, String text) {
		if (type == String.class) return text;
		if (type == int.class || type == Integer.class) return Integer.parseInt(text);
		if (type == long.class || type == Long.class) return Long.parseLong(text);
		if (type == float.class || type == Float.class) return Float.parseFloat(text);
		if (type == double.class || type == Double.class) return Double.parseDouble(text);
		if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
		if (type.isEnum()) return Enum.valueOf((Class<Enum>) type, text);
		throw new IllegalArgumentException("Unsupported parameter type " + type.getName() + " for \"" + text + "\"");
	}
}
