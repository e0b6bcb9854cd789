/*
 * Stores the Documents Vault entries as one JSON list through JsonStore, and keeps two things in
 * step with that list: the photo files on disk and the expiry reminders held by ToolReminders.
 * Every read goes through load, which also fills in a missing photos list. Writes go through save,
 * delete or replaceAll, and each ends by rescheduling or cancelling reminders under the "document"
 * kind. schedule picks which day counts before expiry to pass, based on remindDays. When a
 * reminder fires, onReminder reloads the item and checks it is still current before showing the
 * notification.
 */
package com.io.iousd.tools;

import android.content.Context;

import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

/**
 * Shared store + logic for the Documents Vault.
 * <p>
 * Keeps the dates and details of the papers that matter — IDs, passports,
 * licences, vehicle registration, insurance, warranties, contracts — with a
 * reminder ahead of each expiry.
 */
public final class Documents {

    private Documents() {}

    private static final String FILE = "documents";
    private static final String KEY_ITEMS = "items";
    private static final String CHANNEL_ID = "document_reminders";

    /** Folder name for document photos. */
    public static final String PHOTO_FOLDER = "document_images";

    /** Common document types. The id is what gets stored; label/icon are display-only. */
    public static final String[] TYPES = {
            "id_card", "passport", "license", "car_reg",
            "insurance", "warranty", "contract", "other"
    };

    /** Emoji icon for a document type. */
    public static String icon(String type) {
        // A null type is mapped to an empty string first, because a switch on a null String throws
        // a NullPointerException; null and unknown types both get the generic icon.
        switch (type == null ? "" : type) {
            case "id_card":   return "🪪";
            case "passport":  return "🛂";
            case "license":   return "🚘";
            case "car_reg":   return "📋";
            case "insurance": return "🛡️";
            case "warranty":  return "🧾";
            case "contract":  return "📑";
            default:          return "📄";
        }
    }

    /** Localised label for a document type. */
    public static String typeName(String type) {
        // Null and unrecognised types fall back to the "other" label, the same way icon falls back
        // to its default.
        switch (type == null ? "" : type) {
            case "id_card":   return AppLanguage.str(R.string.doc_type_id);
            case "passport":  return AppLanguage.str(R.string.doc_type_passport);
            case "license":   return AppLanguage.str(R.string.doc_type_license);
            case "car_reg":   return AppLanguage.str(R.string.doc_type_car_reg);
            case "insurance": return AppLanguage.str(R.string.doc_type_insurance);
            case "warranty":  return AppLanguage.str(R.string.doc_type_warranty);
            case "contract":  return AppLanguage.str(R.string.doc_type_contract);
            default:          return AppLanguage.str(R.string.doc_type_other);
        }
    }

    // ── Data ──────────────────────────────────────────────────────────
    public static class Item {
        public String id;
        public String type = "id_card";
        public String title;
        public String owner;          // whose document this is
        public String number;
        public String issueDate;
        public String expiryDate;
        public String notes;
        public boolean favorite;
        /** Days before {@link #expiryDate} to remind at. A negative value disables the reminder. */
        public int remindDays = 30;
        /**
         * File paths of the document's photos; save and delete remove files from disk by these
         * paths.
         */
        public ArrayList<String> photos = new ArrayList<>();

        /** Title to show — falls back to the type name when none was typed. */
        public String displayTitle() {
            if (title != null && !title.trim().isEmpty()) return title.trim();
            return typeName(type);
        }

        /** True if the query matches any searchable field. */
        public boolean matches(String query) {
            // A null or blank query matches every item. Lower-casing with Locale.ROOT keeps
            // matching the same on any device language; for example " Pass " becomes "pass" and
            // matches a title "Passport".
            String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return true;
            String[] fields = {displayTitle(), typeName(type), owner, number, notes};
            for (String f : fields) {
                if (f != null && f.toLowerCase(Locale.ROOT).contains(q)) return true;
            }
            return false;
        }
    }

    // ── Persistence ───────────────────────────────────────────────────
    public static ArrayList<Item> load(Context context) {
        ArrayList<Item> items = JsonStore.loadList(context, FILE, KEY_ITEMS, Item.class);
        // Entries read back with a null photos list get an empty one, so save and delete can loop
        // over photos without null checks.
        for (Item d : items) if (d.photos == null) d.photos = new ArrayList<>();
        return items;
    }

    public static Item find(Context context, String id) {
        // Each call reloads the whole list, so a lookup is a linear scan of freshly loaded items,
        // and changes to the result stay in memory until save is called.
        for (Item d : load(context)) if (d.id.equals(id)) return d;
        return null;
    }

    /** Create or update, and keep its reminder in sync. */
    public static void save(Context context, Item item) {
        // A new item gets a random id here, so it matches nothing in the loop below and is
        // appended.
        if (item.id == null) item.id = UUID.randomUUID().toString();
        ArrayList<Item> all = load(context);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id.equals(item.id)) {
                // Drop photos removed from this item.
                for (String old : all.get(i).photos) {
                    if (!item.photos.contains(old)) deleteFile(old);
                }
                all.set(i, item);
                replaced = true;
            }
        }
        if (!replaced) all.add(item);
        JsonStore.saveList(context, FILE, KEY_ITEMS, all);
        schedule(context, item);
    }

    public static void delete(Context context, String id) {
        ArrayList<Item> all = load(context);
        // Photo files are removed while the entry is still in the list; if no entry has this id,
        // no file is touched and the unchanged list is written back.
        for (Item d : all) if (d.id.equals(id)) {
            for (String p : d.photos) deleteFile(p);
        }
        all.removeIf(d -> d.id.equals(id));
        JsonStore.saveList(context, FILE, KEY_ITEMS, all);
        ToolReminders.cancel(context, "document", id);
    }

    /** Replace the whole list. */
    public static void replaceAll(Context context, ArrayList<Item> items) {
        // Reminders for the old list are cancelled first, because ids missing from the new list
        // would otherwise keep firing; rescheduleAll then reads the new list back.
        for (Item d : load(context)) ToolReminders.cancel(context, "document", d.id);
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        rescheduleAll(context);
    }

    private static void deleteFile(String path) {
        // The boolean result of File.delete is ignored, so a file that is already missing causes
        // no error.
        if (path != null) new File(path).delete();
    }

    // ── Reminders ─────────────────────────────────────────────────────
    static void schedule(Context context, Item item) {
        // A negative remindDays or a missing expiry date cancels any reminder set earlier, instead
        // of just skipping the scheduling step.
        if (item.remindDays < 0 || item.expiryDate == null) {
            ToolReminders.cancel(context, "document", item.id);
            return;
        }
        // Counts above 7 add an extra reminder at 7 days, so the default of 30 passes 30, 7 and 0.
        // A value from 1 to 7, such as 3, passes 3 and 0. Zero passes only 0.
        if (item.remindDays > 7) {
            ToolReminders.schedule(context, "document", item.id,
                    item.expiryDate, item.remindDays, 7, 0);
        } else if (item.remindDays > 0) {
            ToolReminders.schedule(context, "document", item.id,
                    item.expiryDate, item.remindDays, 0);
        } else {
            // Expiry day itself.
            ToolReminders.schedule(context, "document", item.id,
                    item.expiryDate, 0);
        }
    }

    public static void rescheduleAll(Context context) {
        for (Item d : load(context)) schedule(context, d);
    }

    static void onReminder(Context context, String id, String fireDateStr) {
        Item item = find(context, id);
        // Comparing the fire date with the current expiry date drops reminders that were scheduled
        // for an expiry date since changed. fireDateStr must not be null, because equals is called
        // on it.
        if (item == null || item.remindDays < 0 || !fireDateStr.equals(item.expiryDate)) return;
        Long days = ToolReminders.daysUntil(fireDateStr);
        if (days == null || days < 0) return;

        String when = ToolReminders.whenText(days);
        // The owner is added after a separator only when it is non-empty, so the title stays as it
        // is when no owner was entered.
        String who = (item.owner != null && !item.owner.isEmpty()) ? " · " + item.owner : "";
        ToolReminders.show(context, "document", id, CHANNEL_ID,
                R.string.channel_documents,
                icon(item.type) + " " + item.displayTitle() + who,
                AppLanguage.str(R.string.doc_reminder_text, when, fireDateStr),
                "documents");
    }
}
