/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

/** Markers at their positions; a tap finds every marker under it. */
public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay {

	public interface OnItemGestureListener<T> {
		boolean onItemSingleTapUp(int index, T item);

		/**
		 * Nothing in this stub ever calls onItemLongPress; osmdroid's overlay calls it on a long
		 * press over an item.
		 */
		boolean onItemLongPress(int index, T item);
	}

	/** Run with the indexes of all the items under a tap. */
	public interface ActiveItem {
		boolean run(List<Integer> indexes);
	}

	protected final List<Item> mItemList;
	protected OnItemGestureListener<Item> mOnItemGestureListener;
	protected final Drawable mDefaultMarker;

	public ItemizedIconOverlay(List<Item> pList, Drawable pDefaultMarker, OnItemGestureListener<Item> pOnItemGestureListener,
			ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		mItemList = pList;
		mDefaultMarker = pDefaultMarker;
		mOnItemGestureListener = pOnItemGestureListener;
	}

	public boolean addItem(Item item) {
		return mItemList.add(item);
	}

	public boolean removeItem(Item item) {
		return mItemList.remove(item);
	}

	public int size() {
		return mItemList.size();
	}

	/** The renderer keeps no copy of the items, so there is nothing to refresh. */
	protected void populate() {
	}

	/** Sets the marker's bounds around its hotspot, at 0,0. */
	protected Drawable boundToHotspot(Drawable marker, OverlayItem.HotspotPlace place) {
		final OverlayItem probe = new OverlayItem(null, null, null);
		probe.setMarkerHotspot(place);
		final Point offset = probe.getMarkerOffset(marker);
		marker.setBounds(offset.x, offset.y, offset.x + marker.getIntrinsicWidth(), offset.y + marker.getIntrinsicHeight());
		return marker;
	}

	private Drawable markerOf(Item item) {
		final Drawable marker = item.getMarker(0);
		return marker == null ? mDefaultMarker : marker;
	}

	private Rect boundsOf(Item item, Drawable marker, MapView.Projection pj) {
		final Point at = pj.toMapPixels(item.getPoint(), null);
		final Point offset = item.getMarkerOffset(marker);
		return new Rect(at.x + offset.x, at.y + offset.y, at.x + offset.x + marker.getIntrinsicWidth(),
				at.y + offset.y + marker.getIntrinsicHeight());
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
		if (shadow) {
			return;
		}
		final MapView.Projection pj = osmv.getProjection();
		// Items are drawn in list order, so a later item covers an earlier one; osmdroid draws
		// from last to first, which leaves the first on top.
		for (Item item : mItemList) {
			final Drawable marker = markerOf(item);
			if (marker != null && item.getPoint() != null) {
				marker.setBounds(boundsOf(item, marker, pj));
				marker.draw(c);
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
		return activateSelectedItems(event, mapView, new ActiveItem() {
			@Override
			public boolean run(List<Integer> indexes) {
				return mOnItemGestureListener != null
						&& mOnItemGestureListener.onItemSingleTapUp(indexes.get(0), mItemList.get(indexes.get(0)));
			}
		});
	}

	protected boolean activateSelectedItems(MotionEvent event, MapView mapView, ActiveItem task) {
		final MapView.Projection pj = mapView.getProjection();
		final Rect screen = pj.getScreenRect();
		final int x = screen.left + (int) event.getX(), y = screen.top + (int) event.getY();
		final List<Integer> hits = new ArrayList<Integer>();
		for (int i = 0; i < mItemList.size(); i++) {
			final Item item = mItemList.get(i);
			final Drawable marker = markerOf(item);
			if (marker != null && item.getPoint() != null && boundsOf(item, marker, pj).contains(x, y)) {
				hits.add(i);
			}
		}
		return !hits.isEmpty() && task.run(hits);
	}
}
