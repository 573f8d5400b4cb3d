/*
 * Wraps a scroll view and paints a strip along its bottom edge, cut from the top of the first list
 * item below the visible area, so the next item peeks in. Scroll events and added or removed items
 * only set a dirty flag. The next dispatchDraw finds the hidden child, snapshots its top rows into
 * a bitmap and sets how much of that strip shows. A tap inside the shown strip smooth-scrolls that
 * child to the top. onFinishInflate must have run first, because drawing and taps use the scroll
 * view and content group it wires up.
 */
package net.obdemex.sg.ui.wigets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.obdemex.sg.R;
import net.obdemex.sg.log.SGLog;

public class ContainerList extends RelativeLayout implements ObservableScrollView.ScrollViewListener, ViewGroup.OnHierarchyChangeListener {

	Bitmap hiddenViewBitmap = null;
	View hiddenView;
	ObservableScrollView observableScrollView = null;
	ViewGroup childViewGroup = null;
	/**
	 * Height in pixels of the strip currently drawn, kept between 0 and gap. It is also the height
	 * of the tap zone at the bottom.
	 */
	int hiddenViewBitmapOffset = 0;
	/**
	 * Dirty flag that starts true, so the first draw computes the strip.
	 */
	boolean scrollChanged = true;
	/**
	 * init replaces this with 40dp in pixels. That value is both the height of the snapshot strip
	 * and the band above the bottom edge that counts as hidden.
	 */
	int gap = 16 * 5;
	
	GestureDetector.SimpleOnGestureListener gestureDetectorListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			boolean consume = false;
			// The tap zone is the bottom hiddenViewBitmapOffset pixels. With an offset of 0
			// nothing is caught and the tap is not consumed.
			if(e.getY() >= getHeight()-hiddenViewBitmapOffset && hiddenView != null) {
				observableScrollView.smoothScrollTo(0, hiddenView.getTop());
				consume = true;
			}
			return consume;
		}
	};
	GestureDetector gestureDetector = null;

	public ContainerList(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ContainerList(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ContainerList(Context context) {
		super(context);
		init(context);
	}
	public int convertDip2Pixels(Context context, int dip) {
		int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
		return pixels;
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// initialize views
		observableScrollView = (ObservableScrollView) findViewById(R.id.containerlistscroll);
		// Requires a descendant with id containerlistscroll that is an ObservableScrollView whose
		// first child is a ViewGroup; otherwise the casts fail.
		observableScrollView.setScrollViewListener(this);

		childViewGroup = ((ViewGroup) observableScrollView.getChildAt(0));
		// Items added to or removed from the content group mark the strip dirty, since the hidden
		// child may change.
		childViewGroup.setOnHierarchyChangeListener(this);
		observableScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every touch on the scroll view goes through the gesture detector first. Events
				// the detector does not report as handled still reach the scroll view.
				return gestureDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, gestureDetectorListener);
		// 40dp, for example 80 pixels on a screen of density 2.
		gap = convertDip2Pixels(context, 40);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Recomputed after the children are drawn, so child positions reflect the current scroll.
		if (scrollChanged) {
			scrollChanged = false;
			calculateHiddenViewImage();
		}
		if (hiddenViewBitmap != null && 
				getHeight() - hiddenViewBitmapOffset <= getHeight()) {
			// The strip is centred horizontally, and its top sits offset pixels above the bottom
			// edge, so only offset rows of the snapshot fall inside the view.
			canvas.drawBitmap(hiddenViewBitmap, 
					(getWidth()-hiddenViewBitmap.getWidth())/2, 
					getHeight() - hiddenViewBitmapOffset, null);
		}
    }

	
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// Only marks the state dirty; the work happens in the next dispatchDraw.
		scrollChanged = true;
	}

	private void calculateHiddenViewImage() {
		View curentHiddenView = null;
		int previousViewScreenTop = 0;
		// Finds the first child whose on-screen top lies lower than height minus gap.
		// previousViewScreenTop keeps the top of the child before it, or 0 when the first child is
		// already hidden.
		for (int i = 0; i < childViewGroup.getChildCount(); i++) {
			View v = childViewGroup.getChildAt(i);
			
			int currentViewScreenTop = v.getTop() - observableScrollView.getScrollY();
			
			if(currentViewScreenTop > getHeight()-gap) {
				curentHiddenView = v;
				break;
			}
						
			previousViewScreenTop = currentViewScreenTop;
		}
		
		// When no child lies below the line, the old snapshot is freed so nothing is drawn.
		if(curentHiddenView == null && hiddenViewBitmap != null) {
			hiddenViewBitmap.recycle();
			hiddenViewBitmap = null;
			hiddenView = null;
		}
		
		if(curentHiddenView != null) {
			// The snapshot is retaken only when a different child becomes hidden; the same child
			// keeps its earlier image.
			if(hiddenView == null || hiddenView != curentHiddenView) {
				if(hiddenViewBitmap != null) {
					hiddenViewBitmap.recycle();
					hiddenViewBitmap = null;
				}
				
				hiddenView = curentHiddenView;
				hiddenViewBitmap = getBitmapForView(curentHiddenView, gap);
			}
		}
		
		if(curentHiddenView != null && hiddenViewBitmap != null) {
			// Example: height 800, gap 80 and previous top 650 give 800-650-80 = 70 visible rows,
			// while a previous top of 500 gives 220, clamped to 80. When the previous child still
			// starts inside the bottom band, the offset keeps its last value.
			if(previousViewScreenTop < getHeight()-gap) {
				hiddenViewBitmapOffset = getHeight()-previousViewScreenTop-gap;
				SGLog.d("DEVELOP", "padding=" + hiddenViewBitmapOffset);
				if(hiddenViewBitmapOffset < 0) {
					hiddenViewBitmapOffset = 0;
				}
				
				if(hiddenViewBitmapOffset >= gap) {
					hiddenViewBitmapOffset = gap;
				}
			}
		}
	}

	private Bitmap highlightImage(Bitmap src) {
		Bitmap bmOut = Bitmap.createBitmap(src.getWidth() + 3 * 32,
				src.getHeight() + 3 * 32, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOut);
		canvas.drawColor(0, PorterDuff.Mode.CLEAR); // CLEAR has to
											// be called
											// because newly
											// created bitmap
											// can contain
											// stale data

		Paint ptBlur = new Paint();
		ptBlur.setMaskFilter(new BlurMaskFilter(15, BlurMaskFilter.Blur.NORMAL));
		int[] offsetXY = new int[2];
		Bitmap bmAlpha = src.extractAlpha(ptBlur, offsetXY);
		Paint ptAlphaColor = new Paint();
		ptAlphaColor.setColor(Color.WHITE);
		canvas.drawBitmap(bmAlpha, offsetXY[0], offsetXY[1], ptAlphaColor);

		bmAlpha.recycle();

		// draw the original bitmap on top
		// of the "glowing" alpha bitmap
		canvas.drawBitmap(src, 0, 0, null);
		return bmOut;
	}

	final Rect targetRect = new Rect();
	/**
	 * Uses the view's drawing cache cropped to its top height rows when a cache exists. Otherwise
	 * it draws the view into a new ARGB_8888 bitmap of the view's width and the given height, or
	 * full height when height is 0 or less. Returns null if there is no cache and the view has no
	 * size.
	 */
	private Bitmap getBitmapForView(View target, int height) {
		Bitmap bm = target.getDrawingCache();
		if(bm != null && height > 0) {
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), height);
		}
		getViewRect(target, targetRect);
		// get target's bitmap
		if (bm == null && !targetRect.isEmpty()) {
			// if target has no bitmap, then create a bitmap the size of the
			// target's bounds and ask the target to paint itself into the
			// bitmap
			bm = Bitmap.createBitmap(targetRect.width(), (height<=0)?targetRect.height():height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bm);
			target.draw(canvas);
		}
		return bm;
	}

	/**
	 * Fills reuse with the view's bounds in window coordinates; the caller uses only the width and
	 * height.
	 */
	private void getViewRect(View view, Rect reuse) {
		int width = view.getWidth();
		int height = view.getHeight();
		int[] xy = new int[2];
		view.getLocationInWindow(xy);
		int left = xy[0];
		int top = xy[1];
		reuse.set(left, top, left + width, top + height);
	}
	

	@Override
	public void onChildViewAdded(View parent, View child) {
		scrollChanged = true;
	}

	@Override
	public void onChildViewRemoved(View parent, View child) {
		scrollChanged = true;
	}	
	
	public int getScrollPosition() {
		// Scroll offset of the inner scroll view in pixels.
		return observableScrollView.getScrollY();
	}
	
	public void setScrollPosition(int val) {
		observableScrollView.scrollTo(0, val);
	}	
}
