package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.IntFunction;

/**
 * Surface erosion (sediment) simulation model: each step, the surface lateral outflow of a
 * delineated cell carries away part of its leaf litter (Detritus_Leaf_N) and of the humus of its
 * top soil layer, and sends it to the cell's lower neighbours, split by slope as the water is.
 * <p>
 * Per cell, with qs the surface lateral outflow (mm/day):
 * <ul>
 * <li>litter depth (mm): d = convertDetritusLeafGm2ToMm(Detritus_Leaf_N, cover C:N correction,
 * cover detritus leaf C:N, cover detritus leaf dry weight);</li>
 * <li>carrying water (mm): w = qs &times; getSlopePlusFaccTransportScalar(slope, log(facc))
 * &times; getBiomassLeafTransportScalar(Biomass_Leaf_N) (the canopy shields the surface);</li>
 * <li>the share of the moved material that is litter: r = getTransportRatio(d, Ks);</li>
 * <li>litter moved (mm): min(d, w &times; detritusLeafMmPerH2Omm &times; r), as N by
 * convertDetritusLeafMmToGm2;</li>
 * <li>humus moved (mm of the top layer): min(thickness, w &times; humusMmPerH2Omm &times; (1 - r)
 * &times; getDetritusLeafTransportScalar(d)) (the litter shields the soil), as N by
 * convertHumusMmToGm2.</li>
 * </ul>
 * What moves from a non-channel cell into a channel cell is the day's sediment loss to the stream.
 */
public class DefaultSedimentModel implements ISedimentModel {

	/** The daily report of the categorized loss transfers, when enabled. */
	private static final String LOSS_TRANSFERS_FILENAME = "DailySedimentLossTransfers.csv";

	/** Carbon is this fraction of the dry weight of leaf litter. */
	private static final double LEAF_CARBON_FRACTION = 0.5;

	/** Above this exponent, Math.exp overflows and exp(z)/(1+exp(z)) becomes NaN; the limit is 1. */
	private static final double LOGISTIC_EXPONENT_THRESHOLD = 709.7827;

	/** Key of the cell writer column of the cover fraction, which is not a pool. */
	private static final String COVER_FRACTION_KEY_TEXT = "SEDIMENT_COVER_FRACTION";

	// Daily names instances used as external namespace identifiers.
	public enum Daily {

		SEDIMENT_DETRITUS_LEAF_N_LOSS("Sediment_Detritus_Leaf_N_Loss", "gN/m2/day"),
		SEDIMENT_HUMUS_N_LOSS("Sediment_Humus_N_Loss", "gN/m2/day");

		/** Get key (enum instance name) text: for use as external data/resource name identifiers. */
		public String getKeyText() { return toString(); }

		/** Descriptive / column name. */
		public String nameText() { return nameText; }

		/** Measurement units text. */
		public String getUnitsText() { return unitsText; }

		private Daily(final String nameText, final String unitsText) {
			this.nameText = nameText;
			this.unitsText = unitsText;
		}

		private final String nameText;
		private final String unitsText;
	} // end enum Daily

	// SpatialPool enum: the N each cell lost to and gained from erosion during the step.
	public enum SpatialPool implements IColumnTextProvider {

		SEDIMENT_DETRITUS_LEAF_N_OUT("Sediment_Detritus_Leaf_N_Out", "gN/m2/day"),
		SEDIMENT_DETRITUS_LEAF_N_IN("Sediment_Detritus_Leaf_N_In", "gN/m2/day"),
		SEDIMENT_HUMUS_N_OUT("Sediment_Humus_N_Out", "gN/m2/day"),
		SEDIMENT_HUMUS_N_IN("Sediment_Humus_N_In", "gN/m2/day");

		/** Get key (enum instance name) text: for use as external data/resource name identifiers. */
		public String getKeyText() { return toString(); }

		/** Column / descriptive name. */
		public String getNameText() { return nameText; }

		/** Measurement units text. */
		public String getUnitsText() { return unitsText; }

		/**
		 * The name, without units: the cell writers add {@link #getUnitsText()} themselves.
		 */
		@Override
		public String getColumnText(final int iLayer) {
			return SpatialData.getColumnText(nameText, "", iLayer, getLayerCount());
		}

		/** The pools are not layered. */
		@Override
		public int getLayerCount() { return 1; }

		private SpatialPool(final String nameText, final String unitsText) {
			this.nameText = nameText;
			this.unitsText = unitsText;
		}

		private final String nameText;
		private final String unitsText;
	} // end enum SpatialPool

	/**
	 * The empty string is the "not initialized" marker, so a configured name must not be empty.
	 */
	@Description({"Unique Name for this sediment model instance.",
		"WARNING: Do NOT assign uniqueName a value of \"\" which signals \"not initialized\" to the VELMA Simulator." })
	@Calibration(sequence = 1)
	private String uniqueName = "";

	@Description({"Unique identification index number for this sediment model instance.",
		"WARNING: Do NOT assign uniqueId a value less than zero; that signals \"not initialized\" to the VELMA Simulator." })
	@Calibration(sequence = 2)
	private int uniqueId;

	@Description({"When true, each day's sediment transfers are counted and summed by the channel or non-channel",
		"state of their source and target cells, and written to " + LOSS_TRANSFERS_FILENAME + "."})
	@InitializationDefault("false")
	@Calibration
	private boolean enableCategorizedLossTransfersReport = false;

	// cover-specific (uniqueID:value tables), checked against the delineation in initializeForRun
	private String biomassLeafTransportScalarBText;
	private String detritusLeafCtoNcorrectionConstantText;
	private String detritusLeafDryWeightText;
	private String detritusLeafMmPerH2OmmText;
	private String detritusLeafToHumusTransportRatioKsText;
	private String detritusLeafTransportScalarBText;
	// soil-specific (uniqueID:value table)
	private String humusMmPerH2OmmText;

	private double faccTransportScalarA;
	private double faccTransportScalarB;
	private double slopeTransportScalarA;
	private double slopeTransportScalarB;

	private Map<Integer, Double> biomassLeafTransportScalarB;
	private Map<Integer, Double> detritusLeafCtoNcorrectionConstant;
	private Map<Integer, Double> detritusLeafDryWeight;
	private Map<Integer, Double> detritusLeafMmPerH2Omm;
	private Map<Integer, Double> detritusLeafToHumusTransportRatioKs;
	private Map<Integer, Double> detritusLeafTransportScalarB;
	private Map<Integer, Double> humusMmPerH2Omm;

	@Description({"Cover-specific base b of the canopy's transport scalar b^x, x the cell's Biomass_Leaf_N (gN/m2).",
		"A table of uniqueID:value pairs, e.g. \"1:0.4 3:0.6\", with a value for each cover of the delineation."})
	@Calibration
	private void setBiomassLeafTransportScalarB(String propertyText) {
		biomassLeafTransportScalarBText = checkTableText("biomassLeafTransportScalarB", propertyText);
	}

	@Description({"Cover-specific factor of the cover's detritus leaf C:N ratio when the litter's depth is computed.",
		"A table of uniqueID:value pairs, with a value for each cover of the delineation."})
	@Calibration
	private void setDetritusLeafCtoNcorrectionConstant(String propertyText) {
		detritusLeafCtoNcorrectionConstantText = checkTableText("detritusLeafCtoNcorrectionConstant", propertyText);
	}

	@Description({"Cover-specific dry weight (g/cm3) of the leaf litter, which turns its mass into its depth.",
		"A table of uniqueID:value pairs, with a value for each cover of the delineation."})
	@Calibration
	private void setDetritusLeafDryWeight(String propertyText) {
		detritusLeafDryWeightText = checkTableText("detritusLeafDryWeight", propertyText);
	}

	@Description({"Cover-specific depth (mm) of leaf litter one mm of surface outflow can carry.",
		"A table of uniqueID:value pairs, with a value for each cover of the delineation."})
	@Calibration
	private void setDetritusLeafMmPerH2Omm(String propertyText) {
		detritusLeafMmPerH2OmmText = checkTableText("detritusLeafMmPerH2Omm", propertyText);
	}

	@Description({"Cover-specific Ks (mm) of the litter's share x/(x+Ks) of the moved material, x the litter depth (mm);",
		"the rest of the moved material is humus.",
		"A table of uniqueID:value pairs, with a value for each cover of the delineation."})
	@Calibration
	private void setDetritusLeafToHumusTransportRatioKs(String propertyText) {
		detritusLeafToHumusTransportRatioKsText = checkTableText("detritusLeafToHumusTransportRatioKs", propertyText);
	}

	@Description({"Cover-specific base b of the litter's transport scalar b^x on humus, x the litter depth (mm).",
		"A table of uniqueID:value pairs, with a value for each cover of the delineation."})
	@Calibration
	private void setDetritusLeafTransportScalarB(String propertyText) {
		detritusLeafTransportScalarBText = checkTableText("detritusLeafTransportScalarB", propertyText);
	}

	@Description({"Soil-specific depth (mm) of the top soil layer one mm of surface outflow can carry.",
		"A table of uniqueID:value pairs, with a value for each soil of the delineation."})
	@Calibration
	private void setHumusMmPerH2Omm(String propertyText) {
		humusMmPerH2OmmText = checkTableText("humusMmPerH2Omm", propertyText);
	}

	@Description("Constant a of the flow accumulation's logistic transport scalar exp(-a + b x) / (1 + exp(-a + b x)), x = log(facc).")
	@Calibration
	private void setFaccTransportScalarA(String propertyText) {
		faccTransportScalarA = Double.parseDouble(propertyText.trim());
	}

	@Description("Constant b of the flow accumulation's logistic transport scalar exp(-a + b x) / (1 + exp(-a + b x)), x = log(facc).")
	@Calibration
	private void setFaccTransportScalarB(String propertyText) {
		faccTransportScalarB = Double.parseDouble(propertyText.trim());
	}

	@Description("Constant a of the slope's logistic transport scalar exp(-a + b x) / (1 + exp(-a + b x)), x = the steepest slope (%).")
	@Calibration
	private void setSlopeTransportScalarA(String propertyText) {
		slopeTransportScalarA = Double.parseDouble(propertyText.trim());
	}

	@Description("Constant b of the slope's logistic transport scalar exp(-a + b x) / (1 + exp(-a + b x)), x = the steepest slope (%).")
	@Calibration
	private void setSlopeTransportScalarB(String propertyText) {
		slopeTransportScalarB = Double.parseDouble(propertyText.trim());
	}

	/** A table's ids are checked against the delineation's covers or soils only when the run starts. */
	private static String checkTableText(String prefix, String propertyText) {
		parseToMap(prefix, propertyText);
		return propertyText;
	}

	// data members

	/** Day-of-year based daily data manager. */
	private TemporalDataManager dailyDataManager = new TemporalDataManager();
	private List<TemporalData> temporalDataResults = new ArrayList<TemporalData>();

	/** Null until initializeForRun. */
	private SpatialPoolManager poolManager;

	private List<CellDataWriter.ColumnDescriptorData> cellWriterBufferNames = new ArrayList<CellDataWriter.ColumnDescriptorData>();

	private LossTransfersAccumulator detritusLeafLossTransfers;
	private LossTransfersAccumulator humusLossTransfers;
	private final List<String> lossTransfersRows = new ArrayList<String>();
	private boolean lossTransfersHeaderWritten;

	public String getUniqueName() { return uniqueName; }

	public int getUniqueId() { return uniqueId; }

	// ISedimentModel interface methods

	@Override
	public boolean initialize(String subKeyText, ISimulatorConfiguration simConfig) {
		final String groupKeyText = ISimulatorConfiguration.GroupKey.SEDIMENT_MODEL.getKeyText();
		final Properties props = simConfig.getProperties(simConfig.getKeyText(groupKeyText, subKeyText));
		return initialize(props);
	}

	/**
	 * Sets the parameters from the properties. A malformed value is logged as severe and makes
	 * this return false; the covers and soils of the tables are checked by initializeForRun.
	 */
	public boolean initialize(final Properties sedimentProps) {
		boolean okInit = true;
		try {
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, sedimentProps);
		}
		catch (Exception e) {
			okInit = false;
			// A setter's own exception arrives wrapped by the reflective call.
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			VelmaSimulatorEngine.anonLogger.severe(String.format("FAIL! Cannot initialize %1$s, caught exception: %2$s",
					DefaultSedimentModel.class.getName(), cause.toString()));
		}
		return okInit;
	}

	/**
	 * Reads the cover and soil tables against the run's delineation, and creates the daily data,
	 * the pools and the cell writer columns.
	 *
	 * @throws IllegalArgumentException when a table is malformed or lacks a cover or soil of the
	 * delineation
	 */
	@Override
	public void initializeForRun(final GlobalState gS) {
		biomassLeafTransportScalarB = getCoverSpecificParameterization("biomassLeafTransportScalarB", gS, biomassLeafTransportScalarBText);
		detritusLeafCtoNcorrectionConstant = getCoverSpecificParameterization("detritusLeafCtoNcorrectionConstant", gS, detritusLeafCtoNcorrectionConstantText);
		detritusLeafDryWeight = getCoverSpecificParameterization("detritusLeafDryWeight", gS, detritusLeafDryWeightText);
		detritusLeafMmPerH2Omm = getCoverSpecificParameterization("detritusLeafMmPerH2Omm", gS, detritusLeafMmPerH2OmmText);
		detritusLeafToHumusTransportRatioKs = getCoverSpecificParameterization("detritusLeafToHumusTransportRatioKs", gS, detritusLeafToHumusTransportRatioKsText);
		detritusLeafTransportScalarB = getCoverSpecificParameterization("detritusLeafTransportScalarB", gS, detritusLeafTransportScalarBText);
		humusMmPerH2Omm = getIdSpecificParameterization("humusMmPerH2Omm", humusMmPerH2OmmText, gS.soilCellCounts,
				"soils", "soil", iSoil -> (gS.getSoil(iSoil) == null) ? "" : gS.getSoil(iSoil).getUniqueName());

		dailyDataManager = new TemporalDataManager();
		temporalDataResults.clear();
		for (final Daily dailyVal : Daily.values()) {
			final TemporalData dataItem = new TemporalData(1, dailyVal.getKeyText(), dailyVal.nameText(),
					dailyVal.getUnitsText(), TemporalData.ValueContext.AVERAGE_PER_CELL,
					TemporalData.AvailabilityContext.CORE, VelmaSimulatorEngine.anonLogger);
			dailyDataManager.put(dataItem.getKeyText(), dataItem);
			temporalDataResults.add(dataItem);
		}

		poolManager = new SpatialPoolManager(gS.getColCount(), gS.getRowCount(), gS.getLayerCount());
		cellWriterBufferNames.clear();
		for (final SpatialPool poolInfo : SpatialPool.values()) {
			final SpatialData pool = poolManager.createSpatialDataPool(poolInfo.getKeyText(), false,
					poolInfo.getNameText(), poolInfo.getUnitsText(), SpatialData.AvailabilityContext.CORE);
			if (pool == null) {
				throw new IllegalStateException(String.format("FAIL! %1$s spatial data pool %2$s either "
						+ "missing or incorrectly pre-exists.", getClass().getSimpleName(), poolInfo.getKeyText()));
			}
			poolManager.addSpatialDataResultsColumn(pool.getKeyText());
			cellWriterBufferNames.add(new CellDataWriter.ColumnDescriptorData(poolInfo.getKeyText(),
					poolInfo.getColumnText(0), poolInfo.getUnitsText(), poolInfo.getLayerCount()));
		}
		cellWriterBufferNames.add(new CellDataWriter.ColumnDescriptorData(COVER_FRACTION_KEY_TEXT, "Sediment_Cover_Fraction", "", 1));

		if (enableCategorizedLossTransfersReport) {
			detritusLeafLossTransfers = new LossTransfersAccumulator("Detritus_Leaf_N", "");
			humusLossTransfers = new LossTransfersAccumulator("Humus_N", "");
			lossTransfersRows.clear();
			lossTransfersHeaderWritten = false;
		}
	}

	@Override
	public void updateForSimulationStepStart(VelmaSimulatorEngine simEngine) {
		final int iDay = simEngine.getGlobalState().getClock().getZeroBasedDayOfYear();
		dailyDataManager.setElementValue(iDay, 0.0);
		for (final SpatialPool poolInfo : SpatialPool.values()) {
			poolManager.getSpatialDataPool(poolInfo.getKeyText()).setAllValues(0.0);
		}
		if (enableCategorizedLossTransfersReport) {
			detritusLeafLossTransfers.resetToZero();
			humusLossTransfers.resetToZero();
		}
	}

	/**
	 * Erodes a delineated cell's litter and top-layer humus and moves them downslope (see the class
	 * comment). Contributor cells are not eroded.
	 */
	@Override
	public void doSurfaceCell(int iCell, VelmaSimulatorEngine simEngine, LocalStepState stepState, boolean isDependencyCell) {
		if (isDependencyCell) {
			return;
		}
		final GlobalState gS = simEngine.getGlobalState();
		final ISimulatorClock clock = gS.getClock();
		final int iDay = clock.getZeroBasedDayOfYear();

		final int coverId = gS.getCoverIdAt(iCell);
		final CoverSpecies cover = gS.getCover(coverId);
		final SoilParameters soil = gS.getSoilAt(iCell);

		final SpatialData detritusLeafPool = gS.getSpatialDataPool(GlobalState.SpatialPool.DETRITUS_LEAF_N);
		final SpatialData humusPool = gS.getSpatialDataPool(GlobalState.SpatialPool.HUMUS);

		final double ctnCorrection = detritusLeafCtoNcorrectionConstant.get(coverId);
		final double dryWeight = detritusLeafDryWeight.get(coverId);
		final double detritusLeafMm = convertDetritusLeafGm2ToMm(detritusLeafPool.getValueDbl(iCell, 0),
				ctnCorrection, cover.detritusLeafCtoN, dryWeight);

		final double biomassLeafScalar = getBiomassLeafTransportScalar(
				gS.getSpatialDataPool(GlobalState.SpatialPool.BIOMASS_LEAF_N).getValueDbl(iCell, 0),
				biomassLeafTransportScalarB.get(coverId));
		final double detritusLeafScalar = getDetritusLeafTransportScalar(detritusLeafMm, detritusLeafTransportScalarB.get(coverId));
		// the fraction of the surface that canopy and litter shield from the water
		simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, 0, COVER_FRACTION_KEY_TEXT, 1.0 - biomassLeafScalar * detritusLeafScalar);

		final double surfaceOutflow = gS.getValueAt(GlobalState.SpatialPool.SURFACE_LATERAL_OUTFLOW.getKeyText(), iCell, 0);
		final Map<Integer, Double> shares = SurfaceChemistry.getDownslopeShares(gS, iCell, stepState.cellWw);
		if (surfaceOutflow <= 0.0 || shares.isEmpty()) {
			return;
		}

		double steepestSlope = 0.0;
		for (int kDirection = 1; kDirection <= 8; kDirection++) {
			int iAdjacent = gS.getAdjacentCellIndex(iCell, kDirection);
			if (shares.containsKey(iAdjacent)) {
				steepestSlope = Math.max(steepestSlope, (gS.getDemAt(iCell) - gS.getDemAt(iAdjacent)) / gS.dd(kDirection));
			}
		}
		final double carryingWater = surfaceOutflow * biomassLeafScalar
				* getSlopePlusFaccTransportScalar(100.0 * steepestSlope, slopeTransportScalarA, slopeTransportScalarB,
						Math.log(Math.max(1.0, gS.getFaccAt(iCell))), faccTransportScalarA, faccTransportScalarB);
		final double detritusLeafShare = getTransportRatio(detritusLeafMm, detritusLeafToHumusTransportRatioKs.get(coverId));

		final double detritusLeafMovedMm = Math.min(detritusLeafMm,
				carryingWater * detritusLeafMmPerH2Omm.get(coverId) * detritusLeafShare);
		final double detritusLeafMovedN = convertDetritusLeafMmToGm2(detritusLeafMovedMm, ctnCorrection, cover.detritusLeafCtoN, dryWeight);

		final double topLayerThickness = soil.getLayerThickness(0);
		final double humusMovedMm = Math.min(topLayerThickness,
				carryingWater * humusMmPerH2Omm.get(soil.getUniqueId()) * (1.0 - detritusLeafShare) * detritusLeafScalar);
		final double humusMovedN = convertHumusMmToGm2(humusMovedMm, topLayerThickness, humusPool.getValueDbl(iCell, 0));

		moveDownslope(simEngine, iCell, shares, detritusLeafPool, detritusLeafMovedN,
				SpatialPool.SEDIMENT_DETRITUS_LEAF_N_OUT, SpatialPool.SEDIMENT_DETRITUS_LEAF_N_IN,
				Daily.SEDIMENT_DETRITUS_LEAF_N_LOSS, detritusLeafLossTransfers, iDay);
		moveDownslope(simEngine, iCell, shares, humusPool, humusMovedN,
				SpatialPool.SEDIMENT_HUMUS_N_OUT, SpatialPool.SEDIMENT_HUMUS_N_IN,
				Daily.SEDIMENT_HUMUS_N_LOSS, humusLossTransfers, iDay);
	}

	/**
	 * Moves amount from layer 0 of the cell's pool to its lower neighbours by their shares, and
	 * records it in the out and in pools, the daily loss (entries into the channel) and the
	 * loss-transfers accumulator, if any.
	 */
	private void moveDownslope(VelmaSimulatorEngine simEngine, int iCell, Map<Integer, Double> shares,
			SpatialData pool, double amount, SpatialPool outPool, SpatialPool inPool, Daily dailyLoss,
			LossTransfersAccumulator lossTransfers, int iDay) {
		if (amount <= 0.0) {
			return;
		}
		final GlobalState gS = simEngine.getGlobalState();
		for (Map.Entry<Integer, Double> share : shares.entrySet()) {
			final int iAdjacent = share.getKey();
			final double moved = SpatialData.transferValue(iCell, iAdjacent, 0, pool, amount * share.getValue());
			poolManager.getSpatialDataPool(outPool.getKeyText()).addToValue(iCell, 0, moved);
			poolManager.getSpatialDataPool(inPool.getKeyText()).addToValue(iAdjacent, 0, moved);
			if (SurfaceChemistry.isChannelEntry(gS, iCell, iAdjacent)) {
				dailyDataManager.getTemporalData(dailyLoss.getKeyText()).addToValue(iDay, 0, moved);
			}
			if (lossTransfers != null) {
				lossTransfers.add(gS, iCell, iAdjacent, moved);
			}
		}
	}

	/**
	 * Averages the day's losses over the delineated cells, hands the cells' out and in amounts to
	 * the cell writers, and collects the loss-transfers report row, written at the end of each
	 * year.
	 */
	@Override
	public void updateForSimulationStepEnd(VelmaSimulatorEngine simEngine) {
		final GlobalState gS = simEngine.getGlobalState();
		final ISimulatorClock clock = gS.getClock();
		final int iDay = clock.getZeroBasedDayOfYear();

		final double dSidCount = gS.getSidCount();
		for (final Daily dailyVal : Daily.values()) {
			dailyDataManager.getTemporalData(dailyVal.getKeyText()).divideValueBy(iDay, 0, dSidCount);
		}

		for (int i = 0; i < gS.getSidCount(); i++) {
			final int iCell = gS.getSidAt(i);
			if (simEngine.cellWriterMgr.hasWriterAt(iCell)) {
				for (final SpatialPool poolInfo : SpatialPool.values()) {
					simEngine.cellWriterMgr.setDayBuffers(clock, gS, iCell, 0, poolInfo.getKeyText(),
							poolManager.getSpatialDataPool(poolInfo.getKeyText()).getValueDbl(iCell, 0));
				}
			}
		}

		if (enableCategorizedLossTransfersReport) {
			List<String> cols = new ArrayList<String>();
			cols.add(String.valueOf(clock.getYear()));
			cols.add(String.valueOf(clock.getDayOfYear()));
			cols.addAll(detritusLeafLossTransfers.getDataCols(LossTransfersAccumulator.ColumnSelection.ALL));
			cols.addAll(humusLossTransfers.getDataCols(LossTransfersAccumulator.ColumnSelection.ALL));
			lossTransfersRows.add(String.join(",", cols));
			if (clock.isEndOfYear()) {
				writeLossTransfersRows(gS);
			}
		}
	}

	private void writeLossTransfersRows(GlobalState gS) {
		if (!gS.getAllOutputFileSuppression()) {
			try (PrintWriter out = new PrintWriter(new FileWriter(gS.getOutputFullName(LOSS_TRANSFERS_FILENAME), lossTransfersHeaderWritten))) {
				if (!lossTransfersHeaderWritten) {
					List<String> cols = new ArrayList<String>();
					cols.add("Year");
					cols.add("Day");
					cols.addAll(detritusLeafLossTransfers.getHeaderCols(LossTransfersAccumulator.ColumnSelection.ALL));
					cols.addAll(humusLossTransfers.getHeaderCols(LossTransfersAccumulator.ColumnSelection.ALL));
					out.println(String.join(",", cols));
					lossTransfersHeaderWritten = true;
				}
				for (String row : lossTransfersRows) {
					out.println(row);
				}
			}
			catch (IOException ex) {
				VelmaSimulatorEngine.anonLogger.warning(String.format("Cannot write %1$s: %2$s", LOSS_TRANSFERS_FILENAME, ex.getMessage()));
			}
		}
		lossTransfersRows.clear();
	}

	@Override
	public List<CellDataWriter.ColumnDescriptorData> getCellWriterColumnDescriptors() {
		return cellWriterBufferNames;
	}

	// computation

	/**
	 * Depth of leaf litter: its N times its C:N ratio (the cover's, times the correction) is its
	 * carbon, carbon is {@value #LEAF_CARBON_FRACTION} of its dry mass, and mass (g/m2) over dry
	 * weight (g/cm3) is cm3/m2, i.e. 1/1000 mm.
	 *
	 * @param gm2Amount detritus leaf N (gN/m2)
	 * @return the litter depth (mm)
	 */
	public static double convertDetritusLeafGm2ToMm(double gm2Amount, double ctnCorrection, double ctn, double dryWeight) {
		return (gm2Amount * ctn * ctnCorrection / LEAF_CARBON_FRACTION) / (dryWeight * 1000.0);
	}

	/**
	 * The inverse of {@link #convertDetritusLeafGm2ToMm}.
	 *
	 * @param mmAmount litter depth (mm)
	 * @return detritus leaf N (gN/m2)
	 */
	public static double convertDetritusLeafMmToGm2(double mmAmount, double ctnCorrection, double ctn, double dryWeight) {
		return (mmAmount * dryWeight * 1000.0 * LEAF_CARBON_FRACTION) / (ctn * ctnCorrection);
	}

	/**
	 * @return the humus N (gN/m2) in mmHumusAmount of a top layer mmSoilTopLayerThickness thick
	 * that holds gNm2HumusTopLayerTotalAmount
	 */
	public static double convertHumusMmToGm2(double mmHumusAmount, double mmSoilTopLayerThickness, double gNm2HumusTopLayerTotalAmount) {
		return mmHumusAmount / mmSoilTopLayerThickness * gNm2HumusTopLayerTotalAmount;
	}

	/** @return b^x: the share of humus transport left under x mm of leaf litter */
	public static double getDetritusLeafTransportScalar(double x, double b) {
		return Math.pow(b, x);
	}

	/** @return b^x: the share of transport left under x gN/m2 of leaf biomass */
	public static double getBiomassLeafTransportScalar(double x, double b) {
		return Math.pow(b, x);
	}

	/** @return x / (x + Ks), 0 when x is not positive */
	public static double getTransportRatio(double x, double ks) {
		return (x <= 0.0) ? 0.0 : x / (x + ks);
	}

	/**
	 * @return the product of the slope's and the flow accumulation's logistic scalars
	 */
	public static double getSlopePlusFaccTransportScalar(double slope, double slopeA, double slopeB,
			double logFacc, double faccA, double faccB) {
		return getScalarLogistic(slopeA, slopeB, slope) * getScalarLogistic(faccA, faccB, logFacc);
	}

	/**
	 * @return exp(-a + b x) / (1 + exp(-a + b x)); 1 when the exponent is past
	 * {@value #LOGISTIC_EXPONENT_THRESHOLD}, where the quotient would be NaN
	 */
	public static double getScalarLogistic(double a, double b, double x) {
		final double z = -a + b * x;
		if (z > LOGISTIC_EXPONENT_THRESHOLD) {
			return 1.0;
		}
		final double ez = Math.exp(z);
		return ez / (1.0 + ez);
	}

	// parameter tables

	/**
	 * Parses a table of whitespace-separated id:value pairs, e.g. "1:0.25 3:0.5".
	 *
	 * @throws IllegalArgumentException when the text is not such a table
	 */
	public static Map<Integer, Double> parseToMap(String prefix, String paramText) {
		return parseToMap(prefix, paramText, "\\s+", "\\s*:\\s*");
	}

	/**
	 * Parses a table of id-value pairs.
	 *
	 * @param entrySeparator regular expression between the pairs
	 * @param pairSeparator regular expression between the id and the value of a pair
	 * @throws IllegalArgumentException when the text is not such a table
	 */
	public static Map<Integer, Double> parseToMap(String prefix, String paramText, String entrySeparator, String pairSeparator) {
		Map<Integer, Double> values = new HashMap<Integer, Double>();
		try {
			for (String entry : paramText.trim().split(entrySeparator)) {
				String[] pair = entry.trim().split(pairSeparator);
				if (pair.length != 2) {
					throw new IllegalArgumentException(entry);
				}
				values.put(Integer.parseInt(pair[0].trim()), Double.parseDouble(pair[1].trim()));
			}
		}
		catch (RuntimeException ex) {
			throw new IllegalArgumentException(String.format(
					"FAIL! %1$s: cannot parse to table of uniqueID:value pairs parameter text=\"%2$s\"", prefix, paramText), ex);
		}
		return values;
	}

	/**
	 * Reads a cover-keyed table: every cover with cells in the delineation needs a value; values of
	 * other covers are dropped with a warning.
	 *
	 * @throws IllegalArgumentException when the text is not a table, or lacks a cover of the
	 * delineation
	 */
	public static Map<Integer, Double> getCoverSpecificParameterization(String prefix, GlobalState gS, String paramText) {
		return getIdSpecificParameterization(prefix, paramText, gS.coverCellCounts, "cover species", "cover",
				iCover -> (gS.getCover(iCover) == null) ? "" : gS.getCover(iCover).getUniqueName());
	}

	private static Map<Integer, Double> getIdSpecificParameterization(String prefix, String paramText,
			Map<Integer, Integer> cellCounts, String kindsText, String kindText, IntFunction<String> nameOf) {
		Map<Integer, Double> values = parseToMap(prefix, paramText);

		Set<Integer> inDelineation = new TreeSet<Integer>();
		for (Map.Entry<Integer, Integer> count : cellCounts.entrySet()) {
			if (count.getValue() != null && count.getValue() > 0) {
				inDelineation.add(count.getKey());
			}
		}

		StringBuilder missing = new StringBuilder();
		for (int id : inDelineation) {
			if (!values.containsKey(id)) {
				missing.append(String.format(" [name=%1$s, id=%2$s]", nameOf.apply(id), id));
			}
		}
		if (missing.length() > 0) {
			throw new IllegalArgumentException(String.format("FAIL! %1$s no id:value found for in-delineation %2$s:%3$s",
					prefix, kindsText, missing));
		}

		List<Integer> ignored = new ArrayList<Integer>(new TreeSet<Integer>(values.keySet()));
		ignored.removeAll(inDelineation);
		if (!ignored.isEmpty()) {
			values.keySet().removeAll(ignored);
			VelmaSimulatorEngine.anonLogger.warning(String.format("%1$s ignoring values for %2$s ids=%3$s that do not occur in-delineation.",
					prefix, kindText, ignored));
		}
		return values;
	}

	// daily data

	@Override
	public List<TemporalData> getTemporalDataResultsColumns() {
		return temporalDataResults;
	}

	// ISpatialDataProvider methods

	@Override
	public SpatialData getSpatialDataPool(final String poolKeyText) {
		return poolManager == null ? null : poolManager.getSpatialDataPool(poolKeyText);
	}

	@Override
	public int getNumberOfSpatialDataPools() {
		return poolManager == null ? 0 : poolManager.getNumberOfSpatialDataPools();
	}

	@Override
	public List<String> getSpatialDataPoolKeyNames() {
		return poolManager == null ? Collections.<String>emptyList() : poolManager.getSpatialDataPoolKeyNames();
	}

	@Override
	public List<SpatialData> getSpatialDataResultsColumns() {
		return poolManager == null ? Collections.<SpatialData>emptyList() : poolManager.getSpatialDataResultsColumns();
	}
}
