package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;

/**
 * Burns the above-ground biomass (leaf and above-ground stem) and the above-ground detritus (leaf
 * and above-ground stem litter, the fuel) of each listed cell. Each cell burns the fraction
 * <br>burnFraction = exp(-burnLossK * saturationFraction)
 * <br>of each of these pools, where saturationFraction is the cell's top soil layer moisture, the
 * value the burn models compare to their moistureThreshold. The burned nitrogen leaves the
 * simulation. A biomass pool is not burned below its cover's seedling amount.
 */
public class BurnDisturbance extends BasicDisturbance {

	private static final GlobalState.SpatialPool[] biomassPools = {
			GlobalState.SpatialPool.BIOMASS_LEAF_N, GlobalState.SpatialPool.BIOMASS_AG_STEM_N };
	private static final GlobalState.SpatialPool[] biomassDeltaPools = {
			GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N, GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N };
	private static final GlobalState.SpatialPool[] detritusPools = {
			GlobalState.SpatialPool.DETRITUS_LEAF_N, GlobalState.SpatialPool.DETRITUS_AG_STEM_N };

	private float burnLossK;

	/**
	 * @param burnLossK the burn loss constant (>= 0) of the burn fraction
	 */
	public BurnDisturbance(Calendar when, List<Integer> where, float burnLossK, AgeModifier ageM) {
		super(when, where, ageM);
		this.burnLossK = burnLossK;
	}

	@Override
	public String getDisturbanceNameText() {
		return "Burn Disturbance";
	}

	@Override
	public String getDetailsText() {
		return new StringBuilder(super.getDetailsText()).append(String.format(" burnLossK=%1$s", burnLossK)).toString();
	}

	@Override
	public void apply(ISimulatorClock clock, GlobalState gS, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		double totalBurnedN = 0.0;
		int iDay = clock.getZeroBasedDayOfYear();
		for (int iCell : where) {
			// Cells outside the grid, or with a fid of zero or below other than -3, are skipped.
			if (iCell < 0 || iCell >= gS.getCellCount() || (gS.getFidAt(iCell) <= 0 && gS.getFidAt(iCell) != -3)) {
				VelmaSimulatorEngine.anonLogger.log(Level.WARNING, new StringBuilder("invalid location iCell=").append(iCell).append(" ignored.").toString());
				continue;
			}
			CoverSpecies curCover = gS.getCoverAt(iCell);
			double saturationFraction = gS.getVolumetricSoilMoistureAt(iCell, 0);
			// Clipped to [0, 1]: a negative moisture would otherwise give a fraction above 1.
			double burnFraction = Math.max(0.0, Math.min(1.0, Math.exp(-burnLossK * saturationFraction)));

			double[] burnedBiomassN = new double[biomassPools.length];
			for (int i = 0; i < biomassPools.length; i++) {
				SpatialData pool = gS.getSpatialDataPool(biomassPools[i]);
				double initialN = pool.getValueDbl(iCell, 0);
				double burnedN = initialN * burnFraction;
				if (curCover.hasSeedlingValue(biomassPools[i])) {
					burnedN = Math.min(burnedN, Math.max(0.0, initialN - curCover.getSeedlingValueN(biomassPools[i])));
				}
				if (burnedN > 0.0) {
					pool.setValue(iCell, 0, initialN - burnedN);
					// The growth delta shrinks by the surviving share of the pool.
					SpatialData deltaPool = gS.getSpatialDataPool(biomassDeltaPools[i]);
					deltaPool.setValue(iCell, 0, deltaPool.getValueDbl(iCell, 0) * (1.0 - burnedN / initialN));
					burnedBiomassN[i] = burnedN;
				}
			}
			double[] burnedDetritusN = new double[detritusPools.length];
			for (int i = 0; i < detritusPools.length; i++) {
				SpatialData pool = gS.getSpatialDataPool(detritusPools[i]);
				double initialN = pool.getValueDbl(iCell, 0);
				burnedDetritusN[i] = Math.max(0.0, initialN) * burnFraction;
				pool.setValue(iCell, 0, initialN - burnedDetritusN[i]);
			}

			double burnedBiomassLeafC = burnedBiomassN[0] * curCover.getCtoN(biomassPools[0]);
			double burnedBiomassAgStemC = burnedBiomassN[1] * curCover.getCtoN(biomassPools[1]);
			double burnedDetritusLeafC = burnedDetritusN[0] * curCover.getCtoN(detritusPools[0]);
			double burnedDetritusAgStemC = burnedDetritusN[1] * curCover.getCtoN(detritusPools[1]);
			double burnedCellN = burnedBiomassN[0] + burnedBiomassN[1] + burnedDetritusN[0] + burnedDetritusN[1];
			totalBurnedN += burnedCellN;

			// Accumulated over the run's burns, as the other burn disturbances do.
			gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_BURNED_C).addToValue(iCell, 0, burnedDetritusLeafC + burnedDetritusAgStemC);
			gS.getSpatialDataPool(GlobalState.SpatialPool.BURNED_AG_TOTAL_C).addToValue(iCell, 0,
					burnedBiomassLeafC + burnedBiomassAgStemC + burnedDetritusLeafC + burnedDetritusAgStemC);

			gS.setCoverAgeAt(iCell, ageM.getModifiedAge(gS.getCoverAgeAt(iCell)));

			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, burnedCellN);
			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);
			if (cdwMgr != null) {
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, burnedCellN);
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_BIOMASS_LEAF_C, burnedBiomassLeafC);
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_BIOMASS_AG_STEM_C, burnedBiomassAgStemC);
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_DETRITUS_LEAF_C, burnedDetritusLeafC);
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_DETRITUS_AG_STEM_C, burnedDetritusAgStemC);
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_AG_TOTAL_N, burnedCellN);
				// No ash is left: all the burned nitrogen is volatilized.
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.BURNED_VOLATILIZED_AMOUNT_N, burnedCellN);
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Applied ");
		sb.append(getDetailsText());
		sb.append(String.format(" totalBurnedN=%1$f", totalBurnedN));
		sb.append(String.format(" average per Cell=%1$f", where.size() > 0 ? totalBurnedN / where.size() : 0.0));
		VelmaSimulatorEngine.anonLogger.info(sb.toString());
	}
}
