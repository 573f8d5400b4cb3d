/*
 * Empty implementations of both listener callbacks, so a subclass can override only the one it
 * needs.
 */
package net.obdemex.sg.positioning2;

import android.location.Location;

/**
 * Default simple implementation of location listener
 *
 */
public class SGLocationAdapter implements SGLocationListener {
	
	@Override
	public void gpsStateChanged(String locationProviderTag, SGGPSState state) {
		
	}
	
	@Override
	public void locationUpdated(String locationProviderTag, Location currentLocation) {
		
	}

}
