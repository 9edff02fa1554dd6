package gov.zenleza.velmasimulator;

import gov.zenleza.velmautils.IntegerRange;
import gov.zenleza.velmautils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The values one cell receives on calendar dates, read from one record:
 * "iCell, yearRange, jdayRange, value [, yearRange, jdayRange, value ...]". Each value applies on
 * every day of its Julian day range in every year of its year range, e.g. "12, 2003-2004, 90-91, 0.5"
 * gives cell 12 the value 0.5 on days 90 and 91 of 2003 and of 2004.
 */
public class CellValuesCalendar {

	private int cellIndex = -1;
	/** year -> Julian day -> value */
	private final Map<Integer, Map<Integer, Float>> values = new TreeMap<Integer, Map<Integer, Float>>();

	/**
	 * A cell index that does not parse gives index -1; a triplet whose fields do not parse is skipped.
	 * @param isSilent true to report no parse failures
	 * @throws IllegalArgumentException when the record gives one year and Julian day more than once
	 */
	public static CellValuesCalendar parseCellValuesCalendar(String line, boolean isSilent) {
		CellValuesCalendar cvc = new CellValuesCalendar();
		List<String> fields = Utils.getCsvFields(line);
		cvc.cellIndex = Utils.tryParse(fields.get(0), -1, isSilent);
		for (int i = 1; i + 2 < fields.size(); i += 3) {
			IntegerRange years = IntegerRange.parseIntegerRange(fields.get(i), 0, Integer.MAX_VALUE);
			IntegerRange jDays = IntegerRange.parseIntegerRange(fields.get(i + 1), 1, 366);
			float value = Utils.tryParse(fields.get(i + 2), Float.NaN, isSilent);
			if (years == null || jDays == null || Float.isNaN(value)) continue;
			for (int year = years.getMin(); year <= years.getMax(); year++) {
				Map<Integer, Float> yearValues = cvc.values.computeIfAbsent(year, y -> new TreeMap<Integer, Float>());
				for (int jDay = jDays.getMin(); jDay <= jDays.getMax(); jDay++) {
					if (yearValues.put(jDay, value) != null) {
						throw new IllegalArgumentException(String.format("cell %1$s has more than one value for year=%2$s jday=%3$s", cvc.cellIndex, year, jDay));
					}
				}
			}
		}
		return cvc;
	}

	public int getCellIndex() {
		return cellIndex;
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public Set<Integer> getYears() {
		return values.keySet();
	}

	public Set<Integer> getJdays(int year) {
		return values.get(year).keySet();
	}

	/**
	 * @return the cell's value on the date, or null when it has none
	 */
	public Float getValue(int year, int jDay) {
		Map<Integer, Float> yearValues = values.get(year);
		return (yearValues == null) ? null : yearValues.get(jDay);
	}
}
