package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.IoUtils;
import gov.zenleza.velmautils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Defines a generalized LSR Disturbance Model that retrieves scheduling parameters from a historical occurrence data file.
 * Based on those scheduling parameters, the model schedules LSR-disturbances,
 * which are added to the simulation's list of disturbances.
 */
public abstract class HistoricalLsrDisturbanceModel implements IDisturbanceModel {

	protected File modelDirectory;
	/**
	 * cell -> year -> set of jDays. The sets keep only one copy of a repeated date, so "1995 182
	 * 1995 182" schedules one event.
	 */
	protected Map< Integer, Map< Integer, Set< Integer > > > cellSchedules;
	protected AgeModifier ageM;

	@Description( {
		"Uses the specified historical data file to initialize the cell, year, Julian-day history for this disturbance model.",
		"The file must contain one row of data for each cell where a disturbance occurs.",
		"Each row in the file must contain a cell id (linear index number), followed by a sequence of year and Julian day pairs.",
		"Each row thus specifies a given cell, and the year-day pairs that the disturbance occurs for that cell.",
		"For example:",
		"288448 1995 182 1995 190 1997 200",
		"specifies that cell 288448 had disturbances in 1995 on jdays 182 and 190 and in 1997 on Julian day 200."		
			} )
	@Calibration
	public void initializeHistoricalData( String propertyText ) throws IOException {
		BufferedReader rdr = null;
		try {
			// An absolute path is used as given. A relative one is resolved against
			// modelDirectory, which the constructor sets before property initialization.
			File dataFileName = new File( propertyText );
			if ( !dataFileName.isAbsolute() ) 
				dataFileName = new File( modelDirectory, propertyText );
			String line = null;
			rdr = new BufferedReader( new InputStreamReader( new FileInputStream( dataFileName ) ) );
			// The field delimiter is chosen from the data file's name.
			final String fieldSepPattern = IoUtils.getFieldDelimiterPattern( dataFileName.getName() );
			// No header lines are skipped, so every line must be a data row. A blank line gives an
			// empty first token, parseInt fails, and loading stops.
			while ( (line = rdr.readLine()) != null ) {
				String[] tokens = line.trim().split( fieldSepPattern );
				int iCell = Integer.parseInt( tokens[ 0 ] );
				// A trailing year without a jDay is dropped. jDay values are stored without any
				// positivity filter.
				for ( int i = 1; i < tokens.length - 1; i += 2 ) {
					int year = Integer.parseInt( tokens[ i ] );
					int jDay = Integer.parseInt( tokens[ i + 1 ] );
					this.addDateToSchedule( iCell, year, jDay );
				}
			}		
		} catch ( Exception ex ) {
			// Every failure, including number parsing, becomes a RuntimeException that carries
			// only the original message text.
			throw new RuntimeException( 
					new StringBuilder( "Cannot continue.  Caught exception \"" )
					.append( ex.getMessage() ).append( "\"" ).toString() );
		} finally {
			// The reader is closed whether loading succeeds or fails.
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

	protected Set< Integer > activeLoops;

	@Description( {
		"The comma-separated list of loop index numbers (range [1, nth-Loop]) in which the disturbance occurs.",
		"Entries in the list may be either single loop numbers or start-end (dash-separated) ranges.",
		"(Defaults to all loops.)"
		} )
	@Calibration
	public void initializeActiveLoops( String propertyText ) {
		this.activeLoops = new TreeSet< Integer >();
		Utils.parseNumberSet( this.activeLoops, propertyText, 1, Integer.MAX_VALUE );
	}

	/**
	 * Sets every loop [1, numberOfLoops] active when no loops were set.
	 */
	public void setLegacyDefaultActiveLoops( GlobalState globalState ) {
		if ( this.activeLoops == null || this.activeLoops.isEmpty() )
			initializeActiveLoops( String.format( "1-%1$s", globalState.numberOfLoops ) );
	}

	@Description( "When \"true\", the disturbance outputs spatial data map (.asc) files of how it affected each cell each time it occurs. Default: \"false\"." )
	@InitializationDefault( "false" )
	@Calibration
	protected boolean enableAutomaticSpatialReporting = false;

	@Description( "When \"true\", those map files are trimmed to the bounding box of the watershed; when \"false\" (default) they match the DEM grid." )
	@InitializationDefault( "false" )
	@Calibration
	protected boolean trimOutputToWatershedBoundary = false;

	/**
	 * Fixed false, so only step-end calls are eligible.
	 */
	protected final boolean occursAtStepStart = false;

	/**
	 * Instantiates an HistoricalLsrDisturbanceModel from the specified properties.
	 * This model is capable of providing LSR disturbance parameters to the simulation
	 * according to the frequency and schedule specified in the historical LSR disturbance file.
	 * @param modelDirectory the directory in which this model's disturbance data files are located
	 * @param modelProps the Properties used to initialize this model
	 */
	public HistoricalLsrDisturbanceModel( File modelDirectory, Properties modelProps ) {
		super();
		try {
			this.modelDirectory = modelDirectory;
			// Created before property initialization, so historical data loading has a map to add
			// to.
			this.cellSchedules = new HashMap< Integer, Map< Integer, Set< Integer > > >();
			Utils.initializeObjectProperties(this, Calibration.class, InitializationDefault.class, modelProps);
		} catch ( IllegalArgumentException ex ) {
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
	 *Returns a one-line string representing the details of this instance.
	 */
	@Override
	public String getShortDetailsText() {
		StringBuilder sb = new StringBuilder();
		String modelNameText = this.getModelNameText();
		sb.append( modelNameText );
		sb.append( " coverIds=[all]" );
		return sb.toString();
	}

	/**
	 * Returns a one-line string representing the details of this instance.
	 * @return a one-line string representing the details of this instance.
	 */
	@Override
	public String getDetailsText() {
		StringBuilder sb = new StringBuilder( this.getShortDetailsText() );
		return sb.toString();
	}

	/**
	 * Returns true if the specified cell has an event on the specified Julian day of the specified year.
	 * @param iCell the cell index
	 * @param year the year
	 * @param jDay the Julian day
	 * @return true if the cell has an event on the specified Julian day of the specified year, false if not
	 */
	protected boolean isApplicable( int iCell, int year, int jDay ) {
		boolean isApplicable = false;
		// A cell or year with no entry yields false.
		if ( this.cellSchedules.containsKey( iCell ) ) {
			Map< Integer, Set< Integer > > yearSchedules = this.cellSchedules.get( iCell );
			if ( yearSchedules.containsKey( year ) ) {
				Set< Integer > jdaySchedules = yearSchedules.get( year );
				isApplicable = jdaySchedules.contains( jDay );
			}
		}
		return isApplicable;
	}

	/**
	 * As isApplicable( iCell, year, jDay ), in an active loop only; loop is the clock's index [0, n-1].
	 */
	protected boolean isApplicable( int iCell, int loop, int year, int jDay ) {
		return this.activeLoops.contains( loop + 1 ) && isApplicable( iCell, year, jDay );
	}

	/**
	 * Adds the specified cell, year, Julian day to this model's schedule.
	 * @param iCell the cell index
	 * @param year the year
	 * @param jDay the Julian day
	 */
	protected void addDateToSchedule( int iCell, int year, int jDay ) { 
		// The nested year map and day set are created on a cell's first date and on each new year.
		if ( !this.cellSchedules.containsKey( iCell ) )
			this.cellSchedules.put( iCell, new HashMap< Integer, Set< Integer > >() );
		Map< Integer, Set< Integer > > yearSchedules = this.cellSchedules.get( iCell );
		if ( !yearSchedules.containsKey( year ) )
			yearSchedules.put( year, new HashSet< Integer >() );
		Set< Integer > jdaySchedules = yearSchedules.get( year );
		if ( !jdaySchedules.contains( jDay ) )
			jdaySchedules.add( jDay );					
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
}
