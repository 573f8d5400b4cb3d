/*
 * Converts between coordinates and web-map tiles, and measures distances on a sphere of radius
 * 6371 km. Tile numbers grow east in x and south in y, with 2^zoom tiles a side, so zoom must stay
 * below 31 for 1 << zoom to fit an int.
 */
package net.obdemex.sg.geom;

import android.graphics.Rect;
import android.location.Location;

/**
 * Distances on the earth and the tile maths of the web maps (spherical Mercator, 2^zoom tiles a
 * side).
 */
public final class TileUtility {

	private static final double EARTH_RADIUS_KM = 6371.0;
	private static final double KM_PER_DEGREE = EARTH_RADIUS_KM * Math.PI / 180.0;

	private TileUtility() {
	}

	/** Great-circle distance in metres. */
	public static double Distance(Point a, Point b) {
		return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	public static double Distance(Location a, Point b) {
		return distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		final double dLat = Math.toRadians(lat2 - lat1);
		final double dLon = Math.toRadians(lon2 - lon1);
		final double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Haversine formula. The min(1, …) keeps rounding from pushing asin's argument above 1 for
		// near-antipodal points, and the factor 1000 turns the radius in km into metres.
		return 2 * EARTH_RADIUS_KM * 1000 * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	/** How many degrees of latitude km kilometres span. */
	public static double GetDegreeDistanceLatitude(double lat, double lon, double km) {
		return km / KM_PER_DEGREE;
	}

	/** How many degrees of longitude km kilometres span at this latitude. */
	public static double GetDegreeDistanceLongitude(double lat, double lon, double km) {
		// One degree spans about 111.2 km at the equator. At latitude 60° the cosine halves that,
		// so 1 km spans about 0.018° of longitude, and the value grows without bound toward the
		// poles.
		return km / (KM_PER_DEGREE * Math.cos(Math.toRadians(lat)));
	}

	public static TileKey LatLongToTileXY(double lat, double lon, int zoom) {
		final int n = 1 << zoom;
		final double latRad = Math.toRadians(lat);
		final int x = (int) Math.floor((lon + 180.0) / 360.0 * n);
		final int y = (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n);
		// Clamping keeps edge inputs inside the grid: at zoom 1, longitude 180 gives x = 2, which
		// is stored as 1, and latitudes beyond the Mercator limit land in the first or last row.
		return new TileKey(Math.max(0, Math.min(n - 1, x)), Math.max(0, Math.min(n - 1, y)), zoom);
	}

	/** The tile as a closed polygon, from its north-west corner clockwise. */
	public static Polygon GetTileRect(int x, int y, int zoom) {
		// Inverse of LatLongToTileXY at tile corners: tile (1, 1) at zoom 1 spans longitude 0 to
		// 180 and latitude 0 down to about -85.05.
		final double west = tileLongitude(x, zoom), east = tileLongitude(x + 1, zoom);
		final double north = tileLatitude(y, zoom), south = tileLatitude(y + 1, zoom);
		return new Polygon(new Point[] { new Point(west, north), new Point(east, north), new Point(east, south),
				new Point(west, south), new Point(west, north) });
	}

	/** The tiles that cover the polygon: left..right are x and top..bottom are y, both inclusive. */
	public static Rect PolygonToTileRect(Polygon polygon, int zoom) {
		final Rectangle box = polygon.getBoundRectangle();
		final TileKey nw = LatLongToTileXY(box.getNorthWest().getLatitude(), box.getNorthWest().getLongitude(), zoom);
		final TileKey se = LatLongToTileXY(box.getSouthEast().getLatitude(), box.getSouthEast().getLongitude(), zoom);
		return new Rect(nw.getX(), nw.getY(), se.getX(), se.getY());
	}

	private static double tileLongitude(int x, int zoom) {
		return x * 360.0 / (1 << zoom) - 180.0;
	}

	private static double tileLatitude(int y, int zoom) {
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2.0 * y / (1 << zoom)))));
	}
}
