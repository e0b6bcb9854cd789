package com.io.iousd.util;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * Fuel link (paired) sync.
 *
 * Each phone keeps the whole fuel library locally. The engine keeps a
 * per-phone snapshot of what it believes the server holds for the link
 * (clientId → content hash), diffs it against the local library and pushes
 * the difference. The server hands back rows changed since our "since"
 * cursor; unchanged records are never sent.
 *
 * A remote change is applied only if the local record still matches the
 * snapshot; an unpushed local edit wins until its push goes through.
 * Offline edits stay in the diff and are pushed on the next sync.
 */
public final class FuelSyncEngine {

    /**
     * The snapshot and foreign-id set are stored as JSON and a string set in this private file.
     * Only the link id decides whether the phone counts as linked.
     */
    private static final Gson GSON = new Gson();
    private static final String PREFS = "fuel_link";
    private static final String K_LINK_ID = "link_id";
    private static final String K_CODE = "link_code";
    private static final String K_MEMBERS = "members";
    private static final String K_ADOPT = "adopt_pending";
    private static final String K_SINCE = "since";
    private static final String K_SNAPSHOT = "snapshot";
    private static final String K_OK_AT = "sync_ok_at";
    private static final String K_ERROR = "sync_error";
    private static final String K_FOREIGN = "foreign_ids";

    private static final String KIND = "kind";
    private static final String KIND_RECORD = "record";

    /** Push this many ops at most per round. */
    private static final int PUSH_BATCH = 100;
    /** Defensive cap on rounds per sync. */
    private static final int MAX_ROUNDS = 200;

    private static final String WORK_NAME = "fuel_sync_now";
    private static final String CHANNEL_ID = "fuel_updates";

    // ── Change notice types ────────────────────────────────────────────
    public static final int TYPE_ADDED = 0;
    public static final int TYPE_EDITED = 1;
    public static final int TYPE_DELETED = 2;

    public static class ChangeNotice {
        public final int type;
        public final String byName;
        public final String text;
        ChangeNotice(int type, String byName, String text) {
            this.type = type;
            // A missing or empty sender name falls back to the generic member label, so notices
            // never show a blank name.
            this.byName = byName == null || byName.isEmpty() ? AppLanguage.str(R.string.member) : byName;
            this.text = text;
        }
    }

    public static class Result {
        public final List<ChangeNotice> notices = new ArrayList<>();
        /**
         * Set by syncBlocking when any round changed the local library. Callers outside this class
         * only read the notices and failed.
         */
        boolean localChanged;
        public boolean failed;
    }

    /**
     * Serialises syncBlocking between the direct executor and the WorkManager job. Two overlapping
     * rounds would diff against the same snapshot and could push the same ops twice.
     */
    private static final Object SYNC_LOCK = new Object();
    private static volatile Runnable changeListener;

    /**
     * Direct-sync accelerator: while the app is alive, changes are also
     * synced in-process after a short debounce on a single-thread executor,
     * alongside the WorkManager job.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService DIRECT_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static volatile Context directContext;
    /**
     * Runs on the main handler but only hands off to the single-thread executor. The blocking
     * network round never runs on the main thread.
     */
    private static final Runnable DIRECT_SYNC = () -> {
        Context c = directContext;
        if (c == null) return;
        DIRECT_EXECUTOR.execute(() ->
                postChangeNotifications(c, syncBlocking(c).notices));
    };

    private FuelSyncEngine() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ── Link state ─────────────────────────────────────────────────────

    public static boolean isLinked(Context c) {
        // A link id of 0, the default when unset, means unlinked. Any positive id counts as
        // linked.
        return getLinkId(c) > 0;
    }

    public static int getLinkId(Context c) {
        return prefs(c).getInt(K_LINK_ID, 0);
    }

    public static String getLinkCode(Context c) {
        return prefs(c).getString(K_CODE, "");
    }

    public static int getMembers(Context c) {
        return prefs(c).getInt(K_MEMBERS, 0);
    }

    /** Epoch-millis of the last fully successful sync (0 = never). */
    public static long getSyncOkAt(Context c) {
        return prefs(c).getLong(K_OK_AT, 0L);
    }

    public static String getSyncError(Context c) {
        return prefs(c).getString(K_ERROR, null);
    }

    public static void setMembers(Context c, int members) {
        prefs(c).edit().putInt(K_MEMBERS, members).apply();
    }

    public static boolean isFromOtherPhone(Context c, String clientId) {
        // A null id is never foreign. The set only grows; markFromOtherPhone adds ids and nothing
        // here removes them.
        return clientId != null
                && prefs(c).getStringSet(K_FOREIGN, new HashSet<>())
                .contains(clientId);
    }

    private static void markFromOtherPhone(Context c, Set<String> ids) {
        if (ids.isEmpty()) return;
        // Copied before adding, because the set returned by getStringSet must not be modified in
        // place.
        Set<String> fresh = new HashSet<>(prefs(c).getStringSet(K_FOREIGN, new HashSet<>()));
        fresh.addAll(ids);
        prefs(c).edit().putStringSet(K_FOREIGN, fresh).apply();
    }

    private static HashMap<String, String> getSnapshot(Context c) {
        String raw = prefs(c).getString(K_SNAPSHOT, null);
        // A missing key yields an empty map, and so does the "{}" written by linkLocally. Either
        // way every local record is then pushed as changed.
        HashMap<String, String> map = raw == null ? null
                : GSON.fromJson(raw, new TypeToken<HashMap<String, String>>() {}.getType());
        return map == null ? new HashMap<>() : map;
    }

    /** Snapshot and cursor of a round, persisted in one apply. */
    private static void saveSyncState(Context c, String since, Map<String, String> snapshot) {
        SharedPreferences.Editor e = prefs(c).edit().putString(K_SNAPSHOT, GSON.toJson(snapshot));
        // A null cursor from the server keeps the previous one. The snapshot is always replaced.
        if (since != null) e.putString(K_SINCE, since);
        e.apply();
    }

    private static void saveSyncStatus(Context c, boolean ok, String error) {
        SharedPreferences.Editor e = prefs(c).edit();
        // Success stamps the time and clears the error. Failure records the error but keeps the
        // last success time.
        if (ok) e.putLong(K_OK_AT, System.currentTimeMillis()).remove(K_ERROR);
        else e.putString(K_ERROR, error);
        e.apply();
    }

    // ── Scheduling ─────────────────────────────────────────────────────

    /** A fuel record changed locally — push after a short debounce. */
    public static void onLocalChanged(Context c) {
        if (!isLinked(c)) return;
        // Because of REPLACE, each call restarts the 10-second worker delay.
        enqueue(c, 10);
        // Direct push while the app is alive; the worker above is the
        // follow-up.
        scheduleDirectSync(c, 300);
    }

    /** Run a pull (and any due push) as soon as possible. */
    public static void requestSync(Context c) {
        if (!isLinked(c)) return;
        enqueue(c, 10);
        scheduleDirectSync(c, 0);
    }

    /** Schedule the in-process push-now, resetting the debounce window. */
    private static void scheduleDirectSync(Context c, long delayMs) {
        directContext = c.getApplicationContext();
        // Removing the pending callback restarts the debounce. For example, three edits 100 ms
        // apart give one direct sync 300 ms after the last edit.
        MAIN_HANDLER.removeCallbacks(DIRECT_SYNC);
        MAIN_HANDLER.postDelayed(DIRECT_SYNC, delayMs);
    }

    private static void enqueue(Context c, long delaySec) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(FuelSyncWorker.class)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .setInitialDelay(delaySec, TimeUnit.SECONDS)
                .build();
        // REPLACE: back-to-back edits coalesce into one push.
        WorkManager.getInstance(c.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, req);
    }

    /** Listener run on the main thread when the library changed. */
    public static void setOnChangedListener(Runnable listener) {
        changeListener = listener;
    }

    private static void fireChanged() {
        Runnable l = changeListener;
        // The listener is always invoked via the main handler, whatever thread the sync ran on.
        if (l != null) MAIN_HANDLER.post(Motion.content(l));
    }

    // ── Pairing state transitions ──────────────────────────────────────

    /**
     * Adopt a pairing finished on the server. With {@code wasOptedOut} the
     * local library is cleared first; with {@code adopt} (and the library
     * kept) the first round pushes nothing and takes the server's rows.
     */
    public static void linkLocally(Context c, int linkId, String code,
                                   boolean wasOptedOut, boolean adopt) {
        Context app = c.getApplicationContext();
        synchronized (PreferencesManager.FUEL_LOCK) {
            // Clearing the library and resetting the link state happen under one FUEL_LOCK window,
            // so no round can diff the old library against the new link.
            if (wasOptedOut) PreferencesManager.saveRecordsSilently(app, new ArrayList<>());
            prefs(app).edit()
                    .putInt(K_LINK_ID, linkId)
                    .putString(K_CODE, code)
                    // New pairing: the pull must see every row on the
                    // server again.
                    .putString(K_SINCE, "")
                    .putString(K_SNAPSHOT, "{}")
                    .putBoolean(K_ADOPT, adopt && !wasOptedOut)
                    .remove(K_ERROR)
                    .remove(K_OK_AT)
                    .apply();
        }
        // apply() updates the in-memory prefs at once, so isLinked inside requestSync already sees
        // the new link id.
        requestSync(app);
    }

    /** The link ended: drop the local link and sync state (the library
     *  stays). */
    public static void unlinkLocally(Context c) {
        prefs(c).edit()
                .remove(K_LINK_ID).remove(K_CODE).remove(K_SINCE).remove(K_SNAPSHOT)
                .remove(K_ADOPT).remove(K_MEMBERS).remove(K_OK_AT).remove(K_ERROR)
                .apply();
        WorkManager.getInstance(c.getApplicationContext()).cancelUniqueWork(WORK_NAME);
        WalletSyncEngine.requestSync(c);
    }

    // ── The blocking sync round (worker thread) ────────────────────────

    /**
     * Pull what other phones changed, push what this phone changed. Runs
     * rounds until nothing is left to push (capped at {@link #MAX_ROUNDS}),
     * then syncs the vehicle board.
     */
    public static Result syncBlocking(Context c) {
        Context app = c.getApplicationContext();
        Result result = new Result();
        int linkId = getLinkId(app);
        // Unlinked: returns an empty, non-failed result and saves no status.
        if (linkId <= 0) return result;

        String[] errorOut = new String[1];
        boolean firstRound;
        int outcome;
        // One sync at a time: the direct sync and the worker must never
        // both diff/apply against the same snapshot.
        synchronized (SYNC_LOCK) {
            // Ids are assigned before any round. The diff skips records without an id, and they
            // would never be pushed.
            ensureIds(app);
            // First sync after a (re-)link: apply SILENTLY. Without this the
            // upload's own echo and old foreign rows would flood the user
            // with notices.
            String since0 = prefs(app).getString(K_SINCE, "");
            firstRound = since0 == null || since0.isEmpty();

            outcome = ROUND_DONE;
            // At most 200 rounds of 100 ops each, i.e. 20,000 ops per sync. If the cap is hit
            // while still ROUND_MORE, the vehicle sync is skipped and no status is saved.
            for (int round = 0; round < MAX_ROUNDS; round++) {
                outcome = syncRound(app, linkId, result, errorOut);
                if (outcome != ROUND_MORE) break;
            }
            if (outcome == ROUND_DONE) {
                // All rounds went through: sync the vehicle board too; its
                // error fails the sync.
                String vehicleError = VehicleSyncEngine.syncBlocking(app, linkId, true);
                if (vehicleError != null) {
                    errorOut[0] = vehicleError;
                    outcome = ROUND_FAILED;
                }
            }
        }
        // Only ROUND_FAILED marks the result failed, which makes the worker retry.
        if (outcome == ROUND_FAILED) {
            result.failed = true;
            saveSyncStatus(app, false, errorOut[0]);
        } else if (outcome == ROUND_DONE) {
            saveSyncStatus(app, true, null);
        }
        // ROUND_STOP: the link was dropped or changed — no status is saved.
        if (firstRound) result.notices.clear();

        if (result.localChanged) fireChanged();
        return result;
    }

    private static final int ROUND_DONE = 0;
    private static final int ROUND_MORE = 1;
    private static final int ROUND_FAILED = 2;
    private static final int ROUND_STOP = 3;

    /** Give every local record an id — records without one can't be
     *  synced. */
    private static void ensureIds(Context c) {
        synchronized (PreferencesManager.FUEL_LOCK) {
            ArrayList<SavedFuelRecord> records = PreferencesManager.loadRecords(c);
            boolean changed = false;
            for (SavedFuelRecord r : records) {
                if (r.getId() == null) {
                    r.setId(UUID.randomUUID().toString());
                    changed = true;
                }
            }
            if (changed) PreferencesManager.saveRecordsSilently(c, records);
        }
    }

    private static int syncRound(Context c, int linkId, Result result,
                                 String[] errorOut) {
        // Read fresh each round, because the previous round's saveSyncState advanced the cursor
        // and the snapshot.
        String since = prefs(c).getString(K_SINCE, "");
        HashMap<String, String> snapshot = getSnapshot(c);
        // While adopting, no diff is computed and the round pushes nothing. The server's rows
        // overwrite local records with the same id.
        boolean adoptPending = prefs(c).getBoolean(K_ADOPT, false);

        // ── Compute the diff: changed records and deletions to push ─────
        List<WalletSyncPushRecord> ops = new ArrayList<>();
        Map<String, String> pushedHash = new LinkedHashMap<>();   // id → hash of pushed records
        Set<String> deletedIds = new HashSet<>(); // pushed deletions
        boolean hasMore = false;

        // The diff reads the library under FUEL_LOCK so a concurrent local save can't be
        // half-seen.
        if (!adoptPending) {
            synchronized (PreferencesManager.FUEL_LOCK) {
                Set<String> alive = new HashSet<>();
                for (SavedFuelRecord r : PreferencesManager.loadRecords(c)) {
                    if (r.getId() == null) continue;
                    alive.add(r.getId());
                    String h = hashOf(r);
                    // A record whose hash equals its snapshot entry is already on the server and
                    // is not sent.
                    if (h.equals(snapshot.get(r.getId()))) continue;
                    // The id is added to alive before the batch check. Records left over for the
                    // next round are therefore never mistaken for deletions.
                    if (ops.size() >= PUSH_BATCH) { hasMore = true; continue; }
                    pushedHash.put(r.getId(), h);
                    ops.add(new WalletSyncPushRecord(r.getId(), false, syncedData(r)));
                }
                // A snapshot id with no local record was deleted on this phone since the last
                // confirmed sync.
                for (String clientId : snapshot.keySet()) {
                    if (alive.contains(clientId)) continue;
                    if (ops.size() >= PUSH_BATCH) { hasMore = true; continue; }
                    deletedIds.add(clientId);
                    // Delete op carries no data.
                    ops.add(new WalletSyncPushRecord(clientId, true, null));
                }
            }
        }

        // ── Network round-trip OUTSIDE the fuel lock (never hold a lock
        //    across I/O) ────────────────────────────────────────────────
        String myDeviceId = PreferencesManager.getDeviceId(c);
        // execute() is synchronous, so this blocks the worker or executor thread.
        WalletSyncResponse body;
        try {
            Response<WalletSyncResponse> resp = RetrofitClient.getMainApi().fuelSync(
                    linkId, myDeviceId, PreferencesManager.getDeviceDisplayName(c),
                    since == null ? "" : since, GSON.toJson(ops)).execute();
            body = resp.body();
            if (!resp.isSuccessful() || body == null) {
                // Any non-2xx status or missing body fails the round, with the HTTP code in the
                // message. The snapshot and cursor stay as they were, so the same diff is pushed
                // next time.
                errorOut[0] = AppLanguage.str(R.string.server_error_code, String.valueOf(resp.code()));
                return ROUND_FAILED;
            }
        } catch (Exception ex) {
            errorOut[0] = AppLanguage.str(R.string.server_unreachable);
            return ROUND_FAILED;
        }
        if (!body.isSuccess()) {
            // Losing membership returns ROUND_STOP rather than an error, so no failure is recorded
            // and the worker does not retry.
            if ("not_a_member".equals(body.getError())) {
                // This phone is no longer a member: drop the link locally
                // and tell the user.
                unlinkLocally(c);
                postSimple(c, "fuel_link_ended".hashCode(),
                        AppLanguage.str(R.string.fuel_link_ended_title), AppLanguage.str(R.string.fuel_link_ended_body));
                fireChanged();
                return ROUND_STOP;
            }
            errorOut[0] = "premium_required".equals(body.getError())
                    ? AppLanguage.str(R.string.fuel_premium_required)
                    : AppLanguage.str(R.string.server_error_code, body.getError());
            return ROUND_FAILED;
        }
        // The link changed during the request: drop this round.
        if (getLinkId(c) != linkId) return ROUND_STOP;

        // ── Mirror, foreign-id and vehicle-name work is collected here and
        //    run after the fuel lock is released. ──────────────────────────
        List<SavedFuelRecord> mirrorUpserts = new java.util.ArrayList<>();
        // Mirror writes, foreign marks and vehicle names are collected here and done after the
        // fuel lock is released, so the lock window stays short.
        List<String> mirrorDeleteIds = new java.util.ArrayList<>();
        Set<String> newForeign = new HashSet<>();
        Set<String> touchedCars = new HashSet<>();
        boolean localChanged = false;

        // ── Everything that touches the library + snapshot + cursor commits
        //    under ONE lock window. ─────────────────────────────────────────
        synchronized (PreferencesManager.FUEL_LOCK) {
            ArrayList<SavedFuelRecord> records = PreferencesManager.loadRecords(c);
            Map<String, Integer> indexById = new HashMap<>();
            for (int i = 0; i < records.size(); i++) {
                if (records.get(i).getId() != null)
                    indexById.put(records.get(i).getId(), i);
            }

            // Baseline = the snapshot believed at this diff, with confirmed
            // pushes stamped and confirmed deletions forgotten.
            HashMap<String, String> newSnapshot = new HashMap<>(snapshot);
            // A push is confirmed only if the local record still hashes to what was sent. An edit
            // made during the request keeps the old entry, so the edit is diffed and pushed next
            // round.
            for (Map.Entry<String, String> e : pushedHash.entrySet()) {
                Integer i = indexById.get(e.getKey());
                if (i != null && hashOf(records.get(i)).equals(e.getValue()))
                    newSnapshot.put(e.getKey(), e.getValue());
            }
            // A pushed deletion is forgotten only if the id is still absent locally. If it
            // reappeared meanwhile, the entry stays and the record is diffed again.
            for (String clientId : deletedIds) {
                if (!indexById.containsKey(clientId))
                    newSnapshot.remove(clientId);
            }

            // Apply - a remote change only lands if the local record still
            // matches the snapshot baseline (an unsynced local edit of the
            // same record keeps winning until its push succeeds).
            Set<String> removedIds = new HashSet<>();
            List<WalletSyncResponse.RecordDto> rows = body.getRecords() != null
                    ? body.getRecords() : new ArrayList<>();
            for (WalletSyncResponse.RecordDto row : rows) {
                String clientId = row.getClientId();
                // Rows for ids this round just deleted are skipped, so a concurrent remote edit
                // can't resurrect the deletion.
                if (clientId == null || deletedIds.contains(clientId)) continue;
                JsonObject data = row.getData();
                // Rows without a kind field are treated as fuel records.
                if (data != null && data.has(KIND)
                        && !KIND_RECORD.equals(data.get(KIND).getAsString())) {
                    continue; // rows of other kinds are left alone
                }
                // This phone's own echoes still apply but raise no notices.
                boolean mine = myDeviceId.equals(row.getUpdatedBy());

                Integer idx = indexById.get(clientId);
                // An id deleted earlier in this same response counts as absent.
                SavedFuelRecord cur = (idx != null && !removedIds.contains(clientId))
                        ? records.get(idx) : null;
                // A pushed record's baseline is what was pushed, since the server now holds that
                // content. For example, if the local hash is A, the snapshot says B and the push
                // sent A, the row applies.
                String baseline = pushedHash.containsKey(clientId)
                        ? pushedHash.get(clientId) : snapshot.get(clientId);

                // While adopting, server rows always apply.
                if (!adoptPending
                        && !Objects.equals(cur != null ? hashOf(cur) : null, baseline)) {
                    continue; // local edit in flight — its echo applies after the push
                }

                // A remote deletion drops the snapshot entry even when no local copy exists.
                if (row.isDeleted()) {
                    newSnapshot.remove(clientId);
                    if (cur != null) {
                        removedIds.add(clientId);
                        // The mirror delete runs after the lock (below).
                        mirrorDeleteIds.add(clientId);
                        if (!mine) result.notices.add(new ChangeNotice(
                                TYPE_DELETED, row.getUpdatedByName(), describe(cur)));
                        localChanged = true;
                    }
                    continue;
                }

                // A non-deleted row without data is ignored and leaves the snapshot untouched.
                if (data == null) continue;
                SavedFuelRecord incoming = GSON.fromJson(data, SavedFuelRecord.class);
                if (incoming == null) continue;
                // The server data carries no id (see syncedData), so the id comes from the row's
                // clientId.
                incoming.setId(clientId);

                if (cur != null) {
                    // Content already equal: the snapshot is stamped, with no library write and no
                    // notice.
                    if (hashOf(incoming).equals(hashOf(cur))) {
                        // Identical content — already converged, nothing to
                        // replace.
                        newSnapshot.put(clientId, hashOf(cur));
                        continue;
                    }
                    // Replaced in place, so indexById stays valid for the rest of the rows.
                    records.set(idx, incoming);
                    // Mirrored after the lock is released.
                    mirrorUpserts.add(incoming);
                    if (!mine) result.notices.add(new ChangeNotice(
                            TYPE_EDITED, row.getUpdatedByName(), describe(incoming)));
                } else {
                    // The new index is recorded, so a later row for the same id in this response
                    // updates this record in place.
                    records.add(incoming);
                    indexById.put(clientId, records.size() - 1);
                    removedIds.remove(clientId);
                    if (!mine) {
                        newForeign.add(clientId);
                        result.notices.add(new ChangeNotice(
                                TYPE_ADDED, row.getUpdatedByName(), describe(incoming)));
                    }
                }
                if (incoming.getVehicleType() != null)
                    touchedCars.add(incoming.getVehicleType());
                newSnapshot.put(clientId, hashOf(incoming));
                localChanged = true;
            }
            // Removal is deferred until after the loop, so the indexes in indexById stay valid
            // while rows are applied.
            if (!removedIds.isEmpty()) {
                ArrayList<SavedFuelRecord> kept = new ArrayList<>();
                for (SavedFuelRecord r : records) {
                    if (r.getId() == null || !removedIds.contains(r.getId()))
                        kept.add(r);
                }
                records = kept;
            }
            if (localChanged) PreferencesManager.saveRecordsSilently(c, records);
            // The cursor and snapshot are saved on every successful round, even when nothing
            // changed locally.
            saveSyncState(c, body.getNextSince(), newSnapshot);
            if (body.getMembers() != null) setMembers(c, body.getMembers());
            // The adoption flag is cleared only after a successful round. The loop then runs
            // another round that pushes the local diff against the server-filled snapshot.
            if (adoptPending) prefs(c).edit().putBoolean(K_ADOPT, false).apply();
        }
        markFromOtherPhone(c, newForeign);
        // Mirror the applied deletes and edits.
        for (String clientId : mirrorDeleteIds) {
            FuelWalletMirror.delete(c, clientId);
        }
        for (SavedFuelRecord r : mirrorUpserts) {
            FuelWalletMirror.sync(c, r, false);
        }
        // Vehicle names from pulled records are added to this phone's list
        // too.
        for (String car : touchedCars)
            PreferencesManager.addVehicleNameIfNew(c, car);

        // syncBlocking fires the listener again for the whole sync.
        if (localChanged) {
            result.localChanged = true;
            fireChanged();
        }
        // More to push, or the adoption round just ran → run another round.
        return hasMore || adoptPending ? ROUND_MORE : ROUND_DONE;
    }

    /** Local records that differ from the snapshot (not yet pushed). */
    public static int countPendingChanges(Context c) {
        HashMap<String, String> snapshot = getSnapshot(c);
        int pending = 0;
        for (SavedFuelRecord r : PreferencesManager.loadRecords(c)) {
            // Records without an id count as pending, since they cannot be synced until ensureIds
            // runs.
            if (r.getId() == null || !hashOf(r).equals(snapshot.get(r.getId()))) pending++;
        }
        return pending;
    }

    private static String describe(SavedFuelRecord r) {
        // Only the type "car_oil" gets the oil word; every other type, including null, reads as
        // fuel.
        String type = AppLanguage.str("car_oil".equals(r.getType())
                ? R.string.fuel_sync_word_oil : R.string.fuel_sync_word_fuel);
        StringBuilder sb = new StringBuilder();
        if (r.getVehicleType() != null && !r.getVehicleType().isEmpty())
            sb.append("🚗 ").append(r.getVehicleType()).append(" · ");
        sb.append(type);
        if (r.getDate() != null) sb.append(" · ").append(r.getDate());
        return sb.toString();
    }

    /** The record as the server stores it: the raw local JSON minus the id
     *  (the id travels as clientId), plus the kind marker. */
    private static JsonObject syncedData(SavedFuelRecord r) {
        JsonObject obj = GSON.toJsonTree(r).getAsJsonObject();
        // The id is stripped, so the hash depends only on content and kind, not on the id.
        obj.remove("id");
        obj.addProperty(KIND, KIND_RECORD);
        return obj;
    }

    /** Content hash of the synced form of a record: Gson writes fields in
     *  declaration order, so the digest is stable; a new field costs one
     *  re-upload. */
    private static String hashOf(SavedFuelRecord r) {
        // Any difference in the serialised JSON, including field order or number formatting,
        // changes the hash and causes a push.
        return md5(syncedData(r).toString());
    }

    private static String md5(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // 16 digest bytes become 32 lowercase hex characters.
            for (byte b : digest) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // If MD5 is unavailable, the shorter hashCode string is used instead. It never matches
            // stored MD5 entries, so every record then reads as changed.
            return String.valueOf(value.hashCode());
        }
    }

    // ── Notifications ──────────────────────────────────────────────────

    private static boolean canNotify(Context c) {
        // Without the POST_NOTIFICATIONS grant, nothing is posted and nothing is queued for later.
        if (ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return false;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            // Creating a channel whose id already exists only updates its name, so repeating this
            // per notice is harmless.
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, AppLanguage.str(R.string.channel_fuel_updates), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return true;
    }

    public static void postChangeNotifications(Context c, List<ChangeNotice> notices) {
        if (notices.isEmpty() || !canNotify(c)) return;
        for (ChangeNotice n : notices) {
            String title;
            switch (n.type) {
                case TYPE_EDITED:
                    title = AppLanguage.str(R.string.fuel_sync_edited, n.byName); break;
                case TYPE_DELETED:
                    title = AppLanguage.str(R.string.fuel_sync_deleted, n.byName); break;
                default:
                    title = AppLanguage.str(R.string.fuel_sync_added, n.byName);
            }
            // The notification id derives from type and text. Two edits described as "🚗 Car · Fuel
            // · same date" replace each other rather than stacking.
            post(c, ("fuelsync|" + n.type + "|" + n.text).hashCode(), title, n.text);
        }
    }

    public static void onMemberLeft(Context c, String userName, int members) {
        // A non-positive count leaves the stored member count untouched. The notice is posted
        // either way.
        if (members > 0) setMembers(c, members);
        postSimple(c, "fuel_member_left".hashCode(),
                AppLanguage.str(R.string.fuel_member_left_title, userName == null || userName.isEmpty() ? AppLanguage.str(R.string.member) : userName),
                AppLanguage.str(R.string.fuel_member_left_body));
    }

    /** Notice for the vehicle board sync. Opens Car Care, not the fuel
     *  tab. */
    static void postVehicleNotice(Context c, int id, String title, String text) {
        if (!canNotify(c)) return;
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("open_tool", "car_care");
        post(c, id, title, text, intent);
    }

    private static void postSimple(Context c, int id, String title, String text) {
        if (!canNotify(c)) return;
        post(c, id, title, text);
    }

    private static void post(Context c, int id, String title, String text) {
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("widget_target", "fuel_tab");
        post(c, id, title, text, intent);
    }

    private static void post(Context c, int id, String title, String text, Intent intent) {
        // The request code is the notification id, so distinct notices keep distinct
        // PendingIntents. FLAG_UPDATE_CURRENT refreshes the extras of one that is reused.
        PendingIntent pi = PendingIntent.getActivity(c, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(c).notify(id, builder.build());
    }
}
