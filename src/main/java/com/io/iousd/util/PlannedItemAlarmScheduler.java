package com.io.iousd.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.receiver.PlannedItemAlarmReceiver;

import java.util.Calendar;
import java.util.Date;

/** يجدول تذكير بند مخطَّط (معلّق) في يوم استحقاقه ويلغيه. */
public final class PlannedItemAlarmScheduler {

    public static final String EXTRA_RECORD_ID = "planned_record_id";

    private PlannedItemAlarmScheduler() {}

    private static PendingIntent buildPendingIntent(Context context, String recordId) {
        Intent intent = new Intent(context, PlannedItemAlarmReceiver.class);
        intent.putExtra(EXTRA_RECORD_ID, recordId);
        // Same record id = same request code = the alarm is replaced or cancelled, never doubled.
        return PendingIntent.getBroadcast(context, recordId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Arms the reminder at the record's notify time on its date, for a planned (pending == TRUE)
     * record with reminders on; anything else, or a time already past, cancels it.
     */
    public static void schedule(Context context, WalletRecord record) {
        if (record.getId() == null) return;
        Date date = AppDateFormat.parse(record.getDate());
        if (!Boolean.TRUE.equals(record.getPending()) || !record.isNotifyEnabled() || date == null) {
            cancel(context, record.getId());
            return;
        }
        Calendar when = Calendar.getInstance();
        when.setTime(date);
        when.set(Calendar.HOUR_OF_DAY, record.getNotifyHour());
        when.set(Calendar.MINUTE, record.getNotifyMinute());
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        if (!when.after(Calendar.getInstance())) {
            cancel(context, record.getId());
            return;
        }
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        PendingIntent pi = buildPendingIntent(context, record.getId());
        // Without the exact-alarm permission (API 31+) the exact call would throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
        }
    }

    public static void cancel(Context context, String recordId) {
        if (recordId == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildPendingIntent(context, recordId);
        if (am != null) am.cancel(pi);
        pi.cancel();
    }

    /** Re-arms every planned record (after a restore). */
    public static void rescheduleAll(Context context) {
        for (WalletRecord r : PreferencesManager.loadWalletRecords(context)) {
            if (Boolean.TRUE.equals(r.getPending())) schedule(context, r);
        }
    }
}
