/*
 * Static helpers that drive a simulated location source through an SGLocationManager:
 * startDemoMode registers a DemoLocationProvider under one tag and makes it the only enabled
 * provider, and the other methods look it up by that tag. Pause, resume and the repeat setter do
 * nothing when no provider is registered under the tag, and isRestartOnTrackEnd then reports
 * false. stopDemoMode removes the provider and re-enables every remaining provider.
 */
package net.obdemex.sg.positioning2;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.data.ExcursionTrack;

public class DemoLPHelper{
	public static final String TAG_DEMO_PROVIDER = "DEMO";
	public static final int PRIORITY_DEMO_PROVIDER = 100;

	public static void startDemoMode(ExcursiaService service, SGLocationManager sgLM, ExcursionTrack track){
		DemoLocationProvider prov = new DemoLocationProvider(service, track);
		sgLM.addLocationProvider(prov, TAG_DEMO_PROVIDER, PRIORITY_DEMO_PROVIDER);
		sgLM.enableLocationProviderAndDisableOthers(TAG_DEMO_PROVIDER);
	}

	public static boolean isDemoMode(SGLocationManager sgLM){
		DemoLocationProvider demoProv = (DemoLocationProvider)sgLM.getLocationProvider(TAG_DEMO_PROVIDER);
		String current = sgLM.getCurrentProviderTag();
		// Demo mode counts as active only when the demo tag is the current provider tag, the
		// provider exists and it reports itself enabled; if any of these fails the result is
		// false.
		return TAG_DEMO_PROVIDER.equals(current) && demoProv != null && demoProv.isEnabled();
	}

	public static void stopDemoMode(SGLocationManager sgLM){
		sgLM.removeLocationProvider(TAG_DEMO_PROVIDER);
		sgLM.enableAllLocationProviders();
	}

	public static void pauseDemoMode(SGLocationManager sgLM){
		DemoLocationProvider demoProv = (DemoLocationProvider)sgLM.getLocationProvider(TAG_DEMO_PROVIDER);
		if(demoProv != null)
			demoProv.pause();
	}

	public static void resumeDemoMode(SGLocationManager sgLM){
		DemoLocationProvider demoProv = (DemoLocationProvider)sgLM.getLocationProvider(TAG_DEMO_PROVIDER);
		if(demoProv != null)
			demoProv.unpause();
	}

	public static void setRestartOnTrackEnd(SGLocationManager sgLM, boolean isRepeat){
		DemoLocationProvider demoProv = (DemoLocationProvider)sgLM.getLocationProvider(TAG_DEMO_PROVIDER);
		if(demoProv != null)
			demoProv.setRestartOnTrackEnd(isRepeat);
	}

	public static boolean isRestartOnTrackEnd(SGLocationManager sgLM){
		DemoLocationProvider demoProv = (DemoLocationProvider)sgLM.getLocationProvider(TAG_DEMO_PROVIDER);
		if(demoProv != null)
			return demoProv.isRestartOnTrackEnd();
		return false;
	}

}
