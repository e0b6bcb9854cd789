/*
 * Helpers that run the app under Robolectric and act on its screens the way a user would: they
 * start MainActivity, find the open fragment, find views by text or content description, click
 * them and press dialog buttons. Views are found by a depth-first walk of the view tree, so an
 * index such as the n-th text field means position in that walk. Helpers that start an activity or
 * click (start, tap, button, item, pickDate) end by calling idle(), so work posted to the main
 * looper has run before the next lookup. The notification, alarm and pending-intent helpers read
 * Robolectric's shadows of the services of the same application that app() returns.
 */
package com.io.iousd.tools;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Drives the tool screens as a user would: start the app, tap cards, fill and save dialogs. */
final class ToolKit {

    private ToolKit() {}

    static Application app() {
        // Each call grants POST_NOTIFICATIONS again, so code that checks this permission before
        // posting finds it granted; granting it twice changes nothing.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return app;
    }

    static void idle() {
        // Runs the tasks now queued on the main looper, such as fragment transactions and dialog
        // shows, so the views they create exist before the test looks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity as a notification or widget does, with string extras in pairs. */
    static MainActivity start(String... extras) {
        Intent intent = new Intent(app(), MainActivity.class);
        // Keys and values alternate: start("widget_target", "quick_add") puts one extra, and no
        // arguments gives a plain launch. An odd count throws ArrayIndexOutOfBoundsException on
        // extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return start(intent);
    }

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; idle()
        // then runs anything those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** The screen open in the detail container. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T screen(MainActivity activity, Class<T> type) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.detail_container);
        assertNotNull("no screen open", f);
        // Throws ClassCastException when a fragment of another class is open.
        return type.cast(f);
    }

    static AlertDialog dialog() {
        // The most recently shown dialog; the cast throws when it is not an AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Pre-order: the root comes before its children, and children follow in index order.
        // Hidden views are included.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(views(g.getChildAt(i), type));
        }
        return out;
    }

    static View root(AlertDialog d) {
        return d.getWindow().getDecorView();
    }

    /** The index-th text field of the dialog (hidden ones count too). */
    static EditText field(AlertDialog d, int index) {
        // Throws IndexOutOfBoundsException when the dialog has fewer text fields than index + 1.
        return views(root(d), EditText.class).get(index);
    }

    /** The shown view (of a TextView kind: chips, check boxes, rows) with {@code text}, else the first containing it. */
    static TextView find(View root, String text) {
        List<TextView> all = new ArrayList<>();
        for (TextView v : views(root, TextView.class)) if (v.isShown()) all.add(v);
        // An exact match wins over an earlier partial one: with shown texts "Ali's shop" and
        // "Ali", find("Ali") returns the second view.
        for (TextView v : all) if (v.getText().toString().equals(text)) return v;
        for (TextView v : all) if (v.getText().toString().contains(text)) return v;
        StringBuilder seen = new StringBuilder();
        // The failure message lists every shown text, which shows what the screen held at that
        // moment.
        for (TextView v : all) seen.append(" [").append(v.getText()).append(']');
        throw new AssertionError("no view with text " + text + " among" + seen);
    }

    static boolean shows(View root, String text) {
        for (TextView v : views(root, TextView.class)) {
            // Matches on contains only, and only for shown views.
            if (v.isShown() && v.getText().toString().contains(text)) return true;
        }
        return false;
    }

    /** Taps the view showing {@code text}, or the clickable card or tile it sits in. */
    static void tap(View root, String text) {
        // Climbs the parent chain until it reaches a clickable view, so text inside a card taps
        // the card.
        View v = find(root, text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The view whose content description is {@code description}. */
    static View described(View root, String description) {
        for (View v : views(root, View.class)) {
            // String.valueOf turns a missing description into the text "null", so views without
            // one never match an ordinary description.
            if (description.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        }
        throw new AssertionError(description);
    }

    static void tapCard(Fragment screen, String text) {
        tap(screen.getView(), text);
    }

    static void button(AlertDialog d, int which) {
        // which is one of AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        // getButton gives null for a button the dialog does not have, and the click then throws
        // NullPointerException.
        d.getButton(which).performClick();
        idle();
    }

    static void save(AlertDialog d) {
        button(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks the item of a list dialog (setItems) whose label contains {@code text}. */
    static void item(AlertDialog d, String text) {
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first item whose toString() contains text wins. The shadow click calls the
            // list's item-click listener, just as a tap on that row would.
            if (list.getAdapter().getItem(i).toString().contains(text)) {
                shadowOf(list).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + text);
    }

    /** Picks the day {@code daysAhead} from today in the open date picker and confirms it; returns it. */
    static String pickDate(Fragment screen, int daysAhead) {
        DialogFragment picker = (DialogFragment) screen.getParentFragmentManager()
                .findFragmentByTag("tool_date_picker");
        // The target day is counted in local time, then rebuilt as midnight UTC on the same
        // calendar day. The grids are searched for that Long value.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() resets hours, minutes, seconds and milliseconds to zero. Without it the current
        // time of day would stay in want and no grid item would match.
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        View root = picker.getDialog().getWindow().getDecorView();
        long want = utc.getTimeInMillis();
        // The search gives up after 24 months. Each pass scans every grid and notes the first Long
        // it sees, which stands for the earliest day shown.
        for (int month = 0; month < 24; month++) {
            Long shown = null;
            for (GridView grid : views(root, GridView.class)) {
                for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                    Object item = grid.getAdapter().getItem(i);
                    if (item instanceof Long && shown == null) shown = (Long) item;
                    if (Long.valueOf(want).equals(item)) {
                        shadowOf(grid).performItemClick(i);
                        root.findViewById(R.id.confirm_button).performClick();
                        idle();
                        // Returns the local day formatted by AppDateFormat, the same form the
                        // tests compare with stored dates.
                        return AppDateFormat.format(day.getTime());
                    }
                }
            }
            // If the earliest day shown is after the target, the picker moves back a month;
            // otherwise, including when no Long was seen, it moves forward.
            root.findViewById(shown != null && shown > want
                    ? R.id.month_navigation_previous : R.id.month_navigation_next).performClick();
            idle();
        }
        throw new AssertionError("day not shown");
    }

    static List<ShadowAlarmManager.ScheduledAlarm> alarms(Class<?> receiver) {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = tapIntent(a.operation);
            // Alarms whose saved intent names no explicit component are skipped.
            if (i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName())) out.add(a);
        }
        return out;
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static List<Notification> notifications() {
        return shadowOf(notificationManager()).getAllNotifications();
    }

    /** The activity intent a notification's tap (or an action) would send. */
    static Intent tapIntent(PendingIntent pi) {
        // The intent the PendingIntent was created with, as kept by Robolectric.
        return shadowOf(pi).getSavedIntent();
    }

    static String text(Notification n) {
        // A missing title or text appears as "null" in the result, so a failed assertion message
        // still shows both parts.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }
}
