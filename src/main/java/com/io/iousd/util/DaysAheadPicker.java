/*
 * Builds two number-entry dialogs and the date math behind them. askInterval() reads a repeat
 * interval of at least one day; pickDate() reads days from today, from zero up, and reports the
 * date that many days later, with chips that fill the field and a neutral button handing off to a
 * calendar. In each dialog a render runnable parses the field, updates the preview line and
 * enables OK only for a valid number; it runs on every edit and once when the dialog is shown.
 * daysFromToday() and epochDay() give the reverse step, from a stored date to a day count.
 */
package com.io.iousd.util;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

// "Days ahead" date entry: type a number of days next to a live preview of the
// date it lands on, with a button to open a calendar instead.
public final class DaysAheadPicker {

    public interface DateListener { void onDate(String isoDate); }
    public interface DaysListener { void onDays(int days); }

    /**
     * parseDays() rejects anything above this, which keeps OK disabled and dateAfter() within
     * range.
     */
    private static final int MAX_DAYS = 9999;
    /**
     * Chip values, in display order, each written into the field as is.
     */
    private static final int[] QUICK_DAYS = {7, 14, 30, 60, 90};

    private DaysAheadPicker() {}

    // label for a repeat interval: "every day" / "every N days".
    public static String everyDaysText(int days) {
        // Only 1 takes the singular text; every other count goes through the formatted plural
        // string.
        return days == 1
                ? AppLanguage.str(R.string.every_day)
                : AppLanguage.str(R.string.every_n_days, days);
    }

    // asks for a repeat interval of at least one day; OK stays disabled until the input is valid.
    public static void askInterval(android.content.Context context, int currentDays, DaysListener listener) {
        LinearLayout body = form(context);
        EditText daysInput = numberInput(context, body, AppLanguage.str(R.string.every_days_label));
        // Zero or negative starting values leave the field empty, so the dialog opens with OK
        // disabled.
        if (currentDays > 0) daysInput.setText(String.valueOf(currentDays));
        TextView preview = resultLine(context, body);

        AlertDialog dialog = new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.every_days_title))
                .setView(body)
                .setPositiveButton(AppLanguage.str(R.string.btn_ok), (di, w) -> {
                    // Parsed again at click time, so the value used is the one on screen when OK
                    // is tapped.
                    Integer days = parseDays(daysInput, 1);
                    if (days != null) listener.onDays(days);
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();

        Runnable render = () -> {
            Integer days = parseDays(daysInput, 1);
            preview.setText(days == null
                    ? AppLanguage.str(R.string.every_days_empty)
                    : everyDaysText(days));
            // getButton() returns null until the dialog is shown, hence the check and the extra
            // run from the show listener.
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) ok.setEnabled(days != null);
        };
        // Registered after any setText above, so prefilling doesn't fire render; the show listener
        // covers that first pass.
        watch(daysInput, render);
        dialog.setOnShowListener(di -> render.run());
        dialog.show();
    }

    // asks for a number of days from today and reports the resulting date;
    // the neutral button runs onOpenCalendar instead.
    public static void pickDate(android.content.Context context, String title, String currentIso,
                                Runnable onOpenCalendar, DateListener listener) {
        LinearLayout body = form(context);
        EditText daysInput = numberInput(context, body, AppLanguage.str(R.string.days_ahead_label));

        // open with the current target value when it's still in the future.
        Integer currentDays = daysFromToday(currentIso);
        // Only a future date is prefilled: a stored today (0) or past date (negative) leaves the
        // field empty.
        if (currentDays != null && currentDays > 0) daysInput.setText(String.valueOf(currentDays));

        TextView preview = resultLine(context, body);

        // quick-pick chips: one tap drops a common horizon into the field above.
        ChipGroup quick = new ChipGroup(context);
        quick.setChipSpacingHorizontal(DialogStyler.dp(context, 6));
        LinearLayout.LayoutParams chipRowLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chipRowLp.topMargin = DialogStyler.dp(context, 8);
        quick.setLayoutParams(chipRowLp);
        for (int d : QUICK_DAYS) {
            Chip chip = (Chip) LayoutInflater.from(context)
                    .inflate(R.layout.chip_recipe_choice, quick, false);
            chip.setText(String.valueOf(d));
            chip.setCheckable(false);
            chip.setOnClickListener(v -> {
                // setText fires the watcher, so the preview and OK state follow the chip; the
                // cursor then moves to the end.
                daysInput.setText(String.valueOf(d));
                daysInput.setSelection(daysInput.getText().length());
            });
            quick.addView(chip);
        }
        body.addView(quick);

        AlertDialog dialog = new StyledDialogBuilder(context)
                .setTitle(title)
                .setView(body)
                .setPositiveButton(AppLanguage.str(R.string.btn_ok), (di, w) -> {
                    Integer days = parseDays(daysInput, 0);
                    // The date is counted from the moment of the tap, not from when the dialog
                    // opened.
                    if (days != null) listener.onDate(dateAfter(days));
                })
                .setNeutralButton(AppLanguage.str(R.string.days_ahead_calendar), (di, w) -> onOpenCalendar.run())
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();

        Runnable render = () -> {
            Integer days = parseDays(daysInput, 0); // 0 = the day itself is valid
            if (days == null) {
                preview.setText(AppLanguage.str(R.string.days_ahead_empty));
            } else {
                String dateLine = "= " + withWeekday(dateAfter(days));
                // Zero days shows the date with the today label added.
                preview.setText(days == 0 ? dateLine + " (" + AppLanguage.str(R.string.days_ahead_today) + ")" : dateLine);
            }
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) ok.setEnabled(days != null);
        };
        watch(daysInput, render);
        dialog.setOnShowListener(di -> render.run());
        dialog.show();
    }

    // calendar days from today to a stored date, or null when it can't be parsed.
    public static Integer daysFromToday(String iso) {
        Date date = AppDateFormat.parse(iso);
        if (date == null) return null;
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        Calendar now = Calendar.getInstance();
        // Only the date fields count: a target at 00:30 tomorrow with now at 23:50 gives 1 even
        // though they are 40 minutes apart.
        long diff = epochDay(target) - epochDay(now);
        return (int) diff;
    }

    // days since the epoch for the calendar's date, counted in UTC so DST shifts don't matter.
    public static long epochDay(Calendar calendar) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes every field, time included, so set() gives midnight UTC of that date.
        utc.clear();
        utc.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // floorDiv rounds down, so dates before 1970 give negative days without an off-by-one;
        // 86,400,000 is the milliseconds in a day.
        return Math.floorDiv(utc.getTimeInMillis(), 86_400_000L);
    }

    // the date |days| days after today, formatted by AppDateFormat.
    public static String dateAfter(int days) {
        Calendar cal = Calendar.getInstance();
        // add() rolls over month and year ends, so 30 days from the 15th lands in the next month.
        cal.add(Calendar.DATE, days);
        return AppDateFormat.format(cal.getTime());
    }

    // prefixes the date with its weekday name; unparsable input is returned as is.
    public static String withWeekday(String iso) {
        Date date = AppDateFormat.parse(iso);
        if (date == null) return iso;
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // DAY_OF_WEEK runs 1=Sun to 7=Sat; (x + 5) % 7 maps Monday (2) to 0 and Sunday (1) to 6, a
        // Monday-first index.
        return RecipeUtils.dayName((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7)
                + " " + AppDateFormat.format(date);
    }

    /**
     * Returns null for text that isn't a whole number, including empty text and numbers too long
     * for int, and for values outside minimum..MAX_DAYS; with minimum 1, "0" and "10000" give null
     * while " 12 " gives 12.
     */
    private static Integer parseDays(EditText input, int minimum) {
        try {
            int days = Integer.parseInt(input.getText().toString().trim());
            return days < minimum || days > MAX_DAYS ? null : days;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static LinearLayout form(android.content.Context context) {
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = DialogStyler.dp(context, 20);
        body.setPadding(pad, DialogStyler.dp(context, 8), pad, 0);
        return body;
    }

    private static EditText numberInput(android.content.Context context, LinearLayout body, String hint) {
        TextView hintLabel = new TextView(context);
        hintLabel.setTextDirection(context.getResources().getInteger(R.integer.ui_text_direction));
        hintLabel.setText(hint);
        hintLabel.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        hintLabel.setTextSize(13);
        hintLabel.setPadding(0, DialogStyler.dp(context, 4), 0, DialogStyler.dp(context, 4));
        body.addView(hintLabel);
        EditText input = new EditText(context);
        // The input type asks for unsigned digits; a pasted negative still fails the minimum in
        // parseDays().
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        input.setGravity(Gravity.CENTER);
        input.setTextSize(20);
        // Selecting on focus lets a typed number replace a prefilled one.
        input.setSelectAllOnFocus(true);
        body.addView(input);
        return input;
    }

    private static TextView resultLine(android.content.Context context, LinearLayout body) {
        TextView line = new TextView(context);
        line.setTextColor(ContextCompat.getColor(context, R.color.primary_dark));
        line.setTextSize(15);
        line.setGravity(Gravity.CENTER);
        line.setPadding(0, DialogStyler.dp(context, 6), 0, 0);
        body.addView(line);
        return line;
    }

    private static void watch(EditText input, Runnable onChange) {
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Fires after every change, including programmatic setText from the chips.
            @Override public void afterTextChanged(Editable s) { onChange.run(); }
        });
    }
}
