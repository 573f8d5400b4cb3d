/*
 * Holds the disk state and lock flag of one localized container and converts them to and from
 * JSON. Every setter updates changeDate and clears the cached JSON text, which toJSON refills as a
 * side effect. Equality and hashing use only the LID.
 */
package net.obdemex.sg.data;

import java.util.Date;

import net.obdemex.sg.log.SGLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class ContainerState {
	/**
	 * Disk state codes kept in diskState and written to JSON as plain ints.
	 */
	public static final int DISK_STATE_NOT_LOADED = 0;	
	public static final int DISK_STATE_LOADING = 1;
	public static final int DISK_STATE_LOADED = 2;
	public static final int DISK_STATE_DELETING = 3;
	
	private LID lid;
	
	private int diskState = DISK_STATE_NOT_LOADED;

	/**
	 * Starts at the epoch (0 ms) until a setter or the JSON constructor changes it.
	 */
	private Date changeDate = new Date(0L); 
	private boolean locked = true;
	
	String toString = null; // Cached JSON string, reset on every change
	
	public ContainerState(LID lid) {
		this.lid = lid;
	}

	/**
	 * Requires a "lid" object, else throws JSONException. Missing other keys fall back to not
	 * loaded, the epoch and locked.
	 */
	public ContainerState(JSONObject json) throws JSONException {
		this.lid = new LID(json.getJSONObject("lid"));
		this.diskState = json.optInt("diskState", DISK_STATE_NOT_LOADED);
		this.changeDate = new Date(json.optLong("changeDate", 0L));
		this.locked = json.optBoolean("locked", true);
	}
	
	public LID getLid() {
		return lid;
	}
	
	public int getDiskState() {
		return diskState;
	}
	
	public void setDiskState(int diskState) {
		this.diskState = diskState;
		this.changeDate = new Date();
		this.toString = null;
	}
	
	public void setLocked(boolean locked) {
		this.locked = locked;
		this.changeDate = new Date();
		this.toString = null;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
	public Date getChangeDate() {
		return changeDate;
	}

	/**
	 * Unlike the other setters, stores the given date as is rather than the current time.
	 */
	public void setChangeDate(Date changeDate) {
		this.changeDate = changeDate;
		this.toString = null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((lid == null) ? 0 : lid.hashCode());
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
		ContainerState other = (ContainerState) obj;
		if (lid == null) {
			if (other.lid != null)
				return false;
		} else if (!lid.equals(other.lid))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		try {
			return toJSONString();
		} catch (JSONException e) {
			SGLog.e(this.getClass().getName(), e.getMessage(), e);
			return "";
		}
	}
	
	public String toJSONString() throws JSONException {
		// The cache is empty here, so toJSON is called only for its side effect of storing the
		// text in toString.
		if ( toString == null ) {
			toJSON().toString();
		}
		return toString;
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("lid", lid.toJSON());
		json.put("diskState", diskState);
		json.put("changeDate", changeDate.getTime());
		json.put("locked", locked);
		
		toString = json.toString();
		
		return json;
	}
	
	
}
