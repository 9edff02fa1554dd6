/*
 * Reads one comma-separated line of observed stream chemistry and stores its values at that line's
 * index in five observed driver series. The OBSERVED_NH4 series length bounds which lines are
 * taken. Nothing is stored unless useObservedStreamChemFile is set, yet the line still counts as
 * applied.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.ILineLoader;
import gov.zenleza.velmautils.Utils;

class ObsStreamChemistryLineLoader
    implements ILineLoader {

  private GlobalState gS;

  public ObsStreamChemistryLineLoader(
      GlobalState gS) {
      this.gS = gS;
  }

  @Override
  public int applyData(int lineIndex, String line) {
    String[] tokens = line.trim().split(",");
    int tokensCount = tokens.length;
    int elementCount = this.gS.getDriverData(GlobalState.Driver.OBSERVED_NH4.getKeyText()).getElementCount();

    // Lines past the OBSERVED_NH4 length return 0 and are not stored; the other four series are
    // written at the same index, so they are assumed to be at least as long.
    if(lineIndex >= elementCount) return 0;

    boolean isTraced = false, isSilent = true;

    if(gS.useObservedStreamChemFile) {
      // Missing columns and text that will not parse both become -1, with no warning.
      float obsDon = (tokensCount > 0) ? Utils.tryParse(tokens[0], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
      float obsDin = (tokensCount > 1) ? Utils.tryParse(tokens[1], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
      // DIN and NH4 are both read from the second column.
      float obsNh4 = (tokensCount > 1) ? Utils.tryParse(tokens[1], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
      float obsDoc = (tokensCount > 2) ? Utils.tryParse(tokens[2], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
      float obsNo3 = (tokensCount > 3) ? Utils.tryParse(tokens[3], NO_DATA_VALUE, isSilent) : NO_DATA_VALUE;
      this.gS.getDriverData(GlobalState.Driver.OBSERVED_DON.getKeyText()).setValue(lineIndex, 0, obsDon);
      this.gS.getDriverData(GlobalState.Driver.OBSERVED_DIN.getKeyText()).setValue(lineIndex, 0, obsDin);
      this.gS.getDriverData(GlobalState.Driver.OBSERVED_NH4.getKeyText()).setValue(lineIndex, 0, obsNh4);
      this.gS.getDriverData(GlobalState.Driver.OBSERVED_DOC.getKeyText()).setValue(lineIndex, 0, obsDoc);
      this.gS.getDriverData(GlobalState.Driver.OBSERVED_NO3.getKeyText()).setValue(lineIndex, 0, obsNo3);
      if(isTraced) {
        StringBuilder sb = new StringBuilder();
        sb.append("[" + lineIndex + "]");
        sb.append(" don=" + obsDon);
        sb.append(" din=" + obsDin);
        sb.append(" ammonium=" + obsNh4);
        sb.append(" doc=" + obsDoc);
        sb.append(" nitrate=" + obsNo3);
        GlobalState.anonLogger.info(sb.toString());
      }
    }
    // Returns 1 whether or not the observed-chemistry flag caused values to be stored.
    return 1;
  }

  /**
   * Marks an observation that is absent or unreadable.
   */
  private static final float NO_DATA_VALUE = -1.0F;

}
