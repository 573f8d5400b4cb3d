/*
 * Draws one excursion track on an osmdroid map as a stroked path: a faint shadow offset by 3
 * pixels, a base line in the track's colour, and white dashes or arrows on top. setTrack builds
 * the three paints and marks the path stale. draw then starts a background task that projects the
 * track geometry to screen coordinates; when the task finishes it sets forceTrackRedraw and
 * invalidates the map. The path is rendered into an off-screen bitmap that extends 30% past the
 * screen on each side, and later frames only blit that bitmap until the screen leaves it or a
 * redraw is forced. A zoom marks the path stale again, and detaching releases the bitmap.
 */
package net.obdemex.sg.ui.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.AsyncTask;

import net.obdemex.sg.data.ExcursionTrack;

import org.osmdroid.ResourceProxy;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class TrackOverlay extends Overlay implements MapListener {

	private ExcursionTrack track;
	
	/**
	 * Stroke width in density-independent pixels, which the constructor turns into baseWidth.
	 */
	private final int baseWidthDp = 16;
	/**
	 * Alpha values out of 255, scaled by alphaLevel when the paints are built.
	 */
	private final int defaultAlpha = 160;
	private final int shadowAlpha = 32;
	
	/**
	 * Width in pixels for the shadow and base strokes; the dash stroke, dash lengths and arrow
	 * size are all derived from it.
	 */
	private final int baseWidth;
	/**
	 * Path in the coordinates that getScreenRect reports. It is null while stale or still being
	 * computed, and draw renders no bitmap while it is null.
	 */
	private Path trackPath;
	private Paint basePaint;
	private Paint shadowPaint;
	private Paint dashesPaint;
	private PathEffect niceCorners = null;
	private PathEffect niceDashes = null;
	private PathEffect niceArrows = null;
	private float alphaLevel  = 1.0f;
	
	/**
	 * Set by setTrack and onZoom. draw clears it and starts exactly one calculation for each time
	 * it is set.
	 */
	private boolean recalculationNeeded = true;
	/**
	 * Makes draw re-render the bitmap after a new path arrives, even when the screen still lies
	 * inside the cached area.
	 */
	private boolean forceTrackRedraw = false;
	
	/**
	 * Prerendered track image; bitmapRect is the area it covers, and canvas is reused across
	 * renders.
	 */
	Bitmap bitmap = null;
	Canvas canvas = null;
	Rect screenRect = new Rect();
	Rect bitmapRect = new Rect();
	
	/**
	 * doInBackground writes trackPath. Any exception is printed and leaves trackPath null, because
	 * draw clears it before starting the task.
	 */
	private class TrackPathCalculator extends AsyncTask<Void, Void, Void> {
		MapView osmv;
		
		public TrackPathCalculator(MapView osmv) {
			this.osmv = osmv;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				if (track != null && track.getTrackGeometry() != null) {
					trackPath = DebugInfoPainter.convertGeometryToPathWithTolerance(track.getTrackGeometry(), 
							track.isEnclosed(), 
							osmv.getProjection(), 10.0f);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread once the path is ready; the flag makes the next draw rebuild
			// the bitmap instead of reusing the old one.
			forceTrackRedraw = true;
			osmv.invalidate();
		}
	};
	
	public TrackOverlay(ExcursionTrack track, ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		// For example, 16 dp at density 2.0 gives a 32 px width.
		baseWidth = (int)(baseWidthDp * pResourceProxy.getDisplayMetricsDensity());
		// Must follow the baseWidth assignment, since the effects are sized by it, and must
		// precede setTrack, which attaches those effects to the paints.
		makeEffects();
		setTrack(track);
	}

	public ExcursionTrack getTrack() {
		return track;
	}
	
	/**
	 * A null track clears trackPath and basePaint, so draw returns early. The shadow and dash
	 * paints from the previous track remain but are never used.
	 */
	protected void setTrack(ExcursionTrack track) {
		this.track = track;
		trackPath = null;
		basePaint = null;
		if (track != null) {
			basePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			basePaint.setColor(track.getColor());
			basePaint.setStrokeWidth(baseWidth);
			basePaint.setStyle(Paint.Style.STROKE);
			basePaint.setAntiAlias(true);
			// For example, alphaLevel 0.5 gives 160 × 0.5 = 80.
			basePaint.setAlpha((int)(defaultAlpha * alphaLevel));
			basePaint.setPathEffect(niceCorners);
			
			shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadowPaint.setColor(Color.BLACK);
			shadowPaint.setStrokeWidth(baseWidth);
			shadowPaint.setStyle(Paint.Style.STROKE);
			shadowPaint.setAntiAlias(true);
			shadowPaint.setAlpha((int)(shadowAlpha * alphaLevel));
			shadowPaint.setPathEffect(niceCorners);
			
			dashesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			dashesPaint.setColor(0xffffffff); // white
			// Integer division: 32 px gives a 16 px dash stroke.
			dashesPaint.setStrokeWidth(baseWidth / 2);
			dashesPaint.setStyle(Paint.Style.STROKE);
			dashesPaint.setAntiAlias(true);
			dashesPaint.setAlpha(0xff);
			// Directed tracks get arrows rotated along the path; the others get plain dashes.
			dashesPaint.setPathEffect(track.isDirected() ? niceArrows : niceDashes);
			recalculationNeeded = true;
		}
	}
	
	public void setAlphaLevel(float newAlphaLevel) {
		// Negative levels are clamped to 0. Only the base paint follows this level, while the
		// shadow keeps the alpha set in setTrack. Without a track the level waits for setTrack.
		alphaLevel = newAlphaLevel < 0 ? 0f : newAlphaLevel;
		if (basePaint != null) {
			basePaint.setAlpha((int)(defaultAlpha * alphaLevel));
		}
	}
	
	/**
	 * Arrowhead pointing along +x. With baseWidth 32 the indent is 8, giving points (8,0), (0,-8),
	 * (16,-8), (24,0), (16,8), (0,8): a notched shape 24 px long and 16 px tall.
	 */
	private Path makeArrowPathDash() {
		final int indent = baseWidth / 4;
		Path arrowPath = new Path();
		arrowPath.moveTo(indent, 0);
		arrowPath.lineTo(0, -indent);
		arrowPath.lineTo(baseWidth - 2*indent, -indent);
		arrowPath.lineTo(baseWidth - indent, 0);
		arrowPath.lineTo(baseWidth - 2*indent, indent);
		arrowPath.lineTo(0, indent);
		return arrowPath;
	}
	
	private void makeEffects() {
		// make "nice corners" path effect (compose corner and any other path effects)
		niceCorners = new CornerPathEffect(10);

		// With baseWidth 32, each dash is 32 px on and 16 px off.
		PathEffect dashes = new DashPathEffect(new float[] {baseWidth, baseWidth/2}, 0);
		// Stamps the arrow once every baseWidth pixels, turned to follow the path's direction.
		PathEffect arrows = new PathDashPathEffect(makeArrowPathDash(), baseWidth, 0, PathDashPathEffect.Style.ROTATE);

		// ComposePathEffect applies its second effect first, so corners are rounded with a 10 px
		// radius before the line is dashed or stamped.
		niceDashes = new ComposePathEffect(dashes, niceCorners);
		niceArrows = new ComposePathEffect(arrows, niceCorners);
	}

	@Override
	protected void draw(Canvas screenCanvas, MapView mapView, boolean shadow) {
	
		// The shadow pass is ignored because the shadow is already baked into the bitmap.
		if (shadow == true || track == null 
				           || track.getTrackGeometry() == null 
				           || basePaint == null 
				           || dashesPaint == null)
		{
			return;
		}
		
		mapView.getScreenRect(screenRect);
		// Clearing the path first stops the bitmap from being re-rendered with old coordinates
		// while the new path is computed.
		if (recalculationNeeded) {
			trackPath = null;
			recalculationNeeded = false;
			
			new TrackPathCalculator(mapView).execute((Void[]) null);
		}
		
		// if we have the prepared track path, make the prepared bitmap for the track
        if (trackPath != null) 
        {
        	// bitmapRect starts empty, so contains fails and the first ready frame renders. After
        	// that, panning outside the prerendered margin triggers a re-render.
        	if (!bitmapRect.contains(screenRect) || forceTrackRedraw) {
        		forceTrackRedraw = false;
        		drawTrackToBitmap(screenRect);
        	}
        	// draw track to the canvas
        	if (bitmap != null) {
	            screenCanvas.drawBitmap(bitmap, bitmapRect.left, bitmapRect.top, null);
        	}
        }
	}
	
	
	/**
	 * Grows the rect passed in, in place. This is safe for the screenRect field because draw
	 * refills it every frame. For example, a 1080×1920 screen is inset by -324 and -576, giving a
	 * 1728×3072 bitmap area.
	 */
	void drawTrackToBitmap(Rect screenRect) {
		// enlarge screen rect a little for prerendering
		screenRect.inset(-(int)(0.3*screenRect.width()),
				          -(int)(0.3*screenRect.height()));
		
		// recreate bitmap if it has wrong size
		if (bitmapRect.height() != screenRect.height() ||
			bitmapRect.width() != screenRect.width()) 
		{
			// After a size change the bitmap is recycled; the null then makes the block below
			// create a new bitmap and a new canvas at the new size.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
		}
		bitmapRect.set(screenRect);
		
		if (bitmap == null || canvas == null) {
			bitmap = Bitmap.createBitmap(bitmapRect.width(), 
	                bitmapRect.height(), 
	                Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
		} 
		
		// clear bitmap
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		// translate canvas to draw on bitmap
		canvas.translate(-bitmapRect.left, -bitmapRect.top);

		// draw shadow, base and dashes
        canvas.translate(3,3);
		// The canvas is reused, so each translation is undone here and at the end; otherwise
		// offsets would add up across renders.
		canvas.drawPath(trackPath, shadowPaint);
		canvas.translate(-3,-3);
		canvas.drawPath(trackPath, basePaint);
		canvas.drawPath(trackPath, dashesPaint);
		
		// restore canvas translation
		canvas.translate(bitmapRect.left, bitmapRect.top);
	}

	
	@Override
	public boolean onScroll(ScrollEvent event) {
		// Panning needs no new path; draw handles it by comparing the screen with the bitmap area.
		return false;
	}

	@Override
	public boolean onZoom(ZoomEvent event) {
		// A zoom changes the projection scale, so the next draw recomputes the path.
		recalculationNeeded = true;
		return false;
	}
	
	@Override
	public void onDetach(MapView mapView) {
		// The next draw recreates the bitmap, because it is null again.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		if (canvas != null) {
			canvas = null;
		}
	}
}
