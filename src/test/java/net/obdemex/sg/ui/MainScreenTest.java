package net.obdemex.sg.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.pedant.SweetAlert.SweetAlertDialog;

import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.R;
import net.obdemex.sg.TestApp;
import net.obdemex.sg.ui.client.ClientMainActivity;
import net.obdemex.sg.ui.map.MapPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** From the start, through the catalogue's card of the Old Town Walk, to the main screen. */
	static ClientMainActivity startTour() {
		final ContainerView card = DownloadTest.oldTownWalk();
		card.findViewById(R.id.startButtonOnline).performClick();
		final Intent[] next = new Intent[1];
		TestApp.waitFor("the main screen", () -> DownloadTest.agreeToWarning()
				|| (next[0] = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
						&& next[0].getComponent().getClassName().equals(ClientMainActivity.class.getName()));
		assertEquals("net.obdemex.sg.ui.map.NEW_MAP", next[0].getAction());
		final ClientMainActivity main = Robolectric.buildActivity(ClientMainActivity.class, next[0]).setup().get();
		TestApp.waitFor("the pages", () -> main.getPageByTag(ClientMainActivity.MAP_TAG) != null);
		return main;
	}

	@Test
	public void startingATourOpensTheMainScreenWithMapAndList() {
		final ClientMainActivity main = startTour();
		assertEquals(MainLogicThread.STATE_STARTED, TestApp.service().getMLT().getMLTState());
		assertTrue(main.getPageByTag(ClientMainActivity.MAP_TAG) instanceof MapPage);
		assertTrue(main.getPageByTag(ClientMainActivity.LIST_TAG) instanceof POIListPage);
		assertTrue(main.isCurrentPage(ClientMainActivity.MAP_TAG));
	}

	@Test
	public void onOffPausesAndResumesAndFinishAsksFirst() {
		final ClientMainActivity main = startTour();
		final MainLogicThread mlt = TestApp.service().getMLT();
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the pause", () -> mlt.getMLTState() == MainLogicThread.STATE_PAUSED
				&& main.findViewById(R.id.playerpane_paused_buttons).isShown());
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the resume", () -> mlt.getMLTState() == MainLogicThread.STATE_STARTED
				&& main.findViewById(R.id.playerpane_buttons).isShown());

		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the paused buttons", () -> main.findViewById(R.id.playerpane_paused_buttons).isShown());
		main.findViewById(R.id.finishButton).performClick();
		final SweetAlertDialog confirm = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(MainLogicThread.STATE_PAUSED, mlt.getMLTState());
		confirm.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		TestApp.waitFor("the end of the tour", () -> mlt.getMLTState() == MainLogicThread.STATE_STOPPED);
		assertTrue(main.isFinishing());
		assertEquals(DigestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void justPauseAndTheCatalogueButtonKeepTheTour() {
		final ClientMainActivity main = startTour();
		final MainLogicThread mlt = TestApp.service().getMLT();
		main.findViewById(R.id.bigonoffbutton).performClick();
		TestApp.waitFor("the paused buttons", () -> main.findViewById(R.id.playerpane_paused_buttons).isShown());
		main.findViewById(R.id.finishButton).performClick();
		((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
		assertEquals(MainLogicThread.STATE_PAUSED, mlt.getMLTState());
		assertEquals(DigestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.gotoDigest).performClick();
		assertEquals(MainLogicThread.STATE_PAUSED, mlt.getMLTState());
		assertEquals(DigestActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void replayAndSkipThePlayingPOI() {
		final ClientMainActivity main = startTour();
		final TestApp.Heard heard = new TestApp.Heard();
		TestApp.service().getAudioManager().addListener(heard);
		TestApp.waitFor("POI 100", () -> {
			TestApp.walkTo(13.402, 52.510);
			return heard.contains(100);
		});
		TestApp.waitFor("the current POI", () -> ((CurrentPOIView) main.findViewById(CurrentPOIView.current_poi_view_default_id)).getPOI() != null);
		TestApp.waitFor("the end of POI 100", () -> TestApp.service().getAudioManager().getCurrentPOI() == null);
		main.findViewById(R.id.prevTrackButton).performClick();
		TestApp.waitFor("the replay", () -> heard.ids.lastIndexOf(100) > heard.ids.indexOf(100));
		main.findViewById(R.id.skipTrackButton).performClick();
		TestApp.waitFor("the skip", () -> TestApp.service().getAudioManager().getCurrentPOI() == null);
	}
}
