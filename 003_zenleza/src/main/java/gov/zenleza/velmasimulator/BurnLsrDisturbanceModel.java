package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/** Implements the Burn LSR disturbance model which determines which
* pixels are advertised on the disturbance manager's throw list for the
* current day and when these pixels become actually disturbed.
* This disturbance model was created to try to emulate the Landscape
* Succession Model's (LSR) methods.
*/
public class BurnLsrDisturbanceModel extends BasicDisturbanceModel{

    /** The saturation fraction in a pixel below/at which a burn can occur. */
    @Description("The saturation fraction in a pixel below/at which a burn can occur.")
    @Calibration
    float moistureThreshold;

    /** The current day's amount of precipitation (in mm) below/at which a burn can occur. */
    @Description("The current day's amount of precipitation (in mm) below/at which a burn can occur.")
    @Calibration
    float currentDayPrecipThreshold;

    /** The (gC/m^2) quantity of fuel (total above-ground biomass + detritus) in a cell above/at which a burn can occur. */
    @Description("The (gC/m^2) quantity of fuel (total above-ground biomass + detritus) in a cell above/at which a burn can occur.")
    @Calibration
    float fuelThreshold;

    /** The burn loss constant used to calculate the per-pixel burn fraction value.
    * <P>The equation used is: burnFraction = exp(-burnLossK * saturationFraction), and the value is clipped to be >= zero.
    * <P>The burnFraction computed is applied to each above-ground biomass and detritus pool to determine the
    * amount removed from each pool.
    */
    @Description({"The burn loss constant used to calculate the per-pixel burnFraction value.",
        "The equation used is: burnFraction = exp(-burnLossK * saturationFraction), and the value is clipped to be >= zero.",
        "The burnFraction computed is applied to each above-ground biomass and detritus pool to determine the amount removed from each pool."})
    @Calibration
    float burnLossK;

    /** Constructor for this class.
    * @param modelDirectory The directory path into which model configuration and
    *                       operational information is stored/retrieved.
    * @param modelProps The model properties
    */
    public BurnLsrDisturbanceModel(File modelDirectory, Properties modelProps) {
        super(modelDirectory, modelProps);
    }

    /** returns the name text identifying the disturbance type.
    * @return the name text identifying the disturbance type.
    */
    public String getModelNameText() {
        return "Burn LSR Disturbance Model";
    }

    /** returns a string of specific current parameter settings and active state.
    * @return a string of specific current parameter settings and active state.
    */
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder(super.getShortDetailsText());
        sb.append(String.format(" ageThreshold=%1$s", ageThresholds));
        sb.append(" Active on");
        sb.append(new StringBuilder(" Loops=[").append(Utils.makeString(activeLoops)).append("]").toString());
        sb.append(new StringBuilder(" Years=[").append(Utils.makeString(activeYears)).append("]").toString());
        sb.append(new StringBuilder(" Jdays=[").append(Utils.makeString(activeJdays)).append("]").toString());
        return sb.toString();
    }

   /** Performs model-specific processing.
    * @param isStepStart true if step start from clock.getLoopStep(), else false.
    * @param clock The clock that can be used to access day and loop information.
    * @param gS The GlobalState singleton object.
    * @param dMgr DisturbanceManager calling this method.
    */
    public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, List<IDisturbance> dMgr) {

        // Unlike the mapped burn model, no candidate list is carried between days. Every eligible
        // step re-tests all pixels, so a pixel that stays eligible can be scheduled on several
        // days.
        if (isEligibleNow(isStepStart, clock)) {
            List<Integer> eligibleCells = new ArrayList<Integer>(gS.getSidCount());

            for (int iSid=1; iSid<=gS.getSidCount(); iSid++) {
                int iCell = gS.getSidValueAt(iSid);
                // The && chain short-circuits, so the weather and fuel lookups in isBurnableNow
                // run only for pixels that pass the cover, age and filter checks.
                if ( isEligibleCover(iCell, gS)
                        && isEligibleAge(iCell, gS)
                        && isEligibleFilteredCell(iCell)
                        && isBurnableNow(iCell, clock, gS)) {

                    eligibleCells.add(iCell);
                }
            }

            //schedule the pixels ready to be burned now
            if (eligibleCells.size() > 0) {
                // The disturbance gets its own copy of the current date.
                Calendar nowDate = (Calendar) clock.getNow().clone();
                BurnDisturbance iDisturbance
                        = new BurnDisturbance(nowDate, eligibleCells, burnLossK, ageM);
                // Only one disturbance is added per call, and only when at least one pixel
                // qualifies.
                dMgr.add(iDisturbance);
                
                //output details about scheduled item
                GlobalState.anonLogger.info(new StringBuilder("Scheduled at ")
                    .append(DisturbanceModelManager.getStepPhaseText(isStepStart))
                    .append(" ")
                    .append(iDisturbance.getDetailsText()).toString());
            }
        }
    }

    /** returns true if the requested pixel meets the current conditions to be burned.
    * @param iCell the requested pixel number
    * @param clock the simulator clock used to access date information
    * @param gS GlobalState reference used to access model parameters
    *
    * @return true if the requested pixel meets the current conditions to be burned.
    */
    private boolean isBurnableNow(int iCell, ISimulatorClock clock, GlobalState gS) {
        //check for recent precipitation
        float todaysPrecip = gS.getRainAt(iCell, clock)
                + gS.getSnow(iCell,  clock);
        // Only today's rain plus snow is tested. This model has no accumulated-precipitation
        // window.
        boolean isDryEnough = todaysPrecip <= currentDayPrecipThreshold;

        //check soil moisture conditions
        float soilMoisture = gS.getVolumetricSoilMoistureAt(iCell, 0);
        isDryEnough = isDryEnough && soilMoisture <= moistureThreshold;
        
        //check for sufficient fuel
        CoverSpecies curCover = gS.getCoverAt(iCell);
        // Fuel here includes live above-ground biomass as well as detritus. Each N pool is
        // converted to carbon with the current cover's C:N ratio.
        float biomassLeafC = gS.getSpatialDataPool(
            GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueFlt(iCell, 0)
                * curCover.biomassLeafCtoN;
        float biomassAgStemC = gS.getSpatialDataPool(
            GlobalState.SpatialPool.BIOMASS_AG_STEM_N).getValueFlt(iCell, 0)
                * curCover.biomassAgStemCtoN;
        float detritusLeafC = gS.getSpatialDataPool(
            GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0)
                * curCover.detritusLeafCtoN;
        float detritusAgStemC = gS.getSpatialDataPool(
            GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0)
                * curCover.detritusAgStemCtoN;
        // For example, pools worth 40, 30, 20 and 10 gC/m^2 give fuel 100, which passes a
        // threshold of 100.
        float fuelCarbon = biomassLeafC + biomassAgStemC + detritusLeafC + detritusAgStemC;
        boolean hasEnoughFuel = fuelCarbon >= fuelThreshold;
        
        // Both the dryness and the fuel test must hold, and every threshold is inclusive.
        if (isDryEnough && hasEnoughFuel) {
            return true;
        } else {
            return false;
        }
    }

}
