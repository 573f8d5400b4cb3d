/*
 * Decodes the big-endian bytes that SimpleWKBWriter produces back into a Point, LineString or
 * Polygon; coordinates are read as doubles and narrowed to float by Point. Truncated input
 * surfaces as an EOFException and, like any other IOException or an unknown type code, becomes an
 * SGException.
 */
package net.obdemex.sg.geom.io;

import net.obdemex.sg.SGException;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.LineString;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads what SimpleWKBWriter writes. The stream form reads exactly one geometry, so geometries
 * can stand back to back.
 */
public class SimpleWKBReader {

	public Geometry read(byte[] bytes) throws SGException {
		return read(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	public Geometry read(DataInputStream in) throws SGException {
		try {
			// The byte-order flag is skipped: DataInputStream always reads big-endian, which is
			// what the writer produces.
			in.readByte();
			final int type = in.readInt();
			if (type == SimpleWKBWriter.POINT) {
				return readPoint(in);
			} else if (type == SimpleWKBWriter.LINESTRING) {
				return new LineString(readPoints(in));
			} else if (type == SimpleWKBWriter.POLYGON) {
				// Ring count, skipped: only one ring is read.
				in.readInt();
				return new Polygon(readPoints(in));
			}
			throw new SGException("Unsupported WKB type " + type);
		} catch (IOException e) {
			throw new SGException("Can't read WKB", e);
		}
	}

	private static Point[] readPoints(DataInputStream in) throws IOException {
		final Point[] points = new Point[in.readInt()];
		for (int i = 0; i < points.length; i++) {
			points[i] = readPoint(in);
		}
		return points;
	}

	private static Point readPoint(DataInputStream in) throws IOException {
		final double longitude = in.readDouble();
		return new Point(longitude, in.readDouble());
	}
}
