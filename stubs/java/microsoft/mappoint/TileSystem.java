/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package microsoft.mappoint;

import android.graphics.Point;

import org.osmdroid.util.GeoPoint;

/** Spherical Mercator pixel and tile maths, 256-pixel tiles, pixel 0,0 at the north-west. */
public final class TileSystem {

	private static final double MIN_LATITUDE = -85.05112878, MAX_LATITUDE = 85.05112878;
	private static final int TILE_SIZE = 256;

	private TileSystem() {
	}

	public static int getTileSize() {
		return TILE_SIZE;
	}

	public static int MapSize(int levelOfDetail) {
		return TILE_SIZE << levelOfDetail;
	}

	private static double clip(double n, double min, double max) {
		return Math.min(Math.max(n, min), max);
	}

	public static Point LatLongToPixelXY(double latitude, double longitude, int levelOfDetail, Point reuse) {
		final Point out = reuse == null ? new Point() : reuse;
		latitude = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
		longitude = clip(longitude, -180, 180);
		final double x = (longitude + 180) / 360;
		final double sinLatitude = Math.sin(latitude * Math.PI / 180);
		final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);
		final int mapSize = MapSize(levelOfDetail);
		out.x = (int) clip(x * mapSize + 0.5, 0, mapSize - 1);
		out.y = (int) clip(y * mapSize + 0.5, 0, mapSize - 1);
		return out;
	}

	public static GeoPoint PixelXYToLatLong(int pixelX, int pixelY, int levelOfDetail, GeoPoint reuse) {
		final double mapSize = MapSize(levelOfDetail);
		final double x = clip(pixelX, 0, mapSize - 1) / mapSize - 0.5;
		final double y = 0.5 - clip(pixelY, 0, mapSize - 1) / mapSize;
		final double latitude = 90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI;
		final double longitude = 360 * x;
		final GeoPoint out = reuse == null ? new GeoPoint(0, 0) : reuse;
		out.setCoordsE6((int) (latitude * 1E6), (int) (longitude * 1E6));
		return out;
	}

	public static Point PixelXYToTileXY(int pixelX, int pixelY, Point reuse) {
		final Point out = reuse == null ? new Point() : reuse;
		out.x = pixelX / TILE_SIZE;
		out.y = pixelY / TILE_SIZE;
		return out;
	}

	public static Point TileXYToPixelXY(int tileX, int tileY, Point reuse) {
		final Point out = reuse == null ? new Point() : reuse;
		out.x = tileX * TILE_SIZE;
		out.y = tileY * TILE_SIZE;
		return out;
	}
}
