package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** Generic reply: success, or an error code. Missing keys read as false / null. */
public class TodoBasicResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("error") private String error;

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
}
