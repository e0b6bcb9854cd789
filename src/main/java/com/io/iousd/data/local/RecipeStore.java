package com.io.iousd.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.R;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.widget.MealPlanWidgetProvider;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Local persistence for the Recipes & Meal Planning tool, kept in the
 *  "recipes" SharedPreferences file. Regular saves notify RecipeSyncEngine;
 *  the silent variants only write locally.
 *
 *  Also holds the tool's link-sync settings (link id/code, watermark,
 *  snapshot, sync status, member count, adopt flag).
 */
public final class RecipeStore {

    /**
     * The file name and the recipe-list key are both "recipes"; they live in different namespaces,
     * so changing one does not require changing the other.
     */
    private static final String PREFS = "recipes";
    private static final String KEY_RECIPES = "recipes";
    private static final String KEY_PLAN = "meal_plan";

    private static SharedPreferences prefs(Context c) {
        // Uses the application context, so every caller reads the same file and no short-lived
        // Activity is held.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** All saved recipes (or an empty list, never null). */
    public static ArrayList<Recipe> load(Context context) {
        String json = prefs(context).getString(KEY_RECIPES, null);
        Type type = new TypeToken<ArrayList<Recipe>>() {}.getType();
        // Gson returns null for an empty string, so an absent key and an empty stored value both
        // fall back to an empty list.
        ArrayList<Recipe> list = json == null ? null : new Gson().fromJson(json, type);
        return list == null ? new ArrayList<>() : list;
    }

    /** Replaces the whole local set and notifies the sync engine. */
    public static void save(Context context, ArrayList<Recipe> recipes) {
        // The local write happens before the notification, so the sync engine sees the new set
        // when it reloads.
        saveSilently(context, recipes);
        RecipeSyncEngine.onLocalChanged(context);
    }

    /** Local-only save without notifying the sync engine. Generates missing
     *  ids first. */
    public static void saveSilently(Context context, List<Recipe> recipes) {
        // Java monitors are reentrant, so this is safe when reached from upsert, delete or
        // setFavorite while they already hold LOCK.
        synchronized (LOCK) {
            // Ids are written into the caller's objects, so the caller's list carries the
            // generated ids after the call.
            for (Recipe r : recipes) {
                if (r.getId() == null || r.getId().isEmpty()) {
                    r.setId(UUID.randomUUID().toString());
                }
            }
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // load right after this call already sees the new list.
            prefs(context).edit().putString(KEY_RECIPES, new Gson().toJson(recipes)).apply();
        }
        // The widget refresh runs outside the lock and after every local save, silent or not.
        MealPlanWidgetProvider.refreshAll(context.getApplicationContext());
    }

    /** Finds a recipe by id, or null. */
    public static Recipe get(Context context, String id) {
        if (id == null) return null;
        for (Recipe r : load(context)) {
            if (id.equals(r.getId())) return r;
        }
        return null;
    }

    /** Replaces the recipe with the same id, or appends it. Keeps every plan
     *  entry that references this recipe in step: the snapshot (title/icon)
     *  is refreshed, so plans never show a stale name. */
    public static void upsert(Context context, Recipe recipe) {
        // recipe.getId() is dereferenced whenever recipes are already stored, so callers must pass
        // a recipe with an id.
        synchronized (LOCK) {
            ArrayList<Recipe> all = load(context);
            boolean replaced = false;
            for (int i = 0; i < all.size(); i++) {
                if (recipe.getId().equals(all.get(i).getId())) {
                    all.set(i, recipe);
                    replaced = true;
                    break;
                }
            }
            if (!replaced) all.add(recipe);
            // This save notifies the sync engine, and the plan refresh below does not add a second
            // notification.
            save(context, all);

            ArrayList<MealPlanEntry> plan = loadPlan(context);
            boolean planChanged = false;
            for (MealPlanEntry e : plan) {
                // getRecipeTitle() and getRecipeIcon() never return null, but recipe.getTitle()
                // and getIcon() must be non-null here.
                if (recipe.getId().equals(e.getRecipeId())
                        && (!recipe.getTitle().equals(e.getRecipeTitle())
                        || !recipe.getIcon().equals(e.getRecipeIcon()))) {
                    e.refreshFrom(recipe);
                    planChanged = true;
                }
            }
            if (planChanged) savePlanSilently(context, plan);
        }
    }

    /** Removes a recipe by id. */
    public static void delete(Context context, String id) {
        synchronized (LOCK) {
            ArrayList<Recipe> all = load(context);
            for (int i = 0; i < all.size(); i++) {
                // Stored recipes always carry ids because saveSilently fills them. Only the first
                // match is removed, and nothing is saved when no recipe matches.
                if (all.get(i).getId().equals(id)) {
                    all.remove(i);
                    save(context, all);
                    return;
                }
            }
        }
    }

    /** Favorites are saved silently: toggling a star does not notify the
     *  sync engine. */
    public static void setFavorite(Context context, String id, boolean favorite) {
        // Only the first recipe with this id is updated. An unknown id writes nothing and
        // refreshes no widget.
        synchronized (LOCK) {
            ArrayList<Recipe> all = load(context);
            for (Recipe r : all) {
                if (r.getId().equals(id)) {
                    r.setFavorite(favorite);
                    saveSilently(context, all);
                    return;
                }
            }
        }
    }

    // ---- Meal plan ----

    /** All plan entries (never null). */
    public static ArrayList<MealPlanEntry> loadPlan(Context context) {
        String json = prefs(context).getString(KEY_PLAN, null);
        Type type = new TypeToken<ArrayList<MealPlanEntry>>() {}.getType();
        ArrayList<MealPlanEntry> list = json == null ? null : new Gson().fromJson(json, type);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * Unlike saveSilently, this does not generate ids and does not notify the sync engine.
     */
    public static void savePlanSilently(Context context, ArrayList<MealPlanEntry> entries) {
        synchronized (LOCK) {
            prefs(context).edit().putString(KEY_PLAN, new Gson().toJson(entries)).apply();
        }
        MealPlanWidgetProvider.refreshAll(context.getApplicationContext());
    }

    /** Date→entry index for the planner grid. */
    public static HashMap<String, MealPlanEntry> planByDate(Context context) {
        // If two entries share a date, the later one in the list wins.
        HashMap<String, MealPlanEntry> map = new HashMap<>();
        for (MealPlanEntry e : loadPlan(context)) map.put(e.getDate(), e);
        return map;
    }

    /** Assigns (recipe != null) or clears (recipe == null) the plan for one
     *  date, then notifies the sync engine. */
    public static void setPlan(Context context, String date, Recipe recipe) {
        synchronized (LOCK) {
            ArrayList<MealPlanEntry> all = loadPlan(context);
            // Iterating backwards keeps indices valid while removing. Every entry for the date
            // goes, which keeps the one-entry-per-date rule even if duplicates were stored.
            for (int i = all.size() - 1; i >= 0; i--) {
                if (date.equals(all.get(i).getDate())) all.remove(i);
            }
            if (recipe != null) all.add(new MealPlanEntry(date, recipe));
            savePlanSilently(context, all);
        }
        // The notification is sent after the lock is released, and it is sent whether the date was
        // assigned or cleared.
        RecipeSyncEngine.onLocalChanged(context);
    }

    // ---- Link settings ----
    public static final Object LOCK = new Object();

    private static final String K_LINK_ID = "link_id";
    private static final String K_CODE = "link_code";
    private static final String K_SINCE = "link_since";      // sync watermark
    private static final String K_SNAPSHOT = "link_snapshot"; // snapshot (JSON map)
    private static final String K_OK_AT = "sync_ok_at";
    private static final String K_ERROR = "sync_error";
    private static final String K_MEMBERS = "link_members";
    private static final String K_ADOPT = "link_adopt_pending";

    /**
     * Returns 0 when no link id is stored.
     */
    public static int getLinkId(Context c) { return prefs(c).getInt(K_LINK_ID, 0); }
    public static String getLinkCode(Context c) { return prefs(c).getString(K_CODE, ""); }
    public static String getSince(Context c) { return prefs(c).getString(K_SINCE, ""); }
    public static long getSyncOkAt(Context c) { return prefs(c).getLong(K_OK_AT, 0L); }
    /**
     * Returns null when no error is recorded. A successful sync removes the key.
     */
    public static String getSyncError(Context c) { return prefs(c).getString(K_ERROR, null); }

    /** Member count of the shared list. 0 = unknown. */
    public static int getMembers(Context c) { return prefs(c).getInt(K_MEMBERS, 0); }

    /** True when the next sync should adopt the cloud list instead of
     *  merging. */
    public static boolean isAdoptPending(Context c) { return prefs(c).getBoolean(K_ADOPT, false); }

    /**
     * Switching to a new link discards the old watermark, snapshot, status and member count, so no
     * state from the previous link carries over.
     */
    public static void setLink(Context c, int id, String code, boolean adoptPending) {
        prefs(c).edit().putInt(K_LINK_ID, id).putString(K_CODE, code)
                .putBoolean(K_ADOPT, adoptPending)
                .remove(K_SINCE).remove(K_SNAPSHOT).remove(K_OK_AT).remove(K_ERROR)
                .remove(K_MEMBERS).apply();
    }

    /**
     * Removes every link key, including the adopt flag. The recipes and the plan are left
     * untouched.
     */
    public static void clearLink(Context c) {
        prefs(c).edit().remove(K_LINK_ID).remove(K_CODE).remove(K_SINCE)
                .remove(K_SNAPSHOT).remove(K_OK_AT).remove(K_ERROR)
                .remove(K_MEMBERS).remove(K_ADOPT).apply();
    }

    public static void setAdoptPending(Context c, boolean pending) {
        prefs(c).edit().putBoolean(K_ADOPT, pending).apply();
    }

    public static void setMembers(Context c, int n) {
        prefs(c).edit().putInt(K_MEMBERS, n).apply();
    }

    /** Stores the new sync watermark together with the snapshot. */
    public static void saveSyncState(Context c, String since,
                                     Map<String, String> snapshot) {
        // Both values go through one editor, so the watermark and the snapshot are stored
        // together.
        prefs(c).edit().putString(K_SINCE, since)
                .putString(K_SNAPSHOT, new Gson().toJson(snapshot)).apply();
    }

    public static HashMap<String, String> getSnapshot(Context c) {
        return readMap(prefs(c).getString(K_SNAPSHOT, null));
    }

    public static void saveSyncStatus(Context c, boolean ok, String error) {
        SharedPreferences.Editor e = prefs(c).edit();
        // On success the time is stamped and the error cleared. On failure the last success time
        // is kept and a localized fallback replaces a null message.
        if (ok) e.putLong(K_OK_AT, System.currentTimeMillis()).remove(K_ERROR);
        else e.putString(K_ERROR, error != null ? error : AppLanguage.str(R.string.error_unknown));
        e.apply();
    }

    // ---- Kept photos across Replace ----

    private static final String K_KEPT = "replace_kept_photos";

    /** Photos the user chose to keep across a Replace, stored as a string map. */
    public static void saveKeptPhotos(Context c, Map<String, String> photos) {
        // Stored in the same preferences file as the recipes.
        prefs(c).edit().putString(K_KEPT, new Gson().toJson(photos)).apply();
    }

    public static HashMap<String, String> getKeptPhotos(Context c) {
        return readMap(prefs(c).getString(K_KEPT, null));
    }

    /**
     * Always returns a mutable map, never null.
     */
    private static HashMap<String, String> readMap(String json) {
        Type t = new TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> m = json == null ? null : new Gson().fromJson(json, t);
        return m != null ? m : new HashMap<>();
    }

    private RecipeStore() {}
}
