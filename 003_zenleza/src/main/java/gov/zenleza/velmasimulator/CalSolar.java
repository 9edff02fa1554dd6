package gov.zenleza.velmasimulator;

/** Implements Solar calculation.
 */
public class CalSolar {

    /** Computes the current day's total solar radiation.
     * The SOLAR driver data entry for the current loop step is updated.
     * @param clock used to determine the current day.
     * @param gS GlobalState object.
     */
    public static void cal_solar(ISimulatorClock clock, GlobalState gS) {

        int iNow = clock.getLoopStep();
        int jDay = clock.getDayOfYear(); //1 - 366
        double ecc;
        double dec;
        double r_t = 0;

        // This is the day angle in radians. Day 1 gives 0.
        double da = 6.283*(jDay-1)/365.0;
        ecc = 1.00011 + 0.034221*Math.cos(da) + 0.00128*Math.sin(da) + 0.000719*Math.cos(2*da) + 0.000077*Math.sin(2*da);
        dec = 0.006918 - 0.399912*Math.cos(da) + 0.070257*Math.sin(da) - 0.006758*Math.cos(2*da) + 0.000907*Math.sin(2*da) - 0.002697*Math.cos(3*da) + 0.00148*Math.sin(3*da);
        // 0.2618 is pi/12, so thr is in hours. When |tan(dec)*tan(lat)| > 1, Math.acos returns
        // NaN.
        double thr = Math.acos(-Math.tan(dec)*Math.tan((gS.deg_lat*Math.acos(-1)/180))) / 0.2618; // := 12*arccos(-tan(dec)*tan(lat))/pi
        // Dividing by 24 turns the day total into an hourly mean.
        r_t = 2.0F*gS.isc*ecc*( Math.cos(dec)*Math.cos((gS.deg_lat*Math.acos(-1)/180)) * Math.sin(0.2618*thr)/0.2618 + thr*Math.sin(dec)*Math.sin((gS.deg_lat*Math.acos(-1)/180)) ) / 24; 
        
        double solarRadiation = r_t;
        gS.getDriverData(GlobalState.Driver.SOLAR.getKeyText()).setValue(iNow, 0, solarRadiation);

    }

}
