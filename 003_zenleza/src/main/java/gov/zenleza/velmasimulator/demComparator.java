/*
 * Orders dem indices by descending gS.dem value. If dem[3] is 12 and dem[5] is 7, compare(3, 5)
 * returns -1, so index 3 sorts first.
 */
package gov.zenleza.velmasimulator;

import java.util.Comparator;

/***
 * demComparator
 * comparator to sort dem indices by elevation.
 */

class demComparator implements Comparator<Integer> {
	private GlobalState gS;
	
	public demComparator(GlobalState gS) {
		this.gS = gS;
	}

	@Override
	public int compare(Integer c1, Integer c2) {
		if (gS.dem[c1] > gS.dem[c2])
			return -1;
		else if (gS.dem[c1] < gS.dem[c2])
			return 1;
		else return 0;
	}

	@Override
	public boolean equals(Object c)
	{
		if (this == c)
			return true;
		else
			return false;
	}

}
