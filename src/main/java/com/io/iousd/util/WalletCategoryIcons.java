package com.io.iousd.util;

import android.content.Context;

import com.io.iousd.data.local.PreferencesManager;

/**
 * Emoji for a wallet category: the one the user picked, else the built-in category's own, else
 * one for the record type.
 */
public final class WalletCategoryIcons {

    /** Index-paired with BuiltInNames.WALLET_NAMES; null falls back to the type's icon. */
    private static final String[] ICONS = {
            "💼", "🏆", "💵", "🎁",
            "🍔", "🚕", "🧾", "🏠", "🛍️", "💊", "🔧", null,
            "⛽", "🛢️", "🚗"};

    private WalletCategoryIcons() {}

    public static String iconFor(Context context, String category, String type) {
        String picked = PreferencesManager.getCategoryIcon(context, category);
        if (picked != null && !picked.isEmpty()) return picked;
        for (int i = 0; i < ICONS.length && category != null; i++) {
            if (ICONS[i] != null && BuiltInNames.WALLET_NAMES[i].equals(category.trim())) return ICONS[i];
        }
        if (PreferencesManager.TYPE_INCOME.equals(type)) return "💰";
        if (PreferencesManager.TYPE_SAVINGS.equals(type)) return "🏦";
        return "💸";
    }
}
