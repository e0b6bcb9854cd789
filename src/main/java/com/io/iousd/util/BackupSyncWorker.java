/*
 * Schedules and runs one hourly WorkManager job that syncs each data module in turn and posts the
 * change notifications each sync returns. schedule() cancels jobs registered under the older
 * per-module names and enqueues this job under a single unique name, so repeated calls at startup
 * neither duplicate nor restart it. doWork() calls the module syncs in a fixed order and folds
 * their failure flags into one result.
 */
package com.io.iousd.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.io.iousd.tools.MedicineSyncEngine;

import java.util.concurrent.TimeUnit;

// One background job to own hourly cloud backup for every module.
// Each module runs its own sync; any failure makes the whole job retry.
public class BackupSyncWorker extends Worker {

    private static final String WORK_NAME = "backup_sync_hourly";
    /**
     * Every schedule() call cancels unique work under each of these names, so no job keeps running
     * beside the combined one.
     */
    private static final String[] OLD_WORK_NAMES = {
            "todo_sync_periodic",
            "todo_sync_periodic_v2",
            "wallet_sync_periodic",
            "recipe_sync_periodic",
            "medicine_sync_periodic",
            "fuel_sync_periodic",
    };

    public BackupSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx.getApplicationContext());
        for (String oldName : OLD_WORK_NAMES) {
            wm.cancelUniqueWork(oldName);
        }
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .build();
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(
                BackupSyncWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        // KEEP leaves an already enqueued job untouched, so repeated calls don't reset the hourly
        // timer, but edits to the period or constraints above also don't reach a job that is
        // already scheduled.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // The result is OR-ed with each later flag instead of returning early, so one failing
        // module still lets the others sync and post their notifications.
        boolean failed = TodoSyncWorker.syncAll(ctx);

        WalletSyncEngine.Result wallet = WalletSyncEngine.syncBlocking(ctx, true);
        WalletSyncEngine.postChangeNotifications(ctx, wallet.notices);
        failed |= wallet.failed;

        RecipeSyncEngine.Result recipe = RecipeSyncEngine.syncBlocking(ctx, true);
        RecipeSyncEngine.postChangeNotifications(ctx, recipe.notices);
        failed |= recipe.failed;

        MedicineSyncEngine.Result medicine = MedicineSyncEngine.syncBlocking(ctx);
        MedicineSyncEngine.postChangeNotifications(ctx, medicine.notices);
        failed |= medicine.failed;

        FuelSyncEngine.Result fuel = FuelSyncEngine.syncBlocking(ctx);
        FuelSyncEngine.postChangeNotifications(ctx, fuel.notices);
        failed |= fuel.failed;

        // Retry re-runs the whole job later, so modules that succeeded this time sync again too.
        return failed ? Result.retry() : Result.success();
    }
}
