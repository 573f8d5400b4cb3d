/*
 * Supplies map tiles for one data-provider-backed map and frames the map's zone with border and
 * placeholder tiles. The constructor builds a descriptor with the name, zoom range and tile size,
 * appends a DataProviderTileDownloader to the inherited provider list, and decodes the border
 * bitmaps. getMapTile first refuses tiles that failed within the last 30 seconds, then asks
 * getIfBorderTile, and only falls back to the inherited lookup when that returns null.
 * mapTileRequestFailed feeds the badTiles map that getMapTile reads. setDataProvider swaps the
 * downloader in place, keeping its name, zooms and container id.
 */
package net.obdemex.sg.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import microsoft.mappoint.TileSystem;

import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.geom.Rectangle;
import net.obdemex.sg.log.SGLog;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class ExcursiaMapTileProviderArray extends MapTileProviderArray {

	/**
	 * Position of the downloader in mTileProviderList, which setDataProvider uses to find and
	 * replace it; being static, the last constructed instance sets it for all.
	 */
	private static int dataProviderTileDownloaderIndex = 0;
	/**
	 * How long in milliseconds a failed tile stays in badTiles before getMapTile lets it be
	 * requested again.
	 */
	private static final Long BAD_TILE_STATE_EXPIRATION_TIME = 30000L; // 30
																		// seconds

	private Map<MapTile, Long> badTiles = new ConcurrentHashMap<MapTile, Long>(
			5);

	/**
	 * Geographic bounds of the map zone; when null, getIfBorderTile returns null for every tile,
	 * so no border or placeholder is drawn.
	 */
	private Rectangle mapZoneLatLng;
	/**
	 * Tile x/y of the zone's north-west and south-east corners, valid only for lastBorderZoom; -1
	 * there forces a first computation.
	 */
	private Point borderNWXY = null;
	private Point borderSEXY = null;
	private int lastBorderZoom = -1;
	/**
	 * Decoded once in the constructor; borderTileSAttributed stays null unless a non-empty
	 * attribution was given.
	 */
	private BitmapDrawable borderTileNW, borderTileN, borderTileNE, borderTileE, borderTileSE, borderTileS, borderTileSW,
			borderTileW, borderTileSAttributed, noTile;

	/**
	 * This class is only meant to be a holding place for the data that we need
	 * for the tile source.
	 */
	private static class TileSourceDescriptor implements ITileSource {

		String mapName;
		int minZoom;
		int maxZoom;

		public TileSourceDescriptor(String name, int minZoom, int maxZoom) {
			this.mapName = name;
			this.minZoom = minZoom;
			this.maxZoom = maxZoom;
		}

		@Override
		public int ordinal() {
			return 0;
		}

		@Override
		public String localizedName(ResourceProxy proxy) {
			return mapName;
		}

		@Override
		public String name() {
			return mapName;
		}

		/**
		 * The descriptor cannot locate or decode tiles, since path lookup and both decode methods
		 * return null; it contributes only name, zoom range and tile size.
		 */
		@Override
		public String getTileRelativeFilenameString(final MapTile tile) {
			return null;
		}

		@Override
		public Drawable getDrawable(String aFilePath)
				throws BitmapTileSourceBase.LowMemoryException {
			return null;
		}

		@Override
		public Drawable getDrawable(InputStream aTileInputStream)
				throws BitmapTileSourceBase.LowMemoryException {
			return null;
		}

		@Override
		public int getMinimumZoomLevel() {
			return minZoom;
		}

		@Override
		public int getMaximumZoomLevel() {
			return maxZoom;
		}

		@Override
		public int getTileSizePixels() {
			return SGConstants.MAP_TILE_SIZE;
		}

	}

	public ExcursiaMapTileProviderArray(String name, String attribution, int minZoom, int maxZoom, Integer containerId, DataProvider dataProvider, Rectangle mapZone,
			final Context ctx) {
		// The descriptor is built before the downloader, so getTileSource() below already reports
		// SGConstants.MAP_TILE_SIZE.
		super(new TileSourceDescriptor(name, minZoom, maxZoom), null);
		DataProviderTileDownloader mapnikProvider = new DataProviderTileDownloader(name, minZoom, maxZoom, containerId, dataProvider);
		mTileProviderList.add(mapnikProvider);
		// Recorded after the add, so it points at the downloader just appended.
		dataProviderTileDownloaderIndex = mTileProviderList.size() - 1;
		mapZoneLatLng = mapZone;
		
		borderTileNW = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_nw));
		borderTileN = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_n));
		borderTileNE = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_ne));
		borderTileE = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_e));
		borderTileSE = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_se));
		borderTileS = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_s));
		borderTileSW = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_sw));
		borderTileW = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_w));
		
		if (attribution != null && attribution.length() > 0) {						        	
			TextPaint mTextPaint = new TextPaint();
			mTextPaint.setTextSize(24);
			// Builds a south-border tile with the attribution text painted over it, the same size
			// as a map tile.
			Bitmap bitmapResult = Bitmap.createBitmap(getTileSource().getTileSizePixels(), getTileSource().getTileSizePixels(), Bitmap.Config.ARGB_8888);			
			Canvas canvas = new Canvas(bitmapResult);
			Bitmap bitmapBase = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_border_s);
	        canvas.drawBitmap(bitmapBase, 0, 0, mTextPaint);
	        int maxTextWidth = getTileSource().getTileSizePixels();
	        // Text at size 24 wraps to the tile width and is drawn from the top-left corner over
	        // the south border bitmap.
	        DynamicLayout dl = new DynamicLayout(attribution, mTextPaint, maxTextWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
	        dl.draw(canvas, null, mTextPaint, 0);
		    borderTileSAttributed = new BitmapDrawable(bitmapResult);
		}
		
		noTile = new BitmapDrawable(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.map_no_tile_old));
	}

	/**
	 * Replaces the tile downloader with one backed by the given data provider.
	 */
	public void setDataProvider(DataProvider dataProvider) {
		// The element at the stored index must be a DataProviderTileDownloader, or the cast
		// throws.
		DataProviderTileDownloader oldDataProviderTileDownloader = (DataProviderTileDownloader) mTileProviderList.remove(dataProviderTileDownloaderIndex);
		DataProviderTileDownloader mapnikProvider = new DataProviderTileDownloader(oldDataProviderTileDownloader.getMapName(),
				oldDataProviderTileDownloader.getMinimumZoomLevel(),
				oldDataProviderTileDownloader.getMaximumZoomLevel(), 
				oldDataProviderTileDownloader.getContainerId(), 
				dataProvider);
		// Reinserting at the same index keeps the downloader's order relative to any other
		// providers in the list.
		mTileProviderList.add(dataProviderTileDownloaderIndex, mapnikProvider);
	}

	@Override
	public Drawable getMapTile(final MapTile pTile) {
		// check for bad tiles
		final Long time = badTiles.get(pTile);
		// A tile that failed at time t returns null at t+20000 ms; at t+31000 ms its entry is
		// removed and the tile is looked up again.
		if (time != null) {
			// calculate diff
			final Long timediff = System.currentTimeMillis() - time;
			if (timediff <= BAD_TILE_STATE_EXPIRATION_TIME) {
				// too early to repeat the request
				return null;
			} else {
				// remove this bad state and try again
				badTiles.remove(pTile);
			}
		}
		
		// Border and placeholder tiles win over any cached or downloaded tile at the same
		// position.
		Drawable result = getIfBorderTile(pTile);
		
		if (result == null) {
			// super call
			result = super.getMapTile(pTile);
		}
		
		return result;
	}

	private Drawable getIfBorderTile(MapTile pTile) {
		BitmapDrawable result = null;
		
		if (mapZoneLatLng != null) {
			// Corner tiles are recomputed only when the zoom changes, so consecutive requests at
			// one zoom reuse them.
			if (borderNWXY == null || borderSEXY == null || lastBorderZoom != pTile.getZoomLevel()) {
				lastBorderZoom = pTile.getZoomLevel();
				borderNWXY = TileSystem.LatLongToPixelXY(
						mapZoneLatLng.getNorthWest().getLatitude(), 
						mapZoneLatLng.getNorthWest().getLongitude(), 
						pTile.getZoomLevel(), 
						null);
				// Converts the pixel point to tile coordinates, writing back into the same Point.
				TileSystem.PixelXYToTileXY(borderNWXY.x, borderNWXY.y, borderNWXY);
	
				borderSEXY = TileSystem.LatLongToPixelXY(
						mapZoneLatLng.getSouthEast().getLatitude(), 
						mapZoneLatLng.getSouthEast().getLongitude(), 
						pTile.getZoomLevel(), 
						null);
				TileSystem.PixelXYToTileXY(borderSEXY.x, borderSEXY.y, borderSEXY);
			}
		
			// With NW corner tile (10,20) and SE (12,22): (9,19) is NW, (9,21) is W, (13,23) is
			// SE, (11,19) is N, (12,23) is the attributed S tile when present, (11,23) is plain S,
			// and (8,21) gets noTile.
			if (pTile.getX() == (borderNWXY.x - 1)) {
				if (pTile.getY() == (borderNWXY.y - 1)) {
					result = borderTileNW;
				}
				else if (pTile.getY() == (borderSEXY.y + 1)) {
					result = borderTileSW;
				}
				else if (pTile.getY() >= borderNWXY.y && pTile.getY() <= borderSEXY.y) {
					result = borderTileW;
				}
			}
			else if (pTile.getX() == (borderSEXY.x + 1)) {
				if (pTile.getY() == (borderNWXY.y - 1)) {
					result = borderTileNE;
				}
				else if (pTile.getY() == (borderSEXY.y + 1)) {
					result = borderTileSE;
				}
				else if (pTile.getY() >= borderNWXY.y && pTile.getY() <= borderSEXY.y) {
					result = borderTileE;
				}
			}
			else if (pTile.getY() == (borderNWXY.y - 1) && pTile.getX() >= borderNWXY.x && pTile.getX() <= borderSEXY.x) {
				result = borderTileN;
			}
			else if (pTile.getY() == (borderSEXY.y + 1) && pTile.getX() >= borderNWXY.x && pTile.getX() <= borderSEXY.x) {
				// Only the bottom-right south tile carries the attribution; the other south tiles
				// use the plain border.
				if (borderTileSAttributed != null && pTile.getX() == borderSEXY.x) {
					result = borderTileSAttributed;
				}
				else {
					result = borderTileS;
				}
			}
			else if (pTile.getX() <= (borderNWXY.x - 1) || pTile.getX() >= (borderSEXY.x + 1) ||
					pTile.getY() <= (borderNWXY.y - 1) || pTile.getY() >= (borderSEXY.y + 1)) {								
				result = noTile;
			}
		}
		
		return result;
	}

	@Override
	public void rescaleCache(final int pNewZoomLevel, final int pOldZoomLevel,
			final Rect pViewPort) {
		// An old zoom of 0 skips rescaling, and the System.gc() below is not reached either.
		if (pOldZoomLevel == 0)
		{
			return;
		}
		try
		{
			super.rescaleCache(pNewZoomLevel, pOldZoomLevel, pViewPort);
		}
		catch (OutOfMemoryError e)
		{
			// If the rescale runs out of memory, the whole cache is cleared rather than failing
			// the zoom change. The border and no-tile bitmaps are still drawn, so they are kept.
			SGLog.e("ExcursiaTileProvider", "OutOfMemoryError while rescaling cache, clearing cache", e);
			super.clearTileCache();
		}	
		finally
		{
			// Runs after both a successful rescale and an out-of-memory clear.
			System.gc();
		}
	}

	/**
	 * Each failure overwrites the tile's timestamp, so a repeated failure restarts its 30-second
	 * block.
	 */
	@Override
	public void mapTileRequestFailed(final MapTileRequestState aState) {
		// super call
		super.mapTileRequestFailed(aState);
		// add to bad state
		badTiles.put(aState.getMapTile(), System.currentTimeMillis());
	}

	/**
	 * Clears the Tile Cache and recycles the border and placeholder bitmaps.
	 */
	@Override
	public void clearTileCache() {
		// Empties the tile cache and recycles the bitmaps behind all nine border and no-tile
		// drawables, plus the attributed tile when it exists.
		mTileCache.clear();
		borderTileNW.getBitmap().recycle();
		borderTileN.getBitmap().recycle();
		borderTileNE.getBitmap().recycle();
		borderTileE.getBitmap().recycle();
		borderTileSE.getBitmap().recycle();
		borderTileS.getBitmap().recycle();
		borderTileSW.getBitmap().recycle();
		borderTileW.getBitmap().recycle();
		noTile.getBitmap().recycle();
		
		if (borderTileSAttributed != null) {
			borderTileSAttributed.getBitmap().recycle();
		}
	}
}
