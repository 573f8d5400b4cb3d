/*
 * Shows points of interest as markers on an osmdroid map and keeps them in step with the visible
 * area, the zoom level and the audio player. On each draw, the screen rectangle is turned into a
 * tile range. When the upper-left tile changes, a loader runs on the data provider's executor. The
 * loader asks for POI lists for that range and drops POIs hidden at the current zoom. It removes
 * items that are no longer wanted, fetches only the new ones and merges them into the item list
 * sorted by latitude. zoomLevel, mUpperLeft and mLowerRight are written by drawing and zoom events
 * and read by the loader thread. loadSync keeps loader passes from overlapping. Marker images
 * depend on priority, type, playing, focused, old and minimized state, and are recomputed whenever
 * one of those changes.
 */
package net.obdemex.sg.ui.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.mappoint.TileSystem;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.POIList;
import net.obdemex.sg.data.Trigger;
import net.obdemex.sg.geom.TileKey;
import net.obdemex.sg.log.SGLog;

import org.osmdroid.ResourceProxy;
import org.osmdroid.ResourceProxy.bitmap;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Besides drawing, this overlay listens to the audio player, so the playing POI gets its own
 * marker, and to map zoom, so marker sizes follow the zoom level.
 */
public class POIsOverlay extends ItemizedOverlayWithMultiFocus<POIOverlayItem> implements SGAudioPlayerListener, MapListener {
	
	/**
	 * Anchor for each marker family. PointF values are fractions of the marker's width and height,
	 * turned into pixels in setMarker. HotspotPlace values are passed to the item as they are.
	 */
	private static final Object hotspotPoiHigh = OverlayItem.HotspotPlace.BOTTOM_CENTER;
	private static final Object hotspotPoiPlaying = OverlayItem.HotspotPlace.BOTTOM_CENTER;
	/**
	 * (0.2, 1) anchors 20% in from the left edge at the bottom. For a 40x50 marker this becomes
	 * the pixel point (8, 50).
	 */
	private static final Object hotspotPoi = new PointF(0.2f,1f);
	private static final Object hotspotPoiNav = new PointF(0.2f,1f);
	private static final Object hotspotPoiMin = OverlayItem.HotspotPlace.CENTER;
	
	private MapPage excursiaMapUI;
	private final String lang;
	private final int containerId;
	
	/**
	 * Half the world's width in pixels at zoomLevel. It shifts the projection's screen rectangle
	 * before pixel coordinates are turned into tile coordinates.
	 */
	private int mWorldSize_2;
	/**
	 * Hash of the upper-left tile that last started a load. Starting at 0 means the first draw
	 * with any other hash starts loading.
	 */
	private int mUpperLeftHashCode = 0;
	
	private final Point mUpperLeft = new Point();
	private final Point mLowerRight = new Point();
	/**
	 * The tile range actually sent to the data provider, scaled down to at most the base zoom.
	 * Only the loader thread writes these.
	 */
	private final Point requestedUpperLeft = new Point();
	private final Point requestedLowerRight = new Point();
	private int requestedZoom = 0; 
	private final Rect mViewPort = new Rect();
	private int zoomLevel = 0;
	
	/**
	 * Trigger-zone polygons per POI id, used only for debug drawing. It is null unless
	 * drawTriggerZones was true at construction, so every use is guarded by that flag.
	 */
	private final Map<Integer, List<float[]>> zones;

	private boolean drawTriggerZones = false;
	
	private ExcursiaService eService;
	
	/**
	 * One Drawable per marker image, loaded on first use and then shared by every item in the same
	 * state.
	 */
	Map<bitmap, Drawable> poiMarkersCache = new HashMap<ResourceProxy.bitmap, Drawable>();

	
	/**
	 * The item list handed to the superclass is copy-on-write, so loops over it see a snapshot
	 * while the loader thread adds or removes items.
	 */
	public POIsOverlay(MapPage excursiaMapUI, ExcursiaService eService, ResourceProxy pResourceProxy, String lang, int containerId) {
		super(eService.getApplicationContext(), new CopyOnWriteArrayList<POIOverlayItem>(), pResourceProxy, excursiaMapUI.getOSMV());
		mOnItemGestureListener = new MyOnItemGestureListener();
		this.eService = eService;
		this.excursiaMapUI = excursiaMapUI;
		this.lang = lang;
		this.containerId = containerId;
		// drawTriggerZones is false at this point, so zones ends up null.
		if (this.drawTriggerZones)
			zones = new ConcurrentHashMap<Integer, List<float[]>>();
		else
			zones = null;
	}
	
	/**
	 * Clears the current focus first, which also resets those items' markers. Then only the first
	 * item with the id gets focus. If no item matches, nothing stays focused, but a redraw is
	 * still posted.
	 */
	public void setFocusedPOI(int poiId) { 
		unSetFocusedItems();
		for (POIOverlayItem item : mItemList) {
			if (item.getPoiId() == poiId) {
				super.addFocusedItem(item);
				setMarker(item, true);
				break;
			}
		}
		// Copying the field to a local makes the null check and the call use the same reference.
		final MapPage eMapUI = excursiaMapUI; 
		if (eMapUI != null) {
			eMapUI.postInvalidate();
		}
	}
	
	/**
	 * A stale index is swallowed, which skips the marker change. The redraw is still posted.
	 */
	@Override
	public void addFocusedItem(int aIndex) {
		try {
			super.addFocusedItem(aIndex);
			POIOverlayItem item = mItemList.get(aIndex);
			setMarker(item, true);
		} catch(IndexOutOfBoundsException ex) {
			// ignore invalid index
		}
		
		final MapPage eMapUI = excursiaMapUI;
		if (eMapUI != null) {
			eMapUI.postInvalidate();
		}
	}
	
	
	/**
	 * Builds the union in a scratch list, sorts it with poiItemsComparator and then replaces the
	 * item list's contents. populate() refreshes the superclass's view of the items. It returns
	 * true when list was not empty.
	 */
	public boolean addSortedItems(final List<POIOverlayItem> list) {
		List<POIOverlayItem> merger = new ArrayList<POIOverlayItem>();
		merger.addAll(mItemList);
		final boolean result = merger.addAll(list);
		Collections.sort(merger, poiItemsComparator);
		
		mItemList.clear();
		mItemList.addAll(merger);
		populate();
		return result;		
	}
	
	
	@Override
	public void addFocusedItem(final POIOverlayItem aItem) {
		super.addFocusedItem(aItem);
		setMarker(aItem, true);
		final MapPage eMapUI = excursiaMapUI;
		if(eMapUI != null){
			eMapUI.postInvalidate();
		}
	}
	
	/**
	 * Markers are reset before the superclass clears the focus set, because afterwards the loop
	 * would have nothing to visit.
	 */
	@Override
	public void unSetFocusedItems() {
		for (POIOverlayItem item: mFocusedItems) {
			setMarker(item, false);
		}
		super.unSetFocusedItems();
		
		final MapPage eMapUI = excursiaMapUI;
		if(eMapUI != null){
			eMapUI.postInvalidate();
		}
	}
	
	/**
	 * Showing and closing the focused list are handed to the map page.
	 */
	@Override
	protected void showFocusedItems() {
		excursiaMapUI.showFocusedPOIs(true);	
	}
	
	@Override
	protected void closeFocusedItemsList() {
		excursiaMapUI.closeFocusedPOIList();
	}
	
	@Override 
	public void draw(final Canvas c, final MapView osmv, final boolean shadow) {
		// Markers have no shadow pass, so the shadow call draws nothing.
		if (shadow) {
			return;
		}
		try {
			final MapView.Projection pj = osmv.getProjection();
			// Compared before zoomLevel is overwritten on the next line. Otherwise the change
			// could not be seen.
			boolean zoomLevelChanged = zoomLevel!=osmv.getZoomLevel(true);
			zoomLevel = osmv.getZoomLevel(true);
			mWorldSize_2 = TileSystem.MapSize(zoomLevel) >> 1;

			if (drawTriggerZones && zoomLevelChanged) {
				zones.clear();
				calculateDebugInfo();
			}
			// Viewport in world pixel coordinates, converted to tile coordinates below
			mViewPort.set(pj.getScreenRect());		
			// The screen rectangle is shifted by half the world size so that its corners become
			// pixel positions valid for PixelXYToTileXY.
			mViewPort.offset(mWorldSize_2, mWorldSize_2);
			
			TileSystem.PixelXYToTileXY(mViewPort.left, mViewPort.top, mUpperLeft);
			// Widens the range by one tile up and to the left. For example, upper-left tile (40,
			// 22) is requested as (39, 21).
			mUpperLeft.offset(-1, -1);

			TileSystem.PixelXYToTileXY(mViewPort.right, mViewPort.bottom, mLowerRight);
			// A new load starts only when the upper-left tile changes. A pan that stays within
			// that tile does not reload, even if the lower-right tile changed.
			if(mUpperLeftHashCode != mUpperLeft.hashCode()){
				mUpperLeftHashCode = mUpperLeft.hashCode();
				loadPOIListsAsync();
			}
			
			if (drawTriggerZones) {
				Collection<List<float[]>> zvalues = zones.values();
				for (List<float[]> triggers : zvalues) {
					if (triggers!=null)
						DebugInfoPainter.drawTriggerZones(c, osmv, triggers);
				}				
			}
			super.draw(c, osmv, shadow);
		} catch (Exception ex) {
			SGLog.e("POIsOverlay", "", ex);
		}
	}
	
	
	/**
	 * The two lists are parallel: the priority at index i belongs to the POI id at index i. Only
	 * the shorter length is read, so unmatched trailing entries are ignored. The result holds the
	 * ids visible at this zoom.
	 */
	private Collection<Integer> removeHiddenByZoomPOIs(final POIList list) {
		final List<Integer> priorities = list.getPriorities();
		final List<Integer> poiIds = list.getPois();
		
		final List<Integer> result = new ArrayList<Integer>();
		
		int len = Math.min(poiIds.size(), priorities.size());
		for (int i = 0; i<len; i++) {
			if (isVisibleOnCurrentZoom(priorities.get(i))) {
				result.add(poiIds.get(i));
			}
		};		
		return result;
	}
	
	
	/**
	 * Every item whose id is not in the wanted set is removed, together with its debug zone when
	 * zones are drawn.
	 */
	private void removeOffscreenPOIs(final Collection<Integer> poiIds) {
		// removing offscreen pois
		for (POIOverlayItem item : mItemList) {
			if (!poiIds.contains(item.getPoiId())) {
				removeItem(item);
				if (drawTriggerZones) {
					zones.remove(item.getPoiId());
				}
			}
		}
	}
	
	
	/**
	 * Mutates the argument: ids already on the map are taken out, so only new POIs get fetched.
	 */
	private void excludeExistingPOIs(final Collection<Integer> poiIds) {
		for (POIOverlayItem item : mItemList) {
			if (poiIds.contains(item.getPoiId())) {
				poiIds.remove(item.getPoiId());
			}
		}
	}
		
	
	/**
	 * Lower priorities are hidden at lower zoom. Priority 3 is hidden at zoom 14 and shown at 15.
	 * Priority 2 or below needs zoom 16. Priority 5 or above is always visible.
	 */
	public boolean isVisibleOnCurrentZoom(final int poiPriority) {
		if ((zoomLevel <= 15 && poiPriority <= 2)
			     || (zoomLevel <= 14 && poiPriority <= 3)
			     || (zoomLevel <= 13 && poiPriority <= 4)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Priorities outside 1–5, including 0, fall back to 15.
	 */
	public int getMinVisibleZoom(final int poiPriority) {
		int result = 15;
		switch (poiPriority) {
			case 1: result = 15; break;
			case 2: result = 15; break;
			case 3: result = 14; break;
			case 4: result = 13; break;
			case 5: result = 1; break;
		}
		return result;
	}	
	
	// RESOURCE MANAGEMENT
	private void setMarker(final POIOverlayItem poi, boolean isFocused) {
		Drawable marker = null;
		bitmap bmp = getDrawableId(poi, isFocused);
		
		if (bmp != null) {
			marker = getPOIMarker(bmp);
			Object hotspotObj = getHotspot(bmp);
			if (hotspotObj instanceof Point) {
				poi.setMarkerHotspot((Point)hotspotObj);
				
			} else if (hotspotObj instanceof OverlayItem.HotspotPlace) {
				poi.setMarkerHotspot((OverlayItem.HotspotPlace)hotspotObj);
				
			} else if (hotspotObj instanceof PointF) {
				
				float pointfx = ((PointF)hotspotObj).x * marker.getIntrinsicWidth();
				int x = (int) pointfx;
				float pointfy = ((PointF)hotspotObj).y * marker.getIntrinsicHeight();
				int y = (int) pointfy;
				
				Point hotspotPoint = new Point(x, y);
				poi.setMarkerHotspot(hotspotPoint);
			}
		}		
		poi.setMarker(marker);
	}
	
	
	/**
	 * There are three marker families. The high family covers priority 4 or 5 and recommended
	 * POIs. The nav family covers type 4, and everything else is plain. Within a family the order
	 * is: playing and focused, then playing, then focused, then old, then default. The last three
	 * each have a minimized variant. Minimized focused and minimized old images are shared across
	 * families.
	 */
	private ResourceProxy.bitmap getDrawableId(final POIOverlayItem poi, final boolean isFocused) {
		bitmap markerId = null;
		
		Integer id = poi.getPoiId();
		// Old and recommended flags come from the main logic thread; the playing POI comes from
		// the audio manager.
		MainLogicThread mlt = eService.getMLT();
		boolean old = mlt.isOld(id);
		boolean current = false;
		LocalizedPOI currentpoi = eService.getAudioManager().getCurrentPOI();
		if (currentpoi!=null) {
			current = poi.getPoiId().equals(currentpoi.getId());
		}
		// A playing POI is never minimized, so its full-size playing image wins.
		boolean minimized = isMinimized(poi, current);
		
		if (poi.getPriority()==4 || poi.getPriority()==5 || eService.getMLT().isRecommended(poi.getPoiId())) {
			if (current && isFocused) {
				markerId = bitmap.poi_high_playing_hover;
			}
			else if (current) {
				markerId = bitmap.poi_high_playing;
			}
			else if (isFocused) {
				if(minimized){
					markerId = bitmap.poi_hover_min; 
				}else{
					markerId = bitmap.poi_high_hover;
				}
			} else {
				if (old) {
					if(minimized){
						markerId = bitmap.poi_old_min;
					}else{
						markerId = bitmap.poi_high_old;
					}
				} else{
					if(minimized){
						markerId = bitmap.poi_high_min;
					}else{
						markerId = bitmap.poi_high; 
					}
				}
			}
		}
		else {
			if (poi.getType() == 4) {
				if (current && isFocused) {
					markerId = bitmap.poi_playing_hover;
				}
				else if (current) {
					markerId = bitmap.poi_playing;
				}
				else if (isFocused) {
					if(minimized){
						markerId = bitmap.poi_hover_min; 
					}else{
						markerId = bitmap.poi_nav_hover;
					}
				} else {
					if (old) {
						if(minimized){
							markerId = bitmap.poi_old_min;
						}else{
							markerId = bitmap.poi_nav_old;
						}
					} else{
						if(minimized){
							markerId = bitmap.poi_nav_min;
						}else{
							markerId = bitmap.poi_nav;
						}
					}
				}
			} else {
				if (current && isFocused) {
					markerId = bitmap.poi_playing_hover;
				}
				else if (current) {
					markerId = bitmap.poi_playing;
				}
				else if (isFocused) {
					if(minimized){
						markerId = bitmap.poi_hover_min; 
					}else{
						markerId = bitmap.poi_hover;
					}
				} else {
					if (old) {
						if(minimized){
							markerId = bitmap.poi_old_min;
						}else{
							markerId = bitmap.poi_old;
						}
					} else{
						if(minimized){
							markerId = bitmap.poi_min;
						}else{
							markerId = bitmap.poi;
						}
					}
				}
			}
		}
		return markerId;
	}
	
	
	/**
	 * Maps every image id that getDrawableId can return to one of the anchor constants. Any other
	 * id gives null.
	 */
	private Object getHotspot(bitmap image) {
		Object result = null;
		switch (image) {
			case poi_high:
			case poi_high_old:
			case poi_high_hover: { 
				result = hotspotPoiHigh;
				break;
			}			
			case poi_high_playing:
			case poi_high_playing_hover:
			case poi_playing:
			case poi_playing_hover: {
				result = hotspotPoiPlaying;
				break;
			}
			case poi:
			case poi_hover:
			case poi_old: {
				result = hotspotPoi;
				break;
			}
			case poi_nav:
			case poi_nav_hover:
			case poi_nav_old: {
				result = hotspotPoiNav;
				break;
			}
			case poi_min:				
			case poi_hover_min:
			case poi_high_min:
			case poi_old_min:
			case poi_nav_min:{
				result = hotspotPoiMin;
				break;
			}
		}
		return result;
	}	
	
	/**
	 * Minimized applies from the hiding threshold up to one zoom level above it. For example, a
	 * priority 2 POI is hidden at 15 or below, minimized at 16 and full size from 17. A priority 5
	 * POI is never hidden, but it is minimized at zoom 13 and below.
	 */
	private boolean isMinimized(POIOverlayItem poi, boolean current){		
		return !current && ((zoomLevel <= 16 && poi.getPriority() <= 2)
				|| (zoomLevel <= 15 && poi.getPriority() <= 3)
				|| (zoomLevel <= 14 && poi.getPriority() <= 4)
				|| (zoomLevel <= 13 && poi.getPriority() <= 5));
	}
	
	
	/**
	 * Loads each image through the resource proxy once. Later calls for the same state return the
	 * same Drawable.
	 */
	private Drawable getPOIMarker(bitmap poi_state) {
		Drawable result = poiMarkersCache.get(poi_state);
		if (result==null) {
			result = mResourceProxy.getDrawable(poi_state);
			poiMarkersCache.put(poi_state, result);
		}
		return result;
	}
	
	/**
	 * Linear scan by id. The loader uses it to skip POIs that were added while it was fetching.
	 */
	protected boolean containsPOI(int poiId) {
		boolean result = false;
		for (POIOverlayItem item : mItemList) {
			if (poiId == item.getPoiId()) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	private class MyOnItemGestureListener implements ItemizedIconOverlay.OnItemGestureListener<POIOverlayItem> {
		
		/**
		 * A tap focuses the item and calls setFollowTheWhiteRabbit(false) on the map page before
		 * redrawing.
		 */
		public boolean onItemSingleTapUp(final int index, final POIOverlayItem item) {
			POIsOverlay.this.addFocusedItem(index);
			excursiaMapUI.setFollowTheWhiteRabbit(false);
			excursiaMapUI.postInvalidate();
			return true;
		}
		
		public boolean onItemLongPress(final int index, final POIOverlayItem item) {
			// A long press behaves exactly like a tap.
			return onItemSingleTapUp(index, item);
		}
	}
	
	//// -- LOADING POIs
	private boolean needMoreIterations = true;
	/**
	 * isLoading stops a second runnable from being queued while one is running. needMoreIterations
	 * keeps the running loader looping.
	 */
	private boolean isLoading = false;
	/**
	 * The lock keeps loader passes from running at the same time if two runnables do get queued.
	 */
	private final Object loadSync = new Object(); 
	
	
	/**
	 * If a loader is already running, nothing new is queued. The running loader checks at the end
	 * of each pass whether the upper-left tile moved and loops if it did.
	 */
	public void loadPOIListsAsync() {
		needMoreIterations = true;
		if (!isLoading) {
			eService.getDataProvider().getExecutor().execute(getNewPOILoader());
		}
	}
	
	
	private Runnable getNewPOILoader() {
		return new Runnable() {
			
			public void run() {
				synchronized (loadSync) {
					isLoading = true;
					while (needMoreIterations) {
						try {
							needMoreIterations = false;
							// Above the base zoom, tile coordinates are shifted down to base-zoom
							// tiles. For example, 3 levels above the base, tile x 1000 becomes
							// 1000 >> 3 = 125.
							if (zoomLevel > SGConstants.BASE_ZOOM) {
								int diff = (zoomLevel - SGConstants.BASE_ZOOM);
								requestedUpperLeft.x = mUpperLeft.x>>diff;
								requestedUpperLeft.y = mUpperLeft.y>>diff;
								requestedLowerRight.x = mLowerRight.x>>diff;
								requestedLowerRight.y = mLowerRight.y>>diff;
								requestedZoom = SGConstants.BASE_ZOOM;
							} else {
								requestedUpperLeft.x = mUpperLeft.x;
								requestedUpperLeft.y = mUpperLeft.y;
								requestedLowerRight.x = mLowerRight.x;
								requestedLowerRight.y = mLowerRight.y;
								requestedZoom = zoomLevel;
							}
							// Hash taken before the query. A different hash afterwards means the
							// viewport moved during the fetch.
							final int mUpperLeftLocalHashCode = mUpperLeft.hashCode();
							final Map<TileKey, POIList> poilists = eService.getDataProvider().getPOILists(
									requestedUpperLeft.y, requestedUpperLeft.x, requestedLowerRight.y,
									requestedLowerRight.x, requestedZoom, containerId);
							
							// skip the results if the viewport moved while loading
							if (mUpperLeftLocalHashCode == mUpperLeft.hashCode()) {
								// filtering redundant POIs
								final Set<Integer> poiIds = new HashSet<Integer>();
								// A POI that appears in several tiles ends up in the set only
								// once.
								for (POIList poilist : poilists.values()) {
									poiIds.addAll(removeHiddenByZoomPOIs(poilist));
								}
								
								// keep the currently playing POI on the map
								LocalizedPOI currentpoi = eService.getAudioManager().getCurrentPOI();
								if (currentpoi!=null) {
									// The playing POI stays on the map even when its priority
									// would hide it at this zoom.
									poiIds.add(currentpoi.getId());
								}
								
								// Removal must come before exclusion, while poiIds still holds
								// every wanted id. Afterwards it holds only ids not yet on the
								// map.
								removeOffscreenPOIs(poiIds);
								excludeExistingPOIs(poiIds);
								
								Iterator<Integer> iter = poiIds.iterator();
								while (iter.hasNext()) {
									Integer id = iter.next();
									// Removed through the iterator, so the HashSet is not changed
									// behind the loop.
									if (eService.getDataProvider().isBadObject(id))
										iter.remove();
								}
								if (!poiIds.isEmpty()) {
									SGLog.d("POIsOverlay", ">>>>> Loading "+poiIds.size()+" POIs");
									Map<Integer, LocalizedPOI> poisMap = eService.getDataProvider().getPOIs(poiIds, lang);
									SGLog.d("POIsOverlay", ">>>>> Loaded "+poisMap.size()+" POIs");
									if (poisMap.size() > 0) {
										List<LocalizedPOI> pois = new ArrayList<LocalizedPOI>(poisMap.values());										
										List<POIOverlayItem> items = new ArrayList<POIOverlayItem>(pois.size());
										for (LocalizedPOI poi : pois) {
											// POIs with no position cannot be placed, and POIs
											// added in the meantime (for example by trackStarted)
											// are skipped.
											if (poi.getPosition()!=null &&!containsPOI(poi.getId())) {
												POIOverlayItem item = null;
												try {
													item = new POIOverlayItem(
														poi.getId(), 
														poi.getPriority(), 
														poi.getTitle(), 
														poi.getDescription(), 
														poi.getPictureId(), 
														poi.getPosition(), 
														poi.getType());
												} catch(Exception ex){
													// A POI that fails to build is logged and skipped;
													// the rest still load.
													SGLog.e("POIsOverlay", "Error while processing loaded poi", ex);
													continue;
												}
												// New items start with their unfocused marker.
												setMarker(item, false);
												items.add(item);

												if (drawTriggerZones && excursiaMapUI!=null) {
													List<float[]> triggerPoints = new ArrayList<float[]>();
													if (poi.getTriggers()!=null) {
														for (Trigger trigger : poi.getTriggers()) {
															triggerPoints.add(
																	DebugInfoPainter.
																		convertGeometryToPoints(trigger.getZone(),excursiaMapUI.getOSMV().getProjection())
															);											
														}
														// Zones are stored only when the POI has triggers.
														zones.put(poi.getId(), triggerPoints);
													}
												}
											}
										}
										addSortedItems(items);

										if (excursiaMapUI!=null) {
											excursiaMapUI.postInvalidate();
										}
									}
								}
							}					
							// Loops again only if the upper-left tile changed during this pass, so
							// results dropped above get requested for the new position.
							needMoreIterations = mUpperLeftLocalHashCode!=mUpperLeft.hashCode();
						} catch(Exception e){
							// Any error ends the loop, and isLoading is then cleared so later
							// draws can queue a new loader.
							SGLog.e("DEVSGLog", "", e);
							needMoreIterations = false;
						}
					}
					isLoading = false;
				}
			}
		};
	}
	
	
	/**
	 * Rebuilds every current item's trigger polygons in screen projection on a background task,
	 * then posts a redraw. draw calls it after a zoom change because the projection changed.
	 */
	private void calculateDebugInfo() {
		AsyncTask<String, Void, Map<TileKey,POIList>> task = new AsyncTask<String, Void, Map<TileKey,POIList>>() {
			@Override
			protected Map<TileKey, POIList> doInBackground(String... params) {
				if (excursiaMapUI!=null) {
					try {
						List<Integer> poiIds = new ArrayList<Integer>();
						for (POIOverlayItem item : mItemList) {
							poiIds.add(item.getPoiId());
						}
						// The POIs are fetched in the user's language from app state, not in lang.
						Map<Integer, LocalizedPOI> poisMap = eService.getDataProvider().getPOIs(poiIds, eService.getAppState().getUserLang());
						List<LocalizedPOI> pois = new ArrayList<LocalizedPOI>(poisMap.values());
						
						for (LocalizedPOI poi : pois) {
							List<float[]> triggerPoints = new ArrayList<float[]>();
							if (poi.getTriggers()!=null) {
								for (Trigger t : poi.getTriggers()) {
									triggerPoints.add(
											DebugInfoPainter.
												convertGeometryToPoints(t.getZone(),excursiaMapUI.getOSMV().getProjection())
									);
								}
								zones.put(poi.getId(), triggerPoints);
							}
						}
					} catch(Exception e){
						SGLog.e("DEVSGLog", "", e);
					}

				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Map<TileKey, POIList> result) {
				if (excursiaMapUI!=null) {
					excursiaMapUI.postInvalidate();
				}
			}
		};
		task.execute();
	}
	
	//// -- AUDIO PLAYER LISTENER -----
	
	
	public void trackStarted(final LocalizedPOI poi, int startTime, int playbackTime, String containerId) {
		// A playing POI is added even if its zoom would hide it, then switched to its playing
		// image.
		if (poi!=null && poi.getPosition()!=null) {
			POIOverlayItem item = findItemByPOIId(poi.getId());
			if (item==null) {
				item = new POIOverlayItem(poi);
				addItem(item);
			}
			refreshMarker(item, true);
		}
	}
	
	
	public void trackPaused(final LocalizedPOI poi, int pauseTime) {
	}
	
	
	public void trackFinished(final LocalizedPOI poi, boolean wasForcedToPlay) {
		if (poi!=null) {
			POIOverlayItem item = findItemByPOIId(poi.getId());
			if (item!=null) {
				// Once playback ends, the item stays only if its priority is visible at this zoom.
				// Otherwise it was kept only because it was playing and is removed.
				if (isVisibleOnCurrentZoom(poi.getPriority())) {
					refreshMarker(item, true);
				}
				else {					
					removeItem(item);					
				}
			}
		}
	}
	
	
	public void playerIdle() {}
	
	public void playbackError(final LocalizedPOI poi, final Throwable cause) {
		if (poi!=null) {
			// refreshMarker ignores a null item, so an error for a POI not on the map does
			// nothing.
			refreshMarker(findItemByPOIId(poi.getId()), true);
		}
	}	
		
	
	/**
	 * Recomputes every marker without a redraw per item, then posts one redraw at the end.
	 */
	public void refreshMarkers() {
		for (POIOverlayItem item : mItemList) {
			refreshMarker(item, false);
		}
		
		final MapPage eMapUI = excursiaMapUI;
		if (eMapUI != null) {
			eMapUI.postInvalidate();
		}
	}
	
	
	private void refreshMarker(POIOverlayItem item, boolean postInvalidate) {
		if (item!=null) {
			// Keeps the item's focus state while the playing, old or zoom state changes.
			setMarker(item, mFocusedItems.contains(item));
			
			final MapPage eMapUI = excursiaMapUI;
			if (eMapUI != null && postInvalidate) {
				eMapUI.postInvalidate();
			}
		}
	}
	
	private POIOverlayItem findItemByPOIId(Integer poiId) {
		POIOverlayItem result = null;
		for (POIOverlayItem item : mItemList) {
			if (item.getPoiId().intValue() == poiId.intValue()) {
				result = item;
				break;
			}
		}
		return result;
	}
	

	protected void onPOIsStateChanged(POIOverlayItem poiOverlayItem) {
		refreshMarker(poiOverlayItem, true);
	}
	
	//// --- MAP GESTURE LISTENER
	
	public boolean onScroll(ScrollEvent event) {
		// Scrolling is handled through draw's tile check, not here.
		return false;
	}

	public boolean onZoom(ZoomEvent event) {
		// zoomLevel is updated before the markers are recomputed, so minimized images match the
		// new zoom.
		zoomLevel = event.getZoomLevel();
		refreshMarkers();
		return false;
	}
	
	/**
	 * Nulls sort last, and items without a point compare as equal. Otherwise items are ordered by
	 * latitude, with higher latitudes placed later; equal latitudes return 1.
	 */
	private final Comparator<POIOverlayItem> poiItemsComparator= new Comparator<POIOverlayItem>() {
	    @Override
	    public int compare(final POIOverlayItem item1, final POIOverlayItem item2) {
	        if(item1 == null && item2 == null){
	        	 return 0;
	        }else if(item1==null){
	        	return 1;
	        }else if(item2==null){
	        	return -1;
	        }else if((item1.getPoint()==null)||(item2.getPoint() ==null)){
	        	return 0;
	        }else if(item1.getPoint().getLatitudeE6() >= item2.getPoint().getLatitudeE6()){
	        	return 1;
	        }
	        return -1;
	    }
	};


}
