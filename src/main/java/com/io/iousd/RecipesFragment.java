/*
 * Shows the recipe list with a search box and category chips, plus a horizontal strip of meal-plan
 * cards for the current week, and opens detail, editor, sharing, linking and meal-plan screens
 * from taps. Every data change ends in refresh(), which reloads recipes from RecipeStore, filters
 * and sorts them into the adapter, rewrites the count line, rebuilds the week cards, sets the
 * empty state and recolours the link button. refresh() is called by the search watcher, the chip
 * listeners, favorite toggles, onResume, date and time broadcasts, the sync engine's change
 * callback and the callbacks passed to the share, link and meal-plan helpers. The sync listener
 * and the date receiver are registered in onResume and dropped in onPause. The back-stack listener
 * lives from onViewCreated to onDestroyView. Whether the week strip is collapsed is kept in a
 * private preferences file.
 */
package com.io.iousd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.adapter.RecipeAdapter;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.MealPlanUi;
import com.io.iousd.util.RecipeLinkUi;
import com.io.iousd.util.RecipeShareUi;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.StyledDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RecipesFragment extends Fragment {

    /**
     * Sentinel values for the filter field; any other value is compared against a recipe's
     * category in refresh().
     */
    private static final String FILTER_ALL = "__all";
    private static final String FILTER_FAVORITES = "__fav";

    /**
     * Argument key for a day's date key; on first creation it is passed to MealPlanUi.onDayTapped
     * once the view has been posted.
     */
    private static final String ARG_PLAN_DATE = "plan_date";

    /**
     * Argument key for a share code; on first creation it is imported once and then removed from
     * the arguments.
     */
    private static final String ARG_IMPORT_CODE = "import_code";

    /**
     * Key in the "recipes_ui" preferences file for the collapsed state of the week strip; a
     * missing value means expanded.
     */
    private static final String PREF_WEEK_COLLAPSED = "recipes_week_collapsed";

    private EditText etSearch;

    private ImageButton btnLink;

    private TextView tvCount;

    private View layoutEmpty;

    private TextView tvEmptyTitle;

    private TextView tvEmptySubtitle;

    /**
     * Container for the seven day cards followed by the month card; bindWeek() clears and refills
     * it on every refresh.
     */
    private LinearLayout rowWeek;

    /**
     * Mirrors the stored preference; the week header toggles it, and applyWeekCollapsed and
     * updateWeekTitle read it.
     */
    private boolean weekCollapsed;

    private RecipeAdapter adapter;

    /**
     * Current chip selection: FILTER_ALL, FILTER_FAVORITES or an entry of
     * RecipeUtils.CATEGORY_NAMES. Only the chip check listeners change it.
     */
    private String filter = FILTER_ALL;

    /**
     * Factory for opening the list together with the meal picker for one day; onViewCreated passes
     * dateKey unchanged to MealPlanUi.onDayTapped.
     */
    public static RecipesFragment newInstanceForDay(String dateKey) {
        RecipesFragment f = new RecipesFragment();
        Bundle a = new Bundle();
        a.putString(ARG_PLAN_DATE, dateKey);
        f.setArguments(a);
        return f;
    }

    /**
     * Factory whose import code is handed to RecipeShareUi.importCode the first time the view is
     * created.
     */
    public static RecipesFragment newInstance(String importCode) {
        RecipesFragment f = new RecipesFragment();
        Bundle a = new Bundle();
        a.putString(ARG_IMPORT_CODE, importCode);
        f.setArguments(a);
        return f;
    }

    /**
     * An empty back stack means the screens pushed by open() have been popped, so refresh is
     * registered again as the sync listener and the list is reloaded. Events that arrive while the
     * fragment is not resumed are ignored, because onResume refreshes anyway.
     */
    private final androidx.fragment.app.FragmentManager.OnBackStackChangedListener backStackListener = () -> {
        if (!isResumed() || getActivity() == null) return;
        if (requireActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) {
            RecipeSyncEngine.setOnChangedListener(this::refresh);
            refresh();
        }
    };

    /**
     * Registered in onResume for date, time and timezone changes, so the today highlight, past-day
     * dimming and today's meal line follow the clock.
     */
    private final BroadcastReceiver dateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // refresh() uses these views and returns early until getView() is non-null.
        tvCount        = view.findViewById(R.id.tvRecipesCount);
        layoutEmpty    = view.findViewById(R.id.layoutRecipesEmpty);
        tvEmptyTitle   = view.findViewById(R.id.tvRecipesEmptyTitle);
        tvEmptySubtitle= view.findViewById(R.id.tvRecipesEmptySubtitle);
        etSearch       = view.findViewById(R.id.etSearchRecipes);
        btnLink        = view.findViewById(R.id.btnRecipesLink);

        // A favorite toggle stores the inverted flag and then reloads everything instead of
        // patching one row, so the favorites-first sort order is reapplied.
        adapter = new RecipeAdapter(new RecipeAdapter.Listener() {
            @Override public void onOpen(Recipe recipe) {
                open(RecipeDetailFragment.newInstance(recipe.getId()));
            }

            @Override public void onToggleFavorite(Recipe recipe) {
                RecipeStore.setFavorite(requireContext(), recipe.getId(), !recipe.isFavorite());
                refresh();
            }
        });

        RecyclerView rv = view.findViewById(R.id.rvRecipes);
        rv.setLayoutManager(new GridLayoutManager(getContext(), 2));
        rv.setAdapter(adapter);

        // Only afterTextChanged acts; each edit filters a fresh load against the new query.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });

        ChipGroup chipGroup = view.findViewById(R.id.chipGroupRecipeCategories);
        // Chips are built here; addChip checks the "all" chip before attaching its listener, so
        // building the chips does not trigger refresh().
        setupCategoryChips(chipGroup);

        view.findViewById(R.id.fabAddRecipe).setOnClickListener(v ->
                open(RecipeEditorFragment.newInstance(null)));

        // The link menu calls refresh when it finishes, which updates the link button colours and
        // the shared suffix on the count line.
        btnLink.setOnClickListener(v -> RecipeLinkUi.showMenu(this, this::refresh));

        rowWeek = view.findViewById(R.id.rowWeekPlan);

        View rowWeekHeader = view.findViewById(R.id.rowWeekHeader);
        // A toggle saves the new state at once and animates the strip's show or hide through a
        // delayed transition on the root view.
        rowWeekHeader.setOnClickListener(v -> {
            weekCollapsed = !weekCollapsed;
            prefs().edit().putBoolean(PREF_WEEK_COLLAPSED, weekCollapsed).apply();
            TransitionManager.beginDelayedTransition((ViewGroup) requireView());
            applyWeekCollapsed();
        });
        // Restores the saved state before the first refresh; applyWeekCollapsed also sets the
        // matching title.
        weekCollapsed = prefs().getBoolean(PREF_WEEK_COLLAPSED, false);
        applyWeekCollapsed();

        view.findViewById(R.id.btnShareWeek).setOnClickListener(v -> shareWeek());

        view.findViewById(R.id.btnRecipesShareMenu).setOnClickListener(v -> showShareMenu());

        // Online browsing is opened with hideNav set, so its back-stack entry is named
        // "full_screen".
        view.findViewById(R.id.btnBrowseOnline).setOnClickListener(v ->
                open(new OnlineRecipesFragment(), true));


        // The savedInstanceState check keeps a restored fragment from importing again. Removing
        // the argument keeps a later view creation without saved state from repeating the import.
        String importCode = null;
        Bundle arg = getArguments();
        if (arg != null) importCode = getArguments().getString(ARG_IMPORT_CODE);
        if (importCode != null && savedInstanceState == null) {
            getArguments().remove(ARG_IMPORT_CODE);
            RecipeShareUi.importCode(this, importCode, this::refresh);
        }

        String planDate = null;
        arg = getArguments();
        if (arg != null) planDate = getArguments().getString(ARG_PLAN_DATE);
        if (planDate != null && savedInstanceState == null) {
            getArguments().remove(ARG_PLAN_DATE);
            final String day = planDate;
            // Posting delays the picker until the view is attached.
            view.post(() -> MealPlanUi.onDayTapped(this, day, this::refresh));
        }

        // Removed again in onDestroyView, so the listener is tied to the view's lifetime.
        requireActivity().getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager()
                    .removeOnBackStackChangedListener(backStackListener);
        }
    }

    /**
     * Entry point for callers that already hold this fragment; it does nothing when the fragment
     * is not added, because the helper needs its host.
     */
    public void importSharedCode(String code) {
        if (!isAdded()) return;
        RecipeShareUi.importCode(this, code, this::refresh);
    }

    /**
     * Same guard as importSharedCode, for opening the meal picker of a given day from outside.
     */
    public void pickMealForDay(String dateKey) {
        if (!isAdded()) return;
        MealPlanUi.onDayTapped(this, dateKey, this::refresh);
    }

    /**
     * Private preferences file for this screen's UI state.
     */
    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences("recipes_ui", Context.MODE_PRIVATE);
    }

    /**
     * Hides the scroll view rather than rowWeek, so the header stays visible and can expand the
     * strip again; does nothing before the view exists.
     */
    private void applyWeekCollapsed() {
        View root = getView();
        if (root == null) return;
        View scroll = root.findViewById(R.id.scrollWeekPlan);
        scroll.setVisibility(weekCollapsed ? View.GONE : View.VISIBLE);
        TextView arrow = root.findViewById(R.id.tvWeekToggle);
        arrow.setText(weekCollapsed
                ? "\u25be" // ▾ while collapsed
                : "\u25b4"); // ▴ while expanded
        updateWeekTitle();
    }

    /**
     * Expanded shows the plain title. Collapsed shows a count of the days this week that have a
     * plan entry, found by walking seven days from weekStart; for example, entries on the first
     * and fourth day give 2.
     */
    private void updateWeekTitle() {
        View root = getView();
        if (root == null) return;
        TextView title = root.findViewById(R.id.tvWeekTitle);
        if (!weekCollapsed) {
            title.setText(AppLanguage.str(R.string.week_meals_title));
            return;
        }
        java.util.Map<String, MealPlanEntry> m = RecipeStore.planByDate(requireContext());
        java.util.Calendar c = RecipeUtils.weekStart(java.util.Calendar.getInstance());
        int count = 0;
        for (int i = 0; i < 7; i++) {
            if (m.containsKey(RecipeUtils.dateKey(c))) count++;
            c.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        title.setText(AppLanguage.str(R.string.week_meals_title_count, count));
    }

    /**
     * Item 0 shares the week; item 1 opens the import dialog.
     */
    private void showShareMenu() {
        String[] items = {
                AppLanguage.str(R.string.share_week_meals),
                AppLanguage.str(R.string.import_recipe_code_link),
        };
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.share_and_import))
                .setItems(items, (d, which) -> {
                    if (which == 0) shareWeek();
                    else RecipeShareUi.showImportDialog(this, this::refresh);
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    /**
     * Builds the text for the week that starts at weekStart of today and hands it to the share
     * helper with a null third argument.
     */
    private void shareWeek() {
        Calendar start = RecipeUtils.weekStart(Calendar.getInstance());
        RecipeShareUi.shareText(this,
                RecipeUtils.weekPlanText(start, RecipeStore.planByDate(requireContext())),
                null);
    }



    /**
     * Rebuilds the strip from scratch: seven day cards from weekStart, then the month card. A day
     * counts as past when its key compares lower than today's key as a string.
     */
    private void bindWeek() {
        if (rowWeek == null) return;
        Context ctx = requireContext();
        rowWeek.removeAllViews();
        Map<String, MealPlanEntry> byDate = RecipeStore.planByDate(ctx);
        String todayKey = RecipeUtils.todayKey();
        Calendar start = RecipeUtils.weekStart(Calendar.getInstance());
        View todayView = null;
        for (int i = 0; i < 7; i++) {
            String dateKey = RecipeUtils.dateKey(start);
            boolean isToday = dateKey.equals(todayKey);
            boolean isPast  = dateKey.compareTo(todayKey) < 0;
            // The date label is day/month with a 1-based month and no padding, for example 5/3 for
            // the fifth of March.
            View dayCard = dayCard(ctx,
                    RecipeUtils.dayName(i),
                    start.get(Calendar.DAY_OF_MONTH) + "/" + (start.get(Calendar.MONTH) + 1),
                    byDate.get(dateKey), isToday, isPast);
            // dateKey is a new local in each iteration, so each card's listener captures its own
            // day.
            dayCard.setOnClickListener(v -> MealPlanUi.onDayTapped(this, dateKey, this::refresh));
            rowWeek.addView(dayCard);
            if (isToday) todayView = dayCard;
            start.add(Calendar.DAY_OF_MONTH, 1);
        }
        rowWeek.addView(monthCard(ctx, byDate));
        if (todayView != null) {
            final HorizontalScrollView sv = requireView().findViewById(R.id.scrollWeekPlan);
            final View todayCard = todayView;
            // Scroll so that today's card is fully visible at the end of the row
            sv.post(() -> {
                // Scrolls so the right edge of today's card, plus 12dp, lines up with the right
                // edge of the view. For example, at density 3 with the card's right edge at 700px
                // and a 400px-wide view, the target is 700+36-400=336. Math.max keeps the target
                // at 0 when today already fits.
                int end = todayCard.getRight() + DialogStyler.dp(ctx, 12);
                sv.smoothScrollTo(Math.max(0, end - sv.getWidth()), 0);
            });
        }
    }

    /**
     * Builds one day card. Today gets a diagonal gradient, white text, elevation and the "today"
     * label. Other days get a white fill with a stronger outline when planned and the plain
     * outline color when empty. Empty days show "+" and the add-meal text. Past days are drawn at
     * 60% opacity.
     */
    private View dayCard(Context ctx, String dayName, String dateLabel,
                         MealPlanEntry entry, boolean isToday, boolean isPast) {
        int accent     = ContextCompat.getColor(ctx, R.color.recipe_accent);
        int onAccent   = ContextCompat.getColor(ctx, R.color.white);
        int textPrimary   = ContextCompat.getColor(ctx, R.color.text_primary);
        int textTertiary  = ContextCompat.getColor(ctx, R.color.text_tertiary);

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = DialogStyler.dp(ctx, 8);
        card.setPadding(pad, DialogStyler.dp(ctx, 10), pad, DialogStyler.dp(ctx, 10));

        GradientDrawable bg;
        if (isToday) {
            bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{ContextCompat.getColor(ctx, R.color.recipe_accent_light), accent});
        } else {
            bg = new GradientDrawable();
            bg.setColor(onAccent);
            bg.setStroke(DialogStyler.dp(ctx, 1),
                    ContextCompat.getColor(ctx, entry != null ? R.color.recipe_container_strong : R.color.outline));
        }
        bg.setCornerRadius(DialogStyler.dp(ctx, 18));
        card.setBackground(bg);
        card.setElevation(isToday ? DialogStyler.dp(ctx, 3) : 0f);
        if (isPast) card.setAlpha(0.6f);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DialogStyler.dp(ctx, 88), DialogStyler.dp(ctx, 142));
        lp.setMargins(DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 4),
                DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 6));
        card.setLayoutParams(lp);
        // The selector foreground gives touch feedback over the custom gradient background.
        card.setForeground(ContextCompat.getDrawable(ctx, android.R.drawable.list_selector_background));

        TextView tvDay = new TextView(ctx);
        // On today's card the day name moves to the second line, in front of the date.
        tvDay.setText(isToday ? AppLanguage.str(R.string.today) : dayName);
        tvDay.setTextSize(12.5f);
        tvDay.setTypeface(Typeface.DEFAULT_BOLD);
        tvDay.setTextColor(isToday ? onAccent : textPrimary);
        tvDay.setGravity(Gravity.CENTER);
        card.addView(tvDay);

        TextView tvDate = new TextView(ctx);
        tvDate.setText(isToday ? dayName + " " + dateLabel : dateLabel);
        tvDate.setTextSize(10.5f);
        tvDate.setTextColor(isToday ? 0xE6FFFFFF : textTertiary);
        tvDate.setGravity(Gravity.CENTER);
        card.addView(tvDate);

        TextView tvIcon = new TextView(ctx);
        tvIcon.setGravity(Gravity.CENTER);
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(isToday ? onAccent : ContextCompat.getColor(ctx, R.color.recipe_container));
        tvIcon.setBackground(iconBg);
        // Planned days show the recipe's own icon text; otherwise an accent-colored "+" invites
        // adding a meal.
        if (entry != null) {
            tvIcon.setText(entry.getRecipeIcon());
            tvIcon.setTextSize(22f);
        } else {
            tvIcon.setText("+");
            tvIcon.setTextSize(22f);
            tvIcon.setTextColor(accent);
        }
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                DialogStyler.dp(ctx, 44), DialogStyler.dp(ctx, 44));
        iconLp.topMargin = DialogStyler.dp(ctx, 8);
        card.addView(tvIcon, iconLp);

        TextView tvName = new TextView(ctx);
        tvName.setText(entry != null ? entry.getRecipeTitle()
                : AppLanguage.str(R.string.add_meal));
        tvName.setTextSize(11.5f);
        // Long titles are limited to two lines with an ending ellipsis so the fixed 142dp card
        // height is kept.
        tvName.setMaxLines(2);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        tvName.setGravity(Gravity.CENTER);
        if (entry != null) tvName.setTypeface(Typeface.DEFAULT_BOLD);
        tvName.setTextColor(isToday ? onAccent
                : (entry != null ? textPrimary : textTertiary));
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nameLp.topMargin = DialogStyler.dp(ctx, 6);
        card.addView(tvName, nameLp);

        return card;
    }

    /**
     * Counts plan entries in the current month by matching key prefixes. The year is padded to
     * four digits and the month to two, so month index 2 gives "-03-". Locale.US keeps the digits
     * ASCII whatever the device locale.
     */
    private View monthCard(Context ctx, Map<String, MealPlanEntry> plan) {
        Calendar now = Calendar.getInstance();
        String prefix = String.format(java.util.Locale.US, "%04d-%02d-",
                now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
        int filled = 0;
        for (String key : plan.keySet()) if (key.startsWith(prefix)) filled++;

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        int pad = DialogStyler.dp(ctx, 8);
        card.setPadding(pad, pad, pad, pad);

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(ctx, R.color.recipe_container_strong));
        bg.setCornerRadius(DialogStyler.dp(ctx, 18));
        card.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                DialogStyler.dp(ctx, 88), DialogStyler.dp(ctx, 142));
        lp.setMargins(DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 4),
                DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 6));
        card.setLayoutParams(lp);

        TextView ico = new TextView(ctx);
        ico.setText("\uD83D\uDCC5");
        ico.setTextSize(28f);
        ico.setGravity(Gravity.CENTER);
        card.addView(ico);

        TextView tvName = new TextView(ctx);
        tvName.setText(RecipeUtils.monthName(now.get(Calendar.MONTH)));
        tvName.setTextSize(12.5f);
        tvName.setTypeface(Typeface.DEFAULT_BOLD);
        tvName.setTextColor(ContextCompat.getColor(ctx, R.color.recipe_accent));
        tvName.setGravity(Gravity.CENTER);
        card.addView(tvName);

        TextView tvCount = new TextView(ctx);
        // filled both selects the plural form and fills its format argument.
        tvCount.setText(AppLanguage.plural(R.plurals.month_meals_view, filled, filled));
        tvCount.setTextSize(10.5f);
        tvCount.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        tvCount.setGravity(Gravity.CENTER);
        card.addView(tvCount);

        // Tapping the month card opens the full-month plan.
        card.setOnClickListener(v -> open(new MealPlanMonthFragment()));
        return card;
    }

    /**
     * Refreshes first so data changed on other screens shows at once. Then it attaches the sync
     * listener before requesting a sync, so the sync result can trigger refresh through that
     * listener. Finally it registers the date receiver, which is paired with onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
        RecipeSyncEngine.setOnChangedListener(this::refresh);
        RecipeSyncEngine.requestSync(requireContext());
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_DATE_CHANGED);
        f.addAction(Intent.ACTION_TIME_CHANGED);
        f.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        ContextCompat.registerReceiver(requireContext(), dateChangedReceiver, f,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Clearing the listener stops sync callbacks while paused. The catch tolerates the receiver
     * not being registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        RecipeSyncEngine.setOnChangedListener(null);
        try { requireContext().unregisterReceiver(dateChangedReceiver); }
        catch (IllegalArgumentException ignored) { }
    }

    private void open(Fragment fragment) {
        open(fragment, false);
    }

    /**
     * Replaces the contents of detail_container and pushes a back-stack entry. The same fade is
     * used both for entering and for popping.
     */
    private void open(Fragment fragment, boolean hideNav) {
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        fm.beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                        android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.detail_container, fragment)
                .addToBackStack(hideNav ? "full_screen" : null)
                .commit();
    }

    /**
     * With single and required selection exactly one chip stays checked, so filter always matches
     * the checked chip. Category chips read CATEGORY_EMOJIS and CATEGORY_NAMES with the same
     * index, so the emoji array must be at least as long as the names array. The stored value is
     * the raw name; BuiltInNames.display is used only for the label.
     */
    private void setupCategoryChips(ChipGroup group) {
        group.setSingleSelection(true);
        group.setSelectionRequired(true);

        addChip(group, AppLanguage.str(R.string.chip_all), FILTER_ALL, true);
        addChip(group, AppLanguage.str(R.string.chip_favorites), FILTER_FAVORITES, false);
        for (int i = 0; i < RecipeUtils.CATEGORY_NAMES.length; i++) {
            addChip(group, RecipeUtils.CATEGORY_EMOJIS[i] + " "
                    + BuiltInNames.display(RecipeUtils.CATEGORY_NAMES[i]),
                    RecipeUtils.CATEGORY_NAMES[i], false);
        }
    }

    /**
     * ChipGroup tracks its checked chip by view id, hence the generated id. The listener reacts
     * only to a chip being checked, so unchecking the previous chip does not refresh a second
     * time.
     */
    private void addChip(ChipGroup group, String label, String value, boolean checked) {
        Chip chip = (Chip) LayoutInflater.from(requireContext())
                .inflate(R.layout.chip_recipe_choice, group, false);
        chip.setText(label);
        chip.setId(View.generateViewId());
        chip.setChecked(checked);
        chip.setOnCheckedChangeListener((b, on) -> {
            if (on) { filter = value; refresh(); }
        });
        group.addView(chip);
    }


    /**
     * Returns silently when detached or without a view, because sync, broadcast and helper
     * callbacks can arrive late. Otherwise it loads, filters, sorts, fills the adapter, then
     * updates the count line, the week strip, the empty state and the link button.
     */
    private void refresh() {
        if (!isAdded() || getView() == null) return;
        List<Recipe> all = RecipeStore.load(requireContext());

        // The query is trimmed and lowercased once here, so matches() only lowercases the recipe
        // fields.
        String query = etSearch.getText().toString().trim().toLowerCase(Locale.ROOT);
        List<Recipe> filtered = new ArrayList<>();
        for (Recipe r : all) {
            if (FILTER_FAVORITES.equals(filter) && !r.isFavorite()) continue;
            if (!FILTER_ALL.equals(filter) && !FILTER_FAVORITES.equals(filter)) {
                // A recipe with a null or empty category is compared as if it had a fixed fallback
                // category name, so it appears under that chip.
                String cat = (r.getCategory() == null || r.getCategory().isEmpty())
                        ? "\u0623\u062e\u0631\u0649"
                        : r.getCategory();
                if (!filter.equals(cat)) continue;
            }
            if (!query.isEmpty() && !matches(r, query)) continue;
            filtered.add(r);
        }

        // Favorites come first, then the most recently updated; for example, updatedAt 200 sorts
        // before 100 within the same group.
        Collections.sort(filtered, (a, b) -> {
            if (a.isFavorite() != b.isFavorite()) return a.isFavorite() ? -1 : 1;
            return Long.compare(b.getUpdatedAt(), a.getUpdatedAt());
        });

        adapter.setItems(filtered);

        MealPlanEntry todayEntry =
                RecipeStore.planByDate(requireContext()).get(RecipeUtils.todayKey());
        // The count uses all recipes, not the filtered ones. With no recipes a start prompt is
        // shown instead, and the shared suffix is added only when linked.
        String baseLine = all.isEmpty()
                ? AppLanguage.str(R.string.start_first_recipe)
                : AppLanguage.plural(R.plurals.recipes_count, all.size(), all.size())
                  + (RecipeSyncEngine.isLinked(requireContext())
                        ? AppLanguage.str(R.string.shared_suffix) : "");
        // When today has a planned meal, its line goes above the count line.
        tvCount.setText(todayEntry != null
                ? AppLanguage.str(R.string.today_meal_line, todayEntry.getRecipeIcon(), todayEntry.getRecipeTitle()) + "\n" + baseLine
                : baseLine);

        bindWeek();
        updateWeekTitle();

        // The empty view tells an empty store apart from a search or chip that finds nothing.
        boolean empty = filtered.isEmpty();
        layoutEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (empty) {
            if (all.isEmpty()) {
                tvEmptyTitle.setText(AppLanguage.str(R.string.recipes_empty_title));
                tvEmptySubtitle.setText(AppLanguage.str(R.string.recipes_empty_subtitle));
            } else {
                tvEmptyTitle.setText(AppLanguage.str(R.string.no_results));
                tvEmptySubtitle.setText(AppLanguage.str(R.string.try_another_search_or_category));
            }
        }

        // When linked, the button shows a white circle with an accent icon; otherwise a
        // translucent badge with a white icon.
        boolean linked = RecipeSyncEngine.isLinked(requireContext());
        btnLink.setBackgroundResource(linked
                ? R.drawable.bg_circle_white
                : R.drawable.bg_icon_badge_translucent);
        btnLink.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(requireContext(),
                linked ? R.color.recipe_accent : R.color.white)));
    }

    /**
     * Case-insensitive substring match on title, category, notes and each ingredient name,
     * returning at the first hit. Locale.ROOT avoids case rules that vary by device locale.
     */
    private static boolean matches(Recipe r, String q) {
        if (r.getTitle().toLowerCase(Locale.ROOT).contains(q)) return true;
        if (r.getCategory() != null
                && r.getCategory().toLowerCase(Locale.ROOT).contains(q)) return true;
        if (r.getNotes() != null
                && r.getNotes().toLowerCase(Locale.ROOT).contains(q)) return true;
        for (RecipeIngredient i : r.getIngredients()) {
            if (i.getName().toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }
}
