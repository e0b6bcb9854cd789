/*
 * A saved fuel entry, stored through Gson and kept mutable through a setter for each field. Litres
 * and exchange rate are floats, and the costs and USD amount are strings. The seven-argument
 * constructor fills the core fields and leaves id, USD amount, currency, rate, included and
 * tankPriceDate at null or 0. included is a nullable Boolean: getIncluded returns it as stored,
 * while isIncluded counts null as included.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Represents a saved fuel record in the list.
 */
public class SavedFuelRecord {
    /**
     * Primitive float, so 0 when the key is absent.
     */
    @SerializedName("litr_count")
    private float litrCount;

    /**
     * Stored as a string, so any arithmetic needs parsing by the caller.
     */
    @SerializedName("tanke_cost")
    private String tankeCost;

    @SerializedName("your_cost")
    private String yourCost;

    @SerializedName("date")
    private String date;

    @SerializedName("type")
    private String type;

    @SerializedName("notes")
    private String notes;

    @SerializedName("vehicle_type")
    private String vehicleType;
    @SerializedName("usd_amount")
    private String usdAmount;
    @SerializedName("primary_currency")
    private String primaryCurrency;
    /**
     * Primitive, so it reads 0 both for records saved before the key existed and for those built
     * with the constructor.
     */
    @SerializedName("exchange_rate")
    private float exchangeRate;

    @SerializedName("id")
    private String id;
    /**
     * Boxed so that records saved without this key come back as null, which isIncluded treats as
     * included.
     */
    @SerializedName("included")
    private Boolean included;

    /**
     * Raw date string; stays null unless set.
     */
    @SerializedName("tank_price_date")
    private String tankPriceDate;

    // No-arg constructor
    public SavedFuelRecord() {
    }

    // Constructor (optional fields stay null)
    public SavedFuelRecord(float litrCount, String tankeCost, String yourCost,
                           String date, String type, String notes, String vehicleType) {
        // Only these seven fields are filled; id stays null until setId is called.
        this.litrCount = litrCount;
        this.tankeCost = tankeCost;
        this.yourCost = yourCost;
        this.date = date;
        this.type = type;
        this.notes = notes;
        this.vehicleType = vehicleType;
    }

    // Getters and Setters
    public float getLitrCount() {
        return litrCount;
    }

    public void setLitrCount(float litrCount) {
        this.litrCount = litrCount;
    }

    public String getTankeCost() {
        return tankeCost;
    }

    public void setTankeCost(String tankeCost) {
        this.tankeCost = tankeCost;
    }

    public String getYourCost() {
        return yourCost;
    }

    public void setYourCost(String yourCost) {
        this.yourCost = yourCost;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getUsdAmount() {
        return usdAmount;
    }

    public void setUsdAmount(String usdAmount) {
        this.usdAmount = usdAmount;
    }

    public String getPrimaryCurrency() {
        return primaryCurrency;
    }

    public void setPrimaryCurrency(String primaryCurrency) {
        this.primaryCurrency = primaryCurrency;
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(float exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Raw three-state value that may be null; isIncluded gives the yes/no answer.
     */
    public Boolean getIncluded() {
        return included;
    }

    public void setIncluded(Boolean included) {
        this.included = included;
    }

    public String getTankPriceDate() {
        return tankPriceDate;
    }

    public void setTankPriceDate(String tankPriceDate) {
        this.tankPriceDate = tankPriceDate;
    }

    /** Null means included. */
    public boolean isIncluded() {
        // Boolean.FALSE.equals is null-safe: null and TRUE give true, and only an explicit FALSE
        // gives false.
        return !Boolean.FALSE.equals(included);
    }
}
