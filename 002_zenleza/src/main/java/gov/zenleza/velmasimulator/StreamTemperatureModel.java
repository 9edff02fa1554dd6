package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ITopographicData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 
 * This StreamTemperatureModel class forms the basis for modeling and updating
 * stream temperature in the Velma hillslope model.
 * 
 */
public class StreamTemperatureModel {

    /**
     * Maximum runoff observed in the channel cells so far.
     */
    private double maxGgw = 0;

    /** Getter for max ggw value. */
    double getMaxGgw() {
        return this.maxGgw;
    }

    /** Set max ggw value. */
    void setMaxGgw(double maxGgw) {
        this.maxGgw = maxGgw;
    }

    /**
     * Specific heat capacity of water (J/kg/°C).
     */
    final double inputCw = 4184;

    /**
     * Latent heat of vaporization of water (J/kg).
     */
    final double inputLv = 2440000;

    final double rho = 1000; // density of water kg/m3

    /**
     * Bed slope not to be confused with slope that makes up the input table
     * 'slope'
     */
    final double hsb = 6.7;
    
    /**
     * Specific heat of water for this model.
     */
    final double specificHeatOfWater = 4.200;//kJ/kg/°C
    
    /**
     * List of numerators (one for each stream neighbor) that if all divided
     * by a single denominator, gives the final blended temperature.
     */
    protected List<Double> partialNumerators = new ArrayList<>();


	/**
	 * List of denominators (one for each stream neighbor) that if all divided
     * into a single numerator, gives the final blended temperature.
	 */
    protected List<Double> partialDenominators = new ArrayList<>(); 
    
    public static final double DEFAULT_INITIAL_WATER_SURFACE_TEMPERATURE_VALUE = 12.0;
    
    /**
     * Every cell first gets the default 12.0, then channel cells are overwritten with 9.3, so the
     * second loop has to run after the first. Non-channel cells keep 12.0. The running maximum
     * runoff starts again at 0.
     */
    public void initializeForRun(GlobalState gS) {
        setMaxGgw(0);
        // -- Default initialization
        SpatialData poolSurfaceWaterT = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
        for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
            poolSurfaceWaterT.setValue(iCell, 0, StreamTemperatureModel.DEFAULT_INITIAL_WATER_SURFACE_TEMPERATURE_VALUE);
        }
        // -- USFS initialization
        SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
        float initialTemp = 9.3f;
        for (int iCell = 0; iCell < gS.getCellCount(); iCell++) {
        	if (gS.isChannelCell(iCell)) {
        		waterSurfaceTPool.setValue(iCell, 0, initialTemp);
        	}
        }
    }
    
    /**
     * Call before gathering terms for each cell; otherwise terms from the previous cell are added
     * into the next cell's blend.
     */
    public void resetBlendingTerms() {
    	this.partialNumerators.clear();
    	this.partialDenominators.clear();
    }
    		
	/**
	 * Adds the blending terms due to one neighbor, It updates the numerator and
	 * denominator of the blending terms list.
	 * @param iCell
	 * @param iAdjacent
	 * @param qin
	 * @param simEngine
	 */
    public void gatherBlendingTerms(int iCell, int iAdjacent, double qin, VelmaSimulatorEngine simEngine) {
    	// Each call appends one numerator and one denominator at the same index, so the two lists
    	// stay the same length. The specific heat cancels in the ratio, leaving a flow-weighted
    	// mean temperature.
    	GlobalState gS = simEngine.getGlobalState();
        SpatialData poolSurfaceWaterT = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
        // Determine Upstream Temperatures
        // -- IMPORTANT!!! - for numerical stability, we are always using the previous water surface temperature,
        // -- but later we will replace that with the latest calculated value (thereby severing any dependency).
        double adjacentSurfaceWaterT = poolSurfaceWaterT.getValueDbl(iAdjacent, 0);
        // -- If this neighbor is also a dependency, then use the temporary stored value of itself to break the dependency.
        if (gS.dependencyData.isDependentUpon(iAdjacent)) {
        	// A neighbor that depends on this cell gives its stored value for the current step
        	// instead of the pool value, which breaks the cycle between the two cells.
        	adjacentSurfaceWaterT = gS.dependencyData.GetWaterSurfaceT(iAdjacent, gS.getClock().getStep());
        }
        // -- Store the components for blending at the very end.
        this.partialNumerators.add(qin * adjacentSurfaceWaterT * this.specificHeatOfWater);
        this.partialDenominators.add(qin * this.specificHeatOfWater);
    }
    
    /**
     * Completes the blending terms and computes the new blended temperature.
     * @param iCell
     * @param simEngine
     */
    public void computeFinalBlending(int iCell, VelmaSimulatorEngine simEngine){
    	// Mixes the water already standing in the cell with every gathered inflow. Example: 2
    	// units at 10°C plus an inflow of 1 at 16°C gives (20 + 16) / 3 = 12°C.
    	GlobalState gS = simEngine.getGlobalState();
        SpatialData waterStoredPool = gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER);
        SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
        // Update the final blending with the terms from the taken from the upstream neighbors.
    	double iCellWaterAmount = waterStoredPool.getValueDbl(iCell, 0);
    	double iCellSurfaceWaterT = waterSurfaceTPool.getValueDbl(iCell, 0);
    	double iCellNumerator = iCellWaterAmount * iCellSurfaceWaterT * specificHeatOfWater;
    	double iCellDenominator = iCellWaterAmount * specificHeatOfWater;
    	// Get the numerator and denominator for the final blending by summing the individual components.
    	double fullNumerator = iCellNumerator;
    	// The ratio needs a nonzero total. Zero standing water with no gathered terms gives 0/0.
    	double fullDenominator = iCellDenominator;
    	for (int i = 0; i < this.partialNumerators.size(); i++) {
    		fullNumerator += this.partialNumerators.get(i);
    		fullDenominator += this.partialDenominators.get(i);
    	}
        // Compute the blending to get the final temperature for the current time step.
        double fullBlending = fullNumerator / fullDenominator;
        // Update the temporary storage so that downstream neighbors can know the newest temperature.
        waterSurfaceTPool.setValue(iCell, 0, fullBlending);
    }
     
    /**
     * Only channel cells are changed; other cells leave the pool untouched.
     */
    public void updateStreamTemperature(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine) throws IOException 
    {
    	
		// USFS Model - Uses a lot of variables plus spatial 3-d layer for non-channel cells upstream delineations...
    	
    	GlobalState gS = simEngine.getGlobalState();

        SpatialData irradiancePool = gS.getSpatialDataPool(GlobalState.SpatialPool.IRRADIANCE);
        SpatialData waterSurfaceTPool = gS.getSpatialDataPool(GlobalState.SpatialPool.WATER_SURFACE_TEMPERATURE);
        SpatialData soilLayersTpool = gS.getSpatialDataPool(GlobalState.SpatialPool.GROUND_TEMPERATURE_LAYERS); // 4 layers
        
        // -- Set Tunable Parameters for Area Delineation Groundwater Fluxes (for Non-channel and Channel influences)
        // -- -- Minimum weight a soil layer needs to contribute to the stream temperature.
        double infThreshold= 0.01;
        // -- -- Number of cells (NonChannel Spatial Layers) that get factored into the influences to stream values.
        int cellLimit_CHANNEL = 10;
        // Channel tracing counts the start cell toward its limit. Non-channel tracing counts only
        // the cells it adds.
        int cellLimit_NONCHANNEL = 20;
        
        // ** Implement the model equations at each channel cell
        if (gS.isChannelCell(iCell)) {
		
	        double outputTw=0;
	        
	        // ---------------------
	        // -- Start the Matrix of Inputs for the Model
	        // ---------------------
	        
	        // -- global radiation at iCell
	        double penumbraInput = irradiancePool.getValueDbl(iCell, 0);
	         
	        double inputAveTa = gS.getAirTemperature(iCell); // ambient air temperature
	        
	        // -- Setting input antecedent Tw for calculating qsb equation - slope sensitivity.
	        double inputTw = waterSurfaceTPool.getValueDbl(iCell, 0); // previous stream temperature
	        
	        double snowMeltContribution = gS.getSnowMelt(iCell); // snowMelt at iCell
	        
	        // -- This is the estimate of data resolution (cell size) in VELMA
	        double resolutionInVelma = gS.getCellSize();
	        
	        // -- Flow accumulation at iCell
	        double faccInVelma = gS.getFaccAt(iCell);
	        
	        // -- Set undetermined variables for w, d
	        double weightValue = 0;
	        double sumVolumeforWeighting = 0;
	        double maxStageHt = 1.0;
	        double minInputGgw = 0;
	        // The running maximum is raised before inputD is computed, so inputGgw never exceeds
	        // maxInputGgw for this call.
	        double gSmaxInputGgw = getMaxGgw();
	   
	        // -- Comparing to keep track of max observed values
	        if (gS.getChannelCellRunoff(iCell, 0) > gSmaxInputGgw) {
	        	setMaxGgw(gS.getChannelCellRunoff(iCell, 0)) ;
	        }
	        
	        double maxInputGgw = getMaxGgw();
	        double inputGgw = gS.getChannelCellRunoff(iCell, 0); // amount of water flowing from groundwater to this location
	        // Reduces to maxStageHt * inputGgw / maxInputGgw. Example: maximum 4 and runoff 1 give
	        // 0.25 m, which stays within 0 to maxStageHt for non-negative runoff.
	        double inputD = maxStageHt * ((maxInputGgw - (maxInputGgw - inputGgw)) / (maxInputGgw - minInputGgw)); //meters
	        
	        // -- Setting defaults for the temp contributions (3D array mapped spatial layers from VELMA
	        List<Double> streamWaterVolumeWeightList_NonChannel = new ArrayList<>();
	        List<Double> streamWaterTempList_NonChannel = new ArrayList<>();
	        List<Double> weightedValues_NonChannel = new ArrayList<>();
	        double nonchannel_Volume = 0;
	        double averageTemp_NonChannel_Weighted =0;
	        // -- Get Average temperature of Non-channel cells
	        // Get infulences for iCell based on dataset thresholds cht mapping and density region VELMA representation
	        List<Integer> nonCh_to_Ch = getNonChannelDelineationInfluenceTemp_usingChtThreshold(gS, iCell, gS.cht, cellLimit_NONCHANNEL);   
	        // If at least one influence cell is found, its soil layers are blended. With no cells,
	        // the average of qualifying neighbors is used instead.
	        if (nonCh_to_Ch.size() > 0)
	        	{   
	        		// -- Loop over cells
					for ( int i = 0; i < nonCh_to_Ch.size(); i++) {
							// Only layers with positive moisture are appended, and each one adds
							// to both lists together, so weights and temperatures stay aligned by
							// index.
							int thisIcell = nonCh_to_Ch.get(i);
							// -- Top surface layer
							if (gS.getSoilMoistureAt(thisIcell, 0) > 0)
							{
								streamWaterVolumeWeightList_NonChannel.add((double) (gS.getSoilMoistureAt(thisIcell, 0)));
								streamWaterTempList_NonChannel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 0)));
							}
							// -- Second layer
							if (gS.getSoilMoistureAt(thisIcell, 1) > 0)
							{
								streamWaterVolumeWeightList_NonChannel.add((double) (gS.getSoilMoistureAt(thisIcell, 1)));
								streamWaterTempList_NonChannel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 1)));
							}
							// -- Third layer
							if (gS.getSoilMoistureAt(thisIcell, 2) > 0)
							{
								streamWaterVolumeWeightList_NonChannel.add((double) (gS.getSoilMoistureAt(thisIcell, 2)));
								streamWaterTempList_NonChannel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 2)));
							}
							// -- Fourth layer
							if (gS.getSoilMoistureAt(thisIcell, 3) > 0)
							{
								streamWaterVolumeWeightList_NonChannel.add((double) (gS.getSoilMoistureAt(thisIcell, 3)));
								streamWaterTempList_NonChannel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 3)));
							}
					}
	
					// Get weights
					weightedValues_NonChannel = calWeights(streamWaterVolumeWeightList_NonChannel, streamWaterTempList_NonChannel);

					// Calculate final weighted temperature
					// applies a threshold on the weights
					float defaultV = 0; // value used when there are no weights
					// If every layer was dry, calWeights returns an empty list and this yields
					// defaultV (0). It does not fall back to the kernel average.
					averageTemp_NonChannel_Weighted = blendTerms(weightedValues_NonChannel, streamWaterTempList_NonChannel, infThreshold, defaultV);
	
	        	} 
	        else 
	        	{ // kernel smoothing based on threshold of cht  
		        	averageTemp_NonChannel_Weighted = kernelAverageSpatialSurface_withCht(iCell, waterSurfaceTPool, gS, 0);
				}
	        
			// -- Setting defaults for the temp contributions (3D array mapped spatial layers from VELMA
			List<Double> streamWaterTempList_Channel = new ArrayList<>();
			List<Double> streamWaterVolumeWeightList_Channel = new ArrayList<>();
			List<Double> weightedValues_Channel = new ArrayList<>();
			
			double channel_Volume = 0;
	        double averageTemp_Channel_Weighted =0;
			// -- Get Average temperature of Channel cells
			// Get infulences for iCell based on dataset thresholds cht mapping and density region VELMA representation
			List<Integer> ch_to_Ch = getChannelDelineationInfluenceTemp_usingChtThreshold(gS, iCell, gS.cht, cellLimit_CHANNEL);   
	        // Same selection and fallback as the non-channel block, applied to the traced channel
	        // cells.
	        if (ch_to_Ch.size() > 0)
	        	{   
					// -- Loop over cells
					for ( int i = 0; i < ch_to_Ch.size(); i++) {
						int thisIcell = ch_to_Ch.get(i);
						// -- Top surface layer
						if (gS.getSoilMoistureAt(thisIcell, 0) > 0)
						{
							streamWaterVolumeWeightList_Channel.add((double) (gS.getSoilMoistureAt(thisIcell, 0)));
							streamWaterTempList_Channel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 0)));
						}
						// -- Second layer
						if (gS.getSoilMoistureAt(thisIcell, 1) > 0)
						{
							streamWaterVolumeWeightList_Channel.add((double) (gS.getSoilMoistureAt(thisIcell, 1)));
							streamWaterTempList_Channel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 1)));
						}
						// -- Third layer
						if (gS.getSoilMoistureAt(thisIcell, 2) > 0)
						{
							streamWaterVolumeWeightList_Channel.add((double) (gS.getSoilMoistureAt(thisIcell, 2)));
							streamWaterTempList_Channel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 2)));
						}
						// -- Fourth layer
						if (gS.getSoilMoistureAt(thisIcell, 3) > 0)
						{
							streamWaterVolumeWeightList_Channel.add((double) (gS.getSoilMoistureAt(thisIcell, 3)));
							streamWaterTempList_Channel.add((double) (soilLayersTpool.getValueDbl(thisIcell, 3)));
						}
					}

					// Get weights
					weightedValues_Channel = calWeights(streamWaterVolumeWeightList_Channel, streamWaterTempList_Channel);

					// Calculate final weighted temperature
					// applies a threshold on the weights
					float defaultV=0; // value used when there are no weights
					averageTemp_Channel_Weighted = blendTerms(weightedValues_Channel, streamWaterTempList_Channel, infThreshold, defaultV);
	
	        	
	        	} 
	        else 
	        	{ // kernel smoothing based on threshold of cht  
		        	averageTemp_Channel_Weighted = kernelAverageSpatialSurface_withCht(iCell, waterSurfaceTPool, gS, 0);
				}
	        
	        // --- Get the weighted temperature (NonChannel - channel)
	        double averageTemp = (averageTemp_Channel_Weighted + averageTemp_NonChannel_Weighted)/2; // for the moment simply mix the contributions
	        
	        // Both halves count equally, however many cells each one drew on.
	        double priorTemp = waterSurfaceTPool.getValueDbl(iCell, 0);
	        
	        double calibrationFactor = 1;
	        double todaysAvgAT = gS.getAirTemperature(iCell);
			if (gS.getClock().getYear() >= 2011)
			{
				todaysAvgAT += 4.5; // hack
			}
			// get this cell's irradiance reducer
	        double penumbraIndex = getIrradianceModifiedTemperature(iCell, calibrationFactor, todaysAvgAT, gS);
	        // raise the temperatures
	        penumbraIndex += 0.75; // hack

	        inputTw = priorTemp;
	        inputGgw = inputD/100;
	        double inputTgw = averageTemp;
	        double baseTemp = 8.0;
	         
	        double irradianceEnhancement = 1.0;
	        // Example: air 10°C and index 0.75 + 0.75 = 1.5 give 8 + 0.75 * 10 * 1.5 = 19.25°C.
	        outputTw = baseTemp + (0.75*todaysAvgAT*penumbraIndex*irradianceEnhancement);
	        
	        // Example: a soil/channel mix of 10°C and 19.25°C stores 14.625°C.
	        averageTemp = (averageTemp+outputTw)/2; // split the difference - not eliminating contributions from upstream entirely
	       
	        // -------------------
	        // -- Save the updateStreamTemperature for this cell (single or multi)
	        // -------------------	        
			waterSurfaceTPool.setValue(iCell, 0, averageTemp);
			
			streamWaterVolumeWeightList_NonChannel.clear();
			streamWaterTempList_NonChannel.clear();
			weightedValues_NonChannel.clear();
			
			streamWaterVolumeWeightList_Channel.clear();
			streamWaterTempList_Channel.clear();
			weightedValues_Channel.clear();
        
        }
    }
    
    /**
     * Get the irradiance reducer for a cell: the cell irradiance relative to the
     * area maximum, scaled by the calibration factor.
     * @param iCell
     * @param calibrationFactor
     * @param baseT
     * @param gS
     * @return the irradiance reducer for the cell.
     */
    public static double getIrradianceModifiedTemperature(int iCell, double calibrationFactor, double baseT, GlobalState gS)
    {
    	// With calibrationFactor 1 the reducer equals cell irradiance divided by the area maximum.
    	// Example: 600 / 800 gives 0.75. A factor of 0 always gives 1.
    	double cellIrradiance = gS.getValueAt(GlobalState.SpatialPool.IRRADIANCE.getKeyText(), iCell, 0);
    	// get max irradiance
	    double areaIrradianceMax = gS.getMaxAreaIrradiance();;

	    // calibration
	    double reducer = 1-(calibrationFactor*(1-(cellIrradiance/areaIrradianceMax))) ;
	    double modAirTemp = baseT * reducer;
	    return reducer;
    }

    /**
     * gS.cht is compared with the natural log of flow accumulation. Example: facc 100 gives about
     * 4.6.
     */
    public static double kernelAverageSpatialSurface_withCht(int iCell, SpatialData spatialPool, GlobalState gS, double average) {
        ITopographicData topo = gS;
        int count = 0;
        for (int k = 1; k < 9; k++) {
            int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
            double logFacc = Math.log(topo.getFaccAt(iAdjacent));
            if (iAdjacent != -1 && logFacc >= gS.cht) {
                average += spatialPool.getValueDbl(iAdjacent, 0);
                count++;
            }
        }
        // If no neighbor qualifies, the cell's own value is returned unchanged.
        average = count > 0 ? average / count : spatialPool.getValueDbl(iCell, 0);
        return average;
    }
    
    
    /**
     * Breadth-first walk upstream from iOutlet. iOutlet itself is the first entry, and it includes
     * neighbors above the threshold whose flow direction points into the current cell. It stops at
     * cellLimit cells or when the queue empties.
     */
    public static List<Integer> getChannelDelineationInfluenceTemp_usingChtThreshold(
    		ITopographicData topo, 
    		int iOutlet, 
    		double chtThreshold, 
    		int cellLimit)
    {
        List<Integer> watershed = new ArrayList<Integer>();
        Queue<Integer> toProcess = new LinkedList<Integer>();
        toProcess.add(iOutlet);
        int cellsProcessed = 0;
        // Limit number of processed cells
        while (cellsProcessed < cellLimit) {
        	// An empty queue forces cellsProcessed to the limit, which ends the loop.
        	if (!toProcess.isEmpty()) {
        		// Get the next cell ID in queue
        		int iCell = toProcess.remove();
        		watershed.add(iCell);
        		cellsProcessed++;
        		// Queue the next series of immediate upstreams
	        	for (int k = 1; k < 9; k++) {
	        		int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
	        		if (iAdjacent != -1) {
	        			// The adjacent cell may not be upstream, so check the flow direction before upstreaming.
	        			int dir = topo.getFdirAt(iAdjacent);
	                    double logFacc = Math.log(topo.getFaccAt(iAdjacent));
	        			if (dir > 0 && logFacc > chtThreshold) {
		        			int fdirCell = topo.getAdjacentCellIndex(iAdjacent, dir);
		        			if (fdirCell == iCell) {
		        				// This is indeed upstream!  Put it in the queue for processing.
		        				toProcess.add(iAdjacent);
		        			}
	        			}
	        		}
	        	}
        	} else {
        		// We are out of cells to read, so indicate to exit
        		cellsProcessed = cellLimit;
        	}        	
        }
        return watershed;
    }
    
    /**
     * Walks the same upstream channel but never adds iOutlet. It collects neighbors below the
     * threshold with a positive flow direction. Neighbors exactly at the threshold are neither
     * added nor queued.
     */
    public static List<Integer> getNonChannelDelineationInfluenceTemp_usingChtThreshold(
    		ITopographicData topo, 
    		int iOutlet, 
    		double chtThreshold, 
    		int cellLimit)
    {
        List<Integer> watershed = new ArrayList<Integer>();
        Queue<Integer> toProcess = new LinkedList<Integer>();
        toProcess.add(iOutlet);
        int cellsProcessed = 0;
        // Limit number of processed cells
        while (cellsProcessed < cellLimit) {
        	if (!toProcess.isEmpty()) {
        		// Get the next cell ID in queue
        		int iCell = toProcess.remove();
        		// Queue the next series of immediate upstreams
	        	for (int k = 1; k < 9; k++) {
	        		int iAdjacent = topo.getAdjacentCellIndex(iCell, k);
	        		if (iAdjacent != -1) {
	        			// The adjacent cell may not be upstream, so check the flow direction before upstreaming.
	        			int dir = topo.getFdirAt(iAdjacent);
	                    double logFacc = Math.log(topo.getFaccAt(iAdjacent));
	        			// Only added cells count toward cellLimit, so a long channel with few
	        			// low-accumulation neighbors is traced until the queue empties.
	        			if (dir > 0 && logFacc < chtThreshold) {
		        			// This is the edge of the non-channel cells, that feeds into iCell...  Add it to the result.
	        				watershed.add(iAdjacent);
	        				cellsProcessed ++;	        				
	        			} else	if (dir > 0 && logFacc > chtThreshold) {
		        			int fdirCell = topo.getAdjacentCellIndex(iAdjacent, dir);
		        			if (fdirCell == iCell) {
		        				// This is indeed upstream!  Put it in the queue for processing.
		        				toProcess.add(iAdjacent);
		        			}
		                }
	        		}
	        	}
        	} else {
        		// We are out of cells to read, so indicate to exit
        		cellsProcessed = cellLimit;
        	}        	
        }
        return watershed;
    }
    
    /**
     * Normalizes weights to sum to 1. Example: [2, 6] gives [0.25, 0.75]. A total of zero or less
     * returns an empty list, and values is not read.
     */
    protected static List<Double> calWeights(List<Double> weights, List<Double> values) {
        List<Double> weightedValue = new ArrayList<Double>();
        double weightTotal = 0.0;
        for (int i = 0; i < weights.size(); i++) {
            weightTotal += weights.get(i);
        }
        if (weightTotal > 0) {
            for (int i = 0; i < weights.size(); i++) {
                double weight = weights.get(i) / weightTotal;
                weightedValue.add(weight);
            }
        }
        return weightedValue;
    }

    /**
     * Weights at or below infThreshold are dropped without renormalizing. Example: weights 0.005
     * and 0.995 with temperatures 20 and 10 and a threshold of 0.01 give 9.95. Index i of weights
     * must match index i of temps.
     */
    protected static double blendTerms(List<Double> weights, List<Double> temps, double infThreshold, float defaultV) {
        double weightedValue = 0.0;
        if (weights.size() > 0) {
            for (int i = 0; i < weights.size(); i++) {
                double thisWeight = weights.get(i);
                if (thisWeight > infThreshold) {
                    weightedValue += (weights.get(i) * temps.get(i));
                }
            }
        } else {
            // Got to assign some value if there are no weights.
            weightedValue = defaultV;
        }
        
        return weightedValue;
    }
    
    protected float getStreamTemperature(double inputAveTa, double penumbraInput, double inputGgw, double inputTgw, double inputTw, double faccInVelma,
            int iCell, double cellsize, double snowMeltContribution) throws IOException {

    	float outputTw = 0;
        double calibrateSTM = 1;

        // A negative prior water temperature is replaced by air temperature before the flux terms
        // are computed.
        if (inputTw < 0) {
            inputTw = inputAveTa;
        }

        double areaDelineationAtiCell = faccInVelma * (cellsize * cellsize); // area in square meters
        double Va = 5; // Mean Ambient Wind speed in m/s
        

        // -- Setting defaults
        double maxStageHt = 0.164592d; // meters
        double minInputGgw = 0;
        double maxInputGgw = 1230; // m3/s
        // Depth falls as flow rises. Example: inputGgw 615 gives 0.164592 * 615 / 1230 = 0.082296
        // m.
        double inputD = maxStageHt * ((maxInputGgw - inputGgw) / (maxInputGgw - minInputGgw)); //meters

        double inputGe = calcEvapFlux(inputTw, Va);
        double qsb = calcQsb(hsb, inputAveTa, inputTw);// slope sensitive

        // --this is the equation for air temp contributions to the stream Qa
        // Qa used directly
        double inputQnet = penumbraInput + qsb;
       
        if (snowMeltContribution > 0)
        {
            System.out.println("SNOW MELT IN THE STREAM!!!");
            outputTw = (float) ((float) (snowMeltContribution * 274.15 - (inputGgw * inputTgw)) / (snowMeltContribution + inputGgw));
            outputTw = (float) (outputTw - 273.15);

        }

        else {
            // Net radiation plus sensible heat, groundwater heat exchange and latent heat, divided
            // by the heat capacity of a water column of depth inputD.
            outputTw = (float) ((inputQnet + inputGgw * inputCw * (inputTgw - inputTw) + inputGe * inputLv)/(inputCw*rho*inputD));
            
            // Results below -1 are replaced with 0.001. Values from -1 up to 0.001 pass through
            // unchanged.
            if(outputTw<-1){
                outputTw = (float) (0.001d);
            }
            
        }

        return outputTw;

    }

    /**
     * Power law in drainage area. Example: area 1 gives 0.33. The result is narrowed to float.
     */
    protected static float calcStreamDepth(double drainageArea) {
        // -- should be in meters
        double exponent = 0.2964;
        float depth = (float) (0.33 * Math.pow(drainageArea, exponent));
        return depth;
    }

    /**
     * Example: area 1 gives a width of 1.7. The result is narrowed to float.
     */
    protected static float calcStreamWidth(double drainageArea) {
        double exponent = 0.3916;
        float width = (float) (1.7 * Math.pow(drainageArea, exponent));
        return width;
    }

    protected static double calcEvapFlux(double Tw, double Va) {
        double Ea = 9.0;

        double PTw = 0.000000113 * Math.exp(0.0653 * Tw);
        // Linear in wind speed. Example: Va 5 gives 0.00000174 * 4.6 = 0.000008004.
        double ke = 0.00000174 * (1 + (0.72 * Va));
        double Ge = ke * (Ea - PTw);
        return Ge;
    }

    /**
     * Example: hsb 6.7, air 15°C and water 10°C give 6.7 * 3 = 20.1. The result is negative once
     * water is warmer than air minus 2.
     */
    protected static double calcQsb(double hsb, double inputAveTa, double inputTw) {
        double outputQsb = hsb * (inputAveTa - 2 - inputTw);
        return outputQsb;
    }
    
    protected static double calc3dWaterTempMixing(List<Double> waterTemps, List<Double> waterMasses) 
    {        
    	double soilsWaterTemp=0;
    	double specHeat = 4184;
    	// Both lists need at least one element, because index 0 is read before the loop.
    	double m2=waterMasses.get(0);
    	double t2=waterTemps.get(0);
        double m1=0; double t1=0;// parameters for the second layer
    	double numerator = 0;
    	double denominator =0;
        
        for (int i = 1; i < waterMasses.size(); i++) // include 0 if heat is provided by boundary
        {
        	m1=waterMasses.get(i);
        	t1=waterTemps.get(i);
        	numerator = specHeat*m1*t1 + specHeat*m2*t2;
        	denominator = specHeat*m1 + specHeat*m2;
        	soilsWaterTemp = numerator/denominator;
        	m2 = m1+m2;
        	t2=soilsWaterTemp;
        }
        return soilsWaterTemp;
    }
    
    
}
