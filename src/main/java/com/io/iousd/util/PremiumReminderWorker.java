package com.io.iousd.util;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.io.iousd.R;
import com.io.iousd.data.model.PremiumStatusResponse;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/** Posts the premium reminder notifications: one a few days before the tabs lock ("ending soon")
 *  and one just after they lock ("expired"). */
public class PremiumReminderWorker extends Worker {

    static final String KEY_EXPIRES_AT = "expires_at";
    static final String KEY_EXPIRED = "expired";

    public PremiumReminderWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context c = getApplicationContext();
        String expectedExpiry = getInputData().getString(KEY_EXPIRES_AT);
        boolean expired = getInputData().getBoolean(KEY_EXPIRED, false);

        // Only fire if this reminder still matches the user's current expiry (it may have been
        // renewed or replaced by a newer status since this work was enqueued).
        PremiumStatusResponse status = PremiumManager.getStatus(c);
        // Returning success rather than retry ends this stale work for good. A changed status
        // reschedules its own reminders through REPLACE.
        if (status == null || expectedExpiry == null || !expectedExpiry.equals(status.getExpiresAt())) {
            return Result.success();
        }

        Date expires = PremiumManager.parseDate(expectedExpiry);
        if (expires == null) return Result.success();
        String date = PremiumInfoDialog.displayDate(expectedExpiry);
        if (expired) {
            // This runs one minute after expiry, so isTabLocked already reports the tabs as locked
            // when the widgets repaint.
            PremiumManager.refreshWidgets(c);      // the tabs just locked — repaint the widgets now
            PremiumManager.postNotification(c,
                    AppLanguage.str(R.string.premium_expired_title),
                    AppLanguage.str(R.string.premium_expired_body, date), true);
        } else {
            long msLeft = expires.getTime() - System.currentTimeMillis();
            // The ending-soon work can run late; if expiry passed meanwhile, the expired work
            // posts instead.
            if (msLeft <= 0) return Result.success();
            // Round the remaining time to the nearest whole day, at least 1.
            int days = (int) Math.max(1, (msLeft + TimeUnit.HOURS.toMillis(12)) / TimeUnit.DAYS.toMillis(1));
            PremiumManager.postNotification(c,
                    AppLanguage.str(R.string.premium_ending_title),
                    AppLanguage.plural(R.plurals.premium_ending_body, days, days, date), true);
        }
        return Result.success();
    }
}
