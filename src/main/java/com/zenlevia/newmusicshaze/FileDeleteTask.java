package com.zenlevia.newmusicshaze;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener whether it was removed.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /**
     * Told on the main thread once the delete has ended.
     */
    public interface DeleteCompleteListener {
        void onComplete(boolean result);
    }

    private final DeleteCompleteListener listener;

    public FileDeleteTask(DeleteCompleteListener _listener) {
        listener = _listener;
    }

    @Override
    protected Boolean doInBackground(String... _paths) {
        return new File(_paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean _result) {
        listener.onComplete(_result);
    }
}
