/*
 * Shows a scrollable dialog with one month's report, arrows to step between months and a share
 * button that exports the report as a PNG image. show keeps the chosen year and month in a
 * two-element array shared by the arrow listeners, the refresh runnable and the share callback.
 * Each arrow click shifts that month, then refresh rebuilds the report and refills the body. fill
 * clears and repopulates the body with rows made by row and text. shareImage draws only the body
 * into a bitmap, writes it to the cache and hands it to a share chooser.
 */
package com.io.iousd.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.io.iousd.R;
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.WalletCategoryIcons;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

/** Zeigt den monatlichen Rückblick als Dialog mit Monatsauswahl. */
public final class MonthlyReportDialog {

    /**
     * Upper bound on how many category rows appear under the top-categories heading.
     */
    private static final int TOP_CATEGORIES = 5;

    private MonthlyReportDialog() {}

    /** Rückblick für den zuletzt abgeschlossenen Kalendermonat. */
    public static void showPreviousMonth(Activity activity) {
        // Stepping back also crosses year boundaries, so in January this opens December of the
        // previous year.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, -1);
        show(activity, c.get(Calendar.YEAR), c.get(Calendar.MONTH));
    }

    /**
     * initialMonth is zero-based like Calendar.MONTH and is passed unchanged to
     * MonthlyReport.build and RecipeUtils.monthName.
     */
    public static void show(Activity activity, int initialYear, int initialMonth) {
        /* Mutierbarer Auswahlmonat, gemeinsam von Pfeiltasten und Dialogkörper gelesen. */
        final int[] selected = {initialYear, initialMonth};

        ScrollView scroller = new ScrollView(activity);
        LinearLayout frame = new LinearLayout(activity);
        frame.setOrientation(LinearLayout.VERTICAL);
        scroller.addView(frame);

        /* Der Bildbereich umschließt ausschließlich den berechneten Auswertungstext. */
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackgroundColor(ContextCompat.getColor(activity, R.color.surface_dark));
        int pad = DialogStyler.dp(activity, 18);
        body.setPadding(pad, DialogStyler.dp(activity, 6), pad, pad);

        /* Navigationskopf außerhalb des Bildbereichs: so erscheinen Pfeile nicht im Export. */
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView prev = navArrow(activity, "\u2039");
        TextView title = new TextView(activity);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextColor(ContextCompat.getColor(activity, R.color.text_primary));
        TextView next = navArrow(activity, "\u203A");
        header.addView(prev);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        header.addView(next);
        header.setPadding(pad, DialogStyler.dp(activity, 12), pad, 0);

        frame.addView(header);
        frame.addView(body);

        // Runs once before the dialog appears and again after every arrow click, rebuilding the
        // report from stored records each time.
        Runnable refresh = () -> {
            title.setText("\uD83D\uDCCA " + RecipeUtils.monthName(selected[1]) + " " + selected[0]);
            /* Über den aktuellen Monat hinaus lässt sich nicht weiterblättern. */
            Calendar now = Calendar.getInstance();
            boolean atPresent = selected[0] == now.get(Calendar.YEAR)
                    && selected[1] == now.get(Calendar.MONTH);
            next.setAlpha(atPresent ? 0.25f : 1f);
            // Disabling also stops the next listener from firing, so clicks cannot move past the
            // current month; prev has no lower limit.
            next.setEnabled(!atPresent);
            fill(activity, body, MonthlyReport.build(activity, selected[0], selected[1]));
        };
        prev.setOnClickListener(v -> {
            shift(selected, -1);
            refresh.run();
        });
        next.setOnClickListener(v -> {
            shift(selected, 1);
            refresh.run();
        });
        refresh.run();

        // The share callback reads selected at click time, so it exports whichever month is
        // currently shown.
        new StyledDialogBuilder(activity)
                .setView(scroller)
                .setPositiveButton(AppLanguage.str(R.string.btn_share),
                        (dialog, id) -> shareImage(activity, body, selected))
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    /**
     * Normalises through Calendar so month overflow carries into the year: {2024, 11} with delta 1
     * becomes {2025, 0}, and {2024, 0} with -1 becomes {2023, 11}. clear() drops the time fields
     * first.
     */
    private static void shift(int[] selected, int delta) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(selected[0], selected[1], 1);
        c.add(Calendar.MONTH, delta);
        selected[0] = c.get(Calendar.YEAR);
        selected[1] = c.get(Calendar.MONTH);
    }

    private static TextView navArrow(Context context, String glyph) {
        TextView label = new TextView(context);
        label.setText(glyph);
        label.setTextSize(26f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(ContextCompat.getColor(context, R.color.primary_dark));
        int pad = DialogStyler.dp(context, 12);
        label.setPadding(pad, 0, pad, 0);
        return label;
    }

    private static void fill(Context c, LinearLayout body, MonthlyReport report) {
        // Old rows are removed first because refresh calls this on every month change.
        body.removeAllViews();

        // With no counted records only the message is added, without totals or footer.
        if (report.isEmpty()) {
            TextView empty = text(c, AppLanguage.str(R.string.report_empty), 14f, false, R.color.text_secondary);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, DialogStyler.dp(c, 24), 0, DialogStyler.dp(c, 24));
            body.addView(empty);
            return;
        }

        body.addView(row(c, "\uD83D\uDCC8 " + AppLanguage.str(R.string.report_income),
                WalletAdapter.usdText(report.income), R.color.fuel_green));
        body.addView(row(c, "\uD83D\uDCC9 " + AppLanguage.str(R.string.report_expenses),
                WalletAdapter.usdText(report.expense), R.color.fuel_red));
        // The savings row appears only for a positive total, while income and expense rows are
        // always shown.
        if (report.savings > 0.0) {
            body.addView(row(c, "\uD83C\uDFE6 " + AppLanguage.str(R.string.report_savings),
                    WalletAdapter.usdText(report.savings), R.color.fuel_blue));
        }
        // Net leaves savings out: income 500, expense 650, savings 100 gives -150, shown in red.
        double left = report.net();
        body.addView(row(c, "\uD83D\uDCB0 " + AppLanguage.str(R.string.report_left),
                (left < 0 ? "-" : "") + WalletAdapter.usdText(left),
                left < 0 ? R.color.fuel_red : R.color.primary_dark));

        /* Vergleich mit den Ausgaben des Vormonats. */
        if (report.previousExpense > 0.0) {
            // Reached only when previousExpense is positive, so the division is defined. Example:
            // 300 last month and 345 now gives 15.0, so pct 15 and the "more" sentence in red; 345
            // then 300 gives about -13.04, so pct 13 and "less" in green.
            double change = (report.expense - report.previousExpense)
                    / report.previousExpense * 100.0;
            // A change under 0.5 percent rounds to 0 and picks the same-as-last sentence; its
            // colour still follows the sign of change.
            int pct = (int)Math.round(Math.abs(change));
            String sentence = pct == 0 ? AppLanguage.str(R.string.report_same_as_last)
                    : AppLanguage.str(change > 0 ? R.string.report_more_than_last
                    : R.string.report_less_than_last, pct);
            TextView line = text(c, sentence, 13.5f, true,
                    change > 0 ? R.color.fuel_red : R.color.fuel_green);
            line.setPadding(0, DialogStyler.dp(c, 10), 0, 0);
            body.addView(line);
        }

        if (report.fuel > 0.0) {
            body.addView(row(c, "\u26FD " + AppLanguage.str(R.string.report_fuel),
                    WalletAdapter.usdText(report.fuel), R.color.fuel_orange));
        }

        // Requiring positive expense keeps the percentage division below from dividing by zero.
        if (!report.topCategories.isEmpty() && report.expense > 0) {
            TextView heading = text(c, AppLanguage.str(R.string.report_top_categories), 14f, true,
                    R.color.text_primary);
            heading.setPadding(0, DialogStyler.dp(c, 16), 0, DialogStyler.dp(c, 4));
            body.addView(heading);

            int shown = 0;
            for (Map.Entry<String, Double> entry : report.topCategories) {
                // The post-increment lets exactly TOP_CATEGORIES entries through before breaking,
                // and the list is already sorted largest first.
                if (shown++ >= TOP_CATEGORIES) break;
                String icon = WalletCategoryIcons.iconFor(
                        c, entry.getKey(), "expense");
                // Share of total expense, e.g. 120 of 480 gives 25; it labels the row and sets the
                // bar, whose maximum is 100.
                int pct = (int)Math.round(entry.getValue() / report.expense * 100.0);

                body.addView(row(c, icon + " " + BuiltInNames.display(entry.getKey()),
                        WalletAdapter.usdText(entry.getValue()) + "  (" + pct + "%)",
                        R.color.text_primary));

                ProgressBar bar = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
                bar.setMax(100);
                bar.setProgress(pct);
                bar.setProgressTintList(ColorStateList.valueOf(
                        ContextCompat.getColor(c, R.color.fuel_red)));
                body.addView(bar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, DialogStyler.dp(c, 6)));
            }
        }

        // The footer closes every non-empty report, so it is part of the shared image.
        TextView footer = text(c, AppLanguage.str(R.string.report_footer,
                        c.getString(R.string.app_name)),
                11f, false, R.color.text_tertiary);
        footer.setGravity(Gravity.CENTER);
        footer.setPadding(0, DialogStyler.dp(c, 14), 0, 0);
        body.addView(footer);
    }

    /**
     * The label takes all free width (weight 1), leaving the bold value at its natural width at
     * the line's end.
     */
    private static View row(Context c, String label, String value, int valueColor) {
        LinearLayout line = new LinearLayout(c);
        line.setGravity(Gravity.CENTER_VERTICAL);
        int vPad = DialogStyler.dp(c, 6);
        line.setPadding(0, vPad, 0, vPad);

        TextView name = text(c, label, 14.5f, false, R.color.text_secondary);
        /* Textrichtung folgt der App-Sprache. */
        name.setTextDirection(AppLanguage.textDirection(c));
        TextView amount = text(c, value, 15.5f, true, valueColor);
        line.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        line.addView(amount);
        return line;
    }

    private static TextView text(Context c, String value, float size, boolean bold, int colorRes) {
        TextView t = new TextView(c);
        t.setText(value);
        t.setTextSize(size);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setTextColor(ContextCompat.getColor(c, colorRes));
        return t;
    }

    /**
     * Draws the body at its current laid-out size, so the export holds the report but not the
     * arrow header. Any failure, such as a zero-sized view making createBitmap throw or a write
     * error, ends in a short toast instead of a crash.
     */
    private static void shareImage(Activity activity, View body, int[] selected) {
        try {
            Bitmap bmp = Bitmap.createBitmap(body.getWidth(), body.getHeight(), Bitmap.Config.ARGB_8888);
            body.draw(new Canvas(bmp));
            // One fixed cache file name is reused, so each share overwrites the previous image.
            File file = new File(activity.getCacheDir(), "monthly_report.png");
            try (FileOutputStream fos = new FileOutputStream(file)) {
                /* PNG: verlustfrei. */
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            // The authority has to match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the toast is shown.
            Uri uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".newsprovider", file);

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "\uD83D\uDCCA "
                    + RecipeUtils.monthName(selected[1]) + " " + selected[0]);
            // Lets the receiving app read the content URI without any file permission of its own.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(sendIntent, AppLanguage.str(R.string.share_chooser)));
        } catch (Exception e) {
            Toast.makeText(activity,
                    AppLanguage.str(R.string.share_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
