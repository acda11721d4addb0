package com.zenlevia.newmusicshaze;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups: runs the lookup in the background and hands its outcome, on
 * the main thread, either to the screen's inline listener or to the subclass's callbacks. A
 * cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    private final TrackInfoListener listener;
    private final InfoCallback callback;
    private final Runnable failure;

    TrackInfoTask(TrackInfoListener listener) {
        this(listener, null, null);
    }

    /**
     * A tag lookup reporting the track's details, or running the failure task when they can't be
     * read.
     */
    TrackInfoTask(InfoCallback callback, Runnable failure) {
        this(null, callback, failure);
    }

    private TrackInfoTask(TrackInfoListener listener, InfoCallback callback, Runnable failure) {
        this.listener = listener;
        this.callback = callback;
        this.failure = failure;
    }

    /**
     * Looks the source up; runs in the background and throws when the lookup fails.
     */
    abstract Object lookUp(P source) throws Exception;

    /**
     * Hands what the lookup found to the callbacks.
     */
    void found(Object result) {
        callback.onTrackDetails((TrackDetails) result);
    }

    /**
     * Hands the lookup's failure to the callbacks.
     */
    void failed(Exception e) {
        failure.run();
    }

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... sources) {
        try {
            return lookUp(sources[0]);
        } catch (Exception e) {
            // Returned rather than thrown, so the failure reaches the callbacks on the main thread.
            return e;
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (listener != null) {
            // Only the stats task finds metadata; for the others the screen shows the title alone.
            listener.onTrackInfoFinished(result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
        } else if (result instanceof Exception) {
            failed((Exception) result);
        } else {
            found(result);
        }
    }
}
