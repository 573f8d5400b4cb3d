/*
 * Coordinates several location providers and decides whose updates reach the registered listeners.
 * Providers report through their base class; a location runs through that provider's own filters,
 * then the manager's filters, and then checkActiveProvider picks or keeps the active provider by
 * priority, fixed state, enabled flag and recent updates. Accepted locations and changed states
 * are stored as the last values and passed to the dispatcher. Providers are keyed by tag: adding
 * one replaces any with the same tag, and start and stop reach all of them.
 */
package net.obdemex.sg.positioning2;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obdemex.sg.CollectionsExt;
import net.obdemex.sg.Dispatcher;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.positioning2.filter.AccuracyFilter;
import net.obdemex.sg.positioning2.filter.LocationFilter;
import net.obdemex.sg.positioning2.filter.TimeFilter;

public final class SGLocationManager {
	public static final String locationSGLogPattern = "point=%f,%f;speed=%f;course=%f;accuracy=%f;provider=%s";
	private static final String LOG_TAG = "SGLocationManager";

	/**
	 * Base class for providers. Tag, priority and manager are set by addLocationProvider;
	 * lastUpdateTime is written by the manager when a location passes its filters.
	 */
	public static abstract class SGLocationProvider {
		/**
		 * Static, so one value is shared by every provider instance.
		 */
		public static long gpsTime =  -1;
		private SGLocationManager manager;
		private final List<LocationFilter> providerLocationFilters = new ArrayList<LocationFilter>();
		private String TAG = null;
		private long lastUpdateTime = -1;
		private long priority = -1;
		private boolean enabled = true;
		
		protected final SGLocationManager getManager() {
			return manager;
		}

		private void setManager(SGLocationManager manager) {
			this.manager = manager;
		}
		
		protected void notifyLocationListeners(final Location location) {
			// A provider not attached to a manager, for example after removal, drops its
			// locations.
			if (manager != null) {
				Location filteredLocation = filterProviderLocation(location);
				if (filteredLocation != null) {
					manager.notifyLocationListeners(this, filteredLocation);
				}
			}
		}

		protected void notifyStateListeners(SGLocationListener.SGGPSState state) {
			if (manager != null) {
				manager.notifyStateListeners(this, state);
			}
		}

		public final boolean isEnabled() {
			return enabled;
		}
		abstract void start();
		abstract void stop();
		abstract boolean isStarted();
		abstract boolean isFixed();
		
		public void addProviderLocationFilter(LocationFilter filter) {
			this.providerLocationFilters.add(filter);
		}
		/**
		 * Filters run in the order added; once one returns null the chain stops and null is
		 * returned.
		 */
		private Location filterProviderLocation(Location location) {
			for (LocationFilter providerLocationFilter : this.providerLocationFilters) {
				if (location == null) { break; }
				location = providerLocationFilter.acceptLocation(location);
			}
			return location;
		}
	}

	/**
	 * A provider whose last accepted location is 6000 ms old or older cannot be chosen as active.
	 */
	private final static long MAX_UPDATE_TIME = 6000;
	public final static String  SGLogMessagePattern = "provider=%s;state=%d;fixed=%b";

	/**
	 * The same object is cast to SGLocationListener when notifying, so what createDispatcher
	 * returns must implement that interface.
	 */
	private final Dispatcher.IDispatcher<SGLocationListener> locationDispatcher = (Dispatcher.IDispatcher) Dispatcher
			.createDispatcher(SGLocationListener.class);
	private final List<LocationFilter> locationFilters = new ArrayList<LocationFilter>();
	private Context context;

	private final ArrayList<SGLocationProvider> providers = new ArrayList<SGLocationProvider>();
	private SGLocationProvider activeLocationProvider = null;

	private Location lastLocation = null;
	private SGLocationListener.SGGPSState lastGPSState = null;
	private boolean isStarted = false;

	public SGLocationManager(Context cntx) {
		super();
		context = cntx;
		// Default filters, applied to every provider's locations after its own filters; the time
		// filter's argument works out to 7,200,000.
		locationFilters.add(new TimeFilter(20 * 60 * 1000 * 6));
		locationFilters.add(new AccuracyFilter(50));
	}
	
	public synchronized void start() {
		isStarted = true;
		for (SGLocationProvider provider : providers) {
			provider.start();
		}
	}

	public synchronized void stop() {
		isStarted = false;
		for (SGLocationProvider provider : providers) {
			provider.stop();
		}
	}

	public boolean isStarted(){
		return this.isStarted;
	}

	private synchronized SGLocationProvider chooseActiveProvider() {
		SGLocationProvider bestLocationProvider = null;
		for (SGLocationProvider provider : providers) {
			if (provider.isStarted() && provider.isFixed() && provider.isEnabled()	&& (System.currentTimeMillis() - provider.lastUpdateTime < MAX_UPDATE_TIME)) {
				// Strict comparison: the highest priority wins, and among equal priorities the
				// provider added first. For example eligible providers at 100 and 200 give the one
				// at 200; none eligible gives null.
				if (bestLocationProvider == null ||	(provider.priority > bestLocationProvider.priority)) {
					bestLocationProvider = provider;
				}
			}
		}
		return bestLocationProvider;
	}

	/**
	 * Decides whether the sender's update reaches listeners. If there is no active provider and
	 * none is eligible, the sender becomes active. A sender whose priority is not above a fixed,
	 * started and enabled active provider is rejected. Otherwise selection is rerun, and the
	 * sender passes only if it becomes the new active provider; a disabled active provider's own
	 * updates rerun it too.
	 */
	private synchronized boolean checkActiveProvider(SGLocationProvider sender) {
		boolean result = true;
		if (activeLocationProvider == null) {
			activeLocationProvider = chooseActiveProvider();
			// With nothing eligible, the sender is accepted even if it is not fixed.
			if (activeLocationProvider == null) {
				activeLocationProvider = sender;
				return true;
			}
		}
		if (sender == activeLocationProvider && sender.isEnabled()) {
			result = true;
		} else {
			if ((activeLocationProvider != null && activeLocationProvider.isFixed() && activeLocationProvider.isStarted() && activeLocationProvider.isEnabled()) &&
					(sender.priority <= activeLocationProvider.priority)) {
				result = false;
			} else {
				// Example: the active provider at priority 100 is fixed and a provider at 200
				// sends; the rejection test fails, and if the sender is fixed, started and enabled
				// it wins this rerun because its lastUpdateTime was just set, so its update
				// passes.
				final SGLocationProvider newActiveLP = chooseActiveProvider();
				if (newActiveLP != activeLocationProvider) {
					activeLocationProvider = newActiveLP;
					if (sender != activeLocationProvider) {
						result = false;
					}
				} else {
					// Selection kept the same provider, so the sender's update is dropped.
					result = false;
				}
			}
		}
		return result;
	}

	public synchronized void addLocationProvider(SGLocationProvider provider, String TAG, int priority) {
		// An existing provider with this tag is detached and stopped first, so tags stay unique.
		removeLocationProvider(TAG);
		provider.TAG = TAG;
		provider.priority = priority;
		provider.setManager(this);
		providers.add(provider);
		// A provider added while the manager runs starts immediately; otherwise it waits for
		// start.
		if (isStarted) {
			provider.start();
		}
	}

	public synchronized void enableLocationProviderAndDisableOthers(String TAG) {
		for (SGLocationProvider locationProvider : providers) {
			// A tag that matches nothing disables every provider.
			locationProvider.enabled = TAG.equals(locationProvider.TAG);
		}
	}
	
	public synchronized void enableAllLocationProviders() {
		for (SGLocationProvider locationProvider : providers) {
			locationProvider.enabled = true;
		}
	}

	public synchronized void setLocationProviderEnabled(String TAG, boolean enable) {		
		SGLocationProvider lp = getLocationProvider(TAG);
		if (lp != null) {
			lp.enabled = enable;
		}
	}
	
	public synchronized SGLocationProvider getLocationProvider(final String TAG) {
		return CollectionsExt.findFirst(providers, new CollectionsExt.Predicate<SGLocationProvider>() {
			@Override
			public boolean matches(SGLocationProvider value) {
				return TAG.equals(value.TAG);
			}
		});
	}

	
	public synchronized void removeLocationProvider(String TAG) {		
		SGLocationProvider lpToRemove = getLocationProvider(TAG);
		if (lpToRemove != null) {
			lpToRemove.setManager(null);
			lpToRemove.stop();
			providers.remove(lpToRemove);
		}
	}

	public void addLocationListener(SGLocationListener listener) {
		locationDispatcher.add(listener);
	}

	public void removeLocationListener(SGLocationListener listener) {
		locationDispatcher.remove(listener);
	}

	private synchronized void notifyLocationListeners(SGLocationProvider sender, final Location location) {
		// The location's provider field is overwritten with the sender's tag, which
		// logCurrentLocation later reports.
		location.setProvider(sender.TAG);
		Location filteredLocation = filterLocation(location);
		if (filteredLocation == null) return;
		// Stamped after filtering but before the active check, so the sender counts as fresh when
		// selection is rerun.
		sender.lastUpdateTime = System.currentTimeMillis();
		
		if (checkActiveProvider(sender)) {
			this.lastLocation = filteredLocation;
			SGLog.log(SGLog.LogGroup.HW, "GPS", locationSGLogPattern, filteredLocation.getLongitude(), filteredLocation.getLatitude(), filteredLocation.getSpeed(), filteredLocation.getBearing(), filteredLocation.getAccuracy(), sender.TAG);
			((SGLocationListener) locationDispatcher).locationUpdated(sender.TAG, filteredLocation);
		}
	}

	private synchronized void notifyStateListeners(SGLocationProvider sender, SGLocationListener.SGGPSState state) {
		// The tag is set before comparing, so an identical state from a different provider still
		// counts as a change.
		state.providerTag = sender.TAG;
		if (checkActiveProvider(sender)) {
			if (!state.equals(lastGPSState)) {
				lastGPSState = state;
				SGLog.log(SGLog.LogGroup.HW, "LOCATION_PROVIDER_STATE", SGLogMessagePattern, sender.TAG, state.providerState, state.fixed);
				((SGLocationListener) locationDispatcher).gpsStateChanged(sender.TAG, state);
			}
		}
	}

	/**
	 * @return current location GPS
	 */
	public Location getCurrentLocation() {
		return getLastLocation();
	}

	public Location getLastLocation() {
		return lastLocation;
	}
	
	public SGLocationListener.SGGPSState getLastSGGPSState() {
		return lastGPSState;
	}
	
	public String getCurrentProviderTag() {
		return activeLocationProvider == null ? null : activeLocationProvider.TAG;
	}

	public void addLocationFilter(LocationFilter filter) {
		locationFilters.add(filter);
	}
	
	public void removeAllLocationFilters() {
		locationFilters.clear();
	}

	public void removeLocationFilter(String filterName) {
		// Removes every filter with that name, not just the first.
		for (Iterator<LocationFilter> it = locationFilters.iterator(); it.hasNext();) {
			LocationFilter locFilter = it.next();
			if (filterName.equals(locFilter.getName())) {
				it.remove();
			}
		}
	}

	private Location filterLocation(Location location) {
		for (LocationFilter locationFilter : locationFilters) {
			if (location == null) { break; }
			location = locationFilter.acceptLocation(location);
		}
		return location;
	}

	public void logCurrentLocation() {
		if (lastLocation != null) {
			SGLog.log(SGLog.LogGroup.HW, "GPS", locationSGLogPattern, lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getSpeed(), lastLocation.getBearing(), lastLocation.getAccuracy(), lastLocation.getProvider());
		}
	}

}
