/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.events;

import org.osmdroid.views.MapView;

public class ScrollEvent {
	protected MapView source;
	protected int x, y;

	public ScrollEvent(MapView source, int x, int y) {
		this.source = source;
		this.x = x;
		this.y = y;
	}
}
