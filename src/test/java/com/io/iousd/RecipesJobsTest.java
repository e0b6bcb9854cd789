/*
 * Robolectric tests for the Recipes tab: browsing and searching, the editor, a recipe's screen,
 * the meal plan and its widget, sharing and importing by code, the online catalogue, publishing,
 * and the link that syncs recipes between devices. Each test seeds RecipeStore, starts
 * MainActivity through recipesTab with the intent a launcher, widget, notification or deep link
 * would send, and then drives views and dialogs through the small helpers at the end. Device B is
 * played by direct calls to the same API client against the server, and pushes are delivered by
 * calling FirebaseMessagingService directly. The controller and activity fields always refer to
 * the most recent start, because recipesTab and the recreate step replace them.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.data.model.TodoListMembersResponse;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;
import com.io.iousd.notification.FirebaseMessagingService;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.widget.MealPlanWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * The Recipes tab (pager position 1), its meal plan and widget, sharing, the online
 * catalogue and the link across devices, started as Android starts them, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipesJobsTest {

    /**
     * The application context, used for RecipeStore, preferences, system services and files.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Controller of the MainActivity started last; the draft test uses it to drive pause, stop and
     * recreate.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The MainActivity started last; detail(), the share helpers and the result delivery all read
     * from it.
     */
    private MainActivity activity;

    // ---- Browse ----

    @Test
    public void browseSearchesFiltersByChipAndShowsBuiltInNamesInEnglish() {
        // The language has to be set before recipesTab applies it as a resource qualifier,
        // otherwise the English labels would not load.
        AppLanguage.set(ctx, AppLanguage.ENGLISH);
        Recipe salad = recipe("Tabbouleh", "سلطات", "بقدونس");
        salad.setFavorite(true);
        // Tabbouleh is marked as a favourite before it is stored, so the favourites filter below
        // has something to find.
        RecipeStore.upsert(ctx, salad);
        RecipeStore.upsert(ctx, recipe("Lentil soup", "شوربات", "lentils"));
        View v = recipesTab(new Intent()).requireView();
        // The count label shows the number of stored recipes, two here.
        assertTrue(text(v, R.id.tvRecipesCount).contains("2"));
        ChipGroup chips = v.findViewById(R.id.chipGroupRecipeCategories);
        // Chip 6 stands for the category given to Tabbouleh, and its label comes out in English
        // although the stored category is the built-in Arabic name.
        assertEquals("\uD83E\uDD57 Salads", ((Chip) chips.getChildAt(6)).getText().toString());

        set(v, R.id.etSearchRecipes, "LENTIL");
        // Search matches titles regardless of case, so "LENTIL" finds "Lentil soup".
        assertEquals(Arrays.asList("Lentil soup"), titles(v.findViewById(R.id.rvRecipes)));
        set(v, R.id.etSearchRecipes, "");
        ((Chip) chips.getChildAt(6)).setChecked(true);
        // With the search cleared, the category chip alone filters the list down to the salad.
        assertEquals(Arrays.asList("Tabbouleh"), titles(v.findViewById(R.id.rvRecipes)));
        assertEquals("\uD83E\uDD57 Salads", text(card(v.findViewById(R.id.rvRecipes), 0), R.id.tvRecipeCardCategory));
        ((Chip) chips.getChildAt(1)).setChecked(true);
        // Chip 1 also keeps Tabbouleh, and chip 2 keeps no recipe, which brings up the empty state
        // with the no_results title.
        assertEquals(Arrays.asList("Tabbouleh"), titles(v.findViewById(R.id.rvRecipes)));
        ((Chip) chips.getChildAt(2)).setChecked(true);
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutRecipesEmpty).getVisibility());
        assertEquals(AppLanguage.str(R.string.no_results), text(v, R.id.tvRecipesEmptyTitle));

        ((Chip) chips.getChildAt(0)).setChecked(true);
        // Chip 0 brings back the unfiltered list, and tapping the first card opens its screen in
        // the detail pane.
        card(v.findViewById(R.id.rvRecipes), 0).performClick();
        View d = detail().requireView();
        assertEquals("Tabbouleh", text(d, R.id.tvRecipeTitle));
        // The Arabic unit stored in recipe() reads as "cup" on screen in English, while the
        // ingredient name is shown unchanged.
        assertTrue(ingredientLine(d).endsWith(" cup بقدونس"));
    }

    // ---- Add and edit ----

    @Test
    public void addRecipeWithEveryFieldThenEditKeepsADraft() throws Exception {
        // Pilaf is stored first so its Bulgur ingredient, with its unit, can be suggested in the
        // editor, and so the new recipe lands at index 1.
        RecipeStore.upsert(ctx, recipe("Pilaf", "غداء", "Bulgur"));
        recipesTab(new Intent()).requireView().findViewById(R.id.fabAddRecipe).performClick();
        View e = detail().requireView();
        assertEquals(AppLanguage.str(R.string.new_recipe), text(e, R.id.tvEditorTitle));
        set(e, R.id.etRecipeTitle, "Mujaddara");
        set(e, R.id.etRecipeServings, "6");
        set(e, R.id.etRecipePrep, "10");
        set(e, R.id.etRecipeCook, "40");
        set(e, R.id.etRecipeNotes, "With yoghurt");
        // Each chip group gets child 2, except country which gets child 1; the saved values are
        // checked against RecipeUtils at those same indexes.
        int[] groups = {R.id.chipGroupRecipeIcon, R.id.chipGroupEditorCategory, R.id.chipGroupEditorCountry,
                R.id.chipGroupEditorDifficulty};
        for (int g : groups) {
            ((ViewGroup) e.findViewById(g)).getChildAt(g == R.id.chipGroupEditorCountry ? 1 : 2).performClick();
        }

        // Amount from the picker (1 and ½), unit from the list, name typed.
        View first = ((ViewGroup) e.findViewById(R.id.containerEditorIngredients)).getChildAt(0);
        // Tapping the amount field opens the picker dialog instead of the keyboard.
        first.findViewById(R.id.etIngredientAmount).performClick();
        ((ViewGroup) dialog().findViewById(R.id.chipGroupAmountWhole)).getChildAt(0).performClick();
        ((ViewGroup) dialog().findViewById(R.id.chipGroupAmountFraction)).getChildAt(2).performClick();
        // Whole chip 0 and fraction chip 2 together give "1½".
        press(DialogInterface.BUTTON_POSITIVE);
        first.findViewById(R.id.btnIngredientUnit).performClick();
        // Unit list position 5 is saved as RecipeUtils.UNITS[4], so the list has one extra entry
        // ahead of the units.
        pick(5);
        set(first, R.id.etIngredientName, "Lentils");
        // The next name field suggests the ingredients of my recipes, with their usual unit.
        AutoCompleteTextView name = ((ViewGroup) e.findViewById(R.id.containerEditorIngredients)).getChildAt(1)
                .findViewById(R.id.etIngredientName);
        ((Filterable) name.getAdapter()).getFilter().filter("bul");
        // Filtering runs on a background thread, so the test waits until suggestions have arrived.
        TestApp.await(() -> name.getAdapter().getCount() > 0);
        // onItemClick needs an AdapterView, so a ListView holding the same adapter stands in for
        // the dropdown; choosing suggestion 0 also fills in its usual unit.
        ListView popup = new ListView(ctx);
        popup.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(popup, null, 0, 0);
        name.setText(name.getAdapter().getItem(0).toString());

        ViewGroup steps = e.findViewById(R.id.containerEditorSteps);
        set(steps.getChildAt(0), R.id.etStepText, "Fry onions");
        set(steps.getChildAt(1), R.id.etStepText, "Boil lentils");
        // Moving the second step up puts "Boil lentils" first in the saved steps.
        steps.getChildAt(1).findViewById(R.id.btnStepUp).performClick();

        e.findViewById(R.id.boxEditorPhoto).performClick();
        // Photo option 1 launches a pick-for-result; the result is delivered by hand with the Uri
        // of a real PNG.
        pick(1);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
        // The photo is loaded after the result, so the looper has to run before the preview is
        // shown.
        idle();
        assertEquals(View.VISIBLE, e.findViewById(R.id.ivEditorPhoto).getVisibility());

        e.findViewById(R.id.btnEditorSave).performClick();
        View shown = detail().requireView();
        assertEquals("Mujaddara", text(shown, R.id.tvRecipeTitle));
        // New recipes are appended, so the one created here follows Pilaf at index 0.
        Recipe saved = RecipeStore.load(ctx).get(1);
        // Total minutes is prep plus cook, 10 + 40 = 50, and difficulty chip 2 is saved as "hard".
        assertEquals("6 50 " + RecipeUtils.RECIPE_ICONS[2] + RecipeUtils.CATEGORY_NAMES[2]
                        + RecipeUtils.COUNTRY_NAMES[1] + " hard With yoghurt",
                saved.getServings() + " " + saved.getTotalMinutes() + " " + saved.getIcon() + saved.getCategory()
                        + saved.getCountry() + " " + saved.getDifficulty() + " " + saved.getNotes());
        assertEquals(Arrays.asList("Boil lentils", "Fry onions"), saved.getSteps());
        RecipeIngredient lentils = saved.getIngredients().get(0);
        assertEquals("1½ " + RecipeUtils.UNITS[4] + " Lentils",
                lentils.getAmount() + " " + lentils.getUnit() + " " + lentils.getName());
        assertEquals("Bulgur " + RecipeUtils.UNITS[4],
                saved.getIngredients().get(1).getName() + " " + saved.getIngredients().get(1).getUnit());
        // The picked photo is copied into recipe_images under the app's files, so the recipe does
        // not depend on the gallery's file.
        assertTrue(new File(saved.getImagePath()).exists() && saved.getImagePath().contains("recipe_images"));

        // Edit: an unsaved change survives the screen being recreated, as a draft.
        shown.findViewById(R.id.btnRecipeEdit).performClick();
        View edit = detail().requireView();
        assertEquals(AppLanguage.str(R.string.edit_recipe), text(edit, R.id.tvEditorTitle));
        set(edit, R.id.etRecipeTitle, "Mujaddara bi rizz");
        // Stopping the activity writes the unsaved title as a draft keyed by the recipe id in
        // "recipe_editor_drafts".
        controller.pause().stop();
        assertNotNull(ctx.getSharedPreferences("recipe_editor_drafts", 0).getString(saved.getId(), null));
        // recreate() builds a new activity instance, so the activity field has to be refreshed
        // before any view is read.
        controller.recreate().start().resume();
        activity = controller.get();
        View restored = detail().requireView();
        // The restored editor shows the draft banner with the unsaved title filled in.
        assertEquals(View.VISIBLE, restored.findViewById(R.id.layoutEditorDraft).getVisibility());
        assertEquals("Mujaddara bi rizz", text(restored, R.id.etRecipeTitle));
        restored.findViewById(R.id.btnEditorSaveTop).performClick();
        // Saving from the top button stores the title and deletes the draft.
        assertEquals("Mujaddara bi rizz", RecipeStore.get(ctx, saved.getId()).getTitle());
        assertNull(ctx.getSharedPreferences("recipe_editor_drafts", 0).getString(saved.getId(), null));
    }

    @Test
    public void editorRefusesAnEmptyName() {
        // Servings is filled in but the title is left empty, which is the only case checked here.
        recipesTab(new Intent()).requireView().findViewById(R.id.fabAddRecipe).performClick();
        View e = detail().requireView();
        set(e, R.id.etRecipeServings, "2");
        e.findViewById(R.id.btnEditorSave).performClick();
        // The title field gets an error, nothing is stored, and the editor stays open.
        assertNotNull(((EditText) e.findViewById(R.id.etRecipeTitle)).getError());
        assertTrue(RecipeStore.load(ctx).isEmpty());
        assertTrue(detail() instanceof RecipeEditorFragment);
    }

    // ---- View ----

    @Test
    public void viewFromANotificationScalesTicksFavouritesPlansAndDeletes() {
        Recipe r = recipe("Hummus", "مقبلات", "chickpeas");
        RecipeStore.upsert(ctx, r);
        // Opens the recipe with the extras a widget cell or sync notification carries, not by
        // tapping a card.
        View d = opened(r);
        assertEquals("Hummus", text(d, R.id.tvRecipeTitle));
        // The amount "2" is shown wrapped in the two Unicode formatting characters that surround
        // it on screen.
        assertTrue(ingredientLine(d).startsWith("\u202a2\u202c"));
        // One tap moves servings to 5, and the amounts scale with it: 2 becomes 2½, a ratio of
        // 5/4.
        d.findViewById(R.id.btnServingsPlus).performClick();
        assertEquals(AppLanguage.plural(R.plurals.servings_people, 5, 5), text(d, R.id.tvServings));
        assertTrue(ingredientLine(d).startsWith("\u202a2½\u202c"));
        ViewGroup row = (ViewGroup) ((ViewGroup) d.findViewById(R.id.containerRecipeIngredients)).getChildAt(0);
        // Tapping an ingredient row ticks it, which strikes through its text; the row is looked up
        // again because it may be rebuilt.
        row.performClick();
        row = (ViewGroup) ((ViewGroup) d.findViewById(R.id.containerRecipeIngredients)).getChildAt(0);
        assertTrue((((TextView) row.getChildAt(1)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);

        d.findViewById(R.id.btnRecipeFavorite).performClick();
        // The favourite change is written to RecipeStore straight away and the button's label
        // changes with it.
        assertTrue(RecipeStore.get(ctx, r.getId()).isFavorite());
        assertEquals("\u2b50", text(d, R.id.btnRecipeFavorite));

        d.findViewById(R.id.btnRecipePlan).performClick();
        // The day list starts on Monday, so mondayIndex of today picks today, and the plan is
        // saved under todayKey.
        pick(RecipeUtils.mondayIndex(Calendar.getInstance()));
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()).getRecipeId());
        assertEquals(AppLanguage.str(R.string.recipe_added_to_day, RecipeUtils.dayLabel(RecipeUtils.todayKey())),
                ShadowToast.getTextOfLatestToast());

        d.findViewById(R.id.btnRecipeDelete).performClick();
        // Delete asks for confirmation; after OK the recipe is gone and the detail pane is empty.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(RecipeStore.get(ctx, r.getId()));
        assertNull(detail());
    }

    // ---- Meal plan ----

    @Test
    public void planADayFromTheWeekRowThenShareTheWeekAndTheMonth() {
        Recipe r = recipe("Kibbeh", "غداء", "burghul");
        RecipeStore.upsert(ctx, r);
        View v = recipesTab(new Intent()).requireView();
        ViewGroup week = v.findViewById(R.id.rowWeekPlan);
        // The week row also starts on Monday, so this index is today's cell.
        int today = RecipeUtils.mondayIndex(Calendar.getInstance());
        week.getChildAt(today).performClick();
        // Position 1 of the day's list is the one stored recipe, and it is planned as soon as it
        // is picked, before OK closes the sheet.
        pick(1);
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()).getRecipeId());
        press(DialogInterface.BUTTON_POSITIVE);
        // Child 3 of a day cell holds the planned title, and the tab's count label names the
        // recipe too.
        assertEquals("Kibbeh", ((TextView) ((ViewGroup) week.getChildAt(today)).getChildAt(3)).getText().toString());
        assertTrue(text(v, R.id.tvRecipesCount).contains("Kibbeh"));

        v.findViewById(R.id.btnShareWeek).performClick();
        // Each shared day line is the day, a colon, the recipe icon and the title.
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).contains(": \uD83C\uDF72 Kibbeh"));

        // Child 7 follows the seven day cells and opens the month view in the detail pane.
        week.getChildAt(7).performClick();
        Fragment month = detail();
        assertTrue(month instanceof MealPlanMonthFragment);
        ViewGroup root = (ViewGroup) ((ViewGroup) month.requireView()).getChildAt(0);
        // The month summary counts one planned day.
        assertTrue(allText(root).contains(AppLanguage.plural(R.plurals.meal_month_planned, 1, 1)));
        // The last child of the month layout is its share button; the shared text begins with the
        // month and year title and lists today's meal.
        root.getChildAt(root.getChildCount() - 1).performClick();
        String shared = sharedIntent().getStringExtra(Intent.EXTRA_TEXT);
        Calendar now = Calendar.getInstance();
        assertTrue(shared.startsWith(AppLanguage.str(R.string.meal_month_share_title,
                RecipeUtils.monthName(now.get(Calendar.MONTH)), now.get(Calendar.YEAR))));
        assertTrue(shared.contains(RecipeUtils.dayLabel(RecipeUtils.todayKey()) + ": \uD83C\uDF72 Kibbeh"));
    }

    @Test
    public void theDaySheetKeepsWrittenMealsAndRemovingTheRecipeClearsThePlan() {
        RecipeStore.upsert(ctx, recipe("Kafta", "عشاء", "meat"));
        ViewGroup week = recipesTab(new Intent()).requireView().findViewById(R.id.rowWeekPlan);
        int today = RecipeUtils.mondayIndex(Calendar.getInstance());
        // Opens today's sheet and plans Kafta on it; the sheet stays open as a dialog whose views
        // are searched below.
        week.getChildAt(today).performClick();
        pick(1);
        View sheet = dialog().getWindow().getDecorView();
        // An empty written meal is dropped; a written one joins the day beside the recipe.
        ((View) withText(sheet, "+").getParent()).performClick();
        pick(0);
        // OK with empty input adds nothing.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(allText(sheet).contains("Labneh"));
        ((View) withText(sheet, "+").getParent()).performClick();
        pick(0);
        input().setText("Labneh");
        // The written meal joins the day while the recipe stays planned, as the recipe title check
        // below shows.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(allText(sheet).contains("Labneh"));
        assertEquals("Kafta", RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()).getRecipeTitle());

        // Clicks the remove button inside the row two levels above the Kafta label, which takes
        // the recipe off today.
        withText((View) withText(sheet, "Kafta").getParent().getParent(), "\u2715").performClick();
        idle();
        // Removing the recipe clears today's plan entry but the written meal stays, and the week
        // cell's child 2 goes back to "+".
        assertNull(RecipeStore.planByDate(ctx).get(RecipeUtils.todayKey()));
        assertTrue(allText(sheet).contains("Labneh"));
        assertEquals("+", ((TextView) ((ViewGroup) week.getChildAt(today)).getChildAt(2)).getText().toString());
    }

    @Test
    public void mealWidgetShowsFourDaysPagesAndOpensTheAppOnTheRightDay() {
        Recipe r = recipe("Fattoush", "سلطات", "bread");
        RecipeStore.upsert(ctx, r);
        // Plans Fattoush for today before the widget is created, so its first render shows it.
        RecipeStore.setPlan(ctx, RecipeUtils.todayKey(), r);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        int id = widgets.createWidget(MealPlanWidgetProvider.class, R.layout.widget_meal_plan);
        View w = widgets.getViewFor(id);
        // The header names today's meal, and cell 0 is labelled with the today string.
        assertEquals(AppLanguage.str(R.string.meal_today, "\uD83C\uDF72", "Fattoush"), text(w, R.id.widgetMealHeader));
        assertEquals("Fattoush", text(w, R.id.widgetMealDayTitle0));
        assertEquals(AppLanguage.str(R.string.today), text(w, R.id.widgetMealDayName0));
        // A planned day opens its recipe; an empty day opens the meal picker for that date.
        w.findViewById(R.id.widgetMealDay0).performClick();
        // Each widget tap starts MainActivity, and that exact intent is passed to recipesTab.
        recipesTab(startedIntent());
        assertEquals("Fattoush", text(detail().requireView(), R.id.tvRecipeTitle));
        w.findViewById(R.id.widgetMealDay1).performClick();
        recipesTab(startedIntent());
        // Cell 1 is tomorrow and empty, so the meal picker opens; position 1 plans Fattoush on
        // tomorrow's date and the widget redraws cell 1.
        pick(1);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        assertEquals(r.getId(), RecipeStore.planByDate(ctx).get(RecipeUtils.dateKey(day)).getRecipeId());
        assertEquals("Fattoush", text(widgets.getViewFor(id), R.id.widgetMealDayTitle1));

        // The arrows move the page by four days.
        widgets.getViewFor(id).findViewById(R.id.widgetMealNext).performClick();
        idle();
        // Tomorrow plus 3 is today plus 4, the first cell of the next page; that day is empty, so
        // its title shows the date as day/month with the month counted from 1.
        day.add(Calendar.DATE, 3);
        assertEquals(day.get(Calendar.DATE) + "/" + (day.get(Calendar.MONTH) + 1),
                text(widgets.getViewFor(id), R.id.widgetMealDayTitle0));
        widgets.getViewFor(id).findViewById(R.id.widgetMealPrev).performClick();
        idle();
        // Prev goes back four days, so cell 0 is today with Fattoush again.
        assertEquals("Fattoush", text(widgets.getViewFor(id), R.id.widgetMealDayTitle0));

        // The header opens the Recipes tab; the page is redrawn at 00:01.
        widgets.getViewFor(id).findViewById(R.id.widgetMealHeader).performClick();
        recipesTab(startedIntent());
        // The header opens the Recipes tab, pager position 1, with nothing in the detail pane.
        assertEquals(1, ((ViewPager2) activity.findViewById(R.id.view_pager)).getCurrentItem());
        assertNull(detail());
        Calendar at = Calendar.getInstance();
        for (ShadowAlarmManager.ScheduledAlarm a
                : shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Alarms with no PendingIntent are skipped by giving them an empty Intent; only the
            // alarm aimed at MealPlanWidgetProvider sets at.
            Intent tick = a.operation == null ? new Intent() : shadowOf(a.operation).getSavedIntent();
            if (tick.getComponent() != null && tick.getComponent().getClassName().endsWith("MealPlanWidgetProvider")) {
                at.setTimeInMillis(a.getTriggerAtMs());
            }
        }
        // day is moved back 3 to tomorrow, the date whose 00:01 the redraw alarm must be set for.
        day.add(Calendar.DATE, -3);
        assertEquals(RecipeUtils.dateKey(day) + " 0:1",
                RecipeUtils.dateKey(at) + " " + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE));
    }

    @Test
    public void mealWidgetShowsTheLockPanelWhileRecipesAreLocked() {
        // The status JSON lists recipes as a locked tab, so the widget renders its lock panel
        // instead of the header.
        ctx.getSharedPreferences("premium", 0).edit()
                .putString("status_json", "{\"locked_tabs\":[\"recipes\"]}").commit();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        View w = widgets.getViewFor(widgets.createWidget(MealPlanWidgetProvider.class, R.layout.widget_meal_plan));
        assertNull(w.findViewById(R.id.widgetMealHeader));
        assertEquals(AppLanguage.str(R.string.widget_premium_locked_text), text(w, R.id.widgetLockedText));
    }

    // ---- Share and import ----

    @Test
    public void shareAsTextAndAsACodeThenImportItFromTheLink() throws Exception {
        Recipe r = recipe("Maamoul", "حلويات", "semolina");
        // A real image under recipe_images lets the full share attach a file stream.
        r.setImagePath(copyIntoFiles(photoFile()));
        RecipeStore.upsert(ctx, r);
        View d = opened(r);
        d.findViewById(R.id.btnRecipeShare).performClick();
        // Option 0 shares the full recipe with its photo, and option 1 shares exactly
        // ingredientsText.
        pick(0);
        Intent full = sharedIntent();
        assertTrue(full.getStringExtra(Intent.EXTRA_TEXT).startsWith("*\uD83C\uDF72 Maamoul*"));
        assertNotNull(full.getParcelableExtra(Intent.EXTRA_STREAM));
        d.findViewById(R.id.btnRecipeShare).performClick();
        pick(1);
        assertEquals(RecipeUtils.ingredientsText(r), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));

        d.findViewById(R.id.btnRecipeShare).performClick();
        // Option 3 uploads the recipe and shows a code; allText ends each text with a newline, so
        // a six-character code alone in its TextView matches the pattern.
        pick(3);
        TestApp.await(() -> dialogText().contains(AppLanguage.str(R.string.recipe_link_ready)));
        Matcher m = Pattern.compile("\n([A-Z0-9]{6})\n").matcher(dialogText());
        assertTrue(m.find());
        String code = m.group(1);
        // OK shares text that contains the code.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sharedIntent().getStringExtra(Intent.EXTRA_TEXT).contains(code));

        // The link opens the app, which shows what the code holds and adds it as a new recipe.
        recipesTab(new Intent(Intent.ACTION_VIEW, Uri.parse("iousd://recipe/" + code)));
        TestApp.await(() -> dialogText().contains("Maamoul"));
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> RecipeStore.load(ctx).size() == 2);
        Recipe copy = RecipeStore.load(ctx).get(1);
        assertEquals("Maamoul semolina", copy.getTitle() + " " + copy.getIngredients().get(0).getName());
        // The import is a new recipe with its own id and its own copy of the image file.
        assertFalse(copy.getId().equals(r.getId()) || copy.getImagePath().equals(r.getImagePath()));
        assertTrue(new File(copy.getImagePath()).exists());
        awaitToast(AppLanguage.str(R.string.recipe_added_toast));
    }

    @Test
    public void importRefusesAWrongCodeAndReadsACodeOutOfAPastedLink() {
        // An unknown code is refused with a toast and nothing is stored.
        recipesTab(new Intent(Intent.ACTION_VIEW, Uri.parse("iousd://recipe/NOPE42")));
        awaitToast(AppLanguage.str(R.string.code_invalid_or_expired));
        assertTrue(RecipeStore.load(ctx).isEmpty());

        View v = recipesTab(new Intent()).requireView();
        v.findViewById(R.id.btnRecipesShareMenu).performClick();
        pick(1);
        // Option 1 of the share menu asks for a code; OK with no input shows the enter_code toast.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppLanguage.str(R.string.enter_code), ShadowToast.getTextOfLatestToast());
        v.findViewById(R.id.btnRecipesShareMenu).performClick();
        pick(1);
        // Another device shared a recipe; its link is pasted whole, in lower case.
        String code = shareFromAnotherDevice("Sfiha");
        // The code sits in lower case inside a pasted link followed by more text, and the import
        // still finds it.
        input().setText("see https://example.org/r?c=" + code.toLowerCase(Locale.ROOT) + " !");
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> dialogText().contains("Sfiha"));
        press(DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> RecipeStore.load(ctx).size() == 1);
        assertEquals("Sfiha", RecipeStore.load(ctx).get(0).getTitle());
        // The other device shared no photo (the image part is null), so the import has no image
        // path.
        assertNull(RecipeStore.load(ctx).get(0).getImagePath());
    }

    // ---- Online catalogue ----

    @Test
    public void onlineCataloguePagesFiltersSearchesPreviewsAndAddsOneOrSeveral() {
        recipesTab(new Intent()).requireView().findViewById(R.id.btnBrowseOnline).performClick();
        View o = detail().requireView();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav).getVisibility());
        RecyclerView rv = o.findViewById(R.id.rvOnlineRecipes);
        // The first page holds 20 of the 22 catalogue recipes, and the count label adds a tap
        // hint.
        TestApp.await(() -> rv.getAdapter().getItemCount() == 20);
        assertEquals(AppLanguage.plural(R.plurals.recipes_count, 22, 22) + AppLanguage.str(R.string.tap_recipe_to_view),
                text(o, R.id.tvOnlineCount));
        // Scrolling down near the end fetches the next page.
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
        set(o, R.id.etSearchOnline, "طحينة");
        // The search is delayed while typing, so the clock is moved 500 ms forward before results
        // are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestApp.await(() -> titles(rv).equals(Arrays.asList("حمص بطحينة", "بابا غنوج")));

        // Preview, then add it to my recipes.
        card(rv, 0).performClick();
        View p = detail().requireView();
        assertEquals("حمص بطحينة", text(p, R.id.tvRecipeTitle));
        assertEquals(AppLanguage.str(R.string.recipe_add_to_mine), text(p, R.id.btnRecipePlan));
        // In a preview the plan button turns into add-to-mine; after adding, it offers to open the
        // recipe instead.
        p.findViewById(R.id.btnRecipePlan).performClick();
        TestApp.await(() -> AppLanguage.str(R.string.recipe_in_mine_open).equals(text(p, R.id.btnRecipePlan)));
        Recipe hummus = RecipeStore.load(ctx).get(0);
        // The added copy records catalogue id 17 and has its image downloaded into a local file.
        assertEquals(Integer.valueOf(17), hummus.getCatalogId());
        assertTrue(new File(hummus.getImagePath()).exists());
        // Back on the list (rebuilt, the search restored) the card is marked as added.
        p.findViewById(R.id.btnRecipeBack).performClick();
        // Going back rebuilds the list, restoring the search after the same 500 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View list = detail().requireView();
        RecyclerView cards = list.findViewById(R.id.rvOnlineRecipes);
        TestApp.await(() -> titles(cards).equals(Arrays.asList("حمص بطحينة", "بابا غنوج")));
        // The card already added shows a different mark in its favourite slot.
        assertEquals("\u2705", text(card(cards, 0), R.id.tvRecipeCardFavorite));

        // Several at once: long-press starts selecting; "all" toggles every card not yet added.
        card(cards, 1).performLongClick();
        String one = AppLanguage.plural(R.plurals.recipes_selected, 1, 1);
        assertEquals(one, text(list, R.id.tvOnlineSelectCount));
        // Card 1 is the only card not yet added and is already selected, so the first "all" clears
        // the selection; the second selects it again.
        list.findViewById(R.id.btnOnlineSelectAll).performClick();
        assertEquals(AppLanguage.str(R.string.choose_recipes), text(list, R.id.tvOnlineSelectCount));
        list.findViewById(R.id.btnOnlineSelectAll).performClick();
        assertEquals(one, text(list, R.id.tvOnlineSelectCount));
        list.findViewById(R.id.btnOnlineAddSelected).performClick();
        // Adding the selection stores catalogue id 16 and closes the selection bar.
        TestApp.await(() -> RecipeStore.load(ctx).size() == 2);
        awaitToast(AppLanguage.plural(R.plurals.recipes_added, 1, 1));
        assertEquals(Integer.valueOf(16), RecipeStore.load(ctx).get(1).getCatalogId());
        assertEquals(View.GONE, list.findViewById(R.id.layoutOnlineSelectBar).getVisibility());
    }

    // ---- Publish ----

    @Test
    public void publishSendsTheRecipeWithItsPhotoForReview() throws Exception {
        Recipe r = recipe("Sfouf", "حلويات", "turmeric");
        r.setImagePath(copyIntoFiles(photoFile()));
        RecipeStore.upsert(ctx, r);
        opened(r).findViewById(R.id.btnRecipeShare).performClick();
        // Option 4 publishes; the confirmation names the recipe and the device model.
        pick(4);
        assertTrue(dialogText().contains(AppLanguage.str(R.string.catalog_publish_message, "Sfouf", Build.MODEL)));
        press(DialogInterface.BUTTON_POSITIVE);
        awaitToast(AppLanguage.str(R.string.catalog_sent));
        // Sending it for review leaves the local photo in place.
        assertTrue(new File(r.getImagePath()).exists());
    }

    @Test
    public void aCatalogueCopyIsNotPublishedAgain() {
        Recipe r = recipe("Tabbouleh", "سلطات", "parsley");
        // A recipe with a catalogue id came from the catalogue, so publishing is refused with a
        // toast.
        r.setCatalogId(12);
        RecipeStore.upsert(ctx, r);
        opened(r).findViewById(R.id.btnRecipeShare).performClick();
        pick(4);
        assertEquals(AppLanguage.str(R.string.catalog_already_public), ShadowToast.getTextOfLatestToast());
    }

    // ---- Link across devices ----

    @Test
    public void linkACodeWithAnotherDeviceAndChangesTravelBothWays() throws Exception {
        // Permission to post is granted first so the sync notifications checked below can be
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        RecipesFragment tab = recipesTab(new Intent());
        tab.requireView().findViewById(R.id.btnRecipesLink).performClick();
        // Option 0 creates a link: the first OK saves the device name, the second confirms
        // creating the link.
        pick(0);
        input().setText("Amal");
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // The link is ready once it has an id above 0 and its code is on screen.
        TestApp.await(() -> RecipeStore.getLinkId(ctx) > 0 && dialogText().contains(RecipeStore.getLinkCode(ctx)));
        String code = RecipeStore.getLinkCode(ctx);
        int link = RecipeStore.getLinkId(ctx);
        assertEquals("Amal", PreferencesManager.getDeviceDisplayName(ctx));

        // Device B joins with the code and adds a recipe; the push tells this device to fetch it.
        String b = "device-b-" + code;
        // Device B's id is built from the code so each run uses a different device.
        assertEquals(link, api(() -> server().recipeJoinLink(code, b, "Bilal")).getLinkId());
        Recipe kunafa = recipe("Kunafa", "حلويات", "cheese");
        syncAsB(link, b, "", kunafa);
        // The push makes this device sync at once, bringing Kunafa with its creator's name.
        push(pushData("recipe_sync", link));
        assertEquals("Kunafa Bilal", RecipeStore.get(ctx, kunafa.getId()).getTitle() + " "
                + RecipeStore.get(ctx, kunafa.getId()).getSyncCreatedByName());
        idle();
        assertTrue(titles(tab.requireView().findViewById(R.id.rvRecipes)).contains("Kunafa"));
        assertTrue(notificationTitles().contains(AppLanguage.str(R.string.recipe_change_added, "Bilal")));
        Notification added = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's content intent opens that recipe's screen.
        recipesTab(shadowOf(added.contentIntent).getSavedIntent());
        assertEquals("Kunafa", text(detail().requireView(), R.id.tvRecipeTitle));

        // A recipe added here reaches device B, its photo uploaded to the link.
        Recipe bread = recipe("Knefeh bread", "فطور", "sesame");
        bread.setImagePath(copyIntoFiles(photoFile()));
        RecipeStore.upsert(ctx, bread);
        // 400 ms lets the upload scheduled after the local save run before device B syncs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        TestApp.await(() -> seenBy(link, b).containsKey("Knefeh bread")
                && seenBy(link, b).get("Knefeh bread").has("image_url"));
        String url = seenBy(link, b).get("Knefeh bread").get("image_url").getAsString();
        // The image URL device B sees must download successfully; the URL is the failure message.
        assertTrue(url, new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build())
                .execute().isSuccessful());
    }

    @Test
    public void joinByCodeMergesMyRecipesShowsMembersAndUnlinks() {
        PreferencesManager.saveDeviceDisplayName(ctx, "Amal");
        // A random id keeps device B different between runs.
        String b = "device-b-" + UUID.randomUUID();
        // Device B creates the link and syncs Manakish first, so joining has remote recipes to
        // bring in.
        WalletLinkResponse made = api(() -> server().recipeCreateLink(b, "Bilal"));
        Recipe manakish = recipe("Manakish", "فطور", "zaatar");
        syncAsB(made.getLinkId(), b, "", manakish);
        Recipe mine = recipe("Foul", "فطور", "beans");
        RecipeStore.upsert(ctx, mine);
        View link = recipesTab(new Intent()).requireView().findViewById(R.id.btnRecipesLink);

        // A wrong code is refused.
        link.performClick();
        // Option 1 joins by code; after OK, option 0 of the next list is chosen, and a wrong code
        // gives code_wrong and no link.
        pick(1);
        input().setText("ZZZZZZ");
        press(DialogInterface.BUTTON_POSITIVE);
        pick(0);
        awaitToast(AppLanguage.str(R.string.code_wrong));
        assertEquals(0, RecipeStore.getLinkId(ctx));

        link.performClick();
        pick(1);
        String code = made.getCode();
        // The code is typed with a leading space, its first half in lower case and a space in the
        // middle, and joining still works.
        input().setText(" " + code.substring(0, 3).toLowerCase(Locale.ROOT) + " " + code.substring(3));
        press(DialogInterface.BUTTON_POSITIVE);
        pick(0);
        // Joining brings Manakish here, keeps Foul, and sends Foul to device B.
        TestApp.await(() -> RecipeStore.get(ctx, manakish.getId()) != null);
        assertEquals(made.getLinkId(), RecipeStore.getLinkId(ctx));
        assertNotNull(RecipeStore.get(ctx, mine.getId()));
        TestApp.await(() -> seenBy(made.getLinkId(), b).containsKey("Foul"));

        link.performClick();
        // Once linked, option 1 lists the members: two, including Bilal, a number also stored
        // locally.
        pick(1);
        TestApp.await(() -> dialogText().contains(AppLanguage.str(R.string.linked_members_title, 2)));
        assertTrue(dialogText().contains("Bilal"));
        assertEquals(2, RecipeStore.getMembers(ctx));
        press(DialogInterface.BUTTON_POSITIVE);

        link.performClick();
        // Option 3 unlinks after confirmation; the link id goes back to 0, synced recipes stay,
        // and the server keeps only device B.
        pick(3);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, RecipeStore.getLinkId(ctx));
        assertNotNull(RecipeStore.get(ctx, manakish.getId()));
        TestApp.await(() -> api(() -> server().recipeLinkMembers(made.getLinkId(), b)).getMembers().size() == 1);
    }

    @Test
    public void theBackgroundWorkerBringsAnEditAndBeingRemovedEndsTheLink() throws Exception {
        // Starting the app schedules the periodic sync that runPeriodicSync runs.
        recipesTab(new Intent());
        WalletLinkResponse made = linkedWithB();
        RecipeSyncEngine.linkLocally(ctx, made.getLinkId(), made.getCode(), false, false);
        String b = "device-b-" + made.getCode();
        Recipe soup = recipe("Freekeh soup", "شوربات", "freekeh");
        // nextSince from this round is the cursor device B passes later, so its next push counts
        // as an edit.
        String since = syncAsB(made.getLinkId(), b, "", soup).getNextSince();
        runPeriodicSync();
        assertEquals("Freekeh soup", RecipeStore.get(ctx, soup.getId()).getTitle());

        soup.setTitle("Freekeh soup with chicken");
        syncAsB(made.getLinkId(), b, since, soup);
        runPeriodicSync();
        assertEquals("Freekeh soup with chicken", RecipeStore.get(ctx, soup.getId()).getTitle());
        // The edit arrives through the worker and is announced with an edited notification naming
        // Bilal.
        assertTrue(notificationTitles().contains(AppLanguage.str(R.string.recipe_change_edited, "Bilal")));

        String key = null;
        TodoListMembersResponse members = api(() -> server().recipeLinkMembers(made.getLinkId(), b));
        for (TodoListMembersResponse.Member m : members.getMembers()) {
            // From device B's view the one member that is not B is this device, and its key is
            // what gets removed.
            if (!m.isMe()) key = m.getKey();
        }
        String mine = key;
        assertTrue(api(() -> server().memberRemove("remove", "recipe", made.getLinkId(), b, mine)).isSuccess());
        // The next sync finds this device removed, ends the link locally and notifies.
        runPeriodicSync();
        assertEquals(0, RecipeStore.getLinkId(ctx));
        assertTrue(notificationTitles().contains(AppLanguage.str(R.string.recipe_link_ended_title)));
    }

    @Test
    public void pushesForAnotherLinkAreIgnoredAndAMemberLeavingIsAnnounced() {
        WalletLinkResponse made = linkedWithB();
        RecipeStore.setLink(ctx, made.getLinkId(), made.getCode(), false);
        syncAsB(made.getLinkId(), "device-b-" + made.getCode(), "", recipe("Shish barak", "غداء", "yoghurt"));
        // A recipe_sync push with a link id 1000 above this device's is ignored, so nothing is
        // fetched.
        push(pushData("recipe_sync", made.getLinkId() + 1000));
        assertTrue(RecipeStore.load(ctx).isEmpty());

        Bundle left = pushData("recipe_member_left", made.getLinkId());
        left.putString("name", "Bilal");
        // The remaining count in the push is stored as the member count.
        left.putString("remaining", "2");
        push(left);
        assertTrue(notificationTitles().contains(AppLanguage.str(R.string.recipe_member_left_title, "Bilal")));
        assertEquals(2, RecipeStore.getMembers(ctx));
    }

    // ---- Helpers ----

    private static Recipe recipe(String title, String category, String ingredient) {
        // Each recipe gets a fresh id from createNew, one ingredient with amount "2" and two
        // steps.
        Recipe r = Recipe.createNew();
        r.setTitle(title);
        r.setCategory(category);
        r.setIngredients(new ArrayList<>(Arrays.asList(new RecipeIngredient("2", "كوب", ingredient))));
        r.setSteps(new ArrayList<>(Arrays.asList("Mix", "Serve")));
        return r;
    }

    /** Starts the app as the launcher, a widget or a notification would, and opens the Recipes tab. */
    private RecipesFragment recipesTab(Intent intent) {
        // What Android does with the per-app locale App sets: the activity's resources follow it.
        RuntimeEnvironment.setQualifiers("+" + AppLanguage.get(ctx));
        // setClass targets MainActivity while keeping the action, data and extras; setup() runs
        // create through resume.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(ctx, MainActivity.class)).setup();
        activity = controller.get();
        idle();
        BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        // Selecting only when not already selected avoids reselecting the tab when a start intent
        // opened it.
        if (nav.getSelectedItemId() != R.id.nav_recipes) nav.setSelectedItemId(R.id.nav_recipes);
        idle();
        // ViewPager2 tags its fragments "f" plus the item id, so "f1" is the fragment at position
        // 1.
        return (RecipesFragment) activity.getSupportFragmentManager().findFragmentByTag("f1");
    }

    /** The recipe's screen, opened as its meal-widget cell or sync notification opens it. */
    private View opened(Recipe r) {
        recipesTab(new Intent().putExtra("widget_target", "recipes").putExtra("widget_task_id", r.getId()));
        return detail().requireView();
    }

    /**
     * Runs the looper first so pending transactions land before the pane is read.
     */
    private Fragment detail() {
        idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
    }

    /** Lets the main looper run as on a device, frames included (layout, then posted work). */
    private static void idle() {
        // Three short steps let a layout frame and the work it posts each run in turn, which one
        // long idle may not.
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Throws ClassCastException if id is not an EditText.
     */
    private static void set(View root, int id, String value) {
        ((EditText) root.findViewById(id)).setText(value);
    }

    /**
     * Child 1 of the first ingredient row holds the amount, unit and name.
     */
    private static String ingredientLine(View recipeScreen) {
        ViewGroup lines = recipeScreen.findViewById(R.id.containerRecipeIngredients);
        return ((TextView) ((ViewGroup) lines.getChildAt(0)).getChildAt(1)).getText().toString();
    }

    /**
     * Measures and lays out at a fixed 1080 by 1600 px so view holders are bound; without a layout
     * pass, findViewHolderForAdapterPosition finds nothing.
     */
    private static RecyclerView laidOut(RecyclerView rv) {
        idle();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1600);
        return rv;
    }

    private static View card(RecyclerView rv, int position) {
        // Throws NullPointerException when position is not laid out within the 1600 px.
        return laidOut(rv).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The card titles the list holds (each card bound in turn). */
    private static List<String> titles(RecyclerView rv) {
        // Scrolls to each position so every card gets bound; holders without a title view are
        // skipped, so the result can be shorter than getItemCount().
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            RecyclerView.ViewHolder h = laidOut(rv).findViewHolderForAdapterPosition(i);
            if (h != null && h.itemView.findViewById(R.id.tvRecipeCardTitle) != null) {
                titles.add(text(h.itemView, R.id.tvRecipeCardTitle));
            }
        }
        // Scrolls back to the top so the next card() call finds position 0.
        rv.scrollToPosition(0);
        laidOut(rv);
        return titles;
    }

    /** A small real PNG, as the gallery would hand one over. */
    private File photoFile() throws IOException {
        File f = File.createTempFile("photo", ".png", ctx.getCacheDir());
        // A 40 by 30 single-colour bitmap, compressed to a real PNG that the app can decode.
        Bitmap bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * Files.copy fails if the target exists; names from createTempFile are unique, so each call
     * gets a new file.
     */
    private String copyIntoFiles(File photo) throws IOException {
        File dir = new File(ctx.getFilesDir(), "recipe_images");
        dir.mkdirs();
        File to = new File(dir, photo.getName());
        Files.copy(photo.toPath(), to.toPath());
        return to.getAbsolutePath();
    }

    private static Intent startedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The intent inside the share sheet the app opened last. */
    private static Intent sharedIntent() {
        // Idles first so the share click's posted work has started the chooser.
        idle();
        Intent chooser = startedIntent();
        // Fails when the last started activity is not a chooser, so a share that went straight to
        // an app is caught.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the dialog on screen, or "" when none is showing. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Lets await lambdas poll safely before any dialog is shown or after it closes.
        return d == null || !d.isShowing() ? "" : allText(d.getWindow().getDecorView());
    }

    private static EditText input() {
        // The first EditText in the dialog's view tree, depth first.
        return first(dialog().getWindow().getDecorView(), EditText.class);
    }

    /** Taps item {@code which} of the latest list dialog. */
    private static void pick(int which) {
        // Works only when the latest dialog is an AlertDialog with a list.
        shadowOf(dialog().getListView()).performItemClick(which);
        idle();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void awaitToast(String text) {
        TestApp.await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static String allText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static TextView withText(View v, String text) {
        // Depth first, the first TextView whose whole text equals text; null when none matches.
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? (TextView) v
                : firstChild(v, c -> withText(c, text));
    }

    private static <T extends View> T first(View v, Class<T> type) {
        return type.isInstance(v) ? type.cast(v) : firstChild(v, c -> first(c, type));
    }

    private static <T> T firstChild(View v, java.util.function.Function<View, T> find) {
        // Children are searched in order, and the first non-null result wins; a view that is not a
        // ViewGroup gives null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find.apply(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // Device B: another device id talking to the stand-in through the app's own API client.

    private static ApiService server() {
        // The app's own API client, so device B calls the same server the app uses.
        return RetrofitClient.getMainApi();
    }

    private static <T> T api(Callable<Call<T>> call) {
        try {
            // Runs the call synchronously on the test thread; body() is null on an error status,
            // and any exception becomes an AssertionError so it can be used inside lambdas.
            return call.call().execute().body();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A link made by this device that device B ("Bilal") has joined. */
    private WalletLinkResponse linkedWithB() {
        // This device creates the link under its own id and device B joins, without going through
        // the UI.
        WalletLinkResponse made = api(() -> server().recipeCreateLink(PreferencesManager.getDeviceId(ctx), "Amal"));
        api(() -> server().recipeJoinLink(made.getCode(), "device-b-" + made.getCode(), "Bilal"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return made;
    }

    /** Device B's sync round: pushes {@code recipes} and returns what the server hands back. */
    private static WalletSyncResponse syncAsB(int link, String device, String since, Recipe... recipes) {
        List<WalletSyncPushRecord> push = new ArrayList<>();
        // Each recipe is sent as the data shareData builds for it, the format the app itself
        // sends.
        for (Recipe r : recipes) push.add(new WalletSyncPushRecord(r.getId(), false, RecipeSyncEngine.shareData(r)));
        return api(() -> server().recipeSync(link, device, "Bilal", since, new Gson().toJson(push)));
    }

    /** The recipes device B gets from a full sync, by title. */
    private static Map<String, JsonObject> seenBy(int link, String device) {
        Map<String, JsonObject> seen = new HashMap<>();
        // An empty since asks for every record; records without data or a title are left out.
        for (WalletSyncResponse.RecordDto rec : syncAsB(link, device, "").getRecords()) {
            if (rec.getData() != null && rec.getData().has("title")) seen.put(rec.getData().get("title").getAsString(), rec.getData());
        }
        return seen;
    }

    private static String shareFromAnotherDevice(String title) {
        MediaType text = MediaType.parse("text/plain");
        // Posts a multipart share as another device, with no image part, and returns the code the
        // server gives.
        return api(() -> server().recipeShareCreate(
                RequestBody.create(text, new Gson().toJson(RecipeSyncEngine.shareData(recipe(title, "معجنات", "dough")))),
                RequestBody.create(text, "device-b-" + title), RequestBody.create(text, "Rana"), null)).getCode();
    }

    /** Runs the periodic recipe sync the app scheduled at start, as WorkManager would. */
    private void runPeriodicSync() throws Exception {
        // The app must already have enqueued "recipe_sync_periodic"; get(0) throws otherwise.
        UUID id = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("recipe_sync_periodic").get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        driver.setAllConstraintsMet(id);
        // Marking constraints and the period delay as met makes the test WorkManager run the
        // worker; idle lets its main-thread work finish.
        driver.setPeriodDelayMet(id);
        idle();
    }

    /** A data message's extras as Firebase hands them to the service. */
    private static Bundle pushData(String type, int link) {
        Bundle extras = new Bundle();
        extras.putString("from", "123456789");
        // nanoTime makes each message id different.
        extras.putString("google.message_id", "0:" + System.nanoTime());
        extras.putString("type", type);
        extras.putString("link_id", String.valueOf(link));
        return extras;
    }

    private static void push(Bundle extras) {
        // Calls the service directly, as Firebase would when a data message arrives.
        Robolectric.setupService(FirebaseMessagingService.class).onMessageReceived(new RemoteMessage(extras));
    }

    private NotificationManager notifications() {
        return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)).replace("\u200F", ""));
        }
        return titles;
    }
}
