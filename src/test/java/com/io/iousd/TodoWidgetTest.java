/*
 * Robolectric tests drive the to-do home-screen widget from its list choice through the rows its
 * service builds, the broadcasts a row tap sends, the popups and quick-task activity those start,
 * and the alarm-driven reminder. The setup stores two lists and two tasks through
 * PreferencesManager, and tests read results back from that store rather than from the in-memory
 * objects. Row taps call the action receiver directly and then drain queued work, so assertions
 * see finished changes. Started activities are taken one at a time from the application shadow, so
 * each started() call consumes the next intent in order. The lock tests write a premium status
 * into shared preferences before acting.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSubtask;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.receiver.TodoAlarmReceiver;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.TodoAlarmScheduler;
import com.io.iousd.widget.TodoWidgetActionReceiver;
import com.io.iousd.widget.TodoWidgetConfigureActivity;
import com.io.iousd.widget.TodoWidgetDatesPopupActivity;
import com.io.iousd.widget.TodoWidgetProvider;
import com.io.iousd.widget.TodoWidgetQuickTaskActivity;
import com.io.iousd.widget.TodoWidgetService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** The To-do widget, its row actions and popups, and the task reminder. */
@RunWith(RobolectricTestRunner.class)
public class TodoWidgetTest {

    /**
     * Application context used by every helper; all stores, widgets and notifications below belong
     * to it.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the widget manager, which lets tests create widget instances and inflate their
     * current views without a launcher.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    /**
     * home is a personal list; family is a group list and the only one given a server id.
     */
    private TodoList home, family;
    /**
     * milk is open with two subtasks; bread is already done, so it is listed after milk.
     */
    private TodoTask milk, bread;

    @Before
    public void lists() {
        // What Android does with the per-app locale App sets: the resources follow it (else the
        // first activity of a run recreates itself to apply it).
        RuntimeEnvironment.setQualifiers("+" + AppLanguage.get(ctx));
        // Granted up front so the reminder tests can post notifications without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        home = new TodoList("Home", "🏠", "personal");
        family = new TodoList("Family", "👪", "group");
        // The delete test relies on this: family's tasks are kept as deleted and pending push,
        // while home's are removed outright.
        family.setServerId(7);
        // Added in this order, so the configure screen's first row is home, which the first test
        // clicks.
        PreferencesManager.addTodoList(ctx, home);
        PreferencesManager.addTodoList(ctx, family);
        milk = new TodoTask(home.getId(), "Milk");
        milk.setPriority("low");
        // A mutable list, so the receiver can change subtasks; later steps pick Skim and Whole by
        // index 0 and 1.
        milk.setSubtasks(new ArrayList<>(Arrays.asList(new TodoSubtask("Skim"), new TodoSubtask("Whole"))));
        bread = new TodoTask(home.getId(), "Bread");
        bread.setPriority("high");
        bread.setDone(true);
        PreferencesManager.addTodoTask(ctx, milk);
        PreferencesManager.addTodoTask(ctx, bread);
    }

    // ---- Helpers --------------------------------------------------------------------------

    /** The rows the widget's list shows, from the service as the launcher asks for them. */
    private RemoteViewsService.RemoteViewsFactory rows(String listId) {
        // The same intent goes to the service and to onGetViewFactory, as the launcher passes the
        // list id to both.
        Intent i = new Intent(ctx, TodoWidgetService.class).putExtra(TodoWidgetService.EXTRA_LIST_ID, listId);
        RemoteViewsService.RemoteViewsFactory f =
                Robolectric.buildService(TodoWidgetService.class, i).create().get().onGetViewFactory(i);
        // onCreate must run before getCount or getViewAt, or the factory has no tasks to show.
        f.onCreate();
        return f;
    }

    private String title(RemoteViewsService.RemoteViewsFactory f, int position, int textId) {
        // Inflates the row's RemoteViews under a throwaway parent so the TextView's text can be
        // read.
        View v = f.getViewAt(position).apply(ctx, new FrameLayout(ctx));
        return ((TextView) v.findViewById(textId)).getText().toString();
    }

    /** A tap on a widget row: the row template's broadcast with the row's fill-in extras. */
    private void tap(String action, TodoTask task, String subtaskId) {
        // Carries the extras a row's fill-in intent would; subtaskId is null for actions on the
        // whole task.
        Intent i = new Intent(ctx, TodoWidgetActionReceiver.class)
                .putExtra(TodoWidgetActionReceiver.EXTRA_ACTION, action)
                .putExtra(TodoWidgetActionReceiver.EXTRA_TASK_ID, task.getId())
                .putExtra(TodoWidgetActionReceiver.EXTRA_LIST_ID, task.getListId())
                .putExtra(TodoWidgetActionReceiver.EXTRA_SUBTASK_ID, subtaskId);
        // Calling onReceive directly skips broadcast delivery; idle then drains the work it queued
        // before any assertion.
        new TodoWidgetActionReceiver().onReceive(ctx, i);
        TodoJobsTest.idle();
    }

    private TodoTask stored(String id) {
        // Reloads from preferences on each call; returns null when the id is no longer stored, as
        // after a hard delete.
        for (TodoTask t : PreferencesManager.loadTodoTasks(ctx)) if (t.getId().equals(id)) return t;
        return null;
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so calls walk the started
        // activities in order and give null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Counts one-time work tagged with the sync worker's class name; periodic entries carry
     * PeriodicityInfo and are skipped, so only syncs queued by an action count.
     */
    private int syncJobs() throws Exception {
        int n = 0;
        for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosByTag(
                com.io.iousd.util.TodoSyncWorker.class.getName()).get()) {
            if (w.getPeriodicityInfo() == null) n++;
        }
        return n;
    }

    private void lockTodo() {
        ctx.getSharedPreferences("premium", Context.MODE_PRIVATE).edit()
                .putString("status_json", "{\"success\":true,\"locked_tabs\":[\"todo\"],\"unlocked_tabs\":[]}").apply();
    }

    private List<Notification> notifications() {
        // Every notification posted through the manager so far, in order; the tests read index 0
        // or check for none.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    // ---- Widget ---------------------------------------------------------------------------

    @Test
    public void aWidgetIsBoundToAListAndShowsItsTasks() {
        // Registers a new widget id for the provider and layout, as a launcher does before asking
        // for configuration.
        int id = widgets.createWidget(TodoWidgetProvider.class, R.layout.widget_todo_list);
        Intent configure = new Intent(ctx, TodoWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup runs create, start and resume, so the list rows are built before they are counted.
        TodoWidgetConfigureActivity a = Robolectric.buildActivity(TodoWidgetConfigureActivity.class, configure).setup().get();
        LinearLayout choices = a.findViewById(R.id.widgetConfigureListContainer);
        // One row per stored list: home and family.
        assertEquals(2, choices.getChildCount());
        choices.getChildAt(0).performClick();
        // RESULT_OK with the same widget id is what a host needs to keep the widget; the activity
        // then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
        // After configuration the provider has pushed views for this id, so the list name is
        // already shown.
        View widget = widgets.getViewFor(id);
        assertEquals("Home", ((TextView) widget.findViewById(R.id.tvWidgetTodoListName)).getText().toString());

        // Open tasks first, then the done ones; the subtask line counts them.
        RemoteViewsService.RemoteViewsFactory f = rows(home.getId());
        // Two rows: Milk, which is open, at position 0 and Bread, which is done, at position 1.
        assertEquals(2, f.getCount());
        assertEquals("Milk", title(f, 0, R.id.tvWidgetTaskTitle));
        assertEquals("Bread", title(f, 1, R.id.tvWidgetTaskTitle));
        // Milk has 0 of its 2 subtasks done; startsWith allows more text after the progress.
        assertTrue(title(f, 0, R.id.tvWidgetTaskSubtasks).startsWith(
                AppLanguage.str(R.string.subtasks_progress, 0, 2)));

        // "+" opens the quick task for this list, the title and ⇅ the list choice, the card the app.
        widget.findViewById(R.id.btnWidgetTodoAdd).performClick();
        // Consumes the quick-task intent so the loop below reads the next started activities.
        Intent add = started();
        assertEquals(TodoWidgetQuickTaskActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(home.getId(), add.getStringExtra(TodoWidgetQuickTaskActivity.EXTRA_LIST_ID));
        // Both the list name and the switch button reopen configuration for the same widget id.
        for (int button : new int[]{R.id.tvWidgetTodoListName, R.id.btnWidgetTodoSwitch}) {
            widget.findViewById(button).performClick();
            Intent again = started();
            assertEquals(TodoWidgetConfigureActivity.class.getName(), again.getComponent().getClassName());
            assertEquals(id, again.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
        widget.performClick();
        assertEquals("todo", started().getStringExtra("widget_target"));
    }

    @Test
    public void quickAddsTaskTilePicksAListForTheQuickTask() {
        // The popup shows a dialog of tiles; the task tile is found by its quick_add_task label.
        com.io.iousd.widget.QuickAddPopupActivity popup =
                Robolectric.buildActivity(com.io.iousd.widget.QuickAddPopupActivity.class).setup().get();
        View tile = null;
        for (View v : TodoJobsTest.allViews(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            // Takes the first clickable group in traversal order whose subtree holds a TextView
            // with that label.
            if (v.hasOnClickListeners() && tile == null && v instanceof android.view.ViewGroup
                    && TodoJobsTest.allViews(v).stream().anyMatch(t -> t instanceof TextView
                    && AppLanguage.str(R.string.quick_add_task).contentEquals(((TextView) t).getText()))) tile = v;
        }
        tile.performClick();
        TodoJobsTest.idle();
        View row = null;
        for (View v : TodoJobsTest.allViews(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
            TextView name = v.findViewById(R.id.tvWidgetConfigureListName);
            // A list row is any clickable view holding the configure name view; the row showing
            // Family is kept.
            if (v.hasOnClickListeners() && name != null && "Family".contentEquals(name.getText())) row = v;
        }
        row.performClick();
        TodoJobsTest.idle();
        Intent quick = started();
        assertEquals(TodoWidgetQuickTaskActivity.class.getName(), quick.getComponent().getClassName());
        // The quick task opens bound to the chosen list, and the popup closes behind it.
        assertEquals(family.getId(), quick.getStringExtra(TodoWidgetQuickTaskActivity.EXTRA_LIST_ID));
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theConfigureScreenWithoutListsBindsNothing() {
        // With no lists stored, the configure screen has nothing to offer.
        PreferencesManager.saveTodoLists(ctx, new ArrayList<>());
        Intent configure = new Intent(ctx, TodoWidgetConfigureActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5);
        TodoWidgetConfigureActivity a = Robolectric.buildActivity(TodoWidgetConfigureActivity.class, configure).setup().get();
        // The empty message shows, the result stays canceled, and no list id is saved for widget
        // 5.
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvWidgetConfigureEmpty).getVisibility());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(TodoWidgetProvider.loadWidgetListId(ctx, 5));
    }

    @Test
    public void rowActionsChangeTasksAndQueueTheSync() throws Exception {
        // Toggle marks milk done with today's date and queues exactly one one-time sync.
        tap(TodoWidgetActionReceiver.ACTION_TOGGLE, milk, null);
        assertTrue(stored(milk.getId()).isDone());
        assertEquals(AppDateFormat.today(), stored(milk.getId()).getDoneDate());
        assertEquals(1, syncJobs());

        // Expanding milk's subtasks adds a row for each: Milk, Skim, Whole and Bread make 4.
        tap(TodoWidgetActionReceiver.ACTION_TOGGLE_SUBTASKS, milk, null);
        assertEquals(4, rows(home.getId()).getCount());
        // The in-memory milk shares its subtask ids with the stored copy, since the stored copy
        // was added from it.
        String skim = milk.getSubtasks().get(0).getId();
        tap(TodoWidgetActionReceiver.ACTION_TOGGLE_SUBTASK, milk, skim);
        assertTrue(stored(milk.getId()).getSubtasks().get(0).isDone());

        // A home task is removed from the store; the family task below stays stored, marked
        // deleted and pending push, and drops out of the rows.
        tap(TodoWidgetActionReceiver.ACTION_DELETE, bread, null);
        assertNull(stored(bread.getId()));
        TodoTask shared = new TodoTask(family.getId(), "Shared");
        PreferencesManager.addTodoTask(ctx, shared);
        tap(TodoWidgetActionReceiver.ACTION_DELETE, shared, null);
        assertTrue(stored(shared.getId()).isDeleted());
        assertTrue(stored(shared.getId()).isPendingPush());
        assertEquals(0, rows(family.getId()).getCount());
    }

    @Test
    public void rowTapsOpenTheEditorTheImageAndTheDates() {
        // Edit opens the quick task for milk with image viewing off; the image action turns it on.
        tap(TodoWidgetActionReceiver.ACTION_EDIT, milk, null);
        Intent edit = started();
        assertEquals(milk.getId(), edit.getStringExtra(TodoWidgetQuickTaskActivity.EXTRA_TASK_ID));
        assertFalse(edit.getBooleanExtra(TodoWidgetQuickTaskActivity.EXTRA_VIEW_IMAGE, false));
        tap(TodoWidgetActionReceiver.ACTION_VIEW_IMAGE, milk, null);
        assertTrue(started().getBooleanExtra(TodoWidgetQuickTaskActivity.EXTRA_VIEW_IMAGE, false));

        TodoSubtask whole = milk.getSubtasks().get(1);
        // With a subtask id the dates popup shows that subtask's added time, formatted from its
        // createdAt.
        tap(TodoWidgetActionReceiver.ACTION_SHOW_DATES, milk, whole.getId());
        Intent dates = started();
        assertEquals(TodoWidgetDatesPopupActivity.class.getName(), dates.getComponent().getClassName());
        assertEquals(AppDateFormat.dateTime(whole.getCreatedAt()), dates.getStringExtra(TodoWidgetDatesPopupActivity.EXTRA_ADDED));
        // An updated time is added here so the popup also shows its updated row.
        TodoWidgetDatesPopupActivity popup = Robolectric.buildActivity(TodoWidgetDatesPopupActivity.class,
                dates.putExtra(TodoWidgetDatesPopupActivity.EXTRA_UPDATED, "02-01-2025 10:00")).setup().get();
        TodoJobsTest.idle();
        assertTrue(((TextView) popup.findViewById(R.id.tvDatesPopupAdded)).getText().toString()
                .contains(AppDateFormat.dateTime(whole.getCreatedAt())));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.datesPopupUpdatedRow).getVisibility());
        assertEquals(View.VISIBLE, popup.findViewById(R.id.datesPopupCard).getVisibility());

        // A subtask that is gone shows no popup.
        tap(TodoWidgetActionReceiver.ACTION_SHOW_DATES, milk, "gone");
        assertNull(started());
    }

    @Test
    public void theQuickTaskActivityAddsEditsAndPreviews() throws Exception {
        Intent i = new Intent(ctx, TodoWidgetQuickTaskActivity.class)
                .putExtra(TodoWidgetQuickTaskActivity.EXTRA_LIST_ID, home.getId());
        TodoWidgetQuickTaskActivity add = Robolectric.buildActivity(TodoWidgetQuickTaskActivity.class, i).setup().get();
        // The quick task shows a dialog; entering a title and pressing the positive button saves
        // and finishes.
        AlertDialog d = TodoJobsTest.dialog();
        ((EditText) d.findViewById(R.id.etTodoTitle)).setText("Eggs");
        TodoJobsTest.press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(add.isFinishing());
        boolean added = false;
        // The new task is found by title and list id, since its id is not known here.
        for (TodoTask t : PreferencesManager.loadTodoTasks(ctx)) added |= "Eggs".equals(t.getTitle()) && home.getId().equals(t.getListId());
        assertTrue(added);

        // With a task id the dialog is prefilled with that task; the negative button closes
        // without changes.
        TodoWidgetQuickTaskActivity edit = Robolectric.buildActivity(TodoWidgetQuickTaskActivity.class,
                new Intent(i).putExtra(TodoWidgetQuickTaskActivity.EXTRA_TASK_ID, milk.getId())).setup().get();
        assertEquals("Milk", ((EditText) TodoJobsTest.dialog().findViewById(R.id.etTodoTitle)).getText().toString());
        TodoJobsTest.press(TodoJobsTest.dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(edit.isFinishing());

        File image = new File(ctx.getFilesDir(), "todo_images/milk.jpg");
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2});
        }
        // Changes the stored copy of milk, then writes it back, so the image path is what the
        // activity loads.
        TodoTask withImage = stored(milk.getId());
        withImage.setImagePath(image.getPath());
        PreferencesManager.updateTodoTask(ctx, withImage);
        TodoWidgetQuickTaskActivity view = Robolectric.buildActivity(TodoWidgetQuickTaskActivity.class,
                new Intent(i).putExtra(TodoWidgetQuickTaskActivity.EXTRA_TASK_ID, milk.getId())
                        .putExtra(TodoWidgetQuickTaskActivity.EXTRA_VIEW_IMAGE, true)).setup().get();
        // The preview dialog holds a zoomable PhotoView; its close button finishes the activity.
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.findViewById(R.id.ivImagePreview) instanceof com.github.chrisbanes.photoview.PhotoView);
        preview.findViewById(R.id.btnCloseImagePreview).performClick();
        TodoJobsTest.idle();
        assertTrue(view.isFinishing());

        // A task without an image, or one that is gone, closes at once.
        TodoWidgetQuickTaskActivity none = Robolectric.buildActivity(TodoWidgetQuickTaskActivity.class,
                new Intent(i).putExtra(TodoWidgetQuickTaskActivity.EXTRA_TASK_ID, bread.getId())
                        .putExtra(TodoWidgetQuickTaskActivity.EXTRA_VIEW_IMAGE, true)).setup().get();
        assertTrue(none.isFinishing());
    }

    // ---- Reminder -------------------------------------------------------------------------

    @Test
    public void aReminderFiresAndItsTapOpensTheTask() {
        // Due tomorrow with a reminder at 09:30; rescheduleAll reads the stored tasks and sets the
        // alarm.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 1);
        milk.setDueDate(AppDateFormat.format(due.getTime()));
        milk.setNotifyEnabled(true);
        milk.setNotifyHour(9);
        milk.setNotifyMinute(30);
        PreferencesManager.updateTodoTask(ctx, milk);
        TodoAlarmScheduler.rescheduleAll(ctx);

        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        // Expected trigger time: tomorrow's date at 09:30:00.000 in the local time zone.
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        assertEquals(due.getTimeInMillis(), alarm.getTriggerAtMs());
        // The intent saved in the alarm's PendingIntent is given to the receiver directly, as if
        // the alarm had fired.
        new TodoAlarmReceiver().onReceive(ctx, shadowOf(alarm.operation).getSavedIntent());
        Notification n = notifications().get(0);
        assertEquals("Milk", n.extras.getString(Notification.EXTRA_TITLE));
        // The reminder is posted as an ongoing notification.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The tap opens the app on the task's own list (not the last one) with the task shown.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup().get();
        TodoJobsTest.idle();
        TodoFragment todo = (TodoFragment) main.getSupportFragmentManager().findFragmentByTag("f4");
        assertEquals(4, ((androidx.viewpager2.widget.ViewPager2) main.findViewById(R.id.view_pager)).getCurrentItem());
        // The first chip is home, milk's list, and it is the checked one.
        Chip first = (Chip) ((ChipGroup) todo.requireView().findViewById(R.id.todoListChipGroup)).getChildAt(0);
        assertTrue(first.isChecked());
        androidx.recyclerview.widget.RecyclerView rv = todo.requireView().findViewById(R.id.rvTodo);
        boolean shown = false;
        // Only laid-out rows are checked; finding Bread means the done section was expanded.
        for (int c = 0; c < rv.getChildCount(); c++) {
            TextView t = rv.getChildAt(c).findViewById(R.id.tvTodoTaskTitle);
            shown |= t != null && "Bread".contentEquals(t.getText()); // the done section is opened too
        }
        assertTrue(shown);
    }

    @Test
    public void aDoneTaskOrALockedTabPostsNoReminder() {
        // bread is done, so firing its reminder posts nothing.
        Intent fire = new Intent(ctx, TodoAlarmReceiver.class).putExtra(TodoAlarmScheduler.EXTRA_TASK_ID, bread.getId());
        new TodoAlarmReceiver().onReceive(ctx, fire);
        // After locking, even open milk's reminder posts nothing, so both checks end with an empty
        // list.
        lockTodo();
        new TodoAlarmReceiver().onReceive(ctx, new Intent(fire).putExtra(TodoAlarmScheduler.EXTRA_TASK_ID, milk.getId()));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aLockedTodoTabLocksTheWidgetAndItsPaths() {
        lockTodo();
        int id = widgets.createWidget(TodoWidgetProvider.class, R.layout.widget_todo_list);
        // Binds the widget to home before updateAll, so the provider renders it and shows the
        // locked layout.
        TodoWidgetProvider.saveWidgetListId(ctx, id, home.getId());
        TodoWidgetProvider.updateAll(ctx);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.widgetLockedRoot));

        // While locked the toggle leaves milk open and opens the app on the premium screen
        // instead.
        tap(TodoWidgetActionReceiver.ACTION_TOGGLE, milk, null);
        assertFalse(stored(milk.getId()).isDone());
        assertTrue(started().getBooleanExtra("open_premium", false));

        // Only create() is run, because the activity finishes inside onCreate.
        TodoWidgetQuickTaskActivity quick = Robolectric.buildActivity(TodoWidgetQuickTaskActivity.class,
                new Intent(ctx, TodoWidgetQuickTaskActivity.class)
                        .putExtra(TodoWidgetQuickTaskActivity.EXTRA_LIST_ID, home.getId())).create().get();
        assertTrue(quick.isFinishing()); // Android skips onResume after a finish in onCreate
        // Blocked quick task also sends the user to the premium screen.
        assertTrue(started().getBooleanExtra("open_premium", false));
    }
}
