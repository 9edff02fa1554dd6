package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Defines a Graze Disturbance Model that retrieves scheduling parameters from a historical occurrence data file.
 * Based on those scheduling parameters, the model schedules periods of grazing to be used during simulation,
 * which are added to the simulation's list of disturbances.
 */
public class HistoricalGrazeDisturbanceModel extends HistoricalDisturbanceModel {

	/**
	 * Passed as-is to each GrazeDisturbance. The range in the description is not checked in this
	 * class.
	 */
	@Description( { 
		"The fraction of available above-ground biomass removed per day, per cell, range [0.0, 1.0]." } )
	@Calibration
	private float grazeFraction;

	/**
	 * Creates an HistoricalGrazeDisturbanceModel according to the specified properties.
	 * @param modelDirectory the directory in which this model's disturbance data files are located
	 * @param modelProps the properties to be used to initialize this model
	 */
	public HistoricalGrazeDisturbanceModel( File modelDirectory, Properties modelProps ) {
		super( modelDirectory, modelProps );
	}

	@Override
	public String getModelNameText() {
		return "Historical Graze Disturbance Model";
	}

	/**
	 * Returns a one-line string representing the details of this instance.
	 * @return a one-line string representing the details of this instance.
	 */
	@Override 
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder( super.getShortDetailsText() );
		sb.append( String.format( " grazeFraction=%1$s", this.grazeFraction ) );
		return sb.toString();
	}

	/**
	 * Applies any disturbances required by a commencing step.
	 * @param isStepStart true if applying step-start disturbances, false if not
	 * @param clock the current SimulatorClock
	 * @param globalState the GlobalState of the simulation
	 * @param distList the list of IDisturbances to update
	 */
	@Override 
	public void apply( boolean isStepStart,
			ISimulatorClock clock, GlobalState globalState, List< IDisturbance > distList ) {

		// Only step-end calls proceed, because occursAtStepStart is false.
		if ( !isEligibleStepPhase( isStepStart ) ) {
			return;
		}

		int yearNow = clock.getYear();
		int jDayNow = clock.getDayOfYear();

		List< Integer > eligibleCells = new ArrayList< Integer >( globalState.getSidCount() );
		// Sid indices are 1-based and include getSidCount().
		for ( int iSid = 1; iSid <= globalState.getSidCount(); iSid++ ) {
			int iCell = globalState.getSidValueAt(iSid);
			if ( this.hasDate( iCell, yearNow, jDayNow ) ) {
				eligibleCells.add( iCell );
			}
		}
		// One GrazeDisturbance for all cells that match today. None is added when no cell matches.
		if ( eligibleCells.size() > 0 ) {
			// A copy of the Calendar, so the clock's later changes leave this date fixed.
			Calendar nowDate = (Calendar) clock.getNow().clone();
			IDisturbance iDisturbance = 
				new GrazeDisturbance( nowDate, eligibleCells,
						this.grazeFraction, this.ageM );
			distList.add( iDisturbance );
			GlobalState.anonLogger.info( new StringBuilder( "Scheduled at " ).append( DisturbanceModelManager.getStepPhaseText( isStepStart ) ).append( " " ).append( iDisturbance.getDetailsText() ).toString() );
		}
	}

}
