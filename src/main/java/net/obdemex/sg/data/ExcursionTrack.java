/*
 * Reads one excursion track from JSON. The constructor reads the flags, picture id, speed, color,
 * comma-separated tags, and optional title and description up front. The WKT track geometry is
 * parsed lazily and cached. The raw JSON is kept and returned by getJSON and toString.
 */
package net.obdemex.sg.data;

import net.obdemex.sg.geom.Geometry;
import net.obdemex.sg.geom.Rectangle;
import net.obdemex.sg.geom.io.SimpleWKTReader;

import org.json.JSONObject;
import org.osmdroid.util.BoundingBoxE6;

public class ExcursionTrack {
	
	public static final String TAG_DEFAULT = "default";
	public static final String TAG_DEMO = "demo";
	public static final String TAG_SNAP = "snap";
	public static final String TAG_ROUTE = "route";
	
	private boolean directed = false;
	private boolean enclosed = false;
	private Integer pictureId;
	private Geometry trackGeo;
	
	private boolean demo = false;
	private boolean defaultTrack = false;
	private int speed = -1;
	private int color = 0;
	private String[] tags;
	private String title;
	private String description;
	
	private JSONObject trackJSON;
	
	public ExcursionTrack(final JSONObject trackJSON) {
		this.trackJSON = trackJSON;

		directed = trackJSON.optBoolean("directed", false);
		enclosed = trackJSON.optBoolean("enclosed", false);
		// Missing keys give pictureId -1 and speed 0, the latter replacing the field's initial -1.
		pictureId = trackJSON.optInt("pictureId", -1);
		speed = trackJSON.optInt("speed", 0);
		color = trackJSON.optInt("color", 0);
		
		// A missing tags key yields an array holding one empty string, never null. demo and
		// defaultTrack are fixed here from the tags.
		tags = trackJSON.optString("tags", "").split(",");
		demo = hasTag(TAG_DEMO);
		defaultTrack = hasTag(TAG_DEFAULT);

		try {
			// A missing or JSON-null title leaves the field null, and any read error is ignored
			// the same way.
			if (!trackJSON.isNull("title")) {
				title = trackJSON.getString("title");
			}
		} catch (Exception e) {
			// ignored
		}
		try {
			if (!trackJSON.isNull("description")) {
				description = trackJSON.getString("description");
			}
		} catch (Exception e) {
			// ignored
		}
	}

	public JSONObject getJSON() {
		return trackJSON;
	}

	public boolean isDirected() {
		return directed;
	}

	public boolean isEnclosed() {
		return enclosed;
	}

	public Integer getPictureId() {
		return pictureId;
	}

	public int getSpeed() {
		return speed;
	}
	
	public int getColor() {
		return color;
	}

	public String[] getTags() {
		return tags;
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getDescription() {
		return description;
	}

	public boolean hasTrackGeometry() {
		return !trackJSON.isNull("wktTrack");
	}
	
	public Geometry getTrackGeometry() {
		// A failed parse leaves trackGeo null, so parsing is tried again on the next call.
		if ( trackGeo == null) {
			String wktJson = null;
			try {
				if (!trackJSON.isNull("wktTrack")) {
					wktJson = trackJSON.getString("wktTrack");
				}
				SimpleWKTReader wktReader = new SimpleWKTReader();
				trackGeo = wktReader.read(wktJson);
				
			} catch (Exception e) {
					//ignored
			}
		}
		return trackGeo;
	}
	
	public BoundingBoxE6 getBoundingBox() {
		// The geometry is parsed on first use, which may be this call.
		if ( getTrackGeometry() != null ) {
			Rectangle bb = trackGeo.getBoundRectangle();
			// osmdroid takes north, east, south, west, so the north-west corner gives north and
			// west and the south-east corner gives south and east.
			return new BoundingBoxE6(
					bb.getNorthWest().getLatitude(),
					bb.getSouthEast().getLongitude(),
					bb.getSouthEast().getLatitude(),
					bb.getNorthWest().getLongitude() );
		} else {
			return null;
		}
	}
	
	public boolean isDefault() {
		return defaultTrack;
	}
	
	public boolean isDemo() {
		return demo;
	}
	
	/**
	 * Case-insensitive exact match against each tag. Tags are not trimmed, so "demo, route" holds
	 * the tag " route".
	 */
	public boolean hasTag(final String tag) {
		if ( tags != null ) {
			for ( String t : tags )
				if ( t.equalsIgnoreCase(tag) )
					return true;
		}
		return false;
	}
	
	@Override
	public String toString() {
		return trackJSON == null ? "[null]" : trackJSON.toString();
	}
}
