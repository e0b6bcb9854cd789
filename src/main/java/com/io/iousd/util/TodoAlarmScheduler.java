package com.io.iousd.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.receiver.TodoAlarmReceiver;

import java.util.Calendar;
import java.util.Date;

/** يجدول تذكير مهمة واحدة (تاريخ + ساعة) ويلغيه. */
public final class TodoAlarmScheduler {

    /**
     * Key under which the task id travels on the broadcast intent.
     */
    public static final String EXTRA_TASK_ID = "todo_task_id";

    private TodoAlarmScheduler() {}

    /**
     * The same id always yields the same request code, so rebuilding the PendingIntent matches the
     * one already registered.
     */
    private static int requestCodeFor(String taskId) {
        return taskId.hashCode();
    }

    private static PendingIntent buildPendingIntent(Context context, String taskId) {
        Intent intent = new Intent(context, TodoAlarmReceiver.class);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(context, requestCodeFor(taskId), intent, flags);
    }

    /** يجدول تذكير المهمة إن لم يمضِ موعده بعد. */
    public static void schedule(Context context, TodoTask task) {
        if (task.getId() == null) return;
        // An unparseable due date leaves the task without an alarm.
        Date date = AppDateFormat.parse(task.getDueDate());
        if (date == null) return;

        // Date fields come from the due date; the time of day is replaced by the notify hour and
        // minute with zero seconds and milliseconds.
        Calendar when = Calendar.getInstance();
        when.setTime(date);
        when.set(Calendar.HOUR_OF_DAY, task.getNotifyHour());
        when.set(Calendar.MINUTE, task.getNotifyMinute());
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);

        // موعد مضى → لا نجدول.
        if (!when.after(Calendar.getInstance())) return;

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        PendingIntent pi = buildPendingIntent(context, task.getId());

        // canScheduleExactAlarms exists only from Android 12 (S). Without that permission an
        // inexact alarm is set; otherwise an exact one that also fires in idle mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when.getTimeInMillis(), pi);
        }
    }

    /**
     * Needs only the id: the PendingIntent is rebuilt from it, and both the alarm and the
     * PendingIntent are cancelled, the latter even if AlarmManager is unavailable.
     */
    public static void cancel(Context context, String taskId) {
        if (taskId == null) return;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = buildPendingIntent(context, taskId);
        if (am != null) am.cancel(pi);
        pi.cancel();
    }

    /** يجدول كل المهام القائمة التي فُعّل تذكيرها. */
    public static void rescheduleAll(Context context) {
        for (TodoTask t : PreferencesManager.loadTodoTasks(context)) {
            if (t.isDone() || t.isDeleted() || !t.isNotifyEnabled()) continue;
            schedule(context, t);
        }
    }
}
