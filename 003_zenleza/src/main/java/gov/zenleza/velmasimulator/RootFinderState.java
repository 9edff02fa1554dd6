package gov.zenleza.velmasimulator;

/**
 * The result of the Newton-Raphson water balance solution of one soil layer: the iterations it
 * took, the final error, the layer's new storage s2 and its outflows. The caller may rescale the
 * outflows and adjust s2 afterwards.
 */
public class RootFinderState {

	/** Number of iterations run; 0 when none was allowed. */
	public final int currentIteration;
	/** Evapotranspiration. */
	public double et;
	/** Lateral drainage. */
	public double q;
	/** Vertical drainage. */
	public double vd;
	/** Water storage of the layer at the end of the step. */
	public double s2;
	/** Size of the last Newton update, |s2 - s1|; -1 when no iteration ran. */
	public final double err;

	public RootFinderState(int currentIteration, double et, double q, double vd, double s2, double err) {
		this.currentIteration = currentIteration;
		this.et = et;
		this.q = q;
		this.vd = vd;
		this.s2 = s2;
		this.err = err;
	}
}
