/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Asks its module providers in turn for each tile that isn't cached. */
public class MapTileProviderArray extends MapTileProviderBase {

	protected final List<MapTileModuleProviderBase> mTileProviderList = new ArrayList<MapTileModuleProviderBase>();
	private final Map<MapTile, MapTileRequestState> mWorking = new HashMap<MapTile, MapTileRequestState>();

	protected MapTileProviderArray(ITileSource pTileSource, IRegisterReceiver pRegisterReceiver) {
		super(pTileSource);
	}

	@Override
	public Drawable getMapTile(MapTile pTile) {
		final Drawable cached = mTileCache.getMapTile(pTile);
		if (cached != null) {
			return cached;
		}
		final MapTileRequestState state;
		synchronized (mWorking) {
			if (mWorking.containsKey(pTile)) {
				return null;
			}
			state = new MapTileRequestState(pTile, mTileProviderList, this);
			mWorking.put(pTile, state);
		}
		loadWithNextProvider(state);
		return null;
	}

	/**
	 * Every provider is tried in turn here, whatever its zoom range; osmdroid's array skips a
	 * provider whose zoom range excludes the tile or that needs a data connection when there is
	 * none.
	 */
	private void loadWithNextProvider(MapTileRequestState state) {
		final MapTileModuleProviderBase provider = state.getNextProvider();
		if (provider == null) {
			synchronized (mWorking) {
				mWorking.remove(state.getMapTile());
			}
			super.mapTileRequestFailed(state);
		} else {
			provider.loadMapTileAsync(state);
		}
	}

	@Override
	public void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable) {
		synchronized (mWorking) {
			mWorking.remove(aState.getMapTile());
		}
		super.mapTileRequestCompleted(aState, aDrawable);
	}

	@Override
	public void mapTileRequestFailed(MapTileRequestState aState) {
		loadWithNextProvider(aState);
	}

	@Override
	public int getMinimumZoomLevel() {
		int result = Integer.MAX_VALUE;
		for (MapTileModuleProviderBase provider : mTileProviderList) {
			result = Math.min(result, provider.getMinimumZoomLevel());
		}
		return result == Integer.MAX_VALUE ? 0 : result;
	}

	@Override
	public int getMaximumZoomLevel() {
		int result = 0;
		for (MapTileModuleProviderBase provider : mTileProviderList) {
			result = Math.max(result, provider.getMaximumZoomLevel());
		}
		return result;
	}
}
