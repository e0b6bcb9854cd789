/*
 * One restaurant entry that Gson fills from keys prefixed with "rest_". Every field, including the
 * id, the show flag and the date, is a string with a getter only, so nothing is parsed or checked
 * here.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class Restaurant {

    @SerializedName("rest_id")
    private String id;
    @SerializedName("rest_name")
    private String name;
    @SerializedName("rest_location")
    private String location;
    @SerializedName("rest_image")
    private String image;
    @SerializedName("rest_menu_link")
    private String menuLink;
    /**
     * Kept as the raw string sent, not a boolean, so callers compare it as text.
     */
    @SerializedName("rest_show")
    private String show;
    /**
     * Raw date text; no format is enforced here.
     */
    @SerializedName("rest_date")
    private String date;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getImage() {
        return image;
    }

    public String getMenuLink() {
        return menuLink;
    }

    public String getShow() {
        return show;
    }

    public String getDate() {
        return date;
    }
}
