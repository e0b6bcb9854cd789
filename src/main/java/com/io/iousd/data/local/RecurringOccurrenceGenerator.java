package com.io.iousd.data.local;

import android.content.Context;

import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.AppDateFormat;

import java.util.Calendar;
import java.util.Locale;

/**
 * Turns recurring wallet templates into concrete records, at most one per period key.
 */
public final class RecurringOccurrenceGenerator {

    /** Held around every load-modify-save of the recurring template list. */
    public static final Object LOCK = new Object();

    private RecurringOccurrenceGenerator() {}

    /** Monthly: "2026-05" · Weekly: "2026-W20" (week of year) — one occurrence per period. */
    public static String periodKey(String frequency, Calendar cal) {
        // WEEK_OF_YEAR is combined with its week year, and both follow the default Calendar's week
        // rules, such as the first day of the week and the minimal days in the first week.
        if ("weekly".equals(frequency)) {
            return String.format(Locale.US, "%04d-W%02d",
                    cal.getWeekYear(), cal.get(Calendar.WEEK_OF_YEAR));
        }
        // MONTH is zero-based, hence the +1: May gives "2026-05".
        return String.format(Locale.US, "%04d-%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1);
    }

    /** Scheduled date within the current period (monthly: day clamped to month length). */
    public static Calendar dueDateForCurrentPeriod(RecurringWalletRecord template, Calendar now) {
        Calendar due = (Calendar) now.clone();
        if ("weekly".equals(template.getFrequency())) {
            // Moves the date within the current calendar week, which can put it before today.
            due.set(Calendar.DAY_OF_WEEK, template.getDayOfWeek());
        } else {
            // The day is clamped to the month's length: a template set to day 31 falls on 28 in
            // February 2026.
            int lastDay = now.getActualMaximum(Calendar.DAY_OF_MONTH);
            due.set(Calendar.DAY_OF_MONTH, Math.min(template.getDayOfMonth(), lastDay));
        }
        return due;
    }

    /**
     * Generates the current period's occurrence if its date has arrived and it hasn't
     * run yet.
     * @return true if an occurrence was generated and the template updated
     */
    public static boolean generateIfDue(Context context, RecurringWalletRecord template) {
        // Exhausted templates and periods that already produced a record are skipped.
        if (template.isExhausted()) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        String periodKey = periodKey(template.getFrequency(), now);
        if (periodKey.equals(template.getLastGeneratedPeriodKey())) {
            return false;
        }

        Calendar dueDate = dueDateForCurrentPeriod(template, now);
        // Only the time of day is ignored, so a record is due on its scheduled day, not just after
        // it.
        int todayKey = dayKey(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        int dueKey = dayKey(dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH),
                dueDate.get(Calendar.DAY_OF_MONTH));
        if (todayKey < dueKey) {
            return false; // due date hasn't arrived this period yet
        }

        WalletRecord record = new WalletRecord(
                template.getType(),
                template.getCategory(),
                template.getAmountLL(),
                template.getAmountUsd(),
                AppDateFormat.format(dueDate.getTime()),
                template.getNotes());
        record.setTitle(template.getTitle());
        record.setFundCategory(template.getFundCategory());
        record.setPrimaryCurrency(template.getPrimaryCurrency());
        record.setExchangeRate(template.getExchangeRate());
        // Generated records start as pending.
        record.setPending(true); // generated records start as pending
        record.setRecurringTemplateId(template.getId());
        PreferencesManager.addWalletRecord(context, record);

        // The template is changed only in memory here. The true return is the caller's signal to
        // save it.
        template.setLastGeneratedPeriodKey(periodKey);
        template.setOccurrenceCount(template.getOccurrenceCount() + 1);
        return true;
    }

    /**
     * Orders dates correctly because month and day are both below 100. For example, 2026, 4 (May,
     * zero-based) and 15 give 20260415.
     */
    private static int dayKey(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }
}
