/*
 * Answers questions about the currently active network, asking ConnectivityManager afresh on each
 * call through getNetworkInfo. With no active network that lookup yields null, which every check
 * reads as false.
 */
package net.obdemex.sg;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** The state of the active network connection. */
public final class Connectivity {

	private Connectivity() {
	}

	private static NetworkInfo getNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isConnected(Context context) {
		final NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isInRoaming(Context context) {
		final NetworkInfo info = getNetworkInfo(context);
		return info != null && info.isRoaming();
	}

	/** Connected through anything but a mobile network slower than 3G. */
	public static boolean isConnectedFast(Context context) {
		final NetworkInfo info = getNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		// Any connected network that is not mobile, such as Wi-Fi, counts as fast; only mobile
		// links look at the subtype.
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		// GPRS, EDGE, CDMA, 1xRTT, iDEN and unknown subtypes are slow; every other subtype,
		// including ones not named here, is treated as fast.
		switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return false;
			default:
				return true;
		}
	}
}
