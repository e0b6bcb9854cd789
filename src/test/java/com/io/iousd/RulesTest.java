/*
 * Robolectric tests that drive the app's own classes to check rules: recurring records are
 * generated once per period, ISO week keys and month-end due days are computed, news text is
 * cleaned, money fields are formatted and parsed, debt reminders are scheduled, recipes are stored
 * and scaled, and subtasks are sorted. Every test uses the one application context for storage,
 * alarms and views, and checks results by reading them back through the app's loaders or the
 * shadow alarm manager.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.EditText;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.local.RecurringOccurrenceGenerator;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.RecipeIngredient;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.news.pito.PitoTextUtils;
import com.io.iousd.tools.Debts;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The rules the jobs rest on, through the app's own code. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void recurringTemplateMakesOnePendingRecordPerPeriod() {
        // The day-of-month is set to today so that the template is already due in the current
        // month when the test runs.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        RecurringWalletRecord rent = new RecurringWalletRecord("expense", "Rent", "0", "300", "",
                "usd", 89500f, "monthly", today, 1);
        assertTrue(RecurringOccurrenceGenerator.generateIfDue(ctx, rent));
        // The second call falls in the same period and is expected to return false, so a period
        // never gets two records.
        assertFalse(RecurringOccurrenceGenerator.generateIfDue(ctx, rent));
        ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(ctx);
        assertEquals(1, records.size());
        assertEquals(Boolean.TRUE, records.get(0).getPending());
        assertEquals(rent.getId(), records.get(0).getRecurringTemplateId());
        // The last constructor argument, 1, is expected to become 2 after exactly one generated
        // record.
        assertEquals(2, rent.getOccurrenceCount());
    }

    @Test
    public void theWeekAcrossNewYearIsOnePeriod() {
        Calendar december = Calendar.getInstance();
        // 30 Dec 2025 is a Tuesday and 2 Jan 2026 is a Friday. ISO week 1 of 2026 begins on Monday
        // 29 Dec, so both keys carry the week's year, not the calendar year.
        december.set(2025, Calendar.DECEMBER, 30);
        Calendar january = Calendar.getInstance();
        january.set(2026, Calendar.JANUARY, 2);
        assertEquals("2026-W01", RecurringOccurrenceGenerator.periodKey("weekly", december));
        assertEquals("2026-W01", RecurringOccurrenceGenerator.periodKey("weekly", january));
    }

    @Test
    public void monthlyDayIsClampedToTheMonthLength() {
        RecurringWalletRecord t = new RecurringWalletRecord("expense", "Rent", "0", "1", "", "usd", 1f,
                "monthly", 31, 1);
        Calendar feb = Calendar.getInstance();
        feb.set(2026, Calendar.FEBRUARY, 10);
        // Day 31 is asked for, but February 2026 is not a leap month, so the due day is expected
        // to drop to 28.
        assertEquals(28, RecurringOccurrenceGenerator.dueDateForCurrentPeriod(t, feb).get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void newsTextCleaning() {
        // The hashtag is removed together with its following space, and a run of three newlines
        // shrinks to two.
        assertEquals("Beirut news today\n\nmore", PitoTextUtils.removeHashtags("Beirut #Lebanon news today\n\n\n#tag more"));
        // The link and the space before the period are both dropped.
        assertEquals("Read this.", PitoTextUtils.removeLinks("Read https://example.org/a this ."));
        assertEquals("- one\n- two", PitoTextUtils.addBullets("one\ntwo"));
        // The text up to and including the colon is wrapped in asterisks.
        assertEquals("*Sport:* win", PitoTextUtils.boldTitles("Sport: win"));
    }

    @Test
    public void moneyFieldsGroupWhileTypingAndParseBack() {
        EditText amount = new EditText(ctx);
        ThousandsSeparatorTextWatcher.attach(amount);
        // setText fires the attached watcher, which inserts a comma every three digits in the
        // integer part and leaves ".5" unchanged.
        amount.setText("1234567.5");
        assertEquals("1,234,567.5", amount.getText().toString());
        // parseAmount is expected to strip the commas and give back 1234567.5, within 1e-9.
        assertEquals(1234567.5, MoneyFormat.parseAmount(amount.getText().toString()), 1e-9);
    }

    @Test
    public void debtReminderFiresTheDayBeforeAndOnTheDayAtTen() {
        Calendar due = Calendar.getInstance();
        // The due date is five days ahead so that both the day-before alarm and the on-the-day
        // alarm fall in the future.
        due.add(Calendar.DAY_OF_MONTH, 5);
        Debts.Item debt = new Debts.Item();
        debt.person = "Rami";
        debt.amount = 50;
        debt.dueDate = AppDateFormat.format(due.getTime());
        Debts.save(ctx, debt);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        List<Integer> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(a.getTriggerAtMs());
            // Every scheduled alarm, whatever its day, must trigger at hour 10.
            assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
            days.add(at.get(Calendar.DAY_OF_YEAR));
        }
        Calendar before = (Calendar) due.clone();
        before.add(Calendar.DAY_OF_MONTH, -1);
        // containsAll lets other alarms exist; only the two expected days must be among them.
        assertTrue(days.containsAll(Arrays.asList(due.get(Calendar.DAY_OF_YEAR), before.get(Calendar.DAY_OF_YEAR))));
    }

    @Test
    public void recipeSurvivesTheStoreRoundTrip() {
        Recipe r = Recipe.createNew();
        r.setTitle("Tabbouleh");
        r.setServings(4);
        r.setIngredients(new ArrayList<>(List.of(new RecipeIngredient("2", "cup", "parsley"))));
        r.setSteps(new ArrayList<>(List.of("Chop", "Mix")));
        RecipeStore.upsert(ctx, r);
        // The recipe is read back by its id after upsert, and the nested ingredient and the step
        // order must survive.
        Recipe back = RecipeStore.get(ctx, r.getId());
        assertEquals("Tabbouleh", back.getTitle());
        assertEquals(4, back.getServings());
        assertEquals("parsley", back.getIngredients().get(0).getName());
        assertEquals(List.of("Chop", "Mix"), back.getSteps());
    }

    @Test
    public void anAmountWithADecimalCommaScalesWithTheServings() {
        // "1,5" is read as 1.5. Scaling from 2 to 4 servings doubles it to 3, which is printed
        // without a trailing ".0".
        assertEquals("3", RecipeUtils.scaledAmount(new RecipeIngredient("1,5", "cup", "rice"), 2, 4));
    }

    @Test
    public void subtasksShowOpenFirstThenByPriority() {
        TodoSubtask done = new TodoSubtask("done");
        done.setDone(true);
        done.setPriority("high");
        TodoSubtask low = new TodoSubtask("low");
        low.setPriority("low");
        TodoSubtask high = new TodoSubtask("high");
        high.setPriority("high");
        List<TodoSubtask> list = new ArrayList<>(List.of(done, low, high));
        list.sort(TodoSubtask.DISPLAY_ORDER);
        // The done subtask sorts last even though its priority is high, so the open-or-done state
        // outranks priority, and high comes before low.
        assertEquals(List.of(high, low, done), list);
    }
}
