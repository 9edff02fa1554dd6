package gov.zenleza.velmasimulator;

import gov.zenleza.velmasimulator.GlobalState.SparsePool;
import gov.zenleza.velmasimulator.GlobalState.SpatialPool;
import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class BurnCellSpecificDisturbance extends BasicDisturbance {

    /**
     * Describes one pool that a burn reduces: where its lost N goes, and which delta pool, if any,
     * is scaled with it.
     */
    private static final class BurnablePoolData {
        public final SpatialPool burnablePool;
        public final SpatialPool deltaPool;
        public final SpatialPool transferPool;
        public final boolean isAboveGround;
        
        public BurnablePoolData(
                boolean isAboveGround, 
                SpatialPool burnablePool, 
                SpatialPool deltaPool, 
                SpatialPool transferPool) {
            this.isAboveGround = isAboveGround;
            this.burnablePool = burnablePool;
            this.deltaPool = deltaPool;
            this.transferPool = transferPool;
        }
    }
    
    
    /**
     * Entries are processed in list order by burnAt. Above-ground entries lose N to ash and
     * volatilization, and their transferPool is not read; their ash reaches NH4 in one step after
     * the loop. Below-ground entries move damaged N into their detritus transfer pool. Detritus
     * entries have no delta pool. The four above-ground burnable pools must stay listed, because
     * burnAt reads their totals back from cellBurnLossN.
     */
    protected static final List<BurnablePoolData> burnPools = new ArrayList<>();
    static {
        burnPools.add(new BurnablePoolData(true, 
                SpatialPool.BIOMASS_LEAF_N, 
                SpatialPool.BIOMASS_DELTA_LEAF_N, 
                SpatialPool.NH4));
        burnPools.add(new BurnablePoolData(true, 
                SpatialPool.BIOMASS_AG_STEM_N, 
                SpatialPool.BIOMASS_DELTA_AG_STEM_N, 
                SpatialPool.NH4));
        burnPools.add(new BurnablePoolData(true, 
                SpatialPool.DETRITUS_LEAF_N, 
                null, 
                SpatialPool.NH4));
        burnPools.add(new BurnablePoolData(true, 
                SpatialPool.DETRITUS_AG_STEM_N, 
                null, 
                SpatialPool.NH4));
        
        burnPools.add(new BurnablePoolData(false, 
                SpatialPool.BIOMASS_BG_STEM_N, 
                SpatialPool.BIOMASS_DELTA_BG_STEM_N, 
                SpatialPool.DETRITUS_BG_STEM_N));
        burnPools.add(new BurnablePoolData(false, 
                SpatialPool.BIOMASS_ROOT_N, 
                SpatialPool.BIOMASS_DELTA_ROOT_N, 
                SpatialPool.DETRITUS_ROOT_N));
    }
    
    /**
     * Modes must be set before apply; a null mode reaches the "Unrecognized" branch and throws.
     */
    protected CellSpecificBurnDisturbanceModel.BurnFractionMode bfMode = null;
    protected CellSpecificBurnDisturbanceModel.VolatilizedFractionMode vfMode = null;
    protected CellSpecificBurnDisturbanceModel.BgDamageFractionMode dfMode = null;
    
    protected List<Double> defaultBfp = null;
    protected List<Double> defaultVfp = null;
    protected List<Double> defaultDfp = null;
    
    /**
     * Maps cell index to parameter groups keyed "1" (burn), "2" (volatilized) and "3"
     * (below-ground damage). A missing group falls back to the matching default list.
     */
    protected Map<Integer, Map<String, List<Double>>> cellParameters;
    
    
    public BurnCellSpecificDisturbance(Calendar when, List<Integer> where, AgeModifier ageM) {
        super(when, where, ageM);
    }
    
    public void setBurnFractionMode(
            CellSpecificBurnDisturbanceModel.BurnFractionMode selectedMode) {
        this.bfMode = selectedMode;
    }

    public void setVolatilizedFractionMode(
            CellSpecificBurnDisturbanceModel.VolatilizedFractionMode selectedMode) {
        this.vfMode = selectedMode;
    }

    public void setBgDamageFractionMode(
            CellSpecificBurnDisturbanceModel.BgDamageFractionMode selectedMode) {
        this.dfMode = selectedMode;
    }

    public void setDefaultBurnFractionParameters(List<Double> parameters) {
        this.defaultBfp = parameters;
    }
    
    public void setDefaultVolatilizedFractionParameters(List<Double> parameters) {
        this.defaultVfp = parameters;
    }
    
    public void setDefaultBgDamageFractionParameters(List<Double> parameters) {
        this.defaultDfp = parameters;
    }

    public void setCellParameters(Map<Integer, Map<String, List<Double>>> cellParameters) {
        this.cellParameters = cellParameters;
    }
    
    
    @Override
    public String getDisturbanceNameText() {
        return "Cell-Specific Burn Disturbance";
    }

    
    @Override
    public String getDetailsText() {
        StringBuilder sb = new StringBuilder(super.getDetailsText());
        return sb.toString();
    }
    
    @Override
    public void apply(ISimulatorClock clock, VelmaSimulatorEngine simEngine, 
            CellDataWriterManager cdwManager, 
            SpatialDataWriterManager sdwManager) {
        
        final GlobalState gS = simEngine.getGlobalState();
        double totalRemoved = 0.0f;
        
        //Clear appropriate sparse pools.
        String[] poolKeyTexts = {
                SparsePool.BURNED_BIOMASS_LEAF_C.getKeyText(), 
                SparsePool.BURNED_BIOMASS_AG_STEM_C.getKeyText(), 
                SparsePool.BURNED_DETRITUS_LEAF_C.getKeyText(), 
                SparsePool.BURNED_DETRITUS_AG_STEM_C.getKeyText(), 
                SparsePool.BURNED_ASH_AMOUNT_N.getKeyText(), 
                SparsePool.BURNED_AG_TOTAL_N.getKeyText(), 
                SparsePool.BURNED_VOLATILIZED_AMOUNT_N.getKeyText()
        };
        // Cleared before any cell is processed, so sparse output holds only this application's
        // burned values.
        for (String poolKeyText : poolKeyTexts) {
            gS.clearSparsePool(poolKeyText);
        }
        
        int bfDefCount = 0;
        int bfMapCount = 0;
        int vfDefCount = 0;
        int vfMapCount = 0;
        int dfDefCount = 0;
        int dfMapCount = 0;
        
        for (int iCell : where) {
            // Every cell in where must have an entry, even an empty one; a missing entry stops the
            // whole disturbance.
            Map<String, List<Double>> parameterGroups = cellParameters.get(iCell);
            
            if (parameterGroups == null) {
                String failMsg = String.format(
                        "FAIL! %1$s parameter group object=null iStep=%2$s iCell=%3$s", 
                        getDisturbanceNameText(), 
                        clock.getStep(), 
                        iCell);
                throw new RuntimeException(failMsg);
            }
            
            //Use the reference key to decide whether to use default or specific parameters.
            //For the burn fraction.
            boolean hasBurnParams = (parameterGroups.containsKey("1"));
            // Group "1" present means cell-specific burn parameters; absent means the default
            // list. If that default was never set, the size check in getBurnFraction fails on
            // null.
            if (hasBurnParams) {
                bfMapCount++;
            } else {
                bfDefCount++;
            }
            List<Double> bfParameters = hasBurnParams ? parameterGroups.get("1") : defaultBfp;
            // Each fraction reads the cell's current above-ground N, so all three must be computed
            // before burnAt changes the pools of this cell.
            double burnFraction = getBurnFraction(iCell, bfMode, bfParameters, gS);
            
            //For the volatilized fraction.
            //If there is too little above-ground total amount of Nitrogen, then keep volatilized at zero.
            double volatilizedFraction = 0.0f;
            // Below 0.1 of above-ground N the volatilized fraction stays zero, so every burned
            // above-ground unit becomes ash. The volatilized usage counts are only bumped past
            // this check, so their sum can be less than the cell count.
            if (getAgTotalAmountN(iCell, gS) >= 0.1) {
                boolean hasVolatilizedParams = (parameterGroups.containsKey("2"));
                if (hasVolatilizedParams) {
                    vfMapCount++;
                } else {
                    vfDefCount++;
                }
                List<Double> vfParameters = hasVolatilizedParams ? parameterGroups.get("2") : defaultVfp;
                volatilizedFraction = getVolatilizedFraction(iCell, vfMode, vfParameters, gS);
            }
            // With v = 0.3, 70% of burned above-ground N becomes ash and goes to NH4; the other
            // 30% is volatilized.
            double ashFraction = (1.0 - volatilizedFraction);
            
            //For the below-ground damage fraction.
            boolean hasBgDamageFraction = parameterGroups.containsKey("3");
            if (hasBgDamageFraction) {
                dfMapCount++;
            } else {
                dfDefCount++;
            }
            List<Double> dfParameters = hasBgDamageFraction ? parameterGroups.get("3") : defaultDfp;
            double bgDamageFraction = getBgDamageFraction(iCell, dfMode, dfParameters, gS);
            
            //Do the removal.
            double removedFromCell = 
                    burnAt(
                            iCell, 
                            burnFraction, 
                            ashFraction, 
                            bgDamageFraction, 
                            ageM, 
                            enableAutomaticSpatialReporting, 
                            gS, 
                            cdwManager, 
                            sdwManager);
            totalRemoved += removedFromCell;

            //Update covertype values for daily output.
            //Requires knowing the day of year relative to the start of the current year on the clock.
            if (iCell < 0 || iCell >= gS.getCellCount() || ((gS.getFidAt(iCell) <= 0) && (gS.getFidAt(iCell) != -3))) {
                continue;
            }
            final int iDay = clock.getZeroBasedDayOfYear();
            CoverSpecies curCover = gS.getCoverAt(iCell);
            curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, removedFromCell);
            // Counts the cell once per application; cells burnAt skipped as invalid are not counted.
            curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);
        }
        
        //Compute average of cell values.
        double averagePerCell = (where.size() > 0) ? (totalRemoved / (double) where.size()) : 0.0f;
        
        //Log summary overall info.
        {
            StringBuilder sb = new StringBuilder();
            
            String dvmFmt = " %1$s={%2$s, %3$s}";  //default value/map count format.
            
            sb.append("Cell-Specific Burn applied:");
            sb.append(String.format(" for %1$d cells", where.size()));
            sb.append(String.format(" totalRemoved=%1$f", totalRemoved));
            sb.append(String.format(" averagePerCell=%1$f", averagePerCell));
            sb.append(" parameter usage counts: group={DEFAULT, Cell-Specific}");
            sb.append(String.format(dvmFmt, "burn", bfDefCount, bfMapCount));
            sb.append(String.format(dvmFmt, "volatilized", vfDefCount, vfMapCount));
            sb.append(String.format(dvmFmt, "bgDamage", dfDefCount, dfMapCount));
        
            VelmaSimulatorEngine.anonLogger.info(sb.toString());
        }
        
        //Write cell-specific sparse pools.
        if (!gS.getAllOutputFileSuppression()) {
            final int iLayer = SpatialDataWriter.NOT_LAYERED_LAYER_INDEX;
            for (String poolKeyText : poolKeyTexts) {
                Map<Integer, Float> sparsePool = gS.getSparseCells(poolKeyText, iLayer);
                if (sparsePool != null) {
                    GlobalState.writeSpatialDataMapFile(gS, poolKeyText, iLayer, sparsePool, trimOutputToWatershedBoundary);
                    gS.clearSparsePool(poolKeyText);
                }
            }
        }
    }
    
    
    /**
     * Get the burn fraction for the identified cell and return it.
     * 
     * @param iCell the cell for which the burn fraction is requested
     * @param selectedMode the mode that specifies how the fraction is computed, using the parameters
     * @param parameters list of parameters needed to compute the fraction
     * @param gS a reference to the GlobalState helper class
     *
     * @return the burn fraction for the identified cell from the parameters and mode provided
     */
    protected static double getBurnFraction(
            int iCell,
            CellSpecificBurnDisturbanceModel.BurnFractionMode selectedMode, 
            List<Double> parameters,
            GlobalState gS) {
        final String failFmt = "FAIL! Expected %1$s %2$s parameters but got %3$s: parameters=[%4$s]";
        
        double burnFraction = 0.0f;
        if (selectedMode ==
                CellSpecificBurnDisturbanceModel.BurnFractionMode.DIRECT_VALUE) {
            // Each mode needs an exact parameter count; any other count stops the run with the
            // list in the message.
            if (parameters.size() != 1) {
                String failMsg = String.format(
                        failFmt, 
                        1, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            burnFraction = parameters.get(0);
        }
        
        else if (selectedMode ==
                CellSpecificBurnDisturbanceModel.BurnFractionMode.SATURATION_BASED) {
            if (parameters.size() != 1) {
                String failMsg = String.format(
                        failFmt, 
                        1, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            final double burnLossK = parameters.get(0);
            final SoilParameters soil = gS.getSoilAt(iCell);
            // Saturation is the layer-zero water amount divided by that layer's pore capacity,
            // porosity times thickness.
            double saturationFraction = gS.getSzAt(iCell, 0) / (soil.getPorosityFraction(0) * soil.getLayerThickness(0));
            // Burn fraction falls off exponentially with surface-layer saturation: k = 2 at half
            // saturation gives exp(-1) = 0.368, and a dry layer gives 1. The float cast drops
            // precision before the value is widened back to double.
            burnFraction = (float) Math.exp(- burnLossK * saturationFraction);
        }
        
        else if (selectedMode ==
                CellSpecificBurnDisturbanceModel.BurnFractionMode.FUEL_DYNAMIC) {
            if (parameters.size() != 3) {
                String failMsg = String.format(
                        failFmt, 
                        3, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            final double numeratorCoeff = parameters.get(0);
            final double denominatorCoeff = parameters.get(1);
            final double exponentialCoeff = parameters.get(2);
            double agTotalAmountN = getAgTotalAmountN(iCell, gS);
            
            burnFraction = 
                    getFuelDynamicFraction(
                            numeratorCoeff, 
                            denominatorCoeff, 
                            exponentialCoeff, 
                            agTotalAmountN);
        }
        
        else {
            throw new RuntimeException("FAIL! Unrecognized burn fraction mode selection=" + selectedMode);
        }
        
        //Clamp the burn fraction to the range between zero and one before returning.
        if (burnFraction < 0.0) {
            burnFraction = 0.0f;
        }
        if (burnFraction > 1.0) {
            burnFraction = 1.0f;
        }
        
        return burnFraction;
    }

    
    /**
     * Get the volatilized fraction for the identified cell and return it.
     * 
     * @param iCell the cell for which the volatilized fraction is requested
     * @param selectedMode the mode that specifies how the fraction is computed, using the parameters
     * @param parameters list of parameters needed to compute the fraction
     * @param gS a reference to the GlobalState helper class
     *
     * @return the volatilized fraction for the identified cell from the parameters and mode provided
     */
    protected static double getVolatilizedFraction(
            int iCell,
            CellSpecificBurnDisturbanceModel.VolatilizedFractionMode selectedMode, 
            List<Double> parameters,
            GlobalState gS) {
        final String failFmt = "FAIL! Expected %1$s %2$s parameters but got %3$s: parameters=[%4$s]";
        
        double volatilizedFraction = 0.0f;
        if (selectedMode ==
                CellSpecificBurnDisturbanceModel.VolatilizedFractionMode.DIRECT_VALUE) {
            if (parameters.size() != 1) {
                String failMsg = String.format(
                        failFmt, 
                        1, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            volatilizedFraction = parameters.get(0);
        }
        
        else if (selectedMode ==
                CellSpecificBurnDisturbanceModel.VolatilizedFractionMode.FUEL_DYNAMIC) {
            if (parameters.size() != 3) {
                String failMsg = String.format(
                        failFmt, 
                        3, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            final double numeratorCoeff = parameters.get(0);
            final double denominatorCoeff = parameters.get(1);
            final double exponentialCoeff = parameters.get(2);
            final double agTotalAmountN = getAgTotalAmountN(iCell, gS);
            
            volatilizedFraction = 
                    getFuelDynamicFraction(
                            numeratorCoeff, 
                            denominatorCoeff, 
                            exponentialCoeff, 
                            agTotalAmountN);
        }
        
        else {
            throw new RuntimeException(
                    "FAIL! Unrecognized volatilized fraction mode selection="
                                + selectedMode);
        }
        
        //Clamp the volatilized fraction to the range between zero and one before returning.
        if (volatilizedFraction < 0.0f) {
            volatilizedFraction = 0.0f;
        }
        if (volatilizedFraction > 1.0f) {
            volatilizedFraction = 1.0f;
        }
        
        return volatilizedFraction;
    }

    
    /**
     * Get the below-ground damage fraction for the identified cell and return it.
     * 
     * @param iCell the cell for which the below-ground damage fraction is requested
     * @param selectedMode the mode that specifies how the fraction is computed, using the parameters
     * @param parameters list of parameters needed to compute the fraction
     * @param gS a reference to the GlobalState helper class
     *
     * @return the below-ground damage fraction for the identified cell from the parameters and mode provided
     */
    protected static double getBgDamageFraction(
            int iCell,
            CellSpecificBurnDisturbanceModel.BgDamageFractionMode selectedMode, 
            List<Double> parameters,
            GlobalState gS) {
        final String failFmt = "FAIL! Expected %1$s %2$s parameters but got %3$s: parameters=[%4$s]";
        
        double bgDamageFraction = 0.0f;
        if (selectedMode ==
                CellSpecificBurnDisturbanceModel.BgDamageFractionMode.DIRECT_VALUE) {
            if (parameters.size() != 1) {
                String failMsg = String.format(
                        failFmt, 
                        1, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            bgDamageFraction = parameters.get(0);
        }
        
        else if (selectedMode ==
                CellSpecificBurnDisturbanceModel.BgDamageFractionMode.FUEL_DYNAMIC) {
            if (parameters.size() != 3) {
                String failMsg = String.format(
                        failFmt, 
                        3, 
                        selectedMode, 
                        parameters.size(), 
                        Utils.makeString(parameters, ","));
                throw new RuntimeException(failMsg);
            }
            final double numeratorCoeff = parameters.get(0);
            final double denominatorCoeff = parameters.get(1);
            final double exponentialCoeff = parameters.get(2);
            final double agTotalAmountN = getAgTotalAmountN(iCell, gS);
            
            bgDamageFraction = 
                    getFuelDynamicFraction(
                            numeratorCoeff, 
                            denominatorCoeff, 
                            exponentialCoeff, 
                            agTotalAmountN);
        }
        
        else {
            throw new RuntimeException(
                    "FAIL! Unrecognized volatilized fraction mode selection="
                                + selectedMode);
        }
        
        //Clamp the below-ground damage fraction to the range between zero and one before returning.
        if (bgDamageFraction < 0.0f) {
            bgDamageFraction = 0.0f;
        }
        if (bgDamageFraction > 1.0f) {
            bgDamageFraction = 1.0f;
        }

        return bgDamageFraction;
    }
    
    
    /**
     * Get a fuel dynamic fraction given the parameters in the formula:
     * fraction = numeratorCoeff / (1.0 + denominatorCoeff * exp(- exponentialCoeff * agTotalAmountN))
     * 
     * @param numeratorCoeff the numerator coefficient parameter
     * @param denominatorCoeff the denominator coefficient parameter
     * @param exponentialCoeff the exponential coefficient parameter
     * @param agTotalAmountN the above-ground total amount of Nitrogen in the cell
     * 
     * @return fuel dynamic fraction (in the range between zero and one inclusively)
     */
    protected static double getFuelDynamicFraction(
            double numeratorCoeff,
            double denominatorCoeff,
            double exponentialCoeff,
            double agTotalAmountN) {
        // Logistic in above-ground N: numerator 0.8, denominator 4, exponent 0.5 and N 2 give 0.8
        // / (1 + 4 * 0.368) = 0.324. For large N the result nears numeratorCoeff, so that
        // coefficient must lie in [0, 1].
        double fraction = numeratorCoeff / (1.0 + denominatorCoeff * Math.exp(- exponentialCoeff * agTotalAmountN));
        // A denominator of zero, possible when denominatorCoeff is negative, gives an infinite or
        // NaN result. Any result outside [0, 1] aborts the run instead of being clamped.
        if (Double.isInfinite(fraction)
                || Double.isNaN(fraction)
                || (fraction < 0.0)
                || (fraction > 1.0)) {
            StringBuilder sb = new StringBuilder();
            
            sb.append("Fuel-Dynamic Fraction Out-of-Bounds:");
            sb.append(new StringBuilder(" fraction=").append(fraction).toString());
            sb.append(new StringBuilder(" numeratorCoeff=").append(numeratorCoeff).toString());
            sb.append(new StringBuilder(" denominatorCoeff=").append(denominatorCoeff).toString());
            sb.append(new StringBuilder(" exponentialCoeff=").append(exponentialCoeff).toString());
            sb.append(new StringBuilder(" agTotalAmount=").append(agTotalAmountN).toString());
            
            throw new RuntimeException(sb.toString());
        }
        return fraction;
    }
    
    
    /**
     * Get the Above-Ground Total Amount of Nitrogen for a cell.
     * Note that this value is based on the sum of four specific above-ground Nitrogen pools:
     * -Biomass Leaf Nitrogen
     * -Biomass Stem Nitrogen
     * -Detritus Leaf Nitrogen
     * -Detritus Stem Nitrogen
     * and does NOT include NH4 from previous burns or other sources.
     * 
     * @param iCell the cell for which the values are requested
     * @param gS a reference to the GlobalState helper class
     * 
     * @return the Above-Ground Total Amount of Nitrogen (Sum of the four above-ground Nitrogen pool values)
     */
    protected static double getAgTotalAmountN(int iCell, GlobalState gS) {
        // Only layer zero of each pool is summed.
        double biomassLeafAmountN = gS.getValueAt(SpatialPool.BIOMASS_LEAF_N.getKeyText(), iCell, 0);
        double biomassAgStemAmountN = gS.getValueAt(SpatialPool.BIOMASS_AG_STEM_N.getKeyText(), iCell, 0);
        double detritusLeafAmountN = gS.getValueAt(SpatialPool.DETRITUS_LEAF_N.getKeyText(), iCell, 0);
        double detritusAgStemAmountN = gS.getValueAt(SpatialPool.DETRITUS_AG_STEM_N.getKeyText(), iCell, 0);
        double agTotalAmountN =
                (
                        biomassLeafAmountN 
                        + biomassAgStemAmountN 
                        + detritusLeafAmountN 
                        + detritusAgStemAmountN
                );
        return agTotalAmountN;
    }
    
    
    /**
     * Apply the cell-specific burn at the specific location iCell only.
     * 
     * @param iCell position in landscape grid.
     * @param burnFraction the fraction of leaf and stem biomass and detritus pools that will be burned
     * @param ashFraction the fraction of N from burned biomass and detritus that becomes ash (the rest is volatilized)
     * @param bgDamageFraction the fraction of below-ground storage thats gets damaged (contents transferred to damaged pools and reduced by this fraction)
     * @param ageM specifies how the age of vegetation is reduced.
     * @param autoSpatialReporting a flag indicating whether or not to automatically report spatial reports back to the caller
     * @param gS reference to Global State.
     * @param cdwManager reference to cell-data-writer manager to allow adding important values for later statistical processing
     * @param sdwManager reference to spatial-data-writer manager assists with sparse outputs
     * 
     * @return amount of Nitrogen removed in total from this location only (the amount of Nitrogen that is volatilized)
     */
    protected static double burnAt(
            int iCell,
            double burnFraction,
            double ashFraction,
            double bgDamageFraction,
            AgeModifier ageM,
            boolean autoSpatialReporting,
            GlobalState gS,
            CellDataWriterManager cdwManager, 
            SpatialDataWriterManager sdwManager) {
        
        Map<SpatialPool, Double> cellBurnLossN = new HashMap<>();
        double totalAshAmountN = 0.0f;
        double totalVolatilizedAmountN = 0.0f;
        double totalBurnLostAmountN = 0.0f;
        double totalBurnLostAmountC = 0.0f;
        
        // Cells outside the grid, and cells whose FID is zero or negative other than -3, are
        // skipped with a warning and report zero N removed.
        if (iCell < 0 || iCell >= gS.getCellCount() || ((gS.getFidAt(iCell) <= 0) && (gS.getFidAt(iCell) != -3))) {
            VelmaSimulatorEngine.anonLogger.log(Level.WARNING, "Invalid location iCell=" + iCell + " ignored.");
            return totalVolatilizedAmountN;
        }

        //Get constant values that will be used repeatedly.
        CoverSpecies curCover = gS.getCoverAt(iCell);
        SoilParameters soil = gS.getSoilAt(iCell);
        
        //For specified burnable pools, update both the pool value and the corresponding delta value.
        for (BurnablePoolData bpd : burnPools) {
            //Get burnable pool data structure.
            SpatialData burnPoolN = gS.getSpatialDataPool(bpd.burnablePool);
            int burnPoolLayerCount = burnPoolN.getLayerCount();
            
            //Declare complementary data structures for processing.
            double totalBurnedAmountN = 0.0f;
            double[] burnedAmountN = new double[burnPoolLayerCount];
            double[] poolInitialAmountN = new double[burnPoolLayerCount];
            double[] poolRemainderAmountN = new double[burnPoolLayerCount];
            double[] poolSeedlingValueN = new double[burnPoolLayerCount];
            cellBurnLossN.put(bpd.burnablePool, 0.0);
            
            //Do the burning...
            for (int iLayer = 0; iLayer < burnPoolLayerCount; iLayer++) {
                poolInitialAmountN[iLayer] = burnPoolN.getValueDbl(iCell, iLayer);
                
                // Above-ground pools burn by burnFraction; below-ground pools are damaged by
                // bgDamageFraction.
                double reductionFraction = (bpd.isAboveGround ? burnFraction : bgDamageFraction);
                burnedAmountN[iLayer] = poolInitialAmountN[iLayer] * reductionFraction;
                poolRemainderAmountN[iLayer] = poolInitialAmountN[iLayer] - burnedAmountN[iLayer];
                
                poolSeedlingValueN[iLayer] = 0.0f;
                if (curCover.hasSeedlingValue(bpd.burnablePool)) {
                    poolSeedlingValueN[iLayer] = curCover.getSeedlingValueN(bpd.burnablePool);
                    // For layered pools the seedling value is spread over layers by the cover's
                    // root value for each layer, so each layer has its own floor.
                    if (bpd.burnablePool.isLayered()) {
                        poolSeedlingValueN[iLayer] *= curCover.getRootValue(iLayer, soil);
                    }
                    
                    // A pool is never burned below its seedling value. If it starts at or below
                    // that floor nothing burns. Otherwise the remainder is raised to the floor:
                    // initial 10, fraction 0.8 gives burned 8 and remainder 2, but a seedling
                    // value of 3 gives remainder 3 and burned 7.
                    if (poolInitialAmountN[iLayer] <= poolSeedlingValueN[iLayer]) {
                        poolRemainderAmountN[iLayer] = poolInitialAmountN[iLayer];
                        burnedAmountN[iLayer] = 0.0f;
                    }
                    else if (poolRemainderAmountN[iLayer] < poolSeedlingValueN[iLayer]) {
                        poolRemainderAmountN[iLayer] = poolSeedlingValueN[iLayer];
                        burnedAmountN[iLayer] = poolInitialAmountN[iLayer] - poolRemainderAmountN[iLayer];
                    }
                }
                
                totalBurnedAmountN += burnedAmountN[iLayer];
            }
            
            //Do the disposal...
            if (bpd.isAboveGround) {
                //Want to add fraction of burned above-ground amount to ash and the rest to volatilized.
                //Nothing gets moved to any other pool for above-ground losses given that these are burned.
                for (int iLayer = 0; iLayer < burnPoolLayerCount; iLayer++) {
                    double ashAmountN = burnedAmountN[iLayer] * ashFraction;
                    double volatilizedAmountN = burnedAmountN[iLayer] - ashAmountN;
                 
                    //Add volatilized amount for later statistical summary processing.
                    cellBurnLossN.put(bpd.burnablePool, cellBurnLossN.get(bpd.burnablePool) + volatilizedAmountN);
                    
                    totalAshAmountN += ashAmountN;
                    totalVolatilizedAmountN += volatilizedAmountN;
                }
            }
            
            else {  //Below-ground pools.
                SpatialData transferPoolN = gS.getSpatialDataPool(bpd.transferPool);
                if (bpd.burnablePool.isLayered()) {
                    if (bpd.transferPool.isLayered()) {
                        //If both burnable and transfer pools are layered, just add back the entire burned amounts to layers.
                        for (int iLayer = 0; iLayer < bpd.transferPool.getLayerCount(); iLayer++) {
                            transferPoolN.addToValue(iCell, iLayer, burnedAmountN[iLayer]);
                        }
                    }
                    else {  //transfer pool is not layered.
                        //For layered burnable pools and non-layered transfer pools,
                        //add back the entire total burned amount to the zeroth (0th) layer.
                        transferPoolN.addToValue(iCell, 0, totalBurnedAmountN);
                    }
                }
                else {  //burnable pool is not layered.
                    if (bpd.transferPool.isLayered()) {
                        //For non-layered burnable pools transferring to layered transfer pools,
                        //Determine the appropriate layer factor, apply it, and add that amount for each layer.
                        for (int iLayer = 0; iLayer < bpd.transferPool.getLayerCount(); iLayer++) {
                            // The added amounts total the burned amount only when the root values
                            // over these layers sum to one.
                            double layerRootValue = curCover.getRootValue(iLayer, soil);
                            double layerAmountN = totalBurnedAmountN * layerRootValue;
                            transferPoolN.addToValue(iCell, iLayer, layerAmountN);
                        }
                    }
                    else {  //transfer pool is not layered.
                        //For non-layered burnable pools and non-layered transfer pools,
                        //Just add back the entire total amount to the zeroth or only layer.
                        transferPoolN.addToValue(iCell, 0, totalBurnedAmountN);
                    }
                }
            }
            
            //Set the remainder of the burnable pool value.
            //Compute the new delta pool (proportionally reduced), if there is one to compute.
            for (int iLayer = 0; iLayer < burnPoolLayerCount; iLayer++) {
                // The remainder replaces the pool value in every layer, after the burned amount
                // has been disposed of.
                burnPoolN.setValue(iCell, iLayer, poolRemainderAmountN[iLayer]);
                if (bpd.deltaPool != null) {
                    SpatialData deltaPool = gS.getSpatialDataPool(bpd.deltaPool);
                    
                    double poolDelta;
                    // A remainder pinned at the seedling floor zeroes the delta. So does an empty
                    // pool with no seedling value, where remainder and floor are both zero and the
                    // ratio below would divide by zero.
                    if (poolRemainderAmountN[iLayer] == poolSeedlingValueN[iLayer]) {
                        poolDelta = 0.0f;
                    }
                    else {
                        // Otherwise the delta shrinks by the share of the pool that burned:
                        // initial 10, burned 4 and delta 0.5 give a new delta of 0.5 * 0.6 = 0.3.
                        // An empty pool under a seedling floor burns nothing and keeps its delta.
                        double ratio = (burnedAmountN[iLayer] == 0.0) ? 0.0 : burnedAmountN[iLayer] / poolInitialAmountN[iLayer];
                        poolDelta = deltaPool.getValueDbl(iCell, iLayer) * (1.0f - ratio);
                    }
                    
                    deltaPool.setValue(iCell, iLayer, poolDelta);
                }
            }
        }
         
        //Add burned ash to the NH4 pool.
        SpatialData nh4Pool = gS.getSpatialDataPool(SpatialPool.NH4);
        // All ash from every above-ground pool goes into NH4 layer zero at once.
        nh4Pool.addToValue(iCell, 0, totalAshAmountN);
        
        //Compute some total burn-loss values and update total carbon pool.
        float burnedBiomassLeafC = cellBurnLossN.get(SpatialPool.BIOMASS_LEAF_N).floatValue() * curCover.biomassLeafCtoN;
        float burnedBiomassAgStemC = cellBurnLossN.get(SpatialPool.BIOMASS_AG_STEM_N).floatValue() * curCover.biomassAgStemCtoN;
        float burnedDetritusLeafC = cellBurnLossN.get(SpatialPool.DETRITUS_LEAF_N).floatValue() * curCover.detritusLeafCtoN;
        float burnedDetritusAgStemC = cellBurnLossN.get(SpatialPool.DETRITUS_AG_STEM_N).floatValue() * curCover.detritusAgStemCtoN;
        totalBurnLostAmountC = burnedBiomassLeafC + burnedBiomassAgStemC + burnedDetritusLeafC + burnedDetritusAgStemC; 
        // Total N lost from the above-ground pools is ash plus volatilized. It is this total, not
        // the return value, that is reported as DISTURBANCE_N_REMOVED.
        totalBurnLostAmountN = totalAshAmountN + totalVolatilizedAmountN;
        SpatialData totalBurnedCpool = gS.getSpatialDataPool(SpatialPool.BURNED_AG_TOTAL_C);
        // Adds to the cell's accumulated burned carbon rather than replacing it.
        totalBurnedCpool.addToValue(iCell, 0, totalBurnLostAmountC);
        
        //Update sparse burn pools to be output and eventually cleared.
        if (autoSpatialReporting) {
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_BIOMASS_LEAF_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) burnedBiomassLeafC, true);
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_BIOMASS_AG_STEM_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) burnedBiomassAgStemC, true);
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_DETRITUS_LEAF_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) burnedDetritusLeafC, true);
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_DETRITUS_AG_STEM_C.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) burnedDetritusAgStemC, true);
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_ASH_AMOUNT_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) totalAshAmountN, true);
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_AG_TOTAL_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) totalBurnLostAmountN, true);
            gS.setSparsePoolValueAt(
                    SparsePool.BURNED_VOLATILIZED_AMOUNT_N.getKeyText(), iCell, SpatialDataWriter.NOT_LAYERED_LAYER_INDEX, (float) totalVolatilizedAmountN, true);
        }
                
        //Reduce cover object age by an amount based on the given age modifier.
        int newAge = ageM.getModifiedAge(gS.getCoverAgeAt(iCell));
        gS.setCoverAgeAt(iCell, newAge);

        //Add to Cell DWM, to be used for later statistical processing.
        if (cdwManager != null) {
            ISimulatorClock clock = gS.getClock();
            final int iLayer = 0;  //everything here is layer-zero
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, 
                    totalBurnLostAmountN);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_BIOMASS_LEAF_C, 
                    burnedBiomassLeafC);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_BIOMASS_AG_STEM_C, 
                    burnedBiomassAgStemC);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_DETRITUS_LEAF_C, 
                    burnedDetritusLeafC);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_DETRITUS_AG_STEM_C, 
                    burnedDetritusAgStemC);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_ASH_AMOUNT_N, 
                    totalAshAmountN);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_AG_TOTAL_N, 
                    totalBurnLostAmountN);
            cdwManager.addToDayBuffers(
                    clock, gS, 
                    iCell, iLayer, 
                    CellDataWriter.DayValue.BURNED_VOLATILIZED_AMOUNT_N, 
                    totalVolatilizedAmountN);
        }
        
        //Return the volatilized amount; the burned ash went to the NH4 pool.
        return totalVolatilizedAmountN;
    }
    
}
