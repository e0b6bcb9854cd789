/*
 * Holds the recipe section's fixed lists (categories, units, icons, cuisine identities with flags)
 * and the static helpers that read them. Quantity text flows through parseAmount into a double,
 * scaledAmount multiplies it by the ratio of target to base servings, formatAmount turns it back
 * into kitchen fractions, and ingredientLine wraps it with ltrAmount for display. Date helpers
 * share the yyyy-MM-dd key written by dateKey and read back by parseDateKey, and weekPlanText uses
 * the same key to look up plan entries. Localized labels come from AppLanguage string and array
 * resources.
 */
package com.io.iousd.util;

import com.io.iousd.R;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

/**
 * ثوابت ومساعدات قسم الوصفات: تصنيفات، شعارات، وحدات، تقدير الكميات،
 * أسماء الأيام، ونصوص المشاركة العربية.
 */
public final class RecipeUtils {

    /**
     * Not instantiable; every member is static.
     */
    private RecipeUtils() {
    }

    /** التصنيفات الثابتة. */
    public static final String[] CATEGORY_NAMES = {
            "فطور", "غداء", "عشاء", "مقبلات", "سلطات",
            "شوربات", "حلويات", "معجنات", "مشروبات", "أخرى"};

    /**
     * Parallel to CATEGORY_NAMES by index (ten entries each); categoryEmoji depends on both arrays
     * keeping the same order.
     */
    public static final String[] CATEGORY_EMOJIS = {
            "🍳", "🍛", "🍽", "🥙", "🥗",
            "🍜", "🍰", "🥐", "🥤", "🍴"};

    /** الوحدات العربية الشائعة. */
    public static final String[] UNITS = {
            "غرام", "كيلو", "مل", "لتر", "كوب",
            "ملعقة كبيرة", "ملعقة صغيرة", "حبة", "رشة",
            "علبة", "شريحة", "فص", "حزمة", "حسب الرغبة"};

    /** شعارات اختيارية للوصفة. */
    public static final String[] RECIPE_ICONS = {
            "🍲", "🍛", "🍝", "🍕", "🍔", "🌯", "🥙", "🥗", "🍜",
            "🍗", "🍖", "🥩", "🐟", "🍤", "🍳", "🥞", "🧇", "🥐",
            "🍞", "🧁", "🍰", "🎂", "🍪", "🍩", "🍮", "🍨", "🥧",
            "🍫", "🥤", "☕", "🍵", "🧃", "🍹", "🥣", "🫕", "🍚",
            "🥘", "🌮"};

    /** عدد فلاتر هوية الطبخ الأولى. */
    public static final int COUNTRY_FILTER_COUNT = 4;
    public static final String COUNTRY_OTHER = "أخرى";

    /** هويات الطبخ وأعلامها (بالترتيب نفسه). */
    public static final String[] COUNTRY_NAMES = {
            "لبنان", "سوريا", "تركيا", "مصر", "فلسطين",
            "الأردن", "الخليج", "اليمن", "المغرب العربي", "الهند"};
    /**
     * Parallel to COUNTRY_NAMES by index (ten entries each), so adding an identity means adding
     * its flag at the same position.
     */
    public static final String[] COUNTRY_FLAGS = {
            "🇱🇧", "🇸🇾", "🇹🇷", "🇪🇬", "🇵🇸",
            "🇯🇴", "🌴", "🇾🇪", "🌍", "🇮🇳"};

    /** اسم الهوية مع إيموجي العلم. null إن كانت فارغة → بدون شارة. */
    public static String countryLabel(String c) {
        // Blank or whitespace-only input yields no label; otherwise the result is the flag, a
        // space, then the display name, e.g. "لبنان" gives "🇱🇧 " followed by BuiltInNames.display
        // of it.
        if (c == null || c.trim().isEmpty()) return null;
        return countryFlag(c) + " " + BuiltInNames.display(c);
    }

    /**
     * Linear search by exact string equality; an unknown name or null falls through to the globe
     * emoji.
     */
    public static String countryFlag(String c) {
        for (int i = 0; i < COUNTRY_NAMES.length; i++) {
            if (COUNTRY_NAMES[i].equals(c)) return COUNTRY_FLAGS[i];
        }
        return "🌍";
    }

    /**
     * Same index lookup as countryFlag; unknown or null categories get 🍴, which is also the emoji
     * of the last category.
     */
    public static String categoryEmoji(String category) {
        for (int i = 0; i < CATEGORY_NAMES.length; i++) {
            if (CATEGORY_NAMES[i].equals(category)) return CATEGORY_EMOJIS[i];
        }
        return "🍴";
    }

    // ==================== تقدير الكميات ====================

    /**
     * يحوّل نص كمية إلى رقم عشري.
     * يدعم: "0.5"، "2"، "1 1/2"، "1/2"، "½"، "¼"…
     *
     * @return NaN إذا تعذّر التحليل
     */
    public static double parseAmount(String raw) {
        // Null input is unparseable and gives NaN rather than an exception.
        if (raw == null) return Double.NaN;
        // Digits are converted first so Arabic-Indic numerals parse. A comma is read as a
        // decimal separator, so "1,5" reads as 1.5.
        String s = toWesternDigits(raw.trim())
                .replace('٫', '.')   // فاصلة عشرية عربية
                .replace(",", ".")
                .replace("،", "");
        // Input that is empty after trimming and separator handling gives NaN.
        if (s.isEmpty()) return Double.NaN;

        // رموز كسور شائعة
        s = s.replace("½", " 1/2").replace("¼", " 1/4").replace("¾", " 3/4")
                .replace("⅓", " 1/3").replace("⅔", " 2/3").replace("⅛", " 1/8");
        // Each fraction glyph becomes a space plus slash form, so "1½" turns into "1 1/2". The
        // trim is required: a lone "½" becomes " 1/2", and without trimming the split would yield
        // an empty first token that fails to parse and returns NaN.
        s = s.trim();

        try {
            double total = 0;
            // Whitespace-separated tokens are summed, so "1 1/2" gives 1 + 0.5 = 1.5.
            for (String part : s.split("\\s+")) {
                if (part.contains("/")) {
                    String[] f = part.split("/");
                    // More than one slash in a token, e.g. "1/2/3", is rejected.
                    if (f.length != 2) return Double.NaN;
                    double denom = Double.parseDouble(f[1]);
                    // A zero denominator returns NaN instead of letting the division produce
                    // Infinity.
                    if (denom == 0) return Double.NaN;
                    total += Double.parseDouble(f[0]) / denom;
                } else {
                    total += Double.parseDouble(part);
                }
            }
            return total;
        } catch (NumberFormatException e) {
            // Any token that is not a number, such as a word, makes the whole amount NaN.
            return Double.NaN;
        }
    }

    /**
     * يُنسّق كمية عشرية بأسلوب الطبخ: "½" "1½" "2" "0.4" بدل "0.40".
     */
    public static String formatAmount(double value) {
        // NaN, zero and negative values render as an empty string, which scaledAmount passes
        // through when the target is zero.
        if (Double.isNaN(value) || value <= 0) return "";
        // The small epsilon stops floating error from dropping a whole unit: 1.9999999999 floors
        // to 2 and leaves a tiny negative fraction, which the next check treats as none.
        long whole = (long) Math.floor(value + 1e-9);
        double frac = value - whole;
        String fracSym = null;
        double[] fVals = {0.125, 0.25, 0.3333333333333333, 0.5, 0.6666666666666666, 0.75};
        String[] fSyms = {"⅛", "¼", "⅓", "½", "⅔", "¾"};
        // A fraction within 0.02 of a whole number snaps to it: 2.01 shows "2", and 2.99 rounds up
        // to "3".
        if (frac < 0.02) fracSym = "";
        else if (frac > 0.98) { whole += 1; fracSym = ""; }
        else {
            // Otherwise the fraction snaps to the first glyph within 0.02, e.g. 1.49 gives "1½"
            // and 0.34 gives "⅓".
            for (int i = 0; i < fVals.length; i++) {
                if (Math.abs(frac - fVals[i]) < 0.02) { fracSym = fSyms[i]; break; }
            }
        }
        // When no glyph fits, the value is printed with two decimals using Locale.US (always a
        // dot), and trailing zeros and the dot are stripped: 0.4 gives "0.40" and then "0.4".
        if (fracSym == null) {
            String s = String.format(Locale.US, "%.2f", value);
            while (s.contains(".") && (s.endsWith("0") || s.endsWith(".")))
                s = s.substring(0, s.length() - 1);
            return s;
        }
        // A value that snapped to zero, such as 0.01, shows "0"; a pure fraction such as 0.5 shows
        // just "½".
        if (whole == 0) return fracSym.isEmpty() ? "0" : fracSym;
        return whole + fracSym;
    }

    /** يُغلّف كمية بعلامتي LRE/PDF لضمان عرض "1½ كوب" لا "كوب 1½". */
    public static String ltrAmount(String amount) {
        // Null and empty values are returned as they are, so no direction marks are added around
        // nothing.
        if (amount == null || amount.isEmpty()) return amount;
        return "\u202a" + amount + "\u202c";
    }

    /**
     * تقدير كمية مكوّن عند تغيير عدد الحصص من {@code baseServings}
     * إلى {@code target}. إن تعذّر التحليل يُعاد النص الأصلي.
     */
    public static String scaledAmount(RecipeIngredient in, int baseServings, int target) {
        // The amount is kept verbatim when it can't be parsed, when the base servings count is not
        // positive, or when the servings are unchanged. Example: "1/2" for 2 servings scaled to 6
        // gives 0.5 × 6 / 2 = 1.5, shown as "1½".
        double base = parseAmount(in.getAmount());
        if (Double.isNaN(base) || baseServings <= 0 || target == baseServings) {
            return in.getAmount();
        }
        return formatAmount(base * target / baseServings);
    }

    /** يبني سطر المكوّن للعرض: "كمية وحدة اسم". */
    public static String ingredientLine(RecipeIngredient in, String amountShown) {
        // Order is amount, unit, name. The "حسب الرغبة" unit is not printed before the name but is
        // appended after it in parentheses. getUnit must not return null here, since isEmpty is
        // called on it.
        StringBuilder sb = new StringBuilder();
        if (amountShown != null && !amountShown.isEmpty()) {
            sb.append(ltrAmount(amountShown)).append(' ');
        }
        String unit = in.getUnit();
        boolean tasteUnit = "حسب الرغبة".equals(unit);
        if (!unit.isEmpty() && !tasteUnit) sb.append(BuiltInNames.display(unit)).append(' ');
        sb.append(in.getName());
        if (tasteUnit) sb.append(" (").append(BuiltInNames.display(unit)).append(")");
        // Trimming removes the trailing space left when the name is empty.
        return sb.toString().trim();
    }

    // ==================== أسماء الأيام والتواريخ ====================

    public static String dayName(int mondayIndex) {
        // Index 0 is Monday, matching mondayIndex and the order of the resource array.
        return dayNames()[mondayIndex];
    }

    public static String[] dayNames() {
        return AppLanguage.strArray(R.array.day_names_mon_first);
    }

    public static String dateKey(Calendar cal) {
        // Locale.US keeps the digits Western, and zero padding gives fixed-width keys that sort in
        // date order. Calendar.MONTH is zero-based, hence the +1.
        return String.format(Locale.US, "%04d-%02d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }

    public static String todayKey() {
        return dateKey(Calendar.getInstance());
    }

    /** يُعيد نسخة عند الظهر من الاثنين (بداية الأسبوع) لأي تاريخ في الأسبوع. */
    public static Calendar weekStart(Calendar anyDay) {
        // The input is cloned so the caller's calendar is left unchanged; only the hour is forced,
        // and minutes and seconds keep the input's values.
        Calendar c = (Calendar) anyDay.clone();
        c.set(Calendar.HOUR_OF_DAY, 12);
        int dow = c.get(Calendar.DAY_OF_WEEK); // 1=الأحد … 7=السبت
        // DAY_OF_WEEK maps as Monday 2 → 0, Saturday 7 → 12 % 7 = 5, Sunday 1 → 6; subtracting
        // that many days lands on Monday.
        int monIndex = (dow + 5) % 7;          // 0=الاثنين … 6=الأحد
        c.add(Calendar.DAY_OF_MONTH, -monIndex);
        return c;
    }

    /** فهرس الأسبوع الإثنين-أولاً (0=الاثنين … 6=الأحد) لتاريخ معطى. */
    public static int mondayIndex(Calendar day) {
        int dow = day.get(Calendar.DAY_OF_WEEK);
        return (dow + 5) % 7;
    }

    /** يحوّل مفتاح تاريخ {@code yyyy-MM-dd} إلى Calendar عند الظهر. فشل → اليوم. */
    public static Calendar parseDateKey(String key) {
        // If the key is null, has fewer than three parts or holds non-numbers, the exception is
        // swallowed and the current moment is returned. The arguments are all parsed before set is
        // called, so a failure never leaves a partial date. On success the time becomes 12:00:00,
        // but the milliseconds keep their current value.
        Calendar c = Calendar.getInstance();
        try {
            String[] p = key.split("-");
            c.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]),
                    12, 0, 0);
        } catch (Exception ignored) {
        }
        return c;
    }

    /** اسم اليوم مع التاريخ (يوم/شهر) للعرض. */
    public static String dayLabel(String key) {
        Calendar c = parseDateKey(key);
        // Shows day then month, e.g. "<day name> 7/3"; the month is shifted by one from Calendar's
        // zero-based value.
        return dayName(mondayIndex(c)) + " " + c.get(Calendar.DAY_OF_MONTH)
                + "/" + (c.get(Calendar.MONTH) + 1);
    }

    public static String monthName(int month) {
        return AppLanguage.strArray(R.array.month_names)[month];
    }

    // ==================== نصوص المشاركة ====================

    /** خطة الأسبوع كاملة كنص عربي قابل للمشاركة. */
    public static String weekPlanText(Calendar weekStart, Map<String, MealPlanEntry> plan) {
        // Walks seven consecutive days from a clone of weekStart and looks each one up by dateKey,
        // so the plan map must use that same key format. Days with no entry show an em dash.
        StringBuilder sb = new StringBuilder(AppLanguage.str(R.string.recipe_week_share_title)).append("\n");
        Calendar d = (Calendar) weekStart.clone();
        for (int i = 0; i < 7; i++) {
            MealPlanEntry e = plan.get(dateKey(d));
            sb.append("\n- ").append(dayName(i)).append(" ")
                    .append(d.get(Calendar.DAY_OF_MONTH)).append("/").append(d.get(Calendar.MONTH) + 1)
                    .append(": ").append(e != null ? e.getRecipeIcon() + " " + e.getRecipeTitle() : "\u2014");
            d.add(Calendar.DAY_OF_MONTH, 1);
        }
        return sb.toString();
    }

    /** مكوّنات الوصفة كنص عربي قابل للمشاركة. */
    public static String ingredientsText(Recipe r) {
        // Uses each ingredient's stored amount unscaled, whatever servings count is shown on
        // screen.
        StringBuilder sb = new StringBuilder(
                AppLanguage.str(R.string.recipe_ingredients_share_title, r.getTitle())).append("\n")
                .append(AppLanguage.str(R.string.recipe_servings_paren, r.getServings()))
                .append("\n");
        for (RecipeIngredient in : r.getIngredients()) {
            sb.append("\n- ").append(ingredientLine(in, in.getAmount()));
        }
        return sb.toString();
    }

    /** خطوات التحضير كنص عربي مُرقّم قابل للمشاركة. */
    public static String stepsText(Recipe r) {
        StringBuilder sb = new StringBuilder(
                AppLanguage.str(R.string.recipe_steps_share_title, r.getTitle())).append("\n");
        // Blank steps are skipped without using up a number, so ["a", "", "b"] gives "1. a" and
        // "2. b".
        int i = 1;
        for (String s : r.getSteps()) {
            if (s == null || s.trim().isEmpty()) continue;
            sb.append("\n- ").append(i++).append(". ").append(s.trim());
        }
        return sb.toString();
    }

    /** "40 دقيقة" / "ساعة و15 دقيقة" من إجمالي الدقائق. */
    public static String minutesText(int totalMinutes) {
        // Zero or negative totals give an empty string. Example: 75 gives h = 1 and m = 15 with
        // the hours-and-minutes format, and 120 gives the hours-only format with 2.
        if (totalMinutes <= 0) return "";
        if (totalMinutes < 60) {
            return AppLanguage.str(R.string.minutes_short, totalMinutes);
        }
        int h = totalMinutes / 60;
        int m = totalMinutes % 60;
        return m == 0 ? AppLanguage.str(R.string.hours_short, h)
                : AppLanguage.str(R.string.hours_minutes_short, h, m);
    }

    /** نص عربي كامل للوصفة لمشاركته كرسالة. */
    public static String shareText(Recipe r) {
        StringBuilder sb = new StringBuilder();
        // The icon and title are wrapped in asterisks and followed by a blank line.
        sb.append("*").append(r.getIcon()).append(" ").append(r.getTitle()).append("*\n\n");
        sb.append("- 👥 ").append(AppLanguage.str(R.string.recipe_servings, r.getServings()));
        // The time line is added only for a positive total, the same case in which minutesText
        // returns text.
        if (r.getTotalMinutes() > 0) {
            sb.append("\n- ⏱ ").append(minutesText(r.getTotalMinutes()));
        }
        sb.append("\n- 📊 ").append(Recipe.difficultyLabel(r.getDifficulty())).append("\n");

        // Each section is added only when its list is non-empty. The steps heading still appears
        // if every step is blank, because blank steps are filtered only inside the loop.
        if (!r.getIngredients().isEmpty()) {
            sb.append("\n").append(AppLanguage.str(R.string.recipe_share_ingredients)).append("\n");
            for (RecipeIngredient in : r.getIngredients()) {
                sb.append("- ").append(ingredientLine(in, in.getAmount())).append("\n");
            }
        }
        if (!r.getSteps().isEmpty()) {
            sb.append("\n").append(AppLanguage.str(R.string.recipe_share_steps)).append("\n");
            int i = 1;
            for (String s : r.getSteps()) {
                if (s == null || s.trim().isEmpty()) continue;
                sb.append("- ").append(i++).append(". ").append(s.trim()).append("\n");
            }
        }
        if (r.getNotes() != null && !r.getNotes().trim().isEmpty()) {
            sb.append("\n").append(AppLanguage.str(R.string.recipe_share_notes)).append("\n")
                    .append("- ").append(r.getNotes().trim()).append("\n");
        }
        // Trimming removes the final newline left by the last section.
        return sb.toString().trim();
    }

    /** يُحوّل الأرقام العربية/الهندية إلى لاتينية لتحليل الكمية. */
    private static String toWesternDigits(String s) {
        // Arabic-Indic digits (U+0660–U+0669) and extended Arabic-Indic digits (U+06F0–U+06F9) are
        // mapped by their offset from the range start, e.g. U+0663 becomes '3'. All other
        // characters pass through unchanged.
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c >= '\u0660' && c <= '\u0669') out.append((char) ('0' + (c - '\u0660')));
            else if (c >= '\u06f0' && c <= '\u06f9') out.append((char) ('0' + (c - '\u06f0')));
            else out.append(c);
        }
        return out.toString();
    }
}
