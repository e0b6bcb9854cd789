/*
 * Stores and evaluates time-tracking data: work sessions, leave days, per-day freelance goals and
 * the work model settings. Everything is kept through JsonStore under one store name, with one key
 * per kind of data, and each change loads the whole list, edits it and saves it back. Check-in and
 * check-out go through the open session, meaning the one whose end is 0. month() joins settings,
 * goals, leaves and sessions into per-day records and monthly totals. The formatting helpers then
 * turn milliseconds, day counts and leave types into display text.
 */
package com.io.iousd.tools;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

/**
 * Hours worked: check-in/check-out sessions, leave, daily goals and monthly balances.
 *
 * An "absent" day is only ever counted on days that should have been worked.
 */
public final class JobTime {

    /**
     * Store name shared by all the keys below; every read and write in this class goes through it.
     */
    private static final String FILE = "job_time";
    private static final String KEY_SETTINGS = "settings";
    private static final String KEY_SESSIONS = "sessions";
    private static final String KEY_LEAVES = "leaves";
    private static final String KEY_SHOW_ALL_DAYS = "show_all_days";
    private static final String KEY_GOALS = "goals";

    public static final String TYPE_FIXED = "fixed";
    public static final String TYPE_FREELANCE = "freelance";

    public static final String LEAVE_VACATION = "vacation";
    public static final String LEAVE_SICK = "sick";
    public static final String LEAVE_UNPAID = "unpaid";
    public static final String LEAVE_HOLIDAY = "holiday";
    public static final String[] LEAVE_TYPES = {LEAVE_VACATION, LEAVE_SICK, LEAVE_UNPAID,
            LEAVE_HOLIDAY};

    /**
     * One minute in milliseconds; isTooShort uses it to drop closed sessions shorter than this.
     */
    public static final long MIN_SESSION = 60000L;

    /** The longest plausible single shift. */
    public static final long MAX_NIGHT_SHIFT = 16L * 60 * 60 * 1000;

    private static final long MINUTE = 60000L, HOUR = 60 * MINUTE;

    private JobTime() {
    }

    public static class Settings {
        /** The model: a fixed weekly schedule, or freelance work tracked against daily goals. */
        @SerializedName("type") public String type = TYPE_FIXED;
        @SerializedName("daily_hours") public double dailyHours = 8.0;
        /**
         * Indexed from Sunday at 0 to Saturday at 6, so the default marks Monday to Friday as work
         * days.
         */
        @SerializedName("work_days") public boolean[] workDays = {false, true, true, true, true,
                true, false};
        @SerializedName("vacation_days") public int vacationDaysPerYear = 0;
        @SerializedName("sick_days") public int sickDaysPerYear = 0;

        public boolean isFreelance() {
            return TYPE_FREELANCE.equals(type);
        }

        public boolean isWorkDay(int calDay) {
            // Freelance users have no weekly schedule, so no weekday counts as a work day for
            // them. A missing or malformed array also gives false rather than an index error.
            if (isFreelance() || workDays == null || workDays.length != 7) return false;
            // Calendar.SUNDAY is 1, so a DAY_OF_WEEK value of 1..7 maps to index 0..6. For
            // example, MONDAY (2) reads workDays[1].
            return workDays[calDay - Calendar.SUNDAY];
        }

        public long dailyMillis() {
            // 8.0 hours gives 28,800,000 ms, and 7.5 hours gives 27,000,000 ms.
            return Math.round(dailyHours * HOUR);
        }
    }

    public static class Session {
        @SerializedName("id") public String id = UUID.randomUUID().toString();
        @SerializedName("start") public long start;
        /** {@code 0} while the session is still running. */
        @SerializedName("end") public long end;
        @SerializedName("note") public String note;

        public boolean isOpen() {
            return end == 0;
        }

        public long duration(long now) {
            // A running session is measured up to the given now. A negative span, where end is
            // before start, is clamped to 0.
            return Math.max(0, (isOpen() ? now : end) - start);
        }
    }

    public static class Leave {
        @SerializedName("id") public String id = UUID.randomUUID().toString();
        @SerializedName("date") public String date;
        @SerializedName("type") public String type = LEAVE_VACATION;
        @SerializedName("note") public String note;
        @SerializedName("half_day") public boolean halfDay;

        public double days() {
            return halfDay ? 0.5 : 1.0;
        }
    }

    public static class Goal {
        @SerializedName("date") public String date;
        /** How many minutes the day's target is worth. */
        @SerializedName("minutes") public int minutes;
    }

    // --- Data ---

    public static Settings settings(Context context) {
        // Loaded settings are repaired before use: a missing object, a workDays array that is not
        // 7 long, non-positive daily hours or a null type each fall back to the defaults.
        Settings settings = JsonStore.load(context, FILE, KEY_SETTINGS, Settings.class);
        if (settings == null) settings = new Settings();
        if (settings.workDays == null || settings.workDays.length != 7)
            settings.workDays = new Settings().workDays;
        if (settings.dailyHours <= 0) settings.dailyHours = 8.0;
        if (settings.type == null) settings.type = TYPE_FIXED;
        return settings;
    }

    public static void saveSettings(Context context, Settings settings) {
        JsonStore.save(context, FILE, KEY_SETTINGS, settings);
    }

    /** Whether settings have ever been saved. */
    public static boolean hasSettings(Context context) {
        // Checks the raw stored string instead of calling settings(), which never returns null
        // because it fills in defaults.
        return JsonStore.getString(context, FILE, KEY_SETTINGS) != null;
    }

    /** All sessions, oldest first. */
    public static ArrayList<Session> sessions(Context context) {
        ArrayList<Session> all = JsonStore.loadList(context, FILE, KEY_SESSIONS, Session.class);
        // Sorting here gives every caller start order. Save methods therefore can simply append,
        // because order is restored on the next load.
        Collections.sort(all, (a, b) -> Long.compare(a.start, b.start));
        return all;
    }

    public static ArrayList<Leave> leaves(Context context) {
        return JsonStore.loadList(context, FILE, KEY_LEAVES, Leave.class);
    }

    public static void saveSession(Context context, Session session) {
        ArrayList<Session> all = sessions(context);
        // Any stored session with the same id is removed before the new one is added, so saving
        // acts as an insert or update. Iterating backwards keeps indices valid while removing.
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id.equals(session.id)) all.remove(i);
        all.add(session);
        JsonStore.saveList(context, FILE, KEY_SESSIONS, all);
    }

    public static void deleteSession(Context context, String id) {
        ArrayList<Session> all = sessions(context);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id.equals(id)) all.remove(i);
        JsonStore.saveList(context, FILE, KEY_SESSIONS, all);
    }

    /** One leave per day. Saving for a date replaces what was there. */
    public static void saveLeave(Context context, Leave leave) {
        ArrayList<Leave> all = leaves(context);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id.equals(leave.id) || sameDate(all.get(i).date, leave.date))
                all.remove(i);
        all.add(leave);
        JsonStore.saveList(context, FILE, KEY_LEAVES, all);
    }

    public static void deleteLeave(Context context, String id) {
        ArrayList<Leave> all = leaves(context);
        for (int i = all.size() - 1; i >= 0; i--)
            if (all.get(i).id.equals(id)) all.remove(i);
        JsonStore.saveList(context, FILE, KEY_LEAVES, all);
    }

    /** The stored "show all days" preference. */
    public static boolean showAllDays(Context context) {
        // A missing key gives null, so the preference defaults to false.
        return "1".equals(JsonStore.getString(context, FILE, KEY_SHOW_ALL_DAYS));
    }

    public static void setShowAllDays(Context context, boolean show) {
        JsonStore.putString(context, FILE, KEY_SHOW_ALL_DAYS, show ? "1" : "0");
    }

    public static ArrayList<Goal> goalList(Context context) {
        return JsonStore.loadList(context, FILE, KEY_GOALS, Goal.class);
    }

    /** Targets in milliseconds, keyed by the normalized date. */
    public static HashMap<String, Long> goals(Context context) {
        HashMap<String, Long> targets = new HashMap<>();
        for (Goal goal : goalList(context)) {
            String key = normalizeDate(goal.date);
            // Entries with an unparseable date or with zero or negative minutes are skipped. If
            // two entries share a date, the later one in the list wins. For example, 90 minutes
            // becomes 5,400,000 ms.
            if (key != null && goal.minutes > 0) targets.put(key, goal.minutes * MINUTE);
        }
        return targets;
    }

    public static long goalOn(Context context, String date) {
        Long goal = goals(context).get(normalizeDate(date));
        // A date with no target, or one that cannot be parsed, reads as 0.
        return goal != null ? goal : 0;
    }

    /** One target per day; 0 or less removes it. */
    public static void setGoal(Context context, String date, int minutes) {
        ArrayList<Goal> all = goalList(context);
        for (int i = all.size() - 1; i >= 0; i--)
            if (sameDate(all.get(i).date, date)) all.remove(i);
        if (minutes > 0) {
            Goal goal = new Goal();
            goal.date = normalizeDate(date);
            goal.minutes = minutes;
            all.add(goal);
        }
        JsonStore.saveList(context, FILE, KEY_GOALS, all);
    }

    /** What a date is expected to deliver, leave included. Freelance hours are what was asked for
     *  that day; a fixed schedule expects the daily hours on its work days and nothing otherwise. */
    static long expectedFor(Settings settings, HashMap<String, Long> goals, String date,
            int calDay, Leave leave) {
        long expected;
        if (settings.isFreelance()) {
            // Freelance goals are looked up by exact key. Callers pass normalized dates, matching
            // the keys built in goals().
            Long goal = goals != null ? goals.get(date) : null;
            expected = goal != null ? goal : 0;
        } else {
            expected = settings.isWorkDay(calDay) ? settings.dailyMillis() : 0;
        }
        // A half day halves what was planned; a full day of leave expects nothing.
        if (leave != null) expected = leave.halfDay ? (expected / 2) : 0;
        return expected;
    }

    /** What the model asks of today. */
    public static long expectedToday(Context context) {
        String today = AppDateFormat.today();
        Settings settings = settings(context);
        // Goals are loaded only for freelance users; the fixed branch of expectedFor never reads
        // them.
        return expectedFor(settings, settings.isFreelance() ? goals(context) : null, today,
                Calendar.getInstance().get(Calendar.DAY_OF_WEEK), leaveOn(context, today));
    }

    /** Replaces each stored part that is given; null parts are left as they are. */
    public static void replaceAll(Context context, ArrayList<Session> sessions,
            ArrayList<Leave> leaves, Settings settings, ArrayList<Goal> goals) {
        if (sessions != null) JsonStore.saveList(context, FILE, KEY_SESSIONS, sessions);
        if (leaves != null) JsonStore.saveList(context, FILE, KEY_LEAVES, leaves);
        if (settings != null) saveSettings(context, settings);
        if (goals != null) JsonStore.saveList(context, FILE, KEY_GOALS, goals);
    }

    /** The first other session overlapping the given range; a running session lasts until now. */
    public static Session overlapping(Context context, String id, long start, long end) {
        long now = System.currentTimeMillis();
        for (Session session : sessions(context)) {
            // The session being edited is skipped by id, so it is never compared with itself.
            if (session.id.equals(id)) continue;
            long sessionEnd = session.isOpen() ? now : session.end;
            // Ranges are half-open. An existing 9:00–12:00 session and a new 12:00–13:00 range do
            // not overlap, because 12:00 < 12:00 is false.
            if (start < sessionEnd && session.start < end) return session;
        }
        return null;
    }

    /** Time worked so far today, including any running session. */
    public static long todayWorked(Context context) {
        long now = System.currentTimeMillis();
        String today = AppDateFormat.today();
        long total = 0;
        for (Session session : sessions(context)) {
            String day = AppDateFormat.format(new java.util.Date(session.start));
            // A session counts when it started today, or when it is still running. In the second
            // case its full length from its start is added, even if it began on an earlier day.
            if (day.equals(today) || session.isOpen()) total += session.duration(now);
        }
        return total;
    }

    public static Session openSession(Context context) {
        // Sessions are sorted by start, so if several are open the earliest is returned.
        for (Session session : sessions(context)) if (session.isOpen()) return session;
        return null;
    }

    public static Session checkIn(Context context) {
        Session open = openSession(context);
        // If a session is already running, it is returned as is, so check-in does not start a
        // second one.
        if (open != null) return open;
        Session session = new Session();
        session.start = System.currentTimeMillis();
        saveSession(context, session);
        return session;
    }

    /** A closed session shorter than {@link #MIN_SESSION}; such a check-out is dropped instead
     *  of stored. */
    public static boolean isTooShort(Session session) {
        return !session.isOpen() && session.end - session.start < MIN_SESSION;
    }

    /** Closes the open session; {@code null} if there is none to close. */
    public static Session checkOut(Context context) {
        Session open = openSession(context);
        if (open == null) return null;
        open.end = System.currentTimeMillis();
        // A session shorter than a minute is deleted instead of saved. The closed object is still
        // returned, so toggleMessage can report it as too short.
        if (isTooShort(open)) deleteSession(context, open.id);
        else saveSession(context, open);
        return open;
    }

    public static String toggleMessage(Session session) {
        if (session.isOpen())
            return AppLanguage.str(R.string.job_toast_in, clock(session.start));
        if (isTooShort(session)) return AppLanguage.str(R.string.job_toast_too_short);
        // The session is closed here, so passing its own end as now makes duration simply end
        // minus start.
        return AppLanguage.str(R.string.job_toast_out, duration(session.duration(session.end)));
    }

    /** Starts a session when there is none open, otherwise closes it. */
    public static Session toggle(Context context) {
        // The result is either the new open session or the just-closed one; toggleMessage tells
        // the two apart through isOpen.
        return openSession(context) != null ? checkOut(context) : checkIn(context);
    }

    // --- Calendar ---

    /** @param month 0-based, as Calendar. */
    public static class Month {
        public int year, month;
        public final ArrayList<Day> days = new ArrayList<>();
        /**
         * All amounts are in milliseconds. expectedToDate and workedBeforeToday cover days up to
         * today, and before today, respectively.
         */
        public long worked, expectedMonth, expectedToDate, workedBeforeToday, workedOnDaysOff;
        public int workDays, daysWorked, absentDays, remainingWorkDays;
        /** Days up to today with a freelance goal, and how many of them were met. */
        public int goalDays, goalsMet;
        public boolean includesToday;
        public double vacationDays, sickDays, unpaidDays, holidayDays;

        public long balance() {
            // expectedToDate includes today's full expectation. Early in a work day the balance
            // therefore dips until the day's hours are in.
            return worked - expectedToDate;
        }

        /** What the month still expects beyond the days before today, spread over today and the
         *  remaining days that expect something. */
        public long neededPerDay() {
            long remaining = expectedMonth - workedBeforeToday;
            // Example: expectedMonth is 160 h and 100 h were worked before today, leaving 60 h.
            // With 6 remaining days expecting time, the result is 10 h a day. With no such days
            // left, the whole remainder is returned.
            return remainingWorkDays > 0 ? remaining / remainingWorkDays : remaining;
        }
    }

    public static class Day {
        public String key;
        public Calendar date;
        public final ArrayList<Session> sessions = new ArrayList<>();
        public Leave leave;
        public boolean workDay, today, future, goal;
        public long worked, expected;

        public boolean hasRunning() {
            for (Session session : sessions) if (session.isOpen()) return true;
            return false;
        }

        public long balance() {
            return worked - expected;
        }

        /** A day that should have been worked, has passed, and neither was worked nor covered. */
        public boolean isAbsent() {
            // Today is never absent, and neither is a future day; any session or leave on the day
            // also rules it out.
            return workDay && !future && !today && sessions.isEmpty() && leave == null;
        }
    }

    public static Month month(Context context, int year, int month) {
        Settings settings = settings(context);
        long now = System.currentTimeMillis();
        String todayKey = AppDateFormat.today();
        Calendar todayStart = startOfDay(Calendar.getInstance());
        // Only freelance users need goals, for the same reason as in expectedToday.
        HashMap<String, Long> targets = settings.isFreelance() ? goals(context) : null;

        HashMap<String, Leave> leavesByKey = new HashMap<>();
        for (Leave leave : leaves(context)) {
            String key = normalizeDate(leave.date);
            // Leaves are keyed by their normalized date, and a later entry for the same day
            // replaces an earlier one.
            if (key != null) leavesByKey.put(key, leave);
        }
        HashMap<String, ArrayList<Session>> sessionsByKey = new HashMap<>();
        for (Session session : sessions(context)) {
            // Each session is filed under the day it started. A shift past midnight is counted in
            // full on its start day.
            String key = AppDateFormat.format(new java.util.Date(session.start));
            ArrayList<Session> bucket = sessionsByKey.get(key);
            if (bucket == null) {
                bucket = new ArrayList<>();
                sessionsByKey.put(key, bucket);
            }
            bucket.add(session);
        }

        Month result = new Month();
        result.year = year;
        result.month = month;

        Calendar cursor = Calendar.getInstance();
        // clear() zeroes the time fields, so each cursor day sits at midnight and compares cleanly
        // with todayStart.
        cursor.clear();
        cursor.set(year, month, 1);
        int days = cursor.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int d = 1; d <= days; d++) {
            cursor.set(Calendar.DAY_OF_MONTH, d);
            Day day = new Day();
            day.date = (Calendar) cursor.clone();
            day.key = AppDateFormat.format(cursor.getTime());
            day.today = day.key.equals(todayKey);
            // Today's cursor equals todayStart rather than coming after it, so today is not marked
            // future.
            day.future = cursor.after(todayStart);
            day.workDay = settings.isWorkDay(cursor.get(Calendar.DAY_OF_WEEK));
            day.leave = leavesByKey.get(day.key);
            ArrayList<Session> bucket = sessionsByKey.get(day.key);
            if (bucket != null) day.sessions.addAll(bucket);
            for (Session session : day.sessions) day.worked += session.duration(now);
            day.expected = expectedFor(settings, targets, day.key,
                    cursor.get(Calendar.DAY_OF_WEEK), day.leave);
            // Goals are only counted for days that are not in the future.
            day.goal = settings.isFreelance() && day.expected > 0;
            // A goal counts as met when the time worked reaches the target exactly or goes beyond
            // it.
            if (day.goal && !day.future) {
                result.goalDays++;
                if (day.worked >= day.expected) result.goalsMet++;
            }

            result.expectedMonth += day.expected;
            if (!day.future) result.expectedToDate += day.expected;
            result.worked += day.worked;
            // Time worked on days a fixed schedule expects nothing of.
            if (!settings.isFreelance() && day.expected == 0)
                result.workedOnDaysOff += day.worked;

            if (day.today) result.includesToday = true;
            // Today is grouped with the future here. Its time is left out of workedBeforeToday,
            // and if it expects something it is counted in remainingWorkDays.
            if (day.future || day.today) {
                // Only days whose work can still happen this month owe something toward it.
                if (day.expected > 0) result.remainingWorkDays++;
            } else {
                result.workedBeforeToday += day.worked;
            }

            if (day.workDay) result.workDays++;
            if (day.worked > 0) result.daysWorked++;
            if (day.isAbsent()) result.absentDays++;
            if (day.leave != null) {
                double leaveDays = day.leave.days();
                // A leave with a null type is counted as vacation through the default branch.
                switch (day.leave.type != null ? day.leave.type : LEAVE_VACATION) {
                    case LEAVE_SICK:
                        result.sickDays += leaveDays;
                        break;
                    case LEAVE_UNPAID:
                        result.unpaidDays += leaveDays;
                        break;
                    case LEAVE_HOLIDAY:
                        result.holidayDays += leaveDays;
                        break;
                    default:
                        result.vacationDays += leaveDays;
                }
            }
            result.days.add(day);
        }
        return result;
    }

    /** Days of one leave type already used in a year, leaving out the leave with the given id. */
    public static double leaveUsed(Context context, int year, String type, String exceptId) {
        double used = 0;
        for (Leave leave : leaves(context)) {
            // The type must be non-null, since equals is called on it. A null exceptId skips no
            // leave, because a stored id never equals null.
            if (!type.equals(leave.type) || leave.id.equals(exceptId)) continue;
            java.util.Date date = AppDateFormat.parse(leave.date);
            if (date == null) continue;
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // The year is read in the device's default calendar and time zone.
            if (cal.get(Calendar.YEAR) == year) used += leave.days();
        }
        return used;
    }

    public static double vacationUsed(Context context, int year) {
        return leaveUsed(context, year, LEAVE_VACATION, null);
    }

    /** The yearly allowance for a leave type, from the settings. */
    public static int limitFor(Settings settings, String type) {
        // A negative allowance in the settings is clamped to 0. Unpaid leave, holidays and any
        // other type have no yearly allowance and give 0.
        if (LEAVE_VACATION.equals(type))
            return Math.max(0, settings.vacationDaysPerYear);
        if (LEAVE_SICK.equals(type)) return Math.max(0, settings.sickDaysPerYear);
        return 0;
    }

    public static Leave leaveOn(Context context, String date) {
        // Dates are compared after normalization, so equivalent date strings match. The first
        // matching leave in stored order is returned.
        for (Leave leave : leaves(context)) if (sameDate(leave.date, date)) return leave;
        return null;
    }

    // --- Formatting ---

    public static String duration(long ms) {
        // Seconds are truncated. Example: 3,900,000 ms is 65 minutes, giving "1:05".
        long minutes = Math.abs(ms) / MINUTE;
        String text = String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
        // The minus sign is added only when at least one whole minute is negative, so -30,000 ms
        // shows as "0:00" rather than a negative zero.
        return ms < 0 && minutes > 0 ? "\u2212" + text : text;
    }

    public static String signedDuration(long ms) {
        // Less than one whole minute either way shows as plain "0:00". Otherwise a positive value
        // gets "+", while negative values already carry the minus from duration.
        if (Math.abs(ms) / MINUTE == 0) return duration(0);
        return (ms > 0 ? "+" : "") + duration(ms);
    }

    public static String clock(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        // The hour and minute are read in the device's default time zone before being handed to
        // ToolUi for display.
        return ToolUi.timeText(ToolUi.time(cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE)));
    }

    public static String days(double days) {
        // Whole numbers drop the decimal, so 2.0 shows as "2" and 1.5 shows as "1.5".
        return days == Math.floor(days) ? String.valueOf((long) days)
                : String.format(Locale.US, "%.1f", days);
    }

    public static String hours(double hours) {
        return days(hours);
    }

    public static String leaveIcon(String type) {
        if (LEAVE_SICK.equals(type)) return "\uD83E\uDD12";
        if (LEAVE_UNPAID.equals(type)) return "\uD83C\uDD93";
        if (LEAVE_HOLIDAY.equals(type)) return "\uD83C\uDF89";
        return "\uD83C\uDFD6\uFE0F";
    }

    public static String leaveLabel(String type) {
        if (LEAVE_SICK.equals(type)) return AppLanguage.str(R.string.job_leave_sick);
        if (LEAVE_UNPAID.equals(type)) return AppLanguage.str(R.string.job_leave_unpaid);
        if (LEAVE_HOLIDAY.equals(type)) return AppLanguage.str(R.string.job_leave_holiday);
        return AppLanguage.str(R.string.job_leave_vacation);
    }

    static Calendar startOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** A moment for a day, given as a date and a time string. */
    static long at(String date, String time) {
        java.util.Date parsed = AppDateFormat.parse(date);
        Calendar cal = Calendar.getInstance();
        // An unparseable date leaves the calendar on the current day, so only the time of day
        // comes from the input.
        if (parsed != null) cal.setTime(parsed);
        int[] hm = ToolUi.parseTime(time);
        cal.set(Calendar.HOUR_OF_DAY, hm[0]);
        cal.set(Calendar.MINUTE, hm[1]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    static String hhmm(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        return ToolUi.time(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
    }

    private static String normalizeDate(String date) {
        java.util.Date parsed = AppDateFormat.parse(date);
        // Parsing and formatting again turns any accepted spelling of a date into the single form
        // used as a map key. An unparseable input gives null.
        return parsed != null ? AppDateFormat.format(parsed) : null;
    }

    private static boolean sameDate(String a, String b) {
        String na = normalizeDate(a);
        // Two dates that cannot both be parsed never match, including the case where both are
        // unparseable.
        return na != null && na.equals(normalizeDate(b));
    }
}
