/*
 * Describes a tile map source from a JSON string: zoom range, offline and default zoom, name and
 * attribution. Each getter, along with equals, hashCode and toString, calls parse() before reading
 * fields, so values come from the JSON on demand. getNameForScreenDensity builds a name variant
 * for high-density screens from the parsed name and keeps it for later calls.
 */
package net.obdemex.sg.data;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.log.SGLog;

import org.json.JSONObject;

public class MapDescription {
	
	/**
	 * Fallback description with a zoom range of 1 to 18 and an empty attribution.
	 */
	public static final MapDescription DEFAULT = new MapDescription("{\"name\": \"default\", \"attribution\": \"\",\"attributionUrl\": \"http://tiles.example/\", \"minZoom\": 1, \"maxZoom\": 18, \"15\": 16, \"17\": 17}");

	private int minZoom;
	private int maxZoom;
	private int maxOfflineZoom;
	private int defaultZoom;
	private String name;
	private String attribution;
	private String attributionUrl;


	private String json = null;
	private String densitySpecificName = null;

	JSONObject jsonObj = null;

	public MapDescription(String json) {
		this.json = json;

	}
	
	/**
	 * Fills the fields from json. On any error it logs and stops, leaving the fields not yet set
	 * at their previous values, which are zero or null on a fresh instance.
	 */
	private void parse() {
		if (jsonObj == null) {
			try {
				JSONObject jsonObj = new JSONObject(json);
				// minZoom and maxZoom are read first because the maxOfflineZoom and defaultZoom
				// fallbacks depend on them; if either key is missing, parsing throws and stops
				// here.
				minZoom = jsonObj.getInt("minZoom");
				maxZoom = jsonObj.getInt("maxZoom");
				// When the JSON has no maxOfflineZoom, SGConstants.MAX_OFFLINE_ZOOM is used if it
				// lies within minZoom..maxZoom, otherwise maxZoom; for a range of 1 to 10, a
				// constant of 14 gives 10.
				maxOfflineZoom = jsonObj.optInt("maxOfflineZoom", SGConstants.MAX_OFFLINE_ZOOM > maxZoom || SGConstants.MAX_OFFLINE_ZOOM < minZoom ? maxZoom : SGConstants.MAX_OFFLINE_ZOOM);
				// When the JSON has no defaultZoom, it falls back to minZoom.
				defaultZoom = jsonObj.optInt("defaultZoom", minZoom);
				name = jsonObj.getString("name");
				// optString returns an empty string rather than null for a missing key.
				attribution = jsonObj.optString("attribution");
				attributionUrl = jsonObj.optString("attributionUrl");
			} catch (Exception e) {
				SGLog.e(getClass().getName(), "Error parsing json for map description", e);
			}
		}
	}

	public String getJSON() {
		return json;
	}
	
	public int getMinZoom() {
		parse();
		return minZoom;
	}

	public int getMaxZoom() {
		parse();
		return maxZoom;
	}

	public int getMaxOfflineZoom() {
		parse();
		return maxOfflineZoom;
	}

	public int getDefaultZoom() {
		parse();
		return defaultZoom;
	}

	public String getName() {
		parse();
		return name;
	}
	
	public String getAttribution() {
		parse();
		return attribution;
	}


	public String getAttributionUrl() {
		parse();
		return attributionUrl;
	}
		
	/**
	 * Mixes the raw json and every parsed field, so it triggers parsing first.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		parse();
		result = prime * result + ((attribution == null) ? 0 : attribution.hashCode());
		result = prime * result + ((attributionUrl == null) ? 0 : attributionUrl.hashCode());
		result = prime * result + ((json == null) ? 0 : json.hashCode());
		result = prime * result + maxZoom;
		result = prime * result + minZoom;
		result = prime * result + maxOfflineZoom;
		result = prime * result + defaultZoom;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		parse();
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MapDescription other = (MapDescription) obj;
		if (attribution == null) {
			if (other.attribution != null)
				return false;
		} else if (!attribution.equals(other.attribution))
			return false;
		if (attributionUrl == null) {
			if (other.attributionUrl != null)
				return false;
		} else if (!attributionUrl.equals(other.attributionUrl))
			return false;
		if (json == null) {
			if (other.json != null)
				return false;
		} else if (!json.equals(other.json))
			return false;
		if (maxZoom != other.maxZoom)
			return false;
		if (maxOfflineZoom != other.maxOfflineZoom)
			return false;
		if (maxZoom != other.maxZoom)
			return false;
		if (minZoom != other.minZoom)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		parse();
		return "MapDescription [minZoom=" + minZoom + ", maxZoom=" + maxZoom
				+ ", maxOfflineZoom=" + maxOfflineZoom + ", defaultZoom=" + defaultZoom +", name=" + name
				+ ", attribution=" + attribution
				+ ", attributionUrl=" + attributionUrl + "]";
	}


	/**
	 * The first call fixes the result. It reads the display density through WindowManager and
	 * appends _2x at DENSITY_XHIGH or above; later calls return the stored name whatever context
	 * they pass.
	 */
	public String getNameForScreenDensity(Context context) {
		if (densitySpecificName == null) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(dm);

			densitySpecificName = getName();
			if (dm.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
				densitySpecificName += "_2x";
			}
		}
		return densitySpecificName;
	}

}
