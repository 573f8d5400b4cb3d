/*
 * Finds the bounding rectangle of a point array in one pass over it, keeping longitude as x and
 * latitude as y.
 */
package net.obdemex.sg.geom.ops;

import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Rectangle;

/**
 * Class that implements the Boundary operator for geometry objects
 */
public final class BoundaryOp
{

	public static Rectangle getBoundRectangle(Point[] coords)
	{

		float minx = Float.MAX_VALUE;
		float miny = Float.MAX_VALUE;
		float maxx = -Float.MAX_VALUE;
		float maxy = -Float.MAX_VALUE;
		for (int i = 0; i < coords.length; i++)
		{
			if (coords[i].getLongitude() > maxx)
				maxx = coords[i].getLongitude();
			if (coords[i].getLongitude() < minx)
				minx = coords[i].getLongitude();

			if (coords[i].getLatitude() > maxy)
				maxy = coords[i].getLatitude();
			if (coords[i].getLatitude() < miny)
				miny = coords[i].getLatitude();

		}
		// The northwest corner is the least longitude with the greatest latitude; e.g. points
		// (1,5) and (3,2) as (lon,lat) give corner (1,5), width 2 and height 3.
		return (new Rectangle(new Point(minx, maxy), maxx - minx, maxy - miny));
	}

}
