/*
 * Checks the guides on an area's catalogue page, a guide's details and booking link, the full
 * guide list with its search, and how GYGImages picks an image format for a size. Robolectric does
 * not start activities by itself. Each click that opens a screen is therefore followed by taking
 * the started intent and building the activity from it.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.guides.GuideActivity;
import net.obdemex.sg.guides.GuideItem;
import net.obdemex.sg.guides.GuideListActivity;
import net.obdemex.sg.guides.gyg.GYGImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuidesTest {

	/** The guides block of the Old Town's page: a row a guide, then "more". */
	static ViewGroup oldTownGuides(DigestActivity catalogue) {
		((ViewPager) catalogue.findViewById(R.id.bodyViewPager)).setCurrentItem(2);
		final ViewGroup[] guides = new ViewGroup[1];
		TestApp.waitFor("the guides of Old Town", () -> {
			for (ContainerView card : CatalogueTest.cards(catalogue)) {
				if (card.getContainer().getName().equals("Old Town Walk")) {
					// The guides block is looked up from the root view of the page that holds the
					// Old Town Walk card.
					final View page = (View) card.getParent();
					guides[0] = page.getRootView().findViewById(R.id.guides_digest_list_body);
				}
			}
			// Four rows are expected: three guides and the more row. The wait goes on until all of
			// them have been added.
			return guides[0] != null && guides[0].getChildCount() == 4;
		});
		return guides[0];
	}

	private static Intent next() {
		// Each call takes the next intent the application started.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void areaPageShowsGuidesAndAGuideCanBeBooked() {
		final ViewGroup guides = oldTownGuides(CatalogueTest.openCatalogue("en"));
		// Row 0 is the first guide. Its intent carries the GuideItem under the key guide, and the
		// details screen must show that guide's title.
		guides.getChildAt(0).performClick();
		final Intent show = next();
		final GuideItem guide = (GuideItem) show.getSerializableExtra("guide");
		final GuideActivity details = Robolectric.buildActivity(GuideActivity.class, show).setup().get();
		TestApp.waitFor("the guide's details", () -> details.findViewById(R.id.guide_view_title) != null);
		assertEquals(guide.getTitle(), ((TextView) details.findViewById(R.id.guide_view_title)).getText().toString());
		details.findViewById(R.id.guide_view_book_button).performClick();
		final Intent booking = next();
		assertEquals(Intent.ACTION_VIEW, booking.getAction());
		// The booking intent is a plain view action whose link must end with /gyg/book/ and the
		// guide's id; the message shows the full link.
		assertTrue(booking.getDataString(), booking.getDataString().endsWith("/gyg/book/" + guide.getId()));
	}

	@Test
	public void guideImageOfAFormatsOwnSizeTakesThatFormat() throws Exception {
		// Two formats: 160×90 with id 1 and 640×360 with id 2.
		final GYGImages images = new GYGImages("<image_formats><image_format id=\"1\"><width>160</width><height>90</height></image_format>"
				+ "<image_format id=\"2\"><width>640</width><height>360</height></image_format></image_formats>");
		// An exact match of width and height gives that format's id.
		assertTrue(images.getImageURL(501, 160, 90).endsWith("id=501&format_id=1"));
		// 200×100 matches no format. Format 2 is expected, the only one at least that large in
		// both dimensions.
		assertTrue(images.getImageURL(501, 200, 100).endsWith("id=501&format_id=2"));
	}

	@Test
	public void moreOpensTheListOfGuidesAndItsSearch() {
		final ViewGroup guides = oldTownGuides(CatalogueTest.openCatalogue("en"));
		// Child 3 is the more row after the three guides.
		guides.getChildAt(3).performClick();
		final Intent more = next();
		assertEquals(GuideListActivity.class.getName(), more.getComponent().getClassName());
		final GuideListActivity list = Robolectric.buildActivity(GuideListActivity.class, more).setup().get();
		final ListView body = list.findViewById(R.id.guides_list_body);
		TestApp.waitFor("the guides", () -> body.getAdapter() != null && body.getAdapter().getCount() == 3);
		list.findViewById(R.id.search_button).performClick();
		((EditText) list.findViewById(R.id.guides_search_view)).setText("boat");
		// Typing boat after the search button leaves one guide.
		TestApp.waitFor("the search", () -> body.getAdapter().getCount() == 1);
		assertEquals("Harbour boat trip", ((GuideItem) body.getAdapter().getItem(0)).getTitle());
	}
}
