package com.io.iousd.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Fires for a ToolReminders alarm and hands it to its kind, which re-checks the item first. */
public class ToolReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra(ToolReminders.EXTRA_ID);
        String date = intent.getStringExtra(ToolReminders.EXTRA_DATE);
        if (id == null || date == null) return;
        String kind = intent.getStringExtra(ToolReminders.EXTRA_KIND);
        if ("debt".equals(kind)) Debts.onReminder(context, id, date);
        else if ("document".equals(kind)) Documents.onReminder(context, id, date);
    }
}
