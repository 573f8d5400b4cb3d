/*
 * Runs a tour's audio sequencing loop on its own Looper thread, where location updates, player
 * callbacks and public control calls become Handler messages and the handler picks the next POI
 * audio to play. Each iterate gathers location-triggered, must and filler candidates, removes
 * heard, bad-audio and relation-blocked ones, drops those whose delay has not yet elapsed, sorts
 * the rest with POIComparer and hands the best one, with its context POI, to SGAudioManager. A
 * second thread drains a two-slot queue of POIs whose audio is fetched ahead of need, and asks the
 * handler for more after each one. Public control methods check mlt_state, then either call
 * setMLTState directly on the MLT thread or post a front-of-queue message, and many private
 * methods throw unless they run on the MLT thread. Messages other than MSG_STATE_CHANGED are
 * ignored unless the state is STATE_STARTED.
 */
package net.obdemex.sg;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.location.Location;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.squareup.otto.Bus;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import javax.inject.Inject;

import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.audio.SGAudioPlayerAdapter;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.MLTSettings;
import net.obdemex.sg.data.POIList;
import net.obdemex.sg.data.Relation;
import net.obdemex.sg.data.Trigger;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.events.TrialLimitReached;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.geom.TileUtility;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.geom.ops.PreloadZoneOp;
import net.obdemex.sg.injections.Injector;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.log.SGLog.LogGroup;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.positioning2.SGLocationManager;

public class MainLogicThread implements Runnable {

	// MESSAGES
	public static final int MSG_STATE_CHANGED = 1;
	public static final int MSG_PREPARE_DATA = 2;
	public static final int MSG_LOCATION_UPDATED = 3;
	public static final int MSG_AUDIO_IDLE = 4;
	public static final int MSG_ITERATE = 6;
	public static final int MSG_RENEW_CONTAINER_FILLERS = 7;
	public static final int MSG_ADD_TO_HISTORY = 8;
	public static final int MSG_PRELOAD = 9;

	/**
	 * mlt_state holds one of these four values; the canX methods below decide which public calls
	 * each state allows, for example initAndStart only from STATE_STOPPED.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_SUSPENDED = 3;

	public static final int MAX_POIS_TO_PRELOAD = 3;
	/**
	 * Capacity of preloadQueue. preload() and putToPreloadQueue stop adding once remainingCapacity
	 * reaches zero, so at most two POIs wait while a third may be in flight in the preloader.
	 */
	private static final int PRELOAD_QUEUE_SIZE = 2;

	/**
	 * checkTrialLimit stops the walk once audioHistory holds this many ids, and ids restored from
	 * the walk state count toward it.
	 */
	private static final int TRIAL_POIS_LIMIT = 7;

	/**
	 * Set by Injector.inject in the constructor; used here only to post TrialLimitReached.
	 */
	@Inject
	Bus eventBus;

	/**
	 * Created inside run() on the MLT thread; the constructor blocks on handlerReady until it
	 * exists, so other threads can post to it right away.
	 */
	private Handler mHandler;
	private final ConditionVariable handlerReady = new ConditionVariable();
	/**
	 * A single slot: executeOnIdle overwrites any earlier callback, and iterate takes it out and
	 * runs it once the player can play.
	 */
	private Runnable onIdleCallback = null;

	/**
	 * Filled by the preloader thread after a successful fetch, cleared by initAndStart and read
	 * only for a debug log line in playPOISequence.
	 */
	private final Set<LocalizedPOI> dbg_preloadedAudios = new HashSet<LocalizedPOI>();
	private final BlockingQueue<LocalizedPOI> preloadQueue = new LinkedBlockingQueue<LocalizedPOI>(PRELOAD_QUEUE_SIZE);
	/**
	 * Written by the preloader thread, read by putToPreloadQueue on the MLT thread so the POI
	 * being fetched right now is not queued again.
	 */
	private LocalizedPOI currentlyPreloadingPOI = null;

	/**
	 * Rebuilt on each location update from nearby POIs whose trigger zones hold the current point.
	 */
	private final List<LocalizedPOI> locationTriggeredPOIs = new ArrayList<LocalizedPOI>();
	/**
	 * Like locationTriggeredPOIs, but matched against the wider preload zone; left untouched while
	 * the data provider is offline.
	 */
	private final List<LocalizedPOI> preloadTriggeredPOIs = new ArrayList<LocalizedPOI>();
	/**
	 * Only grows: type 3 POIs from each location update are appended and the list is cleared only
	 * by initAndStart, so a must POI stays a candidate after the user walks away.
	 */
	private final List<LocalizedPOI> triggeredMustPOIs = new LinkedList<LocalizedPOI>();
	/**
	 * Both filled by quickPrepareContainerData from the container's relations; action POIs are
	 * removed from the play candidates so they only play through scheduledPOISequence.
	 */
	private final List<LocalizedPOI> containerFillersPOIs = new ArrayList<LocalizedPOI>();
	private final List<LocalizedPOI> containerActionPOIs = new ArrayList<LocalizedPOI>();

	/**
	 * Scratch lists reused by iterate and preload on the MLT thread; candidatesToPlayPOIs and
	 * candidatesToPreloadPOIs are cleared at the start of each use.
	 */
	private final List<LocalizedPOI> candidatesToPlayPOIs = new ArrayList<LocalizedPOI>();
	private final List<LocalizedPOI> scheduledPOISequence = new ArrayList<LocalizedPOI>();
	private final List<LocalizedPOI> candidatesToPreloadPOIs = new ArrayList<LocalizedPOI>();

    /**
     * POIs of the current center tile; getNearbyPOIs refetches them only when the tile changes.
     */
    private Collection<LocalizedPOI> lastNearbyPOIs = null;

	private Thread MLT_Thread = null;

	/**
	 * Millisecond delays counted from the end of the previous track; initAndStart replaces them
	 * from the container's MLTSettings, and EXACTLY_AFTER_TRACK_DELAY is never replaced.
	 */
	private long MUST_TRACK_DELAY = 5000;
	private long HIGH_TRACK_DELAY = 5000;
	private long SIMPLE_TRACK_DELAY = 5000;
	private long FILLER_TRACK_DELAY = 30000;
	private long EXACTLY_AFTER_TRACK_DELAY = 0;

	// Default interval between iterations
	private long MLT_DEFAULT_SLEEP_TIME = FILLER_TRACK_DELAY;
	/**
	 * Passed to audioHistory for non-filler POIs. iterate only requests a filler renewal when this
	 * is zero or more; the default -1 skips that step.
	 */
	private long HISTORY_EXPIRATION_TIMEOUT = -1;

	/**
	 * Copy-on-write because these lists are written from the trackStarted callback and read
	 * through public getters.
	 */
	private final List<Integer> recommendedPOIIDs = new CopyOnWriteArrayList<Integer>();
	private final List<Integer> nextInExcursionPOIIDs = new CopyOnWriteArrayList<Integer>();

	/**
	 * processRelations appends the ids of related POIs it needed but could not load; entries are
	 * never removed here.
	 */
	private final List<Integer> missedPOIIds = new ArrayList<Integer>();

	private SGAudioManager audio;
    private DataProvider dataProvider;
	private SGLocationManager locationManager;

	/**
	 * Written by the location listener, the handler and getTriggeredActionPOIs;
	 * checkPOIGeometryGoodToPlayOrLoad reads it to decide triggers.
	 */
	private Location currentLocation = null;
	/**
	 * Recomputed with currentLocation by the location listener and used instead of the point when
	 * checking preload triggers.
	 */
	private Geometry currentPreloadZone = null;
	/**
	 * Bounds of centerTileXY; updateCenterTile reuses the tile while the location stays inside it.
	 */
	private Polygon lastTileRectangle = null;
	private TileKey centerTileXY = new TileKey(0, 0, SGConstants.BASE_ZOOM);
	private AudioHistory audioHistory = new AudioHistory();
	/**
	 * History size when the session started or last resumed fresh; while history has not grown
	 * past it, getMinTimeToNextTrackForPOI lets the first track play without delay.
	 */
	private int audioHistoryInitalSize = 0;

	private LocalizedContainer container = null;
	private WalkState walk = null;
	private final Comparator<LocalizedPOI> poiComparer = new POIComparer();

	/**
	 * Paused on leaving STATE_STARTED and restarted on entering it, so its value is the time spent
	 * started; the walk state receives it on each pause.
	 */
	private final SimpleStopWatch workingTime = new SimpleStopWatch();

	private boolean dbg_disableContainerFillers = false;
	private boolean prepared = false;
	private boolean trial = false;

	public interface MLTListener {
		public void MLTStateChanged(int oldState, int newState);
	}

	private final Set<MLTListener> listeners = new HashSet<MLTListener>();

	/**
	 * Compare returns a positive value when obj1 ranks higher, so callers sort with
	 * Collections.reverseOrder to get the best POI first. The ladder: non-fillers above fillers;
	 * between two fillers the heavier wins; then type 3 above other types; then recommended above
	 * not recommended; then other types above type 2; then the heavier wins. Fillers of equal
	 * weight fall through to the later steps.
	 */
	private class POIComparer implements Comparator<LocalizedPOI> {

		@Override
		public int compare(LocalizedPOI obj1, LocalizedPOI obj2) {
			if (obj1 == null || obj2 == null || obj1 == obj2
					|| obj1.equals(obj2)) {
				return 0;
			}

			boolean obj1isContainerFiller;

			if (containerFillersPOIs.indexOf(obj1) == -1) {
				obj1isContainerFiller = false;
			} else {
				obj1isContainerFiller = true;
			}

			boolean obj2isContainerFiller;

			if (containerFillersPOIs.indexOf(obj2) == -1) {
				obj2isContainerFiller = false;
			} else {
				obj2isContainerFiller = true;
			}

			if (obj1isContainerFiller != obj2isContainerFiller) {
				// ContainerFiller is lower priority
				// ATTENTION reverse order is used
				return obj1isContainerFiller ? -1 : 1;
			} else if (obj1isContainerFiller
					&& obj1.getWeight() != obj2.getWeight()) {

				// For fillers of weight 2 and 5 this returns -1 for obj1 = 2, so the reversed sort
				// puts the weight-5 filler first.
				return obj1.getWeight() <= obj2.getWeight() ? -1 : 1;

			} else if (obj1.getType() != obj2.getType()
					&& (obj1.getType() == 3 || obj2.getType() == 3)) {
				// PoiMust
				// ATTENTION reverse order is used
				return obj1.getType() == 3 ? 1 : -1;

			} else {

				// Recommendation uses the live recommendedPOIIDs list, so the ordering can change
				// between sorts as tracks start.
				boolean obj1recommended = recommendedPOIIDs.contains(obj1
						.getId());
				boolean obj2recommended = recommendedPOIIDs.contains(obj2
						.getId());

				if (obj1recommended != obj2recommended) {
					// Recommended is higher
					// ATTENTION reverse order is used
					return !obj1recommended ? -1 : 1;
				} else if (obj1.getType() != obj2.getType()
						&& (obj1.getType() == 2 || obj2.getType() == 2)) {
					// Type 2 is lower priority
					// ATTENTION reverse order is used
					return obj1.getType() == 2 ? -1 : 1;

				} else if (obj1.getWeight() != obj2.getWeight()) {

					return obj1.getWeight() <= obj2.getWeight() ? -1 : 1;

				} else {
					return 0;
				}

			}

		}

	};

	/**
	 * Filters POI ids, used for recommended ids and context POIs: true when the id is already in
	 * history or marked bad by the data provider.
	 */
	private final CollectionsExt.Predicate<Integer> isOldOrBad = new CollectionsExt.Predicate<Integer>() {

		@Override
		public boolean matches(Integer id) {
			return audioHistory.contains(id) || dataProvider.isBadObject(id);
		}
	};

	private final CollectionsExt.Predicate<LocalizedPOI> isOldPOI = new CollectionsExt.Predicate<LocalizedPOI>() {

		@Override
		public boolean matches(LocalizedPOI poi) {
			return audioHistory.contains(poi.getId());
		}
	};

	/**
	 * True when the POI has no audio id at all or its audio id is marked bad; such POIs are never
	 * handed to the player.
	 */
	private final CollectionsExt.Predicate<LocalizedPOI> isBadAudio = new CollectionsExt.Predicate<LocalizedPOI>() {

		@Override
		public boolean matches(LocalizedPOI poi) {
			return SGConstants.NO_ID.equals(poi.getAudioId()) || dataProvider.isBadObject(poi.getAudioId());
		}
	};

	private final CollectionsExt.Predicate<LocalizedPOI> isOldPOIOrBadAudio = new CollectionsExt.Predicate<LocalizedPOI>() {

		@Override
		public boolean matches(LocalizedPOI poi) {
			return isOldPOI.matches(poi) || isBadAudio.matches(poi);
		}
	};

	/**
	 * Hits the file system for each POI, so preload skips POIs whose audio file already exists
	 * locally.
	 */
	private final CollectionsExt.Predicate<LocalizedPOI> isAudioLoaded = new CollectionsExt.Predicate<LocalizedPOI>() {

		@Override
		public boolean matches(LocalizedPOI poi) {
			return dataProvider.getDBHelper().getAudioFile(poi).exists();
		}
	};

	/**
	 * Body of the preloader thread: takes one POI at a time from preloadQueue, asks the data
	 * provider for its audio file in the app's configured format and then asks the handler for
	 * more work.
	 */
	private final Runnable audioPreloadRunnable = new Runnable() {

		@Override
		public void run() {

			// Keeps running as long as the MLT thread is alive; take() blocks between items, so
			// the thread idles while the queue is empty.
			while (MLT_Thread.isAlive()) {

				try {
					currentlyPreloadingPOI = preloadQueue.take();

					try {

						SGLog.debug(LogGroup.MLT,
								"Start preloading poi audio" + currentlyPreloadingPOI);

						File f = dataProvider.getAudioFile(
								currentlyPreloadingPOI, SGConstants.APP_CONFIG.getAudioFormat());
						if (f != null && f.exists()) {
							SGLog.debug(LogGroup.MLT,
									"Done preloading preloading poi audio" + currentlyPreloadingPOI);
							// Recorded only when the returned file exists; a null or missing file
							// is logged and the POI is not retried here.
							dbg_preloadedAudios.add(currentlyPreloadingPOI);
						} else {
							SGLog.debug(LogGroup.MLT,
									"Error preloading preloading poi audio; file=" + f);
						}
					} finally {
						// Cleared in finally so a failed fetch does not keep the POI blocked from
						// being queued again.
						currentlyPreloadingPOI = null;
					}

				} catch (Exception ex) {
					SGLog.error(LogGroup.MLT, "LOAD_AUDIO",
							"Error in audioPreloadRunnable", ex);
					// After any failure the handler also gets an iterate, in addition to the
					// preload request below.
					mHandler.sendEmptyMessage(MSG_ITERATE);
				}

				// Every pass ends by posting MSG_PRELOAD, so a freed queue slot is refilled from
				// the current candidates.
				mHandler.sendEmptyMessage(MSG_PRELOAD);

			}

		}
	};

	/**
	 * Turns player events into handler work: a started track updates recommendations, a finished
	 * track may enter history, and an idle player triggers an iterate.
	 */
	private class AudioPlayerListenerImpl extends SGAudioPlayerAdapter {

		@Override
		public void trackStarted(LocalizedPOI poi, int startTime, int playbackTime,
				String trigger) {

			if (poi != null) {
				updatePOIRecommendations(poi);
			}

		}

		@Override
		public void trackFinished(LocalizedPOI poi, boolean goesToHistory) {
			if (poi != null) {
				if (goesToHistory) {
					// Sent to the front of the queue so history is updated before any pending
					// iterate, which would otherwise pick the same POI again.
					mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(
							MSG_ADD_TO_HISTORY, poi));
				}
			}
		}

		@Override
		public void playerIdle() {
			mHandler.sendEmptyMessage(MSG_AUDIO_IDLE);
		}

	};

	/**
	 * Ignores a location equal to the current one; otherwise stores it, recomputes the preload
	 * zone and posts MSG_LOCATION_UPDATED, whose handler then reads the location again from the
	 * location manager.
	 */
	private SGLocationListener locationListener = new SGLocationListener() {

		@Override
		public void locationUpdated(String provider, Location newLocation) {

			if (!newLocation.equals(currentLocation)) {
				currentLocation = newLocation;
				currentPreloadZone = PreloadZoneOp.calculatePreloadArea(currentLocation);
				mHandler.sendEmptyMessage(MSG_LOCATION_UPDATED);
			}

		}

		@Override
		public void gpsStateChanged(String locationProviderTag,
				SGLocationListener.SGGPSState state) {
        }
	};

	private AudioPlayerListenerImpl audioListener = new AudioPlayerListenerImpl();

	/**
	 * mHandler is created in run() on the new thread; the constructor waits until it exists, so
	 * the thread can be used as soon as it is constructed.
	 */
	public MainLogicThread(DataProvider p_dataProvider, SGAudioManager p_audio,
			SGLocationManager p_locationManager) {

		audio = p_audio;
		audio.addListener(audioListener);
		dataProvider = p_dataProvider;
		locationManager = p_locationManager;

        // Injection must run before the thread starts so eventBus is set before any message can
        // reach checkTrialLimit.
        Injector.inject(this);

		MLT_Thread = new Thread(this, "MLT Thread");
		MLT_Thread.start();
		// Blocks the constructing thread until run() has created mHandler, so the public methods
		// can post to it as soon as the constructor returns.
		handlerReady.block();
	}

	@Override
	@SuppressLint("HandlerLeak")
    public void run() {
		try {
            // Started before the Looper exists; it blocks in take() until something is queued, and
            // queueing only happens from handler work.
            Thread audioPreloadRunnable = new Thread(MainLogicThread.this.audioPreloadRunnable, "MLT Audio Preloader");
            audioPreloadRunnable.start();

            Looper.prepare(); // init Looper, own message Queue

            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {

                    // While not started, every message except a state change is dropped, not
                    // deferred; after a resume the iterate and location messages are sent again by
                    // resume().
                    if (mlt_state == STATE_STARTED || msg.what == MSG_STATE_CHANGED) {
                        try {
                            switch (msg.what) {
                                case MSG_STATE_CHANGED: {
                                    setMLTState(msg.arg1);
                                    break;
                                }
                                case MSG_PREPARE_DATA: {
                                    // On failure prepared stays false; only the delayed retry from
                                    // initAndStart's runnable sends this message again.
                                    if (prepareContainerData()) {
                                        prepared = true;
                                    }
                                    break;
                                }
                                case MSG_LOCATION_UPDATED: {
                                    updateLocationTriggeredPOIs(locationManager.getCurrentLocation());
                                    break;
                                }
                                case MSG_AUDIO_IDLE: {
                                    iterate();
                                    break;
                                }
                                case MSG_ITERATE: {
                                    iterate();
                                    break;
                                }
                                case MSG_RENEW_CONTAINER_FILLERS: {
                                    renewContainerFillers();
                                    break;
                                }
                                case MSG_ADD_TO_HISTORY: {
                                    LocalizedPOI poi = (LocalizedPOI) msg.obj;
                                    addToHistory(poi);
                                    if (trial) {
                                        checkTrialLimit();
                                    }
                                    break;
                                }
                                case MSG_PRELOAD: {
                                    preload();
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            SGLog.error(LogGroup.MLT, "HANDLER", "Unhandled exception in MLT Thread", ex);
                        }
                    }

                }

            };
            // Opened only after mHandler is assigned, releasing the constructor's block.
            handlerReady.open();

			Looper.loop();

		} catch (Throwable e) {
			SGLog.error(LogGroup.MLT, "POKE EHT", "Main Thread",  e);
		}
	}

	/**
	 * Called after each history addition in trial mode; stop() runs on the MLT thread here, so the
	 * state changes to STATE_STOPPED at once.
	 */
	private void checkTrialLimit() {
		if (audioHistory.size() >= TRIAL_POIS_LIMIT) {
			// We have reached trial limit
			eventBus.post(new TrialLimitReached());
			stop();
		}
	}

	/**
	 * Stores the callback and posts an iterate; the callback runs at the start of the first
	 * iterate in which audio.canPlay() is true.
	 */
	private void executeOnIdle(Runnable callback) {
		onIdleCallback = callback;
		mHandler.sendEmptyMessage(MSG_ITERATE);
	}

	/**
	 * Runs the given messages in order inside one posted runnable by calling handleMessage
	 * directly, so they pass the same state check but never interleave with other queued messages.
	 */
	private void sendMSGSequence(final Message... messages) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				for (Message msg : messages) {
					mHandler.handleMessage(msg);
				}
			}
		});
	}

	/**
	 * Fast startup load: only the POIs related to the container, split into fillers and action
	 * POIs, so intro audio can be scheduled before the full tile data arrives. Up to three
	 * attempts, one second apart, each blocking the MLT thread.
	 */
	private boolean quickPrepareContainerData() {
		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		SGLog.debug(LogGroup.MLT, "PREPARE", "Start quick preparing");

		int counter = 0;
		boolean result = false;

		while (!result && counter < 3) {

			try {
				SGLog.debug(LogGroup.MLT, "PREPARE", "Quick preparing num=" + counter);
				counter++;

				// The returned values are not used; a failure to fetch any related POI throws here
				// and sends the attempt to the catch block.
				dataProvider.getPOIsOrThrow(
						getRelationsChildIds(container.getRelations(),
								SGConstants.NO_ID), container.getLang()).values();

				containerFillersPOIs.clear();
				containerFillersPOIs.addAll(getContainerRelatedPOIs(SGConstants.CONTAINER_FILLER));

				containerActionPOIs.clear();
				containerActionPOIs.addAll(getContainerRelatedPOIs(SGConstants.CONTAINER_INTRO));
				containerActionPOIs.addAll(getContainerRelatedPOIs(SGConstants.CONTAINER_TUTOR));
				containerActionPOIs.addAll(getContainerRelatedPOIs(SGConstants.CONTAINER_FINALE));
				containerActionPOIs.addAll(getContainerRelatedPOIs(SGConstants.CONTAINER_PAUSE_FINALE));
				containerActionPOIs.addAll(getContainerRelatedPOIs(SGConstants.CONTAINER_RESUME_INTRO));

				result = true;
			} catch (Exception ex) {
				// Bad-object marks are cleared before the next attempt so POIs that failed once
				// are asked for again.
				dataProvider.clearBadObjects();
				SGLog.error(LogGroup.MLT, "PREPARE",
						"Error getting container related pois. Rescheduling", ex);

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					SGLog.error(LogGroup.MLT, "PREPARE", "", e);
				}
			}
		}

		SGLog.debug(LogGroup.MLT, "PREPARE", "Done quick preparing");

		return result;
	}

	/**
	 * Full prepare: container POIs and the tile POI lists. Offline it returns true without
	 * loading. Online it makes up to 3 attempts, 3 s apart, blocking the MLT thread. A success
	 * from the MSG_PREPARE_DATA handler also sets prepared.
	 */
	private boolean prepareContainerData() {
		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		int counter = 0;
		boolean result = false;

		if (!dataProvider.isOffline()) {

			SGLog.debug(LogGroup.MLT, "PREPARE", "Start preparing task");

			List<Integer> poiIds = null;

			while (!result && counter < 3) {
				try {

					SGLog.debug(LogGroup.MLT, "PREPARE", "Preparing task; count=" + counter);

					counter++;

					// The id list is kept across attempts, so a retry after a later failure does
					// not fetch it again.
					if (poiIds == null) {
						poiIds = dataProvider.getPOIIdsByPriority(
								container.getId(), container.getLang(), 1);

						if (poiIds == null) {
							throw new SGRuntimeException(
									"Can't get container pois list");
						}
					}

					if (poiIds != null) {
						dataProvider.getPOIsOrThrow(poiIds, container.getLang()).values();
						dataProvider.clearCache();
						System.gc();
						SGLog.debug(LogGroup.MLT, "PREPARE", "POIs Loaded");
					}

					// The container zone is cast to Polygon, and its covering tiles at BASE_ZOOM
					// bound the POI lists loaded next.
					Rect tileRect = TileUtility.PolygonToTileRect((Polygon) container.getZone(),
							SGConstants.BASE_ZOOM);

					dataProvider.loadPOILists(tileRect.top, tileRect.left, tileRect.bottom,
							tileRect.right, SGConstants.BASE_ZOOM,
							container.getId());

					SGLog.debug(LogGroup.MLT, "PREPARE", "Done loading poi lists");

					System.gc();

					// Once data is loaded, a location update and an iterate are queued so
					// candidates are recomputed with the new lists.
					mHandler.sendEmptyMessage(MSG_LOCATION_UPDATED);
					mHandler.sendEmptyMessage(MSG_ITERATE);

					result = true;
					SGLog.debug(LogGroup.MLT, "PREPARE", "Done preparing task");
				} catch (Exception ex) {
					SGLog.error(LogGroup.MLT, "PREPARE",
							"Exception in MLT prepare task", ex);
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						SGLog.error(LogGroup.MLT, "PREPARE",
								"Exception in MLT prepare task", e);
					}
				}
			} // while prepare attemts

		} else {
			result = true;
		}

		SGLog.debug(LogGroup.MLT, "PREPARE", "Done");
		return result;
	}

	/**
	 * Recomputes the location-triggered and must lists from the nearby tile POIs and posts an
	 * iterate when either changed; while online it also recomputes preload triggers and posts
	 * MSG_PRELOAD when they changed.
	 */
	private void updateLocationTriggeredPOIs(final Location location) {

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		currentLocation = location;
		final Collection<LocalizedPOI> pois = getNearbyPOIs();

		int changedFlags = 0;

		// Changes are detected by comparing list hash codes before and after the rebuild, which
		// also reflects order changes.
		int oldHash = locationTriggeredPOIs.hashCode();

		locationTriggeredPOIs.clear();
		locationTriggeredPOIs.addAll(CollectionsExt.findAll(pois,
				new CollectionsExt.Predicate<LocalizedPOI>() {

					@Override
					public boolean matches(LocalizedPOI value) {
						return POIGeometryTriggered(value);
					}

				}));

		if (oldHash != locationTriggeredPOIs.hashCode()) {
			changedFlags |= 1;
		}

		// The must list is appended to, not rebuilt, so each update that still finds a type 3 POI
		// adds it again and changes the hash; iterate removes the duplicates later.
		oldHash = triggeredMustPOIs.hashCode();
		triggeredMustPOIs.addAll(CollectionsExt.findAll(locationTriggeredPOIs,
				new CollectionsExt.Predicate<LocalizedPOI>() {

					@Override
					public boolean matches(LocalizedPOI value) {
						return value.getType() == 3;
					}

				}));

		if (oldHash != triggeredMustPOIs.hashCode()) {
			changedFlags |= 1;
		}

		if (changedFlags != 0) {
			SGLog.debug(LogGroup.MLT,"TRIGGERED_LOCATION", joinPOIIds(locationTriggeredPOIs));
			SGLog.debug(LogGroup.MLT,"TRIGGERED_MUST", joinPOIIds(triggeredMustPOIs));
			mHandler.sendEmptyMessage(MSG_ITERATE);
		}

		if (!dataProvider.isOffline()) {
			oldHash = preloadTriggeredPOIs.hashCode();

			preloadTriggeredPOIs.clear();
			preloadTriggeredPOIs.addAll(CollectionsExt.findAll(pois,
					new CollectionsExt.Predicate<LocalizedPOI>() {

						@Override
						public boolean matches(LocalizedPOI value) {
							return POIGeometryTriggeredForPreload(value);
						}

					}));

			if (oldHash != preloadTriggeredPOIs.hashCode()) {
				mHandler.sendEmptyMessage(MSG_PRELOAD);
			}
		}

	}

	private void preload() {

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		// A full queue skips both stages; each stage adds at most one POI, and the fillers are
		// only considered while room remains after the location stage.
		boolean canPreload = preloadQueue.remainingCapacity() > 0;

		// Preload POIs found by location (lowest priority order)

		if (canPreload) {
			candidatesToPreloadPOIs.clear();
			candidatesToPreloadPOIs.addAll(preloadTriggeredPOIs);
			// Heard POIs, POIs with bad audio and POIs already on disk are dropped, then relation
			// rules are applied, before the highest-ranked one is offered.
			CollectionsExt.removeAll(candidatesToPreloadPOIs, isOldPOIOrBadAudio);
			CollectionsExt.removeAll(candidatesToPreloadPOIs, isAudioLoaded);
			processRelations(candidatesToPreloadPOIs, missedPOIIds);
			Collections.sort(candidatesToPreloadPOIs, Collections.reverseOrder(poiComparer));

			canPreload = putToPreloadQueue(candidatesToPreloadPOIs, 1, false);
		}

		// Schedule fillers for preload
		if (canPreload) {
			candidatesToPreloadPOIs.clear();
			candidatesToPreloadPOIs.addAll(containerFillersPOIs);
			CollectionsExt.removeAll(candidatesToPreloadPOIs, isOldPOIOrBadAudio);
			CollectionsExt.removeAll(candidatesToPreloadPOIs, isAudioLoaded);
			Collections.sort(candidatesToPreloadPOIs, Collections.reverseOrder(poiComparer));

			canPreload = putToPreloadQueue(candidatesToPreloadPOIs, 1, false);
		}

	}

	/**
	 * Offers POIs from the front of the collection until the queue is full, max are added, or the
	 * source ends; a negative max means no limit. With force and a non-empty source the queue is
	 * emptied first. Returns whether room is left, for example true after adding one POI to an
	 * empty two-slot queue.
	 */
	private boolean putToPreloadQueue(Collection<LocalizedPOI> from, int max, boolean force) {
		Iterator<LocalizedPOI> iterator = from.iterator();
		int counter = 0;

		if (!from.isEmpty() && force) {
			preloadQueue.clear();
		}

		while (preloadQueue.remainingCapacity() > 0 && iterator.hasNext()
				&& (max < 0 || counter < max)) {
			final LocalizedPOI poi = iterator.next();
			// Skips the POI being fetched and POIs already waiting, so a skipped one does not
			// count toward max.
			if (!poi.equals(currentlyPreloadingPOI) && !preloadQueue.contains(poi)) {
				SGLog.debug(LogGroup.MLT, "Scheduling for audio preload poi=" + poi);
				preloadQueue.offer(poi);
				counter++;
			}
		}

		return preloadQueue.remainingCapacity() > 0;

	}

	/**
	 * Joins ids for log lines, for example POIs 3 and 7 give "3,7"; an empty collection gives an
	 * empty string.
	 */
	private String joinPOIIds(Collection<LocalizedPOI> pois) {
		StringBuilder result = new StringBuilder();
		for (LocalizedPOI poi : pois) {
			result.append(poi.getId()).append(',');
		}

		if (result.length() > 0) {
			result.setLength(result.length() - 1);
		}

		return result.toString();
	}

	/**
	 * Fillers are stored with a timeout of -1 and other POIs with HISTORY_EXPIRATION_TIMEOUT; in
	 * both cases the id is removed and added again, so it becomes the last entry.
	 */
	private void addToHistory(LocalizedPOI poi) {
		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		if (containerFillersPOIs.contains(poi)) {
			audioHistory.removeAndAdd(poi.getId(), -1L);
		} else {
			audioHistory.removeAndAdd(poi.getId(), HISTORY_EXPIRATION_TIMEOUT);
		}
	}

	/**
	 * Removes every filler id from history so the fillers become candidates again; iterate posts
	 * this once no filler is left among its candidates.
	 */
	private void renewContainerFillers() {

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		SGLog.debug(LogGroup.MLT, "RENEW_FILLERS", "All fillers used. Repeating");
		boolean renewed = false;
		for (LocalizedPOI filler : containerFillersPOIs) {
			renewed |= audioHistory.remove(filler.getId());
		}

		// Iterating again only helps when a filler came back; otherwise renew and iterate would
		// post each other without end.
		if (renewed) {
			mHandler.sendEmptyMessage(MSG_ITERATE);
		}
	}

	/**
	 * One scheduling pass, run from MSG_ITERATE and MSG_AUDIO_IDLE. It runs the pending idle
	 * callback, plays scheduledPOISequence if one is set, and otherwise (once prepared) picks the
	 * best ripe candidate or schedules another pass for when the nearest candidate ripens.
	 */
	private void iterate() {

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		try {

			// Returns before the callback while the player cannot play; the finally block still
			// posts the next iterate, so the callback waits for a later pass.
			if (!audio.canPlay()) {
				return;
			}

			SGLog.debug(LogGroup.MLT, "ITERATE", "Started");

			// The slot is taken before running, so a callback that calls executeOnIdle again
			// installs its successor for a later pass.
			Runnable callback = onIdleCallback;
			onIdleCallback = null;

			if (callback != null) {
				SGLog.debug(LogGroup.MLT, "ITERATE", "Running callback");
				callback.run();
			}

			// Checked again because the callback may have changed the state or started audio.
			if (mlt_state != STATE_STARTED || !audio.canPlay()) {
				return;
			}

			// A scheduled sequence bypasses the prepared flag, delay rules and sorting, which lets
			// intro and resume audio play before the full load is done.
			if (!scheduledPOISequence.isEmpty()) {
				SGLog.debug(LogGroup.MLT, "ITERATE", "Playing scheduledPOISequence");

				CollectionsExt.removeAll(scheduledPOISequence, isBadAudio);
				if (!scheduledPOISequence.isEmpty()) {
					playPOISequence(scheduledPOISequence, SGConstants.TRIGGER_TYPE_MANUAL);
				} else {
					// When every scheduled POI had bad audio, a new iterate is posted so normal
					// candidates are tried without waiting for the default interval.
					mHandler.sendEmptyMessage(MSG_ITERATE);
				}
				scheduledPOISequence.clear();
				return;
			} else if (!prepared) {
				return;
			}

			candidatesToPlayPOIs.clear();
			candidatesToPlayPOIs.addAll(locationTriggeredPOIs);
			candidatesToPlayPOIs.addAll(triggeredMustPOIs);
			candidatesToPlayPOIs.addAll(containerFillersPOIs);

			SGLog.debug(LogGroup.MLT,"CANDIDATES_TO_PLAY", joinPOIIds(candidatesToPlayPOIs));

			// Action POIs are removed before deduplication, which removes the repeats produced by
			// appending the three source lists.
			candidatesToPlayPOIs.removeAll(containerActionPOIs);
			CollectionsExt.deduplicate(candidatesToPlayPOIs);

			CollectionsExt.removeAll(candidatesToPlayPOIs, isOldPOI);
			CollectionsExt.removeAll(candidatesToPlayPOIs, isBadAudio);

			// Relation rules can remove POIs that wait for another POI to be heard, and they
			// attach context POIs that are played ahead of their owner.
			processRelations(candidatesToPlayPOIs, missedPOIIds);

			// Renew fillers once none of them is left to play

			if (HISTORY_EXPIRATION_TIMEOUT >= 0) {

				// Fillers are renewed only when none of them survived the filters above; without
				// this, a walk whose fillers are all heard would run out of time filler audio.
				boolean hasMoreFillers = false;

				for (LocalizedPOI filler : containerFillersPOIs) {
					if (candidatesToPlayPOIs.contains(filler)) {
						hasMoreFillers = true;
						break;
					}
				}

				if (!hasMoreFillers) {
					mHandler.sendEmptyMessage(MSG_RENEW_CONTAINER_FILLERS);
				}

			}

			// For each candidate a time until it may play is computed; candidates with a positive
			// time are removed, and the smallest time decides when to look again. Example: delays
			// of 3000 and -200 leave only the second, and the minimum is -200.
			long minTimeToNextTrack = Integer.MAX_VALUE;

			// clear not ripen POIs and calculate minimal nearest time
			for (int i = candidatesToPlayPOIs.size() - 1; i >= 0; i--) {
				long time = getMinTimeToNextTrackForPOI(candidatesToPlayPOIs.get(i));

				if (time < minTimeToNextTrack) {
					minTimeToNextTrack = time;
				}

				if (time > 0) {
					candidatesToPlayPOIs.remove(i);
				}
			}

			// Repeated after the delay loop although bad audio was already removed earlier in this
			// pass.
			CollectionsExt.removeAll(candidatesToPlayPOIs, isBadAudio);

			if (!candidatesToPlayPOIs.isEmpty()) {

				Collections.sort(candidatesToPlayPOIs, Collections.reverseOrder(poiComparer));
				SGLog.debug(LogGroup.MLT,"CTP_CLEANED_AND_SORTED", joinPOIIds(candidatesToPlayPOIs));
				LocalizedPOI poi = candidatesToPlayPOIs.get(0);
				List<LocalizedPOI> sequence = new ArrayList<LocalizedPOI>();
				// The context POI is prepended only if it has not been heard and is not bad, so it
				// plays once before its owner.
				if(poi.contextPOI != null && !isOldOrBad.matches(poi.contextPOI.getId())) {
					sequence.add(poi.contextPOI);
				}

				sequence.add(poi);

				// A filler that is also triggered by location is reported with the location
				// trigger type.
				boolean isContainerFiller = containerFillersPOIs.contains(poi)
						&& !locationTriggeredPOIs.contains(poi);

				String trigger = isContainerFiller ? SGConstants.TRIGGER_TYPE_TIME_FILLER
						: SGConstants.TRIGGER_TYPE_LOCATION;

				playPOISequence(sequence, trigger);
				return;
			} else if (minTimeToNextTrack > 0) {
				/*
				 * We have no items to play, but may be in some time some POI
				 * will ripen, so schedule next iterate
				 */
				mHandler.sendEmptyMessageDelayed(MSG_ITERATE,
						minTimeToNextTrack);
				return;
			} else {
				// we have no more to play
				
			}

		} catch (Exception ex) {
			SGLog.error(LogGroup.MLT, "ITERATION",
					"Error during MLT iteration", ex);
		} finally {

			// Runs after every return in the try block as well, so each pass also posts an iterate
			// at the default interval.
			mHandler.sendEmptyMessageDelayed(MSG_ITERATE, MLT_DEFAULT_SLEEP_TIME);

		}
	}

	/**
	 * For each relation type in argument order, returns the container POIs of that type that have
	 * triggers matching the current location; if none match, it returns those of that type that
	 * have no triggers. Each group is sorted best first and appended. It refreshes currentLocation
	 * from the location manager first.
	 */
	public synchronized List<LocalizedPOI> getTriggeredActionPOIs(int... actionRelations) {
		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		currentLocation = locationManager.getCurrentLocation();
		final List<LocalizedPOI> result = new ArrayList<LocalizedPOI>();

		for (int relation : actionRelations) {
			Collection<LocalizedPOI> candidates = getContainerRelatedPOIs(relation);

			List<LocalizedPOI> resultForRelation = CollectionsExt.findAll(candidates,
					new CollectionsExt.Predicate<LocalizedPOI>() {

						@Override
						public boolean matches(LocalizedPOI poi) {
							return poi.getTriggers() != null && !poi.getTriggers().isEmpty()
									&& POIGeometryTriggered(poi);
						}

					});

			if (resultForRelation.isEmpty()) {
				resultForRelation = CollectionsExt.findAll(candidates,
						new CollectionsExt.Predicate<LocalizedPOI>() {

							@Override
							public boolean matches(LocalizedPOI poi) {
								return poi.getTriggers() == null || poi.getTriggers().isEmpty();
							}

						});

			}

			if (!resultForRelation.isEmpty()) {
				Collections.sort(resultForRelation, Collections.reverseOrder(poiComparer));
				result.addAll(resultForRelation);
			}
		}

		return result;
	}

    /**
     * Returns the POIs listed for the current center tile, fetching them only when the tile
     * changed or nothing is cached; with no location or no list it returns an empty list.
     */
    private Collection<LocalizedPOI> getNearbyPOIs() {
        boolean centerTileChanged = updateCenterTile();
        if (lastNearbyPOIs == null || centerTileChanged) {
            lastNearbyPOIs = null;
            POIList poiList = dataProvider.getPOIList(centerTileXY, container.getId()).get(centerTileXY);
            if (poiList != null && poiList.getPois() != null) {
                lastNearbyPOIs = dataProvider.getPOIs(new ArrayList<Integer>(poiList.getPois()), container.getLang()).values();
            }
        }
        return lastNearbyPOIs != null ? lastNearbyPOIs : Collections.<LocalizedPOI>emptyList();
    }

	public void addListener(MLTListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(MLTListener listener) {
		listeners.remove(listener);
	}

	public int getMLTState() {
		return mlt_state;
	}

	/**
	 * Sent to the front of the queue so the state change takes effect before pending messages,
	 * which the handler would otherwise still process in the old state.
	 */
	private void sendStateChangedMSG(int p_state) {
		mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(MSG_STATE_CHANGED, p_state, 0));
	}

	/**
	 * Applies a state change on the MLT thread: notifies listeners on this thread, each in its own
	 * try so one failing listener does not stop the rest, then pauses or restarts the working-time
	 * stopwatch. Setting the current state again does nothing.
	 */
	private void setMLTState(int p_state) {

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		if (mlt_state != p_state) {

			int old_state = mlt_state;
			mlt_state = p_state;

			SGLog.debug(LogGroup.MLT, "STATE_CHANGED", "From " + old_state + " to " + mlt_state);

			if (!listeners.isEmpty()) {
				for (MLTListener l : listeners) {
					try {
						l.MLTStateChanged(old_state, mlt_state);
					} catch (Exception ex) {
						SGLog.error(LogGroup.MLT, "NOTIFY_LISTENERS",
								"Main Thread",  ex);
					}
				}
			}

			switch (mlt_state) {
			case STATE_STOPPED:
			case STATE_PAUSED:
			case STATE_SUSPENDED: {
				// Pause working time and store it in the walk
				workingTime.pause();
				if (walk != null) {
					// Stored on every stop, pause or suspend so the walk state keeps the started
					// time so far.
					walk.setWalkTime(workingTime.value());
				}
				break;
			}
			case STATE_STARTED: {
				// Continue working time
				workingTime.start();
				break;
			}
            }
		}
	}

	/**
	 * Written only on the MLT thread by setMLTState, but read by the canX methods from any thread,
	 * so a caller off that thread may see the state from before a queued change.
	 */
	private int mlt_state = STATE_STOPPED;

	public boolean canInitAndStart() {
		boolean ret;

		switch (mlt_state) {
		case STATE_STOPPED: {
			ret = true;
			break;
		}
		default: {
			ret = false;
		}
		}
		return ret;
	}

	/**
	 * Resets the per-walk state on the calling thread, restores history and working time from
	 * walkState, then posts one runnable that starts the MLT, schedules intro audio and runs the
	 * full data load. Failures, including a wrong starting state, are logged and not rethrown.
	 */
	public void initAndStart(LocalizedContainer newContainer, WalkState walkState, boolean isTrial) {
		try {
			SGLog.debug("MLT: initAndStart");

			if (!canInitAndStart()) {
				throw new IllegalStateException("Cannot init and start in state " + mlt_state);
			}

			MLTSettings mltSettings = newContainer.getMltSettings();
			if (mltSettings != null) {
				MUST_TRACK_DELAY = mltSettings.getMusttrackdelayMS(5000l);
				HIGH_TRACK_DELAY = mltSettings.getHightrackdelayMS(5000l);
				SIMPLE_TRACK_DELAY = mltSettings.getSimpletrackdelayMS(5000l);
				FILLER_TRACK_DELAY = mltSettings.getFillertrackdelayMS(30000l);
				// The default iterate interval is the smallest delay, for example 5000 ms for
				// delays 5000, 5000, 5000 and 30000. Without settings the delays and interval from
				// the previous container stay in effect.
				MLT_DEFAULT_SLEEP_TIME = Collections.min(Arrays.asList(MUST_TRACK_DELAY,
						HIGH_TRACK_DELAY, SIMPLE_TRACK_DELAY, FILLER_TRACK_DELAY));

				HISTORY_EXPIRATION_TIMEOUT = mltSettings.getHistoryExpirationTimeout(-1l);
			}

			prepared = false;
			nextInExcursionPOIIDs.clear();
			recommendedPOIIDs.clear();
			triggeredMustPOIs.clear();
			currentLocation = null;
			lastTileRectangle = null;
			preloadQueue.clear();
			dbg_preloadedAudios.clear();

			container = newContainer;
			walk = walkState;

			audioHistory.clear();
			long walkTime = 0;
			List<Integer> history = null;

			if (walkState != null) {
				walkTime = walkState.getWalkTime();
				history = walkState.getExcursionHistoryIds();
			}

			if (history != null) {
				// Restored ids all get HISTORY_EXPIRATION_TIMEOUT, including any fillers among
				// them.
				audioHistory.addAll(history, HISTORY_EXPIRATION_TIMEOUT);
			}

			workingTime.reset(walkTime);

			// Taken before anything plays so the first track of this session is not delayed.
			audioHistoryInitalSize = audioHistory.size();

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Calls handleMessage directly to switch to STATE_STARTED at once, so the
					// iterate below is not dropped by the state check.
					mHandler.handleMessage(mHandler.obtainMessage(MSG_STATE_CHANGED, STATE_STARTED, 0));

					// Start prepare task
					if(quickPrepareContainerData()) {
						scheduledPOISequence.clear();
						// Intro and mobile tutor audio not heard yet become the scheduled
						// sequence, and the immediate iterate plays it without waiting for
						// prepared.
						final List<LocalizedPOI> pois = getTriggeredActionPOIs(SGConstants.CONTAINER_INTRO, SGConstants.CONTAINER_MOBILE_TUTOR);
						CollectionsExt.removeAll(pois, isOldPOI);
						scheduledPOISequence.addAll(pois);
						mHandler.handleMessage(mHandler.obtainMessage(MSG_ITERATE));
						mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCATION_UPDATED));
						// A second full prepare is queued as a message besides the direct call
						// below.
						mHandler.sendMessage(mHandler.obtainMessage(MSG_PREPARE_DATA));
					} else {
						// This is bad case, we have to handle it somehow
                        SGLog.e("", "", null);
					}

					// Blocks the MLT thread for the full load. prepared is set to true here or by a
					// later MSG_PREPARE_DATA, so candidate playback waits for a prepare to succeed.
					if (prepareContainerData()) {
						prepared = true;
						mHandler.handleMessage(mHandler.obtainMessage(MSG_ITERATE));
						mHandler.sendMessage(mHandler.obtainMessage(MSG_LOCATION_UPDATED));
					} else {
						// After a failed full prepare, another attempt is queued three seconds
						// later.
						mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_PREPARE_DATA), 3000);
					}
				}
			});

			trial = isTrial;
			SGLog.log(LogGroup.MLT, "START", "id=%S;name=%S;lang=%S;preferences=%S;continue=%S",
                    container.getId(), container.getName(), container.getLang(),
                    0xFF,
                    !audioHistory.isEmpty());

			// Runs on the caller thread right after posting, so location updates start before the
			// posted runnable has run.
			resumeImpl();
		} catch (Exception ex) {
			SGLog.error(LogGroup.MLT, "START",
                    "Main Thread - start", ex);
		}
	}

	/**
	 * Stops location updates and pauses the player if it allows pausing.
	 */
	private void pauseImpl() {

		locationManager.removeLocationListener(locationListener);

		if (audio.canPause()) {

			SGLog.log(LogGroup.MLT, "PAUSE", "id=%S",
                    audio.getCurrentPOI().getId());
			audio.pause();

		}

	}

	/**
	 * Starts location updates again. A paused player resumes; otherwise the history baseline is
	 * reset so the next track can play without delay.
	 */
	private void resumeImpl() {

		locationManager.addLocationListener(locationListener);
		currentLocation = locationManager.getCurrentLocation();

		if (audio.getState() == SGAudioManager.PAUSED) {

			audio.resume();
			SGLog.log(LogGroup.MLT, "RESUME", "id=%S",
                    audio.getCurrentPOI().getId());
		} else {
			audioHistoryInitalSize = audioHistory.size();
		}
	}

	/**
	 * Stops location updates, pauses the player if it is playing, then resets the player.
	 */
	private void stopImpl() {

		locationManager.removeLocationListener(locationListener);

		if (audio.getState() == SGAudioManager.PLAYING) {
			SGLog.log(LogGroup.MLT, "STOP", "poi=%S", audio.getCurrentPOI());
			audio.pause();
		}
		audio.reset(false);
	}

	/**
	 * Returns true when a new center tile was chosen, which happens when no tile rectangle is
	 * stored yet or the location lies outside it. With no location it returns false and leaves the
	 * tile unchanged.
	 */
	private boolean updateCenterTile() {
		boolean result = false;
		if (currentLocation != null) {
			if (lastTileRectangle != null
					&& IntersectionOp.intersects(lastTileRectangle, currentLocation)) {
				result = false;
			} else {
				centerTileXY = TileUtility.LatLongToTileXY(currentLocation.getLatitude(),
						currentLocation.getLongitude(), SGConstants.BASE_ZOOM);
				lastTileRectangle = TileUtility.GetTileRect(centerTileXY.getX(),
						centerTileXY.getY(), SGConstants.BASE_ZOOM);
				result = true;
			}
		}

		return result;
	}

	/**
	 * Adds ids from the cached center tile's POI list that are neither heard nor bad; it does not
	 * move the tile itself.
	 */
	private void getNearbyPoiIds(HashSet<Integer> poiIds) {
		if (currentLocation != null) {
			POIList poiList = dataProvider.getPOIList(centerTileXY, container.getId()).get(centerTileXY);
			if (poiList != null && poiList.getPois() != null) {
				int size = poiList.getPois().size();

				for (int i = 0; i < size; i++) {
					final Integer poiId = poiList.getPois().get(i);

					// if not listened yet and not having bad audio
					if (!audioHistory.contains(poiId) && !dataProvider.isBadObject(poiId)) {
						poiIds.add(poiId);
					}
				}
			}
		}
	}

	public Collection<Integer> getNearbyPoiIds() {
		final HashSet<Integer> result = new HashSet<Integer>();
		getNearbyPoiIds(result);
		return result;
	}

	private void processRelations(final List<LocalizedPOI> pois, List<Integer> missed) {
		processRelations(pois, missed, false);
	}

	/**
	 * Applies relation rules to the list in place, walking backwards so removals by index leave
	 * earlier positions valid. Related POIs are fetched in one batch first. A context child that
	 * cannot be loaded and is not bad removes the POI and is added to missed; with
	 * disableRestrictiveRelations only context relations are applied.
	 */
	private void processRelations(final List<LocalizedPOI> pois, List<Integer> missed,
												boolean disableRestrictiveRelations) {

		List<Integer> relatedPOIsIDs = new ArrayList<Integer>();

		for (LocalizedPOI poi : pois) {
			List<Relation> relations = poi.getRelations();
			if (relations != null) {
				relatedPOIsIDs.addAll(getRelationsChildIds(relations, SGConstants.NO_ID));
			}

		}

		Map<Integer, LocalizedPOI> relatedPOIs = dataProvider.getPOIs(relatedPOIsIDs, container.getLang());

		for (int i = pois.size() - 1; i >= 0; i--) {
			final LocalizedPOI poi = pois.get(i);

			Collection<Relation> relations = poi.getRelations();
			if (relations != null) {
				for (Relation relation : relations) {
					if (relation.getType().equals(SGConstants.POI_CONTEXT)) {
						// POI context is OK if we have some context audio (+
						// it's response title)
						LocalizedPOI context = relatedPOIs.get(relation.getChildId());

						if (context == null && !dataProvider.isBadObject(relation.getChildId())) {
							missed.add(relation.getChildId());
							pois.remove(i);
							break;
						}
						// Reached with a null context when the child is marked bad, which clears
						// any earlier context.
						poi.contextPOI = context;
					} else if (!disableRestrictiveRelations
							&& relation.getType().equals(SGConstants.POI_ONLY_AFTER)) {
						// ONLY_AFTER keeps the POI only once the loaded child is in history; a
						// child that cannot be loaded removes the POI unless it is marked bad.
						final LocalizedPOI subject = relatedPOIs.get(relation.getChildId());
						if (subject != null) {
							if (!audioHistory.contains(relation.getChildId())) {
								pois.remove(i);
								break;
							}
						} else if (!dataProvider.isBadObject(relation.getChildId())) {
							missed.add(relation.getChildId());
							pois.remove(i);
							break;
						}
					} else if (!disableRestrictiveRelations
							&& relation.getType().equals(SGConstants.POI_DO_NOT_PLAY_AFTER)) {
						final int childId = relation.getChildId();
						final LocalizedPOI subject = relatedPOIs.get(relation.getChildId());
						if (subject != null && audioHistory.contains(childId)) {
							pois.remove(i);
							break;
						}
					} else if (!disableRestrictiveRelations
							&& relation.getType().equals(SGConstants.POI_PLAY_EXACTLY_AFTER)) {
						final int childId = relation.getChildId();
						final LocalizedPOI subject = relatedPOIs.get(relation.getChildId());
						// PLAY_EXACTLY_AFTER: kept only while the child is the last history entry.
						// For example, history [4, 9] allows a POI that follows 9 but not one that
						// follows 4, and an empty history allows neither.
						if (subject != null && (audioHistory.isEmpty() || audioHistory.indexOf(childId) != audioHistory.size() - 1)) {
							pois.remove(i);
							break;
						}
					}
				}
			}

		}

	}

	public AudioHistory getAudioHistory() {
		return audioHistory;
	}

	public boolean isOld(Integer id) {
		return audioHistory.contains(id);
	}

	/**
	 * True when any location-triggered POI has one of the given types.
	 */
	private boolean hasLocationTriggeredPoiType(final int... types) {
		return CollectionsExt.findFirst(locationTriggeredPOIs,
				new CollectionsExt.Predicate<LocalizedPOI>() {

					@Override
					public boolean matches(LocalizedPOI value) {
						boolean result = false;
						for (int type : types) {
							if (value.getType() == type) {
								result = true;
								break;
							}
						}
						return result;
					}

				}) != null;
	}

	/**
	 * Chooses the wait after the previous track for this POI, in this order: POI that plays
	 * exactly after the last heard id, scheduled POI, filler, then by type. Example: a POI set to
	 * play exactly after id 9 with history ending in 9 gets 0, or the larger of the must and
	 * simple delays while a type 1 or 3 POI is triggered by location.
	 */
	private long getDelayForPOI(LocalizedPOI poi) {
		long currentDelay;

		currentDelay = SIMPLE_TRACK_DELAY;

		// Integer.MAX_VALUE stands in for the last id when history is empty.
		final Integer lastPOIId = audioHistory.isEmpty() ? Integer.MAX_VALUE : audioHistory.getLast();

		if (lastPOIId != null
				&& getRelationsChildIds(poi.getRelations(), SGConstants.POI_PLAY_EXACTLY_AFTER).contains(
						lastPOIId)) {
			if (hasLocationTriggeredPoiType(1, 3)) {
				currentDelay = Math.max(MUST_TRACK_DELAY, SIMPLE_TRACK_DELAY);
			} else {
				currentDelay = EXACTLY_AFTER_TRACK_DELAY;
			}
		} else if (scheduledPOISequence.contains(poi)) {
			currentDelay = MUST_TRACK_DELAY;
		} else if (containerFillersPOIs.contains(poi)) {
			currentDelay = FILLER_TRACK_DELAY;
		} else {

			switch (poi.getType()) {
			case 2: {
				currentDelay = FILLER_TRACK_DELAY;
				break;
			}
			case 3: {
				currentDelay = MUST_TRACK_DELAY;
				break;
			}
			default: {
				currentDelay = SIMPLE_TRACK_DELAY;
				break;
			}
            }
		}

		return currentDelay;
	}

	/**
	 * Returns the milliseconds until the POI may play, zero or less meaning now. Idle player:
	 * delay minus idle time, for example 5000 - 6000 = -1000, or -1 if nothing was heard this
	 * session. Busy player: delay plus remaining time, for example 5000 + 4000 = 9000.
	 */
	private long getMinTimeToNextTrackForPOI(LocalizedPOI poi) {
		long playerIdleTime = audio.getIdleTime();
		long playerRemainingTime = audio.getRemainingTime();
		long currentDelay = getDelayForPOI(poi);

		final long minimalTimeToNextTrack;

		if (playerIdleTime >= 0) {
			// we are already in silence for some time
			if (audioHistory.size() == audioHistoryInitalSize) {
				// but so far (in current application session) we have played
				// nothing
				minimalTimeToNextTrack = -1;
			} else {
				// time counts from the end of audio
				minimalTimeToNextTrack = currentDelay - playerIdleTime;
			}
		} else {
			// Player is busy, the delay counts from the end of the current
			// track
			minimalTimeToNextTrack = currentDelay + playerRemainingTime;
		}

		return minimalTimeToNextTrack;

	}

	/**
	 * Logs the last POI of the sequence, hands the whole list to the player, then replaces the
	 * preload queue with the POIs after the first and posts MSG_PRELOAD to fill any room left.
	 * Errors are logged and not passed on.
	 */
	private void playPOISequence(List<LocalizedPOI> pois, String trigger) {

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			throw new RuntimeException("CalledFromWrongThreadException");
		}

		try {

			LocalizedPOI lastPOI = pois.get(pois.size() - 1);

			if (currentLocation != null) {
				SGLog.log(LogGroup.MLT, "PLAY",
						"id=%S;name=%S;type=%S;point=%f,%f;speed=%f;course=%f;accuracy=%f;provider=%s",
                        lastPOI.getId(), lastPOI.getTitle(), lastPOI.getType(),
                        currentLocation.getLongitude(),
                        currentLocation.getLatitude(), currentLocation.getSpeed(),
                        currentLocation.getBearing(), currentLocation.getAccuracy(),
                        currentLocation.getProvider());
            } else {
                SGLog.log(LogGroup.MLT, "PLAY",
                        "id=%S;name=%S",
                        lastPOI.getId(), lastPOI.getTitle());
            }

			SGLog.debug(LogGroup.MLT, "MATCHING_PRELOADED_AUDIO=" + dbg_preloadedAudios.contains(pois.get(0)));

			audio.play(pois, trigger);

			if (pois.size() > 1) {
				final List<LocalizedPOI> toPreload = pois.subList(1, pois.size());

				putToPreloadQueue(toPreload, -1, true);
			}

			mHandler.sendEmptyMessage(MSG_PRELOAD);

		} catch (Exception ex) {
			SGLog.error(LogGroup.MLT, "PLAY", "Error during playing POI.", ex);
		}
	}

	/**
	 * Called when a track starts: the POI's recommend-next children that are neither heard nor bad
	 * replace the recommended list; if none remain, the previous recommendations stay.
	 */
	private void updatePOIRecommendations(LocalizedPOI poi) {
		List<Integer> recommendedIds = getRelationsChildIds(poi.getRelations(), SGConstants.POI_RECOMMEND_NEXT);

		if (recommendedIds != null && recommendedIds.size() > 0) {

			CollectionsExt.removeAll(recommendedIds, isOldOrBad);

			if (recommendedIds.size() > 0) {
				recommendedPOIIDs.clear();
				recommendedPOIIDs.addAll(recommendedIds);
			}
		}

	}

	/**
	 * Returns the child ids of relations of the given type in list order, or an empty list for
	 * null relations.
	 */
	private List<Integer> getRelationsChildIds(List<Relation> relations, int type) {
		final List<Integer> result;

		if (relations == null) {
			result = Collections.emptyList();
		} else {
			result = new ArrayList<Integer>();
			for (Relation relation : relations) {
				// NO_ID matches relations of any type
				if (SGConstants.NO_ID.equals(type) || relation.getType().equals(type)) {
					result.add(relation.getChildId());
				}
			}
		}

		return result;
	}

	/**
	 * Looks up, in the container language, the POIs linked from the container by relations of the
	 * given type.
	 */
	private Collection<LocalizedPOI> getContainerRelatedPOIs(int type) {
		return dataProvider.getPOIs(getRelationsChildIds(container.getRelations(), type),
				container.getLang()).values();
	}

	private boolean POIGeometryTriggered(final LocalizedPOI poi) {
		return checkPOIGeometryGoodToPlayOrLoad(poi, false);
	}

	private boolean POIGeometryTriggeredForPreload(final LocalizedPOI poi) {
		return checkPOIGeometryGoodToPlayOrLoad(poi, true);
	}

	/**
	 * A POI triggers when one of its trigger zones intersects the current point, or the preload
	 * zone when checkPreload is set, and the direction rule passes. An inaccurate fix, or one
	 * older than five seconds, never triggers.
	 */
	private boolean checkPOIGeometryGoodToPlayOrLoad(final LocalizedPOI poi, boolean checkPreload) {
		if (currentLocation == null || poi == null) {
			return false;
		}

		if (currentLocation.getAccuracy() > SGConstants.ACCURACY_GOOD_TO_PLAY) {
			return false;
		}

		if (System.currentTimeMillis() - currentLocation.getTime() > 5000) {
			// Location is older than 5 sec
			return false;
		}

		// One bit for the 45 degree sector of the current bearing, none
		// without bearing
		byte actualyCourse;

		if (currentLocation.hasBearing()) {
			int indexOfCourseDirection = (int) currentLocation.getBearing();
			// Example: bearing 0 gives (0 + 22.5) / 45 = 0, then 1, then (12 - 1) % 8 = 3, so bit
			// 3; bearing 90 gives 2, 3, 9 % 8 = 1, so bit 1; bearing 359 lands in the same bit as
			// 0.
			indexOfCourseDirection = (int) ((indexOfCourseDirection + 22.5) / 45f);
			indexOfCourseDirection += 1;

			indexOfCourseDirection = (12 - indexOfCourseDirection) % 8;

			actualyCourse = (byte) (1 << indexOfCourseDirection);
		} else {
			actualyCourse = 0;
		}

		// Create location point geometry
		final Geometry curLocGeom;

		if (checkPreload && currentPreloadZone != null) {
			curLocGeom = currentPreloadZone;
		} else {
			curLocGeom = new Point(currentLocation.getLongitude(), currentLocation.getLatitude());
		}

		Collection<Trigger> triggers = poi.getTriggers();

		if (triggers != null) {
			for (Trigger trigger : triggers) {

				Geometry zone = trigger.getZone();

				if (zone != null && IntersectionOp.intersects(zone, curLocGeom)) {

					// Directions -1 accepts any course, a mask accepts a matching sector bit, and
					// 0 accepts only a user whose speed is known and under 1.
					if (trigger.getDirections() == -1) {
						return true;
					} else if ((trigger.getDirections() & actualyCourse) != 0) {
						return true;
					} else if (trigger.getDirections() == 0 && currentLocation.hasSpeed()
							&& currentLocation.getSpeed() < 1.0F) {
						// No direction required and user is not moving
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Schedules the POI to play on the next idle iterate, with only context relations applied, and
	 * skips the current track if the player allows it so that iterate comes sooner. Returns false
	 * only for bad audio; true does not mean the POI has played.
	 */
	public boolean playExternalPOISync(final LocalizedPOI poi, final String trigger) {

		if (isBadAudio.matches(poi)) {
			return false;
		} else {

			executeOnIdle(new Runnable() {

				@Override
				public void run() {
					scheduledPOISequence.clear();
					scheduledPOISequence.add(poi);
					processRelations(scheduledPOISequence, missedPOIIds, true);
				}

			});

			if (audio.canSkip()) {
				audio.skip();
			}
			return true;
		}

	}

	public boolean isRecommended(Integer poiId) {
		return recommendedPOIIDs.contains(poiId);
	}

	/**
	 * Returns the live list, which later recommendations replace in place.
	 */
	public List<Integer> getRecommendedPOIDs() {

		return recommendedPOIIDs;
	}

	public boolean isNextInExcursion(Integer poiId) {
		return nextInExcursionPOIIDs.contains(poiId);
	}

	/**
	 * Pausing is allowed from the started and suspended states.
	 */
	public boolean canPause() {
		boolean ret;

		switch (mlt_state) {
		case STATE_STARTED:
		case STATE_SUSPENDED: {
			ret = true;
			break;
		}
		default: {
			ret = false;
		}
		}
		return ret;
	}

	public boolean canStop() {
		boolean ret;

		switch (mlt_state) {
		case STATE_STOPPED: {
			ret = false;
			break;
		}
		default: {
			ret = true;
		}
		}
		return ret;
	}

	public boolean canResume() {
		boolean ret;

		switch (mlt_state) {
		case STATE_PAUSED:
		case STATE_SUSPENDED: {
			ret = true;
			break;
		}
		default: {
			ret = false;
		}
		}
		return ret;
	}

	/**
	 * Both return true for each of the four state constants; suspend and unsuspend then change the
	 * state only from the started and suspended states.
	 */
	public boolean canSuspend() {
		boolean ret;

		switch (mlt_state) {
		case STATE_STOPPED:
		case STATE_STARTED:
		case STATE_PAUSED:
		case STATE_SUSPENDED: {
			ret = true;
			break;
		}
		default: {
			ret = false;
		}
		}
		return ret;
	}

	public boolean canUnsuspend() {
		boolean ret;

		switch (mlt_state) {
		case STATE_STOPPED:
		case STATE_STARTED:
		case STATE_PAUSED:
		case STATE_SUSPENDED: {
			ret = true;
			break;
		}
		default: {
			ret = false;
		}
		}
		return ret;
	}

	/**
	 * Stops if possible, clears the player's playback history, then starts the same container
	 * again with no walk state and the current trial flag.
	 */
	public void dbg_restart() {
		if (canStop()) {
			stop();
		}

		// No walk save
		audio.clearPlaybackHistory();

		initAndStart(container, null, trial);
	}

	public void pause() {
		SGLog.debug("MLT: pause");

		if (!canPause()) {
			throw new IllegalStateException("Cannot pause in state " + mlt_state);
		}

		// The player is paused and location updates stop before the state change; off the MLT
		// thread the change only takes effect when the front-queued message runs.
		pauseImpl();

		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			sendStateChangedMSG(STATE_PAUSED);
		} else {
			setMLTState(STATE_PAUSED);
		}
	}

	public void stop() {
		SGLog.debug("MLT: stop");

		if (!canStop()) {
			throw new IllegalStateException("Cannot stop in state " + mlt_state);
		}

		// The state changes before the player is reset; off the MLT thread the change is queued at
		// the front and the reset below runs at once.
		if (Thread.currentThread().getId() != MLT_Thread.getId()) {
			sendStateChangedMSG(STATE_STOPPED);
		} else {
			setMLTState(STATE_STOPPED);
		}

		stopImpl();

	}

	public void resume() {
		SGLog.debug("MLT: resume");

		if (!canResume()) {
			throw new IllegalStateException("Cannot resume in state " + mlt_state);
		}

		// Switches to STATE_STARTED directly inside the posted runnable, then schedules resume
		// intro audio if the player can play, and runs a location update and an iterate without
		// going through the queue.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				mHandler.handleMessage(mHandler.obtainMessage(MSG_STATE_CHANGED, STATE_STARTED, 0));

				if (audio.canPlay()) {
					scheduledPOISequence.clear();
					final List<LocalizedPOI> pois = getTriggeredActionPOIs(SGConstants.CONTAINER_RESUME_INTRO);
					scheduledPOISequence.addAll(pois);
				}
				mHandler.handleMessage(mHandler.obtainMessage(MSG_LOCATION_UPDATED));
				mHandler.handleMessage(mHandler.obtainMessage(MSG_ITERATE));
			}

		});

		resumeImpl();
	}

	public void suspend() {
		SGLog.debug("MLT: suspend");

		if (!canSuspend()) {
			throw new IllegalStateException("Cannot suspend in state " + mlt_state);
		}

		// Only a started MLT changes state; in any other state this only stops location updates
		// and pauses the player.
		if (mlt_state == STATE_STARTED) {
			if (Thread.currentThread().getId() != MLT_Thread.getId()) {
				sendStateChangedMSG(STATE_SUSPENDED);
			} else {
				setMLTState(STATE_SUSPENDED);
			}
		}

		pauseImpl();
	}

	public void unsuspend() {
		SGLog.debug("MLT: unsuspend");

		if (!canUnsuspend()) {
			throw new IllegalStateException("Cannot unsuspend in state " + mlt_state);
		}

		// Only a suspended MLT is moved back to STATE_STARTED and resumed; other states are left
		// as they are.
		if (mlt_state == STATE_SUSPENDED) {
			if (Thread.currentThread().getId() != MLT_Thread.getId()) {
				sendStateChangedMSG(STATE_STARTED);
			} else {
				setMLTState(STATE_STARTED);
			}

			resumeImpl();
		}

	}

	/**
	 * On the next idle iterate, looks up triggered POIs for the given relation. If there are any,
	 * they become the scheduled sequence and the callback is chained to the idle iterate after
	 * them; otherwise the callback runs at once. A later executeOnIdle replaces the pending
	 * callback.
	 */
	public synchronized void stopSoftly(final int relationToPlay, final Runnable callback) {

		executeOnIdle(new Runnable() {

			@Override
			public void run() {

				final List<LocalizedPOI> pois = getTriggeredActionPOIs(relationToPlay);
				if(!pois.isEmpty()) {
					scheduledPOISequence.clear();
					scheduledPOISequence.addAll(pois);
					if(callback != null) {
						executeOnIdle(callback);
					}
				} else if(callback != null){
					callback.run();
				}
			}

	 	});
	}

	/**
	 * True while an idle callback is waiting, including the one installed by stopSoftly or
	 * playExternalPOISync.
	 */
	public synchronized boolean isPausingSoftly(){
		return onIdleCallback != null;
	}

	public synchronized void cancelPausingSoftly(){
		onIdleCallback = null;
	}

	public Location getCurrentLocation() {
		return currentLocation;
	}

	public long getWorkingTime() {
		return workingTime.value();
	}

	public boolean isDbg_disableContainerFillers() {
		return dbg_disableContainerFillers;
	}

	public void setDbg_disableContainerFillers(boolean dbg_disableContainerFillers) {
		this.dbg_disableContainerFillers = dbg_disableContainerFillers;
	}
}
