/*
 * Converts between Date values, epoch millis and three string forms: the dd-MM-yyyy display form,
 * ISO yyyy-MM-dd, and a UTC yyyy-MM-dd HH:mm:ss instant. Each method builds a new SimpleDateFormat
 * per call, so no formatter state is shared. Display strings are read through parse, which display
 * and toIso reuse.
 */
package com.io.iousd.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class AppDateFormat {

    private AppDateFormat() {}

    /** Today, in the app-wide dd-MM-yyyy format. */
    public static String today() {
        return format(new Date());
    }

    public static String format(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date);
    }

    @androidx.annotation.Nullable
    public static Date parse(String text) {
        // Null returns null at once, without trying either pattern.
        if (text == null) return null;
        try {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(text);
        } catch (ParseException ignored) {
            // fall through to the abbreviated-month format
        }
        try {
            // Numeric MM does not accept month names, so "05-Mar-2024" fails the first pattern and
            // is read here.
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.ENGLISH).parse(text);
        } catch (ParseException ignored) {
            return null;
        }
    }

    /** Reformats a stored date string to the current format; returns input untouched if unparsable. */
    public static String display(String text) {
        Date date = parse(text);
        // Input that cannot be parsed, including null, comes back unchanged rather than as null.
        return date != null ? format(date) : text;
    }

    /** Zero-padded month label, e.g. "09". */
    public static String monthLabel(Calendar calendar) {
        // Calendar.MONTH is zero-based, so September is 8, and adding 1 gives "09".
        return String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
    }

    public static String dateTime(long epochMillis) {
        // Uses the device's default time zone, unlike the UTC instant methods.
        return new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.ENGLISH)
                .format(new Date(epochMillis));
    }

    /** dd-MM-yyyy display string → yyyy-MM-dd. */
    @androidx.annotation.Nullable
    public static String toIso(String display) {
        Date date = parse(display);
        // Accepts both forms that parse reads, so "05-Mar-2024" becomes "2024-03-05".
        return date != null
                ? new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date) : null;
    }

    /** yyyy-MM-dd → dd-MM-yyyy display string. */
    @androidx.annotation.Nullable
    public static String fromIso(String iso) {
        if (iso == null || iso.isEmpty()) return null;
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(iso);
            return format(date);
        } catch (ParseException exception) {
            return null;
        }
    }

    /** Epoch millis → UTC "yyyy-MM-dd HH:mm:ss" instant. */
    public static String instantToIso(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // Fixing UTC makes the text independent of the device zone: 0 gives "1970-01-01 00:00:00",
        // and instantFromIso reads it back to 0.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /** UTC "yyyy-MM-dd HH:mm:ss" instant → epoch millis; 0 if unparsable. */
    public static long instantFromIso(String iso) {
        // A 0 result cannot be told apart from the epoch itself.
        if (iso == null || iso.isEmpty()) return 0L;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = format.parse(iso);
            return date != null ? date.getTime() : 0L;
        } catch (ParseException exception) {
            return 0L;
        }
    }
}
