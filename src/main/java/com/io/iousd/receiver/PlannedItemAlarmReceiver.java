/*
 * Turns an alarm broadcast carrying a planned wallet record's id into a high-priority, ongoing
 * "due today" notification. onReceive reloads the stored records and stops if the id is missing or
 * unknown, the record is no longer pending, or the wallet tab is locked. Only then does it hand
 * the record to showNotification, which builds the text and a tap intent back into MainActivity.
 * Nothing is written back to storage and no further alarm is scheduled here.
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
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PremiumManager;

// Fires on a planned (pending) item's due day. It does NOT auto-renew anything: the record
// already exists, so we simply remind the user it's due today with an ongoing notification.
public class PlannedItemAlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "recurring_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String id = intent.getStringExtra("planned_record_id");
        if (id == null) return;

        // The records are scanned fresh from storage, so the alarm acts on the record's state when
        // it fires, not when it was scheduled.
        WalletRecord target = null;
        for (WalletRecord r : PreferencesManager.loadWalletRecords(context)) {
            if (id.equals(r.getId())) { target = r; break; }
        }
        // A null pending flag counts as not pending; Boolean.TRUE.equals avoids unboxing a null.
        if (target == null || !Boolean.TRUE.equals(target.getPending())) return;

        // Not subscribed → the pending item snoozes: no reminder.
        if (PremiumManager.isTabLocked(context, "wallet")) return;

        showNotification(context, target);
    }

    private void showNotification(Context context, WalletRecord record) {
        // Without the notification permission the reminder is dropped silently, with no retry.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // This uses the same channel id as RecurringAlarmReceiver, so both kinds of wallet
            // reminder share one channel; re-creating an existing channel does not change its
            // importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_wallet_reminders),
                    NotificationManager.IMPORTANCE_HIGH));
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        openIntent.putExtra("widget_target", "wallet");
        openIntent.putExtra("widget_category", record.getCategory());
        // The record id's hash is both the request code and the notification id, so a repeat alarm
        // for the same record replaces its earlier notification, and FLAG_UPDATE_CURRENT refreshes
        // the extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                record.getId().hashCode(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String ll = WalletAdapter.secondaryLlText(record);
        // When secondaryLlText returns an empty string, the bullet separator is left out and only
        // the USD text shows.
        String contentText = WalletAdapter.mainUsdText(record)
                + (ll.isEmpty() ? "" : " • " + ll);
        // Because the notification is ongoing, the user cannot swipe it away.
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
}
