package net.obdemex.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obdemex.sg.audio.SGAudioPlayerAdapter;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.positioning2.DemoLPHelper;
import net.obdemex.sg.positioning2.SimulationLPHelper;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import net.obdemex.sg.events.TrialLimitReached;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FollowTourTest {

	@Test
	public void walkingTheTourPlaysTheIntroThenEachPOIAsItsZoneIsEntered() {
		final ExcursiaService service = TestApp.service();
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		assertTrue(service.startExcursion(TestApp.tour(service, 10), false));
		TestApp.waitFor("the intro", () -> heard.contains(109));
		final Set<String> notified = new HashSet<String>();
		for (int i = 0; i < 8; i++) {
			final int poi = 100 + i;
			TestApp.waitFor("POI " + poi, () -> {
				TestApp.walkTo(13.402 + (poi - 100) * 0.0022, 52.510);
				final Notification ongoing = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE))
						.getNotification(0);
				if (ongoing != null) {
					notified.add(String.valueOf(shadowOf(ongoing).getContentTitle()));
				}
				return heard.contains(poi) && notified.contains("Story " + (poi - 99));
			});
		}
		assertEquals(Arrays.asList(109, 100, 101, 102, 103, 104, 105, 106, 107), heard.ids);
	}

	public static final class TrialListener {
		volatile boolean reached;

		@Subscribe
		public void trialLimitReached(TrialLimitReached event) {
			reached = true;
		}
	}

	@Test
	public void trialStopsAfterSevenHeardPOIs() {
		final ExcursiaService service = TestApp.service();
		final TestApp.Heard heard = new TestApp.Heard();
		service.getAudioManager().addListener(heard);
		final TrialListener listener = new TrialListener();
		((Bus) ReflectionHelpers.getField(service.getMLT(), "eventBus")).register(listener);
		assertTrue(service.startExcursion(TestApp.tour(service, 10), true));
		TestApp.waitFor("the intro", () -> heard.contains(109));
		for (int i = 0; i < 8 && !listener.reached; i++) {
			final int poi = 100 + i;
			TestApp.waitFor("POI " + poi, () -> {
				TestApp.walkTo(13.402 + (poi - 100) * 0.0022, 52.510);
				return heard.contains(poi) || listener.reached;
			});
		}
		TestApp.waitFor("the trial's end", () -> service.getMLT().getMLTState() == MainLogicThread.STATE_STOPPED);
		assertTrue(listener.reached);
		assertEquals(Arrays.asList(109, 100, 101, 102, 103, 104, 105), heard.ids);
	}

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
		assertEquals(SimulationLPHelper.TAG_SIMULATION_PROVIDER, service.getLocationProvider().getCurrentProviderTag());
		SimulationLPHelper.stopSimMode(service.getLocationProvider());
	}
}
