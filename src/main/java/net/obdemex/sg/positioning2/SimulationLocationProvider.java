/*
 * Reads a whole walk file into WalkState's path on the thread that start launches, then sends
 * copies of its fixes to the listeners, sleeping for the recorded gap between them. stop only
 * clears a flag that the loop checks before each fix, and isFixed turns true with the first fix
 * sent.
 */
package net.obdemex.sg.positioning2;

import android.location.Location;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import net.obdemex.sg.ExcursiaService;
import net.obdemex.sg.data.WalkState;
import net.obdemex.sg.log.SGLog;

import org.json.JSONObject;

/**
 * Replays a recorded walk (a walk file as WalkState saves it) as locations on its own thread,
 * with the gaps between the recorded fixes, each fix stamped with the time it is replayed.
 */
public class SimulationLocationProvider extends SGLocationManager.SGLocationProvider implements Runnable {

	private static final long MAX_GAP_MS = 5000;

	private final File file;
	private volatile boolean started = false;
	private volatile boolean fixed = false;

	public SimulationLocationProvider(ExcursiaService service, File file) {
		super();
		this.file = file;
	}

	@Override
	public void run() {
		try {
			final List<Location> path = readPath();
			long lastTime = -1;
			for (Location recorded : path) {
				if (!started) {
					break;
				}
				if (lastTime != -1) {
					// The gap is clamped to 0..MAX_GAP_MS: a 12 s pause in the recording waits 5
					// s, and a fix out of order waits 0.
					Thread.sleep(Math.max(0, Math.min(MAX_GAP_MS, recorded.getTime() - lastTime)));
				}
				lastTime = recorded.getTime();
				// A copy is sent, so the recorded path keeps its original times.
				final Location location = new Location(recorded);
				location.setTime(System.currentTimeMillis());
				fixed = true;
				notifyLocationListeners(location);
			}
		} catch (Exception e) {
			// Any failure, including a bad file or an interrupted sleep, ends the replay and is
			// only logged.
			SGLog.error("Simulation of " + file + " stopped", e);
		}
	}

	private List<Location> readPath() throws Exception {
		final InputStream in = new FileInputStream(file);
		try {
			final byte[] bytes = new byte[(int) file.length()];
			int read = 0;
			while (read < bytes.length) {
				// Reads until the buffer sized to the whole file is full, because a single read
				// may return fewer bytes.
				read += in.read(bytes, read, bytes.length - read);
			}
			return new WalkState(new JSONObject(new String(bytes, "UTF-8")), 0).getPath();
		} finally {
			in.close();
		}
	}

	@Override
	void start() {
		started = true;
		new Thread(this, "Simulation").start();
	}

	@Override
	void stop() {
		started = false;
	}

	@Override
	boolean isStarted() {
		return started;
	}

	@Override
	boolean isFixed() {
		return fixed;
	}
}
