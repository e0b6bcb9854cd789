/*
 * Merges task records received from the server into the locally stored tasks, labels each merged
 * task as added, done, undone, edited or deleted, and turns those labels into system
 * notifications. applyAndDetectChanges loads all tasks through PreferencesManager, changes them in
 * place, purges settled tombstones of the list, then saves once and refreshes widgets; it returns
 * ChangeNotice objects that postChangeNotifications later shows. clearPendingPush loads and saves
 * the task store on its own, so a caller holding an earlier loaded copy must reload it afterwards.
 * Each applied task has its alarm cancelled and, if still active, scheduled again.
 */
package com.io.iousd.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.widget.TodoWidgetProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Logique commune de synchronisation ToDo : application des tâches
 * reçues du serveur, détection des changements et notifications.
 */
public final class TodoSyncEngine {

    private TodoSyncEngine() {}

    /**
     * Change codes carried in ChangeNotice.type; postChangeNotifications picks the notification
     * title from them, and any value it does not match, TYPE_ADDED included, gets the added title.
     */
    public static final int TYPE_ADDED = 0;
    public static final int TYPE_DONE = 1;
    public static final int TYPE_UNDONE = 2;
    public static final int TYPE_EDITED = 3;
    public static final int TYPE_DELETED = 4;

    /**
     * One detected change, built by applyAndDetectChanges; for TYPE_DELETED taskTitle is the title
     * held before the server batch was applied, for every other type it is the newly applied
     * title.
     */
    public static class ChangeNotice {
        public final String listId, listName, taskId, taskTitle;
        public final int type;
        public ChangeNotice(String listId, String listName, String taskId, String taskTitle, int type) {
            this.listId = listId; this.listName = listName;
            this.taskId = taskId; this.taskTitle = taskTitle; this.type = type;
        }
    }

    /**
     * Applique une série de tâches reçues du serveur à la base locale
     * (upsert par clientId), en détectant les changements significatifs
     * (ajout, fait, non-fait, modifié, supprimé) pour notification.
     * Reprogramme aussi l'alarme de chaque tâche mise à jour.
     */
    public static List<ChangeNotice> applyAndDetectChanges(
            Context ctx, TodoList myList, List<TodoSyncResponse.TaskDto> serverTasks) {
        List<ChangeNotice> out = new ArrayList<>();
        // A null batch is handled as empty: no task is touched, the tombstone purge still runs,
        // and the store is saved only if the purge removed something.
        if (serverTasks == null) serverTasks = new ArrayList<>();

        ArrayList<TodoTask> local = PreferencesManager.loadTodoTasks(ctx);
        for (TodoSyncResponse.TaskDto sv : serverTasks) {
            TodoTask ex = null;
            // The linear scan covers tasks of every list, not only myList, and compares the server
            // clientId with the local id; the first match wins.
            for (TodoTask t : local) {
                if (sv.getClientId().equals(t.getId())) { ex = t; break; }
            }
            // These flags are read before any field is overwritten, because the later checks
            // compare old and new state of the same object.
            boolean isNew = ex == null;
            boolean wasDone = ex != null && ex.isDone();
            boolean wasDeleted = ex != null && ex.isDeleted();
            // Valeurs précédentes des champs comparés ci-dessous
            // (titre, notes, date d'échéance, priorité) — capturées avant
            // l'écrasement par `sv`, car l'objet `ex` est muté en place.
            String prevTitle = ex != null ? ex.getTitle() : null;
            String prevNotes = ex != null ? ex.getNotes() : null;
            String prevDueDate = ex != null ? ex.getDueDate() : null;
            String prevPriority = ex != null ? ex.getPriority() : null;

            // On ignore totalement un nouvel enregistrement déjà supprimé
            // dès le départ (aucune raison d'afficher quelque chose en local).
            if (ex == null && sv.isDeleted()) continue;

            // A new task takes its id from clientId and belongs to myList; instantFromIso
            // returning 0 is taken as a missing or unreadable date, so the current time becomes
            // createdAt. Adding it to local means it is saved and also found by later records of
            // the same batch.
            if (ex == null) {
                ex = new TodoTask();
                ex.setId(sv.getClientId());
                ex.setListId(myList.getId());
                long created = AppDateFormat.instantFromIso(sv.getCreatedAt());
                ex.setCreatedAt(created != 0L ? created : System.currentTimeMillis());
                local.add(ex);
            }
            // Server values overwrite these fields without any timestamp comparison with local
            // edits. Subtasks are replaced only when the server sent a non-null list, so an absent
            // list keeps the local subtasks.
            ex.setTitle(sv.getTitle());
            ex.setNotes(sv.getNotes());
            ex.setDueDate(AppDateFormat.fromIso(sv.getDueDate()));
            ex.setPriority(sv.getPriority());
            ex.setDone(sv.isDone());
            ex.setDoneDate(AppDateFormat.fromIso(sv.getDoneAt()));
            ex.setDoneByName(sv.getDoneByName());
            ex.setImageUrl(sv.getImageUrl());
            ex.setDeleted(sv.isDeleted());
            ex.setServerId(sv.getServerId());
            ex.setServerUpdatedAt(sv.getServerUpdatedAt());
            if (sv.getSubtasks() != null) ex.setSubtasks(sv.getSubtasks());
            long serverUpdated = AppDateFormat.instantFromIso(sv.getUpdatedAt());
            // A missing or unreadable server update time falls back to createdAt, so updatedAt is
            // always set.
            ex.setUpdatedAt(serverUpdated != 0L ? serverUpdated : ex.getCreatedAt());

            // Alarme : annulation puis replanification si la tâche reste active.
            TodoAlarmScheduler.cancel(ctx, ex.getId());
            // Only tasks neither done nor deleted and with notifications enabled get an alarm;
            // notifyEnabled is not taken from the server record, so the local value decides.
            if (!ex.isDone() && !ex.isDeleted() && ex.isNotifyEnabled()) {
                TodoAlarmScheduler.schedule(ctx, ex);
            }

            // A new task produces only an ADDED notice and skips the comparisons below, which need
            // previous values.
            if (isNew) {
                if (!ex.isDeleted()) out.add(new ChangeNotice(myList.getId(), myList.getName(),
                        ex.getId(), ex.getTitle(), TYPE_ADDED));
                continue;
            }
            // The checks run in priority order and each match stops at continue, so a task both
            // marked done and retitled in one batch yields only TYPE_DONE. A deletion reports
            // prevTitle.
            if (!wasDeleted && ex.isDeleted()) { out.add(new ChangeNotice(myList.getId(), myList.getName(), ex.getId(), prevTitle, TYPE_DELETED)); continue; }
            // A task that was already deleted and stays deleted produces no notice, whatever else
            // changed.
            if (ex.isDeleted()) continue;
            if (!wasDone && ex.isDone()) { out.add(new ChangeNotice(myList.getId(), myList.getName(), ex.getId(), ex.getTitle(), TYPE_DONE)); continue; }
            if (wasDone && !ex.isDone()) { out.add(new ChangeNotice(myList.getId(), myList.getName(), ex.getId(), ex.getTitle(), TYPE_UNDONE)); continue; }
            // Only title, notes, due date and priority count as an edit; changes to image,
            // subtasks or done-by name produce no notice. eq treats two nulls as equal.
            if (!eq(prevTitle, ex.getTitle())
                || !eq(prevNotes, ex.getNotes())
                || !eq(prevDueDate, ex.getDueDate())
                || !eq(prevPriority, ex.getPriority())) {
                out.add(new ChangeNotice(myList.getId(), myList.getName(), ex.getId(), ex.getTitle(), TYPE_EDITED));
            }
        }

        // Purge des tombstones (hors pendingPush) de toutes les tâches
        // de cette liste, pas seulement celles du lot reçu.
        boolean listChanged = purgeSettledTombstones(ctx, myList, local);

        // Saving and widget refresh are skipped only when the batch was empty and nothing was
        // purged.
        if (!serverTasks.isEmpty() || listChanged) {
            PreferencesManager.saveTodoTasks(ctx, local);
            TodoWidgetProvider.refreshAllWidgets(ctx);
        }
        return out;
    }

    /** Retire définitivement de la liste locale tout enregistrement
     *  supprimé de cette liste dont la suppression n'est plus à pousser,
     *  et libère son image. Un enregistrement marqué « pendingPush »
     *  reste local. */
    private static boolean purgeSettledTombstones(Context ctx, TodoList myList,
                                                  ArrayList<TodoTask> local) {
        boolean changed = false;
        // Walks backwards so removing by index does not shift the elements still to visit.
        for (int i = local.size() - 1; i >= 0; i--) {
            TodoTask t = local.get(i);
            // Tombstones of other lists are left alone.
            if (!myList.getId().equals(t.getListId())) continue;
            // A deletion still flagged pendingPush is kept so the push can still send it; clearing
            // that flag first is what lets the purge drop it.
            if (t.isDeleted() && !t.isPendingPush()) {
                TodoAlarmScheduler.cancel(ctx, t.getId());
                // Image files of the task and its subtasks are removed before the record, since
                // the record holds their paths.
                TodoImageStorage.deleteAllFor(t);
                local.remove(i);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Null-safe string equality used by the edit check.
     */
    private static boolean eq(String a, String b) { return a == null ? b == null : a.equals(b); }

    /** Retire le flag « à pousser » des tâches dont le push a été
     *  confirmé par le serveur. No-op si aucune ne correspond. */
    public static void clearPendingPush(Context ctx, Collection<String> clientIds) {
        // A null or empty id collection returns without loading the store.
        if (clientIds == null || clientIds.isEmpty()) return;
        ArrayList<TodoTask> local = PreferencesManager.loadTodoTasks(ctx);
        boolean changed = false;
        for (TodoTask t : local) {
            // Matches tasks of any list; ids with no local task are ignored, and tasks already
            // unflagged are not counted as changes.
            if (t.isPendingPush() && clientIds.contains(t.getId())) {
                t.setPendingPush(false);
                changed = true;
            }
        }
        // Saved only when at least one flag was cleared.
        if (changed) PreferencesManager.saveTodoTasks(ctx, local);
    }

    /**
     * Retire une liste précédemment partagée : devient purement locale,
     * conserve ses tâches telles quelles, désactive toute synchro
     * ultérieure. Notifie l'appareil.
     */
    public static void onRemovedFromList(Context ctx, TodoList list) {
        list.setType("personal");
        list.setServerId(null);
        list.setShareCode(null);
        list.setLastSyncWatermark(null);
        PreferencesManager.updateTodoList(ctx, list);

        // The list is saved before this check, so a missing POST_NOTIFICATIONS permission only
        // suppresses the notice, not the conversion.
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Creating the channel on each call is harmless: creating an existing channel id keeps
            // it and only updates its name.
            NotificationChannel ch = new NotificationChannel("todo_updates",
                AppLanguage.str(R.string.channel_todo_updates), NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
        Intent oi = new Intent(ctx, MainActivity.class);
        oi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        oi.putExtra("widget_target", "todo");
        oi.putExtra("widget_list_id", list.getId());
        // Request code and notification id both come from the hash of "removed|" plus the list id,
        // so removing the same list again replaces the earlier notification and, through
        // FLAG_UPDATE_CURRENT, its intent extras.
        PendingIntent op = PendingIntent.getActivity(ctx, ("removed|" + list.getId()).hashCode(),
                oi, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String body = AppLanguage.str(R.string.todo_removed_from_list_body);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "todo_updates")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(AppLanguage.str(R.string.todo_removed_from_list_title, list.getName()))
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(op);
        NotificationManagerCompat.from(ctx).notify(("removed|" + list.getId()).hashCode(), b.build());
    }

    /** Publie une notification système par changement significatif détecté. */
    public static void postChangeNotifications(Context ctx, List<ChangeNotice> changes) {
        // changes must not be null; an empty list posts nothing and creates no channel.
        if (changes.isEmpty()) return;
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            NotificationChannel ch = new NotificationChannel("todo_updates",
                AppLanguage.str(R.string.channel_todo_updates), NotificationManager.IMPORTANCE_DEFAULT);
            nm.createNotificationChannel(ch);
        }
        for (ChangeNotice c : changes) {
            Intent oi = new Intent(ctx, MainActivity.class);
            oi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            oi.putExtra("widget_target", "todo");
            oi.putExtra("widget_list_id", c.listId);
            oi.putExtra("widget_task_id", c.taskId);
            // The task id hash serves as request code and notification id, so a later change to
            // the same task replaces its earlier notification and only the latest change per task
            // stays visible.
            PendingIntent op = PendingIntent.getActivity(ctx, c.taskId.hashCode(), oi,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String title;
            switch (c.type) {
                case TYPE_DONE: title = AppLanguage.str(R.string.todo_notif_done, c.listName); break;
                case TYPE_UNDONE: title = AppLanguage.str(R.string.todo_notif_undone, c.listName); break;
                case TYPE_EDITED: title = AppLanguage.str(R.string.todo_notif_edited, c.listName); break;
                case TYPE_DELETED: title = AppLanguage.str(R.string.todo_notif_deleted, c.listName); break;
                default: title = AppLanguage.str(R.string.todo_notif_added, c.listName); break;
            }
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "todo_updates")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(c.taskTitle)
                .setAutoCancel(true)
                .setContentIntent(op);
            NotificationManagerCompat.from(ctx).notify(c.taskId.hashCode(), b.build());
        }
    }
}
