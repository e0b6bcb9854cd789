package com.io.iousd.tools;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

/**
 * دليل الأرقام: عمال، محلات، خدمة توصيل، أخرى.
 * كل جهة فيها رقم مع ملاحظات، وفئة مخصصة اختيارية.
 */
public final class Contacts {

    private static final String FILE = "contacts";
    private static final String KEY_ITEMS = "items";

    public static final String KIND_WORKER = "worker";
    public static final String KIND_SHOP = "shop";
    public static final String KIND_DELIVERY = "delivery";
    public static final String KIND_OTHER = "other";
    public static final String KIND_CUSTOM = "custom";

    private static final String KEY_DEFAULT_MESSAGE = "default_message";

    private Contacts() {}

    public static ArrayList<Item> load(Context ctx) {
        return JsonStore.loadList(ctx, FILE, KEY_ITEMS, Item.class);
    }

    /**
     * Contact writes go straight to the store without notifying any sync engine.
     */
    public static void save(Context ctx, Item it) {
        if (it.id == null) it.id = UUID.randomUUID().toString();
        ArrayList<Item> list = load(ctx);
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id.equals(it.id)) { list.set(i, it); found = true; }
        }
        if (!found) list.add(it);
        JsonStore.saveList(ctx, FILE, KEY_ITEMS, list);
    }

    public static void delete(Context ctx, String id) {
        ArrayList<Item> list = load(ctx);
        list.removeIf(x -> x.id.equals(id));
        JsonStore.saveList(ctx, FILE, KEY_ITEMS, list);
    }

    /** كل أسماء الفئات المخصصة المستخدمة (مرتّبة دون اعتبار لحالة الأحرف). */
    public static ArrayList<String> customKinds(Context ctx) {
        // The case-insensitive set merges "Plumber" and "plumber" into whichever spelling is seen
        // first.
        TreeSet<String> set = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (Item it : load(ctx)) {
            if (KIND_CUSTOM.equals(it.kind) && it.customKind != null && !it.customKind.trim().isEmpty()) {
                set.add(it.customKind.trim());
            }
        }
        return new ArrayList<>(set);
    }

    /** نقل كل جهات فئة مخصصة (حذفها) إلى فئة أخرى أو إلى «أخرى». */
    public static void moveCustomKind(Context ctx, String fromKind, String toKindOrNull) {
        ArrayList<Item> list = load(ctx);
        for (Item it : list) {
            // The match trims and ignores case, as customKinds does. The new name is stored
            // exactly as given.
            if (KIND_CUSTOM.equals(it.kind) && it.customKind != null
                    && it.customKind.trim().equalsIgnoreCase(fromKind)) {
                // With no target, the contacts become plain "other" and lose their custom name.
                if (toKindOrNull == null) {
                    it.kind = KIND_OTHER;
                    it.customKind = null;
                } else {
                    it.customKind = toKindOrNull;
                }
            }
        }
        JsonStore.saveList(ctx, FILE, KEY_ITEMS, list);
    }

    /** رسالة جاهزة عامة يبدأ بها الإرسال بالواتساب. */
    public static String defaultMessage(Context ctx) {
        String m = JsonStore.getString(ctx, FILE, KEY_DEFAULT_MESSAGE);
        // A blank stored message is reported as null.
        return m == null || m.trim().isEmpty() ? null : m;
    }

    public static void setDefaultMessage(Context ctx, String message) {
        JsonStore.putString(ctx, FILE, KEY_DEFAULT_MESSAGE,
                message == null || message.trim().isEmpty() ? null : message.trim());
    }

    public static void replaceAll(Context ctx, ArrayList<Item> list) {
        JsonStore.saveList(ctx, FILE, KEY_ITEMS, list);
    }

    // ---------- إجراءات جاهزة (اتصال / واتساب) ----------

    /** تنظيف الرقم: + للدولي، ومن غيره أرقام فقط. */
    static String dialNumber(String phone) {
        // Example: "+961 3-123 456" becomes "+9613123456". A null phone gives "".
        if (phone == null) return "";
        String p = phone.trim();
        String digits = p.replaceAll("[^0-9]", "");
        return p.startsWith("+") ? "+" + digits : digits;
    }

    /** أرقام فقط لصيغة wa.me (مفتاح لبنان الافتراضي عند غياب المقدّمة). */
    static String whatsappNumber(String phone) {
        if (phone == null) return null;
        String digits = phone.replaceAll("[^0-9]", "");
        // A leading "00" is an international prefix and is dropped. Numbers of 8 digits or fewer
        // are taken as local: one leading zero is dropped and 961 is added, so "03 123456" becomes
        // "9613123456".
        if (digits.startsWith("00")) digits = digits.substring(2);
        else if (digits.length() <= 8) digits = "961" + (digits.startsWith("0") ? digits.substring(1) : digits);
        // Handles numbers written with both the country code and the zero, e.g. "+961 03 123456"
        // also becomes "9613123456".
        if (digits.startsWith("9610")) digits = "961" + digits.substring(4); // إزالة الصفر بعد مفتاح البلد
        // Fewer than 8 digits gives null, meaning no usable number.
        return digits.length() >= 8 ? digits : null;
    }

    /**
     * فتح الواتساب مباشرة مع الرسالة —
     * يجرّب whatsapp ثم whatsapp business ثم أي تطبيق يفتح رابط wa.me.
     */
    static boolean openWhatsApp(Context ctx, String number, String message) {
        String url = "https://wa.me/" + number
                + (message != null && !message.isEmpty() ? "?text=" + Uri.encode(message) : "");
        // The null entry leaves the package unset so any app that opens wa.me links can handle it.
        String[] pkgs = { WHATSAPP_PACKAGES[0], WHATSAPP_PACKAGES[1], null };
        for (String pkg : pkgs) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (pkg != null) i.setPackage(pkg);
            // A missing target falls through to the next one; false means nothing could open the
            // link.
            try {
                ctx.startActivity(i);
                return true;
            } catch (ActivityNotFoundException e) {
                // جرّب التالي
            }
        }
        return false;
    }

    private static final String[] WHATSAPP_PACKAGES =
            { "com.whatsapp", "com.whatsapp.w4b" };

    public static class Item {
        public String id;
        public String name;
        /** تصنيف رئيسي: عُمّال (worker) / محلات (shop) / خدمة توصيل (delivery) / أخرى (other) / مخصص (custom). */
        public String kind = KIND_OTHER;
        /** اسم الفئة المخصصة عند kind=custom. */
        public String customKind;
        public String phone;
        public String notes;
        public boolean favorite;
    }
}
