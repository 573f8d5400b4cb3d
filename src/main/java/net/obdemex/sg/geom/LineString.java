/*
 * Keeps the given array itself, so getPoints returns that array and later changes to it show here.
 */
package net.obdemex.sg.geom;

/** A line through its points, in order. */
public class LineString extends Geometry {

	private final Point[] points;

	public LineString(Point[] points) {
		this.points = points;
	}

	@Override
	public Point[] getPoints() {
		return points;
	}
}
