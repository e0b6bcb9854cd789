package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.Comparator;
import java.util.UUID;

/**
 * A checklist line of a task. It travels inside the task's sync JSON under these names, so do
 * not rename them; image_path is cleared before a push (TodoSyncPushTask).
 */
public class TodoSubtask {
    /** Display order, as for tasks: open before done, then high → low priority, then newest first. */
    public static final Comparator<TodoSubtask> DISPLAY_ORDER = (a, b) -> {
        if (a.done != b.done) return a.done ? 1 : -1;
        int pa = rank(a.priority), pb = rank(b.priority);
        if (pa != pb) return pb - pa;
        return Long.compare(b.createdAt, a.createdAt);
    };

    @SerializedName("id") private String id;
    @SerializedName("title") private String title;
    @SerializedName("done") private boolean done;
    @SerializedName("priority") private String priority;
    @SerializedName("image_path") private String imagePath;
    @SerializedName("image_url") private String imageUrl;
    @SerializedName("created_at") private long createdAt;
    @SerializedName("updated_at") private long updatedAt;

    /** A new open, low-priority line with a fresh id, created now. */
    public TodoSubtask(String title) {
        this.id = UUID.randomUUID().toString();
        this.title = title;
        this.priority = "low";
        this.createdAt = this.updatedAt = System.currentTimeMillis();
    }

    /** A field-by-field copy, id included. */
    public TodoSubtask(TodoSubtask other) {
        this.id = other.id;
        this.title = other.title;
        this.done = other.done;
        this.priority = other.priority;
        this.imagePath = other.imagePath;
        this.imageUrl = other.imageUrl;
        this.createdAt = other.createdAt;
        this.updatedAt = other.updatedAt;
    }

    /** Any value other than the three names, null included, ranks below low. */
    private static int rank(String p) {
        return "high".equals(p) ? 3 : "medium".equals(p) ? 2 : "low".equals(p) ? 1 : 0;
    }

    public String getId() { return id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public boolean isDone() { return done; }
    public void setDone(boolean done) { this.done = done; }
    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public long getCreatedAt() { return createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
}
