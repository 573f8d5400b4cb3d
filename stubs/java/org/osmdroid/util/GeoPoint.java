/*
 * Stand-in for the map renderer's API (osmdroid as modified for this app; no served version has
 * its members). Only what the app calls.
 */
package org.osmdroid.util;

import android.location.Location;

import org.osmdroid.api.IGeoPoint;

/** A position kept in millionths of a degree. */
public class GeoPoint implements IGeoPoint {

	private int latitudeE6;
	private int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	/**
	 * Rounds to the nearest millionth, where osmdroid's GeoPoint truncates: 0.0000009 degrees
	 * gives 1 here and 0 there.
	 */
	public GeoPoint(double latitude, double longitude) {
		this((int) Math.round(latitude * 1E6), (int) Math.round(longitude * 1E6));
	}

	public GeoPoint(Location location) {
		this(location.getLatitude(), location.getLongitude());
	}

	public void setCoordsE6(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public void setLatitudeE6(int latitudeE6) {
		this.latitudeE6 = latitudeE6;
	}

	public void setLongitudeE6(int longitudeE6) {
		this.longitudeE6 = longitudeE6;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GeoPoint && ((GeoPoint) o).latitudeE6 == latitudeE6 && ((GeoPoint) o).longitudeE6 == longitudeE6;
	}

	@Override
	public int hashCode() {
		return latitudeE6 * 31 + longitudeE6;
	}

	@Override
	public String toString() {
		return latitudeE6 + "," + longitudeE6;
	}

	@Override
	public int getLatitudeE6() {
		return latitudeE6;
	}

	@Override
	public int getLongitudeE6() {
		return longitudeE6;
	}
}
