package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

//==============================================================================
// The HARVEST LSR disturbance model.
//==============================================================================
public class HarvestLsrDisturbanceModel extends BasicDisturbanceModel 
{
  // Instance data
  // ...variables for data configured via model parameters (global application in simulation)
  // All biomass parameters
  @Description({"The fraction [0.0, 1.0] of available leaf biomass harvested",
    	    "i.e. converted from biomass leaf to leaf detritus and/or removed from the simulation."})
  @Calibration
  private float biomassLeafNharvestFraction; // removed from the leaf biomass pool during harvest disturbance
  
  /**
   * The four harvest fractions are copied unchanged into each scheduled disturbance.
   */
  @Description({"The fraction [0.0, 1.0] of available above-ground stem biomass harvested",
    	    "i.e. converted from biomass above-ground stem to above-ground stem detritus and/or removed from the simulation."})
  @Calibration
  private float biomassAgStemNharvestFraction; // removed from the ag stem biomass pool during harvest disturbance
  
  @Description({"The fraction [0.0, 1.0] of available below-ground biomass harvested",
    	    "i.e. converted from biomass below-ground to below-ground detritus and/or removed from the simulation."})
  @Calibration
  private float biomassBgStemNharvestFraction; // removed from the bg stem biomass pool during harvest disturbance
  
  @Description({"The fraction [0.0, 1.0] of available root biomass harvested",
    	    "i.e. converted from biomass root to root detritus and/or removed from the simulation."})
  @Calibration
  private float biomassRootNharvestFraction; // removed from the root biomass pool during harvest disturbance
  
  /**
   * An offsite fraction applies to the harvested part only. Harvest 0.5 with offsite 0.4 means 0.5
   * x 0.4 = 0.2 of the pool leaves the simulation, and the other 0.3 stays as detritus.
   */
  @Description({"The fraction [0.0, 1.0] of harvested leaf biomass removed offsite.",
  	    "i.e. removed from the cell and the simulation."})
  @Calibration
  private float biomassLeafNoffsiteFraction; // removed offsite from the harvested leaf biomass
  
  @Description({"The fraction [0.0, 1.0] of harvested above-ground stem biomass removed offsite.",
  	    "i.e. removed from the cell and the simulation."})
  @Calibration
  private float biomassAgStemNoffsiteFraction; // removed offsite from the harvested ag stem biomass
  
  @Description({"The fraction [0.0, 1.0] of harvested below-ground stem biomass removed offsite.",
  	    "i.e. removed from the cell and the simulation."})
  @Calibration
  private float biomassBgStemNoffsiteFraction; // removed offsite from the harvested bg stem biomass
  
  @Description({"The fraction [0.0, 1.0] of harvested root biomass removed offsite.",
  	    "i.e. removed from the cell and the simulation."})
  @Calibration
  private float biomassRootNoffsiteFraction; // removed offsite from the harvested root biomass
  
  


  
  
  //============================================================================
  // Constructor
  //============================================================================
  /**
   * Constructor.
   * @param modelDirectory The File object for the Model's directory.
   * @param modelProps The Properties object containing the Model's parameters. 
   */
  public HarvestLsrDisturbanceModel(File modelDirectory, Properties modelProps)
  {
    super(modelDirectory, modelProps);
  }


  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getModelNameText()
  {
    return "Harvest LSR Disturbance Model";
  }
  
  @Override
  public String getDetailsText()
  {
    StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    // ageThresholds is inherited and is logged because isEligibleAge depends on it.
    sb.append(String.format(" ageThreshold=%1$s", this.ageThresholds));
    
    // Each pool is printed as {harvest, offsite}, matching the format the disturbance uses in its
    // log.
    sb.append(" Fractions={harvest, offsite}");
    sb.append(" LEAF={" + biomassLeafNharvestFraction);
    sb.append(", " + biomassLeafNoffsiteFraction + "}");
    sb.append(" AG_STEM={" + biomassAgStemNharvestFraction);
    sb.append(", " + biomassAgStemNoffsiteFraction + "}");
    sb.append(" BG_STEM={" + biomassBgStemNharvestFraction);
    sb.append(", " + biomassBgStemNoffsiteFraction + "}");
    sb.append(" ROOT={" + biomassRootNharvestFraction);
    sb.append(", " + biomassRootNoffsiteFraction + "}");
    
    sb.append(" Active on");
    sb.append(" Loops=[" + Utils.makeString(activeLoops) + "]");
    sb.append(" Years=[" + Utils.makeString(activeYears) + "]");
    sb.append(" Jdays=[" + Utils.makeString(activeJdays) + "]");
    
    return sb.toString();
  }


  //============================================================================
  // OVERRIDDEN methods...
  //============================================================================
  //--------------------------------------------------------------------------
  // Basic-specific apply.
  //--------------------------------------------------------------------------
  @Override 
  public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, 
      List<IDisturbance> dMgr) 
  {
    // Cells are filtered only when the phase and day gate passes.
    if (isEligibleNow(isStepStart, clock)) 
    {
      // Filter the basic where list of cells to those eligible for
      // disturbance of the types considered by this model. If no cells
      // remain eligible, don't create a Disturbance object (won't log).
      List<Integer> eligibleCells = new ArrayList<>(gS.getSidCount());
      // Sids are 1-based and inclusive, and each is mapped to a cell index.
      for (int iSid = 1; iSid <= gS.getSidCount(); iSid++)
      {
        int iCell = gS.getSidValueAt(iSid);
        // All three filters must pass, checked in order.
        if (isEligibleCover(iCell, gS) 
            && isEligibleAge(iCell, gS)
            && isEligibleFilteredCell(iCell)) {
          eligibleCells.add(iCell);
        } 
      } //loop over cells
      
      // No eligible cells means no disturbance and no log entry.
      if (eligibleCells.size() > 0) { //only create the disturbance if we have something to apply.
        Calendar nowDate = (Calendar) clock.getNow().clone();
        // The disturbance starts with every fraction at 0. The calls below must run before
        // dMgr.add, or the pools are queued unharvested.
        HarvestLsrDisturbance iDisturbance = new HarvestLsrDisturbance(nowDate, eligibleCells, ageM);
        // Set the harvest fractions (as provided by the user).
        iDisturbance.setHarvestFraction(GlobalState.LsrCategory.LEAF, biomassLeafNharvestFraction);
        // Each pool is set separately, so a pool left out here keeps the default 0.
        iDisturbance.setHarvestFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNharvestFraction);
        iDisturbance.setHarvestFraction(GlobalState.LsrCategory.BG_STEM, biomassBgStemNharvestFraction);
        iDisturbance.setHarvestFraction(GlobalState.LsrCategory.ROOT, biomassRootNharvestFraction);
        
        
        // Set the off-site fractions (as provided by the user).
        iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.LEAF, biomassLeafNoffsiteFraction);
        // Offsite fractions are set separately from the harvest fractions. Either one can be 0 by
        // itself.
        iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.AG_STEM, biomassAgStemNoffsiteFraction);
        iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.BG_STEM, biomassBgStemNoffsiteFraction);
        iDisturbance.setOffsiteFraction(GlobalState.LsrCategory.ROOT, biomassRootNoffsiteFraction);
        
        
        // Queued only after all eight fractions are set, so the logged details show the final
        // values.
        dMgr.add(iDisturbance);
        GlobalState.anonLogger.info(new StringBuilder("Scheduled at ").append(
            DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(
            iDisturbance.getDetailsText()).toString());
      }
    }
  }
  //--------------------------------------------------------------------------
  
 
} //end class HarvestLsrDisturbanceModel
