package com.io.iousd.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.io.iousd.util.RecipeUtils;

import java.util.Calendar;

/**
 * Fires a medicine-dose reminder and re-arms that dose. The Taken / Snooze
 * notification buttons route through here too.
 */
public class MedicineAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("medicine_id");
        String time = intent.getStringExtra("medicine_time");
        // An intent missing either extra cannot be matched to a dose, so it is ignored.
        if (id == null || time == null) return;

        String action = intent.getAction();
        // Button actions return here, so they neither show the reminder nor re-arm it in this
        // method.
        if ("com.io.iousd.MEDICINE_TAKEN".equals(action)) {
            MedicineReminders.markTaken(context, id, time);
            return;
        }
        if ("com.io.iousd.MEDICINE_SNOOZE".equals(action)) {
            MedicineReminders.snooze(context, id, time);
            return;
        }

        // Skip when the medicine is gone or no longer has this time. Otherwise show the
        // reminder only when active today and not yet taken, but always re-arm the next one.
        Medicine medicine = MedicineReminders.find(context, id);
        // If the medicine was deleted or this time was removed, nothing is re-armed, so this
        // dose's alarm chain ends.
        if (medicine == null || !medicine.times.contains(time)) return;

        boolean isTaken = MedicineReminders.isTaken(MedicineReminders.takenDoses(context), id,
                RecipeUtils.todayKey(), time);
        if (MedicineReminders.activeOn(medicine, Calendar.getInstance()) && !isTaken) {
            MedicineReminders.showReminder(context, medicine, time);
        }
        // Re-armed even when skipped today or already taken. Otherwise the daily chain would stop
        // after one skipped day.
        MedicineReminders.scheduleNext(context, medicine, time);
    }

}
