/*
 * Stores its coordinates as floats, so doubles passed in lose precision past about seven
 * significant digits; equals compares those floats exactly.
 */
package net.obdemex.sg.geom;

/**
 * A point, longitude first, kept as floats as it is read. toString() gives "POINT(lon lat)", which Point(String) reads back.
 */
public class Point extends Geometry {

	private final float longitude;
	private final float latitude;

	public Point(double longitude, double latitude) {
		this.longitude = (float) longitude;
		this.latitude = (float) latitude;
	}

	public Point(String text) {
		// Takes the text between the first '(' and the last ')' and splits it on whitespace, so
		// "POINT( 13.4  52.5 )" gives 13.4 and 52.5; tokens after the second are ignored.
		final String[] xy = text.substring(text.indexOf('(') + 1, text.lastIndexOf(')')).trim().split("\\s+");
		this.longitude = Float.parseFloat(xy[0]);
		this.latitude = Float.parseFloat(xy[1]);
	}

	public float getLongitude() {
		return longitude;
	}

	public float getLatitude() {
		return latitude;
	}

	@Override
	public Point[] getPoints() {
		return new Point[] { this };
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Point && ((Point) o).longitude == longitude && ((Point) o).latitude == latitude;
	}

	@Override
	public int hashCode() {
		return Float.floatToIntBits(longitude) * 31 + Float.floatToIntBits(latitude);
	}

	@Override
	public String toString() {
		return "POINT(" + longitude + " " + latitude + ")";
	}
}
