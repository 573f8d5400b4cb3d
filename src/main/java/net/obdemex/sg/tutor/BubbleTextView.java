/*
 * Draws a white rounded-rectangle outline around its text, with a pointer toward an anchor, to
 * form a speech bubble. Bubble gravity picks the open side. With TOP the frame sits high and the
 * pointer runs down to the view's bottom edge. With BOTTOM it is the reverse. setBubbleGravity
 * also resets the vertical padding so the text stays inside the frame and clear of the pointer
 * area. onDraw strokes the frame in clipped passes that leave the middle third of the open edge
 * blank, fills that gap with a pointer or a flat segment, and then lets TextView draw the text on
 * top.
 */
package net.obdemex.sg.tutor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BubbleTextView extends TextView {

	private Point anchor = null;
	private RectF frameRect = new RectF();
	private RectF clipRect = new RectF();
	private Paint paint = new Paint();
	private Path path = new Path();
	/**
	 * Field initializers run after the TextView constructor has finished, so getContext() inside
	 * dpToPx already returns a context.
	 */
	private float radius = dpToPx(20);
	private float strokeWidth = dpToPx(2);
	private float framePadding = dpToPx(15);
	private int bubbleGravity = Gravity.TOP;

	public BubbleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BubbleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BubbleTextView(Context context) {
		super(context);
	}

	public Point getAnchor() {
		return anchor;
	}

	public void setAnchor(Point anchor) {
		this.anchor = anchor;
	}

	public void setBubbleGravity(int gravity) {
		bubbleGravity = gravity;
		if (gravity == Gravity.TOP) {
			// For TOP, the 70 dp bottom padding is the strip that holds the pointer, and the
			// frame's lower edge sits framePadding into that strip.
			setPadding(getPaddingLeft(), (int) dpToPx(25), getPaddingRight(), (int) dpToPx(70));
		} else if (gravity == Gravity.BOTTOM) {
			setPadding(getPaddingLeft(), (int) dpToPx(70), getPaddingRight(), (int) dpToPx(25));
		}
	}

	public int getBubbleGravity() {
		return bubbleGravity;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		paint.setStrokeCap(Paint.Cap.ROUND);

		if (bubbleGravity == Gravity.TOP) {
			// Example at density 1, with a height of 300 and paddingBottom 70: the frame bottom is
			// 300 - 70 + 15 = 245, and the pointer later reaches y = 300.
			frameRect.set(framePadding, framePadding, getWidth() - framePadding, getHeight()
					- getPaddingBottom() + framePadding);
			// Stopping strokeWidth short of the frame bottom leaves out the whole bottom stroke,
			// so the next two passes can redraw only its outer thirds.
			clipRect.set(0, 0, getWidth(), frameRect.bottom - strokeWidth);
		} else if (bubbleGravity == Gravity.BOTTOM) {
			frameRect.set(framePadding, getPaddingTop() - framePadding, getWidth() - framePadding,
					getHeight() - framePadding);
			clipRect.set(0, frameRect.top + strokeWidth, getWidth(), getHeight());
		}
		// REPLACE discards any earlier clip, so each pass is limited only by the rectangle set
		// just before it.
		canvas.clipRect(clipRect, Region.Op.REPLACE);

		canvas.drawRoundRect(frameRect, radius, radius, paint);

		// This pass keeps everything left of the one-third mark, which restores the left third of
		// the open edge. The next pass does the same for the right third.
		clipRect.set(0, 0, frameRect.left + frameRect.width() / 3, getHeight());
		canvas.clipRect(clipRect, Region.Op.REPLACE);
		canvas.drawRoundRect(frameRect, radius, radius, paint);

		clipRect.set(frameRect.left + frameRect.width() * 2 / 3, 0, getWidth(), getHeight());
		canvas.clipRect(clipRect, Region.Op.REPLACE);
		canvas.drawRoundRect(frameRect, radius, radius, paint);

		// The clip is reset to the whole view so the pointer path and the text from super.onDraw
		// are not cut off.
		clipRect.set(0, 0, getWidth(), getHeight());
		canvas.clipRect(clipRect, Region.Op.REPLACE);

		path.reset();
		if (anchor != null) {
			if (bubbleGravity == Gravity.TOP) {
				// The tip's y is always the view's bottom edge; anchor.y is never read.
				path.moveTo(frameRect.left + frameRect.width() / 3, frameRect.bottom);
				// anchor.x is used as an x coordinate in this view.
				path.lineTo(anchor.x, getHeight());
				path.lineTo(frameRect.left + frameRect.width() * 2 / 3, frameRect.bottom);
			} else if (bubbleGravity == Gravity.BOTTOM) {
				path.moveTo(frameRect.left + frameRect.width() / 3, frameRect.top);
				path.lineTo(anchor.x, 0);
				path.lineTo(frameRect.left + frameRect.width() * 2 / 3, frameRect.top);
			}
		} else {
			// Without an anchor, a flat segment covers the middle third of the edge left open:
			// the top edge for BOTTOM gravity, else the bottom edge.
			final float edge = bubbleGravity == Gravity.BOTTOM ? frameRect.top : frameRect.bottom;
			path.moveTo(frameRect.left + frameRect.width() / 3, edge);
			path.lineTo(frameRect.left + frameRect.width() * 2 / 3, edge);
		}
		canvas.drawPath(path, paint);
		super.onDraw(canvas);
	}

	/**
	 * Converts dp to pixels using the screen density. For example, 20 dp at density 2.0 gives
	 * 40.5. The float fields keep that value, while setBubbleGravity casts it to an int.
	 */
	private float dpToPx(int dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (dp * scale) + 0.5f; // adding 0.5 makes a later int cast round to nearest
	}
}
