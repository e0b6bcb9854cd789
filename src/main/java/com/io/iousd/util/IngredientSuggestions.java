/*
 * Turns the ingredient lines of all saved recipes into a ranked suggestion list and serves it
 * through a filtering dropdown adapter. build reads every recipe once and counts each ingredient
 * by its normalized name. It sorts those names by how often they appear and gives each the unit it
 * is most often paired with, then appends any built-in common ingredient whose normalized name is
 * not already present. The Adapter holds that list and, on each filter pass, picks up to twelve
 * matches into its own shown list. normalize is the single matching key used for both
 * de-duplication and filtering.
 */
package com.io.iousd.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.io.iousd.R;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Builds an autocomplete list for the "add ingredient" name field: ingredients the user already
 * uses in their recipes (ranked by frequency, with the unit they most often pair them with) first,
 * followed by a small dataset of common kitchen ingredients. Prefix matches beat substring matches.
 */
public final class IngredientSuggestions {

    private IngredientSuggestions() {}

    public static final class Suggestion {
        public final String name;
        public final String unit;
        public final boolean mine;

        Suggestion(String name, String unit, boolean mine) {
            this.name = name;
            // A null unit becomes "", so getView can set the unit text without a null check.
            this.unit = unit == null ? "" : unit;
            this.mine = mine;
        }

        @Override
        public String toString() {
            // Returns only the name, so the star marker and the unit are never part of the text
            // form.
            return name;
        }
    }

    /** Builds the full suggestion list (mine first), de-duplicated by normalized name. */
    public static List<Suggestion> build(Context ctx) {
        Map<String, Integer> counts = new HashMap<>();
        Map<String, Map<String, Integer>> units = new HashMap<>();
        // The LinkedHashMap keeps first-seen order, which the stable sort below keeps for ties in
        // count. The first spelling met for a key is kept, so "Salt " and "salt" both count under
        // "salt" but show as "Salt".
        Map<String, String> displayByKey = new LinkedHashMap<>();

        for (Recipe recipe : RecipeStore.load(ctx)) {
            if (recipe.getIngredients() == null) continue;
            for (RecipeIngredient line : recipe.getIngredients()) {
                String name = line.getName() != null ? line.getName().trim() : "";
                if (name.isEmpty()) continue;
                String key = normalize(name);
                if (!displayByKey.containsKey(key)) displayByKey.put(key, name);
                counts.put(key, counts.getOrDefault(key, 0) + 1);
                // A missing unit is tallied as "", so an ingredient usually written without a unit
                // gets an empty unit.
                String unit = line.getUnit() != null ? line.getUnit() : "";
                units.computeIfAbsent(key, k -> new HashMap<>())
                        .merge(unit, 1, Integer::sum);
            }
        }

        // Most-used first.
        List<String> keys = new ArrayList<>(displayByKey.keySet());
        // Counts are compared b before a to give descending order. For example, counts 3, 5 and 3
        // come out as 5, 3, 3, with the two 3s in first-seen order.
        keys.sort((a, b) -> Integer.compare(
                counts.getOrDefault(b, 0), counts.getOrDefault(a, 0)));

        List<Suggestion> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String key : keys) {
            // This is never null, because every key in displayByKey got a tally on the same pass.
            Map<String, Integer> tally = units.get(key);
            String best = "";
            int bestN = -1;
            for (Map.Entry<String, Integer> e : tally.entrySet()) {
                // The strict > keeps the first unit met on a tie. HashMap iteration order is not
                // defined, so which of two equally used units wins is not predictable.
                if (e.getValue() > bestN) {
                    bestN = e.getValue();
                    best = e.getKey();
                }
            }
            out.add(new Suggestion(displayByKey.get(key), best, true));
            seen.add(key);
        }

        for (String[] row : COMMON) {
            String key = normalize(row[0]);
            // Set.add returns false for a key already used, so a built-in entry is skipped when a
            // recipe already uses that name. A repeat inside COMMON is skipped the same way.
            if (seen.add(key)) out.add(new Suggestion(row[0], row[1], false));
        }
        return out;
    }

    /**
     * null gives "". Otherwise the string is trimmed and lower-cased with ROOT, the listed marks
     * are stripped, several letter variants are folded to one form, and whitespace runs are
     * collapsed. For example, "  Olive   Oil " becomes "olive oil".
     */
    public static String normalize(String s) {
        if (s == null) return "";
        return s.trim()
                .toLowerCase(Locale.ROOT)
                .replaceAll("[\\u064B-\\u0652\\u0670\\u0640]", "") // diacritics + tatweel
                .replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا')
                .replace('ة', 'ه').replace('ى', 'ي')
                .replaceAll("\\s+", " ");
    }

    /** Filterable adapter: starts-with matches ranked above contains matches. */
    public static final class Adapter extends ArrayAdapter<Suggestion> {
        /**
         * This caps how many rows the dropdown shows, both for an empty query and after ranking.
         */
        private static final int MAX = 12;
        /**
         * This is the full candidate list, kept by reference and read on every filter pass.
         */
        private final List<Suggestion> all;
        /**
         * This holds what the dropdown shows. getCount and getItem read this list instead of
         * ArrayAdapter's own list, which stays empty because the constructor passes no objects.
         */
        private final List<Suggestion> shown = new ArrayList<>();

        public Adapter(Context ctx, List<Suggestion> all) {
            super(ctx, R.layout.item_ingredient_suggestion);
            this.all = all;
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Suggestion getItem(int position) {
            return shown.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row is reused as is; both text views are reset below, so no old text
            // stays.
            if (v == null) {
                v = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_ingredient_suggestion, parent, false);
            }
            Suggestion s = shown.get(position);
            ((TextView) v.findViewById(R.id.tvSuggestionName))
                    .setText((s.mine ? "⭐ " : "") + s.name);
            ((TextView) v.findViewById(R.id.tvSuggestionUnit)).setText(s.unit);
            return v;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // A null constraint is treated as an empty query.
                    String q = normalize(constraint != null ? constraint.toString() : "");
                    List<Suggestion> prefix = new ArrayList<>();
                    List<Suggestion> contains = new ArrayList<>();
                    for (Suggestion s : all) {
                        // With no query, the first MAX suggestions are taken in list order, so the
                        // most-used ingredients appear first.
                        if (q.isEmpty()) {
                            prefix.add(s);
                            if (prefix.size() >= MAX) break;
                            continue;
                        }
                        String n = normalize(s.name);
                        // A name equal to the query is left out, since offering what is already
                        // typed adds nothing.
                        if (n.equals(q)) continue; // exact match already typed out
                        // A match at the start of any word counts as a prefix match. For example,
                        // "oil" matches "olive oil" here through " oil" and ranks above a name
                        // that only contains "oil" inside a word.
                        if (n.startsWith(q) || n.contains(" " + q)) {
                            prefix.add(s);
                        } else if (n.contains(q)) {
                            contains.add(s);
                        }
                    }
                    // The prefix list is not capped while scanning. Contains matches only fill the
                    // room left under MAX; with 15 prefix hits none are added, and the list is
                    // then cut to 12.
                    List<Suggestion> results = new ArrayList<>(prefix);
                    for (Suggestion s : contains) {
                        if (results.size() >= MAX) break;
                        results.add(s);
                    }
                    if (results.size() > MAX) {
                        results = new ArrayList<>(results.subList(0, MAX));
                    }
                    FilterResults fr = new FilterResults();
                    fr.values = results;
                    fr.count = results.size();
                    return fr;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // This runs on the UI thread, so shown is changed only here, away from the
                    // background filtering.
                    shown.clear();
                    if (results.values != null) shown.addAll((List<Suggestion>) results.values);
                    // An empty result invalidates the data set, which lets the dropdown close
                    // instead of showing an empty list.
                    if (shown.isEmpty()) notifyDataSetInvalidated();
                    else notifyDataSetChanged();
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // Only the name goes into the text field, without the star prefix or the unit.
                    return ((Suggestion) resultValue).name;
                }
            };
        }
    }

    /** Common kitchen ingredients with the unit they're usually counted in (Arabic). */
    private static final String[][] COMMON = {
            {"طحين", "كوب"}, {"سكر", "كوب"}, {"ملح", "ملعقة صغيرة"},
            {"فلفل أسود", "رشة"}, {"زيت زيتون", "ملعقة كبيرة"},
            {"زيت نباتي", "ملعقة كبيرة"}, {"زبدة", "غرام"},
            {"سمنة", "ملعقة كبيرة"}, {"بيض", "حبة"}, {"حليب", "كوب"},
            {"لبن", "كوب"}, {"لبنة", "ملعقة كبيرة"}, {"ماء", "كوب"},
            {"خميرة", "ملعقة صغيرة"}, {"بيكنج باودر", "ملعقة صغيرة"},
            {"بيكربونات الصودا", "ملعقة صغيرة"}, {"فانيليا", "ملعقة صغيرة"},
            {"نشاء", "ملعقة كبيرة"}, {"عسل", "ملعقة كبيرة"},
            {"دبس رمان", "ملعقة كبيرة"}, {"طحينة", "ملعقة كبيرة"},
            {"خل", "ملعقة كبيرة"}, {"عصير ليمون", "ملعقة كبيرة"},
            {"معجون بندورة", "ملعقة كبيرة"}, {"مرق دجاج", "كوب"},
            {"جبنة بيضاء", "غرام"}, {"جبنة عكاوي", "غرام"},
            {"جبنة موزاريلا", "غرام"}, {"جبنة قشقوان", "غرام"},
            {"جبنة شيدر", "غرام"}, {"قشطة", "كوب"},
            {"كريمة طبخ", "مل"}, {"رز", "كوب"}, {"برغل ناعم", "كوب"},
            {"برغل خشن", "كوب"}, {"فريكة", "كوب"}, {"عدس أحمر", "كوب"},
            {"عدس بني", "كوب"}, {"حمص", "كوب"}, {"فول", "كوب"},
            {"فاصوليا بيضاء", "كوب"}, {"معكرونة", "غرام"}, {"شعيرية", "كوب"},
            {"خبز عربي", "حبة"}, {"سميد", "كوب"}, {"شوفان", "كوب"},
            {"بصل", "حبة"}, {"ثوم", "فص"}, {"بندورة", "حبة"},
            {"خيار", "حبة"},
            {"بطاطا", "حبة"}, {"جزر", "حبة"}, {"كوسا", "حبة"},
            {"باذنجان", "حبة"}, {"فليفلة", "حبة"}, {"فلفل حار", "حبة"},
            {"ملفوف", "حبة"}, {"قرنبيط", "حبة"}, {"سبانخ", "حزمة"},
            {"بقدونس", "حزمة"}, {"نعناع", "حزمة"}, {"كزبرة خضراء", "حزمة"},
            {"شبت", "حزمة"}, {"بصل أخضر", "حزمة"}, {"خس", "حبة"},
            {"فطر", "غرام"}, {"ذرة", "علبة"}, {"بازيلاء", "كوب"},
            {"فاصوليا خضراء", "غرام"}, {"باميا", "غرام"}, {"ملوخية", "غرام"},
            {"ورق عنب", "غرام"}, {"ليمون", "حبة"}, {"أفوكادو", "حبة"},
            {"تفاح", "حبة"}, {"موز", "حبة"}, {"لحم غنم", "غرام"},
            {"لحم بقر", "غرام"}, {"لحم مفروم", "غرام"}, {"دجاج", "كيلو"},
            {"صدر دجاج", "غرام"}, {"أفخاذ دجاج", "حبة"}, {"سمك", "كيلو"},
            {"فيليه سمك", "غرام"}, {"قريدس", "غرام"}, {"تونا", "علبة"},
            {"سجق", "غرام"}, {"مقانق", "غرام"}, {"كمون", "ملعقة صغيرة"},
            {"كزبرة ناشفة", "ملعقة صغيرة"}, {"سبع بهارات", "ملعقة صغيرة"},
            {"بهار حلو", "ملعقة صغيرة"}, {"قرفة", "ملعقة صغيرة"},
            {"كركم", "ملعقة صغيرة"}, {"سماق", "ملعقة صغيرة"},
            {"زعتر", "ملعقة كبيرة"}, {"ورق غار", "حبة"}, {"هال", "حبة"},
            {"جوزة الطيب", "رشة"}, {"بابريكا", "ملعقة صغيرة"},
            {"زنجبيل", "ملعقة صغيرة"}, {"فلفل أحمر ناعم", "ملعقة صغيرة"},
            {"كاري", "ملعقة صغيرة"}, {"صنوبر", "ملعقة كبيرة"},
            {"لوز", "غرام"}, {"جوز", "غرام"}, {"فستق حلبي", "غرام"},
            {"سمسم", "ملعقة كبيرة"}, {"زبيب", "ملعقة كبيرة"},
            {"تمر", "حبة"}, {"ماء زهر", "ملعقة كبيرة"},
            {"ماء ورد", "ملعقة كبيرة"}, {"قطر", "كوب"},
            {"شوكولا", "غرام"}, {"كاكاو", "ملعقة كبيرة"},
            {"جوز الهند", "كوب"}, {"حليب مكثف", "علبة"},
            {"سكر بودرة", "كوب"}
    };
}
