/*
 * Books by handing the stored link to whichever app views it, through an implicit view intent.
 */
package net.obdemex.sg.guides;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Books by opening the booking page in the browser. */
public class URLBookingAction implements BookingAction {

	private final String url;

	public URLBookingAction(String url) {
		this.url = url;
	}

	@Override
	public void book(Context context) {
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// The new-task flag lets a context that is not an Activity, such as a service, start the
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
