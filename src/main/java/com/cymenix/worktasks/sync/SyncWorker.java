package com.cymenix.worktasks.sync;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Background-worker entry for the periodic and one-shot fetches. The worker only delegates to
 * {@link TaskSync} and always reports success.
 */
public class SyncWorker extends Worker {

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        TaskSync.run(getApplicationContext());
        // Success is returned even when the pass fetched nothing, so WorkManager never retries
        // this run with backoff.
        return ListenableWorker.Result.success();
    }
}
