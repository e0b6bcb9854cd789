/*
 * Stores the filter list as one JSON array string under a single key in a private
 * SharedPreferences file, and rebuilds the list from it. saveFilters writes the name, keywords and
 * replacement of each item; loadFilters reads back the same three field names, so the two must
 * stay in step.
 */
package com.io.iousd.news.pito;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PitoFilterStore {
    private static final String PREF_NAME = "pito_filters_prefs";
    private static final String KEY_FILTERS = "filters";

    public static void saveFilters(Context context, List<PitoFilterItem> filters) {
        JSONArray array = new JSONArray();
        // If building any item throws, the loop stops there, and the items already added to the
        // array are still saved below.
        try {
            for (PitoFilterItem item : filters) {
                JSONObject obj = new JSONObject();
                obj.put("name", item.name);

                JSONArray kws = new JSONArray();
                for (String kw : item.keywords) kws.put(kw);
                obj.put("keywords", kws);

                // A null replacement is stored as an empty string, so loadFilters never produces
                // null here.
                obj.put("replacement", item.replacement != null ? item.replacement : "");

                array.put(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a loadFilters call made right after sees the new list.
        prefs.edit().putString(KEY_FILTERS, array.toString()).apply();
    }

    public static List<PitoFilterItem> loadFilters(Context context) {
        List<PitoFilterItem> list = new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // When nothing has been saved yet, the default "[]" yields an empty list.
        String json = prefs.getString(KEY_FILTERS, "[]");

        // An entry missing "name" or "keywords" throws and ends parsing; the items read before it
        // are still returned.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                String name = obj.getString("name");

                JSONArray kws = obj.getJSONArray("keywords");
                List<String> keywords = new ArrayList<>();
                for (int k = 0; k < kws.length(); k++) keywords.add(kws.getString(k));

                String replacement = obj.optString("replacement", "");

                list.add(new PitoFilterItem(name, keywords, replacement));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
}
