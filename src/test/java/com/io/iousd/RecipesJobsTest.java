package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Jobs 22–29: the Recipes tab (pager position 1), its meal plan, sharing, catalogue and link. */
@RunWith(RobolectricTestRunner.class)
public class RecipesJobsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;

    // ---- Job 22: browse ----

    @Test
    public void browseSearchesFiltersByChipAndShowsBuiltInNamesInEnglish() {
        AppLanguage.set(ctx, AppLanguage.ENGLISH);
        Recipe salad = recipe("Tabbouleh", "سلطات", "بقدونس");
        salad.setFavorite(true);
        RecipeStore.upsert(ctx, salad);
        RecipeStore.upsert(ctx, recipe("Lentil soup", "شوربات", "lentils"));
        RecipesFragment tab = recipesTab(new Intent());
        View v = tab.requireView();

        assertTrue(text(v, R.id.tvRecipesCount).contains("2"));
        ChipGroup chips = v.findViewById(R.id.chipGroupRecipeCategories);
        assertEquals("\uD83E\uDD57 Salads", chipLabel(chips, 6));
        assertEquals(2, rows(v).getAdapter().getItemCount());

        ((EditText) v.findViewById(R.id.etSearchRecipes)).setText("LENTIL");
        assertEquals(Arrays.asList("Lentil soup"), shownTitles(v));
        ((EditText) v.findViewById(R.id.etSearchRecipes)).setText("");
        ((Chip) chips.getChildAt(6)).setChecked(true);
        assertEquals(Arrays.asList("Tabbouleh"), shownTitles(v));
        assertEquals("\uD83E\uDD57 Salads", ((TextView) row(v, 0).findViewById(R.id.tvRecipeCardCategory)).getText());
        ((Chip) chips.getChildAt(1)).setChecked(true);
        assertEquals(Arrays.asList("Tabbouleh"), shownTitles(v));
        ((Chip) chips.getChildAt(2)).setChecked(true);
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutRecipesEmpty).getVisibility());
        assertEquals(AppLanguage.str(R.string.no_results), text(v, R.id.tvRecipesEmptyTitle));
        ((Chip) chips.getChildAt(0)).setChecked(true);
        row(v, 0).performClick();
        View d = detail().requireView();
        assertEquals("Tabbouleh", text(d, R.id.tvRecipeTitle));
        assertTrue(ingredientLine(d.findViewById(R.id.containerRecipeIngredients)).endsWith(" cup بقدونس"));
    }

    // ---- Job 23: add and edit ----

    @Test
    public void addRecipeWithEveryFieldThenEditKeepsADraft() throws Exception {
        RecipeStore.upsert(ctx, recipe("Pilaf", "غداء", "Bulgur"));
        RecipesFragment tab = recipesTab(new Intent());
        tab.requireView().findViewById(R.id.fabAddRecipe).performClick();
        View e = detail().requireView();
        assertEquals(AppLanguage.str(R.string.new_recipe), text(e, R.id.tvEditorTitle));
        ((EditText) e.findViewById(R.id.etRecipeTitle)).setText("Mujaddara");
        ((EditText) e.findViewById(R.id.etRecipeServings)).setText("6");
        ((EditText) e.findViewById(R.id.etRecipePrep)).setText("10");
        ((EditText) e.findViewById(R.id.etRecipeCook)).setText("40");
        ((ChipGroup) e.findViewById(R.id.chipGroupRecipeIcon)).getChildAt(2).performClick();
        ((ChipGroup) e.findViewById(R.id.chipGroupEditorCategory)).getChildAt(2).performClick();
        ((ChipGroup) e.findViewById(R.id.chipGroupEditorCountry)).getChildAt(1).performClick();
        ((ChipGroup) e.findViewById(R.id.chipGroupEditorDifficulty)).getChildAt(2).performClick();
        ((EditText) e.findViewById(R.id.etRecipeNotes)).setText("With yoghurt");

        ViewGroup ings = e.findViewById(R.id.containerEditorIngredients);
        View first = ings.getChildAt(0);
        first.findViewById(R.id.etIngredientAmount).performClick();
        View picker = dialog().findViewById(R.id.chipGroupAmountWhole);
        ((ChipGroup) picker).getChildAt(0).performClick();
        ((ChipGroup) dialog().findViewById(R.id.chipGroupAmountFraction)).getChildAt(2).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        first.findViewById(R.id.btnIngredientUnit).performClick();
        pick(5);
        ((EditText) first.findViewById(R.id.etIngredientName)).setText("Lentils");
        // The name field suggests the ingredients of my recipes with their usual unit.
        View second = ings.getChildAt(1);
        android.widget.AutoCompleteTextView name = second.findViewById(R.id.etIngredientName);
        ((android.widget.Filterable) name.getAdapter()).getFilter().filter("bul");
        TestApp.await(() -> name.getAdapter().getCount() > 0);
        ListView popup = new ListView(ctx);
        popup.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(popup, null, 0, 0);
        name.setText(name.getAdapter().getItem(0).toString());
        assertEquals("Bulgur", name.getText().toString());

        ViewGroup steps = e.findViewById(R.id.containerEditorSteps);
        ((EditText) steps.getChildAt(0).findViewById(R.id.etStepText)).setText("Fry onions");
        ((EditText) steps.getChildAt(1).findViewById(R.id.etStepText)).setText("Boil lentils");
        steps.getChildAt(1).findViewById(R.id.btnStepUp).performClick();

        e.findViewById(R.id.boxEditorPhoto).performClick();
        pick(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, android.app.Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(photoFile())));
        idle();
        assertEquals(View.VISIBLE, e.findViewById(R.id.ivEditorPhoto).getVisibility());

        e.findViewById(R.id.btnEditorSave).performClick();
        Fragment shown = detail();
        assertTrue(shown instanceof RecipeDetailFragment);
        assertEquals("Mujaddara", text(shown.requireView(), R.id.tvRecipeTitle));
        Recipe saved = null;
        for (Recipe r : RecipeStore.load(ctx)) if (r.getTitle().equals("Mujaddara")) saved = r;
        assertEquals(6, saved.getServings());
        assertEquals(50, saved.getTotalMinutes());
        assertEquals(RecipeUtils.RECIPE_ICONS[2], saved.getIcon());
        assertEquals(RecipeUtils.CATEGORY_NAMES[2], saved.getCategory());
        assertEquals(RecipeUtils.COUNTRY_NAMES[1], saved.getCountry());
        assertEquals("hard", saved.getDifficulty());
        assertEquals("With yoghurt", saved.getNotes());
        assertEquals(Arrays.asList("Boil lentils", "Fry onions"), saved.getSteps());
        RecipeIngredient lentils = saved.getIngredients().get(0);
        assertEquals("1½ " + RecipeUtils.UNITS[4] + " Lentils",
                lentils.getAmount() + " " + lentils.getUnit() + " " + lentils.getName());
        assertEquals(RecipeUtils.UNITS[4], saved.getIngredients().get(1).getUnit());
        assertTrue(new java.io.File(saved.getImagePath()).exists());
        assertTrue(saved.getImagePath().contains("recipe_images"));

        // Edit: an unsaved change survives the screen being recreated, as a draft.
        shown.requireView().findViewById(R.id.btnRecipeEdit).performClick();
        View edit = detail().requireView();
        assertEquals(AppLanguage.str(R.string.edit_recipe), text(edit, R.id.tvEditorTitle));
        ((EditText) edit.findViewById(R.id.etRecipeTitle)).setText("Mujaddara bi rizz");
        controller.pause().stop();
        assertNotNull(ctx.getSharedPreferences("recipe_editor_drafts", 0).getString(saved.getId(), null));
        controller.recreate().start().resume();
        activity = controller.get();
        View restored = detail().requireView();
        assertEquals(View.VISIBLE, restored.findViewById(R.id.layoutEditorDraft).getVisibility());
        assertEquals("Mujaddara bi rizz", text(restored, R.id.etRecipeTitle));
        restored.findViewById(R.id.btnEditorSaveTop).performClick();
        assertEquals("Mujaddara bi rizz", RecipeStore.get(ctx, saved.getId()).getTitle());
        assertNull(ctx.getSharedPreferences("recipe_editor_drafts", 0).getString(saved.getId(), null));
    }

    @Test
    public void editorRefusesAnEmptyName() {
        RecipesFragment tab = recipesTab(new Intent());
        tab.requireView().findViewById(R.id.fabAddRecipe).performClick();
        View e = detail().requireView();
        ((EditText) e.findViewById(R.id.etRecipeServings)).setText("2");
        e.findViewById(R.id.btnEditorSave).performClick();
        idle();
        assertNotNull(((EditText) e.findViewById(R.id.etRecipeTitle)).getError());
        assertTrue(RecipeStore.load(ctx).isEmpty());
        assertTrue(detail() instanceof RecipeEditorFragment);
    }

    // ---- Job 24: view ----

    @Test
    public void viewFromANotificationScalesTicksFavouritesPlansAndDeletes() {
        Recipe r = recipe("Hummus", "مقبلات", "chickpeas");
        RecipeStore.upsert(ctx, r);
        recipesTab(new Intent().putExtra("widget_target", "recipes").putExtra("widget_task_id", r.getId()));
        View d = detail().requireView();
        assertEquals("Hummus", text(d, R.id.tvRecipeTitle));
        ViewGroup ings = d.findViewById(R.id.containerRecipeIngredients);
        assertTrue(ingredientLine(ings).startsWith("\u202a2\u202c"));
        d.findViewById(R.id.btnServingsPlus).performClick();
        assertEquals(AppLanguage.plural(R.plurals.servings_people, 5, 5), text(d, R.id.tvServings));
        assertTrue(ingredientLine(ings).startsWith("\u202a2½\u202c"));
        ((ViewGroup) ings.getChildAt(0)).performClick();
        TextView line = (TextView) ((ViewGroup) ings.getChildAt(0)).getChildAt(1);
        assertTrue((line.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        d.findViewById(R.id.btnRecipeFavorite).performClick();
        assertTrue(RecipeStore.get(ctx, r.getId()).isFavorite());
        assertEquals("\u2b50", text(d, R.id.btnRecipeFavorite));

        d.findViewById(R.id.btnRecipePlan).performClick();
        pick(RecipeUtils.mondayIndex(Calendar.getInstance()));
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()).getRecipeId());
        assertEquals(AppLanguage.str(R.string.recipe_added_to_day, RecipeUtils.dayLabel(RecipeUtils.todayKey())),
                ShadowToast.getTextOfLatestToast());

        d.findViewById(R.id.btnRecipeDelete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(RecipeStore.get(ctx, r.getId()));
        assertNull(detail());
    }

    // ---- Job 25: meal plan ----

    @Test
    public void planADayFromTheWeekRowThenShareTheWeekAndTheMonth() {
        Recipe r = recipe("Kibbeh", "غداء", "burghul");
        RecipeStore.upsert(ctx, r);
        RecipesFragment tab = recipesTab(new Intent());
        View v = tab.requireView();
        ViewGroup week = v.findViewById(R.id.rowWeekPlan);
        week.getChildAt(RecipeUtils.mondayIndex(Calendar.getInstance())).performClick();
        pick(1);
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()).getRecipeId());
        press(DialogInterface.BUTTON_POSITIVE);
        ViewGroup today = (ViewGroup) week.getChildAt(RecipeUtils.mondayIndex(Calendar.getInstance()));
        assertEquals("Kibbeh", ((TextView) today.getChildAt(3)).getText().toString());
        assertTrue(text(v, R.id.tvRecipesCount).contains("Kibbeh"));

        v.findViewById(R.id.btnShareWeek).performClick();
        assertTrue(sharedText().contains(": \uD83C\uDF72 Kibbeh"));

        week.getChildAt(7).performClick();
        Fragment month = detail();
        assertTrue(month instanceof MealPlanMonthFragment);
        ViewGroup root = (ViewGroup) ((ViewGroup) month.requireView()).getChildAt(0);
        assertTrue(allText(root).contains(AppLanguage.plural(R.plurals.meal_month_planned, 1, 1)));
        root.getChildAt(root.getChildCount() - 1).performClick();
        String shared = sharedText();
        assertTrue(shared.startsWith(AppLanguage.str(R.string.meal_month_share_title,
                RecipeUtils.monthName(Calendar.getInstance().get(Calendar.MONTH)),
                Calendar.getInstance().get(Calendar.YEAR))));
        assertTrue(shared.contains(RecipeUtils.dayLabel(RecipeUtils.todayKey()) + ": \uD83C\uDF72 Kibbeh"));
    }

    @Test
    public void theDaySheetKeepsWrittenMealsAndRemovingTheRecipeClearsThePlan() {
        Recipe r = recipe("Kafta", "عشاء", "meat");
        RecipeStore.upsert(ctx, r);
        View v = recipesTab(new Intent()).requireView();
        ViewGroup week = v.findViewById(R.id.rowWeekPlan);
        int today = RecipeUtils.mondayIndex(Calendar.getInstance());
        week.getChildAt(today).performClick();
        pick(1);
        AlertDialog sheet = dialog();
        ((View) withText(sheet.getWindow().getDecorView(), "+").getParent()).performClick();
        pick(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(allText(sheet.getWindow().getDecorView()).contains("Labneh"));
        ((View) withText(sheet.getWindow().getDecorView(), "+").getParent()).performClick();
        pick(0);
        first(dialog().getWindow().getDecorView(), EditText.class).setText("Labneh");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(allText(sheet.getWindow().getDecorView()).contains("Labneh"));
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()).getRecipeId());

        View kafta = withText(sheet.getWindow().getDecorView(), "Kafta");
        withText((View) kafta.getParent().getParent(), "\u2715").performClick();
        idle();
        assertNull(RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()));
        assertTrue(allText(sheet.getWindow().getDecorView()).contains("Labneh"));
        assertEquals("+", ((TextView) ((ViewGroup) week.getChildAt(today)).getChildAt(2)).getText().toString());
    }

    @Test
    public void mealWidgetShowsFourDaysPagesAndOpensTheAppOnTheRightDay() {
        Recipe r = recipe("Fattoush", "سلطات", "bread");
        RecipeStore.upsert(ctx, r);
        RecipeStore.setPlan(ctx, RecipeUtils.todayKey(), r);
        org.robolectric.shadows.ShadowAppWidgetManager widgets =
                shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(com.io.iousd.widget.MealPlanWidgetProvider.class, R.layout.widget_meal_plan);
        View w = widgets.getViewFor(id);
        assertEquals(AppLanguage.str(R.string.meal_today, "\uD83C\uDF72", "Fattoush"), text(w, R.id.widgetMealHeader));
        assertEquals("Fattoush", text(w, R.id.widgetMealDayTitle0));
        assertEquals(AppLanguage.str(R.string.today), text(w, R.id.widgetMealDayName0));
        // A planned day opens its recipe; an empty day opens the meal picker for that date.
        w.findViewById(R.id.widgetMealDay0).performClick();
        recipesTab(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Fattoush", text(detail().requireView(), R.id.tvRecipeTitle));
        w.findViewById(R.id.widgetMealDay1).performClick();
        recipesTab(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pick(1);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.dateKey(day)).getRecipeId());
        assertEquals("Fattoush", text(widgets.getViewFor(id), R.id.widgetMealDayTitle1));

        // The arrows move the page by four days.
        widgets.getViewFor(id).findViewById(R.id.widgetMealNext).performClick();
        idle();
        w = widgets.getViewFor(id);
        day.add(Calendar.DATE, 3);
        assertEquals(day.get(Calendar.DATE) + "/" + (day.get(Calendar.MONTH) + 1), text(w, R.id.widgetMealDayTitle0));
        w.findViewById(R.id.widgetMealPrev).performClick();
        idle();
        assertEquals("Fattoush", text(widgets.getViewFor(id), R.id.widgetMealDayTitle0));

        // The header opens the Recipes tab; the page is redrawn at 00:01.
        widgets.getViewFor(id).findViewById(R.id.widgetMealHeader).performClick();
        recipesTab(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, ((androidx.viewpager2.widget.ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertNull(detail());
        android.app.AlarmManager alarms = (android.app.AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        Calendar at = null;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent tick = a.operation == null ? new Intent() : shadowOf(a.operation).getSavedIntent();
            if (tick.getComponent() != null && tick.getComponent().getClassName().endsWith("MealPlanWidgetProvider")) {
                at = Calendar.getInstance();
                at.setTimeInMillis(a.getTriggerAtMs());
            }
        }
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        assertEquals(RecipeUtils.dateKey(tomorrow) + " 0:1",
                RecipeUtils.dateKey(at) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
    }

    @Test
    public void mealWidgetShowsTheLockPanelWhileRecipesAreLocked() {
        ctx.getSharedPreferences("premium", 0).edit()
                .putString("status_json", "{\"locked_tabs\":[\"recipes\"]}").commit();
        org.robolectric.shadows.ShadowAppWidgetManager widgets =
                shadowOf(android.appwidget.AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(com.io.iousd.widget.MealPlanWidgetProvider.class, R.layout.widget_meal_plan);
        View w = widgets.getViewFor(id);
        assertNull(w.findViewById(R.id.widgetMealHeader));
        assertEquals(AppLanguage.str(R.string.widget_premium_locked_text), text(w, R.id.widgetLockedText));
    }

    // ---- Job 26: share and import ----

    @Test
    public void shareAsTextAndAsACodeThenImportItFromTheLink() throws Exception {
        Recipe r = recipe("Maamoul", "حلويات", "semolina");
        r.setImagePath(copyIntoFiles(photoFile()));
        RecipeStore.upsert(ctx, r);
        recipesTab(new Intent().putExtra("widget_target", "recipes").putExtra("widget_task_id", r.getId()));
        View d = detail().requireView();
        d.findViewById(R.id.btnRecipeShare).performClick();
        pick(0);
        Intent full = sharedIntent();
        assertTrue(full.getStringExtra(Intent.EXTRA_TEXT).startsWith("*\uD83C\uDF72 Maamoul*"));
        assertNotNull(full.getParcelableExtra(Intent.EXTRA_STREAM));
        d.findViewById(R.id.btnRecipeShare).performClick();
        pick(1);
        assertEquals(RecipeUtils.ingredientsText(r), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        d.findViewById(R.id.btnRecipeShare).performClick();
        pick(3);
        TestApp.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && allText(dialog().getWindow().getDecorView()).contains(AppLanguage.str(R.string.recipe_link_ready)));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\n([A-Z0-9]{6})\\n")
                .matcher(allText(dialog().getWindow().getDecorView()));
        assertTrue(m.find());
        String code = m.group(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // The link opens the app, which shows what the code holds and adds it as a new recipe.
        recipesTab(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("iousd://recipe/" + code)));
        TestApp.await(() -> ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
                && allText(dialog().getWindow().getDecorView()).contains("Maamoul"));
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> RecipeStore.load(ctx).size() == 2);
        Recipe copy = RecipeStore.load(ctx).get(1);
        assertEquals("Maamoul", copy.getTitle());
        assertEquals(r.getIngredients().get(0).getName(), copy.getIngredients().get(0).getName());
        assertTrue(!copy.getId().equals(r.getId()) && new java.io.File(copy.getImagePath()).exists());
        assertTrue(!copy.getImagePath().equals(r.getImagePath()));
        TestApp.await(() -> AppLanguage.str(R.string.recipe_added_toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void importRefusesAWrongCodeAndReadsACodeOutOfAPastedLink() {
        recipesTab(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("iousd://recipe/NOPE42")));
        TestApp.await(() -> AppLanguage.str(R.string.code_invalid_or_expired).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(RecipeStore.load(ctx).isEmpty());

        RecipesFragment tab = recipesTab(new Intent());
        tab.requireView().findViewById(R.id.btnRecipesShareMenu).performClick();
        pick(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppLanguage.str(R.string.enter_code), ShadowToast.getTextOfLatestToast());
        tab.requireView().findViewById(R.id.btnRecipesShareMenu).performClick();
        pick(1);
        // Another device shared a recipe; its link is pasted whole, in lower case.
        String code = shareFromAnotherDevice("Sfiha");
        first(dialog().getWindow().getDecorView(), EditText.class)
                .setText("see https://example.org/r?c=" + code.toLowerCase(java.util.Locale.ROOT) + " !");
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> allText(dialog().getWindow().getDecorView()).contains("Sfiha"));
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> RecipeStore.load(ctx).size() == 1);
        assertEquals("Sfiha", RecipeStore.load(ctx).get(0).getTitle());
        assertNull(RecipeStore.load(ctx).get(0).getImagePath());
    }

    // ---- Job 27: online catalogue ----

    @Test
    public void onlineCataloguePagesFiltersSearchesPreviewsAndAddsOneOrSeveral() {
        RecipesFragment tab = recipesTab(new Intent());
        tab.requireView().findViewById(R.id.btnBrowseOnline).performClick();
        View o = detail().requireView();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav).getVisibility());
        RecyclerView rv = o.findViewById(R.id.rvOnlineRecipes);
        TestApp.await(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(AppLanguage.plural(R.plurals.recipes_count, 22, 22) + AppLanguage.str(R.string.tap_recipe_to_view),
                text(o, R.id.tvOnlineCount));
        // Scrolling down near the end fetches the next page of twenty.
        laidOut(rv).scrollBy(0, 3000);
        TestApp.await(() -> rv.getAdapter().getItemCount() == 22 && titles(rv).contains("ليموناضة بالنعنع"));

        ChipGroup categories = o.findViewById(R.id.chipGroupOnlineCategories);
        ChipGroup countries = o.findViewById(R.id.chipGroupOnlineCountries);
        ((Chip) categories.getChildAt(5)).setChecked(true);
        TestApp.await(() -> titles(rv).equals(Arrays.asList("تبولة", "فتوش")));
        ((Chip) categories.getChildAt(0)).setChecked(true);
        ((Chip) countries.getChildAt(5)).setChecked(true);
        TestApp.await(() -> titles(rv).equals(Arrays.asList("قهوة عربية", "شكشوكة", "مسخن", "منسف", "دال بالكاري")));
        ((Chip) countries.getChildAt(0)).setChecked(true);
        ((EditText) o.findViewById(R.id.etSearchOnline)).setText("طحينة");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        TestApp.await(() -> titles(rv).equals(Arrays.asList("حمص بطحينة", "بابا غنوج")));

        // Preview, then add it to my recipes.
        laidOut(rv).findViewHolderForAdapterPosition(0).itemView.performClick();
        View p = detail().requireView();
        assertEquals("حمص بطحينة", text(p, R.id.tvRecipeTitle));
        assertEquals(AppLanguage.str(R.string.recipe_add_to_mine), text(p, R.id.btnRecipePlan));
        p.findViewById(R.id.btnRecipePlan).performClick();
        TestApp.await(() -> AppLanguage.str(R.string.recipe_in_mine_open).equals(text(p, R.id.btnRecipePlan)));
        Recipe hummus = RecipeStore.load(ctx).get(0);
        assertEquals(Integer.valueOf(17), hummus.getCatalogId());
        assertTrue(new java.io.File(hummus.getImagePath()).exists());
        // Back on the list (rebuilt, the search restored) the card is marked as added.
        p.findViewById(R.id.btnRecipeBack).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        View list = detail().requireView();
        RecyclerView cards = list.findViewById(R.id.rvOnlineRecipes);
        TestApp.await(() -> titles(cards).equals(Arrays.asList("حمص بطحينة", "بابا غنوج")));
        assertEquals("\u2705", text(laidOut(cards).findViewHolderForAdapterPosition(0).itemView, R.id.tvRecipeCardFavorite));

        // Several at once: long-press starts selecting; "all" toggles every card not yet added.
        laidOut(cards).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertEquals(AppLanguage.plural(R.plurals.recipes_selected, 1, 1), text(list, R.id.tvOnlineSelectCount));
        list.findViewById(R.id.btnOnlineSelectAll).performClick();
        assertEquals(AppLanguage.str(R.string.choose_recipes), text(list, R.id.tvOnlineSelectCount));
        list.findViewById(R.id.btnOnlineSelectAll).performClick();
        assertEquals(AppLanguage.plural(R.plurals.recipes_selected, 1, 1), text(list, R.id.tvOnlineSelectCount));
        list.findViewById(R.id.btnOnlineAddSelected).performClick();
        TestApp.await(() -> RecipeStore.load(ctx).size() == 2);
        TestApp.await(() -> AppLanguage.plural(R.plurals.recipes_added, 1, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Integer.valueOf(16), RecipeStore.load(ctx).get(1).getCatalogId());
        assertEquals(View.GONE, list.findViewById(R.id.layoutOnlineSelectBar).getVisibility());
    }

    // ---- Job 28: publish ----

    @Test
    public void publishSendsTheRecipeWithItsPhotoForReview() throws Exception {
        Recipe r = recipe("Sfouf", "حلويات", "turmeric");
        r.setImagePath(copyIntoFiles(photoFile()));
        RecipeStore.upsert(ctx, r);
        recipesTab(new Intent().putExtra("widget_target", "recipes").putExtra("widget_task_id", r.getId()));
        detail().requireView().findViewById(R.id.btnRecipeShare).performClick();
        pick(4);
        assertTrue(allText(dialog().getWindow().getDecorView()).contains(
                AppLanguage.str(R.string.catalog_publish_message, "Sfouf", android.os.Build.MODEL)));
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> AppLanguage.str(R.string.catalog_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new java.io.File(r.getImagePath()).exists());
    }

    @Test
    public void aCatalogueCopyIsNotPublishedAgain() {
        Recipe r = recipe("Tabbouleh", "سلطات", "parsley");
        r.setCatalogId(12);
        RecipeStore.upsert(ctx, r);
        recipesTab(new Intent().putExtra("widget_target", "recipes").putExtra("widget_task_id", r.getId()));
        detail().requireView().findViewById(R.id.btnRecipeShare).performClick();
        pick(4);
        assertEquals(AppLanguage.str(R.string.catalog_already_public), ShadowToast.getTextOfLatestToast());
    }

    // ---- Job 29: link across devices ----

    @Test
    public void linkACodeWithAnotherDeviceAndChangesTravelBothWays() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        RecipesFragment tab = recipesTab(new Intent());
        tab.requireView().findViewById(R.id.btnRecipesLink).performClick();
        pick(0);
        first(dialog().getWindow().getDecorView(), EditText.class).setText("Amal");
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> RecipeStore.getLinkId(ctx) > 0
                && allText(dialog().getWindow().getDecorView()).contains(RecipeStore.getLinkCode(ctx)));
        String code = RecipeStore.getLinkCode(ctx);
        int link = RecipeStore.getLinkId(ctx);
        assertEquals("Amal", com.io.iousd.data.local.PreferencesManager.getDeviceDisplayName(ctx));

        // Device B joins with the code and adds a recipe; the push tells this device to fetch it.
        String b = "device-b-" + code;
        assertEquals(link, api(() -> deviceB().recipeJoinLink(code, b, "Bilal")).getLinkId());
        Recipe kunafa = recipe("Kunafa", "حلويات", "cheese");
        syncAsB(link, b, "", kunafa);
        push("recipe_sync", link);
        Recipe got = RecipeStore.get(ctx, kunafa.getId());
        assertEquals("Kunafa", got.getTitle());
        assertEquals("Bilal", got.getSyncCreatedByName());
        idle();
        assertTrue(shownTitles(tab.requireView()).contains("Kunafa"));
        assertTrue(notificationTexts().contains(AppLanguage.str(R.string.recipe_change_added, "Bilal")));
        android.app.Notification added = shadowOf((android.app.NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        recipesTab(shadowOf(added.contentIntent).getSavedIntent());
        assertEquals("Kunafa", text(detail().requireView(), R.id.tvRecipeTitle));

        // A recipe added here reaches device B.
        RecipeStore.upsert(ctx, recipe("Knefeh bread", "فطور", "sesame"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        TestApp.await(() -> titlesSeenBy(link, b).contains("Knefeh bread"));
    }

    @Test
    public void joinByCodeMergesMyRecipesShowsMembersAndUnlinks() {
        com.io.iousd.data.local.PreferencesManager.saveDeviceDisplayName(ctx, "Amal");
        String b = "device-b-" + java.util.UUID.randomUUID();
        com.io.iousd.data.model.WalletLinkResponse made = api(() -> deviceB().recipeCreateLink(b, "Bilal"));
        Recipe manakish = recipe("Manakish", "فطور", "zaatar");
        syncAsB(made.getLinkId(), b, "", manakish);
        Recipe mine = recipe("Foul", "فطور", "beans");
        RecipeStore.upsert(ctx, mine);
        RecipesFragment tab = recipesTab(new Intent());
        View link = tab.requireView().findViewById(R.id.btnRecipesLink);

        // A wrong code is refused.
        link.performClick();
        pick(1);
        first(dialog().getWindow().getDecorView(), EditText.class).setText("ZZZZZZ");
        press(DialogInterface.BUTTON_POSITIVE);
        pick(0);
        TestApp.await(() -> AppLanguage.str(R.string.code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, RecipeStore.getLinkId(ctx));

        link.performClick();
        pick(1);
        first(dialog().getWindow().getDecorView(), EditText.class)
                .setText(" " + made.getCode().substring(0, 3).toLowerCase(java.util.Locale.ROOT) + " " + made.getCode().substring(3));
        press(DialogInterface.BUTTON_POSITIVE);
        pick(0);
        TestApp.await(() -> RecipeStore.get(ctx, manakish.getId()) != null);
        assertEquals(made.getLinkId(), RecipeStore.getLinkId(ctx));
        assertNotNull(RecipeStore.get(ctx, mine.getId()));
        TestApp.await(() -> titlesSeenBy(made.getLinkId(), b).contains("Foul"));

        link.performClick();
        pick(1);
        TestApp.await(() -> allText(dialog().getWindow().getDecorView())
                .contains(AppLanguage.str(R.string.linked_members_title, 2)));
        assertTrue(allText(dialog().getWindow().getDecorView()).contains("Bilal"));
        assertEquals(2, RecipeStore.getMembers(ctx));
        press(DialogInterface.BUTTON_POSITIVE);

        link.performClick();
        pick(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, RecipeStore.getLinkId(ctx));
        assertNotNull(RecipeStore.get(ctx, manakish.getId()));
        TestApp.await(() -> api(() -> deviceB().recipeLinkMembers(made.getLinkId(), b)).getMembers().size() == 1);
    }

    @Test
    public void theBackgroundWorkerBringsAnEditAndBeingRemovedEndsTheLink() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        recipesTab(new Intent());
        String me = com.io.iousd.data.local.PreferencesManager.getDeviceId(ctx);
        com.io.iousd.data.model.WalletLinkResponse made = api(() -> deviceB().recipeCreateLink(me, "Amal"));
        com.io.iousd.util.RecipeSyncEngine.linkLocally(ctx, made.getLinkId(), made.getCode(), false, false);
        String b = "device-b-" + made.getCode();
        api(() -> deviceB().recipeJoinLink(made.getCode(), b, "Bilal"));
        Recipe soup = recipe("Freekeh soup", "شوربات", "freekeh");
        String since = syncAsB(made.getLinkId(), b, "", soup).getNextSince();
        runPeriodicSync();
        assertEquals("Freekeh soup", RecipeStore.get(ctx, soup.getId()).getTitle());

        soup.setTitle("Freekeh soup with chicken");
        syncAsB(made.getLinkId(), b, since, soup);
        runPeriodicSync();
        assertEquals("Freekeh soup with chicken", RecipeStore.get(ctx, soup.getId()).getTitle());
        assertTrue(notificationTexts().contains(AppLanguage.str(R.string.recipe_change_edited, "Bilal")));

        String myKey = null;
        for (com.io.iousd.data.model.TodoListMembersResponse.Member m
                : api(() -> deviceB().recipeLinkMembers(made.getLinkId(), b)).getMembers()) {
            if (!m.isMe()) myKey = m.getKey();
        }
        String key = myKey;
        assertTrue(api(() -> deviceB().memberRemove("remove", "recipe", made.getLinkId(), b, key)).isSuccess());
        runPeriodicSync();
        assertEquals(0, RecipeStore.getLinkId(ctx));
        assertTrue(notificationTexts().contains(AppLanguage.str(R.string.recipe_link_ended_title)));
    }

    @Test
    public void pushesForAnotherLinkAreIgnoredAndAMemberLeavingIsAnnounced() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        String me = com.io.iousd.data.local.PreferencesManager.getDeviceId(ctx);
        com.io.iousd.data.model.WalletLinkResponse made = api(() -> deviceB().recipeCreateLink(me, "Amal"));
        RecipeStore.setLink(ctx, made.getLinkId(), made.getCode(), false);
        String b = "device-b-" + made.getCode();
        api(() -> deviceB().recipeJoinLink(made.getCode(), b, "Bilal"));
        syncAsB(made.getLinkId(), b, "", recipe("Shish barak", "غداء", "yoghurt"));
        push("recipe_sync", made.getLinkId() + 1000);
        assertTrue(RecipeStore.load(ctx).isEmpty());

        android.os.Bundle left = new android.os.Bundle();
        left.putString("from", "123456789");
        left.putString("type", "recipe_member_left");
        left.putString("link_id", String.valueOf(made.getLinkId()));
        left.putString("name", "Bilal");
        left.putString("remaining", "2");
        Robolectric.setupService(com.io.iousd.notification.FirebaseMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(left));
        assertTrue(notificationTexts().contains(AppLanguage.str(R.string.recipe_member_left_title, "Bilal")));
        assertEquals(2, RecipeStore.getMembers(ctx));
    }

    // ---- Helpers ----

    private static Recipe recipe(String title, String category, String... ingredients) {
        Recipe r = Recipe.createNew();
        r.setTitle(title);
        r.setCategory(category);
        List<RecipeIngredient> list = new ArrayList<>();
        for (String name : ingredients) list.add(new RecipeIngredient("2", "كوب", name));
        r.setIngredients(list);
        r.setSteps(new ArrayList<>(Arrays.asList("Mix", "Serve")));
        return r;
    }

    /** Starts the app as the launcher (or a widget/notification) would and opens the Recipes tab. */
    private RecipesFragment recipesTab(Intent intent) {
        // What Android does with the per-app locale App sets: the activity's resources follow it.
        RuntimeEnvironment.setQualifiers("+" + AppLanguage.get(ctx));
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(ctx, MainActivity.class))
                .setup();
        activity = controller.get();
        idle();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        if (nav.getSelectedItemId() != R.id.nav_recipes) nav.setSelectedItemId(R.id.nav_recipes);
        idle();
        return (RecipesFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
    }

    /** A small real PNG, as the gallery would hand one over. */
    private java.io.File photoFile() throws java.io.IOException {
        java.io.File f = java.io.File.createTempFile("photo", ".png", ctx.getCacheDir());
        android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(40, 30,
                android.graphics.Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private Fragment detail() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    /** Lets the main looper run as on a device, frames included (layout, then posted work). */
    private static void idle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String chipLabel(ChipGroup group, int index) {
        return ((Chip) group.getChildAt(index)).getText().toString();
    }

    private static RecyclerView rows(View root) {
        return laidOut(root.findViewById(R.id.rvRecipes));
    }

    private static RecyclerView laidOut(RecyclerView rv) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1600);
        return rv;
    }

    /** The card titles the list holds (each card bound in turn). */
    private static List<String> titles(RecyclerView rv) {
        List<String> titles = new ArrayList<>();
        laidOut(rv);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            laidOut(rv);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.findViewById(R.id.tvRecipeCardTitle) != null) {
                titles.add(text(h.itemView, R.id.tvRecipeCardTitle));
            }
        }
        rv.scrollToPosition(0);
        laidOut(rv);
        return titles;
    }

    private static View row(View root, int position) {
        return rows(root).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> shownTitles(View root) {
        return titles(root.findViewById(R.id.rvRecipes));
    }

    /** The text handed to the share sheet by the last started activity. */
    private String sharedText() {
        return sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
    }

    private static com.io.iousd.data.api.ApiService deviceB() {
        return com.io.iousd.data.api.RetrofitClient.getMainApi();
    }

    private static <T> T api(java.util.concurrent.Callable<retrofit2.Call<T>> call) {
        try {
            return call.call().execute().body();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Device B's sync round: pushes {@code recipes} and returns what the server hands back. */
    private static com.io.iousd.data.model.WalletSyncResponse syncAsB(int link, String device, String since,
                                                                     Recipe... recipes) {
        List<com.io.iousd.data.model.WalletSyncPushRecord> push = new ArrayList<>();
        for (Recipe r : recipes) {
            push.add(new com.io.iousd.data.model.WalletSyncPushRecord(r.getId(), false,
                    com.io.iousd.util.RecipeSyncEngine.shareData(r)));
        }
        return api(() -> deviceB().recipeSync(link, device, "Bilal", since, new com.google.gson.Gson().toJson(push)));
    }

    private static List<String> titlesSeenBy(int link, String device) {
        List<String> titles = new ArrayList<>();
        for (com.io.iousd.data.model.WalletSyncResponse.RecordDto rec : syncAsB(link, device, "").getRecords()) {
            if (rec.getData() != null && rec.getData().has("title")) titles.add(rec.getData().get("title").getAsString());
        }
        return titles;
    }

    /** Runs the periodic recipe sync the app scheduled at start, as WorkManager would. */
    private void runPeriodicSync() throws Exception {
        java.util.UUID id = androidx.work.WorkManager.getInstance(ctx)
                .getWorkInfosForUniqueWork("recipe_sync_periodic").get().get(0).getId();
        androidx.work.testing.TestDriver driver = androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(ctx);
        driver.setAllConstraintsMet(id);
        driver.setPeriodDelayMet(id);
        idle();
    }

    /** A data push as Firebase hands it to the service (the message's extras bundle). */
    private static void push(String type, int link) {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("from", "123456789");
        extras.putString("google.message_id", "0:" + System.nanoTime());
        extras.putString("type", type);
        extras.putString("link_id", String.valueOf(link));
        Robolectric.setupService(com.io.iousd.notification.FirebaseMessagingService.class)
                .onMessageReceived(new com.google.firebase.messaging.RemoteMessage(extras));
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        for (android.app.Notification n : shadowOf((android.app.NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)).replace("\u200F", ""));
        }
        return texts;
    }

    private static TextView withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Device B shares a recipe through the app's own API client; returns its code. */
    private static String shareFromAnotherDevice(String title) {
        okhttp3.MediaType text = okhttp3.MediaType.parse("text/plain");
        try {
            return com.io.iousd.data.api.RetrofitClient.getMainApi().recipeShareCreate(
                    okhttp3.RequestBody.create(text, new com.google.gson.Gson().toJson(
                            com.io.iousd.util.RecipeSyncEngine.shareData(recipe(title, "معجنات", "dough")))),
                    okhttp3.RequestBody.create(text, "device-b-" + title),
                    okhttp3.RequestBody.create(text, "Rana"), null).execute().body().getCode();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent inside the share sheet the app opened last. */
    private Intent sharedIntent() {
        idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private String copyIntoFiles(java.io.File photo) throws java.io.IOException {
        java.io.File dir = new java.io.File(ctx.getFilesDir(), "recipe_images");
        dir.mkdirs();
        java.io.File to = new java.io.File(dir, photo.getName());
        java.nio.file.Files.copy(photo.toPath(), to.toPath());
        return to.getAbsolutePath();
    }

    private static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static String ingredientLine(ViewGroup ingredients) {
        return ((TextView) ((ViewGroup) ingredients.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps item {@code which} of the latest list dialog. */
    private static void pick(int which) {
        ListView list = dialog().getListView();
        shadowOf(list).performItemClick(which);
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }
}
