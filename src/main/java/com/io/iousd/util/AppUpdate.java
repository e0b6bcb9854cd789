/*
 * Offers app updates from version info fetched through RetrofitClient and cached as JSON in
 * preferences. onResume decides from the cached answer whether to show the dialog now, then
 * fetches a fresh one once per process, or again on each explicit check. A fresh answer replaces
 * the cache and is shown at once only for an explicit check that showed nothing from the cache.
 * showDialog stores today's date, which limits an optional update to one offer a day. onPush posts
 * a notification that opens MainActivity with EXTRA_CHECK_UPDATE set.
 */
package com.io.iousd.util;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.google.gson.Gson;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.model.AppVersionInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Checks versions/dawwen.json once per launch (or when an update notification was tapped),
 *  caches the answer, and offers the update at most once a day — every time when this version is
 *  below the required minimum. */
public final class AppUpdate {

    private static final String PREFS = "app_update";
    /**
     * Holds the last successful answer as JSON; it is overwritten only when a fetch succeeds.
     */
    private static final String KEY_INFO = "info_json";
    /**
     * The day, as AppDateFormat.today gives it, when the dialog was last shown.
     */
    private static final String KEY_SHOWN_DAY = "shown_day";
    private static final String CHANNEL_ID = "app_update";
    /**
     * Used both as the notification id and as the request code of its PendingIntent.
     */
    private static final int NOTIFICATION_ID = CHANNEL_ID.hashCode();
    private static final Gson GSON = new Gson();

    /**
     * Static, so it lasts as long as the process; a new process fetches again on its first resume.
     */
    private static boolean fetchedThisLaunch;

    private AppUpdate() {}

    /** Shows the update dialog from the cached answer when due (returns true), then refreshes the
     *  cache; with {@code checkUpdate} a newer answer is shown as soon as it arrives. */
    public static boolean onResume(Activity activity, boolean checkUpdate) {
        SharedPreferences p = prefs(activity);
        AppVersionInfo info = cached(p);
        // Required is tested only after isNewer, so info is never null there. Example: cached 120,
        // installed 118, minimum 100, last shown yesterday: newer, not required, a new day, so
        // due.
        boolean due = isNewer(activity, info) && (checkUpdate || isRequired(activity, info)
                || !AppDateFormat.today().equals(p.getString(KEY_SHOWN_DAY, null)));
        if (due) showDialog(activity, info);
        if (checkUpdate || !fetchedThisLaunch) {
            fetchedThisLaunch = true;
            // The fresh answer is shown only on an explicit check that showed nothing from the
            // cache, so one resume never produces two dialogs.
            fetch(activity, checkUpdate && !due);
        }
        return due;
    }

    private static void fetch(Activity activity, boolean showWhenNewer) {
        RetrofitClient.getMainApi().getAppVersion(System.currentTimeMillis())
                .enqueue(new Callback<AppVersionInfo>() {
                    @Override
                    public void onResponse(Call<AppVersionInfo> call, Response<AppVersionInfo> response) {
                        AppVersionInfo info = response.body();
                        // A failed or empty response leaves the earlier cache in place.
                        if (!response.isSuccessful() || info == null) return;
                        prefs(activity).edit().putString(KEY_INFO, GSON.toJson(info)).apply();
                        // The response arrives later, so the activity may already be finishing;
                        // nothing is shown then.
                        if (showWhenNewer && isNewer(activity, info)
                                && !activity.isFinishing() && !activity.isDestroyed()) {
                            showDialog(activity, info);
                        }
                    }

                    @Override
                    public void onFailure(Call<AppVersionInfo> call, Throwable t) { /* offline */ }
                });
    }

    private static void showDialog(Activity activity, AppVersionInfo info) {
        // The day is stored before the dialog is built, so even dismissing it counts toward the
        // once-a-day limit.
        prefs(activity).edit().putString(KEY_SHOWN_DAY, AppDateFormat.today()).apply();
        boolean required = isRequired(activity, info);
        StringBuilder text = new StringBuilder(AppLanguage.str(R.string.app_update_message,
                info.versionName != null ? info.versionName : String.valueOf(info.versionCode)));
        // Notes follow the app language, English or Arabic; a null list adds no bullets.
        List<String> notes = AppLanguage.isEnglish(activity) ? info.notes_en : info.notes_ar;
        if (notes != null) {
            for (String note : notes) text.append("\n• ").append(note);
        }
        if (required) text.append("\n\n").append(AppLanguage.str(R.string.app_update_required));
        StyledDialogBuilder b = new StyledDialogBuilder(activity);
        b.setTitle(AppLanguage.str(R.string.app_update_title))
                .setMessage(text)
                .setCancelable(!required)
                .setPositiveButton(AppLanguage.str(R.string.app_update_now), (d, w) -> openStore(activity, info.url));
        if (!required) b.setNegativeButton(AppLanguage.str(R.string.btn_later), null);
        b.show();
    }

    /** The model's link, or this app's store page (market:// first, the web page as fallback). */
    private static void openStore(Activity activity, String url) {
        // Tries the model's link first, or the market link when none is given; if no app can open
        // it, the web store page is used.
        String market = "market://details?id=" + activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(url != null && !url.isEmpty() ? url : market)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /** FCM "app_update": a notification whose tap opens the app on the update check. Skipped when
     *  this install already has the pushed version. */
    public static void onPush(Context c, String title, String body, String versionCode) {
        Context app = c.getApplicationContext();
        try {
            // Skips versions the install already has; an unreadable code still posts the
            // notification.
            if (versionCode != null && Long.parseLong(versionCode.trim()) <= currentVersion(app)) return;
        } catch (NumberFormatException ignored) { }
        // The permission is checked only on API 33 and later, where posting needs it at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.app_update_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(app, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.EXTRA_CHECK_UPDATE, true);
        PendingIntent pi = PendingIntent.getActivity(app, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String t = title != null ? title : AppLanguage.str(R.string.app_update_title);
        String m = body != null ? body : AppLanguage.str(R.string.app_update_push_body);
        // Each text starts with a right-to-left mark so it lays out right to left.
        NotificationManagerCompat.from(app).notify(NOTIFICATION_ID,
                new NotificationCompat.Builder(app, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle('\u200F' + t)
                        .setContentText('\u200F' + m)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText('\u200F' + m))
                        .setAutoCancel(true)
                        .setContentIntent(pi)
                        .build());
    }

    private static AppVersionInfo cached(SharedPreferences p) {
        try {
            // A missing value or unreadable JSON gives null, which isNewer treats as "nothing to
            // offer".
            return GSON.fromJson(p.getString(KEY_INFO, null), AppVersionInfo.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isNewer(Context c, AppVersionInfo info) {
        return info != null && info.versionCode > currentVersion(c);
    }

    private static boolean isRequired(Context c, AppVersionInfo info) {
        // Expects a non-null info; every caller reaches it only after isNewer has passed.
        return info.minVersionCode > currentVersion(c);
    }

    private static long currentVersion(Context c) {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Long.MAX_VALUE makes every cached or pushed version look older, so nothing is
            // offered.
            return Long.MAX_VALUE;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
