/*
 * Schedules, cancels and posts date reminders for tool items. schedule sets one alarm per lead
 * time at 10:00 that many days before the date, each a broadcast PendingIntent to
 * ToolReminderReceiver. It records the armed lead times in shared preferences under "kind|id", and
 * cancel reads that record back to rebuild and cancel the same intents. schedule always cancels
 * first, so the alarms recorded for an item are the ones from its latest call. show posts a
 * notification keyed by kind and id, so each item has at most one at a time.
 */
package com.io.iousd.tools;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Date reminders of the tools (kind "debt" / "document"): one alarm at 10:00 per lead time before
 * the date, fired to ToolReminderReceiver, which hands it back to the kind's onReminder.
 */
public final class ToolReminders {

    /**
     * These extras are read back by ToolReminderReceiver to route the alarm to its kind.
     */
    static final String EXTRA_KIND = "tool_kind";
    static final String EXTRA_ID = "tool_id";
    static final String EXTRA_DATE = "tool_date";
    // Which lead times are armed per kind|id, so cancel finds every alarm of an item.
    private static final String PREFS = "tool_reminders";

    private ToolReminders() {}

    /** Days from today to the date (negative = past); null when the date is unreadable. */
    public static Long daysUntil(String date) {
        Date d = AppDateFormat.parse(date);
        if (d == null) return null;
        Calendar day = Calendar.getInstance();
        day.setTime(d);
        // Rounding absorbs 23- or 25-hour days around clock changes.
        return Math.round((midnight(day).getTimeInMillis() - midnight(Calendar.getInstance()).getTimeInMillis())
                / (double) TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Mutates the given calendar and returns it, so calls can be chained.
     */
    private static Calendar midnight(Calendar c) {
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** "today" / "tomorrow" / "in 5 days", for the reminder sentences. */
    public static String whenText(Long days) {
        if (days == null) return "";
        // Past dates read as "today" too, because any count at or below zero falls in this branch.
        if (days <= 0) return AppLanguage.str(R.string.tool_when_today);
        if (days == 1) return AppLanguage.str(R.string.tool_when_tomorrow);
        return AppLanguage.plural(R.plurals.tool_when_in_days, days.intValue(), days.intValue());
    }

    private static PendingIntent alarmIntent(Context context, String kind, String id, String date, int daysBefore) {
        Intent intent = new Intent(context, ToolReminderReceiver.class);
        intent.putExtra(EXTRA_KIND, kind);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_DATE, date);
        // The request code hashes kind, id and lead time, so the alarms of one item stay distinct
        // and do not replace each other.
        return PendingIntent.getBroadcast(context, (kind + "|" + id + "|" + daysBefore).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Replaces the item's alarms with one per lead time; times already past are skipped. */
    public static void schedule(Context context, String kind, String id, String date, int... daysBefore) {
        // Cancelling first means a changed date or a shorter list of lead times leaves no stale
        // alarm behind.
        cancel(context, kind, id);
        Date due = AppDateFormat.parse(date);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (due == null || am == null) return;
        StringBuilder armed = new StringBuilder();
        for (int before : daysBefore) {
            Calendar at = Calendar.getInstance();
            at.setTime(due);
            // Sets 10:00:00 on the due day, then steps back; a lead time of 3 gives 10:00 three
            // days before the date.
            midnight(at).set(Calendar.HOUR_OF_DAY, 10);
            at.add(Calendar.DAY_OF_MONTH, -before);
            // A time not strictly after now is skipped and not recorded, so only alarms that can
            // still fire are listed.
            if (!at.after(Calendar.getInstance())) continue;
            PendingIntent pi = alarmIntent(context, kind, id, date, before);
            // Without the exact-alarm permission (API 31+) the exact call would throw.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // The inexact fallback may fire later than 10:00.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), pi);
            }
            // The record is a comma list of lead times, such as "7,1".
            armed.append(armed.length() > 0 ? "," : "").append(before);
        }
        // When nothing was armed no record is written; cancel has already removed the old one.
        if (armed.length() > 0) prefs(context).edit().putString(kind + "|" + id, armed.toString()).apply();
    }

    public static void cancel(Context context, String kind, String id) {
        String armed = prefs(context).getString(kind + "|" + id, null);
        if (armed == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String before : armed.split(",")) {
            // The date is left null because extras are not part of PendingIntent matching; the
            // same receiver and request code find the armed intent.
            PendingIntent pi = alarmIntent(context, kind, id, null, Integer.parseInt(before));
            if (am != null) am.cancel(pi);
            pi.cancel();
        }
        prefs(context).edit().remove(kind + "|" + id).apply();
    }

    /** Posts the reminder; a tap opens the tool. One notification per item, replaced on refire. */
    public static void show(Context context, String kind, String id, String channelId, int channelNameRes,
                            String title, String text, String openTool) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(channelId,
                    AppLanguage.str(channelNameRes), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The same key serves as notification id and request code, so a later lead time replaces
        // the earlier notification of that item.
        int key = (kind + "|" + id).hashCode();
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra(MainActivity.EXTRA_OPEN_TOOL, openTool);
        PendingIntent pi = PendingIntent.getActivity(context, key, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(context).notify(key, builder.build());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
