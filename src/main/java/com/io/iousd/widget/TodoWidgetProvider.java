package com.io.iousd.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PremiumManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Home-screen TO-DO list widget.
 *
 * Each widget instance is bound to a single todo list selected in its configuration step and
 * shows the tasks of that list inside a scrolling list. Tapping the background opens the app;
 * the title and the "switch list" button relaunch the configure activity so the user can
 * rebind the widget; row taps are handled by {@link TodoWidgetActionReceiver}.
 */
public class TodoWidgetProvider extends AppWidgetProvider {

    private static final String PREFS_NAME = "todo_widget_prefs";
    private static final String KEY_LIST_PREFIX = "list_";
    /**
     * Expanded task ids are one shared set for all widget instances. Expanding a task in one
     * widget expands it wherever it appears.
     */
    private static final String KEY_EXPANDED_TASKS = "expanded_task_ids";

    /** Saves which list an app-widget instance is bound to. */
    public static void saveWidgetListId(Context context, int appWidgetId, String listId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_LIST_PREFIX + appWidgetId, listId).apply();
    }

    /** Returns the to-do list id bound to the given widget instance, or {@code null} if none. */
    public static String loadWidgetListId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_LIST_PREFIX + appWidgetId, null);
    }

    private static void deleteWidgetListId(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_LIST_PREFIX + appWidgetId).apply();
    }

    /** Returns whether the subtask panel is expanded for a task shown in the widget. */
    public static boolean isTaskExpanded(Context context, String taskId) {
        return loadExpandedTaskIds(context).contains(taskId);
    }

    /** Toggles the subtask panel open/closed for a task. */
    public static void toggleTaskExpanded(Context context, String taskId) {
        Set<String> ids = loadExpandedTaskIds(context);
        // A false return from remove means the id was not present, so it is added. This makes one
        // call toggle either way.
        if (!ids.remove(taskId)) {
            ids.add(taskId);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putStringSet(KEY_EXPANDED_TASKS, ids).apply();
    }

    private static Set<String> loadExpandedTaskIds(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Copy so callers can mutate without touching the stored set's internal state.
        Set<String> stored = prefs.getStringSet(KEY_EXPANDED_TASKS, Collections.<String>emptySet());
        return new HashSet<>(stored);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Only the list binding is cleared. Expanded task ids are not tied to a widget and stay.
        for (int appWidgetId : appWidgetIds) {
            deleteWidgetListId(context, appWidgetId);
        }
    }

    /**
     * Inflates the list layout for a single widget instance and wires its data adapter,
     * row‑click and header‑click PendingIntents. Public so other components can force a refresh
     * after a data change.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                                    int appWidgetId) {
        // A locked tab replaces the whole layout. Nothing below, including the list adapter, is
        // wired.
        if (PremiumManager.isTabLocked(context, "todo")) {
            appWidgetManager.updateAppWidget(appWidgetId, PremiumManager.lockedWidgetViews(context, "todo", appWidgetId + 900));
            return;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.widget_todo_list);
        AppLanguage.localizeWidget(views, R.id.widgetTodoRoot);
        views.setTextViewText(R.id.tvWidgetTodoEmpty, AppLanguage.str(R.string.widget_todo_list_tv_widget_todo_empty));
        views.setContentDescription(R.id.btnWidgetTodoAdd, AppLanguage.str(R.string.fragment_todo_fab_add_todo_desc));

        String listId = loadWidgetListId(context, appWidgetId);
        // Null when the widget is unbound or its list was removed. The title then falls back to
        // the generic to-do text.
        TodoList list = findList(context, listId);

        views.setTextViewText(R.id.tvWidgetTodoListName,
                list != null ? list.getName() : AppLanguage.str(R.string.fragment_todo_text));

        // Background and empty view open the app.
        PendingIntent openIntent = buildOpenAppPendingIntent(context, appWidgetId);
        views.setOnClickPendingIntent(R.id.widgetTodoRoot, openIntent);
        views.setOnClickPendingIntent(R.id.tvWidgetTodoEmpty, openIntent);

        // Title and switch button open the configure activity so the user can pick a
        // different list.
        PendingIntent configIntent = buildConfigurePendingIntent(context, appWidgetId);
        views.setOnClickPendingIntent(R.id.tvWidgetTodoListName, configIntent);
        views.setOnClickPendingIntent(R.id.btnWidgetTodoSwitch, configIntent);

        // Add button opens the quick task activity to add a task to this list.
        PendingIntent addIntent = buildAddPendingIntent(context, appWidgetId, listId);
        views.setOnClickPendingIntent(R.id.btnWidgetTodoAdd, addIntent);

        // Wire the adapter and a per-row template that goes to TodoWidgetActionReceiver.
        Intent serviceIntent = new Intent(context, TodoWidgetService.class);
        serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Tie the adapter intent to the specific list.
        serviceIntent.putExtra("todo_widget_service_list_id", listId);
        serviceIntent.setData(Uri.parse("todowidget://widget/" + appWidgetId + "/" + listId));
        views.setRemoteAdapter(R.id.widgetTodoListView, serviceIntent);
        views.setEmptyView(R.id.widgetTodoListView, R.id.tvWidgetTodoEmpty);

        PendingIntent rowTemplate = buildRowTemplatePendingIntent(context, appWidgetId);
        views.setPendingIntentTemplate(R.id.widgetTodoListView, rowTemplate);

        appWidgetManager.updateAppWidget(appWidgetId, views);
        // Reloading the data is needed because the RemoteViews update alone does not re-query the
        // adapter.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetTodoListView);
    }

    /**
     * Refreshes every added instance of the to-do widget and asks its underlying ListView to
     * reload its data.
     */
    public static void updateAll(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, TodoWidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetTodoListView);
        }
    }

    /**
     * Tells every active widget instance to refresh just the underlying list data, without
     * rebuilding the RemoteViews themselves — cheaper than {@link #updateAll} when only a
     * row's content changed (e.g. after toggling done).
     */
    public static void refreshAllWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(
                new ComponentName(context, TodoWidgetProvider.class));
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widgetTodoListView);
        }
    }

    // ----- internal helpers --------------------------------------------------

    private static TodoList findList(Context context, String listId) {
        if (listId == null) return null;
        ArrayList<TodoList> lists = PreferencesManager.loadTodoLists(context);
        for (TodoList list : lists) {
            if (list.getId().equals(listId)) return list;
        }
        return null;
    }

    private static PendingIntent buildOpenAppPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("widget_target", "todo");
        // Request codes are offset per widget so each instance keeps its own PendingIntent. With
        // FLAG_UPDATE_CURRENT, a shared code would overwrite another widget's extras.
        return PendingIntent.getActivity(context, appWidgetId + 300000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent buildConfigurePendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, TodoWidgetConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent buildAddPendingIntent(Context context, int appWidgetId,
                                                    String listId) {
        Intent intent = new Intent(context, TodoWidgetQuickTaskActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(TodoWidgetQuickTaskActivity.EXTRA_LIST_ID, listId);
        // The list id extra differs per widget, and the offset request code keeps each widget's
        // add button on its own list.
        return PendingIntent.getActivity(context, appWidgetId + 200000, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent buildRowTemplatePendingIntent(Context context, int appWidgetId) {
        // Rows hand off to TodoWidgetActionReceiver. FLAG_MUTABLE is required for
        // setPendingIntentTemplate so the OS merges the per-row extras with the template
        // before firing.
        Intent intent = new Intent(context, TodoWidgetActionReceiver.class);
        // Mutable so the fill-in intent of each row can supply action and ids.
        return PendingIntent.getBroadcast(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }
}
