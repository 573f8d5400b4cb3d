/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

/** A tile: x and y at a zoom level. */
public class MapTile {

	private final int zoomLevel, x, y;

	public MapTile(int zoomLevel, int x, int y) {
		this.zoomLevel = zoomLevel;
		this.x = x;
		this.y = y;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MapTile && ((MapTile) o).zoomLevel == zoomLevel && ((MapTile) o).x == x && ((MapTile) o).y == y;
	}

	@Override
	public int hashCode() {
		return (zoomLevel * 31 + x) * 31 + y;
	}

	@Override
	public String toString() {
		return "/" + zoomLevel + "/" + x + "/" + y;
	}
}
