/*
 * Holds one exchange-rate row read by Gson from JSON using the keys in each annotation; fields are
 * private with getters only, so instances are filled by reflection and not changed afterwards in
 * code.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

public class ExchangeRate {
    @SerializedName("id")               private int    id;
    @SerializedName("l_id")             private String lId;
    @SerializedName("l_name")           private String lName;
    @SerializedName("l_icon")           private String lIcon;
    /**
     * Buy, sell and old values arrive as strings, not numbers, so any arithmetic needs parsing
     * first; an absent key makes its getter return null.
     */
    @SerializedName("r_buy")            private String rBuy;
    @SerializedName("r_sell")           private String rSell;
    @SerializedName("r_date")           private String rDate;
    @SerializedName("r_old_buy")        private String rOldBuy;
    @SerializedName("r_old_sell")       private String rOldSell;
    @SerializedName("exchange_rate")    private String exchangeRate;
    @SerializedName("active")           private String active;

    public int    getId()           { return id; }
    public String getLId()          { return lId; }
    public String getLName()        { return lName; }
    public String getLIcon()        { return lIcon; }
    public String getRBuy()         { return rBuy; }
    public String getRSell()        { return rSell; }
    public String getRDate()        { return rDate; }
    public String getROldBuy()      { return rOldBuy; }
    public String getROldSell()     { return rOldSell; }
    public String getExchangeRate() { return exchangeRate; }
    public String getActive()       { return active; }
}
