/*
 * Robolectric tests of the start screen: the language list from the digest, picking a language,
 * passing the install referrer to sign-ins, and starting when the server is down. startSplash
 * clears the splash activity's static digest fields before building it, so each start fetches the
 * digest again, from the server or its cache. TestApp.server's down flag switches the server off
 * and is always reset in a finally block so later tests find it up.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.LocalizationHelper;
import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Starting the service first lets the splash find it; clearing the static digest and
	 * digestData stops the new activity from reusing a digest held in memory. Returns once the
	 * language list has at least one child.
	 */
	static DigestSplashActivity startSplash() {
		TestApp.service();
		DigestSplashActivity.digest = null;
		DigestSplashActivity.digestData = null;
		final DigestSplashActivity splash = Robolectric.buildActivity(DigestSplashActivity.class).setup().get();
		final LinearLayout langList = splash.findViewById(R.id.langList);
		TestApp.waitFor("the language list", () -> langList.getChildCount() > 0);
		return splash;
	}

	/**
	 * Only children with a tag are flags; the tag holds the language code, and untagged children
	 * are skipped.
	 */
	static List<View> flags(DigestSplashActivity splash) {
		final LinearLayout langList = splash.findViewById(R.id.langList);
		final List<View> flags = new ArrayList<View>();
		for (int i = 0; i < langList.getChildCount(); i++) {
			if (langList.getChildAt(i).getTag() != null) {
				flags.add(langList.getChildAt(i));
			}
		}
		return flags;
	}

	@Test
	public void startShowsTheLanguagesOfTheDigest() {
		final DigestSplashActivity splash = startSplash();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.contnet_pane).getVisibility());
		final List<View> flags = flags(splash);
		// The digest offers English and German, in that order.
		assertEquals(2, flags.size());
		assertEquals("en", flags.get(0).getTag());
		assertEquals("de", flags.get(1).getTag());
	}

	@Test
	public void pickingALanguageOpensTheCatalogue() {
		final DigestSplashActivity splash = startSplash();
		flags(splash).get(1).performClick();
		final Intent[] next = new Intent[1];
		TestApp.waitFor("the catalogue", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(DigestActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals("de", DigestSplashActivity.digestData.lang);
		// Picking German loaded the German digest with its 10 areas.
		assertEquals(10, DigestSplashActivity.digestData.areas.size());

		// A code with a region gives its language and region.
		final Resources resources = RuntimeEnvironment.getApplication().getResources();
		LocalizationHelper.setUILocale("pt-BR", resources);
		assertEquals(new Locale("pt", "BR"), resources.getConfiguration().locale);
	}

	@Test
	public void installReferrerGoesWithEachSignInAsOneParameter() {
		final ExcursiaService service = TestApp.service();
		// Both referrers are URL-encoded and share utm_source, so each round must check that the
		// newest one is sent.
		for (String referrer : new String[] {"utm_source%3Dflyer%26utm_medium%3Dprint", "utm_source%3Dflyer%26utm_campaign%3Dold+town"}) {
			final Intent installed = new Intent("com.android.vending.INSTALL_REFERRER");
			installed.putExtra("referrer", referrer);
			RuntimeEnvironment.getApplication().sendBroadcast(installed);
			final Intent[] processReferrer = new Intent[1];
			TestApp.waitFor("the referrer's service start", () -> (processReferrer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
					&& "net.obdemex.sg.PROCESS_REFERRER".equals(processReferrer[0].getAction()));
			// The referrer service is only recorded as started, so the test runs its command by
			// hand.
			service.onStartCommand(processReferrer[0], 0, 1);
			// The first decodes to "utm_source=flyer&utm_medium=print", the second to
			// "utm_source=flyer&utm_campaign=old town", with '+' becoming a space.
			final String decoded = referrer.replace("%3D", "=").replace("%26", "&").replace('+', ' ');
			TestApp.waitFor("the referrer's sign-in", () -> TestApp.server().signIns.stream().anyMatch(q -> decoded.equals(q.get("referrer"))));
			final int signIns = TestApp.server().signIns.size();
			startSplash();
			// The next sign-in, from a fresh start, still carries the whole decoded string as its
			// referrer parameter.
			assertEquals(decoded, TestApp.server().signIns.get(signIns).get("referrer"));
		}
	}

	@Test
	public void serverDownStartsWithTheCachedDigest() {
		// The first start fetches a digest while the server is up, so one is cached.
		startSplash();
		TestApp.server().down = true;
		try {
			// startSplash clears the in-memory digest, so these two flags can only come from the
			// cache.
			final DigestSplashActivity splash = startSplash();
			assertEquals(2, flags(splash).size());
		} finally {
			TestApp.server().down = false;
		}
	}

	@Test
	public void noNetworkAndNoDigestOffersToTryAgain() {
		// The statics are cleared and nothing has started in this test, so there is neither a
		// cached nor an in-memory digest to fall back on.
		TestApp.service();
		DigestSplashActivity.digest = null;
		DigestSplashActivity.digestData = null;
		TestApp.server().down = true;
		try {
			Robolectric.buildActivity(DigestSplashActivity.class).setup();
			TestApp.waitFor("the network error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			assertEquals("Try again", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		} finally {
			TestApp.server().down = false;
		}
	}
}
