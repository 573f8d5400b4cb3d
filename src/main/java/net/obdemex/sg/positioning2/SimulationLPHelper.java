/*
 * Switches the location manager into and out of a simulation mode served by a
 * SimulationLocationProvider built from a file. Starting registers it under a fixed tag and
 * priority and disables every other provider; stopping removes it and re-enables all.
 */
package net.obdemex.sg.positioning2;

import java.io.File;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.positioning2.filter.AngularSpeedFilter;
import net.obdemex.sg.positioning2.filter.BadCoordinateFilter;

public class SimulationLPHelper {
	public static final String TAG_SIMULATION_PROVIDER = "SIMONA";
	public static final int PRIORITY_SIMULATION_PROVIDER = 200;
	
	public static void startSimulationMode(ExcursiaService cntx, SGLocationManager locationManager, File file) {
		SimulationLocationProvider simulationLocationProvider =  new SimulationLocationProvider(cntx, file);
		simulationLocationProvider.addProviderLocationFilter(new BadCoordinateFilter());
		simulationLocationProvider.addProviderLocationFilter(new AngularSpeedFilter());
		// Registering replaces any earlier simulation provider with the same tag; its locations
		// first pass the bad-coordinate and angular-speed filters.
		locationManager.addLocationProvider(simulationLocationProvider, TAG_SIMULATION_PROVIDER, PRIORITY_SIMULATION_PROVIDER);
		locationManager.enableLocationProviderAndDisableOthers(TAG_SIMULATION_PROVIDER);
	}
	
	public static boolean isSimMode(SGLocationManager locationManager) {
		final SimulationLocationProvider simulationLP =  (SimulationLocationProvider)locationManager.getLocationProvider(TAG_SIMULATION_PROVIDER);
		// The provider must be registered, enabled and currently active; being registered alone is
		// not enough.
		final boolean isSimMode = (TAG_SIMULATION_PROVIDER.equals(locationManager.getCurrentProviderTag())) && (simulationLP != null) && simulationLP.isEnabled(); 
		return isSimMode;
	}
		
	public static void stopSimMode(SGLocationManager locationManager) {
		locationManager.removeLocationProvider(TAG_SIMULATION_PROVIDER);
		// Re-enables every provider, including any that were disabled before simulation started.
		locationManager.enableAllLocationProviders();
	}
}
