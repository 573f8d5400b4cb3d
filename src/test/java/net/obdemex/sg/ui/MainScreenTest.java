/*
 * Drives the main screen of a running tour: starting it from the catalogue, pausing, resuming and
 * finishing, replay and skip, the POI list and its search, and the POI dialog. It also covers the
 * notification bar, the tracks pager, the numpad, the tutorial, the rating card, the local-area
 * offer and the end of a trial. Most tests begin with startTour, which buys and opens the Old Town
 * Walk and builds ClientMainActivity from the intent the catalogue started. Walking is simulated
 * through TestApp, and a Heard listener on the audio manager records which POIs were played.
 * Intents sent to a running activity are handed to onNewIntent by the test.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.content.Intent;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.comparators.POIByDistanceComparator;
import net.obdemex.sg.data.ExcursionTrack;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.ui.dialogs.POIViewDialogFragment;
import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.ui.client.ClientMainActivity;
import net.obdemex.sg.ui.map.MapPage;
import net.obdemex.sg.ui.map.POIsOverlay;
import net.obdemex.sg.ui.map.TracksPagesAdapter;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** From the start, through the catalogue's card of the Old Town Walk, to the main screen. */
	static ClientMainActivity startTour() {
		// The tour is started online, without downloading it first.
		final ContainerView card = DownloadTest.oldTownWalk();
		card.findViewById(R.id.startButtonOnline).performClick();
		final Intent[] next = new Intent[1];
		// Each poll takes the next started activity and keeps waiting until it is
		// ClientMainActivity; other started activities are passed over.
		TestApp.waitFor("the main screen", () -> DownloadTest.agreeToWarning()
				|| (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
						&& next[0].getComponent().getClassName().equals(ClientMainActivity.class.getName()));
		// A fresh start is expected to carry the NEW_MAP action.
		assertEquals("net.obdemex.sg.ui.map.NEW_MAP", next[0].getAction());
		final ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class, next[0]).setup().get();
		// The pages are not there right after setup; the wait ends once the map page exists.
		TestApp.waitFor("the pages", () -> main.getPageByTag(ClientMainActivity.MAP_TAG) != null);
		return main;
	}

	@Test
	public void startingATourOpensTheMainScreenWithMapAndList() {
		final ClientMainActivity main = startTour();
		// The service's logic thread is started once the main screen is up, and the map page is
		// the one shown.
		assertEquals(MainLogicThread.STATE_STARTED, TestApp.service().getMLT().getMLTState());
		assertTrue(main.getPageByTag(ClientMainActivity.MAP_TAG) instanceof MapPage);
		assertTrue(main.getPageByTag(ClientMainActivity.LIST_TAG) instanceof POIListPage);
		assertTrue(main.isCurrentPage(ClientMainActivity.MAP_TAG));
	}

	@Test
	public void onOffPausesAndResumesAndFinishAsksFirst() {
		final ClientMainActivity main = startTour();
		final MainLogicThread mlt = TestApp.service().getMLT();
		// One button toggles the tour. The first click pauses and shows the paused button pane;
		// the second resumes and shows the normal pane.
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the pause", () -> mlt.getMLTState() == MainLogicThread.STATE_PAUSED
				&& main.findViewById(R.id.playerpane_paused_buttons).isShown());
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the resume", () -> mlt.getMLTState() == MainLogicThread.STATE_STARTED
				&& main.findViewById(R.id.playerpane_buttons).isShown());

		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the paused buttons", () -> main.findViewById(R.id.playerpane_paused_buttons).isShown());
		// Finish is pressed from the paused pane. It opens a confirmation, and the state stays
		// paused until that is confirmed.
		main.findViewById(R.id.finishButton).performClick();
		final SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(MainLogicThread.STATE_PAUSED, mlt.getMLTState());
		confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// Confirming stops the logic thread, finishes the activity and starts the catalogue.
		TestApp.waitFor("the end of the tour", () -> mlt.getMLTState() == MainLogicThread.STATE_STOPPED);
		assertTrue(main.isFinishing());
		assertEquals(DigestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void justPauseAndTheCatalogueButtonKeepTheTour() {
		final ClientMainActivity main = startTour();
		final MainLogicThread mlt = TestApp.service().getMLT();
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the paused buttons", () -> main.findViewById(R.id.playerpane_paused_buttons).isShown());
		main.findViewById(R.id.finishButton).performClick();
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		// Cancelling the confirmation keeps the tour paused but still opens the catalogue, as the
		// catalogue button does.
		assertEquals(MainLogicThread.STATE_PAUSED, mlt.getMLTState());
		assertEquals(DigestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.gotoDigest).performClick();
		assertEquals(MainLogicThread.STATE_PAUSED, mlt.getMLTState());
		assertEquals(DigestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replayAndSkipThePlayingPOI() {
		final ClientMainActivity main = startTour();
		final TestApp.Heard heard = new TestApp.Heard();
		TestApp.service().getAudioManager().addListener(heard);
		// Walks to the given spot until POI 100 has been heard.
		TestApp.walkUntilHeard(heard, 100, 13.402, 52.510);
		TestApp.waitFor("the current POI", () -> ((CurrentPOIView) main.findViewById(CurrentPOIView.current_poi_view_default_id)).getPOI() != null);
		TestApp.waitFor("the end of POI 100", () -> TestApp.service().getAudioManager().getCurrentPOI() == null);
		main.findViewById(R.id.prevTrackButton).performClick();
		// lastIndexOf greater than indexOf means POI 100 was heard at least twice, so the
		// previous-track button replayed it.
		TestApp.waitFor("the replay", () -> heard.ids.lastIndexOf(100) > heard.ids.indexOf(100));
		main.findViewById(R.id.skipTrackButton).performClick();
		// Skip ends the POI being played.
		TestApp.waitFor("the skip", () -> TestApp.service().getAudioManager().getCurrentPOI() == null);
	}

	/** What the list shows: section titles, and "poi:<id>" for each POI row. */
	static List<String> rows(ListView list) {
		final List<String> rows = new ArrayList<String>();
		// The loop checks for an adapter on every pass, since the list may not have one yet.
		// getView is given no view to reuse, so each row is built fresh just for reading.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			final View row = list.getAdapter().getView(i, null, list);
			// POI rows carry their LocalizedPOI as tag. Header rows are found by their title view.
			// Any other row is left out.
			if (row instanceof POIListItem) {
				rows.add("poi:" + ((LocalizedPOI) row.getTag()).getId());
			} else if (row.findViewById(R.id.poilistheadertitle) != null) {
				rows.add(((TextView) row.findViewById(R.id.poilistheadertitle)).getText().toString());
			}
		}
		return rows;
	}

	@Test
	public void poiListShowsMyPathNearbyAndRecommendedAndSearches() {
		final ClientMainActivity main = startTour();
		final TestApp.Heard heard = new TestApp.Heard();
		TestApp.service().getAudioManager().addListener(heard);
		// Each poll walks again, until POI 100 was heard and its audio has ended.
		TestApp.waitFor("POI 100", () -> {
			TestApp.walkTo(13.402, 52.510);
			return heard.contains(100) && TestApp.service().getAudioManager().getCurrentPOI() == null;
		});
		// Moving east brings POI 101 into the logic thread's nearby set.
		TestApp.waitFor("the next POIs around", () -> {
			TestApp.walkTo(13.4035, 52.510);
			return TestApp.service().getMLT().getNearbyPoiIds().contains(101);
		});
		main.setCurrentPage(ClientMainActivity.LIST_TAG, false);
		final ListView list = main.findViewById(R.id.list_screen_body);
		TestApp.waitFor("the sections", () -> {
			final List<String> rows = rows(list);
			// Expected order: My path first, holding POI 100; then Nearby, holding 101; then
			// Recommended, holding 107.
			return rows.indexOf("My path") == 0 && rows.indexOf("poi:100") < rows.indexOf("Nearby")
					&& rows.indexOf("poi:101") > rows.indexOf("Nearby") && rows.indexOf("poi:101") < rows.indexOf("Recommended")
					&& rows.indexOf("poi:107") > rows.indexOf("Recommended");
		});

		main.findViewById(R.id.list_screen_search_button).performClick();
		final EditText search = main.findViewById(R.id.list_screen_search_text);
		assertTrue(search.isShown());
		// The list must lie below the search field, not under it.
		TestApp.waitFor("the list below the search field", () -> search.getBottom() > 0 && list.getTop() >= search.getBottom());
		// The request count is taken before typing, so only requests made by the search are looked
		// at.
		final int requests = TestApp.server().requests.size();
		search.setText("s");
		TestApp.waitFor("the search list", () -> list.getAdapter() instanceof SearchPOIListAdapter);
		// A single letter switches the list to the search adapter but sends no search/poi request.
		assertFalse("one letter isn't searched", TestApp.server().requests.subList(requests, TestApp.server().requests.size())
				.stream().anyMatch(r -> r.contains("search/poi")));
		search.setText("house 3");
		// house 3 finds POI 102, and the nearby POI 101 is no longer listed.
		TestApp.waitFor("the search results", () -> rows(list).contains("poi:102"));
		assertFalse(rows(list).contains("poi:101"));
	}

	@Test
	public void poiDialogPlaysStopsAndShowsThePOIOnTheMap() {
		final ClientMainActivity main = startTour();
		final TestApp.Heard heard = new TestApp.Heard();
		TestApp.service().getAudioManager().addListener(heard);
		// showPOIScreen starts an intent rather than opening the dialog; the test hands that
		// intent to the running activity through onNewIntent.
		Actions.showPOIScreen(new LID(104, "en"), "Story 5", "The story of house 5", main);
		final Intent show = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SGConstants.SHOW_POISCREEN_ACTION, show.getAction());
		main.onNewIntent(show);
		TestApp.waitFor("the POI dialog", () -> main.getSupportFragmentManager().findFragmentByTag(Actions.POI_DIALOG_TAG) != null);
		final View dialog = ((POIViewDialogFragment) main.getSupportFragmentManager().findFragmentByTag(Actions.POI_DIALOG_TAG)).getView();
		assertEquals("Story 5", ((TextView) dialog.findViewById(R.id.poiname)).getText().toString());
		// The play button must be enabled and shown before a click can start POI 104.
		TestApp.waitFor("the play button", () -> dialog.findViewById(R.id.poiviewplay).isEnabled() && dialog.findViewById(R.id.poiviewplay).isShown());
		dialog.findViewById(R.id.poiviewplay).performClick();
		TestApp.waitFor("the POI's audio", () -> heard.contains(104));
		TestApp.waitFor("the stop button", () -> dialog.findViewById(R.id.poiviewpause).isShown());
		dialog.findViewById(R.id.poiviewpause).performClick();
		TestApp.waitFor("the stop", () -> TestApp.service().getAudioManager().getCurrentPOI() == null);

		// Show on map sends another intent. Delivered the same way, it switches to the map page
		// and focuses POI 104 in the map's private overlay, which is read by reflection.
		dialog.findViewById(R.id.poiviewshowonmap).performClick();
		final Intent onMap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SGConstants.SHOW_POI_ON_MAP_ACTION, onMap.getAction());
		main.onNewIntent(onMap);
		assertTrue(main.isCurrentPage(ClientMainActivity.MAP_TAG));
		final MapPage map = (MapPage) main.getPageByTag(ClientMainActivity.MAP_TAG);
		TestApp.waitFor("the POI focused on the map", () -> ReflectionHelpers.<POIsOverlay>getField(map, "poisOverlay").getFocusedItems().stream().anyMatch(i -> i.getPoiId() == 104));
	}

	@Test
	public void gpsTurnedOffShowsItOnTheNotificationBar() {
		final ClientMainActivity main = startTour();
		final LocationManager locationManager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// Turning the GPS provider off in the shadow LocationManager must raise the GPS notice on
		// the bar.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final View bar = main.findViewById(R.id.main_screen_notification_bar);
		TestApp.waitFor("the GPS notice", () -> bar.isShown() && bar.findViewById(R.id.notification_text) != null
				&& main.getString(R.string.notification_gps_disabled).equals(((TextView) bar.findViewById(R.id.notification_text)).getText().toString()));

		// A later notice shows while the GPS notice sorts last; a tap hides the notice shown.
		((NotificationBar) bar).publishNotification(NotificationBar.NotificationType.NO_NETWORK);
		// The network notice, published later, is the one shown.
		TestApp.waitFor("the network notice", () -> bar.findViewById(R.id.notification_text) != null
				&& main.getString(R.string.notification_bad_network).equals(((TextView) bar.findViewById(R.id.notification_text)).getText().toString()));
		((ViewGroup) bar).getChildAt(0).performClick();
		// Once the tap hides the network notice, the GPS notice shows again.
		TestApp.waitFor("the GPS notice again", () -> bar.findViewById(R.id.notification_text) != null
				&& main.getString(R.string.notification_gps_disabled).equals(((TextView) bar.findViewById(R.id.notification_text)).getText().toString()));
	}

	@Test
	public void backBeforeTheServiceConnectsGoesOnToTheSystem() {
		// The activity is created without an intent and before any service connection. onKeyUp
		// must return false so the back key goes on to the system.
		final ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class).create().get();
		assertFalse(main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
	}

	@Test
	public void listCountsAreNewWhenObserversHearOfAChangeAndEquallyNearPOIsTie() {
		final SparseArray<SimpleSectionedListAdapter.SimpleSection> sections = new SparseArray<SimpleSectionedListAdapter.SimpleSection>();
		sections.append(0, new SimpleSectionedListAdapter.SimpleSection("Nearby", null, null, Arrays.asList("a")));
		final SimpleSectionedListAdapter adapter = new SimpleSectionedListAdapter(RuntimeEnvironment.getApplication(), sections);
		// One header and one item give 2 rows.
		assertEquals(2, adapter.getCount());
		final int[] heard = new int[1];
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				// The count is read inside onChanged, so it must already include the new section
				// when observers are told.
				heard[0] = adapter.getCount();
			}
		});
		sections.append(1, new SimpleSectionedListAdapter.SimpleSection("Recommended", null, null, Arrays.asList("b", "c")));
		adapter.notifyDataSetChanged();
		// 2 + (1 header + 2 items) = 5.
		assertEquals(5, heard[0]);

		final Location here = new Location("gps");
		here.setLongitude(13.40);
		here.setLatitude(52.51);
		final LocalizedPOI one = new LocalizedPOI(), other = new LocalizedPOI();
		one.setLid(new LID(1, "en"));
		other.setLid(new LID(2, "en"));
		one.setPosition(new Point(13.401, 52.51));
		other.setPosition(new Point(13.401, 52.51));
		// Two POIs at the same spot must compare as 0 both ways, rather than be ordered by their
		// ids.
		assertEquals(0, new POIByDistanceComparator(here).compare(one, other));
		assertEquals(0, new POIByDistanceComparator(here).compare(other, one));
	}

	@Test
	public void tracksPagerChoosesATrackAndTheMapFitsIt() {
		final ClientMainActivity main = startTour();
		main.findViewById(R.id.routesButton).performClick();
		final ViewPager tracks = main.findViewById(R.id.tracks_pager);
		TestApp.waitFor("the tracks pager", () -> tracks.isShown() && tracks.getAdapter() != null);
		// This tour has three tracks.
		assertEquals(3, tracks.getAdapter().getCount());
		final MapPage map = (MapPage) main.getPageByTag(ClientMainActivity.MAP_TAG);
		// Moving the map far away first proves that the later centring comes from choosing the
		// track.
		map.getOSMV().getController().setCenter(new GeoPoint(52.0, 13.0));
		tracks.setCurrentItem(1);
		// getLongitudeE6 is in millionths of a degree, so the tolerance of 2000 is 0.002°.
		TestApp.waitFor("the map on the demo track", () -> Math.abs(map.getOSMV().getMapCenter().getLongitudeE6() - 13410500) < 2000);
		final ViewGroup actions = main.findViewById(R.id.overridedButtonsPanel);
		// While the pager is open, the first button of the action panel reads choose track, and
		// clicking it closes the pager.
		assertEquals(main.getString(R.string.playerpane_choose_track), ((TextView) actions.getChildAt(0)).getText().toString());
		actions.getChildAt(0).performClick();
		TestApp.waitFor("the pager to close", () -> !tracks.isShown());
	}

	@Test
	public void tracksPagesLeaveOutATrackWithoutGeometry() throws Exception {
		// A track without wktTrack has nothing to draw.
		final ExcursionTrack none = new ExcursionTrack(new JSONObject("{\"title\": \"Nothing drawn\"}"));
		final ExcursionTrack line = new ExcursionTrack(new JSONObject("{\"title\": \"Line\", \"wktTrack\": \"LINESTRING(13.40 52.51, 13.41 52.51)\"}"));
		final TracksPagesAdapter pages = new TracksPagesAdapter(Arrays.asList(none, line), RuntimeEnvironment.getApplication());
		// Two pages are expected: the drawable track, then a last page with no track. For that
		// last page getTrack gives null, and getTrackPosition(null) gives 1.
		assertEquals(2, pages.getCount());
		assertEquals(line, pages.getTrack(0));
		assertNull(pages.getTrack(1));
		assertEquals(0, pages.getTrackPosition(line));
		assertEquals(1, pages.getTrackPosition(null));
	}

	@Test
	public void numpadPlaysThePOIOfTheNumberEntered() {
		final ClientMainActivity main = startTour();
		final TestApp.Heard heard = new TestApp.Heard();
		TestApp.service().getAudioManager().addListener(heard);
		main.findViewById(R.id.numpadButton).performClick();
		final ViewGroup keys = main.findViewById(R.id.numpad_buttons);
		TestApp.waitFor("the numpad", keys::isShown);
		// Number 3 on the numpad is expected to play POI 102.
		press(keys, "3");
		main.findViewById(R.id.numpad_enter).performClick();
		TestApp.waitFor("POI 102", () -> heard.contains(102));

		// No POI has number 99, so entering it shows the cant_find_poi toast.
		press(keys, "9");
		press(keys, "9");
		main.findViewById(R.id.numpad_enter).performClick();
		TestApp.waitFor("no POI with that number", () -> main.getString(R.string.cant_find_poi).equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Scans every row of keys and clicks each key whose text is the digit. Every row must be a
	 * ViewGroup and every key a TextView, or the casts throw.
	 */
	private static void press(ViewGroup keys, String digit) {
		for (int row = 0; row < keys.getChildCount(); row++) {
			final ViewGroup keysOfRow = (ViewGroup) keys.getChildAt(row);
			for (int i = 0; i < keysOfRow.getChildCount(); i++) {
				if (digit.equals(((TextView) keysOfRow.getChildAt(i)).getText().toString())) {
					keysOfRow.getChildAt(i).performClick();
				}
			}
		}
	}

	@Test
	public void newMapStartsTheMapTutorial() {
		startTour();
		// The tutorial dialog is recognised by its main_text view and must be showing.
		TestApp.waitFor("the tutorial", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.main_text) != null);
		final android.app.Dialog tutorial = ShadowDialog.getLatestDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tutor_map_0_start),
				((TextView) tutorial.findViewById(R.id.main_text)).getText().toString());
		// The action button moves the tutorial from its start text to its first highlight step, in
		// the same dialog.
		tutorial.findViewById(R.id.action_button).performClick();
		assertTrue(tutorial.isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tutor_map_1_highlight_message),
				((TextView) tutorial.findViewById(R.id.highlight_text)).getText().toString());
	}

	@Test
	public void afterAWalkTheCatalogueAsksForARating() {
		final ClientMainActivity main = startTour();
		final TestApp.Heard heard = new TestApp.Heard();
		TestApp.service().getAudioManager().addListener(heard);
		TestApp.walkUntilHeard(heard, 100, 13.402, 52.510);
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the paused buttons", () -> main.findViewById(R.id.playerpane_paused_buttons).isShown());
		main.findViewById(R.id.finishButton).performClick();
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		// The catalogue intent is taken right after finishing; the walk is saved to the database
		// after that.
		final Intent toCatalogue = shadowOf(main).getNextStartedActivity();
		TestApp.waitFor("the saved walk", () -> TestApp.service().getDataProvider().getDBHelper().hasLastWalk());

		final DigestActivity catalogue = Robolectric.buildActivity(DigestActivity.class, toCatalogue).setup().get();
		// The catalogue built after the saved walk is expected to show the rate-us card, and its
		// rate button marks the app as rated.
		TestApp.waitFor("the rate-us card", () -> find(catalogue.getWindow().getDecorView(), RateUsDigestView.class) != null);
		find(catalogue.getWindow().getDecorView(), RateUsDigestView.class).findViewById(R.id.rateapp).performClick();
		assertTrue(TestApp.service().getAppState().isAppRated());

	}

	@Test
	public void catalogueOffersTheAreaWhereTheWalkerIs() {
		// A new process: the offer wasn't made yet (a tour started from its card marks it made).
		ReflectionHelpers.setStaticField(DigestActivity.class, "isLocalAreaOffered", false);
		final ExcursiaService service = TestApp.service();
		// Tour 11 is started directly through the service rather than from a card, and the test
		// walks near the Old Town until a location is known before finishing.
		service.startExcursion(TestApp.tour(service, 11), false);
		TestApp.waitFor("a location", () -> {
			TestApp.walkTo(13.402, 52.510);
			return service.getLocationProvider().getCurrentLocation() != null;
		});
		service.finishExcursion(true);
		// The logic thread stops on its own thread; until then the splash goes on to the main screen.
		TestApp.waitFor("the stop", () -> service.getMLT().getMLTState() == MainLogicThread.STATE_STOPPED);
		// A fresh splash and language choice lead back to the catalogue, as
		// CatalogueTest.openCatalogue does.
		final DigestSplashActivity splash = StartTest.startSplash();
		StartTest.flags(splash).stream().filter(flag -> "en".equals(flag.getTag())).forEach(View::performClick);
		final Intent[] next = new Intent[1];
		TestApp.waitFor("the catalogue", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		// Another screen covers the catalogue after the service connects, before the offer comes.
		final ActivityController<DigestActivity> controller = Robolectric.buildActivity(DigestActivity.class, next[0]).setup();
		// Lets the service connect before the activity is paused.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().saveInstanceState(new Bundle());
		// Two seconds pass while paused, so anything the catalogue schedules comes due while
		// another screen covers it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		final DigestActivity catalogue = controller.resume().get();
		// After resuming, the offer is expected as a dialog fragment tagged offerlocalareadialog.
		TestApp.waitFor("the offer of the local area", () -> catalogue.getSupportFragmentManager().findFragmentByTag("offerlocalareadialog") != null);
		final AlertDialog offer = (AlertDialog) ((DialogFragment) catalogue.getSupportFragmentManager().findFragmentByTag("offerlocalareadialog")).getDialog();
		assertEquals("Are you in Old Town?", shadowOf(offer).getTitle().toString());
		// Accepting moves the title pager to the Old Town page.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final MyPager2 pager = catalogue.findViewById(R.id.myPager);
		TestApp.waitFor("the page of Old Town", () -> "Old Town".equals(pager.getAdapter().getPageTitle(pager.getPosition()).toString()));
	}

	@Test
	public void trialTourEndsWithTrialIsOver() {
		final DigestActivity catalogue = CatalogueTest.openCatalogue("en");
		// The Docks card is started as a trial, not bought; warnings are agreed to while waiting
		// for the main screen.
		PurchaseTest.card(catalogue, "Docks").findViewById(R.id.trialButton).performClick();
		final Intent[] next = new Intent[1];
		TestApp.waitFor("the main screen", () -> !DownloadTest.agreeToWarning() && (next[0] = shadowOf(catalogue).getNextStartedActivity()) != null);
		final ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class, next[0]).setup().get();
		TestApp.waitFor("the pages", () -> main.getPageByTag(ClientMainActivity.MAP_TAG) != null);
		final MainLogicThread mlt = TestApp.service().getMLT();
		for (int poi = 200; poi <= 206; poi++) {
			// POIs 200 to 206 lie along latitude 52.480, 0.0015° apart in longitude. POI 203, for
			// example, is at 13.458 + 3 · 0.0015 = 13.4625.
			final double lon = 13.458 + (poi - 200) * 0.0015;
			// A copy of the loop variable, since the lambda needs an effectively final value.
			final int id = poi;
			TestApp.waitFor("POI " + poi, () -> {
				TestApp.walkTo(lon, 52.480);
				return mlt.getAudioHistory().contains(id);
			});
		}
		// The logic thread posts the notice, then stops.
		TestApp.waitFor("the trial's end", () -> "Trial is over".equals(ShadowToast.getTextOfLatestToast())
				&& mlt.getMLTState() == MainLogicThread.STATE_STOPPED);
	}

	/**
	 * Searches depth-first from view, including view itself, and returns the first match or null.
	 */
	static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			final T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
