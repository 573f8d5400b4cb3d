/*
 * Covers what happens around a finished walk and the app's uploads. A shared helper walks two
 * POIs, pauses, resumes and finishes with no network, so the walk is kept for sending. The tests
 * then check the stored walk and its upload once Wi-Fi is reported. They also check the upload of
 * zipped logs, the notification for the area the network location lies in, and the screen opened
 * when GPS is turned off.
 */
package net.obdemex.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import contentserver.ContentServer;

import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.log.SGLog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/** Walks two POIs of the tour, pauses, resumes and finishes it. */
	static ExcursiaService walkAndFinish() {
		final ExcursiaService service = TestApp.service();
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		assertTrue(service.startExcursion(TestApp.tour(service, 10), false));
		for (int poi = 100; poi <= 101; poi++) {
			// POI 100 is at 13.402 and 101 at 13.4042, and the intro 109 plays before them, which
			// is why the saved history reads 109, 100, 101.
			TestApp.walkUntilHeard(heard, poi, 13.402 + (poi - 100) * 0.0022, 52.510);
		}
		// Pause and resume are each awaited by state, so the finish starts from STATE_STARTED.
		service.getMLT().pause();
		TestApp.waitFor("the pause", () -> service.getMLT().getMLTState() == MainLogicThread.STATE_PAUSED);
		service.getMLT().resume();
		TestApp.waitFor("the resume", () -> service.getMLT().getMLTState() == MainLogicThread.STATE_STARTED);
		// The walk ends with no network, so it waits to be sent (with one, it is sent at once).
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		service.finishExcursion(true);
		// Both must hold before returning: the walk is marked to send and the logic thread has
		// reached STATE_STOPPED.
		TestApp.waitFor("the stop and the saved walk", () -> service.getAppState().isThereWalkToSend()
				&& service.getMLT().getMLTState() == MainLogicThread.STATE_STOPPED);
		return service;
	}

	/** The start of the service with the given action that the receiver makes on a connectivity change. */
	private static Intent connectivityStarts(String action) {
		// Calls the receiver directly with the connectivity action, as the system would deliver
		// it.
		new MobileBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		// Logs past their size limit are handed on too, before the walk.
		for (Intent start; (start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;) {
			if (action.equals(start.getAction())) {
				return start;
			}
		}
		// No intent with the action means the receiver did not start it for this change.
		throw new AssertionError("no " + action);
	}

	@Test
	public void finishedWalkIsSavedAndMarkedToSend() throws Exception {
		final ExcursiaService service = walkAndFinish();
		// Read back from the database rather than from the service's state.
		final WalkState walk = service.getDataProvider().getDBHelper().getLastWalk();
		assertEquals(10, walk.getContainerId());
		assertTrue(walk.getEndTime() > 0);
		assertTrue(walk.getPath().size() >= 2);
		assertEquals(java.util.Arrays.asList(109, 100, 101), walk.getExcursionHistoryIds());

		// A renamed walk is saved again under its new name.
		walk.serialize();
		walk.setName("Evening walk");
		assertTrue(walk.shouldPersist());
		assertEquals("Evening walk", new JSONObject(walk.serialize()).getString("name"));
	}

	@Test
	public void connectivitySendsTheWalkToTheServer() throws Exception {
		final ExcursiaService service = walkAndFinish();
		// Drops services started during the walk, so connectivityStarts looks only at intents from
		// the coming change.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		final ContentServer server = TestApp.server();
		// Walks already received, so the wait below looks for one more, not for any walk at all.
		final int sent = server.walks.size();
		// With a connected Wi-Fi network reported, the next connectivity change must start
		// SEND_WALK.
		shadowOf((ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		final Intent sendWalk = connectivityStarts("net.obdemex.sg.SEND_WALK");
		// Robolectric records a started service without running it, so the intent is passed to
		// onStartCommand by hand.
		service.onStartCommand(sendWalk, 0, 1);
		TestApp.waitFor("the walk's upload", () -> server.walks.size() > sent && !service.getAppState().isThereWalkToSend());
		final JSONObject walk = new JSONObject(server.walks.get(server.walks.size() - 1));
		assertEquals(10, walk.getInt("containerId"));
		assertTrue(walk.getJSONArray("path").length() >= 2);
		// After the upload, the stored walk carries a UUID.
		assertTrue(service.getDataProvider().getDBHelper().getLastWalk().hasUuid());
	}

	@Test
	public void logsAreZippedAndSent() {
		final ExcursiaService service = TestApp.service();
		// Writes batches of 200 lines, archiving after each, until getLogsSize passes 2048, so
		// that the connectivity change also starts SEND_LOGS.
		for (int i = 0; SGLog.getLogsSize() <= 2048; i++) {
			for (int line = 0; line < 200; line++) {
				SGLog.log(SGLog.LogGroup.USER, "TEST", "line %d of batch %d", line, i);
			}
			SGLog.archieve();
		}
		final ContentServer server = TestApp.server();
		final int sent = server.logs.size();
		final Intent sendLogs = connectivityStarts("net.obdemex.sg.SEND_LOGS");
		service.onStartCommand(sendLogs, 0, 1);
		// Done when the server has a new upload and the local logs have been emptied.
		TestApp.waitFor("the logs' upload", () -> server.logs.size() > sent && SGLog.getLogsSize() == 0);
		// A ZIP archive begins with the letters PK, so the upload's first byte must be 'P'.
		assertEquals('P', (char) server.logs.get(server.logs.size() - 1)[0]);
	}

	@Test
	public void weAreInNotificationForTheAreaOfTheNetworkLocation() {
		final ExcursiaService service = TestApp.service();
		service.getAppState().setUserLang("en");
		// Area data for "en" is loaded before the location is set.
		service.getDataProvider().getAreas("en", 1, 2);
		final Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(52.51);
		here.setLongitude(13.41);
		shadowOf((LocationManager) service.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		// A network fix at 52.51, 13.41 plus a connectivity change must post notification id 2,
		// titled with the area's name, and record area 1 as visited.
		new MobileBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		final NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		TestApp.waitFor("the notification", () -> shadowOf(notifications).getNotification(2) != null);
		final Notification weAreIn = shadowOf(notifications).getNotification(2);
		assertEquals("Old Town", shadowOf(weAreIn).getContentTitle().toString());
		assertTrue(service.getAppState().getVisitedContainers().contains(1));
	}

	@Test
	public void gpsTurnedOffWhileWalkingOpensTheMainScreenWithGpsDown() {
		final ExcursiaService service = TestApp.service();
		assertTrue(service.startExcursion(TestApp.tour(service, 10), false));
		final LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
		// Waits until the service has asked for GPS updates, so that disabling the provider
		// reaches its listener.
		TestApp.waitFor("the GPS listener", () -> !shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		final Intent[] started = new Intent[1];
		// The one-element array lets the lambda pass out the intent it took from the queue.
		TestApp.waitFor("the main screen", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("net.obdemex.sg.ui.map.GPS_DOWN", started[0].getAction());
		assertEquals("net.obdemex.sg.ui.client.ClientMainActivity", started[0].getComponent().getClassName());
	}
}
