package com.io.iousd.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.io.iousd.MainActivity;
import com.io.iousd.MainPagerAdapter;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.PremiumStatusResponse;
import com.io.iousd.widget.MealPlanWidgetProvider;
import com.io.iousd.widget.TodoWidgetProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Holds the device's premium status (tab locks + expiry) in SharedPreferences, schedules the
 *  "ending soon" / "expired" reminder notifications via WorkManager, re-syncs on push, and
 *  refreshes the widgets whenever the lock state changes. */
public final class PremiumManager {

    public static final String TAB_WALLET = "wallet";
    public static final String TAB_TODO = "todo";
    public static final String TAB_RECIPES = "recipes";
    public static final String TAB_SAVED = "saved";

    private static final String PREFS = "premium";
    private static final String KEY_STATUS = "status_json";
    private static final String CHANNEL_ID = "premium";
    /**
     * String.hashCode is fixed by the language, so these IDs stay the same across runs and a
     * repost replaces the earlier notification.
     */
    static final int NOTIFICATION_ID = CHANNEL_ID.hashCode();
    // A distinct ID for partner-expiry pushes so the generic status-change notification (NOTIFICATION_ID)
    // can't overwrite them.
    private static final int PARTNER_NOTIFICATION_ID = (CHANNEL_ID + "_partner").hashCode();
    private static final String WORK_SOON = "premium_reminder_soon";
    private static final String WORK_EXPIRED = "premium_reminder_expired";

    /** Notified when the premium status changes, so open screens can refresh their locked state. */
    public interface Listener {
        void onPremiumChanged();
    }

    private static Listener activeListener;
    public static void setActiveListener(Listener l) { activeListener = l; }

    private static final Gson GSON = new Gson();
    // The server's timezone — its date-times are parsed in this zone rather than the device's.
    private static volatile String serverTz = "Asia/Beirut";

    private PremiumManager() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static PremiumStatusResponse getStatus(Context c) {
        String json = prefs(c).getString(KEY_STATUS, null);
        if (json == null) return null;
        try {
            PremiumStatusResponse status = GSON.fromJson(json, PremiumStatusResponse.class);
            if (status != null && status.getServerTz() != null && !status.getServerTz().isEmpty()) {
                serverTz = status.getServerTz();  // remember the server's zone for date parsing
            }
            return status;
        } catch (Exception e) {
            // Corrupt cached JSON reads as "no status", and callers treat that as nothing locked
            // and not subscribed.
            return null;
        }
    }

    /** The premium tab key for a bottom-nav item position. */
    public static String tabKeyForPosition(int position) {
        switch (position) {
            case MainPagerAdapter.POSITION_RECIPES: return TAB_RECIPES;
            case MainPagerAdapter.POSITION_SAVED: return TAB_SAVED;
            case MainPagerAdapter.POSITION_WALLET: return TAB_WALLET;
            case MainPagerAdapter.POSITION_TODO: return TAB_TODO;
            default: return null;
        }
    }

    /** True when the nav item at {@code position} is a premium tab the user hasn't unlocked. */
    public static boolean isPositionLocked(Context c, int position) {
        String key = tabKeyForPosition(position);
        // Positions with no tab key, including 0, are never locked.
        return key != null && isTabLocked(c, key);
    }

    /** True when the tab is premium and the user hasn't unlocked it, or their premium has expired. */
    public static boolean isTabLocked(Context c, String key) {
        PremiumStatusResponse status = getStatus(c);
        // A missing status, or a tab not listed as locked, counts as free. Corrupt or absent cache
        // therefore never locks anything.
        if (status == null || !contains(status.getLockedTabs(), key)) return false;
        if (!contains(status.getUnlockedTabs(), key)) return true;
        Date expires = parseDate(status.getExpiresAt());
        return expires != null && expires.before(new Date());   // unlocked but expired → locked
    }

    /** Subscriptions (recurring items) live on the wallet screen, so they follow its lock. */
    public static boolean isSubscriptionsLocked(Context c) {
        return isTabLocked(c, TAB_WALLET);
    }

    /** True when premium is actually active on the device (unlocked and not expired). */
    public static boolean isSubscribed(Context c) {
        PremiumStatusResponse status = getStatus(c);
        if (status == null || status.getUnlockedTabs() == null || status.getUnlockedTabs().isEmpty()) {
            return false;
        }
        Date expires = parseDate(status.getExpiresAt());
        // An unparsable or absent expiry counts as still active once any tab is unlocked.
        return expires == null || expires.after(new Date());
    }

    /** "Subscribe to Premium" locked-look panel for a premium widget the user can't open.
     *  Tapping it opens the app on the subscribe screen. */
    public static RemoteViews lockedWidgetViews(Context c, String tab, int requestCode) {
        RemoteViews v = new RemoteViews(c.getPackageName(), R.layout.widget_premium_locked);
        AppLanguage.localizeWidget(v, R.id.widgetLockedRoot);
        v.setTextViewText(R.id.widgetLockedText, AppLanguage.str(R.string.widget_premium_locked_text));
        v.setTextViewText(R.id.widgetLockedButton, AppLanguage.str(R.string.widget_premium_locked_text_2));
        String name = tabName(tab);
        v.setTextViewText(R.id.widgetLockedTitle,
                AppLanguage.str(R.string.premium_section_locked, name != null ? name : "").trim());
        v.setOnClickPendingIntent(R.id.widgetLockedRoot, subscribePendingIntent(c, requestCode));
        return v;
    }

    /** A PendingIntent that opens MainActivity with the "open_premium" extra set. */
    public static PendingIntent subscribePendingIntent(Context c, int requestCode) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("open_premium", true);
        return PendingIntent.getActivity(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Refresh the todo and meal-plan home-screen widgets so they reflect the current
     *  premium lock state. */
    public static void refreshWidgets(Context c) {
        Context app = c.getApplicationContext();
        TodoWidgetProvider.updateAll(app);
        MealPlanWidgetProvider.refreshAll(app);
    }

    /** Whole days left on the current premium (-1 when there is no known expiry, 0 once it has ended). */
    public static int daysLeft(Context c) {
        PremiumStatusResponse status = getStatus(c);
        Date expires = (status != null) ? parseDate(status.getExpiresAt()) : null;
        if (expires == null) return -1;
        long ms = expires.getTime() - System.currentTimeMillis();
        if (ms <= 0) return 0;
        // Counts only whole days, and an exact day boundary is not a full day. For example, 36
        // hours left gives 1, exactly 24 hours gives 0, and 24 hours plus 1 ms gives 1.
        return (int) Math.max(0, (ms - 1) / TimeUnit.DAYS.toMillis(1));
    }

    /** How much of the original subscription period is left (2..100) — drives the plan bar. */
    public static int percentLeft(Context c) {
        PremiumStatusResponse status = getStatus(c);
        Date expires = (status != null) ? parseDate(status.getExpiresAt()) : null;
        Date granted = (status != null) ? parseDate(status.getGrantedAt()) : null;
        if (expires == null || granted == null || !expires.after(granted)) return 100;
        long total = expires.getTime() - granted.getTime();
        long left = expires.getTime() - System.currentTimeMillis();
        // The floor of 2 keeps a sliver of the bar visible, even after expiry makes left negative.
        // For example, a 30-day grant with 15 days left gives 50. total is never zero here,
        // because expires must be after granted.
        return (int) Math.max(2, Math.min(100, left * 100 / total));
    }

    /** True when the subscription is entering its final reminder window — the same threshold the
     *  "ending soon" reminder uses (config reminder_days, default 3). */
    public static boolean isEndingSoon(Context c) {
        PremiumStatusResponse status = getStatus(c);
        int days = daysLeft(c);
        int reminderDays = (status != null && status.getConfig() != null)
                ? status.getConfig().getReminderDays() : 3;
        // With reminder_days 3, daysLeft 0, 1 and 2 qualify. daysLeft of -1 (no known expiry)
        // never does. A reminder_days below 1 is treated as 1.
        return days >= 0 && days < Math.max(1, reminderDays);
    }

    /** Localized display name of a premium tab key. */
    public static String tabName(String tab) {
        switch (tab) {
            case TAB_TODO: return AppLanguage.str(R.string.fragment_todo_text);
            case TAB_RECIPES: return AppLanguage.str(R.string.fragment_recipes_text);
            case TAB_SAVED: return AppLanguage.str(R.string.bottom_nav_menu_nav_saved);
            case TAB_WALLET: return AppLanguage.str(R.string.fragment_wallet_text);
            default: return null;
        }
    }

    private static boolean contains(List<String> list, String value) {
        return list != null && list.contains(value);
    }

    /**
     * Depends on serverTz, which changes only in getStatus and refresh, so read the status first
     * to parse in the current server zone. Input must be exactly "yyyy-MM-dd HH:mm:ss"; null,
     * empty or any other shape gives null. A new formatter is built on each call because
     * SimpleDateFormat is not thread-safe.
     */
    static Date parseDate(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone(serverTz)); // the server's zone, not the device's
            return f.parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Fetch the latest status from the server, cache it, and reschedule the reminders.
     *  {@code onChanged} (if non-null) is invoked when the cached status actually changed. */
    public static void refresh(final Context c, final Listener onChanged) {
        final Context app = c.getApplicationContext();
        String deviceId = PreferencesManager.getDeviceId(app);
        String deviceName = PreferencesManager.getDeviceDisplayName(app);
        if (deviceName.isEmpty()) deviceName = Build.MODEL;
        String version = "";
        try { version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; } catch (Exception ignored) { }

        RetrofitClient.getMainApi().premiumStatus(deviceId, deviceName, version)
                .enqueue(new Callback<PremiumStatusResponse>() {
                    @Override
                    public void onResponse(Call<PremiumStatusResponse> call, Response<PremiumStatusResponse> response) {
                        PremiumStatusResponse status = response.body();
                        // Error responses and an unsuccessful status leave the cached status and
                        // the scheduled reminders as they were.
                        if (!response.isSuccessful() || status == null || !status.isSuccess()) return;
                        if (status.getServerTz() != null && !status.getServerTz().isEmpty()) {
                            serverTz = status.getServerTz();
                        }
                        String json = GSON.toJson(status);
                        // Only act when the status actually changed.
                        if (json.equals(prefs(app).getString(KEY_STATUS, null))) return;
                        prefs(app).edit().putString(KEY_STATUS, json).apply();
                        scheduleReminders(app, status);
                        refreshWidgets(app);        // a lock change flips the widget's locked look
                        if (onChanged != null) onChanged.onPremiumChanged();
                        // Also tell the registered active listener, unless it was already notified above.
                        Listener other = activeListener;
                        if (other != null && other != onChanged) other.onPremiumChanged();
                    }

                    @Override
                    public void onFailure(Call<PremiumStatusResponse> call, Throwable t) { /* offline */ }
                });
    }

    /** A premium change was pushed from the server — re-sync, and post the message as a notification. */
    public static void onPush(Context c, String title, String body) {
        final Context app = c.getApplicationContext();
        postNotification(app, title == null ? AppLanguage.str(R.string.premium_activated) : title,
                body == null ? "" : body, false);
        // The notification is posted before the re-sync, so the message shows even when the fetch
        // fails offline.
        new Handler(Looper.getMainLooper()).post(() -> refresh(app, null));
    }

    // Distinct from the premium status-change notification so re-sending it replaces (not duplicates)
    // an earlier offer notification.
    private static final int OFFER_NOTIFICATION_ID = (CHANNEL_ID + "_offer").hashCode();

    /** Partner push — shown as its own notification, without re-syncing the premium status. */
    public static void onPartnerPush(Context c, String title, String body) {
        postNotification(c.getApplicationContext(), PARTNER_NOTIFICATION_ID,
                title == null ? AppLanguage.str(R.string.premium_partner_locked) : title,
                body == null ? "" : body, false);
    }

    /** A special offer push — surface it now and re-sync the cached offer. */
    public static void onOfferPush(Context c, String title, String body) {
        final Context app = c.getApplicationContext();
        postNotification(app, OFFER_NOTIFICATION_ID,
                title == null ? AppLanguage.str(R.string.special_offer) : title,
                body == null ? "" : body, true);
        new Handler(Looper.getMainLooper()).post(() -> refresh(app, null));
    }

    /** The current special offer, or null when none is active/available. */
    public static PremiumStatusResponse.Offer currentOffer(Context c) {
        PremiumStatusResponse status = getStatus(c);
        if (status == null || status.getOffer() == null) return null;
        Date ends = parseDate(status.getOffer().getEndsAt());
        // An offer with no end date, or an unparsable one, stays current indefinitely.
        return (ends == null || ends.after(new Date())) ? status.getOffer() : null;
    }

    /** Milliseconds until the given server datetime (Long.MAX_VALUE when it can't be parsed). */
    public static long millisUntil(String endsAt) {
        Date end = parseDate(endsAt);
        // The result is negative once the date has passed.
        return end == null ? Long.MAX_VALUE : end.getTime() - System.currentTimeMillis();
    }

    /** Human "time left" for a date-time in days, hours or minutes depending on how much remains
     *  (empty when it can't be parsed, the "ended" text once it has passed). Uses proper plurals. */
    public static String timeLeftText(String endsAt) {
        Date end = parseDate(endsAt);
        if (end == null) return "";
        long ms = end.getTime() - System.currentTimeMillis();
        if (ms <= 0) return AppLanguage.str(R.string.time_left_ended);
        long days = TimeUnit.MILLISECONDS.toDays(ms);
        // toDays truncates, so 1 day 23 hours reads as 1 day.
        if (days >= 1) return AppLanguage.plural(R.plurals.time_left_days, (int) days, (int) days);
        long hours = TimeUnit.MILLISECONDS.toHours(ms);
        if (hours >= 1) return AppLanguage.plural(R.plurals.time_left_hours, (int) hours, (int) hours);
        // Under an hour → show minutes (never a confusing "0 hours left").
        return AppLanguage.str(R.string.time_left_minutes);
    }

    /** Schedule the "ending soon" and "expired" reminder works for the current expiry. */
    private static void scheduleReminders(Context c, PremiumStatusResponse status) {
        WorkManager wm = WorkManager.getInstance(c);
        Date expires = parseDate(status.getExpiresAt());
        long now = System.currentTimeMillis();
        boolean hasPremium = status.getUnlockedTabs() != null && !status.getUnlockedTabs().isEmpty();
        // With no premium or a past expiry, both pending reminders are dropped so a stale one
        // can't fire.
        if (expires == null || !hasPremium || expires.getTime() <= now) {
            wm.cancelUniqueWork(WORK_SOON);
            wm.cancelUniqueWork(WORK_EXPIRED);
            return;
        }
        int reminderDays = (status.getConfig() != null) ? status.getConfig().getReminderDays() : 3;
        // For example, expiry 10 days away with reminder_days 3 fires in 7 days. A reminder_days
        // of zero or less, or being already inside the window, cancels the ending-soon work
        // instead.
        long soon = expires.getTime() - TimeUnit.DAYS.toMillis(reminderDays);
        if (reminderDays > 0 && soon > now) {
            wm.enqueueUniqueWork(WORK_SOON, ExistingWorkPolicy.REPLACE,
                    reminderRequest(status.getExpiresAt(), false, soon - now));
        } else {
            wm.cancelUniqueWork(WORK_SOON);
        }
        // Fires one minute after expiry, so isTabLocked already sees the expiry as past when the
        // worker repaints the widgets.
        wm.enqueueUniqueWork(WORK_EXPIRED, ExistingWorkPolicy.REPLACE,
                reminderRequest(status.getExpiresAt(), true, expires.getTime() - now + TimeUnit.MINUTES.toMillis(1)));
    }

    private static OneTimeWorkRequest reminderRequest(String expiresAt, boolean expired, long delayMs) {
        return new OneTimeWorkRequest.Builder(PremiumReminderWorker.class)
                .setInitialDelay(Math.max(0, delayMs), TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder()
                        .putString(PremiumReminderWorker.KEY_EXPIRES_AT, expiresAt)
                        .putBoolean(PremiumReminderWorker.KEY_EXPIRED, expired)
                        .build())
                .build();
    }

    /** Post a premium-status notification (used from a push and from the expiry workers). */
    static void postNotification(Context c, String title, String body, boolean opensPremium) {
        postNotification(c, NOTIFICATION_ID, title, body, opensPremium);
    }

    static void postNotification(Context c, int id, String title, String body, boolean opensPremium) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return; // the user disabled notifications (Android 13+)
        }
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Re-creating an existing channel only updates its name, so calling it on every post
            // keeps the label in the current language.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_premium), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (opensPremium) intent.putExtra("open_premium", true);
        // Adding 1 when the intent opens premium keeps it from sharing a PendingIntent with the
        // plain variant. FLAG_UPDATE_CURRENT would otherwise overwrite the extras of the one
        // already posted.
        PendingIntent pi = PendingIntent.getActivity(c, id + (opensPremium ? 1 : 0), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle('\u200F' + title)
                .setContentText('\u200F' + body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText('\u200F' + body))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(c).notify(id, builder.build());
    }
}
