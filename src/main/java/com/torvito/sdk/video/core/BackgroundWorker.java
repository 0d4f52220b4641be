/*
 * Runs keyed background jobs, and keeps keyed objects alive when the activity is recreated, by
 * storing both in a retained fragment with no UI that is attached to the activity.
 * BackgroundWorker is a thin facade: it finds or adds that fragment and forwards each call to it.
 * HeadlessFragment owns the id-to-task and id-to-object maps. BackgroundTask runs
 * Callbacks.executeTaskInBackground on a shared pool thread, then passes the result to
 * onBackgroundTaskCompleted on the main thread. A finished or cancelled task removes itself from
 * the map only while it is still the entry for its id, so a replacement task is never dropped.
 */
package com.torvito.sdk.video.core;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundWorker {

    /**
     * Pool sizing is fixed rather than read from the device, giving 9 core threads and at most 17.
     */
    private static final int CPU_COUNT = 8;
    private static final int KEEP_ALIVE = 1;
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = 2 * CPU_COUNT + 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundWorker #" + mCount.getAndIncrement());
        }
    };
    /**
     * ThreadPoolExecutor only grows past the 9 core threads once this 128-slot queue is full; with
     * 17 busy threads and 128 queued tasks, a further submit is rejected with
     * RejectedExecutionException under the default policy.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(128);
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private HeadlessFragment mFragment;

    public BackgroundWorker(FragmentActivity activity) {
        // one retained fragment per activity class, looked up by tag
        String tag = activity.getClass().getName() + "_torvito";
        FragmentManager fm = activity.getSupportFragmentManager();
        HeadlessFragment fragment = (HeadlessFragment) fm.findFragmentByTag(tag);
        // No fragment is added while the activity is finishing, so mFragment stays null and every
        // facade method does nothing.
        if (fragment == null && !activity.isFinishing()) {
            fragment = new HeadlessFragment();
            try {
                // commit() throws IllegalStateException once the activity state has been saved;
                // the exception is swallowed, and the fragment that was never added is still kept
                // below and used by this worker.
                fm.beginTransaction().add(fragment, tag).commit();
            } catch (IllegalStateException e) {
            }
        }
        mFragment = fragment;
    }

    // Without a fragment (the activity was finishing) tasks and objects are dropped.
    public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
        if (mFragment != null) {
            mFragment.executeNewTask(id, args, callbacks);
        }
    }

    public void executeTask(String id, Bundle args, Callbacks callbacks) {
        if (mFragment != null) {
            mFragment.executeTask(id, args, callbacks);
        }
    }

    public Object get(String id) {
        return mFragment != null ? mFragment.get(id) : null;
    }

    public void put(String id, Object object) {
        if (mFragment != null) {
            mFragment.put(id, object);
        }
    }

    public void remove(String id) {
        if (mFragment != null) {
            mFragment.remove(id);
        }
    }


    public interface Callbacks {
        Result executeTaskInBackground(String id, Bundle args);

        void onBackgroundTaskCompleted(String id, Result result);
    }


    public static class HeadlessFragment extends Fragment {

        private Map<String, Object> mObjects;
        private Map<String, BackgroundTask> mTasks;

        public HeadlessFragment() {
            mObjects = new HashMap<>();
            mTasks = new HashMap<>();
        }

        /**
         * Replaces any job under the same id: the old task is cancelled with interruption and
         * removed, so when it later reports through taskCompleted it no longer matches and the new
         * task stays registered.
         */
        public void executeNewTask(String id, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.remove(id);
            if (task != null) {
                task.cancel(true);
            }
            executeTask(id, args, callbacks);
        }

        /**
         * A task already registered for the id is not restarted but given the new args and
         * callbacks, so a recreated activity still receives the pending result; args that
         * doInBackground has already read are not affected.
         */
        public void executeTask(String id, Bundle args, Callbacks callbacks) {
            BackgroundTask task = mTasks.get(id);
            if (task != null) {
                task.update(args, callbacks);
                return;
            }

            task = new BackgroundTask(this, id, args, callbacks);
            mTasks.put(id, task);
            // From API 11 on, plain execute() runs tasks one at a time, so the shared pool is used
            // to run them in parallel; older versions use the default execute().
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                task.executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                task.execute();
            }
        }

        public Object get(String id) {
            return mObjects.get(id);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Retaining the instance keeps both maps and running tasks through configuration
            // changes, which is what lets executeTask reattach new callbacks.
            setRetainInstance(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // When the fragment is really destroyed, every registered task is cancelled and all
            // stored objects are dropped.
            for (Map.Entry<String, BackgroundTask> entry : mTasks.entrySet()) {
                entry.getValue().cancel(true);
            }
            mTasks.clear();
            mObjects.clear();
        }

        public void put(String id, Object object) {
            mObjects.put(id, object);
        }

        public void remove(String id) {
            mObjects.remove(id);
        }

        public void taskCompleted(String id, BackgroundTask task) {
            // A cancelled task must not remove the task that replaced it under the same id.
            if (mTasks.get(id) == task) {
                mTasks.remove(id);
            }
        }
    }

    public static class BackgroundTask extends AsyncTask<Void, Void, Result> {
        private String mId;
        private HeadlessFragment mFragment;
        private Callbacks mCallbacks;
        private Bundle mArgs;

        public BackgroundTask(HeadlessFragment fragment, String id, Bundle args, Callbacks callbacks) {
            mFragment = fragment;
            mId = id;
            mArgs = args;
            mCallbacks = callbacks;
        }

        /**
         * Clears the fragment and callback references so the finished task no longer holds
         * anything tied to the activity.
         */
        private void release() {
            mFragment.taskCompleted(mId, this);
            mFragment = null;
            mCallbacks = null;
        }

        @Override
        protected void onCancelled() {
            release();
        }

        public void update(Bundle args, Callbacks callbacks) {
            mArgs = args;
            mCallbacks = callbacks;
        }

        @Override
        protected Result doInBackground(Void... voids) {
            // Runs on a pool thread, so the callback must not touch views.
            return mCallbacks.executeTaskInBackground(mId, mArgs);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Runs on the main thread; the null check covers null callbacks passed in through
            // update.
            if (mCallbacks != null) {
                mCallbacks.onBackgroundTaskCompleted(mId, result);
            }
            release();
        }
    }
}
