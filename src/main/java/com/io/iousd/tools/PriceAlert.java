package com.io.iousd.tools;

import com.io.iousd.R;
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.util.Locale;

/** Ein Preishinweis mit oberer und unterer Grenze. */
public class PriceAlert {

    public static final String ASSET_USD = "usd";
    public static final String ASSET_FUEL_95 = "fuel95";
    public static final String ASSET_FUEL_98 = "fuel98";
    public static final String ASSET_DIESEL = "diesel";
    public static final String ASSET_GAS = "gas";
    public static final String ASSET_GOLD = "gold";
    public static final String ASSET_GOLD_LIRA = "gold_lira";
    public static final String ASSET_GOLD_21 = "gold_21";
    public static final String ASSET_GOLD_18 = "gold_18";
    public static final String ASSET_SILVER = "silver";
    public static final String ASSET_SILVER_GRAM = "silver_gram";
    public static final String ASSET_SILVER_KILO = "silver_kilo";

    /** Einheiten, die zu Gold bzw. Silber gehören. */
    public static final String[] GOLD_UNITS =
            {ASSET_GOLD, ASSET_GOLD_LIRA, ASSET_GOLD_21, ASSET_GOLD_18};
    public static final String[] SILVER_UNITS =
            {ASSET_SILVER, ASSET_SILVER_GRAM, ASSET_SILVER_KILO};

    /** Auswählbare Werte. */
    public static final String[] ASSETS =
            {ASSET_USD, ASSET_FUEL_95, ASSET_FUEL_98, ASSET_DIESEL, ASSET_GAS,
                    ASSET_GOLD, ASSET_SILVER};

    public String id;
    public String asset;
    /** Alte Einzelgrenze; wird von {@link #normalize()} übernommen. */
    public double target;
    /** Alte Richtung zu {@link #target}. */
    public boolean above;
    /** Obere Grenze: bei oder über dem Wert melden. 0 = frei. */
    public double high;
    /** Untere Grenze: bei oder unter dem Wert melden. 0 = frei. */
    public double low;
    /** Nur einmal melden. */
    public boolean once;
    public boolean enabled = true;
    /** Zuletzt bekannter Stand je Grenze; null = unbekannt. */
    public Boolean metHigh;
    public Boolean metLow;
    /** Alter Stand zu {@link #target}. */
    public Boolean met;
    /** Zeitpunkt der letzten Auslösung. */
    public long lastTriggeredAt;

    /** Werte und Grenzen ≤ 0 zählen nicht. */
    public boolean isHigh(double value) {
        // The check is inclusive and applies only to positive numbers. With high 40, a value of 40
        // triggers. A high of 0 disables the check, and a value of 0 never triggers.
        return value > 0 && high > 0 && value >= high;
    }

    public boolean isLow(double value) {
        return value > 0 && low > 0 && value <= low;
    }

    /** Eine der Grenzen erreicht oder überschritten. */
    public boolean isMet(double value) {
        return isHigh(value) || isLow(value);
    }

    /** Merkt, welche Grenzen beim Wert erreicht sind; ohne gültigen Wert null. */
    void syncMet(double value) {
        // null means unknown, which is kept apart from false.
        metHigh = value > 0 ? isHigh(value) : null;
        metLow = value > 0 ? isLow(value) : null;
    }

    /** Alte ``above``-Grenzen in die neuen zwei übersetzen. */
    void normalize() {
        // Runs only for old-style alerts: no new bound set and a positive target. For example,
        // target 30 with above false becomes low 30, and met moves to metLow.
        if (high > 0 || low > 0 || target <= 0) return;
        if (above) {
            high = target;
            metHigh = met;
        } else {
            low = target;
            metLow = met;
        }
        // Clearing target makes a second call return at the first check.
        target = 0;
        met = null;
    }

    /** Fuel/Diesel/Gas werden in Lira geführt, Gold und Silber in US-Dollar. */
    public static boolean isGold(String asset) {
        // Uses a prefix match, so every value starting with "gold", such as "gold_21", counts as
        // gold.
        return asset != null && asset.startsWith("gold");
    }

    public static boolean isSilver(String asset) {
        return asset != null && asset.startsWith("silver");
    }

    /** Gold- und Silbereinheiten auf ihre Gruppe abbilden. */
    public static String group(String asset) {
        if (isGold(asset)) return "gold";
        if (isSilver(asset)) return "silver";
        return asset;
    }

    public static String label(String asset) {
        // asset must not be null, because a switch on a null String throws NullPointerException.
        // Unknown values are returned unchanged.
        switch (asset) {
            case ASSET_USD: return AppLanguage.str(R.string.price_asset_usd);
            case ASSET_FUEL_95: return AppLanguage.str(R.string.price_asset_fuel95);
            case ASSET_FUEL_98: return AppLanguage.str(R.string.price_asset_fuel98);
            case ASSET_DIESEL: return AppLanguage.str(R.string.price_asset_diesel);
            case ASSET_GAS: return AppLanguage.str(R.string.price_asset_gas);
            case ASSET_GOLD: return AppLanguage.str(R.string.price_asset_gold_ounce);
            case ASSET_GOLD_LIRA: return AppLanguage.str(R.string.price_asset_gold_lira);
            case ASSET_GOLD_21: return AppLanguage.str(R.string.price_asset_gold_21);
            case ASSET_GOLD_18: return AppLanguage.str(R.string.price_asset_gold_18);
            case ASSET_SILVER: return AppLanguage.str(R.string.price_asset_silver_ounce);
            case ASSET_SILVER_GRAM: return AppLanguage.str(R.string.price_asset_silver_gram);
            case ASSET_SILVER_KILO: return AppLanguage.str(R.string.price_asset_silver_kilo);
            default: return asset;
        }
    }

    /** Name der Gruppe für Gold und Silber, sonst das einzelne Label. */
    public static String groupLabel(String asset) {
        // Only the base "gold" and "silver" get the group name; their unit variants keep their own
        // labels.
        if (ASSET_GOLD.equals(asset)) return AppLanguage.str(R.string.price_asset_gold);
        if (ASSET_SILVER.equals(asset)) return AppLanguage.str(R.string.price_asset_silver);
        return label(asset);
    }

    /** Maßstab des Werts. */
    public static String unitLabel(String asset) {
        // asset must not be null here either. USD and fuel types fall back to their plain label.
        switch (asset) {
            case ASSET_GOLD:
            case ASSET_SILVER: return AppLanguage.str(R.string.price_unit_ounce);
            case ASSET_GOLD_LIRA: return AppLanguage.str(R.string.price_unit_lira);
            case ASSET_GOLD_21: return AppLanguage.str(R.string.price_unit_gram_21);
            case ASSET_GOLD_18: return AppLanguage.str(R.string.price_unit_gram_18);
            case ASSET_SILVER_GRAM: return AppLanguage.str(R.string.price_unit_gram);
            case ASSET_SILVER_KILO: return AppLanguage.str(R.string.price_unit_kilo);
            default: return label(asset);
        }
    }

    public static String icon(String asset) {
        if (ASSET_USD.equals(asset)) return "💵";
        if (isGold(asset)) return "🥇";
        if (isSilver(asset)) return "🥈";
        // Every asset that is not USD, gold or silver gets this last glyph.
        return "\u26FD";
    }

    /** Wird der Wert in US-Dollar geführt? */
    public static boolean inUsd(String asset) {
        // ASSET_USD is not included, so its value is formatted with the Lira label.
        return isGold(asset) || isSilver(asset);
    }

    /** Gold und Silber in USD, sonst gruppiert in Lira; Werte ≤ 0 als Strich. */
    public static String format(String asset, double value) {
        if (value <= 0) return "—";
        if (inUsd(asset)) return WalletAdapter.usdText(value);
        // Rounds to whole Lira using Locale.US, so the digits carry no locale separators before
        // grouping. For example, 89500.6 becomes "89501".
        return MoneyFormat.group(String.format(Locale.US, "%.0f", value))
                + " " + AppLanguage.str(R.string.currency_lbp);
    }
}
