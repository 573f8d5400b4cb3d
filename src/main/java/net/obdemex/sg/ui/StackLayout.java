/*
 * Switches its children between two arrangements on every click. Expanded, the children sit one
 * below another; collapsed, they are stacked at fixed offsets. Each switch rewrites every child's
 * ALIGN_PARENT_TOP rule and top margin, then requests a new layout. Clipping is turned off so that
 * children can draw outside their own bounds.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class StackLayout extends RelativeLayout {
	private boolean isCollapsed = false;
	/**
	 * Top-margin step in pixels between children when the layout is collapsed. With it, child i
	 * sits at i * 40: 0, 40, 80 and so on.
	 */
	private int stackStep = 40;

	public StackLayout(Context context) {
		super(context);
		init();
	}

	public StackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public StackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setClipChildren(false);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Acts only when the state actually changes, so a repeated call does not trigger another
	 * layout.
	 */
	public void expand() {
		if (isCollapsed) {
			isCollapsed = false;
			updateChildrenParams();
			requestLayout();
		}
	}

	public void collapse() {
		if (!isCollapsed) {
			isCollapsed = true;
			updateChildrenParams();
			requestLayout();
		}
	}

	public void toggle() {
		if (isCollapsed) {
			expand();
		} else {
			collapse();
		}
	}

	private void updateChildrenParams() {
		final int count = getChildCount();
		int bottom = 0;
		for (int i = 0; i < count; i++) {
			final View v = getChildAt(i);
			if (isCollapsed) {
				final LayoutParams params = (LayoutParams) v.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.topMargin = stackStep * i;
				v.setLayoutParams(params);
			} else {
				final LayoutParams params = (LayoutParams) v.getLayoutParams();
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				params.topMargin = bottom;
				v.setLayoutParams(params);
				// Expanded tops add up the current child heights, which are 0 before the first
				// layout pass. Two children 100 and 50 high, with no bottom margins, get tops of 0
				// and 100.
				bottom += v.getHeight() + params.bottomMargin;
			}
		}
	}
}
