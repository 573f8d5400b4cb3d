/*
 * Holds the recorded state of one walk as a JSONObject of named fields, with the recorded GPS path
 * kept apart in its own JSONArray. Each getter reads its key with a fallback for when the key is
 * absent, and each setter writes the key and rethrows any JSONException as SGRuntimeException. Two
 * lists of triggered points of interest, excursion history and playback history, are stored as
 * JSON arrays whose elements are read back as JSONTriggeredPOI objects. The path is written into
 * json under the path key only when toString runs, and shouldPersist and notifyPersisted track
 * changes between saves.
 */
package net.obdemex.sg.data;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.SGRuntimeException;
import net.obdemex.sg.log.SGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WalkState_ {
	
	private static final String LANGCODE = "langcode";

	private static final String CONTAINER_ID = "containerId";

	private static final String TIMEZONE = "timeZone";

	private static final String CITY_NAME = "cityName";

	private static final String NAME = "name";
	
	private static final String FILENAME = "filename";

	private static final String END_TIME = "endTime";

	private static final String START_TIME = "startTime";
	
	private static final String WALK_TIME = "walkTime";
	
	private static final String UUID = "uuid";

	private static final String PATH = "path";
	
	private static final String IS_GOOD = "isGood";
	
	/**
	 * Common view of one point-of-interest trigger; both history lists hand out this type, and
	 * JSONTriggeredPOI is the implementation built here.
	 */
	public static interface TriggeredPOI {
		int getId();
		void setId(int id);
		Location getTriggeredPosition();
		void setTriggeredPosition(Location loc);
		long getStartTime();
		void setStartTime(long startTime);
		long getEndTime();
		void setEndTime(long endTime);
		String getTrigger();
		void setTrigger(String trigger);
	}
	
	/**
	 * The trigger is itself the JSON object, so each setter writes straight into its own keys and
	 * an instance can be put into a history array as is.
	 */
	public static class JSONTriggeredPOI extends JSONObject implements TriggeredPOI  {
		
		public JSONTriggeredPOI(String string) throws JSONException {
			super(string);
		}
		
		/**
		 * Passing a null position leaves out the wp key, so getTriggeredPosition later returns
		 * null.
		 */
		public JSONTriggeredPOI(int id, long startTime, long endTime,
				Location triggeredPosition, String trigger) {
			this.setId(id);
			this.setStartTime(startTime);
			this.setEndTime(endTime);
			this.setTriggeredPosition(triggeredPosition);
			this.setTrigger(trigger);
		}

		/**
		 * These keys shadow the outer constants of the same names and hold the same text.
		 */
		private static final String END_TIME = "endTime";
		private static final String START_TIME = "startTime";
		private static final String TRIGGERED_POSITION = "wp";
		private static final String TRIGGER = "trigger";
		private static final String ID = "id";

		public int getId() {
			// A missing id reads as SGConstants.NO_ID rather than zero.
			return this.optInt(ID, SGConstants.NO_ID.intValue());
		}
		
		public void setId(int id) {
			try {
				this.put(ID, id);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}
		
		/**
		 * Returns null when no wp object is stored; a stored object that fails to convert raises
		 * SGRuntimeException instead.
		 */
		public Location getTriggeredPosition() {
			Location point = null;
			JSONObject obj = this.optJSONObject(TRIGGERED_POSITION);
			if (obj != null) {
				try {
					point = jsonToLocation(obj);
				} catch (Exception e) {
					throw new SGRuntimeException("Cannot read Point from JSON", e);
				}
			}
			return point;
		}
		
		public void setTriggeredPosition(Location point) {
			// A null point is ignored, so an existing wp value stays in place rather than being
			// removed.
			if (point != null) {
				try {
					this.put(TRIGGERED_POSITION, WalkState_.locationToJson(point));
				} catch (JSONException e) {
					throw new SGRuntimeException("Unable to set JSON value", e);
				}
			}
		}
		
		public long getStartTime() {
			return this.optLong(START_TIME, 0L);
		}
		
		public void setStartTime(long startTime) {
			try {
				this.put(START_TIME, startTime);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}

		public long getEndTime() {
			return this.optLong(END_TIME, 0L);
		}
		
		public void setEndTime(long endTime) {
			try {
				this.put(END_TIME, endTime);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}
		
		public String getTrigger() {
			// The null fallback makes an absent trigger read as null instead of an empty string.
			return this.optString(TRIGGER, null);
		}
		
		public void setTrigger(String trigger) {
			try {
				this.put(TRIGGER, trigger);
			} catch (JSONException e) {
				throw new SGRuntimeException("Unable to set JSON value", e);
			}
		}
	}

	/**
	 * Set from the clock in the no-argument constructor or passed in when loading; it is not
	 * stored in json and takes no part in equals.
	 */
	private long id;
	
	/**
	 * Path points kept outside json; toString is the only place that writes them into json under
	 * the path key.
	 */
	private JSONArray jsonPath;

	private JSONObject json;
	
	/**
	 * Path length and json text hash at the last notifyPersisted call; both start at zero, so a
	 * new instance counts every point as unsaved.
	 */
	private int lastPersistedJsonPathSize = 0;
	
	private int lastPersistedJsonHashCode = 0;
	
	/**
	 * Number of new path points beyond which shouldPersist reports true even if the json text is
	 * unchanged.
	 */
	private static final int PATH_POINTS_CACHE_LIMIT = 60;

	private static final String PLAYBACK_HISTORY = "playback";
	private static final String EXCURSION_HISTORY = "pois";
	
	/**
	 * Starts with an empty pois array but no playback key, so getPlaybackHistory gives an empty
	 * list and getPlaybackHistoryAsString gives null until playback is written.
	 */
	public WalkState_() {
		try {
			this.id = System.currentTimeMillis();
			this.json = new JSONObject();
			this.json.put(EXCURSION_HISTORY, new JSONArray());
			this.jsonPath = new JSONArray();
		} catch (JSONException e) {
			throw new SGRuntimeException("Error creating new JSON walk", e);
		}
	}
	
	/**
	 * Keeps a reference to the caller's object, so later setters change that same JSONObject; a
	 * missing path key yields an empty path.
	 */
	public WalkState_(JSONObject json, long id) {
		if (json == null) {
			throw new NullPointerException("JSONObject cannot be null");
		}
		this.id = id;
		this.json = json;
		this.jsonPath = this.json.optJSONArray(PATH);
		if (this.jsonPath == null) {
			this.jsonPath = new JSONArray();
		}
	}
	
	public long getId() {
		return this.id;
	}
	
	public String getUuid() {
		return this.json.optString(UUID, null);
	}

	public void setUuid(String uuid) {
		try {
			this.json.put(UUID, uuid);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}

	/**
	 * @return true if json has uuid key
	 */
	public boolean hasUuid() {
		return this.json.has(UUID);
	}
	
	public int getTimeZone() {
		return this.json.optInt(TIMEZONE, 0);
	}

	public void setTimeZone(int timeZone) {
		try {
			this.json.put(TIMEZONE, timeZone);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}

	/**
	 * @return start time of excursion
	 */
	public long getStartTime() {
		return this.json.optLong(START_TIME, 0);
	}

	/**
	 * @param start time of excursion
	 */
	public void setStartTime(long startTime) {
		try {
			this.json.put(START_TIME, startTime);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}

	public long getWalkTime() {
		return this.json.optLong(WALK_TIME, 0);
	}

	public void setWalkTime(long endTime) {
		try {
			this.json.put(WALK_TIME, endTime);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}

	/**
	 * @return end time of excursion
	 */
	public long getEndTime() {
		return this.json.optLong(END_TIME, 0L);
	}

	/**
	 * @param end time of excursion
	 */
	public void setEndTime(long endTime) {
		try {
			this.json.put(END_TIME, endTime);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
	
	/**
	 * @return name of excursion
	 */
	public String getName() {
		return this.json.optString(NAME, null);
	}

	/**
	 * @param name of excursion
	 */
	public void setName(String name) {
		try {
			this.json.put(NAME, name);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
	
	public String getFilename() {
		return this.json.optString(FILENAME, null);
	}

	public void setFilename(String name) {
		try {
			this.json.put(FILENAME, name);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}

	/**
	 * @return name of the city
	 */
	public String getCityName() {
		return this.json.optString(CITY_NAME, null);
	}

	/**
	 * @param name of the city
	 */
	public void setCityName(String cityName) {
		try {
			this.json.put(CITY_NAME, cityName);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
	
	/**
	 * @return container id
	 */
	public int getContainerId() {
		// An absent container reads as SGConstants.NO_ID.
		return this.json.optInt(CONTAINER_ID, SGConstants.NO_ID.intValue());
	}

	/**
	 * @param container id
	 */
	public void setContainerId(int id) {
		try {
			this.json.put(CONTAINER_ID, id);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
	
	/**
	 * @return language code
	 */
	public String getLangcode() {
		return this.json.optString(LANGCODE, null);
	}

	/**
	 * @param language code
	 */
	public void setLangcode(String langcode) {
		try {
			this.json.put(LANGCODE, langcode);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
	
	/**
	 * @return Excursion recorded path
	 */
	public List<Location> getPath() {
		// Each stored point is converted back to a Location; points that fail are logged and
		// skipped, so the list can be shorter than the stored array.
		List<Location> points = new ArrayList<Location>();
		if (jsonPath != null) {
			for (int i = 0; i < jsonPath.length(); i++) {
				try {
					points.add(jsonToLocation(jsonPath.getJSONObject(i)));
				} catch (Exception e) {
					SGLog.error("", e);
				}
			}
		}
		return points;
	}
	
	public String getPathString() {
		return jsonPath != null ? jsonPath.toString() : null;
	}
	
	/**
	 * @param path Excursion recorded path
	 */
	public void setPath(List<Location> path)  {
		// Discards all earlier points and rebuilds the array from path in list order.
		jsonPath = new JSONArray();
		try {
			for (Location p : path) {
				jsonPath.put(locationToJson(p));
			}
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void addToPath(List<Location> pathPart) {
		if (jsonPath == null) {
			jsonPath = new JSONArray();
		}
		try {
			// Appends each point in list order after the existing ones.
			for (Location p : pathPart) {
				jsonPath.put(locationToJson(p));
			}
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void addToPath(Location point) {
		if (jsonPath == null) {
			jsonPath = new JSONArray();
		}
		try {
			jsonPath.put(locationToJson(point));
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}

	public boolean isInsideBoundary() {
		// Defaults to false when the key is absent; the key constant is declared below, which is
		// legal because it is a static field read inside a method.
		return this.json.optBoolean(INSIDE_BOUNDARY, false);
	}

	public void setInsideBoundary(boolean insideBoundary) {
		try {
			this.json.put(INSIDE_BOUNDARY, insideBoundary);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
	
	private static final String INSIDE_BOUNDARY = "insideBoundary";
	
	/**
	 * @return List of POI trigger ids
	 */
	public List<Integer> getExcursionHistoryIds() {
		// Ids come in stored order and duplicates are kept, since each trigger is a separate array
		// element.
		List<Integer> ids = new ArrayList<Integer>();
		List<TriggeredPOI> excursionHistory = getExcursionHistory();
		if (excursionHistory != null) {
			for (TriggeredPOI tp : excursionHistory) {
				ids.add(tp.getId());
			}
		}
		return ids;
	}
	
	/**
	 * @return List of POI triggers that occurred during an excursion
	 */
	public List<TriggeredPOI> getExcursionHistory() {
		List<TriggeredPOI> poiTriggers = new ArrayList<TriggeredPOI>();
		// Each element is fetched with getString and parsed into a fresh JSONTriggeredPOI; an
		// element that fails is logged and left out.
		JSONArray pois = this.json.optJSONArray(EXCURSION_HISTORY);
		if (pois != null) {
			for (int i = 0; i < pois.length(); i++) {
				try {
					poiTriggers.add(new JSONTriggeredPOI(pois.getString(i)));
				} catch (Exception e) {
					SGLog.error("", e);
				}
			}
		}
		return poiTriggers;
	}
	
	public String getExcursionHistoryAsString() {
		JSONArray pois = this.json.optJSONArray(EXCURSION_HISTORY);
		return pois != null ? pois.toString() : null;
	}
	
	public void setExcursionHistory(List<TriggeredPOI> pois)  {
		// A new array replaces the stored one, so earlier entries are dropped; each TriggeredPOI
		// is put into it as is.
		JSONArray jsonPois = new JSONArray();
		for (TriggeredPOI p : pois) {
			jsonPois.put(p);
		}
		try {
			this.json.put(EXCURSION_HISTORY, jsonPois);
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}

	public void updateExcursionHistory(List<TriggeredPOI> pois)  {
		// When the key is absent a new array is made, which is why the array is put back under the
		// key after appending.
		JSONArray jsonPois = optNotNullJSONArray(EXCURSION_HISTORY);
		for (TriggeredPOI p : pois) {
			jsonPois.put(p);
		}
		try {
			this.json.put(EXCURSION_HISTORY, jsonPois);
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void updateExcursionHistory(TriggeredPOI tp) {
		JSONArray jsonPois = optNotNullJSONArray(EXCURSION_HISTORY);
		jsonPois.put(tp);
		try {
			this.json.put(EXCURSION_HISTORY, jsonPois);
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void updateExcursionHistory(Integer id, long startTime, long endTime, Location triggeredPosition, String trigger) {
		// The Integer id is unboxed here, so a null id throws NullPointerException.
		TriggeredPOI tp = new JSONTriggeredPOI(id.intValue(), startTime, endTime, triggeredPosition, trigger);
		updateExcursionHistory(tp);
	}

	/**
	 * @return List of POI trigger ids
	 */
	public List<Integer> getPlaybackHistoryIds() {
		List<Integer> ids = new ArrayList<Integer>();
		List<TriggeredPOI> playbackHistory = getPlaybackHistory();
		if (playbackHistory != null) {
			for (TriggeredPOI tp : playbackHistory) {
				ids.add(tp.getId());
			}
		}
		return ids;
	}
	
	/**
	 * @return List of POI triggers in the playback history
	 */
	public List<TriggeredPOI> getPlaybackHistory() {
		List<TriggeredPOI> poiTriggers = new ArrayList<TriggeredPOI>();
		// Mirrors getExcursionHistory but reads the playback key.
		JSONArray pois = this.json.optJSONArray(PLAYBACK_HISTORY);
		if (pois != null) {
			for (int i = 0; i < pois.length(); i++) {
				try {
					poiTriggers.add(new JSONTriggeredPOI(pois.getString(i)));
				} catch (Exception e) {
					SGLog.error("", e);
				}
			}
		}
		return poiTriggers;
	}
	
	public String getPlaybackHistoryAsString() {
		JSONArray pois = this.json.optJSONArray(PLAYBACK_HISTORY);
		return pois != null ? pois.toString() : null;
	}
	
	/**
	 * The playback setters follow the excursion-history ones step for step, under the playback
	 * key.
	 */
	public void setPlaybackHistory(List<TriggeredPOI> pois)  {
		JSONArray jsonPois = new JSONArray();
		for (TriggeredPOI p : pois) {
			jsonPois.put(p);
		}
		try {
			this.json.put(PLAYBACK_HISTORY, jsonPois);
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void updatePlaybackHistory(List<TriggeredPOI> pois)  {
		JSONArray jsonPois = optNotNullJSONArray(PLAYBACK_HISTORY);
		for (TriggeredPOI p : pois) {
			jsonPois.put(p);
		}
		try {
			this.json.put(PLAYBACK_HISTORY, jsonPois);
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void updatePlaybackHistory(TriggeredPOI tp) {
		JSONArray jsonPois = optNotNullJSONArray(PLAYBACK_HISTORY);
		jsonPois.put(tp);
		try {
			this.json.put(PLAYBACK_HISTORY, jsonPois);
		} catch (JSONException e) {
			throw new SGRuntimeException(e);
		}
	}
	
	public void updatePlaybackHistory(Integer id, long startTime, long endTime, Location triggeredPosition, String trigger) {
		TriggeredPOI tp = new JSONTriggeredPOI(id.intValue(), startTime, endTime, triggeredPosition, trigger);
		updatePlaybackHistory(tp);
	}

	public JSONObject getJson() {
		// Returns the live object, not a copy; its path key reflects only what toString last
		// wrote.
		return this.json;
	}

	private JSONArray optNotNullJSONArray(String name) {
		// A new array is not attached to json, so callers must put the array back after changing
		// it.
		JSONArray array = this.json.optJSONArray(name);
		return array != null ? array : new JSONArray();
	}

	@Override
	public String toString() {
		String s = "";
		if (this.json != null) {
			try {
				// Writes the current path into json before rendering so the text includes it; this
				// changes json, and so the text hash that shouldPersist compares.
				this.json.put(PATH, jsonPath);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			s = this.json.toString();
		}
		return s;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) return true;
		// Requires an exact class match, so an instance of a subclass is never equal to a
		// WalkState_.
		if((obj == null) || (obj.getClass() != this.getClass()))
			return false;
		WalkState_ test = (WalkState_)obj;
		// Only json is compared; id and jsonPath are ignored.
		return 
		(
			(json == null ? test.json == null : json.equals(test.json))
		);
	}
	
	@Override
	public int hashCode() {
		// Agrees with equals, as both depend only on json.
		return json != null ?  json.hashCode() : 0;
	}
	
	/**
	 * Stores latitude, longitude, altitude, time, accuracy and bearing under short keys; provider,
	 * speed and any other fields are not kept.
	 */
	public static JSONObject locationToJson(Location l) throws JSONException {
		JSONObject jl = new JSONObject();
		jl.put("lat", l.getLatitude());
		jl.put("lng", l.getLongitude());
		jl.put("alt", l.getAltitude());
		jl.put("time", l.getTime());
		jl.put("acc", l.getAccuracy());
		jl.put("bearing", l.getBearing());
		return jl;
	}
	public static Location jsonToLocation(JSONObject jl) throws JSONException {
		// The provider is set to json; through optDouble a missing number key reads as NaN, a
		// missing time reads as 0, and altitude passes through a float cast.
		Location l = new Location("json");
		l.setLatitude(jl.optDouble("lat"));
		l.setLongitude(jl.optDouble("lng"));
		l.setAltitude((float)jl.optDouble("alt"));
		l.setTime(jl.optLong("time"));
		l.setAccuracy((float)jl.optDouble("acc"));
		l.setBearing((float)jl.optDouble("bearing"));
		return l;
	}

	/**
	 * True when more than 60 points were added since notifyPersisted(), or when the hash of
	 * json's text differs from the recorded one (JSONObject's own hash is its identity).
	 * Example: with a recorded size of 100, a current size of 161 gives 61 > 60, so true; 160
	 * gives false. A fresh instance has a recorded hash of 0, so it reports true whenever the
	 * text's hash is non-zero, until it is first notified.
	 */
	public boolean shouldPersist() {
		return (
				(this.jsonPath.length() - this.lastPersistedJsonPathSize) > PATH_POINTS_CACHE_LIMIT
				||
				(this.lastPersistedJsonHashCode != this.json.toString().hashCode())
				);
	}

	/**
	 * Call after the state has been saved, to record the current path length and json text hash as
	 * the new baseline; a later toString call can add or refresh the path key and so change the
	 * hash that is compared.
	 */
	public void notifyPersisted() {
		this.lastPersistedJsonPathSize = this.jsonPath.length();
		this.lastPersistedJsonHashCode = this.json.toString().hashCode();
	}

	public boolean isGood() {
		// An absent key reads as false.
		return this.json.optBoolean(IS_GOOD, false);
	}

	public void setIsGood(boolean isGood) {
		try {
			this.json.put(IS_GOOD, isGood);
		} catch (JSONException e) {
			throw new SGRuntimeException("Unable to set JSON value", e);
		}
	}
}
