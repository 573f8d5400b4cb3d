/*
 * Checks each location filter alone, feeding it locations built by a helper, then checks
 * SGLocationManager switching between two registered providers. A filter returns the location when
 * it lets it through and null when it drops it. AngularSpeedFilter judges each location against an
 * earlier one, so its inputs go in time order to the same instance.
 */
package net.obdemex.sg.positioning2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.location.Location;

import net.obdemex.sg.positioning2.filter.AccuracyFilter;
import net.obdemex.sg.positioning2.filter.AngularSpeedFilter;
import net.obdemex.sg.positioning2.filter.BadCoordinateFilter;
import net.obdemex.sg.positioning2.filter.TimeFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationFiltersTest {

	private static Location fix(double lat, double lon, float accuracy, long time) {
		final Location fix = new Location("gps");
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(time);
		return fix;
	}

	@Test
	public void eachFilterDropsTheFixesItIsFor() {
		final long now = System.currentTimeMillis();
		// 7200000 ms is two hours. A location one minute old passes; one 7300000 ms old does not.
		assertNotNull(new TimeFilter(7200000).acceptLocation(fix(52.5, 13.4, 5, now - 60000)));
		assertNull("older than two hours", new TimeFilter(7200000).acceptLocation(fix(52.5, 13.4, 5, now - 7300000)));

		// The accuracy bound is inclusive: exactly 50 m passes and 51 m is dropped.
		assertNotNull(new AccuracyFilter(50).acceptLocation(fix(52.5, 13.4, 50, now)));
		assertNull("worse than 50 m", new AccuracyFilter(50).acceptLocation(fix(52.5, 13.4, 51, now)));

		final BadCoordinateFilter bad = new BadCoordinateFilter();
		assertNotNull(bad.acceptLocation(fix(52.5, 13.4, 5, now)));
		// (0, 0), a latitude beyond 90 and NaN are all dropped.
		assertNull(bad.acceptLocation(fix(0, 0, 5, now)));
		assertNull(bad.acceptLocation(fix(95, 13.4, 5, now)));
		assertNull(bad.acceptLocation(fix(Double.NaN, 13.4, 5, now)));

		final AngularSpeedFilter speed = new AngularSpeedFilter();
		assertNotNull(speed.acceptLocation(fix(52.5, 13.4, 5, now)));
		// 0.00018° of latitude is about 20 m, which over 10 s is slow enough to pass.
		assertNotNull("20 m in 10 s", speed.acceptLocation(fix(52.50018, 13.4, 5, now + 10000)));
		// From 52.50018 to 52.509 is about 980 m in one second.
		assertNull("1 km in a second", speed.acceptLocation(fix(52.509, 13.4, 5, now + 11000)));
		// The test expects the reference to be the dropped jump at 52.509, which is 0.0001° or
		// about 11 m away one second earlier. Measured from the last accepted location at
		// 52.50018, it would be about 990 m in two seconds.
		assertNotNull("going on from where the jump landed", speed.acceptLocation(fix(52.5091, 13.4, 5, now + 12000)));
	}

	/** A provider that is started and has a fix; the test hands in its fixes. */
	private static final class FixedProvider extends SGLocationManager.SGLocationProvider {
		void start() {
		}

		void stop() {
		}

		boolean isStarted() {
			return true;
		}

		boolean isFixed() {
			return true;
		}

		/**
		 * Only the longitude varies, so the test can tell which provider the current location came
		 * from.
		 */
		void send(double lon) {
			notifyLocationListeners(fix(52.5, lon, 5, System.currentTimeMillis()));
		}
	}

	@Test
	public void onlyTheEnabledProvidersFixesGoOn() {
		final SGLocationManager manager = new SGLocationManager(RuntimeEnvironment.getApplication());
		final FixedProvider gps = new FixedProvider(), demo = new FixedProvider();
		// BUILT_IN is registered first and sends first, so it becomes the current provider.
		manager.addLocationProvider(gps, "BUILT_IN", 2);
		manager.addLocationProvider(demo, "DEMO", 1);
		gps.send(13.4);
		assertEquals("BUILT_IN", manager.getCurrentProviderTag());
		manager.enableLocationProviderAndDisableOthers("DEMO");
		demo.send(13.5);
		// The disabled provider sends last on purpose: its later location must not replace DEMO's
		// 13.5.
		gps.send(13.6);
		assertEquals("DEMO", manager.getCurrentProviderTag());
		assertEquals(13.5, manager.getCurrentLocation().getLongitude(), 0);
	}
}
