/*
 * Parses one comma-separated water drain record into four parts: an inlet cell index, a total
 * removed fraction in [0.0, 1.0], an optional non-negative capacity threshold, and a list of
 * outlet index/fraction pairs. parseRecord resets all state first, so one instance can be reused
 * for many records, and the getters then read the parsed values. Bad field values make parseRecord
 * throw, either a RuntimeException from its own range checks or a NumberFormatException from
 * parsing.
 */
package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.util.ArrayList;
import java.util.List;

public class WaterDrainRecord {
	protected static final int INLET_COLUMN_INDEX = 0;
	protected static final int INLET_FRACTION_COLUMN_INDEX = 1;  //NOTE: This may be a compound field, e.g. fraction:volumeCapacity, to add volumeCapacity limit
	protected static final int NUMBER_OF_OUTLETS_COLUMN_INDEX = 2;
	
	protected static final String INLET_SUB_PARAMS_SEPARATOR_REGEX = "\\s*:\\s*";
	protected static final int INLET_FRACTION_SUB_INDEX = 0;
	protected static final int CAPACITY_THRESHOLD_SUB_INDEX = 1;  //OPTIONAL
	/**
	 * Stored in capacityThreshold when no capacity is given. hasCapacityThreshold treats any
	 * negative value as no limit, and a parsed capacity can never be negative.
	 */
	protected static final double INFINITE_CAPACITY_INDICATOR_VALUE = -1;

	protected int iInlet;
	protected double totalWaterRemovedFraction;
	protected double capacityThreshold;
	
	List<WaterDrainOutlet> outlets;
	
	/**
	 * One outlet pair. An outlet index of -1 comes from an empty outlet field, and hasOutletIndex
	 * reports it as false.
	 */
	protected class WaterDrainOutlet {
		private int outlet;
		private double fraction;

		public WaterDrainOutlet(int outlet, double fraction) {
			this.outlet = outlet;
			this.fraction = fraction;
		}
		
		public boolean hasOutletIndex() {
			if (outlet >= 0)
				return true;
			else
				return false;
		}
		
		public int getOutletIndex() {
			return this.outlet;
		}
		
		public double getOutletFraction() {
			return this.fraction;
		}
	}
	
	public WaterDrainRecord() {
		reset();
	}
	
	/**
	 * Returns the record to its empty state: inlet -1, nothing removed and no capacity limit. A
	 * fresh outlet list is created so outlets from an earlier parse are not kept.
	 */
	protected void reset() {
		iInlet = -1;
		totalWaterRemovedFraction = 0.0;
		capacityThreshold = INFINITE_CAPACITY_INDICATOR_VALUE;
		outlets = new ArrayList<WaterDrainOutlet>();
	}
	
	public void parseRecord(String recordText) {
		reset();
		List<String> csvFields = Utils.getCsvFields(recordText);

		iInlet = Integer.parseInt(csvFields.get(INLET_COLUMN_INDEX).trim());
		
		// The field is trimmed and split on a colon with any surrounding spaces, so "0.5 : 125.5"
		// gives ["0.5", "125.5"]. Without a colon, one element remains.
		String[] inletParams = csvFields.get(INLET_FRACTION_COLUMN_INDEX).trim().split(INLET_SUB_PARAMS_SEPARATOR_REGEX);
		totalWaterRemovedFraction = Double.parseDouble(inletParams[INLET_FRACTION_SUB_INDEX]);
		if (totalWaterRemovedFraction < 0.0 || totalWaterRemovedFraction > 1.0 ) {
			final String failMsg = String.format("FAIL! Fraction outside required range [0.0, 1.0]: totalWaterRemovedFraction=%1$s", totalWaterRemovedFraction); 
			throw new RuntimeException(failMsg);
		}
		// If capacity is not specified, the inletParams String[] length is 1, so we treat that as Infinite Capacity
		if (inletParams.length < 2) 	// i.e. If no capacity capability
			capacityThreshold = INFINITE_CAPACITY_INDICATOR_VALUE;
		else {	// We have a capacity value to interpret
			// Zero is accepted, so hasCapacityThreshold is true for a 0.0 limit.
			capacityThreshold = Double.parseDouble(inletParams[CAPACITY_THRESHOLD_SUB_INDEX]);
			if (capacityThreshold < 0.0) {
				final String failMsg = String.format("FAIL! negative capacity threshold: capacityThreshold=%1$s", capacityThreshold); 
				throw new RuntimeException(failMsg);
			}
				
		}
		
		final int outletPairsCount = Integer.parseInt(csvFields.get(NUMBER_OF_OUTLETS_COLUMN_INDEX).trim());
		// Outlet pairs start after the three fixed columns. For example, " 123, 0.5, 3, 456, 0.3,
		// ,0.6, 789, 0.1" has 9 fields, giving 6 outlet fields; that count must be even and equal
		// twice the declared count of 3.
		final int outletsIndexOffset = 3;
		final int outletFieldsCount = csvFields.size() - outletsIndexOffset;
		
		if (outletFieldsCount % 2 != 0 || outletPairsCount != (outletFieldsCount / 2)) {
			final String failMsg = String.format("FAIL! Incorrect number of outlets: outletPairsCount=%1$s outletFieldsCount=%2$s", outletPairsCount, outletFieldsCount); 
			throw new RuntimeException(failMsg);
		}

		for (int i = 0; i < outletFieldsCount; i = i + 2) {
			final int iOutlet = i + outletsIndexOffset;
			final int iFraction = i + outletsIndexOffset + 1;
			// An empty outlet field means no outlet (-1)
			final int outletVal = Utils.isNullOrEmpty(csvFields.get(iOutlet)) ? -1 : Integer.parseInt(csvFields.get(iOutlet).trim());
			final double fractionVal = Double.parseDouble(csvFields.get(iFraction).trim());
			
			// An outlet may not point back to its own inlet cell. The error reports the field
			// offset i, which steps by 2 from 0, not the pair number.
			if (outletVal == iInlet) {
				final String failMsg = String.format("FAIL! i=%1$s : iOutlet == iInlet", i); 
				throw new RuntimeException(failMsg);
			}
			if ( fractionVal < 0.0 || fractionVal > 1.0 ) {
				final String failMsg = String.format("FAIL! i==%1$s : outlet=%2$s fraction=%3$s is outside range [0.0, 1.0]", i, outletVal, fractionVal); 
				throw new RuntimeException(failMsg);
			}

			outlets.add(new WaterDrainOutlet(outletVal, fractionVal));
		}
	}
	
	public int getInlet() {
		return iInlet;
	}
	
	public double getTotalWaterRemovedFraction() {
		return totalWaterRemovedFraction;
	}
	
	/**
	 * True for any capacity of zero or more, false for the -1 sentinel.
	 */
	public boolean hasCapacityThreshold() {
		if (capacityThreshold >= 0.0)
			return true;
		else
			return false;
	}
		
	public double getCapacityThreshold() {
		return capacityThreshold;
	}
	
	public int getNumberOfOutlets() {
		return outlets.size();
	}
	
	/**
	 * outletIndex is a position in the outlet list, from 0 to getNumberOfOutlets()-1, not a cell
	 * index; a value out of range throws IndexOutOfBoundsException.
	 */
	public WaterDrainOutlet getOutlet(int outletIndex) {
		return outlets.get(outletIndex);
	}

}
