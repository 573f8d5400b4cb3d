package net.obdemex.sg;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.ContainerDownloadingTask;
import net.obdemex.sg.data.ContainerState;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.Session;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.data.network.ProtocolHelper;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.positioning2.DemoLPHelper;
import net.obdemex.sg.positioning2.SGAndroidLPHelper;
import net.obdemex.sg.positioning2.SGAndroidLocationProvider;
import net.obdemex.sg.positioning2.SGLocationAdapter;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.positioning2.SGLocationManager;
import net.obdemex.sg.positioning2.WiFiLPHelper;
import net.obdemex.sg.ui.ImagesSizeHelper;

/**
 * Excursia service. 
 * 
 */

public final class ExcursiaService extends Service implements MainLogicThread.MLTListener {

    /** app-specific notification action */
    public static final String ACTION_GPS_DOWN = "net.obdemex.sg.ui.map.GPS_DOWN";

    /** app-specific notification action */
    public static final String ACTION_SEND_LOGS = "net.obdemex.sg.SEND_LOGS";

    /** app-specific notification action */
    public static final String ACTION_SEND_WALK = "net.obdemex.sg.SEND_WALK";

    /** referrer processing notification action */
    public static final String ACTION_PROCESS_REFERRER = "net.obdemex.sg.PROCESS_REFERRER";

    /**
     * Delay in milliseconds before an unbound, idle service stops itself: 100000 ms is 100
     * seconds.
     */
    private static final long STOP_SELF_DELAY = 100000;

    private static final String TAG = ExcursiaService.class.getName();

    /** The m binder. */
    private final IBinder mBinder = new LocalBinder();

    /** The data provider. */
    private DataProvider dataProvider = null;

    /** The audio manager. */
    private SGAudioManager audioManager = null;

    /** The location provider. */
    private SGLocationManager locationManager = null;

    /** The mlt. */
    private MainLogicThread mlt = null;

    /** notification manager - posts audio notification */
    private NotificationManager notificationManager = null;

    /** application state */
    private AppState appState = null;

    /** wake lock - will hold CPU in WAKE state while walking
      * so the app will work in background 
      */
    private SafeWakeLock wakeLock = null;

    /** container being running */
    private LocalizedContainer currentContainer = null;

    /** is service bound */
    private boolean isBound = false;

    /** auto-stop timer */
    private final Timer timer = new Timer();

    /** auto-stop task */
    private TimerTask stopSelfTimerTask = null;

    /** service initialization error */
    private SGException initError = null;

    /** flag for first login */
    private boolean loggedIn = false;

    /** current walk state */
    private WalkState currentWalk = null;

    /** sync object for notification management */
    private final Object notificationSync = new Object();

    /** point where last POI was triggered */
    private Location lastPoisTriggeredPosition = null;

    /** time when last POI was triggered */
    private long lastPoisTriggeredTime = -1;

    /** trigger type of the last triggered POI */
    private String lastPoisTriggerType = "";
    
    private boolean trial;

    /** binder speaking for itself */
    public class LocalBinder extends Binder {

        /**
         * ExcursiaService instance.
         * @return the service
         */
        public ExcursiaService getService() {
            // Hands out the service object itself, so a bound client in the same process calls its
            // methods directly.
            return ExcursiaService.this;
        }
    }

    public void setTrial(boolean trial) {
    	this.trial = trial;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The pending self-stop task checks this flag when it fires, so a task that is already
        // running still skips stopping once a client has bound.
        isBound = true;

        // if we have previously scheduled "self-stop" task then it should be
        // canceled
        if (stopSelfTimerTask != null) {
            // cancel() only prevents a run that has not yet started; the isBound flag covers one
            // that is already running.
            stopSelfTimerTask.cancel();
        }

        SGLog.d(TAG, "ON_BIND");

        return mBinder;
    }

    @Override
    public void onRebind(final Intent intent) {
        // Reached instead of onBind because onUnbind returns true; the rules are the same as in
        // onBind.
        isBound = true;

        // if we have previously scheduled "self-stop" task then it should be
        // canceled
        if (stopSelfTimerTask != null) {
            stopSelfTimerTask.cancel();
        }

        super.onRebind(intent);

        SGLog.d(TAG, "ON_REBIND");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // All members are built here, so they exist before the first bind or start command is
        // handled.
        initServiceMembers();
    }

    /**
     * Inits the service members.
     */
    private void initServiceMembers() {
        // Cleared first so getInitError reports only this attempt.
        initError = null;
        
        // If any step throws SGException, the members after it stay null; callers should check
        // getInitError before using the getters.
        try {
            // load application state from application state file (last stored state)
            appState = PersistedAppState.readAppState(this);

            // data provider is the main facade for persisting data
            // and try fetching new data
            dataProvider = new DataProvider(this);

            // audio is managed by audio manager
            audioManager = new SGAudioManager((AudioManager)this.getSystemService(AUDIO_SERVICE),
                    dataProvider);

            // location is detected by location manager
            locationManager = new SGLocationManager(this);

            // inject positioning providers
            SGAndroidLPHelper.addToManager(this, locationManager);

            // update WiFi states according to settings
            WiFiLPHelper.getInstance().updateWiFiState(this, locationManager);

            // POIs are triggered by a MLT (main logic thread); the service's own listener is
            // added while the MLT is started (MLTStateChanged)

            // Needs the data provider, audio manager and location manager, so it must be created
            // after all three.
            mlt = new MainLogicThread(dataProvider, audioManager, locationManager);
            // mlt needs to react on service's mlt events (UI updates)
            mlt.addListener(this);

            // Must be assigned before updateNotification, whose runnable uses it.
            notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // update notification with latest state
            updateNotification(audioManager.getCurrentPOI(), mlt.getMLTState());

            // listen for updates on audio playback for speaking foreground
            // service notification
            // and saving excursion history
            audioManager.addListener(audioListener);

            wakeLock = new SafeWakeLock((PowerManager)getSystemService(POWER_SERVICE));

        } catch (final SGException e) {
            // Kept instead of rethrown so the service is still created and a client can read the
            // error through getInitError.
            this.initError = e;
            SGLog.e(TAG, "Error initing ExcursiaService", e);
        }
    }

    /**
     * Gets the inits the error.
     * @return the inits the error
     */
    public SGException getInitError() {
        return initError;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);

        // service might be started by specific action
        if (intent != null) {
            try {
                // Actions are handled only when connected and not roaming. Otherwise the intent is
                // dropped, and START_NOT_STICKY means it is not redelivered.
                if ((intent.getAction() != null) && !Connectivity.isInRoaming(getApplicationContext())
                        && Connectivity.isConnected(getApplicationContext())) {
                    if (intent.getAction().equals(ACTION_SEND_LOGS)) {
                        // Queued on the data provider's executor so no network work runs on the
                        // main thread.
                        sendLogsToServer.async(dataProvider.getExecutor());

                    } else if (intent.getAction().equals(ACTION_SEND_WALK)) {
                        sendWalksToServer.async(dataProvider.getExecutor());

                    } else if (intent.getAction().equals(ACTION_PROCESS_REFERRER)) {

                        // processing referrer data - submitting to server
                        final String referrer = intent.getStringExtra(SGConstants.REFERRER_INTENT_EXTRA);
                        // A null or empty referrer is ignored.
                        if (referrer != null && referrer.length() > 0) {
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(final Void... params) {
                                    try {
                                        // Covers the case where initialization failed before the
                                        // data provider was created.
                                        if (dataProvider == null) {
                                            dataProvider = new DataProvider(ExcursiaService.this);
                                        }
                                        // Stored before the request, so tryLoginToServer sends the
                                        // same referrer later even if this request fails.
                                        appState.setReferrer(referrer);
                                        dataProvider.getProtocolHelper().getSession(null, null,
                                                appState.getUserKey(), referrer);

                                    } catch (final Exception ex) {
                                        // Every exception is caught, so a failed submission is
                                        // only logged.
                                        SGLog.error("Service.processReferrer ", ex);
                                    }

                                    return null;
                                }
                            }.execute();
                        }
                    }
                }
            } catch (final Exception ex) {
                SGLog.error("ES.onStartCommand", ex);
            }
        }

        // The system will not recreate the service after killing it; its lifetime follows binding
        // and the self-stop timer.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops holding the CPU awake once the service is gone. The lock is missing when the
        // service's initialization failed before creating it.
        if (wakeLock != null) {
            wakeLock.release();
        }
        SGLog.flush();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Read by the self-stop task when it fires.
        isBound = false;

        // if mlt is not walking and there is no active downloads going
        // schedule self stop
        if ((mlt.getMLTState() == MainLogicThread.STATE_STOPPED)
                && ContainerDownloadingTask.getActiveLIDs().isEmpty()) {

            // Replaces any earlier task so that only one self-stop is pending.
            if (stopSelfTimerTask != null) {
                stopSelfTimerTask.cancel();
            }

            // Conditions are checked again when the task fires, because a client may rebind or a
            // walk may start during the delay.
            stopSelfTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if (!isBound && (mlt.getMLTState() == MainLogicThread.STATE_STOPPED)) {
                        SGLog.d(TAG, "SELF_STOPPING");

                        // force log storing to ensure that no logs will be lost
                        sendLogsToServer.sync();

                        // stopSelf is followed by System.exit, which ends the whole process,
                        // including any activities running in it.
                        stopSelf();

                        // to go definitely it is OK to force
                        // service stopping
                        System.exit(0);
                    }
                }
            };

            // Timer runs the task on its own background thread, not on the main thread.
            timer.schedule(stopSelfTimerTask, STOP_SELF_DELAY);
        }

        SGLog.d(TAG, "ON_UNBIND");

        // Returning true makes the system call onRebind, not onBind, on the next bind.
        return true;
    }

    /**
     * Gets the data provider.
     * @return the data provider
     */
    public DataProvider getDataProvider() {
        return dataProvider;
    }

    /**
     * Gets the audio manager.
     * @return the audio manager
     */
    public SGAudioManager getAudioManager() {
        return audioManager;
    }

    /**
     * Gets the location provider.
     * @return the location provider
     */
    public SGLocationManager getLocationProvider() {
        return locationManager;
    }

    /**
     * Gets the mlt.
     * @return the mlt
     */
    public MainLogicThread getMLT() {
        return mlt;
    }

    /**
     * Gets the notification manager.
     * @return the notification manager
     */
    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /** get app state */
    public AppState getAppState() {
        return appState;
    }

    /**
     * Gets the current container.
     * @return the current container
     */
    public LocalizedContainer getCurrentContainer() {
        return currentContainer;
    }

    @Override
    public void onLowMemory() {
        // Cached data is dropped under memory pressure.
        dataProvider.clearCache();
        SGLog.d(TAG, "ON_LOW_MEMORY");
    }

    /** fired when location provider reports GPS is down */
    public void notifyGPSDown() {
    	Intent notifyGPSDownIntent = new Intent(ACTION_GPS_DOWN);
    	notifyGPSDownIntent.setComponent(new ComponentName(this, SGConstants.APP_CONFIG.getMainActivityClassName()));
    	// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
    	notifyGPSDownIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(notifyGPSDownIntent);		
        
        SGLog.debug(">>>>>>>>>> notifyGPSDown");
    }

    /**
     * Start excursion.
     * @param container the container
     * @param trial the trial
     * @return true, if successful
     */
    public boolean startExcursion(final LocalizedContainer container, final boolean trial) {
    	
        // A running excursion is stopped first so that canInitAndStart can succeed.
        if (mlt.canStop()) {
            mlt.stop();
        }

        if (mlt.canInitAndStart()) {
            // The container runs offline only when its LID is among those app state lists as
            // loaded.
            final List<LID> downloadedContainers = ParseHelper.extractLids(appState
                    .getContainersWithDiskState(ContainerState.DISK_STATE_LOADED));

            dataProvider.setOffline(downloadedContainers.contains(container.getLid()));
            // The cache language is switched and the caches are cleared, so nothing loaded for the
            // previous container or language is reused.
            dataProvider.setCacheLanguage(container.getLang());
            dataProvider.clearCache();
            dataProvider.clearBadObjects();

            appState.setCurrentContainer(container.getLid());
            final ContainerState containerState = appState.getContainerState(container.getLid());

            boolean isContinue = false;
            WalkState walk = getCurrentWalk();

            // The stored walk is resumed only when both its container id and its language match;
            // otherwise a new walk replaces it.
            if ((walk == null) || (walk.getContainerId() != container.getLid().getId())
                    || !container.getLid().getLang().equals(walk.getLangcode())) {

                // create or replace new WalkState instance
                walk = new WalkState();
                // getRawOffset is in milliseconds and leaves out daylight saving.
                walk.setTimeZone(TimeZone.getDefault().getRawOffset());
                walk.setContainerId(containerState.getLid().getId());
                walk.setStartTime(System.currentTimeMillis());
                walk.setName(container.getName());
                walk.setLangcode(container.getLang());

                // Saved at once, so getCurrentWalk can pick the walk up again after the service
                // restarts.
                updateCurrentWalk(walk);
            } else {
                // continuing interrupted on the same phone
                isContinue = true;
                audioManager.loadPlaybackHistory(walk.getPlaybackHistoryIds(), appState.getUserLang());
            }

            appState.putContainerState(containerState);

            currentContainer = container;
            // Location updates start only after the MLT holds the container and the walk.
            mlt.initAndStart(container, walk, trial);
            locationManager.start();

            // log container start
            SGLog.log(SGLog.LogGroup.USER, "START_CONTAINER",
                    "id=%S;name=%S;lang=%S;preferences=%d;offline=%b;continue=%b",
                    container.getId(), container.getName(), container.getLang(),
                    255, dataProvider.isOffline(), isContinue);

            // Any demo mode ends when a real excursion starts.
            if (DemoLPHelper.isDemoMode(locationManager)) {
                DemoLPHelper.stopDemoMode(locationManager);
            }

            // Removes the download notification when it was the last one shown for this container.
            if (currentContainer.getId().equals(ContainerDownloadingTask.lastShownNotification)) {
                ContainerDownloadingTask.cancelNotification(notificationManager);
            }

            return true;
        }

        return false;
    }

    /**
     * Finish excursion.
     * @param userInited the user inited
     * @return true, if finished
     */
    public boolean finishExcursion(final boolean userInited) {
        if (mlt.canStop()) {
            mlt.stop();
        }

        // LID.EMPTY marks that no container is current.
        appState.setCurrentContainer(LID.EMPTY);
        audioManager.clearPlaybackHistory();

        currentContainer = null;

        dataProvider.setOffline(false);

        if (DemoLPHelper.isDemoMode(locationManager)) {
            DemoLPHelper.stopDemoMode(locationManager);
        }

        // currentContainer is already null here, so the runnable finds no title and cancels
        // notification 0.
        updateNotification(null, 0);

        // we do not need to store latest in-memory state for walking
        // so let's add it to walks and send to server
        final WalkState prevCurrentWalk = getCurrentWalk();
        // archiveWalk sets the end time. After that, getCurrentWalk never reloads this walk,
        // because it only adopts walks with no uuid and an end time <= 0.
        currentWalk = null;
        archiveWalk(prevCurrentWalk);

        // Runs in this order on the executor, so the walk is marked ready to send before
        // sendWalksToServer reads ready walks.
        dataProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                postProcessArchivedWalk(prevCurrentWalk);
                sendWalksToServer.sync();
                sendLogsToServer.sync();
            }
        });

        return false;
    }

    /**
     * Try login to server.
     * @return true, if operation was successful
     */
    @SuppressLint("SimpleDateFormat")
    public boolean tryLoginToServer() {

        // Only ApiException and ParseException are caught here; any other exception reaches the
        // caller.
        try {
            final String userKey = appState.getUserKey();
            final Session session = dataProvider.getProtocolHelper().getSession(null, null,
                    userKey, appState.getReferrer());

            if (session != null) {
                // A successful session switches the data provider back online.
                dataProvider.setOffline(false);

                // update SGLog parameters
                SGLog.SessionId = session.getSessionId();
                // The server can return a different user key. It then replaces the stored key and
                // the key SGLog uses.
                if (!session.getUserKey().equals(userKey)) {
                    SGLog.UserKey = session.getUserKey();

                    appState.setUserKey(session.getUserKey());
                    SGLog.log(SGLog.LogGroup.USER, "NEW_USERKEY", session.getUserKey());
                }

                // START_APPLICATION is logged once per service instance, after the first
                // successful login.
                if (!loggedIn) {
                    final PackageManager packageManager = getPackageManager();
                    String app_ver = "";
                    String dateString = "";

                    try {
                        app_ver = packageManager.getPackageInfo(getPackageName(), 0).versionName;

                        // "kk" is the hour from 1 to 24, so midnight prints as 24. The formatter
                        // uses the default locale.
                        final SimpleDateFormat formatter = new SimpleDateFormat(
                                "kk:mm:ss.SSS dd.MM.yyyy");
                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(System.currentTimeMillis());
                        dateString = formatter.format(calendar.getTime());
                    } catch (final PackageManager.NameNotFoundException e) {
                    }

                    SGLog.log(SGLog.LogGroup.USER, "START_APPLICATION", "time=%S;version=%S", dateString,
                            app_ver);
                    loggedIn = true;
                }

                return true;
            }
        } catch (final ProtocolHelper.ApiException e) {
            SGLog.error("tryLoginToServer()", e);
        } catch (final ProtocolHelper.ParseException e) {
            SGLog.error("tryLoginToServer()", e);
        }

        return false;
    }

    /**
     * Update notification.
     * @param trigger the trigger
     * @param MLTState the MLT state
     */
    private void updateNotification(final LocalizedPOI trigger, final int MLTState) {
        // Built on the executor because it may load a picture. The lock keeps concurrent updates
        // from interleaving. currentContainer and the MLT state are read when the runnable runs,
        // not when it is posted.
        dataProvider.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (notificationSync) {
                    String title = null;
                    String description = null;
                    Integer pictureId = SGConstants.NO_ID;
                    Integer containerId = SGConstants.NO_ID;
                    String lang = null;

                    Intent intent = null;

                    // A playing POI while started takes priority; tapping the notification shows that
                    // POI on the map.
                    if ((MLTState == MainLogicThread.STATE_STARTED) && (trigger != null)) {

                        intent = new Intent();
                        intent.setComponent(new ComponentName(ExcursiaService.this, SGConstants.APP_CONFIG.getMainActivityClassName()));
                        intent.setAction(SGConstants.SHOW_POI_ON_MAP_ACTION);
                        intent.putExtra(SGConstants.POIID_INTENT_EXTRA, trigger.getId());
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        title = trigger.getTitle();
                        description = trigger.getDescription();
                        pictureId = trigger.getPictureId();
                        containerId = trigger.getContainerId();
                        lang = trigger.getLang();

                    } else if (currentContainer != null) {
                        // Without a POI the text depends on the state: started shows "working",
                        // paused and suspended show "paused", and any other state leaves the title
                        // null.
                        switch (MLTState) {
                            case MainLogicThread.STATE_STOPPED:
                                title = null; // no title will close the notification 
                                description = null;
                                break;

                            case MainLogicThread.STATE_STARTED:

                                intent = new Intent();
                                intent.setComponent(new ComponentName(ExcursiaService.this, SGConstants.APP_CONFIG.getMainActivityClassName()));

                                title = currentContainer.getName();
                                description = "Excursia is working";
                                pictureId = currentContainer.getPictureId();
                                containerId = SGConstants.NO_ID;
                                lang = currentContainer.getLang();
                                break;

                            case MainLogicThread.STATE_PAUSED:
                            case MainLogicThread.STATE_SUSPENDED:

                                intent = new Intent();
                                intent.setComponent(new ComponentName(ExcursiaService.this, SGConstants.APP_CONFIG.getMainActivityClassName()));

                                title = currentContainer.getName();
                                description = "Excursia is paused";
                                pictureId = currentContainer.getPictureId();
                                containerId = SGConstants.NO_ID;
                                lang = currentContainer.getLang();
                                break;
                        }
                    }

                    Log.d("ES", "NOTIFICATION TITLE = " + title);

                    // A null title removes the logic thread's notification. This happens with no
                    // POI and no current container, when stopped, or in an unlisted state.
                    if (title == null) {
                        notificationManager.cancel(SGConstants.NOTIFICATION_ID_MLT);

                    } else {
                        // The content intent stays null when the state supplies no intent.
                        PendingIntent pendingIntent = null;

                        if (intent != null) {
                            pendingIntent = PendingIntent
                                    .getActivity(ExcursiaService.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        // Ongoing and not auto-cancelled, so the user cannot swipe it away. It
                        // alerts only once, even though it is reposted on every update.
                        final NotificationCompat.Builder nb = new NotificationCompat.Builder(ExcursiaService.this)
                                .setSmallIcon(R.drawable.statusbar)
                                .setAutoCancel(false)
                                .setContentIntent(pendingIntent)
                                .setOnlyAlertOnce(true)
                                .setWhen(0)
                                .setOngoing(true);

                        nb.setContentTitle(title);
                        nb.setContentText(description);
                        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(description)
                                .setBigContentTitle(title));

                        // A large icon is added only when a picture id is set and differs from
                        // NO_ID. The picture is fetched synchronously while the lock is held.
                        if ((pictureId != null) && !SGConstants.NO_ID.equals(pictureId)) {
                            final int p_pictureId = pictureId;
                            final int p_containerId = containerId;
                            final String p_lang = lang;

                            final Point imageSize = ImagesSizeHelper.getSmallImageSize(ExcursiaService.this);
                            final Bitmap bm = dataProvider.getPicture(p_pictureId, imageSize.x,
                                    imageSize.y, p_lang, p_containerId);
                            nb.setLargeIcon(bm);

                            notificationManager.notify(SGConstants.NOTIFICATION_ID_MLT, nb.build());

                            Log.d("ES", "SET NOTIFICATION, state = " + mlt.getMLTState());
                        }

                        Log.d("ES", "SET NOTIFICATION");

                        notificationManager.notify(SGConstants.NOTIFICATION_ID_MLT, nb.build());
                    }
                }
            }
        });
    }

    @Override
    public void MLTStateChanged(final int oldState, final int newState) {
        final LocalizedPOI poi = audioManager.getCurrentPOI();
        updateNotification(poi, newState);

        // Stopped and paused give up location updates, the wake lock and foreground status.
        // Started takes them back. Other states change nothing here.
        if ((newState == MainLogicThread.STATE_STOPPED)
                || (newState == MainLogicThread.STATE_PAUSED)) {

            // we should ensure that GPS/Network isn't set on
            // if container isn't run
            // in other case GPS will be set OFF
            // when container was finished
            // an user has returned to Main Menu screen
            locationManager.removeLocationListener(locationListener);

            // allow phone to slip into sleep
            wakeLock.release();

            // remove service from foreground
            stopForeground(true);

            // Demo mode is paused rather than stopped, so starting again resumes it.
            if (DemoLPHelper.isDemoMode(locationManager)) {
                DemoLPHelper.pauseDemoMode(locationManager);
            }

        } else if (newState == MainLogicThread.STATE_STARTED) {

            // ensure that GPS/Network is on
            locationManager.addLocationListener(locationListener);

            // do not let phone to sleep
            wakeLock.acquire();

            // insert service into foreground
            startForeground(7, new Notification());

            if (DemoLPHelper.isDemoMode(locationManager)) {
                DemoLPHelper.resumeDemoMode(locationManager);
            }
        }
    }

    /** main app logic listener */
    public final SGAudioPlayerListener audioListener = new SGAudioPlayerListener() {

        @Override
        public void trackStarted(final LocalizedPOI track, final int startPosition,
                final int duration, final String trigger) {
            // The notification follows every track start, pause, finish, idle and error.
            updateNotification(track, mlt.getMLTState());

            // Remembered so trackFinished can record them; the next track start overwrites them.
            lastPoisTriggeredTime = System.currentTimeMillis();
            lastPoisTriggeredPosition = mlt.getCurrentLocation();
            lastPoisTriggerType = trigger;
        }

        @Override
        public void trackPaused(final LocalizedPOI track, final int position) {
            updateNotification(track, mlt.getMLTState());
        }

        @Override
        public void trackFinished(final LocalizedPOI track, final boolean playedFully) {
            // A null track leaves the history untouched but still refreshes the notification.
            if (track != null) {
                final WalkState wS = getCurrentWalk();

                if (wS != null) {
                    final long endTime = System.currentTimeMillis();

                    // update excursion history (for GUI)
                    if (playedFully) {
                        // Excursion history records only fully played tracks, while playback
                        // history records every finished track.
                        wS.updateExcursionHistory(track.getId(), lastPoisTriggeredTime, endTime,
                                lastPoisTriggeredPosition, lastPoisTriggerType);
                    }

                    // update playback history (for cache house keeping)
                    wS.updatePlaybackHistory(track.getId(), lastPoisTriggeredTime, endTime,
                            lastPoisTriggeredPosition, lastPoisTriggerType);

                    // The same instance is passed back, so updateCurrentWalk logs no mismatch.
                    updateCurrentWalk(wS);
                }
            }

            updateNotification(null, mlt.getMLTState());
        }

        @Override
        public void playerIdle() {
            updateNotification(null, mlt.getMLTState());
        }

        @Override
        public void playbackError(final LocalizedPOI track, final Throwable throwable) {
            updateNotification(null, mlt.getMLTState());
        }
    };

    /** location change listener - necessary to save walk as file on disk */
    private final SGLocationListener locationListener = new SGLocationAdapter() {
        @Override
        public void locationUpdated(final String provider, final Location newLocation) {
            // Fixes are ignored while the MLT is stopped.
            if (mlt.getMLTState() != MainLogicThread.STATE_STOPPED) {
                final WalkState walk = getCurrentWalk();

                if (walk != null) {

                    // storing walk path history for later analysis
                    walk.addToPath(newLocation);

                    // saving to disk when the walk asks to be persisted
                    if (walk.shouldPersist()) {
                        // Path points added between saves exist only in memory until the walk asks
                        // to be persisted.
                        updateCurrentWalk(walk);
                    }
                }
            }
        }

        @Override
        public void gpsStateChanged(final String locationProviderTag,
                final SGLocationListener.SGGPSState gpsState) {
            // Only the provider tagged BUILT_IN counts. A provider disabled by the user is treated
            // as down while the MLT is not stopped.
            if (SGAndroidLPHelper.TAG_BUILT_IN_PROVIDER.equals(locationProviderTag)) {
                if ((mlt.getMLTState() != MainLogicThread.STATE_STOPPED)
                        && (gpsState.providerState == SGAndroidLocationProvider.DISABLED_BY_USER)) {
                    // WE ARE WALKING, BUT GPS IS DOWN
                    notifyGPSDown();
                }
            }
        }
    };

    /** locking task for log sending to server */
    private final LockingTask sendLogsToServer = new LockingTask() {
        @Override
        public void run() {
            try {

                final File[] logs = SGLog.archieve();

                if (Connectivity.isConnected(getApplicationContext()) && !Connectivity.isInRoaming(getApplicationContext()) && (logs != null)) {
                    // A file is deleted only after sendLogFile returns. A failure is logged, and
                    // the loop moves on to the next file.
                    for (final File file : logs) {
                        try {
                            dataProvider.getProtocolHelper().sendLogFile(file);
                            file.delete();
                        } catch (final Throwable e) {
                            SGLog.error("ExcursiaService", e);
                        }
                    }
                }
            } catch (final Exception e) {
                SGLog.error("sendLogsToServerAsync: ", e);
            }
        }
    };

    /** locking task for walk sending to server */
    private final LockingTask sendWalksToServer = new LockingTask() {
        @Override
        public void run() {
            final List<WalkState> walks = dataProvider.getDBHelper().getWalks(
                    WalkStateHelper.READY_TO_SEND);

            if ((walks != null) && !walks.isEmpty() && !Connectivity.isInRoaming(getApplicationContext()) && Connectivity.isConnected(getApplicationContext())) {
                try {
                    // Walks are sent in the reverse of the order getWalks returns them.
                    Collections.reverse(walks);

                    for (final WalkState ws : walks) {
                        // The first failure ends the loop. Walks sent before it keep their saved
                        // uuid, and the to-send flag stays set.
                        final String uuid = dataProvider.getProtocolHelper().sendWalkInfo(ws);

                        ws.setUuid(uuid);
                        dataProvider.getDBHelper().saveWalk(ws);
                    }

                    // setting appState flag that there are no more walks
                    // to send
                    appState.setThereIsWalkToSend(false);
                } catch (final Exception e) {
                    SGLog.error("sendWalksToServer: ", e);
                }
            }
        }
    };

    /**
     * Gets the current walk.
     * @return the current walk
     */
    public WalkState getCurrentWalk() {
        // Loads lazily and adopts the last stored walk only while it has no uuid and an end time
        // <= 0, meaning it has not been archived or sent.
        if (currentWalk == null) {
            final WalkState walk = dataProvider.getDBHelper().getLastWalk();

            if ((walk != null) && !walk.hasUuid() && (walk.getEndTime() <= 0)) {
                currentWalk = walk;
            }
        }

        return currentWalk;
    }

    /**
     * Update current walk.
     * @param walk the walk
     */
    public void updateCurrentWalk(final WalkState walk) {
        // A different instance is only logged; it still replaces the current walk.
        if ((walk != null) && (currentWalk != null) && (walk != currentWalk)) {
            SGLog.error("WRONG CUREENT WALK INSTANCE", new RuntimeException());
        }

        currentWalk = walk;

        if (walk != null) {
            dataProvider.getDBHelper().saveWalk(walk);
            // Lets the walk reset whatever shouldPersist checks.
            walk.notifyPersisted();
        }
    }

    /**
     * Archive walk.
     * @param walk the walk
     */
    private void archiveWalk(final WalkState walk) {
        if (walk != null) {
            // updating end time
            walk.setEndTime(System.currentTimeMillis());
            dataProvider.getDBHelper().saveWalk(walk);
        }
    }

    /**
     * Post process for last archived walk.
     * @param walk the walk
     */
    private void postProcessArchivedWalk(final WalkState walk) {
        if (walk != null) {
            // The container is looked up by the walk's own language and container id, not by the
            // current container.
            final LocalizedContainer container = dataProvider.getContainers(walk.getLangcode(),
                    Integer.valueOf(walk.getContainerId())).get(walk.getContainerId());

            // calculating inside boundary and recording result into database
            if ((container != null) && (container.getZone() != null)) {
                WalkStateHelper.setInsideBoundary(walk, container.getZone());
            }

            // check that walk is good
            WalkStateHelper.setWalkIsGood(walk);

            // saving final state and setting ready to send flag
            // sendWalksToServer method will pick up these records
            // for data submitting to the server
            dataProvider.getDBHelper().saveWalk(walk);
            // Tells app state there is a walk to send; sendWalksToServer clears the flag after
            // sending.
            appState.setThereIsWalkToSend(true);
        }
    }

    /**
     * Checks if is running.
     * @param ctx the ctx
     * @return true, if is running
     */
    public static boolean isRunning(final Context ctx) {
        final ActivityManager manager = (ActivityManager)ctx.getSystemService(ACTIVITY_SERVICE);

        // Integer.MAX_VALUE requests the list without a limit.
        for (final ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (ExcursiaService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
