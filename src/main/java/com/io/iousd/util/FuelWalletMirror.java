/*
 * Keeps a wallet expense in step with a fuel record, linked through the fuel record's id. sync
 * loads the whole stored wallet list, finds the first entry carrying that link, then either
 * overwrites it in place or appends a new one. delete uses the same lookup to remove the linked
 * entry. Each call reloads the list, so the index it passes to PreferencesManager refers to that
 * fresh copy.
 */
package com.io.iousd.util;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.data.model.WalletRecord;

import java.util.ArrayList;

/**
 * Mirrors a fuel entry into the shared wallet as a linked expense record.
 */
public final class FuelWalletMirror {
    private static final String WALLET_CATEGORY_FUEL = "بنزين";
    private static final String WALLET_CATEGORY_OIL = "زيت";

    private FuelWalletMirror() {}

    /** Creates or updates the linked wallet expense for {@code record}. */
    public static void sync(@NonNull Context context, @NonNull SavedFuelRecord record,
            boolean allowCreate) {
        // Without an id there is nothing to link or look up later, so nothing is written.
        if (record.getId() == null) return;
        boolean oil = "car_oil".equals(record.getType());
        String category = oil ? WALLET_CATEGORY_OIL : WALLET_CATEGORY_FUEL;

        ArrayList<WalletRecord> wallet = PreferencesManager.loadWalletRecords(context);
        int existingIndex = indexOf(wallet, record.getId());
        // With allowCreate false the call only updates, and a record with no linked entry stays
        // unlinked.
        if (existingIndex < 0 && !allowCreate) return;

        String vehicle = record.getVehicleType();
        // Vehicle "Van" with notes "full tank" gives "🚗 Van • full tank". With no vehicle it gives
        // "full tank", and with both empty it gives "".
        String notes = (vehicle == null || vehicle.isEmpty() ? "" : "🚗 " + vehicle)
                + (record.getNotes() == null || record.getNotes().isEmpty() ? ""
                : ((vehicle == null || vehicle.isEmpty() ? "" : " • ") + record.getNotes()));

        // Reusing the stored object keeps the fields not set below, such as its own id.
        WalletRecord walletRecord = existingIndex >= 0
                ? wallet.get(existingIndex) : new WalletRecord();
        walletRecord.setType("expense");
        walletRecord.setCategory(category);
        walletRecord.setAmountLL(record.getYourCost());
        walletRecord.setAmountUsd(record.getUsdAmount());
        walletRecord.setDate(record.getDate());
        walletRecord.setNotes(notes);
        walletRecord.setPrimaryCurrency(record.getPrimaryCurrency());
        walletRecord.setExchangeRate(record.getExchangeRate());
        walletRecord.setLinkedFuelRecordId(record.getId());

        PreferencesManager.addCategoryIfNew(context, false, category);
        if (existingIndex >= 0) {
            PreferencesManager.updateWalletRecord(context, existingIndex, walletRecord);
        } else {
            PreferencesManager.addWalletRecord(context, walletRecord);
        }
    }

    /** Deletes the linked wallet record when the fuel entry is deleted. */
    public static void delete(@NonNull Context context, @Nullable String fuelRecordId) {
        if (fuelRecordId == null) return;
        ArrayList<WalletRecord> wallet = PreferencesManager.loadWalletRecords(context);
        int index = indexOf(wallet, fuelRecordId);
        if (index >= 0) PreferencesManager.deleteWalletRecord(context, index, wallet.get(index).getId());
    }

    /**
     * Returns the first match, or -1 when there is none or the list is empty.
     */
    private static int indexOf(ArrayList<WalletRecord> wallet, @NonNull String fuelRecordId) {
        for (int i = 0; i < wallet.size(); i++) {
            if (fuelRecordId.equals(wallet.get(i).getLinkedFuelRecordId())) return i;
        }
        return -1;
    }
}
