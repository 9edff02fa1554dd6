/*
 * Turns configuration text into burn settings and schedules burn disturbances from them. The
 * setters parse three mode names and three comma-separated default parameter lists (burn,
 * volatilized and bg damage fraction) into fields. `apply` and `getDetailsText` read those fields,
 * so the setters are expected to have run first. At an eligible step phase, `apply` checks every
 * watershed SID with `isApplicable` for the current loop, year and day. If at least one cell
 * qualifies, it builds a single `BurnCellSpecificDisturbance` covering all of them, copies the
 * modes, defaults, per-cell parameter groups and reporting flags onto it, and appends it to the
 * output list.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Calibration;
import gov.zenleza.velmautils.Description;
import gov.zenleza.velmautils.InitializationDefault;
import gov.zenleza.velmautils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Cell-specific disturbance model that schedules burn disturbances,
 * carrying the burn-, volatilized- and bg damage-fraction modes and
 * their default parameters to each scheduled disturbance.
 */
public class CellSpecificBurnDisturbanceModel 
        extends CellSpecificDisturbanceModel {
   public static final double AG_TOTAL_AMOUNT_VOLATILIZATION_THRESHOLD_N = 0.1;
   
   // For defining parameters:
   public static final String BURN_FRACTION_PARAMETERS_ID              = "1";
   public static final String VOLATILIZED_FRACTION_PARAMETERS_ID = "2";
   public static final String BG_DAMAGE_FRACTION_PARAMETERS_ID = "3";
   
   // use enum to specify alternative methods for computing burn fraction
   public static enum BurnFractionMode {
      /**
       * The configuration text is uppercased before it is matched against these names, so
       * "saturation_based" selects `SATURATION_BASED`, while a partial name such as "DIRECT" is
       * rejected.
       */
      DIRECT_VALUE, 
      SATURATION_BASED, 
      FUEL_DYNAMIC
   }
   
   // use enum to specify alternative methods for computing volatilized fraction
   public static enum VolatilizedFractionMode {
      /**
       * This enum has no `SATURATION_BASED`, so that text fails in `setVolatilizedFractionMode`
       * even though the burn-fraction setter accepts it.
       */
      DIRECT_VALUE, 
      FUEL_DYNAMIC
   }
   
   /**
    * Selects how the below-ground damage fraction is obtained; it is matched case-insensitively,
    * like the other two modes.
    */
   public static enum BgDamageFractionMode {
      DIRECT_VALUE,
      FUEL_DYNAMIC
   }
   
   /**
    * Each mode field is paired with the parameter list below it. Per the descriptions,
    * `DIRECT_VALUE` and `SATURATION_BASED` take one value and `FUEL_DYNAMIC` takes three, in
    * order. The parameter setters only check that every value parses; they do not look at the
    * count.
    */
   protected BurnFractionMode       bfMode;
   /**
    * The parameter lists have no access modifier, so they are visible to other classes in this
    * package.
    */
   List<Double>                     bfParameters;

   protected VolatilizedFractionMode vfMode;
   List<Double>                      vfParameters;
   
   protected BgDamageFractionMode dfMode;
   List<Double>                   dfParameters;
   
   @Description({
      "Specifies how the value of the burn fraction for this burn disturbance is calculated.",
      "<pre>",
      "Mode Name        | The Burn Fraction is computed using ...",
      "---------------- | ---------------------------------------",
      "DIRECT_VALUE     | the specified parameter itself.",
      "SATURATION_BASED | the specified parameter and cell first-layer saturation.",
      "FUEL_DYNAMIC     | the specfied numerator, denominator, and exp parameters, and cell AgFuel.",
      "</pre>",
      "Default behavior is DIRECT_VALUE",
      "This parameter MUST be specified completely, and MUST not be misspelled.",
      "(e.g. do NOT specify DIRECT when you mean DIRECT_VALUE)",
      "Do NOT leave this parameter blank."
   })
   @InitializationDefault("DIRECT_VALUE")   // sets the default behavior
   @Calibration
   protected void setBurnFractionMode(String propertyText) {
      // `Enum.valueOf` throws `IllegalArgumentException` for an unknown name, and `toUpperCase`
      // throws `NullPointerException` for null text. The catch below handles both cases.
      try {
         bfMode = Enum.valueOf(BurnFractionMode.class, 
            propertyText.toUpperCase()
         ); 
      } catch (Exception ex) {
         String failMsg = new StringBuilder()
            .append("FAIL! setBurnFractionMode ")
            .append("invalid parameter value=\"")
            .append(propertyText)
            .append("\"")
            .toString();
         // The failure is logged at config level before it is rethrown with the original exception
         // as its cause. `bfMode` keeps whatever value it held before the call.
         VelmaSimulatorEngine.anonLogger.config(failMsg);
         throw new IllegalArgumentException(failMsg, ex);
      }
   }
   
   @Description({
      "The default parameters for computing the Burn Fraction.",
      "Must consist of comma-separated values.",
      "Must contain exactly the number of values required",
      "for the selected setBurnFractionMode parameter's value:",
      "<pre>",
      "                 | Parameters |",
      "Mode Name        | (in order) | Fraction Equation",
      "---------------- | -----------| -------------------------------",
      "DIRECT_VALUE     | F          | F",
      "SATURATION_BASED | K          | exp(-K * saturationFraction)",
      "FUEL_DYNAMIC     | N, D, E    | N / 1 + D * exp(-E * agFuel)",
      "</pre>",
      "The values MUST appear in the specified order.",
      "This configuration property MUST NOT be left blank (i.e. undefined)."
   })
   @InitializationDefault("0.0")  
   @Calibration
   protected void setDefaultBurnFractionParameters(String propertyText) {
      try {
         // NaN is passed as the fallback value, so a token that fails to parse shows up as NaN in
         // the list, and the check below rejects it. Example: "0.2, x" gives [0.2, NaN], which
         // throws.
         bfParameters = Utils.tryParseSequence(propertyText, Double.NaN); 
         // `contains` works here even though NaN != NaN as a primitive. The elements are boxed
         // `Double`s, and `Double.equals` treats two NaNs as equal.
         if (bfParameters.contains(Double.NaN)) {
            String failMsg = String.format(
               "Invalid propertyText=\"%1$s\"",
               propertyText
            );
            // This exception is caught by the outer catch and rewrapped, so callers always see the
            // "cannot parse" message, with this one as the cause. By this point `bfParameters`
            // already holds the rejected list.
            throw new IllegalArgumentException(failMsg);
         }
      } catch (Exception ex) {
         String failMsg = String.format(
            "FAIL! %1$s cannot parse burn fraction parameters.",
            CellSpecificBurnDisturbanceModel.class.getSimpleName()
         );
         throw new IllegalArgumentException(failMsg, ex);
      }
   }
   
   @Description({
      "Specifies how the value of the volatilized fraction for this burn disturbance is calculated.",
      "<pre>",
      "Mode Name        | The Volatilization Fraction is computed using ...",
      "---------------- | -------------------------------------------------",
      "DIRECT_VALUE     | the specified parameter itself.",
      "FUEL_DYNAMIC     | the specfied numerator, denominator, and exp parameters, and cell AgFuel.",
      "</pre>",
      "Default behavior is DIRECT_VALUE",
      "This parameter MUST be specified completely, and MUST not be misspelled.",
      "(e.g. do NOT specify DIRECT when you mean DIRECT_VALUE)",
      "Do NOT leave this parameter blank."
   })
   @InitializationDefault("DIRECT_VALUE")   // sets the default behavior
   @Calibration
   protected void setVolatilizedFractionMode(String propertyText) {
      try {
         // Same case-insensitive matching as the burn mode. A failed match leaves `vfMode`
         // unchanged and is logged before it is rethrown.
         vfMode = Enum.valueOf(VolatilizedFractionMode.class, 
            propertyText.toUpperCase()
         ); 
      } catch (Exception ex) {
         String failMsg = new StringBuilder()
            .append("FAIL! setVolatilizedFractionMode ")
            .append("invalid parameter value=\"")
            .append(propertyText)
            .append("\"")
            .toString();
         VelmaSimulatorEngine.anonLogger.config(failMsg);
         throw new IllegalArgumentException(failMsg, ex);
      }
   }
   
   @Description({
      "The default parameters for computing the Volatilized Fraction.",
      "Must consist of comma-separated values.",
      "Must contain exactly the number of values specified",
      "for the selected setVolatilizedFractionMode parameter's value:",
      "<pre>",
      "             | Parameters |",
      "Mode Name    | (in order) | Fraction Equation",
      "------------ | -----------| -------------------------------",
      "DIRECT_VALUE | F          | F",
      "FUEL_DYNAMIC | N, D, E    | N / 1 + D * exp(-E * agFuel)",
      "</pre>",
      "The values MUST appear in the specified order.",
      "This configuration property MUST NOT be left blank (i.e. undefined)."
   })
   @InitializationDefault("0.0")  
   @Calibration
   protected void setDefaultVolatilizedFractionParameters(String propertyText) {
      try {
         // Same NaN-sentinel parsing as the burn-fraction parameters, and likewise `vfParameters`
         // is assigned before the NaN check runs.
         vfParameters = Utils.tryParseSequence(propertyText, Double.NaN); 
         if (vfParameters.contains(Double.NaN)) {
            String failMsg = String.format(
               "Invalid propertyText=\"%1$s\"",
               propertyText
            );
            throw new IllegalArgumentException(failMsg);
         }
      } catch (Exception ex) {
         String failMsg = String.format(
            "FAIL! %1$s cannot parse volatilized fraction parameters.",
            CellSpecificBurnDisturbanceModel.class.getSimpleName()
         );
         throw new IllegalArgumentException(failMsg, ex);
      }
   }
   
   @Description({
      "Specifies how to calculate the value of the below-ground (\"bg\") damage fraction",
      "for this burn disturbance.",
      "<pre>",
      "Mode Name        | The bg Damage Fraction is computed using ...",
      "---------------- | --------------------------------------------",
      "DIRECT_VALUE     | the specified parameter itself.",
      "FUEL_DYNAMIC     | the specfied numerator, denominator, and exp parameters, and cell AgFuel.",
      "</pre>",
      "Default behavior is DIRECT_VALUE.",
      "This parameter MUST be specified completely, and MUST not be misspelled.",
      "(e.g. do NOT specify DIRECT when you mean DIRECT_VALUE)",
      "Do NOT leave this parameter blank."
   })
   @InitializationDefault("DIRECT_VALUE")   // sets the default behavior
   @Calibration
   protected void setBgDamageFractionMode(String propertyText) {
      try {
         // Same matching and failure handling as the other two mode setters, applied to `dfMode`.
         dfMode = Enum.valueOf(BgDamageFractionMode.class, 
            propertyText.toUpperCase()
         ); 
      } catch (Exception ex) {
         String failMsg = new StringBuilder()
            .append("FAIL! setBgDamageFractionMode ")
            .append("invalid parameter value=\"")
            .append(propertyText)
            .append("\"")
            .toString();
         VelmaSimulatorEngine.anonLogger.config(failMsg);
         throw new IllegalArgumentException(failMsg, ex);
      }
   }
   
   @Description({
      "The default parameters for computing the below-ground (\"bg\") damage fraction.",
      "Must consist of comma-separated values.",
      "Must contain exactly the number of values specified",
      "for the selected setBgDamageFractionMode parameter's value:",
      "<pre>",
      "             | Parameters |",
      "Mode Name    | (in order) | Fraction Equation",
      "------------ | -----------| -------------------------------",
      "DIRECT_VALUE | F          | F",
      "FUEL_DYNAMIC | N, D, E    | N / 1 + D * exp(-E * agFuel)",
      "</pre>",
      "The values MUST appear in the specified order.",
      "This configuration property MUST NOT be left blank (i.e. undefined)."
   })
   @InitializationDefault("0.0")  
   @Calibration
   protected void setDefaultBgDamageFractionParameters(String propertyText) {
      try {
         // Same parsing and NaN rejection as the other two parameter setters, and `dfParameters`
         // is assigned before the check.
         dfParameters = Utils.tryParseSequence(propertyText, Double.NaN); 
         if (dfParameters.contains(Double.NaN)) {
            String failMsg = String.format(
               "Invalid propertyText=\"%1$s\"",
               propertyText
            );
            throw new IllegalArgumentException(failMsg);
         } 
      } catch (Exception ex) {
         String failMsg = String.format(
            "FAIL! %1$s cannot parse bg damage fraction parameters.",
            CellSpecificBurnDisturbanceModel.class.getSimpleName()
         );
         throw new IllegalArgumentException(failMsg, ex);
      }
   }

   /**
    * Only the superclass is given the directory and properties. The modes and parameter lists
    * remain unset until the setters run.
    */
   public CellSpecificBurnDisturbanceModel(
      File modelDirectory, 
      Properties modelProps) {

      super(modelDirectory, modelProps);
   }

   @Override
   public String getModelNameText() {
      return "Cell-Specific Burn Disturbance Model";
   }

   @Override
   public String getDetailsText() {

      // Starts from the superclass's short details and appends the three mode/default pairs after
      // a " DEFAULTS:" marker.
      StringBuilder sb           = new StringBuilder(
         super.getShortDetailsText()
      );
      // Each pair is rendered as " label={mode, [values]}". For example, `FUEL_DYNAMIC` with
      // parameters 1.0, 2.0 and 3.0 joined by ", " gives " burnFractionMode={FUEL_DYNAMIC, [1.0,
      // 2.0, 3.0]}".
      String        propDispFmt  = " %1$s={%2$s, [%3$s]}";

      // Next show default parameters...
      sb.append(" DEFAULTS:");
      sb.append(String.format(propDispFmt, 
         "burnFractionMode", 
         bfMode, 
         Utils.makeString(bfParameters, ", ")
      ));
      sb.append(String.format(propDispFmt, 
         "volatilizedFractionMode", 
         vfMode, Utils.makeString(vfParameters, ", ")
      ));
      sb.append(String.format(propDispFmt, 
         "bgFractionMode", 
         dfMode, 
         Utils.makeString(dfParameters, ", ")
      ));

      return sb.toString();
   } // end of getDetailsText() method

   @Override
   public void apply(boolean                 isStepStart,     // step phase 
                     ISimulatorClock         clock,           // model STATE and TIME 
                     VelmaSimulatorEngine    simEngine,       // simulator state 
                     List<IDisturbance>      distList) {      // output
      // Outside the eligible step phase, nothing is checked and `distList` is left untouched.
      if (this.isEligibleStepPhase(isStepStart)) {
		    // The loop, year and day of year are read once, so every SID is tested against the
		    // same moment.
		    GlobalState globalState = simEngine.getGlobalState();
		    int loopNow = clock.getLoop();					
		    int yearNow = clock.getYear();
		    int jDayNow = clock.getDayOfYear();
        
		    // Determine the list of applicable watersheds (SIDs); 
		    // There may be one, and there may be more than one.
         List<Integer> eligibleCellsList =
            new ArrayList<Integer>(
               globalState.getSidCount());
         
         // Maps each eligible cell index to the parameter groups that `isApplicable` returned for
         // it. It is later handed to the disturbance as a whole.
         Map<Integer, Map<String, List<Double>>> cellParameterGroups = 
            new HashMap<Integer, Map<String, List<Double>>>();
		
         // Now iterate over that list from 0 .. (globalState.getSidCount()-1)
         //    the method call globalState.getSidAt(iSid) 
         //    to get the actual CellIndex (SID) of the watershed.
         for (int iSid = 0; iSid < globalState.getSidCount(); ++iSid) {
            // Retrieve the corresponding CellIndex (SID) from the list..
            int iCell = globalState.getSidAt(iSid);
            
            // Test whether the (disturbance) model applies for the set 
            // of watershed(s)...
            Map<String, List<Double>> parameterGroups = 
               this.isApplicable(iCell, loopNow, yearNow, jDayNow);
            // A null result means the model does not apply to that cell, while any non-null map,
            // even an empty one, makes it eligible. Example: with SIDs [5, 9], where
            // `isApplicable` returns null for 5 and a map for 9, the list becomes [9] and the map
            // becomes {9: groups}.
            if (parameterGroups != null) {
               // disturbance applies to the watershed; 
               // add the cell to the list of eligible cells
               eligibleCellsList.add(iCell);
               
               // Store parameter maps by cell...
               cellParameterGroups.put(iCell, parameterGroups);
            } // end of IF-block
         } // end of FOR-block
		            
	      // All eligible cells share one disturbance. When no cell qualifies, no disturbance is
	      // created and nothing is logged.
	      if (eligibleCellsList.size() > 0) {
            // Construct (be sure to clone so we can modify the object) 
            // the Burn disturbance object so it can be queued aka scheduled.
            Calendar burnDate = (Calendar)clock.getNow().clone(); 
            // The disturbance is dated at the clone of the clock's current time, so later changes
            // to that copy do not move the clock itself. The cell list and `this.ageM` are passed
            // in at construction.
            BurnCellSpecificDisturbance iDisturbance = 
               new BurnCellSpecificDisturbance(
                  burnDate, 
                  eligibleCellsList,
                  this.ageM);
            
            // Propagate fraction modes and their 
            // default parameters...
            iDisturbance.setBurnFractionMode(this.bfMode);
            // The model's current mode and default-parameter field values are handed to the
            // disturbance as they stand when `apply` runs.
            iDisturbance.setVolatilizedFractionMode(this.vfMode);
            iDisturbance.setBgDamageFractionMode(this.dfMode);
            
            iDisturbance.setDefaultBurnFractionParameters(
               this.bfParameters
            );
            iDisturbance.setDefaultVolatilizedFractionParameters(
               this.vfParameters
            );
            iDisturbance.setDefaultBgDamageFractionParameters(
               this.dfParameters
            );
            
            // Propagate the parameter maps for known cells...
            iDisturbance.setCellParameters(cellParameterGroups);
            
            // cropping behavior:
            iDisturbance.setAutomaticSpatialReporting(
               this.enableAutomaticSpatialReporting
            );
            // Both reporting flags are taken from fields the superclass provides, so this model
            // does not set them itself.
            iDisturbance.setTrimOutputtoWatershedBoudnary(
               this.trimOutputToWatershedBoundary
            );
            
            // Do not FORGET to add the newly constructed disturbance
            // object event instance to the list!!!
            distList.add(iDisturbance);
      
            // Logs at info level which step phase scheduled the disturbance, followed by the
            // disturbance's own details text.
            VelmaSimulatorEngine.anonLogger.info(
               new StringBuilder()
                  .append("Scheduled at ")
                  .append(DisturbanceModelManager.getStepPhaseText(isStepStart))
                  .append(" ")
                  .append(iDisturbance.getDetailsText())
                  .toString());
	      } // end of IF-block; at least 1 eligible cell exists
      } // end of IF-block; eligible step phase to fire
	} // end of apply() override
}
