/*
 * Builds the area ahead of a moving position. Without speed or bearing it is just the position
 * itself; otherwise it is a closed five-point wedge from the position out to a speed-scaled
 * radius, spanning the heading ±45 degrees.
 */
package net.obdemex.sg.geom.ops;

import android.location.Location;

import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;
import net.obdemex.sg.geom.TileUtility;

public final class PreloadZoneOp
{

	public static Geometry calculatePreloadArea(Location point)
	{
		if (!point.hasSpeed() || !point.hasBearing())
		{
			return new Point(point.getLongitude(), point.getLatitude());
		}

		float speed = point.getSpeed();
		int course = (int) point.getBearing();
		// Speed is floored at 5 and divided by 90 for a radius in km, then held within 0.05 to
		// 0.3; e.g. 18 gives 0.2, and 30 gives 0.333, which is cut to 0.3.
		if (speed <= 5)
		{
			speed = 5;
		}
		Point[] points = new Point[5];
		double preloadDistanceKm = speed / 90.0f;
		if (preloadDistanceKm < 0.05)
		{
			preloadDistanceKm = 0.05;
		}
		if (preloadDistanceKm > 0.3)
		{
			preloadDistanceKm = 0.3;
		}
		// distance in degrees latitude
		double latR = TileUtility.GetDegreeDistanceLatitude(point.getLatitude(),
				point.getLongitude(), preloadDistanceKm);
		double lngR = TileUtility.GetDegreeDistanceLongitude(point
				.getLatitude(), point.getLongitude(), preloadDistanceKm);
		double alfa = (course * Math.PI) / 180.0, delta = Math.PI / 4;
		// Repeating the start point as the last vertex closes the ring, since IntersectionOp reads
		// edges only between consecutive points.
		points[0] = new Point(point.getLongitude(), point.getLatitude());
		points[4] = new Point(point.getLongitude(), point.getLatitude());
		points[1] = new Point((float) (point.getLongitude() + (Math
				.sin(alfa - delta))
				* lngR), (float) (point.getLatitude() + (Math.cos(alfa - delta))
				* latR));
		points[2] = new Point((float) (point.getLongitude() + (Math.sin(alfa))
				* lngR), (float) (point.getLatitude() + (Math.cos(alfa)) * latR));
		points[3] = new Point((float) (point.getLongitude() + (Math
				.sin(alfa + delta))
				* lngR), (float) (point.getLatitude() + (Math.cos(alfa + delta))
				* latR));
		return new Polygon(points);
	}
}
