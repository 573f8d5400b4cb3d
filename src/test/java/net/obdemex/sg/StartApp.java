/*
 * Each step runs the main looper through TestApp.waitFor until the view it needs has content, then
 * draws the window into a bitmap saved as PNG. Started activities are only recorded, so the
 * catalogue is built by hand from the intent the splash started, and each of its pages is shown in
 * turn before being saved.
 */
package net.obdemex.sg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README: "Start"): Robolectric launches the launcher activity that
 * the manifest names, with the real application, against the stand-in servers on this machine,
 * and a PNG of each screen it reaches is saved under target/screens/. It goes as a user goes:
 * the languages, the catalogue in English, then the page of each area.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * A relative path, so it resolves against the working directory of the test run.
	 */
	private static final File SCREENS = new File("target/screens");

	/**
	 * Draws the decor view at its laid-out size, so the activity must be set up first, because
	 * createBitmap throws for a zero width or height.
	 */
	private static void save(Activity activity, String name) throws Exception {
		final View screen = activity.getWindow().getDecorView();
		final Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// Does nothing when the folder already exists, so repeated runs overwrite the same file
		// names.
		SCREENS.mkdirs();
		final OutputStream out = new FileOutputStream(new File(SCREENS, name + ".png"));
		try {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screen saved: " + new File(SCREENS, name + ".png"));
	}

	@Test
	public void start() throws Exception {
		// Starts the server and binds the service before the first activity looks for them.
		TestApp.service();
		final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is read from the package's launch intent, so the test follows
		// whichever activity the manifest declares.
		final Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		final LinearLayout languages = splash.findViewById(R.id.langList);
		TestApp.waitFor("the languages", () -> languages.getChildCount() > 0);
		save(splash, "1-languages");

		// Each language row is tagged with its code, and clicking "en" makes the splash start the
		// catalogue.
		languages.findViewWithTag("en").performClick();
		final Intent[] next = new Intent[1];
		TestApp.waitFor("the catalogue", () -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		final Activity catalogue = Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class),
				next[0]).setup().get();
		final ViewPager pages = catalogue.findViewById(R.id.bodyViewPager);
		TestApp.waitFor("the catalogue's pages", () -> pages.getAdapter() != null && pages.getAdapter().getCount() > 1);
		for (int page = 0; page < pages.getAdapter().getCount(); page++) {
			pages.setCurrentItem(page, false);
			// A condition on real time alone keeps the looper running for 3 s before the page is
			// drawn.
			final long until = System.currentTimeMillis() + 3000;
			TestApp.waitFor("page " + page, () -> System.currentTimeMillis() > until);
			save(catalogue, "2-catalogue-" + page);
		}
	}
}
