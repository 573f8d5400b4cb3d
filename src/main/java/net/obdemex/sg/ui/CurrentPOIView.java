/*
 * A RelativeLayout that shows the current point of interest's title, description, optional picture
 * and a progress bar, and acts as a main-screen control that can be minimized. A tap while
 * minimized maximizes the view. Otherwise a tap opens the POI screen through
 * Actions.showPOIScreen, but only once setPOI has stored a POI. The show, hide and page callbacks
 * do nothing here.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.obdemex.sg.R;
import net.obdemex.sg.data.LocalizedPOI;
import net.obdemex.sg.ui.map.IMainScreenControlView;

/**
 * Shows the current point of interest.
 *
 */
public class CurrentPOIView extends RelativeLayout implements
		IMainScreenControlView {
	/**
	 * Generated once when the class loads; init gives this same id to every instance.
	 */
	public static final int current_poi_view_default_id = CompatibleIdGenerator
			.generate();

	private LocalizedPOI poi = null;
	private boolean isMinimized = false;

	public CurrentPOIView(Context context, AttributeSet aset) {
		super(context, aset);
		init(context);
	}

	public CurrentPOIView(Context context) {
		super(context);
		init(context);
	}

	public CurrentPOIView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected TextView nameView;
	protected TextView descriptionView;
	protected ImageView imageView;
	protected ProgressBar progress;

	/**
	 * Inflates the child views and sets them up.
	 * 
	 * @param context
	 *            - Your Context
	 */
	protected void init(Context context) {
		this.setId(current_poi_view_default_id);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.current_poi, this, true);

		nameView = (TextView) findViewById(R.id.poilistitemname);
		descriptionView = (TextView) findViewById(R.id.poilistitemdescription);
		imageView = (ImageView) findViewById(R.id.poilistitemimage);
		// The image stays hidden until setPicture receives a non-null bitmap.
		imageView.setVisibility(View.GONE);
		nameView.setEllipsize(TextUtils.TruncateAt.END);

		progress = (ProgressBar) findViewById(R.id.poiprogress);
		// With a max of 1000, setProgress maps a fraction in steps of 0.001, e.g. 0.25 becomes
		// 250.
		progress.setMax(1000);

		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isMinimized()) {
					maximize();
				} else {
					if (poi != null) {
						Actions.showPOIScreen(poi.getLid(),
								poi.getTitle(), poi.getDescription(),
								getContext());
					}
				}
			}
		});
	}

	@Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

	/**
	 * The poi is used at once to read its title, so it must not be null. A null picture hides the
	 * image.
	 */
	public void setPOI(LocalizedPOI poi, Bitmap picture) {
		this.poi = poi;
		nameView.setText(this.poi.getTitle());
		descriptionView.setText(this.poi.getDescription());
		setPicture(picture);
	}

	public LocalizedPOI getPOI() {
		return poi;
	}

	public void setPicture(Bitmap picture) {
		imageView.setImageBitmap(picture);
		imageView.setVisibility(picture == null ? View.GONE : View.VISIBLE);
	}

	public ImageView getImageView() {
		return imageView;
	}
	
	@Override
	public void onStartShowing(int pageBottom) {
	}

	@Override
	public void onFinishedShowing() {
	}

	@Override
	public void onStartHiding() {
	}

	@Override
	public void onFinishedHiding() {
	}

	@Override
	public void onPageShown(Object pageTag) {
	}

	/**
	 * Collapses to a one-line name with no image. The stored picture is kept, so maximize can show
	 * it again.
	 */
	@Override
	public void minimize() {
		isMinimized = true;
		imageView.setVisibility(View.GONE);
		nameView.setMaxLines(1);
	}

	@Override
	public void maximize() {
		isMinimized = false;
		// A null picture keeps the image hidden, as setPicture does.
		imageView.setVisibility(imageView.getDrawable() == null ? View.GONE : View.VISIBLE);
		// Three lines in the expanded state, against one when minimized.
		nameView.setMaxLines(3);
	}

	@Override
	public Object getBindedPageTag() {
		return null;
	}

	@Override
	public boolean shouldHideButtons() {
		return false;
	}

	@Override
	public Action[] overrideActions() {
		return null;
	}

	@Override
	public boolean isMinimized() {
		return isMinimized;
	}

	/**
	 * Height of one name line plus the name's vertical padding, matching the one-line minimized
	 * name; e.g. line height 40 with padding 8 and 8 gives 56.
	 */
	@Override
	public int getRecommendedPageBottom() {
		return nameView.getLineHeight() + nameView.getPaddingTop()
				+ nameView.getPaddingBottom();
	}


	/**
	 * The fraction is scaled to the bar's max and truncated toward zero, e.g. 0.4567 times 1000
	 * gives 456.
	 */
	public void setProgress(float fraction) {
		progress.setProgress((int)(progress.getMax() * fraction));
	}
}
