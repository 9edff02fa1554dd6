package gov.zenleza.jvelma;

import gov.zenleza.velmasimulator.GlobalState;
import gov.zenleza.velmasimulator.SoilParameters;

import java.util.Arrays;
import java.util.Set;

class SoilSpatialColorProvider extends HsbSpatialColorProvider {

	/**
	 * 
	 * Sets the color value range to span all available soil IDs,
	 * widened by one on each side (the minimum not below 0).
	 * 
	 */
	public SoilSpatialColorProvider(GlobalState gS) {
		// Initial min then max; replaced below by the soil ID range
		super(0f, 2f);		
		
	    Set<Integer> keys = gS.availableSoils.keySet();
	    Integer[] ikeys = keys.toArray(new Integer[keys.size()]);
	    Arrays.sort(ikeys);
	    
	    // For example, soil IDs {3, 5, 9} give min 2, max 10 and range 8. With no soils, min is 0,
	    // max is -1 and the range is -1. An ID of 0 keeps min at 0.
	    int iMin = ikeys.length > 0 ? ikeys[0] : -1;
	    iMin--;
	    iMin = Math.max(iMin, 0);
	    
	    int iMax = ikeys.length > 0 ? ikeys[ikeys.length - 1] : -1;
	    if (iMax > -1) {
	    	iMax++;
	    }
		minValue = iMin;
		maxValue = iMax;
	    dataRange = maxValue - minValue;
	    
	    
	}
	
	@Override
	protected float getValue(int xPos, int yPos, int iSize, GlobalState gS) {
		int iCell = gS.getCellIndex(xPos, yPos);
		
	    // The soil ID is used only for color assignment; -1 marks cells without a valid soil
	    SoilParameters curSoil=gS.getSoilAt(iCell);
	    boolean isValid = (curSoil != null) && (iCell>=0) && (gS.fid[iCell]>=1);
	    float value=isValid ? curSoil.getUniqueId(): -1;
		return value;
	}
}
