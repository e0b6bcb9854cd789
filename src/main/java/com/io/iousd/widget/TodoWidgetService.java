package com.io.iousd.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import androidx.core.content.ContextCompat;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.util.AppLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TodoWidgetService extends RemoteViewsService {

    /**
     * Key of the intent extra holding the list id; if the extra is absent, listId is null and the
     * factory shows no rows.
     */
    public static final String EXTRA_LIST_ID = "todo_widget_service_list_id";

    private static final int VIEW_TYPE_TASK = 0;
    private static final int VIEW_TYPE_SUBTASK = 1;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        String listId = intent.getStringExtra(EXTRA_LIST_ID);
        return new TodoWidgetRemoteViewsFactory(getApplicationContext(), listId);
    }

    /** A subtask row shown under its expanded parent task. */
    private static class SubtaskRow {
        /**
         * Kept so a subtask row's intents can carry the owning task's id next to the subtask's own
         * id.
         */
        final TodoTask parent;
        final TodoSubtask subtask;

        SubtaskRow(TodoTask parent, TodoSubtask subtask) {
            this.parent = parent;
            this.subtask = subtask;
        }
    }

    private static class TodoWidgetRemoteViewsFactory implements RemoteViewsFactory {
        private final Context context;
        private final String listId;
        // Mixed list: each element is either a TodoTask or a SubtaskRow.
        private volatile List<Object> rows = new ArrayList<>();

        TodoWidgetRemoteViewsFactory(Context context, String listId) {
            this.context = context;
            this.listId = listId;
        }

        @Override
        public void onCreate() {
            // Building rows here means getCount and getViewAt have data before the host first
            // calls onDataSetChanged.
            onDataSetChanged();
        }

        @Override
        public void onDataSetChanged() {
            // Rows are collected in a fresh list and published with one assignment at the end, so
            // readers of the volatile field never see a half-built list.
            List<Object> next = new ArrayList<>();
            // Without a list id no task can match, so an empty list is published at once.
            if (listId == null) {
                rows = next;
                return;
            }
            List<TodoTask> all = PreferencesManager.loadTodoTasks(context);
            ArrayList<TodoTask> forList = new ArrayList<>();
            for (TodoTask t : all) {
                if (listId.equals(t.getListId()) && !t.isDeleted()) forList.add(t);
            }
            // Open tasks come before done ones, then higher rank first, then newest createdAt
            // first. For example, with two open tasks ranked high (3) and low (1), comparing high
            // to low gives pb - pa = 1 - 3 = -2, so the high task sorts first. Ranks stay within
            // 0..3, so the subtraction cannot overflow.
            Collections.sort(forList, (a, b) -> {
                if (a.isDone() != b.isDone()) return a.isDone() ? 1 : -1;
                int pa = priorityRank(a.getPriority());
                int pb = priorityRank(b.getPriority());
                if (pa != pb) return pb - pa;
                return Long.compare(b.getCreatedAt(), a.getCreatedAt());
            });

            for (TodoTask t : forList) {
                next.add(t);
                // Subtask rows follow their parent only when it has subtasks and its expanded
                // state is set; collapsed tasks show only the progress line built in buildTaskRow.
                if (!t.getSubtasks().isEmpty() && TodoWidgetProvider.isTaskExpanded(context, t.getId())) {
                    // Sort a copy for display only; the stored subtask order stays unchanged.
                    List<TodoSubtask> sorted = new ArrayList<>(t.getSubtasks());
                    Collections.sort(sorted, TodoSubtask.DISPLAY_ORDER);
                    for (TodoSubtask s : sorted) {
                        next.add(new SubtaskRow(t, s));
                    }
                }
            }
            rows = next;
        }

        /**
         * Null or unrecognised priorities rank 0, below "low", so such tasks sort after all ranked
         * ones within the same done state.
         */
        private static int priorityRank(String p) {
            if ("high".equals(p)) return 3;
            if ("medium".equals(p)) return 2;
            if ("low".equals(p)) return 1;
            return 0;
        }

        /**
         * Any value other than "high" or "medium", including null, gets the green dot that "low"
         * uses.
         */
        private static int priorityDotResource(String p) {
            if ("high".equals(p)) return R.drawable.bg_dot_red;
            if ("medium".equals(p)) return R.drawable.bg_dot_yellow;
            return R.drawable.bg_dot_green;
        }

        @Override
        public void onDestroy() {
            // Drops the rows so the factory keeps no task data after the host destroys it.
            rows = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // The volatile field is read once, so the bounds check and the get use the same list
            // even if onDataSetChanged swaps it in between.
            List<Object> snapshot = rows;
            if (position < 0 || position >= snapshot.size()) {
                // A position outside the snapshot yields an empty task layout instead of throwing,
                // as can happen when the list shrank after the host read the count.
                return new RemoteViews(context.getPackageName(), R.layout.widget_todo_item);
            }
            Object row = snapshot.get(position);
            if (row instanceof SubtaskRow) {
                return buildSubtaskRow((SubtaskRow) row);
            }
            return buildTaskRow((TodoTask) row);
        }

        private RemoteViews buildTaskRow(TodoTask task) {
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_todo_item);
            AppLanguage.localizeWidget(rv, R.id.widgetTaskRoot);

            // Content descriptions are set on every build so they follow the current app language.
            rv.setContentDescription(R.id.ivWidgetTaskCheck, AppLanguage.str(R.string.widget_todo_item_iv_widget_task_check_desc));
            rv.setContentDescription(R.id.ivWidgetTaskImage, AppLanguage.str(R.string.item_todo_task_btn_view_todo_image_desc));
            rv.setContentDescription(R.id.ivWidgetTaskInfo, AppLanguage.str(R.string.widget_todo_item_iv_widget_task_info_desc));
            rv.setContentDescription(R.id.ivWidgetTaskDelete, AppLanguage.str(R.string.item_todo_subtask_row_btn_delete_subtask_desc));

            rv.setTextViewText(R.id.tvWidgetTaskTitle, task.getTitle());
            // setPaintFlags replaces the whole flag set, so anti-aliasing is passed in both
            // branches and only strike-through depends on the done state.
            rv.setInt(R.id.tvWidgetTaskTitle, "setPaintFlags",
                task.isDone() ? (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG)
                    : Paint.ANTI_ALIAS_FLAG);
            rv.setTextColor(R.id.tvWidgetTaskTitle,
                ContextCompat.getColor(context,
                    task.isDone() ? R.color.text_tertiary : R.color.text_primary));

            rv.setImageViewResource(R.id.ivWidgetTaskCheck,
                task.isDone()
                    ? R.drawable.mdi_checkbox_marked
                    : R.drawable.mdi_checkbox_blank_outline);

            rv.setInt(R.id.vWidgetTaskPriority, "setBackgroundResource",
                priorityDotResource(task.getPriority()));

            // Subtask progress line with an expand/collapse glyph; hidden when the task has no
            // subtasks. Tapping it toggles the subtask rows.
            List<TodoSubtask> subs = task.getSubtasks();
            if (!subs.isEmpty()) {
                // The progress text gets the done count and the total, for example 2 and 5 when
                // two of five subtasks are done. An expanded task then shows ▾; a collapsed one
                // shows ▸ when AppLanguage.isEnglish() is true and ◂ otherwise.
                int done = 0;
                for (TodoSubtask s : subs) if (s.isDone()) done++;
                boolean expanded = TodoWidgetProvider.isTaskExpanded(context, task.getId());
                String progress = AppLanguage.str(R.string.subtasks_progress, done, subs.size());
                rv.setTextViewText(R.id.tvWidgetTaskSubtasks,
                    progress + " " + (expanded ? "▾" : (AppLanguage.isEnglish() ? "▸" : "◂")));
                rv.setViewVisibility(R.id.tvWidgetTaskSubtasks, View.VISIBLE);
                // A tap on the progress line sends "toggle_subtasks" with the task and list ids,
                // so the expanded state read above can be flipped and the rows rebuilt.
                Intent subtaskToggleIntent = new Intent();
                subtaskToggleIntent.putExtra("todo_widget_action", "toggle_subtasks");
                subtaskToggleIntent.putExtra("todo_widget_task_id", task.getId());
                subtaskToggleIntent.putExtra("todo_widget_list_id", listId);
                rv.setOnClickFillInIntent(R.id.tvWidgetTaskSubtasks, subtaskToggleIntent);
            } else {
                rv.setViewVisibility(R.id.tvWidgetTaskSubtasks, View.GONE);
            }

            // "Done by" line — shown only for done tasks with a non-empty done-by name.
            if (task.isDone() && task.getDoneByName() != null && !task.getDoneByName().isEmpty()) {
                // The done-by name is passed as the format argument of the done_by string.
                rv.setTextViewText(R.id.tvWidgetTaskDoneBy,
                    AppLanguage.str(R.string.done_by, task.getDoneByName()));
                rv.setViewVisibility(R.id.tvWidgetTaskDoneBy, View.VISIBLE);
            } else {
                rv.setViewVisibility(R.id.tvWidgetTaskDoneBy, View.GONE);
            }

            // Image indicator — visible when an existing local image file or an image URL is set.
            boolean hasImage = (task.getImagePath() != null && !task.getImagePath().isEmpty()
                    && new File(task.getImagePath()).exists())
                || (task.getImageUrl() != null && !task.getImageUrl().isEmpty());
            // A local image counts only if its file exists on disk, while a URL only needs to be
            // non-empty; the icon and its "view_image" intent appear when either holds.
            if (hasImage) {
                rv.setViewVisibility(R.id.ivWidgetTaskImage, View.VISIBLE);
                Intent openImageIntent = new Intent();
                openImageIntent.putExtra("todo_widget_action", "view_image");
                openImageIntent.putExtra("todo_widget_task_id", task.getId());
                openImageIntent.putExtra("todo_widget_list_id", listId);
                rv.setOnClickFillInIntent(R.id.ivWidgetTaskImage, openImageIntent);
            } else {
                rv.setViewVisibility(R.id.ivWidgetTaskImage, View.GONE);
            }

            // Each target gets its own action: the check icon toggles the task, the content area
            // edits it, and the delete icon deletes it.
            Intent toggleIntent = new Intent();
            toggleIntent.putExtra("todo_widget_action", "toggle");
            toggleIntent.putExtra("todo_widget_task_id", task.getId());
            toggleIntent.putExtra("todo_widget_list_id", listId);
            rv.setOnClickFillInIntent(R.id.ivWidgetTaskCheck, toggleIntent);

            Intent editIntent = new Intent();
            editIntent.putExtra("todo_widget_action", "edit");
            editIntent.putExtra("todo_widget_task_id", task.getId());
            editIntent.putExtra("todo_widget_list_id", listId);
            rv.setOnClickFillInIntent(R.id.widgetTaskContent, editIntent);

            Intent deleteIntent = new Intent();
            deleteIntent.putExtra("todo_widget_action", "delete");
            deleteIntent.putExtra("todo_widget_task_id", task.getId());
            deleteIntent.putExtra("todo_widget_list_id", listId);
            rv.setOnClickFillInIntent(R.id.ivWidgetTaskDelete, deleteIntent);

            // Info icon — no subtask_id is sent, which marks this as the task-level action.
            Intent datesIntent = new Intent();
            datesIntent.putExtra("todo_widget_action", "show_dates");
            datesIntent.putExtra("todo_widget_task_id", task.getId());
            datesIntent.putExtra("todo_widget_list_id", listId);
            rv.setOnClickFillInIntent(R.id.ivWidgetTaskInfo, datesIntent);

            return rv;
        }

        /**
         * Builds a row from the subtask layout, with check and info actions only; every intent
         * pairs the parent task id with the subtask id.
         */
        private RemoteViews buildSubtaskRow(SubtaskRow row) {
            TodoSubtask st = row.subtask;
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_todo_subtask_item);
            AppLanguage.localizeWidget(rv, R.id.widgetSubtaskRoot);
            rv.setContentDescription(R.id.ivWidgetSubtaskCheck, AppLanguage.str(R.string.widget_todo_item_iv_widget_task_check_desc));
            rv.setContentDescription(R.id.ivWidgetSubtaskInfo, AppLanguage.str(R.string.widget_todo_item_iv_widget_task_info_desc));
            rv.setTextViewText(R.id.tvWidgetSubtaskTitle, st.getTitle());
            rv.setInt(R.id.tvWidgetSubtaskTitle, "setPaintFlags",
                st.isDone() ? (Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG)
                    : Paint.ANTI_ALIAS_FLAG);
            // Open subtasks use the secondary text color, which sets them apart from open tasks,
            // whose titles use the primary color.
            rv.setTextColor(R.id.tvWidgetSubtaskTitle,
                ContextCompat.getColor(context,
                    st.isDone() ? R.color.text_tertiary : R.color.text_secondary));
            rv.setImageViewResource(R.id.ivWidgetSubtaskCheck,
                st.isDone()
                    ? R.drawable.mdi_checkbox_marked
                    : R.drawable.mdi_checkbox_blank_outline);

            // Priority dot — same colors as the task rows.
            rv.setInt(R.id.vWidgetSubtaskPriority, "setBackgroundResource",
                priorityDotResource(st.getPriority()));

            Intent toggleIntent = new Intent();
            // "toggle_subtask" differs from the task-level "toggle" and names both the parent and
            // the subtask to flip.
            toggleIntent.putExtra("todo_widget_action", "toggle_subtask");
            toggleIntent.putExtra("todo_widget_task_id", row.parent.getId());
            toggleIntent.putExtra("todo_widget_subtask_id", st.getId());
            toggleIntent.putExtra("todo_widget_list_id", listId);
            rv.setOnClickFillInIntent(R.id.ivWidgetSubtaskCheck, toggleIntent);

            Intent datesIntent = new Intent();
            // Same "show_dates" action as the task info icon; the added subtask_id is what selects
            // the subtask-level case.
            datesIntent.putExtra("todo_widget_action", "show_dates");
            datesIntent.putExtra("todo_widget_task_id", row.parent.getId());
            datesIntent.putExtra("todo_widget_subtask_id", st.getId());
            datesIntent.putExtra("todo_widget_list_id", listId);
            rv.setOnClickFillInIntent(R.id.ivWidgetSubtaskInfo, datesIntent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            // Returning null lets the host show its default loading view while rows are built.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Two layouts are used, widget_todo_item for tasks and widget_todo_subtask_item for
            // subtasks, and the count must cover both.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // Ids are the hash codes of the string ids, read from the same kind of single snapshot
            // as getViewAt; an out-of-range position falls back to the position itself.
            List<Object> snapshot = rows;
            if (position < 0 || position >= snapshot.size()) return position;
            Object row = snapshot.get(position);
            if (row instanceof SubtaskRow) {
                return ((SubtaskRow) row).subtask.getId().hashCode();
            }
            return ((TodoTask) row).getId().hashCode();
        }

        @Override
        public boolean hasStableIds() {
            // Declares the hash-based ids from getItemId as stable, so the host can match rows by
            // id across refreshes.
            return true;
        }
    }
}
