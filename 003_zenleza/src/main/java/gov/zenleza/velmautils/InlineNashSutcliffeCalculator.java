/*
 * Accumulates, one observed/simulated pair at a time, the sums for the Nash-Sutcliffe efficiency:
 * one minus the sum of squared errors over the sum of squared deviations of the observations from
 * their mean. Only pairs whose loop matches targetLoop and whose year lies in the range are
 * counted, and reset clears the sums so the same instance can be reused.
 */
package gov.zenleza.velmautils;

public class InlineNashSutcliffeCalculator {
	
	private int targetLoop;
	private int startYear;
	private int stopYear;
	private int dataCount;
	private double obsSum;
	private double obsMean;
	private double numeratorDiffSum;
	private double denominatorDiffSum;
	
	
	public InlineNashSutcliffeCalculator(int targetLoop, int startYear, int stopYear) {
		this.targetLoop = targetLoop;
		this.startYear = startYear;
		this.stopYear = stopYear;
		reset();
	}
	
	public void reset() {
		dataCount = 0;
		obsSum = 0d;
		obsMean = 0d;
		numeratorDiffSum = 0d;
		denominatorDiffSum = 0d;
	}
	
	/**
	 * Returns whether the pair was counted; both year bounds are inclusive.
	 */
	public boolean addDataElement(int currentLoop, int currentYear, double obsVal, double simVal) {
		boolean validLoop = (currentLoop == targetLoop);
		boolean validYear = (currentYear >= startYear) && (currentYear <= stopYear);
		if (validLoop && validYear) {
			dataCount++;
			double prevObsMean = obsMean;
			obsSum += obsVal;
			obsMean = (obsSum / (double)dataCount);  // good to know the mean anytime during simulation
			numeratorDiffSum += Math.pow((obsVal - simVal), 2);
			// Running update of the squared deviations about the overall mean of all observations
			// added so far. For observations 2 then 4 the terms are 0 and 2.
			denominatorDiffSum += (obsVal - prevObsMean) * (obsVal - obsMean);
			return true;
		}
		return false;
	}
	
	public double getNsCoefficient() {
		// With no counted pairs, or all observations equal, the denominator is zero and the result
		// is not a finite number.
		return (1.0 - (numeratorDiffSum / denominatorDiffSum));
	}
	
	public String getSummaryText(boolean showInternals) {
		StringBuilder sb = new StringBuilder();
		
		sb.append("Nash-Sutcliffe");
		sb.append(" Coefficient=" + getNsCoefficient());
		// targetLoop is printed plus one, so loop 0 shows as Loop=1.
		sb.append(" Loop=" + (targetLoop + 1));
		if (startYear == stopYear) {
			sb.append(" Year=" + startYear);
		}
		else {
			sb.append(" Years=" + "[" + startYear + " to " + stopYear + "]");
		}
		if (showInternals) {
			sb.append(" InternalState: ");
			sb.append(" elementCount=" + dataCount);
			sb.append(" obsSum=" + obsSum);
			sb.append(" obsMean=" + obsMean);
			sb.append(" numeratorDiffSum=" + numeratorDiffSum);
			sb.append(" denominatorDiffSum=" + denominatorDiffSum);
		}
		
		return sb.toString();
	}
}
