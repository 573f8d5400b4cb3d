/*
 * Wraps a stream and adds every byte that reaches the caller, whether read or skipped, to a shared
 * AtomicLong, so several streams on different threads can feed one total.
 */
package net.obdemex.sg.data.network;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

/** Adds the bytes read through it to a traffic counter. */
public class CountingInputStream extends FilterInputStream {

	private final AtomicLong counter;

	public CountingInputStream(InputStream in, AtomicLong counter) {
		super(in);
		this.counter = counter;
	}

	@Override
	public int read() throws IOException {
		final int b = super.read();
		if (b != -1) {
			counter.incrementAndGet();
		}
		return b;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// End of stream (-1) and zero-length reads add nothing. FilterInputStream's read(byte[])
		// passes through this method, so those bytes are counted once.
		final int count = super.read(buffer, offset, length);
		if (count > 0) {
			counter.addAndGet(count);
		}
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		final long skipped = super.skip(n);
		counter.addAndGet(skipped);
		return skipped;
	}
}
