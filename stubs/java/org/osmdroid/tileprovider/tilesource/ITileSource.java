/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.tileprovider.tilesource;

import android.graphics.drawable.Drawable;

import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;

public interface ITileSource {
	int ordinal();

	String name();

	String localizedName(ResourceProxy proxy);

	String getTileRelativeFilenameString(MapTile aTile);

	Drawable getDrawable(String aFilePath) throws BitmapTileSourceBase.LowMemoryException;

	Drawable getDrawable(InputStream aTileInputStream) throws BitmapTileSourceBase.LowMemoryException;

	int getMinimumZoomLevel();

	int getMaximumZoomLevel();

	int getTileSizePixels();
}
