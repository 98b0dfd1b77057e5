package com.bravilin.utils;

import android.os.Looper;

public class ThreadUtil {

    /**
     * Runs the task on the calling thread, or on a new thread when called on the main thread,
     * where blocking work must not run.
     */
    public static void executeNowOrAsyncIfUiThread(Runnable task) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }
}
