/*
 * Handles broadcasts after the base receiver does. On a connectivity change it asks
 * ExcursiaService to send a pending walk. If the device has moved far enough since the last check,
 * it then shows a one-time notification for the area it is in. On an install-referrer broadcast it
 * hands the URL-decoded referrer to ExcursiaService. The inherited appState holds the last check
 * point, the visited areas and whether a walk is waiting.
 */
package net.obdemex.sg;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.data.db.SGSQLiteHelper;
import net.obdemex.sg.geom.Point;
import net.obdemex.sg.geom.TileUtility;
import net.obdemex.sg.geom.ops.IntersectionOp;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.DigestSplashActivity;
import net.obdemex.sg.ui.ImagesSizeHelper;

public class MobileBroadcastReceiver extends BaseBroadcastReceiver {

	/**
	 * Compared with TileUtility.Distance. A new check runs only when the current fix is farther
	 * than this from the stored point.
	 */
	private static final double MIN_CHECK_DISTANCE = 50 * 1000;

	private static final int EXCURSIA_NOTIFICATION = SGConstants.NOTIFICATION_ID_WE_ARE_IN;

	@Override
	protected boolean processBroadcastIntent(final Context context, Intent intent) {
		boolean processed = super.processBroadcastIntent(context, intent);
		try {
			if (isConnectivityIntent(intent)) {
				// sendWalkToServer always returns false, so here the outcome comes from the
				// welcome check.
				processed |= sendWalkToServer(context);
				processed |= processWelcomeNotification(context);
			} else if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
				processed |= processReferrer(context, intent);
			}
		} catch (Exception e) {
			SGLog.error("MobileBroadcastReciever", e);
		}
		return processed;
	}

	private boolean processWelcomeNotification(final Context context) {
		try {
			Point lastWakeUpLocation = appState.getLastWakeUpLocation();

			LocationManager lM = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Uses the cached network fix without asking for a new one. If there is none, the
			// method returns false.
			Location l = lM.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			if (l != null) {
				Point currentLocation = new Point(l.getLongitude(), l.getLatitude());
				if (lastWakeUpLocation == null || TileUtility.Distance(lastWakeUpLocation, currentLocation) > MIN_CHECK_DISTANCE) {
					// Stored before the area lookup, so the next check measures from here even
					// when no area matches.
					appState.setLastWakeUpLocation(currentLocation);
					SGSQLiteHelper db = SGSQLiteHelper.createHelper(context);
					Map<Integer, LocalizedContainer> areas = db.selectContainers(appState.getUserLang(), true);
					LocalizedContainer weAreIn = getCurrentArea(currentLocation, areas);
					if (weAreIn != null) {
						boolean showNotification = false;
						// Each area is announced only once. Its id is recorded before the
						// notification is shown.
						if (appState.getVisitedContainers() == null || !appState.getVisitedContainers().contains(weAreIn.getId())) {
							showNotification = true;
						}
						if (showNotification) {
							appState.addVisitedContainer(weAreIn.getId());
							showInAreaNotification(weAreIn, db, context);
						}
					}
				}
				// True whenever a fix existed, whether or not a notification was shown.
				return true;
			}
		} catch (Exception ex) {
			SGLog.error("processWelcomeNotification", ex);
		}
		return false;
	}

	private LocalizedContainer getCurrentArea(Point currentLocation, Map<Integer, LocalizedContainer> areas) {
		LocalizedContainer weAreIn = null;
		if (areas != null) {
			for (LocalizedContainer area : areas.values()) {
				// Only containers whose area id equals NO_ID are tested. The first whose zone
				// contains the point wins, in the map's iteration order.
				if (area.getAreaId().equals(SGConstants.NO_ID) && IntersectionOp.intersects(currentLocation, area.getZone())) {
					weAreIn = area;
					break;
				}
			}
		}
		return weAreIn;
	}

	private void showInAreaNotification(LocalizedContainer weAreIn, final SGSQLiteHelper db, final Context context) {
		String title = weAreIn.getName();
		final String description = "Have a walk with Excursia!";
		Integer pictureId = weAreIn.getPictureId();
		showNotification(title, description, pictureId, db, context, null);
	}

	private void showNotification(String title, final String description, final Integer pictureId, final SGSQLiteHelper db, final Context context, Intent intent) {
		// Without a given intent, tapping the notification opens DigestSplashActivity.
		PendingIntent ni = PendingIntent.getActivity(context, 0, intent != null ? intent : new Intent(context, DigestSplashActivity.class), 0);
		final NotificationCompat.Builder nb = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.statusbar)
																	.setAutoCancel(true)
																	.setContentIntent(ni)
																	.setOnlyAlertOnce(true)
																	.setOngoing(false);

		nb.setContentTitle(title);
		nb.setContentText(description);
		nb.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(description)
				.setBigContentTitle(title));
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// With a picture, the image is decoded on a background thread, and the notification is
		// posted from there.
		if (pictureId != null && !SGConstants.NO_ID.equals(pictureId)) {
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					android.graphics.Point smallImageSize = ImagesSizeHelper.getSmallImageSize(context);
					Bitmap result = null;
					// If the file does not exist, the large icon is set to null.
					File f = db.getPictureFile(pictureId, null, SGConstants.NO_ID, smallImageSize.x, smallImageSize.y);
					if (f.exists()) {
						result = BitmapFactory.decodeFile(f.getAbsolutePath());
					}
					nb.setLargeIcon(result);
					// Every notification uses the same id, so a new one replaces the previous one.
					notificationManager.notify(EXCURSIA_NOTIFICATION, nb.build());
					return null;
				}
			}.execute();
		} else {
			// Without a picture, the app logo is used as the large icon.
			nb.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_big));
			notificationManager.notify(EXCURSIA_NOTIFICATION, nb.build());
		}
	}

	private boolean processReferrer(final Context context, Intent intent) throws UnsupportedEncodingException {
		boolean processed;
		// Pull out the referrer details
		String rawReferrer = intent.getStringExtra(SGConstants.REFERRER_INTENT_EXTRA);
		if (rawReferrer != null) {

			// Make sure to create the logger
			initLogger(appState.getUserKey());
			// Undoes URL encoding, so "utm_source%3Dx" becomes "utm_source=x".
			String referrer = URLDecoder.decode(rawReferrer, "UTF-8");
			SGLog.d("ReferrerReciever", "ReferrerReceiver.onReceive(Context, Intent): " + " Raw referrer: " + rawReferrer + "; Referrer: " + referrer);
			Intent startService = new Intent(context, ExcursiaService.class);
			startService.setAction(ExcursiaService.ACTION_PROCESS_REFERRER);
			startService.putExtra(SGConstants.REFERRER_INTENT_EXTRA, referrer);
			context.startService(startService);
			processed = true;
		} else {
			processed = false;
		}
		return processed;
	}

	private boolean sendWalkToServer(final Context context) {
		if (appState.isThereWalkToSend()) {
			Intent startService = new Intent(context, ExcursiaService.class);
			startService.setAction(ExcursiaService.ACTION_SEND_WALK);
			context.startService(startService);
		}
		// Returns false even when the service was started.
		return false;
	}
}
