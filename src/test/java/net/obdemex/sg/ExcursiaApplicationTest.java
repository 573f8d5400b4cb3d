/*
 * Starts the app under Robolectric and checks that the application object is ExcursiaApplication.
 * It then writes one user log line, reads every file in the app's log folder on external storage,
 * and expects the line as group.tag, a bar, and then the formatted message.
 */
package net.obdemex.sg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import net.obdemex.sg.log.SGLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExcursiaApplicationTest {

	@Test
	public void applicationStartsAndWritesItsLog() throws Exception {
		assertEquals(ExcursiaApplication.class, RuntimeEnvironment.getApplication().getClass());

		// The doubled percent is a literal percent sign in the format, so the stored text must
		// read 100% with "Old Town" put in place of %s.
		SGLog.log(SGLog.LogGroup.USER, "START", "tour %s opened, 100%% free", "Old Town");
		SGLog.flush();

		final File logs = new File(Environment.getExternalStorageDirectory(), "Android/data/net.obdemex.sg/logs");
		final StringBuilder written = new StringBuilder();
		for (File file : logs.listFiles()) {
			written.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		assertTrue(written.toString(), written.toString().contains("USER.START | tour Old Town opened, 100% free"));
	}
}
