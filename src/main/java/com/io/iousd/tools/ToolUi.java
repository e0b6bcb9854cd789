/*
 * Static helpers that build simple vertical forms and convert times and dates between pickers and
 * stored strings. A caller makes a container with form, then appends labels, fields, chip groups
 * and picker rows to it in display order, and later reads a chosen chip back with checkedTag.
 * Times travel as zero-padded 24-hour "HH:mm" strings: parseTime reads them, time writes them and
 * timeText shows them on a 12-hour clock. pickDate moves a stored date through UTC midnight for
 * the Material date picker and back to a local calendar day.
 */
package com.io.iousd.tools;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class ToolUi {

    /**
     * DateListener receives the picked day as produced by AppDateFormat.format; TimeListener
     * receives a zero-padded 24-hour string built by time.
     */
    public interface DateListener { void onDate(@NonNull String yyyyMmDd); }
    public interface TimeListener { void onTime(@NonNull String hhMm); }

    private ToolUi() {}

    public static LinearLayout form(Context context) {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = DialogStyler.dp(context, 20f);
        form.setPadding(pad, DialogStyler.dp(context, 8f), pad, 0);
        return form;
    }

    public static TextView label(Context context, LinearLayout form, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
        tv.setTextSize(13f);
        tv.setPadding(0, DialogStyler.dp(context, 12f), 0, DialogStyler.dp(context, 4f));
        form.addView(tv);
        return tv;
    }

    public static EditText field(Context context, LinearLayout form, String hint, String value, int inputType) {
        EditText field = new EditText(context);
        field.setHint(hint);
        if (value != null) field.setText(value);
        field.setInputType(inputType);
        // The field stays single-line unless the input type carries the multi-line flag, so
        // TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_MULTI_LINE gives a wrapping field.
        field.setSingleLine((inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        form.addView(field);
        return field;
    }

    public static ChipGroup chipGroup(Context context, LinearLayout form, boolean singleSelection) {
        ChipGroup group = new ChipGroup(context);
        group.setSingleSelection(singleSelection);
        // In single-selection groups a checked chip cannot be unchecked by tapping it again, so
        // once one is checked checkedTag keeps returning a tag; multi-selection groups may have
        // none checked.
        group.setSelectionRequired(singleSelection);
        form.addView(group);
        return group;
    }

    public static Chip chip(Context context, ChipGroup group, String text, Object tag, boolean checked) {
        Chip chip = (Chip) LayoutInflater.from(context).inflate(R.layout.chip_recipe_choice, group, false);
        chip.setText(text);
        chip.setTag(tag);
        // Each chip needs its own id because ChipGroup tracks checked children by id, and chips
        // inflated from one layout would otherwise share it; checking after addView lets the group
        // see the check.
        chip.setId(View.generateViewId());
        group.addView(chip);
        chip.setChecked(checked);
        return chip;
    }

    @Nullable
    public static Object checkedTag(ChipGroup group) {
        // Returns the tag of the first checked chip in child order, or null when none is checked;
        // every child is cast to Chip.
        for (int i = 0; i < group.getChildCount(); i++) {
            Chip chip = (Chip) group.getChildAt(i);
            if (chip.isChecked()) return chip.getTag();
        }
        return null;
    }

    public static TextView pickerRow(Context context, LinearLayout form, String text) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(15f);
        row.setTextColor(ContextCompat.getColor(context, R.color.primary_dark));
        int pad = DialogStyler.dp(context, 10f);
        row.setPadding(0, pad, 0, pad);
        form.addView(row);
        return row;
    }

    /** "HH:mm" 24h -> "hh:mm am/pm" with localized am/pm text. */
    public static String timeText(@NonNull String hhMm) {
        int[] parts = parseTime(hhMm);
        // Hour 0 and 12 both show as 12; e.g. "00:30" gives "12:30" am, "13:05" gives "01:05" pm,
        // "12:00" gives "12:00" pm.
        int hour = parts[0] % 12 == 0 ? 12 : parts[0] % 12;
        return String.format(Locale.US, "%02d:%02d %s", hour, parts[1],
                AppLanguage.str(parts[0] < 12 ? R.string.time_am : R.string.time_pm));
    }

    /** Safe int[]{hour, minute} parse; falls back to 09:00. */
    public static int[] parseTime(@NonNull String hhMm) {
        // A missing colon or a non-numeric part throws and lands in the fallback; numeric but
        // out-of-range values such as "25:99" are returned unchanged.
        try {
            String[] parts = hhMm.split(":");
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
        } catch (Exception ignored) {
            return new int[]{9, 0};
        }
    }

    public static String time(int hour, int minute) {
        // Locale.US keeps the digits ASCII whatever the device locale, so stored strings stay
        // parseable by parseTime.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    /** Requests notification permission on Android 13+ if not yet granted. */
    public static void requestNotificationPermission(Activity activity) {
        // The runtime POST_NOTIFICATIONS permission only exists from API 33; on older versions
        // nothing is asked. The answer arrives in the activity's permission callback with the
        // request code passed below.
        if (Build.VERSION.SDK_INT < 33) return;
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) return;
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4471);
    }

    public static void pickTime(FragmentManager fm, String current, TimeListener listener) {
        // The picker opens on the stored time; it shows a 12-hour clock, but getHour reports 0–23,
        // so time() still yields a 24-hour string.
        int[] cur = parseTime(current);
        MaterialTimePicker picker = new MaterialTimePicker.Builder()
                .setTimeFormat(TimeFormat.CLOCK_12H)
                .setHour(cur[0])
                .setMinute(cur[1])
                .setTitleText(AppLanguage.str(R.string.choose_reminder_time))
                .build();
        picker.addOnPositiveButtonClickListener(v -> listener.onTime(time(picker.getHour(), picker.getMinute())));
        picker.show(fm, "tool_time_picker");
    }

    public static void pickDate(FragmentManager fm, String yyyyMmDd, DateListener listener) {
        MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
        builder.setTitleText(AppLanguage.str(R.string.choose_date));
        // The picker's selection is UTC-midnight millis, so the local date's year, month and day
        // are copied into a cleared UTC calendar to highlight the same calendar day in any time
        // zone. An unparseable date opens the picker with no selection.
        Date current = AppDateFormat.parse(yyyyMmDd);
        if (current != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(current);
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.clear();
            utc.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            builder.setSelection(utc.getTimeInMillis());
        }
        MaterialDatePicker<Long> picker = builder.build();
        picker.addOnPositiveButtonClickListener(selection -> {
            // The reverse step reads year, month and day in UTC and rebuilds local midnight before
            // formatting; formatting the raw millis in a zone west of UTC would yield the previous
            // day.
            Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            utc.setTimeInMillis(selection);
            Calendar local = Calendar.getInstance();
            local.clear();
            local.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DAY_OF_MONTH));
            listener.onDate(AppDateFormat.format(local.getTime()));
        });
        picker.show(fm, "tool_date_picker");
    }
}
