/*
 * Parses a geometry by taking the type word before the first '(' and the coordinates up to the
 * last ')'. Any runtime failure, such as a missing parenthesis, a null input or a bad number,
 * becomes an SGException naming the input; an unrecognised type falls through to the Unsupported
 * one.
 */
package net.obdemex.sg.geom.io;

import net.obdemex.sg.SGException;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.LineString;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;

import java.util.Locale;

/**
 * Reads POINT, LINESTRING and POLYGON (its exterior ring) from well-known text, x (longitude)
 * first.
 */
public class SimpleWKTReader {

	public Geometry read(String wkt) throws SGException {
		try {
			final String text = wkt.trim();
			final int open = text.indexOf('(');
			// Locale.US keeps upper-casing stable under every default locale, so "point" matches
			// POINT.
			final String type = text.substring(0, open).trim().toUpperCase(Locale.US);
			final String body = text.substring(open + 1, text.lastIndexOf(')')).trim();
			if ("POINT".equals(type)) {
				return readPoints(body)[0];
			} else if ("LINESTRING".equals(type)) {
				return new LineString(readPoints(body));
			} else if ("POLYGON".equals(type)) {
				// Only the first ring is read: in "POLYGON((0 0, 1 0, 1 1, 0 0))" that is the text
				// between the inner parentheses.
				return new Polygon(readPoints(body.substring(body.indexOf('(') + 1, body.indexOf(')'))));
			}
		} catch (RuntimeException e) {
			throw new SGException("Can't read WKT: " + wkt, e);
		}
		throw new SGException("Unsupported WKT: " + wkt);
	}

	private static Point[] readPoints(String coordinates) {
		final String[] pairs = coordinates.split(",");
		final Point[] points = new Point[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			final String[] xy = pairs[i].trim().split("\\s+");
			points[i] = new Point(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
		}
		return points;
	}
}
