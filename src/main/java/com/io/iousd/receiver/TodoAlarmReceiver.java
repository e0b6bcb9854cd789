/*
 * Posts an ongoing, high-priority "due today" notification when a To Do task's alarm fires.
 * onReceive looks up the task by the id extra in freshly loaded storage. It stops for a missing
 * id, an unknown task, a task that is done or deleted, or a locked To Do tab. showNotification
 * then checks permission, ensures its own channel and links the notification back to the task in
 * MainActivity. Nothing is saved or rescheduled here.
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
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PremiumManager;

public class TodoAlarmReceiver extends BroadcastReceiver {

    /**
     * This is a channel of its own, distinct from the wallet receivers' channel, so its settings
     * are independent of theirs.
     */
    private static final String CHANNEL_ID = "todo_reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        String taskId = intent.getStringExtra("todo_task_id");
        if (taskId == null) return;

        TodoTask target = null;
        for (TodoTask t : PreferencesManager.loadTodoTasks(context)) {
            if (taskId.equals(t.getId())) { target = t; break; }
        }
        // The check runs when the alarm fires, so a task completed or deleted after its alarm was
        // set gets no reminder.
        if (target == null || target.isDone() || target.isDeleted()) return;

        // Not subscribed → To Do reminders aren't sent (the reminder is snoozed).
        if (PremiumManager.isTabLocked(context, "todo")) return;

        showNotification(context, target);
    }

    private void showNotification(Context context, TodoTask task) {
        // Without the notification permission the reminder is dropped silently.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_todo_reminders),
                    NotificationManager.IMPORTANCE_HIGH));
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The list and task ids are passed so MainActivity receives which task the tap refers to.
        openIntent.putExtra("widget_target", "todo");
        openIntent.putExtra("widget_list_id", task.getListId());
        openIntent.putExtra("widget_task_id", task.getId());
        // The task id's hash is both the request code and the notification id, so a repeat alarm
        // replaces the task's earlier notification and refreshes the extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                task.getId().hashCode(), openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The task title is the notification title and the fixed localized "due today" string is
        // the body, the reverse of the wallet receivers.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(task.getTitle())
                        .setContentText(AppLanguage.str(R.string.due_today))
                        .setOngoing(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(contentIntent);
        NotificationManagerCompat.from(context)
                .notify(task.getId().hashCode(), builder.build());
    }
}
