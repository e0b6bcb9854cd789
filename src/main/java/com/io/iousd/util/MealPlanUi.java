/*
 * Shows and edits one day's meal plan as a dialog sheet, with meals grouped under courses. Every
 * edit goes through update, which reloads the day with load, applies the change by list index,
 * saves it and then runs a callback that redraws the sheet. load reconciles the stored list with
 * RecipeStore's plan for that date, while save moves that plan to the first recipe when the
 * current plan is no longer in the list. Both sort by course then dish kind, so the row indices
 * drawn by fill are the indices update changes.
 */
package com.io.iousd.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.RecipeDetailFragment;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.MealItem;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.data.model.Recipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * The meal-plan day sheet: a day's meals grouped by course (MealItem), recipes or free text.
 * The day's planned recipe (RecipeStore plan, shown by the week row, month and widget) follows
 * the first recipe of the day; the full list is kept in the "meal_plan_items" prefs per date,
 * together with the plan id it last wrote, so a plan changed elsewhere replaces its own item.
 */
public final class MealPlanUi {

    /**
     * One preferences file for all days: each date key holds the day's meals as a JSON array.
     */
    private static final String PREFS = "meal_plan_items";
    /**
     * Appended to a date key to store the plan recipe id that save last wrote for that day; load
     * compares it with the current plan to detect a change made elsewhere.
     */
    private static final String PLAN_SUFFIX = "#plan";

    private MealPlanUi() {}

    /** An empty day goes straight to adding a meal (then shows the day); a planned one opens its sheet. */
    public static void onDayTapped(Fragment host, String dateKey, Runnable onChanged) {
        // A detached fragment has no context, and requireContext would throw.
        if (!host.isAdded()) return;
        if (!load(host.requireContext(), dateKey).isEmpty()) {
            showDay(host, dateKey, onChanged);
            return;
        }
        // The suggested course depends on whether the tapped day is today; once the meal is saved
        // the caller is told first, then the sheet opens on the now non-empty day.
        addMeal(host, dateKey, MealItem.mealForNow(dateKey.equals(RecipeUtils.todayKey())), () -> {
            onChanged.run();
            showDay(host, dateKey, onChanged);
        });
    }

    /** Opens the recipe's detail screen in the app (from a popup host, by launching the app). */
    public static void openRecipe(Fragment host, String recipeId) {
        if (!host.isAdded() || recipeId == null) return;
        FragmentActivity a = host.requireActivity();
        // Inside the main activity the recipe opens in its detail container with fades and a
        // back-stack entry, so back returns to where the user was.
        if (a instanceof MainActivity) {
            a.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.detail_container, RecipeDetailFragment.newInstance(recipeId))
                    .addToBackStack(null)
                    .commit();
            return;
        }
        // Any other host activity hands the recipe id to a fresh MainActivity through the widget
        // extras and then finishes itself.
        a.startActivity(new Intent(a, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra(MainActivity.EXTRA_WIDGET_TARGET, "recipes")
                .putExtra(MainActivity.EXTRA_WIDGET_TASK_ID, recipeId));
        a.finish();
    }

    /** The day sheet: each course with its meals and a "+" to add; tap a meal to open or edit it,
     *  long-press to change its dish kind, ✕ to remove it. */
    public static void showDay(Fragment host, String dateKey, Runnable onChanged) {
        if (host == null || !host.isAdded()) return;
        Context c = host.requireContext();
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(c, 20), dp(c, 4), dp(c, 20), dp(c, 8));
        ScrollView scroll = new ScrollView(c);
        scroll.addView(body);
        // Today's date gets the localised prefix before its label; other days show only the label.
        String title = (dateKey.equals(RecipeUtils.todayKey()) ? AppLanguage.str(R.string.today_prefix) : "")
                + RecipeUtils.dayLabel(dateKey);
        StyledDialogBuilder b = new StyledDialogBuilder(c);
        b.setCustomTitle(DialogStyler.titleView(c, "🗓️ " + title))
                .setView(scroll)
                .setPositiveButton(AppLanguage.str(R.string.btn_close), null);
        // The clear button is offered only if the day had meals when the sheet was built; tapping
        // an AlertDialog button closes the sheet, so clearing only tells the caller and does not
        // redraw.
        if (!load(c, dateKey).isEmpty()) {
            b.setNeutralButton(AppLanguage.str(R.string.btn_clear), (d, w) -> new StyledDialogBuilder(c)
                    .setTitle(AppLanguage.str(R.string.meal_day_clear_title, title))
                    .setPositiveButton(AppLanguage.str(R.string.btn_clear), (d2, w2) -> {
                        // Saving an empty list removes the day's entry, and if a plan existed for
                        // the date, save passes null to RecipeStore.setPlan.
                        save(c, dateKey, new ArrayList<>());
                        onChanged.run();
                    })
                    .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                    .show());
        }
        AlertDialog dialog = b.create();
        // A one-element array lets the render lambda refer to itself: after each change it
        // notifies the caller and then redraws the same body views inside the open dialog.
        Runnable[] render = new Runnable[1];
        render[0] = () -> fill(host, dialog, dateKey, body, () -> {
            onChanged.run();
            render[0].run();
        });
        render[0].run();
        dialog.show();
    }

    /**
     * Rebuilds the whole body from storage on every call, so the rows always reflect the last save
     * rather than old view state.
     */
    private static void fill(Fragment host, AlertDialog dialog, String date, LinearLayout body, Runnable changed) {
        if (!host.isAdded()) return;
        Context c = host.requireContext();
        body.removeAllViews();
        List<MealItem> items = load(c, date);
        List<String> meals = MealItem.visibleMeals();
        // A stored meal whose course is not among the visible ones still gets a section, added
        // after the visible courses, so no saved item is hidden.
        for (MealItem m : items) if (!meals.contains(m.getMeal())) meals.add(m.getMeal());
        for (String meal : meals) {
            int color = ContextCompat.getColor(c, MealItem.mealColorRes(meal));
            LinearLayout head = new LinearLayout(c);
            head.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(dp(c, 14));
            bg.setColor(ContextCompat.getColor(c, MealItem.mealContainerRes(meal)));
            head.setBackground(bg);
            head.setPadding(dp(c, 12), dp(c, 6), dp(c, 12), dp(c, 6));
            head.addView(text(c, MealItem.mealIcon(meal) + "  " + MealItem.mealLabel(meal), 15, color, true),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            TextView add = text(c, "+", 22, color, true);
            add.setContentDescription(AppLanguage.str(R.string.add_meal));
            head.addView(add);
            // Tapping anywhere on a course header, not only the plus sign, adds a meal to that
            // course.
            head.setOnClickListener(v -> addMeal(host, date, meal, changed));
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            hp.topMargin = dp(c, 10);
            body.addView(head, hp);
            for (int i = 0; i < items.size(); i++) {
                // The index passed on is the item's position in the sorted list from load; update
                // reloads and sorts the same way, so it points at the same item unless storage
                // changed.
                if (meal.equals(items.get(i).getMeal())) body.addView(row(host, dialog, date, items.get(i), i, changed));
            }
        }
    }

    /**
     * Builds one meal row: tapping a free-text meal renames it, tapping a recipe whose recipe
     * still exists opens it, the cross removes the row by index, and a long press changes its dish
     * kind.
     */
    private static LinearLayout row(Fragment host, AlertDialog dialog, String date, MealItem m, int index,
                                    Runnable changed) {
        Context c = host.requireContext();
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(c, 8), dp(c, 8), 0, dp(c, 8));
        row.addView(text(c, m.getIcon(), 22, ContextCompat.getColor(c, R.color.text_primary), false));
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        col.addView(text(c, m.getTitle(), 15, ContextCompat.getColor(c, R.color.text_primary), m.isRecipe()));
        col.addView(text(c, MealItem.kindIcon(m.getKind()) + " " + MealItem.kindLabel(m.getKind()), 12.5f,
                ContextCompat.getColor(c, R.color.text_secondary), false));
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView remove = text(c, "✕", 16, ContextCompat.getColor(c, R.color.text_tertiary), false);
        remove.setPadding(dp(c, 10), dp(c, 4), dp(c, 4), dp(c, 4));
        remove.setOnClickListener(v -> update(c, date, changed, l -> l.remove(index)));
        row.addView(remove);
        if (!m.isRecipe()) {
            row.setOnClickListener(v -> writeMeal(host, date, m.getMeal(), m.getTitle(), index, changed));
        } else if (RecipeStore.get(c, m.getRecipeId()) != null) {
            row.setOnClickListener(v -> {
                // The sheet is closed before navigating so it does not stay over the recipe
                // screen.
                dialog.dismiss();
                openRecipe(host, m.getRecipeId());
            });
        }
        row.setOnLongClickListener(v -> {
            pickKind(host, date, m.getKind(), index, changed);
            return true;
        });
        return row;
    }

    /** Recipe list (favourites first) headed by a "write a meal" line; no recipes → straight to writing. */
    private static void addMeal(Fragment host, String date, String meal, Runnable then) {
        Context c = host.requireContext();
        ArrayList<Recipe> recipes = RecipeStore.load(c);
        // With no recipes there is nothing to pick, so the free-text editor opens directly as a
        // new entry (index -1).
        if (recipes.isEmpty()) {
            writeMeal(host, date, meal, null, -1, then);
            return;
        }
        // Sorting on the negated favourite flag puts favourites first, since false orders before
        // true; each group is then ordered by title.
        recipes.sort(Comparator.comparing((Recipe r) -> !r.isFavorite()).thenComparing(Recipe::getTitle));
        // Slot 0 is the write-a-meal line, so recipe i sits at label i + 1, and a tap on item
        // which maps back to recipes.get(which - 1).
        String[] labels = new String[recipes.size() + 1];
        labels[0] = AppLanguage.str(R.string.meal_day_write);
        for (int i = 0; i < recipes.size(); i++) {
            labels[i + 1] = recipes.get(i).getIcon() + "  " + recipes.get(i).getTitle();
        }
        new StyledDialogBuilder(c)
                .setTitle(AppLanguage.str(R.string.meal_day_add_title,
                        MealItem.mealIcon(meal) + " " + MealItem.mealLabel(meal)))
                .setItems(labels, (d, which) -> {
                    if (which == 0) writeMeal(host, date, meal, null, -1, then);
                    else update(c, date, then, l -> l.add(MealItem.ofRecipe(recipes.get(which - 1), null, meal)));
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Adds a free-text meal, or renames the one at {@code index} (≥ 0). */
    private static void writeMeal(Fragment host, String date, String meal, String current, int index, Runnable then) {
        Context c = host.requireContext();
        EditText input = new EditText(c);
        input.setHint(AppLanguage.str(R.string.meal_day_text_hint));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setSingleLine(true);
        if (current != null) input.setText(current);
        input.setPadding(dp(c, 20), dp(c, 10), dp(c, 20), dp(c, 10));
        new StyledDialogBuilder(c)
                .setTitle(AppLanguage.str(R.string.meal_day_add_title,
                        MealItem.mealIcon(meal) + " " + MealItem.mealLabel(meal)))
                .setView(input)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String t = input.getText().toString().trim();
                    // A blank or whitespace-only entry saves nothing; the dialog still closes.
                    if (t.isEmpty()) return;
                    update(c, date, then, l -> {
                        // A negative index means a new free-text meal in the given course;
                        // otherwise only the title of the existing item is replaced.
                        if (index < 0) l.add(MealItem.ofText(t, null, meal));
                        else l.get(index).setTitle(t);
                    });
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private static void pickKind(Fragment host, String date, String current, int index, Runnable then) {
        Context c = host.requireContext();
        List<String> kinds = MealItem.visibleKinds();
        String[] labels = new String[kinds.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = MealItem.kindIcon(kinds.get(i)) + "  " + MealItem.kindLabel(kinds.get(i));
        }
        new StyledDialogBuilder(c)
                .setTitle(AppLanguage.str(R.string.meal_day_kind_title))
                .setSingleChoiceItems(labels, kinds.indexOf(current), (d, which) -> {
                    // A single-choice list does not close on a tap, so it is dismissed here before
                    // saving.
                    d.dismiss();
                    update(c, date, then, l -> l.get(index).setKind(kinds.get(which)));
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    // ---- Storage ----

    private static SharedPreferences prefs(Context c) {
        // The application context is used so the preferences do not depend on the dialog's or
        // fragment's context.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Applies a change to the day's list (indices as last shown) and saves it. */
    private static void update(Context c, String date, Runnable then, Consumer<List<MealItem>> change) {
        // The list is reloaded rather than taken from the sheet, so the change applies to current
        // storage plus any plan reconciliation done by load.
        List<MealItem> items = load(c, date);
        try {
            change.accept(items);
        } catch (IndexOutOfBoundsException stale) {
            // The day changed underneath the open sheet (sync); re-render instead.
        }
        // The list is saved even when the change failed, which writes the reconciled list and plan
        // marker before the callback redraws.
        save(c, date, items);
        then.run();
    }

    /** The day's meals in course, then dish order, with recipe titles/icons kept live. */
    private static List<MealItem> load(Context c, String date) {
        SharedPreferences p = prefs(c);
        String json = p.getString(date, null);
        // A missing key or a JSON value that parses to null both give an empty day.
        List<MealItem> items = json == null ? null
                : new Gson().fromJson(json, new TypeToken<ArrayList<MealItem>>() {}.getType());
        if (items == null) items = new ArrayList<>();
        ArrayList<Recipe> recipes = RecipeStore.load(c);
        MealPlanEntry e = RecipeStore.planByDate(c).get(date);
        String planId = e != null ? e.getRecipeId() : null;
        String written = p.getString(date + PLAN_SUFFIX, null);
        // Equal ids mean the plan is still the one save last wrote, so nothing is swapped; for
        // example, written r1 with the plan now r2 removes the r1 item and adds r2, while written
        // r1 with no plan only removes r1.
        if (!Objects.equals(planId, written)) {
            // Planned elsewhere (a recipe's "plan this week", another device): swap our old item.
            MealItem old = find(items, written);
            if (old != null) items.remove(old);
            if (e != null && find(items, planId) == null) {
                Recipe r = find(recipes, planId);
                if (r == null) {
                    r = new Recipe();
                    r.setId(planId);
                    r.setTitle(e.getRecipeTitle());
                    r.setIcon(e.getRecipeIcon());
                }
                items.add(MealItem.ofRecipe(r, null));
            }
        }
        // Recipe items take their current title and icon from the store so renames show; items
        // whose recipe is gone keep their saved text.
        for (MealItem m : items) {
            Recipe r = m.isRecipe() ? find(recipes, m.getRecipeId()) : null;
            if (r != null) m.refreshFrom(r);
        }
        // Sorting by course index, then by dish-kind index, is the order both the sheet and the
        // stored indices rely on.
        items.sort(Comparator.comparingInt((MealItem m) -> MealItem.mealIndex(m.getMeal()))
                .thenComparingInt(m -> MealItem.kindIndex(m.getKind())));
        return items;
    }

    /** Saves the list and points the day's plan at its first recipe (unless the plan is among them). */
    private static void save(Context c, String date, List<MealItem> items) {
        // The same sort as load, so a saved list and a freshly loaded one have identical indices.
        items.sort(Comparator.comparingInt((MealItem m) -> MealItem.mealIndex(m.getMeal()))
                .thenComparingInt(m -> MealItem.kindIndex(m.getKind())));
        MealPlanEntry e = RecipeStore.planByDate(c).get(date);
        String planId = e != null ? e.getRecipeId() : null;
        // If the planned recipe is still in the list, the plan is left alone; otherwise it moves
        // to the first recipe in sorted order. For example, a plan of r2 with items [text, r5, r7]
        // becomes r5, and with no recipe item it becomes null.
        if (find(items, planId) == null) {
            MealItem first = null;
            for (MealItem m : items) if (m.isRecipe()) { first = m; break; }
            planId = first != null ? first.getRecipeId() : null;
            // RecipeStore is written only when there is a new recipe to plan or an existing plan
            // to clear; a day with neither stays untouched.
            if (first != null || e != null) {
                Recipe r = first == null ? null : RecipeStore.get(c, planId);
                if (first != null && r == null) {
                    r = new Recipe();
                    r.setId(planId);
                    r.setTitle(first.getTitle());
                    r.setIcon(first.getIcon());
                }
                RecipeStore.setPlan(c, date, r);
            }
        }
        // Storing null for an empty list removes the key, and recording planId here makes the next
        // load see the plan as its own.
        prefs(c).edit()
                .putString(date, items.isEmpty() ? null : new Gson().toJson(items))
                .putString(date + PLAN_SUFFIX, planId)
                .apply();
    }

    private static MealItem find(List<MealItem> items, String recipeId) {
        // A null id never matches, so searching for an absent plan finds nothing.
        if (recipeId != null) for (MealItem m : items) if (recipeId.equals(m.getRecipeId())) return m;
        return null;
    }

    private static Recipe find(ArrayList<Recipe> recipes, String id) {
        // Recipes without an id are skipped, and a null search id matches none.
        for (Recipe r : recipes) if (r.getId() != null && r.getId().equals(id)) return r;
        return null;
    }

    /**
     * The size is in scaled pixels, the unit setTextSize uses for a bare number.
     */
    private static TextView text(Context c, String s, float sp, int color, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    private static int dp(Context c, float v) {
        return DialogStyler.dp(c, v);
    }
}
