package net.obdemex.sg;

import android.os.AsyncTask;

/** The app's base of background tasks: android.os.AsyncTask with its whole API. */
public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
