/*
 * Builds the map page: an osmdroid MapView with track, POI and avatar overlays, zoom and find-me
 * buttons, and a balloon layout for lists of focused POIs, all wired in the constructor from the
 * service's current container. Location updates go through locationUpdated to setAvatarLocation,
 * which recenters only while followTheWhiteRabbit is true; a drag on the map or scrollBy clears
 * that flag and centerOnAvatar sets it again. showFocusedPOI and showFocusedPOIs save the flag in
 * restoreRabbitState, pan the first focused POI to a fixed screen level and may open its screen or
 * a list, and closeFocusedPOIList undoes this. Playback events are passed on to the POI overlay.
 */
package net.obdemex.sg.ui.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import microsoft.mappoint.TileSystem;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.R;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.data.MapDescription;
import net.obdemex.sg.geom.Rectangle;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.positioning2.SGLocationListener;
import net.obdemex.sg.ui.Actions;
import net.obdemex.sg.ui.CompatibleIdGenerator;
import net.obdemex.sg.ui.IMainScreen;
import net.obdemex.sg.ui.IMainScreenPage;

import org.osmdroid.ResourceProxy;
import org.osmdroid.ResourceProxyImpl;
import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

@SuppressLint("ViewConstructor")
public class MapPage extends RelativeLayout implements IMainScreenPage {

    /**
     * Generated once when the class loads, so every MapPage instance reports the same id from
     * getPageId.
     */
    public static final int pageId = CompatibleIdGenerator.generate();

    /**
     * While true, each accepted location update animates the map to the avatar; cleared by a drag
     * on the map, by scrollBy and by focusing POIs.
     */
    private boolean followTheWhiteRabbit = true;
    /**
     * Holds the follow flag saved by showFocusedPOIs, so closeFocusedPOIList can resume following
     * and recenter on the avatar.
     */
    private boolean restoreRabbitState = false;
    /**
     * Fraction of the visible map height, counted up from the bottom edge, at which a focused POI
     * is placed; 0.25 puts it a quarter of the height above the bottom. freeBottomSpace uses the
     * same fraction to pad the balloon list.
     */
    private double focusedPOIsScreenLevel = .25;
    /**
     * When true, showFocusedPOIs pans to the focused group; nothing in this class changes it.
     */
    private boolean snapToCenter = true;
    /**
     * True while focused POIs are shown; it gates closeFocusedPOIList, onBack and the delayed
     * dialog in showFocusedPOIs.
     */
    private boolean isPOIListVisible = false;
    
    /**
     * Margin in pixels added on each side of the tile-aligned map zone when limiting scrolling;
     * the constructor replaces the default with a dimension resource.
     */
    private int terraIncognitaSize = 128;

    private MapView osmv;
    private ViewGroup widgetsLayout;
    private View zoomInButton;
    private View zoomOutButton;
    private TrackOverlay trackOverlay;
    private POIsOverlay poisOverlay;
    private ExcursiaLocationOverlay mMyLocationOverlay;
    private final LayoutInflater inflater;

    private ExcursiaService excursiaService;
    private LocalizedContainer container;
    private MapPOIListController<POIOverlayItem> poiListController;
    private RelativeLayout poiListBalloonLayout;
    private String contentLang;
    private ExcursiaMapTileProviderArray tileProvider;
    private IMainScreen mainScreen;

    /**
     * Balloon entries carry their POIOverlayItem as the view tag; clicks on views with any other
     * tag, or none, are ignored.
     */
    private View.OnClickListener onPOIClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if ((v.getTag() != null && v.getTag() instanceof POIOverlayItem)) {
                SGLog.log(SGLog.LogGroup.UI, "CLICK", "POI map poi baloon clicked: " + v.getTag());
                showPOIScreen((POIOverlayItem) v.getTag());
            }
        }
    };

    /**
     * Recenters only when a current location exists and lies inside the scrollable area; otherwise
     * a toast explains which of the two checks failed.
     */
    private View.OnClickListener findMeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mainScreen.hideSecondaryControl();
            Location avatarLocation = excursiaService.getLocationProvider().getCurrentLocation();
            if (avatarLocation == null) {
                Toast.makeText(getContext(), R.string.notification_no_location, Toast.LENGTH_SHORT)
                        .show();
            } else if (osmv.isInsideScrollableArea(avatarLocation.getLatitude(),
                    avatarLocation.getLongitude())) {
                centerOnAvatar();
            } else {
                Toast.makeText(getContext(), R.string.notification_outside_excursion_area,
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    public LocalizedContainer getContainer() {
        return container;
    }

    /**
     * Shows both zoom buttons even on multitouch devices, where the constructor leaves them as the
     * layout defines them.
     */
    public void forceShowZoomButtons() {
        zoomInButton.setVisibility(View.VISIBLE);
        zoomOutButton.setVisibility(View.VISIBLE);
    }

    /**
     * The layout must be inflated before the findViewById calls. The scroll limit is set before
     * the start center is chosen, because isInsideScrollableArea decides whether the avatar can be
     * that center. The service must already hold a current container, which is used without a null
     * check.
     */
    public MapPage(final IMainScreen mainScreen) {
        super(mainScreen.getContext());
        this.mainScreen = mainScreen;
        final Context ctx = mainScreen.getContext();
        terraIncognitaSize = (int) getResources().getDimension(R.dimen.map_terra_incognita_size);
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        excursiaService = mainScreen.getExcursiaService();

        final ResourceProxy resourceProxy = new ResourceProxyImpl(ctx);

        inflater.inflate(R.layout.mapscreen, this);

        osmv = (MapView) findViewById(R.id.osm_map_view);
        widgetsLayout = (ViewGroup) findViewById(R.id.map_widgets_layout);
        zoomInButton = widgetsLayout.findViewById(R.id.zoomin);
        zoomOutButton = widgetsLayout.findViewById(R.id.zoomout);
        // After each zoom step, each button stays enabled only if the map can zoom further in that
        // direction.
        View.OnClickListener mapZoomClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.zoomin) {
                    osmv.getController().zoomIn();
                    zoomInButton.setEnabled(osmv.canZoomIn());
                    zoomOutButton.setEnabled(osmv.canZoomOut());
                } else if (v.getId() == R.id.zoomout) {
                    osmv.getController().zoomOut();
                    zoomInButton.setEnabled(osmv.canZoomIn());
                    zoomOutButton.setEnabled(osmv.canZoomOut());
                }
            }
        };
        zoomInButton.setOnClickListener(mapZoomClickListener);
        zoomOutButton.setOnClickListener(mapZoomClickListener);

        // Without multitouch there is no pinch zoom, so the buttons are made visible; with it they
        // keep the visibility set in the layout.
        if (!ctx.getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
            zoomInButton.setVisibility(View.VISIBLE);
            zoomOutButton.setVisibility(View.VISIBLE);
        }

        widgetsLayout.findViewById(R.id.findme).setOnClickListener(findMeClickListener);

        osmv.setMultiTouchControls(true);

        // Each drag stops following the avatar; a touch down minimizes the controls
        osmv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    setFollowTheWhiteRabbit(false);
                }
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mainScreen.minimizeControls();
                }
                // Returning false lets the MapView still handle the event, so panning and pinch
                // zoom keep working.
                return false;
            }
        });

        contentLang = excursiaService.getAppState().getUserLang();
        container = excursiaService.getCurrentContainer();

        if (container.getMapZone() != null) {
            // Limits scrolling to the tile-aligned map zone plus a margin, recomputed per zoom level
            MapAdapter adapter = new MapAdapter() {
                @Override
                public boolean onZoom(ZoomEvent event) {
                    // The zone's bounding rectangle is projected at the new zoom level, because
                    // pixel coordinates differ at each level.
                    Rectangle r = container.getMapZone().getBoundRectangle();
                    Point nw = TileSystem.LatLongToPixelXY(r.getNorthWest().getLatitude(), r
                            .getNorthWest().getLongitude(), event.getZoomLevel(), null);
                    // Pixel to tile index and back snaps the point to its tile's top-left corner;
                    // with 256-pixel tiles, x 1000 becomes tile 3 and then pixel 768, and the
                    // 128-pixel margin moves it to 640.
                    TileSystem.PixelXYToTileXY(nw.x, nw.y, nw);
                    TileSystem.TileXYToPixelXY(nw.x, nw.y, nw);
                    nw.offset(-terraIncognitaSize, -terraIncognitaSize);

                    Point se = TileSystem.LatLongToPixelXY(r.getSouthEast().getLatitude(), r
                            .getSouthEast().getLongitude(), event.getZoomLevel(), null);
                    // Snaps to the top-left of the south-east tile; adding one tile size reaches
                    // that tile's far corner, then the margin is added: x 1000 becomes 768, then
                    // 1024, then 1152.
                    TileSystem.PixelXYToTileXY(se.x, se.y, se);
                    TileSystem.TileXYToPixelXY(se.x, se.y, se);
                    se.offset(TileSystem.getTileSize(), TileSystem.getTileSize());
                    se.offset(terraIncognitaSize, terraIncognitaSize);

                    GeoPoint nwc = TileSystem.PixelXYToLatLong(nw.x, nw.y, event.getZoomLevel(),
                            null);
                    GeoPoint sec = TileSystem.PixelXYToLatLong(se.x, se.y, event.getZoomLevel(),
                            null);

                    // BoundingBoxE6 takes north, east, south and west, so north and west come from
                    // the north-west corner and south and east from the south-east one.
                    BoundingBoxE6 bb = new BoundingBoxE6(nwc.getLatitudeE6(), sec.getLongitudeE6(),
                            sec.getLatitudeE6(), nwc.getLongitudeE6());
                    osmv.setScrollableAreaLimit(bb);
                    return false;
                }

            };
            // A first call at zoom 15 sets a scroll limit before the initial center is checked;
            // the listener then recomputes the limit on each zoom event.
            adapter.onZoom(new ZoomEvent(osmv, 15));
            osmv.addMapListener(adapter);
        }

        trackOverlay = new TrackOverlay(container.getDefaultTrack(), resourceProxy);
        osmv.getOverlayManager().add(trackOverlay);
        // The track and POI overlays are also registered as map listeners, so they receive the
        // map's scroll and zoom events.
        osmv.addMapListener(trackOverlay);

        poisOverlay = new POIsOverlay(this, excursiaService, resourceProxy, contentLang, container.getId());
        osmv.getOverlayManager().add(poisOverlay);
        osmv.addMapListener(poisOverlay);

        // Avatar
        mMyLocationOverlay = new ExcursiaLocationOverlay(ctx, resourceProxy);
        osmv.getOverlayManager().add(mMyLocationOverlay);

        // With no map description, the default one supplies the zoom range, tile source name and
        // attribution.
        MapDescription md = container.getMapDescription();
        if (md == null) {
            md = MapDescription.DEFAULT;
        }

        Rectangle bounds = null;
        if (container.getMapZone() != null) {
            bounds = container.getMapZone().getBoundRectangle();
        }
        if (tileProvider == null) {
            // Offline data caps the maximum zoom at the description's offline limit. bounds stays
            // null when the container has no map zone.
            int maxZoom = excursiaService.getDataProvider().isOffline() ? md.getMaxOfflineZoom() : md.getMaxZoom();
            int minZoom = md.getMinZoom();
            tileProvider = new ExcursiaMapTileProviderArray(md.getNameForScreenDensity(getContext()),
                    md.getAttribution(),
                    minZoom, maxZoom, container.getId(), excursiaService.getDataProvider(), bounds, getContext());
        }
        osmv.setTileProvider(tileProvider);
        osmv.getController().setZoom(md.getDefaultZoom());

        // Start center, in order of preference: the avatar if it lies inside the scrollable area
        // (it is also placed on the avatar overlay), then the container position, then the center
        // of the container zone; with none of these the map keeps its own center.
        Location avatarLoc = excursiaService.getLocationProvider().getCurrentLocation();
        if (avatarLoc != null && osmv.isInsideScrollableArea(avatarLoc.getLatitude(), avatarLoc.getLongitude())) {
            osmv.getController().setCenter(new GeoPoint(avatarLoc.getLatitude(), avatarLoc.getLongitude()));
            mMyLocationOverlay.setLocation(avatarLoc);
        } else if(container.getPosition() != null) {
            osmv.getController().setCenter(new GeoPoint(container.getPosition().getLatitude(),
                    container.getPosition().getLongitude()));
        } else if(container.getZone() != null) {
            net.obdemex.sg.geom.Point center = container.getZone().getBoundRectangle().getCenter();
            osmv.getController().setCenter(new GeoPoint(center.getLatitude(), center.getLongitude()));
        }

        poiListBalloonLayout = (RelativeLayout) findViewById(R.id.map_poilist_layout);
        // Any touch on the balloon layout that reaches this listener closes the list and consumes
        // the event.
        poiListBalloonLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                closeFocusedPOIList();// close poi list
                return true;
            }
        });
        poiListController = new MapPOIListController<POIOverlayItem>(poiListBalloonLayout, onPOIClickListener,
                excursiaService.getDataProvider(), container);

    }

    /**
     * Does nothing while the avatar overlay has no location; otherwise it animates there and turns
     * following back on.
     */
    public void centerOnAvatar() {
        if (mMyLocationOverlay.getLocation() != null) {
            osmv.getController().animateTo(mMyLocationOverlay.getLocation());
            followTheWhiteRabbit = true;
        }
    }

    /**
     * @param location
     *            Ignored if null or outside the scrollable area.
     */
    public void setAvatarLocation(Location location) {
        // When not following, the avatar marker still moves but the view does not pan;
        // locationUpdated redraws afterwards.
        if (location != null && osmv.isInsideScrollableArea(location.getLatitude(), location.getLongitude())) {
            mMyLocationOverlay.setLocation(location);
            if (followTheWhiteRabbit) {
                centerOnAvatar();
            }// else just update screen if avatar is somewhere on the map
            // regardless followTheWhiteRabbit setting
        }
    }

    public boolean isFollowTheWhiteRabbit() {
        return followTheWhiteRabbit;
    }

    public void setFollowTheWhiteRabbit(boolean followTheWhiteRabbit) {
        this.followTheWhiteRabbit = followTheWhiteRabbit;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Scrolling this layout programmatically counts as the user leaving the avatar, so
        // following stops before the scroll.
        if (isFollowTheWhiteRabbit()) {
            setFollowTheWhiteRabbit(false);
        }
        super.scrollBy(x, y);
    }

    public void setCenter(GeoPoint newCenter) {
        // Animates without touching the follow flag; callers that pan away from the avatar clear
        // it themselves.
        osmv.getController().animateTo(newCenter);
    }

    public MapView getOSMV() {
        return osmv;
    }

    @Override
    public int getPageId() {
        return pageId;
    }

    @Override
    public void locationUpdated(String locationProviderTag, Location location) {
        // The avatar is updated first, then both this layout and the map view are redrawn from any
        // thread through postInvalidate.
        setAvatarLocation(location);
        postInvalidate();
        osmv.postInvalidate();
    }

    @Override
    public void gpsStateChanged(String locationProviderTag, SGLocationListener.SGGPSState state) {
    }

    @Override
    public void MLTStateChanged(int oldState, int newState) {
    }

    /**
     * A POI the overlay already holds is focused at once. Otherwise it is fetched on the data
     * provider's executor, then added to the overlay and focused on the UI thread.
     */
    public void showFocusedPOI(final int poiId, final boolean openPOIDialog) {
        SGLog.log(SGLog.LogGroup.UI, "CLICK", "Show poi: " + poiId);
        closeFocusedPOIList();// close poi list
        if (poisOverlay.containsPOI(poiId)) {
            poisOverlay.setFocusedPOI(poiId);
            showFocusedPOIs(openPOIDialog);
        } else {
            // The POI is fetched on the data provider's executor, off the UI thread, and the
            // overlay is changed only inside the runnable posted back to this view.
            excursiaService.getDataProvider().getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<Integer> ids = new ArrayList<Integer>();
                        ids.add(poiId);
                        LocalizedPOI poi = excursiaService.getDataProvider()
                                .getPOIs(
                                        ids,
                                        excursiaService.getAppState()
                                                .getUserLang()).get(poiId);
                        final POIOverlayItem item = new POIOverlayItem(poi);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                poisOverlay.addItem(item);
                                poisOverlay.addFocusedItem(item);
                                showFocusedPOIs(openPOIDialog);
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Does nothing when no items are focused; otherwise it switches to this page (matched by tag)
     * if it is not already shown.
     */
    protected void showFocusedPOIs(boolean openPOIDialog) {
        final List<POIOverlayItem> items = poisOverlay.getFocusedItems();
        if (items != null && items.size() > 0) {
            mainScreen.hideSecondaryControl();
            if (!mainScreen.isCurrentPage(getTag())) {
                mainScreen.setCurrentPage(getTag(), true);
            }

            isPOIListVisible = true;

            // center the map now
            if (snapToCenter) {
                // The follow flag is saved before it is cleared, so closing the list can resume
                // following.
                restoreRabbitState = isFollowTheWhiteRabbit();
                setFollowTheWhiteRabbit(false);
                setCenter(calculateAnchorPoint(calculatePointsCenter(items)));
            }

            if (openPOIDialog) {
                // The dialog opens after 500 ms and only if the list is still visible and this
                // page is still current, since the user may have closed either meanwhile. One item
                // opens its POI screen directly, several open the list, and any exception closes
                // the focused list.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (isPOIListVisible && mainScreen.isCurrentPage(getTag())) {
                                if (items.size() == 1) {
                                    showPOIScreen(items.get(0));
                                } else {
                                    showPOIsList(items);
                                }
                            }
                        } catch (Exception e) {
                            closeFocusedPOIList();
                        }
                    }
                }, 500);
            }
        }
    }

    private void showPOIsList(List<POIOverlayItem> items) {
        isPOIListVisible = true;
        poiListController.showPOIList(items);
    }

    /**
     * Finds the map center that puts the POI at focusedPOIsScreenLevel. With a screen 800 high,
     * top 0 and the POI at y 200: the target line is 600, the POI must move 400 down, so the new
     * center is screen y 400 - 400 = 0, which brings the POI to 600.
     */
    private GeoPoint calculateAnchorPoint(GeoPoint fGroupCenter) {
        Rect b = osmv.getProjection().getScreenRect();
        Point c = osmv.getProjection().toPixels(fGroupCenter, null);

        int y = c.y - b.top;
        int dy = (int) (b.height() * (1 - focusedPOIsScreenLevel));
        y = dy - y;
        y = b.height() / 2 - y;
        GeoPoint r = (GeoPoint) osmv.getProjection().fromPixels(0, y);
        // Only the vertical position is shifted; the longitude comes from the POI, so the x of 0
        // given to fromPixels does not matter.
        r.setLongitudeE6(fGroupCenter.getLongitudeE6());
        return r;

    }

    /**
     * Uses the first item's point, not an average of the group; with no items it falls back to the
     * current map center.
     */
    private GeoPoint calculatePointsCenter(List<POIOverlayItem> items) {
        if (items != null && items.size() > 0) {
            return items.get(0).mGeoPoint;
        } else {
            return (GeoPoint) osmv.getMapCenter();
        }
    }

    /**
     * Does nothing unless the list is visible. It hides the list and unfocuses the items, and it
     * resumes following only if following was on before focusing and the avatar has a location;
     * otherwise restoreRabbitState stays as it was.
     */
    public void closeFocusedPOIList() {
        if (isPOIListVisible) {
            isPOIListVisible = false;

            poiListController.hidePOIList();
            poisOverlay.unSetFocusedItems();
            // try to set connection to the avatar on close
            SGLog.d("EMA", "-------------  LOCATION = " + mMyLocationOverlay.getLocation());
            if (restoreRabbitState && mMyLocationOverlay.getLocation() != null) {
                followTheWhiteRabbit = true;
                restoreRabbitState = false;
                centerOnAvatar();
            }
        }
    }

    private void showPOIScreen(final POIOverlayItem item) {
        // The POI is opened in contentLang, read once in the constructor, with the title and
        // description stored on the overlay item.
        Actions.showPOIScreen(new LID(item.getPoiId(), contentLang), item.mTitle,
                item.mDescription, getContext());
    }

    @Override
    public int getPageIcon() {
        return R.drawable.map_icon;
    }

    @Override
    public void onDestroy() {
        // Releases cached map tiles when the page is destroyed; cleanUpMemory does the same but
        // checks tileProvider for null first.
        tileProvider.clearTileCache();
    }

    @Override
    public void onShow() {
    }

    @Override
    public void reset() {
        closeFocusedPOIList();
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onStartHiding() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void postInvalidate() {
        super.postInvalidate();
        osmv.postInvalidate();
    }

    @Override
    public void trackStarted(LocalizedPOI poi, int time, int duration, String url) {
        poisOverlay.trackStarted(poi, time, duration, url);
    }

    @Override
    public void trackFinished(LocalizedPOI poi, boolean autoTrigger) {
        poisOverlay.trackFinished(poi, autoTrigger);
    }

    @Override
    public void trackPaused(LocalizedPOI poi, int playedTime) {
        poisOverlay.trackPaused(poi, playedTime);
    }

    @Override
    public void playerIdle() {
        poisOverlay.playerIdle();
    }

    @Override
    public void playbackError(LocalizedPOI poi, Throwable th) {
        poisOverlay.playbackError(poi, th);
    }

    @Override
    public void cleanUpMemory() {
        if(tileProvider != null) {
            tileProvider.clearTileCache();
        }
    }

    @Override
    public boolean onBack() {
        // Back is consumed only to close a visible POI list; otherwise false passes it on to the
        // caller.
        if (isPOIListVisible) {
            closeFocusedPOIList();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onSearch() {
        return false;
    }

    @Override
    public void freeBottomSpace(int height) {
        // Pads the balloon layout's bottom so the list sits above the focused marker: a display
        // 1280 high with 200 taken leaves 1080, and 0.25 of that is 270 plus the focused marker's
        // minimum height.
        WindowManager wm = (WindowManager) getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int avaibleScreenHeight = display.getHeight() - height;
        poiListBalloonLayout.setPadding(poiListBalloonLayout.getPaddingLeft(),
                poiListBalloonLayout.getPaddingTop(), poiListBalloonLayout.getPaddingRight(),
                (int) (focusedPOIsScreenLevel * avaibleScreenHeight + poisOverlay.mMarkerFocusedBase.getMinimumHeight()));
    }
}
