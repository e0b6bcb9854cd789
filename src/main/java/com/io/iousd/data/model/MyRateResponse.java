/*
 * Wraps one response holding four lists (exchange rates, fuel, restaurants and hospitals), each
 * bound to its JSON key; a missing key leaves that list null, not empty.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyRateResponse {

    @SerializedName("exchange_rates")
    private List<ExchangeRate> exchangeRates;

    @SerializedName("fuel")
    private List<FuelPriceItem> fuel;

    @SerializedName("restaurants")
    private List<Restaurant> restaurants;

    @SerializedName("hospitals")
    private List<Hospital> hospitals;

    public List<ExchangeRate>  getExchangeRates() { return exchangeRates; }
    public List<FuelPriceItem> getFuel()          { return fuel; }
    public List<Restaurant>    getRestaurants()   { return restaurants; }
    public List<Hospital>      getHospitals()     { return hospitals; }

    /**
     * Static so Gson can create it without an enclosing MyRateResponse; unlike FuelPrice, each
     * item names a single fuel under two name keys and carries a single price, date and indicator.
     */
    public static class FuelPriceItem {
        @SerializedName("f_id")        private String fId;
        @SerializedName("f_name")      private String fName;
        @SerializedName("f_name_ar")   private String fNameAr;
        @SerializedName("f_price")     private String fPrice;
        @SerializedName("f_date")      private String fDate;
        @SerializedName("f_indicator") private String fIndicator;

        public String getFId()        { return fId; }
        public String getFName()      { return fName; }
        public String getFNameAr()    { return fNameAr; }
        public String getFPrice()     { return fPrice; }
        public String getFDate()      { return fDate; }
        public String getFIndicator() { return fIndicator; }
    }
}
