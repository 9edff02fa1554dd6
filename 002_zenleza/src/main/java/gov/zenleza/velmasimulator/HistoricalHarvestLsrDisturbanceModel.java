/*
 * Schedules harvests: when the inherited step-phase check allows it, apply gathers every cell that
 * the inherited isApplicable test accepts for the current loop, year and day of year. It creates
 * one HarvestLsrDisturbance covering them and appends it to the caller's list. Four calibrated
 * harvest fractions and four offsite fractions, one of each for leaf, above-ground stem,
 * below-ground stem and root, are handed to the disturbance per category. getDetailsText lists the
 * same pairs after the inherited summary.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

public class HistoricalHarvestLsrDisturbanceModel extends HistoricalLsrDisturbanceModel {

	//---------------------------------------------------------------
	@Description( 
		{ "The fraction [0.0, 1.0] of available leaf biomass harvested",
			"i.e. converted from biomass leaf to leaf detritus and/or removed from the simulation." }
	)
	@Calibration
	private float biomassLeafNharvestFraction;

	/**
	 * Per the descriptions, harvest and offsite fractions combine per category. For example, 10
	 * above-ground stem N with harvest 0.6 gives 6 harvested. An offsite fraction of 0.5 then
	 * removes 3 from the simulation and leaves 3 as detritus.
	 */
	@Description( 
		{ "The fraction [0.0, 1.0] of available above-ground stem biomass harvested",
			"i.e. converted from biomass above-ground stem to above-ground stem detritus and/or removed from the simulation." }
	)
	@Calibration
	private float biomassAgStemNharvestFraction;

	@Description( 
		{ "The fraction [0.0, 1.0] of available below-ground biomass harvested",
			"i.e. converted from biomass below-ground to below-ground detritus and/or removed from the simulation." }
	)
	@Calibration
	private float biomassBgStemNharvestFraction;

	@Description( 
		{ "The fraction [0.0, 1.0] of available root biomass harvested",
			"i.e. converted from biomass root to root detritus and/or removed from the simulation." }
	)
	@Calibration
	private float biomassRootNharvestFraction;

	// Fractions of harvested amount removed offsite.
	
	@Description( 
		{ "The fraction [0.0, 1.0] of harvested leaf biomass removed offsite.",
			"i.e. removed from the cell and the simulation." }
	)
	@Calibration
	private float biomassLeafNoffsiteFraction;
	
	@Description( 
		{ "The fraction [0.0, 1.0] of harvested above-ground stem biomass removed offsite.",
			"i.e. removed from the cell and the simulation." }
	)
	@Calibration
	private float biomassAgStemNoffsiteFraction;

	@Description( 
		{ "The fraction [0.0, 1.0] of harvested below-ground stem biomass removed offsite.",
			"i.e. removed from the cell and the simulation." }
	)
	@Calibration
	private float biomassBgStemNoffsiteFraction;

	@Description( 
		{ "The fraction [0.0, 1.0] of harvested root biomass removed offsite.",
			"i.e. removed from the cell and the simulation." }
	)
	@Calibration
	private float biomassRootNoffsiteFraction;

	//---------------------------------------------------------------
	public HistoricalHarvestLsrDisturbanceModel( File modelDirectory, Properties modelProps ) {
		
		// The constructor adds nothing beyond the superclass; the eight fraction fields are used
		// only by apply and getDetailsText.
		super( modelDirectory, modelProps );
		
	}

	//---------------------------------------------------------------
	@Override
	public String getModelNameText() {
		return "Historical Harvest LSR Disturbance Model";

	}

	//---------------------------------------------------------------
	@Override
	public String getDetailsText() {

		StringBuilder sb = new StringBuilder( super.getShortDetailsText() );

		// This label fixes the order of the two numbers in each category group that follows.
		sb.append( " Fractions={harvest, offsite}" );

		// StringBuilder.append(float) uses the float's string form, so a leaf pair of 0.6 and 0.5
		// prints as " LEAF={0.6, 0.5}".
		sb.append( " LEAF={" ).append( biomassLeafNharvestFraction );
		sb.append( ", " ).append( biomassLeafNoffsiteFraction ).append( "}" );
		
		sb.append( " AG_STEM={" ).append( biomassAgStemNharvestFraction );
		sb.append( ", " ).append( biomassAgStemNoffsiteFraction ).append( "}" );
		
		sb.append( " BG_STEM={" ).append( biomassBgStemNharvestFraction );
		sb.append( ", " ).append( biomassBgStemNoffsiteFraction ).append( "}" );
		
		sb.append( " ROOT={" ).append( biomassRootNharvestFraction );
		sb.append( ", " ).append( biomassRootNoffsiteFraction ).append( "}" );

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

			int iCell = gS.getSidAt( iSid );

			// Unlike the graze model, no biomass threshold is applied; every cell accepted here is
			// harvested.
			if ( !isApplicable( iCell, loopNow, yearNow, jDayNow ))
				continue;

			eligibleCells.add( iCell );

		}

		// If no cell qualifies, nothing is scheduled or logged.
		if ( eligibleCells.size() > 0 ) {

			// The clone gives the disturbance its own Calendar, so later changes to the object
			// getNow returned cannot move its date.
			Calendar burnDate = (Calendar) clock.getNow().clone();

			HarvestLsrDisturbance iDisturbance = new HarvestLsrDisturbance( burnDate, eligibleCells, ageM );

			iDisturbance.setAutomaticSpatialReporting( enableAutomaticSpatialReporting );
			iDisturbance.setTrimOutputtoWatershedBoudnary( trimOutputToWatershedBoundary );


			// All four categories receive a harvest fraction and, below, an offsite fraction, so
			// every pair shown by getDetailsText reaches the disturbance.
			iDisturbance.setHarvestFraction( GlobalState.LsrCategory.LEAF, biomassLeafNharvestFraction );
			iDisturbance.setHarvestFraction( GlobalState.LsrCategory.AG_STEM, biomassAgStemNharvestFraction );
			iDisturbance.setHarvestFraction( GlobalState.LsrCategory.BG_STEM, biomassBgStemNharvestFraction );
			iDisturbance.setHarvestFraction( GlobalState.LsrCategory.ROOT, biomassRootNharvestFraction );

			iDisturbance.setOffsiteFraction( GlobalState.LsrCategory.LEAF, biomassLeafNoffsiteFraction );
			iDisturbance.setOffsiteFraction( GlobalState.LsrCategory.AG_STEM, biomassAgStemNoffsiteFraction );
			iDisturbance.setOffsiteFraction( GlobalState.LsrCategory.BG_STEM, biomassBgStemNoffsiteFraction );
			iDisturbance.setOffsiteFraction( GlobalState.LsrCategory.ROOT, biomassRootNoffsiteFraction );
			

			// The harvest is only queued here; this method itself changes no pool values.
			dMgr.add( iDisturbance );

			VelmaSimulatorEngine.anonLogger.info( new StringBuilder( "Scheduled at " )
				.append( DisturbanceModelManager.getStepPhaseText( isStepStart ) ).append( " " )
				.append( iDisturbance.getDetailsText() ).toString() );

		}
	}

}
