package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

/**
 * A to-do list. "personal" lists stay on this device; "group" lists are shared through the
 * server under serverId, joined with shareCode, and pulled from lastSyncWatermark on.
 */
public class TodoList {
    @SerializedName("id") private String id;
    @SerializedName("name") private String name;
    @SerializedName("icon") private String icon;
    @SerializedName("type") private String type;
    /** Null for a list that is not (or no longer) on the server. */
    @SerializedName("server_id") private Integer serverId;
    @SerializedName("share_code") private String shareCode;
    /** The server's next_since cursor; null means pull everything. */
    @SerializedName("last_sync_watermark") private String lastSyncWatermark;

    /** A new list with a fresh local id; type is "personal" or "group". */
    public TodoList(String name, String icon, String type) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.icon = icon;
        this.type = type;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIcon() { return icon; }
    public void setType(String type) { this.type = type; }
    public boolean isGroup() { return "group".equals(type); }
    public Integer getServerId() { return serverId; }
    public void setServerId(Integer serverId) { this.serverId = serverId; }
    public String getShareCode() { return shareCode; }
    public void setShareCode(String shareCode) { this.shareCode = shareCode; }
    public String getLastSyncWatermark() { return lastSyncWatermark; }
    public void setLastSyncWatermark(String lastSyncWatermark) { this.lastSyncWatermark = lastSyncWatermark; }
}
