package gov.zenleza.velmasimulator;

import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Grazes the above-ground biomass (leaf and above-ground stem) of each listed cell. For each
 * category four fractions nest: the total grazed fraction of the biomass; of that, the fraction
 * that becomes grazer waste (the rest is grazer weight gain, which leaves the simulation); of the
 * waste, the liquid fraction (the solid waste goes to layer 1 of the Humus pool); of the liquid
 * waste, the fraction that goes to layer 1 of the NH4 pool (the rest volatilizes and leaves).
 * <br>A biomass pool is not grazed below its cover's seedling amount.
 */
public class GrazeLsrDisturbance extends BasicDisturbance {

	private static final Map<GlobalState.LsrCategory, GlobalState.SpatialPool> biomassPools = new EnumMap<>(GlobalState.LsrCategory.class);
	private static final Map<GlobalState.LsrCategory, GlobalState.SpatialPool> biomassDeltaPools = new EnumMap<>(GlobalState.LsrCategory.class);

	static {
		biomassPools.put(GlobalState.LsrCategory.LEAF, GlobalState.SpatialPool.BIOMASS_LEAF_N);
		biomassPools.put(GlobalState.LsrCategory.AG_STEM, GlobalState.SpatialPool.BIOMASS_AG_STEM_N);
		biomassDeltaPools.put(GlobalState.LsrCategory.LEAF, GlobalState.SpatialPool.BIOMASS_DELTA_LEAF_N);
		biomassDeltaPools.put(GlobalState.LsrCategory.AG_STEM, GlobalState.SpatialPool.BIOMASS_DELTA_AG_STEM_N);
	}

	// Categories left unset graze nothing.
	private Map<GlobalState.LsrCategory, Float> totalGrazeFractions = new HashMap<>();
	private Map<GlobalState.LsrCategory, Float> toGrazerWasteFractions = new HashMap<>();
	private Map<GlobalState.LsrCategory, Float> toLiquidWasteFractions = new HashMap<>();
	private Map<GlobalState.LsrCategory, Float> toNh4Fractions = new HashMap<>();

	public GrazeLsrDisturbance(Calendar when, List<Integer> where, AgeModifier ageM) {
		super(when, where, ageM);
	}

	/** Fraction of the category's biomass grazed. */
	public void setTotalGrazeFraction(GlobalState.LsrCategory category, float fraction) {
		totalGrazeFractions.put(category, fraction);
	}

	/** Fraction of the grazed amount that becomes grazer waste. */
	public void setToGrazerWasteFraction(GlobalState.LsrCategory category, float fraction) {
		toGrazerWasteFractions.put(category, fraction);
	}

	/** Fraction of the grazer waste that is liquid. */
	public void setToLiquidWasteFraction(GlobalState.LsrCategory category, float fraction) {
		toLiquidWasteFractions.put(category, fraction);
	}

	/** Fraction of the liquid waste that goes to NH4. */
	public void setToNh4Fraction(GlobalState.LsrCategory category, float fraction) {
		toNh4Fractions.put(category, fraction);
	}

	@Override
	public String getDisturbanceNameText() {
		return "Graze LSR Disturbance";
	}

	@Override
	public void apply(ISimulatorClock clock, GlobalState gS, CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) {
		double totalGrazedN = 0.0;
		double totalRemovedN = 0.0;
		int iDay = clock.getZeroBasedDayOfYear();
		for (int iCell : where) {
			// Cells outside the grid, or with a fid of zero or below other than -3, are skipped.
			if (iCell < 0 || iCell >= gS.getCellCount() || (gS.getFidAt(iCell) <= 0 && gS.getFidAt(iCell) != -3)) {
				VelmaSimulatorEngine.anonLogger.log(Level.WARNING, new StringBuilder("invalid location iCell=").append(iCell).append(" ignored.").toString());
				continue;
			}
			CoverSpecies curCover = gS.getCoverAt(iCell);
			double removedFromCellN = 0.0;
			for (Map.Entry<GlobalState.LsrCategory, GlobalState.SpatialPool> entry : biomassPools.entrySet()) {
				GlobalState.LsrCategory category = entry.getKey();
				GlobalState.SpatialPool poolInfo = entry.getValue();
				SpatialData biomassPool = gS.getSpatialDataPool(poolInfo);
				double initialN = biomassPool.getValueDbl(iCell, 0);
				double grazedN = initialN * totalGrazeFractions.getOrDefault(category, 0.0f);
				if (curCover.hasSeedlingValue(poolInfo)) {
					grazedN = Math.min(grazedN, Math.max(0.0, initialN - curCover.getSeedlingValueN(poolInfo)));
				}
				if (grazedN <= 0.0) {
					continue;
				}
				biomassPool.setValue(iCell, 0, initialN - grazedN);
				// The growth delta shrinks by the surviving share of the pool.
				SpatialData deltaPool = gS.getSpatialDataPool(biomassDeltaPools.get(category));
				deltaPool.setValue(iCell, 0, deltaPool.getValueDbl(iCell, 0) * (1.0 - grazedN / initialN));

				double wasteN = grazedN * toGrazerWasteFractions.getOrDefault(category, 0.0f);
				double liquidWasteN = wasteN * toLiquidWasteFractions.getOrDefault(category, 0.0f);
				double solidWasteN = wasteN - liquidWasteN;
				double toNh4N = liquidWasteN * toNh4Fractions.getOrDefault(category, 0.0f);
				gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS).addToValue(iCell, 0, solidWasteN);
				gS.getSpatialDataPool(GlobalState.SpatialPool.NH4).addToValue(iCell, 0, toNh4N);

				// Weight gain (grazed - waste) and volatilized liquid waste (liquid - toNh4) leave.
				totalGrazedN += grazedN;
				removedFromCellN += (grazedN - wasteN) + (liquidWasteN - toNh4N);
			}
			gS.setCoverAgeAt(iCell, ageM.getModifiedAge(gS.getCoverAgeAt(iCell)));
			totalRemovedN += removedFromCellN;

			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, removedFromCellN);
			curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);
			if (cdwMgr != null) {
				cdwMgr.addToDayBuffers(clock, gS, iCell, 0, CellDataWriter.DayValue.DISTURBANCE_N_REMOVED, removedFromCellN);
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("Applied ");
		sb.append(super.getDetailsText());
		sb.append(String.format(" totalGrazedN=%1$f", totalGrazedN));
		sb.append(String.format(" totalRemovedN=%1$f", totalRemovedN));
		sb.append(String.format(" average removed per Cell=%1$f", where.size() > 0 ? totalRemovedN / where.size() : 0.0));
		sb.append(" Fractions={totalGrazed, toGrazerWaste, toLiquidWaste, toNh4}");
		for (GlobalState.LsrCategory category : biomassPools.keySet()) {
			sb.append(String.format(" %1$s={%2$s, %3$s, %4$s, %5$s}", category,
					totalGrazeFractions.getOrDefault(category, 0.0f), toGrazerWasteFractions.getOrDefault(category, 0.0f),
					toLiquidWasteFractions.getOrDefault(category, 0.0f), toNh4Fractions.getOrDefault(category, 0.0f)));
		}
		VelmaSimulatorEngine.anonLogger.info(sb.toString());
	}
}
