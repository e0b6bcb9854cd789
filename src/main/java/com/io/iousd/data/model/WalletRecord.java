/*
 * Holds one wallet entry as mapped to and from JSON by Gson. Each field's @SerializedName fixes
 * the key it reads and writes, so a Java field can be renamed freely, but changing a key string
 * changes the stored or synced format. The no-arg constructor gives an empty record, and the
 * six-argument constructor also gives the record a fresh random id. Amounts, dates and ids are
 * kept as plain strings and are never parsed here. A few getters add fallbacks instead of
 * returning raw fields (display title, included flag, notification hour and minute), so callers
 * that need the raw nullable value must use the plain getters.
 */
package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.util.BuiltInNames;

import java.util.UUID;

public class WalletRecord {

    /**
     * Key of the record; the no-arg constructor leaves it null until it is set or filled from
     * JSON.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("type")
    private String type;

    @SerializedName("category")
    private String category;

    @SerializedName("fund_category")
    private String fundCategory;

    /**
     * Both amounts are strings, so blanks or any other text pass through unchecked; turning them
     * into numbers is left to callers.
     */
    @SerializedName("amount_ll")
    private String amountLL;

    @SerializedName("amount_usd")
    private String amountUsd;

    @SerializedName("date")
    private String date;

    @SerializedName("notes")
    private String notes;

    @SerializedName("image_path")
    private String imagePath;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("image_synced_path")
    private String imageSyncedPath;

    @SerializedName("image_synced_url")
    private String imageSyncedUrl;

    @SerializedName("primary_currency")
    private String primaryCurrency;

    /**
     * Primitive float, so a record whose JSON lacks exchange_rate reads as 0, not null; a rate of
     * 0 can't be told apart from a missing one.
     */
    @SerializedName("exchange_rate")
    private float exchangeRate;

    @SerializedName("linked_fuel_record_id")
    private String linkedFuelRecordId;

    /**
     * Boxed Boolean with three states: true, false, or null when the key is absent; getPending
     * returns it unchanged, so callers must handle null.
     */
    @SerializedName("pending")
    private Boolean pending;

    @SerializedName("done_date")
    private String doneDate;

    @SerializedName("recurring_template_id")
    private String recurringTemplateId;

    /**
     * The series this record's amount was last applied to (the recurring template id), and when
     * (epoch millis). Both null for a record never paid as part of a series.
     */
    @SerializedName("series_id")
    private String seriesId;

    @SerializedName("series_amount_at")
    private Long seriesAmountAt;

    // null or true = included; only false excludes the record
    @SerializedName("included")
    private Boolean included;

    /**
     * Primitive, so an absent key means false, while the hour and minute below are boxed so that
     * absence can fall back to a default.
     */
    @SerializedName("notify_enabled")
    private boolean notifyEnabled;

    /**
     * Null means unset; getNotifyHour then returns 10, and a null minute makes getNotifyMinute
     * return 0.
     */
    @SerializedName("notify_hour")
    private Integer notifyHour;

    @SerializedName("notify_minute")
    private Integer notifyMinute;

    // Cross-device sync attribution
    @SerializedName("sync_created_by")
    private String syncCreatedBy;

    @SerializedName("sync_created_by_name")
    private String syncCreatedByName;

    @SerializedName("sync_updated_by")
    private String syncUpdatedBy;

    @SerializedName("sync_updated_by_name")
    private String syncUpdatedByName;

    /**
     * Leaves every field at its default, id included; a record built this way has no id until
     * setId is called or JSON fills it.
     */
    public WalletRecord() {
    }

    public WalletRecord(String type, String category, String amountLL,
                        String amountUsd, String date, String notes) {
        // A random UUID string gives each record built this way its own id without any lookup;
        // title, currency, pending and the other fields not passed in stay null.
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.category = category;
        this.amountLL = amountLL;
        this.amountUsd = amountUsd;
        this.date = date;
        this.notes = notes;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getFundCategory() { return fundCategory; }
    public void setFundCategory(String fundCategory) { this.fundCategory = fundCategory; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    /**
     * A title counts only if it is non-null and non-empty; for example, title "" with category c
     * returns BuiltInNames.display(c), and a null category is passed on as null.
     */
    public String getDisplayTitle() {
        return (title != null && !title.isEmpty()) ? title : BuiltInNames.display(category);
    }

    public String getAmountLL() { return amountLL; }
    public void setAmountLL(String amountLL) { this.amountLL = amountLL; }

    public String getAmountUsd() { return amountUsd; }
    public void setAmountUsd(String amountUsd) { this.amountUsd = amountUsd; }

    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public String getImageSyncedPath() { return imageSyncedPath; }
    public String getImageSyncedUrl() { return imageSyncedUrl; }

    /**
     * Path and URL have only this combined setter, so one can't be changed without also writing
     * the other.
     */
    public void setImageSynced(String path, String url) {
        this.imageSyncedPath = path;
        this.imageSyncedUrl = url;
    }

    public String getPrimaryCurrency() { return primaryCurrency; }
    public void setPrimaryCurrency(String primaryCurrency) { this.primaryCurrency = primaryCurrency; }

    public float getExchangeRate() { return exchangeRate; }
    public void setExchangeRate(float exchangeRate) { this.exchangeRate = exchangeRate; }

    public String getLinkedFuelRecordId() { return linkedFuelRecordId; }
    public void setLinkedFuelRecordId(String linkedFuelRecordId) {
        this.linkedFuelRecordId = linkedFuelRecordId;
    }

    public Boolean getPending() { return pending; }
    public void setPending(Boolean pending) { this.pending = pending; }

    public String getDoneDate() { return doneDate; }
    public void setDoneDate(String doneDate) { this.doneDate = doneDate; }

    public String getRecurringTemplateId() { return recurringTemplateId; }
    public void setRecurringTemplateId(String recurringTemplateId) {
        this.recurringTemplateId = recurringTemplateId;
    }

    public String getSeriesId() { return seriesId; }
    public void setSeriesId(String seriesId) { this.seriesId = seriesId; }
    public void setSeriesAmountAt(Long seriesAmountAt) { this.seriesAmountAt = seriesAmountAt; }

    /**
     * Raw value, possibly null; isIncluded below turns it into the yes/no decision.
     */
    public Boolean getIncluded() { return included; }
    public void setIncluded(Boolean included) { this.included = included; }

    public boolean isIncluded() {
        // Calling equals on the constant rather than on the field means a null field needs no
        // separate check and can't throw.
        return !Boolean.FALSE.equals(included);
    }

    public boolean isNotifyEnabled() { return notifyEnabled; }
    public void setNotifyEnabled(boolean notifyEnabled) { this.notifyEnabled = notifyEnabled; }

    /**
     * With both values unset the time is 10:00; a stored hour of 0 is kept, since only null
     * triggers the default.
     */
    public int getNotifyHour() { return notifyHour != null ? notifyHour : 10; }
    public void setNotifyHour(Integer notifyHour) { this.notifyHour = notifyHour; }

    public int getNotifyMinute() { return notifyMinute != null ? notifyMinute : 0; }
    public void setNotifyMinute(Integer notifyMinute) { this.notifyMinute = notifyMinute; }

    public String getSyncCreatedBy() { return syncCreatedBy; }
    public String getSyncCreatedByName() { return syncCreatedByName; }
    public String getSyncUpdatedBy() { return syncUpdatedBy; }
    public String getSyncUpdatedByName() { return syncUpdatedByName; }

    /**
     * All four attribution fields are replaced in one call; passing null for any of them clears
     * it.
     */
    public void setSyncAttribution(String createdBy, String createdByName,
                                   String updatedBy, String updatedByName) {
        this.syncCreatedBy = createdBy;
        this.syncCreatedByName = createdByName;
        this.syncUpdatedBy = updatedBy;
        this.syncUpdatedByName = updatedByName;
    }
}
