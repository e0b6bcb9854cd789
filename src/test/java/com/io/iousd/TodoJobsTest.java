/*
 * Drives the To-do tab under Robolectric: each test seeds lists, tasks or server state, opens
 * MainActivity on the tab, clicks through its chips, dialogs and rows, then checks what
 * PreferencesManager saved, what another device gets from the server, and which alarms,
 * notifications, toasts and intents were produced. Other devices ("B", "C") talk to the server
 * directly through the app's own ApiService, with random device ids so no two tests share a
 * device. The helpers read views through the activity and fragment fields that open() sets, so
 * open() must run before any of them touches the UI. Plain UI steps only need idle() to drain the
 * main looper, while server replies arrive on other threads and are waited for with TestApp.await.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoListMembersResponse;
import com.io.iousd.data.model.TodoSyncPushTask;
import com.io.iousd.data.model.TodoSyncResponse;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.notification.FirebaseMessagingService;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.IconPicker;
import com.io.iousd.util.TodoAlarmScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** The To-do tab's personal and group lists, tasks and group sync, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TodoJobsTest {

    /**
     * Robolectric creates the application as TestApp, so the server, WorkManager and Firebase are
     * already set up by the time any test uses this context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Both fields stay null until open() runs; view(), chip(), row() and pickImage() fail before
     * that.
     */
    private MainActivity activity;
    private TodoFragment todo;

    /**
     * Runs before every test, so each one starts with the app's current locale applied, a new
     * device identity and notification permission granted.
     */
    @Before
    public void freshDevice() throws Exception {
        // What Android does with the per-app locale App sets: the resources follow it (else the
        // first activity of a run recreates itself to apply it).
        RuntimeEnvironment.setQualifiers("+" + AppLanguage.get(ctx));
        // A new random id for this device in every test, with the same "A-" style prefix as the B
        // and C ids below, so server-side members from another test never match this device.
        ctx.getSharedPreferences("shared preferences", Context.MODE_PRIVATE).edit()
                .putString("device_id", "A-" + UUID.randomUUID()).apply();
        // Without this grant the app would not post notifications, and notifications() would find
        // none in the sync tests.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    // ---- Helpers --------------------------------------------------------------------------

    /** MainActivity as the To-do widget's card starts it, on the To-do tab. */
    private void open() {
        Intent i = new Intent(ctx, MainActivity.class).putExtra("widget_target", "todo");
        // setup() runs create, start, resume and makes the activity visible, so the fragment's
        // views exist afterwards.
        activity = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle();
        // Looked up by the tag the activity gives the To-do tab's fragment; a null here means the
        // tab was never created, and a wrong fragment fails the cast.
        todo = (TodoFragment) activity.getSupportFragmentManager().findFragmentByTag("f4");
    }

    /**
     * Advances the main looper's clock by 50 ms and runs what falls due in that time; enough for
     * posted UI work, but not for server replies, which come from other threads and need
     * TestApp.await.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Only correct where the last dialog shown is an appcompat AlertDialog; the image preview is a
     * plain Dialog and is read through ShadowDialog directly instead.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * which is one of DialogInterface's BUTTON_ constants; a dialog without that button returns
     * null here and the click throws.
     */
    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Passes a null view, with position and id both equal to which, so it works only for list
     * listeners that read the position and not the row view.
     */
    static void item(AlertDialog d, int which) {
        d.getListView().performItemClick(null, which, which);
        idle();
    }

    /** The first view of a type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself counts, so asking for a type the root already has returns the root.
        if (type.isInstance(root)) return type.cast(root);
        // Children are searched in order before later siblings, so the result is the first match
        // in pre-order, or null when there is none.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T t = find(((ViewGroup) root).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * requireView() throws if the fragment's view has not been created yet.
     */
    private View view(int id) {
        return todo.requireView().findViewById(id);
    }

    /**
     * The chip at an index belongs to the list at the same index of the saved lists, as the
     * assertions in the first test rely on.
     */
    private Chip chip(int index) {
        return (Chip) ((ChipGroup) view(R.id.todoListChipGroup)).getChildAt(index);
    }

    /** Long-presses a list chip and picks an entry of its menu. */
    private void manage(int chip, int entry) {
        // The long-press menu differs by list type: for a personal list 0 renames, 1 deletes and 2
        // moves; for a group list 0 renames, 1 shows members and 3 leaves.
        chip(chip).performLongClick();
        idle();
        item(dialog(), entry);
    }

    /** The task row showing {@code title} in the tab's list, or null. */
    private View row(String title) {
        // Only rows the RecyclerView has laid out are searched, so a task inside a collapsed
        // section gives null, which the task test uses to see that the done section is closed.
        RecyclerView rv = (RecyclerView) view(R.id.rvTodo);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.tvTodoTaskTitle);
            // contentEquals compares the shown CharSequence with the title character by character,
            // whatever span type the TextView holds.
            if (t != null && title.contentEquals(t.getText())) return rv.getChildAt(i);
        }
        return null;
    }

    /**
     * icon is an index into the dialog's icon chips, or -1 to keep the default icon; group selects
     * the group chip, after which a group list may ask for this device's name.
     */
    private void createList(String name, int icon, boolean group) {
        view(R.id.btnCreateTodoList).performClick();
        idle();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.etTodoListName)).setText(name);
        if (icon >= 0) ((ChipGroup) d.findViewById(R.id.todoListIconChipGroup)).getChildAt(icon).performClick();
        if (group) d.findViewById(R.id.chipListGroup).performClick();
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    private List<TodoList> lists() {
        // Read from storage rather than the UI, so assertions see what was actually saved.
        return PreferencesManager.loadTodoLists(ctx);
    }

    private TodoTask task(String title) {
        // The first task with this exact title across all lists, or null when none has it.
        for (TodoTask t : PreferencesManager.loadTodoTasks(ctx)) if (title.equals(t.getTitle())) return t;
        return null;
    }

    private static ApiService api() {
        // The app's own Retrofit client, so calls made here as device B reach the same server the
        // app talks to.
        return RetrofitClient.getMainApi();
    }

    /** Device B pushes a new task to the server list. */
    private static void pushAsB(int serverId, String device, String title) throws Exception {
        // Built the way a device builds a task locally, then wrapped for the push.
        TodoTask t = new TodoTask("b-list", title);
        // The push body is a JSON array of tasks; here it holds exactly one.
        String json = new Gson().toJson(Collections.singletonList(new TodoSyncPushTask(t)));
        // execute() runs the call synchronously on the test thread; a missing body would throw
        // here instead of failing the assertion.
        assertTrue(api().todoSync(serverId, device, "", json).execute().body().isSuccess());
    }

    /** Titles of the tasks device B pulls from the server list. */
    private static List<String> titlesAsB(int serverId, String device) throws Exception {
        List<String> out = new ArrayList<>();
        // Pushing an empty array syncs nothing up and returns the list's tasks as the server holds
        // them.
        TodoSyncResponse r = api().todoSync(serverId, device, "", "[]").execute().body();
        // Tasks the server marks deleted are left out, so the result holds only live titles.
        for (TodoSyncResponse.TaskDto t : r.getTasks()) if (!t.isDeleted()) out.add(t.getTitle());
        return out;
    }

    /** A group list device A already belongs to (as after creating it), joined by device B. */
    private TodoList sharedList(String deviceB) throws Exception {
        // This is the random id freshDevice stored, so the server records this device as the
        // creator.
        String me = PreferencesManager.getDeviceId(ctx);
        // The list is created on the server directly, without the UI, so each sync test starts
        // from a known shared list.
        TodoCreateListResponse r = api().todoCreateList("Family", "🏠", me, "Phone A").execute().body();
        assertTrue(api().todoJoinList(r.getCode(), deviceB, "Phone B").execute().body().isSuccess());
        // The local copy carries the server id and share code, which is what makes the app treat
        // it as a group list to sync.
        TodoList list = new TodoList("Family", "🏠", "group");
        list.setServerId(r.getListId());
        list.setShareCode(r.getCode());
        PreferencesManager.addTodoList(ctx, list);
        // Same name as the one given to the server above, so both sides agree on this device's
        // name.
        PreferencesManager.saveDeviceDisplayName(ctx, "Phone A");
        return list;
    }

    /**
     * A 64 by 48 RGB image, all black, encoded as real PNG bytes with desktop ImageIO, so code
     * that decodes the picked image gets a valid file.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** Taps an image button, picks the gallery in the chooser and hands a picture back from it. */
    private void pickImage(View button) throws Exception {
        button.performClick();
        idle();
        // Entry 1 of the source chooser is the gallery; entry 0 is the camera, used in the camera
        // test.
        item(dialog(), 1);
        // The gallery request must have been started for a result, otherwise this lookup finds
        // nothing and the test fails here.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // A new random URI per pick, so the task image and subtask image in one test never share a
        // source.
        Uri uri = Uri.parse("content://media/external/images/" + UUID.randomUUID());
        byte[] png = png();
        // The supplier makes a new stream on each open, so the app can read the image more than
        // once.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png));
        // Delivers the picker's answer to the activity as if the user had chosen the image, with
        // the URI as the result data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    private static String inDays(int days) {
        // Calendar rolls over month ends: three days after the 30th of a 31-day month gives the
        // 2nd of the next month.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Formatted with the app's own date format, so this text equals what the app parses from
        // the dialog and stores as the due date.
        return com.io.iousd.util.AppDateFormat.format(c.getTime());
    }

    private List<Notification> notifications() {
        // Every notification posted so far, read from the shadow of the system
        // NotificationManager.
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    // ---- 41 Personal lists ----------------------------------------------------------------

    @Test
    public void personalListsAreCreatedRenamedReorderedAndDeleted() {
        open();
        createList("Home", 2, false);
        // With -1 no icon chip is tapped, so the list gets the default icon checked below.
        createList("Work", -1, false);
        List<TodoList> lists = lists();
        assertEquals(2, lists.size());
        assertEquals(IconPicker.TODO_LIST_ICONS[2], lists.get(0).getIcon());
        assertEquals("📝", lists.get(1).getIcon());
        // A personal chip shows the icon, a space and the name, and the newest list ends up
        // selected.
        assertEquals("📝 Work", chip(1).getText().toString());
        assertTrue(chip(1).isChecked());

        manage(0, 0);
        // The rename dialog's first EditText holds the name; the list is then changed in place,
        // keeping its position.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("House");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("House", lists().get(0).getName());

        // Moving the first list this way swaps it with the second, so Work comes before House.
        manage(0, 2); // rename, delete, move backward
        assertEquals("Work", lists().get(0).getName());
        assertEquals("House", lists().get(1).getName());

        // Entry 1 deletes, and only after the confirmation dialog's positive button.
        manage(0, 1);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, lists().size());
        assertEquals("House", lists().get(0).getName());
        // The chip group is rebuilt with the remaining list.
        assertEquals(1, ((ChipGroup) view(R.id.todoListChipGroup)).getChildCount());
    }

    @Test
    public void anEmptyListNameIsRefused() {
        open();
        // With no lists the empty-state text is shown.
        assertEquals(View.VISIBLE, view(R.id.tvTodoEmpty).getVisibility());
        // A name of only spaces counts as empty, so nothing is saved and a toast explains why.
        createList("  ", 0, false);
        assertEquals(AppLanguage.str(R.string.enter_list_name), ShadowToast.getTextOfLatestToast());
        assertTrue(lists().isEmpty());
        // With no list, the add button asks for one first.
        view(R.id.fabAddTodo).performClick();
        assertEquals(AppLanguage.str(R.string.create_list_first), ShadowToast.getTextOfLatestToast());
    }

    // ---- 42 Group lists -------------------------------------------------------------------

    @Test
    public void groupListIsCreatedSharedRenamedShownWithMembersAndLeft() throws Exception {
        open();
        // Creating a group list calls the server, which is why the next lines wait with
        // TestApp.await instead of idle().
        createList("Family", 0, true);
        // First use asks for this device's name.
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Phone A");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The list is only saved once the server has answered with its id and code.
        TestApp.await(() -> !lists().isEmpty());
        TodoList list = lists().get(0);
        assertTrue(list.isGroup());
        assertNotNull(list.getServerId());
        assertEquals("Phone A", PreferencesManager.getDeviceDisplayName(ctx));
        // The share code is shown at once, and shared as text.
        AlertDialog share = dialog();
        // The share code is the dialog's largest text, which codeIn finds.
        assertEquals(list.getShareCode(), codeIn(share));
        press(share, DialogInterface.BUTTON_POSITIVE);
        // The positive button starts a chooser, and the text to share travels inside it as its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(list.getShareCode(), sent.getStringExtra(Intent.EXTRA_TEXT));

        // Two more devices join with the code.
        String b = "B-" + UUID.randomUUID(), c = "C-" + UUID.randomUUID();
        // Joining with the code in lower case also works, so the code is matched without regard to
        // case.
        assertTrue(api().todoJoinList(list.getShareCode().toLowerCase(), b, "Phone B").execute().body().isSuccess());
        assertTrue(api().todoJoinList(list.getShareCode(), c, "Phone C").execute().body().isSuccess());

        // Rename goes through the server; device B sees the new name.
        manage(0, 0);
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Our home");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> "Our home".equals(lists().get(0).getName()));
        // Device B's next sync reports the new list name.
        assertEquals("Our home", api().todoSync(list.getServerId(), b, "", "[]").execute().body().getListName());

        // Members: all three devices; tapping another one removes it from the list.
        manage(0, 1);
        AlertDialog members = dialog();
        // The title is the dialog's first TextView and is redrawn when the member count changes,
        // so the waits below poll its text.
        TextView title = find(members.getWindow().getDecorView(), TextView.class);
        TestApp.await(() -> AppLanguage.str(R.string.list_members_title, "Our home", 3).contentEquals(title.getText()));
        // Member rows are the children of the first LinearLayout inside the dialog's ScrollView:
        // this device first, Phone C third.
        LinearLayout rows = find(find(members.getWindow().getDecorView(), android.widget.ScrollView.class), LinearLayout.class);
        assertTrue(((TextView) rows.getChildAt(0)).getText().toString().contains("Phone A"));
        assertTrue(((TextView) rows.getChildAt(2)).getText().toString().contains("Phone C"));
        // Tapping another member asks for confirmation; its positive button removes that device
        // from the list on the server.
        rows.getChildAt(2).performClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> AppLanguage.str(R.string.list_members_title, "Our home", 2).contentEquals(title.getText()));
        // After removal the server refuses C's request for the members.
        assertFalse(api().todoListMembers(list.getServerId(), c).execute().body().isSuccess());
        // Closed so the members dialog stays out of the way of the leave dialog opened next.
        members.dismiss();

        // Leave: the list goes from this device and from the server's members.
        manage(0, 3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> lists().isEmpty());
        TodoListMembersResponse left = api().todoListMembers(list.getServerId(), b).execute().body();
        // Only device B remains a member on the server after this device has left.
        assertEquals(1, left.getMembers().size());
    }

    /**
     * Picks the TextView with the largest text size; on a tie the first one found is kept, and a
     * dialog without any TextView gives null.
     */
    private static String codeIn(AlertDialog d) {
        TextView big = null;
        for (View v : allViews(d.getWindow().getDecorView())) {
            if (v instanceof TextView && (big == null || ((TextView) v).getTextSize() > big.getTextSize())) big = (TextView) v;
        }
        return big == null ? null : big.getText().toString();
    }

    /**
     * Every view under root, root first, children before later siblings.
     */
    static List<View> allViews(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(allViews(((ViewGroup) root).getChildAt(i)));
        }
        return out;
    }

    @Test
    public void aGroupListIsJoinedByCodeWithItsTasks() throws Exception {
        String b = "B-" + UUID.randomUUID();
        // Device B creates the list and adds a task before this device ever opens the app.
        TodoCreateListResponse made = api().todoCreateList("Trip", "✈️", b, "Phone B").execute().body();
        pushAsB(made.getListId(), b, "Passports");
        // A name is saved beforehand, and it is the name the server later shows for this device.
        PreferencesManager.saveDeviceDisplayName(ctx, "Phone A");
        open();

        view(R.id.btnJoinTodoList).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.etTodoJoinCode)).setText("WRONG1");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> AppLanguage.str(R.string.code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lists().isEmpty());

        view(R.id.btnJoinTodoList).performClick();
        idle();
        ((EditText) dialog().findViewById(R.id.etTodoJoinCode)).setText(made.getCode());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        TestApp.await(() -> task("Passports") != null);
        // Lets the tab redraw with the pulled task before its row is looked up.
        idle();
        TodoList list = lists().get(0);
        assertEquals("Trip", list.getName());
        assertEquals("✈️", list.getIcon());
        assertEquals(Integer.valueOf(made.getListId()), list.getServerId());
        // A group chip adds a group marker after the icon and name.
        assertEquals("✈️ Trip 👥", chip(0).getText().toString());
        assertNotNull(row("Passports"));
        // B created the list, so this device is the second member.
        assertEquals("Phone A", api().todoListMembers(made.getListId(), b).execute().body().getMembers().get(1).getDeviceName());

        // A new device name (UserNameUi) reaches the other members of the shared list.
        com.io.iousd.util.UserNameUi.showChangeNameDialog(activity, null);
        idle();
        find(dialog().getWindow().getDecorView(), EditText.class).setText("Tablet A");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The lambda may not throw IOException, so a failed call is wrapped as an AssertionError
        // that ends the wait.
        TestApp.await(() -> {
            try {
                return "Tablet A".equals(api().todoListMembers(made.getListId(), b).execute().body().getMembers().get(1).getDeviceName());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
    }

    // ---- 43 Tasks -------------------------------------------------------------------------

    @Test
    public void aTaskIsAddedWithPriorityDueDateReminderSubtaskAndImage() throws Exception {
        TodoList list = new TodoList("Home", "🏠", "personal");
        // Stored before open() so the tab starts with this list selected and the add button opens
        // the task dialog.
        PreferencesManager.addTodoList(ctx, list);
        open();
        view(R.id.fabAddTodo).performClick();
        idle();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.etTodoTitle)).setText("Pay rent");
        add.findViewById(R.id.chipPriorityHigh).performClick();
        ((CheckBox) add.findViewById(R.id.cbTodoHasDueDate)).setChecked(true);
        ((TextView) add.findViewById(R.id.tvTodoDueDate)).setText(inDays(3));
        ((CheckBox) add.findViewById(R.id.cbTodoNotify)).setChecked(true);
        ((EditText) add.findViewById(R.id.etNewSubtask)).setText("Get cash");
        // Adding a subtask appends one row to the container, checked just below.
        add.findViewById(R.id.btnAddSubtask).performClick();
        assertEquals(1, ((LinearLayout) add.findViewById(R.id.subtasksContainer)).getChildCount());
        View sub = ((LinearLayout) add.findViewById(R.id.subtasksContainer)).getChildAt(0);
        // The subtask's priority dot opens a popup menu; the next lines call that menu's listener
        // with its second item, which the assertions below show as medium.
        sub.findViewById(R.id.vSubtaskPriority).performClick();
        org.robolectric.shadows.ShadowPopupMenu menu = shadowOf(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu());
        menu.getOnMenuItemClickListener().onMenuItemClick(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1));
        // The subtask and the task each get their own picked image.
        pickImage(sub.findViewById(R.id.btnSubtaskImage));
        pickImage(add.findViewById(R.id.btnTodoPickImage));
        assertEquals(View.VISIBLE, add.findViewById(R.id.ivTodoImagePreview).getVisibility());
        // Saving copies both images into files, checked below through their stored paths.
        press(add, DialogInterface.BUTTON_POSITIVE);

        TodoTask t = task("Pay rent");
        assertEquals(list.getId(), t.getListId());
        assertEquals("high", t.getPriority());
        assertEquals(inDays(3), t.getDueDate());
        assertTrue(t.isNotifyEnabled());
        assertEquals("Get cash", t.getSubtasks().get(0).getTitle());
        assertEquals("medium", t.getSubtasks().get(0).getPriority());
        assertTrue(new java.io.File(t.getSubtasks().get(0).getImagePath()).exists());
        assertTrue(new java.io.File(t.getImagePath()).exists());
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // The reminder is scheduled as an alarm whose PendingIntent carries the task's id.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
        assertEquals(t.getId(), shadowOf(alarm.operation).getSavedIntent().getStringExtra(TodoAlarmScheduler.EXTRA_TASK_ID));
        View row = row("Pay rent");
        // A task with a reminder shows the bell icon in its row.
        assertEquals("🔔", ((TextView) row.findViewById(R.id.tvTodoTaskIcon)).getText().toString());

        // The image opens in the zoomable preview and is shared as a content URI.
        row.findViewById(R.id.btnViewTodoImage).performClick();
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertNotNull(preview.findViewById(R.id.ivImagePreview));
        assertTrue(preview.findViewById(R.id.ivImagePreview) instanceof PhotoView);
        preview.findViewById(R.id.btnShareImagePreview).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("content", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        preview.dismiss();

        // Completing it stops the reminder; deleting it drops it and its image.
        ((CheckBox) row.findViewById(R.id.cbTodoTaskDone)).setChecked(true);
        idle();
        assertTrue(task("Pay rent").isDone());
        // Finishing the task cancels its reminder alarm.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        // Kept before deletion, because the task is gone afterwards and only the path can show
        // that the file was removed.
        String image = t.getImagePath();
        assertNull(row("Pay rent")); // now in the closed "done" section
        RecyclerView rv = (RecyclerView) view(R.id.rvTodo);
        // The last laid-out child is the done section's header; tapping it opens the section, so
        // the row can be found again.
        rv.getChildAt(rv.getChildCount() - 1).performClick();
        idle();
        row("Pay rent").findViewById(R.id.rowTodoTask).performClick();
        idle();
        // In the task dialog the neutral button is delete, and the next dialog confirms it.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(task("Pay rent"));
        // Deleting the task also deletes its image file.
        assertFalse(new java.io.File(image).exists());
    }

    @Test
    public void aPhotoFromTheCameraAppIsKeptAsTheTaskImage() throws Exception {
        PreferencesManager.addTodoList(ctx, new TodoList("Home", "🏠", "personal"));
        open();
        view(R.id.fabAddTodo).performClick();
        idle();
        AlertDialog add = dialog();
        add.findViewById(R.id.btnTodoPickImage).performClick();
        idle();
        // Entry 0 is the camera; with no app that handles image capture the app only toasts.
        item(dialog(), 0);
        assertEquals(AppLanguage.str(R.string.no_camera_app), ShadowToast.getTextOfLatestToast());

        // A resolvable camera activity is registered for ACTION_IMAGE_CAPTURE, so the next try
        // starts it.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.camera";
        camera.activityInfo.name = "com.camera.Capture";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
                new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        add.findViewById(R.id.btnTodoPickImage).performClick();
        idle();
        item(dialog(), 0);
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri out = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI is one of the app's FileProvider URIs, and its last segment names the
        // file in the cache folder.
        assertEquals("com.io.iousd.newsprovider", out.getAuthority());
        java.io.File shot = new java.io.File(ctx.getCacheDir(), out.getLastPathSegment());
        // Writes the photo where the camera app would have put it.
        java.nio.file.Files.write(shot.toPath(), png()); // what the camera app writes
        // FileProvider's descriptors need java.io opened to Robolectric; serve the file's bytes as it would.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(out, () -> {
            try {
                return new java.io.FileInputStream(shot);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // Camera apps that write to EXTRA_OUTPUT may return no data, so the result carries none
        // and the app must read the output URI itself.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        ((EditText) add.findViewById(R.id.etTodoTitle)).setText("Receipt");
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new java.io.File(task("Receipt").getImagePath()).exists());
        // The temporary capture file in the cache is removed once the photo has been kept as the
        // task image.
        assertEquals(0, ctx.getCacheDir().listFiles((d, n) -> n.startsWith("todo_capture_")).length);
    }

    @Test
    public void aTaskNeedsATitleAndASectionIsDeletedWhole() {
        TodoList list = new TodoList("Home", "🏠", "personal");
        PreferencesManager.addTodoList(ctx, list);
        // Two tasks in Home and one in a list that is not shown, to prove deleting a section stays
        // within its own list.
        for (String title : new String[]{"One", "Two"}) PreferencesManager.addTodoTask(ctx, new TodoTask(list.getId(), title));
        TodoTask other = new TodoTask("other-list", "Elsewhere");
        PreferencesManager.addTodoTask(ctx, other);
        open();

        view(R.id.fabAddTodo).performClick();
        idle();
        // Saving with an empty title toasts and saves nothing, so the count stays at three.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(AppLanguage.str(R.string.enter_task_title), ShadowToast.getTextOfLatestToast());
        assertEquals(3, PreferencesManager.loadTodoTasks(ctx).size());

        RecyclerView rv = (RecyclerView) view(R.id.rvTodo);
        // The first child is the section header, and its count covers only this list's two tasks.
        TextView count = rv.getChildAt(0).findViewById(R.id.tvTodoSectionCount);
        assertEquals("2", count.getText().toString());
        // Long-pressing a section header offers to delete the whole section, confirmed with the
        // positive button.
        rv.getChildAt(0).performLongClick();
        idle();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(task("One"));
        assertNull(task("Two"));
        assertNotNull(task("Elsewhere"));
    }

    // ---- 44 Group sync --------------------------------------------------------------------

    @Test
    public void groupTasksSyncOnOpeningOnRefreshAndWhenAdded() throws Exception {
        String b = "B-" + UUID.randomUUID();
        TodoList list = sharedList(b);
        // B's task is on the server before this device opens the tab, so only the sync on opening
        // can bring it.
        pushAsB(list.getServerId(), b, "From B");
        open();
        TestApp.await(() -> task("From B") != null);
        idle();
        assertNotNull(row("From B"));

        pushAsB(list.getServerId(), b, "Later from B");
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipeRefreshTodo);
        // SwipeRefreshLayout offers no getter for its listener, so it is read by reflection and
        // called as a pull-to-refresh would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestApp.await(() -> task("Later from B") != null);

        // A task added here, with an image, reaches device B with the image's URL.
        view(R.id.fabAddTodo).performClick();
        idle();
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.etTodoTitle)).setText("From A");
        // The task gets an image, so saving it also has to upload the image before an image URL
        // exists.
        pickImage(add.findViewById(R.id.btnTodoPickImage));
        press(add, DialogInterface.BUTTON_POSITIVE);
        // Waits for the image URL as well as the task, since the URL only appears after the
        // upload.
        TestApp.await(() -> task("From A") != null && task("From A").getImageUrl() != null);
        assertTrue(titlesAsB(list.getServerId(), b).contains("From A"));
        // The image URL is only checked on B's side after the app's queued sync jobs have run.
        runEnqueuedSyncs();
        TodoSyncResponse seen = api().todoSync(list.getServerId(), b, "", "[]").execute().body();
        String url = null;
        for (TodoSyncResponse.TaskDto t : seen.getTasks()) if ("From A".equals(t.getTitle())) url = t.getImageUrl();
        assertEquals(task("From A").getImageUrl(), url);
    }

    /** Runs the one-off TodoSyncWorker jobs the app queued, as WorkManager does once online. */
    private void runEnqueuedSyncs() throws Exception {
        for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosByTag(
                com.io.iousd.util.TodoSyncWorker.class.getName()).get()) {
            // Only queued one-off jobs are run; the periodic job is left alone, since forcing it
            // would run a second sync.
            if (w.getState() == WorkInfo.State.ENQUEUED && w.getPeriodicityInfo() == null) {
                // With TestApp's SynchronousExecutor the job runs to the end inside this call.
                WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(w.getId());
            }
        }
    }

    @Test
    public void theWorkerPullsTasksAndNotifiesWithATapToTheTask() throws Exception {
        String b = "B-" + UUID.randomUUID();
        TodoList list = sharedList(b);
        open();
        // Waiting for the tab's own sync to set the watermark keeps it from pulling B's task
        // first, so the worker sees the task as new.
        TestApp.await(() -> lists().get(0).getLastSyncWatermark() != null); // the tab's own sync is done
        pushAsB(list.getServerId(), b, "Water plants");
        // The periodic sync job is found by its unique work name.
        WorkInfo periodic = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("todo_sync_periodic_v2").get().get(0);
        // Meeting both its constraints and its period delay makes the test driver run the periodic
        // job now.
        WorkManagerTestInitHelper.getTestDriver(ctx).setAllConstraintsMet(periodic.getId());
        WorkManagerTestInitHelper.getTestDriver(ctx).setPeriodDelayMet(periodic.getId());
        assertNotNull(task("Water plants"));
        // The notification for a new task carries the task's title as its text and the list's name
        // in its title.
        Notification n = notifications().stream()
                .filter(x -> "Water plants".equals(x.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        assertEquals(AppLanguage.str(R.string.todo_notif_added, "Family"), n.extras.getString(Notification.EXTRA_TITLE));
        // Tapping it opens the app with the task and its local list named in the intent's extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(task("Water plants").getId(), tap.getStringExtra("widget_task_id"));
        assertEquals(list.getId(), tap.getStringExtra("widget_list_id"));
    }

    @Test
    public void aTodoSyncPushPullsTheListItNames() throws Exception {
        String b = "B-" + UUID.randomUUID();
        TodoList list = sharedList(b);
        pushAsB(list.getServerId(), b, "Call grandma");
        FirebaseMessagingService fcm = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // A push naming a list this device does not have pulls nothing.
        fcm.onMessageReceived(push("todo_sync", String.valueOf(list.getServerId() + 1000)));
        assertNull(task("Call grandma"));
        // A push naming the list pulls its tasks before onMessageReceived returns, as the
        // assertion right after it shows.
        fcm.onMessageReceived(push("todo_sync", String.valueOf(list.getServerId())));
        assertNotNull(task("Call grandma"));
        assertTrue(notifications().stream().anyMatch(n -> "Call grandma".equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    /** A data message as Firebase hands it to the service. */
    private static RemoteMessage push(String type, String listId) {
        // Keys of the data message as a Bundle; RemoteMessage reads type and list_id as its data.
        Bundle b = new Bundle();
        b.putString("from", "/topics/todo");
        b.putString("google.message_id", "0:" + UUID.randomUUID());
        b.putString("type", type);
        b.putString("list_id", listId);
        return new RemoteMessage(b);
    }

    @Test
    public void aDeviceRemovedFromAListKeepsItAsPersonal() throws Exception {
        String b = "B-" + UUID.randomUUID();
        TodoList list = sharedList(b);
        TodoListMembersResponse m = api().todoListMembers(list.getServerId(), b).execute().body();
        // Member 0 is this device, which created the list in sharedList.
        String keyA = m.getMembers().get(0).getKey();
        // Device B removes this device from the list on the server.
        assertTrue(api().memberRemove("remove", "todo", list.getServerId(), b, keyA).execute().body().isSuccess());
        open();
        // The sync on opening learns of the removal and keeps the list as a personal one.
        TestApp.await(() -> !lists().get(0).isGroup());
        // With no server id the list is no longer synced, and a toast names the list it was
        // removed from.
        assertNull(lists().get(0).getServerId());
        assertEquals(AppLanguage.str(R.string.todo_removed_from_list_title, "Family"), ShadowToast.getTextOfLatestToast());
    }
}
