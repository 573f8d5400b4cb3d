/*
 * Stand-in for the map renderer's API (osmdroid as modified for this app; no served version has
 * its members). Only what the app calls.
 */
package org.osmdroid.api;

/** A position in millionths of a degree. */
public interface IGeoPoint {
	int getLatitudeE6();

	int getLongitudeE6();
}
