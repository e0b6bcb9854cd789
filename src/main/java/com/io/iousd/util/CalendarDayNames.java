package com.io.iousd.util;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.io.iousd.R;

// Replaces the labels in the material calendar's day-of-week header with the
// app's own short day names, by wrapping the header grid's adapter.
public final class CalendarDayNames {

    private CalendarDayNames() {}

    // the mon-first short day names, index 0=Mon ... 6=Sun.
    public static String[] shortNamesMondayFirst() {
        return AppLanguage.strArray(R.array.day_names_short_mon_first);
    }

    // calendar day numbers are 1=Sun ... 7=Sat
    public static String shortName(int calendarDay) {
        // Shifts the calendar numbering to a Monday-first index. For example, Sun (1) becomes
        // (1+5)%7 = 6, Mon (2) becomes 0, and Sat (7) becomes 12%7 = 5.
        return shortNamesMondayFirst()[(calendarDay + 5) % 7];
    }

    // to call from an activity that can show a date picker (once per activity is enough)
    public static void install(FragmentActivity activity) {
        // The true flag makes the callback recursive, so pickers shown from child fragments are
        // relabeled too.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentViewCreated(FragmentManager fm, Fragment f,
                                                      android.view.View v,
                                                      @Nullable Bundle savedInstanceState) {
                        android.view.View grid = v.findViewById(R.id.mtrl_calendar_days_of_week);
                        // If the material layout has no such id, or it is not a GridView, the
                        // header keeps its own labels.
                        if (grid instanceof GridView) relabel((GridView) grid);
                    }
                }, true);
    }

    private static void relabel(GridView grid) {
        ListAdapter inner = grid.getAdapter();
        // The Relabeled check keeps a grid seen again from being wrapped twice. A grid without an
        // adapter is left for the library to fill.
        if (inner == null || inner instanceof Relabeled) return;
        grid.setAdapter(new Relabeled(inner));
    }

    private static final class Relabeled extends BaseAdapter {
        private final ListAdapter original;

        Relabeled(ListAdapter original) {
            this.original = original;
        }

        /**
         * Count, items and ids pass straight through, so each position still maps to the original
         * day number.
         */
        @Override public int getCount() { return original.getCount(); }
        @Override public Object getItem(int position) { return original.getItem(position); }
        @Override public long getItemId(int position) { return original.getItemId(position); }

        @Override
        public android.view.View getView(int position, android.view.View convertView, ViewGroup parent) {
            android.view.View v = original.getView(position, convertView, parent);
            Object item = original.getItem(position);
            // Only cells backed by an Integer day number are relabeled. Any other cell stays
            // exactly as the original adapter built it.
            if (v instanceof TextView && item instanceof Integer) {
                TextView tv = (TextView) v;
                tv.setText(shortName((Integer) item));
                tv.setMaxLines(1); // keep each name on one line in the narrow cell
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            }
            return v;
        }
    }
}
