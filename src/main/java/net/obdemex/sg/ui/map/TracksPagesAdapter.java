/*
 * Supplies the prebuilt page views for the tracks pager. There is one view for each track that has
 * geometry, untitled ones get numbered fallback names, and a final page stands for "no track".
 * Page positions map to tracks through shownTracks: position i below its size is the i-th drawable
 * track, and the last page maps to null. getTrackPosition inverts that mapping. The constructor
 * creates every view once, and getView returns them unchanged.
 */
package net.obdemex.sg.ui.map;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.R;
import net.obdemex.sg.data.ExcursionTrack;

public class TracksPagesAdapter extends SimpleArrayListAdapter implements ListAdapter {

	/**
	 * The full list, including tracks without geometry, as given to the constructor and returned
	 * by getTracks.
	 */
	private List<ExcursionTrack> trackDescriptions;
	/** The tracks with geometry, one for each page before the no-track page. */
	private List<ExcursionTrack> shownTracks = new ArrayList<ExcursionTrack>();
    private LayoutInflater inflater = null;
	/**
	 * Set when the no-track view is built, which the constructor always does, so getTrackPosition
	 * can map null to the last page.
	 */
	boolean noTrackVisible = false; 
    
	public TracksPagesAdapter(List<ExcursionTrack> trackDescriptions, Context context) {
		this.trackDescriptions = trackDescriptions;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Counts only tracks that get a page, titled ones included. For tracks [titled A, B
		// without geometry, untitled C], C gets the fallback name with number 2.
		int numberedTrackCount = 1;
		for (int trackCount = 0; trackCount< trackDescriptions.size(); trackCount++) {
			ExcursionTrack t = trackDescriptions.get(trackCount);
			if (t != null && t.getTrackGeometry() != null) {
				String backupNameForTrack = context.getString(R.string.track_view_noname_with_number) + numberedTrackCount;
				viewList.add(createTrackView(t, backupNameForTrack));
				shownTracks.add(t);
				numberedTrackCount ++;
			}					
		}
	    viewList.add(createNoTrackView());
	}
	
	public List<ExcursionTrack> getTracks() {
		return trackDescriptions;
	}
	
	private View createTrackView(ExcursionTrack track, String backupName) {
		View trackView = inflater.inflate(R.layout.track_item, null);
		
		// The colour swatch is set only for titled tracks; untitled ones keep the layout's
		// default.
		if (track.getTitle() != null && track.getTitle().length() > 0) {
			TextView titleTextView = (TextView)trackView.findViewById(R.id.trackname);
			titleTextView.setText(track.getTitle());
			View rectWithColor = trackView.findViewById(R.id.trackcolor);
			rectWithColor.setBackgroundColor(track.getColor());
		} else {
			((TextView)trackView.findViewById(R.id.trackname)).setText(backupName);
		}
	
		((TextView)trackView.findViewById(R.id.trackdescription)).setText(track.getDescription());
		
		return (trackView);
	}
	
	private View createNoTrackView() {
		View trackView = inflater.inflate(R.layout.track_item, null);
		((TextView)trackView.findViewById(R.id.trackname)).setText(R.string.no_track_title);
		trackView.findViewById(R.id.trackcolor).setBackgroundColor(Color.BLACK);
		((TextView)trackView.findViewById(R.id.trackdescription)).setText(R.string.no_track_description);
		noTrackVisible = true;
		return trackView;
	}
	
	public ExcursionTrack getTrack (int location) {
		// Indexes past the shown tracks, the no-track page among them, return null.
		if (shownTracks.size() > location) {
			return (shownTracks.get(location)); 
		} else {
			return null;
		}
	}
	
	public int getTrackPosition(ExcursionTrack track) {
		// Null maps to the no-track page; a track not in shownTracks gives -1 from indexOf.
		if (track == null && noTrackVisible) {
			return viewList.size() -1;
		} else {
			return shownTracks.indexOf(track);
		}
	}
	

	@Override
	public long getItemId(int location) {
		// Every item reports id 0, which matches hasStableIds returning false.
		return 0;
	}

	@Override
	public int getItemViewType(int location) {
		return 1;
	}

	@Override
	public View getView(int location, View currentView, ViewGroup parent) {
		// The recycled view argument is ignored, and the stored view for that position is
		// returned.
		return viewList.get(location);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void registerDataSetObserver(
			android.database.DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(
			android.database.DataSetObserver observer) {
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int location) {
		return true;
	}

}
