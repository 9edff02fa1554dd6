/*
 * Orders gridcell objects by ascending _elevation, so lower cells come first; equal elevations
 * compare as 0.
 */
package gov.zenleza.velmasimulator;

import java.util.Comparator;

/***
 * cellComparator
 * comparator to sort grid cells by elevation
 */
class cellComparator implements Comparator<gridcell> {

	@Override
	public int compare(gridcell c1, gridcell c2) {
		if (c1._elevation < c2._elevation)
			return -1;
		else if (c1._elevation > c2._elevation)
			return 1;
		else return 0;
	}

	/**
	 * Equal only to this same comparator instance.
	 */
	@Override
	public boolean equals(Object c)
	{
		if (this == c)
			return true;
		else
			return false;
	}

}
