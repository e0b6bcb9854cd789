package com.io.iousd.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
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
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.TodoUploadImageResponse;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

// Shared wallet sync.
//
// Every linked device keeps its wallet locally and exchanges changes with the server:
// local edits are pushed, then the server's changes since the last sync are applied.
//
// How one sync round decides what to do
//  Keep a "memory" of the content the last sync agreed on (record id -> content hash).
//    record differs from the memory -> push it;
//    record in the memory but gone locally -> push the deletion;
//    server change for a record unchanged since the last sync -> apply it locally;
//    server change for a record edited locally meanwhile -> skip it, our push carries our side.
//
// Network calls run off the main thread; local merges run under
// PreferencesManager.WALLET_LOCK so the UI never sees a half-applied merge.
@SuppressWarnings({"unchecked", "rawtypes"})
public final class WalletSyncEngine {

    private static final String CHANNEL_ID = "wallet_updates";

    public static final int TYPE_ADDED = 0;
    public static final int TYPE_EDITED = 1;
    public static final int TYPE_DELETED = 2;

    // Upper bound of rounds in one sync, so it can never loop forever.
    private static final int MAX_ROUNDS = 500;
    // Max wallet records pushed per cloud call; the rest goes in further rounds.
    private static final int PUSH_BATCH = 100;

    // Local-only fields that never leave the device and never participate in diffing.
    // ("image_url" stays OUT of this set: it syncs, so a photo added on one phone
    // reaches the others.)
    // sync_* = attribution metadata the server sets (who created / last changed a record);
    // it arrives with the server's records and is never pushed.
    private static final Set<String> LOCAL_ONLY_KEYS = new HashSet<>(Arrays.asList(
            "id", "image_path", "image_synced_path", "image_synced_url",
            "linked_fuel_record_id", "recurring_template_id",
            "notify_enabled", "notify_hour", "notify_minute",
            "sync_created_by", "sync_created_by_name",
            "sync_updated_by", "sync_updated_by_name"));

    // One shared Gson for all serialization and hashing.
    private static final Gson GSON = new Gson();

    // Serializes record rounds between the WorkManager worker and the direct executor, which can
    // both call syncBlocking at the same time.
    private static final Object SYNC_LOCK = new Object();
    // Photo work holds its own lock, so slow uploads and downloads don't hold SYNC_LOCK.
    private static final Object IMAGE_LOCK = new Object();

    private WalletSyncEngine() {}

    public static boolean isLinked(Context context) {
        return PreferencesManager.getWalletLinkId(context) > 0;
    }

    // ---------- Triggering ----------
    //
    // Every trigger enqueues a delayed one-time work request (a newer one replaces the
    // pending one, so a burst of edits shares one call) and schedules a direct sync on
    // a background thread of this process. Besides that, a periodic work runs every 15 minutes.

    // A record was locally changed: mirror it to the cloud shortly.
    public static void onLocalWalletChanged(Context context) {
        if (!isLinked(context)) return;
        enqueue(context, 10L);
        // Edits wait 300 ms, so a quick series of saves ends up in one direct sync.
        scheduleDirectSync(context, 300L);
    }

    // Explicit sync request: the direct sync starts right away.
    public static void requestSync(Context context) {
        if (!isLinked(context)) return;
        enqueue(context, 10L);
        scheduleDirectSync(context, 0L);
    }

    // Direct sync inside this process, without waiting for the OS to schedule the background work.
    private static final Runnable DIRECT_SYNC = () -> {
        Context ctx = WalletSyncEngine.directContext;
        if (ctx == null) return;
        WalletSyncEngine.DIRECT_EXECUTOR.execute(() -> {
            Result r = syncBlocking(ctx, true);
            postChangeNotifications(ctx, r.notices);
        });
    };
    // A single thread, so direct syncs from this process never overlap each other.
    private static final ExecutorService DIRECT_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static volatile Context directContext;

    private static void scheduleDirectSync(Context context, long delayMs) {
        directContext = context.getApplicationContext();
        // Only the latest pending run is kept. The runnable reads directContext when it runs, so
        // it uses the context from the last trigger.
        MAIN_HANDLER.removeCallbacks(DIRECT_SYNC);   // newest trigger wins, same as the work queue
        MAIN_HANDLER.postDelayed(DIRECT_SYNC, delayMs);
    }

    private static void enqueue(Context context, long delaySeconds) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(WalletSyncWorker.class)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build();
        // REPLACE: a newer trigger supersedes an older pending one.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    private static final String PERIODIC_WORK_NAME = "wallet_sync_periodic";
    private static final String WORK_NAME = "wallet_sync_now";

    public static void schedulePeriodic(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(WalletSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .build();
        // KEEP leaves an existing periodic schedule running, so calling this on every start does
        // not reset the 15-minute timer.
        WorkManager.getInstance(context.getApplicationContext()).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    // ---------- UI notification: the wallet may have changed ----------

    private static volatile Runnable changeListener;

    // Registered by the wallet screen; sync merges save silently, so this
    // listener is how the screen learns about them.
    public static void setOnWalletChangedListener(Runnable listener) {
        changeListener = listener;
    }

    // Notifies the listener on the main thread; may be called from any thread.
    private static void fireChanged() {
        Runnable l = changeListener;
        if (l != null) new Handler(Looper.getMainLooper()).post(l);
    }

    // ---------- Linking / unlinking ----------

    // Local side of joining a wallet, done under PreferencesManager.WALLET_LOCK.
    // With discardRecords the current records are removed (their photo files are remembered,
    // so restoreKeptPhotos can reattach them to the same records arriving from the server).
    // Otherwise the records are kept and their photo links reset, so the photos are
    // uploaded to the new wallet.
    public static void linkLocally(Context context, int id, String name, boolean discardRecords, boolean adoptFirstSync) {
        synchronized (PreferencesManager.WALLET_LOCK) {
            if (discardRecords) {
                java.util.HashMap<String, String> kept = new java.util.HashMap<>();
                for (WalletRecord r : PreferencesManager.loadWalletRecords(context)) {
                    // Planned-payment alarms of the removed records are cancelled.
                    PlannedItemAlarmScheduler.cancel(context, r.getId());
                    // Only records with an id and a photo file that exists are remembered for
                    // restoreKeptPhotos.
                    if (r.getId() != null && hasFile(r.getImagePath())) {
                        kept.put(r.getId(), r.getImagePath());
                    }
                }
                // Saved even when empty, replacing any older kept photos.
                PreferencesManager.saveWalletKeptPhotos(context, kept);
                PreferencesManager.saveWalletRecordsSilently(context, new ArrayList<>());
            } else {
                ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
                for (WalletRecord record : records) {
                    // Clearing both the link and the synced markers makes uploadPendingImages
                    // treat every existing file as not yet uploaded.
                    record.setImageUrl(null);
                    record.setImageSynced(null, null);
                }
                PreferencesManager.saveWalletRecordsSilently(context, records);
            }
            PreferencesManager.setWalletLink(context, id, name);
            // Adoption is armed only when the records are kept.
            PreferencesManager.setWalletLinkAdoptPending(context, adoptFirstSync && !discardRecords);
        }
        requestSync(context);
    }

    // Only clears the local link state and cancels the pending one-time sync work.
    public static void unlinkLocally(Context context) {
        // The periodic work stays scheduled; syncBlocking returns at once while no link id is
        // stored.
        PreferencesManager.clearWalletLink(context);
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
    }

    // ---------- Sync ----------

    public static class Result {
        /**
         * Notices pile up over all rounds of one syncBlocking call.
         */
        public final List<ChangeNotice> notices = new ArrayList<>();
        public boolean failed;
        public boolean removedFromLink;
        boolean localChanged;
    }

    public static class ChangeNotice {
        public final int type;
        public final String byName;
        public final String recordType; // income / expense / savings - decides the word in the notification
        public final String title;
        public final String amountText;
        public final String category;

        ChangeNotice(int type, String byName, WalletRecord r) {
            this.type = type;
            // An empty or missing name falls back to the generic member word.
            this.byName = byName == null || byName.isEmpty() ? AppLanguage.str(R.string.member) : byName;
            this.recordType = r.getType();
            this.title = r.getDisplayTitle();
            this.amountText = amountText(r);
            this.category = r.getCategory();
        }
    }

    // Runs a full sync on the calling thread; result.failed is set when it fails
    // (local records are kept and go out with the next run).
    public static Result syncBlocking(Context context, boolean includePhotos) {
        Result result = new Result();
        int linkId = PreferencesManager.getWalletLinkId(context);
        // Returns an empty, not failed result while unlinked. The periodic work stays scheduled
        // after unlink and ends up here.
        if (linkId <= 0) return result;

        // A one-slot array, so helpers can return a status code and still hand back the
        // user-facing error text.
        String[] errorBox = new String[1];

        // ---- Part 1: records ----
        int recordsStatus;
        // The first pull after joining (no since yet) stays silent.
        boolean firstSync;
        synchronized (SYNC_LOCK) {
            String sinceBeforeRun = PreferencesManager.getWalletLinkSince(context);
            // Read before any round runs. A sync that starts with an empty since stays silent for
            // all its rounds, including the photo re-sync.
            firstSync = sinceBeforeRun == null || sinceBeforeRun.isEmpty();
            recordsStatus = syncRecordsUntilDone(context, linkId, result, errorBox);
        }

        // ---- Part 2: photos (under its own lock) ----
        if (recordsStatus == ROUND_DONE && includePhotos) {
            synchronized (IMAGE_LOCK) {
                int uploaded = uploadPendingImages(context, linkId, errorBox);
                if (uploaded < 0) {
                    recordsStatus = ROUND_FAILED;
                } else {
                    if (uploaded > 0) {
                        // New cloud photo links go out in this run.
                        synchronized (SYNC_LOCK) {
                            // Uploads changed image_url on records, so their hashes differ from
                            // the memory; this second pass pushes the new links.
                            recordsStatus = syncRecordsUntilDone(context, linkId, result, errorBox);
                        }
                    }
                    // Download the others' photos only after a clean record sync.
                    if (recordsStatus == ROUND_DONE && reconcileRemoteImages(context)) {
                        result.localChanged = true;
                    }
                    // A failed photo upload makes the run fail.
                    if (recordsStatus == ROUND_DONE && errorBox[0] != null) recordsStatus = ROUND_FAILED;
                }
            }
        }

        // ---- Part 3: the vehicle board rides on the wallet link while no fuel link exists ----
        if (recordsStatus == ROUND_DONE && VehicleSyncEngine.usesWalletLink(context)) {
            String vehicleError = VehicleSyncEngine.syncBlocking(context, linkId, false);
            if (vehicleError != null) { errorBox[0] = vehicleError; recordsStatus = ROUND_FAILED; }
        }

        // ROUND_STOP (status 3) saves no sync status; the unlink has already handled the state.
        if (recordsStatus == ROUND_FAILED) {
            result.failed = true;
            PreferencesManager.saveWalletSyncStatus(context, false, errorBox[0]);
        } else if (recordsStatus == ROUND_DONE) {
            PreferencesManager.saveWalletSyncStatus(context, true, null);
        }

        // First sync after joining: the existing records arrive without notifications.
        if (firstSync) result.notices.clear();

        if (result.localChanged) fireChanged();
        return result;
    }

    // Result of one push+pull round: done, more (batch full or adoption round), failed,
    // or stop (link gone).
    private static final int ROUND_DONE = 0;
    private static final int ROUND_MORE = 1;
    private static final int ROUND_FAILED = 2;
    private static final int ROUND_STOP = 3; // left wallet: stop, unlink already done

    private static int syncRecordsUntilDone(Context context, int linkId, Result result, String[] errorBox) {
        for (int round = 0; round < MAX_ROUNDS; round++) {
            int status = syncRecordsRound(context, linkId, result, errorBox);
            if (status != ROUND_MORE) return status;
        }
        // Hitting MAX_ROUNDS still reports done. Unsent records are not in the memory, so the next
        // sync picks them up.
        return ROUND_DONE;
    }

    private static int syncRecordsRound(Context context, int linkId, Result result, String[] errorBox) {
        String since = PreferencesManager.getWalletLinkSince(context);
        java.util.HashMap<String, String> snapshot = PreferencesManager.getWalletLinkSnapshot(context);
        // Adoption round: pushes nothing, applies the server's records without the
        // baseline check and is followed by one more round.
        boolean adoptPending = PreferencesManager.isWalletLinkAdoptPending(context);

        // ---- Local scan under the lock: changed records and deletions to push ----
        LinkedHashMap<String, String> changedHashes = new LinkedHashMap<>(); // id -> content hash sent
        Set<String> sentRemovedIds = new HashSet<>();
        List<WalletSyncPushRecord> pushed = new ArrayList<>();
        boolean hasMore;
        synchronized (PreferencesManager.WALLET_LOCK) {
            ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
            boolean regenerated = false;
            for (WalletRecord r : records) {
                if (r.getId() == null || r.getId().isEmpty()) regenerated = true;
            }
            if (regenerated) PreferencesManager.saveWalletRecordsSilently(context, records);

            Set<String> currentIds = new HashSet<>();
            hasMore = false;
            for (WalletRecord r : records) {
                currentIds.add(r.getId());
                String hash = hashOf(r);
                if (hash.equals(snapshot.get(r.getId()))) continue; // unchanged since last sync
                // The batch check comes before changedHashes.put, so records left for the next
                // round stay out of the memory update and are found again by the next diff.
                if (pushed.size() >= PUSH_BATCH) {
                    hasMore = true; // batch full: rest goes next round
                    continue;
                }
                changedHashes.put(r.getId(), hash);
                pushed.add(new WalletSyncPushRecord(r.getId(), false, syncedData(r)));
            }
            for (String removedId : snapshot.keySet()) {
                if (!currentIds.contains(removedId)) {
                    if (pushed.size() >= PUSH_BATCH) {
                        hasMore = true;
                        continue;
                    }
                    sentRemovedIds.add(removedId);
                    pushed.add(new WalletSyncPushRecord(removedId, true, null));
                }
            }
        }
        // The adoption round only pulls.
        if (adoptPending) {
            pushed.clear();
            changedHashes.clear();
            sentRemovedIds.clear();
            hasMore = false;
        }

        // ---- Network (no locks held) ----
        WalletSyncResponse resp;
        String memberId = PreferencesManager.getDeviceId(context);
        try {
            retrofit2.Response<WalletSyncResponse> httpResp = RetrofitClient.getMainApi().walletSync(
                    linkId,
                    memberId,
                    PreferencesManager.getDeviceDisplayName(context),
                    since == null ? "" : since,
                    GSON.toJson(pushed)).execute();
            resp = httpResp.body();
            if (!httpResp.isSuccessful() || resp == null) {
                errorBox[0] = AppLanguage.str(R.string.wallet_server_error_http, httpResp.code());
                return ROUND_FAILED;
            }
        } catch (Exception e) {
            errorBox[0] = AppLanguage.str(R.string.server_unreachable);
            return ROUND_FAILED;
        }
        if (!resp.isSuccess()) {
            if ("not_a_member".equals(resp.getError())) {
                // This member was removed from the wallet: drop the link locally.
                unlinkLocally(context);
                result.removedFromLink = true;
                // A fixed notification id, so repeated removals replace one notification and do
                // not stack.
                postSimpleNotification(context, "wallet_link_ended".hashCode(),
                        AppLanguage.str(R.string.wallet_link_ended_title),
                        AppLanguage.str(R.string.wallet_link_ended_body));
                fireChanged();
                return ROUND_STOP;
            }
            errorBox[0] = "premium_required".equals(resp.getError())
                    ? AppLanguage.str(R.string.wallet_premium_required)
                    : AppLanguage.str(R.string.server_error_code, resp.getError());
            return ROUND_FAILED;
        }

        // Link changed while our HTTP call flew: this response belongs to the old
        // wallet and must not be merged.
        if (PreferencesManager.getWalletLinkId(context) != linkId) return ROUND_STOP;

        // ---- Apply the server's answer under the lock ----
        boolean localChanged = false;
        synchronized (PreferencesManager.WALLET_LOCK) {
            ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
            Map<String, Integer> indexById = new HashMap<>();
            for (int i = 0; i < records.size(); i++) indexById.put(records.get(i).getId(), i);

            // A local edit that raced our network call is NOT covered by the new memory -
            // it goes back into the next round's diff.
            java.util.HashMap<String, String> newSnapshot = new java.util.HashMap<>(snapshot);
            for (Map.Entry<String, String> sent : changedHashes.entrySet()) {
                Integer idx = indexById.get(sent.getKey());
                // The memory is advanced only if the record still hashes to what was sent; if the
                // user edited it during the HTTP call, the old memory stays and the edit is pushed
                // next round.
                if (idx != null && hashOf(records.get(idx)).equals(sent.getValue())) {
                    newSnapshot.put(sent.getKey(), sent.getValue());
                }
            }
            for (String removedId : sentRemovedIds) {
                // A deletion is dropped from the memory only if the id is still absent locally, so
                // a record re-created under the same id during the call is still pushed.
                if (!indexById.containsKey(removedId)) newSnapshot.remove(removedId);
            }

            List<WalletRecord> toDelete = new ArrayList<>();
            List<WalletSyncResponse.RecordDto> changed = resp.getRecords() != null ? resp.getRecords() : new ArrayList<>();
            for (WalletSyncResponse.RecordDto dto : changed) {
                String id = dto.getClientId();
                // Server rows for ids deleted in this round are ignored; the memory already forgot
                // them above.
                if (id == null || sentRemovedIds.contains(id)) continue; // we just deleted this record
                Integer idx = indexById.get(id);
                WalletRecord local = idx != null ? records.get(idx) : null;
                // The baseline is the content we sent in this round, or else the last synced content.
                String baseline = changedHashes.containsKey(id) ? changedHashes.get(id) : snapshot.get(id);
                // Outside adoption, a server change is skipped when the local content no longer
                // matches the baseline. A record that is absent locally and absent from the memory
                // matches too (both null), so it is added.
                if (!adoptPending
                        && !java.util.Objects.equals(local != null ? hashOf(local) : null, baseline)) {
                    continue; // edited locally meanwhile - the next push carries our side
                }

                // Changes this device made itself come back from the server; they are applied but
                // produce no notice.
                boolean fromMe = memberId.equals(dto.getUpdatedBy());
                if (dto.isDeleted()) {
                    newSnapshot.remove(id);
                    // A server deletion of a record we do not have only updates the memory.
                    if (local == null) continue;
                    toDelete.add(local);
                    PlannedItemAlarmScheduler.cancel(context, local.getId());
                    WalletImageStorage.delete(local.getImagePath());
                    if (!fromMe) result.notices.add(new ChangeNotice(TYPE_DELETED, dto.getUpdatedByName(), local));
                } else {
                    WalletRecord merged = merge(local, id, dto.getData());
                    merged.setSyncAttribution(dto.getCreatedBy(), dto.getCreatedByName(),
                            dto.getUpdatedBy(), dto.getUpdatedByName());
                    // Adoption: a kept record that already has a photo on the server drops its
                    // local photo; the server's one is downloaded instead.
                    if (adoptPending && local != null) {
                        // Only during adoption, and only for kept records: the server's photo
                        // replaces the local one, and the local file is deleted.
                        String serverUrl = merged.getImageUrl();
                        if (serverUrl != null && !serverUrl.isEmpty()) {
                            WalletImageStorage.delete(merged.getImagePath());
                            merged.setImagePath(null);
                            merged.setImageSynced(null, null);
                        }
                    }
                    String mergedHash = hashOf(merged);
                    if (local == null) {
                        records.add(merged);
                        // Indexing the new record means a second row for the same id in this
                        // response replaces it and does not add a duplicate.
                        indexById.put(id, records.size() - 1);
                        if (!fromMe) result.notices.add(new ChangeNotice(TYPE_ADDED, dto.getUpdatedByName(), merged));
                    } else {
                        records.set(idx, merged);
                        if (!fromMe && !contentHash(merged).equals(contentHash(local))) {
                            result.notices.add(new ChangeNotice(TYPE_EDITED, dto.getUpdatedByName(), merged));
                        }
                        // A planned record that is no longer pending needs no reminder.
                        if (Boolean.TRUE.equals(local.getPending())
                                && !Boolean.TRUE.equals(merged.getPending())) {
                            PlannedItemAlarmScheduler.cancel(context, id);
                        }
                    }
                    // The memory takes the merged hash, so the next round does not see the
                    // server's content as a local edit and push it straight back.
                    newSnapshot.put(id, mergedHash);
                    // Categories arriving from other devices are added to the local category
                    // lists.
                    if (merged.getType() != null && merged.getCategory() != null
                            && !merged.getCategory().isEmpty()) {
                        PreferencesManager.addCategoryIfNew(context, merged.getType(), merged.getCategory());
                    }
                    if (merged.getFundCategory() != null && !merged.getFundCategory().isEmpty()) {
                        PreferencesManager.addCategoryIfNew(context, "savings", merged.getFundCategory());
                    }
                }
                localChanged = true;
            }
            // Deleted records are removed after the loop, so the positions in indexById stay valid
            // while the loop runs.
            records.removeAll(toDelete);
            if (localChanged) {
                // Saved silently; the screen is told via fireChanged() below.
                PreferencesManager.saveWalletRecordsSilently(context, records);
            }

            // The new memory and since are saved on every successful round.
            PreferencesManager.saveWalletLinkSyncState(context, resp.getNextSince(), newSnapshot);

            if (resp.getMembers() != null) {
                PreferencesManager.setWalletLinkMembers(context, resp.getMembers());
            }
            if (adoptPending) {
                PreferencesManager.setWalletLinkAdoptPending(context, false);
            }
        }

        if (localChanged) {
            result.localChanged = true;
            fireChanged();
        }
        // After the adoption round one more round pushes the kept records.
        return (hasMore || adoptPending) ? ROUND_MORE : ROUND_DONE;
    }

    // Local changes not yet delivered to the cloud, computed the same way pushes are
    // (same snapshot memory as syncRecordsRound).
    public static int countPendingChanges(Context context) {
        java.util.HashMap<String, String> snapshot = PreferencesManager.getWalletLinkSnapshot(context);
        ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
        int pending = 0;
        Set<String> currentIds = new HashSet<>();
        for (WalletRecord r : records) {
            // A null id goes into currentIds too; it never matches a memory key, so no false
            // deletion is counted.
            currentIds.add(r.getId());
            // A record without an id always counts as pending. This reads without WALLET_LOCK, so
            // the count is a snapshot for display.
            if (r.getId() == null || !hashOf(r).equals(snapshot.get(r.getId()))) pending++;
        }
        for (String removedId : snapshot.keySet()) {
            if (!currentIds.contains(removedId)) pending++;
        }
        return pending;
    }

    private static boolean hasFile(String path) {
        return path != null && !path.isEmpty() && new File(path).exists();
    }

    // ---------- Photos ----------
    //
    // Records keep the local file in image_path and the cloud link in image_url;
    // image_synced_path / image_synced_url remember which file and link were last synced.

    // Returns how many records changed (cleared photo links plus uploads), or -1 on failure.
    private static int uploadPendingImages(Context context, int linkId, String[] errorBox) {
        // The path is captured at scan time; an upload is accepted later only if the record still
        // points at this same path.
        List<String[]> pending = new ArrayList<>(); // {id, localPathAtStart}
        int cleared = 0;
        synchronized (PreferencesManager.WALLET_LOCK) {
            ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
            for (WalletRecord r : records) {
                String path = r.getImagePath();
                if (hasFile(path)) {
                    // A local file not yet synced goes up.
                    if (!path.equals(r.getImageSyncedPath())) {
                        pending.add(new String[]{r.getId(), path});
                    }
                } else if ((path == null || path.isEmpty()) && r.getImageSyncedPath() != null) {
                    // The synced photo was removed locally: its link is dropped too.
                    r.setImageUrl(null);
                    r.setImageSynced(null, null);
                    cleared++;
                }
            }
            if (cleared > 0) PreferencesManager.saveWalletRecordsSilently(context, records);
        }

        // Cleared links count as changes, so a run with only removals still triggers the follow-up
        // record round.
        int uploaded = cleared;
        int failed = 0;
        String lastError = null;
        String member = PreferencesManager.getDeviceId(context);
        MediaType textType = MediaType.parse("text/plain");
        for (String[] job : pending) {
            // The local file stays untouched, only the uploaded copy is compressed.
            File compressed = WalletImageStorage.compressForUpload(context, job[1]);
            // When compression returns nothing, the original file is uploaded.
            File upload = compressed != null ? compressed : new File(job[1]);
            MultipartBody.Part part = MultipartBody.Part.createFormData("image", upload.getName(),
                    RequestBody.create(MediaType.parse("image/*"), upload));
            String url = null;
            try {
                retrofit2.Response<TodoUploadImageResponse> httpResp = RetrofitClient.getMainApi().walletUploadImage(
                        RequestBody.create(textType, String.valueOf(linkId)),
                        RequestBody.create(textType, member),
                        part).execute();
                TodoUploadImageResponse resp = httpResp.body();
                if (resp != null && resp.isSuccess() && resp.getUrl() != null) {
                    url = resp.getUrl();
                } else if (resp != null && ("too_large".equals(resp.getError()) || "not_an_image".equals(resp.getError()))) {
                    // The server rejects this file for good: it is marked synced without a link,
                    // so it is not retried; the record keeps its local photo.
                } else {
                    // Other server failures skip only this photo; its path stays unsynced and is
                    // retried in a later run.
                    failed++;
                    lastError = resp != null ? resp.getError() : "HTTP " + httpResp.code();
                    continue;
                }
            } catch (Exception e) {
                errorBox[0] = AppLanguage.str(R.string.photos_upload_failed);
                return -1;
            } finally {
                // Runs on every exit, including continue and return, so no temporary compressed
                // file is left behind.
                if (compressed != null) compressed.delete();
            }

            // Only mark done if the record still shows the uploaded file.
            synchronized (PreferencesManager.WALLET_LOCK) {
                ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
                for (WalletRecord r : records) {
                    if (!job[0].equals(r.getId())) continue;
                    // A photo replaced or removed during the upload is not marked; the new file is
                    // found as pending next run.
                    if (job[1].equals(r.getImagePath())) {
                        r.setImageUrl(url);
                        r.setImageSynced(job[1], url);
                        PreferencesManager.saveWalletRecordsSilently(context, records);
                        uploaded++;
                    }
                    break;
                }
            }

        }
        if (failed > 0) {
            errorBox[0] = AppLanguage.plural(R.plurals.photos_upload_failed_count, failed, failed, lastError);
        }
        return uploaded;
    }

    // Photos still waiting for a cloud link on this device.
    public static int countPendingPhotos(Context context) {
        int pending = 0;
        for (WalletRecord r : PreferencesManager.loadWalletRecords(context)) {
            // Counts the same condition uploadPendingImages uses to pick files to upload.
            if (hasFile(r.getImagePath()) && !r.getImagePath().equals(r.getImageSyncedPath())) pending++;
        }
        return pending;
    }

    // Reattaches photo files remembered by linkLocally to records with the same id that
    // have neither a cloud link nor a local photo; the remaining kept files are deleted.
    private static boolean restoreKeptPhotos(Context context) {
        HashMap<String, String> keptPhotos = PreferencesManager.getWalletKeptPhotos(context);
        // With nothing kept, no lock is taken and nothing is written.
        if (keptPhotos.isEmpty()) return false;
        synchronized (PreferencesManager.WALLET_LOCK) {
            ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
            Set<String> restoredIds = new HashSet<>();
            boolean restored = false;
            for (WalletRecord r : records) {
                String keptPath = keptPhotos.get(r.getId());
                if (keptPath != null && hasFile(keptPath)) {
                    boolean hasUrl = r.getImageUrl() != null && !r.getImageUrl().isEmpty();
                    boolean hasPath = r.getImagePath() != null && !r.getImagePath().isEmpty();
                    // A kept file is reattached only when the server record brought neither a link
                    // nor a path; otherwise the server's photo wins.
                    if (!hasUrl && !hasPath) {
                        r.setImagePath(keptPath);
                        r.setImageSynced(null, null);
                        restoredIds.add(r.getId());
                        restored = true;
                    }
                }
            }
            for (Map.Entry<String, String> entry : keptPhotos.entrySet()) {
                if (!restoredIds.contains(entry.getKey())) {
                    // Files that were not reattached are deleted, and the kept map is emptied
                    // below, so each file gets one chance.
                    WalletImageStorage.delete(entry.getValue());
                }
            }
            if (restored) PreferencesManager.saveWalletRecordsSilently(context, records);
            PreferencesManager.saveWalletKeptPhotos(context, new HashMap<>());
            return restored;
        }
    }

    // Brings local photo files in line with the records' cloud links: restores kept photos,
    // drops local copies whose link was removed and downloads new or changed cloud photos.
    private static boolean reconcileRemoteImages(Context context) {
        java.util.Map<String, String> toDownload = new java.util.HashMap<>(); // record id -> cloud url seen
        boolean changed = false;

        // Restored photos still have to be uploaded: request another sync.
        if (restoreKeptPhotos(context)) { changed = true; requestSync(context); }
        synchronized (PreferencesManager.WALLET_LOCK) {
            ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
            boolean cleared = false;
            for (WalletRecord r : records) {
                String path = r.getImagePath();
                String url = r.getImageUrl();
                // A local file that has not been uploaded yet, or a photo removed on purpose,
                // belongs to the upload side. Downloading here would overwrite the user's change.
                boolean localInProgress = hasFile(path) && !path.equals(r.getImageSyncedPath());
                boolean deliberatelyDropped = (path == null || path.isEmpty()) && r.getImageSyncedPath() != null;

                if (localInProgress || deliberatelyDropped) continue; // upload side owns this record
                if (url == null) {
                    // The cloud link was removed: the local copy of the synced photo goes too.
                    if (path != null && !path.isEmpty() && path.equals(r.getImageSyncedPath())
                            && r.getImageSyncedUrl() != null) {
                        WalletImageStorage.delete(path);
                        r.setImagePath(null);
                        r.setImageSynced(null, null);
                        cleared = true;
                    }
                    continue;
                }
                // A file already on disk for this exact link needs no download.
                if (hasFile(path) && url.equals(r.getImageSyncedUrl())) continue; // already in sync
                toDownload.put(r.getId(), url);
            }
            if (cleared) {
                PreferencesManager.saveWalletRecordsSilently(context, records);
                changed = true;
            }
        }

        for (java.util.Map.Entry<String, String> job : toDownload.entrySet()) {
            // Downloads run outside the lock, so the record is checked again afterwards.
            String localPath = WalletImageStorage.downloadToInternalStorage(context, job.getValue());
            if (localPath == null) continue; // failed: next sync run will try again

            boolean adopted;
            synchronized (PreferencesManager.WALLET_LOCK) {
                ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
                adopted = false;
                for (WalletRecord r : records) {
                    if (!job.getKey().equals(r.getId())) continue;
                    String currentPath = r.getImagePath();
                    // Adopt only if the record still carries the fetched link and has no
                    // unsynced local photo.
                    if (job.getValue().equals(r.getImageUrl())
                            && (!hasFile(currentPath) || currentPath.equals(r.getImageSyncedPath()))) {
                        // The previously synced copy is replaced.
                        if (currentPath != null && currentPath.equals(r.getImageSyncedPath())) {
                            WalletImageStorage.delete(currentPath);
                        }
                        r.setImagePath(localPath);
                        r.setImageSynced(localPath, job.getValue());
                        PreferencesManager.saveWalletRecordsSilently(context, records);
                        adopted = true;
                    }
                    break;
                }
            }

            if (adopted) {
                changed = true;
            } else {
                // The record disappeared or changed meanwhile - the downloaded file is not needed.
                WalletImageStorage.delete(localPath);
            }
        }
        return changed;
    }

    // ---------- Helpers ----------

    private static JsonObject syncedData(WalletRecord record) {
        // The record id is stripped here because it travels separately in WalletSyncPushRecord.
        JsonObject obj = GSON.toJsonTree(record).getAsJsonObject();
        for (String key : LOCAL_ONLY_KEYS) obj.remove(key);
        return obj;
    }

    // Local-only fields come from the local record, all other fields from the server's data.
    private static WalletRecord merge(@Nullable WalletRecord local, String id, JsonObject serverData) {
        JsonObject merged = new JsonObject();
        if (local != null) {
            for (Map.Entry<String, JsonElement> entry : GSON.toJsonTree(local).getAsJsonObject().entrySet()) {
                if (LOCAL_ONLY_KEYS.contains(entry.getKey())) merged.add(entry.getKey(), entry.getValue());
            }
        }
        if (serverData != null) {
            for (Map.Entry<String, JsonElement> entry : serverData.entrySet()) {
                // Server data can never overwrite local-only fields, even if the server sends
                // them.
                if (!LOCAL_ONLY_KEYS.contains(entry.getKey())) merged.add(entry.getKey(), entry.getValue());
            }
        }
        WalletRecord rec = GSON.fromJson(merged, WalletRecord.class);
        // "id" is local-only, so a new record would have none from the merge; it is set from the
        // server's client id.
        rec.setId(id);
        return rec;
    }

    private static String contentHash(WalletRecord record) {
        JsonObject data = syncedData(record);
        // Used only for edit notices: a change to the photo link alone produces no "edited"
        // notice, but it still changes hashOf and so syncs.
        data.remove("image_url"); // a changed photo link alone is not reported as an edit
        return md5(GSON.toJson(data));
    }

    private static String hashOf(WalletRecord record) {
        return md5(GSON.toJson(syncedData(record)));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If MD5 is unavailable, the JSON itself serves as the hash. Comparisons stay
            // consistent as long as every hash comes from the same path.
            return text;
        }
    }

    private static String amountText(WalletRecord r) {
        String converted = WalletAdapter.secondaryLlText(r);
        return WalletAdapter.mainUsdText(r) + (converted.isEmpty() ? "" : " (" + converted + ")");
    }

    // ---------- Notifications ----------

    // More than 4 changes are collapsed into one summary notification.
    public static void postChangeNotifications(Context context, List<ChangeNotice> notices) {
        if (notices == null || notices.isEmpty()) return;
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Creating an existing channel again is allowed; it also updates the channel name to
            // the current language.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_wallet_updates), NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }

        if (notices.size() > 4) {
            Set<String> names = new java.util.LinkedHashSet<>();
            for (ChangeNotice n : notices) names.add(n.byName);
            // A fixed id, so a newer summary replaces the older one; it opens the first notice's
            // category.
            post(context, "wallet_sync_summary".hashCode(), notices.get(0).category,
                    AppLanguage.str(R.string.wallet_sync_summary_title),
                    AppLanguage.str(R.string.sync_changes_summary, TextUtils.join(AppLanguage.str(R.string.list_separator), names), notices.size()));
        } else {
            for (ChangeNotice notice : notices) {
                int title = notice.type == TYPE_ADDED ? R.string.wallet_change_added
                        : notice.type == TYPE_EDITED ? R.string.wallet_change_edited : R.string.wallet_change_deleted;
                // nanoTime makes each notice a new id, so separate changes never replace each
                // other.
                post(context, ("wallet_sync_" + notice.title + notice.type + System.nanoTime()).hashCode(), notice.category,
                        AppLanguage.str(title, notice.byName, typeWord(notice.recordType)),
                        notice.title + " \u2022 " + notice.amountText);
            }
        }
    }

    // A member left the wallet: update the member count, notify and refresh the wallet screen.
    public static void onMemberLeft(Context context, String byName, int remaining) {
        // A count of zero or less does not overwrite the stored member count.
        if (remaining > 0) PreferencesManager.setWalletLinkMembers(context, remaining);
        String who = byName != null && !byName.isEmpty() ? byName : AppLanguage.str(R.string.member);
        // remaining counts every member; remaining 3 shows 2 in the plural text, and 1 or fewer
        // shows the last-member text.
        String text = remaining <= 1
                ? AppLanguage.str(R.string.wallet_last_member)
                : AppLanguage.plural(R.plurals.wallet_members_remaining, remaining - 1, remaining - 1);
        postSimpleNotification(context, ("wallet_member_left_" + who).hashCode(),
                AppLanguage.str(R.string.wallet_member_left_title, who), text);
        fireChanged();
    }

    private static void postSimpleNotification(Context context, int id, String title, String text) {
        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_wallet_updates), NotificationManager.IMPORTANCE_DEFAULT));
        }
        post(context, id, null, title, text);
    }

    private static String typeWord(String type) {
        if ("income".equals(type)) return AppLanguage.str(R.string.wallet_word_income);
        if ("savings".equals(type)) return AppLanguage.str(R.string.wallet_word_savings);
        return AppLanguage.str(R.string.wallet_word_expense);
    }

    // The texts start with a right-to-left mark so they are laid out right-to-left.
    private static void post(Context context, int id, @Nullable String category, String title, String text) {
        Intent launch = new Intent(context, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra("widget_target", "wallet");
        if (category != null) launch.putExtra("widget_category", category);
        // The notification id doubles as request code, so each notification keeps its own
        // PendingIntent extras.
        PendingIntent pending = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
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
