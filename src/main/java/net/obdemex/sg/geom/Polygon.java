package net.obdemex.sg.geom;

/** A polygon given by its exterior ring, which is kept closed. */
public class Polygon extends Geometry {

	private final Point[] ring;

	public Polygon(Point[] ring) {
		// Closes an open ring by appending the first point again, so four points become five; an
		// empty or already closed array is kept as given.
		if (ring.length > 0 && !ring[0].equals(ring[ring.length - 1])) {
			final Point[] closed = new Point[ring.length + 1];
			System.arraycopy(ring, 0, closed, 0, ring.length);
			closed[ring.length] = ring[0];
			ring = closed;
		}
		this.ring = ring;
	}

	@Override
	public Point[] getPoints() {
		return ring;
	}
}
