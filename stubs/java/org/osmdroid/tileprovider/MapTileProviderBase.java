/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import org.osmdroid.tileprovider.tilesource.ITileSource;

/** Gives the map view a tile's picture from its cache, or null while the tile is loaded. */
public abstract class MapTileProviderBase implements IMapTileProviderCallback {

	protected final MapTileCache mTileCache = new MapTileCache();
	protected Handler mTileRequestCompleteHandler;
	private final ITileSource mTileSource;

	protected MapTileProviderBase(ITileSource tileSource) {
		mTileSource = tileSource;
	}

	public abstract Drawable getMapTile(MapTile pTile);

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public ITileSource getTileSource() {
		return mTileSource;
	}

	public void setTileRequestCompleteHandler(Handler handler) {
		mTileRequestCompleteHandler = handler;
	}

	@Override
	public void mapTileRequestCompleted(MapTileRequestState pState, Drawable pDrawable) {
		if (pDrawable != null) {
			mTileCache.putTile(pState.getMapTile(), pDrawable);
		}
		if (mTileRequestCompleteHandler != null) {
			mTileRequestCompleteHandler.sendEmptyMessage(0);
		}
	}

	@Override
	public void mapTileRequestFailed(MapTileRequestState pState) {
		if (mTileRequestCompleteHandler != null) {
			mTileRequestCompleteHandler.sendEmptyMessage(1);
		}
	}

	/** Called on a zoom; the tiles of the new zoom are loaded anew. */
	public void rescaleCache(int pNewZoomLevel, int pOldZoomLevel, Rect pViewPort) {
	}

	public void clearTileCache() {
		mTileCache.clear();
	}
}
