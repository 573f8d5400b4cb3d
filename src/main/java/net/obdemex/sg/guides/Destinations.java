package net.obdemex.sg.guides;

import java.util.Collection;

/**
 * Supplies the destination unlocodes and single language the guides cover.
 */
public interface Destinations {

	/**
	 * Get unlocodes of supported guides destinations
	 */
	Collection<String> getDestinationUnlocodes();

	/**
	 * Get short code for supported guides language
	 */
	String getLanguage();
}
