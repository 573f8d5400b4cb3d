/*
 * Serves POIs, containers, areas, POI tile lists, wiki pages, pictures, map tiles, audio, digests
 * and raw URL content. Most lookups try an in-memory cache first, then the local database helper,
 * then the server through ProtocolHelper, and write server results back into the lower layers. The
 * isOffline flag makes most methods skip the server, and cacheLanguage decides whether the POI and
 * container caches take part. Ids that no layer could supply go into three expirable bad-key sets,
 * kept for 30 seconds or with no expiry, so repeated requests skip them. Audio downloads are
 * deduplicated through a synchronized map of pending tasks and run on a bounded thread pool or on
 * the caller's thread.
 */
package net.obdemex.sg.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.dralavel.kittycache.KittyCache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.obdemex.sg.ExpirableSet;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGException;
import net.obdemex.sg.SGExceptions.SGStorageException;
import net.obdemex.sg.SGRuntimeException;
import net.obdemex.sg.data.db.FileDataSource;
import net.obdemex.sg.data.db.SGSQLiteHelper;
import net.obdemex.sg.data.network.ProtocolHelper;
import net.obdemex.sg.data.network.ProtocolHelper.ApiException;
import net.obdemex.sg.data.network.ProtocolHelper.ParseException;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.log.SGLog.LogGroup;

/**
 * This Class is Data Provider (Model) for library.
 * All server API and local database interactions concentrated in one class.
 */
public final class DataProvider
{
    private static final String TAG = DataProvider.class.getName();

    /**
     * Buffer size in bytes for the output stream that loadBinaryToFile writes downloads through.
     */
    private static final int DEFAULT_BUFFER_SIZE = 8192;
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms (one day). It is the maximum age for a database digest
     * in getDigestOrThrow and for a stored container in getContainers before the server is asked
     * again.
     */
    private static final long DIGEST_EXPIRATION_TIME = 24 * 60 * 60 * 1000;

    /**
     * When true, most methods answer from files, the database or the caches only. getURLContent
     * does not read it, and loadBinaryToFile can be told to ignore it.
     */
    private boolean isOffline = false;

    private String cacheLanguage = ""; //lang of poi, loaded into cache

    /**
     * In-memory POIs keyed by id. getPOIs and the other POI loaders read and fill it only when the
     * requested language equals cacheLanguage, so it never mixes languages.
     */
    private KittyCache<Integer, LocalizedPOI> poiCache = new KittyCache<Integer, LocalizedPOI>(200);

    /**
     * Shared by getContainers, cacheContainers and getAreas, so areas and containers with the same
     * id occupy the same slot.
     */
    private KittyCache<Integer, LocalizedContainer> containerCache = new KittyCache<Integer, LocalizedContainer>(50);

    /**
     * Wiki pages keyed by id alone; the language is not part of the key, and setCacheLanguage
     * empties it through clearCache.
     */
    private KittyCache<Integer, MWikiPage> wikiCache = new KittyCache<Integer, MWikiPage>(3);

    /**
     * POI lists keyed by tile. Unlike the POI and container caches, it is filled whatever the
     * language.
     */
    private KittyCache<TileKey, POIList> poilistCache = new KittyCache<TileKey, POIList>(20);
    
    /**
     * Audio downloads in progress, keyed by POI, so concurrent requests for the same POI share one
     * FutureTask. Callers lock the map itself around get-then-put to make that check-and-insert
     * atomic; the async task removes its own entry in done().
     */
    private final Map<LocalizedPOI, FutureTask<File>> pendingAudioFiles = Collections
            .synchronizedMap(new HashMap<LocalizedPOI, FutureTask<File>>());

    /**
     * Shared by POI, container, area, wiki page, picture and audio lookups, so a bad POI id also
     * blocks an audio or picture with the same integer id.
     */
    private ExpirableSet<Integer> badIntKeys = new ExpirableSet<Integer>(); //set with bad integer keys of requested objects 

    private ExpirableSet<TileKey> badTileKeys = new ExpirableSet<TileKey>(); //set with bad tile-keys of requested objects       

    private ExpirableSet<String> badURLKeys = new ExpirableSet<String>(); //set with bad URL's
    
    /**
     * Set once in the constructor; used for every database and file-location call.
     */
    private SGSQLiteHelper dbHelper = null;

    private ProtocolHelper protocolHelper = null;

    /**
     * Runs asynchronous audio downloads; also handed out through getExecutor to other code.
     */
    private ThreadPoolExecutor  executor = null;

    private Context context = null;
    
    
    public static final long DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT = 30 * 1000; //30 sec
    
    /**
     * Passed as a lifetime to mark a key bad until clearBadObjects empties the sets.
     */
    public static final long INFINITE_EXPIRATION_TIMEOUT = ExpirableSet.INFINITE;
    

    /**
     * Builds the database helper, protocol helper and thread pool in that order. An SGException
     * from them is logged and rethrown unchanged; any other exception is wrapped in a new
     * SGException. The pool keeps 4 core threads and grows to 8 only after its 20-slot queue is
     * full; threads above the core count die after 15 idle seconds.
     */
    public DataProvider(Context context) throws SGException
    {
        try {
            this.context = context;
            
            dbHelper = SGSQLiteHelper.createHelper(context);

            protocolHelper = new ProtocolHelper(context);
            
            //создаем пул треднов
            executor = new ThreadPoolExecutor(4, 8, 15, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(20));

            // Names threads "DataProvider.Executor thread #0", "#1" and so on, so pool threads can
            // be told apart in logs and thread dumps.
            executor.setThreadFactory(new ThreadFactory()
            {
                int threadCounter = 0;

                public Thread newThread(Runnable r)
                {
                    return new Thread(r, "DataProvider.Executor thread #" + threadCounter++);
                }
            });

        }
        catch (SGException e)
        {
            SGLog.error(TAG, e);
            throw e;
        }
        catch (Exception e) {
            SGLog.error(TAG, e);
            throw new SGException("Unexpected error. Sorry.", e);
        }
    }

    public SGSQLiteHelper getDBHelper()
    {
        return dbHelper;
    }

    public ProtocolHelper getProtocolHelper()
    {
        return protocolHelper;
    }

    public Executor getExecutor()
    {
        return executor;
    }

    public boolean isOffline()
    {
        return isOffline;
    }

    public void setOffline(boolean isOffline)
    {
        this.isOffline = isOffline;
    }

    public String getCacheLanguage()
    {
        return cacheLanguage;
    }

    /**
     * The argument must not be null, because equals is called on it. Setting the same language is
     * a no-op. A new language empties all four caches, so no cached object from the old language
     * is returned afterwards.
     */
    public void setCacheLanguage(String cacheLanguage)
    {
        if (!cacheLanguage.equals(this.cacheLanguage)) {
            this.cacheLanguage = cacheLanguage;
            clearCache();
        }
    }

    /**
     * Bad-key sets are not touched here; clearBadObjects does that separately.
     */
    public void clearCache()
    {
        poiCache.clear();
        containerCache.clear();
        poilistCache.clear();
        wikiCache.clear();
    }
    
    public void clearBadObjects()
    {
    	badIntKeys.clear();
    	badTileKeys.clear();
    	badURLKeys.clear();
    }
    
    /**
     * Dispatches on the runtime type to the typed overloads below. Any other type, including null,
     * is reported as not bad.
     */
    public boolean isBadObject(Object id)
    {
    	if (id instanceof Integer) {
    		return isBadObject((Integer) id);
    	}
    	else if (id instanceof TileKey) {
    		return isBadObject((TileKey) id);
    	}
    	else if (id instanceof String) {
    		return isBadObject((String) id);
    	}
   
    	return false;
    }
    
    public boolean isBadObject(Integer intKey)
    {
        return badIntKeys.contains(intKey);
    }
    
    public boolean isBadObject(TileKey tileKey)
    {
        return badTileKeys.contains(tileKey);
    }

    public boolean isBadObject(String url)
    {
            return badURLKeys.contains(url);
    }
    
    
    /**
     * Mirrors isBadObject(Object): unknown types are not stored, and the method returns false.
     */
    public boolean addBadObject(Object id, long lifetime)
    {
    	if (id instanceof Integer) {
    		return addBadObject((Integer) id, lifetime);
    	}
    	else if (id instanceof TileKey) {
    		return addBadObject((TileKey) id, lifetime);
    	}
    	else if (id instanceof String) {
    		return addBadObject((String) id, lifetime);
    	}
    	
    	return false;
    }
    
    public boolean addBadObject(Integer intKey, long lifetime)
    {
    	return badIntKeys.add(intKey, lifetime);
    }
    
    public boolean addBadObject(TileKey tileKey, long lifetime)
    {
        return badTileKeys.add(tileKey, lifetime);
    }
    
    public boolean addBadObject(String url, long lifetime)
    {
        return badURLKeys.add(url, lifetime);
    }
    

    /**
     * Returns whatever could be found and swallows server errors; the ids collection is modified
     * in place, as described on the private overload.
     */
    public Map<Integer, LocalizedPOI> getPOIs(Collection<Integer> ids, String lang)
    {
    	return getPOIs(ids, lang, false);
    }
    
    /**
     * Same lookup, but a server failure is rethrown as SGRuntimeException once partial results
     * have been cached and bad ids recorded.
     */
    public Map<Integer, LocalizedPOI> getPOIsOrThrow(Collection<Integer> ids, String lang)
    {
    	return getPOIs(ids, lang, true);
    }
    
    /**
     * Lookup order is cache, database, then server, each stage removing found ids from the
     * caller's collection. The collection must therefore be mutable, and on return it holds only
     * ids nobody supplied. Bad ids are filtered and recorded only when lang equals cacheLanguage,
     * so lookups in another language re-query bad ids every time.
     */
    private Map<Integer, LocalizedPOI> getPOIs(Collection<Integer> ids, String lang, boolean throwOnError)
    {
        Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>(ids.size());
        
        if (cacheLanguage.equals(lang)) { //get POIs from cache

            // Skips ids recently reported missing, so they are not sent to the database or the
            // server again until their entry expires.
            ids.removeAll(badIntKeys); 
            
            Map<Integer, LocalizedPOI> cached = poiCache.getAll(ids);

            result.putAll(cached);

            ids.removeAll(cached.keySet());
        }

        if (!ids.isEmpty()) { //get pois from local db, all cached POI's already removed from ids

            // Results from the database are not removed from the bad set and are cached for 60
            // minutes like server results.
            Map<Integer, LocalizedPOI> dbdata = dbHelper.selectPOIs(ids, lang);

            result.putAll(dbdata);

            ids.removeAll(dbdata.keySet());

            if (cacheLanguage.equals(lang)) {
                poiCache.putAll(dbdata, 60 * 60); //cache POI's for 60 minutes                 
            }
        }

        Throwable error = null;
        boolean isPermanentError = false;
        
        // Offline, this stage is skipped and error stays null, so leftover ids are recorded below
        // with the 30-second lifetime.
        if (!ids.isEmpty() && !isOffline) { //get pois from server

            try {
                Map<Integer, LocalizedPOI> serverdata = protocolHelper.getPOIs(lang, ids);

                result.putAll(serverdata);

                ids.removeAll(serverdata.keySet()); //if POI's not contained on server

                if (cacheLanguage.equals(lang)) {
                    poiCache.putAll(serverdata, 60 * 60); //cache POI's for 60 minutes 
                }

                dbHelper.insertPOIs(serverdata.values());
                
                // On a successful response, ids the server did not return are treated as
                // permanently missing and later get INFINITE_EXPIRATION_TIMEOUT.
                isPermanentError = true;
            }
            catch (ApiException e) {
            	isPermanentError = e.isPermanent();
            	SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            	error = e;
            }
            catch(ParseException e) {            
            	SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            	error = e;
            }
        }

        // Example: ids {1,2,3}, 1 cached, 2 in the database, and the server answers with nothing
        // for 3. Then 3 is stored with no expiry; had an ApiException with isPermanent() false
        // occurred instead, 3 would expire after 30 seconds.
        if (cacheLanguage.equals(lang) && !ids.isEmpty()) {
        	
        	//store not-founded ids for this session to avoid useless repeated calls
        	
        	badIntKeys.addAll(ids, isPermanentError? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
        	
        	SGLog.debug("DataProvider: adding to BadObjects"+Arrays.toString(ids.toArray()));
        }
        
        if((error != null) && throwOnError) {
        	throw new SGRuntimeException("throwOnError=true", error);
        }

        return result;
    }
    
    
    

    /**
     * All POIs of one container. Offline, the database alone answers. Online, the server alone
     * answers and the database is only written, so a network error yields an empty map with no
     * database fallback.
     */
    public Map<Integer, LocalizedPOI> getPOIs(Integer containerId, String lang)
    {
        Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>();

        if (isOffline) {

            Map<Integer, LocalizedPOI> dbdata = dbHelper.selectPOIsByContainerId(containerId, lang);

            result.putAll(dbdata);

            if (cacheLanguage.equals(lang)) {
                poiCache.putAll(dbdata, 60 * 60);
            }
        }
        else {

            try {
                Map<Integer, LocalizedPOI> serverdata = protocolHelper.getPOIsByContainerId(lang, containerId);

                result.putAll(serverdata);

                if (cacheLanguage.equals(lang)) {
                    poiCache.putAll(serverdata, 60 * 60);
                }

                dbHelper.insertPOIs(serverdata.values());
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }

        }

        return result;
    }

    /**
     * The database answers when a real container id is given and that container is marked loaded,
     * or when offline; otherwise the server is asked, with containerId possibly null or NO_ID.
     * Server errors are logged and give an empty map.
     */
    public Map<Integer, LocalizedPOI> findPOIsByStringTrigger(String type, String data, String lang,
            Integer containerId, boolean isContainerLoaded)
    {
        Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>();

        if (((containerId != null) && !SGConstants.NO_ID.equals(containerId) && isContainerLoaded) || isOffline) {

            Map<Integer, LocalizedPOI> dbdata = dbHelper.selectPOIsByStringTrigger(type, data, containerId, lang);

            result.putAll(dbdata);

            if (cacheLanguage.equals(lang)) {
                poiCache.putAll(dbdata, 60 * 60);
            }
        }
        else {

            try {
                Map<Integer, LocalizedPOI> serverdata = protocolHelper.findPOIsByStringTrigger(type, data, lang, containerId);

                result.putAll(serverdata);

                if (cacheLanguage.equals(lang)) {
                    poiCache.putAll(serverdata, 60 * 60);
                }

                dbHelper.insertPOIs(serverdata.values());
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }

        return result;
    }

    /**
     * Returns null, not an empty list, for a null or one-character query and for any exception.
     * Otherwise the database answers offline and the server online.
     */
    public List<Integer> searchPOIs(String query, String langcode, Integer containerId)
    {
        List<Integer> result = null;

        if ((query != null) && (query.length() > 1)) { //minimal search query is two symbols

            try {
                if (isOffline) {
                    result = dbHelper.searchPOIs(query, langcode, containerId);
                }
                else {
                    result = protocolHelper.searchPOIs(query, langcode, containerId);
                }
            }
            catch (Exception ex) {
                SGLog.error("", ex);
            }
        }

        return result;
    }

    /**
     * Server-only paging through a container's POIs; offline it returns an empty map. Each page
     * fetched is cached and inserted into the database.
     */
    public Map<Integer, LocalizedPOI> loadPOIsPaged(Integer containerId, String lang, int limit, int pageNumber)
    {
        Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>();

        if (!isOffline) {

            try {
                Map<Integer, LocalizedPOI> serverdata = protocolHelper.getPOIsByContainerId(lang, containerId, limit,
                        pageNumber);

                result.putAll(serverdata);

                if (cacheLanguage.equals(lang)) {
                    poiCache.putAll(serverdata, 60 * 60);
                }

                dbHelper.insertPOIs(serverdata.values());
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }

        return result;
    }

    /**
     * Returns null when the server call fails, as opposed to an empty list from a successful
     * query.
     */
    public List<Integer> getPOIIdsByPriority(Integer containerId, String lang, int priority)
    {
        List<Integer> result = null;

        if (isOffline) {
            result = dbHelper.selectPOIIdsByPriority(containerId, lang, priority);
        }
        else {
            try {
                result = protocolHelper.getPOIIdsByPriority(containerId, lang, priority);
            }
            catch (ApiException e) {
                SGLog.e("DataProvider", "", e);
            }
            catch (ParseException e) {
                SGLog.e("DataProvider", "", e);
            }

        }

        return result;
    }
    
    
    /**
     * The ids are copied into an ArrayList because Arrays.asList is fixed-size, and removeAll in
     * the list overload would throw UnsupportedOperationException.
     */
    public Map<Integer, LocalizedContainer> getContainers(String lang, Integer... ids)
    {
    	return getContainers(new ArrayList<Integer>(Arrays.asList(ids)), lang); 
    }

    /**
     * Like getPOIs, but database hits are trusted only while fresh: a container stored more than a
     * day ago is returned now and still requested from the server. The ids list is modified in
     * place and ends with the ids no stage supplied.
     */
    public Map<Integer, LocalizedContainer> getContainers(List<Integer> ids, String lang)
    {
        Map<Integer, LocalizedContainer> result = new HashMap<Integer, LocalizedContainer>(ids.size());

        if (cacheLanguage.equals(lang)) { //get Containers from cache
        	
        	ids.removeAll(badIntKeys); 
            
            Map<Integer, LocalizedContainer> cached = containerCache.getAll(ids);

            result.putAll(cached);

            ids.removeAll(cached.keySet());
        }

        if (!ids.isEmpty()) { //get containers from local storage

            //get containers from local db
            
            Map<Integer, LocalizedContainer> dbdata = dbHelper.selectContainers(ids, lang);

            // Stale database rows are still put into the result, so they are returned if the
            // server call below fails.
            result.putAll(dbdata);
            
            //get valid ids then update containers from server

            for (Map.Entry<Integer, LocalizedContainer> container : dbdata.entrySet()) {

                // Example: persisted 25 hours ago gives 90,000,000 ms > 86,400,000, so the id
                // stays in ids for a server refresh; persisted 2 hours ago, it is removed.
                if ((System.currentTimeMillis() - container.getValue().getPersistDate()) <= DIGEST_EXPIRATION_TIME) {
                    ids.remove(container.getKey());
                }
            }
            
            if (cacheLanguage.equals(lang)) {
            	
                containerCache.putAll(dbdata, 60 * 60);
            }
        }

        boolean isPermanentError = false; 
        
        if (!ids.isEmpty() && !isOffline) { //get containers from server

            try {
                Map<Integer, LocalizedContainer> serverdata = protocolHelper.getContainers(lang, ids);

                result.putAll(serverdata);
                
                ids.removeAll(serverdata.keySet());

                if (cacheLanguage.equals(lang)) {
                    containerCache.putAll(serverdata, 60 * 60);
                }

                dbHelper.insertContainers(serverdata.values());
                
                // On success, ids the server did not return are recorded with no expiry.
                isPermanentError = true;
            }
            catch (ApiException e) {
            	isPermanentError = e.isPermanent();
            	SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }
        
        // Removes stale containers that were returned from the database, so an id is marked bad
        // only if nothing at all was found.
        ids.removeAll(result.keySet()); 
        
    	if (cacheLanguage.equals(lang) && !ids.isEmpty()) {
    		
    		badIntKeys.addAll(ids, isPermanentError? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
            
        	SGLog.debug("DataProvider: adding to BadObjects"+Arrays.toString(ids.toArray()));
        }

        return result;
    }

    
    /**
     * Copies the varargs into a resizable list, for the same reason as getContainers.
     */
    public Map<Integer, LocalizedContainer> cacheContainers(String lang, Integer... ids)
    {
    	return cacheContainers(new ArrayList<Integer>(Arrays.asList(ids)), lang); 
    }
    
    
    /**
     * Forces a server fetch, bypassing the cache, the database read and the bad-key set, and then
     * refreshes both the container cache and the database. Offline or on error, it returns an
     * empty map and records no bad ids.
     */
    public Map<Integer, LocalizedContainer> cacheContainers(List<Integer> ids, String lang)
    {
        Map<Integer, LocalizedContainer> result = new HashMap<Integer, LocalizedContainer>(ids.size());

        if (!ids.isEmpty() && !isOffline) { //get containers from server

            try {
                Map<Integer, LocalizedContainer> serverdata = protocolHelper.getContainers(lang, ids);

                result.putAll(serverdata);
                
                ids.removeAll(serverdata.keySet());

                if (cacheLanguage.equals(lang)) {
                    containerCache.putAll(serverdata, 60 * 60);
                }

                dbHelper.insertContainers(serverdata.values());
            }
            catch (ApiException e) {
            	e.isPermanent();
            	SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }
        
        return result;
    }
    
    
    
    public Map<Integer, LocalizedContainer> getAreas(String lang, Integer... ids)
    {
    	return getAreas(new ArrayList<Integer>(Arrays.asList(ids)), lang); 
    }
    

    /**
     * Same cache-database-server chain as getPOIs, but the server is asked for areas while the
     * results go into the container cache and the containers table. Unlike getContainers, database
     * rows are not checked for age.
     */
    public Map<Integer, LocalizedContainer> getAreas(List<Integer> ids, String lang)
    {
        Map<Integer, LocalizedContainer> result = new HashMap<Integer, LocalizedContainer>(ids.size());

        if (cacheLanguage.equals(lang)) { //get areas from cache

        	ids.removeAll(badIntKeys); 
        	
            Map<Integer, LocalizedContainer> cached = containerCache.getAll(ids);

            result.putAll(cached);

            ids.removeAll(cached.keySet());
        }

        if (!ids.isEmpty()) { //get areas from local db

            Map<Integer, LocalizedContainer> dbdata = dbHelper.selectContainers(ids, lang);

            result.putAll(dbdata);

            ids.removeAll(dbdata.keySet());

            if (cacheLanguage.equals(lang)) {
                containerCache.putAll(dbdata, 60 * 60);
            }
        }

        // It stays false on success, so ids the server did not return are recorded for 30 seconds
        // only; only a permanent ApiException gives them no expiry.
        boolean isPermanentError = false; 
        
        if (!ids.isEmpty() && !isOffline) { //get areas from server

            try {
                Map<Integer, LocalizedContainer> serverdata = protocolHelper.getAreas(lang, ids);

                result.putAll(serverdata);

                ids.removeAll(serverdata.keySet()); //if containers not contained on server

                if (cacheLanguage.equals(lang)) {
                    containerCache.putAll(serverdata, 60 * 60);
                }

                dbHelper.insertContainers(serverdata.values());
            }
            catch (ApiException e) {
            	isPermanentError = e.isPermanent();
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }

        if (cacheLanguage.equals(lang) && !ids.isEmpty()) { //store not-founded ids for this session
        	
        	badIntKeys.addAll(ids, isPermanentError? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
            
        	SGLog.debug("DataProvider: adding to BadObjects"+Arrays.toString(ids.toArray())); 
        }

        return result;
    }

    
    
    /**
     * Returns a finished future when the file already exists or cannot be fetched; otherwise it
     * returns the pending or newly started download task. Calls for the same POI while a download
     * runs receive the same task. The future's value is the audio file, or null when the download
     * failed.
     */
    public Future<File> getAudioFileAsync(final LocalizedPOI poi, final String format)
    {
    	SGLog.d(TAG, "start getting audio for "+poi.toString());
    	
        Future<File> result = null;
        
        // The helper decides where the POI's audio lives, whether or not it has been downloaded;
        // existence on disk is the cache test.
        final File audioFile = dbHelper.getAudioFile(poi);
        
        if (audioFile.exists()) {
        	result = new DummyFuture<File>(audioFile);
        }
        else {
        	// Offline or already-bad audio yields a future holding null. The id is marked again
        	// with no expiry, so later calls skip the network until clearBadObjects; offline, it
        	// is marked for a while only, so it is fetched once the app is back online.
        	if(isOffline || isBadObject(poi.getAudioId())) {
        		
        		// An already-completed future holding null, so callers can call get() without
        		// blocking.
        		result = new DummyFuture<File>(null);
        		
        		badIntKeys.add(poi.getAudioId(), isOffline ? DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT : INFINITE_EXPIRATION_TIMEOUT);
            	
            	SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());
        	}
        	else {
	            // Locking the map across get and put keeps two threads from both missing the entry
	            // and starting two downloads for the same POI.
	            synchronized (pendingAudioFiles) {
	                
	            	FutureTask<File> task = pendingAudioFiles.get(poi);
	               
	            	if(null == task){
	                    try {
	                    	task = new FutureTask<File>(new Callable<File>()
	                        {
	    						public File call() throws Exception
	    	                    {
	    	                        // This call is outside the inner try, so an exception from it
	    	                        // surfaces from Future.get as an ExecutionException and
	    	                        // nothing is marked bad.
	    	                        String url = protocolHelper.getAudioURL(poi.getAudioId(), format);
	    	                        
	    	                        try {                        
	    	                            // A FileNotFoundException from loadBinaryToFile is an
	    	                            // IOException and so is handled by the catch below.
	    	                            loadBinaryToFile(url, audioFile);
	    	                            return audioFile;
	    	                        }
	    	                        catch (IOException err) {
	    	                        	badIntKeys.add(poi.getAudioId());
	    	                        	SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());
	    	                            
	    	                            return null;
	    	                        }
	    	                        catch (ApiException err) {
	    	                        	badIntKeys.add(poi.getAudioId(), err.isPermanent()? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
	    	                            SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());	
	    	                            
	    	                            return null;
	    	                        }
	    	                    }
	    	
	    	                    // FutureTask calls done() after success, failure or cancellation,
	    	                    // so the pending entry is always released and a later request
	    	                    // checks the file again.
	    	                    protected void done()
	    	                    {
	        	                	pendingAudioFiles.remove(poi);
	        	            	}
	                        });	                    
	                    
	                    // The entry is registered before the task is submitted, so a second caller
	                    // arriving while it is queued reuses it.
	                    pendingAudioFiles.put(poi, task); 
	                    result = task;
	                    
	                    // With all 8 threads busy and 20 tasks queued, execute throws
	                    // RejectedExecutionException. The catch below then marks the audio id bad
	                    // for 30 seconds, removes the pending entry and returns a future holding
	                    // null in place of the task that never runs.
	                    executor.execute(task);
	                    
	                }
	                catch (Exception err) {
	                	badIntKeys.add(poi.getAudioId(), DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
	                    SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());
	                    
	                    pendingAudioFiles.remove(poi);
	                    result = new DummyFuture<File>(null);
	                }            	
	            } else {
	            	// Another request for this POI is still running, so its task is shared.
	            	result = task;
	            }
	            }
        	}
        }
        SGLog.d(TAG, "finish getting audio for "+poi.toString());
        return result;
    }

    /**
     * Blocking form of getAudioFileAsync. It downloads on the calling thread and returns the file, or
     * null when offline, when the id is marked bad, or when the download failed.
     */
    public File getAudioFile(final LocalizedPOI poi, final String format)
    {
    	SGLog.d(TAG, "start getting audio for "+poi.toString());
    	
        File result = null;
        
        final File audioFile = dbHelper.getAudioFile(poi);

        if (audioFile.exists()) {
            result = audioFile;
        }
        else {

        	// Unlike the async form, this branch marks the audio id with no expiry even when the
        	// cause is being offline; result stays null.
        	if(isOffline || isBadObject(poi.getAudioId())) {
        		
        		badIntKeys.add(poi.getAudioId(), INFINITE_EXPIRATION_TIMEOUT);
            	SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());
        	}
        	else {
	            FutureTask<File> task;
	            // The download below runs on the calling thread while the map lock is held, so
	            // other audio requests, synchronous or async, wait until it finishes.
	            synchronized (pendingAudioFiles) {
	                
	            	// A task found here was started by getAudioFileAsync; it is not rerun, and
	            	// task.get() below waits for its result.
	            	task = pendingAudioFiles.get(poi);
	               
	            	if(null == task){
	                    try {
	                    	task = new FutureTask<File>(new Callable<File>()
	                        {
	     						public File call() throws Exception
	     	                    {
	     	                        String url = protocolHelper.getAudioURL(poi.getAudioId(), format);
	     	                        
	     	                        try {                        
	     	                            loadBinaryToFile(url, audioFile);
	     	                            return audioFile;
	     	                        }
	     	                        catch (IOException err) {
	     	                        	badIntKeys.add(poi.getAudioId());
	     	                        	SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());
	     	                            
	     	                            return null;
	     	                        }
	     	                        catch (ApiException err) {
	     	                        	badIntKeys.add(poi.getAudioId(), err.isPermanent()? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
	     	                            SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());	
	     	                            
	     	                            return null;
	     	                        }
	     	                    }
	                        });	                    
	                    
	                    pendingAudioFiles.put(poi, task);
	                    
	                    // Runs call() synchronously; its result or exception is stored in the task
	                    // and read through task.get().
	                    task.run();
	                }
	                catch (Exception err) {
	                	badIntKeys.add(poi.getAudioId(), DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
	                    SGLog.debug("DataProvider: adding to BadObjects audio "+poi.getAudioId());
	                    
	                    SGLog.error(SGLog.LogGroup.STORAGE, "READ_DATA", null, err);
	                }
	                finally {
	                    // Removes the entry even when the task came from getAudioFileAsync and is
	                    // still running, which lets a later call start a second download for that
	                    // POI.
	                    pendingAudioFiles.remove(poi);
	                }            	
	            }
	            
	            }
	            try {
                    // Returns the downloaded file, or null when call() handled an error; an
                    // exception thrown by getAudioURL arrives as an ExecutionException and leaves
                    // result null.
                    result = task.get();
                }
                catch (InterruptedException e) {
                    SGLog.error(SGLog.LogGroup.NETWORK, "GET_DATA", null, e);
                }
                catch (ExecutionException e) {
                    SGLog.error(SGLog.LogGroup.NETWORK, "GET_DATA", null, e);
                }
        	}

        }

        // Offline, audio can only come from disk, so a missing file here means the package was
        // never cached.
        if (result == null && isOffline) {
            SGLog.e(TAG, "Incorrect state: audio for POI " + poi.toString() + "is missing in offline mode", null);
        }
        
        SGLog.d(TAG, "finish getting audio for "+poi.toString()+"; Result = "+ (result == null ? null : result.getName()+" exists="+result.exists()));
        
        return result;
    }

    /**
     * The directory is created even when offline. The return value is true only when online and
     * ZipDecompressor reports that the whole archive was unpacked.
     */
    public boolean cacheAudioPackage(Integer containerId, String lang, String format, Cancelable cancelable)
    {
        boolean result = false;

        File audioDirectory = dbHelper.getAudioDirectory(containerId, lang, format);

        if (!audioDirectory.exists()) {
            audioDirectory.mkdirs();
        }

        if (!isOffline) {
            String url = protocolHelper.getAudioPackageURL(containerId, lang, format);

            result = unzipUrlToDirectory(url, audioDirectory, cancelable);
        }

        return result;
    }

    /**
     * Returns -1 when offline or when the server call fails; otherwise it returns whatever content
     * length the server reports for the package URL.
     */
    public long sizeOfAudioPackage(Integer containerId, String lang, String format)
    {
        long result = -1;

        if (!isOffline) {

            String url = protocolHelper.getAudioPackageURL(containerId, lang, format);

            try {
                result = protocolHelper.getContentLength(url);
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", "Exception in sizeOfAudioPackage", e);
            }
        }

        return result;
    }

    /**
     * Reads the cached file first. Otherwise it downloads the bytes once, stores them through the
     * helper, and decodes them from memory rather than rereading the file. Returns null offline,
     * for bad ids, on ApiException, or when BitmapFactory cannot decode the data.
     */
    public Bitmap getPicture(Integer pictureId, int width, int height, String lang, Integer containerId)
    {
        Bitmap result = null;

        File pictureFile = dbHelper.getPictureFile(pictureId, lang, containerId, width, height);

        if (pictureFile.exists()) {

            result = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
        }
        else {
        	
        	if(!isOffline && !isBadObject(pictureId)) {
        	
	            try {
	                byte[] pictureBytes = protocolHelper.getPicture(pictureId, width, height);
	
	                dbHelper.insertPicture(pictureId, lang, containerId, pictureBytes, width, height);
	
	                result = BitmapFactory.decodeByteArray(pictureBytes, 0, pictureBytes.length);
	            }
	            catch (ApiException e) {
	            	// Only ApiException is caught here; other runtime failures from the protocol
	            	// helper or the database propagate to the caller.
	            	badIntKeys.add(pictureId, e.isPermanent()? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
	            	SGLog.debug("DataProvider: adding to BadObjects picture "+pictureId);
	            	
	                SGLog.error(SGLog.LogGroup.NETWORK, "GET_DATA", "Exception in getPicture", e);
	            }
        	}
        }

        return result;
    }

    /**
     * Writes straight to the picture's file through loadBinaryToFile and does not consult the
     * bad-key set first. Returns true if the file already exists or the download completed without
     * exception.
     */
    public boolean cachePicture(Integer pictureId, int width, int height, String lang, Integer containerId)
    {
        boolean result = false;

        File pictureFile = dbHelper.getPictureFile(pictureId, lang, containerId, width, height);

        if (pictureFile.exists()) {
            result = true; // already cached
        }
        else {
            if (!isOffline) {
                try {
                    String url = protocolHelper.getPictureURL(pictureId, width, height);

                    loadBinaryToFile(url, pictureFile);

                    result = true;
                }
                catch (ApiException e) {
                	badIntKeys.add(pictureId, e.isPermanent()? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
                	SGLog.debug("DataProvider: adding to BadObjects picture "+pictureId);
                	
                    SGLog.error(SGLog.LogGroup.NETWORK, "GET_DATA", "Exception in cachePicture", e);
                }
                catch (FileNotFoundException e) {
                	// Raised when the temporary download file cannot be opened, so this failure is
                	// also kept for 30 seconds only.
                	badIntKeys.add(pictureId, DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
                	SGLog.debug("DataProvider: adding to BadObjects picture "+pictureId);
                	
                	SGLog.error(SGLog.LogGroup.NETWORK, "GET_DATA", "Exception in cachePicture", e);
                }
            }
        }

        return result;
    }

    /**
     * Width and height only shape the package URL; the target directory depends on language and
     * container alone, so packages of different sizes unpack into the same place.
     */
    public boolean cachePicturePackage(Integer containerId, int width, int height, String lang, Cancelable cancelable)
    {
        boolean result = false;

        File pictureDirectory = dbHelper.getPictureDirectory(lang, containerId);

        if (!pictureDirectory.exists()) {
            pictureDirectory.mkdirs();
        }

        if (!isOffline) {
            String url = protocolHelper.getPicturePackageURL(containerId, width, height);

            result = unzipUrlToDirectory(url, pictureDirectory, cancelable);
        }

        return result;
    }

    public long sizeOfPicturePackage(Integer containerId, int width, int height, String lang)
    {
        long result = -1;

        if (!isOffline) {

            String url = protocolHelper.getPicturePackageURL(containerId, width, height);

            try {
                result = protocolHelper.getContentLength(url);
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", "Exception in sizeOfPicturePackage", e);
            }
        }

        return result;
    }

    /**
     * Map tiles for the zoom range are unpacked into the container's map directory; false when
     * offline or when unzipping fails.
     */
    public boolean cacheMapPackage(String mapName, Integer containerId, int minZoom, int maxZoom, Cancelable cancelable)
    {
        boolean result = false;

        File mapDirectory = dbHelper.getMapDirectory(containerId);

        if (!mapDirectory.exists()) {
            mapDirectory.mkdirs();
        }

        if (!isOffline) {
            String url = protocolHelper.getMapPackageURL(mapName, containerId, minZoom, maxZoom);

            result = unzipUrlToDirectory(url, mapDirectory, cancelable);
        }

        return result;
    }

    public long sizeOfMapPackage(String mapName, Integer containerId, int minZoom, int maxZoom)
    {
        long result = -1;
        
        if (!isOffline) {

            String url = protocolHelper.getMapPackageURL(mapName, containerId, minZoom, maxZoom);

            try {
                result = protocolHelper.getContentLength(url);
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", "Exception in sizeOfMapPackage", e);
            }
        }

        return result;
    }

    /**
     * Map tiles have no bad-key tracking, so a missing tile is requested again on every call while
     * online.
     */
    public boolean cacheMapTile(String mapName, int x, int y, int z, Integer containerId)
    {
        boolean result = false;

        File tileFile = dbHelper.getMapTileFile(x, y, z, containerId);

        if (tileFile.exists()) {
            result = true; // already cached
        }
        else {
            if (!isOffline) {
                try {
                    String url = protocolHelper.getMapTileURL(mapName, x, y, z, containerId);

                    loadBinaryToFile(url, tileFile);

                    result = true;
                }
                catch (ApiException e) {
                    SGLog.error(LogGroup.NETWORK, "GET_DATA", "Exception in cachePicture", e);
                }
                catch (FileNotFoundException e) {
                    SGLog.error(LogGroup.NETWORK, "GET_DATA", "Exception in cacheMapTile", e);
                }
            }
        }

        return result;
    }

    /**
     * Same flow as getPicture: decode from disk if present, else fetch the bytes, store them and
     * decode them from memory; null offline, on ApiException, or when the data is not a decodable
     * image.
     */
    public Bitmap getMapTile(String mapName, int x, int y, int z, Integer containerId)
    {
        Bitmap result = null;

        File tileFile = dbHelper.getMapTileFile(x, y, z, containerId);

        if (tileFile.exists()) {

            result = BitmapFactory.decodeFile(tileFile.getAbsolutePath());
        }
        else {
            if (!isOffline) {

                try {
                    byte[] tileBytes = protocolHelper.getMapTile(mapName, x, y, z, containerId);

                    dbHelper.insertMapTile(x, y, z, containerId, tileBytes);

                    result = BitmapFactory.decodeByteArray(tileBytes, 0, tileBytes.length);
                }
                catch (ApiException e) {
                    SGLog.error(LogGroup.NETWORK, "GET_DATA", "Exception in getMapTile", e);
                }
            }
        }

        return result;
    }
    
    /**
     * Requests a one-tile range: top = bottom = the key's y and left = right = the key's x, so
     * getPOILists expects exactly one list.
     */
    public Map<TileKey, POIList> getPOIList(TileKey key, Integer containerId) 
    {
    	return getPOILists(key.getY(), key.getX(), key.getY(), key.getX(), key.getZ(), containerId);
    }
    
    /**
     * Unconditional server load for a tile range, bypassing the cache and database reads; it
     * refreshes both and returns an empty map offline or on error.
     */
    public Map<TileKey, POIList> loadPOILists(int top, int left, int bottom, int right, int zoom, Integer containerId)
    {
        Map<TileKey, POIList> result = new HashMap<TileKey, POIList>();
        
        if (!isOffline) {
            try {
                Map<TileKey, POIList> serverdata = protocolHelper.getPOILists(top, left, bottom, right, zoom, containerId);

                result.putAll(serverdata);

                poilistCache.putAll(serverdata, 60 * 60);
                
                dbHelper.insertPOILists(serverdata.values());
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }

        return result;
    }

    /**
     * Answers from the cache only if it holds every tile of the range. Otherwise the whole range
     * is read from the database and, if still incomplete and online, from the server; partial
     * ranges are never requested tile by tile.
     */
    public Map<TileKey, POIList> getPOILists(int top, int left, int bottom, int right, int zoom, Integer containerId)
    {
        Map<TileKey, POIList> result = new HashMap<TileKey, POIList>();
        
        // Number of tiles in the inclusive range. Example: left 3 to right 4 and top 7 to bottom 9
        // gives (4-3+1)*(9-7+1) = 2*3 = 6.
        int requestedListCount = (right - left + 1) * (bottom - top + 1);

        //try to fill result from cache data        
        cacheScan:
        for (int x = left; x <= right; x++) {
            for (int y = top; y <= bottom; y++) {
                
            	TileKey key = new TileKey(x, y, zoom);
            	
                // A cache miss on a tile not marked bad ends the scan early; a bad tile is skipped
                // but still leaves the count short, so the database is consulted anyway.
                POIList poiList = poilistCache.get(key);
                
                if (poiList != null) {
                    // The entry is stored under the list's own key field; if that differed from
                    // the requested key, the count would not match and the lookup would fall
                    // through.
                    result.put(poiList.key, poiList);
                } else if (!isBadObject(key)) {
                	//We are missing the point where not all POI lists are available (we need to load whole range in case we have at least one missing) 
                    break cacheScan; 
                }
            }
        }

        //try to fill result from database
        if (result.size() != requestedListCount) {
            // Database and server results overwrite cached entries for the same tiles and replace
            // them in the cache.
            Map<TileKey, POIList> dbData = dbHelper.selectPOIList(containerId, top, left, bottom, right, zoom);
            
            result.putAll(dbData);
            
            poilistCache.putAll(dbData, 60 * 60);
        }
        
        //try to load lists from server
        if (result.size() != requestedListCount && !isOffline) {
            try {
                
                Map<TileKey, POIList> serverdata = protocolHelper.getPOILists(top, left, bottom, right, zoom, containerId);
                result.putAll(serverdata);

                poilistCache.putAll(serverdata, 60 * 60);
                dbHelper.insertPOILists(serverdata.values());
            }
            catch (ApiException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }

        return result;
    }

    /**
     * Looks in the cache, then the database in the current cacheLanguage, then the server. Any
     * null outcome, including offline, marks the id bad: with no expiry for a permanent
     * ApiException, otherwise for 30 seconds. The bad set is not checked before the lookup.
     */
    public MWikiPage getMWikiPage(Integer id, Integer containerId)
    {
        MWikiPage result = wikiCache.get(id);

        if (result == null) {
            result = dbHelper.selectMWikiPage(id, containerId, cacheLanguage);
            
            if(result != null) {
            	wikiCache.put(id, result, 60 * 60);
            }
        }

        boolean isPermanentError = false;
        
        if (result == null && !isOffline) {
            try {
                result = protocolHelper.getMWikiPage(id, containerId);

                if (result != null) {
                    wikiCache.put(id, result, 60 * 60);
                    dbHelper.insertMWikiPage(result, containerId);
                }
            }
            catch (ApiException e) {
            	isPermanentError = e.isPermanent();
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
            catch (ParseException e) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
            }
        }

        if (result == null) {
        	badIntKeys.add(id, isPermanentError? INFINITE_EXPIRATION_TIMEOUT : DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
           	SGLog.debug("DataProvider: adding to BadObjects wikiPage "+id);
        }
        
        return result;
    }

    /**
     * Swallows every exception from getDigestOrThrow and returns null instead.
     */
    public Digest getDigest()
    {
        Digest result = null;
        try {
            result = getDigestOrThrow();
        }
        catch (Exception e) {
        }
        return result;
    }
  
    /**
     * The configured digest type picks the source. "built_in" reads the file "digest" in the
     * settings directory, and "built_in_apk" reads a raw app resource; both get the current time
     * as creation date. Any other type uses the database copy while under a day old, then the
     * server, then the expired database copy.
     */
    public Digest getDigestOrThrow() throws Exception
    {
        Digest result = null;

        if ("built_in".equals(SGConstants.APP_CONFIG.getDigestType()) || "built_in_apk".equals(SGConstants.APP_CONFIG.getDigestType())) {
            try {
                if ("built_in".equals(SGConstants.APP_CONFIG.getDigestType())) {
                    result = new Digest(readFileInputStreamAndClose(new FileInputStream(
                            new File(getSettingsDirectory(), "digest"))), new Date());
                } else {
                    if ("built_in_apk".equals(SGConstants.APP_CONFIG.getDigestType())) {
                        result = new Digest(readFileInputStreamAndClose(
                                context.getResources().openRawResource(R.raw.digest_built_in)), new Date());
                    }
                }
            } catch (SecurityException e) {
                // Each catch logs under the security group and rethrows the same exception; the
                // specific types only choose the message.
                SGLog.error(SGLog.LogGroup.SECURITY, "GET_DATA", "Can't verify digest", e);
                throw e;
            } catch (IOException e) {
                SGLog.error(SGLog.LogGroup.SECURITY, "GET_DATA", "Can't read built in digest ", e);
                throw e;
            } catch (Exception e) {
                SGLog.error(SGLog.LogGroup.SECURITY, "GET_DATA", "Can't read built in digest ", e);
                throw e;
            }
        } else {

            Digest dbData = dbHelper.getDigest();

            // Example: a digest created 23 hours earlier is 82,800,000 ms old, under 86,400,000,
            // so it is used without contacting the server.
            if ((dbData != null) && ((new Date().getTime() - dbData.getCreationDate().getTime()) < DIGEST_EXPIRATION_TIME)) {
                result = dbData;
            }

            if ((result == null) && !isOffline) {

                try {
                    result = protocolHelper.getDigest();

                    // Only a non-null server digest is stored, so a null answer falls back to the
                    // expired database copy below.
                    if (result != null) {
                        dbHelper.insertDigest(result);
                    }
                }
                catch (ApiException e) {
                    SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
                    throw e;
                }
                catch (ParseException e) {
                    SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
                    throw e;
                }
            }

            if (result == null) {
                result = dbData; // can return expired data if no internet connection present
            }
        }

        return result;
    }
    
    
    /**
     * The data is decoded first, so a value DigestLicense rejects throws before anything is
     * written; only accepted data is saved to the "license" file in the settings directory.
     */
    public DigestLicense setLicenseData(String data) throws Exception {
        DigestLicense dl = DigestLicense.decode(data, context);
            writeFile(new File(getSettingsDirectory(), "license"), data);
        return dl;
    }
    
    /**
     * Reads back the stored license text and decodes it again on every call. A missing file throws
     * FileNotFoundException.
     */
    public DigestLicense getLicenseData() throws Exception {
        return DigestLicense.decode(readFileInputStreamAndClose(new FileInputStream(
                new File(getSettingsDirectory(), "license"))), context);
    }
    
    /**
     * Builds <external storage>/Android/data/<package name>/settings; the directory is not created
     * here.
     */
    private File getSettingsDirectory(){
    	File externalPath = Environment.getExternalStorageDirectory();
    	File settingsDirectory = new File(externalPath.getAbsolutePath()+"/Android/data/"+context.getPackageName()+"/settings");
    	return settingsDirectory;
    }
    
    /**
     * Joins lines with no separator, so "ab\ncd" becomes "abcd". The stream passed in is closed in
     * every case, even if reading fails.
     */
    private String readFileInputStreamAndClose(InputStream fis) throws IOException {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } finally {
            fis.close();
        }
    }
    
    private void writeFile(File file, String text) throws IOException {
        File folder = file.getParentFile();
        // If the folder neither exists nor can be created, the method returns without writing and
        // without an exception.
        if(folder.exists() || folder.mkdirs()){
            FileWriter writer = null;
            try {
                writer = new FileWriter(file);
                writer.write(text);
            } catch (IOException e) {
                SGLog.e(TAG, "writeFile", e);
                throw e;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        SGLog.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }


    public String executePostRequest(String url, Map<String, String> formData) 
            throws ApiException, SGStorageException 
    {
        return executePostRequest(url, formData, false);
    }
    
    /**
     * With useCache, an unexpired cache file is tried first, then the server when online, and
     * finally the cache file even if expired. A server ApiException is thrown before that last
     * fallback is reached.
     */
    public String executePostRequest(String url, Map<String, String> formData, boolean useCache) 
            throws ApiException, SGStorageException
    {
        String result = null;

        FileDataSource cache = null;
        // Map.hashCode is the sum of its entry hashes, so equal form maps give the same key
        // regardless of insertion order; the key does not include the form values themselves.
        String URLWithParamsCacheKey = url + "_" + formData.hashCode() + "_";
        if (useCache) {
            cache = dbHelper.getCacheFileForURL(URLWithParamsCacheKey);
            if (cache != null && cache.getFile().exists() && cache.notExpired()) {
                try {                    
                    result = cache.read();
                } catch (IOException e) {                    
                    SGLog.error("", e);
                }
            }
        }
        if (result == null && !isOffline) {
            result = protocolHelper.executePostRequest(url, formData);
            if (useCache) {
                cache.write(result);
            }
        }

        if (result == null && useCache) { 
            try {                    
                result = cache.read();
            } catch (IOException e) {                    
                SGLog.error("", e);
            }       
        }

        return result;
    }
    
    public String getURLContent(String url) throws ApiException, SGStorageException
    {
    	return getURLContent(url, false); 
    }
    
    /**
     * Same cache-then-server-then-stale-cache order as executePostRequest, but isOffline is not
     * checked. A cache file that fails to read is deleted, and a final null result marks the URL
     * bad for 30 seconds.
     */
    public String getURLContent(String url, boolean useCache) throws ApiException, SGStorageException
    {
        String result = null;

        FileDataSource cache = null;
        if (useCache) {
            cache = dbHelper.getCacheFileForURL(url);
            if (cache != null && cache.getFile().exists() && cache.notExpired()) {
                try {                    
                    result = cache.read();
                } catch (IOException e) {                    
                    SGLog.error("", e);
                    cache.getFile().delete();
                }
            }
        }
        
        if (result == null) {
            result = protocolHelper.getUrlContent(url);
            if (useCache) {
                cache.write(result);
            }
        }

        if (result == null && useCache) { 
            try {                    
                result = cache.read();
            } catch (IOException e) {                    
                SGLog.error("", e);
                cache.getFile().delete();
            }       
        }
        
        if (result == null) {
            addBadObject(url, DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
        }

        return result;
    }

    /**
     * Returns the cached file for the URL, downloading it only when forced or absent; an existing
     * file is returned without a network call. Any failure marks the URL bad for 30 seconds,
     * deletes the cache file and returns null.
     */
    public File cacheURLContent(String url, boolean forceRewrite)
    {
        File cacheFile = null;
        
        FileDataSource cache = null;
        try {
            cache = dbHelper.getCacheFileForURL(url);
            if (forceRewrite || !cache.getFile().exists()) {
                loadBinaryToFile(url, cache.getFile());
            }
           
            cacheFile = cache.getFile();
        
        } catch (Exception e) {
            SGLog.error("", e);
            addBadObject(url, DEFAULT_BAD_OBJECTS_EXPIRATION_TIMEOUT);
            if (cache != null && cache.getFile() != null) {
                cache.getFile().delete();
            }
        }
        
        return cacheFile;
    }
    
    public void loadBinaryToFile(String url, File file) throws FileNotFoundException, ApiException
    {
    	loadBinaryToFile(url, file, false);
    }
    
    /**
     * Offline, and without ignoreOfflineMode, it does nothing and throws nothing. The existing
     * target is deleted before the download, so a failed download leaves no target file, only the
     * partial temporary file.
     */
    public void loadBinaryToFile(String url, File file, boolean ignoreOfflineMode) throws FileNotFoundException, ApiException
    {
        if (!isOffline || ignoreOfflineMode) {
            OutputStream os = null;

            File parent = file.getParentFile();
            // Streaming into "<name>.download" and renaming afterwards keeps a partly written file
            // from ever appearing under the final name, which the file-exists checks elsewhere
            // treat as complete.
            File tmpFile = new File(parent, file.getName() + ".download");

            try {
                if (file.exists()) {
                    file.delete();
                }

                if (parent.exists() || parent.mkdirs()) {
                    os = new BufferedOutputStream(new FileOutputStream(tmpFile), DEFAULT_BUFFER_SIZE);

                    protocolHelper.loadBinaryByURL(url, os);

                    tmpFile.renameTo(file);
                }

            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    }
                    catch (IOException e) {
                        SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
                    }
                }
            }
        }
    }

    public boolean unzipUrlToDirectory(String url, File directory, Cancelable cancelable)
    {
        boolean result = false;

        if (!isOffline) {
            CancelableInputStream is = null;
            try {
                is = protocolHelper.getURLInputStream(url);
                // The Cancelable is attached to the stream before unzipping, so cancellation
                // reaches the decompressor through the stream it reads. Any exception yields
                // false, and the stream is closed in every case.
                if (is != null) {
                    is.setCancelable(cancelable);
                    result = ZipDecompressor.unzip(is, directory);
                }
            }
            catch (Exception ex) {
                SGLog.error(LogGroup.NETWORK, "GET_DATA", null, ex);
            }
            finally {
                if (is != null) {
                    try {
                        is.close();
                    }
                    catch (IOException e) {
                        SGLog.error(LogGroup.NETWORK, "GET_DATA", null, e);
                    }
                }
            }
        }
        
        return result;
    }

    /**
     * Supplied by callers of the package methods and passed on to the download stream in
     * unzipUrlToDirectory.
     */
    public interface Cancelable
    {
        boolean isCancelled();
    }
    
    
    /**
     * A Future that is already complete when created, used for results known at once: an existing
     * file, or null when nothing can be fetched. Both get methods return immediately, ignoring any
     * timeout.
     */
    private final class DummyFuture<T> implements Future<T>
    {
    	private final T result;
    	
		public DummyFuture(T result) {
			this.result = result;
		}
		
		/**
		 * There is nothing running to stop; it returns true, while isCancelled still reports
		 * false.
		 */
		public boolean cancel(boolean mayInterruptIfRunning) { return true; }
		public T get() throws InterruptedException, ExecutionException { return result; }
		public T get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException,
				TimeoutException { return result; }
		public boolean isCancelled() { return false; }	
		public boolean isDone() { return true; }
    }
}
