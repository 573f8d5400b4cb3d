/*
 * Compares a fix's time with the current clock: with 10000 ms, a fix 12 s old is dropped, and a
 * fix stamped in the future passes.
 */
package net.obdemex.sg.positioning2.filter;

import android.location.Location;

/** Drops fixes older than the given age. */
public class TimeFilter implements LocationFilter {

	private final long maxAgeMs;

	public TimeFilter(long maxAgeMs) {
		this.maxAgeMs = maxAgeMs;
	}

	@Override
	public Location acceptLocation(Location location) {
		return System.currentTimeMillis() - location.getTime() > maxAgeMs ? null : location;
	}

	@Override
	public String getName() {
		return "TimeFilter";
	}
}
