package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Todo sync result: the changed tasks and the next cursor. */
@SuppressWarnings("unused")
public class TodoSyncResponse {

    /** One task as the server returns it. */
    public static class TaskDto {
        /**
         * Matches the client_id a push sent, which links a returned task to its local copy.
         */
        @SerializedName("client_id")
        private String clientId;

        /**
         * Primitive int, so 0 when the server sends no id.
         */
        @SerializedName("server_id")
        private int serverId;

        @SerializedName("title")
        private String title;

        @SerializedName("notes")
        private String notes;

        @SerializedName("image_url")
        private String imageUrl;

        /**
         * Raw string; converting it back to a local date is left to the caller.
         */
        @SerializedName("due_date")
        private String dueDate;

        @SerializedName("priority")
        private String priority;

        @SerializedName("done")
        private boolean done;

        @SerializedName("done_at")
        private String doneAt;

        /**
         * Name of whoever marked the task done; null when absent.
         */
        @SerializedName("done_by_name")
        private String doneByName;

        @SerializedName("deleted")
        private boolean deleted;

        /**
         * Raw timestamp strings, kept apart from serverUpdatedAt, which comes under its own key.
         */
        @SerializedName("created_at")
        private String createdAt;

        @SerializedName("updated_at")
        private String updatedAt;

        /**
         * A timestamp separate from updatedAt; kept as the raw string and not compared here.
         */
        @SerializedName("server_updated_at")
        private String serverUpdatedAt;

        @SerializedName("subtasks")
        private List<TodoSubtask> subtasks;

        public String getClientId() {
            return clientId;
        }

        public int getServerId() {
            return serverId;
        }

        public String getTitle() {
            return title;
        }

        public String getNotes() {
            return notes;
        }

        public String getDueDate() {
            return dueDate;
        }

        public String getPriority() {
            return priority;
        }

        public boolean isDone() {
            return done;
        }

        public String getDoneAt() {
            return doneAt;
        }

        public String getDoneByName() {
            return doneByName;
        }

        public boolean isDeleted() {
            return deleted;
        }

        public String getServerUpdatedAt() {
            return serverUpdatedAt;
        }

        public List<TodoSubtask> getSubtasks() {
            return subtasks;
        }

        public String getCreatedAt() {
            return createdAt;
        }

        public String getUpdatedAt() {
            return updatedAt;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    /**
     * Null when the reply carries no list name.
     */
    @SerializedName("list_name")
    private String listName;

    /**
     * Null when the key is missing, not an empty list.
     */
    @SerializedName("tasks")
    private List<TaskDto> tasks;

    /**
     * Opaque cursor string; this class neither parses nor checks it.
     */
    @SerializedName("next_since")
    private String nextSince;

    public boolean isSuccess() {
        return success;
    }

    public List<TaskDto> getTasks() {
        return tasks;
    }

    public String getNextSince() {
        return nextSince;
    }

    public String getListName() {
        return listName;
    }

    public String getError() {
        return error;
    }
}
