package com.io.iousd.data.model;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** One entry in a day's meal plan: either a recipe link or free text, plus
 *  which course (meal) and which dish (kind) it is.
 *
 *  Three meal slots and five kinds are built in; custom ones can be added.
 *  Custom ids carry the [CUSTOM_PREFIX]; their label and icon are copied onto
 *  the entry so it can still be rendered where the option is unknown. */
public class MealItem {

    /** The three course slots a meal is eaten in. */
    public static final String BREAKFAST = "breakfast";
    public static final String LUNCH = "lunch";
    public static final String DINNER = "dinner";
    /**
     * Not part of MEALS, so it is listed only while setLegacySnack(true) is in effect.
     */
    public static final String SNACK = "snack"; // legacy; never shown

    /** Dish kinds. */
    public static final String MAIN = "main";
    public static final String SIDE = "side";
    public static final String BREAD = "bread";
    public static final String DRINK = "drink";
    public static final String DESSERT = "dessert";

    public static final String[] KINDS = {MAIN, SIDE, BREAD, DRINK, DESSERT};
    public static final String[] MEALS = {BREAKFAST, LUNCH, DINNER};

    /** Custom entries carry this prefix so they never collide with built-ins. */
    public static final String CUSTOM_PREFIX = "c_";

    /** Whether the legacy snack course is listed by [meals]. */
    private static volatile boolean legacySnack;

    /**
     * Each setter replaces the whole list with an unmodifiable copy, so readers never see a
     * half-built list. Later edits to the caller's list are not picked up.
     */
    private static volatile List<Option> customMeals = Collections.emptyList();
    private static volatile List<Option> customKinds = Collections.emptyList();
    /** The user's course order; unknown or duplicate ids are skipped by [meals]. */
    private static volatile List<String> mealOrder = Collections.emptyList();

    private static final int[] CUSTOM_COLORS = {
            R.color.meal_custom_1, R.color.meal_custom_2, R.color.meal_custom_3,
            R.color.meal_custom_4, R.color.meal_custom_5};
    private static final int[] CUSTOM_CONTAINERS = {
            R.color.meal_custom_1_container, R.color.meal_custom_2_container,
            R.color.meal_custom_3_container, R.color.meal_custom_4_container,
            R.color.meal_custom_5_container};

    @SerializedName("recipe_id")
    private String recipeId;            // null for free-text entries
    @SerializedName("title")
    private String title;               // free text, or a copy of the recipe title
    @SerializedName("icon")
    private String icon;                // recipe emoji snapshot, may be null
    @SerializedName("kind")
    private String kind;                // one of KINDS, or a custom "c_" id
    @SerializedName("kind_label")
    private String kindLabel;           // denormalized custom label, null for built-ins
    @SerializedName("kind_icon")
    private String kindIcon;
    @SerializedName("meal")
    private String meal;                // one of MEALS (or legacy SNACK); custom "c_" ids hold here too
    @SerializedName("meal_label")
    private String mealLabel;           // denormalized custom label, null for built-ins
    @SerializedName("meal_icon")
    private String mealIcon;

    public static void setLegacySnack(boolean enabled) {
        legacySnack = enabled;
    }

    /** Sets the custom meal and kind lists used for label/icon lookups. */
    public static void setCustom(List<Option> meals, List<Option> kinds) {
        customMeals = Collections.unmodifiableList(new ArrayList<>(meals));
        customKinds = Collections.unmodifiableList(new ArrayList<>(kinds));
    }

    /** Sets the user's course order. */
    public static void setMealOrder(List<String> order) {
        mealOrder = Collections.unmodifiableList(new ArrayList<>(order));
    }

    public static boolean isFixedMeal(String id) {
        return BREAKFAST.equals(id) || LUNCH.equals(id) || DINNER.equals(id);
    }

    public static List<Option> customMeals() { return customMeals; }

    public static List<Option> customKinds() { return customKinds; }

    public static boolean isCustom(String id) {
        return id != null && id.startsWith(CUSTOM_PREFIX);
    }

    private static Option find(List<Option> list, String id) {
        // A null id never matches and yields null. Every option in the list must have a non-null
        // id.
        for (Option o : list) if (o.id.equals(id)) return o;
        return null;
    }

    public static MealItem ofRecipe(Recipe r, String kind) {
        return ofRecipe(r, kind, null);
    }

    /** A recipe entry in a specific course; a null kind or course is derived
     *  from the recipe's category. */
    public static MealItem ofRecipe(Recipe r, String kind, String meal) {
        MealItem m = new MealItem();
        m.recipeId = r.getId();
        m.title = r.getTitle();
        m.icon = r.getIcon();
        // Goes through setKind so a custom kind also stores its label and icon snapshot.
        m.setKind(kind != null ? kind : kindForRecipe(r));
        m.setMeal(meal != null ? meal : mealForRecipe(r));
        return m;
    }

    public static MealItem ofText(String text, String kind) {
        return ofText(text, kind, null);
    }

    public static MealItem ofText(String text, String kind, String meal) {
        MealItem m = new MealItem();
        // text must be non-null.
        m.title = text.trim();
        m.setKind(kind != null ? kind : guessKind(m.title));
        // Free text defaults to lunch. Recipes instead derive their course from their category.
        m.setMeal(meal != null ? meal : LUNCH);
        return m;
    }

    public String getRecipeId() { return recipeId; }
    public boolean isRecipe() { return recipeId != null; }
    public String getTitle() { return title != null ? title : ""; }

    /** Editable lines only - a recipe entry always follows its live recipe. */
    public void setTitle(String t) { if (!isRecipe()) title = t.trim(); }

    /** Never returns null or an unknown id - unknown kinds read as the default. */
    public String getKind() {
        // Checked against kinds(), which includes hidden customs. A custom kind that is no longer
        // in the custom list reads as MAIN, although its stored label is kept.
        return kind != null && kindIndex(kind) >= 0 ? kind : MAIN;
    }

    /** Missing or unknown meals read as lunch. */
    public String getMeal() {
        // The legacy snack also reads as lunch while it is disabled, because meals() then omits
        // it.
        return meal != null && mealIndex(meal) >= 0 ? meal : LUNCH;
    }

    /** The stored meal id, unvalidated. */
    public String rawMeal() { return meal; }

    /** Re-categorizing keeps the custom snapshot in step with the id. */
    public void setKind(String kind) {
        this.kind = kind;
        // A custom id that is missing from the current list clears the snapshot, so
        // customKindCopy() then returns null.
        Option o = isCustom(kind) ? find(customKinds, kind) : null;
        kindLabel = o != null ? o.label : null;
        kindIcon = o != null ? o.icon : null;
    }

    /** Retagging keeps the custom snapshot in step with the id too. */
    public void setMeal(String meal) {
        this.meal = meal;
        Option o = isCustom(meal) ? find(customMeals, meal) : null;
        mealLabel = o != null ? o.label : null;
        mealIcon = o != null ? o.icon : null;
    }

    /** A snapshot copy of the entry's custom meal (null if it isn't custom or
     *  has no label). */
    public Option customMealCopy() {
        // The copy is built from the entry's own snapshot, so it survives removal from the custom
        // list. Its hidden flag is always false.
        return isCustom(meal) && mealLabel != null
                ? new Option(meal, mealLabel, mealIcon) : null;
    }

    /** The same snapshot copy for the entry's custom dish kind. */
    public Option customKindCopy() {
        return isCustom(kind) && kindLabel != null
                ? new Option(kind, kindLabel, kindIcon) : null;
    }

    /** The icon to render on the row. Free-text entries fall back to their
     *  kind's symbol. */
    public String getIcon() {
        // A recipe with a null or empty emoji falls back to its kind's symbol, the same as free
        // text.
        if (isRecipe() && icon != null && !icon.isEmpty()) return icon;
        return kindIcon(getKind());
    }

    /** Pulls a recipe entry's title/icon from a freshly-loaded recipe.
     *  Returns true if anything changed. */
    public boolean refreshFrom(Recipe r) {
        if (recipeId == null || !recipeId.equals(r.getId())) return false;
        // Both title and icon must already match to skip the update. A change in either one
        // rewrites both.
        if (r.getTitle().equals(title) && r.getIcon().equals(icon)) return false;
        title = r.getTitle();
        icon = r.getIcon();
        return true;
    }

    // --- course (meal) helpers: one place for the ordering and chrome ---

    /** Course ids in the user's order: the saved order first (unknown ids
     *  dropped), then the remaining ones in built-in, legacy snack (while
     *  enabled), custom order. */
    public static List<String> meals() {
        // Example: saved order [dinner, c_x, dinner] with snack disabled and one custom c_a gives
        // [dinner, breakfast, lunch, c_a]. The duplicate and the unknown id are dropped.
        List<String> all = new ArrayList<>();
        Collections.addAll(all, MEALS);
        if (legacySnack) all.add(SNACK);
        for (Option o : customMeals) all.add(o.id);
        List<String> out = new ArrayList<>();
        for (String id : mealOrder) {
            if (all.contains(id) && !out.contains(id)) out.add(id);
        }
        for (String id : all) {
            if (!out.contains(id)) out.add(id);
        }
        return out;
    }

    /** The course tabs: all courses minus legacy snack and hidden customs. */
    public static List<String> visibleMeals() {
        List<String> out = new ArrayList<>();
        for (String id : meals()) {
            if (SNACK.equals(id)) continue;
            if (isCustom(id)) {
                Option o = find(customMeals, id);
                if (o != null && o.hidden) continue;
            }
            out.add(id);
        }
        return out;
    }

    /**
     * Rebuilds the list on every call. Returns -1 for ids that are not listed.
     */
    public static int mealIndex(String id) { return meals().indexOf(id); }

    public static String mealIcon(String id) {
        if (isCustom(id)) {
            Option o = find(customMeals, id);
            // A custom id that is missing or has an empty icon falls back to the plate.
            return o != null && o.icon != null && !o.icon.isEmpty() ? o.icon : "🍽";
        }
        // id must be non-null, because switching on a null String throws. Any other unknown id
        // takes the lunch icon.
        switch (id) {
            case BREAKFAST: return "🌅";
            case DINNER: return "🌙";
            case SNACK: return "🍪";
            case LUNCH:
            default: return "☀️";
        }
    }

    public static String mealLabel(String id) {
        if (isCustom(id)) {
            Option o = find(customMeals, id);
            // A custom id that is no longer in the list gets an empty label.
            return o != null ? o.label : "";
        }
        switch (id) {
            case BREAKFAST: return AppLanguage.str(R.string.meal_breakfast);
            case DINNER: return AppLanguage.str(R.string.meal_dinner);
            case SNACK: return AppLanguage.str(R.string.meal_snack);
            case LUNCH:
            default: return AppLanguage.str(R.string.meal_lunch);
        }
    }

    /** Position of a custom meal in the custom list, 0 if not found. */
    private static int customIndex(String id) {
        for (int i = 0; i < customMeals.size(); i++) {
            if (customMeals.get(i).id.equals(id)) return i;
        }
        // Because the fallback is 0, an unknown custom id takes the first custom color.
        return 0;
    }

    /** A custom meal using the snack icon takes the snack colors. */
    private static boolean isExtraSnack(String id) {
        // Compares emoji, not ids. A custom meal without an icon gets the plate, so it never
        // matches here.
        return isCustom(id) && mealIcon(SNACK).equals(mealIcon(id));
    }

    public static int mealColorRes(String id) {
        if (isExtraSnack(id)) return R.color.meal_snack;
        // Colors cycle by position. The sixth custom meal, at index 5, reuses the first color.
        if (isCustom(id)) return CUSTOM_COLORS[customIndex(id) % CUSTOM_COLORS.length];
        switch (id) {
            case BREAKFAST: return R.color.meal_breakfast;
            case DINNER: return R.color.meal_dinner;
            case SNACK: return R.color.meal_snack;
            case LUNCH:
            default: return R.color.meal_lunch;
        }
    }

    public static int mealContainerRes(String id) {
        if (isExtraSnack(id)) return R.color.meal_snack_container;
        if (isCustom(id)) return CUSTOM_CONTAINERS[customIndex(id) % CUSTOM_CONTAINERS.length];
        switch (id) {
            case BREAKFAST: return R.color.meal_breakfast_container;
            case DINNER: return R.color.meal_dinner_container;
            case SNACK: return R.color.meal_snack_container;
            case LUNCH:
            default: return R.color.meal_lunch_container;
        }
    }

    /** The course a recipe belongs to, by its category. */
    public static String mealForRecipe(Recipe r) {
        String category = r.getCategory();
        // Exact category strings are compared. Anything else, including null, maps to lunch.
        if ("فطور".equals(category)) return BREAKFAST;
        if ("عشاء".equals(category)) return DINNER;
        return LUNCH;
    }

    /** Pre-selected course: lunch when disabled, otherwise by the hour of day
     *  (before 11 breakfast, before 16 lunch, then dinner). */
    public static String mealForNow(boolean morning) {
        if (!morning) return LUNCH;
        // Uses the device's default time zone. Example: 10:59 gives breakfast, 11:00 gives lunch,
        // and 16:00 gives dinner.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < 11) return BREAKFAST;
        if (hour < 16) return LUNCH;
        return DINNER;
    }

    // --- dish-kind helpers: one place for the ordering and chrome ---

    /** Kind ids in display order: built-ins, then customs appended. Unknown ids
     *  index as -1 and read via the getters' fallbacks. */
    public static List<String> kinds() {
        // Unlike meals(), there is no saved order here. Customs always follow the built-ins,
        // hidden ones included.
        List<String> all = new ArrayList<>();
        Collections.addAll(all, KINDS);
        for (Option o : customKinds) all.add(o.id);
        return all;
    }

    /** Built-ins plus unhidden customs. Hidden customs stay in [customKinds] so
     *  existing entries still render. */
    public static List<String> visibleKinds() {
        List<String> out = new ArrayList<>();
        Collections.addAll(out, KINDS);
        for (Option o : customKinds) if (!o.hidden) out.add(o.id);
        return out;
    }

    public static int kindIndex(String id) { return kinds().indexOf(id); }

    public static String kindIcon(String id) {
        if (isCustom(id)) {
            Option o = find(customKinds, id);
            return o != null && o.icon != null && !o.icon.isEmpty() ? o.icon : "🍽";
        }
        switch (id) {
            case SIDE: return "🥗";
            case BREAD: return "🥖";
            case DRINK: return "🥤";
            case DESSERT: return "🍰";
            case MAIN:
            default: return "🍲";
        }
    }

    public static String kindLabel(String id) {
        if (isCustom(id)) {
            Option o = find(customKinds, id);
            return o != null ? o.label : "";
        }
        switch (id) {
            case SIDE: return AppLanguage.str(R.string.meal_kind_side);
            case BREAD: return AppLanguage.str(R.string.meal_kind_bread);
            case DRINK: return AppLanguage.str(R.string.meal_kind_drink);
            case DESSERT: return AppLanguage.str(R.string.meal_kind_dessert);
            case MAIN:
            default: return AppLanguage.str(R.string.meal_kind_main);
        }
    }

    /** The recipe's coarse category, mapped onto one of the kinds above. */
    public static String kindForRecipe(Recipe r) {
        String c = r.getCategory();
        // A null category is handled here. mealForRecipe handles it through equals.
        if (c == null) return MAIN;
        switch (c) {
            case "شوربات":
            case "مقبلات":
            case "سلطات": return SIDE;
            case "معجنات": return BREAD;
            case "مشروبات": return DRINK;
            case "حلويات": return DESSERT;
            default: return MAIN;
        }
    }

    /** Arabic and English substring guesses for free text ("عصير" is a drink).
     *  Anything unrecognized is MAIN. */
    public static String guessKind(String text) {
        // Locale.ROOT keeps English lowercasing independent of the device language. Arabic text is
        // unchanged by it.
        String t = text.toLowerCase(Locale.ROOT);
        // Matching is by substring and checks the lists in order, so the first list that hits
        // wins. For example, "تمر هندي" counts as a drink before "تمر" is tried among desserts,
        // and "لبن عيران" counts as a drink before "لبن" is tried among sides.
        // Chocolate words are blanked for the drink list so "cola" never matches inside them.
        String d = t.replace("شوكولا", " ").replace("chocolate", " ");
        if (has(d, "عصير", "شاي", "قهوة", "عيران", "لبن عيران", "مشروب", "ماء", "مياه", "كولا",
                "بيبسي", "ليموناضة", "جلاب", "تمر هندي", "سحلب", "juice", "tea", "coffee",
                "water", "drink", "soda", "cola", "lemonade", "milk")) return DRINK;
        if (has(t, "حلو", "كيك", "كاتو", "كنافة", "بقلاوة", "مهلبية", "أرز بحليب", "رز بحليب",
                "بوظة", "آيس", "شوكولا", "تمر", "فاكهة", "فواكه", "cake", "dessert", "ice cream",
                "sweet", "fruit", "chocolate")) return DESSERT;
        if (has(t, "خبز", "مرقوق", "صاج", "كعك", "معجنات", "مناقيش", "bread", "toast")) return BREAD;
        if (has(t, "سلطة", "سلطه", "فتوش", "تبولة", "تبولي", "شوربة", "شوربا", "حمص", "متبل",
                "مخلل", "كبيس", "لبنة", "لبن", "بطاطا مقلية", "salad", "soup", "hummus", "pickles",
                "fries", "yogurt")) return SIDE;
        return MAIN;
    }

    private static boolean has(String t, String... words) {
        // Returns false when no words are given.
        for (String w : words) if (t.contains(w)) return true;
        return false;
    }

    /** One custom meal or kind choice. */
    public static class Option {
        @SerializedName("id")
        public String id;
        @SerializedName("label")
        public String label;
        @SerializedName("icon")
        public String icon;
        /** Hidden from tabs and pickers; absent = visible. */
        @SerializedName("hidden")
        public boolean hidden;

        /**
         * The no-argument constructor is used when Gson reads options from JSON.
         */
        public Option() {
        }

        public Option(String id, String label, String icon) {
            this.id = id;
            this.label = label;
            this.icon = icon;
        }
    }
}
