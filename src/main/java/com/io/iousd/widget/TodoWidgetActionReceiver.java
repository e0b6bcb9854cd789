package com.io.iousd.widget;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.TodoAlarmScheduler;
import com.io.iousd.util.TodoImageStorage;
import com.io.iousd.util.TodoSyncWorker;

/**
 * Handles the taps fired from the to-do widget rows: toggling a task or subtask done,
 * editing, deleting, viewing the image, expanding subtasks and showing the dates popup.
 * Changes are saved locally right away and a cloud sync is enqueued.
 */
public class TodoWidgetActionReceiver extends BroadcastReceiver {

    /**
     * Keys of the extras that onReceive reads; the row template PendingIntent built by the
     * provider carries no extras of its own, so all of these come from the tapped row.
     */
    public static final String EXTRA_ACTION = "todo_widget_action";
    public static final String EXTRA_TASK_ID = "todo_widget_task_id";
    public static final String EXTRA_LIST_ID = "todo_widget_list_id";
    public static final String EXTRA_SUBTASK_ID = "todo_widget_subtask_id";

    /**
     * Values expected in EXTRA_ACTION; they are compared with equals, so an unknown action matches
     * no branch and the broadcast does nothing.
     */
    public static final String ACTION_TOGGLE = "toggle";
    public static final String ACTION_EDIT = "edit";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_VIEW_IMAGE = "view_image";
    public static final String ACTION_TOGGLE_SUBTASKS = "toggle_subtasks";
    public static final String ACTION_TOGGLE_SUBTASK = "toggle_subtask";
    public static final String ACTION_SHOW_DATES = "show_dates";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getStringExtra(EXTRA_ACTION);
        String taskId = intent.getStringExtra(EXTRA_TASK_ID);
        String listId = intent.getStringExtra(EXTRA_LIST_ID);
        // Every branch needs the action and task id, but the list id may be null and is passed on
        // unchecked to the edit dialog.
        if (action == null || taskId == null) return;

        // While the tab is locked no action runs: the broadcast only fires the subscription
        // intent, ignoring cancellation, and then refreshes the widgets through PremiumManager.
        if (PremiumManager.isTabLocked(context, "todo")) {
            try {
                PremiumManager.subscribePendingIntent(context, 960).send();
            } catch (PendingIntent.CanceledException ignored) {
            }
            PremiumManager.refreshWidgets(context);
            return;
        }

        if (ACTION_TOGGLE.equals(action)) {
            toggleDone(context, taskId);
        } else if (ACTION_EDIT.equals(action)) {
            openEditDialog(context, listId, taskId, false);
        } else if (ACTION_DELETE.equals(action)) {
            deleteTask(context, taskId);
        } else if (ACTION_VIEW_IMAGE.equals(action)) {
            openEditDialog(context, listId, taskId, true);
        } else if (ACTION_TOGGLE_SUBTASKS.equals(action)) {
            // Expanding only adds or removes the task id in the provider's stored set;
            // refreshAllWidgets then just notifies list data changed, so rows are rebuilt without
            // re-inflating the widget layout.
            TodoWidgetProvider.toggleTaskExpanded(context, taskId);
            TodoWidgetProvider.refreshAllWidgets(context);
        } else if (ACTION_TOGGLE_SUBTASK.equals(action)) {
            String subtaskId = intent.getStringExtra(EXTRA_SUBTASK_ID);
            if (subtaskId != null) {
                toggleSubtaskDone(context, taskId, subtaskId);
            }
        } else if (ACTION_SHOW_DATES.equals(action)) {
            // A null subtask id makes the popup show the task's own dates; the source bounds may
            // also be null, in which case the popup centres its card.
            openDatesPopup(context, taskId, intent.getStringExtra(EXTRA_SUBTASK_ID), intent.getSourceBounds());
        }
    }

    /** Shows the add/update dates as a floating popup anchored to the tapped icon. */
    private void openDatesPopup(Context context, String taskId, String subtaskId, Rect sourceBounds) {
        java.util.List<TodoTask> tasks = PreferencesManager.loadTodoTasks(context);
        TodoTask task = null;
        for (TodoTask t : tasks) {
            if (taskId.equals(t.getId())) { task = t; break; }
        }
        // Missing or soft-deleted tasks open no popup.
        if (task == null || task.isDeleted()) return;

        long added = task.getCreatedAt();
        long updated = task.getUpdatedAt();
        if (subtaskId != null) {
            TodoSubtask match = null;
            for (TodoSubtask s : task.getSubtasks()) {
                if (subtaskId.equals(s.getId())) { match = s; break; }
            }
            // An unknown subtask id shows nothing rather than falling back to the parent task's
            // dates.
            if (match == null) return;
            added = match.getCreatedAt();
            updated = match.getUpdatedAt();
        }

        Intent popup = new Intent(context, TodoWidgetDatesPopupActivity.class);
        // NEW_TASK is needed to start an activity from a receiver's non-activity context;
        // NO_ANIMATION matches the popup's zero-transition finish.
        popup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        popup.setSourceBounds(sourceBounds);
        popup.putExtra(TodoWidgetDatesPopupActivity.EXTRA_ADDED, AppDateFormat.dateTime(added));
        // The update row is filled only when the timestamps differ; a task created at 1000 and
        // updated at 1000 sends just the added date, so the popup keeps the update row hidden.
        if (updated != added) {
            popup.putExtra(TodoWidgetDatesPopupActivity.EXTRA_UPDATED, AppDateFormat.dateTime(updated));
        }
        context.startActivity(popup);
    }

    /** Toggles the done state of a subtask in place and persists the parent task. */
    private void toggleSubtaskDone(Context context, String taskId, String subtaskId) {
        java.util.List<TodoTask> tasks = PreferencesManager.loadTodoTasks(context);
        TodoTask target = null;
        for (TodoTask t : tasks) {
            if (taskId.equals(t.getId())) { target = t; break; }
        }
        if (target == null || target.isDeleted()) return;

        TodoSubtask sub = null;
        for (TodoSubtask s : target.getSubtasks()) {
            if (subtaskId.equals(s.getId())) { sub = s; break; }
        }
        if (sub == null) return;

        // The subtask is the same object held in the loaded list, so flipping it here and saving
        // the parent persists the change; subtask timestamps are left unchanged while the parent
        // gets a new updatedAt and pendingPush.
        sub.setDone(!sub.isDone());
        target.setUpdatedAt(System.currentTimeMillis());
        target.setPendingPush(true);
        PreferencesManager.updateTodoTask(context, target);

        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(TodoSyncWorker.class)
                        .setConstraints(TodoSyncWorker.networkConstraints())
                        .build());
        TodoWidgetProvider.refreshAllWidgets(context);
    }

    private void toggleDone(Context context, String taskId) {
        java.util.List<TodoTask> tasks = PreferencesManager.loadTodoTasks(context);
        TodoTask target = null;
        for (TodoTask t : tasks) {
            if (taskId.equals(t.getId())) { target = t; break; }
        }
        if (target == null || target.isDeleted()) return;

        // Marking done stamps today's date and this device's display name; un-marking clears both
        // to null.
        boolean newDone = !target.isDone();
        target.setDone(newDone);
        target.setDoneDate(newDone ? AppDateFormat.today() : null);
        target.setDoneByName(newDone ? PreferencesManager.getDeviceDisplayName(context) : null);
        target.setUpdatedAt(System.currentTimeMillis());
        target.setPendingPush(true);
        PreferencesManager.updateTodoTask(context, target);
        // The task's alarm is cancelled only when it becomes done; un-marking does not schedule it
        // again here.
        if (newDone) {
            TodoAlarmScheduler.cancel(context, target.getId());
        }

        WorkManager.getInstance(context).enqueue(
                new OneTimeWorkRequest.Builder(TodoSyncWorker.class)
                        .setConstraints(TodoSyncWorker.networkConstraints())
                        .build());
        TodoWidgetProvider.refreshAllWidgets(context);
    }

    /**
     * Edit and image taps both open the quick task activity with the same ids; the view-image flag
     * is added only when true, and the activity checks it before the task id.
     */
    private void openEditDialog(Context context, String listId, String taskId, boolean viewImage) {
        Intent intent = new Intent(context, TodoWidgetQuickTaskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TodoWidgetQuickTaskActivity.EXTRA_LIST_ID, listId);
        intent.putExtra(TodoWidgetQuickTaskActivity.EXTRA_TASK_ID, taskId);
        if (viewImage) {
            intent.putExtra(TodoWidgetQuickTaskActivity.EXTRA_VIEW_IMAGE, true);
        }
        context.startActivity(intent);
    }

    private void deleteTask(Context context, String taskId) {
        java.util.List<TodoTask> tasks = PreferencesManager.loadTodoTasks(context);
        TodoTask target = null;
        for (TodoTask t : tasks) {
            if (taskId.equals(t.getId())) { target = t; break; }
        }
        if (target == null || target.isDeleted()) return;

        // Cancel any pending alarm and drop the task's images immediately.
        TodoAlarmScheduler.cancel(context, target.getId());
        // The alarm and images are removed before the list type is checked, so both delete paths
        // lose them even when the task is only soft-deleted.
        TodoImageStorage.deleteAllFor(target);

        // If the task's list is no longer stored, groupTodo stays false and the task is removed
        // locally.
        boolean groupTodo = false;
        for (TodoList list : PreferencesManager.loadTodoLists(context)) {
            if (list.getId().equals(target.getListId())) {
                groupTodo = list.isGroup();
                break;
            }
        }
        // Group-list tasks are kept with deleted set and pendingPush, and a sync is enqueued; the
        // isDeleted checks above make later taps on them do nothing. Tasks of other lists are
        // removed from local storage with no sync enqueued here.
        if (groupTodo) {
            target.setDeleted(true);
            target.setUpdatedAt(System.currentTimeMillis());
            target.setPendingPush(true);
            PreferencesManager.updateTodoTask(context, target);
            WorkManager.getInstance(context).enqueue(
                    new OneTimeWorkRequest.Builder(TodoSyncWorker.class)
                            .setConstraints(TodoSyncWorker.networkConstraints())
                            .build());
        } else {
            PreferencesManager.deleteTodoTaskById(context, target.getId());
        }
        TodoWidgetProvider.refreshAllWidgets(context);
    }
}
