package com.io.iousd.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.VehicleStore;
import com.io.iousd.data.model.FuelEconomyTest;
import com.io.iousd.data.model.VehicleProfile;
import com.io.iousd.data.model.WalletSyncPushRecord;
import com.io.iousd.data.model.WalletSyncResponse;
import com.io.iousd.tools.CarCare;
import com.io.iousd.tools.CarCareItem;
import com.io.iousd.tools.CarExpenses;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Response;

/** Synchronizace vozidel, testů spotřeby, servisních záznamů a výdajů přes palivový nebo Wallet odkaz. */
public final class VehicleSyncEngine {

    private static final String KIND_PROFILE = "profile";
    private static final String KIND_TEST = "test";
    private static final String KIND_CARE = "care";
    private static final String KIND_EXPENSE = "expense";
    private static final String KIND = "kind";

    /**
     * At most this many records go into one request. Anything beyond it sets batchFull and is sent
     * in a later round.
     */
    private static final int PUSH_BATCH = 100;
    /**
     * This caps one syncBlocking call at 200 rounds of up to 100 records each, which is 20 000
     * pushed records.
     */
    private static final int MAX_ROUNDS = 200;
    private static final Gson GSON = new Gson();
    /** Zámek celé synchronizační rundy — brání souběhu dvou synců z background vlákna a z UI. */
    private static final Object SYNC_LOCK = new Object();

    private VehicleSyncEngine() {}

    /** Po lokální změně vozidla — přes palivovou synchronizaci, je-li propojena, jinak přes Wallet. */
    public static void onLocalChanged(Context context) {
        if (FuelSyncEngine.isLinked(context)) FuelSyncEngine.onLocalChanged(context);
        else WalletSyncEngine.requestSync(context);
    }

    /** Vozidla jedou přes Wallet odkaz, pokud není propojena palivová synchronizace. */
    public static boolean usesWalletLink(Context context) {
        return !FuelSyncEngine.isLinked(context);
    }

    /**
     * Synchronizace vozidel + evidence vozu u jednoho spaceId — opakuje kola, dokud zbývá co
     * odeslat (nejvýše MAX_ROUNDS). Bezpečné z background vlákna. null = OK, jinak chyba.
     */
    public static String syncBlocking(Context context, int spaceId, boolean allowWrites) {
        synchronized (SYNC_LOCK) {
            // The link key joins the mode with the space, e.g. "fuel:12" or "wallet:12".
            VehicleStore.ensureSyncLink(context, (allowWrites ? "fuel:" : "wallet:") + spaceId);
            boolean changed = false;
            try {
            for (int round = 0; round < MAX_ROUNDS; round++) {
                boolean[] changedNow = new boolean[1];
                String[] error = new String[1];
                Boolean more = syncRound(context, spaceId, allowWrites, changedNow, error);
                if (changedNow[0]) changed = true;
                // The finally block still publishes changes that earlier rounds saved, even when
                // this round fails.
                if (more == null) return error[0];  // chyba
                if (!more) return null;             // hotovo
            }
            // Hitting the round limit counts as success. The snapshot already holds what was
            // pushed, so the next sync continues from there.
            return null; // bezpečnostní limit — další sync dotáhne zbytek
            } finally {
                // Změny se publikují jednou na konci a jen tehdy, když nějaké nastaly.
                if (changed) VehicleStore.fireChanged();
            }
        }
    }

    /**
     * Jedno kolo synchronizace: odeslání lokálních změn a převzetí stažených záznamů.
     * @return Boolean: true = zbývá co odeslat (pokračovat), false = hotovo,
     *         null = chyba — popis v errorOut[0].
     */
    private static Boolean syncRound(Context context, int spaceId, boolean allowWrites,
                                     boolean[] changedNow, String[] errorOut) {
        // The server returns only records changed after this cursor. The cursor moves forward only
        // when a round completes and saves its state.
        String since = VehicleStore.getSyncSince(context);
        Map<String, String> snapshot = VehicleStore.getSyncSnapshot(context);
        Map<String, String> pushedHashes = new LinkedHashMap<>(); // id -> hash JSON položky k pushi
        Set<String> pushedDeletes = new HashSet<>();
        List<WalletSyncPushRecord> push = new ArrayList<>();
        boolean batchFull = false;
        synchronized (VehicleStore.LOCK) {
            Map<String, JsonObject> current = localItems(context);
            for (Map.Entry<String, JsonObject> e : current.entrySet()) {
                // Hashes use the normalized JSON, so the id and local reminder fields never mark
                // an item as changed.
                String hash = md5(GSON.toJson(e.getValue()));
                if (hash.equals(snapshot.get(e.getKey()))) continue; // beze změny
                // Changed items come first in map order: profiles, tests, care, then expenses.
                // Deletions only get the room left in the batch.
                if (push.size() < PUSH_BATCH) {
                    pushedHashes.put(e.getKey(), hash);
                    push.add(new WalletSyncPushRecord(e.getKey(), false, e.getValue()));
                } else {
                    batchFull = true; // zbytek pošleme v dalším kole
                }
            }
            // An id that is in the snapshot but no longer stored locally was deleted on this
            // device.
            for (String clientId : snapshot.keySet()) {
                if (current.containsKey(clientId)) continue;
                if (push.size() < PUSH_BATCH) {
                    pushedDeletes.add(clientId);
                    push.add(new WalletSyncPushRecord(clientId, true, null));
                } else {
                    batchFull = true;
                }
            }
        }

        WalletSyncResponse resp;
        try {
            String deviceId = PreferencesManager.getDeviceId(context);
            String deviceName = PreferencesManager.getDeviceDisplayName(context);
            Response<WalletSyncResponse> http = allowWrites
                    ? RetrofitClient.getMainApi().fuelSync(
                    spaceId, deviceId, deviceName, since, GSON.toJson(push)).execute()
                    : RetrofitClient.getMainApi().vehicleSync(
                    spaceId, deviceId, deviceName, since, GSON.toJson(push)).execute();
            resp = http.body();
            // A 404 ends the loop without an error and without saving the cursor or snapshot.
            if (http.code() == 404) return false; // odkaz na serveru neexistuje
            if (!http.isSuccessful() || resp == null) {
                errorOut[0] = AppLanguage.str(R.string.wallet_server_error_http, http.code());
                return null;
            }
        } catch (Exception e) {
            errorOut[0] = AppLanguage.str(R.string.server_unreachable);
            return null;
        }
        if (!resp.isSuccess()) {
            errorOut[0] = "premium_required".equals(resp.getError())
                    ? AppLanguage.str(allowWrites ? R.string.fuel_premium_required : R.string.wallet_premium_required)
                    : AppLanguage.str(R.string.server_error_code, resp.getError());
            return null;
        }

        // Mezitím mohl být odkaz rozpojený nebo změněný.
        int currentLink = allowWrites ? FuelSyncEngine.getLinkId(context)
                : PreferencesManager.getWalletLinkId(context);
        // If the link changed during the request, the response is dropped unapplied and no sync
        // state is saved.
        if (currentLink != spaceId) return false;

        // Stažené záznamy (cizí) + rename poznámky (merge) + payloady položek k ponechání v novém snapshotu
        List<String[]> renamed = new ArrayList<>();
        List<String> addedVehicles = new ArrayList<>();
        Map<String, String> iconsToApply = new HashMap<>(); // název vozidla → ikona ze stažených profilů
        String myDeviceId = PreferencesManager.getDeviceId(context);
        Set<String> careChanged = new HashSet<>();    // změněné servisní položky k uložení
        List<String[]> notices = new ArrayList<>();   // [titulek, text] notifikací o cizích změnách
        boolean profilesDirty = false;
        boolean testsDirty = false;
        boolean expensesDirty = false;
        Set<String> keepIds = new HashSet<>();
        // ID vozidel, kde se stažený profil slil s lokálním profilem stejného názvu
        // — ta nemají stabilní hash, ať se spolehlivě propíšou z lokálního stavu na server.
        Set<String> mergedClientIds = new HashSet<>();
        synchronized (VehicleStore.LOCK) {
            ArrayList<VehicleProfile> profiles = VehicleStore.loadProfiles(context);
            ArrayList<FuelEconomyTest> tests = VehicleStore.loadTests(context);
            // Vlastní storu držíme po celou dobu merge (guard proti souběhu z background vlákna).
            ArrayList<CarCareItem> careList = CarCare.loadRaw(context);
            ArrayList<CarExpenses.Item> expList = CarExpenses.load(context);

            Map<String, JsonObject> afterPush = localItems(context);
            // The new snapshot starts from the old one. A pushed hash is recorded only if the item
            // still matches what was sent.
            HashMap<String, String> newSnapshot = new HashMap<>(snapshot);
            for (Map.Entry<String, String> e : pushedHashes.entrySet()) {
                // Změnilo se mezitím? Pak hash nesedí a další sync to dotáhne.
                JsonObject now = afterPush.get(e.getKey());
                if (now != null && md5(GSON.toJson(now)).equals(e.getValue())) {
                    newSnapshot.put(e.getKey(), e.getValue());
                }
            }
            for (String id : pushedDeletes) {
                // A pushed deletion leaves the snapshot only if the item is still gone. If it was
                // recreated, it is pushed again as new.
                if (!afterPush.containsKey(id)) newSnapshot.remove(id);
            }

            for (WalletSyncResponse.RecordDto rec : resp.getRecords() == null
                    ? new ArrayList<WalletSyncResponse.RecordDto>() : resp.getRecords()) {
                String id = rec.getClientId();
                if (id == null) continue;
                if (pushedDeletes.contains(id)) continue; // tento mobil zrovna smazal — ponecháme smazané
                JsonObject nowObj = afterPush.get(id);
                // A pulled record is applied only if the local item still equals what the server
                // last got from this device. Newer local edits win and go out later. A new remote
                // item has no local copy and no snapshot entry, so null equals null and it is
                // applied.
                String expected = pushedHashes.containsKey(id) ? pushedHashes.get(id) : snapshot.get(id);
                String nowHash = nowObj != null ? md5(GSON.toJson(nowObj)) : null;
                if (!java.util.Objects.equals(nowHash, expected)) continue; // položka se mezitím změnila

                if (rec.isDeleted()) {
                    newSnapshot.remove(id);
                    // removeById finds either a profile or a test, so both lists are saved.
                    if (removeById(profiles, tests, id)) { profilesDirty = true; testsDirty = true; continue; }
                    if (careList.removeIf(c -> id.equals(c.id))) { careChanged.add(id); continue; }
                    if (expList.removeIf(e -> id.equals(e.id))) { expensesDirty = true; }
                    continue;
                }
                JsonObject data = rec.getData();
                if (data == null) continue;
                // A record with no "kind" gets an empty kind and is skipped below.
                String kind = data.has(KIND) ? data.get(KIND).getAsString() : "";
                // Echoes of this device's own pushes update data but raise no notices.
                boolean mine = myDeviceId.equals(rec.getUpdatedBy()); // echo vlastního pushnutého dat?
                String who = rec.getUpdatedByName() != null && !rec.getUpdatedByName().isEmpty()
                        ? rec.getUpdatedByName() : AppLanguage.str(R.string.member);

                if (KIND_CARE.equals(kind)) {
                    CarCareItem item = GSON.fromJson(data, CarCareItem.class);
                    item.id = id;
                    // history must be non-null because its size is compared with the previous item
                    // below.
                    if (item.history == null) item.history = new ArrayList<>();
                    // Lokální hlídače připomínek se převezmou z dosavadní položky.
                    CarCareItem prev = null;
                    for (CarCareItem c : careList) if (id.equals(c.id)) prev = c;
                    if (prev != null) {
                        item.notify = prev.notify;
                        item.kmSoonNotifiedFor = prev.kmSoonNotifiedFor;
                        item.kmDueNotifiedFor = prev.kmDueNotifiedFor;
                        careList.set(careList.indexOf(prev), item);
                    } else {
                        careList.add(item);
                    }
                    careChanged.add(id);
                    if (!mine && !item.retired) {
                        String txt = CarCareItem.icon(item.type) + " " + item.displayName()
                                + (item.vehicle != null ? " · " + item.vehicle : "");
                        if (prev == null)
                            notices.add(new String[]{AppLanguage.str(R.string.car_sync_added, who), txt});
                        else if (item.history.size() > prev.history.size())
                            notices.add(new String[]{AppLanguage.str(R.string.car_sync_done, who), txt});
                    }
                } else if (KIND_EXPENSE.equals(kind)) {
                    CarExpenses.Item item = GSON.fromJson(data, CarExpenses.Item.class);
                    item.id = id;
                    // An expense is replaced by removing and appending it, so an updated expense
                    // moves to the end of the list.
                    boolean existed = expList.removeIf(e -> id.equals(e.id));
                    expList.add(item);
                    if (!mine && !existed)
                        notices.add(new String[]{AppLanguage.str(R.string.car_sync_expense, who), item.title
                                + " · " + item.priceText() + (item.vehicle != null ? " · " + item.vehicle : "")});
                    expensesDirty = true;
                } else if (KIND_PROFILE.equals(kind)) {
                    VehicleProfile incoming = GSON.fromJson(data, VehicleProfile.class);
                    incoming.id = id;
                    if (applyPulledProfile(profiles, tests, incoming, renamed, addedVehicles)) {
                        mergedClientIds.add(id);
                    }
                    // Icons are keyed by vehicle name, and a later profile with the same name
                    // overwrites an earlier one.
                    if (incoming.icon != null)
                        iconsToApply.put(incoming.name, incoming.icon);
                    profilesDirty = true;
                    testsDirty = true; // sloučení i přejmenování mění i testy
                } else if (KIND_TEST.equals(kind)) {
                    FuelEconomyTest incoming = GSON.fromJson(data, FuelEconomyTest.class);
                    incoming.id = id;
                    if (incoming.knownRecordIds == null) incoming.knownRecordIds = new ArrayList<>();
                    if (incoming.excludedRecordIds == null) incoming.excludedRecordIds = new ArrayList<>();
                    boolean replaced = false;
                    for (int i = 0; i < tests.size(); i++) {
                        if (id.equals(tests.get(i).id)) {
                            // Lokálně známá id záznamů se převezmou z dosavadního testu.
                            if (tests.get(i).knownRecordIds != null) incoming.knownRecordIds = tests.get(i).knownRecordIds;
                            tests.set(i, incoming); replaced = true; break;
                        }
                    }
                    if (!replaced) tests.add(incoming);
                    testsDirty = true;
                } else {
                    // Unknown kinds are not added to keepIds, so their snapshot entries stay as
                    // they were.
                    continue;
                }
                keepIds.add(id);
            }

            // Vše uložit najednou a tiše (bez fireChanged), jen to, co se změnilo.
            if (profilesDirty) VehicleStore.saveProfilesSilently(context, profiles);
            if (testsDirty) VehicleStore.saveTestsSilently(context, tests);
            if (!careChanged.isEmpty()) CarCare.saveFromSync(context, careList, careChanged);
            if (expensesDirty) CarExpenses.saveFromSync(context, expList);

            // Hash ponechaných položek přepočítáme z ČERSTVÉHO stavu po uložení.
            // Sloučené profily dostanou pevný marker 'merged', který se s žádným hashem neshoduje,
            // takže se sloučená data v dalším kole pošlou na server.
            Map<String, JsonObject> afterApply = localItems(context);
            // Hashes are taken from the stored state after saving. That way the serialization
            // round trip does not make pulled items look locally changed next round.
            for (String id : keepIds) {
                JsonObject now = afterApply.get(id);
                if (now == null) newSnapshot.remove(id);
                else if (mergedClientIds.contains(id)) newSnapshot.put(id, "merged");
                else newSnapshot.put(id, md5(GSON.toJson(now)));
            }
            VehicleStore.saveSyncState(context, resp.getNextSince(), newSnapshot);
            // The "merged" marker never equals a hex hash. Forcing another round pushes the merged
            // profile in the same call.
            if (!mergedClientIds.isEmpty()) batchFull = true;
            if (profilesDirty || testsDirty || !careChanged.isEmpty() || expensesDirty)
                changedNow[0] = true; // uloženo tiše → publikace až na konci syncBlocking
        }

        // Notifikace o cizích změnách.
        for (String[] n : notices)
            FuelSyncEngine.postVehicleNotice(context, (KIND_CARE + n[0] + n[1]).hashCode(), n[0], n[1]);

        // Přejmenování, nová vozidla a ikony promítnout do nastavení.
        for (String[] r : renamed) PreferencesManager.renameVehicleName(context, r[0], r[1]);
        // Every pulled profile name is offered, including ones whose ids already existed.
        for (String name : addedVehicles) PreferencesManager.addVehicleNameIfNew(context, name);
        for (Map.Entry<String, String> e : iconsToApply.entrySet()) {
            // The icon is written only when it differs, to avoid needless preference writes.
            if (!java.util.Objects.equals(PreferencesManager.getVehicleIcon(context, e.getKey()), e.getValue()))
                PreferencesManager.setVehicleIcon(context, e.getKey(), e.getValue());
        }

        return batchFull; // true = zbývá co odeslat — kolečko zavolá další kolo
    }

    /**
     * Sloučení staženého vozidla s lokálními profily.
     * 1) shoda podle id — nahrazení (přejmenování se promítne do testů);
     * 2) jiný lokální profil se stejným názvem — doplní chybějící pole, testy převede na nové id
     *    a sám zanikne.
     * @return true, pokud došlo ke sloučení podle názvu.
     */
    private static boolean applyPulledProfile(ArrayList<VehicleProfile> profiles,
                                              ArrayList<FuelEconomyTest> tests,
                                              VehicleProfile incoming,
                                              List<String[]> renamed, List<String> added) {
        // Only the last profile whose name matches case-insensitively and whose id differs is
        // merged.
        int idIdx = -1;
        int nameIdx = -1;
        for (int i = 0; i < profiles.size(); i++) {
            VehicleProfile p = profiles.get(i);
            if (incoming.id.equals(p.id)) idIdx = i;
            else if (incoming.name != null && incoming.name.equalsIgnoreCase(p.name)) nameIdx = i;
        }
        if (idIdx >= 0) {
            VehicleProfile old = profiles.get(idIdx);
            if (old.name != null && incoming.name != null
                    && !old.name.equalsIgnoreCase(incoming.name)) {
                // Přejmenování — testy převzít pod nový název
                renamed.add(new String[]{old.name, incoming.name});
                for (FuelEconomyTest t : tests)
                    if (old.name.equalsIgnoreCase(t.vehicleName)) t.vehicleName = incoming.name;
            }
            profiles.set(idIdx, incoming);
        } else {
            // add appends at the end and set does not shift entries, so nameIdx still points at
            // the same local profile below.
            profiles.add(incoming);
        }
        boolean merged = false;
        if (nameIdx >= 0) {
            VehicleProfile local = profiles.get(nameIdx);
            // Sloučit: doplnit chybějící pole z lokálního profilu, testy navázat na nové id
            if (isBlank(incoming.make)) incoming.make = local.make;
            if (isBlank(incoming.model)) incoming.model = local.model;
            if (isBlank(incoming.year)) incoming.year = local.year;
            if (isBlank(incoming.plate)) incoming.plate = local.plate;
            if (isBlank(incoming.color)) incoming.color = local.color;
            if (isBlank(incoming.fuelType)) incoming.fuelType = local.fuelType;
            if (isBlank(incoming.tankLiters)) incoming.tankLiters = local.tankLiters;
            if (isBlank(incoming.notes)) incoming.notes = local.notes;
            if (isBlank(incoming.icon)) incoming.icon = local.icon;
            // The higher odometer reading wins, and its date comes with it.
            if (local.odometerKm > incoming.odometerKm) {
                incoming.odometerKm = local.odometerKm;
                incoming.odometerDate = local.odometerDate;
            }
            // Tests of the absorbed profile move to the pulled id before the local profile is
            // removed.
            for (FuelEconomyTest t : tests)
                if (local.id.equals(t.vehicleId)) t.vehicleId = incoming.id;
            // The profile is removed by object, not by index, because adding or replacing earlier
            // may already have changed the list.
            profiles.remove(local);
            merged = true;
        }
        if (incoming.name != null) added.add(incoming.name);
        return merged;
    }

    /**
     * Only the first profile with this id, or else the first test, is removed. Care items and
     * expenses are handled by the caller.
     */
    private static boolean removeById(ArrayList<VehicleProfile> profiles,
                                      ArrayList<FuelEconomyTest> tests, String id) {
        for (int i = 0; i < profiles.size(); i++) {
            if (id.equals(profiles.get(i).id)) { profiles.remove(i); return true; }
        }
        for (int i = 0; i < tests.size(); i++) {
            if (id.equals(tests.get(i).id)) { tests.remove(i); return true; }
        }
        return false;
    }

    /**
     * Lokální položky (profily vozidel + testy spotřeby + servisní záznamy + výdaje) ve tvaru JSON
     * s polem "kind", podle id. Volat uvnitř synchronized (VehicleStore.LOCK).
     */
    private static Map<String, JsonObject> localItems(Context context) {
        // Insertion order decides which kinds fill a push batch first. Items without an id are
        // never synced. A later kind with the same id overwrites an earlier one.
        Map<String, JsonObject> out = new LinkedHashMap<>();
        for (VehicleProfile p : VehicleStore.loadProfiles(context)) {
            if (p.id == null) continue;
            JsonObject o = GSON.toJsonTree(p).getAsJsonObject();
            o.addProperty(KIND, KIND_PROFILE);
            out.put(p.id, normalize(o));
        }
        for (FuelEconomyTest t : VehicleStore.loadTests(context)) {
            if (t.id == null) continue;
            JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
            o.addProperty(KIND, KIND_TEST);
            out.put(t.id, normalize(o));
        }
        for (CarCareItem c : CarCare.loadRaw(context)) {
            if (c.id == null) continue;
            JsonObject o = GSON.toJsonTree(c).getAsJsonObject();
            o.addProperty(KIND, KIND_CARE);
            out.put(c.id, normalize(o));
        }
        for (CarExpenses.Item e : CarExpenses.load(context)) {
            if (e.id == null) continue;
            JsonObject o = GSON.toJsonTree(e).getAsJsonObject();
            o.addProperty(KIND, KIND_EXPENSE);
            out.put(e.id, normalize(o));
        }
        return out;
    }

    /**
     * Porovnávaný obsah: bez id a bez lokálních pomocných polí:
     *  - test: known_record_ids,
     *  - servisní záznam: notify, kmSoonNotifiedFor, kmDueNotifiedFor (hlídače připomínek).
     */
    private static JsonObject normalize(JsonObject o) {
        // The tree is copied so callers keep the full object. The removed fields are neither
        // hashed nor pushed, because the push sends this normalized value.
        JsonObject copy = o.deepCopy();
        copy.remove("id");
        copy.remove("known_record_ids");
        copy.remove("notify");
        copy.remove("kmSoonNotifiedFor");
        copy.remove("kmDueNotifiedFor");
        return copy;
    }

    /**
     * A whitespace-only value counts as missing, so the local value fills it in during a merge.
     */
    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, including negative bytes (-1 gives
            // "ff"), so a hash is always 32 characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            // The fallback value is still compared by equality, so unchanged input still counts as
            // unchanged.
            return s; // nemělo by nastat; jako otisk pak slouží vstup sám
        }
    }
}
