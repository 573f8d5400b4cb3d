/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/** A tile's picture. */
public class ExpirableBitmapDrawable extends BitmapDrawable {
	/**
	 * No expired state here, unlike osmdroid's drawable, which can mark a tile stale.
	 */
	public ExpirableBitmapDrawable(Bitmap bitmap) {
		super(bitmap);
	}
}
