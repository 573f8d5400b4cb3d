/*
 * Round-trips every record and list type through Serializator: each list is serialized and then
 * deserialized at once, and the test checks that field values and their order come back unchanged.
 */
package net.obdemex.sg.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerializatorTest {

	@Test
	public void recordsReadBackAsWritten() {
		// The two Relation constructor numbers come back through getChildId and getType. 102 is
		// the first record's first argument and 22 is the second record's second argument, so both
		// fields and the record order are checked.
		final List<Relation> relations = Serializator.deserializeRelations(Serializator.serializeRelations(
				Arrays.asList(new Relation(102, 4), new Relation(7, 22))));
		assertEquals(Integer.valueOf(102), relations.get(0).getChildId());
		assertEquals(Integer.valueOf(22), relations.get(1).getType());

		final Polygon zone = new Polygon(new Point[] { new Point(1, 2), new Point(3, 2), new Point(3, 1) });
		// One trigger holds a direction byte of -1 and a polygon, the other holds a point. This
		// checks that the sign of the byte survives and that each zone comes back equal to the
		// geometry it was built from.
		final List<Trigger> triggers = Serializator.deserializeTriggers(Serializator.serializeTriggers(
				Arrays.asList(new Trigger((byte) -1, zone), new Trigger((byte) 0b101, new Point(5, 6)))));
		assertEquals(2, triggers.size());
		assertEquals((byte) -1, triggers.get(0).getDirections());
		assertArrayEquals(zone.getPoints(), triggers.get(0).getZone().getPoints());
		assertEquals(new Point(5, 6), triggers.get(1).getZone());

		final List<Trigger> strings = Serializator.deserializeStringTriggers(Serializator.serializeStringTriggers(
				Arrays.asList(new Trigger("number", "12"), new Trigger("qrcode", "abc"))));
		assertEquals("qrcode", strings.get(1).getType());
		assertEquals("12", strings.get(0).getData());

		// The int list holds a negative value and 70000, which is above the 16-bit range. The
		// string list holds a non-ASCII letter. An encoding that shortens numbers or mangles
		// characters would fail here.
		assertEquals(Arrays.asList(3, -1, 70000), Serializator.deserializeIntList(Serializator.serializeIntList(Arrays.asList(3, -1, 70000))));
		assertEquals(Arrays.asList("a", "ü"), Serializator.deserializeStringList(Serializator.serializeStringList(Arrays.asList("a", "ü"))));
	}
}
