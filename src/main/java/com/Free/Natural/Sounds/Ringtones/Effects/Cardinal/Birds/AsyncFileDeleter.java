/*
 * An AsyncTask whose doInBackground walks the given paths and folds each outcome into one flag,
 * and whose onPostExecute passes that flag to the callback if one was given.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import android.os.AsyncTask;

import java.io.File;

// Deletes files off the main thread, then tells on the main thread whether all went.
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted. The right side is always evaluated, so
            // one failure makes the result false but the remaining paths are still tried; with no
            // paths the result is true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
