/*
 * Builds the main screen of a running tour on top of ExcursiaMainActivity: a map page, a POI list
 * page, controls for the playing POI, the tour status and the tracks, and a numpad when the tour
 * allows number triggers. The event bus is injected in onCreate, and intents are handled only once
 * the pages exist. When a track starts, the screen shows the POI, polls the audio manager for
 * progress and loads the POI's picture on the data provider's executor. Number entries are looked
 * up on that executor too, and they either play the first match or show a toast on the main
 * thread.
 */
package net.obdemex.sg.ui.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Map;

import javax.inject.Inject;

import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.events.TrialLimitReached;
import net.obdemex.sg.injections.Injector;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.tutor.TutorScenarios;
import net.obdemex.sg.tutor.TutorWizard;
import net.obdemex.sg.ui.Actions;
import net.obdemex.sg.ui.CurrentPOIView;
import net.obdemex.sg.ui.DigestActivity;
import net.obdemex.sg.ui.ExcursiaMainActivity;
import net.obdemex.sg.ui.IMainScreenPage;
import net.obdemex.sg.ui.ImagesSizeHelper;
import net.obdemex.sg.ui.MainScreenExcursiaStatusControl;
import net.obdemex.sg.ui.NotificationBar.NotificationType;
import net.obdemex.sg.ui.POIListPage;
import net.obdemex.sg.ui.map.IMainScreenControlView;
import net.obdemex.sg.ui.map.MapPage;
import net.obdemex.sg.ui.map.TracksPager;
import net.obdemex.sg.ui.qrcodes.NumpadScreenControl;

/**
 * The main screen of a running tour: the map and the POI list, the playing POI with its progress
 * or the tour's status, the tracks pager and, for tours with number triggers, the numpad.
 */
public class ClientMainActivity extends ExcursiaMainActivity {

	private static final String TAG = "ClientMainActivity";
	public static final String MAP_TAG = "map";
	public static final String LIST_TAG = "list";
	/**
	 * How often, in milliseconds, progressUpdater reads the playback position.
	 */
	private static final long PROGRESS_PERIOD_MS = 500;

	/**
	 * Filled by Injector.inject in onCreate, and null before that.
	 */
	@Inject
	Bus eventBus;

	private CurrentPOIView currentPOIView;
	private MainScreenExcursiaStatusControl statusControl;
	private TracksPager tracksPager;
	/**
	 * Stays null for tours without number triggers.
	 */
	private NumpadScreenControl numpad;
	/** An intent that came before the pages existed; handled once they do. */
	private Intent pendingIntent;
	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Reposts itself every PROGRESS_PERIOD_MS while a POI plays, and stops by not reposting once
	 * the service or the POI is gone. Example: a position of 30000 ms in a duration of 120000 ms
	 * gives progress 0.25, and a duration of 0 gives 0.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			final SGAudioManager audio = getExcursiaService() == null ? null : getExcursiaService().getAudioManager();
			if (audio != null && audio.getCurrentPOI() != null) {
				final int duration = audio.getDuration();
				currentPOIView.setProgress(duration > 0 ? (float) audio.getCurrentPosition() / duration : 0);
				handler.postDelayed(this, PROGRESS_PERIOD_MS);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must come before register, because eventBus is null until then.
		Injector.inject(this);
		eventBus.register(this);
	}

	@Override
	protected void onDestroy() {
		eventBus.unregister(this);
		// Removing the pending updater keeps it from touching the views after the activity is
		// destroyed.
		handler.removeCallbacks(progressUpdater);
		super.onDestroy();
	}

	@Subscribe
	public void trialLimitReached(TrialLimitReached event) {
		// The bus calls subscribers on whatever thread posted the event, so the toast is moved to
		// the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ClientMainActivity.this, "Trial is over", Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onAddPages() {
		// The pages are added under MAP_TAG and LIST_TAG, the tags that setCurrentPage and
		// getPageByTag use later.
		addPage(new MapPage(this), MAP_TAG);
		addPage(new POIListPage(this), LIST_TAG);
	}

	@Override
	public Object getDefaultPageTag() {
		return MAP_TAG;
	}

	@Override
	protected void onAddControls() {
		currentPOIView = new CurrentPOIView(this);
		addControl(currentPOIView);
		statusControl = new MainScreenExcursiaStatusControl(this);
		addControl(statusControl);
		// Registering with mltDispatcher lets later logic-thread states reach the control, and the
		// next line seeds it with the current state.
		mltDispatcher.add(statusControl);
		statusControl.updateStatus(getExcursiaService().getMLT().getMLTState());
		tracksPager = new TracksPager(this, MAP_TAG);
		addControl(tracksPager);
		if (getExcursiaService().getCurrentContainer().isNumberEnabled()) {
			numpad = new NumpadScreenControl(this);
			numpad.setListener(numpadListener);
			addControl(numpad);
		}
	}

	@Override
	protected void initBottomButtons() {
		findViewById(R.id.routesButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showControl((IMainScreenControlView) tracksPager);
			}
		});
		final View numpadButton = findViewById(R.id.numpadButton);
		// The button is shown and wired only when onAddControls created the numpad, since both use
		// the same isNumberEnabled check.
		if (getExcursiaService().getCurrentContainer().isNumberEnabled()) {
			numpadButton.setVisibility(View.VISIBLE);
			numpadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showControl((IMainScreenControlView) numpad);
				}
			});
		}
	}

	@Override
	protected IMainScreenControlView chooseMainControl() {
		// A playing POI makes the POI view the main control; with nothing playing, the status
		// control is shown instead.
		return getExcursiaService().getAudioManager().getCurrentPOI() != null ? currentPOIView : statusControl;
	}

	@Override
	public boolean isPrimaryControl(View control) {
		// These are identity checks: only these two instances count as primary, and null never
		// does.
		return control != null && (control == currentPOIView || control == statusControl);
	}

	@Override
	protected Intent getDigestActivityIntent() {
		final Intent intent = new Intent(this, DigestActivity.class);
		// CLEAR_TOP closes the activities above a DigestActivity already in the task, and NEW_TASK
		// lets the intent start even from outside an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void dismissDialogs() {
		dismissDialog(Actions.POI_DIALOG_TAG);
		dismissDialog(Actions.END_WALK_DIALOG_TAG);
		dismissDialog(Actions.GPS_STATUS_DIALOG_TAG);
	}

	@Override
	protected void onProcessIntent(Intent intent) {
		// Before the pages exist the intent is parked, and a later intent replaces it, so
		// onUIInited handles only the latest one.
		if (uiInited) {
			handleIntent(intent);
		} else {
			pendingIntent = intent;
		}
	}

	@Override
	protected void onUIInited() {
		// The parked intent is handled once, then cleared so it is not handled again.
		if (pendingIntent != null) {
			handleIntent(pendingIntent);
			pendingIntent = null;
		}
	}

	private void handleIntent(Intent intent) {
		final String action = intent.getAction();
		if (SGConstants.NEW_MAP_ACTION.equals(action)) {
			// A new map resets every page before the map page is shown.
			for (IMainScreenPage page : getPages()) {
				page.reset();
			}
			setCurrentPage(MAP_TAG, false);
			// The wizard measures the screen and its targets, so it starts once the screen is laid out.
			final View decor = getWindow().getDecorView();
			decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// The listener removes itself on its first call, so the wizard starts once and
					// not on every later layout.
					decor.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					TutorWizard.startIfActual(ClientMainActivity.this, "mapView", TutorScenarios.mapView);
				}
			});
		} else if (SGConstants.SHOW_POISCREEN_ACTION.equals(action)) {
			Actions.showPOIScreenOnActivity(intent, this);
		} else if (SGConstants.SHOW_POI_ON_MAP_ACTION.equals(action)) {
			// A missing POI id extra arrives as -1.
			setCurrentPage(MAP_TAG, true);
			((MapPage) getPageByTag(MAP_TAG)).showFocusedPOI(intent.getIntExtra(SGConstants.POIID_INTENT_EXTRA, -1), false);
		} else if (SGConstants.ACTION_GPS_DOWN.equals(action)) {
			publishNotification(NotificationType.GPS_DISABLED);
		}
	}

	@Override
	public void trackStarted(final LocalizedPOI poi, int startTime, int playbackTime, String triggerTag) {
		// View updates below are posted with runOnUiThread, so this method may be called from any
		// thread.
		super.trackStarted(poi, startTime, playbackTime, triggerTag);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				currentPOIView.setPOI(poi, null);
				// Removing before posting keeps a single progress loop running when tracks start
				// back to back.
				handler.removeCallbacks(progressUpdater);
				handler.post(progressUpdater);
			}
		});
		// The image size is read here, before the executor task, which captures it.
		final Point size = ImagesSizeHelper.getSmallImageSize(this);
		getExcursiaService().getDataProvider().getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap picture = getExcursiaService().getDataProvider().getPicture(poi.getPictureId(), size.x, size.y,
						poi.getLang(), poi.getContainerId());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A picture that arrives after another track has started is dropped,
						// because the view then shows a different POI.
						if (picture != null && poi.equals(currentPOIView.getPOI())) {
							currentPOIView.setPicture(picture);
						}
					}
				});
			}
		});
	}

	private final NumpadScreenControl.NumpadListener numpadListener = new NumpadScreenControl.NumpadListener() {
		@Override
		public void onValueChanged(NumpadScreenControl numpad, String currentText) {
		}

		@Override
		public void onValueEntered(NumpadScreenControl numpad, final String currentText) {
			// The container and its disk state are read before the background task, which captures
			// them.
			final LocalizedContainer container = getExcursiaService().getCurrentContainer();
			final boolean loaded = getExcursiaService().getAppState().getContainerState(container.getLid())
					.getDiskState() == ContainerState.DISK_STATE_LOADED;
			getExcursiaService().getDataProvider().getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					final Map<Integer, LocalizedPOI> found = getExcursiaService().getDataProvider().findPOIsByStringTrigger(
							SGConstants.TRIGGER_TYPE_NUMBER, currentText, container.getLang(), container.getId(), loaded);
					// This logs, for example, "number=12;found=1".
					SGLog.log(SGLog.LogGroup.USER, TAG, "number=%s;found=%d", currentText, found.size());
					if (found.isEmpty()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ClientMainActivity.this, R.string.cant_find_poi, Toast.LENGTH_SHORT).show();
							}
						});
					} else {
						// When several POIs match, the first entry in the map's iteration order
						// plays; forcePlay is called from the executor thread.
						getExcursiaService().getAudioManager().forcePlay(found.values().iterator().next(),
								SGConstants.TRIGGER_TYPE_NUMBER);
					}
				}
			});
		}
	};
}
