package com.io.iousd.util;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Syncs the recipe book in the background and posts notifications for
 * changes made on other devices. A failed sync is retried.
 */
public class RecipeSyncWorker extends Worker {

    public RecipeSyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Blocking is acceptable here because Worker.doWork runs on a background thread.
        RecipeSyncEngine.Result result = RecipeSyncEngine.syncBlocking(ctx, true);

        // Announce anything that changed on other devices.
        RecipeSyncEngine.postChangeNotifications(ctx, result.notices);

        // Notices are posted even when the sync failed. Returning retry lets WorkManager
        // reschedule the work with backoff.
        return result.failed ? Result.retry() : Result.success();
    }
}
