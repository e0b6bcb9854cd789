package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** Reply of the wallet/recipe/todo image uploads: the stored image's url, or an error code. */
public class TodoUploadImageResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("url") private String url;
    @SerializedName("error") private String error;

    public boolean isSuccess() { return success; }
    public String getUrl() { return url; }
    public String getError() { return error; }
}
