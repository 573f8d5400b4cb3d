/*
 * Fills a three-section POI list: the playback history, a few nearby audio POIs and a few
 * recommended audio POIs. updateList starts a GetPOIsTask. Its background step calls
 * buildSections, which gathers IDs from the main logic thread, takes POIs from poiCache or loads
 * the missing ones in one batch per section, then filters and trims them. Its UI-thread step hands
 * each list to setSectionContent and refreshes the view. Section keys 0 to 2 tie the map built
 * here to the header and item styling.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.R;
import net.obdemex.sg.comparators.POIByDistanceComparator;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.log.SGLog;

public class MainPOIListAdapter extends SectionedPOIListAdapter {
	/**
	 * Upper bound on the recommended list, applied after sorting; the nearby bound below caps that
	 * list the same way.
	 */
	private static final int RECOMMENDED_SECTION_SIZE = 5;

	private static final int NEARBY_SECTION_SIZE = 5;

	/**
	 * Keys into the inherited sections map and into the map buildSections returns; header and item
	 * styling switch on the same values.
	 */
	private static final int SECTION_MYPATH = 0;
	private static final int SECTION_NEARBY = 1;
	private static final int SECTION_RECOMMENDED = 2;

	/**
	 * Loaded lazily by the first buildSections call made while a container is current, then reused
	 * for the adapter's lifetime.
	 */
	private List<Integer> highPriorityIDs;
	private ExcursiaService eService;

	public MainPOIListAdapter(ExcursiaService service, Context context) {
		super(service.getCurrentContainer().getLid().getId(), service.getCurrentContainer().getLid().getLang(),service.getDataProvider(), context);
		eService = service;

		// My path has no progress text and is never marked loading, while nearby and recommended
		// start in the loading state until the first GetPOIsTask result replaces their content.
		SimpleSection mypath = new SimpleSection(
				service.getString(R.string.list_mypath_header),
				service.getString(R.string.list_mypath_description),
				null,
				new ArrayList<LocalizedPOI>());
		SimpleSection nearby = new SimpleSection(
				service.getString(R.string.list_nearby_header),
				service.getString(R.string.list_nearby_description),
				service.getString(R.string.list_nearby_progress_description),
				new ArrayList<LocalizedPOI>());
		SimpleSection recommended = new SimpleSection(
				service.getString(R.string.list_recommended_header),
				service.getString(R.string.list_recommended_description),
				service.getString(R.string.list_recommended_progress_description),
				new ArrayList<LocalizedPOI>());

		nearby.setLoading(true);
		recommended.setLoading(true);

		sections.put(SECTION_MYPATH, mypath);
		sections.put(SECTION_NEARBY, nearby);
		sections.put(SECTION_RECOMMENDED, recommended);
	}

	@Override
	public int getFocusedSectionListPosition() {
		// Lists open focused on the nearby section.
		return getSectionListPosition(SECTION_NEARBY);
	}

	/**
	 * Synchronized on the adapter, so overlapping GetPOIsTask runs build one at a time and the
	 * lazy highPriorityIDs load happens only once; it runs off the UI thread and may block on the
	 * data provider.
	 */
	synchronized private Map<Integer, List<LocalizedPOI>> buildSections() {
		Map<Integer, List<LocalizedPOI>> result = new HashMap<Integer, List<LocalizedPOI>>();

		List<LocalizedPOI> playbackHistory = eService.getAudioManager().getPlaybackHistory();

		// The history list is used as returned, without filtering or trimming.
		result.put(SECTION_MYPATH, playbackHistory);

		List<LocalizedPOI> nearbyContent = new ArrayList<LocalizedPOI>();
		{
			Set<Integer> toLoad = new HashSet<Integer>();

			for (Integer id : eService.getMLT().getNearbyPoiIds())
			{
				LocalizedPOI poi = poiCache.get(id);
				// A cached POI is taken as is; an uncached ID is queued once, and only if it is
				// not in the audio history and not marked bad, so played or broken items are not
				// fetched.
				if (poi != null)
				{
					nearbyContent.add(poi);
				}
				else if (!toLoad.contains(id) && !eService.getMLT().getAudioHistory().contains(id) && !dataProvider.isBadObject(id))
				{
					toLoad.add(id);
				}
			}

			if (!toLoad.isEmpty())
			{
				// One batch request loads every queued ID in the user's language, and the loaded
				// POIs follow the cached ones in the list.
				Collection<LocalizedPOI> loadedPOIs = dataProvider.getPOIs(toLoad, eService.getAppState().getUserLang()).values();

				nearbyContent.addAll(loadedPOIs);
			}
			// Stepping i back after a removal keeps the element that shifted into slot i from
			// being skipped.
			for (int i = 0; i < nearbyContent.size(); i++) {
				LocalizedPOI poi = nearbyContent.get(i);
				// remove non-audio POIs and POIs with bad audio
				if (poi.getType() != 1 || dataProvider.isBadObject(poi.getAudioId())) {
					nearbyContent.remove(poi);
					i--;
				}

			}
			if (eService.getAudioManager().getCurrentPOI() != null) {
				// The POI that is currently playing is left out of this section.
				nearbyContent.remove(eService.getAudioManager().getCurrentPOI());
			}
			// Sorting happens only when there are more than five and a location is known, so the
			// five kept are the closest; with no location the first five in gathered order stay.
			// E.g. 8 candidates and no fix: cached POIs come first, then loaded ones, and the
			// first five remain.
			if (nearbyContent.size() > NEARBY_SECTION_SIZE) {
				if (eService.getLocationProvider().getCurrentLocation() != null)
				{
					Collections.sort(nearbyContent, new POIByDistanceComparator(eService.getLocationProvider().getCurrentLocation()));
				}
				nearbyContent = nearbyContent.subList(0, NEARBY_SECTION_SIZE);
			}
		}
		result.put(SECTION_NEARBY, nearbyContent);

		List<LocalizedPOI> recommendedContent = new ArrayList<LocalizedPOI>();
		{
			Set<Integer> toLoad = new HashSet<Integer>();

			for (Integer id : eService.getMLT().getRecommendedPOIDs()) {
				LocalizedPOI poi = poiCache.get(id);
				if (poi != null) {
					recommendedContent.add(poi);
				} else if (!toLoad.contains(id) && !eService.getMLT().getAudioHistory().contains(id) && !dataProvider.isBadObject(id)) {
					toLoad.add(id);
				}
			}

			// Priority IDs are requested at most once, and only when the current container is not
			// LID.EMPTY; the argument 4 is passed as is.
			if (this.highPriorityIDs == null && !eService.getAppState().getCurrentContainer().equals(LID.EMPTY)) { // todo
										// сделать
										// на
										// пакет
										// вызовов
				this.highPriorityIDs = dataProvider.getPOIIdsByPriority(
						eService.getAppState().getCurrentContainer().getId(),
						eService.getAppState().getCurrentContainer().getLang(),
						4);
			}
			if (this.highPriorityIDs != null) {

				for (Integer poiid : highPriorityIDs) {
					// A priority ID is queued only if it is not already queued, not already in the
					// recommended or nearby lists, not in the audio history and not marked bad, so
					// it does not repeat a POI picked earlier.
					if (!toLoad.contains(poiid) && !containsPOIId(recommendedContent, poiid) && !containsPOIId(nearbyContent, poiid) && !eService.getMLT().getAudioHistory().contains(poiid) && !dataProvider.isBadObject(poiid)) {
						toLoad.add(poiid);
					}
				}
			}

			if (!toLoad.isEmpty())
			{
				SGLog.d("POIList", ">>>>> Loading " + toLoad.size() + " POIs");
				Collection<LocalizedPOI> loadedPOIs = dataProvider.getPOIs(toLoad, eService.getAppState().getUserLang()).values();
				SGLog.d("POIList", ">>>>> Loaded " + toLoad.size() + " POIs");

				recommendedContent.addAll(loadedPOIs);
			}

			for (int i = 0; i < recommendedContent.size(); i++) {
				LocalizedPOI poi = recommendedContent.get(i);
				// remove non-audio POIs and POIs with bad audio
				if (poi.getType() != 1 || dataProvider.isBadObject(poi.getAudioId())) {
					recommendedContent.remove(poi);
					i--;
				}

			}
			if (eService.getAudioManager().getCurrentPOI() != null) {
				recommendedContent.remove(eService.getAudioManager().getCurrentPOI());
			}


			// Unlike nearby, recommended POIs are sorted by distance whenever a location is known,
			// before trimming to five.
			if (eService.getLocationProvider().getCurrentLocation() != null) {
				Collections.sort(recommendedContent, new POIByDistanceComparator(eService.getLocationProvider().getCurrentLocation()));
			}

			if (recommendedContent.size() > RECOMMENDED_SECTION_SIZE) {
				recommendedContent = recommendedContent.subList(0, RECOMMENDED_SECTION_SIZE);
			}
		}

		result.put(SECTION_RECOMMENDED, recommendedContent);

		// Every POI placed in any section is gathered into one set and handed to updatePOICache.
		Collection<LocalizedPOI> allUsedPOIs = new HashSet<LocalizedPOI>();
		allUsedPOIs.addAll(playbackHistory);
		allUsedPOIs.addAll(nearbyContent);
		allUsedPOIs.addAll(recommendedContent);

		updatePOICache(allUsedPOIs);

		return result;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void applySectionSpecificUIForHeader(View view, int section) {
		TextView title = ((TextView)view.findViewById(R.id.poilistheadertitle));

		if (section == SECTION_MYPATH) {
			title.setBackgroundResource(R.drawable.bar_gray);
		} else if (section == SECTION_NEARBY) {
			title.setBackgroundResource(R.drawable.bar_blue);
		} else if (section == SECTION_RECOMMENDED) {
			title.setBackgroundResource(R.drawable.bar_orange);
		}else{
			title.setBackgroundColor(Color.BLACK);
		}
	}

	@Override
	protected void applySectionSpecificUIForItem(View view, int section,
			int position) {
		if (view instanceof POIListItem)
		{
			// History items are drawn black-and-white and all others in colour; views that are not
			// POIListItem are left unchanged.
			if (section == SECTION_MYPATH)
			{
				((POIListItem)view).setBlackAndWhite(true);
			}
			else
			{
				((POIListItem)view).setBlackAndWhite(false);
			}
		}

	}

	@Override
	public void updateList() {
		// A new task is created per call, so several may be in flight, and each applies its own
		// result when it finishes.
		GetPOIsTask getPOIsTask = new GetPOIsTask();
		getPOIsTask.execute();
	}

	private class GetPOIsTask extends AsyncTask<Void,Void,Map<Integer, List<LocalizedPOI>>>
	{

		@Override
		protected Map<Integer, List<LocalizedPOI>> doInBackground(
				Void... params) {
			return buildSections();
		}

		@Override
		protected void onPostExecute(Map<Integer, List<LocalizedPOI>> result) {
			super.onPostExecute(result);

			// onPostExecute runs on the UI thread, so section contents are replaced and the list
			// notified where the list view reads them.
			for (Map.Entry<Integer, List<LocalizedPOI>> entry: result.entrySet())
			{
				MainPOIListAdapter.this.setSectionContent(entry.getKey(), entry.getValue());
			}

			MainPOIListAdapter.this.notifyDataSetChanged();
		}
	}

}
