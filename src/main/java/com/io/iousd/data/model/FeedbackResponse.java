/*
 * Gson-mapped server reply about feedback: a success flag with an error text, a list of threads,
 * and a thread id. Each thread holds its messages, and the small helpers classify statuses and
 * messages.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FeedbackResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("error") private String error;
    /**
     * Gson leaves this null when the reply has no "threads" field, and the getter returns it as
     * is, so callers must check for null.
     */
    @SerializedName("threads") private List<Thread> threads;
    /**
     * Reads as 0 when the reply carries no thread id.
     */
    @SerializedName("thread_id") private long threadId;

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
    public long getThreadId() { return threadId; }
    public List<Thread> getThreads() { return threads; }

    public static class Thread {
        @SerializedName("id") public long id;
        @SerializedName("type") public String type;
        @SerializedName("status") public String status;
        @SerializedName("created_at") public String createdAt;
        @SerializedName("updated_at") public String updatedAt;
        @SerializedName("unread") public int unread;
        @SerializedName("messages") public List<Message> messages;
        /**
         * Comparing against the constant means a null status reads as open instead of throwing.
         */
        public boolean isClosed() { return "closed".equals(status); }
    }

    public static class Message {
        @SerializedName("id") public long id;
        @SerializedName("from") public String from;
        @SerializedName("body") public String body;
        @SerializedName("at") public String at;
        @SerializedName("edited_at") public String editedAt;
        @SerializedName("images") public List<String> images;

        /**
         * Only the exact sender "admin" counts, so a null or any other sender reads as false.
         */
        public boolean fromOwner() { return "admin".equals(from); }

        /**
         * A null list and an empty list both read as no images.
         */
        public boolean hasImages() { return images != null && !images.isEmpty(); }

        /**
         * A null or empty edit time both read as never edited.
         */
        public boolean isEdited() { return editedAt != null && !editedAt.isEmpty(); }
    }
}
