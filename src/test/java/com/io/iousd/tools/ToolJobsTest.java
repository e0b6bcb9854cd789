/*
 * Robolectric tests that drive the app's tool screens through MainActivity in Arabic, covering
 * price alerts, medicine reminders and their link across devices, and car care. Each test sets up
 * state either by typing into the tool's dialogs or by saving models directly. It then checks the
 * stored models, the WorkManager unique work, the alarms held by the shadow AlarmManager and the
 * notifications posted per channel. The link tests use the real ApiService from RetrofitClient as
 * the second device and feed FCM data messages by calling onMessageReceived directly. Screen,
 * dialog and alarm helpers come from the statically imported ToolKit.
 */
package com.io.iousd.tools;

import static com.io.iousd.tools.ToolKit.*;
import static org.junit.Assert.*;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.TestApp;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;
import com.io.iousd.notification.FirebaseMessagingService;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Price alerts, medicines and their link across devices, car care. The device's
 * language is the app's own (Arabic), as after the app's first start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ar")
public class ToolJobsTest {

    /**
     * Keeps only the notifications on one channel. A notification without a channel gives null
     * from getChannelId, and channel.equals(null) is false, so it is skipped rather than throwing.
     */
    private static List<Notification> posted(String channel) {
        List<Notification> out = new ArrayList<>();
        for (Notification n : notifications()) if (channel.equals(n.getChannelId())) out.add(n);
        return out;
    }

    /**
     * Blocks on the WorkManager future and reads only the first entry. It returns null when
     * nothing was ever enqueued under the name, so a caller that chains getState() on an absent
     * job gets a NullPointerException.
     */
    private static WorkInfo work(Context ctx, String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get();
        return infos.isEmpty() ? null : infos.get(0);
    }

    /**
     * The add button belongs to the ToolListFragment's view, so this only works once the tool
     * screen is shown; otherwise getView() is null.
     */
    private static View fab(MainActivity activity) {
        return screen(activity, ToolListFragment.class).getView().findViewById(R.id.fabToolAdd);
    }

    // ── 46 Price alerts ──

    @Test
    public void priceAlertAddedFromHomeIsStoredWatchedAndSwitchedOff() throws Exception {
        Context ctx = app();
        MainActivity activity = start();
        activity.findViewById(R.id.btnPriceAlerts).performClick();
        idle();
        fab(activity).performClick();
        idle();
        AlertDialog editor = dialog();
        // An empty editor is refused with a toast but stays open, which is why the same editor
        // object is reused for the next attempts.
        save(editor);
        assertEquals(AppLanguage.str(R.string.price_alert_need_one), ShadowToast.getTextOfLatestToast());
        // Field 0 is the ceiling and field 1 the floor, as the high and low asserts below confirm.
        field(editor, 0).setText("90000");
        field(editor, 1).setText("90000");
        // Equal values of 90000 and 90000 are rejected, so the floor must lie strictly below the
        // ceiling, and the error is put on the floor field.
        save(editor);
        assertNotNull("a floor at the ceiling is refused", field(editor, 1).getError());
        field(editor, 1).setText("89000");
        save(editor);
        // The editor closing is the only sign here that the save was accepted.
        assertFalse(editor.isShowing());

        PriceAlert alert = PriceWatch.alerts(ctx).get(0);
        // The asset "usd" and once being false are the editor's defaults, since neither was
        // touched.
        assertEquals("usd", alert.asset);
        assertEquals(90000, alert.high, 0);
        assertEquals(89000, alert.low, 0);
        assertFalse(alert.once);
        // Saving an enabled alert leaves the unique periodic work "price_watch" enqueued.
        assertEquals(WorkInfo.State.ENQUEUED, work(ctx, "price_watch").getState());
        View list = screen(activity, PriceAlertsFragment.class).getView();
        // The list shows the ceiling with a grouping comma even under the Arabic qualifier.
        assertTrue(shows(list, "90,000"));

        views(list, MaterialSwitch.class).get(0).performClick();
        idle();
        assertFalse(PriceWatch.alerts(ctx).get(0).enabled);
        assertEquals("no alert on and no widget: the watcher stops",
                WorkInfo.State.CANCELLED, work(ctx, "price_watch").getState());
    }

    @Test
    public void priceWatcherNotifiesEachCrossingOnceAndItsTapOpensTheTool() throws Exception {
        Context ctx = app();
        // Saved last week, when the dollar stood at 89,000 and gold at $4,000.
        PriceSnapshot old = new PriceSnapshot();
        // The snapshot saved under "price_watch"/"snapshot" is the earlier reading; after the run,
        // PriceWatch.snapshot returns the fresh one. For example, the usd alert crosses because
        // 89000 < 89400 ≤ 89500.
        old.usdBuy = 89000;
        old.gold = 4000;
        JsonStore.save(ctx, "price_watch", "snapshot", old);
        PriceAlert usd = new PriceAlert();
        usd.asset = "usd";
        usd.high = 89400;
        PriceWatch.saveAlert(ctx, usd);
        PriceAlert gold = new PriceAlert();
        gold.asset = "gold";
        gold.low = 3500;
        gold.once = true;
        PriceWatch.saveAlert(ctx, gold);

        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        WorkInfo watch = work(ctx, "price_watch");
        // Meeting the constraints makes the test driver run the first period of the watcher
        // synchronously.
        driver.setAllConstraintsMet(watch.getId());
        assertEquals(89500, PriceWatch.snapshot(ctx).usdBuy, 0);
        List<Notification> hits = posted("price_alerts");
        // One notification per alert: the usd rise above 89400 and the gold alert both report in
        // the same run.
        assertEquals(2, hits.size());
        // The alerts come back in the order they were saved.
        PriceAlert usdNow = PriceWatch.alerts(ctx).get(0), goldNow = PriceWatch.alerts(ctx).get(1);
        assertTrue(usdNow.enabled);
        assertTrue(usdNow.lastTriggeredAt > 0);
        assertFalse("a one-shot alert retires", goldNow.enabled);

        // The next hour: still above, already reported — nothing new.
        notificationManager().cancelAll();
        // The next period runs with the dollar still above 89400, and no notification follows with
        // lastTriggeredAt unchanged, so an alert reports a crossing once, not on every run.
        driver.setPeriodDelayMet(watch.getId());
        assertTrue(posted("price_alerts").isEmpty());
        assertEquals(usdNow.lastTriggeredAt, PriceWatch.alerts(ctx).get(0).lastTriggeredAt);

        // The hits were captured before cancelAll, so their PendingIntents are still readable.
        Intent tap = tapIntent(hits.get(0).contentIntent);
        assertEquals("price_alerts", tap.getStringExtra("open_tool"));
        View list = screen(start(tap), PriceAlertsFragment.class).getView();
        assertTrue(shows(list, AppLanguage.str(R.string.price_alert_status_reached)));
    }

    // ── 47 Medicines ──

    @Test
    public void medicineAddedFromQuickAddRemindsAndItsButtonsMarkTakenAndSnooze() {
        Context ctx = app();
        // The extras come in key/value pairs; widget_target quick_add with category medicine opens
        // the medicine editor straight away, with no clicks.
        MainActivity activity = start("widget_target", "quick_add", "widget_category", "medicine");
        AlertDialog editor = dialog();
        View form = root(editor);
        field(editor, 0).setText("Panadol");
        // Choosing a new person adds the person-name field at index 1, which shifts the dose field
        // to index 2.
        tap(form, AppLanguage.str(R.string.medicine_person_new));
        field(editor, 1).setText("Ahmad");
        field(editor, 2).setText("1 tablet");
        // Interval mode with the default of 6 hours yields four times spaced 6 hours apart, 02:00,
        // 08:00, 14:00 and 20:00, as asserted below.
        tap(form, AppLanguage.str(R.string.medicine_mode_interval));
        // Silent mode sets sound to false and routes reminders to the "medicine_reminders_silent"
        // channel checked below.
        tap(form, AppLanguage.str(R.string.medicine_silent));
        save(editor);

        Medicine m = MedicineReminders.load(ctx).get(0);
        assertEquals("Ahmad", m.person);
        assertEquals(6, m.intervalHours);
        assertEquals(Arrays.asList("02:00", "08:00", "14:00", "20:00"), m.times);
        assertFalse(m.sound);
        // 127 is seven set bits, one per weekday, so every day is on; see the 1 << mondayIndex
        // mask further down.
        assertEquals(127, m.days);
        // One alarm is armed per dose time.
        assertEquals(4, alarms(MedicineAlarmReceiver.class).size());

        // The 14:00 alarm fires.
        Intent remind = null;
        // The 14:00 alarm is picked by its "medicine_time" extra; remind stays null if none
        // matches.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms(MedicineAlarmReceiver.class)) {
            if ("14:00".equals(tapIntent(a.operation).getStringExtra("medicine_time"))) remind = tapIntent(a.operation);
        }
        new MedicineAlarmReceiver().onReceive(ctx, remind);
        Notification n = posted("medicine_reminders_silent").get(0);
        assertTrue(text(n), text(n).contains("Panadol") && text(n).contains("Ahmad") && text(n).contains("1 tablet"));

        // actions[1] is snooze and actions[0] is mark taken, as the asserts after each one show.
        new MedicineAlarmReceiver().onReceive(ctx, tapIntent(n.actions[1].actionIntent));
        assertTrue("snoozing clears the reminder", posted("medicine_reminders_silent").isEmpty());
        // Four daily alarms plus the snooze alarm make five.
        assertEquals("a ten-minute snooze alarm joins the four", 5, alarms(MedicineAlarmReceiver.class).size());
        new MedicineAlarmReceiver().onReceive(ctx, tapIntent(n.actions[0].actionIntent));
        assertTrue(MedicineReminders.isTaken(MedicineReminders.takenDoses(ctx), m.id,
                RecipeUtils.todayKey(), "14:00"));

        // The alarm again: taken today, so no reminder, but tomorrow's is armed.
        new MedicineAlarmReceiver().onReceive(ctx, remind);
        assertTrue(posted("medicine_reminders_silent").isEmpty());
        Intent tap = tapIntent(n.contentIntent);
        assertEquals("medicines", tap.getStringExtra("open_tool"));
        View list = screen(start(tap), MedicinesFragment.class).getView();
        // The ✅ prefix marks a dose taken today, with the time formatted through ToolUi.timeText
        // exactly as the screen does.
        assertTrue(shows(list, "✅ " + ToolUi.timeText("14:00")));
        assertTrue(shows(list, "👤 Ahmad"));
    }

    @Test
    public void medicinePeopleAreRenamedAndDeletedAndTheSwitchStopsReminders() {
        Context ctx = app();
        // Two medicines share one person and the third has none, so the person list holds a single
        // name.
        for (String[] p : new String[][]{{"Iron", "Sara"}, {"Zinc", "Sara"}, {"Aspirin", null}}) {
            Medicine m = new Medicine();
            m.name = p[0];
            m.person = p[1];
            m.times.add("09:00");
            MedicineReminders.save(ctx, m);
        }
        MainActivity activity = start("open_tool", "medicines");
        MedicinesFragment screen = screen(activity, MedicinesFragment.class);
        fab(activity).performClick();
        idle();
        // Saving the empty editor keeps it open, so dialog() still returns it with the name error
        // set.
        save(dialog());
        assertNotNull("a medicine needs a name", field(dialog(), 0).getError());
        dialog().dismiss();

        described(screen.getView(), AppLanguage.str(R.string.medicine_person_rename)).performClick();
        idle();
        AlertDialog rename = dialog();
        field(rename, 0).setText("");
        save(rename);
        // An empty new name leaves the rename dialog showing.
        assertTrue("an empty name is refused", rename.isShowing());
        field(rename, 0).setText("Sarah");
        save(rename);
        // The rename reaches both medicines of that person, and persons() lists names without
        // duplicates, giving one entry.
        assertEquals(Collections.singletonList("Sarah"), MedicineReminders.persons(ctx));

        described(screen.getView(), AppLanguage.str(R.string.medicine_person_delete)).performClick();
        idle();
        // The neutral button deletes the person but keeps the medicines, so three remain.
        button(dialog(), AlertDialog.BUTTON_NEUTRAL);
        assertTrue("kept medicines lose their person", MedicineReminders.persons(ctx).isEmpty());
        assertEquals(3, MedicineReminders.load(ctx).size());

        tapCard(screen, "Aspirin");
        // The menu label includes the formatted dose time, so it must be built the same way to
        // match.
        item(dialog(), AppLanguage.str(R.string.medicine_mark_taken, ToolUi.timeText("09:00")));
        assertTrue(shows(screen.getView(), "✅ " + ToolUi.timeText("09:00")));

        // Three medicines with one 09:00 time each arm three alarms; turning off the first card's
        // switch cancels exactly one.
        assertEquals(3, alarms(MedicineAlarmReceiver.class).size());
        views(screen.getView(), MaterialSwitch.class).get(0).performClick();
        idle();
        assertEquals(2, alarms(MedicineAlarmReceiver.class).size());
        int off = 0;
        for (Medicine m : MedicineReminders.load(ctx)) if (!m.enabled) off++;
        assertEquals(1, off);
    }

    @Test
    public void medicineRemindsOnlyOnItsWeekdaysAndUntilItsEndDate() {
        Context ctx = app();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Medicine weekly = new Medicine();
        weekly.name = "B12";
        weekly.times.add("09:00");
        // Only tomorrow's bit is set, with weekdays counted from Monday.
        weekly.days = 1 << RecipeUtils.mondayIndex(tomorrow);
        MedicineReminders.save(ctx, weekly);
        Medicine ended = new Medicine();
        ended.name = "Antibiotic";
        ended.times.add("09:00");
        // 86400000 ms is one day, so the course ended yesterday.
        ended.endDate = AppDateFormat.format(new Date(System.currentTimeMillis() - 86400000L));
        MedicineReminders.save(ctx, ended);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(MedicineAlarmReceiver.class);
        assertEquals("the ended course arms nothing", 1, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).getTriggerAtMs());
        // The single alarm is for tomorrow at 09:00, even if 09:00 today is still ahead, because
        // today's bit is clear.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        // Fired on a day it is not taken: no reminder, and still armed for its day.
        new MedicineAlarmReceiver().onReceive(ctx, tapIntent(alarms.get(0).operation));
        assertTrue(notifications().isEmpty());
        assertEquals(1, alarms(MedicineAlarmReceiver.class).size());
    }

    // ── 48 Medicine link ──

    private static void linkMenu(MainActivity activity, String item) {
        // The header action opens a menu dialog, and the entry is picked by its label.
        activity.findViewById(R.id.btnToolHeaderAction).performClick();
        idle();
        item(dialog(), item);
    }

    @Test
    public void medicinesLinkAcrossDevicesAndFollowTheOtherOne() throws Exception {
        Context ctx = app();
        Medicine mine = new Medicine();
        mine.name = "Omega 3";
        mine.times.add("08:00");
        MedicineReminders.save(ctx, mine);
        MainActivity activity = start("open_tool", "medicines");
        linkMenu(activity, AppLanguage.str(R.string.medicine_link_create_code));
        field(dialog(), 0).setText("Phone A");
        // The first save submits the device name entered above, and the second confirms the dialog
        // that follows it.
        save(dialog());
        save(dialog());
        // Link creation talks to the server, so the test waits until a successful sync is stamped
        // before reading the code and link id.
        TestApp.await(() -> MedicineSyncEngine.getSyncOkAt(ctx) > 0);
        String code = MedicineSyncEngine.getLinkCode(ctx);
        int link = MedicineSyncEngine.getLinkId(ctx);
        assertTrue(shows(root(dialog()), code));

        // Device B joins with the code, sees A's medicine and adds its own.
        ApiService api = RetrofitClient.getMainApi();
        // A random device id makes each run a fresh member on the server.
        String b = "device-b-" + UUID.randomUUID();
        assertTrue(api.medicineJoinLink(code, b, "Phone B").execute().body().isSuccess());
        // An empty fourth argument and an empty JSON array push nothing and return the link's
        // records; the first is A's medicine.
        assertEquals("Omega 3", api.medicineSync(link, b, "Phone B", "", "[]").execute().body()
                .getRecords().get(0).getData().get("name").getAsString());
        // The pushed client id "med-b" becomes the medicine's id on A, which is why find uses it.
        push(api, link, b, new WalletSyncPushRecord("med-b", false, medicine("Vitamin D", "21:00")));

        FirebaseMessagingService fcm = Robolectric.setupService(FirebaseMessagingService.class);
        // A "medicine_sync" data message carrying the link id makes A pull the link's records, the
        // new medicine included.
        fcm.onMessageReceived(new RemoteMessage.Builder("iousd@fcm.googleapis.com")
                .addData("type", "medicine_sync").addData("link_id", String.valueOf(link)).build());
        Medicine fromB = MedicineReminders.find(ctx, "med-b");
        assertEquals("Vitamin D", fromB.name);
        // A's 08:00 alarm and B's 21:00 alarm make two.
        assertEquals(2, alarms(MedicineAlarmReceiver.class).size());
        Notification added = posted("medicine_updates").get(0);
        assertTrue(text(added), text(added).contains("Phone B") && text(added).contains("Vitamin D"));
        assertEquals("medicines", tapIntent(added.contentIntent).getStringExtra("open_tool"));

        // B deletes it; A's background sync (WorkManager) follows.
        push(api, link, b, new WalletSyncPushRecord("med-b", true, null));
        // A taken dose is pushed as a record whose client id starts with "dose_" plus the medicine
        // id, as checked below.
        MedicineReminders.markTaken(ctx, mine.id, "08:00");
        WorkInfo sync = work(ctx, "medicine_sync_now");
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(ctx);
        // "medicine_sync_now" is expected to have an initial delay and constraints; the driver
        // meets both so the work runs now and succeeds.
        driver.setInitialDelayMet(sync.getId());
        driver.setAllConstraintsMet(sync.getId());
        assertEquals(WorkInfo.State.SUCCEEDED, work(ctx, "medicine_sync_now").getState());
        assertNull(MedicineReminders.find(ctx, "med-b"));
        boolean dose = false;
        for (WalletSyncResponse.RecordDto r : api.medicineSync(link, b, "Phone B", "", "[]").execute()
                .body().getRecords()) dose |= r.getClientId().startsWith("dose_" + mine.id);
        assertTrue("A's dose reached the server", dose);

        linkMenu(activity, AppLanguage.str(R.string.link_members));
        AlertDialog members = dialog();
        // The member list loads from the server, so the test waits for the title with a count of
        // 2.
        TestApp.await(() -> shows(root(members), AppLanguage.str(R.string.linked_members_title, 2)));
        assertTrue(shows(root(members), "Phone B"));
        members.dismiss();

        assertTrue(api.medicineLeaveLink(link, b).execute().body().isSuccess());
        // A "medicine_member_left" message carries the remaining count, which sets the stored
        // member count to 1.
        fcm.onMessageReceived(new RemoteMessage.Builder("iousd@fcm.googleapis.com")
                .addData("type", "medicine_member_left").addData("link_id", String.valueOf(link))
                .addData("name", "Phone B").addData("remaining", "1").build());
        assertEquals(1, MedicineSyncEngine.getMembers(ctx));
        assertTrue(text(posted("medicine_updates").get(posted("medicine_updates").size() - 1)).contains("Phone B"));

        linkMenu(activity, AppLanguage.str(R.string.link_unlink));
        // Confirming unlink ends the link but keeps the local reminders.
        save(dialog());
        assertFalse(MedicineSyncEngine.isLinked(ctx));
        assertEquals("the reminders stay on this device", 1, MedicineReminders.load(ctx).size());
    }

    /** A medicine as another device's app sends it (Medicine's fields, without id and the per-device ones). */
    private static JsonObject medicine(String name, String time) {
        // days 127 turns every weekday on.
        JsonObject m = new JsonObject();
        m.addProperty("name", name);
        m.add("times", new JsonArray());
        m.getAsJsonArray("times").add(time);
        m.addProperty("days", 127);
        return m;
    }

    private static void push(ApiService api, int link, String device, WalletSyncPushRecord record) throws Exception {
        // Sends a one-record list under the fixed display name "Phone B" and fails the test unless
        // the server reports success.
        String json = new Gson().toJson(Collections.singletonList(record));
        assertTrue(api.medicineSync(link, device, "Phone B", "", json).execute().body().isSuccess());
    }

    @Test
    public void joiningAMedicineLinkByCodeMergesThisDevicesRemindersAndAWrongCodeSaysSo() throws Exception {
        Context ctx = app();
        ApiService api = RetrofitClient.getMainApi();
        String x = "device-x-" + UUID.randomUUID();
        // Device x creates the link itself, which gives the code and link id the app then joins
        // with.
        WalletLinkResponse made = api.medicineCreateLink(x, "Tablet").execute().body();
        push(api, made.getLinkId(), x, new WalletSyncPushRecord("med-x", false, medicine("Insulin", "07:00")));
        Medicine mine = new Medicine();
        mine.name = "Omega 3";
        mine.times.add("08:00");
        MedicineReminders.save(ctx, mine);
        PreferencesManager.saveDeviceDisplayName(ctx, "Phone A");

        MainActivity activity = start("open_tool", "medicines");
        linkMenu(activity, AppLanguage.str(R.string.link_enter_code));
        // An empty code is refused with the enter_code toast before any choice is offered.
        save(dialog());
        assertEquals(AppLanguage.str(R.string.enter_code), ShadowToast.getTextOfLatestToast());
        linkMenu(activity, AppLanguage.str(R.string.link_enter_code));
        field(dialog(), 0).setText("ZZZZ9999");
        save(dialog());
        // An unknown code still reaches the merge choice; the refusal comes back from the server
        // as the code_wrong toast.
        item(dialog(), AppLanguage.str(R.string.medicine_join_merge));
        TestApp.await(() -> AppLanguage.str(R.string.code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(MedicineSyncEngine.isLinked(ctx));

        linkMenu(activity, AppLanguage.str(R.string.link_enter_code));
        String typed = made.getCode().toLowerCase(Locale.US);
        // Lower case with a space after four characters still joins, so the test expects the app
        // to normalise typed codes.
        field(dialog(), 0).setText(typed.substring(0, 4) + " " + typed.substring(4));
        save(dialog());
        item(dialog(), AppLanguage.str(R.string.medicine_join_merge));
        // Waits until the remote medicine has arrived and every local change has been pushed.
        TestApp.await(() -> MedicineReminders.find(ctx, "med-x") != null && MedicineSyncEngine.countPendingChanges(ctx) == 0);
        assertEquals(made.getLinkId(), MedicineSyncEngine.getLinkId(ctx));
        // Merging keeps this device's medicine beside the link's one, making two.
        assertEquals(2, MedicineReminders.load(ctx).size());
        boolean pushed = false;
        for (WalletSyncResponse.RecordDto r : api.medicineSync(made.getLinkId(), x, "Tablet", "", "[]").execute()
                .body().getRecords()) pushed |= r.getClientId().equals(mine.id);
        assertTrue("this device's reminder reached the link", pushed);
    }

    // ── 49 Car care ──

    @Test
    public void carCareItemRemindsOnItsDayIsMarkedDoneAndKeepsItsHistory() {
        Context ctx = app();
        MainActivity activity = start("open_tool", "car_care");
        CarCareFragment screen = screen(activity, CarCareFragment.class);
        fab(activity).performClick();
        idle();
        AlertDialog editor = dialog();
        save(editor);
        // The vehicle in field 0 is required.
        assertNotNull("a vehicle is needed", field(editor, 0).getError());
        field(editor, 0).setText("Kia");
        // Field 2 is the current odometer and field 4 the interval, so the next service is due at
        // 120000 + 5000 = 125000 km.
        field(editor, 2).setText("120000");
        field(editor, 3).setText("0");
        field(editor, 4).setText("5000");
        // The chip label is today moved on by oil's default interval in months, the same value
        // computeNextDate gives.
        tap(root(editor), "📅 " + CarCare.computeNextDate(AppDateFormat.today(), CarCareItem.defaultInterval("oil")[0]));
        // pickDate returns the date chosen, which becomes nextDate.
        String due = pickDate(screen, 1);
        save(editor);

        CarCareItem item = CarCare.load(ctx).get(0);
        assertEquals("Kia", item.vehicle);
        assertEquals("oil", item.type);
        assertEquals(due, item.nextDate);
        assertEquals(125000, item.nextKm());
        assertTrue(PreferencesManager.loadVehicleNames(ctx).contains("Kia"));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms(CarCareAlarmReceiver.class);
        assertEquals("the day-before-3 time is past: only the due day", 1, alarms.size());

        // Firing the due-day alarm posts a reminder naming the vehicle and the date.
        new CarCareAlarmReceiver().onReceive(ctx, tapIntent(alarms.get(0).operation));
        Notification n = posted("car_care_reminders").get(0);
        assertTrue(text(n), text(n).contains("Kia") && text(n).contains(due));
        Intent tap = tapIntent(n.contentIntent);
        assertEquals("car_care", tap.getStringExtra("open_tool"));
        screen = screen(start(tap), CarCareFragment.class);

        tapCard(screen, CarCareItem.typeLabel("oil"));
        item(dialog(), AppLanguage.str(R.string.car_mark_done));
        AlertDialog done = dialog();
        // Field 0 of the done dialog is the odometer reading and field 1 the cost text.
        field(done, 0).setText("124500");
        field(done, 1).setText("$40");
        save(done);
        item = CarCare.load(ctx).get(0);
        assertEquals(124500, item.lastKm);
        assertEquals(AppDateFormat.today(), item.lastDate);
        // The next service moves to 124500 + 5000 = 129500 km, measured from the recorded reading.
        assertEquals(129500, item.nextKm());
        assertEquals("$40", item.history.get(0).cost);

        tapCard(screen, CarCareItem.typeLabel("oil"));
        item(dialog(), AppLanguage.str(R.string.car_history));
        // The history dialog lists the cost recorded above.
        assertTrue(shows(root(dialog()), "$40"));
    }

    @Test
    public void carCareReminderStaysQuietWhenOverdueOrOff() {
        Context ctx = app();
        CarCareItem overdue = new CarCareItem();
        overdue.vehicle = "Kia";
        overdue.type = "tyres";
        // Dated one day in the past, so it is overdue.
        overdue.nextDate = AppDateFormat.format(new Date(System.currentTimeMillis() - 86400000L));
        CarCare.save(ctx, overdue);
        CarCareItem off = new CarCareItem();
        off.vehicle = "Kia";
        off.type = "battery";
        off.nextDate = CarCare.computeNextDate(AppDateFormat.today(), 1);
        // With notify off, the item keeps its date but arms nothing.
        off.notify = false;
        CarCare.save(ctx, off);
        assertTrue("no alarm for a past date or a silenced item", alarms(CarCareAlarmReceiver.class).isEmpty());
        for (CarCareItem item : CarCare.load(ctx)) {
            // Each item is fired by hand with the due flag, and neither posts, so the receiver
            // itself checks the date and the switch.
            new CarCareAlarmReceiver().onReceive(ctx, new Intent().putExtra("car_care_id", item.id)
                    .putExtra("car_care_due", true));
        }
        assertTrue(posted("car_care_reminders").isEmpty());
        // Adding a month to the 31st gives the 28th in February 2025, so the day is clamped to the
        // last day of the shorter month.
        assertEquals("a month on from the 31st ends on the month's last day",
                "28-02-2025", CarCare.computeNextDate("31-01-2025", 1));
    }
}
