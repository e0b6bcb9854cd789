/*
 * Gson-mapped reply with a success flag, an error text and a request of PremiumStatusResponse's
 * Request type.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class PremiumRequestResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("error") private String error;
    /**
     * Null when the reply has no "request" field.
     */
    @SerializedName("request") private PremiumStatusResponse.Request request;

    public boolean isSuccess() { return success; }
    public String getError() { return error; }
    public PremiumStatusResponse.Request getRequest() { return request; }
}
