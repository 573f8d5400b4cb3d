/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

import java.util.LinkedList;
import java.util.List;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

/** One tile's request, passed from provider to provider until one loads it. */
public class MapTileRequestState {

	private final MapTile mapTile;
	private final LinkedList<MapTileModuleProviderBase> providers;
	private final IMapTileProviderCallback callback;

	public MapTileRequestState(MapTile mapTile, List<MapTileModuleProviderBase> providers, IMapTileProviderCallback callback) {
		this.mapTile = mapTile;
		this.providers = new LinkedList<MapTileModuleProviderBase>(providers);
		this.callback = callback;
	}

	public MapTile getMapTile() {
		return mapTile;
	}

	public IMapTileProviderCallback getCallback() {
		return callback;
	}

	public MapTileModuleProviderBase getNextProvider() {
		return providers.poll();
	}
}
