/*
 * Keeps car expenses as a JSON list through JsonStore and can mirror each one as an expense record
 * in the wallet under WALLET_CATEGORY. Item.walletRecordId links the two in both directions:
 * save() and delete() push changes into the wallet, and fromWallet() and onWalletRecordDeleted()
 * rebuild or drop the expense after wallet edits. Every write except saveFromSync() goes through
 * store(), which also notifies VehicleSyncEngine, so writes coming from sync skip that
 * notification.
 */
package com.io.iousd.tools;

import android.content.Context;

import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.VehicleSyncEngine;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * مصروفات السيارة: حركة <b>مستقلة</b> بحدّ ذاتها (ليست حركة محفظة).
 *
 * خيار «إضافة إلى محفظة» في نموذج المصروف يكتب نفس البيان
 * كحركة محفظة (صرف/صيانة الآلية). حركة المحفظة المُشتقّة تُحذف
 * عند حذف المصروف أو إلغاء التفعيل.
 */
public final class CarExpenses {

    private static final String FILE = "car_expenses";
    private static final String KEY_ITEMS = "items";

    /** اسم فئة المحفظة التي تُوسم بها حركات المصروفات. */
    public static final String WALLET_CATEGORY = "صيانة الآلية";

    private CarExpenses() {}

    public static ArrayList<Item> load(Context ctx) {
        return JsonStore.loadList(ctx, FILE, KEY_ITEMS, Item.class);
    }

    /**
     * Persists the list and then notifies the sync engine. Local edits that sync must pick up
     * should come through here rather than calling JsonStore directly.
     */
    private static void store(Context ctx, ArrayList<Item> list) {
        JsonStore.saveList(ctx, FILE, KEY_ITEMS, list);
        VehicleSyncEngine.onLocalChanged(ctx);
    }

    /** كتابة من المزامنة (دون إشعار محرّك المزامنة). */
    public static void saveFromSync(Context ctx, ArrayList<Item> list) {
        JsonStore.saveList(ctx, FILE, KEY_ITEMS, list);
    }

    /**
     * Matches vehicle names without regard to case and returns the newest expenses first. A null
     * vehicle yields an empty list.
     */
    public static ArrayList<Item> forVehicle(Context ctx, String vehicle) {
        ArrayList<Item> out = new ArrayList<>();
        for (Item i : load(ctx)) {
            if (vehicle != null && vehicle.equalsIgnoreCase(i.vehicle)) out.add(i);
        }
        out.sort((a, b) -> sortKey(b.date).compareTo(sortKey(a.date)));
        return out;
    }

    /**
     * Turns a DD/MM/YYYY string into YYYYMMDD so that plain string comparison orders by date. Any
     * other length gives an empty key, which sorts after all dated items in the descending sort
     * above.
     */
    private static String sortKey(String d) {
        if (d != null && d.length() == 10) {
            return d.substring(6) + d.substring(3, 5) + d.substring(0, 2);
        }
        return "";
    }

    /** حفظ مصروف جديد أو تعديل. addToWallet=true يضيف/يحدّث البيان في محفظة /صيانة الآلية/. */
    public static void save(Context ctx, Item it, boolean addToWallet) {
        if (it.id == null) it.id = UUID.randomUUID().toString();
        // The wallet is synced before the list is saved because syncWallet sets or clears
        // it.walletRecordId, and that link has to be stored together with the item.
        syncWallet(ctx, it, addToWallet);
        ArrayList<Item> list = load(ctx);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(it.id)) { list.set(i, it); found = true; }
        }
        if (!found) list.add(it);
        store(ctx, list);
    }

    /** حذف مصروف — وحذف بيانه من المحفظة لأنه نسخة مُشتقّة. */
    public static void delete(Context ctx, Item it) {
        // The wallet copy is removed first, using the link held by the item passed in rather than
        // the stored copy.
        removeFromWallet(ctx, it.walletRecordId);
        ArrayList<Item> list = load(ctx);
        list.removeIf(x -> x.id.equals(it.id));
        store(ctx, list);
    }

    public static void replaceAll(Context ctx, ArrayList<Item> list) {
        store(ctx, list);
    }

    // =====================================================================
    // إنشاء مصروفات فعلية من حركات المحفظة (ربط عكسي)
    // =====================================================================

    public static Item forWalletRecord(Context ctx, String walletRecordId) {
        if (walletRecordId == null) return null;
        for (Item i : load(ctx)) if (walletRecordId.equals(i.walletRecordId)) return i;
        return null;
    }

    /**
     * إنشاء/تحديث مصروف فعلي لحركة محفظة. صرف + فئة ثابتة +
     * مؤكّدة + اسم آلية → مصروف للآلية
     * (التاريخ/المبلغ من الحركة). غير ذلك → حذف أيّ مصروف مرتبط.
     */
    public static void fromWallet(Context ctx, WalletRecord rec, String vehicle) {
        Item existing = forWalletRecord(ctx, rec.getId());
        // An expense is built only for a confirmed expense record in a fixed expense category with
        // a non-blank vehicle name. A null pending flag counts as confirmed because of
        // Boolean.TRUE.equals.
        if ("expense".equals(rec.getType())
                && PreferencesManager.isFixedCategory("expense", rec.getCategory())
                && !Boolean.TRUE.equals(rec.getPending())
                && vehicle != null && !vehicle.trim().isEmpty()) {
            Item it = existing != null ? existing : new Item();
            if (it.id == null) it.id = UUID.randomUUID().toString();
            it.vehicle = vehicle.trim();
            it.title = rec.getTitle() != null && !rec.getTitle().trim().isEmpty()
                    ? rec.getTitle().trim() : "صيانة الآلية";
            it.date = rec.getDate();
            it.amountLL = MoneyFormat.parseAmount(rec.getAmountLL());
            it.amountUsd = MoneyFormat.parseAmount(rec.getAmountUsd());
            // Any primary currency other than "USD", including null, is stored as "LL".
            it.primaryCurrency = "USD".equals(rec.getPrimaryCurrency()) ? "USD" : "LL";
            it.rate = rec.getExchangeRate() > 0 ? rec.getExchangeRate()
                    : PreferencesManager.getExchangeRate(ctx);
            // When only the LBP amount is known, USD is derived from the rate. For example, 900000
            // at rate 90000 gives 10.
            if (it.amountUsd <= 0 && it.amountLL > 0) it.amountUsd = it.amountLL / it.rate;
            // الملاحظات بلا مكرّر: تُزال بادئة الآلية المضافة عند الحفظ
            it.notes = ownNotes(rec.getNotes(), it.vehicle);
            it.walletRecordId = rec.getId();
            // إزالة هذا المرتبط من القائمة ثم الإضافة
            ArrayList<Item> list = load(ctx);
            // This step moves the linked expense to the end of the stored list. Display order
            // comes only from the date sort in forVehicle.
            list.removeIf(x -> x.id.equals(it.id));
            list.add(it);
            store(ctx, list);
            PreferencesManager.addVehicleNameIfNew(ctx, it.vehicle);
        } else if (existing != null) {
            removeLocal(ctx, existing.id);
        }
    }

    /** حذف حركة محفظة → حذف المصروف الفعلي المشتقّ. */
    public static void onWalletRecordDeleted(Context ctx, String walletRecordId) {
        Item it = forWalletRecord(ctx, walletRecordId);
        if (it != null) removeLocal(ctx, it.id);
    }

    private static void removeLocal(Context ctx, String id) {
        ArrayList<Item> list = load(ctx);
        list.removeIf(x -> x.id.equals(id));
        store(ctx, list);
    }

    /** يزيل بادئة «🚗 <آلية>» و«•» من الملاحظات. */
    private static String ownNotes(String notes, String vehicle) {
        // Undoes the notes format that syncWallet writes. For vehicle Van, "🚗 Van • oil change"
        // gives "oil change", and "🚗 Van" alone gives null.
        if (notes == null) return null;
        String rest = notes.trim();
        String prefix = "🚗 " + vehicle;
        if (rest.startsWith(prefix)) rest = rest.substring(prefix.length()).trim();
        if (rest.startsWith("•")) rest = rest.substring(1).trim();
        return rest.isEmpty() ? null : rest;
    }

    /** هل بيانه موجود في المحفظة الآن؟ */
    public static boolean isInWallet(Context ctx, Item it) {
        if (it.walletRecordId == null) return false;
        // True only when the link points at a record that is still present in the wallet list.
        return walletIndex(PreferencesManager.loadWalletRecords(ctx), it.walletRecordId) >= 0;
    }

    /** مجموع بالدولار معادَلاً. */
    public static double totalUsd(Context ctx, ArrayList<Item> items) {
        double s = 0;
        for (Item i : items) s += i.usd(ctx);
        return s;
    }

    // ---------- ربط المصروف بالمحفظة ----------

    private static void syncWallet(Context ctx, Item it, boolean addToWallet) {
        // Turning the option off deletes the linked wallet record and clears the link, so a later
        // save creates a fresh record.
        if (!addToWallet) {
            removeFromWallet(ctx, it.walletRecordId);
            it.walletRecordId = null;
            return;
        }
        float rate = it.rate > 0 ? it.rate : PreferencesManager.getExchangeRate(ctx);
        boolean inUsd = it.paidInUsd();
        // Locale.US keeps ASCII digits and a dot separator. LBP is rounded to whole units and USD
        // to two decimals, and a USD amount of zero or less is stored as null.
        String amountLL = String.format(Locale.US, "%.0f", it.amountLL);
        String amountUsd = it.amountUsd > 0 ? String.format(Locale.US, "%.2f", it.amountUsd) : null;
        String notes = "🚗 " + it.vehicle + (it.notes != null && !it.notes.isEmpty() ? " • " + it.notes : "");

        ArrayList<WalletRecord> list = PreferencesManager.loadWalletRecords(ctx);
        // An existing linked record is edited in place by its index. If there is no link, or its
        // record has been deleted, a new record is built instead.
        int idx = it.walletRecordId != null ? walletIndex(list, it.walletRecordId) : -1;
        WalletRecord rec;
        if (idx >= 0) {
            rec = list.get(idx);
        } else {
            rec = new WalletRecord("expense", WALLET_CATEGORY, amountLL, amountUsd,
                    it.date, notes);
        }
        // These fields are set on both paths, so an edited record picks up every change and not
        // only the values passed to the constructor.
        rec.setType("expense");
        rec.setCategory(WALLET_CATEGORY);
        rec.setTitle(it.title);
        rec.setAmountLL(amountLL);
        rec.setAmountUsd(amountUsd);
        rec.setDate(it.date);
        rec.setNotes(notes);
        rec.setPrimaryCurrency(inUsd ? "USD" : "LL");
        rec.setExchangeRate(rate);
        PreferencesManager.addCategoryIfNew(ctx, false, WALLET_CATEGORY);
        if (idx >= 0) PreferencesManager.updateWalletRecord(ctx, idx, rec);
        else PreferencesManager.addWalletRecord(ctx, rec);
        // The id is read after the add or update, and this link is what later saves, deletes and
        // isInWallet rely on.
        it.walletRecordId = rec.getId();
    }

    private static void removeFromWallet(Context ctx, String walletRecordId) {
        // Null links and records already gone from the wallet are both ignored.
        if (walletRecordId == null) return;
        ArrayList<WalletRecord> list = PreferencesManager.loadWalletRecords(ctx);
        int idx = walletIndex(list, walletRecordId);
        if (idx >= 0) PreferencesManager.deleteWalletRecord(ctx, idx, walletRecordId);
    }

    private static int walletIndex(ArrayList<WalletRecord> list, String walletRecordId) {
        for (int i = 0; i < list.size(); i++) {
            if (walletRecordId.equals(list.get(i).getId())) return i;
        }
        return -1;
    }

    // =====================================================================
    // نموذج بيانات المصروف
    // =====================================================================

    public static class Item {
        public String id;
        /** اسم الآلية. */
        public String vehicle;
        public String title;
        /** تاريخ الإدخال بصيغة يوم/شهر/سنة. */
        public String date;
        public double amountLL;
        public double amountUsd;
        /** العملة الأصلية ("LL"/"USD"). */
        public String primaryCurrency = "USD";
        /**
         * The exchange rate saved with the expense. A value of zero or less makes usd() and
         * syncWallet fall back to the current preference rate.
         */
        public float rate;
        public String notes;
        /** ربط اختياري بحركة محفظة مشتقّة (لمنع التكرار وللحذف المتزامن). */
        public String walletRecordId;

        /**
         * Any value other than "LL", including null, counts as paid in USD, which matches the
         * field's "USD" default.
         */
        public boolean paidInUsd() { return !"LL".equals(primaryCurrency); }

        public String priceText() {
            return ToolMoney.format(paidInUsd() ? amountUsd : amountLL,
                    paidInUsd() ? "usd" : "lbp");
        }

        /** ما يعادله المبلغ دولاراً (الأصل أو التحويل بالسعر المحفوظ). */
        public double usd(Context ctx) {
            // A positive USD amount is used as is. Otherwise the LBP amount is divided by the
            // saved rate or, if that rate is zero or less, by the current preference rate.
            if (amountUsd > 0) return amountUsd;
            float r = rate > 0 ? rate : PreferencesManager.getExchangeRate(ctx);
            return amountLL / r;
        }
    }
}
