/*
 * Computes one day's soil water balance for each cell of a gridded catchment, with four soil
 * layers plus standing water, and turns the per-cell sums into daily means over gS.sid[0] in gS's
 * daily series. The pass over all cells runs either serially in gS.superSid order or on a thread
 * pool over gS.sid, where a cell waits until its higher neighbours are done. Each cell goes
 * through the same steps: PET, lateral inflow from upslope neighbours' stored outflows,
 * infiltration and surface runoff, a Newton solve per layer, and excess storage pushed back up.
 * When a layer's solve misses gS.errthreshold, the cell is reset to its starting state and rerun
 * by verticalSecondary in 24, 1440 or 86400 sub-steps. Cells pass water to one another through the
 * outflows they store in gS, so the visiting order decides whether a neighbour's outflow is
 * already from this step.
 */
package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class WaterBalance {
	
	/**
	 * Task for one cell: it runs the per-cell verticalPrimary, stores the returned VSA
	 * contribution in fsc[index] and marks the cell done in the shared map, which lets the
	 * scheduler release cells that wait on it. Each queued or dispatched position is handed to the
	 * pool once, so runners never write the same slot of fsc.
	 */
	static class WaterBalanceRunner implements Runnable {
		private ISimulatorClock clock;
		private int iCell;
		private GlobalState gS;
		/**
		 * Result array owned by verticalPrimaryParallel; it is summed only after the executor has
		 * terminated.
		 */
		private float[] fsc;
		private int index;
		/**
		 * Map from cell id to its done flag, shared by all runners and read by the scheduling
		 * loops while runners write it.
		 */
		private Map<Integer, Cell> processed;
		
		public WaterBalanceRunner(ISimulatorClock clock, int iCell,
				GlobalState gS, float[] fsc, int index, Map<Integer, Cell> processed) {
			this.clock = clock;
			this.iCell = iCell;
			this.gS = gS;
			this.fsc = fsc;
			this.index = index;
			this.processed = processed;
		}
		
		/**
		 * The exception is caught here because a task started with execute does not pass its
		 * exception back to verticalPrimaryParallel; on that path fsc[index] keeps its default 0.
		 */
		public void run() {
			try {
				fsc[index] = WaterBalance.verticalPrimary(clock, iCell, gS);
				// The flag is set once the cell finished. If verticalPrimary throws, the handler
				// below sets it as well, so lower cells waiting on this one can still run.
				processed.get(iCell).setProcessed(true);
			} catch (Exception e) {
				System.out.println("WaterBalanceRunner caught exception.");
				e.printStackTrace();
				processed.get(iCell).setProcessed(true);
			}
		}	
	}

	
	/**
	 * Runs the daily pass over the cells in gS.sid on a fixed thread pool. It zeroes the day's
	 * sums and runs the per-cell verticalPrimary for each cell. After every task has ended, it
	 * divides the sums by gS.sid[0] and sets VSA and total runoff. A cell is started only when
	 * each strictly higher in-grid neighbour that is a key of the processed map has reported done,
	 * so its lateral inflow reads outflows already computed for this step.
	 */
	public static void verticalPrimaryParallel(
			ISimulatorClock clock, GlobalState gS) 
					throws Exception {

		// Cell ids sit at sid[1] to sid[sid[0]-1], and runner i writes fsc[i]. Slot 0 therefore
		// stays 0, and the sum over all sid[0] slots covers every cell.
		float[] fsc = new float[gS.sid[0]];
		int iDay = clock.getZeroBasedDayOfYear();

		TemporalData vsa = gS.getDailyData(GlobalState.Daily.VSA.getKeyText());
		TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
		TemporalData etLayer = gS.getDailyData(GlobalState.Daily.ET_LAYERS.getKeyText());
		TemporalData inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
		TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		TemporalData surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
		TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
		TemporalData meanSzLayer = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());

		// The per-cell method only adds to these series with addToValue and never resets them, so
		// they must start at zero each day.
		allEt.setValue(iDay, 0, 0.0f);
		runoff.setValue(iDay, 0, 0.0f);
		surfaceRunoff.setValue(iDay, 0, 0.0f);
		subSurfaceRunoff.setAllLayers(iDay, 0.0f);
		meanSzLayer.setAllLayers(iDay, 0.0f);
		inflow.setValue(iDay, 0, 0.0f);
		
		// One worker per available processor; tasks beyond that wait in the pool's queue until a
		// worker is free.
		int cores = Runtime.getRuntime().availableProcessors();
		ExecutorService e = Executors.newFixedThreadPool(cores);
		
		// Holds sid positions, not cell ids, of cells that still had an unfinished higher
		// neighbour when checked.
		Queue<Integer> runQueue = new LinkedList<Integer>();
		// Only cells listed in gS.sid become keys, so a neighbour outside that list never blocks a
		// cell.
		Map<Integer, Cell> processed = new HashMap<Integer, Cell>();
		
		// Pre-populate processed
		for (int i = 1; i < gS.sid[0]; i++) {
			// Every entry exists before scheduling starts, so processed.get for a listed cell
			// always finds its Cell, both here and in the runners.
			processed.put(gS.sid[i], new Cell(gS.sid[i]));
		}
		int iCell;
		// First pass in sid order: a cell with no pending higher neighbour is dispatched at once,
		// and any other cell has its position queued.
		for (int i = 1; i < gS.sid[0]; i++) {
			iCell = gS.sid[i];
			// Row and column from the row-major index; for ncol 100 and cell 257, yo is 2 and xo
			// is 57.
			int yo = (int) (iCell / gS.ncol);
			int xo = iCell - yo * gS.ncol;					
			
			// Cleared before the check, so the entry reads not done until this cell's runner
			// finishes.
			processed.get(iCell).setProcessed(false);
			boolean process = true;
			// tx, ty and dd are read at indices 1 to 8, one per neighbour direction.
			for (int k = 1; k <= 8; k++) {
				int x = xo + gS.tx[k];
				int y = yo + gS.ty[k];
				// The index is computed before the bounds test but used only inside it, because an
				// out-of-range x would otherwise wrap into the next row.
				int iAdjacent = y * gS.ncol + x;
				if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow) {
					// a cell is deferred while a higher neighbour has not been processed yet
					if (gS.dem[iAdjacent] > gS.dem[iCell]) {
						// Equal or lower neighbours never block, because only strictly higher
						// cells send lateral inflow into this one.
						if (processed.containsKey(iAdjacent) && !processed.get(iAdjacent).getProcessed()) {
							runQueue.add(i);
							process = false;
							break;
						}
					} 
				}
			}
			if (process) {
				WaterBalanceRunner runner = new WaterBalanceRunner(clock, iCell, gS, fsc, i, processed);
				e.execute(runner);
			}
		}
		// Second pass: queued positions are taken in FIFO order and re-checked against the current
		// flags. A position that is still blocked goes back to the tail, so the loop keeps cycling
		// until every queued cell has been handed to the pool.
		while (!runQueue.isEmpty()) {
			int i = runQueue.remove();
			iCell = gS.sid[i];
			int yo = (int) (iCell / gS.ncol);
			int xo = iCell - yo * gS.ncol;					
			
			boolean process = true;
			for (int k = 1; k <= 8; k++) {
				int x = xo + gS.tx[k];
				int y = yo + gS.ty[k];
				int iAdjacent = y * gS.ncol + x;
				if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow) {
					if (gS.dem[iAdjacent] > gS.dem[iCell]) {
						if (processed.containsKey(iAdjacent) && !processed.get(iAdjacent).getProcessed()) {
							runQueue.add(i);
							process = false;
							break;
						}
					} 
				}
			}
			if (process) {
				WaterBalanceRunner runner = new WaterBalanceRunner(clock, iCell, gS, fsc, i, processed);
				e.execute(runner);
			}
		}

		// shutdown lets submitted tasks finish, and awaitTermination then blocks for up to one
		// day, which lets the fsc reads and the divisions below see every cell's results.
		e.shutdown();
		e.awaitTermination(1, TimeUnit.DAYS);

		float fscSum = 0.0f;
		for (int i = 0; i < gS.sid[0]; i++)
			fscSum += fsc[i];
		
		runoff.addToValue(iDay, 0, fscSum);
		runoff.divideValueBy(iDay, 0, gS.sid[0]);

		float vsaT1 = vsa.getValueFlt(iDay, 0);
		// The VSA value becomes previous value + fscSum / gS.sid[0].
		vsa.setValue(iDay, 0, vsaT1 + fscSum / gS.sid[0]);
		// Each per-cell call added one cell's value, so dividing by gS.sid[0] turns these sums
		// into per-cell means; e.g. 1000 cells adding 250 in total give 0.25.
		surfaceRunoff.divideValueBy(iDay, 0, gS.sid[0]);
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			subSurfaceRunoff.divideValueBy(iDay, iLayer, gS.sid[0]);
			meanSzLayer.divideValueBy(iDay, iLayer, gS.sid[0]);
		}
		allEt.divideValueBy(iDay, 0, gS.sid[0]);
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			etLayer.divideValueBy(iDay, iLayer, gS.sid[0]);
		}
		
		// Total runoff is surface runoff plus the summed subsurface layers and the VSA value, all
		// already per-cell means.
		runoff.setValue(iDay, 0, surfaceRunoff.getValueFlt(iDay, 0));
		runoff.addToValue(iDay, 0, subSurfaceRunoff.getLayeredSumFlt(iDay));
		runoff.addToValue(iDay, 0, vsa.getValueFlt(iDay, 0));

		TemporalData ppet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());
		
		// PET and inflow sums become per-cell means in the same way.
		ppet.divideValueBy (iDay, 0, gS.sid[0]);
		inflow.divideValueBy(iDay, 0, gS.sid[0]);
	}
	
	/* Water balance of a single cell; returns the cell's contribution to the VSA.
	 */
	public static float verticalPrimary(
			ISimulatorClock clock, int iCell, GlobalState gS) 
					throws Exception {

		// Both trace flags are fixed false, and the WbUtil trace calls below receive them as they
		// are.
		boolean traceActive = false;
		boolean trace2Active = false;

		// iNow only feeds the trace calls, and iDay selects the row of each daily series this cell
		// adds to.
		int iNow = clock.getLoopStep();
		int iDay = clock.getZeroBasedDayOfYear();

		float newRunoff = 0.0f;
		// errthreshold bounds the Newton step size and the flux rescaling test, and four times its
		// value is the water balance range.
		double errorThreshold = gS.errthreshold;
		double currentRain = gS.getRainAt(iCell, clock);
		float currentAirTemperature = gS.getAirTemperature(iCell, clock);
		float currentSnowMelt = gS.getSnowMelt(iCell, clock);

		//compute PET for timestep
		double esat = 6.11 * Math.exp(17.3 * currentAirTemperature / (currentAirTemperature + 237.3));
		// A cell's balance residual outside plus or minus this range counts as out of range; e.g.
		// a threshold of 0.001 gives a range of ±0.004.
		double wbRange = 4 * errorThreshold;
		double allwb = 0.0;
		double qsAdded = 0;

		// Same row-major split as the scheduler, used for the neighbour scans below.
		int yo = iCell / gS.ncol;
		int xo = iCell - yo * gS.ncol;

		//properties of soil and cover species for this cell
		SoilParameters curSoil = gS.getSoilAt(iCell);
		CoverSpecies curCover = gS.getCoverAt(iCell);

		// Per-layer lateral inflow of this cell. It is zeroed for this cell below and rebuilt from
		// upslope neighbours, so no value from an earlier day carries over.
		SpatialData lateralInflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_INFLOW);
		
		TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
		TemporalData etLayer = gS.getDailyData(GlobalState.Daily.ET_LAYERS.getKeyText());
		TemporalData inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
		TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		TemporalData surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
		TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
		TemporalData meanSzLayer = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());
		TemporalData ppet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());

		float currentDegreeDay = gS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY).getValueFlt(iCell, 0);
		float detritusLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0);
		float detritusAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0);

		// PET runs at the full rate only when the cover reports PET on and is not in senescence;
		// otherwise noTranspirationPetFraction scales it.
		boolean isPetOn = curCover.isPetOn(currentDegreeDay, detritusLeafN, detritusAgStemN, currentAirTemperature) && !curCover.isSenescenceOn(clock);

		double petFraction = isPetOn ? 1.0 : curCover.noTranspirationPetFraction;
		// esat is 6.11 at 0 degrees and about 23.4 at 20 degrees (17.3·20/257.3 ≈ 1.345, exp ≈
		// 3.837), so at 20 degrees petValue is petParam1·petParam2·roair·0.0234.
		double petValue = curCover.petParam1 * curCover.petParam2 * gS.roair * (( esat / 1000 ) );
		// gS.pet is per-cell storage that the Newton loops and the PET sum at the end read back.
		gS.pet[iCell] = (float) (petFraction * petValue);

		//ET redistribution factor
		double[] rfc = new double[4];
		// rfc splits this cell's PET over the layers by the share of water in the top two; e.g.
		// storages 30 and 70 give 0.3 and 0.7, and layers 2 and 3 get none.
		rfc[0] = gS.getSzAt(iCell, 0) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
		rfc[1] = gS.getSzAt(iCell, 1) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
		rfc[2] = 0.0;
		rfc[3] = 0.0;
		//take part of the ET from the third layer when the second layer is dry
		if ((gS.getSzAt(iCell, 1) / curSoil.getLayerThickness(1)) < 0.117 ) {
			// When layer 1 holds less than 0.117 of its thickness, the top two shares shrink to 90
			// percent and layer 2 takes 0.1, so the shares still sum to 1; storages 30 and 70 then
			// give 0.27, 0.63 and 0.1.
			rfc[0] = 0.9 * gS.getSzAt(iCell, 0) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
			rfc[1] = 0.9 * gS.getSzAt(iCell, 1) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
			rfc[2] = 0.1;
		}

		//copy values to temporary variables
		double istw = gS.getStandingWaterAt(iCell);
		// sm is each layer's capacity, porosity fraction times thickness; e.g. 0.4 and 500 give
		// 200.
		double[] sm = new double[4];
		double[] isz = new double[4];
		double[] erl = new double[4];
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			// vdf and vuf are reset so that a layer the vertical loop skips shows no flux left
			// from an earlier call.
			gS.vdf[iCell][iLayer] = 0.0f;
			gS.vuf[iCell][iLayer] = 0.0f;
			lateralInflow.setValue(iCell, iLayer, 0.0f);
			sm[iLayer] = curSoil.getPorosityFraction(iLayer) * curSoil.getLayerThickness(iLayer);
			// isz and istw keep the starting state, so a failed solve can be undone before the
			// sub-step rerun and the balance check can measure the change.
			isz[iLayer] = gS.getSzAt(iCell, iLayer);
			// Each error starts above the threshold, so a layer the vertical loop never reaches
			// still counts as not converged and triggers the rerun.
			erl[iLayer] = errorThreshold * 2.0;
		}

		//compute lateral inflows
		double ww = 0.0;
		// An upslope neighbour sends this cell the share of its outflow given by its gradient to
		// this cell over the sum of its downhill gradients; e.g. a neighbour 2 higher at distance
		// 10 has hg 0.2, and with ww2 0.8 this cell gets a quarter of its outflows.
		for (int k = 1; k <= 8; k++) {
			int x = xo + gS.tx[k];
			int y = yo + gS.ty[k];
			int iAdjacent = y * gS.ncol + x;
			if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow) {
				// ww collects this cell's own downhill gradients; it later scales surface runoff
				// and lateral outflow and splits the cell's outflow among its lower neighbours.
				if (gS.dem[iCell] > gS.dem[iAdjacent])
					ww += (gS.dem[iCell] - gS.dem[iAdjacent]) / gS.dd[k];
				if (gS.dem[iAdjacent] > gS.dem[iCell]) {
					double hg = (gS.dem[iAdjacent] - gS.dem[iCell]) / gS.dd[k];
					// Negative gradients are clipped to 0, so cells above the neighbour add
					// nothing to its ww2.
					double ww2 = 0.0;
					for (int k2 = 1; k2 <= 8; k2++) {
						int x2 = x + gS.tx[k2];
						int y2 = y + gS.ty[k2];
						int iAdjacent2 = y2 * gS.ncol + x2;
						if (x2 >= 0 && x2 < gS.ncol && y2 >= 0 && y2 < gS.nrow) {
							double gtmp = (gS.dem[iAdjacent] - gS.dem[iAdjacent2]) / gS.dd[k2];
							if (gtmp < 0.0)
								gtmp = 0.0;
							ww2 += gtmp;
						}
					}
					// With ww2 at 0 the neighbour's outflow is not shared out, which also keeps hg
					// / ww2 from dividing by zero.
					if (ww2 > 0.0) {

						float qout  = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);
						float qsout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);

						//adjacent cells with fid 2 take their outflows from the dependency data
						if (gS.fid[iAdjacent] == 2) {
							qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), 0);
							qsout = gS.dependencyData.GetQSout(iAdjacent, clock.getStep());
						}

						// Layer 0 receives the neighbour's layer-0 subsurface outflow and its
						// surface outflow, both weighted by hg/ww2, and adds them to what earlier
						// neighbours gave.
						float qin = (float) (lateralInflow.getValueFlt(iCell, 0) + (hg / ww2 * qout) + (hg / ww2 * qsout));
						lateralInflow.setValue(iCell, 0, qin);
						qsAdded +=  (float) ((hg / ww2 * qsout));

						// Layers 1 to 3 receive only subsurface outflow from the same layer;
						// surface water enters layer 0 alone.
						for (int iLayer = 1; iLayer < 4; iLayer++) {

							qout = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, iLayer);

							if (gS.fid[iAdjacent] == 2)
								qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), iLayer);

							qin = (float) (lateralInflow.getValueFlt(iCell, iLayer) + (hg / ww2 * qout));
							lateralInflow.setValue(iCell, iLayer, qin);
						}
					}
				}
			}
		}

		//infiltration is limited by the vertical conductivity of the first layer
		double inf = 0;
		// inf is the smaller of rain plus standing water and the layer-0 vertical conductivity;
		// e.g. rain 5 and standing water 3 against a conductivity of 6 give 6.
		if (currentRain + gS.getStandingWaterAt(iCell) / 1.0f > curSoil.getKsvl(0)) {
			inf = curSoil.getKsvl(0);
		} else {
			inf = currentRain + gS.getStandingWaterAt(iCell) / 1.0f;
		}

		// In this method only cells with fid 1 add to the daily inflow sum.
		if (gS.fid[iCell] == 1)
			inflow.addToValue(iDay, 0, inf);
		
		//check if water in the first layer exceeds available storage
		double ss = 0;
		// Water above the layer-0 capacity is cut off first and moved to standing water as ss;
		// e.g. storage 210 against capacity 200 leaves 200 and ss 10.
		if (gS.getSzAt(iCell, 0) > sm[0]) {
			ss = gS.getSzAt(iCell, 0) - sm[0];
			gS.setSzAt(iCell, 0, sm[0]);
		} else {
			ss = 0;
		}

		//changes in standing water
		gS.setStandingWaterAt(iCell, ((currentRain * 1.0) + gS.getStandingWaterAt(iCell)) - (inf * 1.0) + ss + currentSnowMelt);

		//surface runoff, limited to the available standing water
		double qs = 540000 * ww * gS.getStandingWaterAt(iCell);
		// qs is 540000·ww·standing water, capped at the standing water. A cell with no lower
		// neighbour has ww 0 and keeps all of its standing water.
		if (qs * 1 > gS.getStandingWaterAt(iCell)) {
			qs = gS.getStandingWaterAt(iCell) / 1;
		}
		// In the example above, with ss 0 and no snowmelt, the standing water was 5 + 3 - 6 = 2
		// before this subtraction.
		gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) - (qs * 1));

		//Newton iteration for the storage of the first layer
		double s1 = gS.getSzAt(iCell, 0);
		double s2 = 0;
		double q = 0;
		double et = 0;
		double vd = 0;
		double fs = 0;
		double err = 0;
		boolean convergedOK = false;
		// Each step evaluates fs, the storage balance residual (new minus old storage, minus
		// infiltration and lateral inflow, plus lateral outflow, ET and drainage), and moves s1 by
		// -fs/dfs. The loop stops when two iterates differ by at most the threshold or when
		// gS.iteration steps run out.
		for (int m = 1; m <= gS.iteration; m++) {
			// The fluxes are evaluated at sf, the mean of the trial and starting storage, so the
			// solve is a midpoint rule over the day.
			double sf = (s1 + gS.getSzAt(iCell, 0)) / 2.0;

			q = curSoil.getKsll(0) * ww * ((1.0 + Math.exp(-sf / sm[0]))
					/ (1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * (sf / sm[0])))
					- 2.0f / (1.0f + curSoil.getBl1(0)));

			// vd has the same form as q, with the vertical parameters and without ww. Both are 0
			// at sf 0, since (1+1)/(1+b1) equals 2/(1+b1).
			vd = curSoil.getKsvl(0) * ((1.0 + Math.exp(-sf / sm[0]))
					/ (1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * (sf / sm[0])))
					- 2.0f / (1.0f + curSoil.getBv1(0)));

			// ET grows with 1 - exp(-be·sf/sm), is scaled by the cover's recovery fraction and is
			// capped at this layer's share, rfc[0]·pet.
			et = rfc[0] * gS.pet[iCell] * (1.0 - Math.exp(-gS.be * sf / sm[0])) * curCover.getEtRecoveryFraction(iCell, gS);
			if (et > rfc[0] * gS.pet[iCell])
				et = rfc[0] * gS.pet[iCell];

			// detds, dqds and dvdds are the derivatives of et, q and vd with respect to the trial
			// storage; the factor 1/(2·sm) comes from sf being the mean of s1 and the start value.
			double detds = rfc[0] * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm[0]) / (2.0 * sm[0]);

			double dqds = curSoil.getKsll(0) * ww
					* ((1.0 + Math.exp(-sf / sm[0])) * (curSoil.getBl1(0) * curSoil.getBl2(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0]) / (2.0 * sm[0]))
					+ (1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0])) * Math.exp(-sf / sm[0]) / (2.0 * sm[0]))
					/ Math.pow(1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0]), 2.0);

			double dvdds = curSoil.getKsvl(0)
					* ((1.0 + Math.exp(-sf / sm[0])) * (curSoil.getBv1(0) * curSoil.getBv2(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0]) / (2.0 * sm[0]))
					+ (1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0])) * Math.exp(-sf / sm[0]) / (2.0 * sm[0]))
					/ Math.pow(1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0]), 2.0);

			fs = (s1 - gS.getSzAt(iCell, 0)) / 1.0 - inf + q + et - lateralInflow.getValueFlt(iCell, 0) + vd;
			// dfs is 1 plus those derivatives; 1 / 1 is integer division and equals 1, the
			// derivative of the storage term.
			double dfs = 1 / 1 + dqds + detds + dvdds;
			s2 = s1 - fs / dfs;

			// err is the absolute size of the Newton step, so convergence is judged by step size,
			// not by the residual fs.
			err = Math.sqrt((s2 - s1) * (s2 - s1));
			if (err <= errorThreshold)
			{
				convergedOK = true;
				break;
			}
			s1 = s2;
		}
		// Only the last step size is kept; a loop that ran out of iterations leaves it above the
		// threshold, which later triggers the rerun.
		erl[0] = err;
		
		convergedOK = convergedOK && (err <= errorThreshold);
		
		// verticalError is the storage change minus the inflows, which for a balanced solve equals
		// minus the total outflow vd + q + et.
		double verticalError = s2 - gS.getSzAt(iCell, 0) - (lateralInflow.getValueFlt(iCell, 0) + inf);
		double outputTolerance = vd + q + et;
		double diff = Math.abs(verticalError - outputTolerance);

		//rescale the outflows so that they match the change in storage
		if (diff > errorThreshold)
		{
			// The outflows are rescaled in their own proportions so that they sum to
			// -verticalError; e.g. q 1, vd 2 and et 1 with verticalError -5 become 1.25, 2.5 and
			// 1.25.
			double qScaled = q / outputTolerance * -verticalError;
			double vdScaled = vd / outputTolerance * -verticalError;
			double etScaled = et / outputTolerance * -verticalError;
			
			WbUtil.trace(
					traceActive,
					"curPrimary",
					iNow,
					iCell,
					0,
					s2,
					q,
					vd,
					et,
					qScaled,
					vdScaled,
					etScaled,
					verticalError,
					outputTolerance);
			
			q = qScaled;
			vd = vdScaled;
			et = etScaled;
		}
		
		WbUtil.trace2(
				trace2Active,
				"curPrimary",
				iNow,
				iCell,
				0,
				gS,
				s2,
				inf,
				q,
				vd,
				et);
		
		double[] ssl = new double[4];
		// Storage above capacity is capped, and the excess is kept in ssl[0]. The layer-1 step
		// takes it down, or, if that layer is skipped, it goes to standing water.
		if (s2 > sm[0]) {
			gS.setSzAt(iCell, 0, sm[0]);
			ssl[0] = s2 - sm[0];
		}
		else {
			gS.setSzAt(iCell, 0, s2);
			ssl[0] = 0.0;
		}
		
		// vdl carries each layer's drainage down as the next layer's vertical inflow.
		double[] vdl = new double[4];
		vdl[0] = vd;	
		// This layer-0 outflow q and the surface outflow qs are what downslope cells read as
		// lateral inflow.
		gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 0, q);
		gS.setValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0, qs);
		gS.vdf[iCell][0] = (float) vd;	

		double[] etl = new double[4];
		etl[0] = et;
		// qet holds the per-layer ET that the end-of-call sums and the water balance read.
		gS.qet[iCell][0] = (float) et;

		// Vertical Flow
		for (int iLayer = 1; iLayer <= 3; iLayer++) {
			// A layer is solved only if the one above converged. Otherwise the loop stops, and the
			// remaining layers keep their storage until the rerun below.
			if (erl[iLayer-1] > errorThreshold) {
				break;
			} else {
				// Before its solve, each layer's own excess over capacity is cut off into
				// ssl[iLayer].
				if (gS.getSzAt(iCell, iLayer) > sm[iLayer]) {
					ssl[iLayer] = gS.getSzAt(iCell, iLayer) - sm[iLayer];
					gS.setSzAt(iCell, iLayer, sm[iLayer]);
				}
				else {
					ssl[iLayer] = 0.0;
				}
			}

			//Newton iteration for the storage of this layer
			s1 = gS.getSzAt(iCell, iLayer);
			fs = 0;
			// Same Newton solve as for layer 0, with the drainage of the layer above,
			// vdl[iLayer-1], as vertical inflow in place of infiltration.
			for (int m = 1; m <= gS.iteration; m++) {
				double sf = (s1 + gS.getSzAt(iCell, iLayer)) / 2.0;

				q = curSoil.getKsll(iLayer) * ww * ((1.0 + Math.exp(-sf / sm[iLayer]))
						/ (1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * (sf / sm[iLayer])))
						- 2.0f / (1.0f + curSoil.getBl1(iLayer)));

				vd = curSoil.getKsvl(iLayer) * ((1.0 + Math.exp(-sf / sm[iLayer]))
						/ (1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * (sf / sm[iLayer])))
						- 2.0f / (1.0f + curSoil.getBv1(iLayer)));

				et = rfc[iLayer] * gS.pet[iCell] * (1.0 - Math.exp(-gS.be * sf / sm[iLayer])) * curCover.getEtRecoveryFraction(iCell, gS);
				if (et > rfc[iLayer] * gS.pet[iCell])
					et = rfc[iLayer] * gS.pet[iCell];

				double detds = rfc[iLayer] * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm[iLayer]) / (2.0 * sm[iLayer]);

				double dqds = curSoil.getKsll(iLayer) * ww
						* ((1.0 + Math.exp(-sf / sm[iLayer])) * (curSoil.getBl1(iLayer) * curSoil.getBl2(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer]) / (2.0 * sm[iLayer]))
						+ (1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer])) * Math.exp(-sf / sm[iLayer]) / (2.0 * sm[iLayer]))
						/ Math.pow(1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer]), 2.0);

				double dvdds = curSoil.getKsvl(iLayer)
						* ((1.0 + Math.exp(-sf / sm[iLayer])) * (curSoil.getBv1(iLayer) * curSoil.getBv2(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer]) / (2.0 * sm[iLayer]))
						+ (1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer])) * Math.exp(-sf / sm[iLayer]) / (2.0 * sm[iLayer]))
						/ Math.pow(1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer]), 2.0);
				
				// no vertical drainage out of the deepest layer
				if (iLayer == 3) {
					vd = 0.0;
					dvdds = 0.0;
				}
				
				// rfc[3] is always 0 and vd is 0 for layer 3, so that layer's storage changes only
				// through inflow from above and lateral flows.
				fs = (s1 - gS.getSzAt(iCell, iLayer)) / 1.0 - vdl[iLayer-1] + q + et - lateralInflow.getValueFlt(iCell, iLayer) + vd;
				double dfs = 1 / 1 + dqds + detds + dvdds;
				
				s2 = s1 - fs / dfs;
				err = Math.sqrt((s2 - s1) * (s2 - s1));
				if (err <= errorThreshold)
					break;
				s1 = s2;
			}
			// A layer that ran out of iterations leaves its error above the threshold, and the
			// next layer's check then ends the loop.
			erl[iLayer] = err;

			verticalError = s2 - gS.getSzAt(iCell, iLayer) - (lateralInflow.getValueFlt(iCell, iLayer) + vdl[iLayer-1]);
			outputTolerance = vd + q + et;
			diff = Math.abs(verticalError - outputTolerance);
			if (diff > errorThreshold)
			{
				double qScaled = q / outputTolerance * -verticalError;
				double vdScaled = vd / outputTolerance * -verticalError;
				double etScaled = et / outputTolerance * -verticalError;
				
				WbUtil.trace(
						traceActive,
						"curPrimary",
						iNow,
						iCell,
						iLayer,
						s2,
						q,
						vd,
						et,
						qScaled,
						vdScaled,
						etScaled,
						verticalError,
						outputTolerance);
				
				q = qScaled;
				vd = vdScaled;
				et = etScaled;
			}
			
			WbUtil.trace2(
					trace2Active,
					"curPrimary",
					iNow,
					iCell,
					iLayer,
					gS,
					s2,
					vdl[iLayer-1],
					q,
					vd,
					et);
			
			// The excess from the layer above is added to this layer's new storage before capping,
			// so water moves down first and only what still overflows moves back up.
			if (ssl[iLayer-1] > 0) {
				s2 += ssl[iLayer-1];
				ssl[iLayer-1] = 0.0;
			}
			// Any new overflow adds to the excess this layer had cut off before its solve.
			if (s2 > sm[iLayer]) {
				gS.setSzAt(iCell, iLayer, sm[iLayer]);
				ssl[iLayer] = ssl[iLayer] + s2 - sm[iLayer];
			}
			else {
				gS.setSzAt(iCell, iLayer, s2);
				ssl[iLayer] = ssl[iLayer];
			}
			vdl[iLayer] = vd;
			gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer, q);
			gS.vdf[iCell][iLayer] = (float) vd;
			
			etl[iLayer] = et;
			gS.qet[iCell][iLayer] = (float) et;
		}
		
		// upward fluxes
		for (int iLayer = 3; iLayer >= 1; iLayer--) {
			// Going bottom up, each layer's remaining excess is added to the layer above and
			// recorded in vuf. If that layer overflows, its excess moves on up in the next pass.
			// e.g. capacities 200 and an excess of 15 in layer 3 while layer 2 holds 195 set layer
			// 2 to 200 and carry 10 upward.
			if (ssl[iLayer] > 0) {
				gS.setSzAt(iCell, iLayer-1, gS.getSzAt(iCell, iLayer-1) + ssl[iLayer]);
				gS.vuf[iCell][iLayer] = (float) ssl[iLayer];
				ssl[iLayer] = 0.0;
				if (gS.getSzAt(iCell, iLayer-1) > sm[iLayer-1]) {
					ssl[iLayer-1] = ssl[iLayer-1] + (gS.getSzAt(iCell, iLayer-1) - sm[iLayer-1]);
					gS.setSzAt(iCell, iLayer-1, sm[iLayer-1]);
				}
			}
		}
		// Excess that reaches layer 0 leaves the soil as standing water.
		if (ssl[0] > 0) {
			gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) + ssl[0]);
			ssl[0] = 0.0;
		}
		
		// without convergence, restart from the initial state using smaller sub-steps
		if (erl[0] > errorThreshold || erl[1] > errorThreshold || erl[2] > errorThreshold || erl[3] > errorThreshold) {
			// mindt is the smallest ratio sm/(2·K) over the vertical and lateral conductivities of
			// all layers, and it chooses the sub-step count.
			double mindt = Math.pow(10, 30);
			int nstep2 = 1;
			int dtflag = 1;
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				double ndt = sm[iLayer] / (2.0f * curSoil.getKsvl(iLayer));
				if (ndt < mindt)
					mindt = ndt;
				ndt = sm[iLayer] / (2.0f * curSoil.getKsll(iLayer));
				if (ndt < mindt)
					mindt = ndt;
			}
			// If mindt·24 exceeds 1 the day is split into 24 steps, else if mindt·1440 exceeds 1
			// into 1440, else into 86400; e.g. sm 200 and K 50 give 2, so 24 steps, while sm 10
			// and K 400 give 0.0125, which is 0.3 after ·24 and 18 after ·1440, so 1440 steps.
			if ( (mindt * 24.0) > 1.0)
				dtflag = 2;
			else if ( ((mindt * 24.0 * 60.0) > 1.0))
				dtflag = 3;
			else
				dtflag = 4;
			
			if (dtflag == 1)
				nstep2 = 1;
			if (dtflag == 2)
				nstep2 = 24;
			if (dtflag == 3)
				nstep2 = 1440;
			if (dtflag == 4)
				nstep2 = 86400;
			
			// Storage and standing water go back to the values from the start of this call, so the
			// rerun replaces the failed daily solve rather than adding to it.
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				gS.setSzAt(iCell, iLayer, isz[iLayer]);
			}
			gS.setStandingWaterAt(iCell, istw);
			// verticalSecondary rewrites this cell's outflows, qet and vdf, so the sums below use
			// the rerun's fluxes.
			verticalSecondary(gS, clock, iCell, nstep2, currentRain);
		}
		
		// Per-layer ET, total ET and PET are added for every cell, with no fid test in this
		// method.
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			etLayer.addToValue(iDay, iLayer, gS.qet[iCell][iLayer]);
			allEt.addToValue(iDay, 0, gS.qet[iCell][iLayer]);
		}
		ppet.addToValue(iDay, 0, gS.pet[iCell]);

		// Water balance
		double wb = gS.getStandingWaterAt(iCell) - istw;
		// flowin counts rain, the layer-0 cut ss, snowmelt and all lateral inflow; flowout counts
		// surface outflow, lateral outflows and ET. Layer 3 has no drainage, so no water leaves
		// through the bottom.
		double flowin = currentRain + ss + currentSnowMelt;
		double flowout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);

		for (int iLayer = 0; iLayer < 4; iLayer++) {
			wb = wb + gS.getSzAt(iCell, iLayer) - isz[iLayer];
			flowin += lateralInflow.getValueFlt(iCell, iLayer);
			flowout = flowout + gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer)
					+ gS.qet[iCell][iLayer];
		}
		
		// wb is the storage change minus inflow plus outflow, and it is 0 for a closed balance;
		// e.g. storage up 3 with inflow 10 and outflow 7 gives 0.
		wb = wb - flowin * 1.0 + flowout * 1.0;
		if (wb < -wbRange || wb > wbRange) {
			allwb += wb;
		}

		//VSA contribution of cells with large flow accumulation and a saturated first layer
		int fcc = 0;
		// fsc is the return value and stays 0 unless the test below passes.
		float fsc = 0.0f;
		// ln(facc) at or above 2.5 means facc is at least about 12.18; such a cell with layer 0 at
		// capacity gives all of its rain to the VSA.
		if (Math.log(gS.facc[iCell]) >= 2.5
				&& gS.getSzAt(iCell, 0) >= curSoil.getPorosityFraction(0) * curSoil.getLayerThickness(0)) {
			fsc += (float) currentRain;
		}

		//cells below the accumulation threshold add their outflow towards lower cells above it to the runoff
		if (Math.log(gS.facc[iCell]) < 2.5)
		{
			fcc++;
			for (int k = 1; k <= 8; k++) {
				int x = xo + gS.tx[k];
				int y = yo + gS.ty[k];
				int iAdjacent = y * gS.ncol + x;
				if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow) {
					// Each lower neighbour above the accumulation threshold takes its gradient
					// share of the cell's total outflow. ww is positive here, since it already
					// holds that neighbour's gradient; e.g. outflow 10, gradient 0.1 and ww 0.4
					// add 2.5.
					if (Math.log(gS.facc[iAdjacent]) >= 2.5 && gS.dem[iCell] > gS.dem[iAdjacent])
					{
						float surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
						float lateralOutflowL0 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 0);
						float lateralOutflowL1 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 1);
						float lateralOutflowL2 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 2);
						float lateralOutflowL3 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 3);

						// newRunoff holds only the latest neighbour's share, and the outlet probe
						// below reports that value; it stays 0 when no such neighbour exists.
						newRunoff = (float)((surfaceLateralOutflow +
										lateralOutflowL0 +
										lateralOutflowL1 +
										lateralOutflowL2 +
										lateralOutflowL3) *
									(gS.dem[iCell] - gS.dem[iAdjacent])
									/ gS.dd[k]
									/ ww);
						runoff.addToValue(iDay, 0, newRunoff);
						
						// The same share is split into its surface part and its per-layer
						// subsurface parts for their own series.
						float newSurfaceRunoff = (float)(surfaceLateralOutflow *
								(gS.dem[iCell] - gS.dem[iAdjacent])
								/ gS.dd[k]
								/ ww);
						surfaceRunoff.addToValue(iDay, 0, newSurfaceRunoff);
						
						for (int iLayer = 0; iLayer < 4; iLayer++) {
							float lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
							float newSubSurfaceRunoff = (float)(lateralOutflow *
									(gS.dem[iCell] - gS.dem[iAdjacent])
									/ gS.dd[k]
									/ ww);
							subSurfaceRunoff.addToValue(iDay, iLayer, newSubSurfaceRunoff);
						}
					}
				}
			}
		}

		// Each cell adds its relative moisture, storage over thickness, per layer, and the caller
		// divides the sum by gS.sid[0].
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			meanSzLayer.addToValue(iDay, iLayer, (double) gS.getSzAt(iCell, iLayer) / curSoil.getLayerThickness(iLayer));
		}

		// Only an outlet cell writes the probe series, and it writes them with set rather than
		// add.
		if (gS.isOutletCell(iCell)) {
			gS.getDailyData(GlobalState.Daily.PROBE_CELL_RUNOFF_ALL.getKeyText()).setValue(iDay, 0, newRunoff);
			gS.getDailyData(GlobalState.Daily.PROBE_CELL_STANDING_WATER.getKeyText()).setValue(iDay, 0, gS.getStandingWaterAt(iCell));
		}
		// The parallel runner stores this value in its fsc slot.
		return fsc;
	}

	/* Water balance of all cells, processed serially in the order of superSid.
	 */
	public static void verticalPrimary (
		ISimulatorClock clock, GlobalState gS) 
			throws Exception {

		// With VSA tracing off, the tracing block near the end does not run.
		boolean enableVsaTracing = false;

		int iNow = clock.getLoopStep();
		int iDay = clock.getZeroBasedDayOfYear();

		float newRunoff = 0.0f;

		boolean traceActive = false;
		boolean trace2Active = false;

		// Trace headers are written on loop step 0 only, and they receive the same false flags.
		if (iNow == 0) {
			WbUtil.traceHeader(traceActive);
			WbUtil.trace2Header(trace2Active);
		}

		// These working values are declared once and shared by all cells; each cell overwrites
		// them before it uses them.
		double s2 = 0;
		double ww = 0;
		double hg = 0;
		double fcc = 0;
		double fsc = 0;
		double[] rfc = new double[4];
		double[] vdl = new double[4];
		double[] ssl = new double[4];
		double[] isz = new double[4];
		double[] etl = new double[4];
		double[] erl = new double[4];
		double istw = 0;
		double et = 0;
		double q = 0;
		double qs = 0;
		double vd = 0;
		double err = -1;
		double errorThreshold = gS.errthreshold;

		// Counts cells whose layer-0 solve did not converge, for the warning after the loop.
		long convergenceFailCount = 0;
		double wbRange = 4 * errorThreshold;
		double allwb = 0.0;
		// allwb and wbOutCount gather the out-of-range balances over all cells; their mean goes
		// into the warning.
		int wbOutCount = 0;
	
		SpatialData lateralInflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_INFLOW);
		
		TemporalData vsa = gS.getDailyData(GlobalState.Daily.VSA.getKeyText());
		TemporalData allEt = gS.getDailyData(GlobalState.Daily.ET.getKeyText());
		TemporalData etLayer = gS.getDailyData(GlobalState.Daily.ET_LAYERS.getKeyText());
		TemporalData inflow = gS.getDailyData(GlobalState.Daily.INFLOW_ALL.getKeyText());
		TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		TemporalData surfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_SURFACE.getKeyText());
		TemporalData subSurfaceRunoff = gS.getDailyData(GlobalState.Daily.RUNOFF_LAYERS.getKeyText());
		TemporalData meanSzLayer = gS.getDailyData(GlobalState.Daily.SOIL_MOISTURE_LAYERS.getKeyText());
		TemporalData ppet = gS.getDailyData(GlobalState.Daily.PET.getKeyText());


		// meanSzLayer is not zeroed here, because it is set from the running totals in
		// totalSzLayer rather than added to.
		allEt.setValue(iDay, 0, 0.0f);
		runoff.setValue(iDay, 0, 0.0f);
		surfaceRunoff.setValue(iDay, 0, 0.0f);
		subSurfaceRunoff.setAllLayers(iDay, 0.0f);
		inflow.setValue(iDay, 0, 0.0f);
		
		// Running sums of relative moisture per layer over the fid 1 cells visited so far.
		double[] totalSzLayer = new double[4];

		// A cell is added once for each qualifying lower neighbour, so it can appear more than
		// once.
		List<Integer> runoffCells = new ArrayList<Integer>(); 
		// Insertion order keeps the VSA cells in visiting order when the map is handed to gS.
		Map<Integer, Float> vsaBuffer = new LinkedHashMap<Integer, Float>();

		// A neighbour's outflow read below is from this step only if that neighbour came earlier
		// in gS.superSid; otherwise it is whatever the neighbour last stored.
		for (int i = 0; i < gS.superSid.size(); i++) {
			int yo = gS.superSid.get(i) / gS.ncol;
			int xo = gS.superSid.get(i) - yo * gS.ncol;
			// For a non-negative id, iCell equals superSid.get(i).
			int iCell = yo * gS.ncol + xo;			

			//properties of soil and cover species for this cell
			SoilParameters curSoil = gS.getSoilAt(iCell);
			CoverSpecies curCover = gS.getCoverAt(iCell);
			
			//initial conditions
			double currentRain = gS.getRainAt(iCell, clock);
			float currentAirTemperature = gS.getAirTemperature(iCell, clock);
			float currentSnowMelt = gS.getSnowMelt(iCell, clock);

			//compute PET for timestep
			double esat = 6.11 * Math.exp(17.3 * currentAirTemperature / (currentAirTemperature + 237.3));
			
			double qsAdded = 0;

			float currentDegreeDay = gS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY).getValueFlt(iCell, 0);
			float detritusLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0);
			float detritusAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0);

			boolean isPetOn = curCover.isPetOn(currentDegreeDay, detritusLeafN, detritusAgStemN, currentAirTemperature) && !curCover.isSenescenceOn(clock);

			double petFraction = isPetOn ? 1.0 : curCover.noTranspirationPetFraction;
			double petValue = curCover.petParam1 * curCover.petParam2 * gS.roair * (( esat / 1000 ) );
			gS.pet[iCell] = (float) (petFraction * petValue);

			//ET redistribution factor
			rfc[0] = gS.getSzAt(iCell, 0) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
			rfc[1] = gS.getSzAt(iCell, 1) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
			rfc[2] = 0.0;
			rfc[3] = 0.0;
			//take part of the ET from the third layer when the second layer is dry
			if ((gS.getSzAt(iCell, 1) / curSoil.getLayerThickness(1)) < 0.117 ) {
				rfc[0] = 0.9 * gS.getSzAt(iCell, 0) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
				rfc[1] = 0.9 * gS.getSzAt(iCell, 1) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
				rfc[2] = 0.1;
			}

			//copy values to temporary variables
			istw = gS.getStandingWaterAt(iCell);
			double[] sm = new double[4];
			double[] tideWater = new double[4];
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				gS.vdf[iCell][iLayer] = 0.0f;
				gS.vuf[iCell][iLayer] = 0.0f;
				lateralInflow.setValue(iCell, iLayer, 0.0f);
				sm[iLayer] = curSoil.getPorosityFraction(iLayer) * curSoil.getLayerThickness(iLayer);
				isz[iLayer] = gS.getSzAt(iCell, iLayer);
				erl[iLayer] = errorThreshold * 2.0;
				tideWater[iLayer] = gS.getTidewaterAt(iCell, iLayer);
			}

			//compute lateral inflows
			ww = 0.0;
			for (int k = 1; k <= 8; k++) {
				int x = xo + gS.tx[k];
				int y = yo + gS.ty[k];
				int iAdjacent = y * gS.ncol + x;
				if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow) {
					if (gS.dem[iCell] > gS.dem[iAdjacent])
						ww += (gS.dem[iCell] - gS.dem[iAdjacent]) / gS.dd[k];
					if (gS.dem[iAdjacent] > gS.dem[iCell]) {
						hg = (gS.dem[iAdjacent] - gS.dem[iCell]) / gS.dd[k];
						double ww2 = 0.0;
						for (int k2 = 1; k2 <= 8; k2++) {
							int x2 = x + gS.tx[k2];
							int y2 = y + gS.ty[k2];
							int iAdjacent2 = y2 * gS.ncol + x2;
							if (x2 >= 0 && x2 < gS.ncol && y2 >= 0 && y2 < gS.nrow) {
								double gtmp = (gS.dem[iAdjacent] - gS.dem[iAdjacent2]) / gS.dd[k2];
								if (gtmp < 0.0)
									gtmp = 0.0;
								ww2 += gtmp;
							}
						}

						// The outflows are read before the ww2 test here, but they are used only
						// when ww2 is positive.
						float qout  = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);
						float qsout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);

						//adjacent cells with fid 2 take their outflows from the dependency data
						if (gS.fid[iAdjacent] == 2) {
							qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), 0);
							qsout = gS.dependencyData.GetQSout(iAdjacent, clock.getStep());
						}

						if (ww2 > 0.0) {
							float qin = (float) (lateralInflow.getValueFlt(iCell, 0) + (hg / ww2 * qout) + (hg / ww2 * qsout));
							lateralInflow.setValue(iCell, 0, qin);
							qsAdded +=  (float) ((hg / ww2 * qsout));

							for (int iLayer = 1; iLayer < 4; iLayer++) {

								qout = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, iLayer);

								if (gS.fid[iAdjacent] == 2)
									qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), iLayer);

								qin = (float) (lateralInflow.getValueFlt(iCell, iLayer) + (hg / ww2 * qout));
								lateralInflow.setValue(iCell, iLayer, qin);
							}
						}
					}
				}
			}

			//infiltration is limited by the vertical conductivity of the first layer
			double inf;
			if (currentRain + gS.getStandingWaterAt(iCell) / 1.0f > curSoil.getKsvl(0)) {
				inf = curSoil.getKsvl(0);
			} else {
				inf = currentRain + gS.getStandingWaterAt(iCell) / 1.0f;
			}

			// In this method every cell adds to the inflow sum, with no fid test.
			inflow.addToValue(iDay, 0, inf);
			
			//check if water in the first layer exceeds available storage
			double ss;
			if (gS.getSzAt(iCell, 0) > sm[0]) {
				ss = gS.getSzAt(iCell, 0) - sm[0];
				gS.setSzAt(iCell, 0, sm[0]);
			} else {
				ss = 0;
			}

			//changes in standing water
			gS.setStandingWaterAt(iCell, ((currentRain * 1.0) + gS.getStandingWaterAt(iCell)) - (inf * 1.0) + ss + currentSnowMelt);

			//surface runoff, limited to the available standing water
			qs = 540000 * ww * gS.getStandingWaterAt(iCell);
			if (qs * 1 > gS.getStandingWaterAt(iCell)) {
				qs = gS.getStandingWaterAt(iCell) / 1;
			}
			gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) - (qs * 1));
			
			//Newton iteration for the storage of the first layer
			double s1 = gS.getSzAt(iCell, 0);
			double fs = 0;
			boolean convergedOK = false;
			for (int m = 1; m <= gS.iteration; m++) {
				double sf = (s1 + gS.getSzAt(iCell, 0)) / 2.0;

				q = curSoil.getKsll(0) * ww * ((1.0 + Math.exp(-sf / sm[0]))
						/ (1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * (sf / sm[0])))
						- 2.0f / (1.0f + curSoil.getBl1(0)));
				// An infinite or NaN q is treated as no lateral flow. vd and the two flow
				// derivatives get the same guard, but et and detds do not.
				if (Double.isInfinite(q) || Double.isNaN(q)) {
					q = 0;
				}

				vd = curSoil.getKsvl(0) * ((1.0 + Math.exp(-sf / sm[0]))
						/ (1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * (sf / sm[0])))
						- 2.0f / (1.0f + curSoil.getBv1(0)));
				if (Double.isInfinite(vd) || Double.isNaN(vd)) {
					vd = 0;
				}

				et = rfc[0] * gS.pet[iCell] * (1.0 - Math.exp(-gS.be * sf / sm[0])) * curCover.getEtRecoveryFraction(iCell, gS);
				if (et > rfc[0] * gS.pet[iCell])
					et = rfc[0] * gS.pet[iCell];

				double detds = rfc[0] * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm[0]) / (2.0 * sm[0]);

				double dqds = curSoil.getKsll(0) * ww
						* ((1.0 + Math.exp(-sf / sm[0])) * (curSoil.getBl1(0) * curSoil.getBl2(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0]) / (2.0 * sm[0]))
						+ (1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0])) * Math.exp(-sf / sm[0]) / (2.0 * sm[0]))
						/ Math.pow(1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0]), 2.0);
				if (Double.isInfinite(dqds) || Double.isNaN(dqds)) {
					dqds = 0;
				}

				double dvdds = curSoil.getKsvl(0)
						* ((1.0 + Math.exp(-sf / sm[0])) * (curSoil.getBv1(0) * curSoil.getBv2(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0]) / (2.0 * sm[0]))
						+ (1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0])) * Math.exp(-sf / sm[0]) / (2.0 * sm[0]))
						/ Math.pow(1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0]), 2.0);
				if (Double.isInfinite(dvdds) || Double.isNaN(dvdds)) {
					dvdds = 0;
				}

				fs = (s1 - gS.getSzAt(iCell, 0)) / 1.0 - inf + q + et - lateralInflow.getValueFlt(iCell, 0) + vd;
				double dfs = 1 / 1 + dqds + detds + dvdds;
				s2 = s1 - fs / dfs;

				err = Math.sqrt((s2 - s1) * (s2 - s1));
				if (err <= errorThreshold)
				{
					convergedOK = true;
					break;
				}
				s1 = s2;
			}
			erl[0] = err;
			
			convergedOK = convergedOK && (err <= errorThreshold);
			
			// Only layer-0 failures are counted. Failures in lower layers still trigger the rerun,
			// but they are not reported in the warning.
			if (!convergedOK)
			{
				convergenceFailCount++;
			}
			
			double verticalError = s2 - gS.getSzAt(iCell, 0) - (lateralInflow.getValueFlt(iCell, 0) + inf);
			double outputTolerance = vd + q + et;
			double diff = Math.abs(verticalError - outputTolerance);

			//rescale the outflows so that they match the change in storage
			if (diff > errorThreshold)
			{
				double qScaled = q / outputTolerance * -verticalError;
				double vdScaled = vd / outputTolerance * -verticalError;
				double etScaled = et / outputTolerance * -verticalError;
				
				WbUtil.trace(
						traceActive,
						"curPrimary",
						iNow,
						iCell,
						0,
						s2,
						q,
						vd,
						et,
						qScaled,
						vdScaled,
						etScaled,
						verticalError,
						outputTolerance);
				
				q = qScaled;
				vd = vdScaled;
				et = etScaled;
			}
			
			WbUtil.trace2(
					trace2Active,
					"curPrimary",
					iNow,
					iCell,
					0,
					gS,
					s2,
					inf,
					q,
					vd,
					et);
			
			if (s2 > sm[0]) {
				gS.setSzAt(iCell, 0, sm[0]);
				ssl[0] = s2 - sm[0];
			}
			else {
				gS.setSzAt(iCell, 0, s2);
				ssl[0] = 0.0;
			}
			
			vdl[0] = vd;	
			gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 0, q);
			gS.setValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0, qs);
			gS.vdf[iCell][0] = (float) vd;	

			etl[0] = et;
			gS.qet[iCell][0] = (float) et;

			// Vertical Flow
			for (int iLayer = 1; iLayer <= 3; iLayer++) {
				if (erl[iLayer-1] > errorThreshold) {
					break;
				} else {
					if (gS.getSzAt(iCell, iLayer) > sm[iLayer]) {
						ssl[iLayer] = gS.getSzAt(iCell, iLayer) - sm[iLayer];
						gS.setSzAt(iCell, iLayer, sm[iLayer]);
					}
					else {
						ssl[iLayer] = 0.0;
					}
				}

				//Newton iteration for the storage of this layer
				s1 = gS.getSzAt(iCell, iLayer);
				fs = 0;
				for (int m = 1; m <= gS.iteration; m++) {
					double sf = (s1 + gS.getSzAt(iCell, iLayer)) / 2.0;

					q = curSoil.getKsll(iLayer) * ww * ((1.0 + Math.exp(-sf / sm[iLayer]))
							/ (1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * (sf / sm[iLayer])))
							- 2.0f / (1.0f + curSoil.getBl1(iLayer)));
					if (Double.isInfinite(q) || Double.isNaN(q)) {
						q = 0;
					}

					vd = curSoil.getKsvl(iLayer) * ((1.0 + Math.exp(-sf / sm[iLayer]))
							/ (1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * (sf / sm[iLayer])))
							- 2.0f / (1.0f + curSoil.getBv1(iLayer)));
					if (Double.isInfinite(vd) || Double.isNaN(vd)) {
						vd = 0;
					}

					et = rfc[iLayer] * gS.pet[iCell] * (1.0 - Math.exp(-gS.be * sf / sm[iLayer])) * curCover.getEtRecoveryFraction(iCell, gS);
					if (et > rfc[iLayer] * gS.pet[iCell])
						et = rfc[iLayer] * gS.pet[iCell];

					double detds = rfc[iLayer] * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm[iLayer]) / (2.0 * sm[iLayer]);

					double dqds = curSoil.getKsll(iLayer) * ww
							* ((1.0 + Math.exp(-sf / sm[iLayer])) * (curSoil.getBl1(iLayer) * curSoil.getBl2(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							+ (1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer])) * Math.exp(-sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							/ Math.pow(1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer]), 2.0);
					if (Double.isInfinite(dqds) || Double.isNaN(dqds)) {
						dqds = 0;
					}

					double dvdds = curSoil.getKsvl(iLayer)
							* ((1.0 + Math.exp(-sf / sm[iLayer])) * (curSoil.getBv1(iLayer) * curSoil.getBv2(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							+ (1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer])) * Math.exp(-sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							/ Math.pow(1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer]), 2.0);
					if (Double.isInfinite(dvdds) || Double.isNaN(dvdds)) {
						dvdds = 0;
					}
					
					// no vertical drainage out of the deepest layer
					if (iLayer == 3) {
						vd = 0.0;
						dvdds = 0.0;
					}
					
					// Same residual as in the per-cell method, with vdl[iLayer-1] as vertical
					// inflow and layer 3 having no drainage.
					fs = (s1 - gS.getSzAt(iCell, iLayer)) / 1.0 - vdl[iLayer-1] + q + et - lateralInflow.getValueFlt(iCell, iLayer) + vd;
					double dfs = 1 / 1 + dqds + detds + dvdds;
					
					s2 = s1 - fs / dfs;
					err = Math.sqrt((s2 - s1) * (s2 - s1));
					if (err <= errorThreshold)
						break;
					s1 = s2;
				}
				erl[iLayer] = err;

				verticalError = s2 - gS.getSzAt(iCell, iLayer) - (lateralInflow.getValueFlt(iCell, iLayer) + vdl[iLayer-1]);
				outputTolerance = vd + q + et;
				diff = Math.abs(verticalError - outputTolerance);
				if (diff > errorThreshold)
				{
					double qScaled = q / outputTolerance * -verticalError;
					double vdScaled = vd / outputTolerance * -verticalError;
					double etScaled = et / outputTolerance * -verticalError;
					
					WbUtil.trace(
							traceActive,
							"curPrimary",
							iNow,
							iCell,
							iLayer,
							s2,
							q,
							vd,
							et,
							qScaled,
							vdScaled,
							etScaled,
							verticalError,
							outputTolerance);
					
					q = qScaled;
					vd = vdScaled;
					et = etScaled;
				}
				
				WbUtil.trace2(
						trace2Active,
						"curPrimary",
						iNow,
						iCell,
						iLayer,
						gS,
						s2,
						vdl[iLayer-1],
						q,
						vd,
						et);
				
				// Excess from the layer above joins this layer's storage before capping, as in the
				// per-cell method.
				if (ssl[iLayer-1] > 0) {
					s2 += ssl[iLayer-1];
					ssl[iLayer-1] = 0.0;
				}
				if (s2 > sm[iLayer]) {
					gS.setSzAt(iCell, iLayer, sm[iLayer]);
					ssl[iLayer] = ssl[iLayer] + s2 - sm[iLayer];
				}
				else {
					gS.setSzAt(iCell, iLayer, s2);
					ssl[iLayer] = ssl[iLayer];
				}
				vdl[iLayer] = vd;
				gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer, q);
				gS.vdf[iCell][iLayer] = (float) vd;
				
				etl[iLayer] = et;
				gS.qet[iCell][iLayer] = (float) et;
			}
			
			// upward fluxes
			for (int iLayer = 3; iLayer >= 1; iLayer--) {
				// Excess climbs layer by layer from the bottom and ends as standing water, as in
				// the per-cell method.
				if (ssl[iLayer] > 0) {
					gS.setSzAt(iCell, iLayer-1, gS.getSzAt(iCell, iLayer-1) + ssl[iLayer]);
					gS.vuf[iCell][iLayer] = (float) ssl[iLayer];
					ssl[iLayer] = 0.0;
					if (gS.getSzAt(iCell, iLayer-1) > sm[iLayer-1]) {
						ssl[iLayer-1] = ssl[iLayer-1] + (gS.getSzAt(iCell, iLayer-1) - sm[iLayer-1]);
						gS.setSzAt(iCell, iLayer-1, sm[iLayer-1]);
					}
				}
			}
			if (ssl[0] > 0) {
				gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) + ssl[0]);
				ssl[0] = 0.0;
			}

			// without convergence, restart from the initial state using smaller sub-steps
			if (erl[0] > errorThreshold || erl[1] > errorThreshold || erl[2] > errorThreshold || erl[3] > errorThreshold) {
				// Same choice of 24, 1440 or 86400 sub-steps as in the per-cell method.
				double mindt = Math.pow(10, 30);
				int nstep2 = 1;
				int dtflag = 1;
				for (int iLayer = 0; iLayer < 4; iLayer++) {
					double ndt = sm[iLayer] / (2.0f * curSoil.getKsvl(iLayer));
					if (ndt < mindt)
						mindt = ndt;
					ndt = sm[iLayer] / (2.0f * curSoil.getKsll(iLayer));
					if (ndt < mindt)
						mindt = ndt;
				}
				if ( (mindt * 24.0) > 1.0)
					dtflag = 2;
				else if ( ((mindt * 24.0 * 60.0) > 1.0))
					dtflag = 3;
				else
					dtflag = 4;
				
				if (dtflag == 1)
					nstep2 = 1;
				if (dtflag == 2)
					nstep2 = 24;
				if (dtflag == 3)
					nstep2 = 1440;
				if (dtflag == 4)
					nstep2 = 86400;
				
				for (int iLayer = 0; iLayer < 4; iLayer++) {
					gS.setSzAt(iCell, iLayer, isz[iLayer]);
				}
				gS.setStandingWaterAt(iCell, istw);
				// The rerun receives superSid.get(i), which verticalSecondary turns back into the
				// same iCell.
				verticalSecondary(gS, clock, gS.superSid.get(i), nstep2, currentRain);
			}
			
			// ET and PET sums include only fid 1 cells, but they are divided by gS.sid[0] at the
			// end.
			if (gS.fid[iCell] == 1)
			{
				for (int iLayer = 0; iLayer < 4; iLayer++) {
					etLayer.addToValue(iDay, iLayer, gS.qet[iCell][iLayer]);
					allEt.addToValue(iDay, 0, gS.qet[iCell][iLayer]);
				}
				ppet.addToValue(iDay, 0, gS.pet[iCell]);
			}

			// Water balance
			double wb = gS.getStandingWaterAt(iCell) - istw;
			double flowin = currentRain + ss + currentSnowMelt;
			double flowout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);

			for (int iLayer = 0; iLayer < 4; iLayer++) {
				wb = wb + gS.getSzAt(iCell, iLayer) - isz[iLayer];
				flowin += lateralInflow.getValueFlt(iCell, iLayer);
				flowout = flowout + gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer)
						+ gS.qet[iCell][iLayer];
			}
			
			wb = wb - flowin * 1.0 + flowout * 1.0;
			// Each out-of-range cell adds its residual to allwb and is counted for the mean.
			if (wb < -wbRange || wb > wbRange) {
				allwb += wb;
				wbOutCount++;
			}

			//get large areas with VSA
			double moistureDiff = curSoil.getPorosityFraction(0) * curSoil.getLayerThickness(0) - gS.getSzAt(iCell, 0);

			// A fid 1 cell with ln(facc) of at least 2.5 adds to fsc: all of its rain if layer 0
			// is at capacity, or else the rain beyond the remaining room; e.g. room 3 and rain 5
			// add 2, while room 6 adds nothing and the cell is not buffered.
			if (gS.fid[iCell] == 1) {
				if (Math.log(gS.facc[iCell]) >= 2.5)
				{
					if (moistureDiff <= 0.0)
					{
						fsc += currentRain;
						vsaBuffer.put(iCell, (float) currentRain);
					}
					else if (moistureDiff < currentRain)
					{
						fsc += currentRain - moistureDiff;
						// The buffer stores the full rain even when only part of it was counted
						// into fsc.
						vsaBuffer.put(iCell, (float) currentRain);
					}
				}
			}
				
			//cells below the accumulation threshold add their outflow towards lower cells above it to the runoff
			if (gS.fid[iCell] == 1) {
				if (Math.log(gS.facc[iCell]) < 2.5)
				{
					fcc++;
					for (int k = 1; k <= 8; k++) {
						int x = xo + gS.tx[k];
						int y = yo + gS.ty[k];
						int iAdjacent = y * gS.ncol + x;
						if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow) {
							if (Math.log(gS.facc[iAdjacent]) >= 2.5 && gS.dem[iCell] > gS.dem[iAdjacent])
							{
								runoffCells.add(iCell);
								// Runoff is accumulated here by read, add and set, so newRunoff
								// holds the running total, and the outlet probe reports the value
								// newRunoff last held.
								float curRunoff = runoff.getValueFlt(iDay, 0);
								
								float surfaceLateralOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
								float lateralOutflowL0 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 0);
								float lateralOutflowL1 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 1);
								float lateralOutflowL2 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 2);
								float lateralOutflowL3 = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 3);

								newRunoff = (float)(curRunoff + (surfaceLateralOutflow +
												lateralOutflowL0 +
												lateralOutflowL1 +
												lateralOutflowL2 +
												lateralOutflowL3) *
											(gS.dem[iCell] - gS.dem[iAdjacent])
											/ gS.dd[k]
											/ ww);
								
								runoff.setValue(iDay, 0, newRunoff);
								
								float curSurfaceRunoff = surfaceRunoff.getValueFlt(iDay, 0);
								float newSurfaceRunoff = (float)(curSurfaceRunoff + surfaceLateralOutflow *
										(gS.dem[iCell] - gS.dem[iAdjacent])
										/ gS.dd[k]
										/ ww);
								surfaceRunoff.setValue(iDay, 0, newSurfaceRunoff);
								
								for (int iLayer = 0; iLayer < 4; iLayer++) {
									float curSubSurfaceRunoff = subSurfaceRunoff.getValueFlt(iDay, iLayer);
									float lateralOutflow = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
									float newSubSurfaceRunoff = (float)(curSubSurfaceRunoff + lateralOutflow *
											(gS.dem[iCell] - gS.dem[iAdjacent])
											/ gS.dd[k]
											/ ww);
									subSurfaceRunoff.setValue(iDay, iLayer, newSubSurfaceRunoff);									
								}
							}
						}
					}
				}
			}

			if (gS.fid[iCell] == 1) {
				for (int iLayer = 0; iLayer < 4; iLayer++) {
					totalSzLayer[iLayer] += (double) gS.getSzAt(iCell, iLayer) / curSoil.getLayerThickness(iLayer);
					// The mean is reset from the running total after every fid 1 cell, so the
					// value left after the last such cell is the full sum over gS.sid[0].
					meanSzLayer.setValue(iDay, iLayer, totalSzLayer[iLayer] / gS.sid[0]);
				}
			}

			if (gS.isOutletCell(iCell)) {
				gS.getDailyData(GlobalState.Daily.PROBE_CELL_RUNOFF_ALL.getKeyText()).setValue(iDay, 0, newRunoff);
				gS.getDailyData(GlobalState.Daily.PROBE_CELL_STANDING_WATER.getKeyText()).setValue(iDay, 0, gS.getStandingWaterAt(iCell));
			}
		}
		// The VSA cells and their rain are passed to gS once, after every cell has been visited.
		gS.replaceAllVsaValues(vsaBuffer);

		// Layer-0 non-convergence is logged at warning and finest levels with the step and the
		// count.
		if (convergenceFailCount > 0)
		{
			StringBuilder warnMsg = new StringBuilder("At");
			
			warnMsg.append(new StringBuilder(" iNow=").append(iNow).toString());
			warnMsg.append(" there are ");
			warnMsg.append(convergenceFailCount);
			warnMsg.append(" instances when the storage computation DID NOT CONVERGE");
			
			GlobalState.anonLogger.warning(warnMsg.toString());
			GlobalState.anonLogger.finest(warnMsg.toString());
		}
		
		if (wbOutCount > 0)
		{
			// allwb becomes the mean residual of the out-of-range cells; e.g. two cells at 0.01
			// and 0.03 give 0.02.
			allwb = allwb / wbOutCount;
			
			StringBuilder warnMsg = new StringBuilder();
			
			warnMsg.append(new StringBuilder("At iNow=").append(iNow).toString());
			warnMsg.append(new StringBuilder(" jDay=").append(clock.getDayOfYear()).toString());
			warnMsg.append(String.format(" wbOutCount=%1$d",wbOutCount));
			warnMsg.append(String.format(" allwb=%1$f",allwb));
			warnMsg.append(" outside acceptable range");
			warnMsg.append(String.format(" [%1$f, %2$f]",-wbRange,wbRange));
			
			GlobalState.anonLogger.warning(warnMsg.toString());
		}
		
		if (enableVsaTracing)
		{
			// The CSV header is logged only on step 0, and each call then logs one line listing
			// the VSA cells.
			if (clock.getStep() == 0)
			{
				StringBuilder sbVsaHeader = new StringBuilder();
				sbVsaHeader.append("Loop");
				sbVsaHeader.append(",Step");
				sbVsaHeader.append(",Year");
				sbVsaHeader.append(",Day");
				sbVsaHeader.append(",VSA_Cell_Count");
				sbVsaHeader.append(",VSA_Cell_Indices");
				
				GlobalState.anonLogger.finest(sbVsaHeader.toString().trim());
			}
			StringBuilder sbVsaText = new StringBuilder();
			List<Integer> vsaCells = gS.getVsaCellIndices();
			sbVsaText.append(clock.getLoop());
			sbVsaText.append(new StringBuilder(",").append(clock.getStep()).toString());
			sbVsaText.append(new StringBuilder(",").append(clock.getYear()).toString());
			sbVsaText.append(new StringBuilder(",").append(clock.getDayOfYear()).toString());
			sbVsaText.append(new StringBuilder(",").append(vsaCells.size()).toString());
			sbVsaText.append(",");
			for (Integer iCell : vsaCells) {
				sbVsaText.append(iCell + " ");
			}
			GlobalState.anonLogger.finest(sbVsaText.toString().trim());
		}
				
		// The day's VSA grows by fsc/gS.sid[0] over what vsa already holds; e.g. sid[0] 1000 and
		// fsc 500 add 0.5.
		float newVsa = (float) (vsa.getValueFlt(iDay, 0) + fsc / gS.sid[0]);
		vsa.setValue(iDay, 0, newVsa);

		surfaceRunoff.divideValueBy(iDay, 0, gS.sid[0]);
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			subSurfaceRunoff.divideValueBy(iDay, iLayer, gS.sid[0]);
		}
		allEt.divideValueBy(iDay, 0, gS.sid[0]);
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			etLayer.divideValueBy(iDay, iLayer, gS.sid[0]);
		}
		
		// Total runoff is rebuilt from the means of surface runoff, the four subsurface layers and
		// VSA, replacing the runoff accumulated during the loop.
		float allRunoff = surfaceRunoff.getValueFlt(iDay, 0) +
				subSurfaceRunoff.getValueFlt(iDay, 0) +
				subSurfaceRunoff.getValueFlt(iDay, 1) +
				subSurfaceRunoff.getValueFlt(iDay, 2) +
				subSurfaceRunoff.getValueFlt(iDay, 3) +
				vsa.getValueFlt(iDay, 0);
		
		runoff.setValue(iDay, 0, allRunoff);
		ppet.divideValueBy (iDay, 0, gS.sid[0]);
		inflow.divideValueBy(iDay, 0, gS.sid[0]);
	}
	
	/* Recomputes the water balance of one cell in ns2 sub-steps when the daily
	 * computation did not converge.
	 */
	public static void verticalSecondary(
			GlobalState gS,
			ISimulatorClock clock, 
			int sid2,
			int ns2,
			double currentRain) throws Exception {
		
		int iNow = clock.getLoopStep();
		int iDay = clock.getZeroBasedDayOfYear();
		
		boolean traceActive = false;
		boolean trace2Active = false;
		
		double[] rfc = new double[4];
		double[] vdl = new double[4];
		double[] ssl = new double[4];
		double[] isz = new double[4];
		double[] etl = new double[4];
		double[] erl = new double[4];
		// These arrays live across sub-steps; qout2, vd2, et2 and qsout2 total the fluxes of every
		// sub-step for the final write.
		double[] qout2 = new double[4];
		double[] vd2 = new double[4];
		double[] et2 = new double[4];
		double et = 0;
		double q = 0;
		double qs = 0;
		double vd = 0;
		double err = -1;
		double s2 = 0;
		double hg = 0;
		double ww = 0;
		double qsout2 = 0;
		double errorThreshold = gS.errthreshold;
		
		SpatialData lateralInflow = gS.getSpatialDataPool(GlobalState.SpatialPool.LATERAL_INFLOW);
		TemporalData runoff = gS.getDailyData(GlobalState.Daily.RUNOFF_ALL.getKeyText());
		// The day's total runoff entry is set to 0 whenever a rerun happens.
		runoff.setValue(iDay, 0, 0.0);
		
		for (int i = 0; i <4; i++) {
			qout2[i] = 0;
			vd2[i] = 0;
			et2[i] = 0;
		}
		
		double[] sm = new double[4];
		
		// accessing the cell location
		int yo = (int) (sid2 / gS.ncol);
		int xo = sid2 - yo*gS.ncol;
		// For a non-negative id, iCell equals sid2.
		int iCell = yo * gS.ncol + xo;
		
		SoilParameters curSoil = gS.getSoilAt(iCell);
		CoverSpecies curCover = gS.getCoverAt(iCell);
		
		// Temperature, snowmelt and esat are read once, so every sub-step uses the same daily
		// forcing.
		float currentAirTemperature = gS.getAirTemperature(iCell, clock);
		float currentSnowMelt = gS.getSnowMelt(iCell, clock);
		double esat = 6.11 * Math.exp(17.3 * (currentAirTemperature) / (currentAirTemperature + 237.3));
		
		// Each pass is one sub-step covering 1/ns2 of the day and starts from the state the
		// previous pass left.
		for (int i = 0; i <ns2; i++)
		{
			float currentDegreeDay = gS.getSpatialDataPool(GlobalState.SpatialPool.ACCUMULATED_DEGREE_DAY).getValueFlt(iCell,  0);
			float detritusLeafN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N).getValueFlt(iCell, 0);
			float detritusAgStemN = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_AG_STEM_N).getValueFlt(iCell, 0);
			
			boolean isPetOn = curCover.isPetOn(currentDegreeDay, detritusLeafN, detritusAgStemN, currentAirTemperature) && !curCover.isSenescenceOn(clock);
			
			double petFraction = isPetOn ? 1.0 : curCover.noTranspirationPetFraction;
			// PET here is the daily value; ET is divided by ns2 below.
			double petValue = curCover.petParam1 * curCover.petParam2 * gS.roair * (( esat / 1000 ) );
			gS.pet[iCell] = (float) (petFraction * petValue);
			
			// rfc is recomputed every sub-step from the current storage, so the ET split follows
			// the changing layers.
			rfc[0] = gS.getSzAt(iCell, 0) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
			rfc[1] = gS.getSzAt(iCell, 1)/ (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
			rfc[2] = 0;
			rfc[3] = 0;

			if ((gS.getSzAt(iCell, 1) / curSoil.getLayerThickness(1)) < 0.117) {
				rfc[0] = 0.9 * gS.getSzAt(iCell, 0) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
				rfc[1] = 0.9 * gS.getSzAt(iCell, 1) / (gS.getSzAt(iCell, 0) + gS.getSzAt(iCell, 1));
				rfc[2] = 0.1;
			}
			
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				gS.vdf[iCell][iLayer] = 0.0f;
				gS.vuf[iCell][iLayer] = 0.0f;
				lateralInflow.setValue(iCell, iLayer, 0.0f);
				sm[iLayer] = curSoil.getPorosityFraction(iLayer)*curSoil.getLayerThickness(iLayer);
				isz[iLayer] = gS.getSzAt(iCell, iLayer);
				erl[iLayer] = errorThreshold * 2.0;
			}
			
			// neighboring cell iteration for index k
			ww = 0.0;
			// Inflow is rebuilt each sub-step from the neighbours' stored outflows, which stay
			// fixed during the rerun because only this cell is recomputed.
			for (int k = 1; k <= 8; k++)
			{
				int x = xo + gS.tx[k];
				int y = yo + gS.ty[k];
				int iAdjacent = y * gS.ncol + x;
				
				if (x >= 0 && x < gS.ncol && y >= 0 && y < gS.nrow)
				{
					if (gS.dem[iCell] > gS.dem[iAdjacent])
						ww = ww + (gS.dem[iCell] - gS.dem[iAdjacent]) / gS.dd[k];
					
					if (gS.dem[iAdjacent] > gS.dem[iCell])
					{
						hg = (gS.dem[iAdjacent] - gS.dem[iCell]) / gS.dd[k];
						double ww2 = 0.0;
						
						for (int k2 = 1; k2 <= 8; k2++)
						{
							int x2 = x + gS.tx[k2];
							int y2 = y + gS.ty[k2];
							int iAdjacent2 = y2 * gS.ncol + x2;
							
							if (x2 >= 0 && x2 < gS.ncol && y2 >= 0 && y2 < gS.nrow)
							{
								double gtmp = (gS.dem[iAdjacent] - gS.dem[iAdjacent2]) / gS.dd[k2];
								if (gtmp < 0.0) gtmp = 0.0;
								ww2 = ww2 + gtmp;
							}
						}
						if (ww2 > 0.0)
						{
							float qout  = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);
							float qsout = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iAdjacent, 0);
							
							// adjacent cells with fid 2 take their outflows from the dependency data
							if (gS.fid[iAdjacent] == 2) 
							{
								qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), 0);
								qsout = gS.dependencyData.GetQSout(iAdjacent, clock.getStep());
							}
							
							float qin = (float) (lateralInflow.getValueFlt(iCell, 0) + (hg / ww2 * qout) + (hg / ww2 * qsout));
							lateralInflow.setValue(iCell, 0, qin);
							
							for (int iLayer = 1; iLayer < 4; iLayer++)
							{
								qout = gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iAdjacent, iLayer);
								
								if (gS.fid[iAdjacent] == 2)
								{
									qout = gS.dependencyData.GetQout(iAdjacent, clock.getStep(), iLayer);
								}
								
								qin = (float) (lateralInflow.getValueFlt(iCell, iLayer) + (hg / ww2 * qout));
								lateralInflow.setValue(iCell, iLayer, qin);	
							}
						}
					}
				}
			}
			
			// lateral inflow per sub-step
			for (int iLayer = 0; iLayer < 4; iLayer++)
			{
				// The neighbours' stored outflows are daily values, so each sub-step takes 1/ns2
				// of them; e.g. 48 over 24 sub-steps gives 2 per step.
				float qin = (lateralInflow.getValueFlt(iCell, iLayer) / ns2);
				lateralInflow.setValue(iCell, iLayer, qin);
			}
			
			// infiltration
			double inf;
			// Rain and snowmelt enter in equal shares per sub-step, and the cap getKsvl(0) is
			// divided the same way.
			if ((currentRain / ns2) + gS.getStandingWaterAt(iCell) / 1.0f > curSoil.getKsvl(0) / ns2)
			{
				// e.g. with ns2 24, rain 12 and conductivity 48, the test compares 0.5 plus the
				// standing water against 2.
				inf = curSoil.getKsvl(0) / ns2;
			}
			else
			{
				// Standing water is not divided, so all of it may infiltrate within one sub-step
				// when it is under the cap.
				inf = (currentRain / ns2) + gS.getStandingWaterAt(iCell) / 1.0f;
			}
			
			double ss;
			if (gS.getSzAt(iCell, 0) > sm[0])
			{
				ss = gS.getSzAt(iCell, 0) - sm[0];
				gS.setSzAt(iCell, 0, sm[0]);
			}
			else
			{
				ss = 0.0;
			}
			
			// changes in standing water
			gS.setStandingWaterAt(iCell, (currentRain * 1.0 / ns2 + gS.getStandingWaterAt(iCell)) - inf * 1.0 + ss + currentSnowMelt / ns2);
			
			// surface runoff, limited to the available standing water
			qs = 540000 * ww * gS.getStandingWaterAt(iCell) / ns2;
			// qs is divided by ns2 before the cap, and each sub-step drains at most the standing
			// water present.
			if (qs * 1 > gS.getStandingWaterAt(iCell))
			{
				qs = gS.getStandingWaterAt(iCell) / 1;
			}
			gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) - (qs * 1));

			// Newton iteration for the storage of the first layer
			double s1 = gS.getSzAt(iCell, 0);
			double fs = 0.0;
			// m is declared outside the loop so the convergence check after the loop can read the
			// final count.
			int m;
			for (m = 1; m <= gS.iteration; m++)
			{
				double sf = (s1 + gS.getSzAt(iCell, 0)) / 2.0;
				
				// saturated lateral flow, per sub-step
				q = curSoil.getKsll(0) * ww * ((1.0 + Math.exp(-sf / sm[0]))
						/ (1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * (sf / sm[0])))
						- 2.0f / (1.0f + curSoil.getBl1(0)));
				// Dividing by ns2 turns the daily flux into a sub-step flux, and the NaN guard
				// applies after the division.
				q = q / ns2;
				if (Double.isInfinite(q) || Double.isNaN(q))
				{
					q = 0;
				}

				// vertical drainage, per sub-step
				vd = curSoil.getKsvl(0) * ((1.0 + Math.exp(-sf / sm[0]))
						/ (1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * (sf / sm[0])))
						- 2.0f / (1.0f + curSoil.getBv1(0)));
				vd = vd / ns2;
				if (Double.isInfinite(vd) || Double.isNaN(vd))
				{
					vd = 0;
				}
				
				// transpiration/evaporation, per sub-step
				et = rfc[0] * gS.pet[iCell] * (1.0 - Math.exp(-gS.be * sf / sm[0])) * curCover.getEtRecoveryFraction(iCell, gS);
				if (et > rfc[0] * gS.pet[iCell])
				{
					et = rfc[0] * gS.pet[iCell];
				}
				// The cap rfc·pet applies to the daily rate before the division, so the ET of one
				// sub-step never exceeds rfc·pet/ns2.
				et = et / ns2;
				
				// derivatives of ET, lateral flow and drainage with respect to storage
				double detds = rfc[0] * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm[0]) / (2.0 * sm[0]);
				
				double dqds = curSoil.getKsll(0) * ww
						* ((1.0 + Math.exp(-sf / sm[0])) * (curSoil.getBl1(0) * curSoil.getBl2(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0]) / (2.0 * sm[0]))
						+ (1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0])) * Math.exp(-sf / sm[0]) / (2.0 * sm[0]))
						/ Math.pow(1.0 + curSoil.getBl1(0) * Math.exp(-curSoil.getBl2(0) * sf / sm[0]), 2.0);
				if (Double.isInfinite(dqds) || Double.isNaN(dqds))
				{
					dqds = 0;
				}
				
				double dvdds = curSoil.getKsvl(0)
						* ((1.0 + Math.exp(-sf / sm[0])) * (curSoil.getBv1(0) * curSoil.getBv2(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0]) / (2.0 * sm[0]))
						+ (1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0])) * Math.exp(-sf / sm[0]) / (2.0 * sm[0]))
						/ Math.pow(1.0 + curSoil.getBv1(0) * Math.exp(-curSoil.getBv2(0) * sf / sm[0]), 2.0);
				if (Double.isInfinite(dvdds) || Double.isNaN(dvdds))
				{
					dvdds = 0;
				}
				
				fs = (s1 - gS.getSzAt(iCell, 0)) / 1.0 - inf + q + et - lateralInflow.getValueFlt(iCell, 0) + vd;
				// The derivatives are divided by ns2 to match the scaled fluxes, so with ns2 1440
				// the flux terms weigh 1/1440 as much against the storage term 1.
				double dfs = (1 / 1) + (dqds + detds + dvdds) / ns2;
				
				s2 = s1 - (fs / dfs);
				err = Math.sqrt( (s2 - s1) * (s2 - s1) );
				
				if (err <= errorThreshold)
					break;
				s1 = s2;
			}
			
			erl[0] = err;
			// m ends at gS.iteration + 1 when no step converged. A failure in layer 0 is only
			// printed, and the sub-step goes on.
			if (m > gS.iteration || err > errorThreshold)
			{
				System.out.print("WaterBalance.vertical2:");
				System.out.print(" Storage computation did not converge in the first layer after " + m
						+ " iteration steps;");
				System.out.print(" err=" + err + "mm, ksvl=" + curSoil.getKsvl(0) + ", ksll=" + curSoil.getKsll(0));
				System.out.println();
			}
			
			double verticalError = s2 - gS.getSzAt(iCell, 0) - (lateralInflow.getValueFlt(iCell, 0) + inf);
			double outputTolerance = vd + q + et;
			double diff = Math.abs(verticalError - outputTolerance);

			// rescale the outflows so that they match the change in storage
			if (diff > errorThreshold)
			{
				double qScaled = q / outputTolerance * -verticalError;
				double vdScaled = vd / outputTolerance * -verticalError;
				double etScaled = et / outputTolerance * -verticalError;
				
				WbUtil.trace(
						traceActive,
						"curSecondary",
						iNow,
						iCell,
						0,
						s2,
						q,
						vd,
						et,
						qScaled,
						vdScaled,
						etScaled,
						verticalError,
						outputTolerance);
				
				q = qScaled;
				vd = vdScaled;
				et = etScaled;
			}

			WbUtil.trace2(
					trace2Active,
					"curSecondary",
					iNow,
					iCell,
					0,
					gS,
					s2,
					inf,
					q,
					vd,
					et);
			
			// Same capping as in the daily solve; the excess waits in ssl[0] for layer 1 or for
			// standing water.
			if (s2 > sm[0])
			{
				gS.setSzAt(iCell, 0, sm[0]);
				ssl[0] = s2 - sm[0];
			}
			else
			{
				gS.setSzAt(iCell, 0, s2);
				ssl[0] = 0.0;
			}
			
			vdl[0] = vd;
			gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, 0, q);
			// The outflows of this sub-step are written so that the totals loop can read them
			// back.
			gS.setValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0, qs);
			gS.vdf[iCell][0] = (float) vd;
			
			etl[0] = et;
			
			for (int iLayer = 1; iLayer <= 3; iLayer++) {
				
				// A non-converged layer 0 stops the layer loop for this sub-step, so the deeper
				// layers keep their storage and ssl[0] goes to standing water.
				if (erl[iLayer-1] > errorThreshold) {
					break;
				} else {
					if (gS.getSzAt(iCell, iLayer) > sm[iLayer]) {
						ssl[iLayer] = gS.getSzAt(iCell, iLayer) - sm[iLayer];
						gS.setSzAt(iCell, iLayer, sm[iLayer]);
					}
					else {
						ssl[iLayer] = 0.0;
					}
				}
				// Newton iteration for the storage of this layer
				s1 = gS.getSzAt(iCell, iLayer);
				fs = 0.0;
				for (m = 1; m <= gS.iteration; m++)
				{
					double sf = (s1 + gS.getSzAt(iCell, iLayer)) / 2.0;

					q = curSoil.getKsll(iLayer) * ww * ((1.0 + Math.exp(-sf / sm[iLayer]))
							/ (1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * (sf / sm[iLayer])))
							- 2.0f / (1.0f + curSoil.getBl1(iLayer)));
					q = q / ns2;
					if (Double.isInfinite(q) || Double.isNaN(q))
					{
						q = 0;
					}

					vd = curSoil.getKsvl(iLayer) * ((1.0 + Math.exp(-sf / sm[iLayer]))
							/ (1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * (sf / sm[iLayer])))
							- 2.0f / (1.0f + curSoil.getBv1(iLayer)));
					vd = vd / ns2;
					if (Double.isInfinite(vd) || Double.isNaN(vd))
					{
						vd = 0;
					}
					
					et = rfc[iLayer] * gS.pet[iCell] * (1.0 - Math.exp(-gS.be * sf / sm[iLayer])) * curCover.getEtRecoveryFraction(iCell, gS);
					if (et > rfc[iLayer] * gS.pet[iCell])
					{
						et = rfc[iLayer] * gS.pet[iCell];
					}
					et = et / ns2;
					
					double detds = rfc[iLayer] * gS.be * gS.pet[iCell] * Math.exp(-gS.be * sf / sm[iLayer]) / (2.0 * sm[iLayer]);
					
					double dqds = curSoil.getKsll(iLayer) * ww
							* ((1.0 + Math.exp(-sf / sm[iLayer])) * (curSoil.getBl1(iLayer) * curSoil.getBl2(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							+ (1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer])) * Math.exp(-sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							/ Math.pow(1.0 + curSoil.getBl1(iLayer) * Math.exp(-curSoil.getBl2(iLayer) * sf / sm[iLayer]), 2.0);
					if (Double.isInfinite(dqds) || Double.isNaN(dqds))
					{
						dqds = 0;
					}
					
					double dvdds = curSoil.getKsvl(iLayer)
							* ((1.0 + Math.exp(-sf / sm[iLayer])) * (curSoil.getBv1(iLayer) * curSoil.getBv2(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							+ (1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer])) * Math.exp(-sf / sm[iLayer]) / (2.0 * sm[iLayer]))
							/ Math.pow(1.0 + curSoil.getBv1(iLayer) * Math.exp(-curSoil.getBv2(iLayer) * sf / sm[iLayer]), 2.0);
					if (Double.isInfinite(dvdds) || Double.isNaN(dvdds))
					{
						dvdds = 0;
					}
					
					// no vertical drainage out of the deepest layer
					if (iLayer == 3)
					{
						vd = 0.0;
						dvdds = 0.0;
					}
					
					fs = (s1 - gS.getSzAt(iCell, iLayer)) / 1.0 - vdl[iLayer-1] + q + et - lateralInflow.getValueFlt(iCell, iLayer) + vd;
					double dfs = (1 / 1) + ((dqds + detds + dvdds) / ns2);
					
					s2 = s1 - (fs / dfs);
					err = Math.sqrt( (s2 - s1) * (s2 - s1) );
					if (err <= errorThreshold)
						break;
					s1 = s2;
				}

				erl[iLayer] = err;
				// In layers 1 to 3 a failure logs a severe message and throws. This ends
				// the cell's rerun, and the exception reaches the caller.
				if (m > gS.iteration || err > errorThreshold) {
					String exMsg = new StringBuilder("Computing storage for layer ")
						.append(iLayer).append(": did not converge after ")
						.append(m).append(" iteration steps, error in storage=")
						.append(err).append(", ksv=").append(curSoil.getKsvl(iLayer))
						.append(",ksl=").append(curSoil.getKsll(iLayer)).toString();
					
					GlobalState.anonLogger.severe(exMsg);
					throw new Exception(exMsg);
				}

				// Rescaling works as in the daily solve, with the drainage from above as vertical
				// inflow.
				verticalError = s2 - gS.getSzAt(iCell, iLayer) - (lateralInflow.getValueFlt(iCell, iLayer) + vdl[iLayer-1]);
				outputTolerance = vd + q + et;
				diff = Math.abs(verticalError - outputTolerance);
				if (diff > errorThreshold)
				{
					double qScaled = q / outputTolerance * -verticalError;
					double vdScaled = vd / outputTolerance * -verticalError;
					double etScaled = et / outputTolerance * -verticalError;
					
					WbUtil.trace(
							traceActive,
							"curSecondary",
							iNow,
							iCell,
							iLayer,
							s2,
							q,
							vd,
							et,
							qScaled,
							vdScaled,
							etScaled,
							verticalError,
							outputTolerance);
					
					q = qScaled;
					vd = vdScaled;
					et = etScaled;
				}
				
				WbUtil.trace2(
						trace2Active,
						"curSecondary",
						iNow,
						iCell,
						iLayer,
						gS,
						s2,
						vdl[iLayer-1],
						q,
						vd,
						et);

				if (ssl[iLayer-1] > 0) {
					s2 = s2 + ssl[iLayer-1];
					ssl[iLayer-1] = 0.0;
				}
				if (s2 > sm[iLayer]) {
					gS.setSzAt(iCell, iLayer, sm[iLayer]);
					ssl[iLayer] = ssl[iLayer] + s2 - sm[iLayer];
				}
				else {
					gS.setSzAt(iCell, iLayer, s2);
					ssl[iLayer] = ssl[iLayer];
				}
				
				vdl[iLayer] = vd;
				gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer, q);
				gS.vdf[iCell][iLayer] = (float) vd;
				
				etl[iLayer] = et;
			}
			
			// upward fluxes
			for (int iLayer = 3; iLayer >= 1; iLayer--)
			{
				if (ssl[iLayer] > 0)
				{
					// excess storage moves to the layer above
					gS.setSzAt(iCell, iLayer-1, gS.getSzAt(iCell, iLayer-1) + ssl[iLayer]);
					gS.vuf[iCell][iLayer] = (float) ssl[iLayer];
					ssl[iLayer] = 0.0;
					
					if (gS.getSzAt(iCell, iLayer-1) > sm[iLayer-1])
					{
						// keep the overflow of the layer above as its excess storage
						ssl[iLayer-1] = ssl[iLayer-1] + (gS.getSzAt(iCell, iLayer-1) - sm[iLayer-1]);
						gS.setSzAt(iCell, iLayer-1, sm[iLayer-1]);
					}
				}
			}
			
			if (ssl[0] > 0)
			{
				gS.setStandingWaterAt(iCell, gS.getStandingWaterAt(iCell) + ssl[0]);
				ssl[0] = 0.0;
			}
			
			// accumulate the sub-step fluxes
			for (int iLayer = 0; iLayer < 4; iLayer++) {
				// This sub-step's fluxes are added to the totals; after ns2 passes they are daily
				// amounts.
				et2[iLayer] = et2[iLayer] + etl[iLayer];
				vd2[iLayer] = vd2[iLayer] + vdl[iLayer];
				qout2[iLayer] = qout2[iLayer] + gS.getValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer);
			}
			
			qsout2 = qsout2 + gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
		}
		
		// The totals replace the per-sub-step values, so the caller and downslope cells see daily
		// fluxes in LATERAL_OUTFLOW, qet and vdf.
		for (int iLayer = 0; iLayer < 4; iLayer++) {
			gS.setValueAt(GlobalState.SpatialPool.LATERAL_OUTFLOW.getKeyText(), iCell, iLayer, qout2[iLayer]);
			gS.qet[iCell][iLayer] = (float)(et2[iLayer]);
			gS.vdf[iCell][iLayer] = (float)(vd2[iLayer]);
		}
		// The total surface outflow likewise replaces the qs of the last sub-step.
		gS.setValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0, qsout2);
	}
}
