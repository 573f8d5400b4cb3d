/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider.tilesource;

public abstract class BitmapTileSourceBase implements ITileSource {

	public static final class LowMemoryException extends Exception {
		public LowMemoryException(String message) {
			super(message);
		}
	}
}
