/*
 * Gson fills this class from a recipe-catalog reply: a success flag with an error message, a
 * total, a hasMore paging flag and a list of Item entries. Each item's recipe body stays a raw
 * JsonObject, so this class fixes no layout for it and callers read its keys themselves. There are
 * no setters, and missing keys leave nulls and zeros.
 */
package com.io.iousd.data.model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The public recipe catalog. */
@SuppressWarnings("unused")
public class RecipeCatalogResponse {

    /** One catalog entry. */
    public static class Item {
        @SerializedName("id")
        private int id;
        /**
         * Left unparsed as a JsonObject; any key lookup and type check happens in the reader.
         */
        @SerializedName("data")
        private JsonObject data;
        @SerializedName("image_url")
        private String imageUrl;
        @SerializedName("by")
        private String by;
        @SerializedName("adds")
        private int adds;

        public int getId() { return id; }
        public JsonObject getData() { return data; }
        public String getImageUrl() { return imageUrl; }
        public String getBy() { return by; }
        public int getAdds() { return adds; }
    }

    @SerializedName("success")
    private boolean success;
    @SerializedName("error")
    private String error;
    @SerializedName("id")
    private int id;
    @SerializedName("total")
    private int total;
    /**
     * False when absent, so a reply without the key reads as the last page.
     */
    @SerializedName("has_more")
    private boolean hasMore;
    /**
     * Null when the key is missing, not an empty list.
     */
    @SerializedName("recipes")
    private List<Item> recipes;

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
    public int getId() { return id; }
    public int getTotal() { return total; }
    public boolean hasMore() { return hasMore; }
    public List<Item> getRecipes() { return recipes; }
}
