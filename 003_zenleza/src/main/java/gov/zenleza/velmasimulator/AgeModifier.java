package gov.zenleza.velmasimulator;

/**
 * The rule by which a disturbance changes the age of the cover in each cell it affects. The rule
 * text is "+n" (add n years), "-n" (subtract n years, halting at zero) or "n" (set the age to n).
 */
public class AgeModifier {

	private enum Mode { ADD, SUBTRACT, SET }

	private Mode mode = Mode.ADD;
	private int years = 0;

	/**
	 * The rule "+0": ages are left unchanged.
	 */
	public AgeModifier() {
	}

	public AgeModifier(AgeModifier other) {
		this.mode = other.mode;
		this.years = other.years;
	}

	/**
	 * @param ruleText "+n", "-n" or "n"; a number that does not parse throws NumberFormatException
	 */
	public AgeModifier(String ruleText) {
		String text = ruleText.trim();
		if (text.startsWith("+")) {
			mode = Mode.ADD;
			text = text.substring(1);
		} else if (text.startsWith("-")) {
			mode = Mode.SUBTRACT;
			text = text.substring(1);
		} else {
			mode = Mode.SET;
		}
		years = Integer.parseInt(text.trim());
	}

	/**
	 * @return the age after this rule is applied to the given age, e.g. 7 gives 0 under "-10"
	 */
	public int getModifiedAge(int age) {
		switch (mode) {
			case SUBTRACT: return Math.max(0, age - years);
			case SET: return years;
			default: return age + years;
		}
	}

	/**
	 * @return the rule in its text form, e.g. "+5", "-3" or "20"
	 */
	public String getAgeModifierStateText() {
		String sign = (mode == Mode.ADD) ? "+" : (mode == Mode.SUBTRACT) ? "-" : "";
		return sign + years;
	}
}
