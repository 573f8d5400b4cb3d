/*
 * Projects Geometry shapes into screen-space x/y float arrays and Android Paths through a MapView
 * projection. It also strokes such arrays as half-transparent magenta outlines for debug display.
 * convertGeometryToPoints is the shared first step. The path builders join its output with line
 * segments, optionally simplifying it first with DouglasPeuckerReducer.
 */
package net.obdemex.sg.ui.map;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;

public class DebugInfoPainter
{
	private static Paint paint = null;

	public static void drawTriggerZones(Canvas c, MapView mapView, List<float[]> triggers)
	{
		for (float[] t : triggers)
		{
			drawGeometryPoints(c, mapView, t);
		}
	}

	public static void drawGeometryPoints(Canvas c,MapView mapView, float[] pts)
	{
		// One static Paint is created on the first draw and reused by every later call.
		if (paint == null)
		{
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.MAGENTA);
			paint.setStrokeWidth(2);
			paint.setStyle(Paint.Style.STROKE);
			paint.setAntiAlias(true);
			paint.setAlpha(128);
		}

		Path poly = new Path();
		poly.setFillType(Path.FillType.EVEN_ODD);

		// pts must hold at least one x/y pair and an even number of values, since the loop reads
		// pts[i + 1].
		poly.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 2)
		{
			poly.lineTo(pts[i] , pts[i + 1] );
		}
		poly.close();
		c.drawPath(poly, paint);

	}

	public static Path convertGeometryToPath(Geometry geo, boolean closePath, Projection projection)
	{
		float[] pts = convertGeometryToPoints(geo, projection);

		Path path = new Path();
		path.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 2)
		{
			path.lineTo(pts[i], pts[i + 1]);
		}

		// With closePath true, a segment from the last vertex back to the first completes the
		// outline.
		if (closePath == true)
			path.close();

		return path;
	}

	public static Path convertGeometryToPathWithTolerance(Geometry geo, boolean closePath, Projection projection,float tolerance)
	{
		float[] pts = convertGeometryToPoints(geo, projection);
		// The reducer returns the array unchanged when tolerance is zero or less, or when it holds
		// fewer than three points.
		pts = DouglasPeuckerReducer.reduceWithTolerance(pts, tolerance);

		Path path = new Path();
		path.moveTo(pts[0], pts[1]);
		for (int i = 2; i < pts.length; i += 2)
		{
			path.lineTo(pts[i], pts[i + 1]);
		}

		if (closePath == true)
			path.close();

		return path;
	}

	public static float[] convertGeometryToPoints(Geometry geo, Projection projection)
	{
		Point[] pts = geo.getPoints();

		// For n geometry points the array holds (n - 1) * 2 floats; a closed ring of 5 points,
		// whose last repeats the first, gives 8 floats for 4 vertices.
		float[] result = new float[(pts.length - 1 )* 2];
		android.graphics.Point reuse = new android.graphics.Point(0, 0);
		GeoPoint point = new GeoPoint(0, 0);

		// Degrees are scaled by 1E6 and truncated to int for the E6 GeoPoint; point and reuse are
		// refilled for each vertex rather than allocated per vertex.
		point.setCoordsE6((int) (pts[0].getLatitude() * 1E6), (int) (pts[0].getLongitude() * 1E6));
		projection.toMapPixels(point, reuse);
		result[0] = reuse.x;
		result[1] = reuse.y;
		// -1 to discard the ending point (which is equal to the starting point)
		// and a +2 offset on the result because the starting point is already in
		for (int i = 1; i < pts.length - 1; i++)
		{
			point.setCoordsE6((int) (pts[i].getLatitude() * 1E6), (int) (pts[i].getLongitude() * 1E6));
			projection.toMapPixels(point, reuse);
			result[2 + (i - 1) * 2] = reuse.x;
			result[2 + (i - 1) * 2 + 1] = reuse.y;
		}
		return result;
	}
}
