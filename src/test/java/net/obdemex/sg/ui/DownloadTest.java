/*
 * Downloads, cancels and removes the Old Town Walk, then checks disk state, database and offline
 * data after each step. oldTownWalk and agreeToWarning are shared with other tests. The first
 * records the purchase before the catalogue opens and returns the walk's card; the second confirms
 * whatever alert is showing. Each wait polls the container's disk state in AppState together with
 * the card's buttons.
 */
package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.AppState;
import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.data.ContainerDownloadingTask;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.payments.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Old Town (area 1) is bought in these tests. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	/**
	 * Container 10 in English, the key under which AppState and the database list the Old Town
	 * Walk.
	 */
	static final LID WALK = new LID(10, "en");

	static ContainerView oldTownWalk() {
		// Recorded before the catalogue opens, so the card is built as already bought.
		IabHelper.recordPurchase("1");
		final DigestActivity catalogue = CatalogueTest.openCatalogue("en");
		((ViewPager) catalogue.findViewById(R.id.bodyViewPager)).setCurrentItem(2);
		TestApp.waitFor("the page of Old Town", () -> CatalogueTest.cards(catalogue).stream().anyMatch(c -> c.getContainer().getName().equals("Old Town Walk")));
		return PurchaseTest.card(catalogue, "Old Town Walk");
	}

	/** Agrees to a warning that is showing (slow network, size of the download). */
	static boolean agreeToWarning() {
		final AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		if (warning != null && warning.isShowing()) {
			// Returns true when it clicked. A condition written as !agreeToWarning() && …
			// therefore keeps waiting through a poll that dismissed a dialog, and checks state on
			// the next poll.
			warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			return true;
		}
		return false;
	}

	@Test
	public void downloadedTourIsServedOffline() {
		final ContainerView card = oldTownWalk();
		card.findViewById(R.id.downloadButton).performClick();
		final AppState appState = TestApp.service().getAppState();
		// Disk state 2 is what the test waits for after a download; cancelling and removing bring
		// it back to 0.
		TestApp.waitFor("the download", () -> !agreeToWarning() && appState.getContainerState(WALK).getDiskState() == 2);
		TestApp.waitFor("the card's offline start", () -> card.findViewById(R.id.startButtonOffline).isShown());

		final DataProvider data = TestApp.service().getDataProvider();
		// With offline mode set, the POIs, audio and tile below must come from what was
		// downloaded.
		data.setOffline(true);
		final Map<Integer, LocalizedPOI> pois = data.getPOIs(10, "en");
		// The walk holds nine POIs; POI 100 has a title and an AAC audio file on disk.
		assertEquals(9, pois.size());
		assertEquals("Story 1", pois.get(100).getTitle());
		assertTrue(data.getAudioFile(pois.get(100), "aac").exists());
		// The same zoom-14 tile as in GeometryTest, asked for from the town layer of container 10.
		assertNotNull(data.getMapTile("town", 8802, 5373, 14, 10));
		assertTrue(TestApp.service().getDataProvider().getDBHelper().getStoredOnDiskContainers().contains(WALK));
	}

	@Test
	public void cancelledDownloadLeavesNothing() {
		final ContainerView card = oldTownWalk();
		final AppState appState = TestApp.service().getAppState();
		// A slow server gives the test time to press cancel while the download runs. The finally
		// block resets the delay so later tests aren't slowed.
		TestApp.server().packageDelayMs = 1500;
		try {
			card.findViewById(R.id.downloadButton).performClick();
			// Cancel is pressed only once the progress section shows and the button is enabled.
			TestApp.waitFor("the download's progress", () -> !agreeToWarning() && card.findViewById(R.id.downloadSection).isShown()
					&& card.findViewById(R.id.cancelButton).isEnabled());
			card.findViewById(R.id.cancelButton).performClick();
			// A cancelled download must end with state 0, no active task for any LID, and the
			// download button back.
			TestApp.waitFor("the cancelled download", () -> appState.getContainerState(WALK).getDiskState() == 0
					&& ContainerDownloadingTask.getActiveLIDs().isEmpty() && card.findViewById(R.id.downloadButton).isShown());
		} finally {
			TestApp.server().packageDelayMs = 0;
		}
		assertFalse(TestApp.service().getDataProvider().getDBHelper().getStoredOnDiskContainers().contains(WALK));

		// A download cancelled while still queued, before it has started, ends the same way.
		final List<Object> progress = new ArrayList<Object>();
		// Cancels a task that was never executed. The override records the first value of each
		// progress update and calls super, so the task's own handling still runs.
		new ContainerDownloadingTask(TestApp.service(), WALK) {
			@Override
			protected void onProgressUpdate(Object... values) {
				super.onProgressUpdate(values);
				progress.add(values[0]);
			}
		}.cancel(true);
		// Idling the main looper runs whatever the cancel posted there before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		// Exactly one update, Cancelled, is expected, and the disk state stays 0.
		assertEquals(Arrays.asList("Cancelled"), progress);
		assertEquals(0, appState.getContainerState(WALK).getDiskState());
	}

	@Test
	public void removedTourIsGoneFromDiskAndDatabase() {
		final ContainerView card = oldTownWalk();
		final AppState appState = TestApp.service().getAppState();
		card.findViewById(R.id.downloadButton).performClick();
		TestApp.waitFor("the download", () -> !agreeToWarning() && appState.getContainerState(WALK).getDiskState() == 2);
		TestApp.waitFor("the remove button", () -> card.findViewById(R.id.removeButton).isShown());
		card.findViewById(R.id.removeButton).performClick();
		// Removal must put the state back to 0 and show the download button again.
		TestApp.waitFor("the removal", () -> appState.getContainerState(WALK).getDiskState() == 0
				&& card.findViewById(R.id.downloadButton).isShown());
		final DataProvider data = TestApp.service().getDataProvider();
		assertFalse(data.getDBHelper().getStoredOnDiskContainers().contains(WALK));
		data.setOffline(true);
		// With the tour removed, offline mode returns no POIs for container 10.
		assertTrue(data.getPOIs(10, "en").isEmpty());
	}
}
