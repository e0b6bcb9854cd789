/*
 * Builds and restores a full-data backup. writeBackup gathers every store through collect,
 * serializes it with Gson into one JSON entry, and appends the photo folders' files under a files/
 * prefix in a ZIP written to a content Uri. Restoring is split into steps: read copies the chosen
 * Uri to a cache file, parses the JSON from a ZIP or a bare JSON file, and returns a Pending.
 * restoreData then writes the stores back and reschedules alarms, restorePhotos extracts the
 * images and deletes the cache file, and relink asks the server to move shared and synced
 * memberships to this device. PHOTO_FOLDERS is the shared list of image folders that export,
 * import and path rewriting all depend on.
 */
package com.io.iousd.data.local;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.io.iousd.R;
import com.io.iousd.data.api.ApiService;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.model.AppBackupData;
import com.io.iousd.data.model.MemberTakeoverResponse;
import com.io.iousd.data.model.TodoList;
import com.io.iousd.tools.CarCare;
import com.io.iousd.tools.MedicineReminders;
import com.io.iousd.tools.MedicineSyncEngine;
import com.io.iousd.tools.PriceWatch;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.PlannedItemAlarmScheduler;
import com.io.iousd.util.RecipeSyncEngine;
import com.io.iousd.util.RecurringAlarmScheduler;
import com.io.iousd.util.TodoAlarmScheduler;
import com.io.iousd.util.WalletSyncEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import retrofit2.Response;

/** يصدّر ويستورد نسخة كاملة من البيانات كحزمة ZIP: ملف JSON بالبيانات + الصور. */
public final class BackupManager {

    /**
     * Content type of the archive that writeBackup produces.
     */
    public static final String MIME = "application/zip";
    /**
     * Stamped into each export as formatVersion; read does not check it.
     */
    private static final int FORMAT_VERSION = 2;
    private static final String JSON_ENTRY = "backup.json";
    private static final String FILES_PREFIX = "files/";
    /**
     * Subfolders of the app files directory that hold images. photoTarget accepts only these
     * names, and the regex in rebasePhotoPaths lists the same three, so a new folder must be added
     * in both places.
     */
    private static final String[] PHOTO_FOLDERS = {
            "wallet_images", "todo_images", "recipe_images"};

    private BackupManager() {
    }

    /**
     * Uses Locale.US so the date part is always ASCII digits in yyyy-MM-dd form, whatever the
     * device language.
     */
    public static String suggestedFileName() {
        return "dawwen_backup_"
                + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + ".zip";
    }

    /** يجمع البيانات من التخزين المحلي ويضعها في كائن واحد قابل للتصدير. */
    private static AppBackupData collect(Context context) {
        AppBackupData b = new AppBackupData();
        b.formatVersion = FORMAT_VERSION;
        b.exportedAt = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());

        b.walletRecords = PreferencesManager.loadWalletRecords(context);
        b.recurringWalletRecords = PreferencesManager.loadRecurringWalletRecords(context);
        b.fuelRecords = PreferencesManager.loadRecords(context);

        b.incomeCategories = PreferencesManager.loadIncomeCategories(context);
        b.expenseCategories = PreferencesManager.loadExpenseCategories(context);
        b.savingsCategories = PreferencesManager.loadSavingsCategories(context);

        b.vehicleNames = PreferencesManager.loadVehicleNames(context);

        b.todoLists = PreferencesManager.loadTodoLists(context);
        b.todoTasks = PreferencesManager.loadTodoTasks(context);

        b.recipes = RecipeStore.load(context);
        b.mealPlan = RecipeStore.loadPlan(context);

        b.medicines = MedicineReminders.load(context);
        b.medicineTaken = MedicineReminders.takenDoses(context);

        b.carCare = CarCare.load(context);
        b.priceAlerts = PriceWatch.alerts(context);

        b.settings = PreferencesManager.exportSettings(context);
        b.deviceId = PreferencesManager.getDeviceId(context);
        // Link codes are exported only while the matching sync engine reports a link. Otherwise
        // they stay null, so relink and hasSharedLinks skip that feature.
        if (WalletSyncEngine.isLinked(context)) {
            b.walletLinkCode = PreferencesManager.getWalletLinkCode(context);
        }
        if (RecipeSyncEngine.isLinked(context)) {
            b.recipeLinkCode = RecipeStore.getLinkCode(context);
        }
        if (MedicineSyncEngine.isLinked(context)) {
            b.medicineLinkCode = MedicineSyncEngine.getLinkCode(context);
        }
        return b;
    }

    private static File[] photoFiles(Context context, String folder) {
        // listFiles returns null when the folder does not exist or cannot be read; the empty array
        // lets callers loop without a check.
        File[] files = new File(context.getFilesDir(), folder).listFiles();
        return files == null ? new File[0] : files;
    }

    /** يكتب حزمة الـ ZIP (JSON + الصور) في الموقع الذي اختاره المستخدم. */
    public static void writeBackup(Context context, Uri uri) throws IOException {
        AppBackupData data = collect(context);
        for (String folder : PHOTO_FOLDERS) {
            for (File f : photoFiles(context, folder)) {
                // Counted before serialization so photoCount ends up inside backup.json;
                // subfolders are skipped here just as in the copy loop below.
                if (f.isFile()) data.photoCount++;
            }
        }
        String json = new GsonBuilder().setPrettyPrinting().create().toJson(data);

        // A provider that yields no stream gives null, which becomes an IOException with a
        // localized message.
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "w")) {
            if (out == null) {
                throw new IOException(AppLanguage.str(R.string.backup_cant_write));
            }
            // The ZipOutputStream is not closed separately; finish below completes the archive and
            // the outer try closes the underlying stream.
            ZipOutputStream zip = new ZipOutputStream(out);

            // The JSON goes first as a single entry named backup.json, which read looks up by that
            // exact name.
            zip.putNextEntry(new ZipEntry(JSON_ENTRY));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();

            byte[] buffer = new byte[64 * 1024];
            for (String folder : PHOTO_FOLDERS) {
                for (File f : photoFiles(context, folder)) {
                    if (!f.isFile()) continue;
                    // Entry names take the form files/<folder>/<name>, which is exactly the shape
                    // photoTarget parses back on restore.
                    zip.putNextEntry(new ZipEntry(FILES_PREFIX + folder + "/" + f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        int n;
                        while ((n = in.read(buffer)) != -1) zip.write(buffer, 0, n);
                    }
                    zip.closeEntry();
                }
            }
            // finish writes the ZIP central directory; without it the file would not open as an
            // archive.
            zip.finish();
            zip.flush();
        }
    }

    /**
     * نتيجة قراءة ملف نسخة احتياطية وفكّه مسبقاً:
     * البيانات تبقى في الذاكرة أما الصور فتبقى في ملف مؤقت
     * حتى لا تمتلئ الذاكرة.
     */
    public static final class Pending {
        /**
         * Parsed backup contents, kept in memory.
         */
        public final AppBackupData data;
        /**
         * Number of archive entries that photoTarget accepts, counted during read; zero for a
         * bare-JSON file.
         */
        public final int photos;
        /**
         * Cache copy of the archive, or null for a bare-JSON backup; restorePhotos reads it and
         * then deletes it.
         */
        private final File zip;

        private Pending(AppBackupData data, int photos, File zip) {
            this.data = data;
            this.photos = photos;
            this.zip = zip;
        }
    }

    /** يقرأ الملف المختار (ZIP جديد أو JSON قديم) ويُعيد نتيجة جاهزة للاستعادة. */
    public static Pending read(Context context, Uri uri) throws Exception {
        // The Uri stream is copied to a fixed cache file because ZipFile needs a seekable file; a
        // later read overwrites the same file.
        File tmp = new File(context.getCacheDir(), "restore_source.bin");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(tmp)) {
            if (in == null) {
                throw new IOException(AppLanguage.str(R.string.backup_cant_read));
            }
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        }

        String json;
        int photos = 0;
        // A ZIP must hold backup.json; a file with any other start is treated as a bare JSON
        // backup.
        if (isZip(tmp)) {
            try (ZipFile zip = new ZipFile(tmp)) {
                ZipEntry jsonEntry = zip.getEntry(JSON_ENTRY);
                if (jsonEntry == null) {
                    throw new IllegalArgumentException(
                            AppLanguage.str(R.string.backup_invalid));
                }
                try (InputStream in = zip.getInputStream(jsonEntry)) {
                    json = readAll(in);
                }
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    // Counts only entries that would be extracted, so the number matches what
                    // restorePhotos writes.
                    if (photoTarget(context, entries.nextElement()) != null) photos++;
                }
            }
        } else {
            try (InputStream in = new FileInputStream(tmp)) {
                json = readAll(in);
            }
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            // Nulling tmp makes Pending.zip null, which tells restorePhotos there is nothing to
            // extract.
            tmp = null;
        }

        // Photo paths are rewritten before parsing, so the parsed data already points into this
        // device's files directory.
        json = rebasePhotoPaths(context, json);
        AppBackupData data = new Gson().fromJson(json, AppBackupData.class);
        // Gson yields null for empty input, so an empty file ends here with the invalid-backup
        // error.
        if (data == null) {
            throw new IllegalArgumentException(AppLanguage.str(R.string.backup_invalid));
        }
        return new Pending(data, photos, tmp);
    }

    private static boolean isZip(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // Checks for the two letters that every ZIP local header begins with; a file shorter
            // than that reads -1 and counts as not a ZIP.
            return in.read() == 'P' && in.read() == 'K';
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
        // Decodes the whole stream as UTF-8, matching how writeBackup encodes the JSON.
        return bytes.toString("UTF-8");
    }

    /** يُحدّد الملف الذي يجب كتابة إدخال الحزمة إليه (أو null لو لم يكن صورة صالحة). */
    private static File photoTarget(Context context, ZipEntry entry) {
        String name = entry.getName();
        if (entry.isDirectory() || !name.startsWith(FILES_PREFIX)) return null;
        String rest = name.substring(FILES_PREFIX.length());
        int slash = rest.indexOf('/');
        if (slash <= 0) return null; // يُرفض أي مسار في جذر files/
        String folder = rest.substring(0, slash);
        String fileName = rest.substring(slash + 1);
        // The file name must be a single path segment. files/wallet_images/sub/x.jpg is refused
        // because its name still holds a slash, and any name containing two dots is refused too.
        if (fileName.isEmpty() || fileName.contains("/") || fileName.contains("\\")
                || fileName.contains("..")) {
            return null; // حماية من الملفات المعطوبة/المخترقة
        }
        // Unknown folder names fall through to null, so only PHOTO_FOLDERS can receive files.
        for (String allowed : PHOTO_FOLDERS) {
            if (allowed.equals(folder)) {
                return new File(new File(context.getFilesDir(), folder), fileName);
            }
        }
        return null;
    }

    /**
     * يُصحّح حقول مسارات الصور داخل JSON إلى مجلد هذا الجهاز/هذا المستخدم،
     * فيعمل النقل بين جهازين أو حسابين دون خلل.
     */
    private static String rebasePhotoPaths(Context context, String json) {
        String basePath = context.getFilesDir().getAbsolutePath();
        Pattern pattern = Pattern.compile(
                "(?<=\")[^\"]*/files/(wallet_images|todo_images|recipe_images)/");
        Matcher matcher = pattern.matcher(json);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement stops any $ or backslash in the base path from being read as a
            // group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(
                    basePath + "/" + matcher.group(1) + "/"));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** يُعيد ربط القوائم المشتركة/المزامنة بعد النقل إلى جهاز آخر عبر كود التحكم. */
    public static void relink(Context context, Pending pending) {
        // Each takeover call blocks on the network through execute, so this must run off the main
        // thread; only the local link updates are posted back to the main looper.
        AppBackupData data = pending.data;
        String currentId = PreferencesManager.getDeviceId(context);
        // A backup without a device id sends an empty source id.
        String sourceId = data.deviceId != null ? data.deviceId : "";
        String displayName = PreferencesManager.getDeviceDisplayName(context);
        ApiService api = RetrofitClient.getMainApi();

        boolean todoChanged = false;
        ArrayList<TodoList> todoLists = PreferencesManager.loadTodoLists(
                context.getApplicationContext());
        for (TodoList list : todoLists) {
            // Only group lists with a share code are taken over; personal lists and groups without
            // a code are left as they are.
            if (!list.isGroup() || list.getShareCode() == null
                    || list.getShareCode().isEmpty()) {
                continue;
            }
            MemberTakeoverResponse r = takeover(api, "todo", list.getShareCode(),
                    currentId, sourceId, displayName);
            // The server id is stored when it was missing or differs from the one returned. The
            // lists are saved once after the loop, and only if any of them changed.
            if (r != null && r.success && (list.getServerId() == null
                    || list.getServerId() != r.id)) {
                list.setServerId(r.id);
                todoChanged = true;
            }
        }
        if (todoChanged) {
            PreferencesManager.saveTodoLists(context, todoLists);
        }

        Handler main = new Handler(Looper.getMainLooper());
        if (data.walletLinkCode != null && !data.walletLinkCode.isEmpty()) {
            MemberTakeoverResponse r = takeover(api, "wallet", data.walletLinkCode,
                    currentId, sourceId, displayName);
            if (r != null && r.success) {
                // The result is applied on the main thread; a failed or refused takeover leaves
                // the wallet unlinked without raising an error.
                main.post(() -> WalletSyncEngine.linkLocally(
                        context, r.id, r.code, false, true));
            }
        }
        if (data.recipeLinkCode != null && !data.recipeLinkCode.isEmpty()) {
            MemberTakeoverResponse r = takeover(api, "recipe", data.recipeLinkCode,
                    currentId, sourceId, displayName);
            if (r != null && r.success) {
                main.post(() -> RecipeSyncEngine.linkLocally(
                        context, r.id, r.code, false, true));
            }
        }
        if (data.medicineLinkCode != null && !data.medicineLinkCode.isEmpty()) {
            MemberTakeoverResponse r = takeover(api, "medicine", data.medicineLinkCode,
                    currentId, sourceId, displayName);
            if (r != null && r.success) {
                main.post(() -> MedicineSyncEngine.linkLocally(
                        context, r.id, r.code, false, true));
            }
        }
    }

    /**
     * Returns the response body, which Retrofit leaves null for a non-success status, or null when
     * the call throws, so callers handle every failure the same way.
     */
    private static MemberTakeoverResponse takeover(ApiService api, String type, String code,
                                                   String currentId, String sourceId,
                                                   String displayName) {
        try {
            Response<MemberTakeoverResponse> response = api.memberTakeover("takeover",
                    type, code, currentId, sourceId, displayName).execute();
            return response.body();
        } catch (Exception e) {
            return null;
        }
    }

    /** هل تحوي النسخة قوائم مشتركة/قوائم مزامنة تحتاج إعادة ربط عبر الشبكة؟ */
    public static boolean hasSharedLinks(AppBackupData data) {
        // Counts any group list, even one without a share code that relink would skip.
        return hasGroupLists(data)
                || (data.walletLinkCode != null && !data.walletLinkCode.isEmpty())
                || (data.recipeLinkCode != null && !data.recipeLinkCode.isEmpty())
                || (data.medicineLinkCode != null && !data.medicineLinkCode.isEmpty());
    }

    public static boolean hasGroupLists(AppBackupData data) {
        if (data.todoLists == null) return false;
        for (TodoList list : data.todoLists) {
            if (list.isGroup()) return true;
        }
        return false;
    }

    /** ينسخ الصور إلى مجلداتها الأصلية ثم يحذف الملف المؤقت. */
    public static void restorePhotos(Context context, Pending pending) throws IOException {
        if (pending.zip == null) return; // نسخة قديمة JSON فقط
        // The cache file is deleted in finally even if extraction fails, so a Pending can supply
        // photos only once.
        try (ZipFile zip = new ZipFile(pending.zip)) {
            byte[] buffer = new byte[64 * 1024];
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // An entry with the same name as an existing photo overwrites it; other files
                // already in the folders are kept.
                File target = photoTarget(context, entry);
                if (target == null) continue;
                File parent = target.getParentFile();
                // Creates the target folder when it is missing, since it may not exist yet on this
                // device.
                if (parent != null && !parent.isDirectory()) parent.mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
                }
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            pending.zip.delete();
        }
    }

    /** يستعيد البيانات المحلية ثم يُعيد جدولة التذكيرات. */
    public static void restoreData(Context context, Pending pending) {
        AppBackupData data = pending.data;

        // Each store is replaced only when its field is present, so a field missing from the
        // backup leaves the current data untouched.
        if (data.walletRecords != null) {
            PreferencesManager.saveWalletRecords(context, data.walletRecords);
        }
        if (data.recurringWalletRecords != null) {
            PreferencesManager.saveRecurringWalletRecords(context, data.recurringWalletRecords);
        }
        if (data.fuelRecords != null) PreferencesManager.saveRecords(context, data.fuelRecords);

        if (data.incomeCategories != null) {
            PreferencesManager.saveCategoryList(context, true, data.incomeCategories);
        }
        if (data.expenseCategories != null) {
            PreferencesManager.saveCategoryList(context, false, data.expenseCategories);
        }
        if (data.savingsCategories != null) {
            PreferencesManager.saveCategoryList(context, "savings", data.savingsCategories);
        }

        if (data.vehicleNames != null) PreferencesManager.saveVehicleNames(context, data.vehicleNames);

        if (data.todoLists != null) PreferencesManager.saveTodoLists(context, data.todoLists);
        if (data.todoTasks != null) PreferencesManager.saveTodoTasks(context, data.todoTasks);

        if (data.mealPlan != null) RecipeStore.savePlanSilently(context, data.mealPlan);
        if (data.recipes != null) RecipeStore.save(context, data.recipes);

        // Settings are imported unconditionally, even when data.settings is null.
        PreferencesManager.importSettings(context, data.settings);

        if (data.medicines != null) {
            // Taken-dose history travels with the medicine list and is restored only when
            // medicines are present.
            MedicineReminders.replaceAll(context, data.medicines, data.medicineTaken);
        }

        if (data.carCare != null) CarCare.replaceAll(context, data.carCare);
        if (data.priceAlerts != null) PriceWatch.replaceAlerts(context, data.priceAlerts);

        // إعادة جدولة جميع التذكيرات بعد استعادة البيانات
        RecurringAlarmScheduler.rescheduleAll(context);
        PlannedItemAlarmScheduler.rescheduleAll(context);
        TodoAlarmScheduler.rescheduleAll(context);
    }
}
