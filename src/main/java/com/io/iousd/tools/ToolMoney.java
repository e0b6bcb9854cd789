package com.io.iousd.tools;

import android.content.Context;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Amounts of the tools, each in its own currency: "usd" (default) or "lbp" ("LL" too). */
public final class ToolMoney {

    private ToolMoney() {}

    public static boolean isLbp(String currency) {
        return "lbp".equalsIgnoreCase(currency) || "ll".equalsIgnoreCase(currency);
    }

    /** "$1,250.5" / "$20" or "1,500,000 ل.ل" (LBP rounded to whole liras). */
    public static String format(double amount, String currency) {
        if (isLbp(currency)) {
            return MoneyFormat.group(plain(Math.round(amount))) + " " + AppLanguage.str(R.string.currency_lbp);
        }
        return "$" + MoneyFormat.group(plain(amount));
    }

    /** Editable text: at most two decimals, no grouping, no trailing zeros (2.50 → "2.5"). */
    public static String plain(double amount) {
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    public static double parse(String text) {
        return MoneyFormat.parseAmount(text);
    }

    /** LBP is divided by the saved exchange rate (0 while no rate is set). */
    public static double toUsd(Context context, double amount, String currency) {
        if (!isLbp(currency)) return amount;
        float rate = PreferencesManager.getExchangeRate(context);
        return rate > 0 ? amount / rate : 0;
    }
}
