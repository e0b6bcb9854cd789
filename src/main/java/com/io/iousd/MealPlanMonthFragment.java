/*
 * Builds a month meal-plan screen entirely in code: a header with back and month-step buttons, a
 * Monday-first calendar grid showing each day's planned recipe icon, a "most cooked" summary and a
 * share button. The month field holds the displayed month, and render discards and rebuilds every
 * view under root from it and the date-keyed plan in RecipeStore. onCreateView creates root and
 * onViewCreated sets month before onResume first calls render, which the null-free use of month
 * depends on. The sync listener is registered only between onResume and onPause, and month
 * navigation and day taps also trigger a full render.
 */
package com.io.iousd;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.MealPlanUi;
import com.io.iousd.util.RecipeShareUi;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.RecipeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Monthly meal calendar with variety summary. */
public class MealPlanMonthFragment extends Fragment {
    /**
     * Single container under the ScrollView; each render clears it with removeAllViews and
     * rebuilds from scratch.
     */
    private LinearLayout root;
    /**
     * First day of the displayed month; render and monthText clone it, so only shiftMonth changes
     * it.
     */
    private Calendar month;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(ContextCompat.getColor(context, R.color.background_dark));
        scroll.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
        scroll.setFillViewport(true);
        root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(14), dp(14), dp(14), dp(28));
        scroll.addView(root);
        return scroll;
    }

    /**
     * Pinning the day to 1 means adding months never clamps a day like 31, and render relies on
     * the clone being on day 1 to compute the grid offset.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) { super.onViewCreated(view, savedInstanceState); month = Calendar.getInstance(); month.set(Calendar.DAY_OF_MONTH, 1); month.set(Calendar.HOUR_OF_DAY, 12); }
    /**
     * Rendering on every resume picks up plan edits made elsewhere; the change listener is set
     * here and cleared with null in onPause, so sync changes only redraw while the fragment is
     * resumed.
     */
    @Override public void onResume() { super.onResume(); render(); RecipeSyncEngine.setOnChangedListener(this::render); }
    @Override public void onPause() { super.onPause(); RecipeSyncEngine.setOnChangedListener(null); }

    /**
     * Converts density-independent units to pixels through DialogStyler for all sizes below.
     */
    private int dp(float v) { return DialogStyler.dp(requireContext(), v); }

    /**
     * Early return covers calls after detachment or before onCreateView has created root, such as
     * a late sync callback.
     */
    private void render() {
        if (!isAdded() || root == null) return;
        Context context = requireContext();
        root.removeAllViews();
        Map<String, MealPlanEntry> plan = RecipeStore.planByDate(context);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable hg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{ContextCompat.getColor(context, R.color.recipe_accent_light), ContextCompat.getColor(context, R.color.recipe_accent)});
        hg.setCornerRadius(dp(24));
        header.setBackground(hg);
        header.setPadding(dp(12), dp(14), dp(12), dp(14));
        root.addView(header);

        // The back arrow points left in English and right otherwise, and pops the activity's
        // fragment back stack.
        header.addView(circleButton(context, AppLanguage.isEnglish() ? "←" : "→", v -> requireActivity().getSupportFragmentManager().popBackStack()));
        TextView title = new TextView(context);
        title.setText("🗓️ " + RecipeUtils.monthName(month.get(Calendar.MONTH)) + " " + month.get(Calendar.YEAR));
        title.setTextColor(ContextCompat.getColor(context, R.color.white));
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The ‹ and › buttons step one month back or forward, with an 8dp spacer between them.
        header.addView(circleButton(context, "‹", v -> shiftMonth(-1)));
        header.addView(new View(context), new LinearLayout.LayoutParams(dp(8), 1));
        header.addView(circleButton(context, "›", v -> shiftMonth(1)));

        LinearLayout card = card(context);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(-1, -2); cardLp.topMargin = dp(14);
        root.addView(card, cardLp);
        LinearLayout dayRow = new LinearLayout(context);
        dayRow.setOrientation(LinearLayout.HORIZONTAL);
        // Each weekday name is cut to at most three characters; Math.min keeps shorter names whole
        // instead of throwing.
        for (String d : RecipeUtils.dayNames()) {
            TextView t = new TextView(context); t.setText(d.substring(0, Math.min(3, d.length()))); t.setTextSize(11); t.setTextColor(ContextCompat.getColor(context, R.color.text_secondary)); t.setGravity(Gravity.CENTER);
            dayRow.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        }
        card.addView(dayRow);

        String todayKey = RecipeUtils.todayKey();
        Calendar grid = (Calendar) month.clone();
        // The clone still sits on day 1, so this is the number of blank leading cells before day 1
        // in a Monday-first row.
        int firstCell = RecipeUtils.mondayIndex(grid);
        int last = grid.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Rounds up to whole weeks: with firstCell 2 and a 31-day month, (2 + 31) / 7.0 = 4.71,
        // ceil gives 5, so 35 cells with 2 blank cells at each end.
        int cellCount = (int) Math.ceil((firstCell + last) / 7.0) * 7;
        LinearLayout week = null;
        List<MealPlanEntry> monthEntries = new ArrayList<>();
        for (int idx = 0; idx < cellCount; idx++) {
            // Starts a new row every seven cells; idx 0 always enters here, so week is set before
            // the first addView.
            if (idx % 7 == 0) {
                week = new LinearLayout(context);
                week.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2); wlp.topMargin = dp(4);
                card.addView(week, wlp);
            }
            // Maps the cell index to a day number: with firstCell 2, idx 2 becomes day 1 and idx 0
            // and 1 become blanks.
            int day = idx - firstCell + 1;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(62), 1);
            lp.setMargins(dp(2), dp(2), dp(2), dp(2));
            // Blank cells use the same weighted params so the real days stay aligned under the
            // weekday headers.
            if (day < 1 || day > last) { week.addView(new View(context), lp); continue; }
            grid.set(Calendar.DAY_OF_MONTH, day);
            String key = RecipeUtils.dateKey(grid);
            MealPlanEntry entry = plan.get(key);
            // Only entries for days in this month are collected, so the stats card covers the
            // displayed month alone.
            if (entry != null) monthEntries.add(entry);
            boolean today = key.equals(todayKey);
            // Keys are compared as strings, so "past" relies on dateKey producing keys whose text
            // order follows date order.
            boolean past = key.compareTo(todayKey) < 0;
            week.addView(dayCell(context, day, entry, today, past, key), lp);
        }

        LinearLayout stats = card(context);
        LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(-1, -2); statsLp.topMargin = dp(14);
        root.addView(stats, statsLp);
        stats.addView(text(context, AppLanguage.plural(R.plurals.meal_month_planned, monthEntries.size(), monthEntries.size()), 16, true, R.color.text_primary));

        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, MealPlanEntry> sample = new HashMap<>();
        for (MealPlanEntry e : monthEntries) {
            // Groups entries by recipe id, falling back to the title when the id is null; sample
            // keeps the last entry seen per group for its icon and title, and the LinkedHashMap
            // keeps first-seen day order.
            String k = e.getRecipeId() != null ? e.getRecipeId() : e.getRecipeTitle();
            counts.put(k, counts.getOrDefault(k, 0) + 1);
            sample.put(k, e);
        }
        if (!counts.isEmpty()) {
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
            // Sorts by count, highest first; counts are at most 31, so the subtraction cannot
            // overflow, and the stable sort leaves equal counts in first-seen order.
            Collections.sort(sorted, (a, b) -> b.getValue() - a.getValue());
            TextView subtitle = text(context, AppLanguage.str(R.string.meal_month_most_cooked), 13, false, R.color.text_secondary);
            subtitle.setPadding(0, dp(10), 0, dp(4));
            stats.addView(subtitle);
            // Lists at most five recipes, fewer when the month has fewer distinct ones.
            for (int s = 0; s < Math.min(5, sorted.size()); s++) {
                MealPlanEntry e = sample.get(sorted.get(s).getKey());
                TextView row = text(context, e.getRecipeIcon() + "  " + e.getRecipeTitle() + "  •  " + AppLanguage.plural(R.plurals.times_count, sorted.get(s).getValue(), sorted.get(s).getValue()), 14.5f, false, R.color.text_primary);
                row.setPadding(0, dp(6), 0, dp(6));
                String id = e.getRecipeId();
                // A row opens the recipe only if it has an id and RecipeStore still returns a
                // recipe for it.
                if (id != null && RecipeStore.get(context, id) != null) row.setOnClickListener(v -> MealPlanUi.openRecipe(this, id));
                stats.addView(row);
            }
        } else {
            TextView empty = text(context, AppLanguage.str(R.string.meal_month_empty), 13.5f, false, R.color.text_tertiary);
            empty.setPadding(0, dp(8), 0, 0);
            stats.addView(empty);
        }

        TextView share = text(context, AppLanguage.str(R.string.meal_month_share), 15, true, R.color.white);
        share.setGravity(Gravity.CENTER);
        GradientDrawable sg = new GradientDrawable();
        sg.setColor(ContextCompat.getColor(context, R.color.recipe_accent));
        sg.setCornerRadius(dp(26));
        share.setBackground(sg);
        LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(-1, dp(50)); shareLp.topMargin = dp(16);
        // The share text is built at tap time from the plan map read in this render and the
        // current month.
        share.setOnClickListener(v -> RecipeShareUi.shareText(this, monthText(plan), null));
        root.addView(share, shareLp);
    }

    /**
     * Background priority is today, then a planned day, then empty; past days with nothing planned
     * are dimmed to 55% opacity.
     */
    private View dayCell(Context context, int day, MealPlanEntry entry, boolean today, boolean past, String key) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        if (today) bg.setColor(ContextCompat.getColor(context, R.color.recipe_accent));
        else if (entry != null) bg.setColor(ContextCompat.getColor(context, R.color.recipe_container));
        else bg.setColor(ContextCompat.getColor(context, R.color.background_dark));
        cell.setBackground(bg);
        if (past && entry == null) cell.setAlpha(0.55f);
        TextView num = new TextView(context); num.setText(String.valueOf(day)); num.setTextSize(11.5f); num.setTypeface(Typeface.DEFAULT_BOLD); num.setTextColor(ContextCompat.getColor(context, today ? R.color.white : R.color.text_secondary)); num.setGravity(Gravity.CENTER); cell.addView(num);
        TextView icon = new TextView(context); icon.setText(entry != null ? entry.getRecipeIcon() : ""); icon.setTextSize(20); icon.setGravity(Gravity.CENTER); cell.addView(icon);
        // The tap is handed to MealPlanUi with render as the callback, so the grid redraws after
        // any change made there.
        cell.setOnClickListener(v -> MealPlanUi.onDayTapped(this, key, this::render));
        return cell;
    }

    /**
     * Produces a title line and then one line per planned day in day order; if no day in the month
     * has an entry, a single "none" line follows the title.
     */
    private String monthText(Map<String, MealPlanEntry> plan) {
        StringBuilder sb = new StringBuilder(AppLanguage.str(R.string.meal_month_share_title, RecipeUtils.monthName(month.get(Calendar.MONTH)), month.get(Calendar.YEAR))).append("\n");
        Calendar c = (Calendar) month.clone();
        int last = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        boolean any = false;
        for (int d = 1; d <= last; d++) { c.set(Calendar.DAY_OF_MONTH, d); MealPlanEntry e = plan.get(RecipeUtils.dateKey(c)); if (e == null) continue; any = true; sb.append("\n").append(RecipeUtils.dayLabel(RecipeUtils.dateKey(c))).append(": ").append(e.getRecipeIcon()).append(" ").append(e.getRecipeTitle()); }
        if (!any) sb.append("\n").append(AppLanguage.str(R.string.meal_month_share_none));
        return sb.toString();
    }

    /**
     * Calendar.add rolls the year when needed, so December plus one becomes January of the next
     * year, and day 1 is kept.
     */
    private void shiftMonth(int delta) { month.add(Calendar.MONTH, delta); render(); }

    /**
     * Builds a 40dp square, bold, white-text button on a translucent badge background.
     */
    private TextView circleButton(Context context, String label, View.OnClickListener listener) {
        TextView b = new TextView(context);
        b.setText(label);
        b.setTextSize(20);
        b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setTextColor(ContextCompat.getColor(context, R.color.white));
        b.setGravity(Gravity.CENTER);
        b.setBackgroundResource(R.drawable.bg_icon_badge_translucent);
        b.setLayoutParams(new LinearLayout.LayoutParams(dp(40), dp(40)));
        b.setOnClickListener(listener);
        return b;
    }

    /**
     * Shared card container for the calendar and stats sections, vertical with padding and slight
     * elevation.
     */
    private LinearLayout card(Context context) { LinearLayout l = new LinearLayout(context); l.setOrientation(LinearLayout.VERTICAL); l.setBackgroundResource(R.drawable.bg_recipe_card); l.setPadding(dp(12), dp(14), dp(12), dp(14)); l.setElevation(dp(1)); return l; }

    /**
     * Text helper that aligns to the start edge and takes its text direction from AppLanguage, so
     * it follows the app language rather than the text itself.
     */
    private TextView text(Context context, String value, float size, boolean bold, int color) { TextView t = new TextView(context); t.setText(value); t.setTextSize(size); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); t.setTextColor(ContextCompat.getColor(context, color)); t.setGravity(Gravity.START); t.setTextDirection(AppLanguage.textDirection(t.getContext())); return t; }
}
