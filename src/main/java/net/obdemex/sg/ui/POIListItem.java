/*
 * Fills and styles a row whose children come from the poilistitem layout. Each setter looks up its
 * child by id, so the layout must be inflated before any setter runs.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obdemex.sg.R;

/** A row of a POI list: picture, name and description (layout poilistitem). */
public class POIListItem extends LinearLayout {

	private static final int EVEN_COLOR = Color.WHITE;
	private static final int ODD_COLOR = Color.rgb(0xF0, 0xF0, 0xF0);
	private static final int HEARD_TEXT_COLOR = Color.GRAY;
	private static final int TEXT_COLOR = Color.BLACK;

	public POIListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOdd(boolean odd) {
		// Rows alternate between white and light grey backgrounds.
		setBackgroundColor(odd ? ODD_COLOR : EVEN_COLOR);
	}

	/** Greys out a POI that has been heard already. */
	public void setBlackAndWhite(boolean blackAndWhite) {
		final int color = blackAndWhite ? HEARD_TEXT_COLOR : TEXT_COLOR;
		((TextView) findViewById(R.id.poilistitemname)).setTextColor(color);
		((TextView) findViewById(R.id.poilistitemdescription)).setTextColor(color);
		// A heard POI gets both texts in grey and its picture half transparent; otherwise the
		// texts are black and the picture opaque.
		getImageView().setAlpha(blackAndWhite ? 0.5f : 1f);
	}

	public void setContent(String title, String snippet, Bitmap picture) {
		((TextView) findViewById(R.id.poilistitemname)).setText(title);
		((TextView) findViewById(R.id.poilistitemdescription)).setText(snippet);
		// A null picture leaves whatever image the view already holds.
		if (picture != null) {
			getImageView().setImageBitmap(picture);
		}
	}

	public ImageView getImageView() {
		return (ImageView) findViewById(R.id.poilistitemimage);
	}
}
