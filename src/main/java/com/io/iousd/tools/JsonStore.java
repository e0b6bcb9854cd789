/*
 * Keeps values as JSON strings inside named SharedPreferences files, with one shared Gson instance
 * doing every conversion. Loaders read the raw string and treat a missing or unparseable value as
 * empty: lists come back as a new empty ArrayList and single objects as null, so callers never see
 * a parse exception. Writers serialize and store with apply(), which returns at once and writes to
 * disk in the background.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Tiny SharedPreferences + Gson store for the Tools module.
 */
public final class JsonStore {

    private static final Gson GSON = new Gson();

    private JsonStore() {}

    private static SharedPreferences prefs(Context context, String prefsName) {
        // Application context so we never pin (leak) an Activity/Fragment from a deferred save.
        return context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public static <T> ArrayList<T> loadList(Context context, String prefsName, String key, Class<T> clazz) {
        String json = prefs(context, prefsName).getString(key, null);
        if (null == json) return new ArrayList<>();
        try {
            // Because of erasure, Gson needs the runtime type ArrayList<clazz> built here; a plain
            // ArrayList type would give back maps instead of T elements.
            Type type = TypeToken.getParameterized(ArrayList.class, clazz).getType();
            ArrayList<T> list = GSON.fromJson(json, type);
            return null == list ? new ArrayList<>() : list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    public static void saveList(Context context, String prefsName, String key, ArrayList<?> list) {
        prefs(context, prefsName).edit().putString(key, GSON.toJson(list)).apply();
    }

    public static <T> T load(Context context, String prefsName, String key, Class<T> clazz) {
        String json = prefs(context, prefsName).getString(key, null);
        if (null == json) return null;
        try {
            return GSON.fromJson(json, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    public static void save(Context context, String prefsName, String key, Object value) {
        prefs(context, prefsName).edit().putString(key, GSON.toJson(value)).apply();
    }

    public static String getString(Context context, String prefsName, String key) {
        return prefs(context, prefsName).getString(key, null);
    }

    public static void putString(Context context, String prefsName, String key, String value) {
        prefs(context, prefsName).edit().putString(key, value).apply();
    }
}
