package net.obdemex.sg.positioning2.filter;

import android.location.Location;

/**
 * Drops a fix that is farther from the last accepted one than could be travelled since: more than
 * MAX_SPEED metres a second. Each provider has its own instance, which keeps that last fix.
 */
public class AngularSpeedFilter implements LocationFilter {

	static final float MAX_SPEED = 50;

	private Location last;

	@Override
	public synchronized Location acceptLocation(Location location) {
		if (last != null) {
			final float seconds = Math.max(1, location.getTime() - last.getTime()) / 1000f;
			if (last.distanceTo(location) / seconds > MAX_SPEED) {
				return null;
			}
		}
		last = location;
		return location;
	}

	@Override
	public String getName() {
		return "AngularSpeedFilter";
	}
}
