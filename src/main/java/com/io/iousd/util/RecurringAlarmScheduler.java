/*
 * Schedules and cancels one AlarmManager broadcast per recurring wallet template, aimed at
 * RecurringAlarmReceiver with the template id as an extra. computeNextTrigger derives the next
 * weekly or monthly time after a given moment, and scheduleNext feeds it the current time and
 * registers a one-shot alarm, falling back to an inexact one when exact alarms aren't permitted.
 * Because the PendingIntent is rebuilt from the id alone, cancel matches whatever scheduleNext
 * registered, and a later schedule replaces the earlier one. rescheduleAll re-registers every
 * enabled, non-exhausted template loaded from PreferencesManager.
 */
package com.io.iousd.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.receiver.RecurringAlarmReceiver;

import java.util.Calendar;

/** يجدول تذكيرات المعاملات المتكررة ويلغيها. */
public final class RecurringAlarmScheduler {

    /**
     * Key under which the template id travels on the broadcast intent.
     */
    public static final String EXTRA_TEMPLATE_ID = "recurring_template_id";

    private RecurringAlarmScheduler() {}

    private static int requestCodeFor(String templateId) {
        // نفس معرّف القالب = نفس PendingIntent = إلغاء مضمون.
        return templateId.hashCode();
    }

    private static PendingIntent buildPendingIntent(Context context, String templateId) {
        Intent intent = new Intent(context, RecurringAlarmReceiver.class);
        intent.putExtra(EXTRA_TEMPLATE_ID, templateId);
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing intent. FLAG_IMMUTABLE
        // satisfies the mutability flag that Android 12 and later require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCodeFor(templateId), intent, flags);
    }

    /**
     * يحسب موعد التذكير القادم بعد {@code after} لقالب معطى.
     */
    public static Calendar computeNextTrigger(RecurringWalletRecord record, Calendar after) {
        // Works on a clone so the caller's calendar isn't moved, then fixes the time of day to the
        // template's notify hour and minute with zero seconds.
        Calendar next = (Calendar) after.clone();
        next.set(Calendar.HOUR_OF_DAY, record.getNotifyHour());
        next.set(Calendar.MINUTE, record.getNotifyMinute());
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);

        // Any frequency other than "weekly" is handled as monthly.
        if ("weekly".equals(record.getFrequency())) {
            // Setting DAY_OF_WEEK stays within the current week; if that moment is not strictly
            // after the reference time, it moves one week ahead.
            next.set(Calendar.DAY_OF_WEEK, record.getDayOfWeek());
            if (!next.after(after)) next.add(Calendar.WEEK_OF_YEAR, 1);
        } else {
            // The day is clamped to the month's length, so day 31 in a 30-day month becomes 30.
            // After moving a month ahead, the clamp is applied again: day 31 clamped to 28 in
            // February becomes 31 in March.
            int maxDay = next.getActualMaximum(Calendar.DAY_OF_MONTH);
            next.set(Calendar.DAY_OF_MONTH, Math.min(record.getDayOfMonth(), maxDay));
            if (!next.after(after)) {
                next.add(Calendar.MONTH, 1);
                maxDay = next.getActualMaximum(Calendar.DAY_OF_MONTH);
                next.set(Calendar.DAY_OF_MONTH, Math.min(record.getDayOfMonth(), maxDay));
            }
        }
        return next;
    }

    /** يجدول التذكير القادم بدقة إن سُمح بالمنبهات الدقيقة، وإلا بموعد تقريبي. */
    public static void scheduleNext(Context context, RecurringWalletRecord record) {
        // Without an id there is no request code, so nothing is scheduled.
        if (record.getId() == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Calendar cal = computeNextTrigger(record, Calendar.getInstance());
        PendingIntent pi = buildPendingIntent(context, record.getId());

        // canScheduleExactAlarms exists only from Android 12 (S), hence the version check before
        // calling it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        }
    }

    /**
     * Rebuilds the same PendingIntent from the id to match the registered alarm, then cancels both
     * the alarm and the PendingIntent; the PendingIntent is cancelled even when AlarmManager is
     * unavailable.
     */
    public static void cancel(Context context, RecurringWalletRecord record) {
        if (record.getId() == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildPendingIntent(context, record.getId());
        if (am != null) am.cancel(pi);
        pi.cancel();
    }

    /** يعيد جدولة كل التذكيرات النشطة. */
    public static void rescheduleAll(Context context) {
        for (RecurringWalletRecord r : PreferencesManager.loadRecurringWalletRecords(context)) {
            if (!r.isNotifyEnabled() || r.isExhausted()) continue;
            scheduleNext(context, r);
        }
    }
}
