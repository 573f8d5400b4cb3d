/*
 * Each test gets one ExcursiaService per Robolectric application through service(), which also
 * starts the content server, mounts external storage and fixes how long media plays. Tests then
 * inject GPS fixes through the shadow location manager. They poll with waitFor, which advances the
 * main looper's clock in small steps while background threads run in real time, until a Heard
 * listener or other state shows the expected effect.
 */
package net.obdemex.sg;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;

import contentserver.ContentServer;

import net.obdemex.sg.audio.SGAudioPlayerAdapter;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the device does for the app in tests: the content server stand-in on this machine, and
 * the service bound as Android binds it.
 */
public final class TestApp {

	private TestApp() {
	}

	public static ContentServer server() {
		try {
			return ContentServer.start();
		} catch (Exception e) {
			// A start failure becomes an AssertionError, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}

	private static ExcursiaService service;

	/** The test's service: created on first use and handed to whoever binds it. */
	public static ExcursiaService service() {
		// Robolectric makes a new application for each test, so a service kept from an earlier
		// test fails this check and is replaced.
		if (service != null && service.getApplication() == RuntimeEnvironment.getApplication()) {
			return service;
		}
		server();
		// Writes to the external storage directory, such as the log folder, need the state to be
		// mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device plays each audio file (half a second of tone) to its end.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
		final ServiceController<ExcursiaService> controller = Robolectric.buildService(ExcursiaService.class).create();
		// Binding to this component hands out the binder of this same instance, so app code that
		// binds reaches the service the test holds.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), ExcursiaService.class),
				controller.get().onBind(new Intent()));
		// The device lists the service as running while it lives.
		final ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(RuntimeEnvironment.getApplication(), ExcursiaService.class);
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(java.util.Collections.singletonList(running));
		return service = controller.get();
	}

	/** Runs the main looper, and time, until the condition holds, while background work goes on. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// 45 s of real time before the test fails.
		final long end = System.currentTimeMillis() + 45000;
		while (System.currentTimeMillis() < end) {
			// Each round moves the looper's clock 50 ms and runs what is due, then sleeps 20 ms of
			// real time so background threads can advance.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// fail throws, so a timeout ends the test with the label given.
		fail("timed out waiting for " + what);
	}

	/** The POIs whose audio started, in order. */
	public static final class Heard extends SGAudioPlayerAdapter {
		/**
		 * Appended under the object's lock by trackStarted, and contains reads under the same
		 * lock.
		 */
		public final List<Integer> ids = new ArrayList<Integer>();

		@Override
		public synchronized void trackStarted(LocalizedPOI poi, int startTime, int playbackTime, String trigger) {
			ids.add(poi.getId());
		}

		public synchronized boolean contains(int id) {
			return ids.contains(id);
		}
	}

	public static LocalizedContainer tour(ExcursiaService service, int id) {
		// Loaded in English and looked up by id in the returned map, so an unknown id gives null.
		return service.getDataProvider().getContainers("en", id).get(id);
	}

	/** Walks to the place until the POI's audio has started. */
	public static void walkUntilHeard(Heard heard, int poi, double lon, double lat) {
		// Sends the same fix again every round until the POI starts or waitFor times out.
		waitFor("POI " + poi, () -> {
			walkTo(lon, lat);
			return heard.contains(poi);
		});
	}

	/** A GPS fix walking east, as the device's location manager gives it. */
	public static void walkTo(double lon, double lat) {
		// Bearing 90 at 1.4 m/s means moving east at walking speed. A 5 m accuracy and the current
		// time pass the accuracy and age checks that the logic rules apply.
		final Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lon);
		fix.setLatitude(lat);
		fix.setAccuracy(5);
		fix.setBearing(90);
		fix.setSpeed(1.4f);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}
}
