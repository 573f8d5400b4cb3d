/*
 * Runs a text search for POIs of one container and language on a Filter worker thread, and shows
 * the hits, in search order, as the list's only section. The constructor sets up that empty
 * section and starts a search for the initial query. Later searches go through filter, which marks
 * the list as loading until publishResults, back on the main thread, fills or empties the section
 * and redraws.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obdemex.sg.R;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LocalizedPOI;

/**
 * A single-section list holding search results for one container and language.
 */
public class SearchPOIListAdapter extends SectionedPOIListAdapter {
	private final static int SECTION_SEARCH_RESULTS = 0;
	/**
	 * Made on first use by getFilter and kept, so every search goes through the same Filter.
	 */
	private Filter filter;
	/**
	 * lang and containerId set the scope of every search; they are set once, in the constructor.
	 */
	private String lang;
	private Integer containerId;

	public SearchPOIListAdapter(String initialquery, String lang,
			Integer containerId, DataProvider dataProvider, Context context) {
		super(containerId, lang, dataProvider, context);
		this.lang = lang;
		this.containerId = containerId;
		// The section starts with an empty list and with its header, description and progress
		// strings, stored under the key SECTION_SEARCH_RESULTS.
		sections.put(
				SECTION_SEARCH_RESULTS,
				new SimpleSectionedListAdapter.SimpleSection(context
						.getString(R.string.list_search_results_header),
						context.getString(R.string.list_search_results_description),
						context.getString(R.string.list_search_results_progress),
						new ArrayList<>()));
		// Filtering runs asynchronously. Results reach the list only in publishResults.
		getFilter().filter(initialquery);
	}

	/**
	 * Replaces the section's list with a new empty one, so clear never modifies a list that an
	 * earlier publish handed over.
	 */
	private void clear() {
		setSectionContent(SECTION_SEARCH_RESULTS, new ArrayList<>());
	}

	private Filter getFilter() {
		return this.filter != null ? this.filter : (this.filter = new SearchTextFilter());
	}
	
    public void filter(CharSequence cs) {
        // Sections show as loading until publishResults clears the flag.
        setAllSectionsLoading(true);
        getFilter().filter(cs);
    }

    private class SearchTextFilter extends Filter {

        /**
         * Filter runs this on a worker thread, so it must not touch the views.
         */
        @Override
        protected FilterResults performFiltering(final CharSequence searchQuery) {
            FilterResults result = null;

            // Queries under two characters give a null result, which empties the list. For
            // example, "a" clears it and "ab" searches.
            if(searchQuery != null && searchQuery.length() >= 2) {
                List<LocalizedPOI> filteredResults = new ArrayList<LocalizedPOI>();

                // The query is lowercased before the search, so "Ab" and "ab" ask dataProvider for
                // the same results.
                String lowercasequery = searchQuery.toString().toLowerCase();

                // A null or empty id list still yields an empty result list, which leaves the
                // section empty, the same as a short query does.
                List<Integer> ids = dataProvider.searchPOIs(lowercasequery, lang, containerId);

                if(ids != null && ids.size() > 0) {

                    // The map returned by getPOIs need not keep order, so the id list is iterated
                    // to keep the search ranking. Ids missing from the map are skipped.
                    List<Integer> idsOrder = new ArrayList<Integer>(ids);
                    Map<Integer, LocalizedPOI> pois = dataProvider.getPOIs(ids, lang);

                    for(Integer poiId : idsOrder) {
                        LocalizedPOI poi = pois.get(poiId);
                        if(poi != null)
                            filteredResults.add(poi);
                    }
                }

                result = new FilterResults();
                result.values = filteredResults;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Both branches clear first. An empty result leaves the section empty.
            if(filterResults == null || filterResults.values == null) {
                clear();
            } else {
                clear();
                // The cast holds because performFiltering only ever stores a List of LocalizedPOI.
                List<LocalizedPOI> filteredPois = (List<LocalizedPOI>) filterResults.values;

                if(!filteredPois.isEmpty()) {
                    setSectionContent(SECTION_SEARCH_RESULTS, filteredPois);
                }
            }
            // The loading flag is cleared in every case, including short queries.
            setAllSectionsLoading(false);
            // Redraws once, after both the content and the loading flag have been updated.
            notifyDataSetChanged();
        }
    }
}
