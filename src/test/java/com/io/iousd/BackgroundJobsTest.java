/*
 * Drives the push message handler and the background workers from the outside, checking their
 * effects on local storage and on posted notifications. Each sync test has a second device id
 * create a shared list or link on the server, joins it with this device, and has the second device
 * push one change that should arrive through the push handler. It then pushes another change that
 * should arrive only when the named periodic work is run. Further tests cover member-left and
 * premium pushes, plain notify pushes, token registration, the price-watch, monthly-report and
 * premium-reminder workers. The helpers at the bottom build pushes, run work through the
 * WorkManager test driver, and read posted notifications.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoSyncPushTask;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.notification.FirebaseMessagingService;
import com.io.iousd.tools.Medicine;
import com.io.iousd.tools.MedicineReminders;
import com.io.iousd.tools.MedicineSyncEngine;
import com.io.iousd.tools.PriceAlert;
import com.io.iousd.tools.PriceWatch;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.WalletSyncEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The push router as Firebase hands messages on, and the background workers as
 *  WorkManager runs them, against the server stand-in. Device B is another device id on the server. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so every test talks to the server as a different
     * second device.
     */
    private final String deviceB = "B-" + UUID.randomUUID();
    private FirebaseMessagingService fcm;

    @Before
    public void setUp() {
        // The user allowed notifications when the app asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // setupService creates the service and calls its onCreate, the same way the system would
        // before handing it messages.
        fcm = Robolectric.setupService(FirebaseMessagingService.class);
    }

    @Test
    public void todoListChangesArriveByPushAndByTheSyncWorker() throws Exception {
        // The activity is started before the sync test runs, and runPeriodic later expects the
        // named periodic work to exist.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second device creates the list, and this device joins it by code with an empty name.
        TodoCreateListResponse shared = api().todoCreateList("Groceries", "🛒", deviceB, "Sami").execute().body();
        api().todoJoinList(shared.getCode(), deviceId(), "").execute();
        // The local copy needs the server's list id; otherwise the push for that id would match no
        // local list.
        TodoList list = new TodoList("Groceries", "🛒", "group");
        list.setServerId(shared.getListId());
        PreferencesManager.addTodoList(app, list);
        pushTask(shared.getListId(), "Bread");
        deliver("type", "todo_sync", "list_id", String.valueOf(shared.getListId()));
        // A singleton list proves the task arrived exactly once, with no duplicate from any other
        // sync path.
        assertEquals(Collections.singletonList("Bread"), taskTitles());
        assertTrue(notified("Bread"));
        // This second task is not announced by a push, so it can only come in through the periodic
        // worker.
        pushTask(shared.getListId(), "Milk");
        runPeriodic("todo_sync_periodic_v2");
        assertTrue(taskTitles().contains("Milk"));
        assertTrue(notified("Milk"));
    }

    @Test
    public void walletChangesArriveByPushAndByTheSyncWorker() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WalletLinkResponse link = api().walletCreateLink(deviceB, "Sami").execute().body();
        api().walletJoinLink(link.getCode(), deviceId(), "").execute();
        WalletSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        // This waits until the local link has a non-empty since value, that is, until a first sync
        // has finished, so that the second device's record below is a new change.
        await(() -> !PreferencesManager.getWalletLinkSince(app).isEmpty());
        // A push for another wallet is not this device's business.
        pushRecord("wallet", link.getLinkId(), new WalletRecord("expense", "Food", "0", "12", AppDateFormat.today(), "Lunch"));
        // The link id is offset by 1000 so it cannot match the local link, and the record must not
        // be pulled.
        deliver("type", "wallet_sync", "link_id", String.valueOf(link.getLinkId() + 1000));
        assertTrue(PreferencesManager.loadWalletRecords(app).isEmpty());
        deliver("type", "wallet_sync", "link_id", String.valueOf(link.getLinkId()));
        assertEquals("Lunch", PreferencesManager.loadWalletRecords(app).get(0).getNotes());
        // The notice names the member who made the change, not the record.
        assertTrue(notified("Sami"));
        pushRecord("wallet", link.getLinkId(), new WalletRecord("expense", "Food", "0", "7", AppDateFormat.today(), "Coffee"));
        runPeriodic("wallet_sync_periodic");
        // Two records mean the worker pulled the second one and kept the first one without
        // duplicating it.
        assertEquals(2, PreferencesManager.loadWalletRecords(app).size());
    }

    @Test
    public void recipeChangesArriveByPushAndByTheSyncWorker() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WalletLinkResponse link = api().recipeCreateLink(deviceB, "Sami").execute().body();
        api().recipeJoinLink(link.getCode(), deviceId(), "").execute();
        RecipeSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        // Like the wallet case, the test waits for a first successful recipe sync before the
        // second device pushes anything.
        await(() -> RecipeStore.getSyncOkAt(app) > 0);
        pushRecord("recipe", link.getLinkId(), recipe("Tabbouleh"));
        deliver("type", "recipe_sync", "link_id", String.valueOf(link.getLinkId()));
        assertEquals("Tabbouleh", RecipeStore.load(app).get(0).getTitle());
        assertTrue(notified("Tabbouleh"));
        pushRecord("recipe", link.getLinkId(), recipe("Fattoush"));
        runPeriodic("recipe_sync_periodic");
        assertEquals(2, RecipeStore.load(app).size());
    }

    @Test
    public void medicineChangesArriveByPushAndByTheSyncWorker() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        WalletLinkResponse link = api().medicineCreateLink(deviceB, "Sami").execute().body();
        api().medicineJoinLink(link.getCode(), deviceId(), "").execute();
        MedicineSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
        // Like the wallet case, the test waits for a first successful medicine sync before the
        // second device pushes anything.
        await(() -> MedicineSyncEngine.getSyncOkAt(app) > 0);
        pushRecord("medicine", link.getLinkId(), medicine("Panadol"));
        deliver("type", "medicine_sync", "link_id", String.valueOf(link.getLinkId()));
        assertEquals("Panadol", MedicineReminders.load(app).get(0).name);
        assertTrue(notified("Panadol"));
        pushRecord("medicine", link.getLinkId(), medicine("Vitamin D"));
        runPeriodic("medicine_sync_periodic");
        assertEquals(2, MedicineReminders.load(app).size());
    }

    @Test
    public void memberLeftPushesNotifyForTheLinkedFamily() throws Exception {
        // Only the wallet and recipe links are set, with ids 41 and 42; there is no medicine link.
        PreferencesManager.setWalletLink(app, 41, "WALLET");
        RecipeStore.setLink(app, 42, "RECIPE", false);
        deliver("type", "wallet_member_left", "link_id", "41", "name", "Sami", "remaining", "2");
        assertTrue(notified("Sami"));
        // The remaining member count carried by the push is stored for the linked wallet.
        assertEquals(2, PreferencesManager.getWalletLinkMembers(app));
        deliver("type", "recipe_member_left", "link_id", "42", "name", "Rana", "remaining", "1");
        assertTrue(notified("Rana"));
        // Not linked to medicines here: nothing to say.
        deliver("type", "medicine_member_left", "link_id", "43", "name", "Omar", "remaining", "1");
        assertFalse(notified("Omar"));
    }

    @Test
    public void premiumPushesPostTheirNoticesAndTheOfferOpensTheHub() throws Exception {
        // Of the four pushes, premium_refresh is the one without a title or body, and the count of
        // three below means it posts nothing.
        deliver("type", "premium_update", "title", "Premium on", "body", "Thanks");
        deliver("type", "premium_partner", "title", "Partner ended", "body", "Wallet locked");
        deliver("type", "premium_refresh");
        deliver("type", "premium_offer", "title", "Half price", "body", "Two days only");
        assertTrue(notified("Premium on") && notified("Partner ended"));
        assertEquals(3, notifications().size());
        // The saved intent is the one the notification would open, and its open_premium flag tells
        // the app to show the premium hub.
        Intent offer = shadowOf(notification("Half price").contentIntent).getSavedIntent();
        assertTrue(offer.getBooleanExtra("open_premium", false));
    }

    @Test
    public void plainNotifyPushShowsItsTitleAndText() throws Exception {
        // A notify value of 2 and a notify of 1 without an op1 title must both be dropped.
        deliver("notify", "2", "op1", "Hidden");
        deliver("notify", "1", "op2", "No title");
        assertTrue(notifications().isEmpty());
        deliver("notify", "1", "op1", "Fuel prices", "op2", "Petrol went down");
        Notification n = notification("Fuel prices");
        assertEquals("Petrol went down", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Plain notices go to the home channel.
        assertEquals("home", n.getChannelId());
    }

    @Test
    public void aNewTokenIsRegisteredForThisDevice() {
        // The token is made unique with the random device id, so a match cannot come from another
        // test.
        fcm.onNewToken("tok-new-" + deviceB);
        await(() -> ("tok-new-" + deviceB).equals(serverTokens().get(deviceId())));
    }

    @Test
    public void priceWatchWorkerRefreshesTheSnapshotAndFiresACrossedAlert() throws Exception {
        // The worker is expected to fetch the same price as this direct call to the gold API,
        // which the snapshot check relies on.
        double gold = RetrofitClient.getGoldApi().getGoldPrice("XAU").execute().body().getPrice();
        // The last price this device saw was lower; the alert sits between the two.
        PriceWatch.onMetalLoaded(app, "XAU", gold / 2);
        PriceAlert alert = new PriceAlert();
        alert.asset = PriceAlert.ASSET_GOLD;
        // The threshold lies between the old and new prices: with gold at 2000, the last seen
        // price is 1000 and the alert is set at 1500, which the refreshed price crosses.
        alert.high = gold * 0.75;
        PriceWatch.saveAlert(app, alert);
        runPeriodic("price_watch");
        assertEquals(gold, PriceWatch.snapshot(app).gold, 0.001);
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals("price_alerts", tap.getStringExtra("open_tool"));
    }

    @Test
    public void monthlyReportWorkerNotifiesInTheMonthsFirstDays() throws Exception {
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        // The single record is dated the 10th of the previous month, so last month's report has
        // something to show.
        last.set(Calendar.DAY_OF_MONTH, 10);
        ArrayList<WalletRecord> records = new ArrayList<>();
        records.add(new WalletRecord("expense", "Food", "0", "30", AppDateFormat.format(last.getTime()), "Dinner"));
        PreferencesManager.saveWalletRecords(app, records);
        runPeriodic("monthly_report");
        // The expected count depends on today's date: one notice on days 1 to 5 of the month, none
        // on any later day.
        boolean inWindow = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 5;
        assertEquals(inWindow ? 1 : 0, notifications().size());
        if (inWindow) {
            assertEquals("monthly_report", shadowOf(notifications().get(0).contentIntent).getSavedIntent()
                    .getStringExtra("open_tool"));
        }
    }

    @Test
    public void premiumReminderWorkerPostsTheExpiryAndSkipsAStaleOne() throws Exception {
        // The expiry is one minute in the past, written in the server's format and time zone.
        String expiry = serverTime(-60_000L);
        // commit writes synchronously, so the status is stored before the worker reads it.
        app.getSharedPreferences("premium", 0).edit().putString("status_json", "{\"success\":true,"
                + "\"locked_tabs\":[\"wallet\"],\"unlocked_tabs\":[\"wallet\"],\"expires_at\":\"" + expiry + "\"}").commit();
        // The reminder carries an expiry a day ahead, which differs from the stored one, so the
        // worker treats it as stale and posts nothing.
        runReminder(serverTime(86_400_000L));
        assertTrue("the status moved on since", notifications().isEmpty());
        // This time the reminder's expiry matches the stored status, so the expired notice is
        // posted.
        runReminder(expiry);
        Notification n = notification(AppLanguage.str(R.string.premium_expired_title));
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("open_premium", false));
    }

    // ---- helpers ----

    private static ApiService api() {
        return RetrofitClient.getMainApi();
    }

    private String deviceId() {
        return PreferencesManager.getDeviceId(app);
    }

    private static void await(BooleanSupplier done) {
        TestApp.await(done);
    }

    /** Firebase hands the message on from its own thread; its data pairs are among the intent's extras. */
    private void deliver(String... kv) throws InterruptedException {
        // Firebase data pairs travel as intent extras next to the sender and message id, which
        // RemoteMessage reads from the bundle.
        Bundle extras = new Bundle();
        extras.putString("from", "123456789");
        extras.putString("google.message_id", UUID.randomUUID().toString());
        // The arguments must come in key and value pairs; an odd count would index past the end.
        for (int i = 0; i < kv.length; i += 2) extras.putString(kv[i], kv[i + 1]);
        // The handler runs on its own thread, as Firebase calls it; join waits for it, and idling
        // the main looper then runs whatever it posted there.
        Thread t = new Thread(() -> fcm.onMessageReceived(new RemoteMessage(extras)));
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs a periodic unique work the way WorkManager does once its constraints and period are met. */
    private void runPeriodic(String name) throws Exception {
        // get(0) throws if no unique work of that name has been enqueued, which fails the test.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Marking both the constraints and the period delay as met lets the test driver start the
        // periodic work.
        driver.setAllConstraintsMet(work.getId());
        driver.setPeriodDelayMet(work.getId());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A premium reminder as PremiumManager queues it, run when its delay is up. */
    private void runReminder(String expiresAt) {
        // The request matches what the reminder worker reads: an expires_at string, the expired
        // flag, and a one-hour initial delay.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(com.io.iousd.util.PremiumReminderWorker.class)
                .setInitialDelay(1, java.util.concurrent.TimeUnit.HOURS)
                .setInputData(new Data.Builder().putString("expires_at", expiresAt).putBoolean("expired", true).build())
                .build();
        WorkManager.getInstance(app).enqueue(request);
        // Marking the initial delay as met starts the work without waiting the hour.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(request.getId());
    }

    private static String serverTime(long fromNowMs) {
        // The pattern and time zone give server-style text such as "yyyy-MM-dd HH:mm:ss" in Beirut
        // time, offset from now by the given milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Beirut"));
        return f.format(new Date(System.currentTimeMillis() + fromNowMs));
    }

    /** Device B adds a task to the shared list. */
    private void pushTask(int listId, String title) throws Exception {
        TodoTask task = new TodoTask(UUID.randomUUID().toString(), title);
        task.setId(UUID.randomUUID().toString());
        // The sync call takes the task as a JSON array, here holding a single push entry.
        api().todoSync(listId, deviceB, "", new Gson().toJson(Collections.singletonList(new TodoSyncPushTask(task))))
                .execute();
    }

    /** Device B adds a record to a linked wallet, recipe box or medicine list. */
    private void pushRecord(String family, int linkId, Object record) throws Exception {
        // Each change is wrapped as an object with a fresh client_id, deleted set to false, and
        // the record's Gson tree under data.
        JsonObject data = new Gson().toJsonTree(record).getAsJsonObject();
        JsonObject change = new JsonObject();
        change.addProperty("client_id", UUID.randomUUID().toString());
        change.addProperty("deleted", false);
        change.add("data", data);
        String changes = "[" + change + "]";
        // Any family other than wallet or recipe goes to the medicine endpoint.
        if (family.equals("wallet")) api().walletSync(linkId, deviceB, "Sami", "", changes).execute();
        else if (family.equals("recipe")) api().recipeSync(linkId, deviceB, "Sami", "", changes).execute();
        else api().medicineSync(linkId, deviceB, "Sami", "", changes).execute();
    }

    private static Recipe recipe(String title) {
        Recipe r = new Recipe();
        r.setTitle(title);
        return r;
    }

    private static Medicine medicine(String name) {
        Medicine m = new Medicine();
        m.name = name;
        // The medicine is given one daily time, 08:00.
        m.times.add("08:00");
        return m;
    }

    private List<String> taskTitles() {
        List<String> out = new ArrayList<>();
        for (TodoTask t : PreferencesManager.loadTodoTasks(app)) out.add(t.getTitle());
        return out;
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification notification(String part) {
        for (Notification n : notifications()) {
            // Title and text are joined with a space, so part can match either one; a missing
            // value is concatenated as the text "null".
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.contains(part)) return n;
        }
        // Only the first matching notification is returned; null means none matched.
        return null;
    }

    private boolean notified(String part) {
        return notification(part) != null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> serverTokens() {
        try {
            // The copy is made while holding the server object's lock, so the map is not read
            // while it is being changed.
            synchronized (TestApp.server) {
                // The private links field, and the tokens map inside it, are read through
                // reflection.
                Field links = TestApp.server.getClass().getDeclaredField("links");
                links.setAccessible(true);
                Object l = links.get(TestApp.server);
                Field tokens = l.getClass().getDeclaredField("tokens");
                tokens.setAccessible(true);
                return new java.util.HashMap<>((Map<String, String>) tokens.get(l));
            }
        } catch (ReflectiveOperationException e) {
            // A missing field turns into a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }
}
