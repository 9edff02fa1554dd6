package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;

import java.io.File;
import java.util.Properties;
import java.util.Random;

/**
 * A historical LSR disturbance model whose scheduled cell events each occur only with a given
 * probability.
 */
public abstract class HistoricalLsrProbabilisticDisturbanceModel extends HistoricalLsrDisturbanceModel {

	@Description( {
		"The probability [0.0, 1.0] that a scheduled disturbance occurs in a cell on its scheduled day.",
		"(Defaults to 1.0: every scheduled disturbance occurs.)"
		} )
	@InitializationDefault( "1.0" )
	@Calibration
	protected double occurrenceProbability;

	private final Random random = new Random();

	public HistoricalLsrProbabilisticDisturbanceModel( File modelDirectory, Properties modelProps ) {
		super( modelDirectory, modelProps );
	}

	/**
	 * As the scheduled test of the base model, passed by a random draw with occurrenceProbability.
	 */
	@Override
	protected boolean isApplicable( int iCell, int loop, int year, int jDay ) {
		return super.isApplicable( iCell, loop, year, jDay ) && this.random.nextDouble() < this.occurrenceProbability;
	}
}
