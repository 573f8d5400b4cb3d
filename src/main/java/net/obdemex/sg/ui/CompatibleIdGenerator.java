/*
 * Hands out increasing ids from 1 across threads without locks.
 */
package net.obdemex.sg.ui;

import java.util.concurrent.atomic.AtomicInteger;

/** View ids made at run time that never clash with aapt's ids (those start at 0x7f000000). */
public final class CompatibleIdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	private CompatibleIdGenerator() {
	}

	public static int generate() {
		for (;;) {
			final int result = nextId.get();
			// After 0x00FFFFFF the counter wraps to 1, so 0 never comes out; a failed
			// compareAndSet means another thread changed the counter first, so the loop retries.
			final int next = result + 1 > 0x00FFFFFF ? 1 : result + 1;
			if (nextId.compareAndSet(result, next)) {
				return result;
			}
		}
	}
}
