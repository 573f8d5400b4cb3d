/*
 * Drives the app from the splash screen to the catalogue and checks its area pages and tour cards.
 * openCatalogue and cards are shared with the other UI tests. openCatalogue clicks the language
 * flag, catches the intent the splash starts and builds DigestActivity from it, then waits until
 * tour cards are on screen.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	/** From the start, through the language, to the catalogue. */
	static DigestActivity openCatalogue(String lang) {
		final DigestSplashActivity splash = StartTest.startSplash();
		for (View flag : StartTest.flags(splash)) {
			// Every flag whose tag equals lang is clicked.
			if (lang.equals(flag.getTag())) {
				flag.performClick();
			}
		}
		// A one-element array lets the polling lambda store the intent it finds, since a lambda
		// can't assign a local variable.
		final Intent[] next = new Intent[1];
		TestApp.waitFor("the catalogue", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		final DigestActivity catalogue = Robolectric.buildActivity(DigestActivity.class, next[0]).setup().get();
		TestApp.waitFor("the tour cards", () -> !cards(catalogue).isEmpty());
		return catalogue;
	}

	/**
	 * Collects ContainerView cards depth-first in child order. It doesn't look inside a card, so a
	 * card nested in another card would not be listed.
	 */
	static List<ContainerView> cards(View view) {
		final List<ContainerView> cards = new ArrayList<ContainerView>();
		if (view instanceof ContainerView) {
			cards.add((ContainerView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				cards.addAll(cards(((ViewGroup) view).getChildAt(i)));
			}
		}
		return cards;
	}

	static List<ContainerView> cards(DigestActivity catalogue) {
		return cards(catalogue.getWindow().getDecorView());
	}

	@Test
	public void catalogueShowsAreasAndTourCards() {
		final DigestActivity catalogue = openCatalogue("en");
		final MyPager2 pager = catalogue.findViewById(R.id.myPager);
		// The title pager is expected to hold 11 pages, with page 1 titled Harbour and page 2 Old
		// Town. The body pager is then moved to the same index 2.
		assertEquals(11, pager.getAdapter().getCount());
		assertEquals("Harbour", pager.getAdapter().getPageTitle(1).toString());
		assertEquals("Old Town", pager.getAdapter().getPageTitle(2).toString());
		((ViewPager) catalogue.findViewById(R.id.bodyViewPager)).setCurrentItem(2);
		// Cards load after the page switch, so the names are read only once the Old Town Walk card
		// is there. The assert message lists every name found.
		TestApp.waitFor("the page of Old Town", () -> cards(catalogue).stream().anyMatch(c -> c.getContainer().getName().equals("Old Town Walk")));
		final List<String> names = new ArrayList<String>();
		for (ContainerView card : cards(catalogue)) {
			names.add(card.getContainer().getName());
		}
		assertTrue(names.toString(), names.contains("Old Town Walk"));
	}
}
