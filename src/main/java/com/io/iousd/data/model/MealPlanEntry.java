package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;

/** One day's meal: which recipe is planned for a given YYYY-MM-DD date. The
 *  recipe title + icon are snapshotted at assignment time. One entry per
 *  date; assigning replaces. Gson field names below double as the serialized
 *  format — do not rename.
 *
 *  id is deterministic ("plan_" + date), so every entry for the same day
 *  shares one id. */
public class MealPlanEntry {
    /**
     * Part of the stored id format. Changing it changes the id of every new entry.
     */
    public static final String ID_PREFIX = "plan_";

    /**
     * For "2026-05-14" this gives "plan_2026-05-14", so re-assigning a date reuses the same id.
     */
    public static String idFor(String date) { return ID_PREFIX + date; }

    @SerializedName("id")
    private String id;
    @SerializedName("date")
    private String date;
    @SerializedName("recipe_id")
    private String recipeId;
    @SerializedName("recipe_title")
    private String recipeTitle; // snapshot
    @SerializedName("recipe_icon")
    private String recipeIcon;  // snapshot
    /** Per-entry edit stamp (epoch millis). */
    @SerializedName("updated_at")
    private long updatedAt;

    /**
     * Used by Gson when reading. Fields missing from older JSON stay null or 0.
     */
    public MealPlanEntry() {}

    public MealPlanEntry(String date, Recipe recipe) {
        this.id = idFor(date);
        this.date = date;
        this.recipeId = recipe.getId();
        this.recipeTitle = recipe.getTitle();
        this.recipeIcon = recipe.getIcon();
        // Stamped on creation. setPlan builds a new entry on every assignment, so re-assigning
        // refreshes the stamp.
        this.updatedAt = System.currentTimeMillis();
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getDate() { return date; }

    public String getRecipeId() { return recipeId; }

    /**
     * Never null, so callers can compare the title directly.
     */
    public String getRecipeTitle() { return recipeTitle != null ? recipeTitle : ""; }

    public String getRecipeIcon() {
        // Falls back to 🍲 when no icon was stored or the stored icon is empty.
        return (recipeIcon != null && !recipeIcon.isEmpty()) ? recipeIcon : "🍲";
    }

    public long getUpdatedAt() { return updatedAt; }

    /** Keeps the snapshot in step when the recipe it points at is edited. */
    public void refreshFrom(Recipe recipe) {
        this.recipeTitle = recipe.getTitle();
        this.recipeIcon = recipe.getIcon();
        // Bumps the edit stamp, so a snapshot refresh counts as an edit of the entry.
        this.updatedAt = System.currentTimeMillis();
    }

    // ---- Cloud attribution ("updated by X") ----
    // Gson field names double as the server wire contract — do not rename.

    @SerializedName("sync_created_by")
    private String syncCreatedBy;
    @SerializedName("sync_created_by_name")
    private String syncCreatedByName;
    @SerializedName("sync_updated_by")
    private String syncUpdatedBy;
    @SerializedName("sync_updated_by_name")
    private String syncUpdatedByName;

    public String getSyncUpdatedBy() { return syncUpdatedBy; }
    public String getSyncUpdatedByName() { return syncUpdatedByName; }

    /** Sets all four attribution fields. */
    public void setSyncAttribution(String createdBy, String createdByName,
                                   String updatedBy, String updatedByName) {
        // Neither the constructor nor refreshFrom touches these fields. They change only through
        // this method or through Gson.
        this.syncCreatedBy = createdBy;
        this.syncCreatedByName = createdByName;
        this.syncUpdatedBy = updatedBy;
        this.syncUpdatedByName = updatedByName;
    }
}
