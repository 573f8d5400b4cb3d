/*
 * Stores and loads guide content for an Android app in two places under one storage root:
 * containers, POIs, per-tile POI lists and wiki pages go in a SQLite database, while audio,
 * pictures, map tiles, walk files and a digest go in files under a "data" subdirectory.
 * createHelper chooses the root on external storage and wraps the context so the database file is
 * created in that root as well. Each insert method fills ContentValues and passes them to
 * insertOrReplace, so a row with the same unique key replaces the old one. Each select method runs
 * a query, turns rows into objects through readContainer, readPOIList or readPOI, and closes the
 * cursor. File locations are built from directory and dataSubDirectory, which the constructor sets
 * once, so every path getter and its matching writer must build the same layout.
 */
package net.obdemex.sg.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.CollectionsExt;
import net.obdemex.sg.FileUtils;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGException;
import net.obdemex.sg.SGExceptions;
import net.obdemex.sg.data.ContainerMetaInfo;
import net.obdemex.sg.data.Digest;
import net.obdemex.sg.data.ExcursionTrack;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.MLTSettings;
import net.obdemex.sg.data.MWikiPage;
import net.obdemex.sg.data.MapDescription;
import net.obdemex.sg.data.POIList;
import net.obdemex.sg.data.Serializator;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.log.SGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from createHelper, because the constructor is private. SQLiteOpenHelper
 * compares DATABASE_VERSION with the version stored in the file to decide whether to call onCreate
 * or onUpgrade.
 */
public class SGSQLiteHelper extends SQLiteOpenHelper {
   private static final String TAG = SGSQLiteHelper.class.getName();

   /**
    * DEFINITIONS
    */
   private static final String DATABASE_NAME = "excursia.db";
   /**
    * A database at or below this version lacks the museum-release columns, and onUpgrade adds all
    * of them in one block.
    */
   private static final int DATABASEVERSION_BEFORE_MUSEUMRELEASE = 43;
   /**
    * Raising this value makes SQLiteOpenHelper call onUpgrade on an existing file with the stored
    * version as oldversion. A new file goes through onCreate only.
    */
   private static final int DATABASE_VERSION = 46;
   /**
    * Buffer size for the BufferedOutputStream used by insertAudio, insertPicture and
    * insertMapTile.
    */
   private static final int DEFAULT_BUFFER_SIZE = 8192;

   private static final String CONTAINERS_TABLE_NAME = "containers";
   private static final String POI_LIST_TABLE_NAME = "poi_lists";
   private static final String POIS_TABLE_NAME = "pois";
   private static final String WIKI_TABLE_NAME = "wikis";
   private static final String SETTINGS_TABLE_NAME = "settings";

   /**
    * The unique key is (id, lang), so there is one row per container per language, and
    * insertOrReplace relies on it to overwrite. The BLOB columns hold Serializator output; tracks,
    * map_description, mlt_settings and meta_information hold JSON text; persist_date holds
    * milliseconds. The tab characters inside the string are plain whitespace to SQLite.
    */
   private static final String CREATE_CONTAINERS_TABLE_QUERY = "CREATE TABLE "
         + CONTAINERS_TABLE_NAME + " ("
         + "                _id INTEGER PRIMARY KEY,"
         + "                _status VARCHAR,"
         + "                id INTEGER NOT NULL,"
         + "                area_id INTEGER NOT NULL,"
         + "                lang VARCHAR NOT NULL,"
         + "                name VARCHAR,"
         + "                type SMALLINT,"
         + "                zone BLOB,"
         + "                position_lat FLOAT,"
         + "                position_lng FLOAT," + "                relations BLOB,"
         + "                prefset BLOB," + "                description VARCHAR,"
         + "                icon BLOB,"
         + "                tracks VARCHAR," + "                map_description VARCHAR,"
         + "                map_zone BLOB," + "                picture_id INTEGER,"
         + "                qrcode_enabled INTEGER,"
         + "                number_enabled INTEGER,"
         + "                map_enabled INTEGER," + "                gps_enabled INTEGER,"
         + "                unlocode VARCHAR," + "                mlt_settings VARCHAR,"
         + "\t\t       meta_information VARCHAR, "
         + "\t       persist_date INTEGER,"
         + "                CONSTRAINT containers_pk UNIQUE (id, lang));";

   /**
    * The unique key is (id, lang), and container_id is not part of it. string_triggers is plain
    * text so that selectPOIsByStringTrigger can match it with LIKE.
    */
   private static final String CREATE_POIS_TABLE_QUERY = "CREATE TABLE "
         + POIS_TABLE_NAME + " (" + "                _id INTEGER PRIMARY KEY,"
         + "                _status VARCHAR,"
         + "                id INTEGER NOT NULL,"
         + "                lang VARCHAR NOT NULL,"
         + "                name VARCHAR,"
         + "                description VARCHAR," + "                type SMALLINT,"
         + "                priority SMALLINT," + "                weight INTEGER,"
         + "                position_lat FLOAT,"
         + "                position_lng FLOAT,"
         + "                relations BLOB," + "                icon SMALLINT,"
         + "                wiki_id INTEGER,"
         + "                preferences INTEGER," + "                triggers BLOB,"
         + "                string_triggers VARCHAR," + "                audio_id INTEGER,"
         + "                container_id INTEGER," + "                picture_id INTEGER,"
         + "                CONSTRAINT pois_pk UNIQUE (id, lang));";

   /**
    * Rows are keyed by container and tile coordinates only, with no language column. The three
    * BLOBs are parallel integer lists written by Serializator.serializeIntList.
    */
   private static final String CREATE_POI_LIST_TABLE_QUERY = "CREATE TABLE "
         + POI_LIST_TABLE_NAME + " ("
         + "                _id INTEGER PRIMARY KEY,"
         + "                _status VARCHAR,"
         + "                container_id INTEGER NOT NULL,"
         + "                tile_x INTEGER NOT NULL,"
         + "                tile_y INTEGER NOT NULL,"
         + "                tile_z INTEGER NOT NULL,"
         + "                poi_id_list BLOB NOT NULL,"
         + "                poi_pref_list BLOB NOT NULL,"
         + "                poi_prior_list BLOB NOT NULL,"
         + "                CONSTRAINT poi_lists_pk UNIQUE (container_id,  tile_x, tile_y, tile_z))";

   /**
    * The unique key is (id, lang), so storing a page with the same id and language under a second
    * container_id replaces the first row.
    */
   private static final String CREATE_WIKI_TABLE_QUERY = "CREATE TABLE " + WIKI_TABLE_NAME
         + " (" + "                _id INTEGER PRIMARY KEY,"
         + "                _status VARCHAR,"
         + "                id INTEGER NOT NULL,"
         + "                container_id INTEGER NOT NULL,"
         + "\t\t\t\t   lang VARCHAR NOT NULL,"
         + "                name VARCHAR," + "                html VARCHAR,"
         + "                CONSTRAINT wiki_pk UNIQUE (id, lang));";

   private static final String CREATE_SETTINGS_TABLE_QUERY = "CREATE TABLE "
         + SETTINGS_TABLE_NAME + " (" + "                key VARCHAR NOT NULL,"
         + "                value VARCHAR NOT NULL,"
         + "                CONSTRAINT settings_pk PRIMARY KEY (key));";

   /**
    * The id column name, used as a one-column projection by queries that need only POI ids; those
    * queries read it with cursor.getInt(0).
    */
   public static final String COLUMN_ID = "id";
   public static final String[] COLUMN_ID_QUERY_PARAMETER = new String[] { COLUMN_ID };

   /**
    * Name of the subdirectory below the storage root that holds every file written by this class
    * except the database.
    */
   private static final String DATA_SUBDIR_NAME = "data";

   /**
    * FIELDS
    */
   /** Path to the storage root directory. */
   private String directory = null;

   /**
    * Set to directory plus separator plus "data"; for example a root ending in "/files" gives
    * ".../files/data".
    */
   private String dataSubDirectory = null;

   /**
    * Create a helper object for the data storage database
    */
   private SGSQLiteHelper(Context context, String directory, String databaseName)
         throws SGExceptions.SGStorageException {
      // The context passed in is the ContextWrapper from createHelper, so SQLiteOpenHelper opens
      // the database through its overridden methods. The null argument is the cursor factory.
      super(context, databaseName, null, DATABASE_VERSION);
      SGSQLiteHelper.this.directory = directory;
      SGSQLiteHelper.this.dataSubDirectory = directory + File.separator + DATA_SUBDIR_NAME;
   }

   /**
    * Create helper on external storage. Uses the app's external files dir, or
    * "[external storage]/Android/data/[packageName]/files" as a fallback.
    */
   public static SGSQLiteHelper createHelper(Context context) throws SGExceptions.SGStorageException,
         IOException {
      // Fails fast unless external storage is mounted, because both the database and the data
      // files live there.
      String extStorageState = Environment.getExternalStorageState();
      if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
         throw new SGExceptions.SGStorageException("External storage is not ready");
      }
      File externalFilesDir = null;
      try {
         // Calls getExternalFilesDir(null) by reflection. Any reflective failure is logged and
         // leaves externalFilesDir null, which selects the fallback path below.
         Method method = context.getClass().getMethod("getExternalFilesDir",
               new Class[] { String.class });
         externalFilesDir = (File) method.invoke(context, new Object[] { null });
      } catch (IllegalArgumentException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } catch (SecurityException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } catch (IllegalAccessException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } catch (InvocationTargetException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } catch (NoSuchMethodException e) {
         SGLog.e(TAG, e.getMessage(), e);
      }
      try {
         // Fallback root: [external storage]/Android/data/[package]/files, built by hand.
         if (externalFilesDir == null) {
            String packageName = context.getPackageName();
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            externalFilesDir = new File(externalStorageDirectory.getAbsolutePath()
                  + "/Android/data/" + packageName + "/files");
         }
         final String rootDir = externalFilesDir.getAbsolutePath();
         // The result of mkdirs is not checked; if the directory is missing, a later step fails
         // and the catch below reports it.
         externalFilesDir.mkdirs();
         // An empty .nomedia file in the root tells Android media scanners to skip the stored
         // pictures and audio. createNewFile does nothing if the file already exists.
         File nomediaFile = new File(rootDir, ".nomedia");
         nomediaFile.createNewFile();
         // Overriding these two methods makes SQLiteOpenHelper create and open excursia.db in
         // rootDir instead of the app's internal databases directory.
         ContextWrapper customContext = new ContextWrapper(context) {

            /**
             * Places databases in the storage root dir
             */
            @Override
            public File getDatabasePath(String name) {
               return new File(rootDir + File.separator + name);
            }

            /**
             * Places databases in the storage root dir
             */
            @Override
            public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                  SQLiteDatabase.CursorFactory factory) {
               // Ignores the mode and factory arguments and opens or creates the file at
               // getDatabasePath(name) directly.
               SQLiteDatabase result = SQLiteDatabase.openOrCreateDatabase(
                     getDatabasePath(name), null);
               return result;
            }
         };
         return new SGSQLiteHelper(customContext, externalFilesDir.getAbsolutePath(),
               DATABASE_NAME);
      } catch (Exception e) {
         throw new SGExceptions.SGStorageException("Can't initialize data storage");
      }
   }

   /**
    * onCreate - called only upon first time the database is created.
    */
   @Override
   public void onCreate(SQLiteDatabase database) {
      // The CREATE statements already list every later column, so a new database never needs the
      // ALTER statements in onUpgrade.
      database.execSQL(CREATE_CONTAINERS_TABLE_QUERY);
      database.execSQL(CREATE_POIS_TABLE_QUERY);
      database.execSQL(CREATE_POI_LIST_TABLE_QUERY);
      database.execSQL(CREATE_WIKI_TABLE_QUERY);
   }

   /**
    * onUpgrade - called whenever the VERSION is incremented
    */
   @Override
   public void onUpgrade(SQLiteDatabase database, int oldversion, int newversion) {
      // Runs only when an upgrade crosses version 43. For example, 40 to 46 adds these columns,
      // while 44 to 46 skips them. The block must run at most once, because ALTER TABLE ADD COLUMN
      // fails on a column that already exists.
      if  ( oldversion <= DATABASEVERSION_BEFORE_MUSEUMRELEASE &&
    		newversion > DATABASEVERSION_BEFORE_MUSEUMRELEASE) { // Upgrade to museum release.
         String Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN qrcode_enabled INTEGER default 0";
         database.execSQL(Update_Table_Query);

         Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN number_enabled INTEGER default 0";
         database.execSQL(Update_Table_Query);

         // Existing rows take the defaults: map and gps are 1 (enabled), while qrcode and number
         // are 0. readContainer turns these into the boolean flags.
         Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN map_enabled INTEGER default 1";
         database.execSQL(Update_Table_Query);

         Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN gps_enabled INTEGER default 1";
         database.execSQL(Update_Table_Query);
         
         Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN unlocode VARCHAR";
         database.execSQL(Update_Table_Query);

         Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN mlt_settings VARCHAR";
         database.execSQL(Update_Table_Query);

         Update_Table_Query = "ALTER TABLE " + POIS_TABLE_NAME + " ADD COLUMN string_triggers VARCHAR";
         database.execSQL(Update_Table_Query);
      }
      
      // Decides by whether the column exists rather than by version number, so this part can run
      // again, as dropAndCreate does, without failing.
      if(!existsColumnInTable(database, CONTAINERS_TABLE_NAME, "meta_information"))
      {
    	  String Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN meta_information VARCHAR";
          database.execSQL(Update_Table_Query);    	  
      }
      
      if(!existsColumnInTable(database, CONTAINERS_TABLE_NAME, "persist_date"))
      {
    	  // Old rows get persist_date 0, which readContainer hands to setPersistDate unchanged.
    	  String Update_Table_Query = "ALTER TABLE " + CONTAINERS_TABLE_NAME + " ADD COLUMN persist_date INTEGER default 0";
          database.execSQL(Update_Table_Query);    	  
      }
   }
	
   /**
    * A SELECT with LIMIT 0 returns a cursor that has column names but no rows, and getColumnIndex
    * returns -1 for an absent column. Any exception, for example a missing table, is logged and
    * reported as false.
    */
   private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) 
   {
	   boolean columnExists = false;
	   
	   try 
	   {
		   Cursor mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);
		   if (mCursor.getColumnIndex(columnToCheck) != -1)
		   		columnExists = true;
	   } 
	   catch (Exception Exp) 
	   {
		   SGLog.error("... - existsColumnInTable", Exp);
	   }
	   return columnExists;
   }

   /**
    * Deletes everything under the data subdirectory and then recreates it empty, so later writers
    * still find the directory.
    */
   private void deleteDiskData() {
      File dataDirectory = new File(dataSubDirectory);
      FileUtils.deleteRecursive(dataDirectory);
      dataDirectory.mkdirs();
   }

   /**
    * Runs the upgrade routine for the current database version
    */
   public void dropAndCreate() {
      // Passes the current version as both old and new. The museum block is therefore skipped,
      // since 46 is not at most 43, and only the column-presence checks run; no table is dropped
      // or created.
      onUpgrade(getWritableDatabase(), DATABASE_VERSION, DATABASE_VERSION);
   }

   /**
    * 
    * STORAGE ALGORITHM
    * 
    */

   /**
    * Insert containers
    */
   public void insertContainers(Collection<LocalizedContainer> containers) {
      // Each container goes through its own insertContainer call, and so through its own
      // insertOrReplace.
      for (LocalizedContainer cnt : containers) {
         insertContainer(cnt);
      }
   }

   /**
    * Insert or update container depending on container id and language
    */
   public void insertContainer(LocalizedContainer cnt) {
      // With CONFLICT_REPLACE the old (id, lang) row is deleted and a new one inserted. Any column
      // not put here therefore ends up NULL or at its default; for example, saving a container
      // without a zone over one that had a zone leaves zone NULL.
      ContentValues values = new ContentValues();

      values.put("id", cnt.getId());
      values.put("area_id", cnt.getAreaId());
      values.put("lang", cnt.getLang());
      values.put("name", cnt.getName());
      values.put("type", cnt.getType());

      Geometry zone = cnt.getZone();
      if (zone != null) {
         try {
            // If serialization fails, the error is logged and the zone column is left out, so the
            // row is stored without that geometry.
            values.put("zone", Serializator.wkbWriter.get().write(zone));
         } catch (SGException e) {
            SGLog.e(TAG, e.getMessage(), e);
         }
      }

      Geometry mapZone = cnt.getMapZone();
      if (mapZone != null) {
         try {
            values.put("map_zone", Serializator.wkbWriter.get().write(mapZone));
         } catch (SGException e) {
            SGLog.e(TAG, e.getMessage(), e);
         }
      }

      Point position = cnt.getPosition();
      if (position != null) {
         // Latitude and longitude are written only as a pair. readContainer checks only
         // position_lat for NULL before reading both.
         values.put("position_lat", position.getLatitude());
         values.put("position_lng", position.getLongitude());
      }

      if (cnt.getTracks() != null) {
         // Stored as one JSON array string built by wrapJSONArray.
         values.put("tracks", wrapJSONArray(cnt.getTracks()));
      }

      // relations and prefset are put unconditionally with whatever Serializator returns.
      values.put("relations", Serializator.serializeRelations(cnt.getRelations()));
      values.put("prefset", Serializator.serializeStringList(cnt.getPreferencesNames()));
      values.put("description", cnt.getDescription());

      if (cnt.getMapDescription() != null) {
         values.put("map_description", cnt.getMapDescription().getJSON());
      }
      
      if (cnt.getMltSettings() != null) {
         values.put("mlt_settings", cnt.getMltSettings().getJSON());
      }

      if (cnt.getMetaInfo() != null) {
         values.put("meta_information", cnt.getMetaInfo().getJSON());
      }
      values.put("picture_id", cnt.getPictureId());

      // Booleans are stored as 1 or 0; readContainer reads any nonzero value as true.
      values.put("qrcode_enabled",( cnt.isQrCodeEnabled() ? 1 : 0 ) );
      values.put("number_enabled", ( cnt.isNumberEnabled() ? 1 : 0 ) );
      values.put("map_enabled", ( cnt.isMapEnabled() ? 1 : 0 ) );
      values.put("gps_enabled", ( cnt.isGpsEnabled()  ? 1 : 0 ) );
      values.put("unlocode",cnt.getUnlocode());
      // Set to the current time on every write, so the column records the last save, not the
      // first.
      values.put("persist_date",System.currentTimeMillis());

      insertOrReplace(CONTAINERS_TABLE_NAME, null, values);
   }

   /**
    * Keeps track order; for example, two tracks give a string of the form [{...},{...}] with each
    * element taken from track.getJSON().
    */
   private String wrapJSONArray(List<ExcursionTrack> tracks) {
      JSONArray result = new JSONArray();
      for (ExcursionTrack track : tracks) {
         result.put(track.getJSON());
      }
      return result.toString();
   }

   /**
    * Select a container by id and lang
    */
   public LocalizedContainer selectContainer(Integer id, String lang) {
      LocalizedContainer result = null;
      // lang is bound as a parameter while id is concatenated into the selection. Only the first
      // row is read, and the result is null when no row matches.
      Cursor cursor = getReadableDatabase().query(CONTAINERS_TABLE_NAME, null,
            "lang=? AND id=" + id, new String[] { lang }, null, null, null);
      if (cursor.moveToFirst()) {
         result = readContainer(cursor);
      }
      cursor.close();
      return result;
   }

   /**
    * Select containers by list of ids
    */
   public Map<Integer, LocalizedContainer> selectContainers(List<Integer> ids,
         String lang) {
      // The ids are joined with commas; for example, [3, 7] gives "id IN (3,7)". Ids with no
      // stored row for that language are simply absent from the returned map.
      Map<Integer, LocalizedContainer> result = new HashMap<Integer, LocalizedContainer>(
            ids.size());

      Cursor cursor = getReadableDatabase().query(CONTAINERS_TABLE_NAME, null,
            "lang=? AND id IN (" + TextUtils.join(",", ids) + ")", new String[] { lang },
            null, null, null);
      while (cursor.moveToNext()) {
         LocalizedContainer cnt = readContainer(cursor);
         result.put(cnt.getId(), cnt);
      }
      cursor.close();

      return result;
   }

   /**
    * Select all containers by language
    */
   public Map<Integer, LocalizedContainer> selectContainers(String lang,
         boolean onlyAreas) {
      // With onlyAreas false, every container in the language is returned, keyed by id.
      Map<Integer, LocalizedContainer> result = new HashMap<Integer, LocalizedContainer>();

      StringBuilder query = new StringBuilder().append("lang=?");
      if (onlyAreas) {
         // container type of areas
         query.append(" AND type=").append(1);
      }
      Cursor cursor = getReadableDatabase().query(CONTAINERS_TABLE_NAME, null,
            query.toString(), new String[] { lang }, null, null, null);

      while (cursor.moveToNext()) {
         LocalizedContainer cnt = readContainer(cursor);
         result.put(cnt.getId(), cnt);
      }
      cursor.close();

      return result;
   }

   /**
    * Reads container from cursor
    */
   private LocalizedContainer readContainer(Cursor source) {
      // Reads every column by name, so column order in the table does not matter. It needs a
      // cursor from a query with a null projection, which returns all columns.
      LocalizedContainer result = new LocalizedContainer();

      result.setLid(new LID(source.getInt(source.getColumnIndex(("id"))), source
            .getString(source.getColumnIndex("lang"))));
      result.setAreaId(source.getInt(source.getColumnIndex("area_id")));
      result.setName(source.getString(source.getColumnIndex("name")));
      result.setType(source.getInt(source.getColumnIndex("type")));

      // A NULL zone is skipped. A WKB decode failure is logged and leaves the zone unset rather
      // than failing the whole read.
      if (!source.isNull(source.getColumnIndex("zone"))) {
         Geometry zone;
         try {
            zone = Serializator.wkbReader.get().read(
                  source.getBlob(source.getColumnIndex("zone")));
            result.setZone(zone);
         } catch (SGException e) {
            SGLog.e(TAG, e.getMessage(), e);
         }
      }

      if (!source.isNull(source.getColumnIndex("map_zone"))) {
         Geometry mapZone;
         try {
            mapZone = Serializator.wkbReader.get().read(
                  source.getBlob(source.getColumnIndex("map_zone")));
            result.setMapZone(mapZone);
         } catch (SGException e) {
            SGLog.e(TAG, e.getMessage(), e);
         }
      }

      // Point takes longitude first. Both values are read back as float, whatever precision they
      // were written with.
      if (!source.isNull(source.getColumnIndex("position_lat"))) {
         float lat = source.getFloat(source.getColumnIndex("position_lat"));
         float lng = source.getFloat(source.getColumnIndex("position_lng"));
         result.setPosition(new Point(lng, lat));
      }

      result.setRelations(Serializator.deserializeRelations(source.getBlob(source
            .getColumnIndex("relations"))));
      result.setPreferencesNames(Serializator.deserializeStringList(source
            .getBlob(source.getColumnIndex("prefset"))));
      result.setDescription(source.getString(source.getColumnIndex("description")));

      result.setQrCodeEnabled( source.getInt(source.getColumnIndex("qrcode_enabled")) != 0 );
      result.setNumberEnabled( source.getInt(source.getColumnIndex("number_enabled")) != 0 );
      result.setMapEnabled( source.getInt(source.getColumnIndex("map_enabled")) != 0 );
      result.setGpsEnabled(  source.getInt(source.getColumnIndex("gps_enabled")) != 0 );
      result.setUnlocode( source.getString(source.getColumnIndex("unlocode")) );

      // A null or empty tracks string leaves tracks unset. A JSONException from setTracksJSON is
      // logged, and the container is still returned.
      try{
         String tracks = source.getString(source.getColumnIndex("tracks"));
         if ( tracks != null && tracks.length() > 0 ){
            result.setTracksJSON( tracks );
         }
      }catch(JSONException e) 
      {
    	 SGLog.e(TAG, "ITS NORMAL, NO PANIC: Tracks not found",null);
      }
      // MapDescription and MLTSettings are constructed even when their column is NULL, so how a
      // null string is handled depends on those constructors.
      result.setMapDescription(new MapDescription(source.getString(source.getColumnIndex("map_description"))));
      result.setMltSettings(new MLTSettings(source.getString(source.getColumnIndex("mlt_settings"))));
   
      // Any exception while building ContainerMetaInfo, including from a NULL column, leaves meta
      // null, and null is then set on the result.
      ContainerMetaInfo meta = null;
      try{
         meta = new ContainerMetaInfo(source.getString(source.getColumnIndex("meta_information")));
      }catch(Exception e)
      {
    	 SGLog.e(TAG, "ITS NORMAL, NO PANIC: ContainerMetaInfo",null);
      }
      result.setMetaInfo(meta);

      result.setPictureId(source.getInt(source.getColumnIndex("picture_id")));
      // Milliseconds from System.currentTimeMillis() at the last insertContainer, or 0 for rows
      // that predate the column.
      result.setPersistDate(source.getLong(source.getColumnIndex("persist_date")));
   
      return result;
   }

   /**
    * POI LISTS
    */

   /**
    * Insert POI lists
    */
   public void insertPOILists(Collection<POIList> values) {
      for (POIList list : values) {
         insertPOIList(list);
      }
   }

   /**
    * Inserts poi list
    */
   public void insertPOIList(POIList list) {
      // Replaces any existing list for the same container and tile (x, y, z). The ids, preferences
      // and priorities are three parallel lists, stored in three columns.
      ContentValues values = new ContentValues();

      values.put("container_id", list.getContainerId());
      values.put("tile_x", list.getKey().getX());
      values.put("tile_y", list.getKey().getY());
      values.put("tile_z", list.getKey().getZ());
      values.put("poi_id_list", Serializator.serializeIntList(list.getPois()));
      values.put("poi_pref_list", Serializator.serializeIntList(list.getPreferenses()));
      values.put("poi_prior_list", Serializator.serializeIntList(list.getPriorities()));

      insertOrReplace(POI_LIST_TABLE_NAME, null, values);
   }

   /**
    * Select POI list for the tile
    */
   public POIList selectPOIList(Integer containerId, TileKey key) {
      POIList result = null;
      // All values are concatenated into the selection. The method returns the single stored list
      // for that tile, or null when there is none.
      Cursor cursor = getReadableDatabase().query(POI_LIST_TABLE_NAME, null,
            "container_id=" + containerId + " AND tile_x=" + key.getX() + " AND tile_y="
                  + key.getY() + " AND tile_z=" + key.getZ(), null, null, null, null);
      if (cursor.moveToFirst()) {
         result = readPOIList(cursor);
      }
      cursor.close();
      return result;
   }

   /**
    * Select POIs by search criteria
    */
   public List<Integer> searchPOIs(String query, String lang, Integer containerId) {

      List<Integer> result = new ArrayList<Integer>();

      // Wraps the query as %query% for LIKE on name or description. Any % or _ inside the query
      // therefore acts as a wildcard, and SQLite's LIKE ignores ASCII case by default. Only
      // matching POI ids in that container and language are returned.
      String pattern = "%" + query + "%";
      Cursor cursor = getReadableDatabase().query(POIS_TABLE_NAME,
            COLUMN_ID_QUERY_PARAMETER,
            "lang=? AND container_id=" + containerId
                  + " AND ( name LIKE ? OR description LIKE ? )",
            new String[] { lang, pattern, pattern }, null,
            null, null);
      while (cursor.moveToNext()) {
         Integer poiid = cursor.getInt(0);
         result.add(poiid);
      }
      cursor.close();

      return result;
   }

   /**
    * POI lists by tile square
    */
   public Map<TileKey, POIList> selectPOIList(Integer containerId, int top, int left,
         int bottom, int right, int zoom) {
      // Both ranges are inclusive, with top as the smallest y and bottom as the largest. For
      // example, left 10, right 12, top 5, bottom 6 at zoom 14 can return up to 3 × 2 = 6 lists.
      // Tiles with no stored row are absent from the map.
      Map<TileKey, POIList> result = new HashMap<TileKey, POIList>();
      Cursor cursor = getReadableDatabase().query(POI_LIST_TABLE_NAME, null,
            "container_id=" + containerId + " AND tile_x >=" + left + " AND tile_x <="
                  + right + " AND tile_y >=" + top + " AND tile_y <=" + bottom
                  + " AND tile_z=" + zoom, null, null, null, null);
      while (cursor.moveToNext()) {
         POIList list = readPOIList(cursor);
         result.put(list.getKey(), list);
      }
      cursor.close();
      return result;
   }

   /**
    * Reads POI list from cursor
    */
   private POIList readPOIList(Cursor source) {
      // Columns are read by name, so reading priorities before preferences does not matter.
      POIList result = new POIList();

      result.setContainerId(source.getInt(source.getColumnIndex("container_id")));
      result.setKey(new TileKey(source.getInt(source.getColumnIndex("tile_x")), source
            .getInt(source.getColumnIndex("tile_y")), source.getInt(source
            .getColumnIndex("tile_z"))));
      result.setPois(Serializator.deserializeIntList(source.getBlob(source
            .getColumnIndex("poi_id_list"))));
      result.setPriorities(Serializator.deserializeIntList(source.getBlob(source
            .getColumnIndex("poi_prior_list"))));
      result.setPreferenses(Serializator.deserializeIntList(source.getBlob(source
            .getColumnIndex("poi_pref_list"))));

      return result;
   }

   /**
    * 
    * POIS
    */
   /**
    * Inserts POI collection
    */
   public void insertPOIs(Collection<LocalizedPOI> pois) {
      for (LocalizedPOI poi : pois) {
         insertPOI(poi);
      }
   }

   /**
    * Inserts POI
    */
   public void insertPOI(LocalizedPOI poi) {
      // Replaces on (id, lang). The POI title is stored in the name column, and readPOI reads it
      // back into title.
      ContentValues values = new ContentValues();

      values.put("id", poi.getId());
      values.put("lang", poi.getLang());
      values.put("name", poi.getTitle());
      values.put("description", poi.getDescription());
      values.put("type", poi.getType());
      values.put("priority", poi.getPriority());
      values.put("weight", poi.getWeight());

      Point position = poi.getPosition();
      if (position != null) {
         values.put("position_lat", position.getLatitude());
         values.put("position_lng", position.getLongitude());
      }

      values.put("relations", Serializator.serializeRelations(poi.getRelations()));
      // triggers is a binary blob. string_triggers is text that selectPOIsByStringTrigger searches
      // with LIKE.
      values.put("triggers", Serializator.serializeTriggers(poi.getTriggers()));
      values.put("string_triggers", Serializator.serializeStringTriggers(poi.getStringTriggers()));
      
      values.put("wiki_id", poi.getWikiId());
      values.put("preferences", poi.getPreferences());

      values.put("audio_id", poi.getAudioId());
      values.put("picture_id", poi.getPictureId());
      values.put("container_id", poi.getContainerId());

      insertOrReplace(POIS_TABLE_NAME, null, values);
   }

   /**
    * Select POI by id and lang
    */
   public void selectPOI(Integer id, String lang) {
      Cursor cursor = getReadableDatabase().query(POIS_TABLE_NAME, null,
            "lang=? AND id=" + id, new String[] { lang }, null, null, null);
      if (cursor.moveToFirst()) {
         readPOI(cursor);
      }
      cursor.close();
   }

   /**
    * Select POIs by list of ids
    */
   public Map<Integer, LocalizedPOI> selectPOIs(Collection<Integer> ids, String lang) {
      // Same IN-list approach as selectContainers by ids; the result map is keyed by POI id.
      Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>(ids.size());
      Cursor cursor = getReadableDatabase().query(POIS_TABLE_NAME, null,
            "lang=? AND id IN (" + TextUtils.join(",", ids) + ")", new String[] { lang },
            null, null, null);
      while (cursor.moveToNext()) {
         LocalizedPOI poi = readPOI(cursor);
         result.put(poi.getId(), poi);
      }
      cursor.close();
      return result;
   }

   /**
    * Select all POIs by container id and language
    */
   public Map<Integer, LocalizedPOI> selectPOIsByContainerId(Integer containerId,
         String lang) {
      Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>();

      // Returns every POI of one container in one language, keyed by id.
      Cursor cursor = getReadableDatabase().query(POIS_TABLE_NAME, null,
            "lang=? AND container_id=" + containerId, new String[] { lang }, null, null,
            null);
      while (cursor.moveToNext()) {
         LocalizedPOI poi = readPOI(cursor);
         result.put(poi.getId(), poi);
      }
      cursor.close();
      return result;
   }

   /**
    * Select POI by string trigger
    */
   public Map<Integer, LocalizedPOI> selectPOIsByStringTrigger(String type, String data, Integer containerId,
           String lang) {
        // When containerId equals SGConstants.NO_ID, the container filter is left out and POIs
        // from all containers in the language match.
        Map<Integer, LocalizedPOI> result = new HashMap<Integer, LocalizedPOI>();

        StringBuilder query = new StringBuilder().append("lang=?");
        if (!SGConstants.NO_ID.equals(containerId)) {
            query.append(" AND container_id=").append(containerId);
        }
        query.append(" AND string_triggers LIKE ?");
        // Matches only rows whose string_triggers text contains >>>type<<<data>>>. For example,
        // type "qr" and data "12" give the pattern %>>>qr<<<12>>>%. Wildcard characters inside
        // type or data are not escaped.
        String[] args = new String[] { lang, "%>>>" + type + "<<<" + data + ">>>%" };

        Cursor cursor = getReadableDatabase().query(POIS_TABLE_NAME, null, query.toString(), args, null, null, null);
        while (cursor.moveToNext()) {
            LocalizedPOI poi = readPOI(cursor);
            result.put(poi.getId(), poi);
        }
        cursor.close();
        return result;
   }

   /**
    * Select list of POI ids by priority
    */
   public List<Integer> selectPOIIdsByPriority(Integer containerId, String lang,
         int minPriority) {

      List<Integer> result = new ArrayList<Integer>();

      // The priority limit is inclusive: minPriority 2 returns POIs with priority 2 and above, as
      // ids only.
      Cursor cursor = getReadableDatabase().query(POIS_TABLE_NAME,
            COLUMN_ID_QUERY_PARAMETER,
            "lang=? AND container_id=" + containerId + " AND priority>="
                  + minPriority, new String[] { lang }, null, null, null);
      while (cursor.moveToNext()) {
         Integer poiid = cursor.getInt(0);
         result.add(poiid);
      }
      cursor.close();

      return result;
   }

   /**
    * Reads POI from cursor
    */
   private LocalizedPOI readPOI(Cursor source) {
      // Mirrors insertPOI column by column, and builds position as longitude then latitude, as
      // readContainer does.
      LocalizedPOI result = new LocalizedPOI();
      result.setLid(new LID(source.getInt(source.getColumnIndex(("id"))), source
            .getString(source.getColumnIndex("lang"))));
      result.setTitle(source.getString(source.getColumnIndex("name")));
      result.setDescription(source.getString(source.getColumnIndex("description")));
      result.setType(source.getInt(source.getColumnIndex("type")));
      result.setPriority(source.getInt(source.getColumnIndex("priority")));
      result.setWeight(source.getInt(source.getColumnIndex("weight")));

      if (!source.isNull(source.getColumnIndex("position_lat"))) {
         float lat = source.getFloat(source.getColumnIndex("position_lat"));
         float lng = source.getFloat(source.getColumnIndex("position_lng"));
         result.setPosition(new Point(lng, lat));
      }

      result.setRelations(Serializator.deserializeRelations(source.getBlob(source
            .getColumnIndex("relations"))));
      result.setTriggers(Serializator.deserializeTriggers(source.getBlob(source
            .getColumnIndex("triggers"))));
      result.setStringTriggers(Serializator.deserializeStringTriggers(source.getString(source
            .getColumnIndex("string_triggers"))));
      result.setPreferences(source.getInt(source.getColumnIndex("preferences")));

      result.setWikiId(source.getInt(source.getColumnIndex("wiki_id")));
      result.setPictureId(source.getInt(source.getColumnIndex("picture_id")));
      result.setContainerId(source.getInt(source.getColumnIndex("container_id")));
      result.setAudioId(source.getInt(source.getColumnIndex("audio_id")));

      return result;
   }

   /**
    * AUDIO
    */

   /**
    * Returns directory for audio.
    * Path: [storage root]/data/[CONTAINER-ID]/[LANG]/audio/
    */
   public File getAudioDirectory(Integer containerId, String lang, String postfix) {
		// Builds [root]/data/[container]/[lang]/audio/ with a trailing separator; for example,
		// container 5 and "en" give .../data/5/en/audio/. This is the parent directory of
		// getAudioFile for the same container and language.
		StringBuilder path = new StringBuilder(directory)
	            .append(File.separator)
	            .append(DATA_SUBDIR_NAME)
	            .append(File.separator) 
             .append(containerId)
             .append(File.separator) 
             .append(lang)
             .append(File.separator)
             .append("audio")
             .append(File.separator);
      return new File(path.toString());
   }
   
   /**
    * Returns file for audio.
    * Path: [storage root]/data/[CONTAINER-ID]/[LANG]/audio/[POI_ID]
    */
 	public File getAudioFile(LocalizedPOI poi) {
		// The file name is the bare POI id with no extension; for example, POI 42 of container 5
		// in "en" gives .../data/5/en/audio/42.
		StringBuilder path = new StringBuilder(directory)
	            .append(File.separator)
	            .append(DATA_SUBDIR_NAME)
	            .append(File.separator) 
	            .append(poi.getContainerId())
	            .append(File.separator) 
	            .append(poi.getLang())
	            .append(File.separator)
	            .append("audio")
	            .append(File.separator)
	            .append(poi.getId());
      return new File(path.toString());
   }

   /**
    * 
    * PICTURES STORAGE ALGORITHM
    * 
    */

   /**
    * Gets picture file
    */
   public File getPictureFile(Integer pictureId, String lang, Integer containerId, int width, int height) {
		// The container segment is left out when containerId equals NO_ID, and the lang segment
		// when lang is null or empty. For example, picture 7, "de", container 3, 320 × 240 gives
		// data/3/de/pictures/7_320_240, while NO_ID with a null lang gives
		// data/pictures/7_320_240. Each size of a picture is a separate file.
		StringBuilder path = new StringBuilder(dataSubDirectory);
      if (!SGConstants.NO_ID.equals(containerId)) {
         path.append(File.separator).append(containerId);
      }
      if (!TextUtils.isEmpty( lang )) {
         path.append(File.separator).append(lang);
      }
      path.append(File.separator).append("pictures").append(File.separator).append( pictureId ).append('_').append( width ).append('_').append( height );
      return new File(path.toString());
   }

   /**
    * Gets picture directory
    */
   public File getPictureDirectory( String lang, Integer containerId) {
      // Uses the same optional segments as getPictureFile, so it is the parent directory of every
      // picture file for that language and container.
      StringBuilder path = new StringBuilder(dataSubDirectory);

      if (!SGConstants.NO_ID.equals(containerId)) {
         path.append(File.separator).append(containerId);
      }
      if (!TextUtils.isEmpty( lang )) {
         path.append(File.separator).append(lang);
      }
      path.append(File.separator).append("pictures").append(File.separator);
      return new File(path.toString());
   }

   /**
    * AUDIO STORAGE ALGORITHM
    */

   /**
    * Writes audio data to the POI's audio file
    */
   public void insertAudio(LocalizedPOI poi, byte[] audio) {
      // Creates the parent directories first; if they cannot be created, nothing is written and
      // nothing is logged. FileOutputStream without append overwrites an existing file. An
      // IOException is logged and not thrown, so the caller cannot tell whether the write
      // succeeded.
      File file = getAudioFile(poi);
      File fileDir = file.getParentFile();

      OutputStream output = null;

      try {
         if (fileDir.exists() || fileDir.mkdirs()) {
            // Prepare output stream
            output = new BufferedOutputStream(new FileOutputStream(file
                  .getAbsolutePath()), DEFAULT_BUFFER_SIZE);

            output.write(audio);
         }
      } catch (IOException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } finally {
         // Closing the BufferedOutputStream flushes the buffered bytes to the file, so a close
         // failure can mean lost data; it is logged.
         if (output != null) {
            try {
               output.close();
            } catch (IOException e) {
               SGLog.e(TAG, e.getMessage(), e);
            }
         }
      }
   }

   /**
    * WIKI PAGE ALGORITHM
    */
   public MWikiPage selectMWikiPage(Integer id, Integer containerId, String lang) {
      MWikiPage result = null;

      // id and containerId are bound as strings made by String.valueOf. Only id, name, html and
      // lang are copied into the page; the container id is not.
      Cursor cursor = getReadableDatabase().query(WIKI_TABLE_NAME, null, "id=? AND container_id=? AND lang=?",
            new String[] { String.valueOf(id), String.valueOf(containerId), lang }, null, null, null);
      if (cursor.moveToNext()) {
         result = new MWikiPage();
         result.setId(cursor.getInt(cursor.getColumnIndex("id")));
         result.setName(cursor.getString(cursor.getColumnIndex("name")));
         result.setHtml(cursor.getString(cursor.getColumnIndex("html")));
         result.setLang(cursor.getString(cursor.getColumnIndex("lang")));
      }
      cursor.close();

      return result;
   }

   /**
    * The container id comes from the argument. Replacement happens on (id, lang), because that is
    * the table's unique key.
    */
   public void insertMWikiPage(MWikiPage page, Integer containerId) {
      ContentValues values = new ContentValues();

      values.put("id", page.getId());
      values.put("lang", page.getLang());
      values.put("container_id", containerId);

      values.put("name", page.getName());
      values.put("html", page.getHtml());

      insertOrReplace(WIKI_TABLE_NAME, null, values);
   }

   /**
    * Same write pattern as insertAudio. The path comes from getPictureFile, so width and height
    * become part of the file name and each size is stored separately.
    */
   public void insertPicture(Integer pictureId, String lang, Integer containerId, byte[] picture, int width, int height) {
      File file = getPictureFile(pictureId, lang, containerId, width, height);
      File fileDir = file.getParentFile();

      OutputStream output = null;

      try {
         if (fileDir.exists() || fileDir.mkdirs()) {
            // Prepare output stream
            output = new BufferedOutputStream(new FileOutputStream(file
                  .getAbsolutePath()), DEFAULT_BUFFER_SIZE);
            output.write(picture);
         }
      } catch (IOException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException e) {
               SGLog.e(TAG, e.getMessage(), e);
            }
         }
      }

   }

   /**
    * MAP ALGORITHM
    */

   /**
    * Gets map tile file
    */
   public File getMapTileFile(int x, int y, int z, Integer containerId) {
		// Builds data/[container]/map/[z]/[x]/[y] with no extension, leaving out the container
		// segment for NO_ID. For example, x 4, y 9, z 3, container 2 gives data/2/map/3/4/9.
		StringBuilder path = new StringBuilder(dataSubDirectory);

      if (!SGConstants.NO_ID.equals(containerId)) {
         path.append(File.separator).append(containerId);
      }
      path.append(File.separator).append("map").append(File.separator).append(z).append(
            File.separator).append(x).append(File.separator).append(y);
      return new File(path.toString());
   }

   /**
    * Parent of all zoom directories that getMapTileFile creates for the container.
    */
   public File getMapDirectory(Integer containerId) {
		StringBuilder path = new StringBuilder(dataSubDirectory);

      if (!SGConstants.NO_ID.equals(containerId)) {
         path.append(File.separator).append(containerId);
      }
      path.append(File.separator).append("map").append(File.separator);
      return new File(path.toString());
   }

   /**
    * Walk files are shared by all containers and languages in a single data/walks/ directory.
    */
   public File getWalksDirectory() {
		StringBuilder path = new StringBuilder(dataSubDirectory);
      path.append(File.separator).append("walks").append(File.separator);
      return new File(path.toString());
   }

   /**
    * On first save the walk gets the file name id + ".walk", which is stored on the walk so later
    * saves overwrite the same file. The reading methods parse the id back out of this name, so the
    * id must be a long. The file content is walk.toString().
    */
   public void saveWalk(WalkState walk) {
      String filename = walk.getFilename();
      if (filename == null) {
         filename = walk.getId() + ".walk";
         walk.setFilename(filename);
      }
      File walkFile = new File(getWalksDirectory(), filename);
      writeFile(walkFile, walk.toString());
   }

   /**
    * Does nothing for a walk that was never saved, and the result of delete is not checked.
    */
   public void removeWalk(WalkState walk) {
      if (walk.getFilename() != null) {
         File walkFile = new File(getWalksDirectory(), walk.getFilename());
         walkFile.delete();
      }
   }

   /**
    * Sorts the .walk names in descending string order, not numeric order, and takes the first. For
    * example, "9.walk" comes before "10.walk" because '9' is greater than '1'. The file text is
    * parsed as JSON and the id is parsed from the name. Any failure, or an empty or missing
    * directory, gives null.
    */
   public WalkState getLastWalk() {
      WalkState result = null;
      try {
         File files[] = getWalksDirectory().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
               return pathname.getName().endsWith(".walk");
            }
         });
         if (files != null && files.length > 0) {
            Arrays.sort(files, new Comparator<File>() {

               @Override
               public int compare(File lhs, File rhs) {
                  return -lhs.getName().compareTo(rhs.getName());
               }
            });
            File walkFile = files[0];
            result = new WalkState(new JSONObject(readFile(walkFile)), Long
                  .parseLong(walkFile.getName().replace(".walk", "")));
         }
      } catch (Exception ex) {
         SGLog.e(TAG, "Can't read walk file", ex);
      }
      return result;
   }
   
   /**
    * Only checks that at least one .walk file exists without parsing it, so true does not
    * guarantee that getLastWalk returns a walk.
    */
   public boolean hasLastWalk(){
      boolean result = false;
      try {
         File files[] = getWalksDirectory().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
               return pathname.getName().endsWith(".walk");
            }
         });
         if (files != null && files.length > 0) {
            result = true;
         }
      } catch (Exception ex) {
         SGLog.e(TAG, "Can't read walk file", ex);
      }
      return result;
   }

   /**
    * Reads [id].walk directly. A missing or unparsable file is logged, and the method returns
    * null.
    */
   public WalkState getWalkByID(long id) {
      WalkState result = null;
      try {
            File walkFile = new File(getWalksDirectory(), id+".walk");
            result = new WalkState(new JSONObject(readFile(walkFile)), Long
                  .parseLong(walkFile.getName().replace(".walk", "")));
      } catch (Exception ex) {
         SGLog.e(TAG, "Can't read walk file", ex);
      }
      return result;
   }


   /**
    * Walks are read in descending name order, and reading stops at the first walk the predicate
    * rejects, so only the leading run of matches is returned. A directory that cannot be listed
    * gives null, and an empty directory gives an empty list. If a read fails partway, the walks
    * collected so far are returned.
    */
   public List<WalkState> getWalks(CollectionsExt.Predicate<WalkState> predicate) {
      List<WalkState> result = new ArrayList<WalkState>();
      try {
         File files[] = getWalksDirectory().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
               return pathname.getName().endsWith(".walk");
            }
         });
         if (files != null) {
            Arrays.sort(files, new Comparator<File>() {

               @Override
               public int compare(File lhs, File rhs) {
                  return -lhs.getName().compareTo(rhs.getName());
               }
            });
            for (File walkFile : files) {
               WalkState walk = new WalkState(new JSONObject(readFile(walkFile)), Long
                     .parseLong(walkFile.getName().replace(".walk", "")));
               if (predicate != null && !predicate.matches(walk)) {
                  break;
               }
               result.add(walk);
            }
         } else {
            result = null;
         }
      } catch (Exception ex) {
         SGLog.e(TAG, "Can't read walk file", ex);
      }
      return result;
   }

   /**
    * Unlike getWalks, this skips rejected walks and keeps going, reading each file lazily. hasNext
    * reads ahead and stores the walk that next() then returns. Call hasNext exactly once before
    * each next: a second hasNext moves on past the stored walk, and next without hasNext returns
    * whatever hasNext last stored, which may be null. Returns null if the directory cannot be
    * listed.
    */
   public Iterator<WalkState> getWalksIterator(final CollectionsExt.Predicate<WalkState> predicate) {
      Iterator<WalkState> result = null;
      try {
         final File[] files = getWalksDirectory().listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
               return pathname.getName().endsWith(".walk");
            }
         });
         if (files == null) {
            result = null;
         } else {
            Arrays.sort(files, new Comparator<File>() {

               @Override
               public int compare(File lhs, File rhs) {
                  return -lhs.getName().compareTo(rhs.getName());
               }
            });
            result = new Iterator<WalkState>() {

               int position = 0;
               WalkState next = null;

               @Override
               public boolean hasNext() {
                  // Cleared first so that a failure or the end of the files leaves next null, and
                  // hasNext returns false.
                  next = null;
                  try {
                     while (position < files.length) {
                        File walkFile = files[position];
                        WalkState walk = new WalkState(new JSONObject(
                              readFile(walkFile)), Long.parseLong(walkFile.getName()
                              .replace(".walk", "")));

                        if (predicate != null && !predicate.matches(walk)) {
                           position++;
                           continue;
                        }
                        next = walk;
                        position++;
                        break;
                     }
                  } catch (NumberFormatException e) {
                     SGLog.e(TAG, "Can't read walk file", e);
                  } catch (JSONException e) {
                     SGLog.e(TAG, "Can't read walk file", e);
                  } catch (FileNotFoundException e) {
                     SGLog.e(TAG, "Can't read walk file", e);
                     throw new ConcurrentModificationException(
                           "Somebody modify walks file during iteration");
                  } catch (IOException e) {
                     SGLog.e(TAG, "Can't read walk file", e);
                  }
                  return next != null;
               }

               @Override
               public WalkState next() {
                  return next;
               }

               // Does nothing; walks cannot be deleted through this iterator.
               @Override
               public void remove() {
               }
            };
         }
      } catch (Exception ex) {
         SGLog.e(TAG, "Can't read walk file", ex);
      }
      return result;
   }

   /**
    * Same write pattern as insertAudio. An existing tile at the same x, y, z and container is
    * overwritten.
    */
   public void insertMapTile(int x, int y, int z, Integer containerId, byte[] tile) {
      File file = getMapTileFile(x, y, z, containerId);
      File fileDir = file.getParentFile();

      OutputStream output = null;

      try {
         if (fileDir.exists() || fileDir.mkdirs()) {
            // Prepare output stream
            output = new BufferedOutputStream(new FileOutputStream(file
                  .getAbsolutePath()), DEFAULT_BUFFER_SIZE);
            output.write(tile);
         }
      } catch (IOException e) {
         SGLog.e(TAG, e.getMessage(), e);
      } finally {
         if (output != null) {
            try {
               output.close();
            } catch (IOException e) {
               SGLog.e(TAG, e.getMessage(), e);
            }
         }
      }
   }

   /**
    * COMMON DATA
    */
   public Digest getDigest() {
		// Reads data/digest and uses the file's last-modified time as the digest date. Returns
		// null when the file is missing, cannot be read, or is not valid JSON.
		StringBuilder path = new StringBuilder(directory)
	            .append(File.separator)
	            .append(DATA_SUBDIR_NAME)
	            .append(File.separator)
	            .append("digest");
      File file = new File(path.toString());
      if (file.exists()) {
         try {
            return new Digest(readFile(file), new Date(file.lastModified()));
         } catch (JSONException e) {
            SGLog.e(TAG, e.getMessage(), e);
         } catch (IOException e) {
            SGLog.e(TAG, e.getMessage(), e);
         }
      }
      return null;
   }

   /**
    * Maps the whole file read-only and decodes it with the platform default charset, the same
    * charset FileWriter uses in writeFile. An empty file gives an empty string. The stream is
    * closed in finally even if decoding fails.
    */
   private String readFile(File file) throws IOException {
      FileInputStream fis = new FileInputStream(file);
      try {
         FileChannel fc = fis.getChannel();
         // Map the whole file read-only
         MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
         return Charset.defaultCharset().decode(bb).toString();
      } finally {
         fis.close();
      }
   }

   /**
    * Creates the parent directories and overwrites the file. Failures are logged and not thrown,
    * so the caller cannot detect them.
    */
   private void writeFile(File file, String str) {
      File fileDir = file.getParentFile();
      FileWriter writer = null;
      try {
         if (fileDir.exists() || fileDir.mkdirs()) {
            writer = new FileWriter(file);
            writer.write(str);
         }
      } catch (IOException e) {
         SGLog.e(TAG, e.getMessage(), e);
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

   /**
    * Writes the digest JSON to the same data/digest path that getDigest reads.
    */
   public void insertDigest(Digest digest) {
		StringBuilder path = new StringBuilder(directory)
	            .append(File.separator)
	            .append(DATA_SUBDIR_NAME)
	            .append(File.separator)
	            .append("digest");
      File file = new File(path.toString());
      writeFile(file, digest.getJSON());
   }

   /**
    * The file name is the URL host, then "_", then the decimal String.hashCode of the whole URL,
    * which may be negative. A string that is not a valid URL uses itself in place of the host. Two
    * URLs on the same host with equal hash codes map to the same file.
    */
   public FileDataSource getCacheFileForURL(String urlString)
         throws SGExceptions.SGStorageException {

      String filename;
      try {
         URL url = new URL(urlString);
         filename = url.getHost() + "_" + urlString.hashCode();
      } catch (MalformedURLException e) {
         filename = urlString + "_" + urlString.hashCode();
      }

      FileDataSource result = new FileDataSource(new File(dataSubDirectory,
            filename));
      return result;
   }

   /**
    * DELETE
    */
   private void deleteContainerDiskData(Integer containerId, String lang) {
      // Removes only data/[container]/[lang]; other languages and the container's language-free
      // files stay. Errors are logged and not thrown.
      try {
			StringBuilder path = new StringBuilder(directory)
	                .append(File.separator)
	                .append(DATA_SUBDIR_NAME)
	                .append(File.separator)
		            .append(containerId)
		            .append(File.separator)
		            .append(lang);
         File containerDir = new File(path.toString());
         FileUtils.deleteRecursive(containerDir);
      } catch (Exception ex) {
         SGLog.e(TAG, "Error on deleting container data", ex);
      }

   }

   /**
    * POIs and wiki pages are deleted for the one language. poi_lists has no lang column, so that
    * delete removes the container's tile lists for every language. The containers row itself is
    * not deleted here.
    */
   private void deleteContainerDBData(Integer containerId, String lang) {
      try {
         getWritableDatabase().delete(POIS_TABLE_NAME,
               "container_id=" + containerId + " AND lang=?", new String[] { lang });
         getWritableDatabase().delete(POI_LIST_TABLE_NAME,
               "container_id=" + containerId, null);
         getWritableDatabase().delete(WIKI_TABLE_NAME,
               "container_id=" + containerId + " AND lang=?", new String[] { lang });
      } catch (SQLiteException ex) {
         SGLog.e(TAG, "Error on deleting container data", ex);
      }
   }

   /**
    * Files are deleted first, then rows. Each step logs its own errors, so a failure in one does
    * not stop the other.
    */
   public void deleteContainerData(Integer containerId, String lang) {
      deleteContainerDiskData(containerId, lang);
      deleteContainerDBData(containerId, lang);
   }

   /**
    * STORED ON DISK LANGS AND IDS
    */
   public List<LID> getStoredOnDiskContainers() {
      // Scans data/ for directories whose names parse as integers (container ids) and, inside
      // each, subdirectories whose names are exactly two characters (languages). For example,
      // data/12/en and data/12/map give only (12, "en"), and data/walks is skipped by the
      // NumberFormatException.
      List<LID> result = new ArrayList<LID>();
      try {
			StringBuilder path = new StringBuilder(directory)
	                   .append(File.separator)
		               .append(DATA_SUBDIR_NAME);

         File dir = new File(path.toString());
         File[] containers = dir.listFiles();
         if (containers != null) {
            for (File container : containers) {
               if (container.isDirectory()) {
                  try {
                     Integer id = Integer.parseInt(container.getName());
                     File[] langs = container.listFiles();
                     if (langs != null) {
                        for (File lang : langs) {
                           if (lang.isDirectory() && lang.getName().length() == 2) {
                              String langStr = lang.getName();
                              result.add(new LID(id, langStr));
                           }
                        }
                     }
                  } catch (NumberFormatException e) {
                     // not a container directory
                  }
               }
            }
         }
      } catch (Exception ex) {
         SGLog.e(TAG, "Error in getStoredOnDiskContainers", ex);
      }
      return result;
   }

   /**
    * Returns a path directly under data/ without creating the file or its directory.
    */
   public File getWritableFile(String filename) {
		StringBuilder path = new StringBuilder(directory)
	             .append(File.separator)
		         .append(DATA_SUBDIR_NAME)
		         .append(File.separator)
		         .append(filename);
      return new File(path.toString());
   }

   /**
    * Sqlite 'insert or replace' operation
    */
   public long insertOrReplace(String table, String nullColumnHack, ContentValues values) {
      // With CONFLICT_REPLACE, SQLite deletes any row that violates a UNIQUE constraint before
      // inserting the new one. insertWithOnConflict returns the new row id, or -1 on error.
      return getWritableDatabase().insertWithOnConflict(table, nullColumnHack, values,
            SQLiteDatabase.CONFLICT_REPLACE);
   }

}
