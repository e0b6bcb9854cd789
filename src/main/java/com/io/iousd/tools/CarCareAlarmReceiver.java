package com.io.iousd.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires for a Car Care reminder's due-3-days / due-day alarm — notifies if it is still relevant. */
public class CarCareAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(CarCare.EXTRA_ID);
        if (id == null) return;
        CarCareItem item = CarCare.find(context, id);
        if (item == null || !item.notify) return;
        // The due date is re-read at fire time, since a service may have moved it after the alarm
        // was set.
        Long left = CarCare.daysLeft(item);
        boolean due = intent.getBooleanExtra(CarCare.EXTRA_DUE, false);
        // Only remind within the window; nothing when undated or already overdue.
        if (left == null || left > CarCare.REMIND_DAYS_BEFORE || left < 0) return;
        CarCare.showReminder(context, item, due);
    }
}
