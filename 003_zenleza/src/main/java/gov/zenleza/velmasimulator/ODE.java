/*
 * Gives a Commons Math first-order integrator the rate of change of one soil layer's water
 * storage. getDimension reports a single state value, and computeDerivatives turns that storage
 * into lateral flow q, vertical drainage vd and evapotranspiration et. Each call overwrites those
 * public fields, so they hold the rates from the integrator's latest evaluation. All other inputs
 * are fixed in the constructor.
 */
package gov.zenleza.velmasimulator;

import org.apache.commons.math.ode.FirstOrderDifferentialEquations;

class ODE implements FirstOrderDifferentialEquations {

  private int iLayer;
  private double vdl;
  private double ww;
  private double rfc;
  private double bl1;
  private double bl2;
  private double bv1;
  private double bv2;
  private double sm;
  private double pet;
  private double qin;
  private double ksll;
  private double ksvl;
  private double be;

  // output 
  public double vd,et,q;
  public double recoveryFraction;

  public ODE(double ksll, double ksvl, int iLayer, double vdl, double ww, double rfc, double bl1, double bl2, double bv1,
      double bv2, double sm, double pet, double qin, double be, double recoveryFraction){

    this.ksll = ksll;
    this.ksvl = ksvl;
    this.iLayer = iLayer;
    this.vdl = vdl;
    this.ww = ww;
    this.rfc = rfc;
    this.bl1 = bl1;
    this.bl2 = bl2;
    this.bv1 = bv1;
    this.bv2 = bv2;
    this.sm = sm;
    this.pet = pet;
    this.qin = qin;
    this.be = be;
    this.recoveryFraction = recoveryFraction;
  }
  @Override
  public int getDimension() {
	  return 1;
  }
  @Override
  public void computeDerivatives(double t, double[] y, double[] yDot) {
    // Soil Moisture Ratio
    double sRatio = (y[0] < 0) ? 0 : y[0] / sm;
    double expSRatio = 1+Math.exp(-sRatio);
    // At sRatio 0, expSRatio is 2 and the fraction is 2/(1+bl1), so q comes out exactly 0; vd
    // cancels the same way with bv1.
    q = ksll*ww*(expSRatio/(1+bl1*Math.exp(-bl2*(sRatio)))-2/(1+bl1));
    vd = ksvl*(expSRatio/(1+bv1*Math.exp(-bv2*(sRatio)))-2/(1+bv1));
    et = rfc * pet * (1 - Math.exp(-be * sRatio))*recoveryFraction;
    // The cap only takes effect when recoveryFraction exceeds 1, because the exponential factor
    // stays below 1 for any ratio of 0 or more.
    if( et > rfc*pet ) et = rfc*pet;
    // vd is zeroed after it is computed, so callers also read 0 from the field for layer 3.
    if(iLayer == 3) vd = 0; // Layer 3 has no vertical flow
    // Net rate is inflow from above (vdl) plus lateral inflow qin, minus the three losses.
    yDot[0] = vdl-q-et+qin-vd;
    // A NaN rate is only logged, so the integrator keeps running.
    if(Double.isNaN(yDot[0])) {
      StringBuilder sb = new StringBuilder("yDot[0]=NaN");
      sb.append(" at iLayer=" + iLayer);
      sb.append(" q=" + this.q);
      sb.append(" vd=" + this.vd);
      sb.append(" et=" + this.et);
      sb.append(" pet=" + this.pet);
      sb.append(" rfc=" + this.rfc);
      GlobalState.anonLogger.severe(sb.toString());   
    }
  }

}
