/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.api;

import org.osmdroid.util.BoundingBoxE6;

public interface IMapController {
	void animateTo(IGeoPoint geoPoint);

	void animateTo(double latitude, double longitude);

	int calculateZoomToSpan(BoundingBoxE6 boundingBox);

	void setCenter(IGeoPoint point);

	int setZoom(int zoomLevel);

	boolean zoomIn();

	boolean zoomOut();
}
