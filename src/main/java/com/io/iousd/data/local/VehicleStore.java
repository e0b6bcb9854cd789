package com.io.iousd.data.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.data.model.FuelEconomyTest;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.data.model.VehicleProfile;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.VehicleSyncEngine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Owns vehicle data — the vehicle list (with odometer + maintenance state)
 * and the fuel-economy tests.
 */
public final class VehicleStore {

    /** Fixed fuel-type names. */
    public static final String[] FUEL_TYPES = {"95", "98", "diesel", "gas", "hybrid"};

    /**
     * Guards the read-modify-write of profiles and tests. Save methods take it too, so callers
     * holding it can chain loads and saves.
     */
    public static final Object LOCK = new Object();

    private static final String PREFS = "vehicles";
    private static final String KEY_PROFILES = "profiles";
    private static final String KEY_TESTS = "fuel_tests";
    /** type: HashMap<String vehicleId, long lastNotifiedAt> — per-vehicle oil reminders. */
    private static final String KEY_OIL_NOTIFIED = "oil_notified_at";
    /** The sync link the cached sync state belongs to. */
    private static final String KEY_SYNC_LINK = "sync_link";
    /** Sync cursor of the last sync. */
    private static final String KEY_SYNC_SINCE = "sync_since";
    /** JSON {id → key}: the state the server is believed to hold. */
    private static final String KEY_SYNC_SNAPSHOT = "sync_snapshot";

    private static final Gson GSON = new Gson();

    private static volatile Runnable changeListener;
    private static volatile Runnable carCareListener;

    private VehicleStore() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ══════════════════════ Change listeners ══════════════════════

    public static void setOnChangedListener(Runnable listener) {
        changeListener = listener;
    }

    public static void setOnCarCareChangedListener(Runnable listener) {
        carCareListener = listener;
    }

    /** Posts both listeners, if set, to the main thread. */
    public static void fireChanged() {
        // Each volatile field is read once into a local, so the null check and the post see the
        // same listener.
        Runnable changed = changeListener;
        if (changed != null) new Handler(Looper.getMainLooper()).post(changed);
        Runnable carCare = carCareListener;
        if (carCare != null) new Handler(Looper.getMainLooper()).post(carCare);
    }

    // ══════════════════════ Vehicle list ══════════════════════

    public static ArrayList<VehicleProfile> loadProfiles(Context c) {
        Type t = new TypeToken<ArrayList<VehicleProfile>>() {}.getType();
        ArrayList<VehicleProfile> list = GSON.fromJson(prefs(c).getString(KEY_PROFILES, null), t);
        return list != null ? list : new ArrayList<>();
    }

    public static void saveProfiles(Context c, ArrayList<VehicleProfile> list) {
        saveProfilesSilently(c, list);
        VehicleSyncEngine.onLocalChanged(c);
    }

    /** Disk-only save, without notifying the sync engine. */
    public static void saveProfilesSilently(Context c, ArrayList<VehicleProfile> list) {
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following load sees the new list.
        synchronized (LOCK) { prefs(c).edit().putString(KEY_PROFILES, GSON.toJson(list)).apply(); }
    }

    /** null when that vehicle has no profile yet. */
    public static VehicleProfile profileFor(Context c, String vehicleName) {
        // Names match case-insensitively. The first profile in list order wins.
        if (vehicleName == null) return null;
        for (VehicleProfile p : loadProfiles(c)) {
            if (vehicleName.equalsIgnoreCase(p.name)) return p;
        }
        return null;
    }

    /** Profile by stable id. */
    public static VehicleProfile profileById(Context c, String id) {
        if (id == null) return null;
        for (VehicleProfile p : loadProfiles(c)) {
            if (id.equals(p.id)) return p;
        }
        return null;
    }

    /** The vehicle's profile, created on first use (with its current saved icon). */
    public static VehicleProfile getOrCreateProfile(Context c, String vehicleName) {
        // Lookup and append happen under one lock, so two callers in this process cannot both
        // create a profile for the same name. saveProfiles takes LOCK again, which is reentrant.
        synchronized (LOCK) {
            VehicleProfile p = profileFor(c, vehicleName);
            if (p != null) return p;
            p = new VehicleProfile();
            p.id = UUID.randomUUID().toString();
            p.name = vehicleName;
            p.icon = PreferencesManager.getVehicleIcon(c, vehicleName);
            ArrayList<VehicleProfile> list = loadProfiles(c);
            list.add(p);
            saveProfiles(c, list);
            return p;
        }
    }

    /** Replace the profile with the same id, or append if it's new. */
    public static void upsertProfile(Context c, VehicleProfile profile) {
        synchronized (LOCK) {
            ArrayList<VehicleProfile> list = loadProfiles(c);
            boolean found = false;
            for (int i = 0; i < list.size(); i++) {
                // profile.id must be non-null. Only the first entry with that id is replaced.
                if (profile.id.equals(list.get(i).id)) { list.set(i, profile); found = true; break; }
            }
            if (!found) list.add(profile);
            saveProfiles(c, list);
        }
    }

    // ── Odometer ──────────────────────────────────────────────

    /**
     * Odometer estimate = the stored reading plus the distance of the fuel
     * fills recorded since, each priced at the latest test's KM/L. Records
     * that already existed when the reading was set are excluded.
     */
    public static class Odometer {
        public double baseKm;        // last reading
        public String baseDate;      // its date
        public double addedKm;       // sum of per-fill estimates since the reading
        public double kmPerLiter;
        public int fillsSince;

        /**
         * A zero or negative reading counts as no reading.
         */
        public boolean hasReading() { return baseKm > 0; }
        public double totalKm() { return baseKm + addedKm; }
        public boolean isEstimated() { return addedKm > 0; }
    }

    /**
     * Per-vehicle odometer-estimate exclusions: the reading stamp the ids
     * were snapshotted for, and the ids that do not add distance.
     */
    private static class OdoBase {
        String reading;                 // readingKey() the ids were snapshotted at
        ArrayList<String> knownIds = new ArrayList<>();
    }

    /** Reading identity: value and date. */
    private static String readingKey(VehicleProfile p) {
        // Both value and date form the identity, so re-entering the same km on another day still
        // counts as a new reading and forces a fresh snapshot.
        return p.odometerKm + "|" + p.odometerDate;
    }

    private static HashMap<String, OdoBase> loadOdoBases(Context c) {
        Type t = new TypeToken<HashMap<String, OdoBase>>() {}.getType();
        HashMap<String, OdoBase> map = GSON.fromJson(
            prefs(c).getString("odometer_base", null), t);
        return map != null ? map : new HashMap<>();
    }

    /** Records every current record id as known for this reading and stores it. */
    private static OdoBase snapshotBase(Context c, VehicleProfile p) {
        OdoBase b = new OdoBase();
        b.reading = readingKey(p);
        for (SavedFuelRecord r : PreferencesManager.loadRecords(c)) {
            if (r.getId() != null) b.knownIds.add(r.getId());
        }
        synchronized (LOCK) {
            HashMap<String, OdoBase> map = loadOdoBases(c);
            map.put(p.id, b);
            prefs(c).edit().putString("odometer_base", GSON.toJson(map)).apply();
        }
        return b;
    }

    /** 0 when the vehicle has no completed test yet — the estimate is unavailable until one exists. */
    public static double kmPerLiter(Context c, String vehicleName) {
        FuelEconomyTest t = latestTest(c, vehicleName);
        // For example, a test covering 600 km on 48 L gives 12.5 km/L. Zero or negative liters
        // yields 0 rather than dividing by zero.
        return t != null && t.liters > 0 ? t.distanceKm() / t.liters : 0;
    }

    public static Odometer odometer(Context c, String vehicleName) {
        Odometer o = new Odometer();
        VehicleProfile p = profileFor(c, vehicleName);
        // Without a profile or a positive reading, all fields stay zero and baseDate stays null.
        if (p == null || p.odometerKm <= 0) return o;
        o.baseKm = p.odometerKm;
        o.baseDate = p.odometerDate;
        o.kmPerLiter = kmPerLiter(c, vehicleName);

        OdoBase b = loadOdoBases(c).get(p.id);
        // The snapshot is taken lazily, the first time the reading is looked at after it was set
        // or changed. Every record that exists at that moment is frozen as known, so only fills
        // recorded later add distance.
        if (b == null || !readingKey(p).equals(b.reading)) b = snapshotBase(c, p);

        // The snapshot above is taken before this return on purpose. Fills that happen before any
        // test exists are still counted once a test arrives, but fills that existed before the
        // reading never are.
        if (o.kmPerLiter <= 0) return o;   // no efficiency yet → reading only, no estimate
        HashSet<String> known = new HashSet<>(b.knownIds);
        // Record ids that a running test excludes also add no distance, so a fill is never counted
        // by both the test and the estimate.
        known.addAll(startFillIds(c, p.name));
        for (SavedFuelRecord r : PreferencesManager.loadRecords(c)) {
            if (!"car_fuel".equals(r.getType())) continue;
            if (r.getId() == null || known.contains(r.getId())) continue;
            if (r.getVehicleType() == null || !r.getVehicleType().equalsIgnoreCase(p.name)) continue;
            // Each fill is converted at the latest efficiency. For example, 40 L × 12.5 km/L = 500
            // km, and two such fills add 1000 km to the reading.
            o.addedKm += r.getLitrCount() * o.kmPerLiter;
            o.fillsSince++;
        }
        return o;
    }

    /**
     * True when {@code recordId} is neither part of this vehicle's reading
     * snapshot nor excluded by a running test.
     */
    public static boolean isInOdometerEstimate(Context c, String vehicleName, String recordId) {
        VehicleProfile p = profileFor(c, vehicleName);
        // A record counts only once a positive reading exists. A missing id is never counted.
        if (p == null || p.odometerKm <= 0 || recordId == null) return false;
        OdoBase b = loadOdoBases(c).get(p.id);
        if (b == null || !readingKey(p).equals(b.reading)) b = snapshotBase(c, p);
        return !b.knownIds.contains(recordId) && !startFillIds(c, p.name).contains(recordId);
    }

    /** The record ids a running test carries as exclusions. */
    private static Set<String> startFillIds(Context c, String name) {
        FuelEconomyTest running = PreferencesManager.getRunningFuelTest(c, name);
        HashSet<String> ids = new HashSet<>();
        if (running != null && running.excludedRecordIds != null) ids.addAll(running.excludedRecordIds);
        return ids;
    }

    /**
     * Enter or correct the reading. Registers the vehicle if needed, stamps
     * today's date and takes a fresh snapshot of the known records.
     */
    public static void setOdometer(Context c, String vehicleName, double km) {
        synchronized (LOCK) {
            VehicleProfile p = getOrCreateProfile(c, vehicleName);
            p.odometerKm = km;
            p.odometerDate = AppDateFormat.today();
            upsertProfile(c, p);
            snapshotBase(c, p);
        }
    }

    // ── Oil maintenance ───────────────────────────────────────

    /** Confirm an oil change: current odometer becomes the last-change baseline. */
    public static void markOilChanged(Context c, String vehicleName) {
        synchronized (LOCK) {
            VehicleProfile p = getOrCreateProfile(c, vehicleName);
            Odometer o = odometer(c, vehicleName);
            // Rounded to whole km, for example 12000 + 487.6 → 12488. Without a reading, lastOilKm
            // keeps its previous value and only the date moves.
            if (o.hasReading()) p.lastOilKm = Math.round(o.totalKm());
            p.lastOilDate = AppDateFormat.today();
            upsertProfile(c, p);
            // the due condition just cleared — let the next alert fire fresh
            setOilNotifiedAt(c, p.id, 0);
        }
    }

    public static long getOilNotifiedAt(Context c, String vehicleId) {
        Type t = new TypeToken<HashMap<String, Long>>() {}.getType();
        HashMap<String, Long> map = GSON.fromJson(prefs(c).getString(KEY_OIL_NOTIFIED, null), t);
        Long v = map != null ? map.get(vehicleId) : null;
        return v != null ? v : 0;
    }

    public static void setOilNotifiedAt(Context c, String vehicleId, long at) {
        Type t = new TypeToken<HashMap<String, Long>>() {}.getType();
        HashMap<String, Long> map = GSON.fromJson(prefs(c).getString(KEY_OIL_NOTIFIED, null), t);
        if (map == null) map = new HashMap<>();
        // Zero or a negative value deletes the entry, which getOilNotifiedAt reports as 0, the
        // same as never notified.
        if (at <= 0) map.remove(vehicleId);
        else map.put(vehicleId, at);
        prefs(c).edit().putString(KEY_OIL_NOTIFIED, GSON.toJson(map)).apply();
    }

    /** Vehicle icon changed → mirror into its profile. */
    static void onVehicleIconChanged(Context c, String name, String icon) {
        synchronized (LOCK) {
            VehicleProfile p = profileFor(c, name);
            if (p == null || Objects.equals(p.icon, icon)) return;
            p.icon = icon;
            upsertProfile(c, p);
        }
    }

    /** Profiles and tests reference vehicles by name → carry the rename along. */
    static void onVehicleRenamed(Context c, String oldName, String newName) {
        synchronized (LOCK) {
            boolean changed = false;
            ArrayList<VehicleProfile> profiles = loadProfiles(c);
            for (VehicleProfile p : profiles) {
                // Matching is case-insensitive, and every profile carrying the old name is
                // renamed.
                if (oldName.equalsIgnoreCase(p.name)) { p.name = newName; changed = true; }
            }
            if (changed) saveProfiles(c, profiles);

            changed = false;
            ArrayList<FuelEconomyTest> tests = loadTests(c);
            for (FuelEconomyTest t : tests) {
                if (oldName.equalsIgnoreCase(t.vehicleName)) { t.vehicleName = newName; changed = true; }
            }
            if (changed) saveTests(c, tests);
        }
    }

    // ══════════════════════ Fuel-economy tests ══════════════════════

    public static ArrayList<FuelEconomyTest> loadTests(Context c) {
        Type t = new TypeToken<ArrayList<FuelEconomyTest>>() {}.getType();
        ArrayList<FuelEconomyTest> list = GSON.fromJson(prefs(c).getString(KEY_TESTS, null), t);
        return list != null ? list : new ArrayList<>();
    }

    public static void saveTests(Context c, ArrayList<FuelEconomyTest> list) {
        saveTestsSilently(c, list);
        VehicleSyncEngine.onLocalChanged(c);
    }

    public static void saveTestsSilently(Context c, ArrayList<FuelEconomyTest> list) {
        synchronized (LOCK) { prefs(c).edit().putString(KEY_TESTS, GSON.toJson(list)).apply(); }
    }

    /** Newest first. Matches by the profile's id or by the vehicle name. */
    public static ArrayList<FuelEconomyTest> testsFor(Context c, String vehicleName) {
        VehicleProfile p = profileFor(c, vehicleName);
        ArrayList<FuelEconomyTest> out = new ArrayList<>();
        for (FuelEconomyTest t : loadTests(c)) {
            // A test matches by id or by case-insensitive name, so tests whose vehicleId differs
            // still match when the name does.
            boolean sameById = p != null && p.id.equals(t.vehicleId);
            boolean sameByName = vehicleName != null && vehicleName.equalsIgnoreCase(t.vehicleName);
            if (sameById || sameByName) out.add(t);
        }
        // Sorted by finishedAt descending, so latestTest takes index 0. Equal timestamps keep
        // their stored order because the sort is stable.
        Collections.sort(out, (a, b) -> Long.compare(b.finishedAt, a.finishedAt));
        return out;
    }

    /** The newest test of the vehicle, or null. */
    public static FuelEconomyTest latestTest(Context c, String vehicleName) {
        ArrayList<FuelEconomyTest> all = testsFor(c, vehicleName);
        return all.isEmpty() ? null : all.get(0);
    }

    public static void addTest(Context c, String vehicleName, FuelEconomyTest t) {
        synchronized (LOCK) {
            VehicleProfile p = getOrCreateProfile(c, vehicleName);
            t.id = UUID.randomUUID().toString();
            t.vehicleId = p.id;
            t.vehicleName = p.name;
            t.finishedAt = System.currentTimeMillis();
            t.byName = PreferencesManager.getDeviceDisplayName(c);
            t.knownRecordIds = new ArrayList<>();
            t.excludedRecordIds = new ArrayList<>();
            ArrayList<FuelEconomyTest> list = loadTests(c);
            list.add(t);
            saveTests(c, list);
            // The test's stop odometer becomes the vehicle's reading.
            setOdometer(c, vehicleName, t.stopKm);
        }
    }

    public static void deleteTest(Context c, String testId) {
        synchronized (LOCK) {
            ArrayList<FuelEconomyTest> list = loadTests(c);
            for (int i = list.size() - 1; i >= 0; i--) {
                // Iterating backwards keeps indices valid while removing. Every entry with that id
                // is removed, not just the first.
                if (testId.equals(list.get(i).id)) list.remove(i);
            }
            saveTests(c, list);
        }
    }

    // ── Backup restore (silent) ───────────────────────────────

    public static void restore(Context c, ArrayList<VehicleProfile> profiles,
                               ArrayList<FuelEconomyTest> tests) {
        synchronized (LOCK) {
            // Null arguments leave that list untouched. The silent saves are followed by a single
            // sync notification and one listener post.
            if (profiles != null) saveProfilesSilently(c, profiles);
            if (tests != null) saveTestsSilently(c, tests);
        }
        VehicleSyncEngine.onLocalChanged(c);
        fireChanged();
    }

    // ══════════════════════ Sync bookkeeping ══════════════════════

    /** Records the link the sync state belongs to — a different link starts fresh. */
    public static void ensureSyncLink(Context c, String link) {
        SharedPreferences sp = prefs(c);
        String prev = sp.getString(KEY_SYNC_LINK, null);
        // Legacy link stored by id: map it to its prefixed form.
        if (prev == null && sp.contains("sync_link_id")) {
            // A stored id becomes "wallet:<id>". This makes an unchanged link compare equal and
            // keeps its sync state. The old key is removed below either way.
            prev = "wallet:" + sp.getInt("sync_link_id", 0);
        }
        SharedPreferences.Editor e = sp.edit().putString(KEY_SYNC_LINK, link).remove("sync_link_id");
        // link must be non-null. A different link drops the cursor and the snapshot, so the next
        // sync starts from nothing.
        if (!link.equals(prev)) e.remove(KEY_SYNC_SINCE).remove(KEY_SYNC_SNAPSHOT);
        e.apply();
    }

    public static String getSyncSince(Context c) {
        // An empty string means no cursor has been stored yet.
        return prefs(c).getString(KEY_SYNC_SINCE, "");
    }

    /** id → state key of what the server is believed to hold. */
    public static HashMap<String, String> getSyncSnapshot(Context c) {
        Type t = new TypeToken<HashMap<String, String>>() {}.getType();
        HashMap<String, String> map = GSON.fromJson(
            prefs(c).getString(KEY_SYNC_SNAPSHOT, null), t);
        return map != null ? map : new HashMap<>();
    }

    /** Saves snapshot and, when given, the cursor in one edit. */
    public static void saveSyncState(Context c, String since, HashMap<String, String> snapshot) {
        SharedPreferences.Editor e = prefs(c).edit().putString(KEY_SYNC_SNAPSHOT, GSON.toJson(snapshot));
        // A null since leaves the stored cursor as it is and updates only the snapshot.
        if (since != null) e.putString(KEY_SYNC_SINCE, since);
        e.apply();
    }
}
