/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Gives for each bitmap the app's drawable of the same name, else the renderer's own picture. */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private final Context context;

	public ResourceProxyImpl(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Drawable getDrawable(bitmap pResId) {
		final int id = context.getResources().getIdentifier(pResId.name(), "drawable", context.getPackageName());
		return id == 0 ? super.getDrawable(pResId) : context.getResources().getDrawable(id);
	}
}
