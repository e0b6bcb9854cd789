/*
 * Handles the alarm for a recurring wallet template: it materializes any due occurrences, saves
 * the templates, may post a "due today" notification, and re-arms the next alarm. Unlike the
 * planned-item and To Do receivers, it writes to storage and keeps its own alarm chain going.
 * Generation and saving come first, and the subscription check gates only the notification, not
 * the rescheduling. usdAmount supplies a converted USD figure when the template stores none.
 */
package com.io.iousd.receiver;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecurringOccurrenceGenerator;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.RecurringAlarmScheduler;

import java.util.ArrayList;

public class RecurringAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "recurring_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String templateId = intent.getStringExtra("recurring_template_id");
        if (templateId == null) return;

        // The whole list is kept so it can be saved back in one piece after the target is changed.
        ArrayList<RecurringWalletRecord> templates =
                PreferencesManager.loadRecurringWalletRecords(context);

        RecurringWalletRecord target = null;
        // target is an element of templates itself, not a copy, so whatever generateIfDue changes
        // on it is included when the list is saved below.
        for (RecurringWalletRecord t : templates) {
            if (templateId.equals(t.getId())) { target = t; break; }
        }
        // An id that is not found in storage ends the handling here without scheduling a next
        // alarm, so that template's alarm chain stops.
        if (target == null) return;

        // Materialize due occurrences first, then persist the updated templates.
        RecurringOccurrenceGenerator.generateIfDue(context, target);
        PreferencesManager.saveRecurringWalletRecords(context, templates);

        // Not subscribed → no reminder; the next alarm is still armed.
        if (!PremiumManager.isTabLocked(context, "wallet")) {
            showNotification(context, target);
        }

        // The next alarm is set only while notifications stay enabled for the template and it is
        // not exhausted; otherwise no further alarm is armed from here.
        if (target.isNotifyEnabled() && !target.isExhausted()) {
            RecurringAlarmScheduler.scheduleNext(context, target);
        }
    }

    private void showNotification(Context context, RecurringWalletRecord record) {
        // Without the notification permission the reminder is skipped silently, but the alarm
        // chain above is unaffected.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_wallet_reminders),
                    NotificationManager.IMPORTANCE_HIGH));
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("widget_target", "wallet");
        openIntent.putExtra("widget_category", record.getCategory());
        // The template id's hash is both the request code and the notification id, so each fire
        // replaces that template's previous reminder.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                record.getId().hashCode(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The stored USD amount is preferred; when it is null or empty, the USD value is derived
        // from the LBP amount by usdAmount and formatted by WalletAdapter.usdText.
        String usd = record.getAmountUsd() != null && !record.getAmountUsd().isEmpty()
                ? "$" + MoneyFormat.group(record.getAmountUsd())
                : WalletAdapter.usdText(usdAmount(context, record));
        // Unlike the planned-item text, the LBP part with its localized currency label is always
        // appended after the bullet.
        String contentText = usd + " • "
                + MoneyFormat.group(record.getAmountLL()) + " " + AppLanguage.str(R.string.currency_lbp);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(AppLanguage.str(R.string.due_today_title,
                                record.getDisplayTitle()))
                        .setContentText(contentText)
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context)
                .notify(record.getId().hashCode(), builder.build());
    }

    // USD value of the LBP amount, using the record's rate or the saved one; 0 if unparseable.
    private static double usdAmount(Context context, RecurringWalletRecord record) {
        try {
            // A non-positive rate on the record falls back to the saved app-wide rate.
            float rate = record.getExchangeRate() > 0
                    ? record.getExchangeRate()
                    : PreferencesManager.getExchangeRate(context);
            // For example, if strip yields "1500000" and the rate is 100000, the result is 15.0;
            // any exception on the way, such as a non-numeric amount, returns 0.
            return (double) Long.parseLong(MoneyFormat.strip(record.getAmountLL())) / rate;
        } catch (Exception e) {
            return 0;
        }
    }
}
