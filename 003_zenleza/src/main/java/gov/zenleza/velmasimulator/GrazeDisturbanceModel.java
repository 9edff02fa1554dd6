package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

//==============================================================================
// The graze disturbance model.
//==============================================================================
public class GrazeDisturbanceModel extends MappedOccurrenceDisturbanceModel 
{
  // Instance data
  // ...variables for data available from spatial input file (via base classes)
  @Description("The fraction of available above-ground biomass removed per day, per cell, range [0.0, 1.0].")
  @Calibration
  private float grazeFraction; // 0.0-1.0 fraction of AG biomass removed/day
  
  
  

  //============================================================================
  // Constructor
  //============================================================================
  /**
   * Constructor.
   * @param modelDirectory The File object for the Model's directory.
   * @param modelProps The Properties object containing the Model's parameters. 
   */
  public GrazeDisturbanceModel(File modelDirectory, Properties modelProps)
  {
    // All parameters, including grazeFraction, arrive through the base constructor.
    super(modelDirectory, modelProps);
  }


  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getModelNameText()
  {
    return "Graze Disturbance Model";
  }
  
  // Not required, but do for detailed faith for now:
  @Override
  public String getDetailsText()
  {
    StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    // Logs the configured fraction next to the base details, so each scheduled run can be traced
    // to its setting.
    sb.append(String.format(" grazeFraction=%1$s", grazeFraction));
    
    return sb.toString();
  }


  //============================================================================
  // OVERRIDDEN methods...
  //============================================================================
  //--------------------------------------------------------------------------
  // Spatial-specific apply
  //--------------------------------------------------------------------------
  @Override 
  public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, 
      List<IDisturbance> dMgr) 
  {
    //Apply only when the current step phase matches the phase for which this model is configured,
    if (isEligibleStepPhase(isStepStart) && isEligibleThisJday(clock))
    {
      // Filter the spatially where list of cells to those eligible for
      // disturbance of the types considered by this model. 
      // If no cells eligible, don't create a Disturbance object (won't log this either).
      List<Integer> eligibleCells = new ArrayList<>(gS.getSidCount()); 
      // Sids are 1-based and inclusive. Each one is converted to a cell index before filtering.
      for (int iSid = 1; iSid <= gS.getSidCount(); iSid++)
      {
        int iCell = gS.getSidValueAt(iSid);      
        // Both the cover and the yearly occurrence must match for the cell to be grazed.
        if (isEligibleCover(iCell, gS) && isEligibleThisYear(iCell, clock, gS)) { //TODO: replace with hasDate()
          eligibleCells.add(iCell);
        } 
      } //loop over cells
      
      // No cells means no disturbance is queued and nothing is logged.
      if (eligibleCells.size() > 0) { //only create the disturbance if we have something to apply.
        // Cloned so the disturbance keeps today's date after the clock advances.
        Calendar nowDate = (Calendar) clock.getNow().clone(); 
        // The same fraction is applied to every eligible cell.
        IDisturbance iDisturbance = new GrazeDisturbance(
            nowDate, eligibleCells, grazeFraction, ageM);        
        dMgr.add(iDisturbance);
        GlobalState.anonLogger.info(new StringBuilder("Scheduled at ").append(
            DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(
            iDisturbance.getDetailsText()).toString());
      }
    }
  }
  //--------------------------------------------------------------------------
  
 
} //end class GrazeDisturbanceModel
