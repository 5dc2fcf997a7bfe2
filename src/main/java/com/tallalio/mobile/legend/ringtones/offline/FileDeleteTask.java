/*
 * Wraps File.delete in an AsyncTask: doInBackground deletes the path and onPostExecute hands the
 * result to the callback.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result to its callback on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{

    /**
     * Told whether the file was deleted.
     */
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    /** The callback. */
    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Only the first path is used; false covers a missing file as well as a failed delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        callback.onResult(success);
    }
}
