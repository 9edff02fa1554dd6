package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Defines an LSR Disturbance Model that retrieves burn scheduling parameters from a historical occurrence data file.
 * Based on those scheduling parameters, the model schedules burn disturbances,
 * which are added to the simulation's list of disturbances.
 */
public class HistoricalBurnLsrDisturbanceModel extends HistoricalLsrDisturbanceModel {

	/**
	 * Passed unchanged to every BurnDisturbance this model schedules. The value range in the
	 * description is not checked in this class.
	 */
	@Description( { 
		"The burn loss constant used to calculate the per-pixel burn fraction.",
		"burnFraction = exp(-burnLossK * saturationFraction)", 
		"Value must be >= 0" } )
	@Calibration
	private float burnLossK;

	/**
	 * Instantiates an HistoricalBurnLsrDisturbanceModel from the specified properties.
	 * This model is capable of providing burn disturbance parameters to the simulation
	 * according to the frequency and schedule specified in the historical burn disturbance file.
	 * @param modelDirectory the directory in which this model's disturbance data files are located
	 * @param modelProps properties specified in the HistoricalBurnLsrDisturbanceModel metadata file
	 */
	public HistoricalBurnLsrDisturbanceModel( File modelDirectory, Properties modelProps ) {
		super( modelDirectory, modelProps );
	}

	/**
	 * Returns the model name text.
	 * @return "Historical Burn LSR Disturbance Model"
	 */
	@Override 
	public String getModelNameText() {
		return "Historical Burn LSR Disturbance Model";
	}

	/**
	 * Returns a one-line string representing the details of this instance.
	 */
	@Override 
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder( super.getShortDetailsText() );
		sb.append( String.format( " burnLossK=%1$s", this.burnLossK ) );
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
		
		// occursAtStepStart is fixed false, so only the step-end call goes on to schedule a burn.
		if ( !isEligibleStepPhase( isStepStart ) ) {
			return;
		}

		int yearNow = clock.getYear();
		int jDayNow = clock.getDayOfYear();

		// Sid indices run from 1 to getSidCount() inclusive. The capacity is the most cells that
		// can qualify.
		List< Integer > eligibleCells = new ArrayList< Integer >( globalState.getSidCount() );
		for ( int iSid = 1; iSid <= globalState.getSidCount(); iSid++ ) {
			int iCell = globalState.getSidValueAt( iSid );
			if ( isApplicable( iCell, clock.getLoop(), yearNow, jDayNow ) ) {
				eligibleCells.add( iCell );
			}
		}
		// Nothing is scheduled when no cell matches today, so each call adds at most one burn,
		// covering every matching cell.
		if ( eligibleCells.size() > 0 ) {
			// The disturbance gets its own copy of the Calendar, so later changes to the clock's
			// Calendar do not move its date.
			Calendar burnDate = (Calendar) clock.getNow().clone();
			IDisturbance iDisturbance = 
				new BurnDisturbance( burnDate, eligibleCells, burnLossK, ageM );
			distList.add( iDisturbance );
			GlobalState.anonLogger.info( new StringBuilder( "Scheduled at " ).append( DisturbanceModelManager.getStepPhaseText( isStepStart ) )
					.append( " " ).append( iDisturbance.getDetailsText() ).toString() );
//debugging
StringBuilder sb = new StringBuilder();
// Lists every scheduled cell id on one log line after the summary message.
sb.append( "BurnLsr APPLY:" );
for ( Integer iCell : eligibleCells ) {
	sb.append( new StringBuilder( " " ).append( iCell ).toString() );
}
GlobalState.anonLogger.info( sb.toString() );
		}

	}

}
