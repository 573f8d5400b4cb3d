/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider;

import android.graphics.drawable.Drawable;

public interface IMapTileProviderCallback {
	void mapTileRequestCompleted(MapTileRequestState aState, Drawable aDrawable);

	void mapTileRequestFailed(MapTileRequestState aState);
}
