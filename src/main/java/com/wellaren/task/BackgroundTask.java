/*
 * Runs work off the UI thread on one shared single-thread executor, so tasks run strictly in the
 * order they were started and never overlap. execute runs onPreExecute at once on the calling
 * thread, queues doInBackground, and posts the result to the main looper for onPostExecute. status
 * moves from PENDING to RUNNING to FINISHED.
 */
package com.wellaren.task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground off the UI thread, between onPreExecute and onPostExecute on it. Tasks run
 * one after another, in the order they were started.
 */
public abstract class BackgroundTask {
    /**
     * Static and shared by every task, so one slow task holds up all the others, and the tests
     * wait on it to finish queued work.
     */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * volatile, so that other threads see a change at once.
     */
    public volatile Status status = Status.PENDING;

    protected abstract void onPreExecute();

    protected abstract Object doInBackground();

    protected abstract void onPostExecute(Object result);

    protected void onCancelled() {
    }

    public final void execute(final Void... params) {
        status = Status.RUNNING;
        onPreExecute();
        // Bound to the main looper whatever thread calls execute, so onPostExecute always runs on
        // the UI thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If this throws, the exception ends the run on the executor thread, onPostExecute
                // is never posted and status stays RUNNING.
                final Object result = doInBackground();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // Set after the callback, so status still reads RUNNING while
                        // onPostExecute runs.
                        status = Status.FINISHED;
                    }
                });
            }
        });
    }
}
