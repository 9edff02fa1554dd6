package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

//==============================================================================
// The fertilize disturbance model.
//==============================================================================
public class FertilizeDisturbanceModel extends MappedOccurrenceDisturbanceModel 
{
  // Instance data
  // ...variables for data available from spatial input file (via base classes)
  @Description("The amount of NH4 (in gN/m^2) added to a cell when this model's disturbance occurs.")
  @Calibration
  private float additionalNh4; // gN/m^2, read from model parameters file and passed to disturbance.
  
  @Description("The amount of NO3 (in gN/m^2) added to a cell when this model's disturbance occurs.")
  @Calibration
  private float additionalNo3; // gN/m^2, read from model parameters file and passed to disturbance.
  
  @Description("The amount of Humus (in gN/m^2) added to a cell when this model's disturbance occurs.")
  @Calibration
  private float additionalHumus; // gN/m^2, read from model parameters file and passed to disturbance.
  
  

  //============================================================================
  // Constructor
  //============================================================================
  /**
   * Constructor.
   * @param modelDirectory The File object for the Model's directory.
   * @param modelProps The Properties object containing the Model's parameters. 
   */
  public FertilizeDisturbanceModel(File modelDirectory, Properties modelProps)
  {
    super(modelDirectory, modelProps);
  }


  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getModelNameText()
  {
    return "Fertilize Disturbance Model";
  }
  
  // Not required, but do for detailed faith for now:
  @Override
  public String getDetailsText()
  {
    StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    // %1$s prints the float the same way String.valueOf would, so 1.5 appears as "1.5".
    sb.append(String.format(" additionalNh4=%1$s", additionalNh4));
    sb.append(String.format(" additionalNo3=%1$s", additionalNo3));
    sb.append(String.format(" additionalHumus=%1$s", additionalHumus));
    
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
    //Apply only in the configured step phase, on an eligible day of year.
    if (isEligibleStepPhase(isStepStart) && isEligibleThisJday(clock))
    {
      // Filter the spatially where list of cells to those eligible for
      // disturbance of the types considered by this model. 
      // If no cells eligible, don't create a Disturbance object (won't log this either).
      List<Integer> eligibleCells = new ArrayList<>(gS.getSidCount()); 
      // Sids run from 1 to getSidCount() inclusive. Each is mapped to a cell index, so
      // eligibleCells holds cell indices, not sids.
      for (int iSid = 1; iSid <= gS.getSidCount(); iSid++)
      {
        int iCell = gS.getSidValueAt(iSid);      
        // A cell must pass both the cover check and the yearly occurrence check. The cover check
        // runs first and short-circuits the year lookup.
        if (isEligibleCover(iCell, gS) && isEligibleThisYear(iCell, clock, gS)) { //TODO: replace with hasDate()
          eligibleCells.add(iCell);
        } 
      } //loop over cells
      
      // When no cell qualifies, no disturbance is queued and nothing is logged for this day.
      if (eligibleCells.size() > 0) { //only create the disturbance if we have something to apply.
        // Calendar.clone gives the disturbance its own date object, so a later change to the
        // clock's Calendar cannot move it.
        Calendar nowDate = (Calendar) clock.getNow().clone(); 
        // The three amounts are passed as configured, in gN/m^2, in the order NH4, NO3, Humus.
        IDisturbance iDisturbance = new FertilizeDisturbance(
            nowDate, eligibleCells,  additionalNh4, additionalNo3, additionalHumus, ageM);        
        dMgr.add(iDisturbance);
        GlobalState.anonLogger.info(new StringBuilder("Scheduled at ").append(
            DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(
            iDisturbance.getDetailsText()).toString());
      }
    }
  }
  //--------------------------------------------------------------------------
  
 
} //end class FertilizeDisturbanceModel
