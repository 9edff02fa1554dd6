package gov.zenleza.velmasimulator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//==============================================================================
// Harvest disturbance.
// reduces LSR biomass based on the specified fractions. Harvest fraction
//   represents the biomass converted to detritus and/or removed, while the
//   off-site fraction represents the part of the harvested biomass removed
//   from the simulation.
//==============================================================================
public class HarvestLsrDisturbance extends BasicDisturbance 
{
  // Instance data
  private Map<GlobalState.LsrCategory, Float> harvestFractions; // independent fractions harvested for LEAF, AG_STEM, BG_STEM and ROOT
  /**
   * Each entry is a fraction of the harvested amount, not of the whole pool. The keys match
   * harvestFractions.
   */
  private Map<GlobalState.LsrCategory, Float> offsiteFractions; // independent fractions of harvested biomass removed for LEAF, AG_STEM, BG_STEM and ROOT
  
 
  //============================================================================
  // Constructors
  //============================================================================
  /**
   * Parsing Constructor. Called with tokens from read of 
   * prior disturbance file for restart on initial conditions only.
   * 
   * @param tokens String[] in the format returned by toFileString().
   */
  public HarvestLsrDisturbance(String[] tokens)
  {
    super(tokens);
  }

  /**
   * Constructor.
   * @param when the Calendar representing the year and day.    
   * @param where the List of Integers identifying the affected cells.
   * @param ageM the AgeModifier object.
   */
  public HarvestLsrDisturbance(Calendar when, List<Integer> where, AgeModifier ageM) {
    super(when, where, ageM);
    // Set default fractions to zero, to be set (even) for each LSR pool as required.
    this.harvestFractions = new HashMap<>();
    // Both maps get an entry for every LsrCategory set to 0. get() therefore never returns null,
    // and any pool left unset is not harvested.
    this.offsiteFractions = new HashMap<>();
    for (GlobalState.LsrCategory poolCategory : GlobalState.LsrCategory.values()) {
      this.harvestFractions.put(poolCategory, 0.0f);
      this.offsiteFractions.put(poolCategory, 0.0f);
    }    
  }
  
  /**
   * Sets the harvest fraction of an LSR pool.
   * <br>Note the constructor must be invoked before these values can be set.
   * @param poolCategory the LSR pool category.
   * @param fraction the fraction of biomass harvested from the pool.
   */
  public void setHarvestFraction(GlobalState.LsrCategory poolCategory, float fraction) {
    // Replaces the default 0 for this pool. No range check is made here.
    harvestFractions.put(poolCategory, fraction);
  }
  
  /**
   * Sets the off-site removal fraction of an LSR pool.
   * <br>Note the constructor must be invoked before these values can be set.
   * @param poolCategory the LSR pool category.
   * @param fraction the fraction of harvested biomass removed from the cell and the 
   *     simulation or 0 to remain on-site.
   */
  public void setOffsiteFraction(GlobalState.LsrCategory poolCategory, float fraction) {
    // Replaces the default 0. A value of 0 keeps all harvested biomass in the cell.
    offsiteFractions.put(poolCategory, fraction);
  }

  //============================================================================
  // CONSTANT methods...
  //============================================================================
  @Override
  public String getDisturbanceNameText()
  {
    return "Harvest LSR Disturbance";
  }


  //============================================================================
  // OVERRIDDEN methods...
  //============================================================================
  //--------------------------------------------------------------------------
  @Override public void apply(ISimulatorClock clock, GlobalState gS, 
      CellDataWriterManager cdwMgr, SpatialDataWriterManager sdwMgr) 
  {
    // Apply the harvest to each of the cells at this time
    double totalRemoved = 0.0d;
    // Each cell is harvested with the same pair of fraction maps.
    for (int iCell : where) {
      double removedFromCell = gS.harvestAt(iCell, harvestFractions, offsiteFractions,
          ageM, cdwMgr, sdwMgr);
      totalRemoved += removedFromCell;
      
      // The zero-based day of year indexes the daily totals on the cover.
      int iDay = clock.getZeroBasedDayOfYear();
      CoverSpecies curCover = gS.getCoverAt(iCell);
      // Only the amount harvestAt reports as removed is added to disturbance N out.
      curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT, iDay, 0, removedFromCell);
      curCover.addToDailyValue(CoverSpecies.Daily.DISTURBANCE_N_OUT_CELLS, iDay, 0, 1.0f);
    }
    // Guards against dividing by zero when there are no cells.
    double averagePerCell = where.size() > 0 
        ? (totalRemoved / where.size()) : 0.0d;
    
    StringBuilder sb = new StringBuilder();
    sb.append("Applied");
    sb.append(super.getDetailsText());
    sb.append(String.format(" totalRemoved=%1$f", totalRemoved));
    sb.append(String.format(" average per Cell=%1$f", averagePerCell));
    // Log the poolCategory specific fractions.
    sb.append(" Fractions={harvest, offsite}");
    // Iterates over the enum so every pool is logged, including pools still at 0.
    for (GlobalState.LsrCategory poolCategory : GlobalState.LsrCategory.values()) {
      sb.append(" " + poolCategory.toString() + "=");
      sb.append("{" + harvestFractions.get(poolCategory));
      sb.append(", " + offsiteFractions.get(poolCategory) + "}");
    }
    
    GlobalState.anonLogger.info(sb.toString());
  }
  
  //--------------------------------------------------------------------------
  // Customization for parsing the tokens of a disturbance file entry.
  //--------------------------------------------------------------------------
  @Override
  public void parseData(String[] tokens)
  {
    // Token layout: [1] date, [2..5] harvest fractions, [6..9] offsite fractions, [10..] cell
    // indices. Pools appear in the order LEAF, AG_STEM, BG_STEM, ROOT.
    when = parseWhen(tokens[1].trim()); 
    if (harvestFractions == null) {harvestFractions = new HashMap<>();}
    if (offsiteFractions == null) {offsiteFractions = new HashMap<>();}
    // Read harvest fractions for pools LEAF, AG_STEM, BG_STEM, ROOT 
    harvestFractions.put(GlobalState.LsrCategory.LEAF, Float.parseFloat(tokens[2].trim()));
    // Fixed positions mean a reordered or shortened line shifts values onto the wrong pools, or
    // fails to parse.
    harvestFractions.put(GlobalState.LsrCategory.AG_STEM, Float.parseFloat(tokens[3].trim()));
    harvestFractions.put(GlobalState.LsrCategory.BG_STEM, Float.parseFloat(tokens[4].trim()));
    harvestFractions.put(GlobalState.LsrCategory.ROOT, Float.parseFloat(tokens[5].trim()));
    // Read off-site fractions for pools LEAF, AG_STEM, BG_STEM, ROOT 
    offsiteFractions.put(GlobalState.LsrCategory.LEAF, Float.parseFloat(tokens[6].trim()));
    offsiteFractions.put(GlobalState.LsrCategory.AG_STEM, Float.parseFloat(tokens[7].trim()));
    offsiteFractions.put(GlobalState.LsrCategory.BG_STEM, Float.parseFloat(tokens[8].trim()));
    offsiteFractions.put(GlobalState.LsrCategory.ROOT, Float.parseFloat(tokens[9].trim()));
    // where is created if absent and cleared, so parsing the same entry twice does not duplicate
    // cells.
    if (where == null) {where = new ArrayList<>();}
    where.clear();
    for (int i = 10; i < tokens.length; i++) {
      where.add(Integer.parseInt(tokens[i].trim()));
    }
  }

}
