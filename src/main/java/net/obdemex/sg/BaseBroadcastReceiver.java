/*
 * Reacts to broadcasts only while the device is connected and not roaming. It lazily loads the
 * persisted AppState, then lets processBroadcastIntent, which subclasses can override, decide
 * whether anything was done. For connectivity changes it starts ExcursiaService with
 * ACTION_SEND_LOGS once SGLog.getLogsSize exceeds 2048. Whatever the outcome, the process exits
 * afterwards unless ExcursiaService is running.
 */
package net.obdemex.sg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.obdemex.sg.log.SGLog;

public class BaseBroadcastReceiver extends BroadcastReceiver {
    /**
     * This is cached on the receiver instance and loaded on the first connected onReceive.
     */
    protected AppState appState = null;

    protected boolean isConnectivityIntent(Intent intent) {
        return (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE") || intent.getAction().equals("android.net.wifi.supplicant.CONNECTION_CHANGE"));
    }

    private boolean isConnected(Context context) {
        // Roaming counts as not connected, so no work is done while roaming.
        return Connectivity.isConnected(context) && (Connectivity.isInRoaming(context) == false);
    }

    protected void initLogger(String userKey) {
        // The key is set only once; a key that is already set, or a null or empty input, leaves
        // SGLog.UserKey unchanged.
        if (SGLog.UserKey == null && userKey != null && userKey.length() > 0) {
            SGLog.UserKey = userKey;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // This early return still runs the finally block, so the exit check applies here too.
            if (isConnected(context) == false) {
                return;
            }
            if (appState == null) {
                appState = PersistedAppState.readAppState(context);
            }
            boolean isProcessed = processBroadcastIntent(context, intent);
            if (isProcessed == false) {
                return;
            }
            try {
                SGLog.flush();
            } catch (Exception e) {
                // swallow it
            }
        } catch (Exception e) {
            SGLog.error("BaseBroadcastReciever", e);
            SGLog.flush();
        } finally {
            // The finally block runs after returns and exceptions alike; System.exit(0) ends the
            // whole process when the service is not running.
            if (!ExcursiaService.isRunning(context)) {
                System.exit(0);
            }
        }
    }

    protected boolean processBroadcastIntent(Context context, Intent intent) {
        boolean isProcessed = false;

        if (intent != null) {
            if (isConnectivityIntent(intent)) {
                isProcessed |= processLogs(context);
            }
        }
        return isProcessed;
    }

    private boolean processLogs(Context context) {
        boolean isProcessed;

        if (SGLog.getLogsSize() > 2048L) {
            // appState is non-null here because onReceive loads it before calling
            // processBroadcastIntent.
            initLogger(appState.getUserKey());
            Intent serviceIntent = new Intent(context, ExcursiaService.class);
            serviceIntent.setAction(ExcursiaService.ACTION_SEND_LOGS);
            context.startService(serviceIntent);
            isProcessed = true;
        } else {
            isProcessed = false;
        }
        return isProcessed;
    }
}
