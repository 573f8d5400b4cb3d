/*
 * Serves map tiles for one named custom map from a DataProvider instead of from a network tile
 * source, as an osmdroid module provider. The base class runs TileLoader instances on its worker
 * threads. Each loader asks the provider for the bitmap at the tile's x, y and zoom, using the
 * current map name and container id. It wraps the bitmap in a drawable and reports the result
 * through the request's callback. Map name and container id are read on every load, so changing
 * them through the setters affects later tile loads.
 */
package net.obdemex.sg.ui.map;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.log.SGLog;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * This class is responsible for retrieving the tiles for custom maps.
 * 
 */
public class DataProviderTileDownloader extends MapTileModuleProviderBase
{
	private DataProvider dataProvider;
	private String mapName;
	private Integer containerId;
	private int minZoom;
	private int maxZoom;

	public DataProviderTileDownloader( String aMapName, int aMinZoom,
			int aMaxZoom, Integer aContId , DataProvider aProvider )
	{
		// Two worker threads and a pending queue of up to 140 tile requests, per the osmdroid base
		// constructor.
		super(2, 140);
		this.dataProvider = aProvider;
		this.mapName = aMapName;
		this.containerId = aContId;
		this.minZoom = aMinZoom;
		this.maxZoom = aMaxZoom;
	}

	public String getMapName()
	{
		return mapName;
	}

	public void setMapName(String mapName)
	{
		this.mapName = mapName;
	}

	public Integer getContainerId()
	{
		return containerId;
	}

	public void setContainerId(Integer containerId)
	{
		this.containerId = containerId;
	}

	@Override
	protected String getName()
	{
		return "Excursia DataProvider tile loader";
	}

	@Override
	protected String getThreadGroupName()
	{
		return "downloader";
	}

	@Override
	protected Runnable getTileLoader()
	{
		return new TileLoader();
	}

	@Override
	public boolean getUsesDataConnection()
	{
		// Tiles are read through the DataProvider, so this module reports that it does not use a
		// data connection.
		return false;
	}

	@Override
	public int getMinimumZoomLevel()
	{
		return minZoom;
	}

	@Override
	public int getMaximumZoomLevel()
	{
		return maxZoom;
	}

	/**
	 * The tile source is ignored; tiles are chosen only by map name, container id, tile
	 * coordinates and zoom.
	 */
	@Override
	public void setTileSource(ITileSource tileSource)
	{
	}

	private class TileLoader extends MapTileModuleProviderBase.TileLoader
	{

		@Override
		public Drawable loadTile(MapTileRequestState aState)
				throws MapTileModuleProviderBase.CantContinueException
		{

			MapTile tile = aState.getMapTile();

			Drawable result = null;

			// A null bitmap from the provider and any Throwable it raises both end in a null
			// drawable being returned.
			try
			{
				final Bitmap bitmapResult = dataProvider.getMapTile(mapName,
						tile.getX(), tile.getY(), tile.getZoomLevel(),
						containerId);
				if (bitmapResult != null)
				{
					result = new ExpirableBitmapDrawable(bitmapResult);
				}
			}
			catch (final Throwable e)
			{
				SGLog.e("OSM","Error downloading MapTile: " + tile, e);
				result = null;
			}

			return result;
		}

		@Override
		protected void tileLoaded(MapTileRequestState pState, Drawable pDrawable)
		{
			// The tile leaves this module's queues before the callback runs, so it is no longer
			// tracked as pending when the callback sees it.
			DataProviderTileDownloader.this.removeTileFromQueues(pState
					.getMapTile());
			pState.getCallback().mapTileRequestCompleted(pState, pDrawable);
		}

	}
}
