/*
 * Registers the platform location provider with an SGLocationManager, adding a bad-coordinate
 * filter and then an angular-speed filter, and reads its GPS status back by tag.
 */
package net.obdemex.sg.positioning2;

import android.content.Context;

import net.obdemex.sg.positioning2.filter.AngularSpeedFilter;
import net.obdemex.sg.positioning2.filter.BadCoordinateFilter;

public class SGAndroidLPHelper {
	public static final String TAG_BUILT_IN_PROVIDER = "BUILT_IN";
	public static final int PRIORITY_BUILT_IN_PROVIDER = 10;
	
	public static void addToManager(Context ctx, SGLocationManager sgLM){
		SGAndroidLocationProvider biProv = new SGAndroidLocationProvider(ctx);
		// Add filters here
		biProv.addProviderLocationFilter(new BadCoordinateFilter());
		biProv.addProviderLocationFilter(new AngularSpeedFilter());
		sgLM.addLocationProvider(biProv, TAG_BUILT_IN_PROVIDER, PRIORITY_BUILT_IN_PROVIDER);
	}
	
	/**
	 * The parameter shadows the class constant, so the lookup uses the caller's tag; -1 means
	 * nothing is registered under it.
	 */
	public static int getGpsStatus(SGLocationManager sgLM, String TAG_BUILT_IN_PROVIDER){
		SGAndroidLocationProvider prv = (SGAndroidLocationProvider) sgLM.getLocationProvider(TAG_BUILT_IN_PROVIDER);
		return (prv != null) ? prv.getGpsStatus() : -1;
	}
}
