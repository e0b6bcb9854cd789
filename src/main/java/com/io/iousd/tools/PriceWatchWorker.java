package com.io.iousd.tools;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Fetches every price an alert or a widget needs and runs the alert check.
 * Scheduled by {@link PriceWatch#schedule}.
 */
public class PriceWatchWorker extends Worker {

    public PriceWatchWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // Feed failures are absorbed inside fetchBlocking, so the worker always reports success
        // and is never retried.
        PriceSnapshot snap = PriceWatch.fetchBlocking(ctx);
        PriceWatch.checkAlerts(ctx, snap);
        return Result.success();
    }
}
