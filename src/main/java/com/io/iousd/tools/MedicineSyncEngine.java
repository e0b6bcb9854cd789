/*
 * Keeps a shared list of medicine reminders and taken-dose marks in step with a server-side link,
 * using a watermark and a snapshot of content hashes stored in SharedPreferences. A local change
 * starts two paths: a debounced direct sync on a single background executor, and a WorkManager
 * one-time job as fallback. Both end in syncBlocking, which repeats syncRound under SYNC_LOCK.
 * Each round diffs local data against the snapshot to push additions, edits and deletions, and
 * applies server records only when the local copy still matches its base hash. It then saves the
 * watermark and snapshot together and turns other devices' changes into notifications. linkLocally
 * must store a positive link id first, because every public sync entry point returns at once
 * without one.
 */
package com.io.iousd.tools;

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
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.TodoSyncWorker;

import java.lang.reflect.Type;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

public final class MedicineSyncEngine {

    /**
     * Kinds of ChangeNotice; postChangeNotifications picks the notification title from this value,
     * and any unknown value falls through to the "added" title.
     */
    public static final int TYPE_ADDED = 0;
    public static final int TYPE_EDITED = 1;
    public static final int TYPE_DELETED = 2;
    public static final int TYPE_DOSE = 3;

    /** Record id prefix for taken-dose marks. */
    private static final String DOSE_PREFIX = "dose_";

    /**
     * A round pushes at most PUSH_BATCH records and flags the rest for another round; with
     * MAX_ROUNDS, one syncBlocking call can push at most 200 × 60 = 12000 records.
     */
    private static final int PUSH_BATCH = 60;
    private static final int MAX_ROUNDS = 200;

    /**
     * All link and sync state lives in this one preferences file, so unlinkLocally can wipe it
     * with a single clear().
     */
    private static final String PREFS = "medicine_link";
    private static final String K_LINK_ID = "link_id";
    private static final String K_CODE = "link_code";
    private static final String K_MEMBERS = "members";
    /**
     * K_SINCE holds the server's nextSince watermark, and an empty value marks a first sync.
     * K_SNAPSHOT maps each record id to the hash of its last synced content, with "1" for dose
     * marks.
     */
    private static final String K_SINCE = "since";
    private static final String K_SNAPSHOT = "snapshot";
    private static final String K_OK_AT = "sync_ok_at";
    private static final String K_ERROR = "sync_error";
    private static final String K_ADOPT = "adopt_pending";

    private static final String WORK_NAME = "medicine_sync_now";
    private static final String PERIODIC_WORK_NAME = "medicine_sync_periodic";

    private static final Gson GSON = new Gson();
    /**
     * SYNC_LOCK serialises whole sync runs between the direct path and the worker, while LOCK
     * guards read-modify-write of the local reminder and dose lists. LOCK is package-visible so
     * code outside this class can share it.
     */
    private static final Object SYNC_LOCK = new Object();
    static final Object LOCK = new Object();

    private static volatile Runnable changeListener;
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs direct syncs one after another and off the main thread, because
     * syncBlocking waits on the network.
     */
    private static final ExecutorService DIRECT_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Set by scheduleDirectSync just before posting DIRECT_SYNC. It holds the application context,
     * so no activity is kept alive.
     */
    private static volatile Context directContext;
    /** Debounced direct path: a burst of edits is collapsed into a single sync
     * that runs in the app process without waiting on WorkManager scheduling.
     * The WorkManager job stays the background fallback. */
    private static final long DIRECT_DELAY_MS = 300;
    /**
     * Runs on the main handler after the debounce delay. It only hands the blocking sync to the
     * executor, then posts that sync's notices from the executor thread.
     */
    private static final Runnable DIRECT_SYNC = () -> {
        final Context ctx = directContext;
        if (ctx == null) return;
        DIRECT_EXECUTOR.execute(() -> postChangeNotifications(ctx, syncBlocking(ctx).notices));
    };

    private MedicineSyncEngine() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored id defaults to 0, so both a missing link and a non-positive id read as unlinked.
     */
    public static boolean isLinked(Context context) {
        return getLinkId(context) > 0;
    }

    public static int getLinkId(Context context) {
        return prefs(context).getInt(K_LINK_ID, 0);
    }

    public static String getLinkCode(Context context) {
        return prefs(context).getString(K_CODE, "");
    }

    public static int getMembers(Context context) {
        return prefs(context).getInt(K_MEMBERS, 0);
    }

    public static long getSyncOkAt(Context context) {
        return prefs(context).getLong(K_OK_AT, 0L);
    }

    public static String getSyncError(Context context) {
        return prefs(context).getString(K_ERROR, null);
    }

    public static void setMembers(Context context, int members) {
        prefs(context).edit().putInt(K_MEMBERS, members).apply();
    }

    /**
     * Returns an empty map when the key is absent or the JSON parses to null, so callers never get
     * null.
     */
    private static HashMap<String, String> getSnapshot(Context context) {
        String s = prefs(context).getString(K_SNAPSHOT, null);
        HashMap<String, String> map = null;
        if (s != null) {
            Type t = new TypeToken<HashMap<String, String>>() {
            }.getType();
            map = GSON.fromJson(s, t);
        }
        return map != null ? map : new HashMap<>();
    }

    /**
     * Watermark and snapshot go through one editor, so they are applied together and a round never
     * saves one without the other.
     */
    private static void saveSyncState(Context context, String since, Map<String, String> snap) {
        prefs(context).edit()
                .putString(K_SINCE, since)
                .putString(K_SNAPSHOT, GSON.toJson(snap))
                .apply();
    }

    /**
     * A success stamps the time and clears the error. A failure stores the error but keeps the
     * previous success time, so both can be shown at once.
     */
    private static void saveSyncStatus(Context context, boolean ok, String error) {
        SharedPreferences.Editor e = prefs(context).edit();
        if (ok) {
            e.putLong(K_OK_AT, System.currentTimeMillis()).remove(K_ERROR);
        } else {
            e.putString(K_ERROR, error);
        }
        e.apply();
    }

    /** Called after every local change. Two paths: a debounced direct sync
     * and a backup WorkManager job. */
    public static void onLocalChanged(Context context) {
        // enqueue uses REPLACE with a 10-second delay, so each call restarts the fallback job's
        // countdown, while the direct path answers within DIRECT_DELAY_MS.
        if (!isLinked(context)) return;
        enqueue(context, 10);
        scheduleDirectSync(context, DIRECT_DELAY_MS);
    }

    /** Drains incoming changes and retries unsynced ones right away. */
    public static void requestSync(Context context) {
        if (!isLinked(context)) return;
        enqueue(context, 10);
        scheduleDirectSync(context, 0);
    }

    /**
     * Removing the pending callback before posting debounces the direct path. For example, three
     * edits 100 ms apart yield one sync 300 ms after the last one, and requestSync's zero delay
     * also cancels any pending debounce.
     */
    private static void scheduleDirectSync(Context context, long delayMs) {
        directContext = context.getApplicationContext();
        MAIN_HANDLER.removeCallbacks(DIRECT_SYNC);
        MAIN_HANDLER.postDelayed(DIRECT_SYNC, delayMs);
    }

    private static void enqueue(Context context, long delaySeconds) {
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(MedicineSyncWorker.class)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, req);
    }

    public static void schedulePeriodic(Context context) {
        // KEEP leaves an already scheduled periodic job untouched, so calling this repeatedly does
        // not reset its 15-minute cycle.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                MedicineSyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(TodoSyncWorker.networkConstraints())
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME,
                        ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** The listener is posted on the main thread after a sync changed local data. */
    public static void setOnChangedListener(Runnable listener) {
        changeListener = listener;
    }

    private static void fireChanged() {
        // The listener is read once into a local variable, so a concurrent
        // setOnChangedListener(null) cannot cause a null post.
        Runnable listener = changeListener;
        if (listener != null) MAIN_HANDLER.post(listener);
    }

    /* ================= linking ================= */

    /**
     * Stores a new link locally with an empty snapshot. {@code replaceLocal}
     * cancels and clears the reminders on this device; otherwise
     * {@code isFreshBootstrap} marks the first round as an adoption, in which
     * nothing is pushed and server records replace local ones by id.
     */
    public static void linkLocally(Context context, int linkId, String code,
                                   boolean replaceLocal, boolean isFreshBootstrap) {
        Context appCtx = context.getApplicationContext();
        synchronized (LOCK) {
            // Clearing under LOCK keeps a running round from reading or rewriting the reminder
            // list halfway through the wipe.
            if (replaceLocal) {
                for (Medicine m : MedicineReminders.load(appCtx)) {
                    MedicineReminders.cancel(appCtx, m);
                }
                MedicineReminders.saveSilently(appCtx, new ArrayList<>());
            }
            // An empty watermark and "{}" snapshot make the next sync a first sync, so
            // syncBlocking drops its notices. Adoption is set only for a fresh bootstrap that
            // keeps local data.
            prefs(appCtx).edit()
                    .putInt(K_LINK_ID, linkId)
                    .putString(K_CODE, code)
                    .putString(K_SINCE, "")
                    .putString(K_SNAPSHOT, "{}")
                    .putBoolean(K_ADOPT, isFreshBootstrap && !replaceLocal)
                    .remove(K_ERROR)
                    .remove(K_OK_AT)
                    .apply();
        }
        // apply() updates the in-memory preferences at once, so requestSync already sees the new
        // link id here.
        requestSync(appCtx);
    }

    public static void unlinkLocally(Context context) {
        // Clearing removes the link id, so isLinked turns false. Only the one-time job is
        // cancelled; periodic runs still start but return early in syncBlocking.
        prefs(context).edit().clear().apply();
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
    }

    /* ================= sync ================= */

    public static class ChangeNotice {
        public final int type;
        public final String byName;
        public final String text;

        /** Falls back to a neutral word when the author name is missing. */
        ChangeNotice(int type, String byName, String text) {
            this.type = type;
            this.byName = byName == null || byName.isEmpty()
                    ? AppLanguage.str(R.string.member) : byName;
            this.text = text;
        }
    }

    /**
     * failed reflects the last round only. localChanged records whether any round rewrote local
     * reminders or doses.
     */
    public static class Result {
        public boolean failed;
        boolean localChanged;
        public final List<ChangeNotice> notices = new ArrayList<>();
    }

    /** Runs sync rounds, blocking (background thread only), until the outgoing
     * queue is flushed and the server has no more changes. */
    public static Result syncBlocking(Context context) {
        // An unlinked state returns an empty Result with failed false, so the worker reports
        // success.
        Context ctx = context.getApplicationContext();
        Result result = new Result();
        int linkId = getLinkId(ctx);
        if (linkId <= 0) return result;

        String[] error = new String[1];
        int outcome = ROUND_DONE;
        boolean firstSync;
        synchronized (SYNC_LOCK) {
            String since = prefs(ctx).getString(K_SINCE, "");
            // The watermark is read under SYNC_LOCK so that a concurrent run cannot change it
            // between the check and the rounds.
            firstSync = since == null || since.isEmpty();
            // Only ROUND_MORE continues the loop. If MAX_ROUNDS runs out while rounds still return
            // MORE, the outcome stays ROUND_MORE, and neither success nor error is recorded.
            for (int round = 0; round < MAX_ROUNDS; round++) {
                outcome = syncRound(ctx, linkId, result, error);
                if (outcome != ROUND_MORE) break;
            }
        }
        // ROUND_STOP saves no status: the link was dropped or changed, and its state belongs to
        // the new link.
        if (outcome == ROUND_FAILED) {
            result.failed = true;
            saveSyncStatus(ctx, false, error[0]);
        } else if (outcome == ROUND_DONE) {
            saveSyncStatus(ctx, true, null);
        }
        /* The first sync after linking would only announce the whole backlog. */
        if (!result.notices.isEmpty() && firstSync) result.notices.clear();
        if (result.localChanged) fireChanged();
        return result;
    }

    private static final int ROUND_DONE = 0;
    private static final int ROUND_MORE = 1;
    private static final int ROUND_FAILED = 2;
    private static final int ROUND_STOP = 3;

    /**
     * A round reads the snapshot and watermark, builds the push under LOCK, then sends one
     * request. On success it merges the response under LOCK and writes the new state. The return
     * value tells syncBlocking whether to run again.
     */
    private static int syncRound(Context context, int linkId, Result result, String[] error) {
        SharedPreferences p = prefs(context);
        String since = p.getString(K_SINCE, "");
        Map<String, String> snap = getSnapshot(context);
        boolean adopt = p.getBoolean(K_ADOPT, false);

        LinkedHashMap<String, String> pushedHashes = new LinkedHashMap<>();
        Set<String> pushedDeletedIds = new HashSet<>();
        List<WalletSyncPushRecord> push = new ArrayList<>();
        boolean more = false;

        // In adoption nothing is pushed, and the request sends an empty list, so the server's copy
        // decides.
        if (!adopt) {
            synchronized (LOCK) {
                Set<String> currentIds = new HashSet<>();
                for (Medicine m : MedicineReminders.load(context)) {
                    currentIds.add(m.id);
                    String hash = hashOf(m);
                    // A medicine whose current hash equals its snapshot entry is already synced; a
                    // missing entry never matches, so new medicines are always pushed.
                    if (hash.equals(snap.get(m.id))) continue;
                    // continue rather than break keeps adding ids to currentIds, so medicines over
                    // the batch limit are not mistaken for deletions below.
                    if (push.size() >= PUSH_BATCH) {
                        more = true;
                        continue;
                    }
                    pushedHashes.put(m.id, hash);
                    push.add(new WalletSyncPushRecord(m.id, false, syncedData(m)));
                }
                // Dose marks are push-once: any dose id already in the snapshot is skipped, and no
                // content hash is compared.
                for (MedicineReminders.TakenDose d : MedicineReminders.takenDoses(context)) {
                    String did = doseId(d);
                    currentIds.add(did);
                    if (snap.containsKey(did)) continue;
                    if (push.size() >= PUSH_BATCH) {
                        more = true;
                        continue;
                    }
                    pushedHashes.put(did, "1");
                    push.add(new WalletSyncPushRecord(did, false,
                            GSON.toJsonTree(d).getAsJsonObject()));
                }
                // A snapshot id that is missing locally becomes a deletion. Dose ids are excluded,
                // so a removed dose mark is never pushed as deleted.
                for (String id : snap.keySet()) {
                    if (!currentIds.contains(id) && !id.startsWith(DOSE_PREFIX)) {
                        if (push.size() >= PUSH_BATCH) {
                            more = true;
                            continue;
                        }
                        pushedDeletedIds.add(id);
                        push.add(new WalletSyncPushRecord(id, true, null));
                    }
                }
            }
        }

        String deviceId = PreferencesManager.getDeviceId(context);
        WalletSyncResponse resp;
        try {
            Response<WalletSyncResponse> r = RetrofitClient.getMainApi()
                    .medicineSync(linkId, deviceId,
                            PreferencesManager.getDeviceDisplayName(context),
                            since != null ? since : "", GSON.toJson(push))
                    .execute();
            // A non-2xx status or an empty body fails the round with the HTTP code, and any
            // exception from the call, such as a network error, fails it as unreachable. In both
            // cases no state is saved, so the same push is rebuilt next time.
            resp = r.body();
            if (!r.isSuccessful() || resp == null) {
                error[0] = AppLanguage.str(R.string.server_error_code, String.valueOf(r.code()));
                return ROUND_FAILED;
            }
        } catch (Exception e) {
            error[0] = AppLanguage.str(R.string.server_unreachable);
            return ROUND_FAILED;
        }

        if (!resp.isSuccess()) {
            // Losing membership is the only server error that stops the sync instead of failing
            // it, so the worker does not retry against a link this device no longer belongs to.
            if ("not_a_member".equals(resp.getError())) {
                /* No longer a member — drop the link, local reminders stay. */
                unlinkLocally(context);
                // The id comes from a fixed string, so a repeated "link ended" notice replaces the
                // earlier one instead of stacking.
                postSimple(context, "medicine_link_ended".hashCode(),
                        AppLanguage.str(R.string.medicine_link_ended_title),
                        AppLanguage.str(R.string.medicine_link_ended_body));
                fireChanged();
                return ROUND_STOP;
            }
            error[0] = AppLanguage.str(R.string.server_error_code, resp.getError());
            return ROUND_FAILED;
        }

        /* The link may have changed while the request was in flight; a stale
         * response must not be applied. */
        if (getLinkId(context) != linkId) return ROUND_STOP;

        boolean medicineChanged = false;
        boolean doseChanged = false;
        synchronized (LOCK) {
            ArrayList<Medicine> list = MedicineReminders.load(context);
            Map<String, Integer> index = new HashMap<>();
            // Maps each record id to its position, so that records can be replaced in place with
            // list.set.
            for (int i = 0; i < list.size(); i++) index.put(list.get(i).id, i);
            ArrayList<MedicineReminders.TakenDose> takes = MedicineReminders.takenDoses(context);
            Set<String> takenIds = new HashSet<>();
            for (MedicineReminders.TakenDose t : takes) takenIds.add(doseId(t));

            /* Only records pushed in this round that are still unchanged locally
             * enter the snapshot; a local edit made meanwhile stays pending. */
            Map<String, String> nextSnap = new HashMap<>(snap);
            for (Map.Entry<String, String> e : pushedHashes.entrySet()) {
                if (e.getKey().startsWith(DOSE_PREFIX)) {
                    nextSnap.put(e.getKey(), "1");
                    continue;
                }
                Integer at = index.get(e.getKey());
                // A pushed record enters the snapshot only if its hash still matches what was
                // sent. For example, if hash A is pushed and the user edits it to B during the
                // request, the entry keeps its old value, and the next round pushes B.
                if (at != null && hashOf(list.get(at)).equals(e.getValue())) {
                    nextSnap.put(e.getKey(), e.getValue());
                }
            }
            /* Pushed deletions leave the snapshot unless the record exists locally again. */
            for (String id : pushedDeletedIds) {
                // If the record was re-created locally during the request, its old entry stays,
                // and the diff in the next round handles it.
                if (!index.containsKey(id)) nextSnap.remove(id);
            }
            /* Drop dose entries that no longer exist locally and were not pushed in this round. */
            nextSnap.keySet().removeIf(k -> k.startsWith(DOSE_PREFIX)
                    && !takenIds.contains(k) && !pushedHashes.containsKey(k));

            List<Medicine> removedMedicines = new ArrayList<>();
            List<WalletSyncResponse.RecordDto> remoteRecords =
                    resp.getRecords() != null ? resp.getRecords() : new ArrayList<>();
            for (WalletSyncResponse.RecordDto rec : remoteRecords) {
                String recordId = rec.getClientId();
                if (recordId == null) continue;
                // Records this round deleted are ignored in the response, so an echo or stale copy
                // cannot bring them back.
                if (pushedDeletedIds.contains(recordId)) continue;
                // byMe suppresses notices for changes this device made itself.
                boolean byMe = deviceId.equals(rec.getUpdatedBy());

                if (recordId.startsWith(DOSE_PREFIX)) {
                    // A deleted dose, one already present locally, or one without data changes
                    // nothing locally; a non-deleted one is still marked as synced, so it is not
                    // pushed back.
                    if (rec.isDeleted() || takenIds.contains(recordId)
                            || rec.getData() == null) {
                        if (!rec.isDeleted()) nextSnap.put(recordId, "1");
                        continue;
                    }
                    MedicineReminders.TakenDose dose = GSON.fromJson(rec.getData(),
                            MedicineReminders.TakenDose.class);
                    // An incomplete dose is skipped without touching the snapshot or the local
                    // list.
                    if (dose == null || dose.medicineId == null || dose.day == null
                            || dose.time == null) {
                        continue;
                    }
                    takes.add(dose);
                    takenIds.add(recordId);
                    nextSnap.put(recordId, "1");
                    /* The dose was taken on another device: clear its reminder
                     * notification here as well. */
                    NotificationManagerCompat.from(context)
                            .cancel(MedicineReminders.notificationId(dose.medicineId, dose.time));
                    if (!byMe) {
                        Integer at = index.get(dose.medicineId);
                        String name = at != null ? list.get(at).name : "";
                        result.notices.add(new ChangeNotice(TYPE_DOSE, rec.getUpdatedByName(),
                                AppLanguage.str(R.string.medicine_sync_dose_text, name,
                                        ToolUi.timeText(dose.time))));
                    }
                    doseChanged = true;
                    continue;
                }

                Integer at = index.get(recordId);
                Medicine local = at != null ? list.get(at) : null;
                /* Base hash: what was pushed in this round, else the last synced one. */
                String basis = pushedHashes.containsKey(recordId)
                        ? pushedHashes.get(recordId) : snap.get(recordId);
                // Conflict check: the server version applies only if local content still matches
                // the base hash, and null equals null for a record unknown on both sides. For
                // example, with snapshot hash H and an unpushed local edit to H2, the remote copy
                // is skipped and the local edit is pushed later. Adoption skips this check, so
                // server records replace local ones by id.
                if (!adopt && !Objects.equals(local != null ? hashOf(local) : null, basis)) {
                    /* The local record changed since the base; the remote version is skipped. */
                    continue;
                }

                if (rec.isDeleted()) {
                    nextSnap.remove(recordId);
                    if (local == null) continue;   /* already gone before */
                    MedicineReminders.cancel(context, local);
                    // Removal is deferred to after the loop, so positions in index stay valid for
                    // the remaining records.
                    removedMedicines.add(local);
                    if (!byMe) {
                        result.notices.add(new ChangeNotice(TYPE_DELETED, rec.getUpdatedByName(), local.name));
                    }
                    medicineChanged = true;
                    continue;
                }

                Medicine fromServer = GSON.fromJson(rec.getData(), Medicine.class);
                if (fromServer == null) continue;
                // The id is taken from clientId because syncedData strips id before pushing;
                // records without a name are dropped.
                fromServer.id = recordId;
                if (fromServer.name == null) continue;
                if (fromServer.times == null) fromServer.times = new ArrayList<>();
                if (local != null) {
                    /* Personal settings (on/off, sound) survive the merge. */
                    fromServer.enabled = local.enabled;
                    fromServer.sound = local.sound;
                    // Old alarms are cancelled before the merged record replaces the local one,
                    // and schedule below sets the new ones.
                    MedicineReminders.cancel(context, local);
                    list.set(at, fromServer);
                    // The hashes ignore enabled and sound, so a notice appears only when the
                    // shared content really differs.
                    if (!byMe && !hashOf(fromServer).equals(hashOf(local))) {
                        result.notices.add(new ChangeNotice(TYPE_EDITED, rec.getUpdatedByName(), fromServer.name));
                    }
                } else {
                    list.add(fromServer);
                    // Indexing the new record makes a later record with the same id in this
                    // response update it instead of adding a duplicate.
                    index.put(recordId, list.size() - 1);
                    if (!byMe) {
                        result.notices.add(new ChangeNotice(TYPE_ADDED, rec.getUpdatedByName(), fromServer.name));
                    }
                }
                MedicineReminders.schedule(context, fromServer);
                // Because hashes ignore the personal fields, this value matches the server
                // content, so the merged record does not look pending next round.
                nextSnap.put(recordId, hashOf(fromServer));
                medicineChanged = true;
            }
            list.removeAll(removedMedicines);

            // Lists are written only when something changed, which avoids rewriting storage for
            // rounds that only pushed.
            if (medicineChanged) MedicineReminders.saveSilently(context, list);
            if (doseChanged) MedicineReminders.saveTakenSilently(context, takes);

            /* Watermark and snapshot are saved together at the end of the round. */
            saveSyncState(context, resp.getNextSince(), nextSnap);
            if (resp.getMembers() != null) setMembers(context, resp.getMembers());
            /* Adoption done — later rounds push local changes again. */
            if (adopt) p.edit().putBoolean(K_ADOPT, false).apply();
        }

        if (medicineChanged || doseChanged) {
            result.localChanged = true;
            fireChanged();
        }

        // An adoption round always asks for one more round, which then pushes whatever local
        // records the adoption left different from the snapshot. A full batch also asks for
        // another round.
        return (more || adopt) ? ROUND_MORE : ROUND_DONE;
    }

    /**
     * Counts only medicines whose hash differs from the snapshot, so new and edited ones count.
     * Pending deletions and unpushed dose marks are not counted, and the list is read without
     * LOCK.
     */
    public static int countPendingChanges(Context context) {
        Map<String, String> snap = getSnapshot(context);
        int pending = 0;
        for (Medicine m : MedicineReminders.load(context)) {
            if (!hashOf(m).equals(snap.get(m.id))) pending++;
        }
        return pending;
    }

    /* ================= record shape ================= */

    static String doseId(MedicineReminders.TakenDose d) {
        // The id joins medicine id, day and time after DOSE_PREFIX, so the same dose marked on two
        // devices maps to one record.
        return DOSE_PREFIX + d.medicineId + "_" + d.day + "_" + d.time;
    }

    private static JsonObject syncedData(Medicine m) {
        // id, enabled and sound are removed because they are per-device or carried by the record
        // itself. Both the pushed data and hashOf use this shape.
        JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
        o.remove("id");
        o.remove("enabled");
        o.remove("sound");
        return o;
    }

    private static String hashOf(Medicine m) {
        // The hash is taken over Gson's JSON text, so it depends on the field order Gson produces
        // staying the same on each device.
        return md5(syncedData(m).toString());
    }

    private static String md5(String value) {
        try {
            // Produces lowercase hex: 16 digest bytes become 32 characters. If MD5 is unavailable,
            // it falls back to String.hashCode of the same text.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(value.hashCode());
        }
    }

    /* ================= notifications ================= */

    private static final String CHANNEL_ID = "medicine_updates";

    private static boolean canNotify(Context context) {
        // Without POST_NOTIFICATIONS granted, nothing is posted and the channel is not created.
        // With permission, the channel is created on each call; Android ignores repeat creation
        // apart from updating its name.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    AppLanguage.str(R.string.channel_medicine_updates),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        return true;
    }

    public static void postChangeNotifications(Context context, List<ChangeNotice> notices) {
        // The list is checked before permission, so empty results cost nothing.
        if (notices.isEmpty() || !canNotify(context)) return;
        for (ChangeNotice n : notices) {
            String title;
            switch (n.type) {
                case TYPE_DOSE:
                    title = AppLanguage.str(R.string.medicine_sync_dose_title, n.byName);
                    break;
                case TYPE_EDITED:
                    title = AppLanguage.str(R.string.medicine_sync_edited, n.byName);
                    break;
                case TYPE_DELETED:
                    title = AppLanguage.str(R.string.medicine_sync_deleted, n.byName);
                    break;
                case TYPE_ADDED:
                default:
                    title = AppLanguage.str(R.string.medicine_sync_added, n.byName);
            }
            // The id comes from type and text, so a repeated notice about the same medicine and
            // change replaces the earlier notification.
            post(context, ("medsync|" + n.type + "|" + n.text).hashCode(), title, n.text);
        }
    }

    public static void onMemberLeft(Context context, String name, int members) {
        // A non-positive count keeps the stored number, and a missing name falls back to the
        // neutral member word.
        if (members > 0) setMembers(context, members);
        postSimple(context, "medicine_member_left".hashCode(),
                AppLanguage.str(R.string.medicine_member_left_title,
                        name != null && !name.isEmpty() ? name : AppLanguage.str(R.string.member)),
                AppLanguage.str(R.string.medicine_member_left_body));
    }

    private static void postSimple(Context context, int id, String title, String text) {
        if (!canNotify(context)) return;
        post(context, id, title, text);
    }

    private static void post(Context context, int id, String title, String text) {
        Intent it = new Intent(context, MainActivity.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.putExtra("open_tool", "medicines");
        // The notification id doubles as the request code, so each notification gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras when an id repeats.
        PendingIntent pi = PendingIntent.getActivity(context, id, it,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }
}
