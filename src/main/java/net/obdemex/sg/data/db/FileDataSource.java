/*
 * Caches text in a file as UTF-8 and reports whether the file is less than a day old, judged by
 * its modification time.
 */
package net.obdemex.sg.data.db;

import net.obdemex.sg.SGExceptions.SGStorageException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A URL's content cached in a file; it is fresh for a day after it was written.
 */
public class FileDataSource {

	private static final long EXPIRATION_MS = 24 * 60 * 60 * 1000L;
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private final File file;

	public FileDataSource(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	/**
	 * A missing file has lastModified 0, so it counts as expired, and each write restarts the age.
	 * Fresh means less than 86,400,000 ms since the last write.
	 */
	public boolean notExpired() {
		return System.currentTimeMillis() - file.lastModified() < EXPIRATION_MS;
	}

	/**
	 * Reads the whole file into memory and decodes it as UTF-8 only at the end, so multi-byte
	 * characters split across buffer reads still decode. A missing file throws
	 * FileNotFoundException.
	 */
	public String read() throws IOException {
		final InputStream in = new FileInputStream(file);
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) != -1;) {
				bytes.write(buffer, 0, count);
			}
			return new String(bytes.toByteArray(), UTF8);
		} finally {
			in.close();
		}
	}

	public void write(String content) throws SGStorageException {
		// Null content leaves the existing file untouched.
		if (content == null) {
			return;
		}
		try {
			final Writer writer = new OutputStreamWriter(new FileOutputStream(file), UTF8);
			try {
				writer.write(content);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new SGStorageException("Can't write " + file, e);
		}
	}
}
