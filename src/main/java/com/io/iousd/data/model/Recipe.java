package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One recipe of the local box, synced and shared as JSON. The Gson names below are the stored,
 * synced and shared format: RecipeSyncEngine.LOCAL_ONLY_KEYS strips this device's fields by
 * these names, so do not rename them.
 */
public class Recipe {
    @SerializedName("id") private String id;
    /** Set on copies taken from the public catalog; null for the user's own recipes. */
    @SerializedName("catalog_id") private Integer catalogId;
    @SerializedName("title") private String title;
    @SerializedName("icon") private String icon;
    @SerializedName("category") private String category;
    @SerializedName("country") private String country;
    /** "easy", "medium" or "hard". */
    @SerializedName("difficulty") private String difficulty;
    @SerializedName("servings") private int servings;
    @SerializedName("prep_minutes") private int prepMinutes;
    @SerializedName("cook_minutes") private int cookMinutes;
    @SerializedName("ingredients") private List<RecipeIngredient> ingredients;
    @SerializedName("steps") private List<String> steps;
    @SerializedName("notes") private String notes;
    @SerializedName("photo_credit") private String photoCredit;
    /** Local photo file; image_url is the photo's copy on the link. */
    @SerializedName("image_path") private String imagePath;
    @SerializedName("image_url") private String imageUrl;
    /** The file last uploaded and the URL it got (or the file downloaded for that URL). */
    @SerializedName("image_synced_path") private String imageSyncedPath;
    @SerializedName("image_synced_url") private String imageSyncedUrl;
    @SerializedName("favorite") private boolean favorite;
    @SerializedName("created_at") private long createdAt;
    @SerializedName("updated_at") private long updatedAt;
    @SerializedName("sync_created_by") private String syncCreatedBy;
    @SerializedName("sync_created_by_name") private String syncCreatedByName;
    @SerializedName("sync_updated_by") private String syncUpdatedBy;
    @SerializedName("sync_updated_by_name") private String syncUpdatedByName;

    /** A blank recipe with a fresh id, stamped now: 4 servings, easy. */
    public static Recipe createNew() {
        Recipe r = new Recipe();
        r.id = UUID.randomUUID().toString();
        r.servings = 4;
        r.difficulty = "easy";
        r.createdAt = r.updatedAt = System.currentTimeMillis();
        return r;
    }

    /** Display name of a difficulty key; anything but medium/hard, null included, reads as easy. */
    public static String difficultyLabel(String difficulty) {
        return AppLanguage.str("hard".equals(difficulty) ? R.string.difficulty_hard_chip
                : "medium".equals(difficulty) ? R.string.difficulty_medium_chip
                : R.string.difficulty_easy_chip);
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Integer getCatalogId() { return catalogId; }
    public void setCatalogId(Integer catalogId) { this.catalogId = catalogId; }
    /** Never null. */
    public String getTitle() { return title != null ? title : ""; }
    public void setTitle(String title) { this.title = title; }
    /** Never null or empty: falls back to 🍲. */
    public String getIcon() { return icon != null && !icon.isEmpty() ? icon : "🍲"; }
    public void setIcon(String icon) { this.icon = icon; }
    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getDifficulty() { return difficulty; }
    public void setDifficulty(String difficulty) { this.difficulty = difficulty; }
    public int getServings() { return servings; }
    public void setServings(int servings) { this.servings = servings; }
    public int getPrepMinutes() { return prepMinutes; }
    public void setPrepMinutes(int prepMinutes) { this.prepMinutes = prepMinutes; }
    public int getCookMinutes() { return cookMinutes; }
    public void setCookMinutes(int cookMinutes) { this.cookMinutes = cookMinutes; }
    public int getTotalMinutes() { return Math.max(0, prepMinutes) + Math.max(0, cookMinutes); }

    /** Never null. A missing list gives a new empty one that is not kept on this object. */
    public List<RecipeIngredient> getIngredients() {
        return ingredients != null ? ingredients : new ArrayList<>();
    }
    public void setIngredients(List<RecipeIngredient> ingredients) { this.ingredients = ingredients; }
    /** Never null, as above. */
    public List<String> getSteps() { return steps != null ? steps : new ArrayList<>(); }
    public void setSteps(List<String> steps) { this.steps = steps; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public String getPhotoCredit() { return photoCredit; }
    public void setPhotoCredit(String photoCredit) { this.photoCredit = photoCredit; }
    public String getImagePath() { return imagePath; }
    public void setImagePath(String imagePath) { this.imagePath = imagePath; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getImageSyncedPath() { return imageSyncedPath; }
    public String getImageSyncedUrl() { return imageSyncedUrl; }
    /** Both synced fields are written together; (null, null) marks the photo as not uploaded. */
    public void setImageSynced(String path, String url) {
        this.imageSyncedPath = path;
        this.imageSyncedUrl = url;
    }
    public boolean isFavorite() { return favorite; }
    public void setFavorite(boolean favorite) { this.favorite = favorite; }
    public void setCreatedAt(long createdAt) { this.createdAt = createdAt; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }

    public String getSyncCreatedBy() { return syncCreatedBy; }
    public String getSyncCreatedByName() { return syncCreatedByName; }
    public String getSyncUpdatedBy() { return syncUpdatedBy; }
    public String getSyncUpdatedByName() { return syncUpdatedByName; }
    /** Sets all four attribution fields; nulls clear them. */
    public void setSyncAttribution(String createdBy, String createdByName,
                                   String updatedBy, String updatedByName) {
        this.syncCreatedBy = createdBy;
        this.syncCreatedByName = createdByName;
        this.syncUpdatedBy = updatedBy;
        this.syncUpdatedByName = updatedByName;
    }
}
