/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid;

import android.graphics.drawable.Drawable;

/** Gives the map's pictures: the app's POI markers and the avatar's arrow. */
public interface ResourceProxy {

	enum bitmap {
		direction_arrow,
		poi, poi_hover, poi_old, poi_min, poi_hover_min, poi_old_min,
		poi_high, poi_high_hover, poi_high_old, poi_high_min, poi_high_playing, poi_high_playing_hover,
		poi_playing, poi_playing_hover,
		poi_nav, poi_nav_hover, poi_nav_old, poi_nav_min
	}

	Drawable getDrawable(bitmap pResId);

	float getDisplayMetricsDensity();
}
