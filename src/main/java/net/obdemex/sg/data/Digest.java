/*
 * Wraps a digest JSON document and answers queries over its "containers" array. Each entry carries
 * an id, a type ("area" or "container") and a comma-separated langList, plus optionally an areaId
 * and extras. Every query scans the whole array on each call. On a JSONException, such as an entry
 * missing a required key, the error is logged and whatever was gathered up to that entry is
 * returned, so results can be partial.
 */
package net.obdemex.sg.data;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obdemex.sg.log.SGLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Digest {
	private static final String TAG = Digest.class.getName();
	String json = null;
	JSONArray containers = null;
	Date creationDate;
	
	/**
	 * Parses the text once and throws JSONException if it is not an object or has no "containers"
	 * array. The raw text is kept for getJSON.
	 */
	public Digest(final String json, final Date date) throws JSONException {
		this.json = json;
		this.creationDate = date;

		JSONObject digest = new JSONObject(json);
		containers = digest.getJSONArray("containers");
	}
	
	public String getJSON() {
		return json;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	/**
	 * Returns the id of every entry, whatever its type, in array order.
	 */
	public List<Integer> getAreas() {
		List<Integer> result = new ArrayList<Integer>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject area = containers.getJSONObject(i);
				result.add(area.getInt("id"));
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Language matching is a substring test on the raw langList, so "en" matches "de,en".
	 */
	public List<Integer> getAreasForLang(final String lang) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject area = containers.getJSONObject(i);
				if ( area.getString("langList").contains(lang) 
						&& "area".equals(area.getString("type")) ) {
					result.add(area.getInt("id"));
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	public List<Integer> getContainersForLang(final String lang) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject container = containers.getJSONObject(i);
				if ( container.getString("langList").contains(lang)
						&& "container".equals(container.getString("type")) ) {
					result.add(container.getInt("id"));
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	public List<Integer> getContainers() {
		List<Integer> result = new ArrayList<Integer>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject container = containers.getJSONObject(i);
				if ( "container".equals(container.getString("type")) ) {
					result.add(container.getInt("id"));
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Keeps containers whose areaId equals aid. The int from getInt is boxed for the equals call,
	 * so aid must not be null.
	 */
	public List<Integer> getContainersForAreaAndLang(final Integer aid, final String lang) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject container = containers.getJSONObject(i);
				if ( container.getString("langList").contains(lang) 
						&& "container".equals(container.getString("type"))
						&& aid.equals(container.getInt("areaId"))) {
					result.add(container.getInt("id"));
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Splits the langList of the first entry with this id on commas, e.g. "de,en" gives [de, en].
	 * Returns null when no entry matches or a read fails.
	 */
	public String[] getLangsForContainer(final Integer cid) {
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject container = containers.getJSONObject(i);
				if ( cid.equals(container.getInt("id")) ) {
					String langs = container.getString("langList");
					return langs.split(","); 
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}
	
	/**
	 * Union of the languages of all entries. The set drops duplicates and has no defined order.
	 */
	public Set<String> getLangs() {
		Set<String> result = new HashSet<String>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject container = containers.getJSONObject(i);
				String[] langs = container.getString("langList").split(",");
				for ( String lang : langs )
					result.add(lang);
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}
	
	/**
	 * Uses the same substring language test but no type filter, so both areas and containers
	 * appear.
	 */
	public List<Integer> getAreasAndContainersForLang(final String lang) {
		List<Integer> result = new ArrayList<Integer>();
		try {
			int len = containers.length();
			for ( int i = 0 ; i < len ; i++ ) {
				JSONObject container = containers.getJSONObject(i);
				if ( container.getString("langList").contains(lang) ) {
					result.add(container.getInt("id"));
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return result;
	}

	/**
	 * Finds the entry by id, then reads extras.guideProviders. A value for lang wins unless it is
	 * "none", which yields null. Without one, the "all" value is used, with "none" again mapped to
	 * null. Example: {"en":"x","all":"none"} gives x for en and null for de. Returns null if the
	 * id, extras or guideProviders is missing.
	 */
	public String getGuideProvider(final Integer id, final String lang) {
		try {
			JSONObject container = null;
			for ( int i = 0 ; i < containers.length() ; i++ ) {
				container = containers.getJSONObject(i);
				if ( id.equals(container.getInt("id"))) {
					break;
				}
				// Reset so that a scan ending without a match leaves container null.
				container = null;
			}
			if ( container == null ) {
				return null;
			}
			JSONObject extras = container.optJSONObject("extras");
			JSONObject providersExtra = null; 
			if ( extras != null ) {
				providersExtra = extras.optJSONObject("guideProviders");
			}
			if ( providersExtra != null ) {
				String langProvider = providersExtra.optString(lang, null);
				if ( "none".equals(langProvider) ) {
					return null;
				}
				if ( langProvider != null ) {
					return langProvider;
				}
				String defProvider = providersExtra.optString("all", null);
				if ( defProvider != null && defProvider.equals("none"))
					defProvider = null;
				return defProvider;
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns the field of the first entry with this id, or null if the field or the entry is
	 * missing.
	 */
	public String getStringField(Integer id, String field) {
		try {
			JSONObject container = null;
			for ( int i = 0 ; i < containers.length() ; i++ ) {
				container = containers.getJSONObject(i);
				if ( id.equals(container.getInt("id"))) {
					return container.optString(field, null);
				}
			}
		} catch (JSONException e) {
			SGLog.e(TAG, e.getMessage(), e);
		}
		return null;
	}
}
