/*
 * Answers whether geometries and positions overlap. A position tested against a polygon is settled
 * by an even-odd ray test on the polygon's vertex list. A pair of geometries is dispatched by type
 * to point equality, to vertex containment plus segment crossing, or to a bounding-rectangle
 * overlap test. Rings are read as edges between consecutive entries only, so a ring counts its
 * closing edge only when its last point repeats its first.
 */
package net.obdemex.sg.geom.ops;

import android.location.Location;

import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.LineString;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;
import net.obdemex.sg.geom.Rectangle;

import org.osmdroid.util.GeoPoint;

/**
 * Class that implements the Intersection operator for geometry objects
 */
public final class IntersectionOp
{

	/**
	 * GeoPoint holds coordinates as integer microdegrees, so dividing by 1e6 gives degrees, e.g.
	 * 52500000 becomes 52.5; a geometry that is not a polygon always yields false.
	 */
	public static boolean intersects(Geometry geo, GeoPoint pt)
	{
		if (geo instanceof Polygon)
		{
			return intersects((Polygon) geo, pt.getLatitudeE6() / 1e6, pt
					.getLongitudeE6()
					/ 1e6);
		}
		else
		{
			return false;
		}
	}

	public static boolean intersects(Polygon polygon, Location pt)
	{
		return intersects(polygon, pt.getLatitude(), pt.getLongitude());
	}

	private static boolean intersects(Polygon polygon, double ptlat,
			double ptlong)
	{
		boolean inside = false;
		Point[] coordinates = polygon.getPoints();
		if (coordinates == null)
		{
			return false;
		}
		else
		{
			if (coordinates.length == 0)
			{
				return false;
			}
			if (coordinates.length == 1)
			{
				// A one-point polygon matches only when both coordinates lie within 0.00001
				// degrees of the position.
				double delta = 0.00001;
				if (Math.abs(coordinates[0].getLongitude() - ptlong) < delta
						&& Math.abs(coordinates[0].getLatitude() - ptlat) < delta)
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			int coodLen = coordinates.length;
			for (int i = 0; i < coodLen - 1; i++)
			{
				Point ci = coordinates[i];
				Point cj = coordinates[i + 1];
				// Even-odd test: a ray runs east from the position, and each edge whose latitude
				// span holds ptlat and whose crossing longitude lies east of ptlong flips inside.
				// The half-open span counts a shared vertex once and rejects edges of equal
				// latitude before the division, so it never divides by zero. For a square ring
				// with corners at latitudes 0 and 10 and longitudes 0 and 10, position (5,5)
				// crosses only the eastern edge, one flip, so it is inside.
				if (((ci.getLatitude() <= ptlat && ptlat < cj.getLatitude()) || (cj
						.getLatitude() <= ptlat && ptlat < ci.getLatitude()))
						&& (ptlong < (cj.getLongitude() - ci.getLongitude())
								* (ptlat - ci.getLatitude())
								/ (cj.getLatitude() - ci.getLatitude())
								+ ci.getLongitude()))
				{
					if (!inside)
						inside = true;
					else
						inside = false;
				}
			}
		}
		return inside;
	}

	public static boolean intersects(Geometry geo, Location pt)
	{
		if (geo instanceof Polygon)
		{
			return intersects((Polygon) geo, pt.getLatitude(), pt.getLongitude());
		}
		else
		{
			return false;
		}
	}

	/**
	 * Checks run in order: a point on either side comes first, then polygon pairs, then a line
	 * string on either side; anything left is tested with the first object's bounding rectangle
	 * against the second object.
	 */
	public static boolean intersects(Geometry obj1, Geometry obj2)
	{
		if (obj1 instanceof Point)
		{
			Point pt = (Point) obj1;
			return IntersectsForPoint(pt, obj2);
		}
		else if (obj2 instanceof Point)
		{
			Point pt = (Point) obj2;
			return IntersectsForPoint(pt, obj1);
		}
		else if (obj1 instanceof Polygon && obj2 instanceof Polygon)
		{
			return IntersectsForPolygon((Polygon) obj1, (Polygon) obj2);
		}
		else if (obj1 instanceof LineString)
		{
			return IntersectsForLinearRing((LineString) obj1, obj2);
		}
		else if (obj2 instanceof LineString)
		{
			return IntersectsForLinearRing((LineString) obj2, obj1);
		}
		else
		// is rectangle
		{
			return intersectsForRectangle(obj1.getBoundRectangle(), obj2);
		}
	}

	private static boolean intersectsForRectangle(Rectangle rectangle,
			Geometry obj)
	{
		if (obj instanceof Point)
		{
			// Point containment is inclusive on all four sides: the south edge is the northwest
			// latitude minus the height, and the east edge is the northwest longitude plus the
			// width.
			return (((Point) obj).getLatitude() <= rectangle.getNorthWest()
					.getLatitude()
					&& ((Point) obj).getLongitude() >= rectangle.getNorthWest()
							.getLongitude()
					&& ((Point) obj).getLatitude() >= (rectangle.getNorthWest()
							.getLatitude() - rectangle.getHeight())
					&& ((Point) obj).getLongitude() <= (rectangle.getNorthWest()
							.getLongitude() + rectangle.getWidth()));

		}
		Rectangle otherRectangle = null;
		if (obj instanceof Rectangle)
		{
			otherRectangle = (Rectangle) obj;
		}
		else
		{
			otherRectangle = obj.getBoundRectangle();
			// This test fails only when getBoundRectangle returned null.
			if (!(otherRectangle instanceof Rectangle))
			{
				return false;
			}
		}
		// check 2 coordinates: latitudes run south by the height, longitudes east by the width
		if (between(rectangle.getNorthWest().getLatitude()
				- rectangle.getHeight(), rectangle.getNorthWest().getLatitude(),
				otherRectangle.getNorthWest().getLatitude() - otherRectangle.getHeight(),
				otherRectangle.getNorthWest().getLatitude()))
		{
			// Overlap needs both the latitude ranges and the longitude ranges to pass between.
			if (between(rectangle.getNorthWest().getLongitude(), rectangle
					.getNorthWest().getLongitude()
					+ rectangle.getWidth(), otherRectangle.getNorthWest()
					.getLongitude(), otherRectangle.getNorthWest().getLongitude()
					+ otherRectangle.getWidth()))
			{
				return true;
			}
		}
		return false;
	}

	private static boolean IntersectsForLinearRing(LineString linearRing,
			Geometry obj)
	{
		if (obj instanceof Point)
		{
			// Both branches test the vertices and segments of the line against the other object's
			// point list.
			return IntersectsForPoints(linearRing.getPoints(),
					((Point) obj).getPoints());
		}
		return IntersectsForPoints(linearRing.getPoints(), obj
				.getPoints());
	}

	private static boolean IntersectsForPoint(Point point, Geometry obj)
	{
		if (obj instanceof Point)
		{
			return point.equals(obj);
		}
		if (obj instanceof Polygon)
		{
			return IntersectsForPolygon((Polygon) obj, point);
		}
		return false;
	}

	private static boolean IntersectsForPoints(Point[] Points, Point pt)
	{
		return IntersectsForPoints(Points, pt.getLatitude(), pt.getLongitude());
	}

	private static boolean IntersectsForPoints(Point[] Points, double lat,
			double lon)
	{
		boolean inside = false;
		int coodLen = Points.length;
		// Same even-odd crossing test as the private position check above, run on a bare point
		// array.
		for (int i = 0; i < coodLen - 1; i++)
		{
			Point ci = Points[i];
			Point cj = Points[i + 1];
			if (((ci.getLatitude() <= lat && lat < cj.getLatitude()) || (cj
					.getLatitude() <= lat && lat < ci.getLatitude()))
					&& (lon < (cj.getLongitude() - ci.getLongitude())
							* (lat - ci.getLatitude())
							/ (cj.getLatitude() - ci.getLatitude())
							+ ci.getLongitude()))
			{
				if (!inside)
					inside = true;
				else
					inside = false;
			}
		}
		return inside;
	}

	/**
	 * Overlap is found in three stages, each returning at the first hit: a vertex of the first
	 * ring inside the second, a vertex of the second inside the first, then any pair of crossing
	 * segments. The vertex loops stop before the last entry, which in a closed ring repeats the
	 * first.
	 */
	private static boolean IntersectsForPoints(Point[] Points1, Point[] Points2)
	{
		int coodLen1 = Points1.length;
		for (int i = 0; i < coodLen1 - 1; i++)
		{
			if (IntersectsForPoints(Points2, Points1[i]))
			{
				return true;
			}

		}
		int coodLen2 = Points2.length;
		for (int i = 0; i < coodLen2 - 1; i++)
		{
			if (IntersectsForPoints(Points1, Points2[i]))
			{
				return true;
			}
		}
		// intersect lines
		// find line from first Points
		for (int i = 0; i < coodLen1 - 1; i++)
		{
			for (int j = 0; j < coodLen2 - 1; j++)
			{

				if (intersectsForVectors(Points1[i], Points1[i + 1],
						Points2[j], Points2[j + 1]))
				{
					return true;
				}
			}
		}

		return false;
	}

	private static boolean IntersectsForPolygon(Polygon polygon, Point pt)
	{
		return IntersectsForPoints(polygon.getPoints(), pt);
	}

	private static boolean IntersectsForPolygon(Polygon pol1, Geometry g)
	{
		return IntersectsForPoints(pol1.getPoints(), g.getPoints());
	}

	/**
	 * Solves the two segments' parametric line equations by Cramer's rule: Z is the determinant,
	 * and Ca / Z and Cb / Z are the positions along the two segments, from 0 at a start point to 1
	 * at an end point.
	 */
	public static boolean intersectsForVectors(Point p11, Point p12,
			Point p21, Point p22)
	{
		double Z = ((p12.getLatitude() - p11.getLatitude()) * (p21
				.getLongitude() - p22.getLongitude()))
				- ((p21.getLatitude() - p22.getLatitude()) * (p12.getLongitude() - p11
						.getLongitude()));
		double Ca = ((p12.getLatitude() - p11.getLatitude()) * (p21
				.getLongitude() - p11.getLongitude()))
				- ((p21.getLatitude() - p11.getLatitude()) * (p12.getLongitude() - p11
						.getLongitude()));
		double Cb = ((p21.getLatitude() - p11.getLatitude()) * (p21
				.getLongitude() - p22.getLongitude()))
				- ((p21.getLatitude() - p22.getLatitude()) * (p21.getLongitude() - p11
						.getLongitude()));

		// A zero determinant means the segments are parallel or collinear, and both cases report
		// no crossing.
		if (Z == 0)
		{
			if (Ca == 0 && Cb == 0)
			{
				// common line, segment or point
				return false;
			}
			else
			{
				// line parallel
				return false;
			}
		}
		else
		{
			double Ua = Ca / Z;
			double Ub = Cb / Z;

			// Inclusive bounds let a touch at an endpoint count. E.g. (0,0)-(2,2) against
			// (0,2)-(2,0) as (lat,lon) gives Z = 8 and Ca = Cb = 4, so both positions are 0.5 and
			// the segments cross.
			if (0 <= Ua && Ua <= 1 && 0 <= Ub && Ub <= 1)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when an endpoint of range A lies strictly inside range B; e.g. A = [2,4] and B =
	 * [3,5] pass, since 4 lies in (3,5).
	 */
	private static boolean between(double A1, double A2, double B1, double B2)
	{
		if ((A1 > B1 && A1 < B2) || (A2 > B1 && A2 < B2))
		{
			return true;
		}
		return false;
	}
}
