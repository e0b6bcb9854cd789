/*
 * Runs as a daily WorkManager job that, on days 1 to 5 of a month, posts a single notification
 * summarising the previous month's income and expenses. doWork derives the previous month and
 * compares its year-month key with the one stored in JsonStore. It stops if the keys match, if the
 * wallet tab is locked or if that month has no records. Otherwise it stores the key first and then
 * posts the notification, whose tap opens MainActivity with an extra naming the tool. Nothing runs
 * until schedule has enqueued the periodic job.
 */
package com.io.iousd.tools;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.RecipeUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Meldet in den ersten Tagen eines Monats einmalig den Rückblick auf den Vormonat.
 */
public class MonthlyReportWorker extends Worker {

    private static final String WORK_NAME = "monthly_report";
    private static final String CHANNEL_ID = "monthly_report";

    /** Nach diesem Tag des Monats wird nicht mehr gemeldet. */
    private static final int LAST_DAY_TO_NOTIFY = 5;

    /**
     * Example stored value: December 2023 is kept as "2023-11".
     */
    private static final String FILE = "monthly_report";
    private static final String KEY_NOTIFIED = "notified_month";   // Jahr-Monat, Monat ab 0
    /**
     * Serves both as the notification id and as the PendingIntent request code; posting again with
     * this id replaces an earlier notification.
     */
    private static final int NOTIFY_ID = 970;

    public MonthlyReportWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    public static void schedule(Context context) {
        /* Tägliche Prüfung; KEEP lässt eine bestehende Planung unverändert. */
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP,
                        new PeriodicWorkRequest.Builder(MonthlyReportWorker.class,
                                1, TimeUnit.DAYS).build());
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        Calendar today = Calendar.getInstance();
        // Later days end the run at once, so with one run per day each month gets up to five
        // chances.
        if (today.get(Calendar.DAY_OF_MONTH) > LAST_DAY_TO_NOTIFY) return Result.success();

        /* Wird für den abgeschlossenen Vormonat gerechnet. */
        Calendar target = (Calendar)today.clone();
        // Days 1 to 5 exist in every month, so the day never clamps; running on 3 January 2025
        // yields key "2024-11".
        target.add(Calendar.MONTH, -1);
        String key = target.get(Calendar.YEAR) + "-" + target.get(Calendar.MONTH);

        // A matching key means the month was already handled. Every exit returns success, so
        // WorkManager never retries.
        if (key.equals(JsonStore.getString(context, FILE, KEY_NOTIFIED))) return Result.success();

        /* Gesperrter Wallet-Tab: weder melden noch als gemeldet merken. */
        if (PremiumManager.isTabLocked(context, "wallet")) return Result.success();

        MonthlyReport report = MonthlyReport.build(context,
                target.get(Calendar.YEAR), target.get(Calendar.MONTH));
        // Nothing is stored for an empty month, so later runs within the five days check it again.
        if (report.isEmpty()) return Result.success();   // leerer Monat: keine Meldung

        /* Merker vor der Meldung setzen, damit höchstens einmal gemeldet wird. */
        JsonStore.putString(context, FILE, KEY_NOTIFIED, key);
        notify(context, report);
        return Result.success();
    }

    private static void notify(Context context, MonthlyReport report) {
        /* Ohne Benachrichtigungsrecht still abbrechen. */
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        // Creating a channel whose id already exists only updates its name, so doing it before
        // every post is harmless.
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_monthly_report), NotificationManager.IMPORTANCE_DEFAULT));
        }

        /* Ein Tipp öffnet die App mit dem Werkzeug "monthly_report". */
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TOP
        // brings an existing MainActivity forward instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("open_tool", "monthly_report");
        // UPDATE_CURRENT replaces the extras of a pending intent with the same request code;
        // IMMUTABLE keeps receivers from altering the intent.
        PendingIntent pi = PendingIntent.getActivity(context, NOTIFY_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(AppLanguage.str(R.string.report_notification_title,
                        RecipeUtils.monthName(report.month)))
                .setContentText(AppLanguage.str(R.string.report_notification_text,
                        WalletAdapter.usdText(report.income), WalletAdapter.usdText(report.expense)))
                .setAutoCancel(true)
                .setContentIntent(pi);

        // Posted through NotificationManagerCompat on the channel created above, using the same
        // fixed id.
        NotificationManagerCompat.from(context).notify(NOTIFY_ID, builder.build());
    }
}
