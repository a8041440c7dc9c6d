/*
 * Deletes the given paths on an AsyncTask worker thread and passes one combined result to the
 * callback on the main thread.
 */
package com.privator.five_lights;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Told on the main thread once the files are handled.
     */
    public interface DeleteCallback {
        void onFinished(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            // Every file is tried, even after one fails.
            if (!new File(path).delete()) {
                result = false;
            }
        }
        // With no paths, the loop is skipped and the result is true.
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onFinished(result);
    }
}
