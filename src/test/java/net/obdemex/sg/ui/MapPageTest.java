/*
 * Robolectric tests of the map page of a running tour: tile drawing, zoom limits, marker choice
 * per zoom, the find-me button, marker taps, and tiles served offline from a downloaded package.
 * Each test starts a tour through MainScreenTest.startTour, reaches the MapView through the
 * MapPage, and polls with TestApp.waitFor, because tiles, markers and locations arrive on other
 * threads. The static helpers render the map into a bitmap, count pixels near a colour, read the
 * marker overlay by reflection, and tap a geographic point. Drawing the map inside a wait is what
 * makes the page load and place its markers.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.ui.client.ClientMainActivity;
import net.obdemex.sg.ui.map.ExcursiaLocationOverlay;
import net.obdemex.sg.ui.map.MapPage;
import net.obdemex.sg.ui.map.POIOverlayItem;
import net.obdemex.sg.ui.map.POIsOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapPageTest {

	/**
	 * Renders the map at its current size into a fresh ARGB bitmap, so its pixels can be counted.
	 */
	static Bitmap draw(MapView map) {
		final Bitmap picture = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(picture));
		return picture;
	}

	/** Pixels of about this colour. */
	static int count(Bitmap picture, int rgb) {
		int count = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				final int p = picture.getPixel(x, y);
				count += Math.abs(((p >> 16) & 0xFF) - ((rgb >> 16) & 0xFF)) + Math.abs(((p >> 8) & 0xFF) - ((rgb >> 8) & 0xFF))
						+ Math.abs((p & 0xFF) - (rgb & 0xFF)) < 24 ? 1 : 0;
			}
		}
		return count;
	}

	static MapPage map(ClientMainActivity main) {
		return (MapPage) main.getPageByTag(ClientMainActivity.MAP_TAG);
	}

	static Set<Integer> markers(MapPage page) {
		final Set<Integer> ids = new HashSet<Integer>();
		// The overlay is a private field, so it is read by reflection; each POI id is counted once
		// even if the overlay holds its marker twice.
		for (POIOverlayItem item : ReflectionHelpers.<POIsOverlay>getField(page, "poisOverlay").getItems()) {
			ids.add(item.getPoiId());
		}
		return ids;
	}

	/**
	 * Projects the point to screen pixels and sends a down and an up 50 ms later at the same spot,
	 * 6 pixels above the projected point.
	 */
	static void tap(MapView map, GeoPoint at) {
		final Point p = map.getProjection().toPixels(at, null);
		final long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, p.x, p.y - 6, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, p.x, p.y - 6, 0));
	}

	@Test
	public void mapDrawsTheServersTilesTheTrackAndTheAvatar() {
		final ClientMainActivity main = MainScreenTest.startTour();
		final MapView map = map(main).getOSMV();
		// Passes once more than 10000 pixels match the colour the test expects from the server's
		// tiles and the first overlay has built its track path.
		TestApp.waitFor("the tiles and the track's path", () -> {
			return count(draw(map), 0xF0E8D8) > 10000 && ReflectionHelpers.getField(map.getOverlayManager().get(0), "trackPath") != null;
		});
		// The tiles must have come from the server at zoom 15.
		assertTrue(TestApp.server().requests.stream().anyMatch(r -> r.contains("/content/map/town/15/")));
		assertTrue(markers(map(main)).contains(102));

		final ExcursiaLocationOverlay avatar = ReflectionHelpers.getField(map(main), "mMyLocationOverlay");
		// Walking again on every poll keeps feeding fixes until the avatar shows one; 13.405
		// degrees is 13405000 in E6 units, and the avatar must be within 10 of it.
		TestApp.waitFor("the avatar", () -> {
			TestApp.walkTo(13.405, 52.511);
			return avatar.getLocation() != null && Math.abs(avatar.getLocation().getLongitudeE6() - 13405000) < 10;
		});
	}

	@Test
	public void zoomButtonsStopAtTheLimitsAndMarkersFollowPriority() {
		final ClientMainActivity main = MainScreenTest.startTour();
		final MapView map = map(main).getOSMV();
		TestApp.waitFor("the markers", () -> {
			draw(map);
			return markers(map(main)).contains(102);
		});
		// The tour opens at zoom 15; one step out to 14 disables zoom-out, and one step back to 15
		// disables zoom-in, so these are the two limits.
		assertEquals(15, map.getZoomLevel());
		main.findViewById(R.id.zoomout).performClick();
		assertEquals(14, map.getZoomLevel());
		assertFalse(main.findViewById(R.id.zoomout).isEnabled());
		TestApp.waitFor("the markers of zoom 14", () -> {
			draw(map);
			// Marker 102 shows at zoom 15 but not at 14, where 100 and 107 show instead.
			return !markers(map(main)).contains(102) && markers(map(main)).contains(100) && markers(map(main)).contains(107);
		});
		main.findViewById(R.id.zoomin).performClick();
		assertEquals(15, map.getZoomLevel());
		assertFalse(main.findViewById(R.id.zoomin).isEnabled());
	}

	@Test
	public void findMeNeedsAFixInsideTheTourArea() {
		final ClientMainActivity main = MainScreenTest.startTour();
		main.findViewById(R.id.findme).performClick();
		// With no fix yet, find-me only shows a toast.
		assertEquals(main.getString(R.string.notification_no_location), ShadowToast.getTextOfLatestToast());

		TestApp.waitFor("a fix far away", () -> {
			// walkTo takes longitude first, while GeoPoint takes latitude first.
			TestApp.walkTo(13.30, 52.40);
			return TestApp.service().getLocationProvider().getCurrentLocation() != null;
		});
		main.findViewById(R.id.findme).performClick();
		assertEquals(main.getString(R.string.notification_outside_excursion_area), ShadowToast.getTextOfLatestToast());

		final MapView map = map(main).getOSMV();
		map.getController().setCenter(new GeoPoint(52.513, 13.399));
		TestApp.waitFor("a fix in the area", () -> {
			TestApp.walkTo(13.41, 52.51);
			// The previous fix was at 13.30, so an exact 13.41 proves the new fix has arrived.
			return TestApp.service().getLocationProvider().getCurrentLocation().getLongitude() == 13.41;
		});
		main.findViewById(R.id.findme).performClick();
		// Find-me recentres the map on the fix; 100 E6 units is 0.0001 degrees of longitude.
		TestApp.waitFor("the map on the walker", () -> Math.abs(map.getMapCenter().getLongitudeE6() - 13410000) < 100);
	}

	@Test
	public void tappingAMarkerOpensThePOIAndTappingSeveralListsThem() {
		final ClientMainActivity main = MainScreenTest.startTour();
		final MapView map = map(main).getOSMV();
		map.getController().setCenter(new GeoPoint(52.510, 13.4064));
		TestApp.waitFor("the markers", () -> {
			draw(map);
			return markers(map(main)).contains(102);
		});
		tap(map, new GeoPoint(52.510, 13.4064));
		final Intent[] started = new Intent[1];
		// A one-element array lets the lambda hand out the intent it found.
		TestApp.waitFor("the POI screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(SGConstants.SHOW_POISCREEN_ACTION, started[0].getAction());
		assertEquals("Story 3", started[0].getStringExtra("poiname"));

		main.findViewById(R.id.zoomout).performClick();
		map.getController().setCenter(new GeoPoint(52.510, 13.4015));
		TestApp.waitFor("the markers of zoom 14", () -> {
			draw(map);
			return markers(map(main)).contains(109) && markers(map(main)).contains(100);
		});
		tap(map, new GeoPoint(52.510, 13.4015));
		final ListView balloons = main.findViewById(R.id.mappoilist);
		// The intro starts playing while the markers load, and the overlay can then hold its marker twice.
		// The loader refills the overlay's list on its own thread: a tap that meets a refill is made again.
		final Set<Integer> both = new HashSet<Integer>(Arrays.asList(100, 109));
		final int[] checks = new int[1];
		TestApp.waitFor("the list of the markers", () -> {
			final Set<Integer> listed = new HashSet<Integer>();
			// Until the list is shown and has an adapter the set stays empty and the wait keeps
			// polling.
			for (int i = 0; balloons.isShown() && balloons.getAdapter() != null && i < balloons.getAdapter().getCount(); i++) {
				listed.add(((POIOverlayItem) balloons.getAdapter().getItem(i)).getPoiId());
			}
			// Every 30th poll with the wrong set taps again.
			if (++checks[0] % 30 == 0 && !listed.equals(both)) {
				tap(map, new GeoPoint(52.510, 13.4015));
			}
			return listed.equals(both);
		});
	}

	@Test
	public void downloadedTourDrawsItsTilesFromThePackage() {
		final ContainerView card = DownloadTest.oldTownWalk();
		card.findViewById(R.id.downloadButton).performClick();
		// Short-circuit order: the disk state is only read once agreeToWarning returns false.
		TestApp.waitFor("the download", () -> !DownloadTest.agreeToWarning()
				&& TestApp.service().getAppState().getContainerState(DownloadTest.WALK).getDiskState() == 2);
		TestApp.waitFor("the offline start", () -> card.findViewById(R.id.startButtonOffline).isShown());
		card.findViewById(R.id.startButtonOffline).performClick();
		final Intent[] next = new Intent[1];
		// Either a warning is still being agreed to, or the next started activity must be the main
		// screen; its intent is kept in next[0] to build that activity.
		TestApp.waitFor("the main screen", () -> DownloadTest.agreeToWarning()
				|| (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
						&& next[0].getComponent().getClassName().equals(ClientMainActivity.class.getName()));
		final ClientMainActivity main = org.robolectric.Robolectric.buildActivity(ClientMainActivity.class, next[0]).setup().get();
		TestApp.waitFor("the pages", () -> main.getPageByTag(ClientMainActivity.MAP_TAG) != null);
		assertTrue(TestApp.service().getDataProvider().isOffline());
		// Map requests made so far; the count must not change while the package's tiles draw.
		final int mapRequests = (int) TestApp.server().requests.stream().filter(r -> r.contains("/content/map/")).count();
		final MapView map = map(main).getOSMV();
		// A different colour from the server's tiles, so matching pixels show the package's own
		// tiles.
		TestApp.waitFor("the package's tiles", () -> count(draw(map), 0xD8E8D0) > 10000);
		assertEquals(mapRequests, TestApp.server().requests.stream().filter(r -> r.contains("/content/map/")).count());
	}
}
