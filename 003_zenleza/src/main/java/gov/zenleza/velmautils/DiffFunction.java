package gov.zenleza.velmautils;

/**
 * The difference functions DailyDiffenator can apply to two values a and b.
 */
public enum DiffFunction {
	/** b - a */
	SIMPLE,
	/** (b - a) / |a| */
	PERCENT_CHANGE
}
