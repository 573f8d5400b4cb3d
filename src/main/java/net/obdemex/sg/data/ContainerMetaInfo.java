/*
 * Wraps a JSON string and parses it on first access, keeping the result; text that fails to parse
 * is logged and treated as an empty object, so getValue then returns defaults and isEmpty returns
 * true.
 */
package net.obdemex.sg.data;

import net.obdemex.sg.log.SGLog;

import org.json.JSONException;
import org.json.JSONObject;

public class ContainerMetaInfo {

	private static final String TAG = ContainerMetaInfo.class.getName();

	String json = null;
	JSONObject jsonObj = null;

	public ContainerMetaInfo(String json_){
		if (json_ == null){
			throw new NullPointerException();
		}
		this.json = json_;
	}

	private JSONObject obj(){
		if (jsonObj == null){
			try {
				jsonObj = new JSONObject(json);
			}
			catch (Exception e) {
				SGLog.e(TAG, "Can't parse mlt settings", e);
				jsonObj = new JSONObject();
			}
		}
		return jsonObj;
	}

	public String getJSON(){
		return this.json;
	}

	public String getValue(String name_, String default_){
		String res;
		try{
			// A missing key makes getString throw JSONException, which yields the default.
			res = obj().getString(name_);
		}
		catch(JSONException ex){
			res = default_;
		}
		return res;
	}

	public boolean isEmpty(){
		return obj().length() == 0;
	}
}
