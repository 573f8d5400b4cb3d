/*
 * Identifies a container in one language by an integer id and a language code. Equality and
 * hashing use both parts, so LIDs work as map keys. Instances can be built from JSON text or
 * objects and turned back into JSON.
 */
package net.obdemex.sg.data;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public final class LID {
	public static final LID EMPTY = new LID(-1, "xx");
	private Integer id = null;
	private String lang = null;
	
	private String toStr = null;
	
	public LID(final Integer id, final String lang) {
		this.id = id;
		this.lang = lang;
	}
	
	/**
	 * Needs "id" and "lang" keys. JSON errors are rethrown as IllegalArgumentException, so callers
	 * need not handle JSONException.
	 */
	public LID(String text) {
		try {
			JSONObject json = new JSONObject(text);
			this.id = json.getInt("id");
			this.lang = json.getString("lang");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public LID(final JSONObject json) {
		try {
			this.id = json.getInt("id");
			this.lang = json.getString("lang");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	public Integer getId() {
		return this.id;
	}
	
	public String getLang() {
		return this.lang;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((lang != null) ? lang.hashCode() : 0);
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
		LID other = (LID) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (lang == null) {
			if (other.lang != null)
				return false;
		} else if (!lang.equals(other.lang))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return toJSONString();
	}
	
	/**
	 * Builds the text once and caches it. id and lang never change after construction, so the
	 * cache stays valid. E.g. id 5 and lang "en" give {id:5,lang="en"}.
	 */
	public String toJSONString() {
		if ( toStr == null ) {
			toStr = "{id:" + this.id + ",lang=\"" + this.lang + "\"}";
		}
		return toStr;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("lang", lang);
		return json;
	}
	
	public static LID parseLID(String str) {
		return new LID(str);
	}

	/**
	 * Creates one LID per id, all with the given language, in the collection's iteration order.
	 */
	public static Collection<LID> fromList(Collection<Integer> cids, String lang) {
		Collection<LID> result = new ArrayList<LID>(cids.size());
		
		for(Integer cid : cids) {
			result.add(new LID(cid, lang));
		}
		return result;
	}
}
