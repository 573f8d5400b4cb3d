/*
 * View pager that passes swipe gestures to paging only when started on a touch down, while a
 * registered active view is pressed, or after paging already took over. Otherwise move events stay
 * with the children.
 */
package net.obdemex.sg.ui.map;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainScreenViewPager extends ViewPager {

	private boolean isDragging = false;
	
	private List<View> activeViews = new ArrayList<View>();
	
	public MainScreenViewPager(final Context context, final AttributeSet atts) {
		super(context, atts);
	}
	
	public void addActiveView(final View view) {
		this.activeViews.add(view);
		
		// Because the listener returns false, the view's own touch handling still runs and it can
		// become pressed.
		view.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean someViewIsPressed = false;
		// Any non-move action, including a new down, resets the dragging latch.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			Iterator<View> iterator = this.activeViews.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().isPressed()) {
					someViewIsPressed = true;
					break;
				}
			}
		} else {
			this.isDragging = false;
		}
	
		boolean intercept = false;
		// A move with no pressed active view and no drag in progress is never intercepted; once
		// the pager intercepts, isDragging stays set until the next non-move action.
		if (someViewIsPressed || event.getAction() == MotionEvent.ACTION_DOWN || this.isDragging) {
			intercept = super.onInterceptTouchEvent(event);
			if (intercept) {
				this.isDragging = true;
			}
		}

		return intercept;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (this.isDragging) {
			super.onTouchEvent(event);
		}
		
		// Returns false even while it forwards events to paging during a drag.
		return false;
	}
}
