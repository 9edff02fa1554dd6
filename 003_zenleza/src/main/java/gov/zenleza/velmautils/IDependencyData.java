package gov.zenleza.velmautils;

/**
 * Results of the upstream outlets a run depends on: runs of the reaches above it whose outlets
 * drain into its watershed.
 */
public interface IDependencyData
{
	/**
	 * @return true when iOutlet is the outlet of an upstream run whose results this run uses.
	 */
	boolean isDependentUpon(int iOutlet);

	/**
	 * @return the flow accumulation (in cells) that the upstream run found at its outlet.
	 */
	double GetFacc(int outlet);
}
