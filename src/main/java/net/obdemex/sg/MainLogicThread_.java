/*
 * Runs a location-driven audio guide loop that picks which point of interest (POI) to play next
 * and when. A worker thread repeats iteration(). Each pass builds candidate ids from intro,
 * tutorial, filler and container relations plus the POIs listed for the current map tile. It drops
 * played or bad ids, fetches the POIs and applies relation rules, then matches trigger zones
 * against the latest location. It plays the top-ranked POI whose delay has run out, or preloads
 * audio when nothing triggers. Location updates and player callbacks wake the worker through
 * SyncRoot. The public lifecycle methods check the state with the can* methods before acting and
 * then notify MLTListeners.
 */
package net.obdemex.sg;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.obdemex.sg.audio.SGAudioManager;
import net.obdemex.sg.audio.SGAudioPlayerAdapter;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.MLTSettings;
import net.obdemex.sg.data.POIList;
import net.obdemex.sg.data.Relation;
import net.obdemex.sg.data.Trigger;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.Polygon;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.geom.TileUtility;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.geom.ops.PreloadZoneOp;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.log.SGLog.LogGroup;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.positioning2.SGLocationManager;


/**
 * Its run() is the body of the worker thread. The thread is created lazily by pokeEHT, and all
 * lifecycle calls go through the public state methods below.
 */
public class MainLogicThread_ implements Runnable
{	
	/**
	 * Receives lifecycle changes published by setMLTState.
	 */
	public interface MLTListener
	{
		/**
		 * Called only when the state actually changes, with values from the STATE_* constants.
		 */
		void MLTStateChanged(int oldState, int newState);
	}
	
	private DataProvider dataProvider;	
	
	/**
	 * Monitor used only by WAIT and NOTIFY, so the worker can sleep between passes and be woken
	 * early.
	 */
	private final Object SyncRoot = new Object();
	/**
	 * Serialises iteration passes; iteration and iterationFreeWalk both take it, which is allowed
	 * because Java monitors are reentrant.
	 */
	private final Object IterationLock = new Object();
	
	private final Set<MLTListener> listeners = new HashSet<MLTListener>();
	
	public static final int STATE_STOPPED = 0;
	public static final int STATE_STARTED = 1;
	public static final int STATE_PAUSED = 2;
	public static final int STATE_SUSPENDED = 3;
	
	private int mlt_state = STATE_STOPPED;
	
	public int getMLTState() {
		return mlt_state;
	}

	/**
	 * Setting the current state again does nothing. An exception from one listener is logged, and
	 * the remaining listeners are still notified.
	 */
	private void setMLTState(int p_state) {
		if (mlt_state != p_state) {
			int old_state = mlt_state;
			mlt_state = p_state; 
			
			if(!listeners.isEmpty())
				for (MLTListener l : listeners)
				try {
					l.MLTStateChanged(old_state, mlt_state);
				} catch (Exception ex) {
					SGLog.error(LogGroup.MLT, "NOTIFY_LISTENERS", "Main Thread", ex);
				}
		}
	}	
	
    /**
     * Static, so every instance shares the value last passed to initAndStart; checkPOIPreferences
     * tests it bitwise.
     */
    private static int preferences = 0;
    /**
     * Per-category delays in milliseconds between tracks. initAndStartImpl replaces them from the
     * container's MLTSettings, with these numbers as defaults.
     */
    private long MUST_TRACK_DELAY=5000;
    private long HIGH_TRACK_DELAY=5000;
    private long SIMPLE_TRACK_DELAY=5000;
    private long FILLER_TRACK_DELAY=30000;
    /**
     * Sleep used when a pass has nothing more precise to wait for; after settings load it becomes
     * the smallest of the four delays.
     */
    private long MLT_DEFAULT_SLEEP_TIME = FILLER_TRACK_DELAY;
    private long PRELOADING_VETO_TIME = 15000;
    /**
     * Loop condition of run(). startEHT sets it, and stopEHT or the end of run() clears it.
     */
    private boolean EHT_WORK_FLAG=false;

	/**
	 * Cap on audio downloads queued by one preloadPOIAudio call; context POIs count towards it.
	 */
	public static final int MAX_POIS_TO_PRELOAD = 3;
    
	/**
	 * Working lists rebuilt from scratch on every free-walk pass.
	 */
	private final List<LocalizedPOI> poisCandidatesToPlay = new LinkedList<LocalizedPOI>();
	private final List<LocalizedPOI> triggeredPOIs = new LinkedList<LocalizedPOI>();
	private final HashSet<Integer> poiIDsSet = new HashSet<Integer>();
	/**
	 * Unlike the lists above, this set persists between passes. It collects intros, tutorials and
	 * triggered type 3 POIs, and is emptied only by initAndStartImpl. Entries leave it once
	 * isOldOrBad matches them.
	 */
	private final HashSet<Integer> mustPoiIDsSet = new HashSet<Integer>();
	/**
	 * Replaced by updatePOIRecommendations each time a played POI names follow-ups; ranks POIs
	 * higher in POIComparer.
	 */
	private final List<Integer> recommendedPOIIDs = new ArrayList<Integer>();
	private List<Integer> nextInExcursionPOIIDs = new ArrayList<Integer>();
	private List<Integer> missedPOIIds = new ArrayList<Integer>();
	/**
	 * Child ids of the container's relations, filled by initAndStartImpl; null before the first
	 * start.
	 */
	private List<Integer> introPOIIds = null;	
	private List<Integer> tutorPOIIds = null;
	private List<Integer> containerFillersPOIIds = null;
	private List<Integer> containerRelatedIds = null;	
	private List<Integer> containerFinalesPOIIds_ = null;

	/**
	 * Written by the location listener and read by the worker pass and by the geometry checks.
	 */
	private Location currentLocation = null;
	private Geometry currentPreloadZone = null;
	/**
	 * Bounds of centerTileXY; reset to null on start so the first pass recomputes the tile.
	 */
	private Polygon lastTileRectangle = null;
	private TileKey centerTileXY = new TileKey(0, 0, SGConstants.BASE_ZOOM);
	/**
	 * Ids of finished tracks in play order, each id at most once. The relation rules use both
	 * membership and the last entry.
	 */
	private List<Integer> audioHistory = new ArrayList<Integer>();
	/**
	 * History size when playback was last started fresh. While the history still has this size
	 * nothing has finished since, so the first track needs no delay.
	 */
	private int audioHistoryInitalSize = 0;
	/**
	 * Always true here; iteration runs the free-walk logic only while it is set.
	 */
	private boolean freewalk = true;
	
	private LocalizedContainer container = null;
	
	private final Comparator<LocalizedPOI> poiComparer = new POIComparer();
	
	/**
	 * Orders POIs so that the more important one compares greater; callers sort with reverseOrder
	 * to put it first. The ranking is intros above all, then tutorials, then any non-filler above
	 * container fillers. After that come type 3 above other types, recommended above not
	 * recommended, type 2 below other types, and finally higher weight. Example: intros A (weight
	 * 5) and B (weight 2) give compare(A,B)=1, so A comes first after the reverse sort.
	 */
	private class POIComparer implements Comparator<LocalizedPOI>
    {
		@Override
        public int compare(LocalizedPOI obj1, LocalizedPOI obj2)
        {
			// Null, identical or equal POIs tie.
			if ((obj1==null) || (obj2==null) || obj1==obj2 || obj1.equals(obj2))
				return 0;
            
            //first of all, intros
            boolean obj1isIntro = introPOIIds.indexOf(obj1.getId())!=-1;
            boolean obj2isIntro = introPOIIds.indexOf(obj2.getId())!=-1;
            if (obj1isIntro != obj2isIntro)
                    return obj1isIntro ? 1 : -1;
            else if (obj1isIntro && obj1.getWeight()!=obj2.getWeight())
                    return obj1.getWeight() > obj2.getWeight() ? 1 : -1;
            
            //tutorials after intro
            boolean obj1isTutor = tutorPOIIds.indexOf(obj1.getId())!=-1;
            boolean obj2isTutor = tutorPOIIds.indexOf(obj2.getId())!=-1;
            if (obj1isTutor != obj2isTutor)
                    return obj1isTutor ? 1 : -1;
            else if (obj1isTutor && obj1.getWeight()!=obj2.getWeight())
                    return obj1.getWeight() > obj2.getWeight() ? 1 : -1;
            
            //container fillers next
            boolean obj1isContainerFiller = containerFillersPOIIds.indexOf(obj1.getId())!=-1;
            boolean obj2isContainerFiller = containerFillersPOIIds.indexOf(obj2.getId())!=-1;
            // Inverted compared with the groups above: a container filler ranks below anything
            // that is not one.
            if (obj1isContainerFiller != obj2isContainerFiller)
                    return obj1isContainerFiller ? -1 : 1;
            else if (obj1isContainerFiller && obj1.getWeight()!=obj2.getWeight())
                    return obj1.getWeight() > obj2.getWeight() ? 1 : -1;
        
            //then must
            if(obj1.getType()!=obj2.getType() && (obj1.getType()==3 || obj2.getType()==3))
				return obj1.getType()==3 ? 1 : -1;

            boolean obj1recommended = recommendedPOIIDs.contains(obj1.getId());
            boolean obj2recommended = recommendedPOIIDs.contains(obj2.getId());
            
            if(obj1recommended != obj2recommended)
            {
                    return obj1recommended ? 1 : -1;
            }
            else if(obj1.getType()!=obj2.getType() && (obj1.getType()==2 || obj2.getType()==2))
                    return obj1.getType()==2 ? -1 : 1;
            else if(obj1.getWeight()!=obj2.getWeight())
                    return obj1.getWeight() > obj2.getWeight() ? 1 : -1;
            else
                    return 0;
    }}
	    
    
    /**
     * Concurrent queue drained by a single loader task; queueAudioLoading and the loader's finally
     * block also lock on it to manage audioLoaderRunnable.
     */
    private final Queue<LocalizedPOI> audioLoadingQueue = new ConcurrentLinkedQueue<LocalizedPOI>();
    /**
     * Non-null while a loader task has been handed to the executor and has not finished; guarded
     * by audioLoadingQueue's monitor.
     */
    private Runnable audioLoaderRunnable = null;
	private SGAudioManager audioManager;
	
	/**
	 * Runs while the worker is started and is paused by stopEHT; initAndStartImpl resets it.
	 */
	private final SimpleStopWatch workingTime = new SimpleStopWatch(); 
	
    /** called from another thread */
    private void NOTIFY()
	{
        synchronized(SyncRoot)
        {
        	try 
        	{
        		SyncRoot.notify();
        	}
        	catch (IllegalMonitorStateException e)
			{
        		SGLog.error(LogGroup.MLT, "NOTIFY", "Main Thread", e);
			}
        }
	}

    /**
     * Sleeps for time milliseconds, or with no timeout when negative; Object.wait(0) also waits
     * without limit. An interrupt is logged and the method returns early, and the loop just runs
     * another pass.
     */
    private void WAIT(int time)
	{
        synchronized(SyncRoot)
        {
        	try
			{
                if (time >= 0) SyncRoot.wait(time);
                else SyncRoot.wait();
			}
			catch (InterruptedException e)
			{
				SGLog.error(LogGroup.MLT, "WAIT", "Main Thread", e);
			}
        }
	}
    
    /**
     * Player callbacks. trackFinished records the track in history and wakes the worker so the
     * next pass sees the new history and idle time. playerIdle finishes a pending soft stop.
     */
    private SGAudioPlayerListener audioListener = new SGAudioPlayerAdapter()
    {   	
    	@Override
    	public void trackFinished(LocalizedPOI poi, boolean goesToHistory)
    	{
   			// The contains check keeps each id once in history, which the exactly-after rule
   			// depends on.
   			if(poi!=null && goesToHistory && !audioHistory.contains(poi.getId()))
    			audioHistory.add(poi.getId());
   			
   			pokeEHT();
    	}
		
    	@Override
    	public void playerIdle()
    	{
    		// Does nothing unless stopSoftly has started a soft stop.
    		if (softlyPausingNow)
    		{
    			List<LocalizedPOI> currentFinalePOIs = chooseTriggeredFinale(finalePOIs);
    			if(playFinalePOIsOnIdle && !currentFinalePOIs.isEmpty())
    			{
    				// Cleared before playing, so the next idle callback after the finale goes down
    				// the else branch and completes the stop.
    				playFinalePOIsOnIdle = false;
    				playPOISequence(currentFinalePOIs, SGConstants.TRIGGER_TYPE_MANUAL);
    			}
    			else
    			{
    				softlyPausingNow = false;
    			
    				if (canPause())
    					pause();
    			
    				if(softlyPausingCallback!=null)
    				{
    					softlyPausingCallback.run();
    					// Cleared after running so the callback fires only once.
    					softlyPausingCallback = null;
    				}
    			}
    		}
    	}
    };    
       
	private boolean softlyPausingNow = false;
	private boolean playFinalePOIsOnIdle = false;
    private List<LocalizedPOI> finalePOIs = null;
    private Runnable softlyPausingCallback = null;
    
    private SGLocationManager locationManager;
    /**
     * Equal consecutive fixes are ignored. A new fix updates the point and preload zone used by
     * the geometry checks and wakes the worker.
     */
    private SGLocationListener locationListener = new SGLocationListener(){

		@Override
		public void locationUpdated(String provider, Location newLocation)
		{
	        if(!newLocation.equals(currentLocation))
	        {
	        	currentLocation = newLocation;
	            currentPreloadZone = PreloadZoneOp.calculatePreloadArea(currentLocation);
	            pokeEHT();
	        }
		}
		
		@Override public void gpsStateChanged(String locationProviderTag, SGGPSState state) {}
	};

	/**
	 * The audio listener is registered here for the object's lifetime, but the location listener
	 * only while started or resumed.
	 */
	public MainLogicThread_(DataProvider dataProvider, SGAudioManager audioManager, SGLocationManager locationManager)
	{
        super();
		audioManager.addListener(audioListener);
		this.audioManager = audioManager;
		this.dataProvider = dataProvider;
		this.locationManager = locationManager;
	}	
	
	public void addListener(MLTListener listener)
	{
		if(!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeListener(MLTListener listener)
	{
		listeners.remove(listener);
	}
	
	/**
	 * Loads delays from the container settings and resets per-run state. It derives the intro,
	 * tutorial, filler and all-relation id lists and seeds the history, then starts the worker
	 * through resumeImpl. Exceptions are only logged, and initAndStart still moves to
	 * STATE_STARTED.
	 */
	private void initAndStartImpl(LocalizedContainer newContainer, int newPreferences, Collection<Integer> history)
	{
		try
    	{
			workingTime.reset();

            MLTSettings mltSettings = newContainer.getMltSettings();
            if(mltSettings!=null)
            {
                    MUST_TRACK_DELAY  = mltSettings.getMusttrackdelayMS(5000);
                    HIGH_TRACK_DELAY = mltSettings.getHightrackdelayMS(5000);
                    SIMPLE_TRACK_DELAY = mltSettings.getSimpletrackdelayMS(5000);
                    FILLER_TRACK_DELAY = mltSettings.getFillertrackdelayMS(30000);
                    // Example: with defaults 5000, 5000, 5000 and 30000 the default sleep becomes
                    // 5000.
                    MLT_DEFAULT_SLEEP_TIME = Collections.min(Arrays.asList(MUST_TRACK_DELAY, HIGH_TRACK_DELAY, SIMPLE_TRACK_DELAY, FILLER_TRACK_DELAY));
            }
		
        nextInExcursionPOIIDs.clear();
        recommendedPOIIDs.clear();
        mustPoiIDsSet.clear();
        poiIDsSet.clear();
        currentLocation = null;
        lastTileRectangle = null;
        
        // Clearing the change-log memory makes the first pass of the new run log every list.
        dbgPrevValuesList.clear();
        
        container = newContainer;        
        preferences = newPreferences;
        List<Relation> containerRelations = container.getRelations();
		introPOIIds = getRelationsChildIds(containerRelations, SGConstants.CONTAINER_INTRO);
        tutorPOIIds = getRelationsChildIds(container.getRelations(), SGConstants.CONTAINER_MOBILE_TUTOR);
        containerFillersPOIIds = getRelationsChildIds(container.getRelations(), SGConstants.CONTAINER_FILLER);     
        // NO_ID acts as a wildcard in getRelationsChildIds, so this takes the child of every
        // container relation.
        containerRelatedIds = getRelationsChildIds(container.getRelations(), SGConstants.NO_ID);
        freewalk = true;
        audioHistory.clear();
        if (history != null)
        	audioHistory.addAll(history);
        // A continued tour starts with its earlier history, and the baseline makes the first new
        // track play without delay.
        audioHistoryInitalSize = audioHistory.size();
		
		SGLog.log(LogGroup.MLT, "START", "id=%S;name=%S;lang=%S;preferences=%S;continue=%S", 
				container.getId(), container.getName(), container.getLang(), preferences, !audioHistory.isEmpty());
		
		resumeImpl();	
    	}
    	catch (Exception e) 
		{
				SGLog.error(LogGroup.MLT, "START", "Main Thread - start", e);
		}
	}
	
	/**
	 * Stops location updates, pauses playback if the player allows it and tells the worker loop to
	 * exit.
	 */
	private void pauseImpl()
	{
			locationManager.removeLocationListener(locationListener);
			
			if(audioManager.canPause()) {
				SGLog.log(LogGroup.MLT, "PAUSE", "id=%S", audioManager.getCurrentPOI().getId());
				audioManager.pause();
			}
			
			stopEHT();
	}
	
	/**
	 * The location is seeded from the manager so the first pass does not wait for a new fix. If
	 * audio was paused it continues; otherwise the history baseline is reset so the next track
	 * starts without delay.
	 */
	private void resumeImpl()
	{
		locationManager.addLocationListener(locationListener);
		
		currentLocation = locationManager.getCurrentLocation();
		
		if(audioManager.getState()==SGAudioManager.PAUSED)
		{
			audioManager.resume();
			SGLog.log(LogGroup.MLT, "RESUME", "id=%S", audioManager.getCurrentPOI().getId());
		}
		else
			audioHistoryInitalSize = audioHistory.size();
		
		startEHT();
	}
	
	/**
	 * Unlike pauseImpl, this only pauses a track that is actually playing, then resets the player
	 * after the worker is told to stop.
	 */
	private void stopImpl()
	{
			locationManager.removeLocationListener(locationListener);

			if(audioManager.getState()==SGAudioManager.PLAYING) {
				SGLog.log(LogGroup.MLT, "STOP", "poi=%S", audioManager.getCurrentPOI());
                audioManager.pause();
			}
			
			stopEHT();
			
			audioManager.reset(false);
	}	
	
	/**
	 * Runs passes until EHT_WORK_FLAG clears, sleeping for whatever each pass returns. The finally
	 * block clears EHT and the flag, so a later pokeEHT can start a fresh thread.
	 */
	@Override
    public void run()
    {
		try
		{
		        while (EHT_WORK_FLAG) {
		            long w = iteration();
		    		SGLog.debug(LogGroup.MLT, "MLT Sleeping: " + w);
		            WAIT((int)w);
		    	}
		}
		catch (Exception e)
    	{
			SGLog.error(LogGroup.MLT, "POKE EHT", "Main Thread", e);
		} finally {
			EHT = null;
			EHT_WORK_FLAG = false;
		}
    }

    private Thread EHT = null;

    /**
     * Starts a worker thread only if the loop is meant to run and none exists, then wakes a
     * sleeping one. Callers include the location and player callbacks and the audio loader.
     */
    private void pokeEHT()
	{
    	if (EHT_WORK_FLAG && EHT==null)
        {
    		EHT_WORK_FLAG = true;
	    	SGLog.debug(LogGroup.MLT, "MLT - starting new thread");
            EHT = new Thread(this);
            EHT.start();
        }
		NOTIFY();
	}
	
	private void startEHT()
	{
		EHT_WORK_FLAG = true;
		workingTime.start();
		
		pokeEHT();
	}
	
	/**
	 * The notify wakes a sleeping worker so it sees the cleared flag and exits now rather than
	 * after its timeout.
	 */
	private void stopEHT()
	{
		EHT_WORK_FLAG = false;
		workingTime.pause();
		
	    NOTIFY();
	}
	    
    /**
     * Returns 0 when freewalk is off, which makes WAIT sleep until the next notify.
     */
    private long iteration()
	{
    	synchronized (IterationLock) 
    	{
    		long result = 0;
        	if (freewalk)
        		result = iterationFreeWalk();
        	return result;
    	}
    }
    
    /**
     * Last list logged under each annotation key, so PrintIfChanges logs only differences.
     */
    private final Map<String, List<LocalizedPOI>> dbgPrevValuesList = new HashMap<String, List<LocalizedPOI>>();
    
    
    /**
     * Logs the ids of current under annotation when they differ from the previous list for that
     * key, then stores a copy. A size change counts as a change. At equal size the previous list
     * minus current must be empty, so a reordering alone is not logged. Example: previous [1,2]
     * and current [2,3] have equal size, removeAll leaves [1], and the change is logged.
     */
    private void PrintIfChanges(List<LocalizedPOI> current, String annotation)
    {
    	// Always true, so every annotation is tracked and logged, not only the geometry one.
    	boolean isDebug = true;
    	boolean dbg_changed = false;
        
        if (isDebug || "BY GEOMETRY: ".equals(annotation))
        {
        	List<LocalizedPOI> previous = dbgPrevValuesList.get(annotation);
        	if (null == previous)
        	{
        		previous = new ArrayList<LocalizedPOI>(); 
        		dbgPrevValuesList.put(annotation, previous);
        	}
        
        	if (previous.size() != current.size())
        		dbg_changed = true;
        	else
        	{
        		previous.removeAll(current);
        		dbg_changed = previous.size() != 0; 
        	}
        	
        	if(dbg_changed)
        	{
        		StringBuilder str = new StringBuilder();
        		if (current.size() >0)
        		{
        			str.append(current.get(0).getId());
        			for(int i=1; i<current.size(); i++)
        				str.append(",").append(current.get(i).getId());
        		}
             
        		// Only the geometry-triggered list also produces a POIS_TRIGGERED event log.
        		if ("BY GEOMETRY: ".equals(annotation))
        			SGLog.log(LogGroup.MLT, "POIS_TRIGGERED", "pois=%S", str);
                
        		SGLog.debug(annotation + str.toString());
        	}
        
        	previous.clear();
        	previous.addAll(current);
        }
    }
    
	/**
	 * One free-walk pass returning how long to sleep in milliseconds. It gathers ids, filters,
	 * fetches, applies relations and finds triggered POIs. It then either preloads audio or plays
	 * the best POI whose delay has expired. Errors are logged and yield the default sleep.
	 */
	private long iterationFreeWalk()
	{
		synchronized (IterationLock) 
		{
				try
				{
					// Must run before getNearbyPoiIds, which reads centerTileXY.
					checkCenterTileChanged();

					poiIDsSet.clear();
					missedPOIIds.clear();
					poisCandidatesToPlay.clear();
					triggeredPOIs.clear();                
                
					// Intros and tutorials are re-added each pass; the removal below drops those
					// already played or bad.
					if(introPOIIds!=null && introPOIIds.size()>0)
					{
						mustPoiIDsSet.addAll(introPOIIds);
					}
					if(tutorPOIIds!=null && tutorPOIIds.size()>0)
					{
						mustPoiIDsSet.addAll(tutorPOIIds);
					}
					CollectionsExt.removeAll(mustPoiIDsSet, isOldOrBad);
					poiIDsSet.addAll(mustPoiIDsSet);
					getNearbyPoiIds(poiIDsSet);//on current location
					
					if(!dbg_disableContainerFillers)
						poiIDsSet.addAll(containerFillersPOIIds);
					
					poiIDsSet.addAll(containerRelatedIds);
					
					// Second filter, covering ids added from fillers and container relations.
					CollectionsExt.removeAll(poiIDsSet, isOldOrBad);
					fetchPOIs(poiIDsSet, poisCandidatesToPlay, missedPOIIds);
					processRelations(poisCandidatesToPlay, missedPOIIds);
					// POIs with no audio id or a bad audio id can never play.
					CollectionsExt.removeAll(poisCandidatesToPlay, isBadAudio);
                
			PrintIfChanges(poisCandidatesToPlay, "ALL CANDIDATES: ");
			
					if (poisCandidatesToPlay.size() == 0)
						return MLT_DEFAULT_SLEEP_TIME;
					
					// Triggered POIs are built in three passes: zones matching the current
					// location, then must POIs, then container fillers. The last two need no
					// location match, and the contains checks avoid duplicates.
					triggeredPOIs.addAll
                    (
                            CollectionsExt.findAll(poisCandidatesToPlay,
                            new CollectionsExt.Predicate<LocalizedPOI>(){
                                public boolean matches(LocalizedPOI poi) {
                                    return POIGeometryTriggered(poi);
                                }
                            }
                    	)
                    );
					
					PrintIfChanges(triggeredPOIs, "BY GEOMETRY: ");
                
					triggeredPOIs.addAll
					(
                        CollectionsExt.findAll(poisCandidatesToPlay, 
                        new CollectionsExt.Predicate<LocalizedPOI>(){
                            public boolean matches(LocalizedPOI poi) {
                                return mustPoiIDsSet.contains(poi.getId()) && !triggeredPOIs.contains(poi);
                            }
                        }
						)
					);
					
					PrintIfChanges(triggeredPOIs, "PLUS MUST: ");
                
					triggeredPOIs.addAll
					(
                        CollectionsExt.findAll(poisCandidatesToPlay, 
                                new CollectionsExt.Predicate<LocalizedPOI>(){
                                    public boolean matches(LocalizedPOI poi) {
                                        return containerFillersPOIIds.contains(poi.getId()) && !triggeredPOIs.contains(poi);
                                    }
                        }
						)
					);
					
					PrintIfChanges(triggeredPOIs, "PLUS CONTAINER FILLER: ");
					
					long minTimeToNextTrack = MLT_DEFAULT_SLEEP_TIME;
            
					if (triggeredPOIs.isEmpty()) //if intermediate list is empty
					{
						// Preloading only runs when online, the player has at most one queued item
						// and no download is in progress.
						if(!dataProvider.isOffline() && audioManager.getQueueSize()<=1 && audioLoadingQueue.isEmpty()) 
						{
							List<LocalizedPOI> poisToPreloadAudio = CollectionsExt.findAll(poisCandidatesToPlay, 
									new CollectionsExt.Predicate<LocalizedPOI>()
									{
				                        @Override
				                        public boolean matches(LocalizedPOI poi)
				                        {
				                            // Uses the wider preload zone and skips POIs whose
				                            // audio file is already on disk.
				                            return POIGeometryTriggeredForPreload(poi) && !dataProvider.getDBHelper().getAudioFile(poi).exists();
				                        }
				                    }
							);

							// Sorted most important first, so the preload cap keeps the best
							// candidates.
							Collections.sort(poisToPreloadAudio, Collections.reverseOrder(poiComparer));
							if(!poisToPreloadAudio.isEmpty()) 
							{
								PrintIfChanges(poisToPreloadAudio, "PRELOAD CANDIDATES: ");
								preloadPOIAudio(poisToPreloadAudio);
							}        	
						}
					}
					else
					{
						//triggered POIs of type 3 become must POIs
						List<LocalizedPOI> reactiveFillersPOIs = CollectionsExt.findAll(triggeredPOIs, 
                                new CollectionsExt.Predicate<LocalizedPOI>(){
                                    public boolean matches(LocalizedPOI poi) {
                                        return poi.getType() == 3;
                                    }
                        });
                    
						// Triggered type 3 POIs join the must set, so later passes keep them
						// triggered without a location match until they are played.
						for (LocalizedPOI poi: reactiveFillersPOIs) 
							mustPoiIDsSet.add(poi.getId());
						
						if(audioManager.canPlay() && mlt_state == STATE_STARTED)
						{
	                        // Starts high so the first POI's wait time always replaces it.
	                        minTimeToNextTrack = Integer.MAX_VALUE;
							//drop POIs whose delay has not expired yet, remembering the soonest one
							for(int i=triggeredPOIs.size()-1; i>=0; i--)
	                        {
	                            long time = getMinTimeToNextTrackForPOI(triggeredPOIs.get(i));
	                            if (time<minTimeToNextTrack)
	                            	minTimeToNextTrack = time;                        
	                            if(time>0)
	                                triggeredPOIs.remove(i);
	                        }
                
		                    if (!triggeredPOIs.isEmpty())
		                    {
		                        Collections.sort(triggeredPOIs, Collections.reverseOrder(poiComparer));
		                        PrintIfChanges(triggeredPOIs, "TRIGGERED: ");
		                        
								if(audioManager.canPlay() && mlt_state == STATE_STARTED)
		                        {
		                            LocalizedPOI poi = triggeredPOIs.get(0); //the most significant POI ready to play
		                            List<LocalizedPOI> sequence = new ArrayList<LocalizedPOI>();
		                            // The context POI plays first unless it was already played or
		                            // is bad.
		                            if (poi.contextPOI!=null && !isOldOrBad.matches(poi.contextPOI.getId()))
		                            	sequence.add(poi.contextPOI);
		                            sequence.add(poi);
		                            
		                            //debug/stats-related
		                            boolean containerFiller = containerFillersPOIIds.contains(poi.getId());
		                            String trigger = containerFiller ? SGConstants.TRIGGER_TYPE_TIME_FILLER : SGConstants.TRIGGER_TYPE_LOCATION;
		                            
		                            playPOISequence(sequence, trigger);
		                        }
		                    }
		                    else if (minTimeToNextTrack>0) //the soonest POI has not come to its time yet
		                        return minTimeToNextTrack;
						}
                }
            }
            catch (Exception e)
            {
		        SGLog.error(LogGroup.MLT, "ITERATION", "Error during MLT iteration", e);
	        }
		}

		return MLT_DEFAULT_SLEEP_TIME;
	}
	
	/**
	 * Recomputes the map tile only when the location leaves the last tile rectangle. It returns
	 * whether the tile changed.
	 */
	private boolean checkCenterTileChanged()
	{
		boolean changed = false;
		if (null != currentLocation)
		{
			if (null == lastTileRectangle || !IntersectionOp.intersects(lastTileRectangle, currentLocation))
			{
				centerTileXY  = TileUtility.LatLongToTileXY(currentLocation.getLatitude(), currentLocation.getLongitude(), SGConstants.BASE_ZOOM);
				lastTileRectangle = TileUtility.GetTileRect(centerTileXY.getX(), centerTileXY.getY(), SGConstants.BASE_ZOOM);
				changed = true;
			}
		}
		return changed;
	}
       
	/**
	 * Adds the ids listed for the centre tile in this container, skipping played and bad ones. It
	 * adds nothing without a location.
	 */
	private void  getNearbyPoiIds(HashSet<Integer> poiIds)
	{
        if (currentLocation!=null)
        {
        	// The data provider returns a map keyed by tile; only the centre tile's entry is used.
        	POIList poiList = dataProvider.getPOIList(centerTileXY, container.getId()).get(centerTileXY);
        
        	if(poiList!=null && poiList.getPois()!=null)
            {
            	int size = poiList.getPois().size();
            	for(int i=0; i<size; i++)
            	{
            		Integer poiId = poiList.getPois().get(i);
            		if (!audioHistory.contains(poiId) && !dataProvider.isBadObject(poiId))
            			poiIds.add(poiId);
                }
            }
        }
	}
	
	/**
	 * Same lookup into a fresh set for outside callers.
	 */
	public Collection<Integer> getNearbyPoiIds()
	{
		HashSet<Integer> result = new HashSet<Integer>();
		getNearbyPoiIds(result);
		return result;
	}
	
	/**
	 * Every requested id is appended to missed, whether or not a POI came back for it.
	 */
	private void fetchPOIs(HashSet<Integer> ids, List<LocalizedPOI> pois, List<Integer> missed)
	{
		if(!ids.isEmpty())
		{
        	pois.addAll(dataProvider.getPOIs(ids, container.getLang()).values());
        	missed.addAll(ids);
		}
	}
	
	private void processRelations(List<LocalizedPOI> pois, List<Integer> missed)
	{
		processRelations(pois, missed, false);
	}

	/**
	 * All related POIs are fetched in one call, then each POI is checked against its relations and
	 * removed on the first failing rule. A missing context that is not bad drops the POI and
	 * records its id in missed. A bad context sets contextPOI to null. With
	 * disableRestrictiveRelations only context relations apply.
	 */
	private void processRelations(List<LocalizedPOI> pois, List<Integer> missed, boolean disableRestrictiveRelations)
	{
		List<Integer> relatedPOIsIDs = new ArrayList<Integer>();
		for (LocalizedPOI poi: pois)
		{
			List<Relation> relations = poi.getRelations();
			if (relations!=null)
			{
				relatedPOIsIDs.addAll(getRelationsChildIds(relations, SGConstants.NO_ID));
			}
		}
		
		Map<Integer, LocalizedPOI> relatedPOIs = dataProvider.getPOIs(relatedPOIsIDs, container.getLang());
		
		// Backwards loop so removing index i keeps earlier indexes valid; each break stops
		// checking a POI that is already gone.
		for(int i=pois.size()-1; i>=0; i--)
		{
			LocalizedPOI poi = pois.get(i);
			Collection<Relation> relations = poi.getRelations();
			if (relations!=null)
			{
				for(Relation relation : relations)
				{
					if(relation.getType().equals(SGConstants.POI_CONTEXT))
					{
						LocalizedPOI context = relatedPOIs.get(relation.getChildId());
						if (context==null && !dataProvider.isBadObject(relation.getChildId()))
						{
							missed.add(relation.getChildId());
							pois.remove(i);
							break;
						}
						else
							poi.contextPOI = context; //null if the context object is bad
					}
					else if (!disableRestrictiveRelations && relation.getType().equals(SGConstants.POI_ONLY_AFTER))
					{
						LocalizedPOI subject = relatedPOIs.get(relation.getChildId());
						if(subject!=null)
						{
							//follow-up POI: only after its subject has been played
							if(!audioHistory.contains(relation.getChildId()))
							{
								pois.remove(i);
								break;
							}
						}
						else if (!dataProvider.isBadObject(relation.getChildId()))
						{
							missed.add(relation.getChildId());
							pois.remove(i);
							break;
						}
					}
					else if (!disableRestrictiveRelations && relation.getType().equals(SGConstants.POI_DO_NOT_PLAY_AFTER))
					{
						int childId = relation.getChildId();
						LocalizedPOI subject = relatedPOIs.get(relation.getChildId());
						// Applies only if the subject was fetched; a subject missing from the
						// result never blocks.
						if(subject!=null)
							if(audioHistory.contains(childId))
							{
								pois.remove(i);
								break;
							}
					}
					else if (!disableRestrictiveRelations && relation.getType().equals(SGConstants.POI_PLAY_EXACTLY_AFTER))
					{
						int childId = relation.getChildId();
						LocalizedPOI subject = relatedPOIs.get(relation.getChildId());
						if (subject!=null)
							if(audioHistory.isEmpty() || audioHistory.indexOf(childId)!=audioHistory.size()-1)
							{
								pois.remove(i);
								break;
							}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the live list, so callers see later additions.
	 */
	public List<Integer> getAudioHistory()
	{
		return audioHistory; 
	}
	
	/**
	 * Intros and tutorials use the must delay and container fillers the filler delay. Otherwise
	 * type 2 uses the filler delay, type 3 the must delay and any other type the simple delay.
	 */
	private long getDelayForPOI(LocalizedPOI poi)
	{
		long currentDelay;
        if((introPOIIds!=null && introPOIIds.contains(poi.getId())) || (tutorPOIIds!=null && tutorPOIIds.contains(poi.getId())))
        	currentDelay = MUST_TRACK_DELAY; 
        else if(containerFillersPOIIds.indexOf(poi.getId())>=0)
        	currentDelay = FILLER_TRACK_DELAY;
        else
		switch (poi.getType())
		{
			case 2:	    	
				currentDelay = FILLER_TRACK_DELAY;
				break;
			case 3:
	            currentDelay = MUST_TRACK_DELAY;
	            break;
			default:
	            currentDelay = SIMPLE_TRACK_DELAY;
		}
		return currentDelay;
	}
	
	/**
	 * Milliseconds until this POI may start; zero or less means it can play now. Example: playing
	 * with 4000 left and a delay of 5000 gives 9000. Idle for 2000 with a delay of 5000 gives
	 * 3000. If nothing has finished since the baseline, the result is -1.
	 */
	private long getMinTimeToNextTrackForPOI(LocalizedPOI poi)
	{
		long tempPlayerTime = audioManager.getIdleTime();
		long tempRemainingTime = audioManager.getRemainingTime();
		
		long minimalTimeToNextTrack;
		long currentDelay = getDelayForPOI(poi);
		if (tempPlayerTime>=0) //player idle or paused
		{	    			
			if(audioHistory.size()==audioHistoryInitalSize) //nothing was played yet
				minimalTimeToNextTrack = -1;
			else //wait for some time since last playback
				minimalTimeToNextTrack = currentDelay - tempPlayerTime;
		}
		else 
			//player busy - playing current track
			minimalTimeToNextTrack = currentDelay + tempRemainingTime;
		
		return minimalTimeToNextTrack;	
	}
	
	/**
	 * Queues downloads for missing audio, context first, in list order. The cap is checked only
	 * before each POI, so a POI and its context together can take the count one past it.
	 */
	private void preloadPOIAudio(List<LocalizedPOI> poiList)
	{
		int preloadCounter = 0;
		for (LocalizedPOI poi : poiList)
		{
			if (preloadCounter >= MAX_POIS_TO_PRELOAD)
				break;
			
			try
			{
				if (poi.contextPOI!=null && !dataProvider.getDBHelper().getAudioFile(poi.contextPOI).exists())
				{
					queueAudioLoading(poi.contextPOI);
					preloadCounter++;
				}
				if (!dataProvider.getDBHelper().getAudioFile(poi).exists())
				{
					queueAudioLoading(poi);
					preloadCounter++;
				}
			}
			catch (Exception ex)
			{
				SGLog.error(LogGroup.MLT, "PRELOAD", "Exception in MLT:PRELOAD", ex);
			}
		}
	}

	/**
	 * If the first POI's audio is on disk, it records recommendations from the last POI, logs and
	 * plays the whole list. When online it also queues downloads for the entries after it;
	 * otherwise it queues the whole list, first entry included. An empty list throws inside the
	 * try and is only logged.
	 */
	private void playPOISequence(List<LocalizedPOI> pois, String trigger)
	{
		try {
			LocalizedPOI firstPOI = pois.get(0);
			LocalizedPOI lastPOI = pois.get(pois.size()-1);
			int loadingStartPosition = 0;
			
			if(dataProvider.getDBHelper().getAudioFile(firstPOI).exists())
			{
   				updatePOIRecommendations(lastPOI);
   				
               	if(currentLocation != null)
   				{
   					SGLog.log(LogGroup.MLT, "PLAY",
							"id=%S;" +
							"name=%S;" +
							"type=%S;" +
		   					"point=%f,%f;" +
		   					"speed=%f;" +
		   					"course=%f;" +
		   					"accuracy=%f;" +
		   					"provider=%s",
   						lastPOI.getId(),	lastPOI.getTitle(), lastPOI.getType(),
   						currentLocation.getLongitude(), currentLocation.getLatitude(),
   						currentLocation.getSpeed(), currentLocation.getBearing(), currentLocation.getAccuracy(), 
	   					currentLocation.getProvider());
   				}
   				else
                   	SGLog.log(LogGroup.MLT, "PLAY", "id=%S;name=%S", lastPOI.getId(), lastPOI.getTitle());
               
				audioManager.play(pois, trigger);
				loadingStartPosition = 1;
			}

			if (!dataProvider.isOffline() && pois.size()>loadingStartPosition)
				for(int i = loadingStartPosition; i<pois.size(); i++) 
                	queueAudioLoading(pois.get(i));
		} catch(Exception ex) {
			SGLog.error(LogGroup.MLT, "PLAY", "Error during playing POI.", ex);
		}
	}
	
	/**
	 * Adds the POI once. If no loader is active it submits one that downloads queue entries in
	 * order until the queue is empty.
	 */
	private void queueAudioLoading(LocalizedPOI poi)
	{	
		synchronized (audioLoadingQueue)
		{
			if(!audioLoadingQueue.contains(poi)) 
				audioLoadingQueue.add(poi);
        
			if(audioLoaderRunnable == null)
			{
				audioLoaderRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							while (!audioLoadingQueue.isEmpty())
							{
								// peek before poll keeps the entry visible to contains() while it
								// downloads, so it is not queued twice.
								dataProvider.getAudioFile(audioLoadingQueue.peek(), SGConstants.APP_CONFIG.getAudioFormat());
								audioLoadingQueue.poll();

								// Wakes the worker after each file so newly available audio can
								// play.
								pokeEHT();
							}
						}
						catch (Exception ex)
						{
							SGLog.error(LogGroup.MLT, "LOAD_AUDIO", "Error in queueAudioLoading.Runnable", ex);
							// An error ends this loader; entries still queued wait until the next
							// queueAudioLoading call starts another.
							pokeEHT();
						}
						finally
						{
							synchronized (audioLoadingQueue)
							{
								audioLoaderRunnable = null;
							}
						}
					}
				};
            
				dataProvider.getExecutor().execute(audioLoaderRunnable);
			}
		}
	}
	
	/**
	 * Replaces the recommendations only when at least one follow-up is neither played nor bad;
	 * otherwise the previous ones remain.
	 */
	private void updatePOIRecommendations(LocalizedPOI poi)
	{
		List<Integer> recommendedIds = getRelationsChildIds(poi.getRelations(), SGConstants.POI_RECOMMEND_NEXT);
		if(recommendedIds != null && recommendedIds.size()>0)
		{
			CollectionsExt.removeAll(recommendedIds, isOldOrBad);
            
			if( recommendedIds.size() > 0 )
			{
	    		recommendedPOIIDs.clear(); //clear old recommendations
	    		recommendedPOIIDs.addAll(recommendedIds);
			}
		}
	}
	
	/**
	 * Never returns null: null relations give an empty list, and NO_ID as type matches every
	 * relation.
	 */
	private List<Integer> getRelationsChildIds(List<Relation> relations, int type)
	{
		List<Integer> result = null;
		if(relations==null)
			result = new ArrayList<Integer>();
		else
		{
			result = new ArrayList<Integer>();
			for (Relation relation: relations)
			if(type == SGConstants.NO_ID || relation.getType().equals(type))
				result.add(relation.getChildId());
		}
		return result;
	}
	
	/**
	* Matches IDs that were already played or are marked as bad.
	*/
	private final CollectionsExt.Predicate<Integer> isOldOrBad =  new CollectionsExt.Predicate<Integer>()
	{
		@Override
		public boolean matches(Integer checkingId)
		{
			return audioHistory.contains(checkingId) || dataProvider.isBadObject(checkingId);
		}
	};
	
	/**
	 * Matches POIs with no audio id or with an audio id marked bad.
	 */
	private final CollectionsExt.Predicate<LocalizedPOI> isBadAudio =  new CollectionsExt.Predicate<LocalizedPOI>()
	{
		@Override
		public boolean matches(LocalizedPOI poi)
		{
			return SGConstants.NO_ID.equals(poi.getAudioId()) || dataProvider.isBadObject(poi.getAudioId());
		}
	};
	
	private boolean POIGeometryTriggered(LocalizedPOI poi)
	{
		return checkPOIGeometryGoodToPlayOrLoad(poi, false);
	}
	private boolean POIGeometryTriggeredForPreload(LocalizedPOI poi)
	{
		return checkPOIGeometryGoodToPlayOrLoad(poi, true);
	}
	
	/**
	 * Returns false without a location, when the fix is less accurate than ACCURACY_GOOD_TO_PLAY
	 * or when it is over 5 seconds old. Otherwise it is true when some trigger zone intersects the
	 * current point, or the preload zone for preloading, and the trigger's directions allow the
	 * current course or standing still.
	 */
	private boolean checkPOIGeometryGoodToPlayOrLoad(LocalizedPOI poi, boolean checkPreload)
	{
		if(currentLocation!=null && poi!=null)
        {
			if(currentLocation.getAccuracy()>SGConstants.ACCURACY_GOOD_TO_PLAY	|| System.currentTimeMillis()-currentLocation.getTime()>5000) //5 seconds old
				return false;
			
			//one bit per 45-degree sector of the current course
			byte courseMask = 0;
			if (currentLocation.hasBearing())
			{
				int course = (int)currentLocation.getBearing();
	        	// Maps the bearing to a 45-degree sector bit. Example: 0 gives power 0, then 1,
	        	// then (12-1)%8=3, mask 8. 90 gives mask 2, 180 gives 128 and 270 gives 32. 359
	        	// lands in the same sector as 0, also mask 8.
	        	int power = (int)((course + 22.5)/45.0);
		                power++;
		                power = (12 - power)%8;
		          courseMask = (byte)(1 << power);
			}
            Geometry curLocGeom = null;
            
            if(checkPreload && currentPreloadZone!=null)
            	curLocGeom = currentPreloadZone;
            else
            	curLocGeom = new Point(currentLocation.getLongitude(), currentLocation.getLatitude());  
       
            	Collection<Trigger> triggers = poi.getTriggers(); 
                if(triggers!=null)
           		for (Trigger trigger : triggers)
           		{
           			Geometry zone = trigger.getZone();
           		
           			if(zone!=null && IntersectionOp.intersects(zone, curLocGeom))
           			{
           				// A low byte of 255 means any direction. Without a bearing the mask is 0,
           				// so only that case or the standing-still case below can match.
           				if((trigger.getDirections() & 0xFF) == 255)
           					return true;
           				if ((trigger.getDirections()&courseMask)!=0)
           					return true;
           				if (trigger.getDirections() == 0 && currentLocation.hasSpeed() && currentLocation.getSpeed()<1) //speed less than 1 m/s
               				return true;
           			}
		   		}
        }

		return false;
	}
	
	/**
	* Plays the given POI (preceded by its context POI) on demand, ignoring restrictive relations.
	* Returns true if playback was started.
	*/
	public boolean playExternalPOISync(LocalizedPOI poi, String triggerSource)
	{
		boolean played = false;
		
		if(!isBadAudio.matches(poi))
		{
			if(audioManager.canSkip())
				audioManager.skip();
			
			List<LocalizedPOI> poisToPlay = new ArrayList<LocalizedPOI>();
		
            poisToPlay.add(poi);
            List<Integer> poisIdsWithBadRelations = new ArrayList<Integer>();
            processRelations(poisToPlay, poisIdsWithBadRelations, true); //no restrictive relations considered
		
            if(!poisToPlay.isEmpty())
            {
            	List<LocalizedPOI> sequence = new ArrayList<LocalizedPOI>();
            	if(poi.contextPOI!=null && !isOldOrBad.matches(poi.contextPOI.getId()))
            		sequence.add(poi.contextPOI);
            	sequence.add(poi);	
            
            	LocalizedPOI firstPOI = sequence.get(0);
            	// If the first file is missing, it is fetched on the calling thread before
            	// playing, and the call returns false when that fails.
            	if(!dataProvider.getDBHelper().getAudioFile(firstPOI).exists())
            	{
            		File audioFile = dataProvider.getAudioFile(firstPOI, SGConstants.APP_CONFIG.audioFormat);
            		if(audioFile==null || !audioFile.exists())
            			return played;
            	}
            	playPOISequence(sequence, triggerSource);
            	played = true;
            }
		}
		
		return played;
	}
	
	/**
	 * True when the two bit masks share a bit. Example: preferences 5 and POI 4 give 4 & 5 = 4, so
	 * true.
	 */
	private boolean checkPOIPreferences(LocalizedPOI poi)
	{
	    return (preferences & poi.getPreferences()) != 0;
	}

	public boolean isRecommended(Integer POI_ID)
    {
        return recommendedPOIIDs.contains(POI_ID);
    }
	
	public List<Integer> getRecommendedPOIDs()
	{
		return recommendedPOIIDs;
	}
    
    public boolean isNextInExcursion(Integer POI_ID)
    {
        return nextInExcursionPOIIDs.contains(POI_ID);
    }
    
    /**
     * Only a stopped engine can be initialised.
     */
    public boolean canInitAndStart()
    {
    	boolean result;
    	switch (mlt_state) {
    	case STATE_STOPPED:
    		result = true;
    		break;
    	default:
    		result = false;
    	}
    	return result;
    }
    
    public boolean canPause()
    {
    	boolean result;
    	switch (mlt_state) {
    	case STATE_STARTED:
    	case STATE_SUSPENDED:
    		result = true;
    		break;
    	default:
    		result = false;
    	}
    	return result;
    }

    public boolean canStop()
    {
    	boolean result;
    	switch (mlt_state) {
    	case STATE_STOPPED:
    		result = false;
    		break;
    	default:
    		result = true;
    	}
    	return result;
    }

    public boolean canResume()
    {
    	boolean result;
    	switch (mlt_state) {
    	case STATE_PAUSED:
    	case STATE_SUSPENDED:
    		result = true;
    		break;
    	default:
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Accepts all four states; suspend itself changes the state only from STATE_STARTED.
     */
    public boolean canSuspend()
    {
    	boolean result;
    	switch (mlt_state) {
    	case STATE_STOPPED:
    	case STATE_STARTED:
    	case STATE_PAUSED:
    	case STATE_SUSPENDED:
    		result = true;
    		break;
    	default:
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Accepts all four states; unsuspend acts only from STATE_SUSPENDED.
     */
    public boolean canUnsuspend()
    {
    	boolean result;
    	switch (mlt_state) {
    	case STATE_STOPPED:
    	case STATE_STARTED:
    	case STATE_PAUSED:
    	case STATE_SUSPENDED:
    		result = true;
    		break;
    	default:
    		result = false;
    	}
    	return result;
    }
    
    /**
     * Throws IllegalStateException unless stopped.
     */
    public void initAndStart(LocalizedContainer cont, int prefs, Collection<Integer> history) {
    	SGLog.debug("MLT: initAndStart");
    	if (!canInitAndStart()) 
    		throw new IllegalStateException("Cannot init and start in state " + mlt_state);
    	
    	initAndStartImpl(cont, prefs, history);
    	setMLTState(STATE_STARTED);
    }

    /**
     * The join waits for the old worker to exit before restarting with the same container and
     * preferences and an empty history.
     */
    public void dbg_restart() {
    	//first stop
    	if (canStop()) 
    		stop();
    	try {
    		if (EHT!=null)
    			EHT.join();
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	audioManager.clearPlaybackHistory();
    	initAndStart(container, preferences, null);
    }

    /**
     * Throws IllegalStateException unless started or suspended.
     */
    public void pause() {
    	SGLog.debug("MLT: pause");
    	if (!canPause()) 
    		throw new IllegalStateException("Cannot pause in state " + mlt_state);
    	
    	pauseImpl();
    	setMLTState(STATE_PAUSED);
    }

    /**
     * Throws IllegalStateException when already stopped.
     */
    public void stop() {
    	SGLog.debug("MLT: stop");
    	if (!canStop()) 
    		throw new IllegalStateException("Cannot stop in state " + mlt_state);
    
    	stopImpl();
    	setMLTState(STATE_STOPPED);
    }
    
    /**
     * Throws IllegalStateException unless paused or suspended.
     */
    public void resume() {
    	SGLog.debug("MLT: resume");
    	if (!canResume()) 
    		throw new IllegalStateException("Cannot resume in state " + mlt_state);
    	
    	resumeImpl();
    	setMLTState(STATE_STARTED);
    }
    
    /**
     * pauseImpl runs in every state, but only STATE_STARTED moves to STATE_SUSPENDED, so a paused
     * engine stays paused.
     */
    public void suspend() {
    	SGLog.debug("MLT: suspend");
    	if (!canSuspend()) 
    		throw new IllegalStateException("Cannot suspend in state " + mlt_state);
    
    	pauseImpl();
    	if (mlt_state == STATE_STARTED) 
    		setMLTState(STATE_SUSPENDED);
    }

    /**
     * A no-op unless suspended, so it never resumes an explicitly paused engine.
     */
    public void unsuspend() {
    	SGLog.debug("MLT: unsuspend");
    	if (!canUnsuspend()) 
    		throw new IllegalStateException("Cannot unsuspend in state " + mlt_state);
    
    	if (mlt_state == STATE_SUSPENDED) {
    		resumeImpl();
    		setMLTState(STATE_STARTED);
    	}
    }

	/**
	 * Begins a soft stop: loads the container POIs linked by relationToPlay as finales. If the
	 * player is idle it plays a chosen finale now, and the stop finishes on the next playerIdle.
	 * With no finale it pauses and runs the callback at once. If the player is busy, both steps
	 * wait for playerIdle. A second call during a soft stop is ignored.
	 */
	public synchronized void stopSoftly(int relationToPlay, Runnable pausingCallback)
	{
		if(softlyPausingNow)
			return;
		
		softlyPausingNow = true;
		playFinalePOIsOnIdle = false;
		finalePOIs = new ArrayList<LocalizedPOI>();
		List<Integer> playStopSoftlyIds = getRelationsChildIds(container.getRelations(), relationToPlay);
		if(playStopSoftlyIds!=null && !playStopSoftlyIds.isEmpty())
			fetchPOIs(new HashSet<Integer>(playStopSoftlyIds), finalePOIs, new ArrayList<Integer>());
		
		List<LocalizedPOI> currentFinalePOIs = chooseTriggeredFinale(finalePOIs);
		
		if(audioManager.getState()==SGAudioManager.IDLE)
		{
			if(!currentFinalePOIs.isEmpty() && audioManager.canPlay())
			{
				playPOISequence(currentFinalePOIs, SGConstants.TRIGGER_TYPE_MANUAL);
			}	
			else
			{
				softlyPausingNow = false;
				
				if (canPause())
					pause();
				
				if(pausingCallback!=null)
					pausingCallback.run();
			}
		}
		else
		{
			playFinalePOIsOnIdle = true;
			softlyPausingCallback = pausingCallback;
		}
	}
	
	/**
	 * Prefers candidates with triggers that fire at the current location. If none do, it keeps
	 * candidates whose trigger collection is null or non-empty and drops those with an empty one.
	 * The result is sorted most important first.
	 */
	private synchronized List<LocalizedPOI> chooseTriggeredFinale(List<LocalizedPOI> candidates)
	{
		List<LocalizedPOI> result = CollectionsExt.findAll(candidates, new CollectionsExt.Predicate<LocalizedPOI>()
        {	
				@Override
            public boolean matches(LocalizedPOI poi)
            {
                return poi.getTriggers()!=null && !poi.getTriggers().isEmpty() && POIGeometryTriggered(poi);
            }
        });
		
		if(result.isEmpty())
			result = CollectionsExt.findAll(candidates, new CollectionsExt.Predicate<LocalizedPOI>()
            {	
				@Override
                public boolean matches(LocalizedPOI poi)
                {
                    return poi.getTriggers()==null || !poi.getTriggers().isEmpty();
                }
            });
		
		if(!result.isEmpty())
			Collections.sort(result, Collections.reverseOrder(poiComparer));
		
		return result;
	}
	
	public synchronized boolean isPausingSoftly()
	{
		return softlyPausingNow;
	}
	
	/**
	 * Only clears the soft-stop flags; a finale already playing is not interrupted.
	 */
	public synchronized void cancelPausingSoftly()
	{
		if(softlyPausingNow)
		{
			softlyPausingCallback = null;
			playFinalePOIsOnIdle = false;
			softlyPausingNow = false;
		}
	}

	public Location getCurrentLocation()
	{
		return currentLocation;
	}

	/**
	 * Milliseconds the worker has run since the last start, excluding paused periods.
	 */
	public long getWorkingTime()
	{
		return workingTime.value();
	}

	public boolean isDbg_disableContainerFillers()
	{
		return dbg_disableContainerFillers;
	}

	public void setDbg_disableContainerFillers(boolean dbg_disableContainerFillers)
	{
		this.dbg_disableContainerFillers = dbg_disableContainerFillers;
	}
	
	/**
	 * When true, the pass skips adding container filler ids to the candidate set.
	 */
	private boolean dbg_disableContainerFillers = false;
}
