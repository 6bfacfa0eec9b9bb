/*
 * Deletes the file at the first path given to execute on a background thread, then hands
 * File.delete's result to the callback on the main thread; a missing file gives false.
 */
package com.beltenor.roro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and answers on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteComplete(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteComplete(success);
    }
}
