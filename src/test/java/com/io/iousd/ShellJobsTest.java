/*
 * Drives the app's shell end to end under Robolectric. Each test starts MainActivity, a widget
 * activity or the push service through a real Intent or call, runs the main looper, then checks
 * the shown dialogs, started intents, toasts, notifications, WorkManager queue and the server
 * object kept in TestApp.server. Premium state is set by writing a status JSON straight into the
 * "premium" preferences, which the lock rules then read. Most helpers run the main looper first,
 * because clicks, dialogs and listeners post their work there. Checks on server-side results poll
 * through TestApp.await, since network calls finish off the main thread.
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
import android.app.LocaleManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoCreateListResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.data.model.WalletLinkResponse;
import com.io.iousd.notification.FirebaseMessagingService;
import com.io.iousd.receiver.TodoAlarmReceiver;
import com.io.iousd.tools.MedicinesFragment;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PremiumManager;
import com.io.iousd.widget.MyDayPopupActivity;
import com.io.iousd.widget.NewsWidgetTapReceiver;
import com.io.iousd.widget.QuickAddHostActivity;
import com.io.iousd.widget.QuickAddPopupActivity;
import com.io.iousd.widget.QuickAddWidgetProvider;
import com.io.iousd.widget.TodoWidgetQuickTaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

/** The app's start, tabs and locks, premium hub, display name, language, update, backup,
 *  My Day and Quick Add, each started the way Android starts it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    /**
     * Every helper reads preferences, system services, started activities and broadcasts through
     * this application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartSchedulesTheBackgroundWorkAndRegistersThePushToken() throws Exception {
        // The token Firebase keeps from its last registration, in its own store as a fresh process
        // reads it (the host keeps Firebase's static store from earlier tests: drop it).
        java.lang.reflect.Method clear = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        // The method is private and static, so access is opened and it is invoked with a null
        // receiver.
        clear.setAccessible(true);
        clear.invoke(null);
        new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        // The token entry below carries the installed version code, so the stored registration
        // matches this install.
        long version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).getLongVersionCode();
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|123456789|*",
                "{\"token\":\"tok-start\",\"appVersion\":\"" + version + "\",\"timestamp\":"
                        + System.currentTimeMillis() + "}").commit();
        // start() has already run the main looper, so the work requests and push registration made
        // during start-up are in place.
        MainActivity a = start(new Intent());
        for (String work : new String[]{"monthly_report", "todo_sync_periodic_v2", "wallet_sync_periodic",
                "recipe_sync_periodic", "medicine_sync_periodic"}) {
            // get(0) expects at least one WorkInfo under each unique name; an empty list throws
            // instead of failing this assertion.
            assertEquals(work, WorkInfo.State.ENQUEUED, works(work).get(0).getState());
        }
        // No enabled alert and no prices widget: the price watch stays off.
        assertTrue(works("price_watch").isEmpty());
        // With no language chosen yet, start-up sets the per-app locale, and here it reads "ar".
        assertEquals("ar", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        // The tokens map under the server's links field must come to map this device's id to the
        // stored token; serverState hands back a copy, so each poll reads a fresh snapshot.
        TestApp.await(() -> "tok-start".equals(ShellJobsTest.<Map<?, ?>>serverState("links", "tokens").get(deviceId())));
        // The licence stand-in refuses the status: nothing is cached and no tab is locked.
        assertNull(PremiumManager.getStatus(a));
        // Positions 0 to 4 cover the five pager pages, and none is locked when no status is
        // cached.
        for (int p = 0; p < 5; p++) assertFalse(PremiumManager.isPositionLocked(a, p));
    }

    @Test
    public void notificationsOffAskForThePermissionOrOfferTheSettings() {
        // With notifications off and the permission not granted, the first start asks Android for
        // the permission.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        MainActivity a = start(new Intent());
        // The permission request goes out as an activity-for-result intent, and the requested
        // names travel in this string-array extra.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")[0]);
        // Permission granted but notifications switched off: the prompt opens the app's settings.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The second start sees the permission granted while notifications are still off, so it
        // shows the prompt dialog instead of asking again.
        start(new Intent());
        Dialog prompt = dialog(d -> text(d).contains(AppLanguage.str(R.string.notifications_off_title)));
        press(prompt, Dialog.BUTTON_POSITIVE);
        // started() skips any earlier intents, such as the first start's permission request.
        Intent settings = started(i -> Settings.ACTION_APP_NOTIFICATION_SETTINGS.equals(i.getAction()));
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aLockedTabShowsTheLockStaysBackAndOpensThePremiumHub() {
        status("\"locked_tabs\":[\"wallet\",\"todo\"],\"unlocked_tabs\":[\"todo\"],\"expires_at\":\""
                + serverTime(30) + "\",\"offer\":{\"id\":3,\"title\":\"Eid\",\"ends_at\":\"" + serverTime(2) + "\"}");
        MainActivity a = start(new Intent());
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        ViewPager2 pager = a.findViewById(R.id.view_pager);
        // getCreatedFromResId shows which drawable the shadow built, proving the wallet icon was
        // swapped for the lock.
        assertEquals(R.drawable.ic_nav_lock,
                shadowOf(nav.getMenu().findItem(R.id.nav_wallet).getIcon()).getCreatedFromResId());
        // The red dot while an offer runs, on locked tabs only.
        assertTrue(nav.getBadge(R.id.nav_wallet).isVisible());
        assertNull(nav.getBadge(R.id.nav_todo));
        nav.setSelectedItemId(R.id.nav_wallet);
        idle();
        // Page 0 is home; selecting the locked wallet tab leaves the pager there and opens the
        // premium hub.
        assertEquals(0, pager.getCurrentItem());
        Dialog hub = dialog(d -> d.findViewById(R.id.premium_subscribe) != null);
        // The hub lists the locked tab by the wallet tab's label text.
        assertTrue(text(hub).contains(AppLanguage.str(R.string.fragment_wallet_text)));
        hub.dismiss();
        // A swipe onto the locked page bounces back; the unlocked, unexpired todo tab opens.
        pager.setCurrentItem(3, false);
        idle();
        assertEquals(0, pager.getCurrentItem());
        nav.setSelectedItemId(R.id.nav_todo);
        idle();
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void lockRuleFollowsTheUnlockAndItsExpiry() {
        // Both unlocks expired a day ago, so all three listed tabs count as locked and nothing
        // counts as subscribed.
        status("\"locked_tabs\":[\"wallet\",\"recipes\",\"todo\"],\"unlocked_tabs\":[\"recipes\",\"todo\"],"
                + "\"expires_at\":\"" + serverTime(-1) + "\"");
        assertTrue(PremiumManager.isTabLocked(app, "wallet"));
        assertTrue("unlocked but expired", PremiumManager.isTabLocked(app, "recipes"));
        // A tab missing from locked_tabs is never locked, whatever unlocked_tabs holds.
        assertFalse("not a premium tab", PremiumManager.isTabLocked(app, "saved"));
        assertFalse(PremiumManager.isSubscribed(app));
        // The status is rewritten: wallet is unlocked for 2 more days, which is few enough for
        // isEndingSoon to report true.
        status("\"locked_tabs\":[\"wallet\"],\"unlocked_tabs\":[\"wallet\"],\"expires_at\":\"" + serverTime(2) + "\"");
        assertFalse(PremiumManager.isTabLocked(app, "wallet"));
        assertTrue(PremiumManager.isEndingSoon(app));
        // The cached JSON cannot be parsed, and the lock check then falls back to treating every
        // tab as open.
        app.getSharedPreferences("premium", 0).edit().putString("status_json", "{not json").commit();
        assertFalse("a corrupt cache locks nothing", PremiumManager.isTabLocked(app, "wallet"));
    }

    @Test
    public void premiumHubSendsTheDeviceNumberRequestAndCopiesTheId() {
        // The open_premium extra makes MainActivity open the hub right after start.
        MainActivity a = start(new Intent().putExtra("open_premium", true));
        Dialog hub = dialog(d -> d.findViewById(R.id.premium_subscribe) != null);
        assertEquals(deviceId(), ((TextView) hub.findViewById(R.id.premium_device_id)).getText().toString());
        hub.findViewById(R.id.premium_copy).performClick();
        assertEquals(deviceId(), app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());
        // The copy button puts the device id on the clipboard and confirms with a toast.
        assertEquals(AppLanguage.str(R.string.device_number_copied), ShadowToast.getTextOfLatestToast());
        // No name saved yet: the request asks for one first.
        TextView send = hub.findViewById(R.id.premium_subscribe);
        assertEquals(AppLanguage.str(R.string.premium_send_device_number), send.getText().toString());
        EditText name = hub.findViewById(R.id.premium_name);
        // With the name field blank, sending sets an error on the field and keeps the hub open.
        send.performClick();
        assertNotNull(name.getError());
        assertTrue(hub.isShowing());
        name.setText("Rami");
        // With a name typed, sending saves it, closes the hub and starts a share chooser whose
        // text holds the name and device id.
        send.performClick();
        assertFalse(hub.isShowing());
        assertEquals("Rami", PreferencesManager.getDeviceDisplayName(a));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the message is read from
        // that inner intent.
        String message = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(message.contains("Rami") && message.contains(deviceId()));
        // The request reaches the server off the main thread; its kind is "id" and it is stored
        // with status "unpaid".
        TestApp.await(() -> premiumRequest("id") != null);
        assertEquals("unpaid", ((Map<?, ?>) premiumRequest("id").get("request")).get("status"));
    }

    @Test
    public void premiumPlanGoesToWhatsAppWithTheReferralCodeAndTheInviteIsShared() {
        // The config carries a WhatsApp number, an enabled subscribe button and one plan, and the
        // referral block allows entering a code.
        status("\"config\":{\"whatsapp\":\"96170123456\",\"subscribe_enabled\":true,"
                + "\"plans\":[{\"name\":\"Monthly\",\"days\":30,\"price\":\"$3\"}]},"
                + "\"referral\":{\"code\":\"MYCODE\",\"reward_percent\":20,\"can_enter_code\":true}");
        // With a display name already saved, the hub hides its name box.
        PreferencesManager.saveDeviceDisplayName(app, "Nour");
        MainActivity a = start(new Intent().putExtra("open_premium", true));
        Dialog hub = dialog(d -> d.findViewById(R.id.premium_subscribe) != null);
        assertEquals(View.GONE, hub.findViewById(R.id.premium_name_box).getVisibility());
        assertEquals("MYCODE", ((TextView) hub.findViewById(R.id.invite_code)).getText().toString());
        hub.findViewById(R.id.invite_share).performClick();
        Intent invite = shadowOf(a).getNextStartedActivity();
        assertTrue(((Intent) invite.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains("MYCODE"));
        // A wrong referral code still goes with the request; the server refuses it and says so.
        ((EditText) hub.findViewById(R.id.premium_ref_code)).setText("nosuch1");
        hub.findViewById(R.id.premium_subscribe).performClick();
        Intent wa = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        String url = wa.getData().toString();
        // With a WhatsApp number configured, the request opens a wa.me link for that number
        // instead of the share sheet.
        assertTrue(url.startsWith("https://wa.me/96170123456?text="));
        // getQueryParameter decodes the URL-encoded text, so the plain plan name, code and name
        // can be matched.
        String message = wa.getData().getQueryParameter("text");
        assertTrue(message.contains("Monthly") && message.contains("NOSUCH1") && message.contains("Nour"));
        // The server's refusal of the code comes back asynchronously and shows as a toast, while
        // the plan request is still stored.
        TestApp.await(() -> AppLanguage.str(R.string.invite_code_wrong).equals(ShadowToast.getTextOfLatestToast()));
        TestApp.await(() -> premiumRequest("plan") != null);
        assertEquals("$3", ((Map<?, ?>) premiumRequest("plan").get("request")).get("price"));
    }

    @Test
    public void premiumTrialAndAWhishRenewalAreRequested() {
        PreferencesManager.saveDeviceDisplayName(app, "Nour");
        status("\"config\":{\"trial_available\":true,\"trial_days\":7}");
        MainActivity a = start(new Intent().putExtra("open_premium", true));
        Dialog hub = dialog(d -> d.findViewById(R.id.premium_trial) != null);
        // This config enables a trial but not subscribing, so the hub shows the trial button and
        // hides the subscribe button.
        assertEquals(View.GONE, hub.findViewById(R.id.premium_subscribe).getVisibility());
        hub.findViewById(R.id.premium_trial).performClick();
        // No WhatsApp number configured: the request goes to the share sheet.
        Intent share = started(i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        // The trial length from the config, 7 days, appears in the shared text.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("7"));
        TestApp.await(() -> premiumRequest("trial") != null);
        // A subscriber renews; with a payment method set, the Whish details come first.
        status("\"locked_tabs\":[\"wallet\"],\"unlocked_tabs\":[\"wallet\"],\"expires_at\":\"" + serverTime(5) + "\","
                + "\"config\":{\"whatsapp\":\"96170123456\",\"subscribe_enabled\":true,\"payment\":{\"method\":\"whish\"},"
                + "\"plans\":[{\"name\":\"Yearly\",\"days\":365,\"price\":\"$25\"}]}");
        // The hub is reopened directly because the activity is already running and will not be
        // started again.
        a.showPremiumDialog();
        hub = dialog(d -> d.findViewById(R.id.premium_subscribe) != null);
        assertEquals(AppLanguage.str(R.string.premium_renew_whish),
                ((TextView) hub.findViewById(R.id.premium_subscribe)).getText().toString());
        hub.findViewById(R.id.premium_subscribe).performClick();
        // The renew button opens a payment dialog first, showing the single plan's price of "$25".
        Dialog pay = dialog(d -> d.findViewById(R.id.pay_send) != null);
        assertEquals("$25", ((TextView) pay.findViewById(R.id.pay_amount)).getText().toString());
        pay.findViewById(R.id.pay_send).performClick();
        // The payment dialog's send button then opens the wa.me link, whose text names the payment
        // method.
        Intent wa = started(i -> Intent.ACTION_VIEW.equals(i.getAction()) && i.getDataString().startsWith("https://wa.me/"));
        assertTrue(wa.getData().getQueryParameter("text").contains("Whish"));
        TestApp.await(() -> premiumRequest("plan") != null);
    }

    @Test
    public void homeSubscriptionCardOpensTheInfoDialogAndRenewOpensTheHub() {
        // The subscription was granted 10 days ago and expires 20 days from now.
        status("\"locked_tabs\":[\"wallet\"],\"unlocked_tabs\":[\"wallet\"],\"granted_at\":\"" + serverTime(-10)
                + "\",\"expires_at\":\"" + serverTime(20) + "\"");
        MainActivity a = start(new Intent());
        View card = a.findViewById(R.id.cardPremium);
        assertEquals(View.VISIBLE, card.getVisibility());
        // The expiry was formatted to the second, 20 days past a clock reading taken before the
        // card read its own, so fewer than 20 whole days remain and the card shows 19.
        assertEquals("19", ((TextView) a.findViewById(R.id.tvPremiumDays)).getText().toString());
        card.performClick();
        // Tapping the home card opens an info dialog that lists the unlocked wallet tab.
        Dialog info = dialog(d -> text(d).contains(AppLanguage.str(R.string.premium_your_subscription)));
        assertTrue(text(info).contains(AppLanguage.str(R.string.fragment_wallet_text)));
        // The info dialog's positive button is the renewal path, and it opens the premium hub.
        press(info, Dialog.BUTTON_POSITIVE);
        assertNotNull(dialog(d -> d.findViewById(R.id.premium_subscribe) != null));
    }

    @Test
    public void displayNameIsAskedOnceADayAndRenamesThisDeviceOnTheServer() throws Exception {
        // A list is created on the server with this device as its member and an empty member name.
        TodoCreateListResponse shared = api().todoCreateList("Home", "🏠", deviceId(), "").execute().body();
        // A local list is linked to the server list through its server id, so a later rename of
        // this device reaches the list's members.
        TodoList list = new TodoList("Home", "🏠", "group");
        list.setServerId(shared.getListId());
        PreferencesManager.addTodoList(app, list);
        start(new Intent());
        Dialog prompt = dialog(d -> text(d).contains(AppLanguage.str(R.string.user_name_prompt_message)));
        // The first start asks for a name; the negative button dismisses the prompt without a
        // name.
        press(prompt, Dialog.BUTTON_NEGATIVE);
        MainActivity a = start(new Intent());
        // The second start on the same day must not show the prompt again.
        assertFalse("asked at most once a day", text(dialogs()).contains(AppLanguage.str(R.string.user_name_prompt_message)));
        TextView name = a.findViewById(R.id.tvUserName);
        assertEquals(AppLanguage.str(R.string.add_your_name), name.getText().toString());
        // An empty entry keeps things as they were; a typed name is saved, shown and sent.
        for (String typed : new String[]{"  ", "Hala"}) {
            name.performClick();
            Dialog edit = dialog(d -> text(d).contains(AppLanguage.str(R.string.user_name_title)));
            find(edit.getWindow().getDecorView(), EditText.class).setText(typed);
            press(edit, Dialog.BUTTON_POSITIVE);
            idle();
        }
        // The saved name is shown between the person and pencil symbols.
        assertEquals("👤 Hala ✏️", name.getText().toString());
        TestApp.await(() -> {
            try {
                // get(0) reads the list's first member, which is this device, the only member
                // added when the list was created.
                return "Hala".equals(api().todoListMembers(shared.getListId(), deviceId()).execute().body()
                        .getMembers().get(0).getDeviceName());
            } catch (java.io.IOException e) {
                // IOException is checked, so it is wrapped to let the call run inside the polling
                // lambda.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void languageSwitchFromHomeTurnsTheAppEnglishAndTheChoiceStays() {
        // Android shows the app in its per-app locale, Arabic until the switch.
        RuntimeEnvironment.setQualifiers("+ar");
        // The activity is built by hand rather than through start() so the controller stays
        // available for recreate() below.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        MenuItem home = ((BottomNavigationView) c.get().findViewById(R.id.bottom_nav)).getMenu().findItem(R.id.nav_home);
        assertEquals(AppLanguage.str(R.string.bottom_nav_menu_nav_home), home.getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, c.get().getWindow().getDecorView().getLayoutDirection());
        String arabic = home.getTitle().toString();
        // The language button saves "en" as the app's choice and sets it as the per-app locale.
        c.get().findViewById(R.id.btnLanguage).performClick();
        assertEquals("en", AppLanguage.get(app));
        LocaleManager locales = app.getSystemService(LocaleManager.class);
        assertEquals("en", locales.getApplicationLocales().toLanguageTags());
        // What Android then does: the per-app locale applies and the activity is recreated.
        RuntimeEnvironment.setQualifiers("+en");
        // recreate() rebuilds the activity under the new "+en" qualifier, so the nav titles and
        // layout direction must follow.
        c.recreate();
        idle();
        home = ((BottomNavigationView) c.get().findViewById(R.id.bottom_nav)).getMenu().findItem(R.id.nav_home);
        assertEquals(AppLanguage.str(R.string.bottom_nav_menu_nav_home), home.getTitle().toString());
        assertFalse(arabic.equals(home.getTitle().toString()));
        assertEquals(View.LAYOUT_DIRECTION_LTR, c.get().getWindow().getDecorView().getLayoutDirection());
        // The next start keeps English.
        AppLanguage.init(app);
        assertEquals("en", AppLanguage.get(app));
        assertEquals("en", locales.getApplicationLocales().toLanguageTags());
    }

    @Test
    public void updatePushOpensTheUpdateDialogOnAnOlderInstall() throws Exception {
        // This install is older than the stand-in's versions/dawwen.json (versionCode 1).
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode = 0;
        // Both version fields are set because the old int field and getLongVersionCode are
        // separate values.
        info.setLongVersionCode(0);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        FirebaseMessagingService fcm = Robolectric.setupService(FirebaseMessagingService.class);
        // Version 0 is not newer than the installed 0, so no notification is posted.
        fcm.onMessageReceived(push("type", "app_update", "version_code", "0"));
        assertTrue("already installed", shadowOf(nm).getAllNotifications().isEmpty());
        // Version 1 is newer than 0, so a notification is posted whose tap intent carries the
        // update-check flag.
        fcm.onMessageReceived(push("type", "app_update", "version_code", "1"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // getSavedIntent returns the intent the PendingIntent wraps, which is then used to start
        // the activity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra(MainActivity.EXTRA_CHECK_UPDATE, false));
        start(tap);
        // The update check runs off the main thread, so the test polls until the dialog appears.
        TestApp.await(() -> text(dialogs()).contains(AppLanguage.str(R.string.app_update_title)));
        Dialog update = dialog(d -> text(d).contains(AppLanguage.str(R.string.app_update_title)));
        // The dialog shows the newer version name "1.0", and because the install is below the
        // minimum it marks the update as required.
        assertTrue(text(update).contains("1.0"));
        assertTrue("below the minimum: required", text(update).contains(AppLanguage.str(R.string.app_update_required)));
        press(update, Dialog.BUTTON_POSITIVE);
        Intent store = started(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        // The positive button opens the app's store page by its package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.io.iousd", store.getDataString());
    }

    @Test
    public void backupExportsAZipThroughThePickerAndRestoresItOnAFreshInstall() throws Exception {
        TodoList list = new TodoList("Errands", "🛒", "personal");
        PreferencesManager.addTodoList(app, list);
        TodoTask task = new TodoTask(list.getId(), "Pay the rent");
        // The due date is set 2 days ahead (2 × 86,400,000 ms), so the task's 9 o'clock reminder
        // still lies in the future.
        task.setDueDate(AppDateFormat.format(new Date(System.currentTimeMillis() + 2 * 86_400_000L)));
        task.setNotifyEnabled(true);
        task.setNotifyHour(9);
        PreferencesManager.addTodoTask(app, task);
        String oldDevice = deviceId();
        // A wallet link is created on the server under the old device id, so the restore must move
        // membership to the new id.
        WalletLinkResponse link = api().walletCreateLink(oldDevice, "A").execute().body();
        PreferencesManager.setWalletLink(app, link.getLinkId(), link.getCode());
        MainActivity a = start(new Intent());
        File zip = new File(app.getCacheDir(), "picked.zip");
        // Menu item 0 is export: the picker hands back a document whose output stream writes into
        // the zip file.
        pick(a, 0, zip);
        TestApp.await(() -> AppLanguage.str(R.string.backup_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The zip must hold a backup.json entry that contains the task's title.
        try (ZipFile z = new ZipFile(zip)) {
            assertTrue(new String(z.getInputStream(z.getEntry("backup.json")).readAllBytes(), "UTF-8")
                    .contains("Pay the rent"));
        }
        // A fresh install: no data, a new device id, no alarms.
        File prefs = new File(app.getDataDir(), "shared_prefs");
        // Each shared_prefs file name minus ".xml" is its preferences name. Clearing them all also
        // drops the stored device id, which is why the id read below differs from the old one.
        for (String f : prefs.list()) {
            app.getSharedPreferences(f.replace(".xml", ""), 0).edit().clear().commit();
        }
        assertTrue(PreferencesManager.loadTodoTasks(app).isEmpty());
        // No reminder alarm is pending before the restore.
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
        MainActivity b = start(new Intent());
        // Menu item 1 is restore, reading the same zip back through the document's input stream.
        pick(b, 1, zip);
        // Reading the file runs off the main thread, so the test waits for the confirm dialog.
        TestApp.await(() -> text(dialogs()).contains(AppLanguage.str(R.string.backup_ui_restore_confirm)));
        Dialog confirm = dialog(d -> text(d).contains(AppLanguage.str(R.string.backup_ui_restore_confirm)));
        press(confirm, Dialog.BUTTON_POSITIVE);
        TestApp.await(() -> AppLanguage.str(R.string.restore_done).equals(ShadowToast.getTextOfLatestToast()));
        idle();
        assertEquals("Pay the rent", PreferencesManager.loadTodoTasks(app).get(0).getTitle());
        assertEquals(TodoAlarmReceiver.class.getName(), shadowOf(shadowOf(app.getSystemService(AlarmManager.class))
                .getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        // The wallet link is re-joined: this new device took the old one's place.
        assertEquals(link.getLinkId(), PreferencesManager.getWalletLinkId(app));
        assertFalse(oldDevice.equals(deviceId()));
        // On the server the new device id is a member of the link, while the old id no longer is.
        assertTrue(api().walletLinkMembers(link.getLinkId(), deviceId()).execute().body().isSuccess());
        assertFalse(api().walletLinkMembers(link.getLinkId(), oldDevice).execute().body().isSuccess());
    }

    @Test
    public void aFileThatIsNotABackupIsRefused() throws Exception {
        File notes = new File(app.getCacheDir(), "notes.txt");
        java.nio.file.Files.write(notes.toPath(), "shopping: bread, milk".getBytes("UTF-8"));
        MainActivity a = start(new Intent());
        // The picked document is plain text, so the restore reports an invalid file and never asks
        // for confirmation.
        pick(a, 1, notes);
        TestApp.await(() -> AppLanguage.str(R.string.backup_file_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(text(dialogs()).contains(AppLanguage.str(R.string.backup_ui_restore_confirm)));
    }

    @Test
    public void myDayWidgetPickOpensThatCardsScreen() {
        // setup() shows the My Day sheet at once, so it can be found among the shown dialogs.
        MyDayPopupActivity popup = Robolectric.buildActivity(MyDayPopupActivity.class).setup().get();
        Dialog sheet = dialog(d -> text(d).contains(AppLanguage.str(R.string.my_day_sheet_title)));
        click(sheet.getWindow().getDecorView(), AppLanguage.str(R.string.my_day_medicines));
        Intent open = shadowOf(popup).getNextStartedActivity();
        // The popup hands the pick to MainActivity through the widget-target extra and finishes
        // itself.
        assertEquals("my_day", open.getStringExtra(MainActivity.EXTRA_WIDGET_TARGET));
        assertTrue(popup.isFinishing());
        MainActivity a = start(open);
        // Started with that intent, MainActivity puts the medicines screen into its detail
        // container instead of switching pages.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.detail_container) instanceof MedicinesFragment);
        // The money cards open the wallet tab.
        a = start(new Intent().putExtra("widget_target", "my_day").putExtra("widget_category", "spending"));
        // The "spending" category belongs to the money cards, which open pager page 3, the wallet.
        assertEquals(3, ((ViewPager2) a.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void myDayLayoutHidesACardFromTheSheet() {
        Robolectric.buildActivity(MyDayPopupActivity.class).setup();
        Dialog sheet = dialog(d -> text(d).contains(AppLanguage.str(R.string.my_day_sheet_title)));
        // The gear label opens the sheet's layout settings.
        click(sheet.getWindow().getDecorView(), "⚙️");
        Dialog settings = dialog(d -> text(d).contains(AppLanguage.str(R.string.my_day_settings_title)));
        // The label's parent is taken as the card's row, and the first switch inside that row is
        // that card's toggle.
        View row = (View) textView(settings.getWindow().getDecorView(), AppLanguage.str(R.string.my_day_medicines)).getParent();
        find(row, MaterialSwitch.class).setChecked(false);
        settings.dismiss();
        // The sheet rebuilds after the settings dialog closes, so the looper runs before its text
        // is read.
        idle();
        assertFalse(text(sheet).contains(AppLanguage.str(R.string.my_day_medicines)));
        assertTrue(text(sheet).contains(AppLanguage.str(R.string.my_day_tasks)));
    }

    @Test
    public void quickAddPopupOpensTheAddScreenInItsHost() {
        QuickAddPopupActivity popup = Robolectric.buildActivity(QuickAddPopupActivity.class).setup().get();
        Dialog grid = dialog(d -> text(d).contains(AppLanguage.str(R.string.quick_add_title)));
        click(grid.getWindow().getDecorView(), AppLanguage.str(R.string.quick_add_note));
        Intent host = shadowOf(popup).getNextStartedActivity();
        // The host intent names the chosen tile by its key, here "note".
        assertEquals("note", host.getStringExtra(QuickAddHostActivity.EXTRA_KEY));
        assertTrue(popup.isFinishing());
        // The host activity opens the note editor dialog for that key.
        Robolectric.buildActivity(QuickAddHostActivity.class, host).setup();
        assertNotNull(dialog(d -> text(d).contains(AppLanguage.str(R.string.note_title))));
    }

    @Test
    public void quickAddTaskWithoutListsAndALockedExpenseHandTheirPickToTheApp() {
        // With no to-do lists, the task tile hands off to MainActivity with the quick_add target
        // and the task category.
        Intent app1 = tapQuickAddTask();
        assertEquals("quick_add", app1.getStringExtra(MainActivity.EXTRA_WIDGET_TARGET));
        assertEquals("task", app1.getStringExtra(MainActivity.EXTRA_WIDGET_CATEGORY));
        // That start lands on pager page 4, the to-do tab.
        assertEquals(4, ((ViewPager2) start(app1).findViewById(R.id.view_pager)).getCurrentItem());
        // With one list the task goes straight to the quick-task pop-up for it.
        TodoList list = new TodoList("Home", "🏠", "personal");
        PreferencesManager.addTodoList(app, list);
        Intent quickTask = tapQuickAddTask();
        assertEquals(TodoWidgetQuickTaskActivity.class.getName(), quickTask.getComponent().getClassName());
        // With exactly one list, the quick-task activity gets that list's id and needs no list
        // choice.
        assertEquals(list.getId(), quickTask.getStringExtra("todo_widget_quick_task_list_id"));
        // With the to-do locked the task pick goes to the app, which asks for premium and opens no add-task dialog.
        status("\"locked_tabs\":[\"wallet\",\"todo\"]");
        start(tapQuickAddTask());
        Dialog hub = dialog(d -> d.findViewById(R.id.premium_subscribe) != null);
        // No shown dialog holds the task-title field, so no add-task dialog was opened.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(R.id.etTodoTitle) != null));
        hub.dismiss();
        // With the wallet locked the host sends the expense pick to the app, which asks for premium.
        QuickAddHostActivity host = Robolectric.buildActivity(QuickAddHostActivity.class,
                QuickAddHostActivity.intent(app, "expense")).setup().get();
        Intent app2 = shadowOf(host).getNextStartedActivity();
        assertEquals("expense", app2.getStringExtra(MainActivity.EXTRA_WIDGET_CATEGORY));
        start(app2);
        assertNotNull(dialog(d -> d.findViewById(R.id.premium_subscribe) != null));
    }

    @Test
    public void quickAddWidgetButtonsOpenTheirTabsAndTheNews() {
        AppWidgetManager awm = AppWidgetManager.getInstance(app);
        // The shadow inflates the widget layout and lets the provider fill it, so its buttons
        // carry their pending intents.
        int id = shadowOf(awm).createWidget(QuickAddWidgetProvider.class, R.layout.widget_quick_add);
        View widget = shadowOf(awm).getViewFor(id);
        int[] buttons = {R.id.widgetBtnFuel, R.id.widgetBtnWallet, R.id.widgetBtnHome};
        String[] targets = {"fuel", "wallet", "home"};
        for (int i = 0; i < buttons.length; i++) {
            widget.findViewById(buttons[i]).performClick();
            // Each button's click starts MainActivity with its own widget target, which is read
            // off the application's started-activity queue.
            assertEquals(targets[i], shadowOf(app).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_WIDGET_TARGET));
        }
        widget.findViewById(R.id.widgetBtnNews).performClick();
        // The news button sends a broadcast to its tap receiver; the last broadcast sent is the
        // one checked.
        Intent tap = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(NewsWidgetTapReceiver.class.getName(), tap.getComponent().getClassName());
        // The single tap ends after the double-tap window (it opens News), so no tap is left pending.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The fuel button's launch opens the saved-fuel tab on its add sheet.
        MainActivity a = start(new Intent().putExtra("widget_target", "fuel"));
        // The fuel target opens pager page 2.
        assertEquals(2, ((ViewPager2) a.findViewById(R.id.view_pager)).getCurrentItem());
    }

    // ---- helpers ----

    /** Taps the Quick Add popup's task tile; returns the intent the popup hands to Android. */
    private Intent tapQuickAddTask() {
        // setup() shows the tile grid at once, and the tile is found by its visible label.
        QuickAddPopupActivity popup = Robolectric.buildActivity(QuickAddPopupActivity.class).setup().get();
        click(dialog(d -> text(d).contains(AppLanguage.str(R.string.quick_add_title))).getWindow().getDecorView(),
                AppLanguage.str(R.string.quick_add_task));
        return shadowOf(popup).getNextStartedActivity();
    }

    private MainActivity start(Intent intent) {
        // setClass changes the given intent in place, so an intent from a popup or notification is
        // sent to MainActivity with its extras kept. setup() runs create, start and resume, and
        // the looper then runs anything posted during start-up.
        MainActivity a = Robolectric.buildActivity(MainActivity.class,
                intent.setClass(app, MainActivity.class)).setup().get();
        idle();
        return a;
    }

    private static ApiService api() {
        // Calls made through this API run synchronously on the test thread when execute() is used.
        return RetrofitClient.getMainApi();
    }

    /** A message as Firebase hands it on: the data pairs among the intent's extras. */
    private static RemoteMessage push(String... kv) {
        // The values go into the extras the way Firebase delivers them, with "from" naming the
        // sender.
        Bundle extras = new Bundle();
        extras.putString("from", "123456789");
        // The arguments are key and value pairs; an odd count throws on the missing last value.
        for (int i = 0; i < kv.length; i += 2) extras.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(extras);
    }

    /** Home's backup button, menu item {@code item}, then the document picker hands back a document
     *  (a content Uri, as the picker gives) whose bytes live in {@code file}. */
    private static void pick(MainActivity a, int item, File file) {
        // The colon in the document path is percent-encoded as %3A, as in real document Uris.
        Uri doc = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + file.getName());
        ShadowContentResolver resolver = shadowOf(a.getContentResolver());
        // Each opening of the output stream truncates the file, so an export overwrites any
        // earlier content.
        resolver.registerOutputStreamSupplier(doc, () -> {
            try {
                return new java.io.FileOutputStream(file);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        // Restore reads the same file back through the same Uri.
        resolver.registerInputStreamSupplier(doc, () -> {
            try {
                return new java.io.FileInputStream(file);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        });
        a.findViewById(R.id.btnBackupAll).performClick();
        Dialog menu = dialog(d -> text(d).contains(AppLanguage.str(R.string.backup_ui_menu_title)));
        // The backup menu is an appcompat AlertDialog whose items are rows of its ListView; item
        // is both the row position and its id.
        ListView items = ((androidx.appcompat.app.AlertDialog) menu).getListView();
        items.performItemClick(items.getChildAt(item), item, item);
        idle();
        // The menu choice starts the document picker for a result, and that request is answered
        // with RESULT_OK and the document's Uri.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(doc));
        // Writing or reading the document may post more work to the main looper.
        idle();
    }

    /** Presses a dialog button (its listener runs from the main looper, as on Android). */
    private static void press(Dialog d, int which) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        // The looper runs so that the listener's result and any dialog it opens exist before the
        // caller looks.
        idle();
    }

    private static List<Dialog> dialogs() {
        // getShownDialogs also returns dialogs that were dismissed, so only those still showing
        // are kept.
        idle();
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(d);
        return out;
    }

    private static String text(List<Dialog> ds) {
        StringBuilder b = new StringBuilder();
        // The dialogs' texts are joined in shown order, for contains() checks across all of them.
        for (Dialog d : ds) b.append(text(d));
        return b.toString();
    }

    /** Clicks the view showing {@code label}, or its nearest clickable parent. */
    private static void click(View root, String label) {
        // The match is on the whole text; if no view shows it, v is null and the loop below
        // throws.
        View v = textView(root, label);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    private static TextView textView(View root, String label) {
        // The view's text must equal the label exactly, not just contain it.
        return (TextView) find(root, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // cast() returns null when nothing matches, so callers get null rather than an exception.
        return type.cast(find(root, type::isInstance));
    }

    /** The first view in {@code root}'s tree that matches, or null. */
    private static View find(View root, Predicate<View> match) {
        // The search is depth-first and checks a view before its children, so an outer match wins
        // over an inner one.
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), match);
            if (v != null) return v;
        }
        return null;
    }

    private static void idle() {
        // Runs every task due on the main looper now; tasks delayed into the future stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String deviceId() {
        // The id is read afresh on each call, so it follows a change made by clearing the
        // preferences.
        return PreferencesManager.getDeviceId(app);
    }

    private List<WorkInfo> works(String name) throws Exception {
        // get() blocks until WorkManager answers for the unique name.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** A premium status as the server last sent it (the stand-in itself refuses every status). */
    private void status(String fields) {
        // commit() writes synchronously, so the next lock check reads the new status. fields must
        // be JSON members without a leading comma, because it is appended after "success":true.
        app.getSharedPreferences("premium", 0).edit()
                .putString("status_json", "{\"success\":true," + fields + "}").commit();
    }

    /** A server date-time {@code days} from now, in the server's zone. */
    private static String serverTime(int days) {
        // Locale.US keeps the digits Western whatever the test locale is.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Beirut"));
        // days is widened to long before it is multiplied, so no overflow occurs; serverTime(2) is
        // now plus 172,800,000 ms.
        return f.format(new Date(System.currentTimeMillis() + days * 86_400_000L));
    }

    /** The next intent handed to Android that matches (earlier ones are passed over). */
    private Intent started(Predicate<Intent> match) {
        // Each intent taken from the queue is consumed, so non-matching ones are lost to later
        // calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) if (match.test(i)) return i;
        // An empty queue before any match fails the test.
        throw new AssertionError("no such intent");
    }

    /** The shown dialog that matches. */
    private static Dialog dialog(Predicate<Dialog> match) {
        // The first showing dialog that matches, in shown order, is returned.
        idle();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && match.test(d)) return d;
        throw new AssertionError("no such dialog");
    }

    /** Every text shown in a dialog. */
    private static String text(Dialog d) {
        StringBuilder b = new StringBuilder();
        // The predicate always returns false, so the search visits the whole tree and gathers
        // every TextView's text on its own line.
        find(d.getWindow().getDecorView(), v -> {
            if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
            return false;
        });
        return b.toString();
    }

    /** What the server stand-in holds: a field path from the server object. */
    @SuppressWarnings("unchecked")
    private static <T> T serverState(String... path) {
        // Every name on the path is read from a declared field of the current object, private ones
        // included.
        try {
            Object o = TestApp.server;
            // Reading happens under the server's lock, and maps and lists are copied there, so the
            // caller can iterate without racing the server's threads.
            synchronized (TestApp.server) {
                for (String name : path) {
                    Field f = o.getClass().getDeclaredField(name);
                    f.setAccessible(true);
                    o = f.get(o);
                }
                return (T) (o instanceof Map ? new java.util.HashMap<>((Map<?, ?>) o)
                        : o instanceof List ? new ArrayList<>((List<?>) o) : o);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** This device's premium request of the given kind as the server stored it, or null. */
    private Map<?, ?> premiumRequest(String kind) {
        // Each request is a map with the device id, holding a nested "request" map whose "kind"
        // tells id, plan and trial requests apart.
        List<Map<?, ?>> requests = serverState("premium", "requests");
        for (Map<?, ?> r : requests) {
            if (deviceId().equals(r.get("device_id")) && kind.equals(((Map<?, ?>) r.get("request")).get("kind"))) {
                return r;
            }
        }
        return null;
    }
}
