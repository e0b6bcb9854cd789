/*
 * Keeps the user's feedback threads as one JSON list in private shared preferences and hands that
 * cache to the UI synchronously. Any successful list, send or edit response replaces the whole
 * cache, and each write runs the registered listeners. Sending builds a multipart request from
 * text fields and any image files that exist, optionally after collecting a crash log on a worker
 * thread; the temp images and the saved crash log are removed only after the server accepts the
 * message. A pushed admin reply posts one notification per thread id and starts a cache refresh.
 * Per-type helpers map topic strings to icons, labels, hints and colour pairs, with "other" as the
 * fallback.
 */
package com.io.iousd.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.FeedbackResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Cached feedback threads and the local "replied" notification. The cache is read instantly
 * and refreshed from the server in the background.
 */
public final class Feedback {

    // The five topic types.
    public static final String TYPE_SUGGESTION = "suggestion";
    public static final String TYPE_PROBLEM    = "problem";
    public static final String TYPE_QUESTION   = "question";
    public static final String TYPE_OPINION    = "opinion";
    public static final String TYPE_OTHER      = "other";
    public static final String[] TYPES = {
            TYPE_SUGGESTION, TYPE_PROBLEM, TYPE_QUESTION, TYPE_OPINION, TYPE_OTHER};
    public static final int MAX_IMAGES = 3;

    /** Intent extra carrying a thread id to open directly. */
    public static final String EXTRA_THREAD = "feedback_thread";
    /**
     * Held only in process memory, so a stashed id is lost if the process dies before it is
     * consumed.
     */
    private static long pendingThread;

    /** Stash a thread id to open later. */
    public static void setPendingThread(long threadId) { pendingThread = threadId; }

    /** One-shot consume — returns the pending thread id (0 if none) and clears it. */
    public static long consumePendingThread() {
        long t = pendingThread;
        // Clearing right after reading means a second call returns 0, so the same thread is opened
        // at most once.
        pendingThread = 0;
        return t;
    }

    private static final String PREFS = "feedback";
    private static final String KEY_THREADS = "threads_json";
    private static final Gson GSON = new Gson();
    /**
     * A plain static list that keeps strong references until removeListener is called; store walks
     * a copy of it.
     */
    private static final List<Runnable> listeners = new ArrayList<>();

    private Feedback() {}

    // ---- Per-type presentation -------------------------------------------------

    public static String icon(String type) {
        // Null and unknown types, as well as TYPE_OTHER, fall through to the default bubble;
        // calling equals on the constant keeps a null type from throwing.
        if (TYPE_SUGGESTION.equals(type)) return "💡";
        if (TYPE_PROBLEM.equals(type))    return "🐞";
        if (TYPE_QUESTION.equals(type))   return "❓";
        if (TYPE_OPINION.equals(type))    return "⭐";
        return "💬";
    }

    public static String label(String type) {
        // Uses the same fallback as icon, and AppLanguage.str resolves the text in the app's
        // chosen language rather than the system one.
        if (TYPE_SUGGESTION.equals(type)) return AppLanguage.str(R.string.fb_type_suggestion);
        if (TYPE_PROBLEM.equals(type))    return AppLanguage.str(R.string.fb_type_problem);
        if (TYPE_QUESTION.equals(type))   return AppLanguage.str(R.string.fb_type_question);
        if (TYPE_OPINION.equals(type))    return AppLanguage.str(R.string.fb_type_opinion);
        return AppLanguage.str(R.string.fb_type_other);
    }

    public static String hint(String type) {
        if (TYPE_SUGGESTION.equals(type)) return AppLanguage.str(R.string.fb_hint_suggestion);
        if (TYPE_PROBLEM.equals(type))    return AppLanguage.str(R.string.fb_hint_problem);
        if (TYPE_QUESTION.equals(type))   return AppLanguage.str(R.string.fb_hint_question);
        if (TYPE_OPINION.equals(type))    return AppLanguage.str(R.string.fb_hint_opinion);
        return AppLanguage.str(R.string.fb_hint_other);
    }

    // ---- Cache -------------------------------------------------------------------

    private static SharedPreferences prefs(Context c) {
        // The application context makes every caller share one preferences file, whatever screen
        // it is called from.
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Last-cached threads. Safe to call often. */
    public static List<FeedbackResponse.Thread> cached(Context c) {
        String json = prefs(c).getString(KEY_THREADS, null);
        // Nothing has been stored yet, so an empty list is returned; callers never receive null.
        if (json == null) return new ArrayList<>();
        try {
            // The TypeToken carries the element type that generics erase. Every call parses fresh
            // objects, so changing them alters nothing until store writes them back.
            List<FeedbackResponse.Thread> list =
                    GSON.fromJson(json, new TypeToken<List<FeedbackResponse.Thread>>() {}.getType());
            return list == null ? new ArrayList<>() : list;
        } catch (Exception e) {
            // Malformed JSON is treated like an empty cache rather than reaching the UI as an
            // error.
            return new ArrayList<>();
        }
    }

    public static FeedbackResponse.Thread cachedThread(Context c, long threadId) {
        // A linear scan of a freshly parsed list; returns null when the id is not cached.
        for (FeedbackResponse.Thread t : cached(c)) if (t.id == threadId) return t;
        return null;
    }

    /** Total unread replies across all threads. */
    public static int unreadCount(Context c) {
        int n = 0;
        // Negative counts are clamped to zero, so unread values 2, -1 and 3 add up to 5, not 4.
        for (FeedbackResponse.Thread t : cached(c)) n += Math.max(0, t.unread);
        return n;
    }

    private static void store(Context c, List<FeedbackResponse.Thread> threads) {
        // A null list is written as an empty JSON array, so the next cached() returns an empty
        // list and not stale threads.
        prefs(c).edit().putString(KEY_THREADS, GSON.toJson(threads == null ? new ArrayList<>() : threads)).apply();
        // Walking a copy lets a listener add or remove itself while it runs without a
        // ConcurrentModificationException.
        for (Runnable r : new ArrayList<>(listeners)) r.run();
    }

    /** Reflect a just-opened thread's replies as read locally. Notifies listeners. */
    public static void markReadLocally(Context c, long threadId) {
        List<FeedbackResponse.Thread> list = cached(c);
        for (FeedbackResponse.Thread t : list) {
            // The write and the listener calls happen only when the count was above zero, so
            // reopening an already-read thread changes nothing. The loop stops at the first id
            // that matches.
            if (t.id == threadId && t.unread > 0) {
                t.unread = 0;
                store(c, list);
                break;
            }
        }
    }

    /**
     * The contains check stops a Runnable registered twice from running twice on each store.
     */
    public static void addListener(Runnable r) { if (!listeners.contains(r)) listeners.add(r); }
    public static void removeListener(Runnable r) { listeners.remove(r); }

    // ---- Network ----------------------------------------------------------------

    /** Callback receiving the parsed response, or null on failure. */
    public interface Callback { void onDone(FeedbackResponse response); }

    /** Refresh the cache from the server. */
    public static void refresh(Context c, long lastSeenId, Callback callback) {
        // The application context is captured so the async call does not hold on to an activity.
        Context app = c.getApplicationContext();
        // When the response succeeds, the handler replaces the whole cache with the threads it
        // returns; lastSeenId is passed to the server unchanged.
        RetrofitClient.getMainApi()
                .feedbackList(PreferencesManager.getDeviceId(app), lastSeenId)
                .enqueue(handler(app, callback));
    }

    /** Send a message. If {@code includeCrashLog}, collects the recent crash log off the main
     *  thread first, then posts. */
    public static void send(Context c, long threadId, String type, String message,
                            List<String> imagePaths, boolean includeCrashLog, Callback callback) {
        Context app = c.getApplicationContext();
        if (includeCrashLog) {
            // CrashLog.collect runs on a new thread, then the private overload is posted back to
            // the main looper with the collected text.
            new Thread(() -> {
                String log = CrashLog.collect(app);
                new Handler(Looper.getMainLooper()).post(
                        () -> send(app, threadId, type, message, imagePaths, log, callback));
            }).start();
        } else {
            // An empty crash log is the marker that the success path uses to leave the saved crash
            // log alone.
            send(app, threadId, type, message, imagePaths, "", callback);
        }
    }

    private static void send(Context c, long threadId, String type, String message,
                             List<String> imagePaths, String crashLog, Callback callback) {
        String appVersion = "";
        // If the package lookup fails, the version field is sent as an empty string and the send
        // still goes ahead.
        try { appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        String deviceName = PreferencesManager.getDeviceDisplayName(c);

        List<MultipartBody.Part> parts = new ArrayList<>();
        // The list is iterated directly, so a null imagePaths throws here. Paths whose files are
        // gone are skipped quietly, and every file is labelled image/jpeg under the "images[]"
        // field.
        for (String path : imagePaths) {
            File f = new File(path);
            if (!f.exists()) continue;
            parts.add(MultipartBody.Part.createFormData("images[]", f.getName(),
                    RequestBody.create(MediaType.parse("image/jpeg"), f)));
        }

        Callback wrapped = response -> {
            // On failure both the images and the crash log are kept, so the same paths can be sent
            // again.
            if (response != null && response.isSuccess()) {
                deleteImages(imagePaths);                 // delivered → drop the temp images
                if (!crashLog.isEmpty()) CrashLog.clearSaved(c); // only then forget the crash log
            }
            // The caller still receives a response whose isSuccess is false, so sendError can read
            // its error code.
            if (callback != null) callback.onDone(response);
        };
        // The arguments follow the API's parameter order: device id, display name (Build.MODEL
        // when the display name is empty), app version, manufacturer and model, thread id as text,
        // type, message, crash log, then the image parts.
        RetrofitClient.getMainApi()
                .feedbackSend(text(PreferencesManager.getDeviceId(c)),
                        text(deviceName.isEmpty() ? android.os.Build.MODEL : deviceName),
                        text(appVersion),
                        text(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL),
                        text(String.valueOf(threadId)), text(type), text(message), text(crashLog), parts)
                .enqueue(handler(c, wrapped));
    }

    /** Edit the text of one of the user's own messages. */
    public static void edit(Context c, long messageId, String message, Callback callback) {
        // An edit goes through the same handler, so a successful response also replaces the cached
        // threads.
        Context app = c.getApplicationContext();
        RetrofitClient.getMainApi()
                .feedbackEdit(PreferencesManager.getDeviceId(app), messageId, message)
                .enqueue(handler(app, callback));
    }

    private static RequestBody text(String s) {
        // Null becomes an empty body, so every multipart text field is always present.
        return RequestBody.create(MediaType.parse("text/plain"), s == null ? "" : s);
    }

    /** Human-readable error for a send response. */
    public static String sendError(FeedbackResponse r) {
        // A null response or an error code not listed here falls back to the generic send-failed
        // text.
        String e = r == null ? null : r.getError();
        if ("too_many".equals(e))        return AppLanguage.str(R.string.fb_too_many);
        if ("too_many_images".equals(e)) return AppLanguage.str(R.string.fb_too_many_images);
        if ("image_too_large".equals(e)) return AppLanguage.str(R.string.fb_image_too_large);
        if ("not_an_image".equals(e))    return AppLanguage.str(R.string.fb_not_image);
        if ("storage_full".equals(e))    return AppLanguage.str(R.string.fb_storage_full);
        if ("premium_required".equals(e)) return AppLanguage.str(R.string.fb_premium_required);
        return AppLanguage.str(R.string.fb_send_failed);
    }

    // ---- Image handling ----------------------------------------------------------

    /** Copy a picked gallery URI into internal storage and compress it for upload.
     *  Returns the upload-ready image path, or null on failure. */
    public static String prepareImage(Context c, Uri uri) {
        String copied = WalletImageStorage.copyToInternalStorage(c, uri, "feedback_pick");
        if (copied == null) return null;
        File upload = WalletImageStorage.compressForUpload(c, copied);
        // The full-resolution copy is deleted whether or not compression worked, so a failed
        // prepare leaves no file behind.
        new File(copied).delete(); // drop the full-res copy
        return upload == null ? null : upload.getAbsolutePath();
    }

    /** Delete the temp upload images (call once the message has been sent). */
    public static void deleteImages(List<String> paths) {
        // A null list is ignored, and files that cannot be deleted are skipped without error.
        if (paths == null) return;
        for (String p : paths) new File(p).delete();
    }

    private static retrofit2.Callback<FeedbackResponse> handler(Context c, Callback callback) {
        return new retrofit2.Callback<FeedbackResponse>() {
            @Override public void onResponse(Call<FeedbackResponse> call, Response<FeedbackResponse> response) {
                FeedbackResponse body = response.body();
                // The cache is written only when the HTTP call succeeds, the body is present and
                // it reports success. A successful body with no threads makes store write an empty
                // list.
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    store(c, body.getThreads());
                }
                // A body is passed for any successful HTTP status, even if it reports failure. An
                // HTTP error status, or a network failure below, gives the callback null.
                if (callback != null) callback.onDone(response.isSuccessful() ? body : null);
            }
            @Override public void onFailure(Call<FeedbackResponse> call, Throwable t) {
                if (callback != null) callback.onDone(null);
            }
        };
    }

    // ---- Date / time formatting (24-h clock) ---------------------------------------

    /** Relative, app-language day label used as a date separator: "Today" / "Yesterday" / a
     *  formatted date. */
    public static String dayText(String iso) {
        java.util.Date d = PremiumManager.parseDate(iso);
        // If the date does not parse, the raw string is returned, or an empty string for null.
        if (d == null) return iso == null ? "" : iso;
        Calendar then = Calendar.getInstance(); then.setTime(d);
        Calendar now = Calendar.getInstance();
        if (sameDay(then, now)) return AppLanguage.str(R.string.fb_today);
        // Calendar.add handles the year rollover: on 1 January, "now" moves to 31 December of the
        // previous year, so a message from that day still shows as Yesterday.
        now.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(then, now)) return AppLanguage.str(R.string.fb_yesterday);
        return AppDateFormat.format(d);
    }

    /** 24-hour clock "HH:mm" for a message bubble, in the device timezone. */
    public static String clockText(String iso) {
        java.util.Date d = PremiumManager.parseDate(iso);
        if (d == null) return "";
        // Locale.ENGLISH keeps the digits ASCII in any app language, and a new formatter per call
        // avoids sharing SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(d);
    }

    /** Full "date at time" string. */
    public static String timeText(String iso) {
        java.util.Date d = PremiumManager.parseDate(iso);
        // Falls back the same way dayText does when the date cannot be parsed.
        return d == null ? (iso == null ? "" : iso) : AppDateFormat.dateTime(d.getTime());
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Both fields are compared because day-of-year alone would match the same date in
        // different years.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** {iconColorRes, containerRes} for a thread's type. */
    public static int[] colors(String type) {
        // A new array is returned on each call. Index 0 is the icon colour and index 1 the
        // container background, both resource ids.
        if (TYPE_SUGGESTION.equals(type)) return new int[]{R.color.notes_accent, R.color.notes_container};
        if (TYPE_PROBLEM.equals(type))    return new int[]{R.color.fuel_red, R.color.fuel_red_container};
        if (TYPE_QUESTION.equals(type))   return new int[]{R.color.fuel_blue, R.color.fuel_blue_container};
        if (TYPE_OPINION.equals(type))    return new int[]{R.color.recipe_accent, R.color.recipe_container};
        return new int[]{R.color.feedback_accent, R.color.feedback_container};
    }

    // ---- Local notification when an admin reply is pushed -----------------------

    private static final String CHANNEL_ID = "feedback";

    /** Handle a pushed admin reply.
     *  Posts the system notification and kicks off a background cache refresh. */
    public static void onReplyPush(Context c, String title, String body, String threadIdStr) {
        Context app = c.getApplicationContext();
        long threadId = 0;
        if (threadIdStr != null) {
            // A null or non-numeric id leaves threadId at 0, so the notification opens the tool
            // without a specific thread.
            try { threadId = Long.parseLong(threadIdStr); } catch (NumberFormatException ignored) {}
        }
        String t = title == null ? AppLanguage.str(R.string.fb_reply_notification)
                                 : title;
        // A null title is replaced with the localized default and a null body with an empty
        // string, so the builder never gets the text "null".
        postNotification(app, t, body == null ? "" : body, threadId);
        // Keep the cached threads fresh.
        new Handler(Looper.getMainLooper()).post(() -> refresh(app, 0, null));
    }

    private static void postNotification(Context appCtx, String title, String body, long threadId) {
        // On API 33 and above without the notification permission, nothing is posted, but the
        // refresh queued by onReplyPush still runs.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(appCtx,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        }
        NotificationManager nm =
                (NotificationManager) appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Creating a channel that already exists does not reset the user's settings for it, so
            // calling this on every push is harmless.
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, AppLanguage.str(R.string.channel_feedback), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Fixed per-thread id ("feedback|<id>") so repeat notifications collapse into one entry;
        // cancelNotification(threadId) uses the same id.
        int notifId = ("feedback|" + threadId).hashCode();
        // Open the Feedback tool; the thread id rides along so the matching conversation opens.
        Intent intent = new Intent(appCtx, MainActivity.class);
        // With CLEAR_TOP, an already running MainActivity receives the intent instead of a second
        // copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("open_tool", "feedback");
        // The extra is added only for a real thread id, so its absence means "open the tool's
        // thread list".
        if (threadId > 0) intent.putExtra(EXTRA_THREAD, threadId);
        // Using notifId as the request code gives each thread its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras when the same thread is notified again.
        PendingIntent pi = PendingIntent.getActivity(appCtx, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Texts are prefixed with a right-to-left mark.
        NotificationCompat.Builder b =
                new NotificationCompat.Builder(appCtx, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("\u200f" + title)
                        .setContentText("\u200f" + body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText("\u200f" + body))
                        .setAutoCancel(true)
                        .setContentIntent(pi);
        // Posting again with the same id replaces the earlier notification for that thread.
        NotificationManagerCompat.from(appCtx).notify(notifId, b.build());
    }

    /** Clear a thread's notification. */
    public static void cancelNotification(Context c, long threadId) {
        // The id must be built exactly as postNotification builds it, otherwise the notification
        // stays visible.
        NotificationManagerCompat.from(c).cancel(("feedback|" + threadId).hashCode());
    }
}
