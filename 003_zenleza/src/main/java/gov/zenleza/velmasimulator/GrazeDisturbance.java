package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//==============================================================================
// Grazing disturbance.
//==============================================================================
public class GrazeDisturbance extends BasicDisturbance 
{
  // Instance data
  private float grazeFraction;  // 0.0-1.0 fraction of AG biomass removed/day
  
 
  //============================================================================
  // Constructors
  //============================================================================
  /**
   * Parsing Constructor. Called with tokens from read of 
   * prior disturbance file for restart on initial conditions only.
   * 
   * @param tokens String[] in the format returned by toFileString().
   */
  public GrazeDisturbance(String[] tokens)
  {
    // The base class handles the token array. Its layout is the one parseData reads: date at [1],
    // fraction at [2], cell indices from [3].
    super(tokens);
  }

  /**
   * Constructor.
   * @param when the Calendar representing the year and day.    
   * @param where the List of Integers identifying the affected cells.
   * @param grazeFraction the fraction of above-ground biomass removed per day
   * @param ageM the AgeModifier object.
   */
  public GrazeDisturbance(Calendar when, List<Integer> where, 
      float grazeFraction, AgeModifier ageM) {
    super(when, where, ageM);
    this.grazeFraction = grazeFraction;
    
  }

  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getDisturbanceNameText()
  {
    return "Graze Disturbance";
  }


  //============================================================================
  // OVERRIDDEN methods...
  //============================================================================
  //--------------------------------------------------------------------------
  @Override public void apply(ISimulatorClock clock, GlobalState gS, 
      CellDataWriterManager cdwManager, SpatialDataWriterManager sdwManager) 
  {
    // Apply the grazing to each of the cells at this time
    double totalRemoved = 0.0d;
    // Grazing is applied cell by cell. Each cell's removed amount is summed for the log line
    // below.
    for (int iCell : where) {
      double removedFromCell = gS.grazeAt(iCell, grazeFraction, ageM, 
          cdwManager, sdwManager);
      totalRemoved += removedFromCell;
      
      // The day index is zero-based. It is used to store the daily totals on the cell's cover.
      int iDay = clock.getZeroBasedDayOfYear();
      CoverSpecies curCover = gS.getCoverAt(iCell);
      // Records the amount removed from this cell as disturbance N out for the day.
      curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, removedFromCell);
      // Adds one to the day's count of disturbed cells, so the N-out total can later be related to
      // the number of cells.
      curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);
    }
    // Guards against dividing by zero when where is empty.
    double averagePerCell = where.size() > 0 
        ? (totalRemoved / where.size()) : 0.0d;
    
    StringBuilder sb = new StringBuilder();
    sb.append("Grazing applied:");
    sb.append(String.format(" grazeFraction=%1$f", grazeFraction));
    sb.append(String.format(" for %1$d pixels", where.size()));
    sb.append(String.format(" totalRemoved=%1$f", totalRemoved));
    sb.append(String.format(" average per Cell=%1$f", averagePerCell));
    GlobalState.anonLogger.info(sb.toString());
  }
  
  //--------------------------------------------------------------------------
  // Customization for parsing the tokens of a disturbance file entry.
  //--------------------------------------------------------------------------
  @Override
  public void parseData(String[] tokens)
  {
    when = parseWhen(tokens[1].trim());
    // Fraction of above-ground biomass removed per day, 0.0 to 1.0.
    grazeFraction = Float.parseFloat(tokens[2].trim());
    // where is created if absent and cleared first, so a repeated parse replaces the cells instead
    // of appending to them.
    if (where == null) {where = new ArrayList<>();}
    where.clear();
    for (int i = 3; i < tokens.length; i++) {
      where.add(Integer.parseInt(tokens[i].trim()));
    }
  }

}
