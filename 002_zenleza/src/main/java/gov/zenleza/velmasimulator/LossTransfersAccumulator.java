package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Keeps a running count and summed amount for each of the four channel/non-channel transfer
 * categories. Both maps always hold every category, so lookups never return null.
 */
public class LossTransfersAccumulator {
	private Map<TransferCategory, Long> transferCounts;
	private Map<TransferCategory, Double> transferAmounts;
	private String columnPrefix;
	private String columnSuffix;
	
	// Selection of columns to include when calling getDataCols and getHeaderCols
	public enum ColumnSelection {
		ALL,
		COUNTS,
		AMOUNTS
	}
	
	// Possible transfer categories (to & from channel or non-channel)
	public enum TransferCategory {
		NON_TO_NON("NONchannel_to_NONchannel"),
		NON_TO_CHT("NONchannel_to_Channel"),
		CHT_TO_NON("Channel_to_NONchannel"),
		CHT_TO_CHT("Channel_to_Channel");
		
		private final String columnText;

		private TransferCategory(String columnText) {
			this.columnText = columnText;
		}
		
		public String getColumnText() {
			return columnText;
		}
	}
	
	public LossTransfersAccumulator(String columnPrefix, String columnSuffix) {
		// A non-empty prefix or suffix gets its own underscore separator; null or empty adds
		// nothing. For example, prefix "A" and suffix "B" give
		// "Transfer_Count_A_NONchannel_to_Channel_B", while empty values give
		// "Transfer_Count_NONchannel_to_Channel".
		this.columnPrefix = Utils.isNullOrEmpty(columnPrefix)? "" : columnPrefix+"_";
		this.columnSuffix = Utils.isNullOrEmpty(columnSuffix)? "" : "_"+columnSuffix;
		this.transferCounts = new HashMap<>();
		this.transferAmounts = new HashMap<>();
		// Every category must be present before add or the getters unbox a map value.
		resetToZero();
	}
	
	// Reset counts and amounts
	public void resetToZero() {
		for (TransferCategory tc : TransferCategory.values()) {
			transferCounts.put(tc, 0L);
			transferAmounts.put(tc, 0.0);
		}
	}
	
	// Add to amounts based on the transfer type (channel or non-channel)
	public void add(GlobalState gS, int iCell, int iAdjacent, double transferAmount) {
		// A cell counts as channel when log(facc) is at or above gS.cht. A facc of 0 gives
		// negative infinity, which makes the cell non-channel.
		double iCellLogFacc = Math.log(gS.getFaccAt(iCell));
		double iAdjacentLogFacc = Math.log(gS.getFaccAt(iAdjacent));
		
		TransferCategory category;
		
		// determine what kind of transfer this is
		if (iCellLogFacc < gS.cht) {
			// iCell is non-channel
			if (iAdjacentLogFacc < gS.cht) {
				// iCell & iAdjacent are non-channel
				category = TransferCategory.NON_TO_NON;
			}
			else {
				// iCell is non-channel & iAdjacent is channel
				category = TransferCategory.NON_TO_CHT;
			}
		}
		else {
			// iCell is channel
			if (iAdjacentLogFacc < gS.cht) {
				// iCell is channel & iAdjacent is non-channel
				category = TransferCategory.CHT_TO_NON;
			}
			else {
				// iCell & iAdjacent are channel
				category = TransferCategory.CHT_TO_CHT;
			}
		}
		
		// add to the count
		long newCount = transferCounts.get(category) + 1;
		// Since resetToZero seeded every key, get cannot be null here.
		transferCounts.put(category, newCount);
		
		// add to the total transfer amount
		double newAmount = transferAmounts.get(category) + transferAmount;
		transferAmounts.put(category, newAmount);
	}
	
	public long getCount(TransferCategory tc) {
		return transferCounts.get(tc);
	}
	
	public double getAmount(TransferCategory tc) {
		return transferAmounts.get(tc);
	}
	
	// Header text for the different columns (included indicated prefix and suffix)
	public List<String> getHeaderCols(ColumnSelection selectedCols) {
		List<String> countCols = Stream.of(TransferCategory.values())
				.map(tc -> String.format("Transfer_Count_%1$s%2$s%3$s", columnPrefix, tc.getColumnText(), columnSuffix))
				.collect(Collectors.toList());
		
		List<String> amountCols = Stream.of(TransferCategory.values())
				.map(tc -> String.format("Transfer_Amount_%1$s%2$s%3$s", columnPrefix, tc.getColumnText(), columnSuffix))
				.collect(Collectors.toList());
		
		// Any value other than COUNTS or AMOUNTS, including null, falls through to all columns.
		if (selectedCols == ColumnSelection.COUNTS)
			return countCols;
		else if (selectedCols == ColumnSelection.AMOUNTS)
			return amountCols;
		
		// Counts come first, then amounts, each in enum declaration order. getDataCols must keep
		// this same order, and reordering the enum reorders the output columns.
		countCols.addAll(amountCols);
		return countCols;
	}
	
	// Count and amount data in the same order as getHeaderCols
	public List<String> getDataCols(ColumnSelection selectedCols) {
		List<String> countCols = Stream.of(TransferCategory.values())
				.map(tc -> String.valueOf(transferCounts.get(tc)))
				.collect(Collectors.toList());
		
		List<String> amountCols = Stream.of(TransferCategory.values())
				.map(tc -> String.valueOf(transferAmounts.get(tc)))
				.collect(Collectors.toList());
		
		if (selectedCols == ColumnSelection.COUNTS)
			return countCols;
		else if (selectedCols == ColumnSelection.AMOUNTS)
			return amountCols;
		
		// Same layout as getHeaderCols, so data position i lines up with header i.
		countCols.addAll(amountCols);
		return countCols;
	}
}
