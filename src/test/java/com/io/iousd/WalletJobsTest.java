/*
 * Robolectric tests that drive the wallet through its screens, alarms, push messages and
 * background work. They cover records, categories, recurring payments, the shared wallet, the
 * monthly report and fuel fill-ups mirrored as expenses. Most tests start MainActivity or
 * QuickAddHostActivity with intent extras and find dialog widgets by walking the view tree in
 * order. They tap the positive button, drain the main looper, and then check what
 * PreferencesManager stored, what the list shows, and which alarms and notifications exist. Two
 * pieces of state are shared: localClock shifts the JVM default zone, which the @After hook
 * restores, and walletOfB sets deviceB, which later helpers in the same test read. The
 * shared-wallet tests call the server through RetrofitClient.getMainApi(), so they need network
 * access.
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
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.data.model.WalletSyncResponse;
import com.io.iousd.receiver.PlannedItemAlarmReceiver;
import com.io.iousd.receiver.RecurringAlarmReceiver;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.WalletSyncEngine;
import com.io.iousd.widget.QuickAddHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** The Wallet jobs from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    /**
     * Captured once, when the class loads, so each test's zone shift can be undone back to the
     * zone the run began with.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    /**
     * One application instance serves the test body and every helper, so storage written through
     * PreferencesManager in a step is visible to the next step.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by walletOfB and read by pushAsB, join and the direct server calls, so walletOfB must
     * run first in any test that uses them.
     */
    private String deviceB;

    @Before
    public void allowNotifications() {
        // Granted before each test so notifications posted by receivers and workers are recorded
        // by the shadow NotificationManager, where notification() looks them up.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void restoreZone() {
        // Without this reset, a zone shifted by localClock would leak into later tests and move
        // their "today".
        TimeZone.setDefault(ZONE);
    }

    // ---------- 36: records ----------

    @Test
    public void quickAddExpenseStoresPhotoPlanAndReminderThatOpensItsCategory() {
        // Keeps today's date and sets the local time to 01:00, so the reminder for a record dated
        // today is still ahead of the clock.
        localClock(0, 1);
        // The quick_add target with an expense category opens the quick-add dialog, which is then
        // read as the latest dialog.
        MainActivity main = start("widget_target", "quick_add", "widget_category", "expense");
        Dialog d = ShadowDialog.getLatestDialog();
        // Fields are taken in view-tree order. The assertions show that index 1 holds the USD
        // amount, 2 the LL amount and 3 the notes.
        List<EditText> f = views(deco(d), EditText.class);
        f.get(1).setText("12.5");
        // The LL field fills itself from the USD one. The numbers here and in the next test fit a
        // rate of 90,000: 12.5 × 90,000 = 1,125,000, and 900,000 / 90,000 = 10.
        assertEquals("1,125,000", f.get(2).getText().toString());
        f.get(3).setText("lunch");
        // The photo row is the first text in the dialog starting with the camera sign. pickPhoto
        // answers the picker it opens.
        pickPhoto(main, row(d, "📷"));
        // Check boxes only, with chips excluded. The assertions after saving show the three boxes,
        // in view order, set pending, notify and included.
        List<CheckBox> boxes = boxes(d);
        boxes.get(0).setChecked(true);
        boxes.get(1).setChecked(true);
        boxes.get(2).setChecked(false);
        save(d);

        WalletRecord r = PreferencesManager.loadWalletRecords(app).get(0);
        assertEquals("expense", r.getType());
        // No category was picked, so the record takes the category key the dialog preselects for
        // expenses.
        assertEquals("طعام", r.getCategory());
        // Only USD was typed, so USD is recorded as the primary currency and the LL value is the
        // derived one.
        assertEquals("12.5", r.getAmountUsd());
        assertEquals("1,125,000", r.getAmountLL());
        assertEquals("USD", r.getPrimaryCurrency());
        assertEquals("lunch", r.getNotes());
        // The picked image is stored as a file under the app's wallet_images folder, not as the
        // content Uri.
        assertTrue(r.getImagePath().contains("/wallet_images/") && new File(r.getImagePath()).exists());
        assertTrue(r.getPending() && r.isNotifyEnabled() && !r.isIncluded());

        // The reminder fires on the day, and its notification opens the category's section.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
        // The alarm's PendingIntent is unwrapped to its saved Intent so the receiver can be run
        // directly instead of advancing the clock.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(PlannedItemAlarmReceiver.class.getName(), fired.getComponent().getClassName());
        new PlannedItemAlarmReceiver().onReceive(app, fired);
        // The notification is found by its exact title, built from the same string resource and
        // category key the app uses.
        Notification n = notification(AppLanguage.str(R.string.due_today_title, "طعام"));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The tap intent targets the wallet tab, and starting MainActivity with it must land on a
        // list that shows the record.
        assertEquals("wallet", open.getStringExtra("widget_target"));
        MainActivity again = start(open);
        assertTrue(texts(walletList(again)).contains("lunch"));
    }

    @Test
    public void recordIsEditedAndDeletedFromTheTab() {
        // Opening the wallet target leaves an add dialog open, which is taken as the latest
        // dialog.
        MainActivity main = start("widget_target", "wallet");
        Dialog d = ShadowDialog.getLatestDialog();
        // Chip group 0 picks the record type by chip tag. Switching to income also changes the
        // preselected category.
        views(deco(d), ChipGroup.class).get(0).check(chipId(d, 0, "income"));
        // With only the LL field typed, 900,000 / 90,000 gives the stored "10" USD, and LL becomes
        // the primary currency.
        views(deco(d), EditText.class).get(2).setText("900,000");
        save(d);
        WalletRecord r = PreferencesManager.loadWalletRecords(app).get(0);
        assertEquals("راتب", r.getCategory());
        assertEquals("10", r.getAmountUsd());
        assertEquals("LL", r.getPrimaryCurrency());

        RecyclerView list = walletList(main);
        // Record rows appear under their category header. Clicking the header and draining the
        // looper makes the record row appear for recordRow.
        rowWith(list, "راتب").performClick();
        idle();
        recordRow(walletList(main)).performClick();
        idle();
        Dialog edit = ShadowDialog.getLatestDialog();
        // In the edit dialog, field 1 is the USD amount, as in the add dialog.
        views(deco(edit), EditText.class).get(1).setText("20");
        save(edit);
        assertEquals("20", PreferencesManager.loadWalletRecords(app).get(0).getAmountUsd());
        assertTrue(texts(walletList(main)).contains("$20"));

        recordRow(walletList(main)).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferencesManager.loadWalletRecords(app).isEmpty());
    }

    @Test
    public void aRecordWithoutAmountOrCategoryIsNotSaved() {
        start("widget_target", "wallet");
        // Kept as a reference so the test can check that the same dialog stays open after a
        // refused save.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        save(d);
        assertTrue(d.isShowing());
        // An empty save sets an error on the USD field instead of closing the dialog.
        assertNotNull(views(deco(d), EditText.class).get(1).getError());
        views(deco(d), EditText.class).get(1).setText("5");
        // A valid amount plus the chip tagged with an empty string in group 1 is still refused,
        // and nothing reaches storage.
        views(deco(d), ChipGroup.class).get(1).check(chipId(d, 1, ""));
        save(d);
        assertTrue(d.isShowing());
        assertTrue(PreferencesManager.loadWalletRecords(app).isEmpty());
    }

    @Test
    public void anExpensePaidFromASavingsFundComesOutOfTheFund() {
        MainActivity main = start("widget_target", "wallet");
        Dialog d = ShadowDialog.getLatestDialog();
        // Choosing the savings type turns field 0 into the fund name, and saving creates a fund
        // holding 100.
        views(deco(d), ChipGroup.class).get(0).check(chipId(d, 0, "savings"));
        views(deco(d), EditText.class).get(0).setText("طوارئ");
        views(deco(d), EditText.class).get(1).setText("100");
        save(d);
        // The floating add button opens a new add dialog. In it, chip group 2 lists the saved
        // funds by name.
        main.findViewById(R.id.fabAddWallet).performClick();
        idle();
        Dialog e = ShadowDialog.getLatestDialog();
        views(deco(e), ChipGroup.class).get(2).check(chipId(e, 2, "طوارئ"));
        views(deco(e), EditText.class).get(1).setText("30");
        save(e);
        // Index 1 is the expense, because records load here in the order they were added.
        assertEquals("طوارئ", PreferencesManager.loadWalletRecords(app).get(1).getFundCategory());
        // The fund's row shows what is left in it: 100 − 30 = 70.
        assertTrue(texts(rowWith(walletList(main), "طوارئ")).contains("$70"));
        // The saved 100 counts against what is left, while the 30 paid from the fund does not
        // lower it again, giving −100 rather than −130.
        assertTrue(((TextView) main.findViewById(R.id.tvWalletLeft)).getText().toString().contains("-$100"));
    }

    // ---------- 37: categories ----------

    @Test
    public void categoryIconBudgetAndCountedToggleShowInEnglish() {
        // Set before start() so the activity's resources use the English qualifier.
        AppLanguage.set(app, AppLanguage.ENGLISH);
        MainActivity main = start("widget_target", "wallet");
        Dialog d = ShadowDialog.getLatestDialog();
        // Category chips show the icon followed by the localized category name.
        assertTrue(texts(deco(d)).contains("🍔 Food"));
        views(deco(d), EditText.class).get(1).setText("30");
        save(d);
        TextView expense = main.findViewById(R.id.tvWalletExpenseTotal);
        assertEquals("$30", expense.getText().toString());

        RecyclerView list = walletList(main);
        // A long click on a category header opens the category editor rather than expanding the
        // section.
        rowWith(list, "Food").performLongClick();
        idle();
        Dialog c = ShadowDialog.getLatestDialog();
        assertEquals("Food", views(deco(c), EditText.class).get(0).getText().toString());
        // Chip group 0 in the editor holds the icon choices, and the fourth chip is picked. Its
        // label is what gets stored as the icon.
        Chip icon = views(views(deco(c), ChipGroup.class).get(0), Chip.class).get(3);
        icon.performClick();
        views(deco(c), EditText.class).get(1).setText("50");
        // Box 0 is the counted toggle. Unticking it removes the category's records from the
        // totals.
        boxes(c).get(0).setChecked(false);
        save(c);
        // Icon, budget and counted flag are stored under the category key, not under the English
        // label shown.
        assertEquals(icon.getText().toString(), PreferencesManager.getCategoryIcon(app, "طعام"));
        assertEquals(50, PreferencesManager.getCategoryBudgetUsd(app, "طعام", false), 0.001);
        assertFalse(PreferencesManager.isCategoryCounted(app, "طعام"));
        // The same TextView still on screen now reads $0, because the only expense belongs to a
        // category that is no longer counted.
        assertEquals("$0", expense.getText().toString());
        assertTrue(texts(walletList(main)).contains("Food 🚫"));
        assertTrue(texts(walletList(main)).contains(icon.getText().toString()));
    }

    @Test
    public void renamingACategoryMovesItsRecordsAndDeletingDropsIt() {
        MainActivity main = start("widget_target", "wallet");
        Dialog d = ShadowDialog.getLatestDialog();
        // Chip group 1 holds the expense categories, picked by the category key stored as each
        // chip's tag.
        views(deco(d), ChipGroup.class).get(1).check(chipId(d, 1, "تسوق"));
        views(deco(d), EditText.class).get(1).setText("8");
        save(d);
        rowWith(walletList(main), "تسوق").performLongClick();
        idle();
        Dialog c = ShadowDialog.getLatestDialog();
        views(deco(c), EditText.class).get(0).setText("ملابس");
        // Saving the editor with a new name moves existing records to that name and replaces the
        // old name in the expense category list.
        save(c);
        assertEquals("ملابس", PreferencesManager.loadWalletRecords(app).get(0).getCategory());
        assertTrue(PreferencesManager.loadCategories(app, "expense").contains("ملابس"));
        assertFalse(PreferencesManager.loadCategories(app, "expense").contains("تسوق"));

        // These settings are written directly so the rename below can be checked for carrying
        // every one of them to the new name.
        PreferencesManager.setCategoryIcon(app, "طعام", "🍕");
        PreferencesManager.setCategoryBudgetUsd(app, "طعام", false, 40);
        PreferencesManager.setCategoryBudgetRate(app, "طعام", false, 89500);
        PreferencesManager.setCategoryCounted(app, "طعام", false);
        PreferencesManager.renameCategory(app, "expense", "طعام", "مطعم");
        assertEquals("🍕", PreferencesManager.getCategoryIcon(app, "مطعم"));
        assertEquals(40, PreferencesManager.getCategoryBudgetUsd(app, "مطعم", false), 0.001);
        assertEquals(89500, PreferencesManager.getCategoryBudgetRate(app, "مطعم", false), 0.001);
        assertFalse(PreferencesManager.isCategoryCounted(app, "مطعم"));
        // After the rename, the counted flag applies to the new name only. The old key reads as
        // counted again.
        assertTrue("the old name keeps no exclusion", PreferencesManager.isCategoryCounted(app, "طعام"));

        rowWith(walletList(main), "ملابس").performLongClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(PreferencesManager.loadCategories(app, "expense").contains("ملابس"));
    }

    // ---------- 38: recurring payments ----------

    @Test
    public void quickAddSubscriptionRemindsAndItsPaymentUpdatesTheSeries() {
        // 01:00 today, so the template's reminder for today lies ahead of the clock.
        localClock(0, 1);
        // The host activity's own intent builder asks for the subscription form, which opens a
        // recurring-payment dialog.
        Robolectric.buildActivity(QuickAddHostActivity.class, QuickAddHostActivity.intent(app, "subscription")).setup();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        List<EditText> f = views(deco(d), EditText.class);
        // In this dialog, field 1 is the title and field 2 the USD amount.
        f.get(1).setText("Netflix");
        f.get(2).setText("10");
        save(d);
        RecurringWalletRecord t = PreferencesManager.loadRecurringWalletRecords(app).get(0);
        assertEquals("Netflix", t.getTitle());
        assertEquals("10", t.getAmountUsd());
        // The template's day of month defaults to the day the clock shows.
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), t.getDayOfMonth());
        WalletRecord first = PreferencesManager.loadWalletRecords(app).get(0);
        assertTrue(first.getPending());
        // Saving also creates this period's occurrence as a pending record tied to the template by
        // its id.
        assertEquals(t.getId(), first.getRecurringTemplateId());

        // The alarm at 10:00 reminds (the period's occurrence exists already) and re-arms for next month.
        Intent fired = shadowOf(shadowOf(alarms()).getNextScheduledAlarm().operation).getSavedIntent();
        // Moves the clock to 11:00 before running the receiver, so the reminder hour has passed.
        localClock(0, 11);
        new RecurringAlarmReceiver().onReceive(app, fired);
        // Still a single record: the receiver does not generate a second occurrence for a period
        // that already has one.
        assertEquals(1, PreferencesManager.loadWalletRecords(app).size());
        Notification n = notification(AppLanguage.str(R.string.due_today_title, "Netflix"));
        // The re-armed alarm is more than 20 days away, since 20 × 86,400,000 ms is twenty days.
        // That rules out a re-arm for the same month.
        assertTrue(shadowOf(alarms()).getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis() + 20L * 86_400_000);

        // The notification opens the section; unticking "planned" asks for the real amount.
        MainActivity main = start(shadowOf(n.contentIntent).getSavedIntent());
        CheckBox planned = rowWith(walletList(main), "Netflix").findViewById(R.id.cbWalletPending);
        assertTrue(planned.isChecked());
        // Unticking pending on a recurring occurrence opens a payment dialog instead of clearing
        // the flag at once.
        planned.performClick();
        idle();
        Dialog pay = ShadowDialog.getLatestDialog();
        views(deco(pay), EditText.class).get(0).setText("12");
        save(pay);
        WalletRecord paid = PreferencesManager.loadWalletRecords(app).get(0);
        assertFalse(paid.getPending());
        assertEquals("12", paid.getAmountUsd());
        // A nonzero payment also becomes the template's amount for later occurrences.
        assertEquals("12", PreferencesManager.loadRecurringWalletRecords(app).get(0).getAmountUsd());

        // Stopping it from the tab's recurring list drops the template and its alarm.
        main.findViewById(R.id.btnWalletRecurring).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(PreferencesManager.loadRecurringWalletRecords(app).isEmpty());
        // Stopping cancels the template's alarm, so no alarm remains scheduled.
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void dueTemplateGeneratesOneOccurrencePerPeriodAndStopsAtItsLimit() {
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // A monthly LL bill whose constructor carries "450,000" as the LL amount, with rate
        // 90,000.
        RecurringWalletRecord t = new RecurringWalletRecord("expense", "فواتير", "450,000", null, null,
                "LL", 90000f, RecurringWalletRecord.FREQUENCY_MONTHLY, 1, Calendar.MONDAY);
        // Marking last month as already generated makes the current month the next period due.
        t.setLastGeneratedPeriodKey(com.io.iousd.data.local.RecurringOccurrenceGenerator.periodKey("monthly", lastMonth));
        t.setOccurrenceLimit(2);
        t.setNotifyEnabled(true);
        PreferencesManager.addRecurringWalletRecord(app, t);
        Intent alarm = new Intent(app, RecurringAlarmReceiver.class).putExtra("recurring_template_id", t.getId());
        // The receiver is run twice with the same template id, in the same period.
        new RecurringAlarmReceiver().onReceive(app, alarm);
        new RecurringAlarmReceiver().onReceive(app, alarm);
        List<WalletRecord> records = PreferencesManager.loadWalletRecords(app);
        // Both deliveries together produced one record, because the second finds this period
        // already generated.
        assertEquals(1, records.size());
        assertTrue(records.get(0).getPending());
        assertEquals("450,000", records.get(0).getAmountLL());
        assertTrue(PreferencesManager.loadRecurringWalletRecords(app).get(0).isExhausted());
        // An exhausted template leaves no alarm scheduled.
        assertNull(shadowOf(alarms()).getNextScheduledAlarm());
    }

    @Test
    public void payingNothingSkipsTheOccurrenceAndBlankFieldsAreRefused() {
        RecurringWalletRecord t = new RecurringWalletRecord("expense", "فواتير", null, "25", null,
                "USD", 90000f, RecurringWalletRecord.FREQUENCY_MONTHLY, 1, Calendar.MONDAY);
        PreferencesManager.addRecurringWalletRecord(app, t);
        WalletRecord r = new WalletRecord("expense", "فواتير", null, "25", com.io.iousd.util.AppDateFormat.today(), null);
        r.setPending(true);
        r.setRecurringTemplateId(t.getId());
        PreferencesManager.addWalletRecord(app, r);
        // The category extra opens the wallet on the bill category's section, so its record row is
        // laid out.
        MainActivity main = start("widget_target", "wallet", "widget_category", "فواتير");
        recordRow(walletList(main)).findViewById(R.id.cbWalletPending).performClick();
        idle();
        Dialog pay = ShadowDialog.getLatestDialog();
        List<EditText> f = views(deco(pay), EditText.class);
        f.get(0).setText("");
        f.get(1).setText("");
        save(pay);
        // Both payment fields blank: the save is refused and the dialog stays open.
        assertTrue(pay.isShowing());
        f.get(0).setText("0");
        // A zero payment is accepted. It marks the occurrence paid with a zero LL amount.
        save(pay);
        WalletRecord skipped = PreferencesManager.loadWalletRecords(app).get(0);
        assertFalse(skipped.getPending());
        assertEquals("0", skipped.getAmountLL());
        // Unlike a nonzero payment, skipping leaves the template's USD amount at 25.
        assertEquals("25", PreferencesManager.loadRecurringWalletRecords(app).get(0).getAmountUsd());
    }

    @Test
    public void lockedWalletSendsSubscriptionAndReportToThePremiumHub() throws Exception {
        // The third of the month at noon, the day and time the monthly report checks use.
        localClock(3, 12);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        addRecord("expense", "طعام", "5", month);
        // A premium status that lists the wallet among locked tabs, written where the app reads
        // its premium state.
        app.getSharedPreferences("premium", Context.MODE_PRIVATE).edit()
                .putString("status_json", "{\"success\":true,\"locked_tabs\":[\"wallet\"]}").apply();
        QuickAddHostActivity host = Robolectric.buildActivity(QuickAddHostActivity.class,
                QuickAddHostActivity.intent(app, "subscription")).setup().get();
        // With the wallet locked, the host forwards the request into MainActivity instead of
        // showing the form. The forwarded intent keeps the subscription category.
        Intent inApp = shadowOf(host).getNextStartedActivity();
        assertEquals("subscription", inApp.getStringExtra("widget_category"));
        start(inApp);
        String hub = AppLanguage.str(R.string.fragment_wallet_text);
        // MainActivity shows a dialog containing the wallet's premium hub text rather than the
        // form.
        assertTrue(texts(deco(ShadowDialog.getLatestDialog())).toString().contains(hub));
        int shown = ShadowDialog.getShownDialogs().size();
        // Asking for the monthly report also opens a new dialog, again with the hub text.
        start("open_tool", "monthly_report");
        assertTrue(ShadowDialog.getShownDialogs().size() > shown);
        assertTrue(texts(deco(ShadowDialog.getLatestDialog())).toString().contains(hub));
        // Running the periodic report work while locked posts no notification.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("monthly_report").get().get(0).getId());
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().isEmpty());
        // No recurring template was created through the locked path.
        assertTrue(PreferencesManager.loadRecurringWalletRecords(app).isEmpty());
    }

    // ---------- 39: shared wallet ----------

    @Test
    public void sharedWalletSyncsRecordsAndPhotosBothWays() throws Exception {
        WalletLinkResponse link = walletOfB();
        // B uploads an image as multipart form fields, and the server returns the URL that B's
        // record will point to.
        String url = api().walletUploadImage(text(String.valueOf(link.getLinkId())), text(deviceB),
                MultipartBody.Part.createFormData("image", "b.png",
                        RequestBody.create(MediaType.parse("image/png"), png()))).execute().body().getUrl();
        pushAsB(link, "40", url);
        join(link);
        MainActivity main = start("widget_target", "wallet", "widget_category", "فواتير");
        // Syncing runs off the main thread, so the test polls until the record exists and its
        // photo has been downloaded to a local file.
        TestApp.await(() -> {
            List<WalletRecord> all = PreferencesManager.loadWalletRecords(app);
            return !all.isEmpty() && all.get(0).getImagePath() != null && new File(all.get(0).getImagePath()).exists();
        });
        idle();
        // Records from another member carry that member's display name after the person sign.
        assertTrue(texts(walletList(main)).toString().contains("👤 Sami"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnWalletSync).getVisibility());
        assertEquals(View.VISIBLE, recordRow(walletList(main)).findViewById(R.id.btnViewWalletImage).getVisibility());

        // A photo expense added here reaches B with its uploaded photo.
        main.findViewById(R.id.fabAddWallet).performClick();
        idle();
        Dialog d = ShadowDialog.getLatestDialog();
        views(deco(d), EditText.class).get(1).setText("15");
        pickPhoto(main, row(d, "📷"));
        save(d);
        // Advances the main looper by 300 ms so that posts delayed by up to that long also run
        // after the save.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        // A one-element array lets the polling lambda hand out the record it finds.
        JsonObject[] mine = new JsonObject[1];
        TestApp.await(() -> {
            try {
                // Asks the server as B for the wallet's records, sending no changes, until one
                // created by this device arrives with an image_url.
                for (WalletSyncResponse.RecordDto r : api().walletSync(link.getLinkId(), deviceB, "Sami", "", "[]")
                        .execute().body().getRecords()) {
                    if ("Rami".equals(r.getCreatedByName()) && r.getData().has("image_url")) mine[0] = r.getData();
                }
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            return mine[0] != null;
        });
        assertEquals("15", mine[0].get("amount_usd").getAsString());
    }

    @Test
    public void pushesSyncTheWalletAndReportMembersLeavingOrRemovingThisDevice() throws Exception {
        WalletLinkResponse link = walletOfB();
        pushAsB(link, "40", null);
        join(link);
        runWork("wallet_sync_now");
        // The manually run sync brings B's 40-dollar bill into local storage.
        assertEquals("40", PreferencesManager.loadWalletRecords(app).get(0).getAmountUsd());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This first sync after joining posts no change notification.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        pushAsB(link, "55", null);
        // A push whose link id does not match the joined wallet is ignored, so the amount stays at
        // 40.
        push("type", "wallet_sync", "link_id", "0");
        assertEquals("40", PreferencesManager.loadWalletRecords(app).get(0).getAmountUsd());
        push("type", "wallet_sync", "link_id", String.valueOf(link.getLinkId()));
        // A matching push syncs right away, and B's second write to client id "b1" replaces 40
        // with 55.
        assertEquals("55", PreferencesManager.loadWalletRecords(app).get(0).getAmountUsd());
        // Wallet notification titles begin with a right-to-left mark, so the exact-title lookup
        // must include it.
        Notification edited = notification("\u200F" + AppLanguage.str(R.string.wallet_change_edited, "Sami",
                AppLanguage.str(R.string.wallet_word_expense)));
        // Tapping the change notification opens the changed record's category.
        assertEquals("فواتير", shadowOf(edited.contentIntent).getSavedIntent().getStringExtra("widget_category"));

        push("type", "wallet_member_left", "link_id", String.valueOf(link.getLinkId()), "name", "Sami", "remaining", "1");
        // The member count comes from the push's remaining field.
        assertEquals(1, PreferencesManager.getWalletLinkMembers(app));
        assertEquals("\u200F" + AppLanguage.str(R.string.wallet_last_member),
                notification("\u200F" + AppLanguage.str(R.string.wallet_member_left_title, "Sami"))
                        .extras.getString(Notification.EXTRA_TEXT));

        // B removes this device: the next sync ends the link here and keeps the records.
        String key = null;
        // Asks the server, as B, for the member list and takes the key of the member that is not
        // B, which is this device.
        for (com.io.iousd.data.model.TodoListMembersResponse.Member m
                : api().walletLinkMembers(link.getLinkId(), deviceB).execute().body().getMembers()) {
            if (!m.isMe()) key = m.getKey();
        }
        api().memberRemove("remove", "wallet", link.getLinkId(), deviceB, key).execute();
        // The sync after removal finds the device no longer in the wallet. It unlinks locally,
        // posts a link-ended notification and keeps the records already stored.
        WalletSyncEngine.requestSync(app);
        runWork("wallet_sync_now");
        assertFalse(WalletSyncEngine.isLinked(app));
        notification("\u200F" + AppLanguage.str(R.string.wallet_link_ended_title));
        assertEquals(1, PreferencesManager.loadWalletRecords(app).size());
    }

    // ---------- 40: monthly report ----------

    @Test
    public void monthlyReportNotifiesOnTheThirdAndOpensWithTotals() throws Exception {
        localClock(3, 12);
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        // Records fall on the 10th of the previous month, the month a report made on the 3rd
        // covers.
        month.set(Calendar.DAY_OF_MONTH, 10);
        addRecord("income", "راتب", "1000", month);
        addRecord("expense", "بنزين", "60", month);
        addRecord("expense", "طعام", "240", month);
        Calendar before = (Calendar) month.clone();
        before.add(Calendar.MONTH, -1);
        // The month before gets 200 of the same category, for the comparison with last month.
        addRecord("expense", "طعام", "200", before);

        WorkManager wm = WorkManager.getInstance(app);
        // The report is unique periodic work that the app schedules. Marking its period delay as
        // met lets the test driver run it.
        java.util.UUID id = wm.getWorkInfosForUniqueWork("monthly_report").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id);
        Notification n = notification(AppLanguage.str(R.string.report_notification_title,
                com.io.iousd.util.RecipeUtils.monthName(month.get(Calendar.MONTH))));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("monthly_report", open.getStringExtra("open_tool"));

        start(open);
        String shown = texts(deco(ShadowDialog.getLatestDialog())).toString();
        // Expected figures: income 1,000; expenses 60 + 240 = 300; net 1,000 − 300 = 700; the
        // category shows 240 / 300 = 80%; and 300 against 200 is 50% more than the month before.
        for (String part : new String[]{"$1,000", "$300", "$700", "$60", "$240  (80%)",
                AppLanguage.str(R.string.report_more_than_last, 50)}) {
            assertTrue(part + " in " + shown, shown.contains(part));
        }
        // The row starting with the left angle sign steps the report back one month, where the 200
        // expense shows.
        row(ShadowDialog.getLatestDialog(), "\u2039").performClick();
        assertTrue(texts(deco(ShadowDialog.getLatestDialog())).contains("$200"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    // ---------- fuel mirrored into the wallet ----------

    @Test
    public void fuelFillUpShowsAsAWalletExpense() {
        // The fuel target opens the fill-up dialog, whose fields are found by id here rather than
        // by position.
        MainActivity main = start("widget_target", "fuel");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etVehicleName)).setText("Civic");
        ((EditText) d.findViewById(R.id.etAmountPaid)).setText("1,800,000");
        save(d);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) main.findViewById(R.id.bottom_nav))
                .setSelectedItemId(R.id.nav_wallet);
        idle();
        RecyclerView list = walletList(main);
        // The fill-up appears under the fuel category's header. Expanding it shows the fuel sign
        // and the vehicle name on the record row.
        rowWith(list, "بنزين").performClick();
        idle();
        List<String> shown = texts(walletList(main));
        assertTrue(shown.toString(), shown.contains("⛽") && shown.contains("🚗 Civic"));
    }

    // ---------- helpers ----------

    /** Shifts the JVM zone so the local clock reads the given day of month (0 keeps today's) at the given hour. */
    private static void localClock(int day, int hour) {
        // The zone offset is the difference between the wanted wall time, built in UTC, and now.
        // Adding it back to now makes the local clock read that time.
        long now = System.currentTimeMillis();
        Calendar want = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (day > 0) {
            // Stay within about two weeks of now: back to this month's day or on to next month's.
            if (want.get(Calendar.DAY_OF_MONTH) > 17) want.add(Calendar.MONTH, 1);
            want.set(Calendar.DAY_OF_MONTH, day);
        }
        want.set(Calendar.HOUR_OF_DAY, hour);
        want.set(Calendar.MINUTE, 0);
        // Seconds are not reset, so the shifted clock keeps the current seconds. The raw offset
        // can be negative, which SimpleTimeZone accepts.
        TimeZone.setDefault(new SimpleTimeZone((int) (want.getTimeInMillis() - now), "GMT"));
    }

    private MainActivity start(String... extras) {
        Intent intent = new Intent(app, MainActivity.class);
        // Extras come as key/value pairs. An odd count throws when reading the missing value.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return start(intent);
    }

    private MainActivity start(Intent intent) {
        // What the per-app locale does on a device: the activity's resources are in the saved language.
        RuntimeEnvironment.setQualifiers("+" + AppLanguage.get(app));
        // setup() runs the activity through create, start and resume. Draining the looper
        // afterwards lets dialogs and fragments posted during startup appear.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        // Runs every task already due on the main looper. Delayed tasks stay queued until the
        // clock is advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Depth-first, with a parent before its children and children in index order. Positions in the
     * returned list therefore follow layout order, which every index-based lookup in these tests
     * depends on.
     */
    private static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    private static View deco(Dialog d) {
        return d.getWindow().getDecorView();
    }

    /** The dialog's check boxes, not its chips. */
    private static List<CheckBox> boxes(Dialog d) {
        List<CheckBox> out = views(deco(d), CheckBox.class);
        // Chip extends CheckBox, so without this filter the category and icon chips would be
        // counted among the boxes.
        out.removeIf(b -> b instanceof Chip);
        return out;
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // Every TextView subclass is included, so edit fields, buttons and check boxes contribute
        // their text too.
        for (TextView tv : views(root, TextView.class)) out.add(tv.getText().toString());
        return out;
    }

    private static TextView row(Dialog d, String prefix) {
        for (TextView tv : views(deco(d), TextView.class)) {
            // Returns the first match in view order, so a shorter prefix may match an earlier
            // view.
            if (tv.getText().toString().startsWith(prefix)) return tv;
        }
        throw new AssertionError("no row " + prefix);
    }

    private static int chipId(Dialog d, int group, Object tag) {
        // The group index counts ChipGroups in view order. Chips with no tag never match, because
        // equals is called on the wanted tag.
        for (Chip c : views(views(deco(d), ChipGroup.class).get(group), Chip.class)) {
            if (tag.equals(c.getTag())) return c.getId();
        }
        throw new AssertionError("no chip " + tag);
    }

    private static RecyclerView walletList(MainActivity a) {
        // The wallet fragment is looked up by its fragment-manager tag, and requireView throws if
        // its view is not created yet.
        RecyclerView rv = a.getSupportFragmentManager().findFragmentByTag("f3").requireView().findViewById(R.id.rvWallet);
        // A RecyclerView only has child views after layout. Measuring and laying it out at 1080 ×
        // 4000 px binds the rows that fit, which the row lookups then scan.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private static View rowWith(RecyclerView list, String text) {
        // Only attached children are searched, so a row beyond the laid-out height is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).toString().contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row with " + text + " in " + texts(list));
    }

    /** The first record row (rows carry the pending box, headers don't). */
    private static View recordRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Headers lack the pending box, so findViewById returns null for them.
            if (list.getChildAt(i).findViewById(R.id.cbWalletPending) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no record row in " + texts(list));
    }


    /** Taps the photo row and answers the picker with a small PNG. */
    private void pickPhoto(Activity activity, View photoRow) {
        // The nanoTime path keeps Uris unique when a test picks more than one photo.
        Uri uri = Uri.parse("content://pictures/" + System.nanoTime() + ".png");
        // The shadow content resolver returns these PNG bytes when the app opens the Uri.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png()));
        photoRow.performClick();
        idle();
        // The tap must have started an activity for result. The result handed back carries the
        // Uri, as a real picker would.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    /** Device B (another phone, through the app's own client) makes a shared wallet; this device gets a fresh id. */
    private WalletLinkResponse walletOfB() throws java.io.IOException {
        // Unique device ids keep each run's wallet apart from earlier ones on the same server.
        deviceB = "phone-b-" + System.nanoTime();
        // This device's id and display name are written to the app's preferences before any call,
        // so PreferencesManager.getDeviceId and outgoing requests use them.
        app.getSharedPreferences("shared preferences", Context.MODE_PRIVATE).edit()
                .putString("device_id", "phone-a-" + System.nanoTime()).putString("device_display_name", "Rami").apply();
        return api().walletCreateLink(deviceB, "Sami").execute().body();
    }

    /** B writes its expense "b1" (a bill of amountUsd dated today, with an optional photo link). */
    private void pushAsB(WalletLinkResponse link, String amountUsd, String imageUrl) throws java.io.IOException {
        JsonObject data = new JsonObject();
        data.addProperty("type", "expense");
        data.addProperty("category", "فواتير");
        data.addProperty("amount_usd", amountUsd);
        data.addProperty("date", com.io.iousd.util.AppDateFormat.today());
        if (imageUrl != null) data.addProperty("image_url", imageUrl);
        JsonObject change = new JsonObject();
        // The fixed client id means each push by B updates the same record instead of adding one.
        change.addProperty("client_id", "b1");
        change.addProperty("deleted", false);
        change.add("data", data);
        // Changes are sent as a JSON array in a string. JsonObject.toString gives the object's
        // JSON form.
        api().walletSync(link.getLinkId(), deviceB, "Sami", "", "[" + change + "]").execute();
    }

    /** This device joins B's wallet as a link screen would (the project holds none: see the report). */
    private void join(WalletLinkResponse link) throws java.io.IOException {
        api().walletJoinLink(link.getCode(), PreferencesManager.getDeviceId(app), "Rami").execute();
        // Records the link on this device after the server join. The sync engine and the push
        // handler go by this local link.
        WalletSyncEngine.linkLocally(app, link.getLinkId(), link.getCode(), false, false);
    }

    private void push(String... data) {
        // Builds an FCM message addressed to the sender id, with the data pairs the app's service
        // reads.
        RemoteMessage.Builder message = new RemoteMessage.Builder("iousd@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        // Delivered on the service's own thread: the follow-up sync it posts to the main thread stays queued.
        Robolectric.buildService(com.io.iousd.notification.FirebaseMessagingService.class).get()
                .onMessageReceived(message.build());
    }

    /** Runs the app's pending one-off work of that name as WorkManager would once its delay and network are met. */
    private void runWork(String name) throws Exception {
        for (WorkInfo w : WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()) {
            // Only enqueued runs are released. Finished or running entries under the same unique
            // name are skipped.
            if (w.getState() != WorkInfo.State.ENQUEUED) continue;
            // Both constraints and initial delay must be marked met before the test driver lets
            // the one-off work run.
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(w.getId());
            WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(w.getId());
        }
    }

    private static ApiService api() {
        // The app's own Retrofit client, so the tests talk to the server the app is configured
        // for.
        return RetrofitClient.getMainApi();
    }

    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 × 30 bitmap compressed as PNG. PNG is lossless, so the quality argument has no
        // effect.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private void addRecord(String type, String category, String usd, Calendar date) {
        // No LL amount is given. The date goes through the app's own date format, so the record
        // falls in that calendar month.
        PreferencesManager.addWalletRecord(app, new WalletRecord(type, category, null, usd,
                com.io.iousd.util.AppDateFormat.format(date.getTime()), null));
    }

    private AlarmManager alarms() {
        return (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    }

    private Notification notification(String title) {
        // All notifications posted so far in this test, in any channel.
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        for (Notification n : all) {
            // Exact title match. Callers must add the right-to-left mark where the app adds one.
            if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        // Reports how many notifications were searched when none has the title.
        throw new AssertionError("no notification " + title + " among " + all.size());
    }
}
