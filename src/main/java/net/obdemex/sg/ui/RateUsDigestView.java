/*
 * Digest card with a rate button that opens this app's store page and, when a service is
 * reachable, marks the app as rated in the service's app state.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import net.obdemex.sg.R;
import net.obdemex.sg.log.SGLog;

public class RateUsDigestView extends FrameLayout {
	
	/**
	 * Null when built by the one-argument or XML constructors; taps then open the store page but
	 * record nothing.
	 */
	private ExcursiaServiceHolder serviceHolder = null;
	
	public RateUsDigestView(Context context) {
		super(context);
		init(context);
	}
	
	public RateUsDigestView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public RateUsDigestView(Context context, final ExcursiaServiceHolder serviceHolder) {
		super(context);
		this.serviceHolder = serviceHolder;
		init(context);
	}
	
	protected void init(Context context) {
		inflate(context, R.layout.rate_digest_view, this);
		
		findViewById(R.id.rateapp).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				rateApp();
				if(serviceHolder != null 
						&& serviceHolder.getExcursiaService() != null ) {
					serviceHolder.getExcursiaService().getAppState().setAppIsRated(true);
				}
				SGLog.log(SGLog.LogGroup.UI, "CLICK", "Rate button");
			}
		});
	}

	/**
	 * Starts the market intent only if some activity resolves it, so a device without a store app
	 * gets no action; failures are logged.
	 */
	private void rateApp() {
		try{
			// using Android Market app
			Uri uri = Uri.parse("market://details?id=" +
					getContext().getApplicationContext().getPackageName());
			Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			if(getContext().getPackageManager().queryIntentActivities(
					rateAppIntent, 0).size()>0){
				getContext().startActivity(rateAppIntent);
			}
		} catch (Exception e) {
			SGLog.error("", e);
		}
    }

}
