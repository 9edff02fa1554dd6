/*
 * Schedules forest burns: when the inherited step-phase check allows it, apply collects every
 * simulation cell that the inherited isApplicable test accepts for the clock's current loop, year
 * and day of year. It wraps all of those cells in a single ForestBurnLsrDisturbance and appends it
 * to the caller's disturbance list. The calibrated fields give burn fractions for six nitrogen
 * pools and volatilized fractions for two of them. Leaf and above-ground stem detritus are given a
 * fixed volatilized fraction of 1.0, and below-ground stem and root a fixed 0.0. getDetailsText
 * reports the same burn/volatilized pairs that apply passes on.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class HistoricalForestBurnLsrDisturbanceModel extends HistoricalLsrDisturbanceModel {

	//---------------------------------------------------------------
	@Description(
		{ "The fraction [0.0, 1.0] of available leaf biomass burned.",
			"E.g. a value of 0.8 reduces an eligible cell's leaf biomass amount by 80%." }
		)
	@Calibration
	private float biomassLeafNburnFraction;

	@Description(
		{ "The fraction [0.0, 1.0] of available above-ground stem biomass burned.",
			"E.g. a value of 0.8 reduces an eligible cell's above-ground stem biomass amount by 80%." }
		)
	@Calibration
	private float biomassAgStemNburnFraction;

	@Description(
		{ "The fraction [0.0, 1.0] of available below-ground biomass burned",
			"E.g. a value of 0.8 reduces an eligible cell's below-ground stem biomass amount by 80%." }
	)
	@Calibration
	private float biomassBgStemNburnFraction;

	/**
	 * Below-ground stem and root burn fractions have no volatilized counterpart field; apply and
	 * getDetailsText both pair them with a fixed 0.0.
	 */
	@Description(
		{ "The fraction [0.0, 1.0] of available root biomass burned",
			"E.g. a value of 0.8 reduces an eligible cell's root biomass amount by 80%." }
	)
	@Calibration
	private float biomassRootNburnFraction;

	// Fractions of burn amount volatilized
	// Note: Because detritus is ALL volatilized, it is set to 100% via a constant.

	@Description(
		{
			"The fraction [0.0, 1.0] of burned leaf biomass that is volatilized.",
			"The volatilized portion of the burned amount is removed from the simulation.",
			"Any remaining, non-volatilized burned amount is transferred to leaf detritus."
		}
	)
	@Calibration
	private float biomassLeafNvolatilizedFraction;
	
	/**
	 * Leaf and above-ground stem are the only biomass pools with a calibrated volatilized
	 * fraction; each is paired with its burn fraction in apply.
	 */
	@Description(
		{
			"The fraction [0.0, 1.0] of burned above-ground stem biomass that is volatilized.",
			"The volatilized portion of the burned amount is removed from the simulation.",
			"Any remaining, non-volatilized burned amount is transferred to above-ground stem detritus."
		}
	)
	@Calibration
	private float biomassAgStemNvolatilizedFraction;

	// These detritus pools are completely volatilized (i.e. removed from the simulation).
	// Valid values: 0.0 to 1.0

	@Description(
		{ 
			"The fraction [0.0, 1.0] of available leaf detritus burned.",
			"E.g. a value of 0.8 reduces an eligible cell's leaf detritus amount by 80%.",
			"All burned leaf detritus is volatilized (i.e. removed from the simulation)."
		}
	)
	@Calibration
	private float detritusLeafNburnFraction;

	/**
	 * Both detritus burn fractions are paired with a fixed volatilized fraction of 1.0 in apply
	 * and in getDetailsText, so that constant lives in two places and must be changed in both.
	 */
	@Description(
		{ "The fraction [0.0, 1.0] of available above-ground stem detritus burned.",
			"E.g. a value of 0.8 reduces an eligible cell's above-ground stem detritus amount by 80%.",
			"All burned above-ground stem detritus is volatilized (i.e. removed from the simulation)."
		}
	)
	@Calibration
	private float detritusAgStemNburnFraction;

	//---------------------------------------------------------------
	public HistoricalForestBurnLsrDisturbanceModel( File modelDirectory, Properties modelProps ) {
		
		// The constructor adds nothing beyond the superclass; everything this class needs beyond
		// its own fields comes from the inherited state.
		super( modelDirectory, modelProps );
		
	}

	//---------------------------------------------------------------
	@Override
	public String getModelNameText() {
		return "Historical Forest-Burn LSR Disturbance Model";

	}

	//---------------------------------------------------------------
	@Override
	public String getDetailsText() {

		// Positional indexes let one pattern serve every row: name, burn, volatilized. %s prints a
		// float in its string form, so 0.8f appears as 0.8.
		String fracFmt = " %1$s= {%2$s, %3$s}";

		StringBuilder sb = new StringBuilder( super.getShortDetailsText() );

		// The first row is a header, giving " poolFractions= {burn, volatilized}", so readers can
		// tell which number in each later pair is which.
		sb.append(String.format(fracFmt, "poolFractions", "burn", "volatilized" ));
		sb.append(String.format(fracFmt, GlobalState.SpatialPool.BIOMASS_LEAF_N, biomassLeafNburnFraction, biomassLeafNvolatilizedFraction ));
		sb.append(String.format(fracFmt, GlobalState.SpatialPool.BIOMASS_AG_STEM_N, biomassAgStemNburnFraction, biomassAgStemNvolatilizedFraction ));
		// The fixed 1.0 and 0.0 values in these rows mirror the constants passed in apply; the
		// report is only accurate while the two agree.
		sb.append(String.format(fracFmt, GlobalState.SpatialPool.DETRITUS_LEAF_N, detritusLeafNburnFraction, 1.0f ));
		sb.append(String.format(fracFmt, GlobalState.SpatialPool.DETRITUS_AG_STEM_N, detritusAgStemNburnFraction, 1.0f ));
		sb.append(String.format(fracFmt, GlobalState.SpatialPool.BIOMASS_BG_STEM_N, biomassBgStemNburnFraction, 0.0f));
		sb.append(String.format(fracFmt, GlobalState.SpatialPool.BIOMASS_ROOT_N, biomassRootNburnFraction, 0.0f));

		return (sb.toString());

	}

	//---------------------------------------------------------------
	@Override
    public void apply(boolean isStepStart, ISimulatorClock clock, VelmaSimulatorEngine simEngine, List<IDisturbance> dMgr ) {

		// apply can be reached for either step phase; the inherited check decides whether this
		// model acts in the current one.
		if ( !isEligibleStepPhase( isStepStart ) )
			return;

		GlobalState gS = simEngine.getGlobalState();

		int loopNow = clock.getLoop();
		int yearNow = clock.getYear();
		int jDayNow = clock.getDayOfYear();

		// The capacity is the total cell count, the most cells that can qualify.
		List<Integer> eligibleCells = new ArrayList<Integer>( gS.getSidCount( ));

		for ( int iSid = 0; iSid < gS.getSidCount(); iSid++ ) {

			// Each index in 0..getSidCount()-1 is turned into the cell index that isApplicable and
			// the disturbance work with.
			int iCell = gS.getSidAt( iSid );

			if ( !isApplicable( iCell, loopNow, yearNow, jDayNow ))
				continue;

			eligibleCells.add( iCell );

		}

		// If no cell qualifies, nothing is scheduled and nothing is logged for this call.
		if ( eligibleCells.size() > 0 ) {

			// The clone gives the disturbance its own Calendar, so later changes to the object
			// getNow returned cannot move the recorded burn date.
			Calendar burnDate = (Calendar) clock.getNow().clone();

			// All qualifying cells share one disturbance, and the inherited ageM value is passed
			// along with them.
			ForestBurnLsrDisturbance iDisturbance = new ForestBurnLsrDisturbance( burnDate, eligibleCells, ageM );

			iDisturbance.setAutomaticSpatialReporting( enableAutomaticSpatialReporting );
			iDisturbance.setTrimOutputtoWatershedBoudnary( trimOutputToWatershedBoundary );
			iDisturbance.setAutomaticSpatialReporting( enableAutomaticSpatialReporting );
			iDisturbance.setTrimOutputtoWatershedBoudnary( trimOutputToWatershedBoundary );

			// Each pool receives a (burn, volatilized) pair; a pool that is never set here gets no
			// fractions from this model.
			iDisturbance.setBurnPoolFractions( GlobalState.SpatialPool.BIOMASS_LEAF_N, 		biomassLeafNburnFraction, biomassLeafNvolatilizedFraction);
			iDisturbance.setBurnPoolFractions( GlobalState.SpatialPool.BIOMASS_AG_STEM_N, 		biomassAgStemNburnFraction, biomassAgStemNvolatilizedFraction);
			iDisturbance.setBurnPoolFractions( GlobalState.SpatialPool.DETRITUS_LEAF_N, 		detritusLeafNburnFraction, 1.0f);
			iDisturbance.setBurnPoolFractions( GlobalState.SpatialPool.DETRITUS_AG_STEM_N, 		detritusAgStemNburnFraction, 1.0f);
			iDisturbance.setBurnPoolFractions( GlobalState.SpatialPool.BIOMASS_BG_STEM_N, 		biomassBgStemNburnFraction, 0.0f );
			iDisturbance.setBurnPoolFractions( GlobalState.SpatialPool.BIOMASS_ROOT_N, 			biomassRootNburnFraction, 0.0f );

			// The burn is only queued here; this method itself changes no pool values.
			dMgr.add( iDisturbance );
			
			VelmaSimulatorEngine.anonLogger.info( new StringBuilder( "Scheduled at " )
				.append( DisturbanceModelManager.getStepPhaseText( isStepStart ) ).append( " " )
				.append( iDisturbance.getDetailsText() ).toString() );

		}
	}

}
