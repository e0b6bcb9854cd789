package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.util.AppDateFormat;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link TodoTask} in push form: dates as ISO strings, and subtasks
 * copied without their local {@code imagePath}.
 */
@SuppressWarnings("unused")
public class TodoSyncPushTask {

    @SerializedName("client_id")
    private String clientId;

    @SerializedName("title")
    private String title;

    @SerializedName("notes")
    private String notes;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("due_date")
    private String dueDate;

    @SerializedName("priority")
    private String priority;

    @SerializedName("done")
    private boolean done;

    @SerializedName("done_at")
    private String doneAt;

    @SerializedName("deleted")
    private boolean deleted;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("subtasks")
    private List<TodoSubtask> subtasks;

    /**
     * The task's local id goes out as client_id, which lets replies be matched back to local
     * tasks.
     */
    public TodoSyncPushTask(TodoTask task) {
        this.clientId = task.getId();
        this.title = task.getTitle();
        this.notes = task.getNotes();
        this.dueDate = AppDateFormat.toIso(task.getDueDate());
        this.priority = task.getPriority();
        this.done = task.isDone();
        this.doneAt = AppDateFormat.toIso(task.getDoneDate());
        this.deleted = task.isDeleted();
        // A fresh list; task.getSubtasks() must not return null, or the loop below throws.
        this.subtasks = new ArrayList<>();
        for (TodoSubtask s : task.getSubtasks()) {
            // Works on the instance the copy constructor returns rather than on s, so clearing the
            // path below leaves the task's subtask alone.
            TodoSubtask copy = new TodoSubtask(s);
            // The local file path is not sent; the task-level imageUrl below is the only image
            // reference in the push.
            copy.setImagePath(null);
            this.subtasks.add(copy);
        }
        this.imageUrl = task.getImageUrl();
        // Creation and update times use instantToIso, unlike the due and done dates above, which
        // use toIso.
        this.createdAt = AppDateFormat.instantToIso(task.getCreatedAt());
        this.updatedAt = AppDateFormat.instantToIso(task.getUpdatedAt());
    }

    public String getClientId() {
        return clientId;
    }
}
