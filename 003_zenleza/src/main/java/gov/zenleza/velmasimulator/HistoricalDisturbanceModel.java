package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.SpatialFileHeader;
import gov.zenleza.velmautils.SpatialOriginCorner;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * Defines a generalized disturbance model with some capabilities needed by both the graze and fertilize models.
 * Provides the fields, settors and getters for specifying and monitoring the history of a disturbance at various cells.
 */
public abstract class HistoricalDisturbanceModel implements IDisturbanceModel {

	/**
	 * Joins year and jDay into the lookup key, e.g. year 1995 and jDay 182 give "1995:182".
	 */
	protected final static String DATE_TOKEN_SEPARATOR = ":";

	private File modelDirectory;
	/**
	 * Keys are cell positions, inverted when the file header asks for it. Values are "year:jDay"
	 * tokens in file order, and duplicate dates are kept.
	 */
	private HashMap< Integer, List< String > > cellHistory;
	protected AgeModifier ageM;

	@Description( { 
		"The name of this disturbance model's spatially-explicit historical data file",
		"The file must contain one row of data per spatial location (cell) in the simulation.",
		"Each row must contain a cell id (FID index number), followed by a sequence of year, jDay pairs.",
		"Each row thus specifies a given cell, and the year-day pairs that the disturbance occurs for that cell.",
		"For example:",
		"1257 1995 182 1997 200",
		"Means the cell with FID id 1257 had disturbances in 1995 on jday 182 and in 1997 on jday 200.",
		"A cell in which no disturbance ever occurs is specified by a row with only the cell id.",
		"For example:",
		"1258",
		"Means that cell 1258 never has any disturbances occur.",
		"The file should also contain header rows specifying row and column dimensions and origin-corner orientation.",
		"When no header rows are included, data rows load linearly and the origin-corner is assumed to be north-west.",
		""
			} )
	@Calibration
	public void initializeHistoricalData( String propertyText ) throws IOException {
		final String fileName = propertyText; 
		SpatialFileHeader headerInfo = new SpatialFileHeader();
		File fullFile = new File( this.modelDirectory, fileName );
		final int headerLineCount = headerInfo.load( fullFile );
		// Rows are remapped only when a header was read, both dimensions are positive and the
		// origin is north-west. Otherwise the file's cell ids are used as given.
		final boolean invertRows = 
			headerLineCount > 0
			&& headerInfo.getRowCount() > 0 && headerInfo.getColCount() > 0
			&& headerInfo.getOriginCorner() == SpatialOriginCorner.NORTHWEST;

		// Each load replaces any history from an earlier load.
		this.cellHistory = new HashMap< Integer, List< String > >();

		BufferedReader rdr = null;
		String line = null;

		try {
		rdr = new BufferedReader( new InputStreamReader( new FileInputStream( fullFile ) ) );
		final String fieldSepPattern = IoUtils.getFieldDelimiterPattern( fileName );
		// Skips the header lines already parsed by SpatialFileHeader so they are not read as data.
		for ( int i = 0; i < headerLineCount; i++ )
			rdr.readLine();
		while ( (line = rdr.readLine()) != null ) {
			String[] tokens = line.trim().split( fieldSepPattern );
			// A row with only a cell id adds nothing. That cell gets no map entry, and hasDate
			// returns false for it.
			if ( tokens.length > 1 ) {
				// A non-numeric token throws NumberFormatException out of this method.
				int iCell = Integer.parseInt( tokens[ 0 ] );
				// Pairs start at index 1, and a trailing year with no jDay is dropped. For example
				// "1257 1995 182 1997" records only 1995:182.
				for ( int i = 1; i < tokens.length - 1; i += 2 ) {
					int year = Integer.parseInt( tokens[ i ] );
					int jDay = Integer.parseInt( tokens[ i + 1 ] );
					if ( jDay > 0 ) { //ignore non-positive jDay values
						// The position depends only on the row's cell id and the header
						// dimensions, so every pair in a row maps to the same cell.
						int iPos = invertRows ?
								Utils.getInvertedIndex( iCell, headerInfo.getRowCount(), headerInfo.getColCount() )
								: iCell;						
						this.addDate( iPos, year, jDay );
					}
				}
			}
		}		
		} finally {
		if ( rdr != null )
			rdr.close();
		}
	}

	@Description( { 
		"(Optional) Specifies the number of years to subtract or add to the age of the cover in affected cells when the disturbance occurs.",
		"To add n years to a cell's cover age, prefix a plus (+) sign to the number n.",
		"To subtract n years to a cell's cover age, prefix a minus (-) sign to the number n.",
		"To set the cell's cover age to a specific number of years, specify a number, n, without any sign prefix.",
		"Subtraction halts at zero (e.g. a cover age of 7, given -10 as the modifier will result in 0, not -3 as the modified age)."
		 } )
	@InitializationDefault( "+0" )
	@Calibration
	public void initializeAgeModification( String propertyText ) {
		this.ageM = new AgeModifier( propertyText );
	}

	/**
	 * Fixed false, so isEligibleStepPhase passes only step-end calls.
	 */
	protected final boolean occursAtStepStart = false;

	/**
	 * Creates an HistoricalDisturbanceModel instance from the specified modelProperties.
	 * @param modelDirectory the directory containing all the model processing files
	 * @param modelProps the Properties used to initialize this model
	 */
	public HistoricalDisturbanceModel( File modelDirectory, Properties modelProps ) {
		super();
		try {
			// Assigned before the property initialization, because initializeHistoricalData
			// resolves its file name against this directory.
			this.modelDirectory = modelDirectory;
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
		} catch ( IllegalArgumentException ex ) {
			// An IllegalArgumentException is wrapped and rethrown. Any other failure prints its
			// stack trace and is rethrown without a message.
			throw new IllegalArgumentException( ex );
		} catch ( Exception ex ) {
			ex.printStackTrace();
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Returns the name of this model.
	 * This function should be overridden by subclasses, to name the class in the return text.
	 * @return "--name of model--" 
	 */
	abstract public String getModelNameText();

	/**
	 * Returns a one-line string representing the details of this instance.
	 */
	@Override
	public String getShortDetailsText() {
		StringBuilder sb = new StringBuilder();
		String modelNameText = getModelNameText();
		sb.append( modelNameText );
		sb.append( " coverIds=[(any)]" );
		return sb.toString();
	}

	/**
	 * Returns a one-line string representing the details of this instance.
	 */
	@Override 
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder( this.getShortDetailsText() );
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
	public abstract void apply( boolean isStepStart,
			ISimulatorClock clock, GlobalState globalState, List< IDisturbance > distList );

	private void addDate( int iCell, int year, int jDay ) {
		// The list is created on the cell's first date.
		if ( !this.cellHistory.containsKey( iCell ) )
			this.cellHistory.put( iCell, new ArrayList< String >() );
		String bdToken = this.getDateToken( year, jDay );
		this.cellHistory.get( iCell ).add( bdToken );		
	}

	/**
	 * Returns true if the specifies cell (represented by iCell) has an event on the specified year, jDay.
	 * @param iCell the cell index
	 * @param year the year
	 * @param jDay the Julian day
	 * @return true if the cell has an event on the specified date, false if not
	 */
	protected boolean hasDate( int iCell, int year, int jDay ) {
		boolean hasBdToken = false;
		if ( this.cellHistory.containsKey( iCell ) ) {
			List< String > cellDateTokens = this.cellHistory.get( iCell );
			String nowBdToken = this.getDateToken( year, jDay );
			// Linear search with exact string match, so the clock's year and day must format to
			// exactly the stored token, e.g. "1995:182".
			hasBdToken = cellDateTokens.contains( nowBdToken );
		}
		return hasBdToken;
	}

	/**
	 * Returns true only for the phase that matches occursAtStepStart.
	 */
	protected boolean isEligibleStepPhase( boolean isStepStart ) {
		if ( isStepStart )
			return this.occursAtStepStart;
		else
			return !this.occursAtStepStart;
	}

	private String getDateToken( int year, int jDay ) {
		return new StringBuilder( String.valueOf( year ) )
		.append( HistoricalDisturbanceModel.DATE_TOKEN_SEPARATOR )
		.append( jDay ).toString();
	}
}
