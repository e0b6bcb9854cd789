package com.io.iousd.adapter;

import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.io.iousd.R;
import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Each listener is optional; every callback site checks for null, so an unset listener just makes
 * that gesture do nothing.
 */
public class TodoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnTaskToggleListener {
        void onToggle(TodoTask task, boolean done);
    }

    public interface OnTaskClickListener {
        void onClick(TodoTask task);
    }

    public interface OnTaskDeleteListener {
        void onDelete(TodoTask task);
    }

    public interface OnImageClickListener {
        void onImageClick(TodoTask task);
    }

    public interface OnSubtaskToggleListener {
        void onSubtaskToggle(TodoTask task, TodoSubtask subtask, boolean done);
    }

    public interface OnSubtaskImageClickListener {
        void onSubtaskImageClick(TodoSubtask subtask);
    }

    /**
     * Receives the section key (SECTION_PENDING or SECTION_DONE) and a copy of that section's
     * tasks as they were when the header was bound.
     */
    public interface OnSectionDeleteAllListener {
        void onDeleteAll(String section, List<TodoTask> tasks);
    }

    /** Collapsible accordion section key (stable across language changes). */
    public static final String SECTION_PENDING = "pending";
    /**
     * Only these keys are stored in expandedSections, while header titles are looked up from
     * string resources on every rebuild.
     */
    public static final String SECTION_DONE = "done";

    /**
     * Values returned by getItemViewType and matched in onCreateViewHolder, so each row class
     * always gets its own holder class.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_SUBTASK = 2;

    /**
     * Created fresh on each rebuild; the header row is the Section object itself, so the header's
     * title, count and long-press payload all come from it.
     */
    private static class Section {
        String key;
        String title;
        List<TodoTask> tasks = new ArrayList<>();
    }

    /**
     * Stored as given by setData with no copy, so later edits to the caller's list show only after
     * the next rebuild.
     */
    private List<TodoTask> allFiltered = new ArrayList<>();
    /** Multiple sections can be open at once; only {@link #SECTION_PENDING} starts expanded. */
    private final Set<String> expandedSections = new HashSet<>();
    /** Task ids whose subtasks are currently expanded in the list. */
    private final Set<String> expandedTaskIds = new HashSet<>();
    private List<Object> rows = new ArrayList<>();

    private OnTaskToggleListener toggleListener;
    private OnTaskClickListener clickListener;
    private OnTaskDeleteListener deleteListener;
    private OnImageClickListener imageClickListener;
    private OnSubtaskToggleListener subtaskToggleListener;
    private OnSubtaskImageClickListener subtaskImageClickListener;
    private OnSectionDeleteAllListener sectionDeleteAllListener;
    /**
     * Non-null only while attached; used solely to queue a relayout after expansion changes.
     */
    private RecyclerView recyclerView;

    /**
     * Pending starts open and Done starts closed.
     */
    public TodoAdapter() {
        expandedSections.add(SECTION_PENDING);
    }

    /** Updates filtered tasks and rebuilds rows. */
    public void setData(List<TodoTask> tasks) {
        allFiltered = tasks;
        rebuildRows();
    }

    public void setOnTaskToggleListener(OnTaskToggleListener listener) {
        toggleListener = listener;
    }

    public void setOnTaskClickListener(OnTaskClickListener listener) {
        clickListener = listener;
    }

    public void setOnTaskDeleteListener(OnTaskDeleteListener listener) {
        deleteListener = listener;
    }

    public void setOnImageClickListener(OnImageClickListener listener) {
        imageClickListener = listener;
    }

    public void setOnSubtaskImageClickListener(OnSubtaskImageClickListener listener) {
        subtaskImageClickListener = listener;
    }

    public void setOnSubtaskToggleListener(OnSubtaskToggleListener listener) {
        subtaskToggleListener = listener;
    }

    public void setOnSectionDeleteAllListener(OnSectionDeleteAllListener listener) {
        sectionDeleteAllListener = listener;
    }

    /** Ensures the Pending section is open. */
    public void ensurePendingExpanded() {
        // Returning early skips a full rebuild and notify when nothing would change.
        if (expandedSections.contains(SECTION_PENDING)) {
            return;
        }
        expandedSections.add(SECTION_PENDING);
        rebuildRows();
        if (recyclerView != null) {
            // Queues the layout request on the view's message queue instead of running it inside
            // this call.
            recyclerView.post(recyclerView::requestLayout);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
    }

    /**
     * Re-reading the titles here means a language change appears at the next rebuild. Deleted
     * tasks are dropped before grouping, so they count toward neither header.
     */
    private void rebuildRows() {
        Section pending = new Section();
        pending.key = SECTION_PENDING;
        pending.title = AppLanguage.str(R.string.todo_section_pending);
        Section done = new Section();
        done.key = SECTION_DONE;
        done.title = AppLanguage.str(R.string.todo_section_done);

        for (TodoTask t : allFiltered) {
            if (t.isDeleted()) {
                continue;
            }
            if (t.isDone()) {
                done.tasks.add(t);
            } else {
                pending.tasks.add(t);
            }
        }

        List<Object> ordered = new ArrayList<>();
        // The Pending header appears when it has tasks or when both groups are empty. For example,
        // 0 pending and 3 done gives only a Done header, while an empty list gives a lone Pending
        // header with count 0.
        if (!pending.tasks.isEmpty() || done.tasks.isEmpty()) {
            ordered.add(pending);
            if (expandedSections.contains(SECTION_PENDING)) {
                addTasksWithSubtasks(ordered, pending.tasks);
            }
        }
        // Done has no empty-state header; it is left out when it has no tasks.
        if (!done.tasks.isEmpty()) {
            ordered.add(done);
            if (expandedSections.contains(SECTION_DONE)) {
                addTasksWithSubtasks(ordered, done.tasks);
            }
        }
        rows = ordered;
        // A full notify is used because expanding or collapsing can shift every following
        // position.
        notifyDataSetChanged();
    }

    private void addTasksWithSubtasks(List<Object> out, List<TodoTask> tasks) {
        for (TodoTask task : tasks) {
            out.add(task);
            if (expandedTaskIds.contains(task.getId())) {
                List<TodoSubtask> sorted = new ArrayList<>(task.getSubtasks());
                Collections.sort(sorted, TodoSubtask.DISPLAY_ORDER);
                for (TodoSubtask subtask : sorted) {
                    out.add(new SubtaskRow(task, subtask));
                }
            }
        }
    }

    /**
     * Expansion is keyed by task id rather than object, so it survives setData calls that supply
     * new task instances.
     */
    private void toggleTaskSubtasks(String taskId) {
        if (expandedTaskIds.contains(taskId)) {
            expandedTaskIds.remove(taskId);
        } else {
            expandedTaskIds.add(taskId);
        }
        rebuildRows();
        if (recyclerView != null) {
            recyclerView.post(recyclerView::requestLayout);
        }
    }

    /**
     * Sections open and close independently; opening Done does not close Pending.
     */
    private void toggleSection(String sectionKey) {
        if (expandedSections.contains(sectionKey)) {
            expandedSections.remove(sectionKey);
        } else {
            expandedSections.add(sectionKey);
        }
        rebuildRows();
        if (recyclerView != null) {
            recyclerView.post(recyclerView::requestLayout);
        }
    }

    /** Expands sections and, if found, returns the flat-list position of {@code taskId}. */
    public int expandAndGetPosition(String taskId) {
        // A null id returns at once and leaves the expansion state alone.
        if (taskId == null) {
            return RecyclerView.NO_POSITION;
        }
        // Both sections are opened so the task is found whether or not it is done, and they stay
        // open afterwards. For example, with two pending tasks and one done task the rows are
        // header 0, tasks 1 and 2, header 3 and task 4, so the done task returns 4.
        expandedSections.add(SECTION_PENDING);
        expandedSections.add(SECTION_DONE);
        rebuildRows();
        if (recyclerView != null) {
            recyclerView.post(recyclerView::requestLayout);
        }
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            // Only task rows are compared; subtask rows of the same parent are skipped, and a
            // deleted task is never found.
            if (row instanceof TodoTask && taskId.equals(((TodoTask) row).getId())) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is neither a Section nor a SubtaskRow is treated as a task row.
        Object row = rows.get(position);
        if (row instanceof Section) return TYPE_HEADER;
        if (row instanceof SubtaskRow) return TYPE_SUBTASK;
        return TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_todo_section_header, parent, false);
            return new HeaderViewHolder(v);
        }
        if (viewType == TYPE_SUBTASK) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_todo_subtask_row, parent, false);
            return new SubtaskViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_todo_task, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts hold because getItemViewType picks the holder class from the same row object
        // at this position.
        Object row = rows.get(position);
        if (row instanceof Section) {
            bindHeader((HeaderViewHolder) holder, (Section) row);
        } else if (row instanceof SubtaskRow) {
            bindSubtask((SubtaskViewHolder) holder, (SubtaskRow) row);
        } else {
            bindItem((ItemViewHolder) holder, (TodoTask) row);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    private void bindHeader(HeaderViewHolder h, Section section) {
        // The count shows every task in the section, even while it is collapsed.
        boolean expanded = expandedSections.contains(section.key);
        h.icon.setText(SECTION_DONE.equals(section.key) ? "✅" : "\ud83d\udd53");
        h.title.setText(section.title);
        h.count.setText(String.valueOf(section.tasks.size()));
        // Arrow points down when expanded; when collapsed it points right in English
        // and left in other languages.
        String chevron;
        // An expanded section gets the down arrow, and the collapsed arrow follows
        // AppLanguage.isEnglish, matching the subtask-progress chevron in bindItem.
        if (expanded) {
            chevron = "▾";
        } else {
            chevron = AppLanguage.isEnglish() ? "▸" : "◂";
        }
        h.chevron.setText(chevron);
        // The lambda captures this rebuild's Section, which stays current because each rebuild
        // notifies and rebinds every header.
        h.itemView.setOnClickListener(v -> toggleSection(section.key));
        h.itemView.setOnLongClickListener(v -> {
            if (sectionDeleteAllListener != null) {
                // Long press is consumed even with no listener set, so it never falls through to
                // the click.
                sectionDeleteAllListener.onDeleteAll(section.key, new ArrayList<>(section.tasks));
            }
            return true;
        });
    }

    private void bindSubtask(SubtaskViewHolder h, SubtaskRow row) {
        TodoSubtask subtask = row.subtask;
        h.title.setText(subtask.getTitle());
        // The strike-through flag is both set and cleared because holders are recycled; otherwise
        // a row bound after a done subtask would keep the line.
        int flags = subtask.isDone()
                ? h.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : h.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
        h.title.setPaintFlags(flags);
        h.title.setTextColor(ContextCompat.getColor(h.itemView.getContext(),
                subtask.isDone() ? R.color.text_tertiary : R.color.text_secondary));

        h.added.setText(AppLanguage.str(R.string.added_at,
                AppDateFormat.dateTime(subtask.getCreatedAt())));
        // The edited line appears only when the update time differs from the creation time.
        if (subtask.getUpdatedAt() != subtask.getCreatedAt()) {
            h.updated.setVisibility(View.VISIBLE);
            h.updated.setText(AppLanguage.str(R.string.edited_at,
                    AppDateFormat.dateTime(subtask.getUpdatedAt())));
        } else {
            h.updated.setVisibility(View.GONE);
        }

        String priority = subtask.getPriority();
        int dotRes;
        // Any other value, including null, gets the green dot, unlike task cards, which give
        // unknown priorities a muted icon.
        if ("high".equals(priority)) {
            dotRes = R.drawable.bg_dot_red;
        } else if ("medium".equals(priority)) {
            dotRes = R.drawable.bg_dot_yellow;
        } else {
            dotRes = R.drawable.bg_dot_green;
        }
        h.priorityDot.setBackgroundResource(dotRes);

        // A local path counts only if the file exists on disk, whereas a URL counts whenever it is
        // non-empty.
        boolean hasImage = (subtask.getImagePath() != null && !subtask.getImagePath().isEmpty()
                && new File(subtask.getImagePath()).exists())
                || (subtask.getImageUrl() != null && !subtask.getImageUrl().isEmpty());
        if (!hasImage) {
            h.image.setVisibility(View.GONE);
        } else {
            // A generic gallery icon stands in for the picture; the listener receives the subtask
            // to open the real image.
            h.image.setImageResource(android.R.drawable.ic_menu_gallery);
            h.image.setVisibility(View.VISIBLE);
            h.image.setOnClickListener(v -> {
                if (subtaskImageClickListener != null) {
                    subtaskImageClickListener.onSubtaskImageClick(row.subtask);
                }
            });
        }

        // Detaching the old listener first stops setChecked from firing a recycled holder's
        // callback for the previous row's subtask.
        h.done.setOnCheckedChangeListener(null);
        h.done.setChecked(subtask.isDone());
        h.done.setOnCheckedChangeListener((v, checked) -> {
            if (subtaskToggleListener != null) {
                subtaskToggleListener.onSubtaskToggle(row.parent, row.subtask, checked);
            }
        });
    }

    /** Flat-list row showing a single subtask nested under its parent task. */
    private static class SubtaskRow {
        /**
         * The parent is kept so the toggle callback can report both the task and the subtask.
         */
        TodoTask parent;
        TodoSubtask subtask;

        SubtaskRow(TodoTask parent, TodoSubtask subtask) {
            this.parent = parent;
            this.subtask = subtask;
        }
    }

    /**
     * Menu item id 0 means edit and id 1 means delete; edit goes through the same clickListener as
     * a plain tap on the row.
     */
    private void showTaskPopupMenu(View anchor, TodoTask task) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.getMenu().add(0, 0, 0, AppLanguage.str(R.string.menu_edit));
        popup.getMenu().add(0, 1, 1, AppLanguage.str(R.string.menu_delete));
        popup.setOnMenuItemClickListener(item -> {
            // Any id other than 0 is handled as delete.
            if (item.getItemId() == 0) {
                if (clickListener != null) clickListener.onClick(task);
            } else {
                if (deleteListener != null) deleteListener.onDelete(task);
            }
            return true;
        });
        popup.show();
    }

    /**
     * Every optional view is explicitly shown or hidden on each bind, so recycled holders never
     * keep another task's visibility.
     */
    private void bindItem(ItemViewHolder h, TodoTask task) {
        h.title.setText(task.getTitle());
        int flags = task.isDone()
                ? h.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : h.title.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
        h.title.setPaintFlags(flags);
        h.title.setTextColor(ContextCompat.getColor(h.itemView.getContext(),
                task.isDone() ? R.color.text_tertiary : R.color.text_primary));

        // Added / edited timestamps
        h.added.setText(AppLanguage.str(R.string.added_at,
                AppDateFormat.dateTime(task.getCreatedAt())));
        // As with subtasks, the edited line is hidden when the update and creation times are
        // equal.
        if (task.getUpdatedAt() != task.getCreatedAt()) {
            h.updated.setVisibility(View.VISIBLE);
            h.updated.setText(AppLanguage.str(R.string.edited_at,
                    AppDateFormat.dateTime(task.getUpdatedAt())));
        } else {
            h.updated.setVisibility(View.GONE);
        }

        // Due date
        if (task.getDueDate() != null && !task.getDueDate().isEmpty()) {
            // The stored due string is shown through AppDateFormat.display inside the localized
            // due_at template.
            h.due.setVisibility(View.VISIBLE);
            h.due.setText(AppLanguage.str(R.string.due_at,
                    AppDateFormat.display(task.getDueDate())));
        } else {
            h.due.setVisibility(View.GONE);
        }

        // Notes / description
        if (task.getNotes() != null && !task.getNotes().isEmpty()) {
            h.notes.setVisibility(View.VISIBLE);
            h.notes.setText(task.getNotes());
        } else {
            h.notes.setVisibility(View.GONE);
        }

        // Priority icon + card stroke color
        String priority = task.getPriority();
        // The four branches choose the icon background and card stroke together; null or
        // unrecognised priority falls to the muted pair.
        int iconBg, colorRes;
        if ("high".equals(priority)) {
            iconBg = R.drawable.bg_icon_circle_red;
            colorRes = R.color.fuel_red;
        } else if ("medium".equals(priority)) {
            iconBg = R.drawable.bg_icon_circle_yellow;
            colorRes = R.color.priority_medium;
        } else if ("low".equals(priority)) {
            iconBg = R.drawable.bg_icon_circle_green;
            colorRes = R.color.fuel_green;
        } else {
            // no priority — neutral outline
            iconBg = R.drawable.bg_icon_circle_muted;
            colorRes = R.color.outline;
        }
        h.icon.setBackgroundResource(iconBg);
        // A bell marks tasks with notifications enabled and a notepad marks the rest.
        h.icon.setText(task.isNotifyEnabled() ? "🔔" : "📝");

        // Priority (card stroke)
        if (h.itemView instanceof MaterialCardView) {
            ((MaterialCardView) h.itemView)
                    .setStrokeColor(ContextCompat.getColor(h.itemView.getContext(), colorRes));
        }

        // Subtask progress — tap to expand/collapse the nested subtask rows.
        List<TodoSubtask> subtaskList = task.getSubtasks();
        // For example, 5 subtasks with 2 done render subtasks_progress formatted with 2 and 5,
        // followed by a chevron. The click listener is attached only in this branch, while the
        // view is visible.
        if (!subtaskList.isEmpty()) {
            int doneCount = 0;
            for (TodoSubtask s : subtaskList) {
                if (s.isDone()) doneCount++;
            }
            // The chevron reflects this task's entry in expandedTaskIds, and tapping it rebuilds
            // the whole list.
            boolean taskExpanded = expandedTaskIds.contains(task.getId());
            h.subtasks.setVisibility(View.VISIBLE);
            h.subtasks.setText(AppLanguage.str(R.string.subtasks_progress, doneCount, subtaskList.size())
                    + " " + (taskExpanded ? "▾" : (AppLanguage.isEnglish() ? "▸" : "◂")));
            h.subtasks.setOnClickListener(v -> toggleTaskSubtasks(task.getId()));
        } else {
            h.subtasks.setVisibility(View.GONE);
        }

        // Image indicator
        boolean hasImage = (task.getImagePath() != null && !task.getImagePath().isEmpty())
                || (task.getImageUrl() != null && !task.getImageUrl().isEmpty());
        // Unlike subtasks, the local path is not checked on disk here, so a non-empty path alone
        // shows the button.
        if (!hasImage) {
            h.viewImage.setVisibility(View.GONE);
        } else {
            h.viewImage.setVisibility(View.VISIBLE);
            h.viewImage.setOnClickListener(v -> {
                if (imageClickListener != null) imageClickListener.onImageClick(task);
            });
        }

        // Done checkbox
        h.done.setOnCheckedChangeListener(null);
        // Same recycling guard as the subtask checkbox: the checkbox state is set while no
        // listener is attached.
        h.done.setChecked(task.isDone());
        h.done.setOnCheckedChangeListener((v, c) -> {
            if (toggleListener != null) toggleListener.onToggle(task, c);
        });

        // Row click / long-press
        h.row.setOnClickListener(v -> {
            // A tap opens the task through clickListener; a long press opens the edit/delete popup
            // anchored on the row.
            if (clickListener != null) clickListener.onClick(task);
        });
        h.row.setOnLongClickListener(v -> {
            showTaskPopupMenu(v, task);
            return true;
        });

        // Done by — shown only when task is done and a name was recorded
        if (task.isDone() && task.getDoneByName() != null && !task.getDoneByName().isEmpty()) {
            // Shown only for done tasks with a non-empty recorded name; the text comes from the
            // done_by string template.
            h.doneBy.setVisibility(View.VISIBLE);
            h.doneBy.setText(AppLanguage.str(R.string.done_by, task.getDoneByName()));
        } else {
            h.doneBy.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the header views once at creation so binds only set their text.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView icon, title, count, chevron;

        HeaderViewHolder(@NonNull View v) {
            super(v);
            icon = v.findViewById(R.id.tvTodoSectionIcon);
            title = v.findViewById(R.id.tvTodoSectionTitle);
            count = v.findViewById(R.id.tvTodoSectionCount);
            chevron = v.findViewById(R.id.tvTodoSectionChevron);
        }
    }

    /**
     * The root itemView may be a MaterialCardView, which bindItem checks before setting the stroke
     * colour; clicks go to the inner row view.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        View     row;
        TextView icon;
        TextView title;
        TextView added;
        TextView updated;
        TextView due;
        TextView notes;
        TextView subtasks;
        TextView doneBy;
        CheckBox done;
        ImageButton viewImage;

        ItemViewHolder(@NonNull View v) {
            super(v);
            row       = v.findViewById(R.id.rowTodoTask);
            icon      = v.findViewById(R.id.tvTodoTaskIcon);
            title     = v.findViewById(R.id.tvTodoTaskTitle);
            added     = v.findViewById(R.id.tvTodoTaskAdded);
            updated   = v.findViewById(R.id.tvTodoTaskUpdated);
            due       = v.findViewById(R.id.tvTodoTaskDue);
            notes     = v.findViewById(R.id.tvTodoTaskNotes);
            subtasks  = v.findViewById(R.id.tvTodoTaskSubtasks);
            doneBy    = v.findViewById(R.id.tvTodoTaskDoneBy);
            done      = v.findViewById(R.id.cbTodoTaskDone);
            viewImage = v.findViewById(R.id.btnViewTodoImage);
        }
    }

    /**
     * Holds the subtask row's views, including a priority dot coloured through its background
     * drawable.
     */
    private static class SubtaskViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView added;
        TextView updated;
        CheckBox done;
        View priorityDot;
        ImageButton image;

        SubtaskViewHolder(@NonNull View v) {
            super(v);
            title = v.findViewById(R.id.tvSubtaskTitle);
            added = v.findViewById(R.id.tvSubtaskAdded);
            updated = v.findViewById(R.id.tvSubtaskUpdated);
            done = v.findViewById(R.id.cbSubtaskDone);
            priorityDot = v.findViewById(R.id.vSubtaskPriority);
            image = v.findViewById(R.id.btnSubtaskImage);
        }
    }
}
