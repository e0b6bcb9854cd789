/*
 * Maps one hospital entry from JSON, with getters only.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class Hospital {
    /**
     * Unlike the int ids on the rate models, host_id is kept as a String; the three phone keys are
     * separate fields, and any of them is null if absent.
     */
    @SerializedName("host_id")      private String id;
    @SerializedName("host_name")    private String name;
    @SerializedName("host_tele")    private String phone;
    @SerializedName("host_tele_1")  private String phone1;
    @SerializedName("host_tele_2")  private String phone2;
    @SerializedName("host_show")    private String show;
    @SerializedName("host_date")    private String date;

    public String getId()     { return id; }
    public String getName()   { return name; }
    public String getPhone()  { return phone; }
    public String getPhone1() { return phone1; }
    public String getPhone2() { return phone2; }
    public String getShow()   { return show; }
    public String getDate()   { return date; }
}
