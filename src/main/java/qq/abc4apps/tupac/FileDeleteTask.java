/*
 * Removes a list of paths on a background thread and reports a single combined flag back on the
 * main thread.
 */
package qq.abc4apps.tupac;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread. The result is true when every path is gone afterwards.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteListener {
        void onDeleteFinished(boolean result);
    }

    private final DeleteListener listener;

    FileDeleteTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean result = true;
        for (final String path : paths) {
            final File file = new File(path);
            // A missing path counts as success; only a file that exists and cannot be deleted
            // clears the flag, and the loop still goes on with the remaining paths.
            if (file.exists() && !file.delete()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // listener may be null, in which case the result is dropped.
        if (this.listener != null) {
            this.listener.onDeleteFinished(result);
        }
    }
}
