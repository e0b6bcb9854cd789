package com.io.iousd.data.model;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/** Reply of recipe_share_create (code + public url) and recipe_share_get (the shared recipe). */
@SuppressWarnings("unused")
public class RecipeShareResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("error") private String error;
    @SerializedName("code") private String code;
    @SerializedName("url") private String url;
    /** The shared recipe JSON, sent either as an object or as a JSON string. */
    @SerializedName("data") private JsonElement data;
    @SerializedName("image_url") private String imageUrl;
    @SerializedName("shared_by") private String sharedBy;

    public boolean isSuccess() { return success; }
    public String getCode() { return code; }
    public String getUrl() { return url; }
    /** The recipe as JSON text, or null when absent. */
    public String getData() {
        if (data == null || data.isJsonNull()) return null;
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }
    public String getImageUrl() { return imageUrl; }
    public String getSharedBy() { return sharedBy; }
}
