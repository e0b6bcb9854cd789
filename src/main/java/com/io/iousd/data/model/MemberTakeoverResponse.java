/*
 * Carries a takeover reply in public fields; booleans absent from the JSON read as false and id as
 * 0.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class MemberTakeoverResponse {
    @SerializedName("id")           public int id;
    @SerializedName("code")         public String code;
    @SerializedName("took_over")    public boolean tookOver;
    @SerializedName("success")      public boolean success;
    @SerializedName("error")        public String error;
}
