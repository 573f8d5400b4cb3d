/*
 * Orders POIs by their distance from one fixed location, measured with TileUtility.Distance, and
 * puts POIs without a position after those that have one.
 */
package net.obdemex.sg.comparators;

import android.location.Location;

import java.util.Comparator;

import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.geom.TileUtility;

public class POIByDistanceComparator implements Comparator<LocalizedPOI> {
	/**
	 * When null, compare returns 0 for every pair.
	 */
	Location loc;

	public POIByDistanceComparator(Location l) {
		super();
		loc = l;
	}

	@Override
	public int compare(LocalizedPOI object1, LocalizedPOI object2) {
		int res = 1;
		if (object1.equals(object2))
			res = 0;
		else if (loc != null) {
			if (object1.getPosition() != null && object2.getPosition() != null) {
				double d1 = TileUtility.Distance(loc, object1.getPosition());
				double d2 = TileUtility.Distance(loc, object2.getPosition());
				// The nearer POI sorts first: distances 5.0 and 12.0 give -1.
				res = Double.compare(d1, d2);
			} else
				res = object1.getPosition() == object2.getPosition() ? 0
						: ((object1.getPosition() != null) ? -1 : 1);
		} else
			res = 0;

		return res;
	}

}
