/*
 * Aggregates the stored wallet records into USD totals for one requested year and zero-based
 * month, plus the previous month's expense total for comparison. build walks every record once. It
 * skips pending or excluded records and records whose date does not parse, and converts each
 * amount with WalletAdapter.usdEquivalent. It then sorts the per-category expense sums largest
 * first. Results are left in public fields that callers read after build returns.
 */
package com.io.iousd.tools;

import android.content.Context;

import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.AppDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Monatsauswertung aus den gespeicherten WalletRecords, alle Beträge in USD. */
public class MonthlyReport {

    /**
     * An expense whose category equals either of these two strings is also added to the fuel
     * total.
     */
    private static final String CATEGORY_FUEL = "\u0628\u0646\u0632\u064a\u0646";
    private static final String CATEGORY_OIL = "\u0632\u064a\u062a";

    public final int year;
    public final int month;

    public double income;
    public double expense;
    public double savings;
    /** Ausgaben des Vormonats — Grundlage für den Vergleichssatz. */
    public double previousExpense;
    public double fuel;
    /**
     * Counts every non-skipped record dated in the selected month, of any type; zero makes isEmpty
     * true.
     */
    public int count;

    /** Ausgaben nach Kategorie (Name → USD), absteigend sortiert. */
    public final List<Map.Entry<String, Double>> topCategories = new ArrayList<>();

    private MonthlyReport(int year, int month) {
        this.year = year;
        this.month = month;
    }

    /** Einnahmen minus Ausgaben. */
    public double net() {
        return income - expense;
    }

    public boolean isEmpty() {
        return count == 0;
    }

    public static MonthlyReport build(Context context, int year, int month) {
        MonthlyReport report = new MonthlyReport(year, month);
        Calendar previous = Calendar.getInstance();
        previous.clear();
        // Calendar months are zero-based, and add(-1) rolls the year back, so (2024, 0) becomes
        // (2023, 11).
        previous.set(year, month, 1);
        previous.add(Calendar.MONTH, -1);

        Map<String, Double> byCategory = new HashMap<>();
        for (WalletRecord record : PreferencesManager.loadWalletRecords(context)) {
            if (Boolean.TRUE.equals(record.getPending())
                    || !record.isIncluded()) continue;

            Date date = AppDateFormat.parse(record.getDate());
            if (date == null) continue;
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            double amount = WalletAdapter.usdEquivalent(record);
            String type = record.getType();
            boolean inMonth = c.get(Calendar.YEAR) == year && c.get(Calendar.MONTH) == month;
            // Checked before the month filter, so previous-month expenses are summed even though
            // those records are skipped right after.
            if (c.get(Calendar.YEAR) == previous.get(Calendar.YEAR)
                    && c.get(Calendar.MONTH) == previous.get(Calendar.MONTH)
                    && "expense".equals(type)) {
                report.previousExpense += amount;
            }
            if (!inMonth) continue;

            report.count++;
            if ("income".equals(type)) {
                report.income += amount;
            } else if ("savings".equals(type)) {
                report.savings += amount;
            } else {
                report.expense += amount;
                String category = record.getCategory() == null ? "" : record.getCategory();
                byCategory.put(category, byCategory.getOrDefault(category, 0.0) + amount);
                if (CATEGORY_FUEL.equals(category) || CATEGORY_OIL.equals(category)) {
                    report.fuel += amount;
                }
            }
        }

        report.topCategories.addAll(byCategory.entrySet());
        // Sorts by value descending, e.g. {A=20, B=50} becomes B then A.
        Collections.sort(report.topCategories,
                (a, b) -> Double.compare(b.getValue(), a.getValue()));
        return report;
    }
}
