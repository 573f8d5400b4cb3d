/*
 * Moves an Android Location a given number of meters, either toward a destination by linear
 * interpolation of degrees or along a compass bearing. Each path builds a new Location and only
 * reads its inputs.
 */
package net.obdemex.sg.geom.ops;

import android.location.Location;

import net.obdemex.sg.geom.TileUtility;

public final class MoveOp
{
	public static Location move(Location loc, Location dest, double meters)
	{
		float distance = loc.distanceTo(dest);
		Location result = new Location(loc.getProvider());
		// Within reach the result lands on the destination. Otherwise, e.g. 200 m away with meters
		// 50, the fraction is 0.25, so a quarter of each degree difference is moved in the
		// destination's direction.
		if (distance <= meters)
		{
			result.setLatitude(dest.getLatitude());
			result.setLongitude(dest.getLongitude());
		}
		else
		{
			double partOfDistance = meters / distance;
			double latToMove = Math.abs(dest.getLatitude() - loc.getLatitude())
					* partOfDistance;
			double longToMove = Math
					.abs(dest.getLongitude() - loc.getLongitude())
					* partOfDistance;
			double newLat = 0, newLong = 0;
			if (dest.getLatitude() > loc.getLatitude())
			{
				newLat = loc.getLatitude() + latToMove;
			}
			else
			{
				newLat = loc.getLatitude() - latToMove;
			}
			if (dest.getLongitude() > loc.getLongitude())
			{
				newLong = loc.getLongitude() + longToMove;
			}
			else
			{
				newLong = loc.getLongitude() - longToMove;
			}
			result.setLatitude(newLat);
			result.setLongitude(newLong);
		}

		return result;
	}

	public static Location move(Location point, float bearing, double meters)
	{

		int course = (int) bearing;
		double moveDistanceKm = meters / 1000.0;

		// distance in degrees latitude
		double latR = TileUtility.GetDegreeDistanceLatitude(point.getLatitude(),
				point.getLongitude(), moveDistanceKm);
		double lngR = TileUtility.GetDegreeDistanceLongitude(point
				.getLatitude(), point.getLongitude(), moveDistanceKm);
		// The bearing is truncated to whole degrees and read clockwise from north: sine feeds
		// longitude and cosine latitude, so a bearing of 90 moves only east, by lngR.
		double alfa = (course * Math.PI) / 180.0;
		Location result = new Location(point);
		result
				.setLongitude((float) (point.getLongitude() + (Math.sin(alfa) * lngR)));
		result
				.setLatitude((float) (point.getLatitude() + (Math.cos(alfa) * latR)));
		return result;
	}
}
