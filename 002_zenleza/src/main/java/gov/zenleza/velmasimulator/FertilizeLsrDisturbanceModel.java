package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * 
 * @see BasicDisturbanceModel
 *
 */
public class FertilizeLsrDisturbanceModel 
	extends BasicDisturbanceModel {
	
	//model parameters for amounts of each nitrogen component to add (gN/m^2)
	/**
	 * The NH4 (gN/m^2) to apply on any cell where this disturbance-model's disturbance occurs.
	 */
	@Description("The amount of NH4 (in gN/m^2) added to a cell when this model's disturbance occurs.")
	@Calibration
	private float additionalNh4;
	/**
	 * The NO3 (gN/m^2) to apply on any cell where this disturbance-model's disturbance occurs.
	 */
	@Description("The amount of NO3 (in gN/m^2) added to a cell when this model's disturbance occurs.")
	@Calibration
	private float additionalNo3;
	/**
	 * The HUMUS (gN/m^2) to apply on any cell where this disturbance-model's disturbance occurs.
	 */
	@Description("The amount of Humus (in gN/m^2) added to a cell when this model's disturbance occurs.")
	@Calibration
	private float additionalHumus;
	
	//option to specify either SURFACE or SOIL, layer 0 as appropriate for NH4/NO3
	/**
	 * Whether NH4/NO3 are applied to a cell's SURFACE or SOIL (FertilizeDisturbance.DepositOption). Humus is always added to SOIL.
	 */
	FertilizeDisturbance.DepositOption targetLayerOption;
	
	@Description({
		"Specifies whether NH4 and NO3 amounts are added to a cell's SURFACE or to layer 1 of its SOIL.",
		"Valid values are SURFACE and SOIL, default is SOIL.",
		"(Humus is always added to layer 1 of a cell's SOIL, regardless of this parameter's setting.)"})
	@InitializationDefault("SOIL")
	@Calibration 
	private void depositionTargetOption(String propertyText) {
		// Set before parsing, so a failed parse leaves SOIL in place even though the exception
		// propagates.
		this.targetLayerOption = FertilizeDisturbance.DepositOption.SOIL; // default if property is invalid or missing
		try{
			// valueOf needs the exact upper-case constant name. Values such as "soil" or null fail
			// and are rethrown as IllegalArgumentException.
			this.targetLayerOption = FertilizeDisturbance.DepositOption.valueOf(propertyText);
		} catch (Exception ex) {
			String failMsg = new StringBuilder("FAIL: depositiontTargetOption invalid value=").
					append(propertyText == null ? "null" : propertyText).
					toString();
			throw new IllegalArgumentException(failMsg, ex);	
		}
	}
	
    /**
     * Constructor for a FertilizeLsrDisturbanceModel().
     * 
     * @param modelDirectory the model's directory
     * @param modelProps the model's property file settings
     */
    public FertilizeLsrDisturbanceModel(File modelDirectory, Properties modelProps) {
		super(modelDirectory, modelProps);
	}

    @Override
	public String getModelNameText() {
		return "Fertilize LSR Disturbance Model";
	}
	
    @Override
	public String getDetailsText() {    	
    	// Starts from the short details and appends the thresholds, amounts and active loops,
    	// years and Julian days.
    	StringBuilder sb = new StringBuilder(super.getShortDetailsText());
    	
    	sb.append(String.format(" ageThreshold={%1$s}", Utils.makeString(ageThresholds, " ")));
	
		//write additional disturbance amounts
    	sb.append(" Additional (gN/m2): ");
    	sb.append(new StringBuilder(" NH4=").append(additionalNh4).toString());
    	sb.append(new StringBuilder(" NO3=").append(additionalNo3).toString());
    	sb.append(new StringBuilder(" Humus=").append(additionalHumus).toString());
    	sb.append(new StringBuilder(" depositionTargetOption=").append(targetLayerOption).toString());

    	sb.append(" Active on");
		sb.append(new StringBuilder(" Loops=[").append(Utils.makeCompactString(activeLoops)).append("]").toString());
		sb.append(new StringBuilder(" Years=[").append(Utils.makeCompactString(activeYears)).append("]").toString());
		sb.append(new StringBuilder(" Jdays=[").append(IntegerRange.makeCompactString(activeJdays)).append("]").toString());
	
		return sb.toString();
	}

    @Override
	public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> dMgr) {
		// Nothing is scheduled outside the active loops, years and days or the matching step
		// phase.
		if (isEligibleNow(isStepStart, clock)) {
			GlobalState gS = simEngine.getGlobalState();
			
			//determine which cells are eligible.
			List<Integer> eligibleCells = new ArrayList<Integer>(gS.getSidCount());
	        
			// Visits cells through their SID indices. The list is presized to the SID count, its
			// largest possible size.
			for (int iSid = 0; iSid < gS.getSidCount(); iSid++) {
	        	int iCell = gS.getSidAt(iSid);
	        	
	        	//only interested in cells that are eligible.
	        	if (isEligibleCover(iCell, gS)
	        			&& isEligibleAge(iCell, gS)
	        			&& isEligibleFilteredCell(iCell)) {
	        		eligibleCells.add(iCell);
	        	}
	        }
			
			// No disturbance is created when no cell qualifies, so FertilizeDisturbance never
			// receives an empty list from here.
			if (eligibleCells.size() > 0) { // eligible cells are available, so construct a DI for them.
				// clone the now value from the clock.
				Calendar nowDate = (Calendar)clock.getNow().clone();
				
				FertilizeDisturbance iDisturbance = new FertilizeDisturbance(nowDate, eligibleCells, additionalNh4, additionalNo3, additionalHumus, ageM);
	
				//set appropriate options
				iDisturbance.setAutomaticSpatialReporting(enableAutomaticSpatialReporting);
				iDisturbance.setTrimOutputtoWatershedBoudnary(trimOutputToWatershedBoundary);
				// Needed because FertilizeDisturbance otherwise keeps its own SOIL default.
				iDisturbance.setDepositionTargetOption(this.targetLayerOption);
				
				//add to disturbance manager's buffer for possible queuing.
				dMgr.add(iDisturbance);
				
				//log appropriate message
				VelmaSimulatorEngine.anonLogger.info(new StringBuilder("Scheduled at ").append(DisturbanceModelManager.getStepPhaseText(isStepStart)).append(" ").append(iDisturbance.getDetailsText()).toString());	
			}
		}
		
	}
}
