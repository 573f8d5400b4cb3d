/*
 * Stand-in for the map renderer (osmdroid as modified for this app; no served version has its
 * members): the classes and members that the app calls, with real tile maths.
 */
package org.osmdroid.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import microsoft.mappoint.TileSystem;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.OverlayManager;

/**
 * A map: the tile provider's tiles at the current zoom and center, with the overlays drawn over
 * them. It pans when dragged, zooms on a pinch and through its controller, and keeps its center
 * inside the scrollable area limit. Map pixels are world pixels shifted so that 0,0 is the
 * world's center, as the overlays draw them.
 */
public class MapView extends View {

	private int zoomLevel = 0;
	/** The center in world pixels at the current zoom. */
	private int centerX = 128, centerY = 128;
	private BoundingBoxE6 scrollableAreaLimit;
	private MapTileProviderBase tileProvider;
	private final OverlayManager overlayManager = new OverlayManager();
	private final List<MapListener> listeners = new CopyOnWriteArrayList<MapListener>();
	private final MapController controller = new MapController();
	private boolean multiTouchControls;
	private float lastX, lastY, pinchStart;
	private boolean dragged;

	private final Handler tileHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			invalidate();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IMapController getController() {
		return controller;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public void addMapListener(MapListener listener) {
		listeners.add(listener);
	}

	public void setTileProvider(MapTileProviderBase provider) {
		tileProvider = provider;
		provider.setTileRequestCompleteHandler(tileHandler);
		invalidate();
	}

	public void setMultiTouchControls(boolean on) {
		multiTouchControls = on;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/**
	 * The argument is ignored, as nothing here animates; osmdroid returns the zoom being animated
	 * to when it is true.
	 */
	public int getZoomLevel(boolean aPending) {
		return zoomLevel;
	}

	public int getMinZoomLevel() {
		return tileProvider == null ? 0 : tileProvider.getMinimumZoomLevel();
	}

	public int getMaxZoomLevel() {
		return tileProvider == null ? 18 : tileProvider.getMaximumZoomLevel();
	}

	public boolean canZoomIn() {
		return zoomLevel < getMaxZoomLevel();
	}

	public boolean canZoomOut() {
		return zoomLevel > getMinZoomLevel();
	}

	public IGeoPoint getMapCenter() {
		return TileSystem.PixelXYToLatLong(centerX, centerY, zoomLevel, null);
	}

	public void setScrollableAreaLimit(BoundingBoxE6 limit) {
		scrollableAreaLimit = limit;
		moveTo(centerX, centerY);
	}

	public boolean isInsideScrollableArea(double latitude, double longitude) {
		final BoundingBoxE6 b = scrollableAreaLimit;
		final int lat = (int) (latitude * 1E6), lon = (int) (longitude * 1E6);
		return b == null || (lat <= b.getLatNorthE6() && lat >= b.getLatSouthE6() && lon >= b.getLonWestE6() && lon <= b.getLonEastE6());
	}

	/** The visible part of the map, in map pixels. */
	public Rect getScreenRect(Rect reuse) {
		final Rect out = reuse == null ? new Rect() : reuse;
		final int half = TileSystem.MapSize(zoomLevel) / 2;
		out.set(centerX - half - getWidth() / 2, centerY - half - getHeight() / 2,
				centerX - half - getWidth() / 2 + getWidth(), centerY - half - getHeight() / 2 + getHeight());
		return out;
	}

	public Projection getProjection() {
		return new Projection();
	}

	private void moveTo(int x, int y) {
		if (scrollableAreaLimit != null) {
			final Point nw = TileSystem.LatLongToPixelXY(scrollableAreaLimit.getLatNorthE6() / 1E6,
					scrollableAreaLimit.getLonWestE6() / 1E6, zoomLevel, null);
			final Point se = TileSystem.LatLongToPixelXY(scrollableAreaLimit.getLatSouthE6() / 1E6,
					scrollableAreaLimit.getLonEastE6() / 1E6, zoomLevel, null);
			x = Math.max(nw.x, Math.min(se.x, x));
			y = Math.max(nw.y, Math.min(se.y, y));
		}
		centerX = x;
		centerY = y;
		for (MapListener listener : listeners) {
			// The event carries the center in world pixels, with 0,0 at the top-left corner;
			// osmdroid passes its scroll position, which has the world's center at 0,0.
			listener.onScroll(new ScrollEvent(this, x, y));
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Rect screen = getScreenRect(null);
		final int half = TileSystem.MapSize(zoomLevel) / 2;
		canvas.save();
		canvas.translate(-screen.left, -screen.top);
		if (tileProvider != null) {
			final int size = TileSystem.getTileSize(), tiles = 1 << zoomLevel;
			final Point first = TileSystem.PixelXYToTileXY(Math.max(0, screen.left + half), Math.max(0, screen.top + half), null);
			final Point last = TileSystem.PixelXYToTileXY(screen.right + half, screen.bottom + half, null);
			// Tiles outside the world are skipped, so the map does not repeat sideways as it does
			// under osmdroid's tiles overlay.
			for (int x = first.x; x <= Math.min(last.x, tiles - 1); x++) {
				for (int y = first.y; y <= Math.min(last.y, tiles - 1); y++) {
					final Drawable tile = tileProvider.getMapTile(new MapTile(zoomLevel, x, y));
					if (tile != null) {
						tile.setBounds(x * size - half, y * size - half, (x + 1) * size - half, (y + 1) * size - half);
						tile.draw(canvas);
					}
				}
			}
		}
		overlayManager.onDraw(canvas, this);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only drag, pinch and single tap are handled here: there is no fling, no double-tap zoom
		// and no long press, all of which osmdroid's view has.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				dragged = false;
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				pinchStart = spacing(event);
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// The pinch zoom is applied only when a finger lifts, rounded to whole levels;
				// osmdroid also scales the map live while the pinch goes on.
				if (multiTouchControls && pinchStart > 0) {
					final float scale = spacing(event) / pinchStart;
					controller.setZoom(zoomLevel + (int) Math.round(Math.log(scale) / Math.log(2)));
				}
				pinchStart = 0;
				dragged = true;
				return true;
			case MotionEvent.ACTION_MOVE:
				if (event.getPointerCount() == 1 && pinchStart == 0) {
					final float dx = event.getX() - lastX, dy = event.getY() - lastY;
					if (dragged || Math.abs(dx) + Math.abs(dy) > 8) {
						dragged = true;
						lastX = event.getX();
						lastY = event.getY();
						moveTo(centerX - (int) dx, centerY - (int) dy);
					}
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (!dragged) {
					overlayManager.onSingleTapUp(event, this);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	private static float spacing(MotionEvent event) {
		return event.getPointerCount() < 2 ? 0 : (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	protected void onDetachedFromWindow() {
		overlayManager.onDetach(this);
		super.onDetachedFromWindow();
	}

	/** Converts between positions and pixels for the map as it is now. */
	public class Projection {

		private final Rect screenRect = MapView.this.getScreenRect(null);
		private final int zoom = zoomLevel;
		private final int half = TileSystem.MapSize(zoomLevel) / 2;

		public Rect getScreenRect() {
			return new Rect(screenRect);
		}

		/** The position in map pixels. */
		public Point toMapPixels(IGeoPoint in, Point reuse) {
			final Point out = TileSystem.LatLongToPixelXY(in.getLatitudeE6() / 1E6, in.getLongitudeE6() / 1E6, zoom, reuse);
			out.offset(-half, -half);
			return out;
		}

		/** The position in pixels of the view. */
		public Point toPixels(IGeoPoint in, Point reuse) {
			final Point out = toMapPixels(in, reuse);
			out.offset(-screenRect.left, -screenRect.top);
			return out;
		}

		public IGeoPoint fromPixels(int x, int y) {
			return TileSystem.PixelXYToLatLong(screenRect.left + x + half, screenRect.top + y + half, zoom, null);
		}

		/** How many pixels of the map the given metres span on the equator. */
		public float metersToEquatorPixels(float meters) {
			return meters / (float) (40075016.686 / TileSystem.MapSize(zoom));
		}
	}

	private class MapController implements IMapController {

		/**
		 * Both animateTo forms jump to the point at once; osmdroid scrolls there in an animation.
		 */
		@Override
		public void animateTo(IGeoPoint point) {
			setCenter(point);
		}

		@Override
		public void animateTo(double latitude, double longitude) {
			setCenter(new GeoPoint(latitude, longitude));
		}

		@Override
		public void setCenter(IGeoPoint point) {
			final Point p = TileSystem.LatLongToPixelXY(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, zoomLevel, null);
			moveTo(p.x, p.y);
		}

		@Override
		public int setZoom(int zoom) {
			final int newZoom = Math.max(getMinZoomLevel(), Math.min(getMaxZoomLevel(), zoom));
			if (newZoom != zoomLevel) {
				final IGeoPoint center = getMapCenter();
				final int oldZoom = zoomLevel;
				zoomLevel = newZoom;
				if (tileProvider != null) {
					tileProvider.rescaleCache(newZoom, oldZoom, getScreenRect(null));
				}
				setCenter(center);
				for (MapListener listener : listeners) {
					listener.onZoom(new ZoomEvent(MapView.this, newZoom));
				}
			}
			return zoomLevel;
		}

		/**
		 * zoomIn and zoomOut change the level at once; osmdroid animates the change.
		 */
		@Override
		public boolean zoomIn() {
			final int before = zoomLevel;
			return setZoom(before + 1) != before;
		}

		@Override
		public boolean zoomOut() {
			final int before = zoomLevel;
			return setZoom(before - 1) != before;
		}

		/** The highest zoom at which the box fits in the view. */
		@Override
		public int calculateZoomToSpan(BoundingBoxE6 box) {
			final int width = Math.max(1, getWidth()), height = Math.max(1, getHeight());
			for (int zoom = getMaxZoomLevel(); zoom > getMinZoomLevel(); zoom--) {
				final Point nw = TileSystem.LatLongToPixelXY(box.getLatNorthE6() / 1E6, box.getLonWestE6() / 1E6, zoom, null);
				final Point se = TileSystem.LatLongToPixelXY(box.getLatSouthE6() / 1E6, box.getLonEastE6() / 1E6, zoom, null);
				if (se.x - nw.x <= width && se.y - nw.y <= height) {
					return zoom;
				}
			}
			return getMinZoomLevel();
		}
	}
}
