package net.obdemex.sg.ui.wigets;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that keeps the drawable's aspect ratio. Width comes from the width spec, and both
 * sides then shrink to fit any height limit.
 */
public class ScaledImageView extends ImageView
{
	public ScaledImageView(Context context)
	{
		super(context);
	}

	public ScaledImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScaledImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The Drawable that is displayed in the view
		Drawable d = getDrawable();

		int desiredWidth = 0;
		// The aspect ratio (width / height) of the image
		float aspectRatio = 0;

		// Check if the Drawable exists and has an intrinsic size
		if (d != null && (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() != null))
		{		  
			// Use the image's intrinsic width as the desired width
			desiredWidth = d.getIntrinsicWidth();

			// Calculate the aspect ratio of the image
			aspectRatio = (float) d.getIntrinsicWidth() / (float) d.getIntrinsicHeight();
		}

		// From width spec figure out width and height
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int size = MeasureSpec.getSize(widthMeasureSpec);
		int w = 0; 
		int h;
		switch (mode)
		{
		case MeasureSpec.AT_MOST:
			w = Math.min(desiredWidth, size);
			break;
		case MeasureSpec.UNSPECIFIED:
			w = desiredWidth;
			break;
		case MeasureSpec.EXACTLY:
			// EXACTLY ignores the intrinsic width and stretches or shrinks to the given size.
			w = size;
			break;
		default:
			break;
		}
		// Example: w 300 with a 600x400 image (ratio 1.5) gives h 200. With no image the ratio is
		// 0, and the height is 0.
		h = aspectRatio > 0 ? (int)(w / aspectRatio) : 0;

		// From height spec figure out width and height
		mode = MeasureSpec.getMode(heightMeasureSpec);
		size = MeasureSpec.getSize(heightMeasureSpec);
		// Keeps the ratio: a height limit of 150 on a 300x200 result gives 225x150.
		if ((mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) && (h > size))
		{
			h = size;
			w = (int)(h * aspectRatio);
		}

		// Finally, set the calculated dimensions, this MUST be done!!!
		setMeasuredDimension(w, h);
	}
}
