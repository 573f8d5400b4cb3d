/*
 * Starts the process-wide application. It initializes SGLog before dependency injection, then
 * wraps the existing default uncaught-exception handler so crashes are logged before the previous
 * handler runs. On termination it logs and flushes.
 */
package net.obdemex.sg;

import android.app.Application;

import net.obdemex.sg.injections.Injector;
import net.obdemex.sg.injections.RootModule;
import net.obdemex.sg.log.SGLog;

public class ExcursiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // SGLog is initialized first, so the Injector setup and the handler below can already log.
        SGLog.init(getApplicationContext());

        Injector.init(new RootModule(), this);

        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // log uncaught exceptions, then pass them on to the previous default handler
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                SGLog.error("UncaughtException!!! Thread name: " + thread.getName(), ex);
                defaultHandler.uncaughtException(thread, ex);
            }
        });
    }

    @Override
    public void onTerminate() {
        SGLog.debug("APPLICATION TERMINATED");
        // Flushing writes buffered log entries out before the application object is torn down.
        SGLog.flush();
        super.onTerminate();
    }
}
