/*
 * Renders a home-screen widget of four consecutive day cells, each showing the meal planned for
 * that date in RecipeStore, and lets the user page the window forward or back. Arrow taps arrive
 * as broadcasts in onReceive, which saves a day-stamped offset in shared preferences and redraws
 * every instance through refreshAll. build reads that offset back, so the preferences are the only
 * state shared between taps and redraws. onUpdate also arms a one-shot alarm just after midnight.
 * The update broadcast that alarm sends calls onUpdate again, which re-arms it, and onDisabled
 * cancels it. Cell and header taps open MainActivity with extras naming the recipes target.
 */
package com.io.iousd.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.util.RecipeUtils;

import java.util.Calendar;
import java.util.Map;

/**
 * Το widget "ποιο φαγητό μαγειρεύεται ποια μέρα".
 *
 * Τα 4 κελιά είναι μια σελίδα 4 ημερών. Τα βέλη μετακινούν τη σελίδα
 * κατά 4 μέρες: πρώτα 0-3, μετά 4-7, μετά 8-11...
 */
public class MealPlanWidgetProvider extends AppWidgetProvider {

    /**
     * Preference file holding the page offset in days and the date key it was saved on; onReceive
     * writes both together and offset reads both together.
     */
    private static final String PREFS = "meal_plan_widget";
    private static final String K_OFFSET = "offset";
    private static final String K_OFFSET_DAY = "offset_day";
    private static final String ACTION_PREV =
            "com.io.iousd.widget.MEAL_PLAN_PREV";
    private static final String ACTION_NEXT =
            "com.io.iousd.widget.MEAL_PLAN_NEXT";
    /**
     * Number of cells and the size of one page step; each id array below must have exactly this
     * many entries, indexed by cell position.
     */
    private static final int DAYS_SHOWN = 4;

    /**
     * Parallel arrays: entry i of each names a view inside cell i, where cell 0 is the first day
     * of the current page.
     */
    private static final int[] DAY_IDS = {
            R.id.widgetMealDay0, R.id.widgetMealDay1,
            R.id.widgetMealDay2, R.id.widgetMealDay3
    };
    private static final int[] NAME_IDS = {
            R.id.widgetMealDayName0, R.id.widgetMealDayName1,
            R.id.widgetMealDayName2, R.id.widgetMealDayName3
    };
    private static final int[] ICON_IDS = {
            R.id.widgetMealDayIcon0, R.id.widgetMealDayIcon1,
            R.id.widgetMealDayIcon2, R.id.widgetMealDayIcon3
    };
    private static final int[] TITLE_IDS = {
            R.id.widgetMealDayTitle0, R.id.widgetMealDayTitle1,
            R.id.widgetMealDayTitle2, R.id.widgetMealDayTitle3
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Anything other than the two arrow actions, including the midnight update broadcast, goes
        // to AppWidgetProvider, which dispatches it to onUpdate or onDisabled.
        if (!ACTION_PREV.equals(action) && !ACTION_NEXT.equals(action)) {
            super.onReceive(context, intent);
            return;
        }

        // Pages move a whole window at once, so the offsets written here are multiples of
        // DAYS_SHOWN starting from zero.
        int step = ACTION_NEXT.equals(action) ? DAYS_SHOWN : -DAYS_SHOWN;

        // The new offset builds on offset() rather than the raw stored value, so a stale page
        // resets first: an offset of 8 saved yesterday reads as 0 today, and NEXT stores 4 stamped
        // with today's key.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putInt(K_OFFSET, offset(context) + step)
                .putString(K_OFFSET_DAY, RecipeUtils.todayKey())
                .apply();

        // apply() has already updated the in-memory preferences, so the redraw sees the new offset
        // even before the write reaches disk.
        refreshAll(context);
    }

    /** Η μετατόπιση ισχύει μόνο αν ορίστηκε σήμερα, αλλιώς επιστρέφει στο "σήμερα". */
    private static int offset(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS,
                Context.MODE_PRIVATE);
        String today = RecipeUtils.todayKey();
        // A missing stamp (null) never equals today's key, so a first run also yields offset 0.
        if (!today.equals(prefs.getString(K_OFFSET_DAY, null))) return 0;
        return prefs.getInt(K_OFFSET, 0);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        // Each id gets its own freshly built RemoteViews; scheduling afterwards keeps the midnight
        // chain going, because the alarm's own broadcast lands back here.
        for (int id : ids) {
            manager.updateAppWidget(id, build(context));
        }
        scheduleMidnightRefresh(context);
    }

    /** Τελευταίο widget → σταματά και η επανασχεδίαση των μεσάνυχτα. */
    @Override
    public void onDisabled(Context context) {
        AlarmManager alarm = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // cancel finds the armed alarm because midnightIntent rebuilds the same component, action
        // and request code, and PendingIntent matching ignores extras.
        if (alarm != null) alarm.cancel(midnightIntent(context));
    }

    public static void refreshAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context,
                MealPlanWidgetProvider.class));
        if (ids == null || ids.length == 0) return;

        // One RemoteViews is built and shared by all instances, since the offset and the plan are
        // global rather than per widget.
        RemoteViews views = build(context);
        for (int id : ids) {
            manager.updateAppWidget(id, views);
        }
    }

    private static RemoteViews build(Context context) {
        // When the recipes tab is locked, the widget shows PremiumManager's locked views instead,
        // and none of the plan, offset or click wiring below is applied.
        if (PremiumManager.isTabLocked(context, "recipes")) {
            return PremiumManager.lockedWidgetViews(context,
                    "recipes", 950);
        }

        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.widget_meal_plan);
        AppLanguage.localizeWidget(views, R.id.widgetMealRoot);

        Map<String, MealPlanEntry> planByDate = RecipeStore.planByDate(context);
        String today = RecipeUtils.todayKey();
        int offset = offset(context);

        // Μέρα-μέρα — όχι πλάνο εβδομάδας, αλλά σελίδα 4 ημερών στο χρόνο:
        // σήμερα, αύριο, και συνεχίζει ομαλά στο επόμενο μήνα.
        Calendar day = Calendar.getInstance();
        // day now holds the first cell's date; the loop advances it one day per cell, carrying
        // across month and year ends.
        day.add(Calendar.DATE, offset);
        MealPlanEntry todayEntry = planByDate.get(today);
        // This branch covers pages that include today; because offsets move in steps of four from
        // zero, in practice only offset 0 takes it. The header then shows today's planned meal, or
        // a generic upcoming label when today has no entry.
        if (offset <= 0 && offset > -DAYS_SHOWN) {
            views.setTextViewText(R.id.widgetMealHeader, todayEntry != null
                    ? AppLanguage.str(R.string.meal_today,
                    todayEntry.getRecipeIcon(), todayEntry.getRecipeTitle())
                    : AppLanguage.str(R.string.meal_upcoming));
        } else {
            // Μπρος/πίσω → εύρος ημερομηνιών της σελίδας (4 μέρες)
            Calendar end = (Calendar) day.clone();
            // end is the last cell's date, three days after the first: with today 29/1 and offset
            // 4, day is 2/2 and end is 5/2, giving the prefix then 2/2 - 5/2; MONTH is zero-based,
            // hence the +1.
            end.add(Calendar.DATE, DAYS_SHOWN - 1);
            views.setTextViewText(R.id.widgetMealHeader,
                    "\ud83d\uddd3\ufe0f " + day.get(Calendar.DATE) + "/"
                            + (day.get(Calendar.MONTH) + 1) + " - "
                            + end.get(Calendar.DATE) + "/"
                            + (end.get(Calendar.MONTH) + 1));
        }

        for (int i = 0; i < DAYS_SHOWN; i++) {
            String dayKey = RecipeUtils.dateKey(day);
            MealPlanEntry meal = planByDate.get(dayKey);
            // Only the cell whose key matches today's gets the today label, the highlighted
            // background and white text; pages away from today have no such cell.
            boolean isToday = dayKey.equals(today);

            views.setTextViewText(NAME_IDS[i], isToday
                    ? AppLanguage.str(R.string.today)
                    : RecipeUtils.dayName(RecipeUtils.mondayIndex(day)));
            // Empty days show a plus icon and their day/month date in place of a recipe title.
            views.setTextViewText(ICON_IDS[i], meal != null
                    ? meal.getRecipeIcon() : "+");
            views.setTextViewText(TITLE_IDS[i], meal != null
                    ? meal.getRecipeTitle()
                    : day.get(Calendar.DATE) + "/"
                    + (day.get(Calendar.MONTH) + 1));

            // Το σημερινό κελί ξεχωρίζει πιο έντονα.
            views.setInt(DAY_IDS[i], "setBackgroundResource", isToday
                    ? R.drawable.bg_widget_meal_today
                    : R.drawable.bg_widget_meal_day);
            views.setTextColor(NAME_IDS[i],
                    isToday ? 0xFFFFFFFF : 0xFF15201C);
            // The title colour has three cases: white on today, one colour for a planned meal and
            // another for an empty day.
            views.setTextColor(TITLE_IDS[i],
                    isToday ? 0xFFFFFFFF
                            : (meal != null ? 0xFF15201C : 0xFF97A39F));
            views.setTextColor(ICON_IDS[i],
                    isToday ? 0xFFFFFFFF : 0xFFB5620A);

            // Κάθε μέρα ανοίγει τις Συνταγές. Αν υπάρχει ακόμα στον
            // τοπικό κατάλογο, πάει μέσα απευθείας.
            String recipeId = meal != null && meal.getRecipeId() != null
                    && RecipeStore.get(context, meal.getRecipeId()) != null
                    ? meal.getRecipeId() : null;
            // recipeId stays null when there is no meal, no id, or the store no longer has that
            // recipe; dayIntent then sends the date instead.
            views.setOnClickPendingIntent(DAY_IDS[i],
                    dayIntent(context, i, dayKey, recipeId));

            day.add(Calendar.DATE, 1);
        }

        // Τίτλος → άνοιγμα καρτέλας Συνταγών.
        Intent open = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the launch comes from outside an activity; CLEAR_TOP removes
        // any activities above an existing MainActivity.
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("widget_target", "recipes");
        views.setOnClickPendingIntent(R.id.widgetMealHeader,
                PendingIntent.getActivity(context, 300, open,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE));

        // Arrows use request codes 310 and 311, apart from the header's 300 and the cells' 301 to
        // 304, so each PendingIntent keeps its own intent.
        views.setOnClickPendingIntent(R.id.widgetMealPrev,
                arrowIntent(context, ACTION_PREV, 310));
        views.setOnClickPendingIntent(R.id.widgetMealNext,
                arrowIntent(context, ACTION_NEXT, 311));

        return views;
    }

    private static PendingIntent arrowIntent(Context context, String action,
                                             int requestCode) {
        // Explicit broadcast to this provider; onReceive tests the action string to tell a page
        // step from a system update.
        Intent arrow = new Intent(context, MealPlanWidgetProvider.class);
        arrow.setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, arrow,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent dayIntent(Context context, int index,
                                           String dayKey, String recipeId) {
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("widget_target", "recipes");
        // Exactly one of the two extras is sent: the recipe id when it can be opened directly,
        // otherwise the plan date key.
        if (recipeId != null) {
            open.putExtra("widget_task_id", recipeId);
        } else {
            open.putExtra("meal_date", dayKey);
        }
        // 301 + index gives each cell its own request code, so FLAG_UPDATE_CURRENT does not
        // replace one cell's extras with another's; for example, cell 2 uses 303.
        return PendingIntent.getActivity(context, 301 + index, open,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Επανασχεδίαση στις 00:01 ώστε τα 4 «σήμερα + 3 επόμενα» να
     *  κυλούν κάθε βράδυ μόνα τους. */
    private static void scheduleMidnightRefresh(Context context) {
        AlarmManager alarm = (AlarmManager)
                context.getSystemService(Context.ALARM_SERVICE);
        if (alarm == null) return;

        // The target is tomorrow at 00:01:00 local time; MILLISECOND keeps the current value, so
        // the trigger can fall up to a second later.
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DATE, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);

        // RTC does not wake the device, and setAndAllowWhileIdle lets the alarm fire while the
        // device is idle; the alarm fires once, and its broadcast reaches onUpdate, which arms the
        // next one.
        alarm.setAndAllowWhileIdle(AlarmManager.RTC,
                next.getTimeInMillis(), midnightIntent(context));
    }

    private static PendingIntent midnightIntent(Context context) {
        Intent tick = new Intent(context, MealPlanWidgetProvider.class);
        // The standard update action with the current ids makes AppWidgetProvider route the alarm
        // to onUpdate; the ids are read when this intent is built.
        tick.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        tick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                AppWidgetManager.getInstance(context).getAppWidgetIds(
                        new ComponentName(context,
                                MealPlanWidgetProvider.class)));
        // The fixed request code 399 yields the same PendingIntent on every call, so each
        // scheduling replaces the previous alarm and onDisabled can cancel it.
        return PendingIntent.getBroadcast(context, 399, tick,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }
}
