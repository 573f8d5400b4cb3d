package net.obdemex.sg.positioning2.filter;

import android.location.Location;

/** One step of a provider's or the manager's filter chain. */
public interface LocationFilter {

	/** The location as it passes, possibly adjusted, or null to drop it. */
	Location acceptLocation(Location location);

	/** The name that SGLocationManager.removeLocationFilter looks for. */
	String getName();
}
