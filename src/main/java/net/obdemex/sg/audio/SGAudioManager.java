package net.obdemex.sg.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGException;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.log.SGLog;

/**
 * Each MediaPlayer this class creates gets this object as its completion, error and prepared
 * listener.
 */
public final class SGAudioManager implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Text forms of the int states below, used by stateToMessage only for the state-change log.
     */
    public static final String AUDIO_STATE_IDLE = "IDLE";
    public static final String AUDIO_STATE_WAITING = "WAITING";
    public static final String AUDIO_STATE_PLAYING = "PLAYING";
    public static final String AUDIO_STATE_PAUSED = "PAUSED";

    public static final int IDLE = 0;
    public static final int WAITING = 1;
    public static final int PLAYING = 2;
    public static final int PAUSED = 3;

    /**
     * Filled from AudioManager by reflection in the constructor; each constructor writes these
     * shared static fields again, and until a lookup succeeds they hold zero.
     */
    public static int AUDIOFOCUS_GAIN;
    public static int AUDIOFOCUS_GAIN_TRANSIENT;
    public static int AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    public static int AUDIOFOCUS_LOSS;
    public static int AUDIOFOCUS_LOSS_TRANSIENT;
    public static int AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
    public static int AUDIOFOCUS_REQUEST_FAILED;
    public static int AUDIOFOCUS_REQUEST_GRANTED;

    private int state = IDLE;
    /**
     * Starts true, so play works before any focus request; when the focus API is not found nothing
     * ever sets it false.
     */
    private boolean hasAudioFocus = true;
    /**
     * Set only when a transient focus loss paused playback, so a later gain resumes that pause and
     * not one the user made.
     */
    private boolean pausedOnFocusLoss = false;
    /**
     * Non-null from creation in the load task until closePlayer sets it back to null; at most one
     * player exists at a time.
     */
    private MediaPlayer mediaPlayer = null;
    private AudioManager audioMan = null;
    /**
     * The head is the POI being loaded, played or paused; closePlayer removes it.
     */
    private final LinkedList<LocalizedPOI> queue = new LinkedList<LocalizedPOI>();
    /**
     * Finished POIs in order, most recent last; closePlayer removes a POI before adding it again,
     * so it appears once.
     */
    private List<LocalizedPOI> playbackHistory = new ArrayList<LocalizedPOI>();
    private String currentPOITrigger = "";
    /**
     * Starts at -1, is set to 0 by play and to the stopped position (in ms) by closePlayer.
     */
    private long lastTrackDuration = -1;
    private long idleStartTime = System.currentTimeMillis();
    /**
     * Cleared by reset and when the queue runs empty, so it only affects tracks started through
     * forcePlay.
     */
    private boolean wasForcedToPlay = false;
    /**
     * Public so outside code can hold the same lock while it reads or changes queue state.
     */
    public final Object queueSync = new Object();
    private static final String TAG = SGAudioManager.class.getName();
    private DataProvider dataProvider;
    /**
     * Null when the reflective lookup fails, in which case requestAudioFocus and abandonAudioFocus
     * do nothing.
     */
    private Method requestAudioFocus;
    private Method abandonAudioFocus;
    private Object audioFocusListener;
    /**
     * Also used by processQueue for a bad-object expiry of 40 * 750 = 30000 after a failed load.
     */
    private static final long AUDIO_WAIT_TIMEOUT_SECONDS = 40; // 40 sec
    /**
     * In milliseconds, compared against MediaPlayer positions and durations, which are in ms too.
     */
    private static final long MIN_TIME_FOR_HISTORY = 15 * 1000; // 15 sec


    public SGAudioManager(AudioManager audioManager, DataProvider dataProvider) {
        this.audioMan = audioManager;
        this.dataProvider = dataProvider;

        try { // AudioFocus API is looked up by reflection since it may be absent
            Class<?> audioClass = AudioManager.class;
            Class<?> interfaceType = null;
            // Picks the nested listener interface by its simple name; if the lookup below fails,
            // the catch only logs, the remaining steps are skipped and fields set before the
            // failure keep their values.
            for (Class<?> ct : audioClass.getDeclaredClasses()) {
                if (ct.getSimpleName().equals("OnAudioFocusChangeListener")) {
                    interfaceType = ct;
                }
            }
            this.requestAudioFocus = audioClass.getMethod("requestAudioFocus",
                    interfaceType,
                    int.class,
                    int.class);
            this.abandonAudioFocus = audioClass.getMethod("abandonAudioFocus",
                    interfaceType);

            // getInt ignores its argument for a static field, so passing the AudioManager instance
            // has no effect.
            AUDIOFOCUS_GAIN = audioClass.getField("AUDIOFOCUS_GAIN").getInt(audioMan);
            AUDIOFOCUS_GAIN_TRANSIENT = audioClass.getField("AUDIOFOCUS_GAIN_TRANSIENT").getInt(audioMan);
            AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK = audioClass.getField("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK").getInt(audioMan);
            AUDIOFOCUS_LOSS = audioClass.getField("AUDIOFOCUS_LOSS").getInt(audioMan);
            AUDIOFOCUS_LOSS_TRANSIENT = audioClass.getField("AUDIOFOCUS_LOSS_TRANSIENT").getInt(audioMan);
            AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK = audioClass.getField("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK").getInt(audioMan);
            AUDIOFOCUS_REQUEST_FAILED = audioClass.getField("AUDIOFOCUS_REQUEST_FAILED").getInt(audioMan);
            AUDIOFOCUS_REQUEST_GRANTED = audioClass.getField("AUDIOFOCUS_REQUEST_GRANTED").getInt(audioMan);

            // A dynamic proxy implements the listener interface found above without naming it at
            // compile time; every call on it arrives in invoke.
            this.audioFocusListener = Proxy.newProxyInstance(interfaceType.getClassLoader(),
                    new Class[]{ interfaceType },
                    new InvocationHandler() {
                        // Guards against halving the volume again on repeated duck requests.
                        // Example: 7 drops to 3, and a later gain adds the 4 taken back.
                        private boolean duck = false;
                        // Divisor for ducking: the volume is cut to volume / duckValue, rounded
                        // down.
                        private final int duckValue = 2;
                        // The amount actually taken off the stream volume, given back on the next
                        // gain.
                        private int duckedBy = 0;
                        public Object invoke(Object proxy, Method method, Object[] args)
                               throws Throwable {
                            // Only onAudioFocusChange is handled; any other method name falls
                            // through to the null return.
                            if (method.getName().equals("onAudioFocusChange")) {
                                int focusChange = ((Integer) args[0]).intValue();
                                if (focusChange == AUDIOFOCUS_GAIN) {
                                    SGAudioManager.this.hasAudioFocus = true;
                                    if (this.duck) {
                                        this.duck = false;
                                        int volume = SGAudioManager.this.audioMan.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // Adds back the amount removed instead of restoring an old
                                        // level, so a change the user made while ducked is kept:
                                        // ducked by 4 and raised from 3 to 5, the volume becomes
                                        // 9.
                                        SGAudioManager.this.audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, volume + duckedBy, 0);
                                    }

                                    // canResume needs hasAudioFocus, which was set true just
                                    // above, and state PAUSED; pausedOnFocusLoss keeps a pause
                                    // made by the user from being undone.
                                    if (SGAudioManager.this.canResume() && SGAudioManager.this.pausedOnFocusLoss) {
                                        SGAudioManager.this.resume();
                                    }

                                    // Cleared whether or not playback resumed, so a later gain
                                    // does not act on an old loss.
                                    SGAudioManager.this.pausedOnFocusLoss = false;

                                } else if (focusChange == AUDIOFOCUS_LOSS) {
                                    // A permanent loss ends playback through reset(false): the
                                    // current POI counts as finished, the queue is emptied and
                                    // focus is abandoned.
                                    SGAudioManager.this.hasAudioFocus = false;
                                    if (SGAudioManager.this.state != IDLE) {
                                        SGAudioManager.this.reset(false);
                                    }
                                } else if (focusChange == AUDIOFOCUS_LOSS_TRANSIENT) {
                                    SGAudioManager.this.hasAudioFocus = false;
                                    // isPlaying is checked as well as canPause, so a WAITING load
                                    // or an already paused track is left alone and
                                    // pausedOnFocusLoss stays false.
                                    if (SGAudioManager.this.mediaPlayer != null && SGAudioManager.this.mediaPlayer.isPlaying() && SGAudioManager.this.canPause()) {
                                        SGAudioManager.this.pausedOnFocusLoss = true;
                                        SGAudioManager.this.pause();
                                    }
                                } else if (focusChange == AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                                    // Only the first duck request lowers the volume; later ones
                                    // are ignored until a gain restores it.
                                    if (!this.duck) {
                                        this.duck = true;
                                        int volume = SGAudioManager.this.audioMan.getStreamVolume(AudioManager.STREAM_MUSIC);
                                        // Volume 1 gives 1 - 1/2 = 1 - 0 = 1, so the stream drops
                                        // to 0 and a gain adds 1 back.
                                        duckedBy = volume - volume/duckValue;
                                        SGAudioManager.this.audioMan.setStreamVolume(AudioManager.STREAM_MUSIC, volume - duckedBy, 0);
                                    }
                                }
                            }
                            // The listener method returns void, so null is the only value the
                            // proxy needs to give back.
                            return null;
                          }
                        });
        } catch (Exception e) {
            // Focus handling stays off; hasAudioFocus remains true, so playback proceeds without
            // it.
            SGLog.d(TAG, "AudioFocus unsupported");
        }
    }


    /**
     * A null or empty id collection or a null language clears the history at once; otherwise the
     * POIs are fetched on the executor, put before the current entries as older items, and the
     * combined list is swapped in; when the fetch yields nothing the history is left as it was.
     */
    public void loadPlaybackHistory(final Collection<Integer> history, final String lang) {
        if (null == history || history.isEmpty() || null == lang) {
            playbackHistory.clear();
        } else {
            dataProvider.getExecutor().execute(
                        new Runnable() {
                            public void run() {
                                Collection<LocalizedPOI> oldpois = dataProvider.getPOIs(history, lang).values();
                                if (null != oldpois && !oldpois.isEmpty()) {
                                    // A new list is built and assigned whole, so readers see the
                                    // old or the new list, never one half filled.
                                    List<LocalizedPOI> newPlaybackHistory = new ArrayList<LocalizedPOI>(oldpois.size() + playbackHistory.size());
                                    newPlaybackHistory.addAll(oldpois);
                                    newPlaybackHistory.addAll(playbackHistory);
                                    playbackHistory = newPlaybackHistory;
                                }
                            }
                        }
            );
        }
    }


    public void clearPlaybackHistory() {
        this.playbackHistory.clear();
    }


    public int getQueueSize() {
        return this.queue.size();
    }


    /**
     * Needs only audio focus, in any state, because forcePlay resets first. Focus lost for good is
     * asked for again here, as no gain follows such a loss; callers ask on a user's play.
     */
    public boolean canForcePlay() {
        if (!this.hasAudioFocus) {
            this.requestAudioFocus();
        }
        // requestAudioFocus only ever sets the flag to true, so a refused request leaves it false
        // and forcePlay throws.
        return this.hasAudioFocus;
    }


    /**
     * reset(false) ends the current track as finished, empties the queue and returns to IDLE,
     * which lets play pass canPlay; reset leaves hasAudioFocus true, and onPrepared asks for focus
     * again before starting.
     */
    public void forcePlay(LocalizedPOI lp, final String trigger) {
       synchronized(queueSync) {
            if (!canForcePlay()) {
                throw new IllegalStateException("Incorrect state");
            }

            reset(false);
            // Set after reset, because reset clears it.
            this.wasForcedToPlay = true;
            this.play(lp, trigger);
        }
    }


    /**
     * Same steps as the single-POI forcePlay, with the whole list queued in its given order.
     */
    public void forcePlay(List<LocalizedPOI> lps, final String trigger) {
       synchronized(queueSync) {
            if (!canForcePlay()) {
                throw new IllegalStateException("Incorrect state");
            }

            reset(false);
            this.wasForcedToPlay = true;
            this.play(lps, trigger);
        }
    }


    public boolean canPlay() {
        return (hasAudioFocus) && (state == IDLE);
    }


    /**
     * Throws unless focus is held and the state is IDLE; the trigger is kept for every track of
     * this queue and reported by notifyPlaying.
     */
    public void play(LocalizedPOI lp, final String trigger) {
        synchronized(queueSync) {
            if (!canPlay()) {
                throw new IllegalStateException("Incorrect state");
            }

            // Zeroed so getLastTrackDuration does not report a track from an earlier queue.
            this.lastTrackDuration = 0;
            this.currentPOITrigger = trigger;
            this.queue.add(lp);
            processQueue();
        }
    }


    public void play(List<LocalizedPOI> pois, final String trigger) {
       synchronized(queueSync) {
            if (!canPlay()) {
                throw new IllegalStateException("Incorrect state");
            }

            this.lastTrackDuration = 0;
            this.currentPOITrigger = trigger;
            // The list order is kept, so its first element is loaded first.
            this.queue.addAll(pois);

            processQueue();

            return;
        }
    }


    public boolean canPause() {
        return (state == PLAYING || state == WAITING);
    }


    /**
     * From PLAYING the player is paused; from WAITING only the state changes, and the load task
     * still runs, but onPrepared starts the track only in WAITING, so it stays ready and silent
     * until resume.
     */
    public void pause() {
        synchronized(queueSync) {
            if (!canPause()) {
                throw new IllegalStateException("Incorrect state: " + state);
            }

            if (state == PLAYING) {
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.pause();
                        setState(PAUSED);
                        notifyPaused();
                    } catch (IllegalStateException ex) {
                        // A player in a bad state is closed as an error, the queue is flushed and
                        // the manager returns to IDLE.
                        handlePlaybackError(ex);
                    }
                }
            } else { // WAITING
                setState(PAUSED);
                notifyPaused();
            }
        }
    }


    public boolean canResume() {
        return hasAudioFocus && (state == PAUSED);
    }


    /**
     * Focus is asked for again before start(); when the pause happened during WAITING before the
     * load task made the player, mediaPlayer is null and the call changes nothing.
     */
    public void resume() {
        synchronized(queueSync) {
            if (!canResume()) {
                throw new IllegalStateException("Incorrect state");
            }

            if (mediaPlayer != null) {
                try {
                    this.requestAudioFocus();

                    mediaPlayer.start();
                    setState(PLAYING);
                    notifyPlaying();
                } catch (IllegalStateException ex) {
                    // Closes the player as an error and flushes the queue, ending in IDLE.
                    handlePlaybackError(ex);
                    notifyError(ex);
                }
            }
        }
    }


    public boolean canSkip() {
        return state != IDLE;
    }


    /**
     * Passes flush=true, so the whole queue is dropped, not just the current track: a playing POI
     * is recorded as finished, then the rest is cleared and processQueue returns to IDLE. In
     * WAITING, with no player yet, only the queue is cleared.
     */
    public void skip() {
        synchronized(queueSync) {
            if (!canSkip()) {
                throw new IllegalStateException("Incorrect state");
            }

            closePlayer(false, null, true);
        }
    }


    public boolean canRepeat() {
        return hasAudioFocus && (state == PAUSED || state == PLAYING);
    }


    @SuppressWarnings("nls")
    public void repeat() {
        synchronized(queueSync) {
            if (!canRepeat()) {
                throw new IllegalStateException("Incorrect state");
            }

            try {
                switch (state) {
                    case IDLE:
                        if (!playbackHistory.isEmpty()) {
                            forcePlay(playbackHistory.get(playbackHistory.size() - 1),
                                    SGConstants.TRIGGER_TYPE_MANUAL);
                        }
                        break;
                    case PLAYING:
                        mediaPlayer.seekTo(0);
                        break;
                    case PAUSED:
                        // From PAUSED the track restarts and the state becomes PLAYING; no
                        // trackStarted notification is sent here.
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                        setState(PLAYING);
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * closePlayer runs first so the current POI is recorded or reported before the state is forced
     * to IDLE; abandonAudioFocus comes last because it acts only in IDLE.
     */
    public void reset(boolean error) {
        synchronized(queueSync) {
            this.wasForcedToPlay = false;
            closePlayer(error, null, true);
            setState(IDLE);

            notifyIdle();
            this.abandonAudioFocus();
        }
    }


    /**
     * With a player already present nothing happens and the current track keeps playing; only an
     * empty queue moves the manager to IDLE.
     */
    private void processQueue() {
        if (!queue.isEmpty()) {
            if (mediaPlayer == null) {
                // WAITING is set before the task is submitted, so canPlay fails and pause is
                // allowed while the file loads.
                setState(WAITING);
                dataProvider.getExecutor().execute(
                            new Runnable() {
                                public void run() {
                                    LocalizedPOI poi = null;
                                    File file = null;
                                    try {
                                        synchronized (queueSync) {
                                            // Only the head read is locked; the file wait below
                                            // runs outside the lock, so other calls are not
                                            // blocked for up to 40 s.
                                            poi = queue.getFirst();
                                        }
                                        Future<File> filefuture = dataProvider.getAudioFileAsync(
                                                poi,
                                                SGConstants.APP_CONFIG.getAudioFormat());

                                        // A timeout, interruption or failed fetch throws here and
                                        // takes the generic catch below.
                                        file = filefuture.get(AUDIO_WAIT_TIMEOUT_SECONDS, TimeUnit.SECONDS);

                                        synchronized (queueSync) {
                                            // If the queue changed during the wait (a skip, a
                                            // reset or a new play) and poi is no longer at its
                                            // head, or another load already made the player,
                                            // this load is dropped and leaves that playback be.
                                            if ((0 != queue.indexOf(poi)) || (mediaPlayer != null)) {
                                                return;
                                            }
                                            // A missing file is raised as SGException so the catch
                                            // below can choose the bad-object expiry by online
                                            // state.
                                            if (null == file || !file.exists()) {
                                                SGLog.d(TAG, "Audiofile was not loaded");
                                                throw new SGException("Audiofile not found: " + poi);
                                            }
                                            // Made and prepared under the lock, so a skip or reset
                                            // cannot close it half set up.
                                            mediaPlayer = new MediaPlayer();
                                            mediaPlayer.setOnCompletionListener(SGAudioManager.this);
                                            mediaPlayer.setOnErrorListener(SGAudioManager.this);
                                            mediaPlayer.setOnPreparedListener(SGAudioManager.this);
                                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                                            final FileInputStream fis = new FileInputStream(file);

                                            mediaPlayer.setDataSource(fis.getFD());
                                            // Returns at once; onPrepared is called when the
                                            // player is ready and takes queueSync before starting.
                                            mediaPlayer.prepareAsync();
                                        }
                                    } catch (SGException ex) {
                                        if (null != poi) {
                                            // mark the missing audio as a bad object for good,
                                            // or for a while when offline
                                            dataProvider.addBadObject(
                                                    poi.getAudioId(),
                                                    dataProvider.isOffline() ? DataProvider.DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT : DataProvider.INFINITE_EXPIRATION_TIMEOUT);
                                        }
                                        SGLog.error("AudioManager: cant't play poi:" +
                                                ((null == poi)? "" : poi.getTitle()) +
                                                " poiFile:" +
                                                ((null == file)? "" : file.getPath()), ex);
                                        // reset(true) empties the queue, so one failed POI also
                                        // drops every POI queued after it, and returns to IDLE.
                                        notifyError(ex);
                                        reset(true);
                                    } catch (Exception ex) {
                                        // Covers timeouts, interruption and setDataSource or
                                        // FileInputStream errors; the expiry is 30000 whether or
                                        // not the provider is offline.
                                        if (null != poi) {
                                            dataProvider.addBadObject(
                                                    poi.getAudioId(),
                                                    AUDIO_WAIT_TIMEOUT_SECONDS * 750);
                                        }
                                        SGLog.error("AudioManager: cant't play poi:" +
                                                ((null == poi)? "" : poi.getTitle()) +
                                                " poiFile:" +
                                                ((null == file)? "" : file.getPath()), ex);
                                        notifyError(ex);
                                        reset(true);
                                    }
                                }
                            }
                );
            }
        } else {
            this.wasForcedToPlay = false;
            // Marks the start of the idle period that getIdleTime measures from.
            this.idleStartTime = System.currentTimeMillis();
            setState(IDLE);
            notifyIdle();
            // Called after setState(IDLE), as abandonAudioFocus does nothing in other states.
            this.abandonAudioFocus();
        }
    }


    /**
     * Returns the queue head, or null when the queue is empty; the head stays the same through
     * WAITING, PLAYING and PAUSED.
     */
    public LocalizedPOI getCurrentPOI() {
        LocalizedPOI res = null;
        try {
            res = queue.getFirst();
        } catch (NoSuchElementException ex) {
            // do nothing
        }
        return res;
    }


    private void closePlayer(boolean error, Throwable errex, boolean flush) {
        if (mediaPlayer != null) {
            try {
                // The position must be read before release(), because the player can no longer be
                // queried after it. A player still preparing or in error has none, and is
                // released all the same.
                try {
                    lastTrackDuration = mediaPlayer.getCurrentPosition();

                    // Tracks of 15 s or less count as 15000 ms played, so they pass the history
                    // test in notifyFinished. Example: a 10 s track stopped at 3 s gives 15000,
                    // not below MIN_TIME_FOR_HISTORY; a 60 s track stopped at 8 s gives 8000,
                    // which is below it.
                    if (mediaPlayer.getDuration() <= MIN_TIME_FOR_HISTORY) {
                        lastTrackDuration = MIN_TIME_FOR_HISTORY;
                    }
                } catch (IllegalStateException ex) {
                }

                mediaPlayer.release();

                LocalizedPOI poi = null;
                // The head is removed only when a player existed; without one the queue is kept
                // unless flush is set.
                if (!queue.isEmpty()) {
                    poi = queue.removeFirst();
                }

                if (error) {
                    notifyError(errex);
                } else {
                    // Removing first moves a repeated POI to the end instead of listing it twice.
                    if (playbackHistory.contains(poi)) {
                        playbackHistory.remove(poi);
                    }
                    playbackHistory.add(poi);

                    notifyFinished(poi);
                }
            } catch (IllegalStateException ex) {
            } catch (Exception ex) {
            } finally {
                // Runs even when the steps above throw, so a later processQueue can build a new
                // player.
                mediaPlayer = null;
            }
        }

        // onCompletion passes false so the next queued POI plays; skip, reset and errors pass
        // true.
        if (flush) {
            queue.clear();
        }

        // Always runs: it loads the next POI if one is left and no player exists, or switches to
        // IDLE.
        processQueue();
    }


    /**
     * Logs the old and new state names before the change.
     */
    private void setState(int newstate) {
        SGLog.log(SGLog.LogGroup.AUDIO, "STATE_CHANGED", "oldstate=%S;" + "newstate=%S", stateToMessage(state), stateToMessage(newstate));
        state = newstate;
    }


    public int getState() {
        return this.state;
    }


    /**
     * Returns -1 unless a player exists in PLAYING or PAUSED; a player that throws is closed as an
     * error and the queue flushed.
     */
    public int getDuration() {
        int currentTrackDuration = -1;

        if (mediaPlayer != null && (state == PLAYING || state == PAUSED)) {
            try {
                currentTrackDuration = mediaPlayer.getDuration();
            } catch (IllegalStateException ex) {
                handlePlaybackError(ex);
            }
        }

        return currentTrackDuration;
    }


    /**
     * Same rules as getDuration, giving the position in ms or -1.
     */
    public int getCurrentPosition() {
        int currentTrackPosition = -1;

        if (mediaPlayer != null && (state == PLAYING || state == PAUSED)) {
            try {
                currentTrackPosition = mediaPlayer.getCurrentPosition();
            } catch (IllegalStateException ex) {
                handlePlaybackError(ex);
            }
        }

        return currentTrackPosition;
    }


    /**
     * Static, so listeners are shared by every instance; the copy-on-write list lets the notify
     * loops iterate while listeners are added or removed.
     */
    private static final List<SGAudioPlayerListener> listeners = new CopyOnWriteArrayList<SGAudioPlayerListener>();


    /**
     * Each listener's exception is logged and the loop goes on, so one failing listener does not
     * stop the others.
     */
    private void notifyPlaying() {
        for (SGAudioPlayerListener listener : listeners) {
            try {
                listener.trackStarted(this.queue.getFirst(),
                    getCurrentPosition(), getDuration(), currentPOITrigger);
            } catch (Exception ex) {
                SGLog.e(TAG, "Error in trackStarted", ex);
            }
        }
    }


    private void notifyPaused() {
        for (SGAudioPlayerListener listener : listeners) {
            try {
                listener.trackPaused(this.queue.getFirst(), getCurrentPosition());
            } catch (Exception ex) {
                SGLog.e(TAG, "Error in trackPaused", ex);
            }
        }
    }


    /**
     * A forced track stopped before 15000 ms is reported with false; queued tracks and forced
     * tracks that ran at least that long, or are 15 s or shorter, get true.
     */
    private void notifyFinished(LocalizedPOI poi) {
        boolean goesToExcursionHistory = true;

        if (this.wasForcedToPlay && this.lastTrackDuration < MIN_TIME_FOR_HISTORY) {
            goesToExcursionHistory = false;
        }
        for (SGAudioPlayerListener listener : listeners) {
            try {
                listener.trackFinished(poi, goesToExcursionHistory);
            } catch (Exception ex) {
                SGLog.e(TAG, "Error in trackFinished", ex);
            }
        }
    }


    /**
     * The POI passed is the current queue head, or null when the queue is empty.
     */
    private void notifyError(Throwable errex) {
        for (SGAudioPlayerListener listener : listeners) {
            LocalizedPOI poi = null;
            try {
                if (!queue.isEmpty()){
                    poi = queue.getFirst();
                }
                listener.playbackError(poi, errex);
            } catch (Exception ex) {
                SGLog.e(TAG, "Error in playbackError", ex);
            }
        }
    }


    private void notifyIdle() {
        for (SGAudioPlayerListener listener : listeners) {
            try {
                listener.playerIdle();
            } catch (Exception ex) {
                SGLog.e(TAG, "Error in playerIdle", ex);
            }
        }
    }


    /**
     * Null and duplicate listeners are ignored; the lock makes the contains check and the add one
     * step.
     */
    public void addListener(SGAudioPlayerListener listener) {
        synchronized(listeners) {
            if ((listener != null) && (!listeners.contains(listener))) {
                listeners.add(listener);
            }
        }
    }


    public void removeListener(SGAudioPlayerListener listener) {
        synchronized(listeners) {
            if ((listener != null) && (listeners.contains(listener))) {
                listeners.remove(listener);
            }
        }
    }


    public void onPrepared(MediaPlayer player) {
        synchronized(queueSync) {
            // A prepare arriving when the field is null, after the player was closed, is ignored.
            if (mediaPlayer != null) {
                try {
                    // Focus is requested before start(). Playback starts whatever the result; a
                    // grant sets hasAudioFocus.
                    this.requestAudioFocus();

                    if (!queue.isEmpty()) {
                        LocalizedPOI poi = queue.getFirst();
                        SGLog.log(SGLog.LogGroup.AUDIO, "PLAY", "id=%d;" + "name=%S;" + "type=%d",
                            poi.getId(), poi.getTitle(), poi.getType());
                    }

                    // Only WAITING starts playback; a track paused while loading stays prepared
                    // until resume.
                    if (state == WAITING) {
                        mediaPlayer.start();
                        setState(PLAYING);
                        notifyPlaying();
                    }
                } catch (IllegalStateException ex) {
                    handlePlaybackError(ex);
                    notifyError(ex);
                }
            }
        }
    }


    private void handlePlaybackError(Exception ex) {
        closePlayer(true, ex, true);
    }


    /**
     * Marks the head's audio as bad with no expiry and closes the player as an error, flushing the
     * queue; returning true tells MediaPlayer the error was handled, so onCompletion is not called
     * as well.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        synchronized(queueSync) {
            SGLog.e("SGAudioManager", "AudioPlayer error, errorCode = " + what + ", extra = " + extra, null);

            LocalizedPOI poi = null;

            if (!queue.isEmpty()){
                poi = queue.getFirst();
            }

            if (null != poi) {
                SGLog.e("SGAudioManager", "Adding poi to Bad objects: " + poi, null);
                dataProvider.addBadObject(poi.getAudioId(), DataProvider.INFINITE_EXPIRATION_TIMEOUT);
            }

            handlePlaybackError(null);

            return true;
        }
    }


    /**
     * flush=false keeps the rest of the queue, so playback moves on to the next POI.
     */
    public void onCompletion(MediaPlayer mp) {
        synchronized (queueSync) {
            closePlayer(false, null, false);
        }
    }


    /**
     * Asks for AUDIOFOCUS_GAIN on the music stream; only a grant changes hasAudioFocus, and any
     * reflective failure is swallowed.
     */
    private void requestAudioFocus() {
        if (this.requestAudioFocus != null) {
            try {
                if (AUDIOFOCUS_REQUEST_GRANTED == (Integer) this.requestAudioFocus.invoke(this.audioMan,
                        this.audioFocusListener,
                        AudioManager.STREAM_MUSIC,
                        AUDIOFOCUS_GAIN)) {
                    this.hasAudioFocus = true;
                }
            } catch (Exception e) { }
        }
    }


    /**
     * Acts only in IDLE, so callers must set IDLE first, as reset and processQueue do.
     */
    private void abandonAudioFocus() {
        if (this.abandonAudioFocus != null && state == IDLE) {
            try {
                this.abandonAudioFocus.invoke(this.audioMan,
                        this.audioFocusListener);
            } catch (Exception e) {  }
        }
    }


    /**
     * Duration minus position in ms in PLAYING or PAUSED; 0 in other states or when the player
     * throws, including when it is null.
     */
    public long getRemainingTime() {
        long res = 0;

        if (state == PLAYING || state == PAUSED) {
            try {
                res = mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition();
            } catch (Exception ex) {
                res = 0;
            }
        }

        return res;
    }


    /**
     * Milliseconds since idleStartTime while IDLE, otherwise -1.
     */
    public long getIdleTime() {
        long res = -1;
        if (IDLE == state) {
            res = System.currentTimeMillis() - this.idleStartTime;
        }
        return res;
    }


    /**
     * Returns -1 outside IDLE, so callers see a value only after the queue has ended.
     */
    public long getLastTrackDuration() {
        long res = -1;
        if (IDLE == state) {
            res = this.lastTrackDuration;
        }
        return res;
    }


    /**
     * Returns the live list, so changes the caller makes affect the manager's history.
     */
    public List<LocalizedPOI> getPlaybackHistory() {
        return playbackHistory;
    }


    /**
     * Unknown values map to the empty string.
     */
    private String stateToMessage(int stateValue) {
        String result = "";
        switch (stateValue) {
            case IDLE:
                result = AUDIO_STATE_IDLE;
                break;
            case PAUSED:
                result = AUDIO_STATE_PAUSED;
                break;
            case PLAYING:
                result = AUDIO_STATE_PLAYING;
                break;
            case WAITING:
                result = AUDIO_STATE_WAITING;
                break;
        }
        return result;
    }


    /**
     * ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the level.
     */
    public void showSystemVolumeControl() {
        this.audioMan.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }
}
