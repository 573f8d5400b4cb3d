/*
 * Base for guide sources. getProvider maps a name to an implementation, and getGuides memoises
 * loadGuides per language, unlocode and count. Subclasses do the loading and build image URLs, and
 * the custom-ID methods default to none.
 */
package net.obdemex.sg.guides;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

import net.obdemex.sg.SGException;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.guides.gyg.GYGGuidesProvider;

/**
 * A source of guided tours to book. getProvider gives the provider of a name; getGuides keeps
 * what loadGuides gave for each language, destination and count.
 */
public abstract class GuidesProvider {

	private final String name;
	protected DataProvider dataProvider;
	protected Destinations destinations;
	private final Map<String, SparseArray<GuideItem>> guidesCache = new HashMap<String, SparseArray<GuideItem>>();

	public GuidesProvider(String name, String displayName, DataProvider dataProvider) {
		this.name = name;
		this.dataProvider = dataProvider;
	}

	/** The provider of this name, or null for a name that has none. */
	public static GuidesProvider getProvider(String name, DataProvider dataProvider) {
		// Names match exactly and case-sensitively, and each call makes a new provider, so caches
		// are not shared between calls.
		if ("getyourguide".equals(name)) {
			return new GYGGuidesProvider(dataProvider);
		}
		return null;
	}

	/** Whether the provider's guides are shown in the app before booking. */
	public static boolean isCustomViewRequired(String providerName) {
		return "getyourguide".equals(providerName);
	}

	public String getName() {
		return name;
	}

	/** Whether the areas have an id of this provider's own, in the digest field getCustomIDName. */
	public boolean hasCustomID() {
		return false;
	}

	public String getCustomIDName() {
		return null;
	}

	public void mapIDs(Integer areaId, String customId) {
	}

	public synchronized SparseArray<GuideItem> getGuides(String lang, String unlocode, int num) throws SGException {
		// lang "en" and num 10 give the key "en/" + unlocode + "/10".
		final String key = lang + "/" + unlocode + "/" + num;
		SparseArray<GuideItem> guides = guidesCache.get(key);
		if (guides == null) {
			// Runs under the lock, so callers for other keys wait while one loads. A null result
			// is not cached, so the next call tries again, and a cached array is returned itself
			// to every caller.
			guides = loadGuides(lang, unlocode, num);
			if (guides != null) {
				guidesCache.put(key, guides);
			}
		}
		return guides;
	}

	public abstract SparseArray<GuideItem> loadGuides(String lang, String unlocode, int num) throws SGException;

	public abstract String getImageURL(GuideItem item, int width, int height);

	public abstract void loadDestinations(String lang) throws SGException;
}
