/*
 * Calls the logic thread's private rule methods by reflection on a thread that a real start of
 * tour 10 has set up. The rules covered are whether a POI's trigger fires for a fix, how relations
 * to heard POIs filter candidates, and how the comparator ranks them. Each test writes the fields
 * those methods read, such as currentLocation, the audio history and recommendedPOIIDs, directly
 * before calling.
 */
package net.obdemex.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.Relation;
import net.obdemex.sg.data.Trigger;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The rules the logic thread plays POIs by: triggers, relations and priorities. */
@RunWith(RobolectricTestRunner.class)
public class MainLogicRulesTest {

	/**
	 * Set in startTour before every test, and only ever paused here, never stopped.
	 */
	private MainLogicThread mlt;

	@Before
	public void startTour() {
		final ExcursiaService service = TestApp.service();
		service.startExcursion(TestApp.tour(service, 10), false);
		mlt = service.getMLT();
		// Paused once prepared, so that its own thread leaves the state that these rules read alone.
		TestApp.waitFor("the tour's data", () -> ReflectionHelpers.<Boolean>getField(mlt, "prepared"));
		mlt.pause();
		TestApp.waitFor("the pause", () -> mlt.getMLTState() == MainLogicThread.STATE_PAUSED);
	}

	/**
	 * Builds a bare POI with an English LID and no triggers. Type and weight feed the comparator,
	 * and relations feed processRelations.
	 */
	private static LocalizedPOI poi(int id, int type, int weight, Relation... relations) {
		final LocalizedPOI poi = new LocalizedPOI();
		poi.setLid(new LID(id, "en"));
		poi.setType(type);
		poi.setWeight(weight);
		poi.setRelations(new ArrayList<Relation>(Arrays.asList(relations)));
		return poi;
	}

	/**
	 * Places a fix at 13.05, 52.05, the middle of a 0.1-degree square, with the given bearing,
	 * speed, accuracy in metres and age in ms. It reports whether checkPOIGeometryGoodToPlayOrLoad
	 * accepts the POI's one trigger, with false as its boolean argument.
	 */
	private boolean triggers(byte directions, float bearing, float speed, float accuracy, long age) {
		final LocalizedPOI poi = poi(1, 1, 1);
		poi.setTriggers(Arrays.asList(new Trigger(directions, new Polygon(new Point[] {
				new Point(13.0, 52.1), new Point(13.1, 52.1), new Point(13.1, 52.0), new Point(13.0, 52.0) }))));
		final Location at = new Location("BUILT_IN");
		at.setLongitude(13.05);
		at.setLatitude(52.05);
		at.setBearing(bearing);
		at.setSpeed(speed);
		at.setAccuracy(accuracy);
		// Age is taken off the current time, so 6000 gives a fix six seconds old.
		at.setTime(System.currentTimeMillis() - age);
		// Written straight into the private field, so nothing passes through the location
		// provider.
		ReflectionHelpers.setField(mlt, "currentLocation", at);
		return ReflectionHelpers.callInstanceMethod(mlt, "checkPOIGeometryGoodToPlayOrLoad",
				ClassParameter.from(LocalizedPOI.class, poi), ClassParameter.from(boolean.class, false));
	}

	@Test
	public void triggerNeedsItsZoneADirectionOfItsSectorsOrStandingStill() {
		// Directions is a bit mask of sectors, and -1 sets every bit, so any bearing passes.
		assertTrue("any direction", triggers((byte) -1, 200, 1.4f, 5, 0));
		// 0b10 sets bit 1 alone, and the assertions pin bearing 90 inside its sector and 270
		// outside.
		assertTrue("east, the sector of bit 1", triggers((byte) 0b10, 90, 1.4f, 5, 0));
		assertFalse("west is not in the sectors", triggers((byte) 0b10, 270, 1.4f, 5, 0));
		// A mask of 0 asks for standing still, which 0.5 m/s meets and 2 m/s does not.
		assertTrue("standing still", triggers((byte) 0, 90, 0.5f, 5, 0));
		assertFalse("walking where standing still is asked", triggers((byte) 0, 90, 2f, 5, 0));
		// Even with every sector allowed, 60 m accuracy or a 6 s age fails, while 5 m and age 0
		// pass above.
		assertFalse("inaccurate fix", triggers((byte) -1, 90, 1.4f, 60, 0));
		assertFalse("old fix", triggers((byte) -1, 90, 1.4f, 5, 6000));

		final Location outside = new Location("BUILT_IN");
		outside.setLongitude(13.2);
		outside.setLatitude(52.05);
		outside.setAccuracy(5);
		outside.setTime(System.currentTimeMillis());
		ReflectionHelpers.setField(mlt, "currentLocation", outside);
		final LocalizedPOI poi = poi(1, 1, 1);
		// The zone is the bounding rectangle of the single point 13.05, 52.05, and the fix at 13.2
		// lies east of it.
		poi.setTriggers(Arrays.asList(new Trigger((byte) -1, new Point(13.05, 52.05).getBoundRectangle())));
		assertFalse("outside the zone", (Boolean) ReflectionHelpers.callInstanceMethod(mlt, "checkPOIGeometryGoodToPlayOrLoad",
				ClassParameter.from(LocalizedPOI.class, poi), ClassParameter.from(boolean.class, false)));
	}

	/**
	 * processRelations filters the list in place, and this returns the surviving ids in order. An
	 * empty integer list is passed as its second argument.
	 */
	private List<Integer> afterRelations(LocalizedPOI... candidates) {
		final List<LocalizedPOI> pois = new ArrayList<LocalizedPOI>(Arrays.asList(candidates));
		ReflectionHelpers.callInstanceMethod(mlt, "processRelations", ClassParameter.from(List.class, pois),
				ClassParameter.from(List.class, new ArrayList<Integer>()));
		final List<Integer> ids = new ArrayList<Integer>();
		for (LocalizedPOI poi : pois) {
			ids.add(poi.getId());
		}
		return ids;
	}

	@Test
	public void relationsKeepOrDropCandidatesByWhatWasHeard() {
		final LocalizedPOI withContext = poi(104, 1, 1, new Relation(102, SGConstants.POI_CONTEXT));
		final LocalizedPOI onlyAfter = poi(105, 1, 1, new Relation(100, SGConstants.POI_ONLY_AFTER));
		final LocalizedPOI notAfter = poi(106, 1, 1, new Relation(101, SGConstants.POI_DO_NOT_PLAY_AFTER));
		// With nothing heard, 104 stays because it only has a context relation, 105 is dropped
		// because 100 has not played, and 106 stays because 101 has not.
		assertEquals(Arrays.asList(104, 106), afterRelations(withContext, onlyAfter, notAfter));
		// The context relation keeps the POI and attaches POI 102 to it as contextPOI.
		assertEquals(Integer.valueOf(102), withContext.contextPOI.getId());

		// Once 100 and 101 are in the audio history, the other two swap: 105 is kept and 106
		// dropped.
		mlt.getAudioHistory().add(100, 60000);
		mlt.getAudioHistory().add(101, 60000);
		assertEquals(Arrays.asList(104, 105), afterRelations(withContext, onlyAfter, notAfter));
	}

	/**
	 * Ranked highest first: type 3, then the recommended id, then type 1 by weight, and type 2
	 * last even with weight 100. So recommended at weight 5 beats heavy at 90.
	 */
	@Test
	public void priorityPutsMustThenRecommendedThenHeavierAndLowPriorityLast() {
		final LocalizedPOI light = poi(1, 1, 10), heavy = poi(2, 1, 90), must = poi(3, 3, 1), low = poi(4, 2, 100),
				recommended = poi(5, 1, 5);
		// This is the thread's own list, so adding 5 changes how poiComparer ranks POI 5.
		final List<Integer> recommendedIds = ReflectionHelpers.getField(mlt, "recommendedPOIIDs");
		recommendedIds.add(5);
		final List<LocalizedPOI> pois = new ArrayList<LocalizedPOI>(Arrays.asList(light, low, heavy, recommended, must));
		final Comparator<LocalizedPOI> comparer = ReflectionHelpers.getField(mlt, "poiComparer");
		// reverseOrder puts the top-ranked POI first, which means the comparator itself sorts
		// lowest first.
		Collections.sort(pois, Collections.reverseOrder(comparer));
		assertEquals(Arrays.asList(must, recommended, heavy, light, low), pois);
	}
}
