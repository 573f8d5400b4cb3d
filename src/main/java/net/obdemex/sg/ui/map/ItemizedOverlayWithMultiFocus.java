/*
 * Map overlay of icon items that keeps a list of focused items instead of a single focus. A
 * single-pointer tap clears the focus list, asks the base overlay which items lie under the touch,
 * adds each one as focused, then calls showFocusedItems, an empty hook for subclasses to show
 * them. Items can also be focused directly by reference or by index into mItemList.
 */
package net.obdemex.sg.ui.map;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class ItemizedOverlayWithMultiFocus<Item extends OverlayItem> extends
		ItemizedIconOverlay<Item> {

	/**
	 * The focus marker.
	 */
	protected Drawable mMarkerFocusedBase;

	/**
	 * The background color for the marker when in focus state.
	 */
	protected final int mMarkerFocusedBackgroundColor;

	/**
	 * Green used as the focused-marker background color; the constructor always assigns it.
	 */
	protected final static int DEFAULTMARKER_BACKGROUNDCOLOR = Color.rgb(101,
			185, 74);

	/**
	 * Focused items in the order they were added; duplicates are kept, since adding does not check
	 * membership.
	 */
	protected List<Item> mFocusedItems = new ArrayList<Item>();

	protected boolean mFocusItemsOnTap;

	// ===========================================================
	// Constructors
	// ===========================================================

	public ItemizedOverlayWithMultiFocus(final Context ctx,
			final List<Item> aList, final ResourceProxy pResourceProxy,
			MapView mapView) {
		// Uses the POI bitmap as the default marker and passes no gesture listener to the base
		// overlay.
		super(aList, pResourceProxy.getDrawable(ResourceProxy.bitmap.poi), null,
				pResourceProxy);

		// The hover marker is anchored at its bottom centre, so it sits above the item's point.
		this.mMarkerFocusedBase = boundToHotspot(
				mResourceProxy.getDrawable(ResourceProxy.bitmap.poi_hover),
				OverlayItem.HotspotPlace.BOTTOM_CENTER);

		this.mMarkerFocusedBackgroundColor = DEFAULTMARKER_BACKGROUNDCOLOR;
	}

	final Point onTapFocusedScreenCoords = new Point();

	// ===========================================================
	// Methods
	// ===========================================================
	public void addFocusedItem(final Item pIndex) {

		this.mFocusedItems.add(pIndex);
	}

	public void unSetFocusedItems() {
		this.mFocusedItems.clear();
	}

	/**
	 * An index outside mItemList is ignored and leaves the focus list unchanged.
	 */
	public void addFocusedItem(int pItem) {
		try {
			this.mFocusedItems.add(mItemList.get(pItem));
		} catch (IndexOutOfBoundsException e) {

		}

	}

	public void setFocusItemsOnTap(boolean doit) {
		this.mFocusItemsOnTap = doit;
	}

	@Override
	protected boolean activateSelectedItems(MotionEvent event, MapView map,
			ActiveItem task) {
		// Focus is cleared before the pointer check, so a multi-touch event also drops the current
		// focus.
		unSetFocusedItems();

		final int pointerCount = event.getPointerCount();
		if (pointerCount != 1)
			return false;

		// The caller's task is not run; this callback is used instead, adding every hit index and
		// calling showFocusedItems once.
		return super.activateSelectedItems(event, map, new ActiveItem() {
			@Override
			public boolean run(List<Integer> indexes) {
				for (Integer index : indexes) {
					addFocusedItem(index.intValue());
				}

				showFocusedItems();
				return true;
			}
		});
	}

	// ===========================================================
	// Public
	// ===========================================================

	public List<Item> getItems() {
		// Returns the overlay's live item list rather than a copy.
		return this.mItemList;
	}

	// ===========================================================
	// Overlay child class specific methods
	// ===========================================================

	protected void showFocusedItems() {

	}

	protected void closeFocusedItemsList() {

	}

	public List<Item> getFocusedItems() {
		return this.mFocusedItems;
	}

}
