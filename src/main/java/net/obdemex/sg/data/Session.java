/*
 * Mutable holder for a session id, an inactivity time and a user key, set and read through plain
 * accessors.
 */
package net.obdemex.sg.data;

public class Session {

	String sessionId;
	/**
	 * Boxed, so it stays null until set.
	 */
	Long sessionInactivityTime;
	String userKey;
	
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public Long getSessionInactivityTime() {
		return sessionInactivityTime;
	}
	public void setSessionInactivityTime(Long sessionInactivityTime) {
		this.sessionInactivityTime = sessionInactivityTime;
	}
	/**
	 * @return user key
	 */
	public String getUserKey() {
		return userKey;
	}
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
	
	
	
}
