package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** Create-list result: the new list id and its code. */
@SuppressWarnings("unused")
public class TodoCreateListResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    /**
     * Primitive int, so 0 when absent.
     */
    @SerializedName("list_id")
    private int listId;

    /**
     * Kept as the string sent; nothing here checks its format.
     */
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

    public String getCode() {
        return code;
    }
}
