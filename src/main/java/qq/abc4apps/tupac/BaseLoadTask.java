/*
 * Gives AsyncTask loaders a shared callback: subclasses do the background work, and the base hands
 * their result to that callback when the task finishes.
 */
package qq.abc4apps.tupac;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. The result is reported to the callback on the UI thread;
 * a cancelled loader reports nothing.
 */
public abstract class BaseLoadTask<P, T> extends AsyncTask<P, Void, T> {

    /**
     * Receives a loader's result.
     */
    public interface Callback<T> {
        void onLoaded(T result);
    }

    protected final Callback<T> callback;

    protected BaseLoadTask(final Callback<T> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(final T result) {
        // Runs on the main thread after doInBackground returns, so callback must not be null.
        this.callback.onLoaded(result);
    }
}
