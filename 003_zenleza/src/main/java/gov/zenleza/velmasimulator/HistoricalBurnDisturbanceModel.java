package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

//==============================================================================
// The historical burn disturbance model.
//==============================================================================
public class HistoricalBurnDisturbanceModel extends HistoricalDisturbanceModel 
{
  // Instance data
  // ...variables for data configured via model parameters (global application in simulation)
 
  @Description({"The burn loss constant used to calculate the per-pixel burn fraction.",
    	    "burnFraction = exp(-burnLossK * saturationFraction)", "Value must be >= 0"})
  @Calibration
  private float burnLossK; //TODO: this should be move to historical burn data: The burn loss constant used to calculate the per-pixel burn fraction.
  

  
  //============================================================================
  // Constructor
  //============================================================================
  /**
   * Constructor.
   * @param modelDirectory The File object for the Model's directory.
   * @param modelProps The Properties object containing the Model's parameters. 
   */
  public HistoricalBurnDisturbanceModel(File modelDirectory, Properties modelProps)
  {
    // burnLossK and the historical per-cell dates are loaded through the base constructor.
    super(modelDirectory, modelProps);
  }


  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getModelNameText()
  {
    return "Historical Burn Disturbance Model";
  }
  
  @Override
  public String getDetailsText()
  {
    StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    // Logs the loss constant used for every burn this model schedules.
    sb.append(String.format(" burnLossK=%1$s", burnLossK));
    
    return sb.toString();
  }


  //============================================================================
  // OVERRIDDEN methods...
  //============================================================================
  //--------------------------------------------------------------------------
  // Historical burn-specific apply
  //--------------------------------------------------------------------------
  @Override 
  public void apply(boolean isStepStart, ISimulatorClock clock, GlobalState gS, 
      List<IDisturbance> dMgr) 
  {
    //Apply only when the current step phase matches the phase for which this model is configured,
    if (isEligibleStepPhase(isStepStart))
    {
      // Filter the historical map of cells to those eligible for burning on the day of year specified in 
      // the entry (if any)
      int yearNow = clock.getYear();
      // The year and day are read once, so every cell is compared against the same date.
      int jDayNow = clock.getDayOfYear();
      List<Integer> eligibleCells = new ArrayList<>(gS.getSidCount()); 
      for (int iSid = 1; iSid <= gS.getSidCount(); iSid++)
      {
        int iCell = gS.getSidValueAt(iSid);      
        // There is no day-of-year gate. A cell burns only when its historical entry matches
        // today's year and day.
        if (hasDate(iCell, yearNow, jDayNow)) {
          eligibleCells.add(iCell);
        } 
      } //loop over cells
      
      // No matching cells means nothing is queued or logged.
      if (eligibleCells.size() > 0) { //only create the disturbance if we have something to apply.
        // Cloned so the burn keeps today's date after the clock advances.
        Calendar burnDate = (Calendar) clock.getNow().clone(); 
        // Per the parameter description, burnFraction = exp(-burnLossK x saturationFraction). With
        // burnLossK 2 and saturation 0.5 that gives exp(-1), about 0.37.
        IDisturbance iDisturbance = new BurnDisturbance(
            burnDate, eligibleCells, burnLossK, ageM);        
        dMgr.add(iDisturbance);
        GlobalState.anonLogger.info(new StringBuilder("Scheduled at ").append(
            DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(
            iDisturbance.getDetailsText()).toString());
      }
    }
  }
  //--------------------------------------------------------------------------
  
 
} //end class HistoricalBurnDisturbanceModel
