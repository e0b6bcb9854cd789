package com.io.iousd.tools;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.local.VehicleStore;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.OilReminder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Car Care — stores service items and their date-based reminders.
 * Reminder alarms fire 3 days before and on the day due, at 10:00.
 */
public final class CarCare {

    private CarCare() {}

    private static final String CHANNEL_ID = "car_care_reminders";
    private static final String FILE = "car_care";
    private static final String KEY_ITEMS = "items";

    /**
     * These keys are shared with CarCareAlarmReceiver, which reads them back.
     */
    static final String EXTRA_ID = "car_care_id";
    static final String EXTRA_DUE = "car_care_due";
    // Reminding window (days before the due date).
    static final int REMIND_DAYS_BEFORE = 3;
    static final int SOON_DAYS = 14;
    /** A km target this close to the odometer gets its "soon" alert. */
    static final int SOON_KM = 500;

    /** The live items: retired ones are left out. */
    public static ArrayList<CarCareItem> load(Context context) {
        ArrayList<CarCareItem> items = loadRaw(context);
        items.removeIf(item -> item.retired);
        return items;
    }

    /** Every stored item, retired ones included (what the vehicle sync keeps in step). */
    public static ArrayList<CarCareItem> loadRaw(Context context) {
        return JsonStore.loadList(context, FILE, KEY_ITEMS, CarCareItem.class);
    }

    public static CarCareItem find(Context context, String id) {
        for (CarCareItem item : load(context)) if (item.id.equals(id)) return item;
        return null;
    }

    /** Insert or replace by id; mints an id for new items, then (re)schedules the alarms. */
    public static void save(Context context, CarCareItem item) {
        // A null id marks a new item; an existing id is kept so its alarms can be found and
        // cancelled.
        if (item.id == null) item.id = UUID.randomUUID().toString();
        ArrayList<CarCareItem> items = loadRaw(context);
        boolean replaced = false;
        // There is no break, so every entry with this id is replaced, not just the first.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).id.equals(item.id)) { items.set(i, item); replaced = true; }
        if (!replaced) items.add(item);
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        // Cancelling first drops alarms for the old due date. schedule only arms times still in
        // the future.
        cancel(context, item.id);
        schedule(context, item);
    }

    /** Wholesale-replaces items, then (re)arms their reminders. */
    public static void replaceAll(Context context, ArrayList<CarCareItem> items) {
        // Old ids are cancelled before the overwrite, since afterwards they are no longer known.
        // Items dropped by the new list would otherwise keep firing.
        for (CarCareItem old : load(context)) cancel(context, old.id);
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        rescheduleAll(context);
    }

    /** Stores the merged list from the vehicle sync and re-arms only the items it changed. */
    public static void saveFromSync(Context context, ArrayList<CarCareItem> items, Set<String> changedIds) {
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        for (String id : changedIds) cancel(context, id);
        for (CarCareItem item : items) {
            if (changedIds.contains(item.id) && !item.retired) schedule(context, item);
        }
    }

    public static void delete(Context context, String id) {
        ArrayList<CarCareItem> items = loadRaw(context);
        // Removal runs backwards so removing index i does not shift entries not yet visited.
        for (int i = items.size() - 1; i >= 0; i--) if (items.get(i).id.equals(id)) items.remove(i);
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        cancel(context, id);
    }

    // ── Recurrence ──

    /** Next due date = last service date + N months, clamped to that month's end (31 jan → 28 feb). */
    public static String computeNextDate(String lastYmd, int intervalMonths) {
        // A non-positive interval or an unparseable date returns null, which leaves the item
        // undated with no alarms.
        if (intervalMonths <= 0) return null;
        Date base = AppDateFormat.parse(lastYmd);
        if (base == null) return null;
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        c.add(Calendar.MONTH, intervalMonths); // Calendar clamps 31 jan + 1 mo → 28/29 feb
        return AppDateFormat.format(c.getTime());
    }

    /** Record a service: log the entry, then advance last + next (date rule only). */
    public static void markDone(Context context, CarCareItem item, String date, long km,
                                String cost, String notes) {
        CarCareItem.Entry e = new CarCareItem.Entry();
        e.date = date;
        e.km = km;
        e.cost = cost;
        e.notes = notes;
        // History is kept newest first.
        item.history.add(0, e);
        item.lastDate = date;
        // A km of 0 or less leaves the previous odometer reading in place.
        if (km > 0) item.lastKm = km;
        item.nextDate = computeNextDate(date, item.intervalMonths);
        save(context, item); // re-schedules the alarms for the new next_date
    }

    /** Days from today to the due date (negative = overdue); null when undated. */
    public static Long daysLeft(CarCareItem item) {
        Date due = AppDateFormat.parse(item.nextDate);
        if (due == null) return null;
        // Both ends are set to midnight so the time of day does not matter. Rounding absorbs 23-
        // or 25-hour days: 0.958 days rounds to 1.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
        Calendar d = Calendar.getInstance();
        d.setTime(due);
        d.set(Calendar.HOUR_OF_DAY, 0); d.set(Calendar.MINUTE, 0);
        d.set(Calendar.SECOND, 0); d.set(Calendar.MILLISECOND, 0);
        return Math.round((d.getTimeInMillis() - today.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    // ── Notifications (alarms at 10:00) ──

    private static PendingIntent alarmIntent(Context context, String id, boolean due) {
        Intent intent = new Intent(context, CarCareAlarmReceiver.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_DUE, due);
        // "|due" and "|before" give two distinct request codes per item, so both alarms coexist.
        // cancel must rebuild exactly these keys.
        return PendingIntent.getBroadcast(context, (id + (due ? "|due" : "|before")).hashCode(),
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Alarms on due-3d and due day at 10:00 — only for notifying items with a future due date. */
    public static void schedule(Context context, CarCareItem item) {
        if (!item.notify) return;
        Date due = AppDateFormat.parse(item.nextDate);
        if (due == null) return;
        Calendar dueDay = Calendar.getInstance();
        dueDay.setTime(due);
        dueDay.set(Calendar.HOUR_OF_DAY, 10);
        dueDay.set(Calendar.MINUTE, 0);
        dueDay.set(Calendar.SECOND, 0);
        dueDay.set(Calendar.MILLISECOND, 0);
        // Example: an item due in 2 days has its 3-days-before time already past, so only the
        // due-day alarm is armed.
        Calendar before = (Calendar) dueDay.clone();
        before.add(Calendar.DAY_OF_MONTH, -REMIND_DAYS_BEFORE);
        Calendar now = Calendar.getInstance();
        if (before.after(now)) setAlarm(context, before.getTimeInMillis(), alarmIntent(context, item.id, false));
        if (dueDay.after(now)) setAlarm(context, dueDay.getTimeInMillis(), alarmIntent(context, item.id, true));
    }

    private static void setAlarm(Context context, long triggerAtMillis, PendingIntent intent) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;
        // On Android 12+, exact alarms need user permission. Without it the inexact call is used
        // and may fire late rather than throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !am.canScheduleExactAlarms()) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, intent);
        }
    }

    public static void cancel(Context context, String id) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (boolean due : new boolean[]{false, true}) {
            PendingIntent intent = alarmIntent(context, id, due);
            if (am != null) am.cancel(intent);
            // The PendingIntent is also cancelled, not just the alarm, so a stale
            // FLAG_UPDATE_CURRENT instance is not reused.
            intent.cancel();
        }
    }

    /** Re-arm every item's alarms. */
    public static void rescheduleAll(Context context) {
        // There is no cancel first. Rebuilding the same request codes replaces each pending alarm
        // rather than duplicating it.
        for (CarCareItem item : load(context)) schedule(context, item);
    }

    /**
     * Km-based alerts, run by the periodic oil check: once when an item's km target comes within
     * SOON_KM of its vehicle's odometer, once more when it is reached. The target each alert was
     * posted for is remembered, so a new target alerts again.
     */
    public static void checkKm(Context context) {
        synchronized (VehicleStore.LOCK) {
            ArrayList<CarCareItem> items = loadRaw(context);
            boolean changed = false;
            for (CarCareItem item : items) {
                long target = item.nextKm();
                if (item.retired || !item.notify || target <= 0 || item.vehicle == null) continue;
                VehicleStore.Odometer odo = VehicleStore.odometer(context, item.vehicle);
                if (!odo.hasReading()) continue;
                long left = target - Math.round(odo.totalKm());
                String km = OilReminder.km(target) + " " + AppLanguage.str(R.string.km);
                if (left <= 0 && item.kmDueNotifiedFor != target) {
                    if (post(context, item, AppLanguage.str(R.string.car_due_today, km))) {
                        item.kmDueNotifiedFor = target;
                        changed = true;
                    }
                } else if (left > 0 && left <= SOON_KM && item.kmSoonNotifiedFor != target) {
                    if (post(context, item, AppLanguage.str(R.string.car_next, km))) {
                        item.kmSoonNotifiedFor = target;
                        changed = true;
                    }
                }
            }
            if (changed) JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        }
    }

    /** Notification for one reminder fire: "due today" or "due in 3 days". */
    static void showReminder(Context context, CarCareItem item, boolean due) {
        post(context, item, due ? AppLanguage.str(R.string.car_due_today, item.nextDate)
                : AppLanguage.str(R.string.car_due_in_days, REMIND_DAYS_BEFORE, item.nextDate));
    }

    /** Posts an item's reminder; false when notifications aren't permitted. */
    private static boolean post(Context context, CarCareItem item, String body) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_car_care), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("open_tool", "car_care");
        // Request code and notification id are keyed on the item id.
        PendingIntent pi = PendingIntent.getActivity(context, ("car|" + item.id).hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = CarCareItem.icon(item.type) + " " + item.displayName() + " · " + item.vehicle;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(context).notify(("car|" + item.id).hashCode(), builder.build());
        return true;
    }
}
