/*
 * Wraps a partial wake lock so that creating, acquiring and releasing it never throw: any
 * Throwable is logged and dropped, and if creation fails the lock stays null and later calls do
 * nothing.
 */
package net.obdemex.sg;

import android.os.PowerManager;

import net.obdemex.sg.log.SGLog;

/**
 * Failsafe methods
 */
public class SafeWakeLock {
	private PowerManager.WakeLock wakeLock = null;
	
	public SafeWakeLock(PowerManager pm) {
		try {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Excursia Wake Lock");
		}
		catch (Throwable e) {
			SGLog.e(SafeWakeLock.class.getName(), "", e);
		}
	}
	
	public void release() {
		try {
			if (wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		catch (Throwable e) {
			SGLog.e(SafeWakeLock.class.getName(), "", e);
		}
	}
	
	public void acquire() {
		try {
			// Acquiring only when the lock is not held keeps repeated calls from stacking, so a
			// single release frees it.
			if (wakeLock != null && !wakeLock.isHeld()) {
				wakeLock.acquire();
			}
		}
		catch (Throwable e) {
			SGLog.e(SafeWakeLock.class.getName(), "", e);
		}
	}
}
