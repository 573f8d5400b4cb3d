/*
 * Derives its other corners from the north-west one, subtracting the height because latitude falls
 * southward. For example, NW (10, 50) with width 2 and height 1 gives SE (12, 49) and centre (11,
 * 49.5).
 */
package net.obdemex.sg.geom;

/**
 * A box given by its north-west corner, its width (longitude span) and its height (latitude span).
 */
public class Rectangle extends Geometry {

	private final Point northWest;
	private final float width;
	private final float height;

	public Rectangle(Point northWest, float width, float height) {
		this.northWest = northWest;
		this.width = width;
		this.height = height;
	}

	public Point getNorthWest() {
		return northWest;
	}

	public Point getSouthEast() {
		return new Point(northWest.getLongitude() + width, northWest.getLatitude() - height);
	}

	public Point getCenter() {
		return new Point(northWest.getLongitude() + width / 2, northWest.getLatitude() - height / 2);
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	@Override
	public Point[] getPoints() {
		// Gives the corners NW, NE, SE, SW, which run clockwise on a north-up map, and closes the
		// ring by repeating NW.
		final Point se = getSouthEast();
		return new Point[] { northWest, new Point(se.getLongitude(), northWest.getLatitude()), se,
				new Point(northWest.getLongitude(), se.getLatitude()), northWest };
	}

	@Override
	public Rectangle getBoundRectangle() {
		// Already a box, so it is its own bounds.
		return this;
	}
}
