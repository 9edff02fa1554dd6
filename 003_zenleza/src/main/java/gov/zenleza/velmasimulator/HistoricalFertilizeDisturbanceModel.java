package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * Defines a Fertilize Disturbance Model that retrieves scheduling parameters from a historical occurrence data file.
 * Based on those scheduling parameters, the model schedules the applications of fertilizer to be used during simulation,
 * which are added to the simulation's list of disturbances.
 */
public class HistoricalFertilizeDisturbanceModel extends HistoricalDisturbanceModel {

	/**
	 * The three amounts are handed unchanged to each FertilizeDisturbance.
	 */
	@Description( { 
		"The amount of NH4 (in gN/m^2) added to a cell when this model's disturbance occurs."
		} )
	@Calibration
	private float additionalNh4;
	
	@Description( { 
		"The amount of NO3 (in gN/m^2) added to a cell when this model's disturbance occurs."
		} )
	@Calibration
	private float additionalNo3;
	
	@Description( { 
		"The amount of Humus (in gN/m^2) added to a cell when this model's disturbance occurs."
		} )
	@Calibration
	private float additionalHumus;
	
	/**
	 * Creates an HistoricalFertilizeDisturbanceModel according to the specified properties.
	 * @param modelDirectory the directory in which this model's disturbance data files are located
	 * @param modelProps the properties to be used to initialize this model
	 */
	public HistoricalFertilizeDisturbanceModel( File modelDirectory, Properties modelProps ) {
		super( modelDirectory, modelProps );
	}

	/**
	 * Returns the name of this model.
	 */
	@Override
	public String getModelNameText() {
		return "Historical Fertilize Disturbance Model";
	}
	/**
	 * Returns a one-line string representing the details of this instance.
	 * @return a one-line string representing the details of this instance.
	 */
	@Override public String getDetailsText() {
		StringBuilder sb = new StringBuilder( super.getShortDetailsText() );
		sb.append( String.format( " additionalNh4=%1$s", this.additionalNh4 ) );
		sb.append( String.format( " additionalNo3=%1$s", this.additionalNo3 ) );
		sb.append( String.format( " additionalHumus=%1$s", this.additionalHumus ) );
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
		// Only the step-end call schedules anything, since occursAtStepStart is false.
		if ( !isEligibleStepPhase( isStepStart ) ) {
			return;
		}

		int yearNow = clock.getYear();
		int jDayNow = clock.getDayOfYear();

		List< Integer > eligibleCells = new ArrayList< Integer >( globalState.getSidCount() );
		// Sid indices are 1-based and inclusive of getSidCount().
		for ( int iSid = 1; iSid <= globalState.getSidCount(); iSid++ ) {
			int iCell = globalState.getSidValueAt( iSid );
			// The sid value must equal the key stored at load time, which is the inverted index
			// when the data file's header triggered row inversion.
			if ( this.hasDate( iCell, yearNow, jDayNow ) ) {
				eligibleCells.add( iCell );
			}
		}
		// One disturbance covers all matching cells. On days with no match nothing is added.
		if ( eligibleCells.size() > 0 ) {
			// A copy of the Calendar, so later changes to the clock's Calendar do not move this
			// disturbance's date.
			Calendar nowDate = (Calendar) clock.getNow().clone();
			IDisturbance iDisturbance = 
				new FertilizeDisturbance( nowDate, eligibleCells,
						this.additionalNh4, this.additionalNo3, this.additionalHumus, this.ageM );
			distList.add( iDisturbance );
			GlobalState.anonLogger.info( new StringBuilder( "Scheduled at " ).append( DisturbanceModelManager.getStepPhaseText( isStepStart ) ).append( " " ).append( iDisturbance.getDetailsText() ).toString() );
		}
	}
}
