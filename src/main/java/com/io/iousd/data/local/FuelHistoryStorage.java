/*
 * Keeps a fuel-price history as one Gson JSON array in private SharedPreferences; merge loads the
 * saved list, overlays incoming prices by key and writes the result back.
 */
package com.io.iousd.data.local;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.data.model.FuelPrice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FuelHistoryStorage {

    private static final String PREFS_NAME = "shared preferences";
    private static final String KEY_FUEL_HISTORY = "fuel_history";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null or empty input returns before touching storage. An incoming price replaces a saved one
     * with the same key but keeps that key's original position; new keys are appended.
     */
    public static void merge(Context context, List<FuelPrice> incoming) {
        if (incoming == null || incoming.isEmpty()) return;
        Map<String, FuelPrice> byDate = new LinkedHashMap<>();
        for (FuelPrice existing : loadAll(context)) {
            byDate.put(key(existing), existing);
        }
        for (FuelPrice fp : incoming) {
            byDate.put(key(fp), fp);
        }

        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(KEY_FUEL_HISTORY, new Gson().toJson(new ArrayList<>(byDate.values())));
        editor.apply();
    }

    public static List<FuelPrice> loadAll(Context context) {
        String json = getPrefs(context).getString(KEY_FUEL_HISTORY, null);
        List<FuelPrice> saved = new Gson().fromJson(json, new TypeToken<ArrayList<FuelPrice>>(){}.getType());
        // Gson returns null when nothing has been saved, so a missing key gives an empty list.
        return saved != null ? saved : new ArrayList<>();
    }

    private static String key(FuelPrice fp) {
        // Entries without a date fall back to their id, so two undated prices with the same id
        // collapse into one.
        return fp.getFuelDate() != null ? fp.getFuelDate() : String.valueOf(fp.getId());
    }
}
