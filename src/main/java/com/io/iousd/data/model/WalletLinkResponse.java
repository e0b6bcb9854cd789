/*
 * Gson fills this from a wallet-link reply: a success flag, an error message, the link's numeric
 * id and its code. There are only getters; a missing linkId reads 0 and missing strings read null.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** Wallet link result: the link id and its code. */
@SuppressWarnings("unused")
public class WalletLinkResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("error")
    private String error;

    /**
     * Primitive int, so 0 when the key is absent.
     */
    @SerializedName("link_id")
    private int linkId;

    /**
     * Kept as the string sent, with no format check here.
     */
    @SerializedName("code")
    private String code;

    public boolean isSuccess() {
        return success;
    }

    public int getLinkId() {
        return linkId;
    }

    public String getCode() {
        return code;
    }

    public String getError() {
        return error;
    }
}
