package com.io.iousd.util;

import com.io.iousd.tools.CarExpenses;

import java.util.HashMap;
import java.util.Map;

/**
 * Built-in names are stored in Arabic (recipe categories, countries and units, the wallet's
 * built-in categories); display shows them in the UI language. Names the user typed stay as they
 * are.
 */
public final class BuiltInNames {

    /** The wallet's built-in categories (PreferencesManager's seeds and the fuel/car mirrors). */
    static final String[] WALLET_NAMES = {
            "راتب", "مكافأة", "دخل إضافي", "هدية",
            "طعام", "مواصلات", "فواتير", "إيجار", "تسوق", "صحة", "تصليحات", "أخرى",
            "بنزين", "زيت", CarExpenses.WALLET_CATEGORY};

    private static final Map<String, String> ENGLISH = new HashMap<>();

    static {
        put(RecipeUtils.CATEGORY_NAMES, "Breakfast", "Lunch", "Dinner", "Appetizers", "Salads",
                "Soups", "Desserts", "Pastries", "Drinks", "Other");
        put(RecipeUtils.COUNTRY_NAMES, "Lebanon", "Syria", "Turkey", "Egypt", "Palestine",
                "Jordan", "Gulf", "Yemen", "Maghreb", "India");
        put(RecipeUtils.UNITS, "g", "kg", "ml", "liter", "cup",
                "tbsp", "tsp", "piece", "pinch",
                "can", "slice", "clove", "bunch", "to taste");
        put(WALLET_NAMES, "Salary", "Bonus", "Extra income", "Gift",
                "Food", "Transport", "Bills", "Rent", "Shopping", "Health", "Repairs", "Other",
                "Fuel", "Oil", "Car maintenance");
    }

    private BuiltInNames() {}

    /** Each English name pairs with the Arabic key at the same index. */
    private static void put(String[] arabic, String... english) {
        for (int i = 0; i < Math.min(arabic.length, english.length); i++) {
            ENGLISH.put(arabic[i], english[i]);
        }
    }

    public static String display(String stored) {
        if (stored == null || !AppLanguage.isEnglish()) return stored;
        String english = ENGLISH.get(stored.trim());
        return english != null ? english : stored;
    }
}
