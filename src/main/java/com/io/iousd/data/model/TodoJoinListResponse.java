package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** Join-list result: the list this device just joined. */
@SuppressWarnings("unused")
public class TodoJoinListResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    /**
     * 0 when the key is absent, so check isSuccess before using it.
     */
    @SerializedName("list_id")
    private int listId;

    @SerializedName("name")
    private String name;

    /**
     * Kept as a plain string and passed through unchanged.
     */
    @SerializedName("icon")
    private String icon;

    @SerializedName("code")
    private String code;

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public int getListId() {
        return listId;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getCode() {
        return code;
    }
}
