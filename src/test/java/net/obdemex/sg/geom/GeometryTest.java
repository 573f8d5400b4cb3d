/*
 * Checks the geometry layer: WKT text is parsed into Point, LineString and Polygon, and those
 * geometries are written to WKB and read back. It also computes tile indices, tile rectangles and
 * distances for known coordinates, and tests IntersectionOp on zones and boxes. WKT and Point's
 * constructor take longitude first, while the location helper and TileUtility take latitude first.
 */
package net.obdemex.sg.geom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;
import android.location.Location;

import net.obdemex.sg.SGException;
import net.obdemex.sg.geom.io.SimpleWKBReader;
import net.obdemex.sg.geom.io.SimpleWKBWriter;
import net.obdemex.sg.geom.io.SimpleWKTReader;
import net.obdemex.sg.geom.ops.IntersectionOp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

	/**
	 * A square of about 0.01° a side over longitude 13.40–13.41 and latitude 52.51–52.52. It is
	 * closed by repeating its first corner, which is the north-west one.
	 */
	private static final String ZONE = "POLYGON((13.40 52.52, 13.41 52.52, 13.41 52.51, 13.40 52.51, 13.40 52.52))";

	@Test
	public void wktReadsEachTypeLongitudeFirst() throws Exception {
		final SimpleWKTReader reader = new SimpleWKTReader();
		final Point point = (Point) reader.read("POINT(13.405 52.52)");
		// The delta is 0 against a float literal, so the test expects coordinates kept at float
		// precision: 13.405 must equal 13.405f exactly.
		assertEquals(13.405f, point.getLongitude(), 0);
		assertEquals(52.52f, point.getLatitude(), 0);
		// The toString output must parse back through the String constructor to an equal point.
		assertEquals(point, new Point(point.toString()));

		final Geometry line = reader.read("LINESTRING (13.40 52.52, 13.41 52.53, 13.42 52.52)");
		assertTrue(line instanceof LineString);
		assertEquals(3, line.getPoints().length);

		final Geometry zone = reader.read(ZONE);
		assertTrue(zone instanceof Polygon);
		assertEquals(new Point(13.40, 52.52), zone.getPoints()[0]);
		// The bound rectangle spans the extremes of the points. North-west is (min longitude
		// 13.40, max latitude 52.52) and south-east is (13.41, 52.51).
		final Rectangle box = zone.getBoundRectangle();
		assertEquals(new Point(13.40f, 52.52f), box.getNorthWest());
		assertEquals(new Point(13.41f, 52.51f), box.getSouthEast());
	}

	@Test
	public void wktThatCantBeReadThrows() {
		// Three inputs must each end in SGException: a point with one coordinate, a type the
		// reader doesn't know, and text that isn't WKT. fail(text) names any input that gets
		// through.
		for (String text : new String[] { "POINT(13.4)", "CIRCLE(1 2, 3)", "nonsense" }) {
			try {
				new SimpleWKTReader().read(text);
				fail(text);
			} catch (SGException expected) {
			}
		}
	}

	@Test
	public void wkbStreamReadsEachGeometryBackToBack() throws Exception {
		final SimpleWKTReader wkt = new SimpleWKTReader();
		final Geometry[] geometries = { wkt.read("POINT(13.405 52.52)"), wkt.read("LINESTRING(1 2, 3 4)"), wkt.read(ZONE) };
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		// Every geometry is written twice in a row, so the reader must stop at the exact end of
		// each record. Reading a byte too many or too few would misalign the next read.
		for (Geometry geometry : geometries) {
			new SimpleWKBWriter().write(geometry, out);
			new SimpleWKBWriter().write(geometry, out);
		}
		final DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		for (Geometry geometry : geometries) {
			for (int twice = 0; twice < 2; twice++) {
				final Geometry read = new SimpleWKBReader().read(in);
				assertEquals(geometry.getClass(), read.getClass());
				assertArrayEquals(geometry.getPoints(), read.getPoints());
			}
		}
		// Nothing may be left in the stream after the six reads.
		assertEquals(0, in.available());
		// The one-argument write returns the encoding itself, which the reader also accepts.
		assertArrayEquals(geometries[2].getPoints(),
				new SimpleWKBReader().read(new SimpleWKBWriter().write(geometries[2])).getPoints());
	}

	@Test
	public void tileMathsMatchKnownTiles() throws Exception {
		// Slippy-map numbering: x = floor((13.405 + 180) / 360 · 2^14) = floor(8802.07) = 8802.
		// Latitude 52.52 at zoom 14 is expected in row 5373.
		assertEquals(new TileKey(8802, 5373, 14), TileUtility.LatLongToTileXY(52.52, 13.405, 14));
		// At zoom 1, a point just south of the equator and just east of the prime meridian falls
		// in the south-east quarter, tile (1, 1).
		assertEquals(new TileKey(1, 1, 1), TileUtility.LatLongToTileXY(-0.1, 0.1, 1));

		// The tile polygon is closed, so it has five points. Point 0 is the north-west corner and
		// point 2 the south-east one.
		final Point[] tile = TileUtility.GetTileRect(8802, 5373, 14).getPoints();
		assertEquals(5, tile.length);
		// West edge: 8802 / 2^14 · 360 − 180 = 13.4033203125. The east edge uses 8803, which gives
		// 13.42529296875.
		assertEquals(13.4033203125, tile[0].getLongitude(), 1e-5);
		assertEquals(13.42529296875, tile[2].getLongitude(), 1e-5);
		assertTrue(tile[0].getLatitude() > 52.52 && tile[2].getLatitude() < 52.52);

		// The tile range is inclusive. Left and top come from the zone's north-west corner, and
		// right and bottom from the tile holding its south-east corner, all at zoom 16.
		final Rect range = TileUtility.PolygonToTileRect((Polygon) new SimpleWKTReader().read(ZONE), 16);
		assertEquals(TileUtility.LatLongToTileXY(52.52, 13.40, 16).getX(), range.left);
		assertEquals(TileUtility.LatLongToTileXY(52.52, 13.40, 16).getY(), range.top);
		assertEquals(TileUtility.LatLongToTileXY(52.51, 13.41, 16).getX(), range.right);
		assertEquals(TileUtility.LatLongToTileXY(52.51, 13.41, 16).getY(), range.bottom);

		// 0.01° of latitude is about 1112 m, accepted within 2 m.
		assertEquals(1112, TileUtility.Distance(new Point(13.40, 52.52), new Point(13.40, 52.51)), 2);
		// The expected values show the distance argument is in kilometres. 1.112 km north is 0.01°
		// of latitude. 0.677 km east is 0.01° of longitude, because at latitude 52.52 a degree of
		// longitude is cos(52.52°) ≈ 0.608 times as long as one of latitude.
		assertEquals(0.01, TileUtility.GetDegreeDistanceLatitude(52.52, 13.4, 1.112), 1e-4);
		assertEquals(0.01, TileUtility.GetDegreeDistanceLongitude(52.52, 13.4, 0.677), 1e-4);
	}

	@Test
	public void pointInsideAndOutsideZone() throws Exception {
		final Geometry zone = new SimpleWKTReader().read(ZONE);
		// location takes latitude first, Point takes longitude first. 52.525 lies north of the
		// zone's top edge at 52.52, and 13.415 lies east of its edge at 13.41.
		assertTrue(IntersectionOp.intersects(zone, location(52.515, 13.405)));
		assertFalse(IntersectionOp.intersects(zone, location(52.525, 13.405)));
		assertTrue(IntersectionOp.intersects(zone, new Point(13.405, 52.515)));
		assertFalse(IntersectionOp.intersects(zone, new Point(13.415, 52.515)));
	}

	@Test
	public void boxesOverlapSouthByHeightAndEastByWidth() {
		// Take the corner as north-west, as the test's name has it. Then wide covers longitude
		// 10–12 and latitude 49–50. The box at (11, 49.5) covers longitude 11–13 and latitude
		// 48.5–49.5, so it overlaps. The box at (11, 51.5) covers latitude 50.5–51.5, so it does
		// not.
		final Rectangle wide = new Rectangle(new Point(10, 50), 2, 1);
		assertTrue(IntersectionOp.intersects(wide, new Rectangle(new Point(11, 49.5), 2, 1)));
		assertFalse(IntersectionOp.intersects(wide, new Rectangle(new Point(11, 51.5), 2, 1)));
	}

	/**
	 * Builds a Location from latitude then longitude, the reverse of Point's argument order.
	 */
	private static Location location(double lat, double lon) {
		final Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(lon);
		return location;
	}
}
