package net.obdemex.sg.ui.map;

import android.graphics.PointF;

public class DouglasPeuckerReducer
{
	/** Reduces a series of points to a tolerance level. @param shape Points to reduce, as x/y pairs. */
	public static float[] reduceWithTolerance(float[] shape, double tolerance)
	{
		// n counts x/y pairs. Fewer than 3 points or a non-positive tolerance returns the input
		// array itself.
		int n = shape.length / 2;
		if (tolerance <= 0 || n < 3)
		{
			return shape;
		}

		boolean[] marked = new boolean[n];
		for (int i = 1; i < n - 1; i++)
		{
			marked[i] = false;
		}
		// Both end points are always kept.
		marked[n - 1] = true;
		marked[0] = true;
		douglasPeuckerReduction(shape, marked, tolerance, 0, n - 1);
		int resSize = 0;
		for (int i = 0; i < n; i++)
		{
			if (marked[i])
			{
				resSize++;
			}
		}
		float[] newShape = new float[resSize * 2];
		int index = 0;
		for (int i = 0; i < n; i++)
		{
			if (marked[i])
			{
				newShape[index * 2] = shape[i * 2];
				newShape[index * 2 + 1] = shape[i * 2 + 1];
				index++;
			}
		}
		return newShape;
	}


	/** Marks nodes for elimination on Douglas-Peucker reduction. */
	private static void douglasPeuckerReduction(float[] shape, boolean[] marked,
			double tolerance, int firstIdx, int lastIdx)
	{

		// Nothing lies between the two indices.
		if ((lastIdx) <= firstIdx + 1)
			return;

		double maxDistance = 0;
		int indexFarthest = 0;
		PointF firstPoint = new PointF();
		firstPoint.x = shape[firstIdx * 2];
		firstPoint.y = shape[firstIdx * 2 + 1];
		PointF lastPoint = new PointF();
		lastPoint.x = shape[lastIdx * 2];
		lastPoint.y = shape[lastIdx * 2 + 1];

		for (int idx = firstIdx + 1; idx < lastIdx; idx++)
		{
			PointF point = new PointF();
			point.x = shape[idx * 2];
			point.y = shape[idx * 2 + 1];
			double distance = orthogonalDistance(point, firstPoint, lastPoint);
			if (distance > maxDistance)
			{
				maxDistance = distance;
				indexFarthest = idx;
			}
		}

		// The farthest point beyond tolerance is kept and splits the range; otherwise every point
		// in between is dropped. On equal distances the first point wins.
		if (maxDistance > tolerance)
		{
			marked[indexFarthest] = true;
			douglasPeuckerReduction(shape, marked, tolerance, firstIdx,
					indexFarthest);
			douglasPeuckerReduction(shape, marked, tolerance, indexFarthest,
					lastIdx);
		}

	}


	/** Distance of a point from a line formed by the points start and end. */
	public static double orthogonalDistance(PointF point, PointF start, PointF end)
	{
		/*
		 * Area of triangle = (base*height)/2, therefore: height =
		 * (2*area)/base.
		 * 
		 * Area of triangle = (x0(y1 - y2) + x1(y2 - y0) + x2(y0 - y1))/2
		 * 
		 * Length of base = Sqrt((x1-x2)^2 + (y1-y2)^2)
		 */

		double area;
		double length;

		// This is half the absolute shoelace sum; the final *2 turns it back into twice the area.
		area = Math.abs((1.0d * start.y * end.x + 1.0d * end.y * point.x + 1.0d * point.y * start.x
						- 1.0d * end.y * start.x - 1.0d * point.y * end.x - 1.0d * start.y * point.x) / 2.0d);

		// Coincident start and end give a zero length, so the result is Infinity, or NaN when the
		// area is also zero.
		length = Math.hypot(start.y - end.y, start.x - end.x);

		return (area / length) * 2;
	}
}
