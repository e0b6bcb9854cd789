package com.io.iousd.data.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.io.iousd.R;
import com.io.iousd.data.model.FuelEconomyTest;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.data.model.TodoTask;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.FuelSyncEngine;
import com.io.iousd.util.WalletSyncEngine;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PreferencesManager {

    private static final String PREFS_NAME = "shared preferences";
    private static final String KEY_VEHICLE = "vehicle";
    private static final String KEY_VEHICLE_NAMES = "vehicle_names";
    private static final String KEY_LAST_VEHICLE = "last_vehicle_name";
    public static final float DEFAULT_EXCHANGE_RATE = 90000f;
    private static final String KEY_WALLET = "wallet_records";

    // ==== اقتصاد البيت: قوائم تصنيفات الدخل والصرف ====
    private static final String KEY_INCOME_CATEGORIES = "wallet_income_categories";
    private static final String KEY_EXPENSE_CATEGORIES = "wallet_expense_categories";
    private static final String KEY_LAST_INCOME_CATEGORY = "wallet_last_income_category";
    private static final String KEY_LAST_EXPENSE_CATEGORY = "wallet_last_expense_category";

    // رقم الربط المشترك
    private static final String KEY_WALLET_LINK_ID = "wallet_link_id";
    private static final String KEY_WALLET_LINK_CODE = "wallet_link_code";
    // نقطة المزامنة التزايدية: وقت اللقطة وخريطة المعرّفات المعروفة
    private static final String KEY_WALLET_LINK_SINCE = "wallet_link_since";
    private static final String KEY_WALLET_LINK_SNAPSHOT = "wallet_link_snapshot";
    // نتيجة آخر محاولة مزامنة: الوقت والرسالة
    private static final String KEY_WALLET_SYNC_OK_AT = "wallet_sync_ok_at";
    private static final String KEY_WALLET_SYNC_ERROR = "wallet_sync_error";
    // صور السجلات المحتفظ بها في الجهاز، مفهرسة بمعرّف السجل
    private static final String KEY_WALLET_KEPT_PHOTOS = "wallet_replace_kept_photos";
    // علم انتظار تبنّي بيانات الربط
    private static final String KEY_WALLET_LINK_ADOPT = "wallet_link_adopt_pending";
    private static final String KEY_WALLET_LINK_MEMBERS = "wallet_link_members_count";
    // السجلات المتكررة
    private static final String KEY_RECURRING_WALLET = "recurring_wallet_records";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_TODO_LISTS = "todo_lists";
    private static final String KEY_TODO_TASKS = "todo_tasks";
    private static final String KEY_VEHICLE_ICONS = "vehicle_icons";
    private static final String KEY_WALLET_CATEGORY_ICONS = "wallet_category_icons";
    private static final String KEY_EXCLUDED_WALLET_CATEGORIES = "excluded_wallet_categories";
    private static final String KEY_WALLET_CATEGORY_BUDGETS = "wallet_category_budgets";
    private static final String KEY_WALLET_CATEGORY_BUDGET_RATES = "wallet_category_budget_rates";
    private static final String KEY_EXCLUDED_VEHICLES = "excluded_vehicles";
    private static final String KEY_INCOME_CATEGORIES_SEEDED = "wallet_income_categories_seeded";
    private static final String KEY_EXPENSE_CATEGORIES_SEEDED = "wallet_expense_categories_seeded";
    private static final String KEY_SAVINGS_CATEGORIES = "wallet_savings_categories";
    private static final String KEY_SAVINGS_CATEGORIES_SEEDED = "wallet_savings_categories_seeded";
    private static final String KEY_LAST_SAVINGS_CATEGORY = "wallet_last_savings_category";
    private static final String KEY_DEVICE_DISPLAY_NAME = "device_display_name";
    private static final String KEY_FAVORITE_RESTAURANTS = "favorite_restaurants";
    private static final String KEY_FAVORITE_HOSPITALS = "favorite_hospitals";
    // اختبار الاقتصاد الجاري لكل آلية: اسمها بأحرف صغيرة ← الاختبار (لم يُنهَ بعد)
    private static final String KEY_RUNNING_FUEL_TESTS = "running_fuel_tests";
    private static final String KEY_FUEL_ECONOMY_GUIDE_SEEN = "fuel_economy_guide_seen";
    private static final String[] DEFAULT_INCOME_CATEGORIES = {"راتب", "مكافأة", "دخل إضافي", "هدية"};
    private static final String[] DEFAULT_EXPENSE_CATEGORIES =
            {"طعام", "مواصلات", "فواتير", "إيجار", "تسوق", "صحة", "تصليحات", "أخرى"};

    // يسلسِل قراءة وكتابة سجلات الاقتصاد في هذا الجهاز
    public static final Object WALLET_LOCK = new Object();
    // يسلسِل قراءة وكتابة سجلات الوقود (مع محرّك مزامنتها)
    public static final Object FUEL_LOCK = new Object();

    public static final String TYPE_INCOME = "income";
    public static final String TYPE_EXPENSE = "expense";
    public static final String TYPE_SAVINGS = "savings";

    // مفاتيح الإعدادات المسموح نسخها احتياطيًا
    private static final String[] BACKUP_KEYS = {
            KEY_VEHICLE_ICONS, KEY_WALLET_CATEGORY_ICONS, KEY_WALLET_CATEGORY_BUDGETS,
            KEY_WALLET_CATEGORY_BUDGET_RATES,
            KEY_EXCLUDED_WALLET_CATEGORIES, KEY_EXCLUDED_VEHICLES, KEY_DEVICE_DISPLAY_NAME,
            KEY_FAVORITE_RESTAURANTS, KEY_FAVORITE_HOSPITALS,
            KEY_LAST_VEHICLE, KEY_LAST_INCOME_CATEGORY, KEY_LAST_EXPENSE_CATEGORY,
            KEY_LAST_SAVINGS_CATEGORY, KEY_INCOME_CATEGORIES_SEEDED, KEY_EXPENSE_CATEGORIES_SEEDED,
            KEY_SAVINGS_CATEGORIES_SEEDED
    };

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // ==================== حفظ وتحميل شاحنة ====================
    // كل حفظ محلي يُبلغ محرّك مزامنة الوقود بالتغيير.
    public static void saveRecords(Context context, ArrayList<SavedFuelRecord> records) {
        saveRecordsSilently(context, records);
        FuelSyncEngine.onLocalChanged(context);
    }

    // الحفظ المحلي الصرف: بلا إبلاغ محرّك المزامنة.
    public static void saveRecordsSilently(Context context, ArrayList<SavedFuelRecord> records) {
        synchronized (FUEL_LOCK) {
            getPrefs(context).edit().putString(KEY_VEHICLE, new Gson().toJson(records)).apply();
        }
    }

    // الاختبار الجاري للآلية، أو null إن لم يبدأ أحد.
    public static FuelEconomyTest getRunningFuelTest(Context context, String vehicleName) {
        if (vehicleName == null) return null;
        Type type = new TypeToken<HashMap<String, FuelEconomyTest>>() {}.getType();
        HashMap<String, FuelEconomyTest> tests =
                new Gson().fromJson(getPrefs(context).getString(KEY_RUNNING_FUEL_TESTS, null), type);
        return tests != null ? tests.get(vehicleName.trim().toLowerCase(Locale.ROOT)) : null;
    }

    public static void setFuelEconomyGuideSeen(Context context) {
        getPrefs(context).edit().putBoolean(KEY_FUEL_ECONOMY_GUIDE_SEEN, true).apply();
    }

    public static ArrayList<SavedFuelRecord> loadRecords(Context context) {
        SharedPreferences prefs = getPrefs(context);
        Gson gson = new Gson();
        String json = prefs.getString(KEY_VEHICLE, null);
        Type type = new TypeToken<ArrayList<SavedFuelRecord>>() {}.getType();
        ArrayList<SavedFuelRecord> records = gson.fromJson(json, type);
        return records != null ? records : new ArrayList<>();
    }

    // ==================== إضافة حمولة جديدة ====================
    public static void addRecord(Context context, SavedFuelRecord record) {
        synchronized (FUEL_LOCK) {
            ArrayList<SavedFuelRecord> records = loadRecords(context);
            records.add(record);
            saveRecords(context, records);
        }
    }

    // ==================== حذف حمولة محددة ====================
    public static void deleteRecord(Context context, int index) {
        synchronized (FUEL_LOCK) {
            ArrayList<SavedFuelRecord> records = loadRecords(context);
            if (index >= 0 && index < records.size()) {
                records.remove(index);
                saveRecords(context, records);
            }
        }
    }

    // ==================== حذف جميع الحمولات ====================
    public static void deleteAllRecords(Context context) {
        saveRecords(context, new ArrayList<>());
    }

    // ==================== تعديل حمولة معينة ====================
    public static void updateRecord(Context context, int index, SavedFuelRecord newRecord) {
        synchronized (FUEL_LOCK) {
            ArrayList<SavedFuelRecord> records = loadRecords(context);
            if (index >= 0 && index < records.size()) {
                records.set(index, newRecord);
                saveRecords(context, records);
            }
        }
    }

    // ==================== أسماء الشاحنات (Vehicle Names) ====================
    public static ArrayList<String> loadVehicleNames(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String json = prefs.getString(KEY_VEHICLE_NAMES, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        ArrayList<String> list = new Gson().fromJson(json, type);
        return list != null ? list : new ArrayList<>();
    }

    public static void saveVehicleNames(Context context, ArrayList<String> names) {
        getPrefs(context).edit()
                .putString(KEY_VEHICLE_NAMES, new Gson().toJson(names))
                .apply();
    }

    public static void addVehicleNameIfNew(Context context, String name) {
        if (name == null || name.trim().isEmpty()) return;
        ArrayList<String> names = loadVehicleNames(context);
        for (String n : names) {
            if (n.equalsIgnoreCase(name.trim())) return;
        }
        names.add(name.trim());
        getPrefs(context).edit()
                .putString(KEY_VEHICLE_NAMES, new Gson().toJson(names))
                .apply();
    }

    public static void saveLastVehicleName(Context context, String name) {
        if (name == null || name.trim().isEmpty()) return;
        getPrefs(context).edit().putString(KEY_LAST_VEHICLE, name.trim()).apply();
    }

    public static String getLastVehicleName(Context context) {
        return getPrefs(context).getString(KEY_LAST_VEHICLE, "");
    }

    // إعادة تسمية شاحنة: يُحدّث قائمة الأسماء، ويُعيد تسمية الحمولات التي تملكها
    // وملاحظات عناصر الاقتصاد المربوطة بها.
    public static void renameVehicleName(Context context, String oldName, String newName) {
        if (oldName == null || newName == null) return;
        String trimmed = newName.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase(oldName)) return;

        ArrayList<String> names = loadVehicleNames(context);
        int idx = -1;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(oldName)) { idx = i; break; }
        }
        if (idx < 0) return;                       // لا شاحنة بهذا الاسم
        // إن كان الاسم الجديد مستخدمًا بالفعل في شاحنة أخرى فلا نكرّر
        for (int i = names.size() - 1; i >= 0; i--) {
            if (i != idx && names.get(i).equalsIgnoreCase(trimmed)) {
                names.remove(i);
                if (i < idx) idx--;
            }
        }
        names.set(idx, trimmed);
        getPrefs(context).edit().putString(KEY_VEHICLE_NAMES, new Gson().toJson(names)).apply();

        // الشاحنة الأخيرة
        if (getLastVehicleName(context).equalsIgnoreCase(oldName)) {
            saveLastVehicleName(context, trimmed);
        }
        VehicleStore.onVehicleRenamed(context, oldName, trimmed);

        // حمولات الشاحنة + عناصر الربط بالاقتصاد
        java.util.Map<String, String> renamedRecordIds = new java.util.HashMap<>();
        synchronized (FUEL_LOCK) {
            ArrayList<SavedFuelRecord> records = loadRecords(context);
            boolean recordsChanged = false;
            for (SavedFuelRecord r : records) {
                if (oldName.equalsIgnoreCase(r.getVehicleType())) {
                    if (r.getId() != null) renamedRecordIds.put(r.getId(), r.getVehicleType());
                    r.setVehicleType(trimmed);
                    recordsChanged = true;
                }
            }
            if (recordsChanged) saveRecords(context, records);
        }

        if (!renamedRecordIds.isEmpty()) {
            synchronized (WALLET_LOCK) {
                ArrayList<WalletRecord> wallet = loadWalletRecords(context);
                boolean walletChanged = false;
                for (WalletRecord w : wallet) {
                    String staleName = w.getLinkedFuelRecordId() != null
                            ? renamedRecordIds.get(w.getLinkedFuelRecordId()) : null;
                    if (staleName != null && w.getNotes() != null
                            && w.getNotes().startsWith("🚗 " + staleName)) {
                        w.setNotes("🚗 " + trimmed + w.getNotes().substring(("🚗 " + staleName).length()));
                        walletChanged = true;
                    }
                }
                if (walletChanged) saveWalletRecords(context, wallet);
            }
        }
    }

    // حذف شاحنة بالاسم من القائمة وأيقونتها، ومسح اختيار آخر شاحنة إن كانت هي
    public static void deleteVehicleName(Context context, String name) {
        if (name == null) return;
        ArrayList<String> names = loadVehicleNames(context);
        for (int i = names.size() - 1; i >= 0; i--) {
            if (names.get(i).equalsIgnoreCase(name)) names.remove(i);
        }
        getPrefs(context).edit().putString(KEY_VEHICLE_NAMES, new Gson().toJson(names)).apply();
        if (getLastVehicleName(context).equalsIgnoreCase(name)) {
            getPrefs(context).edit().remove(KEY_LAST_VEHICLE).apply();
        }
        setVehicleIcon(context, name, null);
    }

    // ==================== أيقونات الشاحنات/التصنيفات ====================
    // محفوظة كخريطة "الاسم → رمز إيموجي" داخل preferences عبر JSON
    private static java.util.Map<String, String> loadIconMap(Context context, String key) {
        SharedPreferences prefs = getPrefs(context);
        String json = prefs.getString(key, null);
        Type type = new TypeToken<java.util.LinkedHashMap<String, String>>() {}.getType();
        java.util.Map<String, String> map = new Gson().fromJson(json, type);
        return map != null ? map : new java.util.LinkedHashMap<>();
    }

    private static void setIcon(Context context, String key, String name, String emoji) {
        if (name == null) return;
        java.util.Map<String, String> map = loadIconMap(context, key);
        if (emoji == null || emoji.isEmpty()) {
            map.remove(name);
        } else {
            map.put(name, emoji);
        }
        getPrefs(context).edit().putString(key, new Gson().toJson(map)).apply();
    }

    public static String getVehicleIcon(Context context, String vehicleName) {
        return vehicleName == null ? null : loadIconMap(context, KEY_VEHICLE_ICONS).get(vehicleName);
    }

    public static void setVehicleIcon(Context context, String vehicleName, String emoji) {
        setIcon(context, KEY_VEHICLE_ICONS, vehicleName, emoji);
        VehicleStore.onVehicleIconChanged(context, vehicleName, emoji);
    }

    public static String getCategoryIcon(Context context, String categoryName) {
        return categoryName == null ? null : loadIconMap(context, KEY_WALLET_CATEGORY_ICONS).get(categoryName);
    }

    public static void setCategoryIcon(Context context, String categoryName, String emoji) {
        setIcon(context, KEY_WALLET_CATEGORY_ICONS, categoryName, emoji);
    }

    // ميزانية تصنيف بالدولار — تُخزَّن كنص في خريطة الميزانيات.
    // 0 = بلا ميزانية. المفتاح يفرّق بين تصنيف دخل وصرف بذات الاسم.
    private static String budgetKey(boolean income, String categoryName) {
        return (income ? "inc\u0000" : "exp\u0000") + categoryName;
    }

    public static double getCategoryBudgetUsd(Context context, String categoryName, boolean income) {
        if (categoryName == null) return 0;
        String s = loadIconMap(context, KEY_WALLET_CATEGORY_BUDGETS).get(budgetKey(income, categoryName));
        if (s == null || s.isEmpty()) return 0;
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return 0; }
    }

    public static void setCategoryBudgetUsd(Context context, String categoryName, boolean income, double budget) {
        setIcon(context, KEY_WALLET_CATEGORY_BUDGETS,
                budgetKey(income, categoryName),
                budget > 0 ? String.valueOf(budget) : null);
    }

    // سعر صرف ميزانية التصنيف، في خريطة منفصلة عن الميزانيات. 0 = غير مضبوط.
    public static float getCategoryBudgetRate(Context context, String categoryName, boolean income) {
        if (categoryName == null) return 0;
        String s = loadIconMap(context, KEY_WALLET_CATEGORY_BUDGET_RATES).get(budgetKey(income, categoryName));
        if (s == null || s.isEmpty()) return 0;
        try { return Float.parseFloat(s); } catch (NumberFormatException e) { return 0; }
    }

    public static void setCategoryBudgetRate(Context context, String categoryName, boolean income, float rate) {
        setIcon(context, KEY_WALLET_CATEGORY_BUDGET_RATES,
                budgetKey(income, categoryName),
                rate > 0 ? String.valueOf(rate) : null);
    }

    // ==================== استبعاد تصنيف/شاحنة من العد ====================
    // يُخزَّن كقائمة أسماء مستبعدة؛ غير موجود في القائمة = يُعَدّ في الإجماليات
    private static ArrayList<String> loadNameSet(Context context, String key) {
        String json = getPrefs(context).getString(key, null);
        Type type = new TypeToken<ArrayList<String>>() {}.getType();
        ArrayList<String> list = new Gson().fromJson(json, type);
        return list != null ? list : new ArrayList<>();
    }

    private static boolean isNameCounted(Context context, String key, String name) {
        if (name == null) return true;
        for (String n : loadNameSet(context, key)) {
            if (n.equalsIgnoreCase(name)) return false;
        }
        return true;
    }

    private static void setNameCounted(Context context, String key, String name, boolean counted) {
        if (name == null) return;
        ArrayList<String> list = loadNameSet(context, key);
        boolean found = false;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(name)) {
                if (counted) list.remove(i); else found = true;
            }
        }
        if (!counted && !found) list.add(name);
        getPrefs(context).edit().putString(key, new Gson().toJson(list)).apply();
    }

    public static boolean isCategoryCounted(Context context, String categoryName) {
        return isNameCounted(context, KEY_EXCLUDED_WALLET_CATEGORIES, categoryName);
    }

    public static void setCategoryCounted(Context context, String categoryName, boolean counted) {
        setNameCounted(context, KEY_EXCLUDED_WALLET_CATEGORIES, categoryName, counted);
    }

    public static boolean isVehicleCounted(Context context, String vehicleName) {
        return isNameCounted(context, KEY_EXCLUDED_VEHICLES, vehicleName);
    }

    public static void setVehicleCounted(Context context, String vehicleName, boolean counted) {
        setNameCounted(context, KEY_EXCLUDED_VEHICLES, vehicleName, counted);
    }

    // ==================== سجلات اقتصاد البيت (Wallet) ====================
    // يُسند لكل عنصر معرّف فريد إن افتقر إليه قبل الحفظ.
    public static void saveWalletRecords(Context context, ArrayList<WalletRecord> records) {
        saveWalletRecordsSilently(context, records);
        // كل حفظ محلي يُبلغ محرّك المزامنة بالتغيير.
        com.io.iousd.util.WalletSyncEngine.onLocalWalletChanged(context);
    }

    // الحفظ المحلي الصرف: بلا إبلاغ محرّك المزامنة.
    public static void saveWalletRecordsSilently(Context context, ArrayList<WalletRecord> records) {
        synchronized (WALLET_LOCK) {
            for (WalletRecord r : records) {
                if (r.getId() == null || r.getId().isEmpty()) r.setId(java.util.UUID.randomUUID().toString());
            }
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString(KEY_WALLET, new Gson().toJson(records));
            editor.apply();
        }
    }

    public static ArrayList<WalletRecord> loadWalletRecords(Context context) {
        SharedPreferences prefs = getPrefs(context);
        String json = prefs.getString(KEY_WALLET, null);
        Type type = new TypeToken<ArrayList<WalletRecord>>() {}.getType();
        ArrayList<WalletRecord> records = new Gson().fromJson(json, type);
        return records != null ? records : new ArrayList<>();
    }

    public static void addWalletRecord(Context context, WalletRecord record) {
        synchronized (WALLET_LOCK) {
            ArrayList<WalletRecord> records = loadWalletRecords(context);
            records.add(record);
            saveWalletRecords(context, records);
        }
    }

    public static void updateWalletRecord(Context context, int index, WalletRecord newRecord) {
        synchronized (WALLET_LOCK) {
            ArrayList<WalletRecord> records = loadWalletRecords(context);
            int pos = resolveWalletIndex(records, index, newRecord.getId());
            if (pos >= 0) {
                records.set(pos, newRecord);
                saveWalletRecords(context, records);
            }
        }
    }

    public static void deleteWalletRecord(Context context, int index) {
        deleteWalletRecord(context, index, null);
    }

    // يحذف عبر المعرّف عند توفره، وإلا عبر الموضع.
    public static void deleteWalletRecord(Context context, int index, String recordId) {
        synchronized (WALLET_LOCK) {
            ArrayList<WalletRecord> records = loadWalletRecords(context);
            int pos = resolveWalletIndex(records, index, recordId);
            if (pos >= 0) {
                records.remove(pos);
                saveWalletRecords(context, records);
            }
        }
    }

    private static int resolveWalletIndex(ArrayList<WalletRecord> records, int index, String recordId) {
        if (recordId != null) {
            for (int i = 0; i < records.size(); i++) {
                if (recordId.equals(records.get(i).getId())) return i;
            }
            return -1;
        }
        return (index >= 0 && index < records.size()) ? index : -1;
    }

    public static int getWalletLinkId(Context context) {
        return getPrefs(context).getInt(KEY_WALLET_LINK_ID, 0);
    }

    public static String getWalletLinkCode(Context context) {
        return getPrefs(context).getString(KEY_WALLET_LINK_CODE, "");
    }

    public static String getWalletLinkSince(Context context) {
        return getPrefs(context).getString(KEY_WALLET_LINK_SINCE, "");
    }

    // يضبط الربط لهذا الجهاز ويمسح حالة المزامنة السابقة
    public static void setWalletLink(Context context, int linkId, String code) {
        getPrefs(context).edit()
                .putInt(KEY_WALLET_LINK_ID, linkId)
                .putString(KEY_WALLET_LINK_CODE, code)
                .remove(KEY_WALLET_LINK_SINCE)
                .remove(KEY_WALLET_LINK_SNAPSHOT)
                .remove(KEY_WALLET_SYNC_OK_AT)   // لا نورِث نتيجة مزامنة ربط سابق
                .remove(KEY_WALLET_SYNC_ERROR)
                .remove(KEY_WALLET_LINK_MEMBERS)
                .apply();
    }

    // يوقف ربط الجهاز ويمسح كل حالته المحلية
    public static void clearWalletLink(Context context) {
        getPrefs(context).edit()
                .remove(KEY_WALLET_LINK_ID)
                .remove(KEY_WALLET_LINK_CODE)
                .remove(KEY_WALLET_LINK_SINCE)
                .remove(KEY_WALLET_LINK_SNAPSHOT)
                .remove(KEY_WALLET_SYNC_OK_AT)
                .remove(KEY_WALLET_SYNC_ERROR)
                .remove(KEY_WALLET_LINK_ADOPT)
                .remove(KEY_WALLET_LINK_MEMBERS)
                .apply();
    }

    // عدد أجهزة الربط
    public static void setWalletLinkMembers(Context context, int count) {
        getPrefs(context).edit().putInt(KEY_WALLET_LINK_MEMBERS, count).apply();
    }

    public static int getWalletLinkMembers(Context context) {
        return getPrefs(context).getInt(KEY_WALLET_LINK_MEMBERS, 0);
    }

    // صور السجلات المحتفظ بها في الجهاز
    public static void saveWalletKeptPhotos(Context context, java.util.Map<String, String> kept) {
        getPrefs(context).edit().putString(KEY_WALLET_KEPT_PHOTOS, new Gson().toJson(kept)).apply();
    }

    public static java.util.HashMap<String, String> getWalletKeptPhotos(Context context) {
        String json = getPrefs(context).getString(KEY_WALLET_KEPT_PHOTOS, null);
        Type type = new TypeToken<java.util.HashMap<String, String>>() {}.getType();
        java.util.HashMap<String, String> kept = json != null
                ? new Gson().fromJson(json, type) : null;
        return kept != null ? kept : new java.util.HashMap<>();
    }

    public static void setWalletLinkAdoptPending(Context context, boolean pending) {
        getPrefs(context).edit().putBoolean(KEY_WALLET_LINK_ADOPT, pending).apply();
    }

    public static boolean isWalletLinkAdoptPending(Context context) {
        return getPrefs(context).getBoolean(KEY_WALLET_LINK_ADOPT, false);
    }

    // يحفظ نقطة المزامنة التزايدية (وقت اللقطة + خريطة المعرّفات المعروفة)
    public static void saveWalletLinkSyncState(Context context, String since,
                                               java.util.Map<String, String> snapshot) {
        getPrefs(context).edit()
                .putString(KEY_WALLET_LINK_SINCE, since)
                .putString(KEY_WALLET_LINK_SNAPSHOT, new Gson().toJson(snapshot))
                .apply();
    }

    // ==================== نتيجة آخر محاولة مزامنة ====================
    // النجاح يحفظ وقته ويمسح الخطأ؛ الفشل يحفظ رسالته.
    public static void saveWalletSyncStatus(Context context, boolean ok, String errorMessage) {
        SharedPreferences.Editor e = getPrefs(context).edit();
        if (ok) e.putLong(KEY_WALLET_SYNC_OK_AT, System.currentTimeMillis())
                .remove(KEY_WALLET_SYNC_ERROR);
        else e.putString(KEY_WALLET_SYNC_ERROR,
                errorMessage != null ? errorMessage : AppLanguage.str(R.string.error_unknown));
        e.apply();
    }

    public static long getWalletSyncOkAt(Context context) {
        return getPrefs(context).getLong(KEY_WALLET_SYNC_OK_AT, 0);
    }

    public static String getWalletSyncError(Context context) {
        return getPrefs(context).getString(KEY_WALLET_SYNC_ERROR, null);
    }

    public static java.util.HashMap<String, String> getWalletLinkSnapshot(Context context) {
        String json = getPrefs(context).getString(KEY_WALLET_LINK_SNAPSHOT, null);
        Type type = new TypeToken<java.util.HashMap<String, String>>() {}.getType();
        java.util.HashMap<String, String> snap = json != null ? new Gson().fromJson(json, type) : null;
        return snap != null ? snap : new java.util.HashMap<>();
    }

    public static void deleteAllWalletRecords(Context context) {
        saveWalletRecords(context, new ArrayList<>());
    }

    // ==================== سجلات مجدولة/متكررة ====================

    public static void saveRecurringWalletRecords(Context context, ArrayList<RecurringWalletRecord> records) {
        getPrefs(context).edit().putString(KEY_RECURRING_WALLET, new Gson().toJson(records)).apply();
    }

    public static ArrayList<RecurringWalletRecord> loadRecurringWalletRecords(Context context) {
        String json = getPrefs(context).getString(KEY_RECURRING_WALLET, null);
        Type type = new TypeToken<ArrayList<RecurringWalletRecord>>() {}.getType();
        ArrayList<RecurringWalletRecord> records = new Gson().fromJson(json, type);
        return records != null ? records : new ArrayList<>();
    }

    public static void addRecurringWalletRecord(Context context, RecurringWalletRecord record) {
        ArrayList<RecurringWalletRecord> records = loadRecurringWalletRecords(context);
        records.add(record);
        saveRecurringWalletRecords(context, records);
    }

    public static void deleteRecurringWalletRecord(Context context, int index) {
        ArrayList<RecurringWalletRecord> records = loadRecurringWalletRecords(context);
        if (index >= 0 && index < records.size()) {
            records.remove(index);
            saveRecurringWalletRecords(context, records);
        }
    }

    public static void deleteRecurringWalletRecordById(Context context, String id) {
        if (id == null) return;
        ArrayList<RecurringWalletRecord> records = loadRecurringWalletRecords(context);
        for (int i = 0; i < records.size(); i++) {
            if (id.equals(records.get(i).getId())) {
                records.remove(i);
                saveRecurringWalletRecords(context, records);
                return;
            }
        }
    }

    // ==================== تصنيفات الدخل والصرف والادخار ====================
    // لكل نوع مفتاحه الثابت. الدوال العامة قائمة على نص النوع، ودوال
    // boolean isIncome تُمرَّر للدالة الموحدة.
    private static String typeOf(boolean isIncome) { return isIncome ? TYPE_INCOME : TYPE_EXPENSE; }

    private static String categoriesKey(String type) {
        if (TYPE_INCOME.equals(type)) return KEY_INCOME_CATEGORIES;
        if (TYPE_SAVINGS.equals(type)) return KEY_SAVINGS_CATEGORIES;
        return KEY_EXPENSE_CATEGORIES;
    }
    private static String lastCategoryKey(String type) {
        if (TYPE_INCOME.equals(type)) return KEY_LAST_INCOME_CATEGORY;
        if (TYPE_SAVINGS.equals(type)) return KEY_LAST_SAVINGS_CATEGORY;
        return KEY_LAST_EXPENSE_CATEGORY;
    }

    public static ArrayList<String> loadIncomeCategories(Context context) {
        return loadCategoryList(context, TYPE_INCOME);
    }

    public static ArrayList<String> loadExpenseCategories(Context context) {
        return loadCategoryList(context, TYPE_EXPENSE);
    }

    public static ArrayList<String> loadSavingsCategories(Context context) {
        return loadCategoryList(context, TYPE_SAVINGS);
    }

    // تصنيف مدمج (من التصنيفات الافتراضية للنوع) لا تصنيف أضافه المستخدم.
    public static boolean isFixedCategory(String type, String category) {
        String[] defaults = TYPE_INCOME.equals(type) ? DEFAULT_INCOME_CATEGORIES
                : (TYPE_SAVINGS.equals(type) ? new String[0] : DEFAULT_EXPENSE_CATEGORIES);
        for (String cat : defaults) if (cat.equalsIgnoreCase(category)) return true;
        return false;
    }

    public static ArrayList<String> loadCategories(Context context, String type) {
        return loadCategoryList(context, type);
    }

    private static ArrayList<String> loadCategoryList(Context context, String type) {
        String key = categoriesKey(type);
        boolean isIncome = TYPE_INCOME.equals(type);
        String[] defaults = isIncome ? DEFAULT_INCOME_CATEGORIES
                : (TYPE_SAVINGS.equals(type) ? new String[0] : DEFAULT_EXPENSE_CATEGORIES);
        String seedKey = isIncome ? KEY_INCOME_CATEGORIES_SEEDED
                : (TYPE_SAVINGS.equals(type) ? KEY_SAVINGS_CATEGORIES_SEEDED : KEY_EXPENSE_CATEGORIES_SEEDED);
        Type listType = new TypeToken<ArrayList<String>>() {}.getType();

        Gson gson = new Gson();
        String json = getPrefs(context).getString(key, null);
        ArrayList<String> list = json != null ? gson.fromJson(json, listType) : new ArrayList<>();
        if (list == null) list = new ArrayList<>();

        String seededJson = getPrefs(context).getString(seedKey, null);
        ArrayList<String> seeded = seededJson != null ? gson.fromJson(seededJson, listType) : new ArrayList<>();
        if (seeded == null) seeded = new ArrayList<>();

        boolean listChanged = false, seededChanged = false;
        for (String cat : defaults) {
            // كل تصنيف افتراضي يُضاف مرة واحدة فقط ويُسجَّل كمُمهَّد؛
            // إن حذفه المستخدم لاحقًا فلا يُعاد.
            boolean alreadySeeded = false;
            for (String s : seeded) { if (s.equalsIgnoreCase(cat)) { alreadySeeded = true; break; } }
            if (alreadySeeded) continue;

            boolean exists = false;
            for (String existing : list) { if (existing.equalsIgnoreCase(cat)) { exists = true; break; } }
            if (!exists) { list.add(cat); listChanged = true; }
            seeded.add(cat); seededChanged = true;
        }

        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (listChanged) editor.putString(key, gson.toJson(list));
        if (seededChanged) editor.putString(seedKey, gson.toJson(seeded));
        if (listChanged || seededChanged) editor.apply();

        return list;
    }

    // تواقيع (isIncome) + تواقيع عامة بـ type
    public static void saveCategoryList(Context context, boolean isIncome, ArrayList<String> list) {
        saveCategoryList(context, typeOf(isIncome), list);
    }
    public static void saveCategoryList(Context context, String type, ArrayList<String> list) {
        getPrefs(context).edit().putString(categoriesKey(type), new Gson().toJson(list)).apply();
    }

    public static void addCategoryIfNew(Context context, boolean isIncome, String name) {
        addCategoryIfNew(context, typeOf(isIncome), name);
    }
    public static void addCategoryIfNew(Context context, String type, String name) {
        if (name == null || name.trim().isEmpty()) return;
        ArrayList<String> list = loadCategoryList(context, type);
        for (String c : list) {
            if (c.equalsIgnoreCase(name.trim())) return;
        }
        list.add(name.trim());
        getPrefs(context).edit().putString(categoriesKey(type), new Gson().toJson(list)).apply();
    }

    public static void saveLastCategory(Context context, boolean isIncome, String name) {
        saveLastCategory(context, typeOf(isIncome), name);
    }
    public static void saveLastCategory(Context context, String type, String name) {
        if (name == null || name.trim().isEmpty()) return;
        getPrefs(context).edit().putString(lastCategoryKey(type), name.trim()).apply();
    }

    public static String getLastCategory(Context context, boolean isIncome) {
        return getLastCategory(context, typeOf(isIncome));
    }
    public static String getLastCategory(Context context, String type) {
        return getPrefs(context).getString(lastCategoryKey(type), "");
    }

    // إعادة تسمية تصنيف: يُحدّث القائمة، وآخر تصنيف استخدم، وكل سجلات
    // الاقتصاد (والمجدولة) التي تحمل الاسم القديم.
    public static void renameCategory(Context context, boolean isIncome, String oldName, String newName) {
        renameCategory(context, typeOf(isIncome), oldName, newName);
    }
    public static void renameCategory(Context context, String type, String oldName, String newName) {
        if (oldName == null || newName == null) return;
        String trimmed = newName.trim();
        if (trimmed.isEmpty() || trimmed.equalsIgnoreCase(oldName)) return;

        boolean isSavings = TYPE_SAVINGS.equals(type);

        ArrayList<String> list = loadCategoryList(context, type);
        int idx = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equalsIgnoreCase(oldName)) { idx = i; break; }
        }
        if (idx < 0) return;
        for (int i = list.size() - 1; i >= 0; i--) {
            if (i != idx && list.get(i).equalsIgnoreCase(trimmed)) {
                list.remove(i);
                if (i < idx) idx--;
            }
        }
        list.set(idx, trimmed);
        getPrefs(context).edit().putString(categoriesKey(type), new Gson().toJson(list)).apply();

        if (getLastCategory(context, type).equalsIgnoreCase(oldName)) {
            saveLastCategory(context, type, trimmed);
        }

        // الأيقونة والاستبعاد والميزانية وسعرها محفوظة بالاسم، فتنتقل إلى الاسم الجديد.
        boolean counted = isCategoryCounted(context, oldName);
        setCategoryCounted(context, oldName, true);
        setCategoryCounted(context, trimmed, counted);
        setCategoryIcon(context, trimmed, getCategoryIcon(context, oldName));
        setCategoryIcon(context, oldName, null);
        if (!isSavings) {
            boolean income = TYPE_INCOME.equals(type);
            setCategoryBudgetUsd(context, trimmed, income, getCategoryBudgetUsd(context, oldName, income));
            setCategoryBudgetUsd(context, oldName, income, 0);
            setCategoryBudgetRate(context, trimmed, income, getCategoryBudgetRate(context, oldName, income));
            setCategoryBudgetRate(context, oldName, income, 0);
        }

        synchronized (WALLET_LOCK) {
            ArrayList<WalletRecord> records = loadWalletRecords(context);
            boolean changed = false;
            for (WalletRecord r : records) {
                // التصنيف نفسه (تصنيف الدخل/الصرف/الادخار)
                if (type.equals(r.getType()) && oldName.equalsIgnoreCase(r.getCategory())) {
                    r.setCategory(trimmed);
                    changed = true;
                }
                // تصنيف الصندوق على إدخالات الادخار يُعاد تسميته أيضًا
                if (isSavings && oldName.equalsIgnoreCase(r.getFundCategory())) {
                    r.setFundCategory(trimmed);
                    changed = true;
                }
            }
            if (changed) saveWalletRecords(context, records);
        }

        ArrayList<RecurringWalletRecord> recurring = loadRecurringWalletRecords(context);
        boolean recurringChanged = false;
        for (RecurringWalletRecord r : recurring) {
            if (type.equals(r.getType()) && oldName.equalsIgnoreCase(r.getCategory())) {
                r.setCategory(trimmed);
                recurringChanged = true;
            }
            if (isSavings && oldName.equalsIgnoreCase(r.getFundCategory())) {
                r.setFundCategory(trimmed);
                recurringChanged = true;
            }
        }
        if (recurringChanged) saveRecurringWalletRecords(context, recurring);
    }

    public static void deleteCategory(Context context, boolean isIncome, String name) {
        deleteCategory(context, typeOf(isIncome), name);
    }
    public static void deleteCategory(Context context, String type, String name) {
        if (name == null) return;
        ArrayList<String> list = loadCategoryList(context, type);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(name)) list.remove(i);
        }
        getPrefs(context).edit().putString(categoriesKey(type), new Gson().toJson(list)).apply();
        if (getLastCategory(context, type).equalsIgnoreCase(name)) {
            getPrefs(context).edit().remove(lastCategoryKey(type)).apply();
        }
        setCategoryIcon(context, name, null);
    }

    // ==================== قوائم المهام ====================
    public static void saveTodoLists(Context context, ArrayList<TodoList> lists) {
        getPrefs(context).edit().putString(KEY_TODO_LISTS, new Gson().toJson(lists)).apply();
    }

    public static ArrayList<TodoList> loadTodoLists(Context context) {
        String json = getPrefs(context).getString(KEY_TODO_LISTS, null);
        Type type = new TypeToken<ArrayList<TodoList>>() {}.getType();
        ArrayList<TodoList> lists = new Gson().fromJson(json, type);
        return lists != null ? lists : new ArrayList<>();
    }

    public static void addTodoList(Context context, TodoList list) {
        ArrayList<TodoList> lists = loadTodoLists(context);
        lists.add(list);
        saveTodoLists(context, lists);
    }

    public static void updateTodoList(Context context, TodoList updated) {
        ArrayList<TodoList> lists = loadTodoLists(context);
        for (int i = 0; i < lists.size(); i++) {
            if (lists.get(i).getId().equals(updated.getId())) {
                lists.set(i, updated);
                saveTodoLists(context, lists);
                return;
            }
        }
    }

    // يحذف القائمة ومهامها معًا
    public static void deleteTodoListById(Context context, String listId) {
        if (listId == null) return;
        ArrayList<TodoList> lists = loadTodoLists(context);
        for (int i = 0; i < lists.size(); i++) {
            if (listId.equals(lists.get(i).getId())) {
                lists.remove(i);
                saveTodoLists(context, lists);
                break;
            }
        }
        ArrayList<TodoTask> tasks = loadTodoTasks(context);
        boolean changed = false;
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (listId.equals(tasks.get(i).getListId())) {
                tasks.remove(i);
                changed = true;
            }
        }
        if (changed) saveTodoTasks(context, tasks);
    }

    // ==================== مهام قوائم المهام ====================
    public static void saveTodoTasks(Context context, ArrayList<TodoTask> tasks) {
        getPrefs(context).edit().putString(KEY_TODO_TASKS, new Gson().toJson(tasks)).apply();
    }

    public static ArrayList<TodoTask> loadTodoTasks(Context context) {
        String json = getPrefs(context).getString(KEY_TODO_TASKS, null);
        Type type = new TypeToken<ArrayList<TodoTask>>() {}.getType();
        ArrayList<TodoTask> tasks = new Gson().fromJson(json, type);
        return tasks != null ? tasks : new ArrayList<>();
    }

    public static void addTodoTask(Context context, TodoTask task) {
        ArrayList<TodoTask> tasks = loadTodoTasks(context);
        tasks.add(task);
        saveTodoTasks(context, tasks);
    }

    public static void updateTodoTask(Context context, TodoTask updated) {
        ArrayList<TodoTask> tasks = loadTodoTasks(context);
        for (int i = 0; i < tasks.size(); i++) {
            if (tasks.get(i).getId().equals(updated.getId())) {
                tasks.set(i, updated);
                saveTodoTasks(context, tasks);
                return;
            }
        }
    }

    public static void deleteTodoTaskById(Context context, String taskId) {
        if (taskId == null) return;
        ArrayList<TodoTask> tasks = loadTodoTasks(context);
        for (int i = 0; i < tasks.size(); i++) {
            if (taskId.equals(tasks.get(i).getId())) {
                tasks.remove(i);
                saveTodoTasks(context, tasks);
                return;
            }
        }
    }

    // ==================== معرّف الجهاز ====================
    // معرّف ثابت لهذا الجهاز: ANDROID_ID، أو UUID عشوائي إن لم يتوفر
    public static String getDeviceId(Context context) {
        String id = getPrefs(context).getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty()) {
                id = java.util.UUID.randomUUID().toString();
            }
            getPrefs(context).edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    // ==================== اسم الجهاز المعروض ====================

    public static void saveDeviceDisplayName(Context context, String name) {
        if (name == null || name.trim().isEmpty()) return;
        getPrefs(context).edit().putString(KEY_DEVICE_DISPLAY_NAME, name.trim()).apply();
    }

    public static String getDeviceDisplayName(Context context) {
        return getPrefs(context).getString(KEY_DEVICE_DISPLAY_NAME, "");
    }

    // ==================== أماكن مفضلة (مطعم/مستشفى) ====================

    public static Set<String> getFavoriteRestaurants(Context context) {
        return new HashSet<>(getPrefs(context).getStringSet(KEY_FAVORITE_RESTAURANTS, new HashSet<>()));
    }

    public static void setRestaurantFavorite(Context context, String code, boolean favorite) {
        if (code == null) return;
        Set<String> current = getFavoriteRestaurants(context);
        if (favorite) current.add(code);
        else current.remove(code);
        getPrefs(context).edit().putStringSet(KEY_FAVORITE_RESTAURANTS, current).apply();
    }

    public static Set<String> getFavoriteHospitals(Context context) {
        return new HashSet<>(getPrefs(context).getStringSet(KEY_FAVORITE_HOSPITALS, new HashSet<>()));
    }

    public static void setHospitalFavorite(Context context, String code, boolean favorite) {
        if (code == null) return;
        Set<String> current = getFavoriteHospitals(context);
        if (favorite) current.add(code);
        else current.remove(code);
        getPrefs(context).edit().putStringSet(KEY_FAVORITE_HOSPITALS, current).apply();
    }

    // يصدّر إعدادات هذا الجهاز (أيقونات/ميزانيات/صرف/تفضيلات) كخريطة مفتاح→نص مُرمَّز
    public static java.util.Map<String, String> exportSettings(Context context) {
        java.util.Map<String, ?> all = getPrefs(context).getAll();
        java.util.Map<String, String> out = new java.util.LinkedHashMap<>();
        Gson gson = new Gson();
        for (String key : BACKUP_KEYS) {
            Object v = all.get(key);
            if (v instanceof String) {
                out.put(key, "s:" + v);
            } else if (v instanceof Set) {
                out.put(key, "set:" + gson.toJson(v));
            } else if (v instanceof Boolean) {
                out.put(key, "b:" + v);
            }
        }
        return out;
    }

    // يستورد إعدادات مُصدَّرة: يكتب كل مفتاح معروف بصيغته الأصلية (نص/قائمة/منطقي)
    public static void importSettings(Context context, java.util.Map<String, String> settings) {
        if (settings == null) return;
        SharedPreferences.Editor e = getPrefs(context).edit();
        Gson gson = new Gson();
        Type setType = new TypeToken<HashSet<String>>() {}.getType();
        for (String key : BACKUP_KEYS) {
            String raw = settings.get(key);
            if (raw == null) continue;
            if (raw.startsWith("s:")) {
                e.putString(key, raw.substring(2));
            } else if (raw.startsWith("set:")) {
                Set<String> val = gson.fromJson(raw.substring(4), setType);
                if (val != null) e.putStringSet(key, val);
            } else if (raw.startsWith("b:")) {
                e.putBoolean(key, Boolean.parseBoolean(raw.substring(2)));
            }
        }
        e.apply();
    }

    // سعر صرف ثابت
    public static float getExchangeRate(Context context) {
        return DEFAULT_EXCHANGE_RATE;
    }

}
