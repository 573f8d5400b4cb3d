/*
 * Checks each fix's implied speed against the fix before it, keeping that fix between calls under
 * the instance lock.
 */
package net.obdemex.sg.positioning2.filter;

import android.location.Location;

/**
 * Drops a fix that is farther from the fix before it than could be travelled since: more than
 * MAX_SPEED metres a second. A jump is dropped once; fixes that go on from where it landed pass.
 * Each provider has its own instance, which keeps the last fix.
 */
public class AngularSpeedFilter implements LocationFilter {

	static final float MAX_SPEED = 50;

	private Location last;

	@Override
	public synchronized Location acceptLocation(Location location) {
		final Location previous = last;
		last = location;
		if (previous != null) {
			// Times are in milliseconds, and equal or backward times count as 1 ms. Example: 1000
			// m in 10 s is 100 m/s, over 50, so the fix is dropped; with no time gap, any move
			// over 0.05 m is dropped.
			final float seconds = Math.max(1, location.getTime() - previous.getTime()) / 1000f;
			if (previous.distanceTo(location) / seconds > MAX_SPEED) {
				return null;
			}
		}
		return location;
	}

	@Override
	public String getName() {
		return "AngularSpeedFilter";
	}
}
