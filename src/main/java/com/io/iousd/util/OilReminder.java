package com.io.iousd.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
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
import com.io.iousd.data.local.VehicleStore;
import com.io.iousd.data.model.VehicleProfile;
import com.io.iousd.tools.CarCare;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Car maintenance alerts — oil change and car care — checked periodically in
 * the background and announced as notifications.
 */
public final class OilReminder {

    /** {@link Status#state}: a projection is available. */
    public static final int READY = 0;
    /**
     * No profile was found, or its oil interval is not positive. Checked first, so this state wins
     * over every other missing input.
     */
    public static final int NEEDS_INTERVAL = 1;
    /**
     * The interval is known but the odometer has no reading yet. Only intervalKm is filled in.
     */
    public static final int NEEDS_ODOMETER = 2;
    /**
     * A reading exists but kmPerLiter is not positive. currentKm and estimated are already filled
     * in.
     */
    public static final int NEEDS_TEST = 3;
    /** The "last change km" isn't set yet — without it the next change can't be projected. */
    public static final int NEEDS_LAST_CHANGE = 4;

    private static final String CHANNEL_ID = "oil_change";
    private static final String WORK_NAME = "oil_reminder_periodic";

    /** While one change is pending, repeat the notification at most this often. */
    private static final long REPEAT_DAYS = 3;

    private OilReminder() {}

    /**
     * Current state of one vehicle's next change, derived from its oil interval,
     * the last change km and the odometer.
     */
    public static Status status(Context ctx, String profileName) {
        // The checks run in a fixed order and the first missing input decides the state. Each step
        // fills the fields it can, so a partial Status still shows what is known.
        Status out = new Status();
        VehicleProfile profile = VehicleStore.profileFor(ctx, profileName);
        VehicleStore.Odometer odo = VehicleStore.odometer(ctx, profileName);
        if (profile == null || profile.oilIntervalKm <= 0) {
            out.state = NEEDS_INTERVAL;
            return out;
        }
        out.intervalKm = profile.oilIntervalKm;
        if (!odo.hasReading()) {
            out.state = NEEDS_ODOMETER;
            return out;
        }
        out.currentKm = odo.totalKm();
        out.estimated = odo.isEstimated();
        if (odo.kmPerLiter <= 0) {
            out.state = NEEDS_TEST;
            return out;
        }
        // A lastOilKm of 0 is treated as "not set", so a change recorded at km 0 cannot be
        // projected.
        if (profile.lastOilKm <= 0) {
            out.state = NEEDS_LAST_CHANGE;
            return out;
        }
        out.state = READY;
        // Example: last change at 50,000, interval 10,000, gives due at 60,000. At 61,200 km,
        // remainingKm is -1,200 (overdue) and drivenSinceChange is 11,200.
        out.dueKm = profile.lastOilKm + profile.oilIntervalKm;
        out.remainingKm = out.dueKm - out.currentKm;
        out.drivenSinceChange = out.currentKm - profile.lastOilKm;
        return out;
    }

    /** Projection snapshot for one vehicle. */
    public static class Status {
        public int state;
        public double intervalKm;
        /** Last known distance now (the km interpolated past the last check, if estimated). */
        public double currentKm;
        /** True when {@link #currentKm} is interpolated between the last check and now. */
        public boolean estimated;
        public double dueKm;
        public double remainingKm;
        /** Distance covered since the last change. */
        public double drivenSinceChange;

        /** True when the next change is on (or past) the odometer reading. */
        public boolean isDue() {
            return state == READY && remainingKm <= 0;
        }
    }

    /** Periodic job (see {@link CheckWorker}). */
    public static void check(Context ctx) {
        long now = System.currentTimeMillis();
        long repeatMs = TimeUnit.DAYS.toMillis(REPEAT_DAYS);
        for (VehicleProfile p : VehicleStore.loadProfiles(ctx)) {
            // The id keys the notified-at timestamp and the name keys the status and notification
            // id, so a profile missing either is skipped.
            if (!p.oilAlert || p.id == null || p.name == null) continue;
            Status s = status(ctx, p.name);
            if (!s.isDue()) {
                // No longer due: clear the notice, so the NEXT due change
                // re-alerts immediately instead of waiting out REPEAT_DAYS.
                if (VehicleStore.getOilNotifiedAt(ctx, p.id) > 0) {
                    VehicleStore.setOilNotifiedAt(ctx, p.id, 0L);
                }
                continue;
            }
            long lastAt = VehicleStore.getOilNotifiedAt(ctx, p.id);
            // A lastAt of 0 means never notified, or cleared when the change stopped being due.
            // Otherwise the alert repeats only after 3 days (259,200,000 ms).
            if (lastAt > 0 && now - lastAt < repeatMs) continue;
            // The time is stored only when a notification was posted. Without permission, every
            // tick tries again.
            if (notify(ctx, p, s)) {
                VehicleStore.setOilNotifiedAt(ctx, p.id, now);
            }
        }
        // The same periodic tick announces the car care alerts — one worker.
        CarCare.checkKm(ctx);
    }

    /** Start the periodic check (idempotent). */
    public static void schedule(Context ctx) {
        // With KEEP, an already enqueued job stays as it is. Changing the 12-hour period here has
        // no effect until that work is cancelled.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(CheckWorker.class, 12, TimeUnit.HOURS).build();
        WorkManager.getInstance(ctx.getApplicationContext())
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Drop this vehicle's alert. */
    public static void cancelNotification(Context ctx, String profileName) {
        NotificationManagerCompat.from(ctx).cancel(notificationId(profileName));
    }

    /**
     * Lowercasing with Locale.ROOT keeps the id the same in every locale. Names that differ only
     * in case share one notification.
     */
    private static int notificationId(String profileName) {
        return ("oil|" + profileName.toLowerCase(Locale.ROOT)).hashCode();
    }

    /**
     * Returns false only when POST_NOTIFICATIONS is not granted. The caller then leaves the
     * timestamp unset.
     */
    private static boolean notify(Context ctx, VehicleProfile p, Status s) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, AppLanguage.str(R.string.channel_oil_change), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(ctx, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("widget_target", "fuel_oil");
        open.putExtra("widget_category", p.name);
        int id = notificationId(p.name);
        // Using the notification id as the request code keeps one PendingIntent per vehicle.
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = AppLanguage.str(R.string.oil_notify_title,
                (p.icon != null ? p.icon : "🚗") + " " + p.name);
        // A remainingKm of exactly 0 uses the "due" text. A negative value uses the "over" text,
        // with the overdue distance made positive.
        String text = s.remainingKm < 0
                ? AppLanguage.str(R.string.oil_notify_text_over, km(s.drivenSinceChange), km(-s.remainingKm))
                : AppLanguage.str(R.string.oil_notify_text_due, km(s.drivenSinceChange));
        // Prefixed with a right-to-left mark.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("\u200f" + title)
                .setContentText("\u200f" + text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("\u200f" + text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(ctx).notify(id, b.build());
        return true;
    }

    /** Whole km, digit-grouped. */
    public static String km(double value) {
        // Locale.US gives plain ASCII digits with no grouping before group() is applied. For
        // example, 1234.5 becomes "1235".
        return com.io.iousd.util.MoneyFormat.group(
                String.format(Locale.US, "%.0f", value));
    }

    /** Periodic worker — checks every due vehicle, re-alerts every {@link #REPEAT_DAYS}. */
    public static class CheckWorker extends Worker {
        public CheckWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            // This always reports success, so a tick is never retried. The next check comes from
            // the periodic schedule.
            check(getApplicationContext());
            return Result.success();
        }
    }
}
