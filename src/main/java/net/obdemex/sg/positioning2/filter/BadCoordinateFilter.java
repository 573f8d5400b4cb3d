/*
 * Rejects fixes by range checks on latitude and longitude alone; infinite values fail the range
 * test, while exactly ±90 or ±180 pass.
 */
package net.obdemex.sg.positioning2.filter;

import android.location.Location;

/** Drops fixes whose coordinates aren't a place: not numbers, out of range, or exactly 0,0. */
public class BadCoordinateFilter implements LocationFilter {

	@Override
	public Location acceptLocation(Location location) {
		final double lat = location.getLatitude(), lon = location.getLongitude();
		if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180 || (lat == 0 && lon == 0)) {
			return null;
		}
		return location;
	}

	@Override
	public String getName() {
		return "BadCoordinateFilter";
	}
}
