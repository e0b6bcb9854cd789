/*
 * Maps a weather symbol string (a category plus an optional underscore suffix) to an emoji, a
 * localized label and a two-colour sky gradient. Each public method first reduces the symbol with
 * base() and, where time of day matters, checks the _night suffix with isNight(). The rest is an
 * ordered chain of substring and equality tests, so the first rule that matches decides the
 * result.
 */
package com.io.iousd.news;

import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

/** رموز الطقس <code>symbol_cat[_time]</code>: كيف تُعرض + خلفية السماء. */
public final class WeatherSymbols {

    private WeatherSymbols() {}

    /**
     * Keeps the text before the first underscore, so "rain_night" gives "rain". A null symbol
     * counts as "cloudy", and a symbol with no underscore, or one at index 0, is returned whole.
     */
    private static String base(String symbol) {
        if (symbol == null) return "cloudy";
        int us = symbol.indexOf('_');
        return us > 0 ? symbol.substring(0, us) : symbol;
    }

    public static boolean isNight(String symbol) {
        return symbol != null && symbol.endsWith("_night");
    }

    /** رمز تعبيري للرمز. */
    public static String emoji(String symbol) {
        String b = base(symbol);
        boolean night = isNight(symbol);
        // Order matters here: thunder is tested before rain, and showers before rain, so a base
        // such as "lightrainshowers" that contains both gets the showers icon.
        if (b.contains("thunder")) return "⛈";
        if (b.contains("snow")) return "🌨";
        if (b.contains("sleet")) return "🌨";
        if (b.contains("showers")) return night ? "🌧" : "🌦";
        if (b.contains("rain")) return "🌧";
        if (b.equals("fog")) return "🌫";
        if (b.equals("cloudy")) return "☁️";
        if (b.equals("partlycloudy")) return night ? "☁️" : "⛅";
        if (b.equals("fair")) return night ? "🌙" : "🌤";
        if (b.equals("clearsky")) return night ? "🌙" : "☀️";
        return "🌡";
    }

    /** تسمية نوع الطقس. */
    public static String label(String symbol) {
        String b = base(symbol);
        // Intensity comes only from a light or heavy prefix, and only the snow, showers and rain
        // labels use it. Any unknown base falls through to the clear label.
        boolean light = b.startsWith("light");
        boolean heavy = b.startsWith("heavy");
        if (b.contains("thunder")) return AppLanguage.str(R.string.wx_thunder);
        if (b.contains("snow")) return AppLanguage.str(light ? R.string.wx_snow_light : heavy ? R.string.wx_snow_heavy : R.string.wx_snow);
        if (b.contains("sleet")) return AppLanguage.str(R.string.wx_sleet);
        if (b.contains("showers")) return AppLanguage.str(light ? R.string.wx_showers_light : heavy ? R.string.wx_showers_heavy : R.string.wx_showers);
        if (b.contains("rain")) return AppLanguage.str(light ? R.string.wx_rain_light : heavy ? R.string.wx_rain_heavy : R.string.wx_rain);
        if (b.equals("fog")) return AppLanguage.str(R.string.wx_fog);
        if (b.equals("cloudy")) return AppLanguage.str(R.string.wx_cloudy);
        if (b.equals("partlycloudy")) return AppLanguage.str(R.string.wx_partly_cloudy);
        if (b.equals("fair")) return AppLanguage.str(R.string.wx_fair);
        return AppLanguage.str(R.string.wx_clear);
    }

    /** ألوان خلفية متدرجة: [أعلى، أسفل]. */
    public static int[] sky(String symbol) {
        String b = base(symbol);
        boolean night = isNight(symbol);
        // A night symbol gets the night gradient unless its base mentions rain, thunder or snow. A
        // night "sleetshowers" therefore still takes the night colours, while night rain falls
        // through to the wet gradients below.
        if (night && !b.contains("rain") && !b.contains("thunder") && !b.contains("snow"))
            return new int[] { 0xFF34467A, 0xFF121B3D };
        if (b.contains("thunder")) return new int[] { 0xFF5B6478, 0xFF262C3B };
        if (b.contains("rain") || b.contains("showers") || b.contains("sleet"))
            return new int[] { 0xFF6F87A0, 0xFF34465C };
        if (b.contains("snow")) return new int[] { 0xFFA9C6E0, 0xFF6E8FB0 };
        if (b.equals("fog")) return new int[] { 0xFFAEB7C0, 0xFF76828E };
        if (b.equals("cloudy")) return new int[] { 0xFF8EA2B6, 0xFF55687E };
        return new int[] { 0xFF4FB3F0, 0xFF1C6FC4 };
    }
}
