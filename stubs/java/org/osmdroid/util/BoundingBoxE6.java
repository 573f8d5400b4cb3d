/*
 * Stand-in for the map renderer's API (osmdroid as modified for this app; no served version has
 * its members). Only what the app calls.
 */
package org.osmdroid.util;

/** A box in millionths of a degree. */
public class BoundingBoxE6 {

	private final int north, east, south, west;

	public BoundingBoxE6(int northE6, int eastE6, int southE6, int westE6) {
		this.north = northE6;
		this.east = eastE6;
		this.south = southE6;
		this.west = westE6;
	}

	/**
	 * Rounds each edge, where osmdroid's box truncates the product toward zero.
	 */
	public BoundingBoxE6(double north, double east, double south, double west) {
		this((int) Math.round(north * 1E6), (int) Math.round(east * 1E6), (int) Math.round(south * 1E6),
				(int) Math.round(west * 1E6));
	}

	public int getLatNorthE6() {
		return north;
	}

	public int getLonEastE6() {
		return east;
	}

	public int getLatSouthE6() {
		return south;
	}

	public int getLonWestE6() {
		return west;
	}
}
