package net.obdemex.sg;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DetachableAsyncTask<Params, Progress, Result, Listener> extends MyAsyncTask<Params, Progress, Result> {
    /**
     * Weak references keep the task from holding listeners alive. Copy-on-write lets detach remove
     * entries while iterating over a snapshot.
     */
    private List<WeakReference<Listener>> listeners = new CopyOnWriteArrayList<WeakReference<Listener>>();
    private Progress[] lastProgress = null;
    boolean canAttach = true;

    /**
     * Attaches listeners to a task.
     * @param listener              listener to attach
     * @param detachOther           should all other listeners be detached
     * @param repeatLastPublish     Should progress most recent be published?
     * @return {@code true} if listeners were attached
     */
    public boolean attach(Listener listener, boolean detachOther, boolean repeatLastPublish) {
        boolean result = false;
        // Shares the lock with onPostExecute and onCancelled, so an attach after the task ends
        // always fails.
        synchronized (this) {
            if (canAttach) {
                if (detachOther) {
                    listeners.clear();
                }
                // Duplicates are detected with equals, and collected listeners are ignored.
                if (!attachedListeners().contains(listener)) {
                    listeners.add(new WeakReference<Listener>(listener));
                }
                result = true;
            }
        }

        // Replays outside the lock, and only when the attach succeeded.
        if (result && repeatLastPublish) {
            repeatLastPublish();
        }
        return result;
    }

    /**
     * Attaches listeners to a task.
     * @param listener              listener to attach
     * @param detachOther           should all other listeners be detached
     * @return {@code true} if listeners were attached
     */
    public boolean attach(Listener listener, boolean detachOther) {
        return attach(listener, detachOther, false);
    }

    /**
     * Detaches listeners from a task
     * @param listener  listener to detach
     */
    public void detach(Listener listener) {
        for(WeakReference<Listener> wr : listeners) {
            // Compares by identity, unlike attach, which uses equals.
            if(wr.get() == listener) {
                listeners.remove(wr);
            }
        }
    }

    /**
     * If there was publishProgress  executed, repeats it one more time for all attached listeners.
     */
    public void repeatLastPublish() {
        // Stays null until the first progress update, in which case nothing is replayed.
        if (lastProgress != null) {
            publishProgress(lastProgress);
        }
    }

    @Override
    protected void onProgressUpdate(Progress... values) {
        // Only records the values for repeatLastPublish. Subclasses overriding this must call
        // super or replay stops working.
        lastProgress = values;
    }

    /**
     * Returns all listeners attached to {@code this} task that are not garbage collected.
     *
     * @return attached weak references to listeners
     */
    public List<Listener> attachedListeners() {
        List<Listener> result = new ArrayList<Listener>();
        for(WeakReference<Listener> wl : listeners) {
            Listener l = wl.get();
            if(l != null) {
                result.add(l);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        synchronized (this) {
            // From here on, attach returns false.
            canAttach = false;
        }
    }

    @Override
    protected void onCancelled() {
        synchronized (this) {
            canAttach = false;
        }
    }
}
