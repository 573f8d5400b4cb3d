/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider.modules;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Loads tiles on its own threads. The newest request is loaded first, and past the pending
 * queue's size the oldest requests are dropped.
 */
public abstract class MapTileModuleProviderBase {

	private final ExecutorService mExecutor;
	private final int mPendingQueueSize;
	private final LinkedHashMap<MapTile, MapTileRequestState> mPending = new LinkedHashMap<MapTile, MapTileRequestState>();
	private final Map<MapTile, MapTileRequestState> mWorking = new LinkedHashMap<MapTile, MapTileRequestState>();

	public MapTileModuleProviderBase(int pThreadPoolSize, int pPendingQueueSize) {
		// Threads come from the default factory here and getThreadGroupName is never read, whereas
		// osmdroid puts its loader threads in a group of that name.
		mExecutor = Executors.newFixedThreadPool(pThreadPoolSize);
		mPendingQueueSize = pPendingQueueSize;
	}

	protected abstract String getName();

	protected abstract String getThreadGroupName();

	protected abstract Runnable getTileLoader();

	public abstract boolean getUsesDataConnection();

	public abstract int getMinimumZoomLevel();

	public abstract int getMaximumZoomLevel();

	public abstract void setTileSource(ITileSource tileSource);

	public void loadMapTileAsync(MapTileRequestState pState) {
		synchronized (mPending) {
			mPending.remove(pState.getMapTile());
			mPending.put(pState.getMapTile(), pState);
			while (mPending.size() > mPendingQueueSize) {
				final MapTileRequestState dropped = mPending.values().iterator().next();
				mPending.remove(dropped.getMapTile());
				dropped.getCallback().mapTileRequestFailed(dropped);
			}
		}
		mExecutor.execute(getTileLoader());
	}

	protected void removeTileFromQueues(MapTile mapTile) {
		synchronized (mPending) {
			mPending.remove(mapTile);
			mWorking.remove(mapTile);
		}
	}

	public static class CantContinueException extends Exception {
		public CantContinueException(String message) {
			super(message);
		}
	}

	protected abstract class TileLoader implements Runnable {

		protected abstract Drawable loadTile(MapTileRequestState pState) throws CantContinueException;

		private MapTileRequestState nextTile() {
			synchronized (mPending) {
				final List<MapTile> tiles = new ArrayList<MapTile>(mPending.keySet());
				for (int i = tiles.size() - 1; i >= 0; i--) {
					if (!mWorking.containsKey(tiles.get(i))) {
						final MapTileRequestState state = mPending.get(tiles.get(i));
						mWorking.put(tiles.get(i), state);
						return state;
					}
				}
				return null;
			}
		}

		protected void tileLoaded(MapTileRequestState pState, Drawable pDrawable) {
			removeTileFromQueues(pState.getMapTile());
			pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
		}

		protected void tileLoadedFailed(MapTileRequestState pState) {
			removeTileFromQueues(pState.getMapTile());
			pState.getCallback().mapTileRequestFailed(pState);
		}

		/**
		 * In this stub each run loads one tile, a CantContinueException fails only that tile, and
		 * other exceptions are not caught; osmdroid's loader loops until no pending tile is left
		 * and clears the whole queue on that exception.
		 */
		@Override
		public final void run() {
			final MapTileRequestState state = nextTile();
			if (state == null) {
				return;
			}
			Drawable result = null;
			try {
				result = loadTile(state);
			} catch (CantContinueException e) {
				result = null;
			}
			if (result == null) {
				tileLoadedFailed(state);
			} else {
				tileLoaded(state, result);
			}
		}
	}
}
