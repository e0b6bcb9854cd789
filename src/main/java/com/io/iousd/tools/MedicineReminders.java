/*
 * Keeps a list of medicines, their taken-dose records and collapsed person names in one JsonStore
 * file under separate keys, and turns each time of an enabled medicine into one pending system
 * alarm for its next active day. Methods that change medicines or doses run under
 * MedicineSyncEngine.LOCK, write the list and then report a local change to MedicineSyncEngine;
 * the silent savers only write. Alarms, snoozes, action buttons and notifications are addressed by
 * hashes of the medicine id and time, so cancel and markTaken can rebuild the same PendingIntents
 * and notification ids later. Each alarm covers a single occurrence, so scheduleNext has to be
 * called again for the next one, and a medicine's old alarms must be cancelled from its stored
 * times before those times are replaced.
 */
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
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/** Stores medicines, schedules a system alarm per time (plus 10-min snooze), raises reminder notifications and tracks which doses were taken. */
public final class MedicineReminders {

    /**
     * Every alarm and action intent carries the medicine id and its time string under these keys.
     */
    static final String EXTRA_ID = "medicine_id";
    static final String EXTRA_TIME = "medicine_time";
    /**
     * Each action marks one kind of broadcast sent to MedicineAlarmReceiver: a due reminder, the
     * Taken button or the Snooze button.
     */
    static final String ACTION_REMIND = "com.io.iousd.MEDICINE_REMIND";
    static final String ACTION_TAKEN = "com.io.iousd.MEDICINE_TAKEN";
    static final String ACTION_SNOOZE = "com.io.iousd.MEDICINE_SNOOZE";

    /**
     * Medicines, taken doses and collapsed person names are stored in this single file, each under
     * its own key below.
     */
    private static final String FILE = "medicines";
    private static final String KEY_MEDICINES = "medicines";
    private static final String KEY_TAKEN = "taken";
    private static final int SNOOZE_MINUTES = 10;

    private static final String CHANNEL_ID = "medicine_reminders";
    /** Separate channel for reminders with sound off — a channel can't change sound at runtime, so off-sound gets its own. */
    private static final String CHANNEL_SILENT = "medicine_reminders_silent";

    private MedicineReminders() {
    }

    /**
     * Builds a new list from the store on each call, so changes to it are kept only when passed
     * back to a save method.
     */
    public static ArrayList<Medicine> load(Context context) {
        return JsonStore.loadList(context, FILE, KEY_MEDICINES, Medicine.class);
    }

    /**
     * Writes the list and then reports a local change; saveSilently does the same write without
     * reporting one.
     */
    private static void saveMedicines(Context context, ArrayList<Medicine> medicines) {
        saveSilently(context, medicines);
        MedicineSyncEngine.onLocalChanged(context);
    }

    /** File write only, without notifying the sync engine of a local change. */
    static void saveSilently(Context context, ArrayList<Medicine> medicines) {
        JsonStore.saveList(context, FILE, KEY_MEDICINES, medicines);
    }

    private static void saveTaken(Context context, ArrayList<TakenDose> taken) {
        saveTakenSilently(context, taken);
        MedicineSyncEngine.onLocalChanged(context);
    }

    static void saveTakenSilently(Context context, ArrayList<TakenDose> taken) {
        JsonStore.saveList(context, FILE, KEY_TAKEN, taken);
    }

    /**
     * Scans a freshly loaded list and returns null when no id matches; the medicine returned is
     * kept only once it goes back through save.
     */
    public static Medicine find(Context context, String id) {
        for (Medicine m : load(context)) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    /** Saves a medicine (assigning an id when new) and (re)schedules its reminders. */
    public static void save(Context context, Medicine medicine) {
        synchronized (MedicineSyncEngine.LOCK) {
            if (medicine.id == null) {
                medicine.id = UUID.randomUUID().toString();
            }
            // Times are kept sorted in the stored list; the same strings later feed the alarm
            // request codes and notification ids.
            Collections.sort(medicine.times);
            ArrayList<Medicine> list = load(context);
            Medicine old = null;
            // There is no break, so every entry with this id is replaced, and old ends up as the
            // last match.
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).id.equals(medicine.id)) {
                    old = list.get(i);
                    list.set(i, medicine);
                }
            }
            if (old == null) {
                list.add(medicine);
            } else {
                // The previous version's alarms are cancelled using its own times, so a time that
                // was removed or changed stops firing; the new times are then scheduled below.
                cancel(context, old);
            }
            saveMedicines(context, list);
            schedule(context, medicine);
        }
    }

    public static void delete(Context context, String id) {
        synchronized (MedicineSyncEngine.LOCK) {
            ArrayList<Medicine> list = load(context);
            // The loop runs backwards so that removing index i does not shift entries it has yet
            // to visit.
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).id.equals(id)) {
                    cancel(context, list.get(i));
                    list.remove(i);
                }
            }
            saveMedicines(context, list);
        }
    }

    /** Replaces the whole medicine set. */
    public static void replaceAll(Context context, ArrayList<Medicine> medicines, ArrayList<TakenDose> taken) {
        synchronized (MedicineSyncEngine.LOCK) {
            // Alarms are cancelled from the list still in the store, before it is overwritten, so
            // medicines missing from the new set leave no pending alarms.
            for (Medicine m : load(context)) {
                cancel(context, m);
            }
            saveMedicines(context, medicines);
            if (taken != null) {
                saveTaken(context, taken);
            }
            // rescheduleAll loads the list again, so it schedules exactly what was just written.
            rescheduleAll(context);
        }
    }

    public static ArrayList<TakenDose> takenDoses(Context context) {
        return JsonStore.loadList(context, FILE, KEY_TAKEN, TakenDose.class);
    }

    /** Distinct person names used across medicines (trimmed, in first-seen order). */
    public static ArrayList<String> persons(Context context) {
        ArrayList<String> names = new ArrayList<>();
        for (Medicine m : load(context)) {
            // Names are compared after trimming, so "x" and "x " count as one person, and the
            // first spelling seen is the one kept.
            if (m.hasPerson() && !names.contains(m.person.trim())) {
                names.add(m.person.trim());
            }
        }
        return names;
    }

    /** Renames a person across all their medicines. */
    public static void renamePerson(Context context, String from, String to) {
        synchronized (MedicineSyncEngine.LOCK) {
            ArrayList<Medicine> list = load(context);
            for (Medicine m : list) {
                // The trimmed stored name must equal from exactly, so from should already be
                // trimmed; the new name is stored exactly as given.
                if (m.hasPerson() && m.person.trim().equals(from)) {
                    m.person = to;
                }
            }
            saveMedicines(context, list);
            // The collapsed flag is stored by name, so it is moved over to the new name or it
            // would be lost.
            if (isCollapsed(context, from)) {
                setCollapsed(context, from, false);
                setCollapsed(context, to, true);
            }
        }
    }

    /** Deletes a person: either drops their medicines or moves them to "no person". */
    public static void deletePerson(Context context, String person, boolean removeMedicines) {
        synchronized (MedicineSyncEngine.LOCK) {
            ArrayList<Medicine> list = load(context);
            for (int i = list.size() - 1; i >= 0; i--) {
                Medicine m = list.get(i);
                if (m.hasPerson() && m.person.trim().equals(person)) {
                    if (removeMedicines) {
                        cancel(context, m);
                        list.remove(i);
                    } else {
                        // With a null person the medicine falls into the no-person group, and its
                        // alarms stay as they are.
                        m.person = null;
                    }
                }
            }
            saveMedicines(context, list);
            // The person's collapsed flag is cleared in both branches.
            setCollapsed(context, person, false);
        }
    }

    public static boolean isCollapsed(Context context, String person) {
        return JsonStore.loadList(context, FILE, KEY_COLLAPSED, String.class).contains(person);
    }

    public static void setCollapsed(Context context, String person, boolean collapsed) {
        ArrayList<String> list = JsonStore.loadList(context, FILE, KEY_COLLAPSED, String.class);
        // Removing first and then adding means the name appears at most once, even after repeated
        // calls with true.
        list.remove(person);
        if (collapsed) {
            list.add(person);
        }
        JsonStore.saveList(context, FILE, KEY_COLLAPSED, list);
    }

    private static final String KEY_COLLAPSED = "collapsed_persons";

    /**
     * A record matches only when medicine id, day and time all agree, so the same dose time on
     * another day is a separate record.
     */
    public static boolean isTaken(ArrayList<TakenDose> taken, String id, String day, String time) {
        for (TakenDose d : taken) {
            if (d.medicineId.equals(id) && d.day.equals(day) && d.time.equals(time)) {
                return true;
            }
        }
        return false;
    }

    public static void markTaken(Context context, String id, String time) {
        synchronized (MedicineSyncEngine.LOCK) {
            String day = RecipeUtils.todayKey();
            ArrayList<TakenDose> taken = takenDoses(context);
            // Marking the same dose twice keeps the first record and its takenAt.
            if (!isTaken(taken, id, day, time)) {
                TakenDose d = new TakenDose();
                d.medicineId = id;
                d.day = day;
                d.time = time;
                d.takenAt = System.currentTimeMillis();
                taken.add(d);
            }
            // keep only the last two weeks of records
            long cut = System.currentTimeMillis() - 14L * 24 * 60 * 60 * 1000;
            for (int i = taken.size() - 1; i >= 0; i--) {
                if (taken.get(i).takenAt < cut) {
                    taken.remove(i);
                }
            }
            saveTaken(context, taken);
            // Removes any reminder still showing for this id and time, using the same id that
            // showReminder posted with.
            NotificationManagerCompat.from(context).cancel(notificationId(id, time));
        }
    }

    /** Whether the medicine is meant to be taken on the calendar day of `day`. */
    static boolean activeOn(Medicine m, Calendar day) {
        if (!m.enabled) {
            return false;
        }
        // mondayIndex turns the calendar day into the index that takesOn expects.
        if (!m.takesOn(RecipeUtils.mondayIndex(day))) {
            return false;
        }
        if (m.endDate != null) {
            // If the end date does not parse, no end limit is applied.
            Date end = AppDateFormat.parse(m.endDate);
            if (end != null) {
                Calendar e = Calendar.getInstance();
                e.setTime(end);
                // Moving the end to 23:59 keeps doses on the end day itself active: an 08:00 dose
                // that day passes, while any time on the following day is after it and returns
                // false.
                e.set(Calendar.HOUR_OF_DAY, 23);
                e.set(Calendar.MINUTE, 59);
                if (day.after(e)) {
                    return false;
                }
            }
        }
        return true;
    }

    // --- scheduling ---

    private static int requestCode(String id, String time, boolean snooze) {
        // The snooze suffix gives a snoozed reminder its own request code, so it does not replace
        // the regular alarm for the same time; both can be pending at once.
        return (id + "|" + time + (snooze ? "|snooze" : "")).hashCode();
    }

    static int notificationId(String id, String time) {
        // The same id and time always give the same notification id, which is how markTaken,
        // snooze and cancel reach the notification posted by showReminder.
        return ("medicine|" + id + "|" + time).hashCode();
    }

    private static PendingIntent alarmIntent(Context context, String id, String time, boolean snooze) {
        Intent intent = new Intent(context, MedicineAlarmReceiver.class);
        intent.setAction(ACTION_REMIND);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TIME, time);
        // Rebuilding with the same request code and action gives a PendingIntent that matches the
        // earlier one, so cancel can find it; FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getBroadcast(context, requestCode(id, time, snooze), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void setAlarm(Context context, long triggerAt, PendingIntent pi) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return;
        }
        // canScheduleExactAlarms exists only from API 31, hence the version check before calling
        // it.
        if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
            // Without exact-alarm permission, inexact + allow-while-idle is the fallback.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        } else {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
        }
    }

    /**
     * A disabled medicine gets no new alarms, but this does not cancel alarms that are already
     * set.
     */
    public static void schedule(Context context, Medicine m) {
        if (!m.enabled) {
            return;
        }
        for (String time : m.times) {
            scheduleNext(context, m, time);
        }
    }

    /** Schedules (or reschedules) this time's next occurrence after now. */
    static void scheduleNext(Context context, Medicine m, String time) {
        // parseTime returns the hour at index 0 and the minute at index 1.
        int[] hm = ToolUi.parseTime(time);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hm[0]);
        cal.set(Calendar.MINUTE, hm[1]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // A time equal to or earlier than now starts from tomorrow: at 09:30 a "09:00" dose begins
        // tomorrow at 09:00, while "10:00" stays today.
        if (!cal.after(Calendar.getInstance())) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // look a few days ahead for the next active day (covers weekdays + end date)
        for (int i = 0; i < 8; i++) {
            if (activeOn(m, cal)) {
                // Only the first active day is scheduled, and setting the same PendingIntent again
                // replaces any earlier alarm for this time.
                setAlarm(context, cal.getTimeInMillis(), alarmIntent(context, m.id, time, false));
                return;
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public static void cancel(Context context, Medicine m) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (String time : m.times) {
            // Both the regular and the snooze PendingIntent are cancelled, in the AlarmManager and
            // as PendingIntents themselves.
            for (boolean snooze : new boolean[]{false, true}) {
                PendingIntent pi = alarmIntent(context, m.id, time, snooze);
                if (am != null) {
                    am.cancel(pi);
                }
                pi.cancel();
            }
            NotificationManagerCompat.from(context).cancel(notificationId(m.id, time));
        }
    }

    /** Enables/disables a medicine, saves, and (re)schedules or cancels accordingly. */
    public static void setEnabled(Context context, String id, boolean enabled) {
        // find returns a copy, so the new flag is kept through save, which cancels the stored
        // version's alarms and schedules again only when the medicine is enabled.
        Medicine m = find(context, id);
        if (m == null) {
            return;
        }
        m.enabled = enabled;
        save(context, m);
        if (!enabled) {
            cancel(context, m);
        }
    }

    /** Snoozes a reminder: cancels the notification and fires again in 10 minutes. */
    static void snooze(Context context, String id, String time) {
        NotificationManagerCompat.from(context).cancel(notificationId(id, time));
        // 10 × 60 × 1000L = 600,000 ms; the long literal keeps the product in long arithmetic, and
        // the snooze request code leaves the next regular alarm in place.
        setAlarm(context, System.currentTimeMillis() + SNOOZE_MINUTES * 60 * 1000L,
                alarmIntent(context, id, time, true));
    }

    /** Reschedules every enabled medicine. */
    public static void rescheduleAll(Context context) {
        // schedule skips disabled medicines, and enabled ones have their pending alarms replaced
        // with the same PendingIntents.
        for (Medicine m : load(context)) {
            schedule(context, m);
        }
    }

    // --- notifications ---

    static void showReminder(Context context, Medicine m, String time) {
        // Without notification permission the reminder is dropped with no fallback.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Both channels are created on every reminder; creating a channel whose id already
            // exists is allowed and does not reset its sound settings.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_medicine_reminders), NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
            NotificationChannel silent = new NotificationChannel(CHANNEL_SILENT,
                    AppLanguage.str(R.string.channel_medicine_reminders_silent), NotificationManager.IMPORTANCE_HIGH);
            silent.setSound(null, null);
            silent.enableVibration(false);
            nm.createNotificationChannel(silent);
        }

        Intent openApp = new Intent(context, MainActivity.class);
        openApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openApp.putExtra("open_tool", "medicines");
        // Using the notification id as request code gives each dose its own content PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId(m.id, time), openApp,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Example: dose "1 tablet" at "08:00" gives "1 tablet · " followed by timeText("08:00"),
        // while an empty dose gives only the time text.
        String text = (m.dose == null || m.dose.isEmpty() ? "" : (m.dose + " · "))
                + ToolUi.timeText(time);

        // The channel follows m.sound, and setSilent also mutes this single notification when
        // sound is off.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                m.sound ? CHANNEL_ID : CHANNEL_SILENT)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(m.hasPerson()
                        ? AppLanguage.str(R.string.medicine_time_title_for, m.name, m.person.trim())
                        : AppLanguage.str(R.string.medicine_time_title, m.name))
                .setSilent(!m.sound)
                .setContentText(text)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .addAction(0, AppLanguage.str(R.string.medicine_taken_action),
                        actionIntent(context, ACTION_TAKEN, m.id, time))
                .addAction(0, AppLanguage.str(R.string.medicine_snooze_action),
                        actionIntent(context, ACTION_SNOOZE, m.id, time));
        // Notes are shown only in the expanded view, on a new line after the dose and time text.
        if (m.notes != null && !m.notes.isEmpty()) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text + "\n" + m.notes));
        }

        NotificationManagerCompat.from(context).notify(notificationId(m.id, time), builder.build());
    }

    private static PendingIntent actionIntent(Context context, String action, String id, String time) {
        Intent intent = new Intent(context, MedicineAlarmReceiver.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TIME, time);
        // The request code mixes action, id and time, so the Taken and Snooze buttons of every
        // dose get separate PendingIntents.
        return PendingIntent.getBroadcast(context, (action + id + time).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** A dose marked as taken. */
    public static class TakenDose {
        /**
         * Holds the id of the medicine the dose belongs to.
         */
        public String medicineId;
        /**
         * Day key from RecipeUtils.todayKey at the moment the dose was marked.
         */
        public String day;
        public String time;
        /**
         * markTaken compares this value against a cutoff to drop records older than 14 days.
         */
        public long takenAt; // epoch millis
    }
}
