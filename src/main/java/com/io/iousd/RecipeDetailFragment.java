/*
 * Shows one recipe in full, either a stored recipe looked up by id or a read-only preview of a
 * public catalog item passed in as JSON. The two factory methods put exactly one of those
 * arguments in the bundle, and onViewCreated wires the buttons and switches to preview mode when
 * the JSON argument is present. On every resume, reload loads the recipe and bind rebuilds each
 * section from the recipe field plus the shared state: servings, baseServings and the tick-off
 * sets. Taps on servings, ingredients or steps change that state and rebuild only the views they
 * affect. A sync change listener is registered in onResume and cleared in onPause, so remote
 * changes re-render only while the screen is in front.
 */
package com.io.iousd;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeCatalogResponse;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.RecipeCatalogUi;
import com.io.iousd.util.RecipeShareUi;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.WalletImageStorage;

import java.io.File;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Recipe detail: hero, stats, scale-able ingredients, step-by-step, plan for the week.
 */
public class RecipeDetailFragment extends Fragment {

    /**
     * Bundle key for a stored recipe's id; newInstance writes it and reload reads it back on every
     * resume.
     */
    private static final String ARG_ID = "recipe_id";
    /**
     * Bundle key for the JSON of a catalog item; its presence alone puts the fragment into preview
     * mode.
     */
    private static final String ARG_PREVIEW = "catalog_item_json";

    /**
     * The recipe on screen. It is null until the first reload, so every click handler that uses it
     * returns early until then. In preview mode it is built once from previewItem rather than read
     * from RecipeStore.
     */
    private Recipe recipe;
    /** Non-null when browsing the public catalog (read-only preview, no recipe yet). */
    private RecipeCatalogResponse.Item previewItem;
    /**
     * Serving count currently shown and used as the scaling target. changeServings keeps it within
     * 1..99, and 0 means not yet initialised.
     */
    private int servings;
    /**
     * Servings stored on the recipe at the last load. reload compares it with the fresh value to
     * decide whether the user's chosen scale can be kept.
     */
    private int baseServings;
    /**
     * Positions of ticked ingredients in the ingredient list. They are kept by index, so ticks
     * stay with positions rather than with particular ingredients if the list changes on a reload.
     */
    private final Set<Integer> checkedIngredients = new HashSet<>();
    /**
     * Positions of finished steps, counted over non-empty steps only, the same counter bindSteps
     * uses for numbering.
     */
    private final Set<Integer> doneSteps = new HashSet<>();

    /** A read-only preview of a public catalog recipe (no edit/favorite/remove). */
    public static RecipeDetailFragment newPreviewInstance(RecipeCatalogResponse.Item item) {
        // The item is serialised with Gson into the arguments, so onViewCreated can restore it
        // whenever the fragment is rebuilt from its arguments.
        RecipeDetailFragment f = new RecipeDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PREVIEW, new Gson().toJson(item));
        f.setArguments(args);
        return f;
    }

    public static RecipeDetailFragment newInstance(String id) {
        // Only the id is stored; the recipe itself is read from RecipeStore on each reload.
        RecipeDetailFragment f = new RecipeDetailFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ID, id);
        f.setArguments(args);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recipe_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Back pops this fragment from the activity's back stack instead of finishing the
        // activity.
        view.findViewById(R.id.btnRecipeBack).setOnClickListener(v -> close());
        // The lambda reads the recipe field at click time, so it shares whatever reload last
        // loaded.
        view.findViewById(R.id.btnRecipeShare).setOnClickListener(v -> RecipeShareUi.showRecipeShareMenu(this, recipe));
        view.findViewById(R.id.btnRecipePlan).setOnClickListener(v -> planThisWeek());
        // Toggles the stored favorite flag, then reloads so the star glyph reflects the saved
        // value rather than a locally flipped copy.
        view.findViewById(R.id.btnRecipeFavorite).setOnClickListener(v -> {
            if (recipe == null) return;
            RecipeStore.setFavorite(requireContext(), recipe.getId(), !recipe.isFavorite());
            reload();
        });
        // The editor replaces this fragment on the back stack. Returning pops back here, and
        // onResume's reload then picks up the saved edits.
        view.findViewById(R.id.btnRecipeEdit).setOnClickListener(v -> {
            if (recipe == null) return;
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.anim.fade_in, android.R.anim.fade_out)
                    .replace(R.id.detail_container, RecipeEditorFragment.newInstance(recipe.getId()))
                    .addToBackStack(null).commit();
        });
        view.findViewById(R.id.btnRecipeDelete).setOnClickListener(v -> confirmDelete());
        // Each tap moves servings by one; changeServings clamps the result and re-renders the
        // scaled amounts.
        view.findViewById(R.id.btnServingsMinus).setOnClickListener(v -> changeServings(-1));
        view.findViewById(R.id.btnServingsPlus).setOnClickListener(v -> changeServings(+1));

        // Read-only preview of a public catalog recipe: hide personal actions.
        String previewJson = getArguments() != null ? getArguments().getString(ARG_PREVIEW) : null;
        // Preview setup happens here, before onResume, so reload already sees previewItem on its
        // first call. The share and plan listeners set above are overwritten with preview
        // versions.
        if (previewJson != null) {
            previewItem = new Gson().fromJson(previewJson, RecipeCatalogResponse.Item.class);
            // Hides favorite and the whole parent container of the edit button, which also hides
            // anything else placed in that container.
            view.findViewById(R.id.btnRecipeFavorite).setVisibility(View.GONE);
            ((View) view.findViewById(R.id.btnRecipeEdit).getParent()).setVisibility(View.GONE);
            // Preview shares through the restricted share menu.
            view.findViewById(R.id.btnRecipeShare).setOnClickListener(
                    v -> RecipeShareUi.showRecipeShareMenu(this, recipe, true));
            // One action: add it to My recipes, or open the local copy.
            view.findViewById(R.id.btnRecipePlan).setOnClickListener(v -> onPreviewAction());
        }
    }

    /** Add the public recipe to My recipes, or open it if it's already there. */
    private void onPreviewAction() {
        // Reached only from the preview's plan button, where previewItem is set.
        if (previewItem == null) return;
        // If a local copy of this catalog item already exists, the stored copy is opened in a new
        // detail fragment instead of being added a second time.
        Recipe local = RecipeCatalogUi.localCopy(requireContext(), previewItem.getId());
        if (local != null) {
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .replace(R.id.detail_container, RecipeDetailFragment.newInstance(local.getId()))
                    .addToBackStack(null).commit();
            return;
        }
        // The button is disabled and shows a progress label while the add runs, which blocks
        // repeated taps from starting duplicate adds.
        TextView btn = requireView().findViewById(R.id.btnRecipePlan);
        btn.setEnabled(false);
        btn.setText(AppLanguage.str(R.string.adding));
        RecipeCatalogUi.add(requireContext(), previewItem, id -> {
            // Skips all UI work if the callback runs after the fragment has left its activity,
            // because requireContext and requireView would throw then.
            if (!isAdded()) return;
            btn.setEnabled(true);
            // The toast wording differs depending on whether recipe sync is linked.
            Toast.makeText(requireContext(), AppLanguage.str(RecipeSyncEngine.isLinked(requireContext()) ? R.string.recipe_added_linked : R.string.recipe_added), Toast.LENGTH_LONG).show();
            // Restores the button label, which still reads "adding" at this point, and switches it
            // to the in-my-recipes state because localCopy now finds the copy.
            bindPreviewButton();
        });
    }

    /** Preview's single action: "Add to my recipes", or "In My Recipes" once a local copy exists. */
    private void bindPreviewButton() {
        TextView btn = requireView().findViewById(R.id.btnRecipePlan);
        // Requires previewItem to be non-null; it is only called on preview paths.
        boolean in = RecipeCatalogUi.localCopy(requireContext(), previewItem.getId()) != null;
        btn.setText(AppLanguage.str(in ? R.string.recipe_in_mine_open : R.string.recipe_add_to_mine));
        btn.setTextColor(ContextCompat.getColor(requireContext(), in ? R.color.fuel_green : R.color.white));
        btn.setBackgroundResource(in ? R.drawable.bg_pill_recipe : R.drawable.chip_bg);
        // In the "in" state the tint is cleared so the pill drawable keeps its own colours;
        // otherwise the chip is tinted with the accent.
        btn.setBackgroundTintList(in ? null
                : ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.recipe_accent)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the screen after the editor or another screen
        // changed the recipe.
        reload();
        // Remote sync changes trigger a reload while the fragment is resumed; onPause removes the
        // listener so no reload reaches a paused screen.
        RecipeSyncEngine.setOnChangedListener(this::reload);
    }

    @Override
    public void onPause() {
        super.onPause();
        RecipeSyncEngine.setOnChangedListener(null);
    }

    private void close() {
        // close is also reached from reload and dialog callbacks, which may run when the fragment
        // is no longer attached.
        if (!isAdded()) return;
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void reload() {
        // bind writes into the view hierarchy, so reload does nothing before the view exists or
        // after it is destroyed.
        if (!isAdded() || getView() == null) return;
        if (previewItem != null) {
            // The preview recipe is converted only once, so later resumes keep the user's chosen
            // servings and tick-offs.
            if (recipe == null) {
                recipe = RecipeCatalogUi.toRecipe(previewItem);
                servings = baseServings = recipe.getServings();
            }
            bind(getView());
            bindPreviewButton();
            return;
        }
        // With no id argument, the id is null and the lookup result decides whether the screen
        // stays open.
        String id = getArguments() != null ? getArguments().getString(ARG_ID) : null;
        recipe = RecipeStore.get(requireContext(), id);
        // This also fires when the recipe was deleted through the delete dialog or by a sync
        // change while this screen was on the back stack.
        if (recipe == null) {          // deleted
            close();
            return;
        }
        // The user's scale is kept unless this is the first load or the stored servings changed.
        // Example: stored 4, user picks 6, reload still sees 4, so 6 stays; if the recipe is
        // edited to 2, both reset to 2.
        if (servings <= 0 || recipe.getServings() != baseServings) {
            baseServings = recipe.getServings();
            servings = baseServings;
        }
        bind(getView());
    }

    /**
     * Rebuilds every section from the recipe and servings fields. Hero visibility must be decided
     * before the photo credit, which depends on it.
     */
    private void bind(@NonNull View v) {
        Context ctx = requireContext();
        int accent = ContextCompat.getColor(ctx, R.color.recipe_accent);

        // Hero: photo when there is one, otherwise a large emoji.
        ((TextView) v.findViewById(R.id.tvRecipeHeroEmoji)).setText(recipe.getIcon());
        ImageView hero = v.findViewById(R.id.ivRecipeHero);
        // A local photo file that exists wins; otherwise a preview falls back to the catalog image
        // URL; with neither, only the emoji shows.
        File photo = recipe.getImagePath() != null ? new File(recipe.getImagePath()) : null;
        String heroUrl = previewItem != null ? previewItem.getImageUrl() : null;
        if (photo != null && photo.exists()) {
            hero.setVisibility(View.VISIBLE);
            Glide.with(this).load(photo).centerCrop().into(hero);
        } else if (heroUrl != null && !heroUrl.isEmpty()) {
            hero.setVisibility(View.VISIBLE);
            Glide.with(this).load(heroUrl).centerCrop().into(hero);
        } else {
            hero.setVisibility(View.GONE);
        }

        // Photo credit, shown only together with the hero image.
        TextView creditTv = v.findViewById(R.id.tvRecipePhotoCredit);
        String credit = recipe.getPhotoCredit();
        // Reads the hero visibility set just above, so the credit never appears without a photo.
        boolean showCredit = hero.getVisibility() == View.VISIBLE
                && credit != null && !credit.isEmpty();
        creditTv.setVisibility(showCredit ? View.VISIBLE : View.GONE);
        if (showCredit) creditTv.setText(credit);

        TextView fav = v.findViewById(R.id.btnRecipeFavorite);
        // The favorite button shows one of two star glyphs depending on the flag.
        fav.setText(recipe.isFavorite() ? "\u2b50" : "\u2606");

        ((TextView) v.findViewById(R.id.tvRecipeTitle)).setText(recipe.getTitle());

        TextView catChip = v.findViewById(R.id.tvRecipeCategoryChip);
        if (recipe.getCategory() != null && !recipe.getCategory().isEmpty()) {
            catChip.setVisibility(View.VISIBLE);
            String cat = recipe.getCategory();
            // The stored category key is shown with its emoji and its display name.
            catChip.setText(RecipeUtils.categoryEmoji(cat) + " " + BuiltInNames.display(cat));
            catChip.setBackgroundTintList(ColorStateList.valueOf(accent));
        } else {
            catChip.setVisibility(View.GONE);
        }

        TextView countryChip = v.findViewById(R.id.tvRecipeCountryChip);
        String countryLabel = RecipeUtils.countryLabel(recipe.getCountry());
        // A null label hides the country chip completely.
        countryChip.setVisibility(countryLabel != null ? View.VISIBLE : View.GONE);
        if (countryLabel != null) countryChip.setText(countryLabel);

        TextView diff = v.findViewById(R.id.tvRecipeDifficultyChip);
        String d = recipe.getDifficulty();
        // "hard" maps to red, "medium" to the medium-priority colour, and any other value,
        // including null, to green, both for text and for chip background.
        int tone = "hard".equals(d) ? R.color.fuel_red
                : "medium".equals(d) ? R.color.priority_medium : R.color.fuel_green;
        int bg = "hard".equals(d) ? R.color.fuel_red_container
                : "medium".equals(d) ? R.color.priority_medium_container : R.color.primary_container;
        diff.setText("\ud83d\udcca " + Recipe.difficultyLabel(d));
        diff.setTextColor(ContextCompat.getColor(ctx, tone));
        diff.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(ctx, bg)));

        LinearLayout stats = v.findViewById(R.id.rowRecipeStats);
        // bind runs repeatedly, so old stat cells are removed first; otherwise each rebind would
        // append three more cells.
        stats.removeAllViews();
        // Zero or negative minutes show a dash placeholder instead of a time.
        addStat(stats, "\u23f1", recipe.getPrepMinutes() > 0 ? RecipeUtils.minutesText(recipe.getPrepMinutes()) : "\u2014", AppLanguage.str(R.string.stat_prep));
        addStat(stats, "\ud83d\udd25", recipe.getCookMinutes() > 0 ? RecipeUtils.minutesText(recipe.getCookMinutes()) : "\u2014", AppLanguage.str(R.string.stat_cook));
        addStat(stats, "\u23f3", recipe.getTotalMinutes() > 0 ? RecipeUtils.minutesText(recipe.getTotalMinutes()) : "\u2014", AppLanguage.str(R.string.stat_total));

        TextView by = v.findViewById(R.id.tvRecipeBy);
        // Attribution line: a preview shows the public source, the publisher and the add count; a
        // synced recipe shows who added it and, if different, who last edited it; otherwise the
        // line is hidden.
        if (previewItem != null) {
            StringBuilder s = new StringBuilder(AppLanguage.str(R.string.recipe_from_public));
            if (previewItem.getBy() != null && !previewItem.getBy().isEmpty()) s.append(AppLanguage.str(R.string.recipe_published_by, previewItem.getBy()));
            // The add count is appended only when positive, as a plural string with the count
            // substituted.
            if (previewItem.getAdds() > 0) s.append(AppLanguage.plural(R.plurals.recipe_adds_count, previewItem.getAdds(), previewItem.getAdds()));
            by.setText(s.toString());
            by.setVisibility(View.VISIBLE);
        } else if (recipe.getSyncCreatedBy() != null) {
            // This device's id is compared with member ids so that the current user's own entries
            // are labelled as "you".
            String me = PreferencesManager.getDeviceId(ctx);
            StringBuilder s = new StringBuilder(AppLanguage.str(R.string.recipe_added_by, memberName(recipe.getSyncCreatedByName(), recipe.getSyncCreatedBy(), me)));
            // The last editor is shown only when it differs from the creator, so a recipe edited
            // only by its creator gets a single clause.
            if (recipe.getSyncUpdatedBy() != null
                    && !recipe.getSyncUpdatedBy().equals(recipe.getSyncCreatedBy())) {
                s.append(AppLanguage.str(R.string.recipe_last_edit_by, memberName(recipe.getSyncUpdatedByName(), recipe.getSyncUpdatedBy(), me)));
            }
            by.setText(s.toString());
            by.setVisibility(View.VISIBLE);
        } else {
            by.setVisibility(View.GONE);
        }

        ((TextView) v.findViewById(R.id.tvServings)).setText(
                AppLanguage.plural(R.plurals.servings_people, servings, servings));

        // These two sections are also rebuilt on their own by their row tap handlers, without
        // re-running the rest of bind.
        bindIngredients(v);
        bindSteps(v);

        View notesCard = v.findViewById(R.id.cardRecipeNotes);
        String notes = recipe.getNotes();
        // Whitespace-only notes count as empty and hide the card; shown notes are trimmed.
        if (notes != null && !notes.trim().isEmpty()) {
            notesCard.setVisibility(View.VISIBLE);
            ((TextView) v.findViewById(R.id.tvRecipeNotes)).setText(notes.trim());
        } else {
            notesCard.setVisibility(View.GONE);
        }
    }

    /** The member's name (generic "member" when unnamed), marked as "you" for this device. */
    private static String memberName(String name, String memberId, String me) {
        // memberId must be non-null; both callers check the id for null before calling.
        if (name == null || name.isEmpty()) name = AppLanguage.str(R.string.member);
        return memberId.equals(me) ? AppLanguage.str(R.string.member_you, name) : name;
    }

    /**
     * Adds one stat cell to the row. All cells get weight 1 with zero width, so they share the row
     * evenly.
     */
    private void addStat(LinearLayout row, String emoji, String value, String label) {
        Context ctx = requireContext();
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // DialogStyler.dp converts density-independent sizes to pixels for the padding and corner
        // radius.
        int pad = DialogStyler.dp(ctx, 10);
        cell.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ContextCompat.getColor(ctx, R.color.recipe_container));
        bg.setCornerRadius(DialogStyler.dp(ctx, 14));
        cell.setBackground(bg);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // Only cells after the first get a start margin, so the gap appears between cells but not
        // before the first one.
        if (row.getChildCount() > 0) p.setMarginStart(DialogStyler.dp(ctx, 8));
        row.addView(cell, p);

        TextView em = new TextView(ctx);
        em.setText(emoji);
        em.setTextSize(18);
        em.setGravity(Gravity.CENTER);
        cell.addView(em);

        TextView val = new TextView(ctx);
        val.setText(value);
        val.setTextSize(15);
        val.setTypeface(Typeface.DEFAULT_BOLD);
        val.setTextColor(ContextCompat.getColor(ctx, R.color.recipe_accent));
        val.setGravity(Gravity.CENTER);
        // Time/number value follows the app language's text direction.
        val.setTextDirection(AppLanguage.textDirection(val.getContext()));
        cell.addView(val);

        TextView lbl = new TextView(ctx);
        lbl.setText(label);
        lbl.setTextSize(11.5f);
        lbl.setTextColor(ContextCompat.getColor(ctx, R.color.text_secondary));
        lbl.setGravity(Gravity.CENTER);
        cell.addView(lbl);
    }

    private void changeServings(int delta) {
        if (recipe == null) return;
        // Clamped to 1..99. Example: at 1, minus gives max(1, 0) = 1; at 99, plus gives min(99,
        // 100) = 99. The full bind updates both the servings label and the scaled ingredient
        // amounts.
        servings = Math.max(1, Math.min(99, servings + delta));
        bind(requireView());
    }

    // ------------------------------------------------------------------
    // Ingredients (scaled, tick-offs)
    // ------------------------------------------------------------------

    private void bindIngredients(@NonNull View v) {
        // The title shows the count of all ingredients in a plural string.
        Context ctx = requireContext();
        ((TextView) v.findViewById(R.id.tvRecipeIngredientsTitle)).setText(
                AppLanguage.plural(R.plurals.recipe_ingredients_title, recipe.getIngredients().size(), recipe.getIngredients().size()));
        LinearLayout box = v.findViewById(R.id.containerRecipeIngredients);
        box.removeAllViews();

        // An empty list shows a placeholder line and skips the loop.
        if (recipe.getIngredients().isEmpty()) {
            box.addView(emptyLine(ctx, AppLanguage.str(R.string.recipe_no_ingredients)));
            return;
        }

        for (int i = 0; i < recipe.getIngredients().size(); i++) {
            RecipeIngredient ing = recipe.getIngredients().get(i);
            final int index = i;
            // Tick state is looked up by position in the ingredient list.
            boolean done = checkedIngredients.contains(i);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBaselineAligned(false);
            int pad = DialogStyler.dp(ctx, 9);
            row.setPadding(0, pad, 0, pad);

            TextView tick = new TextView(ctx);
            tick.setGravity(Gravity.CENTER);
            tick.setTextSize(13);
            tick.setTypeface(Typeface.DEFAULT_BOLD);
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            // Ticked items show a filled accent circle with a check mark; unticked items show a
            // white circle with an accent outline.
            if (done) {
                circle.setColor(ContextCompat.getColor(ctx, R.color.recipe_accent));
                tick.setText("\u2713");
                tick.setTextColor(ContextCompat.getColor(ctx, R.color.white));
            } else {
                circle.setColor(ContextCompat.getColor(ctx, R.color.white));
                circle.setStroke(DialogStyler.dp(ctx, 1.5f),
                        ContextCompat.getColor(ctx, R.color.recipe_accent));
            }
            tick.setBackground(circle);
            row.addView(tick, new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 24),
                    DialogStyler.dp(ctx, 24)));

            TextView line = new TextView(ctx);
            // Amounts are scaled from the recipe's stored servings to the currently chosen
            // servings.
            String scaled = RecipeUtils.scaledAmount(ing, recipe.getServings(), servings);
            String text = RecipeUtils.ingredientLine(ing, scaled);
            SpannableString ss = new SpannableString(text);
            // Bold the leading amount part for quick scanning.
            int amountEnd = text.length() - ing.getName().length()
                    - ("حسب الرغبة".equals(ing.getUnit())
                    ? (" (" + BuiltInNames.display(ing.getUnit()) + ")").length() : 0);
            // With no amount prefix amountEnd is 0 or less and no spans are added; ticked lines
            // are never highlighted.
            if (amountEnd > 0 && !done) {
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, amountEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(
                                ContextCompat.getColor(ctx, R.color.recipe_accent)),
                        0, amountEnd, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            line.setText(ss);
            line.setTextSize(15);
            line.setTextColor(ContextCompat.getColor(ctx,
                    done ? R.color.text_tertiary : R.color.text_primary));
            // Ticked lines are struck through in the tertiary colour. Both branches set the strike
            // flag explicitly.
            if (done) line.setPaintFlags(line.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            else line.setPaintFlags(line.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
            line.setGravity(Gravity.START);
            // Item text follows the app language's direction while the
            // layout stays LTR so the tick keeps its side.
            line.setTextDirection(AppLanguage.textDirection(line.getContext()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginStart(DialogStyler.dp(ctx, 12));
            row.addView(line, lp);

            // remove returns false when the index was absent, and then it is added, so one tap
            // toggles the tick. Only the ingredient section is rebuilt.
            row.setOnClickListener(vv -> {
                if (!checkedIngredients.remove(index)) checkedIngredients.add(index);
                bindIngredients(requireView());
            });
            box.addView(row);
        }
    }

    // ------------------------------------------------------------------
    // Steps
    // ------------------------------------------------------------------

    private void bindSteps(@NonNull View v) {
        Context ctx = requireContext();
        List<String> steps = recipe.getSteps();
        // Count only non-empty steps to keep the displayed numbering gapless.
        int total = 0;
        // Null and blank steps are skipped here and in the loop below, so the title count matches
        // the rows shown.
        for (String s : steps) if (s != null && !s.trim().isEmpty()) total++;
        ((TextView) v.findViewById(R.id.tvRecipeStepsTitle)).setText(AppLanguage.plural(R.plurals.recipe_steps_title, total, total));
        LinearLayout box = v.findViewById(R.id.containerRecipeSteps);
        box.removeAllViews();

        // If every step is blank, a placeholder is shown instead of rows.
        if (total == 0) {
            box.addView(emptyLine(ctx, AppLanguage.str(R.string.recipe_no_steps)));
            return;
        }

        // Steps are numbered and tracked by a counter over non-empty steps only,
        // so empty steps leave no gap in the numbering.
        int n = 0;
        for (String st : steps) {
            if (st == null || st.trim().isEmpty()) continue;
            // index is the 0-based position among non-empty steps, used for doneSteps, and number
            // is the 1-based label. Example: ["Boil", "", "Serve"] gives Boil 0/1 and Serve 1/2.
            final int index = n;
            n++;
            final int number = n;
            boolean done = doneSteps.contains(index);

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBaselineAligned(false);
            int pad = DialogStyler.dp(ctx, 10);
            row.setPadding(0, pad, 0, pad);
            // Finished steps are dimmed and show a check on a green badge instead of their number.
            row.setAlpha(done ? 0.45f : 1f);

            TextView num = new TextView(ctx);
            num.setText(done ? "\u2713" : String.valueOf(number));
            num.setGravity(Gravity.CENTER);
            num.setTextSize(13);
            num.setTypeface(Typeface.DEFAULT_BOLD);
            num.setTextColor(ContextCompat.getColor(ctx, R.color.white));
            num.setBackgroundResource(R.drawable.bg_recipe_step_number);
            if (done) num.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, R.color.fuel_green)));
            row.addView(num, new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 28),
                    DialogStyler.dp(ctx, 28)));

            TextView txt = new TextView(ctx);
            txt.setText(st.trim());
            txt.setTextSize(15);
            txt.setLineSpacing(DialogStyler.dp(ctx, 3), 1f);
            txt.setTextColor(ContextCompat.getColor(ctx, R.color.text_primary));
            txt.setGravity(Gravity.START);
            txt.setTextDirection(AppLanguage.textDirection(txt.getContext()));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginStart(DialogStyler.dp(ctx, 12));
            lp.topMargin = DialogStyler.dp(ctx, 3);
            row.addView(txt, lp);

            row.setOnClickListener(vv -> {
                // The same remove-or-add toggle as for ingredients; only the step section is
                // rebuilt.
                if (!doneSteps.remove(index)) doneSteps.add(index);
                bindSteps(requireView());
            });
            box.addView(row);
        }
    }

    /**
     * Builds the muted placeholder line shared by the empty ingredient and step sections.
     */
    private TextView emptyLine(Context ctx, String text) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextColor(ContextCompat.getColor(ctx, R.color.text_tertiary));
        t.setTextSize(14);
        t.setGravity(Gravity.START);
        t.setPadding(0, DialogStyler.dp(ctx, 6), 0, DialogStyler.dp(ctx, 6));
        return t;
    }

    // ------------------------------------------------------------------
    // Plan this week
    // ------------------------------------------------------------------

    private void planThisWeek() {
        if (recipe == null) return;
        Context ctx = requireContext();
        // Map from date key to the planned entry, used to show what is already planned on each
        // offered day.
        Map<String, MealPlanEntry> plan = RecipeStore.planByDate(ctx);
        // Starts from the first day of the current week. start is advanced in place by the loop
        // below.
        Calendar start = RecipeUtils.weekStart(Calendar.getInstance());
        final String today = RecipeUtils.todayKey();

        // keys is final so the dialog's click handler can map the chosen row index back to its
        // date.
        final String[] keys = new String[7];
        String[] labels = new String[7];
        for (int i = 0; i < 7; i++) {
            keys[i] = RecipeUtils.dateKey(start);
            MealPlanEntry existing = plan.get(keys[i]);
            StringBuilder l = new StringBuilder();
            // Today's row gets a prefix; a day that already has a plan shows that recipe's icon
            // and title in brackets.
            l.append(keys[i].equals(today) ? AppLanguage.str(R.string.today_prefix) : "")
                    .append(RecipeUtils.dayLabel(keys[i]));
            if (existing != null) {
                l.append("   (").append(existing.getRecipeIcon()).append(" ")
                        .append(existing.getRecipeTitle()).append(")");
            }
            labels[i] = l.toString();
            // Moves the calendar forward one day, so the seven keys cover consecutive days.
            start.add(Calendar.DATE, 1);
        }

        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.recipe_which_day, recipe.getTitle()))
                .setItems(labels, (d, which) -> {
                    // Stores the current recipe for the chosen date and confirms the day in a
                    // toast.
                    RecipeStore.setPlan(requireContext(), keys[which], recipe);
                    Toast.makeText(requireContext(), AppLanguage.str(R.string.recipe_added_to_day,
                            RecipeUtils.dayLabel(keys[which])), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private void confirmDelete() {
        if (recipe == null) return;
        // When sync is linked, the confirmation uses a different message than the plain
        // cannot-undo text.
        boolean linked = RecipeSyncEngine.isLinked(requireContext());
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.delete_title_named, recipe.getTitle()))
                .setMessage(AppLanguage.str(linked ? R.string.recipe_delete_linked : R.string.cannot_undo_delete))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                    // The image file is removed before the stored record, while the recipe's image
                    // path is still at hand; then the screen closes itself.
                    WalletImageStorage.delete(recipe.getImagePath());
                    RecipeStore.delete(requireContext(), recipe.getId());
                    Toast.makeText(requireContext(), AppLanguage.str(R.string.recipe_deleted), Toast.LENGTH_SHORT).show();
                    close();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }
}
