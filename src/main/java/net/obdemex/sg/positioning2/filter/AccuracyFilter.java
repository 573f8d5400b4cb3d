/*
 * Passes fixes that report no accuracy, and a fix exactly at the limit also passes: with 50 m, a
 * 50 m fix stays and a 51 m fix is dropped.
 */
package net.obdemex.sg.positioning2.filter;

import android.location.Location;

/** Drops fixes whose accuracy is worse than the given number of metres. */
public class AccuracyFilter implements LocationFilter {

	private final float maxAccuracy;

	public AccuracyFilter(float maxAccuracy) {
		this.maxAccuracy = maxAccuracy;
	}

	@Override
	public Location acceptLocation(Location location) {
		return location.hasAccuracy() && location.getAccuracy() > maxAccuracy ? null : location;
	}

	@Override
	public String getName() {
		return "AccuracyFilter";
	}
}
