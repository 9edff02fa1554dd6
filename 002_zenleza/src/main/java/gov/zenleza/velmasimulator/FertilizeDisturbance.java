package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * A fertilization event for a fixed date and list of cells. Each valid cell gets the same NH4, NO3
 * and Humus amounts in gN/m2.
 */
public class FertilizeDisturbance extends BasicDisturbance {

	public enum DepositOption { SURFACE, SOIL }

	//model parameters (amounts of nitrogen components to add to cell)
	private float additionalNh4;
	private float additionalNo3;
	private float additionalHumus;
	
	/**
	 * SOIL applies only to NH4 and NO3. Humus always goes to SOIL whatever this option is.
	 */
	private DepositOption targetLayerOption = DepositOption.SOIL; // default
	
    /**
     * Construct a FertilizeDisturbance with the specified parameters.
     * @param when the simulated date/time when this disturbance is applied
     * @param where the list of cells where this disturbance is applied
     * @param additionalNh4 the amount of NH4 to add at the specified cells
     * @param additionalNo3 the amount of NO3 to add at the specified cells
     * @param additionalHumus the amount of HUMUS to add at the specified cells
     * @param ageM the AgeModifier that modifies the age at each specified cell because of this Disturbance
     */
    public FertilizeDisturbance(Calendar when, List<Integer> where, float additionalNh4, float additionalNo3, float additionalHumus, AgeModifier ageM) {
		super(when, where, ageM);
		this.additionalNh4 = additionalNh4;
		this.additionalNo3 = additionalNo3;
		this.additionalHumus = additionalHumus;
	}


    @Override
	public String getDisturbanceNameText() {
    	return "Fertilize Disturbance";
	}

    @Override
	public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, CellDataWriterManager cdwM, SpatialDataWriterManager sdwM) {
    	//apply this disturbance to each cell specified, and update daily measures.
    	double totalApplied = 0d;
    	GlobalState gS = simEngine.getGlobalState();
    	
    	//initialize relevant sparse pools as needed.
    	String keyTexts[] = new String[] {
			GlobalState.SparsePool.FERTILIZATION_HUMUS_ADDED_N.getKeyText(),
			GlobalState.SparsePool.FERTILIZATION_NH4_ADDED_N.getKeyText(),
			GlobalState.SparsePool.FERTILIZATION_NO3_ADDED_N.getKeyText()
    	};

        // Cleared before the loop so that the written overlays hold only the cells of this
        // application.
        for (String poolKeyText : keyTexts) {
            gS.clearSparsePool(poolKeyText);
        }
    	
    	for (Integer cellIndex : where) {
			int iCell = cellIndex;
			// Invalid cells return 0 but still count in where.size(). For example, 3 cells with
			// one invalid at 2+1+0.5 gN/m2 give totalApplied 7.0 and an average of 7.0/3, about
			// 2.333.
			double appliedToCell = fertilizeAt(iCell, additionalNh4, additionalNo3, additionalHumus, targetLayerOption, ageM, enableAutomaticSpatialReporting, gS, cdwM, sdwM); 

			totalApplied += appliedToCell;
			if (iCell < 0 || iCell >= gS.getCellCount() || !(gS.getFidAt(iCell) > 0 || gS.getFidAt(iCell) == -3)) {
				continue;
			}
			
			//update daily measures.
			int iDay = clock.getZeroBasedDayOfYear();
			CoverSpecies curCover = gS.getCoverAt(iCell);
			
			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_IN, iDay, 0, appliedToCell);
	        // Adds 1 per application, so the day's value counts disturbed cells rather than
	        // nitrogen.
	        curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_IN_CELLS, iDay, 0, 1.0F); 
		}
    	
    	// Guards an empty cell list, where 0/0 would otherwise give NaN.
    	double averagePerCell = where.size() > 0 ? totalApplied / where.size() : 0d;

    	//log appropriate messages
    	StringBuilder sb = new StringBuilder();
		
		sb.append("Applied ");
		sb.append(super.getDetailsText());
		sb.append(String.format(" for %1$d cells ",where.size()));
		sb.append(String.format(" totalApplied=%1$f", totalApplied));
		sb.append(String.format(" average per Cell=%1$f", averagePerCell));
		sb.append(" Application Amounts (gN/m2): ");
		sb.append(String.format(" NH4=%1$f (to %2$s)", additionalNh4, this.targetLayerOption));
		sb.append(String.format(" NO3=%1$f (to %2$s)", additionalNo3, this.targetLayerOption));
		sb.append(String.format(" Humus=%1$f (to %2$s)", additionalHumus, DepositOption.SOIL));
		VelmaSimulatorEngine.anonLogger.info(sb.toString());	

		//write sparse overlay as a sparse-cells (map) file.
		if (!gS.getAllOutputFileSuppression()) {
	    	
	    	// The fertilization overlays are written unlayered.
	    	int iLayer = SpatialDataWriter.NOT_LAYERED_LAYER_INDEX;

	        for (String poolKeyText : keyTexts)
			{
	        	Map<Integer, Float> sparsePool = gS.getSparseCells(poolKeyText, iLayer);
	        	
	        	if (sparsePool != null) {
	        		GlobalState.writeSpatialDataMapFile(gS, poolKeyText, iLayer, sparsePool, this.trimOutputToWatershedBoundary);
	    			// Cleared after writing so the next disturbance does not inherit these cells.
	    			// When output is suppressed, the pools are instead cleared at the start of the
	    			// next apply.
	    			gS.clearSparsePool(poolKeyText);
	        	}
	        }
		}
	}
	
    /**
     * Specify whether the NH4 and NO3 are added to SURFACE or SOIL, layer 0. Note: HUMUS is always added to SOIL, layer 0.
     * @param targetLayerOption must be either FertilizeDisturbance.DepositOption.SURFACE or .SOIL
     */
    public void setDepositionTargetOption(DepositOption targetLayerOption) {
		this.targetLayerOption = targetLayerOption;
	}

	
	/**
	 * Apply the fertilization disturbance (add the specified preset amounts) to the designated cell (if it has a valid FID or is orange water in a catchment).
	 * Note: NH4/NO3 go to the SURFACE or SOIL pool per targetLayerOption; Humus always goes to SOIL.
	 * 
	 * @param iCell
	 * @param additionalNh4
	 * @param additionalNo3
	 * @param additionalHumus
	 * @param targetLayerOption
	 * @param ageM
	 * @param autoSpatialReporting
	 * @param gS
	 * @param cdwM
	 * @param sdwM
	 * @return amount of N (nh4+no3+humus) applied to the cell (0 if the cell is invalid)
	 */
	protected static double fertilizeAt(int iCell, float additionalNh4, float additionalNo3, float additionalHumus, 
			DepositOption targetLayerOption, AgeModifier ageM, boolean autoSpatialReporting, 
			GlobalState gS, CellDataWriterManager cdwM, SpatialDataWriterManager sdwM) {
		// The cell is valid when its index is in range and its FID is positive or -3. Otherwise
		// nothing changes and 0 is returned.
		double nitrogenAppliedToCell = 0d;
		
		//apply this disturbance at the specified cell (FID -3 marks orange water in a catchment).
		if (iCell >= 0 && iCell < gS.getCellCount() && (gS.getFidAt(iCell) > 0 || gS.getFidAt(iCell) == -3)) {
			int iTargetLayer = (targetLayerOption == DepositOption.SURFACE ? 0 : 0);
			
			SpatialData nh4Pool = (targetLayerOption == DepositOption.SURFACE ? gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_NH4) : gS.getSpatialDataPool(GlobalState.SpatialPool.NH4));
			SpatialData no3Pool = (targetLayerOption == DepositOption.SURFACE ? gS.getSpatialDataPool(GlobalState.SpatialPool.SURFACE_NO3) : gS.getSpatialDataPool(GlobalState.SpatialPool.NO3));
			SpatialData humusPool = gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS);
			
			//apply NH4, NO3, and Humus to cell, depending on the user-options specified.
			double curNh4 = nh4Pool.getValueDbl(iCell, iTargetLayer);
			double finalNh4 = curNh4 + additionalNh4;
			nh4Pool.setValue(iCell, iTargetLayer, finalNh4);
				
			double curNo3 = no3Pool.getValueDbl(iCell, iTargetLayer);
			double finalNo3 = curNo3 + additionalNo3;
			no3Pool.setValue(iCell, iTargetLayer, finalNo3);
				
			double curHumus = humusPool.getValueDbl(iCell, 0);
			double finalHumus = curHumus + additionalHumus;
			humusPool.setValue(iCell, 0, finalHumus);
						
			// Sums the three added amounts, for example 2+1+0.5 = 3.5 gN/m2, regardless of which
			// pool received NH4 and NO3.
			nitrogenAppliedToCell = additionalNh4 + additionalNo3 + additionalHumus;
			
			//update sparse overlay as appropriate
    		if (autoSpatialReporting) {
    			// The overlays record the amount added per component, not the resulting pool
    			// value.
    			gS.setSparsePoolValueAt(GlobalState.SparsePool.FERTILIZATION_NH4_ADDED_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, additionalNh4, true);
    			gS.setSparsePoolValueAt(GlobalState.SparsePool.FERTILIZATION_NO3_ADDED_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, additionalNo3, true);
    			gS.setSparsePoolValueAt(GlobalState.SparsePool.FERTILIZATION_HUMUS_ADDED_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, additionalHumus, true);
    		}
						
			//apply age modifier to cell
			int newAge = ageM.getModifiedAge(gS.getCoverAgeAt(iCell));
			gS.setCoverAgeAt(iCell, newAge);
			
			//update appropriate cell measures
			if (cdwM != null) {
				ISimulatorClock clock = gS.getClock();
				
				cdwM.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_ADDED, nitrogenAppliedToCell);
	        	cdwM.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.FERTILIZATION_NH4_ADDED_N, additionalNh4);
	        	cdwM.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.FERTILIZATION_NO3_ADDED_N, additionalNo3);
	        	cdwM.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.FERTILIZATION_HUMUS_ADDED_N, additionalHumus);
			}
			
			//increment any changes in the spatial data writer manager.
			if (sdwM != null) {
				sdwM.setValueAt(SpatialDataWriterManager.SpatialPool.FERTILIZATION_NH4_ADDED.getKeyText(), iCell, 0, additionalNh4);
				sdwM.setValueAt(SpatialDataWriterManager.SpatialPool.FERTILIZATION_NO3_ADDED.getKeyText(), iCell, 0, additionalNo3);
				sdwM.setValueAt(SpatialDataWriterManager.SpatialPool.FERTILIZATION_HUMUS_N_ADDED.getKeyText(), iCell, 0, additionalHumus);
			}
		} else {
			VelmaSimulatorEngine.anonLogger.log(Level.WARNING, new StringBuilder("invalid location iCell=").append(iCell).append(" ignored.").toString());
		}
		
		return nitrogenAppliedToCell;
	}
}
