/*
 * Stand-in for the one member of the My Tracks utility class that the app calls: a track
 * reduced with the Douglas-Peucker algorithm. Written from its caller (WalkState).
 */
package com.google.android.apps.mytracks.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationUtils {

	/** The locations that keep the track within tolerance metres of the original. */
	public static List<Location> decimate(List<Location> locations, double tolerance) {
		final int n = locations.size();
		final boolean[] keep = new boolean[n];
		if (n > 0) {
			keep[0] = keep[n - 1] = true;
			reduce(locations, 0, n - 1, tolerance, keep);
		}
		final List<Location> result = new ArrayList<Location>();
		for (int i = 0; i < n; i++) {
			if (keep[i]) {
				result.add(locations.get(i));
			}
		}
		return result;
	}

	private static void reduce(List<Location> locations, int first, int last, double tolerance, boolean[] keep) {
		double farthest = 0;
		int index = -1;
		for (int i = first + 1; i < last; i++) {
			final double d = distanceToSegment(locations.get(i), locations.get(first), locations.get(last));
			if (d > farthest) {
				farthest = d;
				index = i;
			}
		}
		if (index != -1 && farthest > tolerance) {
			keep[index] = true;
			reduce(locations, first, index, tolerance, keep);
			reduce(locations, index, last, tolerance, keep);
		}
	}

	/** Metres from p to the segment ab, on a plane tangent at a. */
	private static double distanceToSegment(Location p, Location a, Location b) {
		final double metresPerDegree = 6371000 * Math.PI / 180;
		final double cos = Math.cos(Math.toRadians(a.getLatitude()));
		final double bx = (b.getLongitude() - a.getLongitude()) * cos * metresPerDegree;
		final double by = (b.getLatitude() - a.getLatitude()) * metresPerDegree;
		final double px = (p.getLongitude() - a.getLongitude()) * cos * metresPerDegree;
		final double py = (p.getLatitude() - a.getLatitude()) * metresPerDegree;
		final double lengthSquared = bx * bx + by * by;
		final double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / lengthSquared));
		return Math.hypot(px - t * bx, py - t * by);
	}
}
