/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.AbstractList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osmdroid.views.MapView;

/** The map's overlays, drawn in order, shadows first; taps go to the top one first. */
public class OverlayManager extends AbstractList<Overlay> {

	private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();

	@Override
	public Overlay get(int index) {
		return overlays.get(index);
	}

	@Override
	public int size() {
		return overlays.size();
	}

	@Override
	public void add(int index, Overlay overlay) {
		overlays.add(index, overlay);
	}

	@Override
	public Overlay remove(int index) {
		return overlays.remove(index);
	}

	/**
	 * Unlike osmdroid's manager, this one draws no tiles overlay and skips no disabled overlay;
	 * the view draws the tiles itself.
	 */
	public void onDraw(Canvas c, MapView mapView) {
		for (Overlay overlay : overlays) {
			overlay.draw(c, mapView, true);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(c, mapView, false);
		}
	}

	public boolean onSingleTapUp(MotionEvent e, MapView mapView) {
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onSingleTapUp(e, mapView)) {
				return true;
			}
		}
		return false;
	}

	public void onDetach(MapView mapView) {
		for (Overlay overlay : overlays) {
			overlay.onDetach(mapView);
		}
	}
}
