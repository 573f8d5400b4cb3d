/*
 * Encodes a geometry as well-known binary through DataOutputStream, which is big-endian; the
 * leading byte 0 is WKB's big-endian flag. Float coordinates are widened to doubles, so reading
 * them back gives the same floats. Any geometry that is neither a Point nor a LineString goes out
 * as a one-ring POLYGON of its getPoints.
 */
package net.obdemex.sg.geom.io;

import net.obdemex.sg.SGException;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.LineString;
import net.obdemex.sg.geom.Point;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes well-known binary, big-endian: POINT (1), LINESTRING (2) and POLYGON (3, one ring).
 * A rectangle is written as a polygon.
 */
public class SimpleWKBWriter {

	static final int POINT = 1, LINESTRING = 2, POLYGON = 3;

	public byte[] write(Geometry geometry) throws SGException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		write(geometry, new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	public void write(Geometry geometry, DataOutputStream out) throws SGException {
		try {
			out.writeByte(0);
			if (geometry instanceof Point) {
				out.writeInt(POINT);
				writePoint((Point) geometry, out);
			} else {
				out.writeInt(geometry instanceof LineString ? LINESTRING : POLYGON);
				if (!(geometry instanceof LineString)) {
					out.writeInt(1);
				}
				final Point[] points = geometry.getPoints();
				// Sizes: a point takes 21 bytes, and a rectangle's five-point ring takes 1 + 4 + 4
				// + 4 + 5 × 16 = 93.
				out.writeInt(points.length);
				for (Point point : points) {
					writePoint(point, out);
				}
			}
		} catch (IOException e) {
			throw new SGException("Can't write WKB", e);
		}
	}

	private static void writePoint(Point point, DataOutputStream out) throws IOException {
		out.writeDouble(point.getLongitude());
		out.writeDouble(point.getLatitude());
	}
}
