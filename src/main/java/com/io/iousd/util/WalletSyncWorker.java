package com.io.iousd.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Syncs the linked wallet in the background and posts notifications for changes made on other
 * devices. A failed sync is retried.
 */
public class WalletSyncWorker extends Worker {

    public WalletSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        WalletSyncEngine.Result result = WalletSyncEngine.syncBlocking(ctx, true);
        // Notices are posted even when a later round failed.
        WalletSyncEngine.postChangeNotifications(ctx, result.notices);
        return result.failed ? Result.retry() : Result.success();
    }
}
