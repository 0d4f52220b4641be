package com.torvito.sdk.core;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * The offerwall's worker: the video part's retained-fragment worker, running tasks that answer
 * the offerwall's Result.
 */
public class BackgroundWorker {

    private final com.torvito.sdk.video.core.BackgroundWorker mWorker;

    public BackgroundWorker(FragmentActivity activity) {
        mWorker = new com.torvito.sdk.video.core.BackgroundWorker(activity);
    }

    public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
        mWorker.executeNewTask(id, args, wrap(callbacks));
    }

    public void executeTask(String id, Bundle args, Callbacks callbacks) {
        mWorker.executeTask(id, args, wrap(callbacks));
    }

    public Object get(String id) {
        return mWorker.get(id);
    }

    public void put(String id, Object object) {
        mWorker.put(id, object);
    }

    public interface Callbacks {
        Result executeTaskInBackground(String id, Bundle args);

        void onBackgroundTaskCompleted(String id, Result result);
    }

    /**
     * The offerwall's Result travels inside the video part's.
     */
    private static com.torvito.sdk.video.core.BackgroundWorker.Callbacks wrap(final Callbacks callbacks) {
        return new com.torvito.sdk.video.core.BackgroundWorker.Callbacks() {
            @Override
            public com.torvito.sdk.video.core.Result executeTaskInBackground(String id, Bundle args) {
                return new com.torvito.sdk.video.core.Result(null, callbacks.executeTaskInBackground(id, args));
            }

            @Override
            public void onBackgroundTaskCompleted(String id, com.torvito.sdk.video.core.Result result) {
                callbacks.onBackgroundTaskCompleted(id, (Result) result.getResult());
            }
        };
    }
}
