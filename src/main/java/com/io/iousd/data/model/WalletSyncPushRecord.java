/*
 * Immutable payload for one record sent in a wallet sync: its client id, a deletion flag and the
 * record's JSON data, each fixed once in the constructor. data has no getter and is exposed only
 * when Gson serializes the field.
 */
package com.io.iousd.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class WalletSyncPushRecord {
    @SerializedName("client_id")
    private final String clientId;

    @SerializedName("deleted")
    private final boolean deleted;

    @SerializedName("data")
    private final JsonObject data;

    public WalletSyncPushRecord(String clientId, boolean deleted, JsonObject data) {
        this.clientId = clientId;
        this.deleted = deleted;
        this.data = data;
    }

    public String getClientId() { return clientId; }
    public boolean isDeleted() { return deleted; }
}
