/*
 * A repeating wallet entry, either weekly or monthly, stored and restored through Gson field
 * names. The ten-argument constructor starts a new template with a random UUID id and an
 * occurrence count of 1. Gson uses the empty constructor and leaves missing fields null or 0.
 * Several getters fill in defaults for null: the frequency reads as monthly and the notify time as
 * 10:00. isExhausted compares the posted count with an optional cap, and lastGeneratedPeriodKey is
 * stored and handed back without being interpreted here.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.util.BuiltInNames;

import java.util.UUID;

/**
 * Recurring wallet template.
 */
public class RecurringWalletRecord {

    /**
     * The two frequency values this class names; getFrequency falls back to FREQUENCY_MONTHLY when
     * the stored value is null.
     */
    public static final String FREQUENCY_WEEKLY = "weekly";
    public static final String FREQUENCY_MONTHLY = "monthly";

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    @SerializedName("fund_category")
    private String fundCategory;

    @SerializedName("category")
    private String category;

    @SerializedName("title")
    private String title;

    /**
     * Both amounts are kept as strings, one per currency, and nothing here converts between them.
     */
    @SerializedName("amount_ll")
    private String amountLL;

    @SerializedName("amount_usd")
    private String amountUsd;

    @SerializedName("notes")
    private String notes;

    @SerializedName("primary_currency")
    private String primaryCurrency;

    /**
     * Primitive float, so it reads 0 when the key is absent.
     */
    @SerializedName("exchange_rate")
    private float exchangeRate;

    /**
     * When the amount was last changed for the whole series (epoch millis); null = never.
     */
    @SerializedName("amount_updated_at")
    private Long amountUpdatedAt;

    /**
     * May be null in stored JSON; read it through getFrequency, which turns null into monthly.
     */
    @SerializedName("frequency")
    private String frequency;

    /** Day of the month, for monthly templates. */
    @SerializedName("day_of_month")
    private int dayOfMonth;

    /** Day of the week, for weekly templates. */
    @SerializedName("day_of_week")
    private int dayOfWeek;

    /**
     * Opaque marker written by the caller through the setter; null until it is first set.
     */
    @SerializedName("last_generated_period_key")
    private String lastGeneratedPeriodKey;

    @SerializedName("notify_enabled")
    private boolean notifyEnabled;

    /**
     * Boxed so that an absent value stays distinct from hour 0; getNotifyHour turns null into 10.
     */
    @SerializedName("notify_hour")
    private Integer notifyHour;

    @SerializedName("notify_minute")
    private Integer notifyMinute;

    /** Null => unlimited posts. Otherwise wallet posts for this template stop at this count. */
    @SerializedName("occurrence_limit")
    private Integer occurrenceLimit;

    /**
     * 0 when parsed from JSON without the key, but 1 for templates built with the ten-argument
     * constructor.
     */
    @SerializedName("occurrence_count")
    private int occurrenceCount;

    /**
     * Used by Gson; leaves id null, so a parsed record keeps whatever id the JSON carried.
     */
    public RecurringWalletRecord() {
    }

    public RecurringWalletRecord(String type, String category, String amountLL, String amountUsd, String notes,
                                 String primaryCurrency, float exchangeRate, String frequency, int dayOfMonth, int dayOfWeek) {
        // Every call makes a new random id, so two templates built with identical arguments still
        // differ.
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.category = category;
        this.amountLL = amountLL;
        this.amountUsd = amountUsd;
        this.notes = notes;
        this.primaryCurrency = primaryCurrency;
        this.exchangeRate = exchangeRate;
        this.frequency = frequency;
        this.dayOfMonth = dayOfMonth;
        this.dayOfWeek = dayOfWeek;
        // Starts at 1, so a fresh template with occurrenceLimit 1 is already exhausted, and one
        // with limit 3 has two posts left.
        this.occurrenceCount = 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getFundCategory() {
        return fundCategory;
    }

    public void setFundCategory(String fundCategory) {
        this.fundCategory = fundCategory;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** User-provided label when set; otherwise the display name of the category. */
    public String getDisplayTitle() {
        // An empty title counts the same as null and falls through to the category name.
        if (title != null && !title.isEmpty()) return title;
        return BuiltInNames.display(category);
    }

    public String getAmountLL() {
        return amountLL;
    }

    public String getAmountUsd() {
        return amountUsd;
    }

    public void setAmountLL(String amountLL) {
        this.amountLL = amountLL;
    }

    public void setAmountUsd(String amountUsd) {
        this.amountUsd = amountUsd;
    }

    public String getNotes() {
        return notes;
    }

    public String getPrimaryCurrency() {
        return primaryCurrency;
    }

    public void setPrimaryCurrency(String primaryCurrency) {
        this.primaryCurrency = primaryCurrency;
    }

    public void setAmountUpdatedAt(Long amountUpdatedAt) {
        this.amountUpdatedAt = amountUpdatedAt;
    }

    public float getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(float exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getFrequency() {
        // Null turns into "monthly"; any other stored string, including an unknown one, is
        // returned unchanged.
        return frequency == null ? FREQUENCY_MONTHLY : frequency;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getLastGeneratedPeriodKey() {
        return lastGeneratedPeriodKey;
    }

    public void setLastGeneratedPeriodKey(String lastGeneratedPeriodKey) {
        this.lastGeneratedPeriodKey = lastGeneratedPeriodKey;
    }

    public boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public void setNotifyEnabled(boolean notifyEnabled) {
        this.notifyEnabled = notifyEnabled;
    }

    public int getNotifyHour() {
        // Null gives 10: after setNotifyHour(null) this returns 10, and after setNotifyHour(0) it
        // returns 0.
        return notifyHour != null ? notifyHour : 10;
    }

    public void setNotifyHour(Integer notifyHour) {
        this.notifyHour = notifyHour;
    }

    public int getNotifyMinute() {
        // Null gives 0, so a template with no stored time reads as 10:00.
        return notifyMinute != null ? notifyMinute : 0;
    }

    public void setNotifyMinute(Integer notifyMinute) {
        this.notifyMinute = notifyMinute;
    }

    public Integer getOccurrenceLimit() {
        return occurrenceLimit;
    }

    public void setOccurrenceLimit(Integer occurrenceLimit) {
        this.occurrenceLimit = occurrenceLimit;
    }

    public int getOccurrenceCount() {
        return occurrenceCount;
    }

    public void setOccurrenceCount(int occurrenceCount) {
        this.occurrenceCount = occurrenceCount;
    }

    /** True when a cap is set and this template has already posted that many times. */
    public boolean isExhausted() {
        // The null check comes before the Integer is unboxed. With limit 3 and count 3 the result
        // is true, with count 2 it is false, and with no limit it is always false.
        return occurrenceLimit != null && occurrenceCount >= occurrenceLimit;
    }
}
