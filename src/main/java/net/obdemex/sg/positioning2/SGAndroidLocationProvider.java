/*
 * Wraps the platform LocationManager's GPS provider as a provider for SGLocationManager. start
 * launches a dedicated looper thread that registers the location and satellite-status listeners,
 * so platform callbacks run on that thread; stop unregisters them and quits the looper. Each fix
 * passes through gpsLocationListener, which updates gpsStatus and hands the location to the base
 * class for filtering and forwarding to the manager. Status changes and satellite events are
 * condensed into an SGGPSState holding satellite counts and the current gpsStatus code, and pushed
 * to the manager the same way.
 */
package net.obdemex.sg.positioning2;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.obdemex.sg.log.SGLog;

public final class SGAndroidLocationProvider extends SGLocationManager.SGLocationProvider {
	/**
	 * Provider-state codes held in gpsStatus and reported as SGGPSState.providerState; only
	 * AVAILABLE makes isFixed true.
	 */
	public static final int DISABLED_BY_USER = 5;
	public static final int ENABLED_BY_USER = 4;
	public static final int OUT_OF_SERVICE = 3;
	public static final int TEMPORARY_UNAVAILABLE = 2;
	public static final int AVAILABLE = 1;
	public static final int UNDEFINED = 0;
	public static final String locationSGLogPattern = "point=%f,%f;speed=%f;course=%f;accuracy=%f";
	private static final String SGLogMessagePattern = "provider=%s;state=%d";

	private int gpsStatus = UNDEFINED;
	private SGLocationListener.SGGPSState lastStateObject = null;

	private LocationManager locationManager = null;
	private boolean isWorking = false;
	private final boolean useNetworkProvider = false;
	private boolean networkProviderIsWorking = false;

	/**
	 * Zero time and zero distance ask the platform for updates as often as the GPS delivers them.
	 */
	private long minUpdateTime = 0;
	private float minUpdateDistance = 0;
	/**
	 * When set, a daemon timer replays the platform's last known fix every heartbeatRate
	 * milliseconds, 1000 by default.
	 */
	private boolean useHeartbeat = false;
	private long heartbeatRate = 1000;
	private TimerTask heartbeat = null;
	private Timer heartbeatTimer = null;

	private Location previousLocation;
	private boolean hasGoodLocations = false;

	private Context context = null;
	private Thread locationUpdatesThread = null;
	private Looper locationUpdatesLooper = null;

	public SGAndroidLocationProvider(Context cntx) {
		super();
		context = cntx;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public void start() {
		// isWorking is set only after startListen has launched the thread, so a second start
		// before stop does nothing.
		if (!isWorking) {
			startListen();
			SGLog.log(SGLog.LogGroup.HW, "START_LOCATION_SOURCE", "source=GPS");
			isWorking = true;
		}
	}

	@Override
	public void stop() {
		if (isWorking) {
			stopListen();
			isWorking = false;
		}
	}

	private synchronized void startListen() {
		// A non-null thread means listening is already running; stopListen clears it so the next
		// start creates a fresh thread.
		if (locationUpdatesThread == null) {
			locationUpdatesThread = new Thread("Location Updates") {
				public void run() {
					Looper.prepare();
					// Under the provider's lock, as stopListen is: a stop that came first has
					// already dropped this thread, which then ends without turning GPS on.
					synchronized (SGAndroidLocationProvider.this) {
						if (locationUpdatesThread != this) {
							return;
						}
						locationUpdatesLooper = Looper.myLooper();
						turnOnNetworkProvider();
						turnOnGPSProvider();
					}
					// Blocks here delivering platform callbacks until stopListen quits this
					// looper.
					Looper.loop();
				}
			};
			locationUpdatesThread.start();
		}
	}

	private synchronized void stopListen() {
		turnOffNetworkProvider();
		turnOffGPSProvider();
		if (locationUpdatesLooper != null) {
			locationUpdatesLooper.quit();
		}
		// Clearing the reference lets the next startListen create a new thread.
		locationUpdatesThread = null;
	}

	public int getGpsStatus() {
		return gpsStatus;
	}

	/**
	 * Every status change also rebuilds the satellite counts and pushes a state to the manager;
	 * any exception from that is swallowed so the listener callbacks that call this carry on.
	 */
	private void setGpsStatus(int status) {
		gpsStatus = status;
		try {
			notifyStateListeners();
		} catch (Exception e) {
		}
	}

	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public Location getCurrentLocation() {
		// chose in favor of the actual location
		Location location = null;

		if (locationManager != null) {
			Location gpsLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location netLocation = null;

			// With the network provider off, the result is the platform's last known GPS fix, or
			// null if it has none.
			if (!useNetworkProvider) {
				location = gpsLocation;
			} else {
				if (gpsLocation == null) {
					location = netLocation;
				} else if (netLocation.getTime() > gpsLocation.getTime()) {
					location = netLocation;
				} else {
					location = gpsLocation;
				}
			}
		}
		return location;
	}

	/**
	 * fixed comes from the caller, not from the counts, and the provider code is read from
	 * gpsStatus at the time of the call.
	 */
	private void notifyStateListeners(int fixed, int total, boolean isFixed) {
		// store the last notified state
		SGLocationListener.SGGPSState stateObj = new SGLocationListener.SGGPSState();
		stateObj.fixed = isFixed;
		stateObj.satTotal = total;
		stateObj.satFixed = fixed;
		stateObj.providerState = gpsStatus;
		lastStateObject = stateObj;
		// notify state
		notifyStateListeners(stateObj);
	}

	/**
	 * Counts every satellite the status reports and those used in the fix; for example 8 reported
	 * with 5 used gives satFixed 5 and satTotal 8. A null status sends nothing.
	 */
	private void notifyStateListeners(GpsStatus statusObject) {
		if (statusObject != null) {
			Iterator<GpsSatellite> sat = statusObject.getSatellites().iterator();
			int total = 0;
			int fixed = 0;
			while (sat.hasNext()) {
				GpsSatellite satellite = sat.next();
				if (satellite.usedInFix()) {
					fixed++;
				}
				total++;
			}
			// notify location manager
			notifyStateListeners(fixed, total, gpsStatus==AVAILABLE);
		}

	}

	/**
	 * Status change listeners
	 */
	private void notifyStateListeners() {
		GpsStatus statusObject = locationManager.getGpsStatus(null);
		notifyStateListeners(statusObject);
	}

	/**
	 * @return number of satellites used in fix if fixedOnly, otherwise number of all visible satellites
	 */
	public int getSatellitesCount(boolean fixedOnly) {
		// Same counting as notifyStateListeners; returns 0 when the platform gives no status.
		int res = 0;
		GpsStatus statusObject = locationManager.getGpsStatus(null);
		if (statusObject != null) {
			Iterator<GpsSatellite> sat = statusObject.getSatellites().iterator();
			int total = 0;
			int fixed = 0;
			while (sat.hasNext()) {
				GpsSatellite satellite = sat.next();
				if (satellite.usedInFix()) {
					fixed++;
				}
				total++;
			}
			if (fixedOnly) {
				res = fixed;
			}
			else {
				res = total;
			}
		}

		return res;
	}

	/**
	 * GPS satellite status listener
	 */
	private final android.location.GpsStatus.Listener gpsStatusListener = new android.location.GpsStatus.Listener() {
		// Passed back into getGpsStatus so the platform refills the same object on each event
		// instead of allocating a new one.
		private android.location.GpsStatus gpsStatusObject = null;

		public void onGpsStatusChanged(int statusEvent) {
			// Only satellite-status events push a state; the other GpsStatus events are ignored.
			if (statusEvent == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
				gpsStatusObject = locationManager.getGpsStatus(gpsStatusObject);
				notifyStateListeners(gpsStatusObject);
			}
		}
	};

	/**
	 * Network location provider listener, forwards locations to the GPS listener
	 */
	private LocationListener networkLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			// Network fixes take the same path as GPS fixes, including status updates and
			// filtering.
			gpsLocationListener.onLocationChanged(location);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	};

	private void turnOnNetworkProvider() {
	}

	private void turnOffNetworkProvider() {
		networkProviderIsWorking = false;
		locationManager.removeUpdates(networkLocationListener);
		SGLog.d("Location", "Unbinding networkProvider");
	}

	private void turnOnGPSProvider() {
		try {
			// Callbacks are bound to locationUpdatesLooper, so this must run on the Location
			// Updates thread after that looper is stored.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					minUpdateTime, minUpdateDistance, gpsLocationListener,
					locationUpdatesLooper);
			locationManager.addGpsStatusListener(gpsStatusListener);
			// heartbeat
			if (useHeartbeat) {
				heartbeatTimer = new Timer("heartbeat", true);
				heartbeat = new Heartbeat();
				// First run is immediate, then every heartbeatRate milliseconds.
				heartbeatTimer.schedule(heartbeat, 0, heartbeatRate);
			}
		} catch (IllegalArgumentException ex) {
			// A rejected request is only logged; the status listener is then not added and the
			// looper thread keeps running with nothing registered.
			SGLog.error("", ex);
		}
	}

	private void turnOffGPSProvider() {
		locationManager.removeUpdates(gpsLocationListener);
		locationManager.removeGpsStatusListener(gpsStatusListener);
		// The timer is cancelled under the same condition that turnOnGPSProvider uses to create
		// it.
		if (useHeartbeat) {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer.purge();
				heartbeatTimer = null;
			}
		}
	}

	private LocationListener gpsLocationListener = new LocationListener() {

		public void onLocationChanged(final Location location) {
			SGLog.log(SGLog.LogGroup.HW, "GPS", locationSGLogPattern, location.getLongitude(), location.getLatitude(), location.getSpeed(), location.getBearing(), location.getAccuracy());
			// Filter logic
			if (location == null || location.getProvider() == null) {
				// no location or location provider is empty - marking as temporary unavailable
				setGpsStatus(TEMPORARY_UNAVAILABLE);
			} else {
				setGpsStatus(AVAILABLE);
				// The fix's own time is kept in the static gpsTime shared by all providers, then
				// replaced by the device clock, so everything downstream sees when the fix was
				// received.
				gpsTime = location.getTime();
				location.setTime(System.currentTimeMillis());
				notifyLocationListeners(location);
				hasGoodLocations = true;
			}
		}

		public void onProviderDisabled(String provider) {
			SGLog.log(SGLog.LogGroup.HW, "LOCATION_PROVIDER_STATE", SGLogMessagePattern, provider, DISABLED_BY_USER);
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				// Set directly rather than through setGpsStatus but followed by the same
				// notification; other providers' names are only logged.
				gpsStatus = DISABLED_BY_USER;
				try {
					notifyStateListeners();
				} catch (Exception e) {
				}
			}
		}

		public void onProviderEnabled(String provider) {

			SGLog.log(SGLog.LogGroup.HW, "LOCATION_PROVIDER_STATE", SGLogMessagePattern, provider, AVAILABLE);
			if (LocationManager.GPS_PROVIDER.equals(provider)) {
				try {
					gpsStatus = AVAILABLE;
					notifyStateListeners();
				} catch (Exception e) {
				}
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			SGLog.log(SGLog.LogGroup.HW, "LOCATION_PROVIDER_STATE", SGLogMessagePattern, provider, status);
			// Platform status codes are mapped onto this class's codes; out of service and
			// temporarily unavailable also clear hasGoodLocations.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				// GPS service out of work
				setGpsStatus(OUT_OF_SERVICE);
				turnOnNetworkProvider();
				hasGoodLocations = false;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				// GPS service temporary unavailable
				setGpsStatus(TEMPORARY_UNAVAILABLE);
				turnOnNetworkProvider();
				hasGoodLocations = false;
				break;
			case LocationProvider.AVAILABLE:
				// GPS service available
				setGpsStatus(AVAILABLE);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Replays the platform's last known fix through the normal listener, but only when both it and
	 * previousLocation exist and are different objects.
	 */
	private class Heartbeat extends TimerTask {

		@Override
		public void run() {
			Location checkLocation = previousLocation;
			Location managerLocation = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (managerLocation != null && checkLocation != null
					&& managerLocation != checkLocation) {
				SGLog.d("LocationProvider.Heartbeat",
						"Using last known location");
				gpsLocationListener.onLocationChanged(managerLocation);
			}

		}
	}

	@Override
	boolean isStarted() {
		return isWorking;
	}

	@Override
	boolean isFixed() {
		// The manager can pick this provider as active only while the last recorded status is
		// AVAILABLE.
		return gpsStatus == AVAILABLE;
	}
}
