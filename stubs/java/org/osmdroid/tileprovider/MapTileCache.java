/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

/** The most recently used tiles' pictures. */
public class MapTileCache {

	private static final int CAPACITY = 60;

	private final Map<MapTile, Drawable> tiles = new LinkedHashMap<MapTile, Drawable>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<MapTile, Drawable> eldest) {
			return size() > CAPACITY;
		}
	};

	public synchronized Drawable getMapTile(MapTile tile) {
		return tiles.get(tile);
	}

	public synchronized void putTile(MapTile tile, Drawable drawable) {
		tiles.put(tile, drawable);
	}

	public synchronized void clear() {
		tiles.clear();
	}
}
