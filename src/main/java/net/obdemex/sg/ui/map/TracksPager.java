/*
 * A control shown over the map page that lets the user page through the current container's tracks
 * and pick one for the map's TrackOverlay. The host drives it through its show and hide callbacks.
 * init builds the adapter, sizes the pager and wires the circle indicator on first use, and on
 * every call moves the pager to the overlay's current track. onFinishedShowing saves the map's
 * zoom and centre, then zooms to fit all tracks, and onFinishedHiding restores the saved view.
 * Picking a page swaps the overlay's track and pans to its centre.
 */
package net.obdemex.sg.ui.map;

import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.viewpagerindicator.CirclePageIndicator;

import net.obdemex.sg.R;
import net.obdemex.sg.data.ExcursionTrack;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.ui.Action;
import net.obdemex.sg.ui.IMainScreen;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Overlay;

public class TracksPager extends RelativeLayout implements IMainScreenControlView {
	
	private IMainScreen mainScreen;
	private Object mapPageTag;
	private LocalizedContainer container = null;
	private TracksPagesAdapter tracksAdapter;
	private ViewPager trackViewPager;
	/**
	 * Smallest zoom that fits every track. It starts at MAX_VALUE so the first Math.min takes the
	 * track's value, and it is never reset, so later shows reuse it.
	 */
	private int tracksSpanningZoom = Integer.MAX_VALUE;
	/**
	 * -1 means no zoom has been saved; onFinishedHiding then uses the container's default zoom.
	 */
	private int zoomBeforeTrack = -1;
	private IGeoPoint centerBeforeTrack = null;
	private CirclePageIndicator trackPagerIndicator;
	/**
	 * A single action that replaces the host's actions and hides this control when run.
	 */
	private Action[] overridedActions = null;
	
	private final Runnable onTrackSelectedButtonCallback = new Runnable() {
		@Override
		public void run() {
			mainScreen.hideSecondaryControl();
		}
	}; 
	
	private ViewPager.OnPageChangeListener onTrackSelectedListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			MapPage mapPage = (MapPage)mainScreen.getPageByTag(mapPageTag);
			TrackOverlay currentTrackOverlay = findTrackOverlay(); 
			
			if (currentTrackOverlay != null) {
				// The no-track page yields null, so the overlay stops drawing and the map is not
				// moved.
				currentTrackOverlay.setTrack(tracksAdapter.getTrack(position));
				if (currentTrackOverlay.getTrack() != null &&
					currentTrackOverlay.getTrack().getTrackGeometry() != null) {
					Point trackCenter = currentTrackOverlay.getTrack().getTrackGeometry().getBoundRectangle().getCenter();
					mapPage.getOSMV().getController().animateTo(trackCenter.getLatitude(), trackCenter.getLongitude());
					mapPage.getOSMV().invalidate();
					mapPage.getOSMV().postInvalidate();
				} 
			} 
		}
		
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		@Override public void onPageScrollStateChanged(int state) { }
	};
	
	/**
	 * Pager setup is deferred to init, which measures items against the parent's width and so
	 * needs the view to be attached.
	 */
	public TracksPager(IMainScreen hostScreen, Object mapPageTag) {
		super(hostScreen.getContext());
		mainScreen = hostScreen;
		this.mapPageTag = mapPageTag;
		container = mainScreen.getExcursiaService().getCurrentContainer();
		LayoutInflater.from(mainScreen.getContext()).inflate(R.layout.tracks_pager_layout, this, true);
		overridedActions = new Action[] { new Action(-1, R.string.playerpane_choose_track, onTrackSelectedButtonCallback) };
	}

	private void init() {
		// Runs only once; the code after this block runs on every call.
		if (tracksAdapter == null) {
			tracksAdapter = new TracksPagesAdapter(container.getTracks(), getContext());
			trackViewPager = (ViewPager)findViewById(R.id.tracks_pager);
			trackViewPager.setAdapter(tracksAdapter);
		    
			OnClickListener trackClickListener = new ViewPager.OnClickListener() {
				@Override
				public void onClick(View v) {
					mainScreen.hideSecondaryControl();
				}
			};
			
			// the pager has to be as tall as the tallest track view
			int tracksViewMaxHeight = 0;
			for (int i = 0; i < tracksAdapter.getCount(); i ++) {
				View item = tracksAdapter.getItem(i);
				// Exact parent width with unspecified height gives each item its natural height.
				// For example, items of 120, 180 and 150 px give a 180 px pager.
				item.measure(MeasureSpec.makeMeasureSpec( ((View)getParent()).getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				tracksViewMaxHeight = Math.max(item.getMeasuredHeight(), tracksViewMaxHeight);
				item.setOnClickListener(trackClickListener);
		    } 
	
			trackViewPager.getLayoutParams().height = tracksViewMaxHeight;
			trackViewPager.setClickable(true);
			
			trackPagerIndicator = (CirclePageIndicator)findViewById(R.id.trackindicator);
			trackPagerIndicator.setViewPager(trackViewPager);
			// The indicator takes the pager's page-change listener for itself, so the selection
			// listener is attached through the indicator, which forwards the events.
			trackPagerIndicator.setOnPageChangeListener(onTrackSelectedListener);
			trackPagerIndicator.setPageColor(Color.rgb(68,157, 239));
			trackPagerIndicator.setFillColor(Color.WHITE);
			trackPagerIndicator.setStrokeColor(Color.rgb(68,157, 239));
			trackPagerIndicator.setRadius(dpToPx(7));
		}
		
		TrackOverlay currentTrackOverlay = findTrackOverlay(); 
		if (currentTrackOverlay != null) {
			// A null track maps to the no-track page. A track missing from the pages gives -1 and
			// leaves the pager where it is.
			int trackPosition = tracksAdapter.getTrackPosition(currentTrackOverlay.getTrack());
			if (trackPosition >= 0) {
				trackViewPager.setCurrentItem(trackPosition, true);
			}
		}
	}
	
	/**
	 * For example, 7 dp at density 2.0 gives 14.5.
	 */
	private float dpToPx(int dpValue) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return dpValue * scale + 0.5f;
	}
	
	private void zoomToTracks() {
		MapPage mapPage = (MapPage)mainScreen.getPageByTag(mapPageTag);

		// Zoom to show all tracks
		if (tracksAdapter.getTracks() != null) {
			for (ExcursionTrack t : tracksAdapter.getTracks())
			{
				// calculateZoomToSpan returns the zoom that fits one box, so the minimum is the
				// zoom that fits the widest track.
				tracksSpanningZoom = Math.min(tracksSpanningZoom, mapPage.getOSMV().getController().calculateZoomToSpan(t.getBoundingBox()));
			} 
			// With no tracks the minimum stays at MAX_VALUE, so the map's minimum zoom is used
			// instead.
			if (tracksSpanningZoom == Integer.MAX_VALUE) {
				tracksSpanningZoom = mapPage.getOSMV().getMinZoomLevel();
			}
		}
		mapPage.getOSMV().getController().setZoom(tracksSpanningZoom);
		
		TrackOverlay currentTrackOverlay = findTrackOverlay(); 
		// we should also move view to the center of the current track
		if (currentTrackOverlay != null &&
			currentTrackOverlay.getTrack() != null &&
			currentTrackOverlay.getTrack().getTrackGeometry() != null) {
			Point trackCenter = currentTrackOverlay.getTrack().getTrackGeometry().getBoundRectangle().getCenter();
			mapPage.getOSMV().getController().animateTo(trackCenter.getLatitude(), trackCenter.getLongitude());
		} 
	}
	
	/**
	 * Returns the first TrackOverlay in the map's overlays, or null if there is none.
	 */
	private TrackOverlay findTrackOverlay() {
		MapPage mapPage = (MapPage)mainScreen.getPageByTag(mapPageTag);
		for (Overlay o : mapPage.getOSMV().getOverlayManager()) {
			if (o instanceof TrackOverlay) {
				return (TrackOverlay) o;
			}
		}
		return null;
	}
	
	@Override
	public void onStartShowing(int pagePosition) {
		init();
	}

	@Override
	public void onFinishedShowing() {
		// init is guarded, so calling it again here only resyncs the pager with the overlay.
		MapPage mapPage = (MapPage)mainScreen.getPageByTag(mapPageTag);
		
		// create trackViewPager and indicator
		init();
		
		// Saved before zoomToTracks changes the view, so onFinishedHiding can restore it.
		zoomBeforeTrack = mapPage.getOSMV().getZoomLevel();
		centerBeforeTrack = mapPage.getOSMV().getMapCenter();

		mapPage.setFollowTheWhiteRabbit(false);
		
		zoomToTracks();
	}

	@Override
	public void onStartHiding() {
	}

	@Override
	public void onFinishedHiding() {
		MapPage mapPage = (MapPage)mainScreen.getPageByTag(mapPageTag);
		// A saved zoom of 0 also falls back to the container's default zoom.
		if (zoomBeforeTrack > 0) {
			mapPage.getOSMV().getController().setZoom(zoomBeforeTrack);
		} else {
			mapPage.getOSMV().getController().setZoom(container.getMapDescription().getDefaultZoom());
		}

		if (centerBeforeTrack != null) {
			mapPage.getOSMV().getController().animateTo(centerBeforeTrack);
		}
	}

	@Override
	public void onPageShown(Object pageTag) {
		// Showing any page other than the bound map page hides this control.
		if (!pageTag.equals(mapPageTag)) {
			mainScreen.hideSecondaryControl();
		}
	}
	
	@Override
	public void minimize() {
	}

	@Override
	public void maximize() {
	}

	@Override
	public int getRecommendedPageBottom() {
		return getHeight();
	}

	@Override
	public Object getBindedPageTag() {
		return mapPageTag;
	}

	@Override
	public boolean isMinimized() {
		return false;
	}

	@Override
	public boolean shouldHideButtons() {
		return true;
	}

	@Override
	public Action[] overrideActions() {
		return overridedActions;
	}
	
	
}
