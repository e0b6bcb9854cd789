package com.io.iousd.util;

import android.content.Context;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Planifie la synchronisation périodique ToDo (toutes les 15 min,
 * réseau requis). L'ancien travail unique (todo_sync_periodic) est
 * annulé au profit du nouveau nom.
 */
public final class TodoSyncScheduler {

    private static final String LEGACY_WORK_NAME = "todo_sync_periodic";
    private static final String WORK_NAME = "todo_sync_periodic_v2";
    // 15 min : intervalle minimal des travaux périodiques WorkManager.
    private static final long INTERVAL_MINUTES = 15;

    private TodoSyncScheduler() {}

    public static void schedule(Context ctx) {
        WorkManager wm = WorkManager.getInstance(ctx);
        // Removes the job under the old name so two periodic syncs do not run side by side.
        wm.cancelUniqueWork(LEGACY_WORK_NAME);
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                TodoSyncWorker.class, INTERVAL_MINUTES, TimeUnit.MINUTES)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .build();
        // KEEP leaves existing work untouched, so repeated calls neither reset the period nor
        // apply a changed request under this name.
        wm.enqueueUniquePeriodicWork(WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP, req);
    }
}
