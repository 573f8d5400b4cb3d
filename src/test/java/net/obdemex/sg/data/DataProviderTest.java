/*
 * Checks the data provider against the content server. Each test builds a new DataProvider over
 * the application, so reads come from the shared database or the network rather than memory.
 * Requests are counted by path fragment to tell a database hit from a fetch. The tests cover
 * offline reads of a stored tour, refetching after expiry, remembering unknown ids, sharing an
 * audio download in progress, search, and the POIs of a map tile.
 */
package net.obdemex.sg.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.geom.TileUtility;
import net.obdemex.sg.geom.ops.IntersectionOp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

	/**
	 * Requests accumulate over the server's life, so callers compare a count taken before with one
	 * taken after.
	 */
	private static int requestsFor(String part) {
		int count = 0;
		for (String request : TestApp.server().requests) {
			count += request.contains(part) ? 1 : 0;
		}
		return count;
	}

	private static DataProvider freshDataProvider() throws Exception {
		// Starts the server and mounts storage. A later provider reads what an earlier one stored,
		// which the offline test relies on.
		TestApp.service();
		return new DataProvider(RuntimeEnvironment.getApplication());
	}

	@Test
	public void tourStoredFromTheServerReadsBackOffline() throws Exception {
		final DataProvider online = freshDataProvider();
		online.getContainers("de", 10);
		assertEquals(9, online.getPOIs(10, "de").size());

		final DataProvider offline = freshDataProvider();
		// Offline, every value checked below must come from what the first provider stored.
		offline.setOffline(true);
		final LocalizedContainer tour = offline.getContainers("de", 10).get(10);
		assertEquals("Altstadtrundgang", tour.getName());
		assertTrue(tour.getZone() instanceof Polygon);
		assertEquals(SGConstants.CONTAINER_INTRO, tour.getRelations().get(0).getType());
		final Map<Integer, LocalizedPOI> pois = offline.getPOIs(10, "de");
		final LocalizedPOI second = pois.get(101);
		assertEquals("Geschichte 2", second.getTitle());
		assertEquals(Integer.valueOf(1101), second.getAudioId());
		// Mask 0b00011111 sets the low five sector bits.
		assertEquals((byte) 0b00011111, second.getTriggers().get(0).getDirections());
		// The zone contains 13.4042, 52.510, where the tour tests walk for POI 101.
		assertTrue(IntersectionOp.intersects(second.getTriggers().get(0).getZone(), new Point(13.4042, 52.510)));
		assertEquals("number", second.getStringTriggers().get(0).getType());
		assertEquals("2", second.getStringTriggers().get(0).getData());
		assertEquals(SGConstants.POI_CONTEXT, pois.get(103).getRelations().get(0).getType());
		assertEquals(Integer.valueOf(102), pois.get(103).getRelations().get(0).getChildId());
		// The "number" trigger with data "2" finds POI 101 alone.
		assertEquals(Arrays.asList(101), new ArrayList<Integer>(offline.findPOIsByStringTrigger("number", "2", "de", 10, true).keySet()));
	}

	@Test
	public void storedTourIsRefetchedOnlyOnceExpired() throws Exception {
		freshDataProvider().getContainers("en", 11);
		final int fetched = requestsFor("/en/container/11");
		freshDataProvider().getContainers("en", 11);
		assertEquals("a fresh tour comes from the database", fetched, requestsFor("/en/container/11"));

		final DataProvider data = freshDataProvider();
		// Backdates persist_date by 2 × 24 × 3600 × 1000 = 172,800,000 ms, two days, so the next
		// read treats the tour as expired.
		data.getDBHelper().getWritableDatabase().execSQL("UPDATE containers SET persist_date = ? WHERE id = ?",
				new Object[] { System.currentTimeMillis() - 2 * 24 * 3600 * 1000L, 11 });
		assertEquals("Squares", data.getContainers("en", 11).get(11).getName());
		// The English name above came from a new request, and the count rises by exactly one.
		assertEquals("an expired tour is fetched again", fetched + 1, requestsFor("/en/container/11"));
	}

	@Test
	public void unknownIdIsMarkedBadAndNotAskedAgain() throws Exception {
		final DataProvider data = freshDataProvider();
		data.setCacheLanguage("en");
		assertTrue(data.getPOIs(new ArrayList<Integer>(Arrays.asList(999)), "en").isEmpty());
		// The first lookup reaches the server once. The id is then remembered as bad, so the
		// repeat returns empty with no new request.
		assertEquals(1, requestsFor("/en/poi/999"));
		assertTrue(data.getPOIs(new ArrayList<Integer>(Arrays.asList(999)), "en").isEmpty());
		assertEquals(1, requestsFor("/en/poi/999"));
	}

	@Test
	public void audioAskedForAgainWhileItLoadsComesFromTheSameDownload() throws Exception {
		final DataProvider data = freshDataProvider();
		final LocalizedPOI poi = data.getPOIs(new ArrayList<Integer>(Arrays.asList(100)), "en").get(100);
		// Two requests for the same POI and format, the second made right after the first, must
		// resolve to the same File from one download.
		final Future<File> first = data.getAudioFileAsync(poi, "aac");
		final Future<File> second = data.getAudioFileAsync(poi, "aac");
		assertNotNull(second);
		assertTrue(second.get().exists());
		assertEquals(first.get(), second.get());
	}

	@Test
	public void searchAndThePOIsOfATile() throws Exception {
		final DataProvider data = freshDataProvider();
		// Searching tour 10 for "house 3" matches POI 102 only.
		assertEquals(Arrays.asList(102), data.searchPOIs("house 3", "en", 10));
		// LatLongToTileXY takes latitude first, and this zoom-14 tile holds the point where POI
		// 100 is walked.
		final TileKey tile = TileUtility.LatLongToTileXY(52.510, 13.402, 14);
		final Map<TileKey, POIList> lists = data.getPOIList(tile, 10);
		final List<Integer> pois = lists.get(tile).getPois();
		assertTrue(pois.toString(), pois.contains(100) && pois.contains(109));
		for (LocalizedPOI poi : data.getPOIs(new ArrayList<Integer>(pois), "en").values()) {
			// Every POI listed for the tile has its own position in that same zoom-14 tile.
			assertEquals(tile, TileUtility.LatLongToTileXY(poi.getPosition().getLatitude(), poi.getPosition().getLongitude(), 14));
		}
	}
}
