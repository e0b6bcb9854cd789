package com.io.iousd.tools;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/** Background path of medicine sync — same engine as the direct one; posts
 * the resulting change notifications and retries on failure. */
public class MedicineSyncWorker extends Worker {

    public MedicineSyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        MedicineSyncEngine.Result result = MedicineSyncEngine.syncBlocking(ctx);
        MedicineSyncEngine.postChangeNotifications(ctx, result.notices);
        // A failed sync is retried by WorkManager with backoff. A stopped sync, such as a dropped
        // link, counts as success.
        return result.failed ? Result.retry() : Result.success();
    }
}
