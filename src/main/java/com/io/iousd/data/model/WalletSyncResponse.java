/*
 * Reply to a wallet sync as read by Gson: a success flag, an optional error, a member count, the
 * changed records and a next_since value. Gson fills fields directly, so a key missing from the
 * reply leaves its field null, or false for the primitive flags.
 */
package com.io.iousd.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WalletSyncResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    /**
     * Boxed, so it is null when the reply has no members key rather than 0.
     */
    @SerializedName("members")
    private Integer members;

    /**
     * Null, not empty, when the key is absent, so check for null before iterating.
     */
    @SerializedName("records")
    private List<RecordDto> records;

    @SerializedName("next_since")
    private String nextSince;

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
    public Integer getMembers() { return members; }
    public List<RecordDto> getRecords() { return records; }
    public String getNextSince() { return nextSince; }

    /**
     * One changed record: deleted marks a removal, and the four attribution strings match the four
     * parameters of WalletRecord.setSyncAttribution in order.
     */
    public static class RecordDto {
        @SerializedName("client_id")
        private String clientId;

        @SerializedName("deleted")
        private boolean deleted;

        @SerializedName("data")
        private JsonObject data;

        @SerializedName("created_by")
        private String createdBy;

        @SerializedName("created_by_name")
        private String createdByName;

        @SerializedName("updated_by")
        private String updatedBy;

        @SerializedName("updated_by_name")
        private String updatedByName;

        public String getClientId() { return clientId; }
        public boolean isDeleted() { return deleted; }
        public JsonObject getData() { return data; }
        public String getCreatedBy() { return createdBy; }
        public String getCreatedByName() { return createdByName; }
        public String getUpdatedBy() { return updatedBy; }
        public String getUpdatedByName() { return updatedByName; }
    }
}
