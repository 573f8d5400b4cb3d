/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.views.overlay;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

/** A marker on the map: a title, a description, a position and its picture. */
public class OverlayItem {

	public enum HotspotPlace { NONE, CENTER, BOTTOM_CENTER }

	public static final int ITEM_STATE_FOCUSED_MASK = 4;

	public String mTitle;
	public String mDescription;
	public GeoPoint mGeoPoint;
	protected Drawable mMarker;
	protected HotspotPlace mHotspotPlace;
	protected Point mHotspotPoint;

	public OverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint) {
		mTitle = aTitle;
		mDescription = aDescription;
		mGeoPoint = aGeoPoint;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSnippet() {
		return mDescription;
	}

	public GeoPoint getPoint() {
		return mGeoPoint;
	}

	/**
	 * Ignores the state bits; osmdroid first applies them to the marker through setState.
	 */
	public Drawable getMarker(int stateBitset) {
		return mMarker;
	}

	public void setMarker(Drawable marker) {
		mMarker = marker;
	}

	public void setMarkerHotspot(HotspotPlace place) {
		mHotspotPlace = place;
		mHotspotPoint = null;
	}

	/** The hotspot as a pixel of the marker. */
	public void setMarkerHotspot(Point point) {
		mHotspotPoint = point;
		mHotspotPlace = null;
	}

	/** The marker's offset from its position: where the hotspot lands on the position. */
	public Point getMarkerOffset(Drawable marker) {
		final int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		if (mHotspotPoint != null) {
			return new Point(-mHotspotPoint.x, -mHotspotPoint.y);
		} else if (mHotspotPlace == HotspotPlace.CENTER) {
			return new Point(-w / 2, -h / 2);
		}
		return new Point(-w / 2, -h);
	}

	public static void setState(Drawable drawable, int stateBitset) {
		// Only the focused bit is mapped; osmdroid also maps the pressed and selected bits.
		drawable.setState((stateBitset & ITEM_STATE_FOCUSED_MASK) != 0
				? new int[] { android.R.attr.state_focused } : new int[0]);
	}
}
