/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.events;

public class MapAdapter implements MapListener {
	@Override
	public boolean onScroll(ScrollEvent event) {
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		return false;
	}
}
