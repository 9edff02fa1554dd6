/*
 * Gives a Commons Math integrator the rate of change of the top layer's storage. It uses the same
 * flow, drainage and evapotranspiration curves as the deeper-layer equation, but its water input
 * is infiltration. Each evaluation refreshes the public q, vd and et fields, and all parameters
 * are fixed at construction.
 */
package gov.zenleza.velmasimulator;

import org.apache.commons.math.ode.FirstOrderDifferentialEquations;

class ODELayer1 implements FirstOrderDifferentialEquations {

  private double ww;
  private double rfc;
  private double bl1;
  private double bl2;
  private double bv1;
  private double bv2;
  private double sm0;
  private double pet;
  private double inf;
  private double qin;
  private double ksll;
  private double ksvl;
  private double be;

  // output 
  public double vd,et,q;
  public double recoveryFraction;

  public ODELayer1(double ksll, double ksvl, double be, double ww, double rfc, double bl1, double bl2, double bv1,
      double bv2, double sm0, double inf, double pet, double qin, double recoveryFraction){

    this.ksll = ksll;
    this.ksvl = ksvl;
    this.be = be;
    this.ww = ww;
    this.rfc = rfc;
    this.bl1 = bl1;
    this.bl2 = bl2;
    this.bv1 = bv1;
    this.bv2 = bv2;
    this.sm0 = sm0;
    this.pet = pet;
    this.inf = inf;
    this.qin = qin;
    this.recoveryFraction = recoveryFraction;
  }
  @Override
  public int getDimension() {
    return 1;
  }
  @Override
  public void computeDerivatives(double t, double[] y, double[] yDot) {
    // Soil Moisture Ratio
    double sRatio = (y[0] < 0) ? 0 : y[0] / sm0;
    double expSRatio = 1+Math.exp(-sRatio);
    // At sRatio 0 the two terms cancel, giving q of 0, and vd behaves the same way, so an empty
    // layer loses no water by flow.
    q = ksll*ww*(expSRatio/(1+bl1*Math.exp(-bl2*(sRatio)))-2/(1+bl1));
    vd = ksvl*(expSRatio/(1+bv1*Math.exp(-bv2*(sRatio)))-2/(1+bv1));
    et = rfc * pet * (1 - Math.exp(-be * sRatio))*recoveryFraction;
    // Evapotranspiration never exceeds rfc*pet, even when recoveryFraction is above 1.
    if( et > rfc*pet ) et = rfc*pet;

    // Vertical drainage always applies here, since this layer has no layer-3 override.
    yDot[0] = inf-q-et+qin-vd;
    if(Double.isNaN(yDot[0])) {
      // The log labels this layer with index 0.
      int iLayer = 0;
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
