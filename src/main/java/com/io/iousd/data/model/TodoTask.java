package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A to-do task as stored on this device. Dates are yyyy-MM-dd text, times epoch millis. The
 * server form is TodoSyncPushTask; serverId, serverUpdatedAt, imagePath and pendingPush are
 * local only.
 */
public class TodoTask {
    @SerializedName("id") private String id;
    @SerializedName("list_id") private String listId;
    @SerializedName("title") private String title;
    @SerializedName("notes") private String notes;
    @SerializedName("due_date") private String dueDate;
    /** "low", "medium", "high" or null. */
    @SerializedName("priority") private String priority;
    @SerializedName("done") private boolean done;
    @SerializedName("done_date") private String doneDate;
    @SerializedName("done_by_name") private String doneByName;
    /** Tombstone: kept until its deletion has been pushed. */
    @SerializedName("deleted") private boolean deleted;
    @SerializedName("image_path") private String imagePath;
    @SerializedName("image_url") private String imageUrl;
    @SerializedName("notify_enabled") private boolean notifyEnabled;
    /** Reminder time on the due date, 10:00 unless set. */
    @SerializedName("notify_hour") private int notifyHour = 10;
    @SerializedName("notify_minute") private int notifyMinute;
    @SerializedName("created_at") private long createdAt;
    @SerializedName("updated_at") private long updatedAt;
    @SerializedName("subtasks") private List<TodoSubtask> subtasks;
    /** Changed here and not yet confirmed by the server. */
    @SerializedName("pending_push") private boolean pendingPush;
    @SerializedName("server_id") private int serverId;
    @SerializedName("server_updated_at") private String serverUpdatedAt;

    /** Used by Gson and by the sync engine, which fills every field. */
    public TodoTask() {}

    /** A new task with a fresh id, created (and so last updated) now. */
    public TodoTask(String listId, String title) {
        this.id = UUID.randomUUID().toString();
        this.listId = listId;
        this.title = title;
        this.createdAt = this.updatedAt = System.currentTimeMillis();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getListId() { return listId; }
    public void setListId(String listId) { this.listId = listId; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getDueDate() { return dueDate; }
    public void setDueDate(String dueDate) { this.dueDate = dueDate; }
    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }
    public boolean isDone() { return done; }
    public void setDone(boolean done) { this.done = done; }
    public String getDoneDate() { return doneDate; }
    public void setDoneDate(String doneDate) { this.doneDate = doneDate; }
    public String getDoneByName() { return doneByName; }
    public void setDoneByName(String doneByName) { this.doneByName = doneByName; }
    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public boolean isNotifyEnabled() { return notifyEnabled; }
    public void setNotifyEnabled(boolean notifyEnabled) { this.notifyEnabled = notifyEnabled; }
    public int getNotifyHour() { return notifyHour; }
    public void setNotifyHour(int notifyHour) { this.notifyHour = notifyHour; }
    public int getNotifyMinute() { return notifyMinute; }
    public void setNotifyMinute(int notifyMinute) { this.notifyMinute = notifyMinute; }
    public long getCreatedAt() { return createdAt; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    /** Never null. A missing list gives a new empty one that is not kept on this object. */
    public List<TodoSubtask> getSubtasks() { return subtasks != null ? subtasks : new ArrayList<>(); }
    public void setSubtasks(List<TodoSubtask> subtasks) { this.subtasks = subtasks; }
    public boolean isPendingPush() { return pendingPush; }
    public void setPendingPush(boolean pendingPush) { this.pendingPush = pendingPush; }
    public void setServerId(int serverId) { this.serverId = serverId; }
    public void setServerUpdatedAt(String serverUpdatedAt) { this.serverUpdatedAt = serverUpdatedAt; }
}
