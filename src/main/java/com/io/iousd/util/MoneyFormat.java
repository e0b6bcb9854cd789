package com.io.iousd.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * نصوص المبالغ: تفريق الآلاف (12,345.5)، نزع الفواصل، التحويل إلى رقم، ونص فرق السعر.
 * Arabic-Indic digits and separators are read as their ASCII twins.
 */
public final class MoneyFormat {

    private static final Pattern NUMBER = Pattern.compile("(-?)(\\d*)(\\.\\d*)?");

    private MoneyFormat() {}

    /** "1234567.5" or "1,234,567.5" → "1,234,567.5"; text that is not a number comes back as is. */
    public static String group(String raw) {
        if (raw == null) return "";
        Matcher m = NUMBER.matcher(strip(raw).trim());
        // "12." stays "12." so a decimal point being typed is not swallowed.
        if (!m.matches()) return raw;
        String digits = m.group(2);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) sb.append(',');
            sb.append(digits.charAt(i));
        }
        return m.group(1) + sb + (m.group(3) != null ? m.group(3) : "");
    }

    /** Drops grouping (",", "٬", "،", spaces) and turns Arabic-Indic digits and "٫" into ASCII. */
    public static String strip(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder(raw.length());
        for (char c : raw.toCharArray()) {
            if (c == ',' || c == '٬' || c == '،' || Character.isSpaceChar(c)) continue;
            if (c >= '٠' && c <= '٩') c = (char) ('0' + (c - '٠'));
            else if (c >= '۰' && c <= '۹') c = (char) ('0' + (c - '۰'));
            else if (c == '٫') c = '.';
            sb.append(c);
        }
        return sb.toString();
    }

    /** The amount as a number; null, empty or unreadable text gives 0. */
    public static double parseAmount(String raw) {
        String s = strip(raw);
        if (s.isEmpty()) return 0;
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A rounded price change: 50000 → "+50,000", -2500 → "-2,500", 0 → "0". */
    public static String formatDelta(long delta) {
        if (delta == 0) return "0";
        return (delta > 0 ? "+" : "-") + group(String.valueOf(Math.abs(delta)));
    }
}
