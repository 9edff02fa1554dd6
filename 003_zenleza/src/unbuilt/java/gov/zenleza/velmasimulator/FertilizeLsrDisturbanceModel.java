package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

//==============================================================================
// The LSR fertilize disturbance model.
//   Fertilize like a Basic Disturbance with a sub-set of Spatial disturbance
//   options that filter the cells eligible
//   for disturbance based on their location (in or through a mapped set of 
//   cell locations) or current properties (state or age within a specified range). 
//==============================================================================
public class FertilizeLsrDisturbanceModel extends BasicDisturbanceModel {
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
  public FertilizeLsrDisturbanceModel(File modelDirectory, Properties modelProps)
  {
    super(modelDirectory, modelProps);
  }


  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getModelNameText()
  {
    return "Fertilize LSR Disturbance Model";
  }
  
  @Override
  public String getDetailsText()
  {
    StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    // ageThreshold comes from the base class and is shown because the age filter uses it.
    sb.append(String.format(" ageThreshold=%1$s", ageThreshold));
        
    sb.append(" Additional (gN/m2): ");
    sb.append(" NH4=" + additionalNh4);
    sb.append(" NO3=" + additionalNo3);
    sb.append(" Humus=" + additionalHumus);
    
    sb.append(" Added on");
    // Lists the loops, years and days on which this model is active, so the log shows when
    // fertilizer can be added.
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
    // A single base-class gate decides whether this step phase and day are active. Cell filtering
    // happens only after it passes.
    if (isEligibleNow(isStepStart, clock)) 
    {
      // Filter the basic where list of cells to those eligible for
      // disturbance of the types considered by this model. If no cells
      // remain eligible, don't create a Disturbance object (won't log).
      List<Integer> eligibleCells = new ArrayList<>(gS.getSidCount());
      for (int iSid = 1; iSid <= gS.getSidCount(); iSid++)
      {
        int iCell = gS.getSidValueAt(iSid);
        // A cell must match cover, fall within the age range and pass the mapped-cell filter. The
        // checks run in that order and stop at the first failure.
        if (isEligibleCover(iCell, gS) && isEligibleAge(iCell, gS) 
            && isEligibleFilteredCell(iCell)) {
          eligibleCells.add(iCell);
        } 
      } //loop over cells
      
      // An empty eligible list queues nothing and logs nothing.
      if (eligibleCells.size() > 0) { //only create the disturbance if we have something to apply.
        // Cloned so the stored date stays fixed while the clock moves on.
        Calendar nowDate = (Calendar) clock.getNow().clone();
        // This builds the same FertilizeDisturbance type as the mapped fertilize model, so both
        // produce identical disturbance entries.
        IDisturbance iDisturbance = new FertilizeDisturbance(
            nowDate, eligibleCells,  additionalNh4, additionalNo3, additionalHumus, ageM);      
        dMgr.add(iDisturbance);
        GlobalState.anonLogger.info(new StringBuilder("Scheduled at ").append(
            DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(
            iDisturbance.getDetailsText()).toString());
      }
    }
  }
  
 
} //end class FertilizeLsrDisturbanceModel
