package com.brivono.fs.trframework;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs work on the main thread or in the background.
 */
final class ThreadUtil
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts the runnable to the main thread; it runs later even when the caller is on the main
     * thread.
     */
    static void post(Runnable runnable)
    {
        mainHandler.post(runnable);
    }

    static void runInBackground(Runnable runnable)
    {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(runnable);
    }

    static void sleep(String tag, long millis)
    {
        FrameworkLogger.logDebug(ThreadUtil.class, tag, "Sleeping " + millis + " ms");
        SystemClock.sleep(millis);
    }
}
