/*
 * Supplies the app-wide event bus to the two classes Dagger injects: the logic thread and the main
 * activity.
 */
package net.obdemex.sg.injections;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import javax.inject.Singleton;

import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.ui.client.ClientMainActivity;

import dagger.Module;
import dagger.Provides;

/**
 * One event bus for the whole app. The logic thread posts from its own thread, so the bus takes
 * posts from any thread.
 */
@Module(injects = { MainLogicThread.class, ClientMainActivity.class })
public class RootModule {

	@Provides @Singleton
	Bus provideBus() {
		// ThreadEnforcer.ANY lets any thread post, and subscribers then run on the posting thread,
		// so UI work must move to the main thread.
		return new Bus(ThreadEnforcer.ANY);
	}
}
