package gov.zenleza.velmautils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An inclusive range of integers, such as a span of Julian days ("90-180") or a single year ("1975").
 */
public class IntegerRange {

	private static final Pattern RANGE_PATTERN = Pattern.compile("^\\s*(\\d+)\\s*(?:-\\s*(\\d+))?\\s*$");

	private final int minValue;
	private final int maxValue;

	public IntegerRange(int value) {
		this(value, value);
	}

	/**
	 * The bounds may be given in either order.
	 */
	public IntegerRange(int firstValue, int lastValue) {
		this.minValue = Math.min(firstValue, lastValue);
		this.maxValue = Math.max(firstValue, lastValue);
	}

	public int getMin() {
		return minValue;
	}

	public int getMax() {
		return maxValue;
	}

	public boolean isInRange(int value) {
		return value >= minValue && value <= maxValue;
	}

	/**
	 * @return the range as "min-max", or "min" when it holds one value: the text parseIntegerRange reads.
	 */
	public String toParsableString() {
		return (minValue == maxValue) ? String.valueOf(minValue) : minValue + "-" + maxValue;
	}

	/**
	 * Parses "n" or "a-b" (either order) of non-negative integers, clamping both ends to [lowLimit, highLimit].
	 *
	 * @return the range, or null when the text is not of that form.
	 */
	public static IntegerRange parseIntegerRange(String text, int lowLimit, int highLimit) {
		if (text == null) return null;
		Matcher m = RANGE_PATTERN.matcher(text);
		if (!m.matches()) return null;
		int first = Integer.parseInt(m.group(1));
		int last = (m.group(2) == null) ? first : Integer.parseInt(m.group(2));
		return new IntegerRange(clamp(first, lowLimit, highLimit), clamp(last, lowLimit, highLimit));
	}

	private static int clamp(int value, int lowLimit, int highLimit) {
		return Math.max(lowLimit, Math.min(highLimit, value));
	}

	/**
	 * @return true if any range of the list holds the value.
	 */
	public static boolean isInRange(List<IntegerRange> ranges, int value) {
		for (IntegerRange range : ranges) {
			if (range.isInRange(value)) return true;
		}
		return false;
	}

	/**
	 * @return the ranges as comma-separated parsable text, e.g. "1-5,9".
	 */
	public static String makeCompactString(List<IntegerRange> ranges) {
		StringBuilder sb = new StringBuilder();
		for (IntegerRange range : ranges) {
			if (sb.length() > 0) sb.append(",");
			sb.append(range.toParsableString());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntegerRange)) return false;
		IntegerRange other = (IntegerRange) obj;
		return minValue == other.minValue && maxValue == other.maxValue;
	}

	@Override
	public int hashCode() {
		return 31 * minValue + maxValue;
	}

	@Override
	public String toString() {
		return toParsableString();
	}
}
