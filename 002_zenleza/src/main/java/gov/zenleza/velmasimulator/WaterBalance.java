/*
 * Computes each cell's water balance for one simulation step over four soil layers, and builds
 * catchment-wide daily sums of runoff, ET, PET, inflow and soil moisture. verticalPrimaryCell
 * collects lateral inflow from upslope neighbours, infiltrates surface water, and solves each
 * layer from top to bottom with the Newton-Raphson solver computeWaterBalance. Vertical drainage
 * passes down the layers and saturation seepage passes back up. If any layer misses the error
 * threshold, the start storage is restored and verticalSecondary reruns the cell in shorter
 * sub-steps. doStepStart clears the daily sums, verticalPrimaryCell and computeRunoff add to them,
 * and doStepEnd averages them over the sid cells, so those calls must bracket the per-cell work.
 * computeRunoff reads the rain that the last verticalPrimaryCell call stored, so it must follow
 * that call for the same cell.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.GridUtils;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;

/**
 * Encapsulates the model of daily changes in water balance, with associated
 * data as needed.
 */
public class WaterBalance
{
    /**
     * how often verticalSecondary was called during the current step
     */
    private long verticalSecondaryCallCount;

    /**
     * how often a negative s2 was forced to zero during the current step
     */
    private long s2SubzeroCount;

    /**
     * how often the zero-denominator case forced rfc default values during the current step
     */
    private long rfcZeroDenominatorCount;

    /**
     * how often a layer held more water than its saturation moisture at the start of verticalPrimaryCell;
     * currently only reported as a warning on the log.
     */
    private long overSaturationCount;


    /**
     * keys of the values shared with other step components between calls to verticalPrimaryCell.
     * <ul>
     * <li>CELL_TOP_LAYER_BLENDED_LATERAL_IN ... surface plus top layer lateral inflow, keyed by adjacent cell
     * <li>CELL_LATERAL_IN ... lateral inflow per layer, keyed by adjacent cell
     * </ul>
     */
    public enum HFlowCellState {
        CELL_TOP_LAYER_BLENDED_LATERAL_IN,
        CELL_LATERAL_IN;
        /**
         * Returns the constant's own name, for example "CELL_LATERAL_IN", which is the key
         * doStepStart uses to register the matching list with the step state.
         */
        public String getKeyText() { return this.toString(); }
    }

    /**
     * groundwater amount removed from the bottom layer of the current cell.
     * <p/>
     * Reset to zero at verticalPrimaryCell and set mid calc.
     */
    private double cellGroundwaterAmount = 0.0D;

    /**
     * Rain plus tidewater plus added vertical water for the cell that verticalPrimaryCell handled
     * last. computeRunoff reads it for saturation excess, so it holds the right cell's value only
     * when computeRunoff runs right after that cell's verticalPrimaryCell.
     */
    private double cellCurrentRain = 0.0D;



    /**
     * list of {iAdjacentCell --> flow} at surface plus top layer.
     */
    private List<Map<Integer,Double>> cellTopLayerBlendedLateralIn;

    /**
     * list <li> indexed by layer
     * <li> map keyed by iAdjacentCell
     * <li> value = hflow volume
     *
     */
    private List<Map<Integer,Double>> cellLateralIn;



    /**
     * initialized empty Lists for cellTopLayerBlendedLateralIn and cellLateralIn
     */
    public WaterBalance()
    {
        // One map for the blended surface-plus-top-layer inflow, indexed only at 0.
        cellTopLayerBlendedLateralIn = LocalStepState.createLayeredAdjacentValues(1);
        // Four maps, one per layer, to match the fixed four-entry arrays used throughout.
        // doCellStart clears the maps up to getLayerCount, so that count must not exceed four.
        cellLateralIn =  LocalStepState.createLayeredAdjacentValues(4);
    }




    /**
     * Called once at the start of each simulation step: shares the lateral inflow lists with the step state,
     * clears the daily sums and resets the step counters.
     */
    public void doStepStart(ISimulatorClock clock, VelmaSimulatorEngine simEngine, LocalStepState stepState)
    throws Exception
    {
        final GlobalState gS = simEngine.getGlobalState();
        final int iDay = clock.getZeroBasedDayOfYear();

        // These are the daily series that the per-cell calls add into, addressed by zero-based day
        // and a column or layer index.
        final TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
        final TemporalData inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
        final TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
        final TemporalData surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
        final TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());

        // shared mutable state between WaterBalance and other step components
        stepState.setAdjacentValues(HFlowCellState.CELL_TOP_LAYER_BLENDED_LATERAL_IN.getKeyText(), cellTopLayerBlendedLateralIn);
        // The same list objects are registered every step, so anything that looks them up by key
        // through stepState sees the entries that verticalPrimaryCell writes for the current cell.
        stepState.setAdjacentValues(HFlowCellState.CELL_LATERAL_IN.getKeyText(), cellLateralIn);

        // and, clear the day values
        allEt.setValue(iDay, 0, 0.0F);
        runoff.setValue(iDay, 0, 0.0F);
        surfaceRunoff.setValue(iDay, 0, 0.0F);
        // computeRunoff adds to the outlet-cell runoff sum whenever land-cell flow enters an
        // outlet cell, so it must start each day at zero.
        gS.getDailyData(GlobalState.Daily.PROBE_CELL_RUNOFF_ALL.getKeyText()).setValue(iDay, 0, 0.0F);

        // Zeroes every layer column at once. computeRunoff adds to columns 0 to 3, and doStepEnd
        // divides each of them.
        subSurfaceRunoff.setAllLayers(iDay, 0.0F);
        inflow.setValue(iDay, 0, 0.0F);

        // These counters are per step. doStepEnd logs each nonzero one together with the step
        // number.
        verticalSecondaryCallCount = 0L;
        s2SubzeroCount = 0L;
        rfcZeroDenominatorCount = 0L;
        overSaturationCount = 0L;
    }


    /**
     * Clears the per-cell lateral inflow maps.
     * @param iCell
     * @param simEngine
     * @param stepState
     */
    public void doCellStart(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState)
    {
        // Only the layer count is read from the global state here.
        final GlobalState gS = simEngine.getGlobalState();

        // The maps are cleared before verticalPrimaryCell refills them, so entries keyed by the
        // previous cell's neighbours do not carry over into this cell.
        cellTopLayerBlendedLateralIn.get(0).clear();
        for (int iLayer = 0; iLayer < gS.getLayerCount(); iLayer++) {
            cellLateralIn.get(iLayer).clear();
        }
    }


    /**
     * Computes the vertical water balance of one cell for the current step.
     *
     * @param iCell
     * @param simEngine the owner of all gS, currently used
     * @throws Exception
     */
    public void verticalPrimaryCell(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine, LocalStepState stepState)
    throws Exception
    {
        this.cellGroundwaterAmount = 0D; // reset dirty state

        final GlobalState gS = simEngine.getGlobalState();
        final int iStep = clock.getStep();
        final int iDay = clock.getZeroBasedDayOfYear();

        double[] rfc = new double[4];          // root fraction correction factors
        double[] vdl = new double[4];         //vertical drainage for layer
        double[] ssl = new double[4];         //saturation seepage for layer
        double[] etl = new double[4];          //evapotranspiration for layer
        double[] errorAtLayer = new double[4];    // error at point

        // Storage at the start of the step. verticalSecondary restarts from it, and the final mass
        // balance measures change against it.
        double[] waterStoredT1 = new double[4];
        double standingWaterT1 = 0.0D;

        double qs = 0D;                        //surface lateral outflow

        final double errorThreshold = gS.errthreshold; // error threshold

        final SoilParameters soil = gS.getSoilAt(iCell);
        final CoverSpecies curCover = gS.getCoverAt(iCell);

        // The blending terms gathered below, one per contributing upslope neighbour, start empty
        // for every cell.
        simEngine.resetBlendingTerms();

        final double additionalWater = gS.getSpatialDataPool(GlobalState.SpatialPool.VERTICAL_WATER_ADDITION).getValueDbl(iCell,0);
        double tidwaterAmount = gS.getTidewaterAt(iCell);

        // Tidewater and the spatial vertical addition are treated as rain everywhere below: in
        // infiltration, in standing water and in the mass balance. computeRunoff also sees them
        // through cellCurrentRain.
        final double currentRain = gS.getRainAt(iCell,clock) + tidwaterAmount + additionalWater;
        this.cellCurrentRain = currentRain;

        final float currentAirTemperature = gS.getAirTemperature(iCell, clock);
        final float currentSnowMelt = gS.getSnowMelt(iCell, clock);

        // Tidewater is written to the spatial output so it can be seen apart from rain.
        simEngine.sdWriterMgr.setValueAt(SpatialDataWriterManager.SpatialPool.TIDEWATER_ADDED.getKeyText(), iCell, 0, tidwaterAmount);

        // compute the pet
        final double esat = 6.11D * Math.exp(17.3D * currentAirTemperature / (currentAirTemperature + 237.3D));

        // The degree day and detritus nitrogen values feed the cover's test for whether
        // transpiration is active.
        final float currentDegreeDay = gS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY).getValueFlt(iCell,0);
        final float detritusLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell,0);
        final float detritusAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell,0);
        // PET counts as fully on only when the cover reports it on and senescence is off.
        // Otherwise the cover's noTranspirationPetFraction scales it.
        final boolean isPetOn = curCover.isPetOn(currentDegreeDay, detritusLeafN, detritusAgStemN, currentAirTemperature)
                && !curCover.isSenescenceOn(clock);
        final double petFraction = isPetOn ? 1.0D : curCover.noTranspirationPetFraction;
        // At 0 degrees the exponent is zero and esat is 6.11, so petValue = petParam1 * petParam2
        // * roair * 0.00611.
        final double petValue = (curCover.petParam1) * (curCover.petParam2) * (gS.roair) * (esat / 1000.0D);
        // Stored per cell as a float. computeWaterBalance reads it for ET and for the ET
        // derivative on every iteration.
        gS.pet[iCell] = (float)(petFraction * petValue);

        // root fractions
        if ((gS.getSzAt(iCell,0) == 0F) && (gS.getSzAt(iCell,1) == 0F)) {
            // zero denominator: split evenly between the two upper layers
            rfc[0] = 0.5D;
            // The fallback split sums to one, just as the proportional split does.
            rfc[1] = 0.5D;
            rfc[2] = 0.0D;
            rfc[3] = 0.0D;

            // Counted so that doStepEnd can warn how often this fallback was used in the step.
            this.rfcZeroDenominatorCount += 1L;
        }
        else {

            // Splits the root fraction between the top two layers in proportion to their stored
            // water. For example, storages 30 and 10 give 0.75 and 0.25, and the lower layers get
            // nothing.
            rfc[0] = gS.getSzAt(iCell,0)/(gS.getSzAt(iCell,0)+gS.getSzAt(iCell,1));
            rfc[1] = gS.getSzAt(iCell,1)/(gS.getSzAt(iCell,0)+gS.getSzAt(iCell,1));
            rfc[2] = 0.0D;
            rfc[3] = 0.0D;

            // If the second layer's water per unit thickness is below 0.117, a tenth of the root
            // fraction moves to index 2. The top two are scaled by 0.9, so 0.75 and 0.25 become
            // 0.675 and 0.225 plus 0.1, and the total stays one.
            if (gS.getSzAt(iCell,1)/soil.getLayerThickness(1) < 0.117)
            {
                rfc[0] = 0.9D*gS.getSzAt(iCell,0)/(gS.getSzAt(iCell,0)+gS.getSzAt(iCell,1));
                rfc[1] = 0.9D*gS.getSzAt(iCell,1)/(gS.getSzAt(iCell,0)+gS.getSzAt(iCell,1));
                rfc[2] = 0.1D;
            }
        }


        double[] sm = new double[4];
        // This cell's LATERAL_INFLOW entries are reset to zero in the next loop, before the
        // neighbour loop adds to them.
        final SpatialData lateralInflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_INFLOW);
        final SpatialData standingWater = gS.getSpatialDataPool(GlobalState.SpatialPool.STANDING_WATER);

        final TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
        final TemporalData etLayer = gS.getDailyData(GlobalState.Daily.ET_LAYERS.getKeyText());
        final TemporalData inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
        final TemporalData meanSzLayer = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());
        final TemporalData ppet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());

        // Only four layers are handled here, whatever the layer count in the global state.
        for (int iLayer = 0; iLayer < 4; iLayer++)
        {
            gS.vdf[iCell][iLayer] = 0.0F; // drainage to other cells
            gS.vuf[iCell][iLayer] = 0.0F; // water from below cell (saturated seepage)
            lateralInflow.setValue(iCell,iLayer, 0F);

            // sm holds each layer's saturation moisture. Solver results above it are turned into
            // seepage.
            sm[iLayer] = soil.getSaturationMoisture(iLayer);
            waterStoredT1[iLayer] = gS.getSzAt(iCell, iLayer);
            // Errors start at twice the threshold. A layer the solver never reaches therefore
            // counts as not converged, and needSecondary sends the cell to verticalSecondary.
            errorAtLayer[iLayer] = (errorThreshold * 2.0D);

            // Over-saturation is only counted here. The excess is removed later as seepage, just
            // before each layer is solved.
            if (waterStoredT1[iLayer] > sm[iLayer]) {
                this.overSaturationCount += 1L;
            }
        }

        // lateral inflow from upslope neighbours
        for (int k = 1; k <= 8; k++)
        {
            // Directions 1 to 8 cover the eight neighbours. An index of -1 marks a neighbour that
            // does not exist.
            final int iAdjacent = gS.getAdjacentCellIndex(iCell,k);

            if ((iAdjacent != -1) && gS.areCellsInSameCatchment(iCell, iAdjacent, k))
            {
                // Only strictly higher neighbours give water, so a neighbour at the same height
                // adds nothing.
                if (gS.getDemAt(iAdjacent) > gS.getDemAt(iCell))
                {

                    // hg is the drop from the neighbour to this cell divided by the distance for
                    // direction k.
                    final double hg = (gS.getDemAt(iAdjacent) - gS.getDemAt(iCell))/ gS.dd(k);
                    double ww2 = 0D;

                    // total downhill gradient of the upslope neighbour
                    for (int k2 = 1; k2 <= 8; k2++)
                    {
                        // This scans the upslope neighbour's own eight neighbours to find every
                        // direction it drains toward.
                        final int iAdjacent2 = gS.getAdjacentCellIndex(iAdjacent,k2);
                        if ((iAdjacent2 != -1) && gS.areCellsInSameCatchment(iAdjacent, iAdjacent2, k2)) {
                            if (gS.getDemAt(iAdjacent) > gS.getDemAt(iAdjacent2)) {
                                // Adds up the slopes to every lower neighbour of the upslope cell
                                // in the same catchment, this cell included when it passes the
                                // checks.
                                ww2 = ww2 + (gS.getDemAt(iAdjacent)-gS.getDemAt(iAdjacent2))/gS.dd(k2);
                            }
                        }
                    }


                    // A zero sum would leave the share undefined, so such a neighbour sends
                    // nothing here.
                    if (ww2 > 0.0D) {

                        // share of the neighbour's outflow that comes into this cell
                        final double wwRatio = hg/ww2;

                        // The neighbour's surface outflow comes from the SURFACE_LATERAL_OUTFLOW
                        // pool, which verticalPrimaryCell writes per cell. When dependencyData
                        // marks the neighbour, the value for this step comes from dependencyData
                        // instead.
                        float qsout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);
                        if (gS.dependencyData.isDependentUpon(iAdjacent)) {
                            qsout = gS.dependencyData.GetQSout(iAdjacent, iStep);
                        }

                        // The inflow is the neighbour's outflow times its share. For example, a
                        // drop of 2 to this cell out of a summed slope of 6 gives wwRatio 1/3, so
                        // one third of the outflow arrives here.
                        final float qsin = (float)(wwRatio * qsout);

                        // Surface inflow goes straight into standing water, before infiltration is
                        // worked out. It therefore takes part in this step's infiltration and
                        // surface outflow.
                        standingWater.addToValue(iCell, 0, qsin);

                        // Each neighbour's surface share is also passed to the engine's blending
                        // terms, which were reset at the start of this cell.
                        simEngine.gatherBlendingTerms(iCell, iAdjacent, qsin);

                        for (int iLayer = 0; iLayer < 4; iLayer++)
                        {

                            // The same dependency rule as for surface outflow applies to each
                            // layer's lateral outflow.
                            float qout = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, iLayer);
                            if (gS.dependencyData.isDependentUpon(iAdjacent)) {
                                qout = gS.dependencyData.GetQout(iAdjacent, iStep, iLayer);
                            }

                            final float qin = (float)(wwRatio * qout);

                            // The pool holds the cell's total lateral inflow per layer, which is
                            // later passed to the solver.
                            lateralInflow.addToValue(iCell, iLayer, qin);

                            // put replaces any earlier value, but each neighbour index appears
                            // once per cell, so each key gets one value.
                            this.cellLateralIn.get(iLayer).put(iAdjacent, (double)qin);

                            if (iLayer == 0) {
                                // The blended map stores the top-layer inflow and surface inflow
                                // together for each neighbour.
                                this.cellTopLayerBlendedLateralIn.get(0).put(iAdjacent, (double)(qin+qsin));
                            }
                        }

                    }// end if (ww2 > 0.0D)

                }// end if (gS.getDemAt(iAdjacent) > gS.getDemAt(iCell))
            }
        }

        // compute new water balance
        standingWaterT1 = gS.getStandingWaterAt(iCell);           //before

        double inf;
        double ss;

        // Capacity is the room left in the top layer, or in all layers in ALL_LAYERS mode. For
        // example, sm 50 with storage 40 gives 10.
        double availableCapacity = sm[0] - gS.getSzAt(iCell,0);
        if (gS.getInflowCapacityLimiterMode() == GlobalState.InflowCapacityLimiterMode.ALL_LAYERS)
        {
            for (int iLayer = 1; iLayer < gS.getLayerCount(); iLayer++)
            {
                availableCapacity = availableCapacity + (sm[iLayer] - gS.getSzAt(iCell, iLayer));
            }
        }

        // Infiltration is the smaller of the water on offer and the capacity. Rain 4, standing
        // water 3 and melt 1 give 8 against a capacity of 10, but only 5 against a capacity of 5.
        if (currentRain + gS.getStandingWaterAt(iCell) + currentSnowMelt > availableCapacity) {
            inf = availableCapacity;
        } else {
            inf = (currentRain + gS.getStandingWaterAt(iCell) + currentSnowMelt);
        }

        // The permeability fraction scales the result, so 8 with a fraction of 0.5 becomes 4.
        inf = inf * gS.getPermeabilityFractionAt(iCell);

        gS.setValueAt(GlobalState.SpatialPool.WATER_INFLOW.getKeyText(), iCell, 0, inf);
        // The infiltration is added to the daily inflow sum, which doStepEnd turns into a mean
        // over the sid cells.
        inflow.addToValue(iDay, 0, inf);

        // Water already above saturation in the top layer is taken out as ss and added to standing
        // water in the next statement.
        if (gS.getSzAt(iCell,0) > sm[0])
        {
            ss = gS.getSzAt(iCell,0) - sm[0];
            gS.setSzAt(iCell,0, sm[0]);
        }
        else
        {
            ss = 0.0D;
        }

        // standing water gains rain, snow melt and saturation seepage, and loses infiltration
        gS.setStandingWaterAt(
                iCell,
                gS.getStandingWaterAt(iCell) + currentRain + currentSnowMelt - inf + ss
                );

        // surface lateral outflow from standing water
        qs = 540000.0D * stepState.cellWw * gS.getStandingWaterAt(iCell);
        // The cap keeps surface outflow from ever exceeding the standing water it is drawn from.
        if (qs > gS.getStandingWaterAt(iCell))
        {
            qs = gS.getStandingWaterAt(iCell);
        }

        gS.setStandingWaterAt(
                iCell,
                gS.getStandingWaterAt(iCell) - qs
                );

        // Top-layer storage before the solver runs, after the saturation clamp. It is used later
        // for WATER_STORED_DELTA.
        double szWas = gS.getSzAt(iCell,0);

        // The top layer's inflows are its lateral inflow and the infiltration. An ns2 of 1 makes
        // the solver treat the whole step at once.
        RootFinderState roots = computeWaterBalance(gS, iCell, 0, stepState.cellWw, rfc[0], sm[0], lateralInflow.getValueDbl(iCell, 0), inf, errorThreshold, 1);

        // This error decides whether the next layer is solved and whether verticalSecondary is
        // needed.
        errorAtLayer[0] = roots.err;

        // rescale the outflows to match the change in storage
        double outflowA = roots.s2 - gS.getSzAt(iCell,0) - (lateralInflow.getValueFlt(iCell, 0) + inf);
        double outflowB = (roots.vd + roots.q + roots.et);
        double diff = Math.abs(outflowA - outflowB);

        // outflowA is storage change minus inflow, so -outflowA is the outflow the storage change
        // implies. If the solver's outflow differs by more than the threshold, all three outflows
        // are scaled by one factor. For example, q 2, vd 1 and et 1 (sum 4) against -outflowA of 3
        // become 1.5, 0.75 and 0.75.
        if (diff > errorThreshold) {
            double qScaled  = (roots.q  / outflowB) * (-1*outflowA);
            double vdScaled = (roots.vd / outflowB) * (-1*outflowA);
            double etScaled = (roots.et / outflowB) * (-1*outflowA);
            roots.q = qScaled;
            roots.vd= vdScaled;
            roots.et= etScaled;
        }

        // Water above saturation is held in ssl[0]. It moves down into layer 1 or, if layer 1 is
        // not solved, goes to standing water after the seepage pass.
        if (roots.s2 > sm[0])
        {
            gS.setSzAt(iCell,0, sm[0]);
            ssl[0] = (roots.s2 - sm[0]);
        }
        else
        {
            gS.setSzAt(iCell,0,roots.s2);
            ssl[0] = 0.0D;
        }

        vdl[0] = roots.vd;
        // The stored lateral outflow is what downslope cells read as this cell's qout when they
        // gather inflow.
        gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 0, roots.q);

        // The surface outflow is stored for downslope neighbours and for computeRunoff.
        gS.setValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0, qs);
        gS.vdf[iCell][0] = (float)roots.vd;

        // ET is kept both locally and in qet, and qet feeds the daily ET sums and the mass
        // balance.
        etl[0] = roots.et;                 //store evapotranspiration
        gS.qet[iCell][0] = (float)roots.et;

        // on to the lower layers
        for (int iLayer = 1; iLayer <= 3; iLayer++)
        {
            // A lower layer is solved only if the layer above converged, because its vertical
            // inflow is that layer's drainage. Layers that are skipped keep their doubled error
            // and so force verticalSecondary.
            if (errorAtLayer[iLayer - 1] > errorThreshold) {
                break;
            }

            // Over-saturation is taken off before solving, so the solver starts at or below sm.
            // The excess is added back as this layer's seepage.
            if (gS.getSzAt(iCell,iLayer) > sm[iLayer])
            {
                ssl[iLayer] = gS.getSzAt(iCell, iLayer) - sm[iLayer];
                gS.setSzAt(iCell, iLayer, sm[iLayer]);
            }
            else
            {
                ssl[iLayer] = 0.0D;
            }

            // The layer above's vertical drainage is this layer's inflow. Together with lateral
            // inflow, these are the only inflows the solver sees.
            roots = computeWaterBalance(gS, iCell, iLayer, stepState.cellWw, rfc[iLayer], sm[iLayer], lateralInflow.getValueDbl(iCell, iLayer), vdl[iLayer - 1], errorThreshold, 1);

            errorAtLayer[iLayer] = roots.err;

            outflowA = roots.s2 - gS.getSzAt(iCell,iLayer) - (lateralInflow.getValueFlt(iCell,iLayer) + vdl[iLayer-1]);
            outflowB = (roots.vd + roots.q + roots.et);
            diff = Math.abs(outflowA - outflowB);

            if (diff > errorThreshold) {
                double qScaled  = (roots.q  / outflowB) * (-1*outflowA);
                double vdScaled = (roots.vd / outflowB) * (-1*outflowA);
                double etScaled = (roots.et / outflowB) * (-1*outflowA);
                roots.q = qScaled;
                roots.vd= vdScaled;
                roots.et= etScaled;
            }

            // Excess held for the layer above is moved into this layer's new storage and cleared,
            // so top-layer excess reaches layer 1 rather than the surface.
            if (ssl[iLayer - 1] > 0.0D)
            { //if seepage present in layer above
                roots.s2 = roots.s2 + ssl[iLayer - 1]; //then add it to the current moisture content
                ssl[iLayer - 1] = 0.0D;
            }

            if (roots.s2 > sm[iLayer])
            { // higher than saturation moisture, so saturation seepage will take place upward
                gS.setSzAt(iCell, iLayer, sm[iLayer]);
                ssl[iLayer] = ssl[iLayer] + (roots.s2 - sm[iLayer]);
            }
            else
            {
                gS.setSzAt(iCell, iLayer, roots.s2);
                ssl[iLayer] = ssl[iLayer];
            }

            // This layer's drainage becomes the vertical inflow of the next layer down.
            vdl[iLayer] = roots.vd;

            gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer, roots.q);

            gS.vdf[iCell][iLayer] = (float)roots.vd;

            etl[iLayer] = roots.et;
            gS.qet[iCell][iLayer] = (float)roots.et;
        }

        // push saturation seepage upward, bottom to top
        for (int iLayer3 = 3; iLayer3 >= 1; iLayer3--)
        {
            // Only layers with positive seepage push water upward. The loop runs bottom to top, so
            // seepage can cascade in a single pass.
            if (ssl[iLayer3] > 0.0D)
            {
                // At the bottom layer only, the groundwater fraction of the seepage leaves the
                // cell. For example, seepage 10 with a fraction of 0.2 sends 2 to groundwater and
                // 8 upward.
                if (iLayer3 == 3) {
                    this.cellGroundwaterAmount = (ssl[iLayer3] * gS.getGroundwaterFractionAt(iCell));
                    ssl[iLayer3] -= (cellGroundwaterAmount);
                }
                // Seepage moves into the layer above and is recorded as upward flow in vuf. If
                // that pushes the layer past saturation, the surplus becomes that layer's seepage
                // for the next iteration.
                gS.setSzAt(iCell, iLayer3 - 1, gS.getSzAt(iCell, iLayer3 - 1) + ssl[iLayer3]);
                gS.vuf[iCell][iLayer3] = (float)ssl[iLayer3];
                ssl[iLayer3] = 0.0D;

                if (gS.getSzAt(iCell, iLayer3 - 1) > sm[iLayer3 - 1])
                { // if greater than saturation moisture make another seepage from the above
                    ssl[iLayer3 - 1] = ssl[iLayer3 - 1] + (gS.getSzAt(iCell, iLayer3 - 1) - sm[iLayer3 - 1]);
                    gS.setSzAt(iCell, iLayer3 - 1, sm[iLayer3 - 1]); //reset the sz value
                }
            }
        }

        // Whatever reaches the top layer's seepage ends up as standing water.
        if (ssl[0] > 0.0D)
        { //water over the surface
            gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) + ssl[0]);
            ssl[0] = 0.0D;
        }


        // If any layer missed the threshold, the primary results are thrown away and the cell is
        // recomputed in sub-steps.
        if (needSecondary(errorThreshold, errorAtLayer))
        {
            double mindt = Double.MAX_VALUE;

            for(int iLayer2 = 0; iLayer2 < 4; iLayer2++)
            {/* detect system time step */
                // Each layer's time scale is sm divided by twice its vertical and lateral
                // conductivities. The smallest of these across all layers is kept.
                double ndt = sm[iLayer2]/(2D * soil.getKsvl(iLayer2));
                if (ndt < mindt) {
                    mindt = ndt;
                }

                ndt = sm[iLayer2]/(2D * soil.getKsll(iLayer2));
                if (ndt < mindt) {
                    mindt = ndt;
                }
            }


            int nstep2 = 1;
            int hourHeartBeat = 24;
            int minuteHeartBeat = 1440;
            int secondHeartBeat = 86400;


            // The smallest time scale sets the sub-step count. For example, 0.05 * 24 = 1.2 > 1
            // gives 24 sub-steps; 0.0005 fails that test but 0.0005 * 1440 = 0.72 fails too, so it
            // gives 86400.
            if (mindt * ((double)hourHeartBeat) > 1.0D) {
                nstep2 = 24; /* each one-hour */
            } else if (mindt * ((double)minuteHeartBeat) > 1.0D) {
                nstep2 = minuteHeartBeat; /* each one-minute */
            } else {
                nstep2 = secondHeartBeat; /* each one-second */
            }

            // restore the water stores before verticalSecondary calculates its incremental water balance
            for (int iLayerReset = 0; iLayerReset < 4; iLayerReset++) {
                // Every layer goes back to its start-of-step storage, undoing the primary pass and
                // its seepage.
                gS.setSzAt(iCell, iLayerReset, waterStoredT1[iLayerReset]);
            }

            // Standing water is also restored, including the surface inflow from neighbours that
            // was added above, before verticalSecondary reruns the cell's balance in nstep2
            // sub-steps.
            gS.setStandingWaterAt(iCell, standingWaterT1);

            //Secondary evaluation with shorter time step
            verticalSecondary(gS, clock, iCell, stepState.cellWw, rfc, sm, currentRain, nstep2);

        }// end if (needSecondary(errorThreshold, errorAtLayer))


        // Only increases in top-layer storage are recorded. A drop is stored as zero.
        double szDelta = (gS.getSzAt(iCell, 0) - szWas);
        if (szDelta < 0.0D) {
            szDelta = 0.0D;
        }
        gS.setValueAt(GlobalState.SpatialPool.WATER_STORED_DELTA.getKeyText(), iCell, 0, szDelta);


        // Only cells with fid 1 add to the daily ET and PET sums, which doStepEnd divides by the
        // sid count.
        if (gS.getFidAt(iCell) == 1)
        {
            for (int iiL = 0; iiL < 4; iiL++)
            {
                etLayer.addToValue(iDay, iiL, gS.qet[iCell][iiL]);
                allEt.addToValue(iDay, 0, gS.qet[iCell][iiL]);
            }
            ppet.addToValue(iDay, 0, gS.pet[iCell]);
        }

        // mass balance of the cell for this step
        double wb = (gS.getStandingWaterAt(iCell)  - standingWaterT1);
        double flowin = (currentRain + ss + currentSnowMelt);
        double flowout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);

        for (int iLayer4 = 0; iLayer4 < 4; iLayer4++)
        {
            wb = wb + gS.getSzAt(iCell, iLayer4) - waterStoredT1[iLayer4];

            flowin += (double)lateralInflow.getValueFlt(iCell, iLayer4);

            flowout = flowout + gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer4) + gS.qet[iCell][iLayer4];
        }

        // wb adds the change in standing water and in each layer's storage, subtracts rain, top
        // seepage, melt and lateral inflow, and adds surface outflow plus each layer's outflow and
        // ET.
        wb = wb - flowin + flowout;

        if (gS.getFidAt(iCell) == 1)
        {
            for (int iLayer4 = 0; iLayer4 < 4; iLayer4++)
            {
                // Moisture per unit thickness is summed per layer for the daily mean soil
                // moisture.
                double totalSzLayer = (double)gS.getSzAt(iCell, iLayer4) / soil.getLayerThickness(iLayer4);
                meanSzLayer.addToValue(iDay, iLayer4, totalSzLayer);
            }
        }


        simEngine.updateStreamTemperature(iCell, clock);

        // Groundwater taken from the bottom layer is added to the storage box and recorded as
        // leaving the cell's watershed. It is zero when the bottom layer had no seepage.
        gS.addToGroundWaterStorageBox(cellGroundwaterAmount);
        gS.addToCellWatershedTransferOut(iCell, cellGroundwaterAmount);

        // The same amount goes to the cell-level daily buffers and to the spatial output pool.
        simEngine.cellWriterMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.GROUNDWATER_STORAGE_ADDED, this.cellGroundwaterAmount);
        simEngine.sdWriterMgr.addToValue(SpatialDataWriterManager.SpatialPool.GROUNDWATER_STORAGE_ADDED.getKeyText(), iCell, 0, this.cellGroundwaterAmount);
    }// verticalPrimaryCell


    /**
     * Computes the runoff contributed by the cell: saturation excess on channel cells and
     * lateral outflow from land cells into adjacent channel cells.
     *
     * @param iCell
     * @param clock
     * @param simEngine
     * @param vsaBuffer saturation excess contributions keyed by cell
     * @param stepState
     */
    public void computeRunoff(int iCell, ISimulatorClock clock, VelmaSimulatorEngine simEngine, Map<Integer, Float> vsaBuffer, LocalStepState stepState)
    {
        final GlobalState gS = simEngine.getGlobalState();
        final int iStep = clock.getStep();
        final int iDay = clock.getZeroBasedDayOfYear();

        // fsc collects saturation excess for this cell. It is added to the daily VSA sum at the
        // end even when it is zero.
        double fsc = 0.0D;

        final SoilParameters soil = gS.getSoilAt(iCell);

        final TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
        final TemporalData surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
        final TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
        final TemporalData vsa = gS.getDailyData(GlobalState.Daily.VSA.getKeyText());

        // rain does not contribute to fsc if there is some water storage capacity in the top soil layer
        double moistureDiff = soil.getPorosityFraction(0) * soil.getLayerThickness(0) - gS.getSzAt(iCell,0);

        // *********************** FSC zone
        if ((gS.getFidAt(iCell) == 1) && (Math.log(gS.getFaccAt(iCell)) >= gS.cht)) {
            // A channel cell is a fid 1 cell whose log flow accumulation reaches cht. For example,
            // with cht 5, facc 200 gives about 5.3 and counts, while facc 100 (about 4.6) does
            // not.
            double fscContribution = 0.0D;
            if (moistureDiff <= 0.0D) {
                // all rain hits the saturated area
                fscContribution = this.cellCurrentRain;
            } else if (moistureDiff < this.cellCurrentRain) {
                // rain beyond the remaining capacity becomes saturation excess
                fscContribution = (this.cellCurrentRain - moistureDiff);
            } else {
                fscContribution = 0.0D;
            }

            // With 3 units of room left and rain of 5, the contribution is 2. With room of 6, it
            // is 0.
            fsc +=  fscContribution;

            // The contribution is added to this channel cell's runoff for the current step.
            gS.addToChannelCellRunoff(iStep, iCell, (float)fscContribution);

            double totalRunoffAtCell = gS.getChannelCellRunoff(iCell);

            // capped at the water removed by the channel inlet cell
            simEngine.drainpipedRunoffCorrection += Math.min(totalRunoffAtCell, simEngine.totalWaterRemovedByChannelInletCell);

            // Only nonzero contributions go into vsaBuffer, which doStepEnd passes to
            // replaceAllVsaValues.
            if (fscContribution != 0.0D) {
                vsaBuffer.put(iCell, (float)fscContribution);
            }
        }
        // *********************** END FSC zone


        // **************** SURFACE RUNOFF from land cells
        if ((gS.getFidAt(iCell) == 1) && (Math.log(gS.getFaccAt(iCell)) < gS.cht))
        {
            // Land cells send flow into every adjacent channel cell that qualifies, so one cell
            // can contribute several times.
            for (int k = 1; k <= 8; k++)
            {
                final int iAdjacent = gS.getAdjacentCellIndex(iCell, k);
                if (iAdjacent == -1) {
                    continue;
                }

                // A neighbour receives flow only if it is a channel cell, lies in the same
                // catchment and is strictly lower.
                if (
                    (Math.log(gS.getFaccAt(iAdjacent)) >= gS.cht) &&
                    gS.areCellsInSameCatchment(iCell, iAdjacent, k) &&
                    gS.getDemAt(iCell) > gS.getDemAt(iAdjacent)
                )
                {
                    final float curRunoff = runoff.getValueFlt(iDay, 0);

                    // flowFactor is the slope to the channel neighbour divided by
                    // stepState.cellWw. For example, a drop of 1 over distance 10 with cellWw 0.5
                    // gives 0.2.
                    final double flowFactor = (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(k) / stepState.cellWw;

                    final float surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);

                    // The total outflow is the surface outflow plus the lateral outflow of all
                    // four layers.
                    float outflowSum = surfaceLateralOutflow;
                    for (int iLayer = 0; iLayer < 4; iLayer++) {
                        outflowSum += gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
                    }

                    // The total scaled by flowFactor is added to the day's running runoff sum,
                    // which doStepEnd later replaces with a sum of its parts.
                    final float newRunoff = (float)(outflowSum * flowFactor);
                    runoff.setValue(iDay, 0, curRunoff + newRunoff);

                    // The channel neighbour's own runoff tally is raised only when that neighbour
                    // is a fid 1 cell.
                    if (gS.getFidAt(iAdjacent) == 1) {
                        gS.addToChannelCellRunoff(
                                iStep,
                                iAdjacent,
                                newRunoff);
                    }

                    // This is runoff sent into the outlet cell: the day's Outlet_Cell_Runoff.
                    if (gS.isOutletCell(iAdjacent)) {
                        gS.getDailyData(GlobalState.Daily.PROBE_CELL_RUNOFF_ALL.getKeyText()).addToValue(iDay, 0, newRunoff);
                    }

                    // ** surface runoff
                    final float curSurfaceRunoff = surfaceRunoff.getValueFlt(iDay, 0);
                    // The surface share alone, scaled by the same factor, goes into the surface
                    // runoff sum.
                    final float newSurfaceRunoff = (float)(curSurfaceRunoff + surfaceLateralOutflow * flowFactor);
                    surfaceRunoff.setValue(iDay, 0, newSurfaceRunoff);

                    // ** layer runoffs
                    for (int iLayer = 0; iLayer < 4; iLayer++)
                    {
                        // Each layer's lateral outflow, scaled by flowFactor, goes into that
                        // layer's subsurface runoff sum.
                        final float curSubSurfaceRunoff = subSurfaceRunoff.getValueFlt(iDay, iLayer);
                        final float lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
                        final float newSubSurfaceRunoff = (float)(curSubSurfaceRunoff + lateralOutflow * flowFactor);
                        subSurfaceRunoff.setValue(iDay, iLayer, newSubSurfaceRunoff);
                    }

                }// end if
            }
        }// end SURFACE RUNOFF from land cells


        // *** OUTLET CELL

        if (gS.isOutletCell(iCell))
        {
            // probe cells runoff data
            gS.getDailyData(GlobalState.Daily.PROBE_CELL_STANDING_WATER.getKeyText()).setValue(iDay, 0, gS.getStandingWaterAt(iCell));
        }

        // fsc is nonzero only in the channel branch, so land cells add zero here.
        vsa.addToValue(iDay, 0, fsc);

    }// end computeRunoff



    /**
     * Closes the step. It writes the VSA buffer into the grid, turns the daily sums into means
     * over the sid cell count, rebuilds total runoff from its parts, and logs the step counters.
     */
    public void doStepEnd(ISimulatorClock clock, VelmaSimulatorEngine simEngine, Map<Integer, Float> vsaBuffer)
    throws Exception
    {
        final GlobalState gS = simEngine.getGlobalState();
        final int iDay = clock.getZeroBasedDayOfYear();

        final int numberOfSidCells = gS.getSidCount();

        final TemporalData vsa  = gS.getDailyData(GlobalState.Daily.VSA.getKeyText());
        final TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
        final TemporalData etLayer = gS.getDailyData(GlobalState.Daily.ET_LAYERS.getKeyText());
        final TemporalData inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
        final TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
        final TemporalData surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
        final TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
        final TemporalData meanSzLayer = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());
        final TemporalData ppet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());

        // The buffer holds only cells with nonzero saturation excess from computeRunoff.
        gS.replaceAllVsaValues(vsaBuffer);

        double tmp0 = vsa.getValueFlt(iDay, 0);
        double tmp1 = surfaceRunoff.getValueDbl(iDay, 0);

        // mean values over all sid cells
        vsa.divideValueBy(iDay, 0, numberOfSidCells);
        surfaceRunoff.divideValueBy(iDay, 0, numberOfSidCells);

        for (int iiL = 0; iiL < 4; iiL++) {
            subSurfaceRunoff.divideValueBy(iDay, iiL, numberOfSidCells);
            meanSzLayer.divideValueBy(iDay, iiL, numberOfSidCells);
        }

        allEt.divideValueBy(iDay, 0, numberOfSidCells);

        for (int iiL = 0; iiL < 4; iiL++) {
            etLayer.divideValueBy(iDay, iiL, numberOfSidCells);
        }

        // This total replaces the RUNOFF_ALL sum built up in computeRunoff. It is made of the
        // surface mean, the four layer means and the VSA mean.
        float allRunoff = surfaceRunoff.getValueFlt(iDay, 0)
                + subSurfaceRunoff.getValueFlt(iDay, 0) // layer 1
                + subSurfaceRunoff.getValueFlt(iDay, 1) // layer 2
                + subSurfaceRunoff.getValueFlt(iDay, 2) // layer 3
                + subSurfaceRunoff.getValueFlt(iDay, 3) // layer 4
                + vsa.getValueFlt(iDay, 0);

        // The drain-piped correction is turned into a mean over the sid cells so it can be
        // subtracted from the mean runoff.
        float delineatedRunoffCorrection = (float)(simEngine.drainpipedRunoffCorrection / numberOfSidCells);

        Math.min(0F, allRunoff - delineatedRunoffCorrection);
        // Runoff is floored at zero. For example, a total of 3.0 with a correction of 3.5 gives 0.
        allRunoff = Math.max(0F, allRunoff - delineatedRunoffCorrection);

        runoff.setValue(iDay, 0, allRunoff);

        // PET and inflow are divided by the same sid count as the other daily sums.
        ppet.divideValueBy(iDay, 0, numberOfSidCells);

        inflow.divideValueBy(iDay, 0, numberOfSidCells);

        // Each warning is logged only when its counter is nonzero.
        if ( (this.rfcZeroDenominatorCount) > 0L ) {
            VelmaSimulatorEngine.anonLogger.warning("At iStep="+clock.getStep()+" zero-denominator forced rfc default values "+this.rfcZeroDenominatorCount+" times.");
        }
        if (this.s2SubzeroCount > 0L) {
            VelmaSimulatorEngine.anonLogger.warning("At iStep="+clock.getStep() +" Subzero [cell,layer] water amount balance forced to zero "+s2SubzeroCount+" times.");
        }
        if (verticalSecondaryCallCount != 0L) {
            VelmaSimulatorEngine.anonLogger.warning("At iStep="+clock.getStep() +" WaterBalance called verticalSecondary "+verticalSecondaryCallCount+" times.");
        }

        if (overSaturationCount > 0L) {
            VelmaSimulatorEngine.anonLogger.warning("At iStep="+clock.getStep()+" Detected over-saturation amounts of water "+ overSaturationCount +" times.");
        }

    } // doStepEnd()



    /**
     * @param errorThreshold
     * @param errorAtLayer
     * @return true if any layer's error exceeds the threshold
     */
    private static boolean needSecondary(double errorThreshold, double[] errorAtLayer)
    {
        // Returns true at the first layer above the threshold. An empty array returns false.
        double[] ds = errorAtLayer;int length = ds.length; for (int i = 0; i < length; i++) { double layerError = ds[i];
            if (layerError > errorThreshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * Recomputes the vertical water balance of a cell in ns2 sub-steps, used when the
     * primary pass did not converge.
     *
     * @param gS
     * @param clock
     * @param iCell
     * @param ww
     * @param rfc root fraction correction factors per layer
     * @param sm saturation moisture per layer
     * @param currentRain
     * @param ns2 number of sub-steps
     * @throws Exception
     */
    public void verticalSecondary(GlobalState gS, ISimulatorClock clock, int iCell, double ww, double[] rfc, double[] sm, double currentRain, int ns2)
    throws Exception
    {
        // Counted per step for the warning in doStepEnd.
        verticalSecondaryCallCount += 1L;

        // The first set holds each sub-step's values and the second set their sums, which become
        // the step's outputs at the end.
        float qsout = 0F;
        float[] qout = new float[4];
        double[] ssl = new double[4];         //saturation seepage for layer
        double[] vdl = new double[4];         //vertical drainage for layer
        double[] etl = new double[4];          //evapotranspiration for layer
        double[] errorAtLayer = new double[4];

        double qsout2 = 0D;
        double[] qout2 = new double[4];
        double[] vd2 = new double[4];
        double[] et2 = new double[4];

        final double errorThreshold = gS.errthreshold;

        SpatialData lateralInflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_INFLOW);
        // Snow melt is read once and shared out evenly across the sub-steps.
        final float currentSnowMelt = gS.getSnowMelt(iCell, clock);

        for (int iLayer = 0; iLayer < 4; iLayer++)
        {
            gS.vdf[iCell][iLayer] = 0.0F; // drainage to other cells
            gS.vuf[iCell][iLayer] = 0.0F; // water from below cell (saturated seepage)
            // Groundwater is reset and then summed over the sub-steps, replacing what the primary
            // pass worked out. The caller then adds this new total to the storage box.
            cellGroundwaterAmount = 0.0D;

            qout2[iLayer] = 0D;
            vd2[iLayer] = 0D;
            et2[iLayer] = 0D;

            // As in the primary pass, the doubled error marks layers that have not been solved
            // yet.
            errorAtLayer[iLayer] = (errorThreshold * 2.0D);
        }


        // Each sub-step gets 1/ns2 of the rain, melt and lateral inflow. For example, rain of 24
        // over 24 sub-steps adds 1 each time.
        for (int timeStepIteration = 0; timeStepIteration < ns2; timeStepIteration++)
        {
            // Unlike the primary pass, capacity here is always the top layer alone, whatever the
            // limiter mode.
            double availableCapacity = sm[0] - gS.getSzAt(iCell,0);

            double inf;
            if ((currentRain/ns2) + gS.getStandingWaterAt(iCell) + (currentSnowMelt/ns2) > availableCapacity)
            {
                inf = availableCapacity;
            }
            else
            {
                inf = ((currentRain/ns2) + gS.getStandingWaterAt(iCell) + (currentSnowMelt/ns2));
            }

            // As in the primary pass, permeability scales the infiltration after the cap.
            inf = inf * gS.getPermeabilityFractionAt(iCell);

            double ss;
            if (gS.getSzAt(iCell,0) > sm[0])
            {
                ss = gS.getSzAt(iCell,0) - sm[0];
                gS.setSzAt(iCell,0, sm[0]);
            }
            else
            {
                ss = 0.0D;
            }

            //new value for standing water
            gS.setStandingWaterAt(
                    iCell,
                    gS.getStandingWaterAt(iCell) + (currentRain/ns2) + (currentSnowMelt/ns2) - inf + ss
                    );

            // surface lateral outflow from standing water
            double qs = 540000.0D * ww * gS.getStandingWaterAt(iCell)/ns2;

            // The cap keeps each sub-step's surface outflow within the standing water.
            if (qs > gS.getStandingWaterAt(iCell))
            {
                qs = gS.getStandingWaterAt(iCell);
            }

            gS.setStandingWaterAt(
                    iCell,
                    gS.getStandingWaterAt(iCell) - qs
                    );

            // ns2 divides the inflow here and also the solver's q, vd and et, so each sub-step
            // moves only its share.
            RootFinderState roots = computeWaterBalance(gS, iCell, 0, ww, rfc[0], sm[0], lateralInflow.getValueDbl(iCell, 0)/ns2,
                    inf, errorThreshold, ns2);

            errorAtLayer[0] = roots.err;

            // Non-convergence in a sub-step is fatal: it is logged as severe and thrown, which
            // stops the cell.
            if (errorAtLayer[0] > errorThreshold)
            {
                String failMessage = "Water Balance CONVERGENCE FAILED in verticalSecondary at "
                        + " loop=" + clock.getLoop()
                        + " step=" + clock.getStep()
                        + " year=" + clock.getYear()
                        + " jday=" + clock.getDayOfYear()
                        + " iCell=" + iCell
                        + " iLayer=0"
                        + " iterationsCounter_at=" + roots.currentIteration
                        + " s2=" + roots.s2
                        + " error=" + errorAtLayer[0]
                        + " errorThreshold=" + errorThreshold;
                VelmaSimulatorEngine.anonLogger.severe(failMessage);
                throw new RuntimeException(failMessage);
            }

            // The same rescaling as in the primary pass, using this sub-step's share of lateral
            // inflow.
            double outflowA = roots.s2 - gS.getSzAt(iCell,0) - (lateralInflow.getValueFlt(iCell, 0)/ns2 + inf);
            double outflowB = (roots.vd + roots.q + roots.et);
            double diff = Math.abs(outflowA - outflowB);

            if (diff > errorThreshold) {
                double qScaled  = (roots.q  / outflowB) * (-1*outflowA);
                double vdScaled = (roots.vd / outflowB) * (-1*outflowA);
                double etScaled = (roots.et / outflowB) * (-1*outflowA);
                roots.q = qScaled;
                roots.vd= vdScaled;
                roots.et= etScaled;
            }

            if (roots.s2 > sm[0])
            {
                gS.setSzAt(iCell,0, sm[0]);
                ssl[0] = (roots.s2 - sm[0]);
            }
            else
            {
                gS.setSzAt(iCell,0,roots.s2);
                ssl[0] = 0.0D;
            }

            vdl[0] = roots.vd;
            qout[0] = (float)roots.q;
            // Only the current sub-step's surface outflow is kept here. It is added to qsout2
            // below.
            qsout = (float)qs;
            gS.vdf[iCell][0] = (float)roots.vd;
            etl[0] = roots.et;

            for (int iLayer = 1; iLayer <= 3; iLayer++)
            {
                if (errorAtLayer[iLayer - 1] > errorThreshold) {
                    break;
                }

                // Excess above saturation is taken off before solving, as in the primary pass.
                if (gS.getSzAt(iCell,iLayer) > sm[iLayer])
                {
                    ssl[iLayer] = gS.getSzAt(iCell, iLayer) - sm[iLayer];
                    gS.setSzAt(iCell, iLayer, sm[iLayer]);
                }
                else
                {
                    ssl[iLayer] = 0.0D;
                }

                // The layer above's drainage for this sub-step is this layer's inflow.
                roots = computeWaterBalance(gS, iCell, iLayer, ww, rfc[iLayer], sm[iLayer], lateralInflow.getValueDbl(iCell, iLayer)/ns2,
                        vdl[iLayer - 1], errorThreshold, ns2);

                errorAtLayer[iLayer] = roots.err;

                if (errorAtLayer[iLayer] > errorThreshold)
                {
                    String failMessage = "Water Balance CONVERGENCE FAILED in verticalSecondary at "
                            + " loop=" + clock.getLoop()
                            + " step=" + clock.getStep()
                            + " year=" + clock.getYear()
                            + " jday=" + clock.getDayOfYear()
                            + " iCell=" + iCell
                            + " iLayer=" + iLayer
                            + " iterationsCounter_at=" + roots.currentIteration
                            + " s2=" + roots.s2
                            + " error=" + errorAtLayer[iLayer]
                            + " errorThreshold=" + errorThreshold;
                    VelmaSimulatorEngine.anonLogger.severe(failMessage);
                    throw new RuntimeException(failMessage);
                }

                outflowA = roots.s2 - gS.getSzAt(iCell,iLayer) - (lateralInflow.getValueFlt(iCell, iLayer)/ns2 + vdl[iLayer - 1]);
                outflowB = (roots.vd + roots.q + roots.et);
                diff = Math.abs(outflowA - outflowB);

                if (diff > errorThreshold) {
                    double qScaled  = (roots.q  / outflowB) * (-1*outflowA);
                    double vdScaled = (roots.vd / outflowB) * (-1*outflowA);
                    double etScaled = (roots.et / outflowB) * (-1*outflowA);
                    roots.q = qScaled;
                    roots.vd= vdScaled;
                    roots.et= etScaled;
                }

                // Top excess moves down into layer 1, just as in the primary pass.
                if (ssl[iLayer - 1] > 0.0D)
                { //if seepage present in layer above
                    roots.s2 = roots.s2 + ssl[iLayer - 1];
                    ssl[iLayer - 1] = 0.0D;
                }

                if (roots.s2 > sm[iLayer])
                {
                    gS.setSzAt(iCell, iLayer, sm[iLayer]);
                    ssl[iLayer] = ssl[iLayer] + (roots.s2 - sm[iLayer]);
                }
                else
                {
                    gS.setSzAt(iCell, iLayer, roots.s2);
                    ssl[iLayer] = ssl[iLayer];
                }

                vdl[iLayer] = roots.vd;
                qout[iLayer] = (float)roots.q;
                gS.vdf[iCell][iLayer] = (float)roots.vd;
                etl[iLayer] = roots.et;
            }

            // push saturation seepage upward, bottom to top
            for (int iL = 3; iL >= 1; iL--)
            {
                if (ssl[iL] > 0.0D)
                {
                    if (iL == 3) {
                        // The bottom seepage's groundwater share is summed across all sub-steps.
                        double n2GroundwaterAmount = ssl[iL] * gS.getGroundwaterFractionAt(iCell);
                        this.cellGroundwaterAmount += n2GroundwaterAmount;
                        ssl[iL] -= n2GroundwaterAmount;
                    }

                    gS.setSzAt(iCell, iL-1, gS.getSzAt(iCell, iL-1) + ssl[iL]);
                    // vuf is summed over sub-steps, whereas the primary pass assigns it once.
                    gS.vuf[iCell][iL] += (float)ssl[iL];

                    ssl[iL] = 0.0D;

                    if (gS.getSzAt(iCell, iL - 1) > sm[iL - 1])
                    {
                        // if greater than saturation moisture make another seepage from the above
                        ssl[iL - 1] = ssl[iL - 1] + (gS.getSzAt(iCell, iL - 1) - sm[iL - 1]);
                        gS.setSzAt(iCell, iL - 1, sm[iL - 1]); //reset the sz value
                    }
                }
            }

            // Surface excess returns to standing water, so the next sub-step can infiltrate it
            // again.
            if (ssl[0] > 0.0D)
            {                    //water over the surface
                gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) + ssl[0]);
                ssl[0] = 0.0D;
            }

            // sums over the sub-steps
            for (int iLayer = 0; iLayer < 4; iLayer++)
            {
                // The sub-step results are added to the step totals.
                et2[iLayer] += etl[iLayer];
                vd2[iLayer] += vdl[iLayer];
                qout2[iLayer] += (double)qout[iLayer];
            }
            qsout2 += (double)qsout;
        }

        for (int iLayer = 0; iLayer < 4; iLayer++)
        {
            // The sub-step totals replace the outflow, ET and drainage the primary pass wrote.
            // Storage and standing water stay as the last sub-step left them.
            gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer, qout2[iLayer]);
            gS.qet[iCell][iLayer] = (float)et2[iLayer];
            gS.vdf[iCell][iLayer] = (float)vd2[iLayer];
        }
        gS.setValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0, qsout2);
    }// end verticalSecondary()


    /**
     * Newton-Raphson solution of the water balance of one soil layer of a cell.
     */
    protected RootFinderState computeWaterBalance(GlobalState gS, int iCell, int iLayer, double ww, double rfc, double sm, double lateralInflow, double verticalInflow, double errorThreshold, int ns2)
    {
        // When enabled, non-finite q, vd and the drainage derivatives are set to zero instead of
        // being carried into the Newton step.
        boolean ALLOW_EXTREMA_FIXUP = gS.allowWaterBalanceExtremaFixup();

        final SoilParameters soil = gS.getSoilAt(iCell);
        final CoverSpecies curCover = gS.getCoverAt(iCell);

        // s1 is the Newton iterate and starts from the stored value. The stored storage itself is
        // not changed in this method.
        double s1 = gS.getSzAt(iCell, iLayer);//water storage of this layer

        double err;                           //error value for iterative procedure
        double fs;                            //water balance function
        double dfs;                           //derivative of fs

        double et = 0D;                          //evapotranspiration
        double q = 0D;                           //lateral flow
        double vd = 0D;                          //vertical drainage

        double s2 = 0D;                         //holds next (+1) value of water content

        fs = 0D;
        dfs = 0D;

        err = -1.0D;

        int currentIteration = 0;
        // Runs at most gS.iteration times. If it never converges, the last iterate and its error
        // above threshold are returned. If gS.iteration is zero or less, the result has s2 0 and
        // err -1.
        for(int i = 1; i <= gS.iteration; i++)
        {
            currentIteration = i;

            // sf averages the iterate and the stored start value, so every rate uses the midpoint
            // storage.
            double sf = (s1 + gS.getSzAt(iCell,iLayer))/2D;      //average of moisture at the start and the end of the sub-time-step

            //lateral drainage
            q = (soil.getKsll(iLayer) * ww) * (((1D+Math.exp(-sf/sm))/(1D + (soil.getBl1(iLayer) * Math.exp(-soil.getBl2(iLayer)*(sf/sm)))))-(2D/(1D+soil.getBl1(iLayer))));
            // The rates are per step, so they are divided by the sub-step count.
            q = q/(double)ns2;
            if (ALLOW_EXTREMA_FIXUP && (Double.isInfinite(q) || Double.isNaN(q))) {
                q = 0D;
            }

            //vertical drainage / percolation
            vd = soil.getKsvl(iLayer) * (((1.0D+Math.exp(-sf/sm))/(1.0D+soil.getBv1(iLayer)*Math.exp(-soil.getBv2(iLayer)*(sf/sm))))-(2.0D/(1.0D+soil.getBv1(iLayer))));
            vd = vd/(double)ns2;
            if (ALLOW_EXTREMA_FIXUP && (Double.isInfinite(vd) || Double.isNaN(vd))) {
                vd = 0D;
            }

            //evapotranspiration, capped at the root-weighted pet
            et = rfc * gS.pet[iCell] * (1.0D - Math.exp(-gS.be*sf/sm)) * curCover.getEtRecoveryFraction(iCell, gS);
            // ET is capped at rfc * pet before the sub-step division. For example, rfc 0.5 and pet
            // 4 cap it at 2.
            if (et > rfc * gS.pet[iCell]) {
                et = rfc * gS.pet[iCell];
            }

            et = et/(double)ns2;

            // Each derivative carries 1/(2*sm) because sf moves by half of any change in the
            // iterate, and sf enters the rates as sf/sm.
            double detds = rfc * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm) / (2D * sm);
            double dqds = soil.getKsll(iLayer) * ww * ((1.0D + Math.exp(-sf/sm)) * (soil.getBl1(iLayer)*soil.getBl2(iLayer)*Math.exp(-soil.getBl2(iLayer)*sf/sm)/(2.0D*sm)) + (1.0D + soil.getBl1(iLayer)*Math.exp(-soil.getBl2(iLayer)*sf/sm)) * Math.exp(-sf/sm) / (2D*sm)) / Math.pow(1.0D + soil.getBl1(iLayer)*Math.exp(-soil.getBl2(iLayer)*sf/sm), 2);
            if (ALLOW_EXTREMA_FIXUP && (Double.isInfinite(dqds) || Double.isNaN(dqds))) {
                dqds = 0D;
            }

            double dvdds = soil.getKsvl(iLayer) * ((1.0D + Math.exp(-sf/sm)) * (soil.getBv1(iLayer)*soil.getBv2(iLayer)*Math.exp(-soil.getBv2(iLayer)*sf/sm)/(2D*sm)) + (1.0D + soil.getBv1(iLayer)*Math.exp(-soil.getBv2(iLayer)*sf/sm)) * Math.exp(-sf/sm)/(2D*sm)) / Math.pow(1.0D + soil.getBv1(iLayer)*Math.exp(-soil.getBv2(iLayer)*sf/sm), 2);

            if (ALLOW_EXTREMA_FIXUP && (Double.isInfinite(dvdds) || Double.isNaN(dvdds))) {
                dvdds = 0D;
            }

            // The bottom layer has no vertical drainage, so it loses water only laterally, by ET,
            // or through the callers' upward seepage.
            if (iLayer == 3)
            {
                vd = 0D;
                dvdds = 0D;//for impermeable bottom
            }

            double waterDiff = s1 - gS.getSzAt(iCell,iLayer);

            // fs is the residual of storage loss minus inflows plus outflows. Its root is the
            // storage at which the layer balances.
            fs = (waterDiff - verticalInflow + q + et - lateralInflow + vd);  //function fs
            // dfs is fs's derivative with respect to the iterate, with the rate derivatives scaled
            // by 1/ns2 like the rates themselves.
            dfs = (1D + ((dqds + detds + dvdds)/ns2));        //function dfs/dsf
            s2 = s1 - (fs/dfs);                           //Newton-Raphson next approximation

            // A non-finite iterate throws at once, naming the cell and layer.
            Utils.throwOnNanOrInfinity(s2, "at WaterBalance.computeWaterBalance iCell=%1s iLayer=%2s",iCell, iLayer);

            // err is the size of the Newton step, |s2 - s1|.
            err = Math.sqrt((s2-s1) * (s2-s1));

            if (err <= errorThreshold) { //if error is within prescribed limit
                // A negative converged storage is set to zero and counted for the warning in
                // doStepEnd.
                if (s2 < 0.0D)
                {
                    s2 = 0.0D;
                    s2SubzeroCount += 1L;
                }

                break;
            }

            s1 = s2;
        }

        // The returned rates come from the last iteration's sf, not from the returned s2.
        return  new RootFinderState(currentIteration, et, q, vd, s2, err);
    }


    private final boolean tracingDrainPipedCorrection = false;
    private final boolean tracingChannelLeakage = false;
    /**
     * Totals and per-cell maps read by doReportChannelLeakage. doResetChannelLeakData replaces the
     * maps with new empty ones.
     */
    private float anyFlowTotal;
    private float fdirFlowTotal;
    private Map<Integer, Float> anyFlowCells;
    private Map<Integer, Float> fdirFlowCells;
    private int anyLeakTotal;
    private int fdirLeakTotal;
    private Map<Integer, Integer> anyLeakCells;
    private Map<Integer, Integer> fdirLeakCells;

    /**
     * Zeroes every total and creates fresh maps, so earlier map references no longer see later
     * entries.
     */
    private void doResetChannelLeakData()
    {
        anyFlowTotal = 0.0F;
        fdirFlowTotal = 0.0F;
        anyFlowCells = new HashMap<>();
        fdirFlowCells = new HashMap<>();
        anyLeakTotal = 0;
        fdirLeakTotal = 0;
        anyLeakCells = new HashMap<>();
        fdirLeakCells = new HashMap<>();
    }

    private void doAccumulateChannelLeakage(int iCell, GlobalState gS, double ww) {}

    /**
     * At step 0 it writes the two leak-count grids and logs the CSV header. Every call then logs
     * one data row and writes a flow grid for that step.
     */
    private void doReportChannelLeakage(ISimulatorClock clock, GlobalState gS)
    {
        if (clock.getStep() == 0) {
            VelmaSimulatorEngine.anonLogger.info("CHANNEL_LEAKAGE: anyLeakTotal=" + anyLeakTotal + " fdirLeakTotal=" + fdirLeakTotal);
            writeSparseMap(gS, "ANYLEAKS", i -> {
                if (anyLeakCells.containsKey(i)) {
                    return String.valueOf(anyLeakCells.get(i));
                }
                // Cells without an entry write 0 inside fid 1 and -1 elsewhere.
                return gS.getFidAt(i) == 1 ? "0" : "-1";
            });
            writeSparseMap(gS, "FDIRLEAKS", i -> {
                if (fdirLeakCells.containsKey(i)) {
                    return String.valueOf(fdirLeakCells.get(i));
                }
                return gS.getFidAt(i) == 1 ? "0" : "-1";
            });
        }
        if (clock.getStep() == 0) {
            StringBuilder sb = new StringBuilder("CHANNEL_LEAK_DATA");
            sb.append(",Loop");
            sb.append(",Step");
            sb.append(",Year");
            sb.append(",Jday");
            sb.append(",Leaking_Channel_Cells_Count");
            sb.append(",Total_Water_Leaked");
            sb.append(",fdir_Leaking_Channel_Cells_Count");
            sb.append(",fdir_Total_Water_Leaked");
            VelmaSimulatorEngine.anonLogger.finest(sb.toString());
        }
        // The data row follows the header's column order: loop, step, year, day, then the four
        // totals.
        StringBuilder sb = new StringBuilder("CHANNEL_LEAK_DATA");
        sb.append("," + clock.getLoop());
        sb.append("," + clock.getStep());
        sb.append("," + clock.getYear());
        sb.append("," + clock.getDayOfYear());
        sb.append("," + anyLeakTotal);
        sb.append("," + anyFlowTotal);
        sb.append("," + fdirLeakTotal);
        sb.append("," + fdirFlowTotal);
        VelmaSimulatorEngine.anonLogger.finest(sb.toString());
        // The grid name carries the step number, so each step writes its own file.
        writeSparseMap(gS, "ANYFLOW_" + clock.getStep(), i -> {
            if (anyLeakCells.containsKey(i)) {
                return String.valueOf(anyFlowCells.get(i));
            }
            return gS.getFidAt(i) == 1 ? "0" : "-1";
        });
        writeSparseMap(gS, "FDIRFLOW_" + clock.getStep(), i -> {
            if (fdirLeakCells.containsKey(i)) {
                return String.valueOf(fdirFlowCells.get(i));
            }
            return gS.getFidAt(i) == 1 ? "0" : "-1";
        });
    }

    /**
     * Writes one ASCII grid with a value per cell from iValues, either over the whole grid or
     * trimmed to the fid bounding box when trimming is on.
     */
    public static void writeSparseMap(GlobalState gS, String namePrefix, IntFunction<String> iValues)
    {
        try {
            int iStartCol = gS.trimTopographyOutputToWatershedBoundary ? gS.xfidMin : 0;
            int iStartRow = gS.trimTopographyOutputToWatershedBoundary ? gS.yfidMin : 0;
            int writeCols = gS.trimTopographyOutputToWatershedBoundary ? gS.fidWidth : gS.getColCount();
            int writeRows = gS.trimTopographyOutputToWatershedBoundary ? gS.fidHeight : gS.getRowCount();
            float cellSize = gS.getCellSize();
            double noData = (float) gS.getNoDataValue();
            // The lower-left corner is shifted to match the first column and row written, so a
            // trimmed grid keeps its place on the map.
            double xll = GridUtils.getXllValue(iStartCol, gS.getColCount(), gS.getXll(), gS.isLlCenter(), cellSize);
            double yll = GridUtils.getYllValue(iStartRow, writeRows, gS.getRowCount(), gS.getYll(), gS.isLlCenter(),
                    cellSize);
            String demFileName = new File(gS.input_dem).getName();
            // The file name is the prefix, an underscore, then the DEM input file name, resolved
            // by getOutputFullName.
            String fullName = gS.getOutputFullName(String.format("%1$s_%2$s", namePrefix, demFileName));
            IoUtils.writeAsciiGrid(fullName, iStartRow, iStartCol, writeRows, writeCols, gS.getRowCount(),
                    gS.getColCount(), cellSize, yll, xll, noData, iValues);
        } catch (Exception ex) {
            // Failures are logged as severe and not rethrown, so the simulation goes on without
            // that grid.
            VelmaSimulatorEngine.anonLogger.severe("FAIL! cannot write " + namePrefix + " exception=" + ex.toString());
        }
    }

}// class
