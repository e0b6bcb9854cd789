package com.io.iousd.tools;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A medicine / supplement whose scheduled doses fire daily alarms. Either a list of
 * fixed times ("times" mode) or a constant interval ("interval" mode: a first dose
 * at {@link #firstTime} repeating every {@link #intervalHours} hours, unrolled into
 * the daily clock times). {@link #days} is a weekday bitmask so a prescription can be
 * restricted to certain days.
 */
public class Medicine {
    /**
     * Bit n stands for the weekday value n passed to takesOn. 0x7F sets bits 0 through 6.
     */
    public static final int EVERY_DAY = 0x7F; // all 7 weekday bits

    /** Scheduling modes. */
    public static final String MODE_TIMES = "times";     // a list of fixed daily times
    public static final String MODE_INTERVAL = "interval"; // first dose + constant interval

    /** Orderly choices for the interval picker, in hours. */
    public static final int[] INTERVAL_HOURS = {2, 3, 4, 6, 8, 12};

    public String id;
    public String name;
    public String dose;
    public String notes;
    /** Whom this medicine is for. Empty / null means the device's user themselves. */
    public String person;
    public ArrayList<String> times = new ArrayList<>(); // MODE_TIMES: "HH:mm" taken each day
    public String mode = MODE_TIMES;
    public String firstTime;          // MODE_INTERVAL: first dose of the day, "HH:mm"
    public int intervalHours;         // MODE_INTERVAL: hours between doses
    public int days = EVERY_DAY;      // weekdays this medicine is taken on
    public String endDate;
    public boolean enabled = true;
    public boolean sound = true;

    /** Whether the given weekday bit is set in {@link #days}. */
    public boolean takesOn(int weekday) {
        // weekday must be 0 to 6. For example, weekday 2 tests mask 0b100.
        return (days & (1 << weekday)) != 0;
    }

    /** Whether this dose is for someone other than the device's own user. */
    public boolean hasPerson() {
        // A person made only of whitespace counts as no person.
        return person != null && !person.trim().isEmpty();
    }

    /** Whether this medicine uses an interval schedule (enough configured to fire). */
    public boolean isInterval() {
        // Interval mode with intervalHours 0 is not treated as an interval schedule.
        return MODE_INTERVAL.equals(mode) && intervalHours > 0;
    }

    /**
     * The distinct daily "HH:mm" dose times implied by a first dose and a constant
     * interval in hours, unrolled across one day and sorted. A step of 24 hours or more
     * yields a single time.
     */
    public static ArrayList<String> intervalTimes(String firstTime, int intervalHours) {
        ArrayList<String> out = new ArrayList<>();
        // A step of zero or less returns an empty list. With a step of 0, the loop below would
        // never end.
        if (intervalHours <= 0) return out;
        int[] hm = ToolUi.parseTime(firstTime);
        // The loop covers exactly one day from the first dose. For example, 08:00 every 6 hours
        // gives 08, 14, 20 and 26, which wraps to 02:00. After sorting, that is 02:00, 08:00,
        // 14:00, 20:00.
        for (int hour = hm[0]; hour < hm[0] + 24; hour += intervalHours) {
            String time = ToolUi.time(hour % 24, hm[1]);
            if (!out.contains(time)) out.add(time);
        }
        // Sorting as strings gives clock order because the times are zero-padded "HH:mm".
        Collections.sort(out);
        return out;
    }
}
