/*
 * Schedules grazing: when the inherited step-phase check allows it, apply keeps each cell that
 * passes both the inherited isApplicable test and isEligibleThreshold. It groups the kept cells
 * into a single GrazeLsrDisturbance and adds that to the caller's list. isEligibleThreshold
 * converts a cell's leaf and above-ground stem nitrogen into carbon with the cover species' C:N
 * ratios and compares the sum with grazeThresholdAgCarbon. Four calibrated fractions each for leaf
 * and above-ground stem are handed to the disturbance per category, and getDetailsText reports the
 * same eight values plus the threshold.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Unlike the burn and harvest models, this one extends the probabilistic historical model, so the
 * isApplicable check it calls comes from that superclass.
 */
public class HistoricalGrazeLsrDisturbanceModel extends HistoricalLsrProbabilisticDisturbanceModel {

	//---------------------------------------------------------------
	@Description(
		{ 
			"The fraction of available leaf biomass removed from the Leaf Biomass N pool per day, per cell.",
			"The fraction value must be within the range [0.0, 1.0]."
		} 
	)
	@Calibration
	protected float biomassLeafNtotalGrazedFraction;

	/**
	 * Taken with the descriptions, the four leaf fractions chain as follows. 10 N available with
	 * total 0.5 gives 5 grazed. Waste 0.6 splits that into 3 waste and 2 weight gain. Liquid 0.5
	 * splits the waste into 1.5 liquid and 1.5 solid. NH4 0.4 sends 0.6 of the liquid to NH4 and
	 * treats 0.9 as volatilized.
	 */
	@Description(
		{ 
			"The fraction of Total Grazed Leaf biomass converted by Grazers into waste per day, per cell.",
			"The fraction value must be within the range [0.0, 1.0].",
			"This fraction separates the Total Grazed Amount into Grazer Waste and Grazer Weight Gain.",
			"Grazer Weight Gain is the Total Grazed amount remaining after Grazer Waste is removed.",
			"Grazer Weight Gain amounts are removed from further simulation. (I.e. they \"leave the system\".)"
		}
	)
	@Calibration
	protected float biomassLeafNtoGrazerWasteFraction;

	@Description(
		{
			"The fraction of Leaf biomass Grazer Waste that is liquid, per day, per call.",
			"The fraction value must be within the range [0.0, 1.0].",
			"This Fraction separates total Grazer Waste in to liquid and solid waste amounts.",
			"Solid waste is transferred to Layer 1 of the Humus Pool.",
			"Liquid waste is subject to further subdivision."
		}
	)
	@Calibration
	protected float biomassLeafNtoLiquidWasteFraction;

	/**
	 * Applies only to the liquid share produced by biomassLeafNtoLiquidWasteFraction, not to the
	 * full grazed amount.
	 */
	@Description(
		{
			"The fraction of Leaf Biomass Grazer Liquid Waste that transfers to Layer 1 of the NH4 Pool, per day, per cell.",
			"The fraction value must be within the range [0.0, 1.0].",
			"Any Liquid Waste that does not tranfer to NH4 is considered Volatilized, and removed from further simulation."
		}
	)
	@Calibration
	protected float biomassLeafNtoNh4Fraction;

	@Description(
		{ 
			"The fraction of available Above-ground Stem biomass removed from the AgStem Biomass N pool per day, per cell.",
			"The fraction value must be within the range [0.0, 1.0]."
		} 
	)
	@Calibration
	protected float biomassAgStemNtotalGrazedFraction;

	@Description(
		{ 
			"The fraction of Above-ground Stem biomass Total Grazed converted by Grazers into waste per day, per cell.",
			"The fraction value must be within the range [0.0, 1.0].",
			"This fraction separates the Total Grazed Amount into Grazer Waste and Grazer Weight Gain.",
			"Grazer Weight Gain is the Total Grazed amount remaining after Grazer Waste is removed.",
			"Grazer Weight Gain amounts are removed from further simulation. (I.e. they \"leave the system\".)"
		}
	)
	@Calibration
	protected float biomassAgStemNtoGrazerWasteFraction;

	@Description(
		{
			"The fraction of Above-ground Stem Grazer Waste that is liquid, per day, per call.",
			"The fraction value must be within the range [0.0, 1.0].",
			"This Fraction separates total Grazer Waste in to liquid and solid waste amounts.",
			"Solid waste is transferred to Layer 1 of the Humus Pool.",
			"Liquid waste is subject to further subdivision."
		}
	)
	@Calibration
	protected float biomassAgStemNtoLiquidWasteFraction;

	@Description(
		{
			"The fraction of Leaf Biomass Grazer Liquid Waste that transfers to Layer 1 of the NH4 Pool, per day, per cell.",
			"The fraction value must be within the range [0.0, 1.0].",
			"Any Liquid Waste that does not tranfer to NH4 is considered Volatilized, and removed from further simulation."
		}
	)
	@Calibration
	protected float biomassAgStemNtoNh4Fraction;

	/**
	 * The comparison in isEligibleThreshold is >=, so a cell whose total carbon equals the
	 * threshold is grazed.
	 */
	@Description(
		{
			"The minimum amount of above-ground live biomass (in gC/m2) that must be present in a given cell on a given day",
			"in order for grazing to occur.",
			"On any days when a cell's Leaf Carbon + Above-ground Stem Carbon total is less than this threshold, the cell is not grazed.",
			"(A threshold value of zero means that grazing is alway attempted for any otherwise-eligible cells.)"
		}
	)
	@Calibration
	protected float grazeThresholdAgCarbon;
	//---------------------------------------------------------------
	public HistoricalGrazeLsrDisturbanceModel( File modelDirectory, Properties modelProps ) {
		
		// The constructor adds nothing beyond the superclass; the fields declared here are used
		// only by apply and getDetailsText.
		super( modelDirectory, modelProps );
		
	}

	//---------------------------------------------------------------
	@Override
	public String getModelNameText() {
		return "Historical Graze LSR Disturbance Model";

	}

	//---------------------------------------------------------------
	@Override
	public String getDetailsText() {

		//											   total toGrazerWaste toLiquidWaste toNh4
		String fractionFmt = " %1$s={ %2$f, %3$f, %4$f, %5$f }";

		// The inherited short summary comes first, followed by the threshold and then one row each
		// for leaf and above-ground stem.
		StringBuilder sb = new StringBuilder( super.getShortDetailsText() );

		// %f prints six decimals, so a threshold of 100 appears as 100.000000.
		sb.append(String.format(" grazeThresholdAgCarbon=%1$f", this.grazeThresholdAgCarbon ));
		
		// This label gives the order of the four numbers in each following row, which matches the
		// argument order below.
		sb.append(" Biomass Fractions { totalGrazed, toGrazerWaste, toLiquidWaste, toNh4 } :"); 
		sb.append(String.format(fractionFmt, "LEAF",
				 this.biomassLeafNtotalGrazedFraction,
				 this.biomassLeafNtoGrazerWasteFraction,
				 this.biomassLeafNtoLiquidWasteFraction,
				 this.biomassLeafNtoNh4Fraction ));
		
		sb.append(String.format(fractionFmt, "AG_STEM",
				 this.biomassAgStemNtotalGrazedFraction,
				 this.biomassAgStemNtoGrazerWasteFraction,
				 this.biomassAgStemNtoLiquidWasteFraction,
				 this.biomassAgStemNtoNh4Fraction ));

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

		// The capacity is the total cell count, the most cells that can pass both filters.
		List<Integer> eligibleCells = new ArrayList<Integer>( gS.getSidCount( ));

		for ( int iSid = 0; iSid < gS.getSidCount(); iSid++ ) {

			int iCell = gS.getSidAt( iSid );

			// The carbon threshold is evaluated only for cells that pass this check.
			if ( !isApplicable( iCell, loopNow, yearNow, jDayNow ))
				continue;

			// A cell that is scheduled for this day but lacks enough above-ground carbon is
			// skipped for this call only; the same cell is tested again whenever apply runs.
			if ( !isEligibleThreshold( iCell, gS )) {
				continue;
			}
			
			eligibleCells.add( iCell );

		}

		// If no cell passes both filters, nothing is scheduled or logged.
		if ( eligibleCells.size() > 0 ) {

			// The clone gives the disturbance its own Calendar, so later changes to the object
			// getNow returned cannot shift its date.
			Calendar nowDate = (Calendar) clock.getNow().clone();

			GrazeLsrDisturbance iDisturbance = new GrazeLsrDisturbance( nowDate, eligibleCells, ageM );

			iDisturbance.setAutomaticSpatialReporting( enableAutomaticSpatialReporting );
			iDisturbance.setTrimOutputtoWatershedBoudnary( trimOutputToWatershedBoundary );


			// Fractions are set per category; leaf and above-ground stem are the only categories
			// given values by this model.
			iDisturbance.setTotalGrazeFraction( GlobalState.LsrCategory.LEAF , this.biomassLeafNtotalGrazedFraction );
			iDisturbance.setToGrazerWasteFraction( GlobalState.LsrCategory.LEAF , this.biomassLeafNtoGrazerWasteFraction );
			iDisturbance.setToLiquidWasteFraction( GlobalState.LsrCategory.LEAF , this.biomassLeafNtoLiquidWasteFraction );
			iDisturbance.setToNh4Fraction( GlobalState.LsrCategory.LEAF , this.biomassLeafNtoNh4Fraction );

			iDisturbance.setTotalGrazeFraction( GlobalState.LsrCategory.AG_STEM , this.biomassAgStemNtotalGrazedFraction );
			iDisturbance.setToGrazerWasteFraction( GlobalState.LsrCategory.AG_STEM , this.biomassAgStemNtoGrazerWasteFraction );
			iDisturbance.setToLiquidWasteFraction( GlobalState.LsrCategory.AG_STEM , this.biomassAgStemNtoLiquidWasteFraction );
			iDisturbance.setToNh4Fraction( GlobalState.LsrCategory.AG_STEM , this.biomassAgStemNtoNh4Fraction );

			// Grazing is only queued here; no pool is changed by this method.
			dMgr.add( iDisturbance );

			VelmaSimulatorEngine.anonLogger.info( new StringBuilder( "Scheduled at " )
				.append( DisturbanceModelManager.getStepPhaseText( isStepStart ) ).append( " " )
				.append( iDisturbance.getDetailsText() ).toString() );


		}
	}

	/**
	 * Checks whether a cell's above-ground live carbon reaches the grazing threshold.
	 *
	 * @param iCell
	 * @param gS
	 * @return true if the cell's leaf + above-ground stem carbon is at least grazeThresholdAgCarbon
	 */
	protected boolean isEligibleThreshold(int iCell, GlobalState gS) {
		// The flag starts false, so the method returns true only when the comparison below
		// succeeds.
		boolean isEligible = false;
		
		// C = N * C/N
		CoverSpecies cover = gS.getCoverAt( iCell );
		// Carbon is derived as N times the cover species' C:N. For example, 2 leaf N at C:N 25
		// gives 50, and 1 stem N at C:N 200 gives 200. The total of 250 passes a threshold of 100.
		float biomassLeafC    = ( cover.biomassLeafCtoN    * gS.getValueAt( GlobalState.SpatialPool.BIOMASS_LEAF_N.getKeyText(), iCell, 0 ) );
		float biomassAgStemC  = ( cover.biomassAgStemCtoN  * gS.getValueAt( GlobalState.SpatialPool.BIOMASS_AG_STEM_N.getKeyText(), iCell, 0 ) );
		float biomassAgTotalC = (biomassLeafC + biomassAgStemC);
				
		// With a threshold of zero, any total carbon of zero or more passes.
		if ( biomassAgTotalC >= this.grazeThresholdAgCarbon) {
			isEligible = true;
		}
		
		return isEligible;
	}

}
