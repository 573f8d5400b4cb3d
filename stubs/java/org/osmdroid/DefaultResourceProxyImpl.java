/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/** The renderer's own pictures: a plain blue dot of 24 dp for each. */
public class DefaultResourceProxyImpl implements ResourceProxy {

	private final float density;

	public DefaultResourceProxyImpl(Context context) {
		density = context.getResources().getDisplayMetrics().density;
	}

	/**
	 * pResId is ignored, so all bitmaps are one dot; osmdroid loads the packaged picture so named.
	 */
	@Override
	public Drawable getDrawable(bitmap pResId) {
		final ShapeDrawable dot = new ShapeDrawable(new OvalShape());
		final int size = (int) (24 * density);
		dot.setIntrinsicWidth(size);
		dot.setIntrinsicHeight(size);
		dot.getPaint().setColor(Color.BLUE);
		return dot;
	}

	@Override
	public float getDisplayMetricsDensity() {
		return density;
	}
}
