/*
 * Data holder that serves both trigger kinds; which fields are filled depends on the constructor
 * used, and the others keep their defaults.
 */
package net.obdemex.sg.data;

import net.obdemex.sg.geom.Geometry;

/**
 * What starts a POI: a zone with the directions it may be entered in (a location trigger), or a
 * type and data such as a number or a QR code (a string trigger). Directions is a mask of 45°
 * sectors, bit k for k·45° counter-clockwise from east; -1 is any direction and 0 means standing
 * still.
 */
public class Trigger {

	String type;
	String data;
	/**
	 * As a byte, -1 has all eight sector bits set; bit 2 (value 4) is the 90° sector, north. The
	 * no-argument constructor leaves 0, which means standing still.
	 */
	byte directions;
	Geometry zone;

	public Trigger() {
	}

	/**
	 * Unboxes directions, so a null Byte throws NullPointerException.
	 */
	public Trigger(Byte directions, Geometry zone) {
		this.directions = directions;
		this.zone = zone;
	}

	public Trigger(String type, String data) {
		this.type = type;
		this.data = data;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public byte getDirections() {
		return directions;
	}

	public void setDirections(byte directions) {
		this.directions = directions;
	}

	public Geometry getZone() {
		return zone;
	}

	public void setZone(Geometry zone) {
		this.zone = zone;
	}
}
