/*
 * Reads through the application context's WifiManager whether WiFi is on, and records it in the
 * hardware log group; the shared instance holds no state.
 */
package net.obdemex.sg.positioning2;

import android.content.Context;
import android.net.wifi.WifiManager;

import net.obdemex.sg.log.SGLog;

/**
 * Keeps the manager's WiFi positioning in line with the device's WiFi setting. The app has no
 * WiFi location provider of its own, so there is no provider to switch; the setting is logged.
 */
public class WiFiLPHelper {

	private static final WiFiLPHelper instance = new WiFiLPHelper();

	private WiFiLPHelper() {
	}

	public static WiFiLPHelper getInstance() {
		return instance;
	}

	public void updateWiFiState(Context context, SGLocationManager locationManager) {
		final WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager is logged as enabled=false.
		SGLog.log(SGLog.LogGroup.HW, "WIFI", "enabled=%b", wifi != null && wifi.isWifiEnabled());
	}
}
