/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.events;

public interface MapListener {
	boolean onScroll(ScrollEvent event);

	boolean onZoom(ZoomEvent event);
}
