/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.events;

import org.osmdroid.views.MapView;

public class ZoomEvent {
	protected MapView source;
	protected int zoomLevel;

	public ZoomEvent(MapView source, int zoomLevel) {
		this.source = source;
		this.zoomLevel = zoomLevel;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}
}
