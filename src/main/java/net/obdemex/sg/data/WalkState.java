/*
 * Holds the state of one walk and converts it to and from JSON: scalar metadata, the recorded GPS
 * path, and two lists of triggered POIs (excursion and playback). Both constructors fill every
 * field through readFromJSON, where missing keys fall back to defaults and bad list entries are
 * logged and skipped. The setters flag valuesChanged. serialize rebuilds its cached string only
 * when that flag is set or the path size differs from the size at the last build. assembleJSON
 * also replaces the in-memory path with its decimated form. shouldPersist reads the same counters
 * to tell callers when to save.
 */
package net.obdemex.sg.data;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.apps.mytracks.util.LocationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGRuntimeException;
import net.obdemex.sg.log.SGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class represents the state of walk. WalkState is not completely threadsafe:
 * concurrent modification of any field can cause unexpected value.
 */
public class WalkState {
	/**
	 * Number of new path points past the last serialized size at which shouldPersist asks for a
	 * save; with 100 points last serialized, 161 points gives 61 > 60 and returns true, while 160
	 * does not.
	 */
	private static final int PATH_POINTS_CACHE_LIMIT = 60;
	/**
	 * JSON keys shared by readFromJSON and assembleJSON; renaming one stops stored walks from
	 * reading back that field.
	 */
	private static final String UUID = "uuid";
	private static final String WALK_TIME = "walkTime";
	private static final String END_TIME = "endTime";
	private static final String START_TIME = "startTime";
	private static final String TIMEZONE = "timeZone";
	private static final String IS_GOOD = "isGood";
	private static final String INSIDE_BOUNDARY = "insideBoundary";
	private static final String FILENAME = "filename";
	private static final String NAME = "name";
	private static final String LANGCODE = "langcode";
	private static final String CONTAINER_ID = "containerId";
	private static final String CITY_NAME = "cityName";
	private static final String PATH = "path";
	/**
	 * The stored key is "pois" and the playback key is "playback", not the constant names.
	 */
	private static final String EXCURSION_HISTORY = "pois";
	private static final String PLAYBACK_HISTORY = "playback";
	/**
	 * Path size recorded at the last successful serialize. serialize and shouldPersist compare it
	 * with the current size because the path mutators never set valuesChanged.
	 */
	private int lastSerializedPathSize = 0;
	/**
	 * Cached output of serialize; null before the first build or after a failed one.
	 */
	private String serializedJSONString;
	/**
	 * Not part of the JSON: supplied by the restoring constructor, or the creation time in
	 * milliseconds for a new walk.
	 */
	private long id = -1;
	private String uuid = null;
	private String name = null;
	private String cityName = null;
	private boolean insideBoundary = false;
	private int containerId = SGConstants.NO_ID;
	private int timeZone = 0;
	private long startTime = 0;
	private long endTime = 0;
	private long walkTime = 0;
	private String langcode = null;
	/**
	 * Iteration over a CopyOnWriteArrayList works on a snapshot, so points added while
	 * assembleJSON loops over the path do not throw ConcurrentModificationException.
	 */
	private List<Location> path = Collections
			.synchronizedList(new CopyOnWriteArrayList<Location>());
	private List<TriggeredPOI> pois = java.util.Collections
			.synchronizedList(new ArrayList<TriggeredPOI>());
	private List<TriggeredPOI> playback = java.util.Collections
			.synchronizedList(new CopyOnWriteArrayList<TriggeredPOI>());
	private boolean isGood = false;
	private String filename = null;
	/**
	 * Set by every scalar setter and history mutator; cleared only after serialize succeeds.
	 */
	private boolean valuesChanged = false;

	/**
	 * Reading an empty JSONObject resets every field to its default and empties all three lists;
	 * any failure is rethrown as SGRuntimeException.
	 */
	public WalkState() {
		try {
			this.id = System.currentTimeMillis();
			readFromJSON(new JSONObject());
		} catch (Exception e) {
			throw new SGRuntimeException("Error creating new JSON walk", e);
		}
	}

	/**
	 * Restores a walk whose id is stored outside the JSON; a null object is rejected before any
	 * field is touched.
	 */
	public WalkState(JSONObject json, long id) {
		if (json == null)
			throw new NullPointerException("JSONObject cannot be null");
		this.id = id;
		readFromJSON(json);
	}

	/**
	 * Does not reset valuesChanged or lastSerializedPathSize, so a walk restored with 70 points
	 * reassembles on its first serialize (70 != 0) and shouldPersist returns true (70 - 0 > 60).
	 */
	private void readFromJSON(JSONObject json) {
		this.uuid = json.optString(UUID, null);
		this.timeZone = json.optInt(TIMEZONE, 0);
		this.startTime = json.optLong(START_TIME, 0);
		this.walkTime = json.optLong(WALK_TIME, 0);
		this.endTime = json.optLong(END_TIME, 0);
		this.name = json.optString(NAME, null);
		this.filename = json.optString(FILENAME, null);
		this.cityName = json.optString(CITY_NAME, null);
		this.containerId = json
				.optInt(CONTAINER_ID, SGConstants.NO_ID.intValue());
		this.langcode = json.optString(LANGCODE, null);
		this.insideBoundary = json.optBoolean(INSIDE_BOUNDARY, false);
		this.isGood = json.optBoolean(IS_GOOD, false);
		JSONArray JSONarr = json.optJSONArray(PATH);
		// Clearing first makes a repeated read replace the lists rather than append to them.
		this.path.clear();
		if (JSONarr != null) {
			for (int i = 0; i < JSONarr.length(); i++) {
				try {
					// An entry that is not an object or cannot be converted is logged and skipped,
					// so one bad point does not drop the rest of the path.
					this.path.add(jsonToLocation(JSONarr.getJSONObject(i)));
				} catch (Exception e) {
					SGLog.error("", e);
				}
			}
		}

		JSONarr = json.optJSONArray(EXCURSION_HISTORY);
		this.pois.clear();
		if (JSONarr != null) {
			for (int i = 0; i < JSONarr.length(); i++) {
				try {
					// Each history entry is taken as JSON text and parsed into a TriggeredPOI;
					// text that does not parse is logged and skipped.
					this.pois
							.add(new TriggeredPOI(JSONarr.getString(i)));
				} catch (Exception e) {
					SGLog.error("", e);
				}
			}
		}

		JSONarr = json.optJSONArray(PLAYBACK_HISTORY);
		this.playback.clear();
		if (JSONarr != null) {
			for (int i = 0; i < JSONarr.length(); i++) {
				try {
					this.playback
							.add(new TriggeredPOI(JSONarr.getString(i)));
				} catch (Exception e) {
					SGLog.error("", e);
				}
			}
		}

	}

	/**
	 * Synchronized on the same monitor as serialize and toString, so only one of them assembles at
	 * a time.
	 */
	private synchronized JSONObject assembleJSON() throws JSONException {
		JSONObject json = new JSONObject();
		// org.json's put with a null value leaves the key out, and readFromJSON's optString
		// default then yields null again.
		json.put(UUID, this.uuid);
		json.put(TIMEZONE, this.timeZone);
		json.put(START_TIME, this.startTime);
		json.put(WALK_TIME, this.walkTime);
		json.put(END_TIME, this.endTime);
		json.put(NAME, this.name);
		json.put(FILENAME, this.filename);
		json.put(CITY_NAME, this.cityName);
		json.put(CONTAINER_ID, this.containerId);
		json.put(LANGCODE, this.langcode);
		json.put(INSIDE_BOUNDARY, this.insideBoundary);
		json.put(IS_GOOD, this.isGood);

		JSONArray jp = new JSONArray();
		// The in-memory path is overwritten with the decimated list before writing, so serializing
		// shrinks getPath's contents, and serialize then records this reduced size as
		// lastSerializedPathSize.
		List<Location> redused = LocationUtils.decimate(this.path, 5);
		this.path.clear();
		this.path.addAll(redused);
		for (Location p : this.path) {
			jp.put(locationToJson(p));
		}
		json.put(PATH, jp);

		JSONArray jsonpois = new JSONArray();
		for (TriggeredPOI p : this.pois) {
			// A TriggeredPOI is itself a JSONObject, so it nests into the array without
			// conversion.
			jsonpois.put(p);
		}
		json.put(EXCURSION_HISTORY, jsonpois);

		JSONArray jsonpois1 = new JSONArray();
		for (TriggeredPOI p : this.playback) {
			jsonpois1.put(p);
		}
		json.put(PLAYBACK_HISTORY, jsonpois1);

		return json;
	}

	public long getId() {
		return id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
		this.valuesChanged = true;
	}

	/**
	 * Checks if UUID is not null or empty string
	 * 
	 * @return true UUID has been initialized
	 */
	public boolean hasUuid() {
		// Treats both null and "" as having no UUID.
		return !TextUtils.isEmpty(uuid);
	}

	public int getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(int timeZone) {
		this.timeZone = timeZone;
		this.valuesChanged = true;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
		this.valuesChanged = true;
	}

	public long getWalkTime() {
		return walkTime;
	}

	public void setWalkTime(long walkTime) {
		this.walkTime = walkTime;
		this.valuesChanged = true;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
		this.valuesChanged = true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.valuesChanged = true;
	}

	public String getFilename() {
		return this.filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
		this.valuesChanged = true;
	}

	public String getCityName() {
		return this.cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
		this.valuesChanged = true;
	}

	public int getContainerId() {
		return containerId;
	}

	public void setContainerId(int containerId) {
		this.containerId = containerId;
		this.valuesChanged = true;
	}

	public String getLangcode() {
		return langcode;
	}

	public void setLangcode(String langcode) {
		this.langcode = langcode;
		this.valuesChanged = true;
	}

	public boolean isInsideBoundary() {
		return insideBoundary;
	}

	public void setInsideBoundary(boolean inside) {
		this.insideBoundary = inside;
		this.valuesChanged = true;
	}

	public boolean isGood() {
		return isGood;
	}

	public void setIsGood(boolean value) {
		this.isGood = value;
		this.valuesChanged = true;
	}

	/**
	 * Returns the live list, so callers' additions count as new points through the size comparison
	 * in serialize and shouldPersist.
	 */
	public List<Location> getPath() {
		return path;
	}

	/**
	 * Unlike the scalar setters, the path methods leave valuesChanged alone; changes are noticed
	 * only through the path size.
	 */
	public void setPath(List<Location> path) {
		this.path.clear();
		this.path.addAll(path);
	}

	public void addToPath(List<Location> pathPart) {
		this.path.addAll(pathPart);
	}

	public void addToPath(Location point) {
		this.path.add(point);
	}

	/**
	 * Returns list of id as Integer objects from triggered POI's list
	 * 
	 * @return POI IDs
	 */
	public List<Integer> getExcursionHistoryIds() {
		// IDs come out in list order; an entry lacking an id contributes SGConstants.NO_ID.
		List<Integer> ids = new ArrayList<Integer>();
		List<TriggeredPOI> excursionHistory = getExcursionHistory();
		if (excursionHistory != null) {
			for (TriggeredPOI tp : excursionHistory) {
				ids.add(tp.getId());
			}
		}
		return ids;
	}

	public List<TriggeredPOI> getExcursionHistory() {
		return this.pois;
	}

	public void setExcursionHistory(List<TriggeredPOI> history) {
		this.pois.clear();
		this.pois.addAll(history);
		this.valuesChanged = true;
	}

	/**
	 * Updates excursion history by adding POI
	 * 
	 * @param poi
	 *            triggered POI to add
	 */
	private void updateExcursionHistory(TriggeredPOI poi) {
		this.pois.add(poi);
		this.valuesChanged = true;
	}

	/**
	 * Adds TriggeredPOI object with provided data to the list of triggered POI
	 * 
	 * @param poi
	 *            POI ID
	 * @param startTime
	 *            start time
	 * @param endTime
	 *            end time
	 * @param triggerdPosition
	 *            user position at the moment of trigger
	 * @param trigger
	 *            trigger type
	 */
	public void updateExcursionHistory(Integer poi, long startTime,
			long endTime, Location triggerdPosition, String trigger) {
		// The Integer id is unboxed for the TriggeredPOI constructor, so a null id throws
		// NullPointerException.
		TriggeredPOI tp = new TriggeredPOI(poi, startTime, endTime,
				triggerdPosition, trigger);
		updateExcursionHistory(tp);
	}

	/**
	 * Returns list of id as Integer objects from played back POI's list
	 * 
	 * @return POI IDs
	 */
	public List<Integer> getPlaybackHistoryIds() {
		// IDs come out in list order; an entry lacking an id contributes SGConstants.NO_ID.
		List<Integer> ids = new ArrayList<Integer>();
		List<TriggeredPOI> playbackHistory = getPlaybackHistory();
		if (playbackHistory != null) {
			for (TriggeredPOI tp : playbackHistory) {
				ids.add(tp.getId());
			}
		}
		return ids;
	}

	public List<TriggeredPOI> getPlaybackHistory() {
		return this.playback;
	}

	public void setPlaybackHistory(List<TriggeredPOI> history) {
		this.playback.clear();
		this.playback.addAll(history);
		this.valuesChanged = true;
	}

	/**
	 * Updates playback history by adding POI
	 * 
	 * @param poi
	 *            triggered POI to add
	 */
	private void updatePlaybackHistory(TriggeredPOI poi) {
		this.playback.add(poi);
		this.valuesChanged = true;
	}

	/**
	 * Adds TriggeredPOI object with provided data to the playback history
	 * 
	 * @param poi
	 *            POI ID
	 * @param startTime
	 *            start time
	 * @param endTime
	 *            end time
	 * @param triggerdPosition
	 *            user position at the moment of trigger
	 * @param trigger
	 *            trigger type
	 */
	public void updatePlaybackHistory(Integer poi, long startTime,
			long endTime, Location triggerdPosition, String trigger) {
		// The Integer id is unboxed for the TriggeredPOI constructor, so a null id throws
		// NullPointerException.
		TriggeredPOI tp = new TriggeredPOI(poi, startTime, endTime,
				triggerdPosition, trigger);
		updatePlaybackHistory(tp);
	}

	@Override
	public synchronized String toString() {
		// Returns the serialize result, so calling toString can rebuild the cache and decimate the
		// path, and it can return null.
		return serialize();
	}

	public synchronized String serialize() {
		// The string is rebuilt on any of three conditions: no cache exists, a setter flagged a
		// change, or the point count moved. For example, with 50 points at the last build and 51
		// now, it reassembles.
		if (serializedJSONString == null || valuesChanged
				|| path.size() != lastSerializedPathSize) {
			try {
				serializedJSONString = assembleJSON().toString();
				this.valuesChanged = false;
				lastSerializedPathSize = path.size();
			} catch (JSONException e) {
				SGLog.error("Can't serialize walk", e);
				serializedJSONString = null;
			}
		}
		return serializedJSONString;
	}

	/**
	 * The path must grow by more than the limit to trigger a save, while any flagged scalar or
	 * history change triggers one at once.
	 */
	public boolean shouldPersist() {
		return ((path.size() - lastSerializedPathSize) > PATH_POINTS_CACHE_LIMIT)
				|| valuesChanged;
	}

	/**
	 * Hook with an empty body here; the shown code never calls it.
	 */
	public void notifyPersisted() {
		// do nothing.
		// Implement this method in subclasses if you need
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals (containerId, endTime, langcode, startTime), so
		// equal walks hash alike; id, uuid, path and histories play no part.
		final int prime = 31;
		int result = 1;
		result = prime * result + containerId;
		// Folds the 64-bit time into an int by XORing its high and low halves.
		result = prime * result + (int) (endTime ^ (endTime >>> 32));
		result = prime * result + (langcode == null ? 0 : langcode.hashCode());
		result = prime * result + (int) (startTime ^ (startTime >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Two walks with the same container, language, start and end times are equal even when
		// their ids or paths differ.
		WalkState other = (WalkState) obj;
		if (containerId != other.containerId)
			return false;
		if (endTime != other.endTime)
			return false;
		if (langcode == null) {
			if (other.langcode != null)
				return false;
		} else if (!langcode.equals(other.langcode))
			return false;
		if (startTime != other.startTime)
			return false;
		return true;
	}

	@SuppressWarnings("serial")
	private final static class TriggeredPOI extends JSONObject {
		private static final String ID = "id";
		private static final String START_TIME = "startTime";
		private static final String END_TIME = "endTime";
		private static final String TRIGGERED_POSITION = "wp";
		private static final String TRIGGER = "trigger";

		/**
		 * Parses stored JSON text; malformed text throws JSONException to the caller.
		 */
		public TriggeredPOI(String json) throws JSONException {
			super(json);
		}

		public TriggeredPOI(int id, long startTime, long endTime,
				Location triggeredPosition, String trigger) {
			setId(id);
			setStartTime(startTime);
			setEndTime(endTime);
			setTriggeredPosition(triggeredPosition);
			setTrigger(trigger);
		}

		public int getId() {
			// A missing or non-numeric id yields SGConstants.NO_ID.
			return optInt(ID, SGConstants.NO_ID);
		}

		public void setId(int id) {
			try {
				put(ID, id);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}

		public Location getTriggeredPosition() {
			Location location = null;
			JSONObject tp = optJSONObject(TRIGGERED_POSITION);
			if (tp != null) {
				try {
					// A position object that cannot be converted raises SGRuntimeException instead
					// of returning null.
					location = jsonToLocation(tp);
				} catch (Exception e) {
					throw new SGRuntimeException("Cannot read Point from JSON",
							e);
				}
			}
			return location;
		}

		public void setTriggeredPosition(Location triggeredPosition) {
			// A null position leaves the key absent, and getTriggeredPosition then returns null.
			if (triggeredPosition != null) {
				try {
					put(TRIGGERED_POSITION, locationToJson(triggeredPosition));
				} catch (JSONException e) {
					throw new SGRuntimeException("Unable to set JSON value", e);
				}
			}
		}

		public long getStartTime() {
			return optLong(START_TIME, 0l);
		}

		public void setStartTime(long startTime) {
			try {
				put(START_TIME, startTime);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}

		public long getEndTime() {
			return optLong(END_TIME, 0l);
		}

		public void setEndTime(long endTime) {
			try {
				put(END_TIME, endTime);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}

		public String getTrigger() {
			return optString(TRIGGER, null);
		}

		public void setTrigger(String trigger) {
			try {
				// A null trigger leaves the key absent through org.json's put, so getTrigger
				// returns null.
				put(TRIGGER, trigger);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}
	}

	/**
	 * Writes six Location fields under short keys; provider, speed and extras are not kept.
	 */
	public static JSONObject locationToJson(Location location)
			throws JSONException {
		JSONObject result = new JSONObject();
		result.put("lat", location.getLatitude());
		result.put("lng", location.getLongitude());
		result.put("alt", location.getAltitude());
		result.put("time", location.getTime());
		result.put("acc", location.getAccuracy());
		result.put("bearing", location.getBearing());
		return result;
	}

	public static Location jsonToLocation(JSONObject jlocation)
			throws JSONException {
		// The provider is always "json". optDouble gives NaN for a missing coordinate and optLong
		// gives 0 for a missing time.
		Location result = new Location("json");
		result.setLatitude(jlocation.optDouble("lat"));
		result.setLongitude(jlocation.optDouble("lng"));
		result.setAltitude((float) jlocation.optDouble("alt"));
		result.setTime(jlocation.optLong("time"));
		result.setAccuracy((float) jlocation.optDouble("acc"));
		result.setBearing((float) jlocation.optDouble("bearing"));
		return result;
	}

}
