/*
 * Shows one guide passed in the launching intent, or books it straight away. Control enters
 * through onStart or onNewIntent into processIntent. Guides from providers that need no custom
 * view are booked, and the activity finishes. Other guides get their detail views once the service
 * is bound. Until then the service is bound, and onServiceConnected runs processIntent again on
 * the activity's current intent. Clearing the intent after handling keeps a later onStart from
 * acting on it twice.
 */
package net.obdemex.sg.guides;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.Arrays;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.ImagesSizeHelper;
import net.obdemex.sg.ui.ListImagesHelper;

public class GuideActivity extends FragmentActivity implements ServiceConnection {

	/**
	 * Null until onServiceConnected; processIntent treats a non-null value as the sign that the
	 * detail views can be built.
	 */
	ExcursiaService excursiaService;
	private ListImagesHelper imageHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before any content is set, and setContentView is called only later, in
		// setUpViews.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);		
		processIntent(intent);
	}
	
	protected void processIntent(Intent intent) {
		if (intent != null) {
			final GuideItem guide = (GuideItem) intent.getSerializableExtra(SGConstants.GUIDE_INTENT_EXTRA);
			
			// A missing guide, or one whose provider needs the custom view, falls through to the
			// two view branches below.
			if (guide != null && !GuidesProvider.isCustomViewRequired(guide.getProviderName())) {
				BookingAction bookingAction = guide.getBookingAction();
				
				bookingAction.book(getApplicationContext());
				
				// Dropping the intent means onStart or a later service connection finds nothing
				// left to handle.
				setIntent(null);
				finish();
				
			} else if (excursiaService != null) {
				final String pictureURL = intent.getStringExtra(SGConstants.IMAGE_URL_INTENT_EXTRA);
				setUpViews(guide, pictureURL);
				setIntent(null);
				
			} else {
				// Views must wait for the service; once bound, onServiceConnected calls
				// processIntent again.
				bindService();
			}
		}
	}


	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		this.excursiaService = ((ExcursiaService.LocalBinder) service).getService();
		// imageHelper exists only after connection, which is why setUpViews runs only when
		// excursiaService is set.
		// The picture is the big size that its URL was made for; the helper's placeholder needs a size.
		final Point pictureSize = ImagesSizeHelper.getBigImageSize(this);
		this.imageHelper = new ListImagesHelper(getApplicationContext(), excursiaService.getDataProvider(), pictureSize.x, pictureSize.y, null);
		
		processIntent(getIntent());
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
	}

	private void bindService() {
		Intent intent = new Intent(this, ExcursiaService.class);
		// Starting the service before binding keeps it running on its own, not only while this
		// activity stays bound.
		startService(new Intent(this, ExcursiaService.class));
		bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStart() {
		super.onStart();

		processIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinding comes first, as binding was asked for even when the service never connected;
		// imageHelper is then null, and the catch absorbs that.
		try {
			unbindService(this);
			imageHelper.clear();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Needs the service connection, since the picture is loaded through imageHelper; each optional
	 * section is filled only when its data is present.
	 */
	private void setUpViews(final GuideItem guide, String pictureURL) {
		setContentView(R.layout.guide_details);

		((TextView)findViewById(R.id.guide_view_title)).setText(guide.getTitle());
		
		((WebView)findViewById(R.id.guide_view_description)).loadDataWithBaseURL(null, guide.getDescription(), "text/html", "UTF-8", null);
		
		// Float.equals treats NaN as equal to NaN, unlike ==, so a NaN price is skipped. For
		// example, 12.5 with EUR and "per person" shows "12.5 EUR per person".
		if (guide.getPrice() != null && !guide.getPrice().equals(Float.NaN) && guide.getCurrency() != null) {
			StringBuilder sbPrice = new StringBuilder(Float.toString(guide.getPrice())).append(" ").append(guide.getCurrency().getCurrencyCode());
			
			if (guide.getPriceDescription() != null) {
				sbPrice.append(" ").append(guide.getPriceDescription());
			}
			
			((TextView)findViewById(R.id.guide_view_price)).setText(sbPrice.toString());
		}
		
		// A single language is not shown; a list of "en" and "de" shows as "langs: [en, de]".
		if (guide.getLangs() != null && guide.getLangs().size() > 1) {
			((TextView)findViewById(R.id.guide_view_langs)).setText("langs: " + Arrays.toString(guide.getLangs().toArray()));
		}
		
		if (pictureURL != null && pictureURL.length() > 0) {
			imageHelper.setImageToView(((ImageView) findViewById(R.id.guide_view_image)), pictureURL);
		}
		
		// A null or NaN rating hides the whole reviews block; otherwise the same value fills both
		// the stars and the number text.
		if (guide.getRating() != null && !guide.getRating().equals(Float.NaN)) {
			findViewById(R.id.guide_view_reviews).setVisibility(View.VISIBLE);
			((RatingBar)findViewById(R.id.guide_view_reviews_stars)).setRating(guide.getRating());
			((TextView)findViewById(R.id.guide_view_reviews_num)).setText(guide.getRating().toString());
			
		} else {
			findViewById(R.id.guide_view_reviews).setVisibility(View.GONE);
		}
		
		findViewById(R.id.guide_view_book_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failing booking is logged, not thrown, and the booking event is logged only
				// after book returns.
				try {
					BookingAction bookingAction = guide.getBookingAction();
					
					bookingAction.book(getApplicationContext());
					
					SGLog.log(SGLog.LogGroup.USER, "BOOK_GUIDE", "id=%d;provider=%s", 
							guide.getId(), guide.getProviderName());
					
				} catch (Exception e) {
					SGLog.e(GuideActivity.this.getClass().getName(), "Can't perform booking", e);
				}
			}					
		});
	}
}
