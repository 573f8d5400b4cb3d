/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/** A layer drawn over the tiles, in map pixels. */
public abstract class Overlay {

	protected final ResourceProxy mResourceProxy;

	public Overlay(ResourceProxy pResourceProxy) {
		mResourceProxy = pResourceProxy;
	}

	/**
	 * Lacks osmdroid's enabled flag, so an overlay cannot be switched off.
	 */
	protected abstract void draw(Canvas c, MapView osmv, boolean shadow);

	public void onDetach(MapView mapView) {
	}

	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		return false;
	}
}
