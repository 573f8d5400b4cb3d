/*
 * Abstract base whose subclasses supply their points. The bounding box is derived from those
 * points by BoundaryOp unless a subclass overrides it, as Rectangle does.
 */
package net.obdemex.sg.geom;

import net.obdemex.sg.geom.ops.BoundaryOp;

/**
 * Base of the geometries in degrees: x is the longitude and y the latitude.
 */
public abstract class Geometry {

	/** The geometry's points; a polygon's ring is closed (its last point repeats the first). */
	public abstract Point[] getPoints();

	public Rectangle getBoundRectangle() {
		return BoundaryOp.getBoundRectangle(getPoints());
	}
}
