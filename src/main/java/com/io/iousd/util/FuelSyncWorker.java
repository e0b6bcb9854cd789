package com.io.iousd.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Runs a fuel sync: push changed fuel records, pull and apply what other
 * phones changed, then post the change notices. Retries when the sync
 * failed.
 */
public class FuelSyncWorker extends Worker {

    public FuelSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        FuelSyncEngine.Result result = FuelSyncEngine.syncBlocking(c);
        FuelSyncEngine.postChangeNotifications(c, result.notices);
        // Only ROUND_FAILED sets failed. A dropped link or an exhausted round cap ends as success,
        // so WorkManager does not retry those.
        return result.failed ? Result.retry() : Result.success();
    }
}
