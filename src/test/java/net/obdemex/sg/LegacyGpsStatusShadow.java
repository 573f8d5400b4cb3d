/*
 * Extends Robolectric's location manager shadow so that GpsStatus listeners can register. They are
 * only kept in a set and never called, and getGpsStatus always returns a status object.
 */
package net.obdemex.sg;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's location manager as Android 15 gives it to an app that targets SDK 19: it still
 * takes GpsStatus listeners, which Robolectric refuses on every SDK after R.
 */
@Implements(LocationManager.class)
public class LegacyGpsStatusShadow extends ShadowLocationManager {

	/**
	 * Copy-on-write, so adds and removes from different threads do not interfere, and as a set it
	 * keeps a listener added twice only once.
	 */
	private final Set<GpsStatus.Listener> gpsStatusListeners = new CopyOnWriteArraySet<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Returns true even for a duplicate, when add itself returns false.
		return gpsStatusListeners.add(listener) || true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Implementation
	protected GpsStatus getGpsStatus(GpsStatus status) {
		// Returns the caller's object unchanged, or for null an empty status from GpsStatus's
		// non-public createEmpty, called by reflection.
		return status != null ? status : ReflectionHelpers.callStaticMethod(GpsStatus.class, "createEmpty");
	}
}
