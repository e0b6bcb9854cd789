package com.io.iousd.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecipeStore;
import com.io.iousd.data.model.MealPlanEntry;
import com.io.iousd.data.model.Recipe;
import com.io.iousd.data.model.TodoUploadImageResponse;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Shared recipe-box sync: pushes local recipe and meal-plan changes to the
 * link and merges the records the server returns.
 */
public final class RecipeSyncEngine {

    private static final String WORK_NAME = "recipe_sync_now";
    private static final String PERIODIC_WORK_NAME = "recipe_sync_periodic";
    private static final String CHANNEL_ID = "recipe_updates";

    /**
     * Values for ChangeNotice.type; any value not listed is shown as a deletion.
     */
    public static final int TYPE_ADDED = 0;
    public static final int TYPE_EDITED = 1;
    public static final int TYPE_DELETED = 2;
    public static final int TYPE_PLAN_SET = 3;
    public static final int TYPE_PLAN_CLEARED = 4;

    /** Most records pushed in one round. */
    private static final int PUSH_BATCH = 40;
    private static final int MAX_ROUNDS = 500;

    private static final Gson GSON = new Gson();

    /**
     * Fields that describe THIS device rather than the recipe. They are never
     * pushed, never shared and never part of the change detection.
     */
    private static final java.util.Set<String> LOCAL_ONLY_KEYS = new java.util.HashSet<>(
            java.util.Arrays.asList("id", "image_path", "image_synced_path", "image_synced_url", "favorite",
                    "sync_created_by", "sync_created_by_name", "sync_updated_by", "sync_updated_by_name"));
    /** Serializes the record sync rounds. */
    private static final Object SYNC_LOCK = new Object();
    /** Serializes the image phase (uploads and downloads). */
    private static final Object IMAGE_LOCK = new Object();
    private static final int ROUND_DONE = 0;
    private static final int ROUND_MORE = 1;
    private static final int ROUND_FAILED = 2;
    private static final int ROUND_STOP = 3;

    private static volatile Runnable changeListener;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // Direct (in-process) sync, debounced on the main handler: each call pushes
    // the one-shot further out, so a burst of edits becomes a single sync.
    // WorkManager is kept as the fallback.
    private static final long DIRECT_DELAY_MS = 300;
    private static final java.util.concurrent.ExecutorService DIRECT_EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private static volatile Context directContext;
    /**
     * Runs on the main thread only to hand off to DIRECT_EXECUTOR; its single thread keeps direct
     * runs one at a time, and SYNC_LOCK orders them against the worker.
     */
    private static final Runnable DIRECT_SYNC = () -> {
        Context context = directContext;
        if (context == null) return;
        DIRECT_EXECUTOR.execute(() -> {
            Result result = syncBlocking(context, true);
            postChangeNotifications(context, result.notices);
        });
    };

    private RecipeSyncEngine() {}

    /**
     * Link ids are positive; 0 or below means no link.
     */
    public static boolean isLinked(Context context) {
        return RecipeStore.getLinkId(context) > 0;
    }

    /** Debounced auto-push; coalesces bursts of local edits. */
    public static void onLocalChanged(Context context) {
        if (!isLinked(context)) return;
        enqueue(context, 10L);
        // The queued work above stays as the fallback; the direct run is the
        // responsive path while the process is alive.
        scheduleDirectSync(context, DIRECT_DELAY_MS);
    }

    /** Immediate sync. */
    public static void requestSync(Context context) {
        if (!isLinked(context)) return;
        enqueue(context, 10L);
        scheduleDirectSync(context, 0);
    }

    private static void scheduleDirectSync(Context context, long delayMs) {
        // The application context is kept, so the static field never holds an Activity.
        directContext = context.getApplicationContext();
        // Every call restarts the delay: edits at 0, 200 and 400 ms give one run at 700 ms.
        MAIN_HANDLER.removeCallbacks(DIRECT_SYNC);
        MAIN_HANDLER.postDelayed(DIRECT_SYNC, delayMs);
    }

    private static void enqueue(Context context, long delaySec) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RecipeSyncWorker.class)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .setInitialDelay(delaySec, TimeUnit.SECONDS)
                .build();
        // REPLACE restarts the 10 s delay on each call, so the fallback worker also runs once per
        // burst.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    public static void schedulePeriodic(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                RecipeSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .build();
        // KEEP leaves an existing periodic schedule untouched, so calling this again does not
        // reset its 15-minute period.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /** Fired (main thread) whenever local recipe data changed from a merge. */
    public static void setOnChangedListener(Runnable listener) {
        changeListener = listener;
    }

    private static void fireChanged() {
        Runnable listener = changeListener;
        if (listener != null) MAIN_HANDLER.post(listener);
    }

    // --- Link lifecycle -----------------------------------------------------

    /**
     * Local side of joining a link. discardLocal = the local box is thrown
     * away: its photos are kept aside, then the box and plan are emptied so
     * the next sync adopts the link's state; restoreKeptPhotos later puts a
     * kept photo back on a recipe that has none. Otherwise the local recipes
     * stay and their synced photo state is reset. pushLocal is only passed on
     * when the local box is kept.
     */
    public static void linkLocally(Context context, int linkId, String linkName,
                                   boolean discardLocal, boolean pushLocal) {
        synchronized (RecipeStore.LOCK) {
            if (discardLocal) {
                // Keep this device's photo files, by recipe id.
                java.util.HashMap<String, String> kept = new java.util.HashMap<>();
                for (Recipe recipe : RecipeStore.load(context)) {
                    if (recipe.getId() != null && hasFile(recipe.getImagePath())) {
                        kept.put(recipe.getId(), recipe.getImagePath());
                    }
                }
                RecipeStore.saveKeptPhotos(context, kept); // before the box is emptied
                RecipeStore.saveSilently(context, new ArrayList<>());
                RecipeStore.savePlanSilently(context, new ArrayList<>());
            } else {
                // Drop the synced URL but keep the file, so each local photo
                // is uploaded again to the new link.
                ArrayList<Recipe> all = RecipeStore.load(context);
                for (Recipe recipe : all) {
                    recipe.setImageUrl(null);
                    recipe.setImageSynced(null, null);
                }
                RecipeStore.saveSilently(context, all);
            }
            RecipeStore.setLink(context, linkId, linkName, pushLocal && !discardLocal);
        }
        requestSync(context);
    }

    public static void unlinkLocally(Context context) {
        RecipeStore.clearLink(context);
        // Drop any pending one-shot sync for the old link.
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
    }

    // --- Sync ---------------------------------------------------------------

    /** Blocking full sync. Call off the main thread. */
    public static Result syncBlocking(Context context, boolean notify) {
        Result result = new Result();
        int linkId = RecipeStore.getLinkId(context);
        // Without a link an empty result returns, not marked as failed.
        if (linkId <= 0) return result;
        // A one-element array serves as an out-parameter; the last error written is the one saved.
        final String[] syncError = new String[1];
        boolean firstSync;
        int recordStatus;
        synchronized (SYNC_LOCK) {
            String since = RecipeStore.getSince(context);
            // A blank cursor means this is the first sync with the link.
            firstSync = since == null || since.isEmpty();
            recordStatus = syncRecordsUntilDone(context, linkId, result, syncError);
        }
        // Images run only when notify is set and the record pass finished cleanly; a stopped or
        // failed pass skips them.
        if (recordStatus == ROUND_DONE && notify) {
            // Images outside SYNC_LOCK so a waiting record push is not held up
            // behind slow uploads.
            synchronized (IMAGE_LOCK) {
                int uploaded = uploadPendingImages(context, linkId, syncError);
                if (uploaded < 0) {
                    recordStatus = ROUND_FAILED;
                } else {
                    // Recording an upload changes image_url and so the recipe's hash; a second
                    // record pass pushes those URLs within this same run.
                    if (uploaded > 0) {
                        // Push the fresh image URLs as normal record ops.
                        synchronized (SYNC_LOCK) {
                            recordStatus = syncRecordsUntilDone(context, linkId, result, syncError);
                        }
                    }
                    if (recordStatus == ROUND_DONE && reconcileRemoteImages(context)) {
                        result.localChanged = true;
                    }
                    // The records went through, but some photos failed to upload: the run is still
                    // reported as failed.
                    if (recordStatus == ROUND_DONE && syncError[0] != null) {
                        recordStatus = ROUND_FAILED;
                    }
                }
            }
        }
        // ROUND_STOP leaves the stored sync status as it was.
        if (recordStatus == ROUND_FAILED) {
            result.failed = true;
            RecipeStore.saveSyncStatus(context, false, syncError[0]);
        } else if (recordStatus == ROUND_DONE) {
            RecipeStore.saveSyncStatus(context, true, null);
        }
        if (firstSync) {
            // The first sync adopts the link's content: nothing to announce.
            result.notices.clear();
        }
        if (result.localChanged) fireChanged();
        return result;
    }

    private static int syncRecordsUntilDone(Context context, int linkId, Result result, String[] syncError) {
        for (int i = 0; i < MAX_ROUNDS; i++) {
            int status = syncRecordsRound(context, linkId, result, syncError);
            if (status != ROUND_MORE) return status;
        }
        // After MAX_ROUNDS rounds that all wanted more, the run still counts as done; leftover
        // records still differ from the snapshot and go out with a later sync. 500 rounds of 40 is
        // at most 20,000 pushed records per run.
        return ROUND_DONE;
    }

    /** One round of records: push local changes, merge remote ones. */
    private static int syncRecordsRound(Context context, int linkId, Result result, String[] syncError) {
        // The same id goes with the push and is compared with each record's updater to tell this
        // device's own changes apart.
        String deviceId = PreferencesManager.getDeviceId(context);
        String since = RecipeStore.getSince(context);
        Map<String, String> snapshot = RecipeStore.getSnapshot(context);

        // --- Build push batch from local changes ---
        boolean hasMore = false;
        LinkedHashMap<String, String> pushed = new LinkedHashMap<>(); // id -> data hash
        java.util.Set<String> pushedDeletes = new java.util.HashSet<>();
        List<WalletSyncPushRecord> batch = new ArrayList<>();
        // While an adopt is pending nothing is pushed: the server's records
        // are taken as they come.
        boolean adopting = RecipeStore.isAdoptPending(context);
        if (!adopting) {
        synchronized (RecipeStore.LOCK) {
            List<Recipe> all = RecipeStore.load(context);
            java.util.Set<String> alive = new java.util.HashSet<>();
            for (Recipe r : all) {
                alive.add(r.getId());
                String hash = hashOf(r);
                if (hash.equals(snapshot.get(r.getId()))) continue;
                // A full batch does not break the loop: every id must still reach alive, or the
                // delete pass below would take the unvisited records for deletions. Changes left
                // out set hasMore and go in the next round.
                if (batch.size() >= PUSH_BATCH) { hasMore = true; continue; }
                pushed.put(r.getId(), hash);
                batch.add(new WalletSyncPushRecord(r.getId(), false, syncedData(r)));
            }
            // Changed meal-plan entries ride the same batch.
            List<MealPlanEntry> plan = RecipeStore.loadPlan(context);
            for (MealPlanEntry entry : plan) {
                alive.add(entry.getId());
                String hash = hashOfPlan(entry);
                if (hash.equals(snapshot.get(entry.getId()))) continue;
                if (batch.size() >= PUSH_BATCH) { hasMore = true; continue; }
                pushed.put(entry.getId(), hash);
                batch.add(new WalletSyncPushRecord(entry.getId(), false, planData(entry)));
            }
            // Snapshot ids no longer present locally were deleted here.
            for (String id : snapshot.keySet()) {
                // alive holds both recipe and plan ids, so neither kind is taken for a deleted
                // record of the other.
                if (alive.contains(id)) continue;
                if (batch.size() >= PUSH_BATCH) { hasMore = true; continue; }
                pushedDeletes.add(id);
                batch.add(new WalletSyncPushRecord(id, true, null));
            }
        }
        } // !adopting

        String memberName = PreferencesManager.getDeviceDisplayName(context);
        WalletSyncResponse response;
        try {
            retrofit2.Response<WalletSyncResponse> http = RetrofitClient.getMainApi()
                    .recipeSync(linkId, deviceId, memberName, since == null ? "" : since,
                            GSON.toJson(batch)).execute();
            response = http.body();
            if (!http.isSuccessful() || response == null) {
                syncError[0] = AppLanguage.str(R.string.recipe_server_error_http, http.code());
                return ROUND_FAILED;
            }
        } catch (Exception e) {
            syncError[0] = AppLanguage.str(R.string.server_unreachable);
            return ROUND_FAILED;
        }

        if (!response.isSuccess()) {
            if ("not_a_member".equals(response.getError())) {
                // Removed from the link: drop it locally and tell the user.
                unlinkLocally(context);
                result.removedFromLink = true;
                // A fixed id, so a repeated removal replaces the earlier notification.
                postSimpleNotification(context, "recipe_link_ended".hashCode(),
                        AppLanguage.str(R.string.recipe_link_ended_title), AppLanguage.str(R.string.recipe_link_ended_body));
                fireChanged();
                return ROUND_STOP;
            }
            syncError[0] = "premium_required".equals(response.getError())
                    ? AppLanguage.str(R.string.recipe_premium_required) : AppLanguage.str(R.string.server_error_code, response.getError());
            return ROUND_FAILED;
        }
        if (RecipeStore.getLinkId(context) != linkId) {
            // The link was switched while this response was in flight: it
            // belongs to the link we left. Drop it.
            return ROUND_STOP;
        }

        boolean changed = false;
        synchronized (RecipeStore.LOCK) {
            // Re-read fresh: ids added while the request was in flight must
            // survive the rewrite.
            List<Recipe> list = RecipeStore.load(context);
            Map<String, Integer> indexById = new HashMap<>();
            for (int i = 0; i < list.size(); i++) indexById.put(list.get(i).getId(), i);
            List<MealPlanEntry> plan = RecipeStore.loadPlan(context);
            Map<String, MealPlanEntry> planById = new HashMap<>();
            for (MealPlanEntry day : plan) planById.put(day.getId(), day);
            Map<String, String> newSnapshot = new HashMap<>(snapshot);

            // Only record a pushed hash if the local content still matches it;
            // anything edited while the request was in flight is pushed again
            // next round.
            for (Map.Entry<String, String> saved : pushed.entrySet()) {
                if (isPlanId(saved.getKey())) {
                    MealPlanEntry current = planById.get(saved.getKey());
                    if (current != null && hashOfPlan(current).equals(saved.getValue())) {
                        newSnapshot.put(saved.getKey(), saved.getValue());
                    }
                    continue;
                }
                Integer index = indexById.get(saved.getKey());
                if (index != null && hashOf(list.get(index)).equals(saved.getValue())) {
                    newSnapshot.put(saved.getKey(), saved.getValue());
                }
            }
            // Deletes likewise: an id that came back while its delete was in
            // flight keeps its snapshot entry.
            for (String id : pushedDeletes) {
                if (!indexById.containsKey(id) && !planById.containsKey(id)) newSnapshot.remove(id);
            }

            List<Recipe> removed = new ArrayList<>();
            // Plan entries are saved separately from the recipes.
            boolean planChanged = false;
            // A missing records list is treated as empty; the cursor and snapshot are still saved.
            for (WalletSyncResponse.RecordDto record : response.getRecords() != null
                    ? response.getRecords() : new ArrayList<WalletSyncResponse.RecordDto>()) {
                String id = record.getClientId();
                // Records deleted in this round are ignored, so the server's copy cannot bring
                // them back.
                if (id == null || pushedDeletes.contains(id)) continue;
                if (isPlanId(id)) {
                    MealPlanEntry current = planById.get(id);
                    // The hash this round's request was based on.
                    String pushedHash = pushed.containsKey(id) ? pushed.get(id) : snapshot.get(id);
                    // A record that is neither local nor in the snapshot matches on null and is
                    // taken as new. While adopting this guard is skipped, since nothing was
                    // pushed.
                    if (!adopting && !Objects.equals(current != null ? hashOfPlan(current) : null, pushedHash)) {
                        continue; // edited mid-flight: the next push wins
                    }
                    // Changes made by this device raise no notice.
                    boolean fromMe = deviceId.equals(record.getUpdatedBy());
                    if (record.isDeleted()) {
                        newSnapshot.remove(id);
                        if (current == null) continue;
                        planById.remove(id);
                        if (!fromMe) result.notices.add(new ChangeNotice(TYPE_PLAN_CLEARED,
                                record.getUpdatedByName(), current));
                    } else {
                        MealPlanEntry incoming = GSON.fromJson(record.getData(), MealPlanEntry.class);
                        // An entry without a date is skipped and keeps its old snapshot entry.
                        if (incoming == null || incoming.getDate() == null) continue;
                        incoming.setId(id);
                        incoming.setSyncAttribution(record.getCreatedBy(), record.getCreatedByName(),
                                record.getUpdatedBy(), record.getUpdatedByName());
                        String hash = hashOfPlan(incoming);
                        // A notice only when the incoming entry differs from what is shown here.
                        if (!fromMe && !hash.equals(current != null ? hashOfPlan(current) : null)) {
                            result.notices.add(new ChangeNotice(TYPE_PLAN_SET, record.getUpdatedByName(), incoming));
                        }
                        planById.put(id, incoming);
                        newSnapshot.put(id, hash);
                    }
                    planChanged = true;
                    continue;
                }
                Integer index = indexById.get(id);
                Recipe current = index != null ? list.get(index) : null;

                // The same guard as for plan entries: if this recipe was
                // edited while the request was in flight, the response
                // describes older content and would overwrite the newer edit.
                String pushedHash = pushed.containsKey(id) ? pushed.get(id) : snapshot.get(id);
                if (!adopting && !Objects.equals(current != null ? hashOf(current) : null, pushedHash)) {
                    continue; // edited mid-flight: the next push settles it
                }

                boolean fromMe = deviceId.equals(record.getUpdatedBy());
                if (record.isDeleted()) {
                    newSnapshot.remove(id);
                    if (current == null) continue;
                    removed.add(current);
                    WalletImageStorage.delete(current.getImagePath());
                    if (!fromMe) result.notices.add(new ChangeNotice(TYPE_DELETED, record.getUpdatedByName(), current));
                } else {
                    Recipe merged = merge(current, id, record.getData());
                    merged.setSyncAttribution(record.getCreatedBy(), record.getCreatedByName(),
                            record.getUpdatedBy(), record.getUpdatedByName());
                    // While adopting, a link photo replaces the local one.
                    if (adopting && current != null) {
                        String photoUrl = merged.getImageUrl();
                        if (photoUrl != null && !photoUrl.isEmpty()) {
                            // The local file is removed and the synced fields cleared, so
                            // reconcileRemoteImages downloads the link's photo for this recipe.
                            WalletImageStorage.delete(merged.getImagePath());
                            merged.setImagePath(null);
                            merged.setImageSynced(null, null);
                        }
                    }
                    String hash = hashOf(merged);
                    if (current == null) {
                        list.add(merged);
                        // With the new index, a later record for the same id in this response
                        // updates this recipe instead of adding a second one.
                        indexById.put(id, list.size() - 1);
                        if (!fromMe) result.notices.add(new ChangeNotice(TYPE_ADDED, record.getUpdatedByName(), merged));
                    } else {
                        list.set(index, merged);
                        // contentHash leaves out image_url, so a change that only swaps the photo
                        // URL updates the recipe without an edit notice.
                        if (!fromMe && !contentHash(merged).equals(contentHash(current))) {
                            result.notices.add(new ChangeNotice(TYPE_EDITED, record.getUpdatedByName(), merged));
                        }
                    }
                    newSnapshot.put(id, hash);
                }
                changed = true;
            }
            // Removals are applied only after the loop, so the positions held in indexById stay
            // valid while records are merged.
            list.removeAll(removed);
            if (changed) RecipeStore.saveSilently(context, list);
            if (planChanged) {
                changed = true;
                RecipeStore.savePlanSilently(context, new ArrayList<>(planById.values()));
            }
            // The cursor advances together with the new snapshot.
            RecipeStore.saveSyncState(context, response.getNextSince(), newSnapshot);
            if (response.getMembers() != null) {
                RecipeStore.setMembers(context, response.getMembers());
            }
            // Cleared only after a merge has been saved; a failed or stopped round leaves the
            // adopt pending for the next run.
            if (adopting) RecipeStore.setAdoptPending(context, false);
        }
        if (changed) {
            result.localChanged = true;
            fireChanged();
        }
        // An adopt round always asks for one more round; that round runs with the adopt flag
        // cleared and pushes whatever local data survived the merge.
        return hasMore || adopting ? ROUND_MORE : ROUND_DONE;
    }

    /** Local records that differ from the last acknowledged state. */
    public static int countPendingChanges(Context context) {
        Map<String, String> snapshot = RecipeStore.getSnapshot(context);
        java.util.Set<String> alive = new java.util.HashSet<>();
        int count = 0;
        for (Recipe r : RecipeStore.load(context)) {
            alive.add(r.getId());
            if (!hashOf(r).equals(snapshot.get(r.getId()))) count++;
        }
        for (MealPlanEntry entry : RecipeStore.loadPlan(context)) {
            alive.add(entry.getId());
            if (!hashOfPlan(entry).equals(snapshot.get(entry.getId()))) count++;
        }
        for (String id : snapshot.keySet()) {
            if (!alive.contains(id)) count++;
        }
        return count;
    }

    /** Unsynced-photo count, derived on the fly from the image fields. */
    public static int countPendingPhotos(Context context) {
        int count = 0;
        for (Recipe r : RecipeStore.load(context)) {
            if (hasFile(r.getImagePath())) {
                // A local file that differs from the last uploaded one.
                if (!r.getImagePath().equals(r.getImageSyncedPath())) count++;
            }
        }
        return count;
    }

    /** A recipe is machine-local data + display data; only the latter syncs. */
    private static JsonObject syncedData(Recipe recipe) {
        // LOCAL_ONLY_KEYS are matched against the JSON names Gson writes for Recipe; a field
        // serialized under any other name is pushed and hashed.
        JsonObject data = GSON.toJsonTree(recipe).getAsJsonObject();
        for (String key : LOCAL_ONLY_KEYS) data.remove(key);
        return data;
    }

    /** The recipe's synced data for sharing, without the photo URL. */
    public static JsonObject shareData(Recipe recipe) {
        JsonObject data = syncedData(recipe);
        data.remove("image_url");
        return data;
    }

    /** Plan-entry ids carry a "plan_" prefix. */
    private static boolean isPlanId(String id) {
        // Any id starting with "plan_" is handled as a plan entry, so recipe ids must not use this
        // prefix; a null id is not allowed here.
        return id.startsWith("plan_");
    }

    private static JsonObject planData(MealPlanEntry entry) {
        JsonObject data = GSON.toJsonTree(entry).getAsJsonObject();
        for (String key : LOCAL_ONLY_KEYS) data.remove(key);
        return data;
    }

    private static String hashOfPlan(MealPlanEntry entry) {
        JsonObject data = planData(entry);
        // The update time alone doesn't count as a change.
        data.remove("updated_at");
        return md5(GSON.toJson(data));
    }

    private static Recipe merge(Recipe current, String id, JsonObject remote) {
        // Built from scratch: shared fields missing from the remote record are not carried over
        // from the current recipe; Gson leaves them unset.
        JsonObject base = new JsonObject();
        if (current != null) {
            // This device's own local-only fields are kept.
            JsonObject local = GSON.toJsonTree(current).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : local.entrySet()) {
                if (LOCAL_ONLY_KEYS.contains(e.getKey())) base.add(e.getKey(), e.getValue());
            }
        }
        if (remote != null) {
            for (Map.Entry<String, JsonElement> e : remote.entrySet()) {
                // A remote record never reaches the local-only fields.
                if (!LOCAL_ONLY_KEYS.contains(e.getKey())) base.add(e.getKey(), e.getValue());
            }
        }
        Recipe merged = GSON.fromJson(base, Recipe.class);
        // id is a local-only key, so the remote data never carries it; the record's client id is
        // set here.
        merged.setId(id);
        return merged;
    }

    private static String hashOf(Recipe recipe) {
        // image_url is part of this hash, so a recorded upload counts as a change to push.
        return md5(GSON.toJson(syncedData(recipe)));
    }

    /** Content hash that ignores the photo URL. */
    private static String contentHash(Recipe recipe) {
        JsonObject data = syncedData(recipe);
        data.remove("image_url");
        return md5(GSON.toJson(data));
    }

    private static String md5(String text) {
        try {
            // The 16 digest bytes give 32 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            // Without MD5 the JSON text itself serves as the hash; it still compares equal exactly
            // when the content does.
            return text;
        }
    }

    private static boolean hasFile(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    /**
     * Uploads the photos that differ from their last uploaded file and records
     * the returned URLs; photos removed locally get their URL dropped. Returns
     * the number of recipes changed, or -1 if an upload could not be sent.
     */
    private static int uploadPendingImages(Context context, int linkId, String[] syncError) {
        // Pass 1: decide, under the lock.
        List<String[]> uploads = new ArrayList<>(); // [recipeId, path]
        int removed = 0;
        synchronized (RecipeStore.LOCK) {
            List<Recipe> all = RecipeStore.load(context);
            for (Recipe recipe : all) {
                String path = recipe.getImagePath();
                if (!hasFile(path)) {
                    // The photo was removed here: drop its URL so the removal
                    // syncs.
                    if ((path == null || path.isEmpty()) && recipe.getImageSyncedPath() != null) {
                        recipe.setImageUrl(null);
                        recipe.setImageSynced(null, null);
                        removed++;
                    }
                    continue;
                }
                // After an upload the image path and the synced path are equal; choosing a new
                // photo changes the path and queues it here.
                if (!path.equals(recipe.getImageSyncedPath())) {
                    uploads.add(new String[]{recipe.getId(), path});
                }
            }
            if (removed > 0) RecipeStore.saveSilently(context, all);
        }

        // Pass 2: upload with no lock held (network).
        String deviceId = PreferencesManager.getDeviceId(context);
        MediaType textType = MediaType.parse("text/plain");
        int uploaded = 0; // successes AND resolved outcomes (photo rejected)
        int failed = 0;
        String failureDetail = null; // last server error, shown to the user
        for (String[] pair : uploads) {
            File compressed = WalletImageStorage.compressForUpload(context, pair[1]);
            // If compression yields no file, the original is uploaded.
            File file = compressed != null ? compressed : new File(pair[1]);
            okhttp3.MultipartBody.Part part = okhttp3.MultipartBody.Part.createFormData(
                    "image", file.getName(),
                    RequestBody.create(MediaType.parse("image/*"), file));
            // A photo the server rejects for good has no URL and never will:
            // it counts as resolved so it is not uploaded anew every sync.
            boolean resolved;
            String url = null;
            try {
                retrofit2.Response<TodoUploadImageResponse> http = RetrofitClient.getMainApi()
                        .recipeUploadImage(RequestBody.create(textType, String.valueOf(linkId)),
                                RequestBody.create(textType, deviceId), part).execute();
                TodoUploadImageResponse r = http.body();
                if (r != null && r.isSuccess() && r.getUrl() != null) {
                    url = r.getUrl();
                    resolved = true;
                } else if (r != null && ("too_large".equals(r.getError())
                        || "not_an_image".equals(r.getError()))) {
                    // The recipe syncs without this photo.
                    resolved = true;
                } else {
                    failed++;
                    failureDetail = r != null ? r.getError() : "HTTP " + http.code();
                    resolved = false;
                }
            } catch (Exception e) {
                // A transport failure ends the whole photo phase: later photos wait for the next
                // sync, while URLs already recorded in this loop stay saved.
                syncError[0] = AppLanguage.str(R.string.photos_upload_failed);
                return -1;
            } finally {
                // Only the temporary compressed copy is deleted, never the recipe's own file.
                if (compressed != null) compressed.delete();
            }
            if (!resolved) continue;
            // Pass 3: record the URL — only if the photo hasn't changed.
            synchronized (RecipeStore.LOCK) {
                List<Recipe> all = RecipeStore.load(context);
                for (Recipe recipe : all) {
                    if (!pair[0].equals(recipe.getId())) continue;
                    if (pair[1].equals(recipe.getImagePath())) {
                        // The local file stays; it is now marked as uploaded.
                        recipe.setImageUrl(url);
                        // For a rejected photo url is null; the synced path still marks the file
                        // as handled, so it is not sent again.
                        recipe.setImageSynced(pair[1], url);
                        // Saved per photo, so each recorded upload survives a failure later in the
                        // loop.
                        RecipeStore.saveSilently(context, all);
                        uploaded++;
                    }
                    break;
                }
            }
        }
        if (failed > 0) {
            syncError[0] = AppLanguage.plural(R.plurals.photos_upload_failed_count, failed, failed, failureDetail);
        }
        // Uploads and dropped URLs both changed records that need pushing; 0 means no second
        // record pass.
        return uploaded + removed;
    }

    /**
     * Puts photos kept aside by linkLocally back on recipes that have neither
     * a photo URL nor a local photo; the other kept files are deleted.
     */
    private static boolean restoreKeptPhotos(Context context) {
        java.util.HashMap<String, String> kept = RecipeStore.getKeptPhotos(context);
        if (kept.isEmpty()) return false;
        synchronized (RecipeStore.LOCK) {
            List<Recipe> all = RecipeStore.load(context);
            java.util.Set<String> restored = new java.util.HashSet<>();
            boolean any = false;
            for (Recipe recipe : all) {
                String keptPath = kept.get(recipe.getId());
                if (keptPath == null || !hasFile(keptPath)) continue;
                // A recipe that already has a photo keeps it.
                boolean linkPhoto = (recipe.getImageUrl() != null && !recipe.getImageUrl().isEmpty())
                        || (recipe.getImagePath() != null && !recipe.getImagePath().isEmpty());
                if (linkPhoto) continue;
                // Restored as not yet uploaded, so it syncs as a new photo.
                recipe.setImagePath(keptPath);
                recipe.setImageSynced(null, null);
                restored.add(recipe.getId());
                any = true;
            }
            // Kept photos with no recipe to go back to are deleted.
            for (Map.Entry<String, String> e : kept.entrySet()) {
                if (!restored.contains(e.getKey())) {
                    // This also covers kept paths whose file is gone and recipes that already got
                    // a photo.
                    WalletImageStorage.delete(e.getValue());
                }
            }
            if (any) RecipeStore.saveSilently(context, all);
            // The kept set is always cleared, restored or not.
            RecipeStore.saveKeptPhotos(context, new java.util.HashMap<>());
            return any;
        }
    }

    /** Brings local photo files in line with the recipes' photo URLs. */
    private static boolean reconcileRemoteImages(Context context) {
        boolean localChanged = false;
        if (restoreKeptPhotos(context)) {
            localChanged = true;
            // This only schedules: the direct run queues behind the current one on the
            // single-thread executor, and the worker waits out its delay.
            requestSync(context); // publish the restored photos
        }
        Map<String, String> pending = new HashMap<>(); // recipeId -> url missing locally
        synchronized (RecipeStore.LOCK) {
            List<Recipe> all = RecipeStore.load(context);
            boolean cleared = false;
            for (Recipe recipe : all) {
                String path = recipe.getImagePath();
                String url = recipe.getImageUrl();
                boolean locallyUnsynced = hasFile(path) && !path.equals(recipe.getImageSyncedPath());
                boolean localRemoved = (path == null || path.isEmpty())
                        && recipe.getImageSyncedPath() != null;
                // Local changes still waiting for the upload phase are left alone.
                if (locallyUnsynced || localRemoved) continue;
                if (url == null || url.isEmpty()) {
                    // The link deleted the photo. Clear ONLY if the visible
                    // file is the synced one; anything else never uploaded
                    // and must survive.
                    if (path != null && !path.isEmpty() && path.equals(recipe.getImageSyncedPath())
                            && recipe.getImageSyncedUrl() != null) {
                        WalletImageStorage.delete(path);
                        recipe.setImagePath(null);
                        recipe.setImageSynced(null, null);
                        cleared = true;
                    }
                    continue;
                }
                // Already downloaded only if the file exists for this URL.
                if (hasFile(path) && url.equals(recipe.getImageSyncedUrl())) continue;
                pending.put(recipe.getId(), url);
            }
            if (cleared) {
                RecipeStore.saveSilently(context, all);
                localChanged = true;
            }
        }
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            String newPath = WalletImageStorage.downloadToInternalStorage(context, entry.getValue(), "recipe_images");
            if (newPath == null) continue; // retried next sync
            // Install ONLY if the recipe still shows this URL and has no newer
            // local photo; otherwise the download is discarded.
            boolean installed;
            synchronized (RecipeStore.LOCK) {
                List<Recipe> all = RecipeStore.load(context);
                boolean wanted = false;
                for (Recipe recipe : all) {
                    if (!entry.getKey().equals(recipe.getId())) continue;
                    String current = recipe.getImagePath();
                    if (entry.getValue().equals(recipe.getImageUrl())
                            && (!hasFile(current) || current.equals(recipe.getImageSyncedPath()))) {
                        // A path that is set but whose file is gone and isn't the synced one is
                        // just replaced, with no delete.
                        if (current != null && current.equals(recipe.getImageSyncedPath())) {
                            // The old synced file is replaced by the download.
                            WalletImageStorage.delete(current);
                        }
                        recipe.setImagePath(newPath);
                        // Downloaded == synced by construction.
                        recipe.setImageSynced(newPath, entry.getValue());
                        RecipeStore.saveSilently(context, all);
                        wanted = true;
                    }
                    break;
                }
                installed = wanted;
            }
            if (installed) {
                localChanged = true;
            } else {
                // A download no longer wanted is removed so unused files don't build up.
                WalletImageStorage.delete(newPath);
            }
        }
        return localChanged;
    }

    /** Result of one sync run. */
    public static class Result {
        public final List<ChangeNotice> notices = new ArrayList<>();
        public boolean removedFromLink;
        /** The sync actually failed (server error or unreachable). */
        public boolean failed;
        /** Local data changed (merges, photos) — reported whether or not a
            named notice exists, so the current screen always rebuilds. */
        boolean localChanged;
    }

    public static class ChangeNotice {
        public final int type;
        public final String byName;
        public final String title; // with icon
        public final String recipeId; // null for deletions and plan cleanings

        ChangeNotice(int type, String byName, Recipe recipe) {
            this.type = type;
            // A blank author name falls back to the generic member label.
            this.byName = byName != null && !byName.isEmpty() ? byName : AppLanguage.str(R.string.member);
            this.title = recipe.getIcon() + " " + recipe.getTitle();
            // A deletion opens the list, not a recipe that no longer exists.
            this.recipeId = type == TYPE_DELETED ? null : recipe.getId();
        }

        ChangeNotice(int type, String byName, MealPlanEntry entry) {
            this.type = type;
            this.byName = byName != null && !byName.isEmpty() ? byName : AppLanguage.str(R.string.member);
            this.title = "\uD83D\uDCC5 " + RecipeUtils.dayLabel(entry.getDate()) + ": "
                    + entry.getRecipeIcon() + " " + entry.getRecipeTitle();
            // A plan notice opens the planned recipe; only a cleared entry opens the list.
            this.recipeId = type == TYPE_PLAN_CLEARED ? null : entry.getRecipeId();
        }
    }

    /** Named, grouped notices (the plain member-left warning has no changes). */
    public static void postChangeNotifications(Context context, List<ChangeNotice> notices) {
        if (notices == null || notices.isEmpty()) return;
        // Five or more notices become one summary that names each author once.
        if (notices.size() > 4) {
            // One summary instead of a wall of notifications.
            java.util.Set<String> names = new java.util.LinkedHashSet<>();
            for (ChangeNotice notice : notices) names.add(notice.byName);
            postSimpleNotification(context, "recipe_sync_summary".hashCode(),
                    AppLanguage.str(R.string.recipe_sync_summary_title),
                    AppLanguage.str(R.string.sync_changes_summary,
                            android.text.TextUtils.join(AppLanguage.str(R.string.list_separator), names), notices.size()));
            return;
        }
        for (ChangeNotice notice : notices) {
            int titleRes;
            switch (notice.type) {
                case TYPE_ADDED: titleRes = R.string.recipe_change_added; break;
                case TYPE_EDITED: titleRes = R.string.recipe_change_edited; break;
                case TYPE_PLAN_SET: titleRes = R.string.recipe_change_plan_set; break;
                case TYPE_PLAN_CLEARED: titleRes = R.string.recipe_change_plan_cleared; break;
                default: titleRes = R.string.recipe_change_deleted; break;
            }
            // A nanotime, so two changes to the same recipe in one batch don't
            // end up as one notification id.
            post(context, ("recipe_" + notice.title + notice.type + System.nanoTime()).hashCode(), notice.recipeId,
                    AppLanguage.str(titleRes, notice.byName), notice.title);
        }
    }

    public static void onMemberLeft(Context context, String memberName, int membersLeft) {
        if (membersLeft > 0) {
            RecipeStore.setMembers(context, membersLeft);
        }
        String name = memberName != null && !memberName.isEmpty() ? memberName
                : AppLanguage.str(R.string.member);
        String body;
        if (membersLeft <= 1) {
            body = AppLanguage.str(R.string.recipe_last_member);
        } else {
            // One member is left out of the count: membersLeft 3 uses the plural form for 2.
            body = AppLanguage.plural(R.plurals.recipe_members_remaining, membersLeft - 1, membersLeft - 1);
        }
        // One id per name, so repeated notices for the same name replace each other.
        postSimpleNotification(context, ("recipe_member_left_" + name).hashCode(),
                AppLanguage.str(R.string.recipe_member_left_title, name), body);
        fireChanged();
    }

    private static void postSimpleNotification(Context context, int id, String title, String text) {
        post(context, id, null, title, text);
    }

    /** @param recipeId opens this recipe; null opens the recipe list. */
    private static void post(Context context, int id, String recipeId, String title, String text) {
        // Without the notification permission nothing is posted and nothing fails.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Creating a channel that already exists adds no second one, so this runs on every
            // post.
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, AppLanguage.str(R.string.channel_recipe_updates), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("widget_target", "recipes");
        if (recipeId != null) intent.putExtra("widget_task_id", recipeId);
        // The notification id is also the request code, so each notification keeps its own extras;
        // FLAG_UPDATE_CURRENT refreshes them when an id repeats.
        PendingIntent pending = PendingIntent.getActivity(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("\u200F" + title)
                .setContentText("\u200F" + text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText("\u200F" + text))
                .setAutoCancel(true)
                .setContentIntent(pending);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
