/*
 * Draws the device position on a map as an arrow picked from 16 prebuilt rotated bitmaps, with an
 * optional accuracy circle. The arrow is greyed when accuracy exceeds the playable threshold.
 * Callers push state through setLocation, setBearing and setAccuracy, or through
 * setLocation(Location), which sets all three. On every non-shadow pass, draw reads that state and
 * projects the location to pixels. When drawPreloadZone is true, draw remembers the map view, and
 * setLocation(Location) uses its projection to rebuild the zone path that the next draw strokes.
 */
package net.obdemex.sg.ui.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;

import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.geom.ops.PreloadZoneOp;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.MapView.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the current location and direction on a map.
 * 
 */
public class ExcursiaLocationOverlay extends Overlay
{
	/**
	 * Debug switch: when true, the constructor creates debugPaint and preloadZone, and the preload
	 * zone is computed and drawn. Nothing in the class changes it after construction.
	 */
	private boolean drawPreloadZone = false;
	private Paint debugPaint = null;
	private Path preloadZone = null;
	private MapView lastMapView = null;


	private static final int NUM_DIRECTIONS = 16;

	protected final Paint mPaint = new Paint();
	protected final Paint mAccuracyPaint = new Paint();
	protected final BitmapDrawable[] rotatedDirections = new BitmapDrawable[NUM_DIRECTIONS];
	private final Point screenCoords = new Point();

	protected GeoPoint mLocation;
	/** Accuracy in meters. */
	private int mAccuracy = 0;
	private boolean mShowAccuracy = false;
	/** Direction in degrees ([0; 360) ), negative if unknown */
	protected float mBearing;

	final float brightness = 0f;
	/**
	 * Each output colour channel is the average of red, green and blue at 0.33 weight each, while
	 * alpha passes through unchanged, which turns the marker grey.
	 */
	final float colorMatrix[] = {       0.33f,     0.33f,  0.33f, 0,        0,
			0.33f,     0.33f,  0.33f, 0,        0,
			0.33f,     0.33f,  0.33f, 0,        0,
			0,        0,         0,     1f,     0 };
	final ColorFilter colorFilter=new ColorMatrixColorFilter(colorMatrix);
	protected final BitmapDrawable noDirection;
	
	public ExcursiaLocationOverlay(Context ctx, ResourceProxy pResourceProxy)
	{
		super(pResourceProxy);

		noDirection = new android.graphics.drawable.BitmapDrawable(
				ctx.getResources(), BitmapFactory.decodeResource(
						ctx.getResources(), R.drawable.direction_arrow_none));

		for (int d = 0; d < 16; d++)
		{
			// Each arrow is found by reflection as a drawable field named direction_arrow_
			// followed by d. A missing field leaves that slot null, and the exception is
			// swallowed.
			try
			{
				final int resourceid = R.drawable.class.getDeclaredField(
						ResourceProxy.bitmap.direction_arrow.name() + "_" + d)
						.getInt(null);
				final android.graphics.drawable.BitmapDrawable bitmap = new android.graphics.drawable.BitmapDrawable(
						ctx.getResources(), BitmapFactory.decodeResource(
								ctx.getResources(), resourceid));
				rotatedDirections[d] = bitmap;
			}
			catch (final Exception e)
			{
			}
		}

		mAccuracyPaint.setStrokeWidth(2);
		mAccuracyPaint.setColor(Color.BLUE);
		mAccuracyPaint.setAntiAlias(true);
		
		if(drawPreloadZone==true){
			debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			debugPaint.setColor(Color.CYAN);
			debugPaint.setStrokeWidth(2);
			debugPaint.setStyle(Paint.Style.STROKE);
			debugPaint.setAntiAlias(true);
			
			preloadZone = new Path();
		}
	}

	public ExcursiaLocationOverlay(Context ctx) {
		this(ctx , new DefaultResourceProxyImpl(ctx));
	}
	
	
	/** If true, an accuracy circle is drawn around the current position */
	public void setShowAccuracy(final boolean pShowIt) {
		mShowAccuracy = pShowIt;
	}

	public void setLocation(final GeoPoint mp) {
		mLocation = mp;
	}
	
	public GeoPoint getLocation(){
		return mLocation;
	}

	/** The estimated location accuracy in meters. */
	public void setAccuracy(final int pAccuracy) {
		mAccuracy = pAccuracy;
	}
	
	public void setBearing(final float aHeading){
		mBearing =  aHeading;
	}


	@Override
	public void draw(final Canvas c, final MapView osmv, final boolean shadow)
	{
		if (shadow == false)
		{
			if (mLocation != null)
			{
	            // lastMapView is set only here, so the preload zone can only be computed after a
	            // draw with a known location has happened.
	            if(drawPreloadZone==true && preloadZone!=null){
            		lastMapView = osmv;
            		c.drawPath(preloadZone, debugPaint);
            	}
				final Projection pj = osmv.getProjection();
				pj.toMapPixels(mLocation, screenCoords);
				
				// The circle needs accuracy above 10 m and a radius above 8 px. It is a faint
				// unaliased fill at alpha 30, then an anti-aliased outline at alpha 150.
				if (mShowAccuracy && mAccuracy > 10)
				{
					final float radius = pj.metersToEquatorPixels(mAccuracy);
					if (radius > 8) {
						mAccuracyPaint.setAntiAlias(false);
						mAccuracyPaint.setAlpha(30);
						mAccuracyPaint.setStyle(Paint.Style.FILL);
						c.drawCircle(screenCoords.x, screenCoords.y, radius, mAccuracyPaint);
						mAccuracyPaint.setAntiAlias(true);
						mAccuracyPaint.setAlpha(150);
						mAccuracyPaint.setStyle(Paint.Style.STROKE);
						c.drawCircle(screenCoords.x, screenCoords.y, radius, mAccuracyPaint);
					}
				}
				
				BitmapDrawable marker = null;
				
				// A negative bearing means unknown and selects the arrow without direction.
				if (mBearing < 0.0f) {
					marker = this.noDirection;
				} else {
					// Integer division by 22 picks the slot: 45° gives 2, 350° gives 15, and 355°
					// gives 16, which wraps to slot 0.
					int i = (int) (mBearing / 22.0f);
					if (i >= NUM_DIRECTIONS) {
						i = 0;
					}
					marker = this.rotatedDirections[i];
				}
				
				// grey out the marker when the location is inaccurate
				if(mAccuracy>SGConstants.ACCURACY_GOOD_TO_PLAY){
					marker.setColorFilter(colorFilter);
				}else
				{
					// The drawables are reused on every frame, so the grey filter must be cleared
					// explicitly or it would persist.
					marker.setColorFilter(null);
				}
					
				
				if (marker != null) {
					// The bounds centre the bitmap on the location. Integer halving drops a pixel
					// on odd sizes: a 31 px wide bitmap spans x-15 to x+15.
					final Bitmap bm = marker.getBitmap();
					// translate the bitmap to the center of the icon
					marker.setBounds(screenCoords.x - bm.getWidth() / 2 , 
							screenCoords.y - bm.getHeight() / 2 ,
							screenCoords.x + bm.getWidth() / 2,
							screenCoords.y + bm.getHeight() / 2);
					marker.draw(c);
				}

			}
		}
	}
	
	public void setLocation(Location loc)
	{
		// The first call allocates the GeoPoint, and later calls update that same object in place,
		// so a reference obtained from getLocation sees the new coordinates.
		if (this.mLocation == null)
		{
			this.mLocation = new GeoPoint(loc);
		}
		else
		{
			this.mLocation.setLatitudeE6((int) (loc.getLatitude() * 1E6));
			this.mLocation.setLongitudeE6((int) (loc.getLongitude() * 1E6));
		}
		// Without a bearing, -1 is stored so draw shows the arrow without direction; accuracy is
		// truncated to whole meters.
		setBearing(loc.hasBearing() ? loc.getBearing() : -1);
		setAccuracy((int)loc.getAccuracy());
		if(drawPreloadZone == true && lastMapView!= null ){
            // convertGeometryToPoints drops the ring's repeated closing point, and close() below
            // rejoins the outline.
            float[] preloadZonePts = DebugInfoPainter.convertGeometryToPoints(PreloadZoneOp.calculatePreloadArea(loc), lastMapView.getProjection());
            preloadZone.reset();
            // At least two x/y pairs are needed before a path is built; otherwise the zone stays
            // empty after reset.
            if ((preloadZonePts != null) && (preloadZonePts.length > 2)) {
            	preloadZone.moveTo(preloadZonePts[0], preloadZonePts[1]);
            	for (int i = 2; i < preloadZonePts.length; i+=2) {
            		preloadZone.lineTo(preloadZonePts[i], preloadZonePts[i+1]);
            	}
            	preloadZone.close();
            }
		}
	}
}
