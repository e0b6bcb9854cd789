/*
 * Maps one gold-price entry from JSON, read-only through getters.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class GoldPrice {
    @SerializedName("name")             private String name;
    /**
     * The only numeric field: Gson parses it as a double, and a missing key leaves 0.0, which
     * looks the same as a real zero price.
     */
    @SerializedName("price")            private double price;
    @SerializedName("symbol")           private String symbol;
    @SerializedName("updatedAt")        private String updatedAt;
    @SerializedName("updatedAtReadable")private String updatedAtReadable;
    @SerializedName("state")            private String state;

    public String getName()               { return name; }
    public double getPrice()              { return price; }
    public String getSymbol()             { return symbol; }
    public String getUpdatedAt()          { return updatedAt; }
    public String getUpdatedAtReadable()  { return updatedAtReadable; }
    public String getState()              { return state; }
}
