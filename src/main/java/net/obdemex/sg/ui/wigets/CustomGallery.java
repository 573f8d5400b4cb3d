/*
 * Gallery that draws every item except the selected one from a bitmap snapshot, and lets vertical
 * drags pass through to its items. The first invalidate after the gallery has a width and an
 * adapter renders each adapter position off-screen into an ARGB_4444 bitmap keyed by position.
 * drawChild then paints that bitmap for any child other than the one the selection listener last
 * reported, and draws that selected child live. Touch interception is left to a gesture detector
 * that claims only flings and mostly-horizontal scrolls.
 */
package net.obdemex.sg.ui.wigets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

import java.util.HashMap;
import java.util.Map;

public class CustomGallery extends Gallery {

	GestureDetector gd = null;

	protected boolean isPressed;
	/**
	 * Pixels of movement on either axis before evaluateTouchEvent treats a press as a drag.
	 */
	protected static final float DRAG_THRESHOLD = 10;
	protected boolean isDragging;
	protected boolean isHorizontalDraggind;
	protected float startPressX;
	protected float startPressY;

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomGallery(Context context) {
		super(context);
		init(context);
	}

	void init(Context context) {
		gd = new GestureDetector(context,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onDown(MotionEvent e) {
						// Returning false means the detector never intercepts a down event, so
						// children receive the start of each gesture.
						return false;
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2,
							float velocityX, float velocityY) {
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2,
							float distanceX, float distanceY) {
						// Intercepts the rest of a gesture once a step moves more horizontally
						// than vertically; mostly-vertical moves stay with the child.
						return Math.abs(distanceX) > Math.abs(distanceY);
					}

					@Override
					public void onShowPress(MotionEvent e) {
					}

					@Override
					public boolean onSingleTapUp(MotionEvent e) {
						return false;
					}
				});

		setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected child is drawn live rather than from its snapshot.
				activeView = view;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
		// Selection callbacks wait until a fling settles, so activeView changes only once the
		// gallery stops.
		setCallbackDuringFling(false);
		setAlwaysDrawnWithCacheEnabled(true);
		setDrawingCacheEnabled(true);
		setChildrenDrawingCacheEnabled(true);
		setChildrenDrawnWithCacheEnabled(true);
	}

	View activeView = null;
	Map<Integer, Bitmap> mapB = null;

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		super.setAdapter(adapter);
	}

	@Override	
	public void invalidate() {
		super.invalidate();

		// Built only once, while mapB is null, so later adapter changes do not rebuild the
		// snapshots.
		if (mapB == null && getAdapter() != null && getWidth() != 0) {
			mapB = new HashMap<Integer, Bitmap>();
			// Each child is laid out at the gallery's own bounds and cached. The cache is copied
			// to an immutable ARGB_4444 bitmap and then destroyed, so the copy is what stays in
			// mapB.
			for (int i = getAdapter().getCount()-1; i >= 0; i--) {
				View child = getAdapter().getView(i, null, this);
				child.measure(getWidth(), getHeight());
				child.layout(getLeft(), getTop(), getRight(), getBottom());
				child.invalidate();
				
				child.buildDrawingCache();
				Bitmap cache = child.getDrawingCache();
				Bitmap bm = cache.copy(Bitmap.Config.ARGB_4444, false);
				
				child.destroyDrawingCache();
				
				mapB.put(i, bm);
			}
		}
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		// Looks up by adapter position, matching the keys filled in invalidate.
		Bitmap bm = mapB.get(getPositionForView(child));
		if (activeView != child && bm != null) {
			canvas.drawBitmap(bm, child.getLeft(), child.getTop(), paint);
			// The snapshot stands in for the child's own drawing.
			return false;
		} else {
			return super.drawChild(canvas, child, drawingTime);
		}
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
	}

	private Paint paint = new Paint();

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Whatever the detector reports as handled, flings and horizontal scrolls, is taken from
		// the children.
		return gd.onTouchEvent(ev);
	}

	private boolean scrollingHorizontally = false;

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		scrollingHorizontally = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/**
	 * Pressed state is never applied to the gallery itself.
	 */
	@Override
	public void setPressed(boolean pressed) {
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
	}

	@Override
	public void dispatchSetSelected(boolean selected) {
		super.dispatchSetSelected(selected);

	}

	/**
	 * Marks a drag once movement passes DRAG_THRESHOLD and picks its axis by the larger delta. It
	 * then replays a synthetic down to the base Gallery, moved back to the start point along that
	 * axis. For example, a move from (100,50) to (120,55) is horizontal and sends a down at
	 * (100,55). Returns true except during a vertical drag.
	 */
	protected boolean evaluateTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isPressed = true;
			startPressX = event.getX();
			startPressY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (isPressed && !isDragging) {
				float dragDeltaX = event.getX() - startPressX;
				float dragDeltaY = event.getY() - startPressY;
				if (Math.abs(dragDeltaX) > DRAG_THRESHOLD
						|| Math.abs(dragDeltaY) > DRAG_THRESHOLD) {
					isDragging = true;
					if (Math.abs(dragDeltaX) > Math.abs(dragDeltaY)) {
						isHorizontalDraggind = true;
					} else {
						isHorizontalDraggind = false;
					}
					MotionEvent me = MotionEvent.obtain(event);
					me.setAction(MotionEvent.ACTION_DOWN);
					if (isHorizontalDraggind) {
						me.setLocation(event.getX() - dragDeltaX, event.getY());
					} else {
						me.setLocation(event.getX(), event.getY() - dragDeltaY);
					}
					super.onTouchEvent(me);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			if (isPressed) {
				isPressed = false;
				if (isDragging) {
					isDragging = false;
				}
			}
			break;
		}
		return isDragging ? isHorizontalDraggind : true;
	}

}
