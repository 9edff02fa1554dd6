package gov.zenleza.velmasimulator;

/**
 * When a mapped disturbance occurs in the cells that share this record: every occursFrequency
 * years, counted from knownOccursYear. A frequency of 0 or less means never. Records with equal
 * values are equal, so a table holds each distinct record once.
 */
public class OccurrenceDataRecord {

	private final int occursFrequency;
	private final int knownOccursYear;

	public OccurrenceDataRecord(int occursFrequency, int knownOccursYear) {
		this.occursFrequency = occursFrequency;
		this.knownOccursYear = knownOccursYear;
	}

	public int getOccursFrequency() {
		return occursFrequency;
	}

	public int getKnownOccursYear() {
		return knownOccursYear;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OccurrenceDataRecord)) {
			return false;
		}
		OccurrenceDataRecord other = (OccurrenceDataRecord) obj;
		return occursFrequency == other.occursFrequency && knownOccursYear == other.knownOccursYear;
	}

	@Override
	public int hashCode() {
		return 31 * occursFrequency + knownOccursYear;
	}
}
