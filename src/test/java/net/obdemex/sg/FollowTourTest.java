/*
 * Drives whole tours through the running service. GPS fixes are placed ever further east along a
 * line of POIs, and a Heard listener records the order in which audio starts. Each test gets the
 * service from TestApp and starts container 10. It then polls with TestApp.waitFor, sending the
 * same fix again each round until the expected POI plays. Other tests cover a server outage at
 * start, audio focus changes, the trial limit posted on the logic thread's event bus, and the demo
 * and recorded-walk location sources.
 */
package net.obdemex.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.media.AudioManager;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.audio.SGAudioPlayerAdapter;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.positioning2.DemoLPHelper;
import net.obdemex.sg.positioning2.SimulationLPHelper;

import com.squareup.otto.Bus;
import contentserver.ContentServer;
import com.squareup.otto.Subscribe;

import net.obdemex.sg.events.TrialLimitReached;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FollowTourTest {

	/**
	 * Expects the intro, POI 109, first, then 100 to 107 in walking order, and each of those must
	 * also be named by the ongoing notification whose tap intent opens it.
	 */
	@Test
	public void walkingTheTourPlaysTheIntroThenEachPOIAsItsZoneIsEntered() {
		final ExcursiaService service = TestApp.service();
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		assertTrue(service.startExcursion(TestApp.tour(service, 10), false));
		// No fix is sent before this wait, so the intro has to start from startExcursion alone.
		TestApp.waitFor("the intro", () -> heard.contains(109));
		final Set<String> notified = new HashSet<String>();
		for (int i = 0; i < 8; i++) {
			final int poi = 100 + i;
			TestApp.waitFor("POI " + poi, () -> {
				// Each POI lies 0.0022 degrees of longitude east of the one before, so POI 103 is
				// walked at 13.402 + 3 × 0.0022 = 13.4086, 52.510.
				TestApp.walkTo(13.402 + (poi - 100) * 0.0022, 52.510);
				// Notification id 0 is the ongoing tour notification, and its title plus the poiid
				// extra of its content intent are collected as "title id".
				final Notification ongoing = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(0);
				if (ongoing != null && ongoing.contentIntent != null) {
					// Tapping it shows the POI that it names.
					notified.add(shadowOf(ongoing).getContentTitle() + " "
							+ shadowOf(ongoing.contentIntent).getSavedIntent().getIntExtra("poiid", -1));
				}
				// Titles count from one while ids start at 100, so POI 100 must show up as "Story
				// 1 100" and POI 107 as "Story 8 107".
				return heard.contains(poi) && notified.contains("Story " + (poi - 99) + " " + poi);
			});
		}
		// The fix for each POI is sent many times, yet each id appears once, and 108 is never
		// walked to.
		assertEquals(Arrays.asList(109, 100, 101, 102, 103, 104, 105, 106, 107), heard.ids);
	}

	/**
	 * Starts the tour while every server request fails, brings the server back, and expects POI
	 * 100 to play when it is walked to.
	 */
	@Test
	public void tourStartedWhileTheServerIsDownPlaysOnceItIsBack() throws Exception {
		final ExcursiaService service = TestApp.service();
		final LocalizedContainer tour = TestApp.tour(service, 10);
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		final ContentServer server = TestApp.server();
		// The finally block below sets this back even when the wait or the sleep throws.
		server.down = true;
		try {
			assertTrue(service.startExcursion(tour, false));
			// The first full prepare makes three attempts, 3 s apart, and fails; the server is back
			// during the last pause, before the prepare is tried again.
			TestApp.waitFor("the full prepare", () -> server.requests.stream().anyMatch(r -> r.contains("/poiids/")));
			// Counting from the first /poiids/ request, attempts come at about 0, 3 and 6 s, so
			// 7.5 s lands in the pause after the third.
			Thread.sleep(7500);
		} finally {
			server.down = false;
		}
		TestApp.walkUntilHeard(heard, 100, 13.402, 52.510);
	}

	/**
	 * Ducking from volume 7 must leave 3 and regaining focus must bring back 7. After a full loss,
	 * normal play is refused but a forced play still runs.
	 */
	@Test
	public void duckingGivesTheVolumeBackAndAfterAnotherAppTookTheAudioTheUserCanPlay() {
		final ExcursiaService service = TestApp.service();
		final SGAudioManager audio = service.getAudioManager();
		// Both are private fields of SGAudioManager, read by reflection, so renaming either field
		// breaks this test.
		final AudioManager.OnAudioFocusChangeListener focus = ReflectionHelpers.getField(audio, "audioFocusListener");
		final AudioManager system = ReflectionHelpers.getField(audio, "audioMan");
		system.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertEquals(3, system.getStreamVolume(AudioManager.STREAM_MUSIC));
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(7, system.getStreamVolume(AudioManager.STREAM_MUSIC));

		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// From here on canPlay is false, and only the forced path below can start audio.
		assertFalse(audio.canPlay());
		final TestApp.Heard heard = new TestApp.Heard();
		audio.addListener(heard);
		assertTrue(audio.canForcePlay());
		// POI 100 is loaded by id in English and played with the string "manual", even though
		// canPlay is false.
		audio.forcePlay(service.getDataProvider().getPOIs(new ArrayList<Integer>(Arrays.asList(100)), "en").get(100), "manual");
		TestApp.waitFor("POI 100", () -> heard.contains(100));
	}

	/**
	 * Registered on the logic thread's Otto bus, so the handler must stay public and annotated.
	 * reached is volatile because it is set where the event is posted and read by the test's
	 * polling loop.
	 */
	public static final class TrialListener {
		volatile boolean reached;

		@Subscribe
		public void trialLimitReached(TrialLimitReached event) {
			reached = true;
		}
	}

	/**
	 * In trial mode, the seventh id heard counting the intro, POI 105, is the last. The limit
	 * event is posted and the logic thread stops, so 106 and 107 never play.
	 */
	@Test
	public void trialStopsAfterSevenHeardPOIs() {
		final ExcursiaService service = TestApp.service();
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		final TrialListener listener = new TrialListener();
		((Bus) ReflectionHelpers.getField(service.getMLT(), "eventBus")).register(listener);
		assertTrue(service.startExcursion(TestApp.tour(service, 10), true));
		TestApp.waitFor("the intro", () -> heard.contains(109));
		// The loop and each wait also end as soon as the event arrives, so no fixes are sent for
		// POIs that can no longer play.
		for (int i = 0; i < 8 && !listener.reached; i++) {
			final int poi = 100 + i;
			TestApp.waitFor("POI " + poi, () -> {
				TestApp.walkTo(13.402 + (poi - 100) * 0.0022, 52.510);
				return heard.contains(poi) || listener.reached;
			});
		}
		// Waiting for STATE_STOPPED means no more tracks can start, so the list compared below is
		// final.
		TestApp.waitFor("the trial's end", () -> service.getMLT().getMLTState() == MainLogicThread.STATE_STOPPED);
		assertTrue(listener.reached);
		assertEquals(Arrays.asList(109, 100, 101, 102, 103, 104, 105), heard.ids);
	}

	/**
	 * The tour is started first, then the demo helper feeds the walk's demo track into the
	 * service's location provider. POI 100 plays without any walkTo call.
	 */
	@Test
	public void demoWalkAlongTheDemoTrackPlaysThePOIs() {
		final ExcursiaService service = TestApp.service();
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		final LocalizedContainer walk = TestApp.tour(service, 10);
		assertTrue(service.startExcursion(walk, false));
		DemoLPHelper.startDemoMode(service, service.getLocationProvider(), walk.getDemoTrack());
		TestApp.waitFor("the first POI on the demo track", () -> heard.contains(100));
		assertTrue(DemoLPHelper.isDemoMode(service.getLocationProvider()));
		DemoLPHelper.stopDemoMode(service.getLocationProvider());
	}

	/**
	 * Records five fixes one second apart, from 13.4004 to 13.4004 + 4 × 0.0004 = 13.4020, where
	 * POI 100 triggers. They are saved as a serialized walk file and replayed as the location
	 * source.
	 */
	@Test
	public void simulatedWalkReplaysARecordedWalk() throws Exception {
		final ExcursiaService service = TestApp.service();
		final WalkState recorded = new WalkState();
		for (int step = 0; step <= 4; step++) {
			final Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLongitude(13.4004 + step * 0.0004);
			fix.setLatitude(52.510);
			fix.setAccuracy(5);
			fix.setTime(1000L * step);
			recorded.addToPath(fix);
		}
		final File file = File.createTempFile("recorded", ".walk");
		Files.write(file.toPath(), recorded.serialize().getBytes(StandardCharsets.UTF_8));

		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		assertTrue(service.startExcursion(TestApp.tour(service, 10), false));
		SimulationLPHelper.startSimulationMode(service, service.getLocationProvider(), file);
		TestApp.waitFor("the POI on the recorded path", () -> heard.contains(100));
		// While replaying, the provider reports the simulation tag instead of a GPS one.
		assertEquals(SimulationLPHelper.TAG_SIMULATION_PROVIDER, service.getLocationProvider().getCurrentProviderTag());
		SimulationLPHelper.stopSimMode(service.getLocationProvider());
	}
}
