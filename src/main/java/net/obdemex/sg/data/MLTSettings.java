/*
 * Wraps a JSON string of timing settings and reads numeric delays and timeouts from it on demand,
 * converting seconds to milliseconds. The string is parsed lazily by obj() on the first read, and
 * the result is kept in jsonObj, which every getter shares. When a key is absent or not a number,
 * each getter returns the caller's default unchanged.
 */
package net.obdemex.sg.data;

import net.obdemex.sg.log.SGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class MLTSettings {

    private static final String TAG = MLTSettings.class.getName();

    private static final String historyExpirationTimeout = "historyExpirationTimeout";
    private static final String mustTrackDelay = "mustTrackDelay";
    private static final String highTrackDelay = "highTrackDelay";
    private static final String simpleTrackDelay = "simpleTrackDelay";
    private static final String fillerTrackDelay = "fillerTrackDelay";

    String json = null;
    JSONObject jsonObj = null;

    public MLTSettings(String json) {
        this.json = json;
    }

    /**
     * If parsing fails, the error is logged and an empty object is cached, so every later getter
     * returns its default instead of parsing again.
     */
    private JSONObject obj() {
        if (jsonObj == null) {
            try {
                jsonObj = new JSONObject(json);
            } catch (Exception e) {
                SGLog.e(TAG, "Can't parse mlt settings", e);
                jsonObj = new JSONObject();
            }
        }
        return jsonObj;
    }

    public String getJSON() {
        return json;
    }

    public long getHistoryExpirationTimeout(long defTimeout) {
        long res;
        try {
            // Stored values are seconds, so 30 becomes 30000 ms. defTimeout is returned without
            // scaling, so it must already be in milliseconds.
            res = obj().getLong(historyExpirationTimeout) * 1000l;
        } catch (JSONException e) {
            res = defTimeout;
        }
        return res;
    }

    public long getMusttrackdelayMS(long defTimeout) {
        long res;
        try {
            res = obj().getLong(mustTrackDelay) * 1000l;
        } catch (JSONException e) {
            res = defTimeout;
        }
        return res;
    }

    public long getHightrackdelayMS(long defTimeout) {
        long res;
        try {
            res = obj().getLong(highTrackDelay) * 1000l;
        } catch (JSONException e) {
            res = defTimeout;
        }
        return res;
    }

    public long getSimpletrackdelayMS(long defTimeout) {
        long res;
        try {
            res = obj().getLong(simpleTrackDelay) * 1000l;
        } catch (JSONException e) {
            res = defTimeout;
        }
        return res;
    }

    public long getFillertrackdelayMS(long defTimeout) {
        long res;
        try {
            res = obj().getLong(fillerTrackDelay) * 1000l;
        } catch (JSONException e) {
            res = defTimeout;
        }
        return res;
    }

}
