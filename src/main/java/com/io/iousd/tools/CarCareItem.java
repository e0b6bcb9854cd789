package com.io.iousd.tools;

import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;

/**
 * One vehicle care item. "title" is used as the display name for "Other" items only.
 * The next-km target is derived live from last km + interval.
 */
public class CarCareItem {
    public static final String TYPE_OIL = "oil";
    public static final String TYPE_SERVICE = "service";
    public static final String TYPE_INSURANCE = "insurance";
    public static final String TYPE_MECHANIC = "mechanic";
    public static final String TYPE_TIRES = "tires";
    public static final String TYPE_BATTERY = "battery";
    public static final String TYPE_OTHER = "other";

    /**
     * Lists every type constant. A type left out of this array still gets the "other" label, icon
     * and interval from the switches below.
     */
    public static final String[] TYPES = {TYPE_OIL, TYPE_SERVICE, TYPE_INSURANCE, TYPE_MECHANIC,
            TYPE_TIRES, TYPE_BATTERY, TYPE_OTHER};

    public static class Entry {
        public String date;
        public long km;
        public String cost;
        public String notes;
    }

    public String id;
    public String vehicle;
    public String type = TYPE_OIL;
    public String title;
    public String lastDate;
    public long lastKm;
    public String nextDate;
    public int intervalMonths;
    public int intervalKm;
    public boolean notify = true;
    public String notes;
    public ArrayList<Entry> history = new ArrayList<>();
    /** Local only: the km targets the "soon" and "reached" km alerts were last posted for. */
    public long kmSoonNotifiedFor;
    public long kmDueNotifiedFor;
    /** Retired items stay stored (and synced) but are no longer listed or reminded. */
    public boolean retired;

    /** Next-KM target, or 0 when interval/last isn't set (no KM target). */
    public long nextKm() {
        // For example, lastKm 120000 and intervalKm 5000 give 125000. If either value is zero, the
        // result is 0, which callers must read as "no KM target" and not as "due at 0 km".
        return (lastKm > 0 && intervalKm > 0) ? lastKm + intervalKm : 0;
    }

    /** What to call this item in lists/notifications. */
    public String displayName() {
        // A null or blank title falls back to the generic label, even for "other" items.
        if (TYPE_OTHER.equals(type) && title != null && !title.isEmpty()) return title;
        return typeLabel(type);
    }

    public static String typeLabel(String type) {
        // A Java switch on a null String throws NullPointerException. Any unknown type string
        // falls to the "other" label.
        switch (type) {
            case TYPE_OIL: return AppLanguage.str(R.string.car_type_oil);
            case TYPE_SERVICE: return AppLanguage.str(R.string.car_type_service);
            case TYPE_INSURANCE: return AppLanguage.str(R.string.car_type_insurance);
            case TYPE_MECHANIC: return AppLanguage.str(R.string.car_type_mechanic);
            case TYPE_TIRES: return AppLanguage.str(R.string.car_type_tires);
            case TYPE_BATTERY: return AppLanguage.str(R.string.car_type_battery);
            default: return AppLanguage.str(R.string.car_type_other);
        }
    }

    public static String icon(String type) {
        switch (type) {
            case TYPE_OIL: return "\ud83d\udee2\ufe0f";
            case TYPE_SERVICE: return "\ud83d\udd27";
            case TYPE_INSURANCE: return "\ud83d\udee1\ufe0f";
            case TYPE_MECHANIC: return "\ud83d\udccb";
            case TYPE_TIRES: return "\ud83d\udede";
            case TYPE_BATTERY: return "\ud83d\udd0b";
            default: return "\ud83d\ude97";
        }
    }

    /** Typical {months, km} interval per type. */
    public static int[] defaultInterval(String type) {
        // Each call returns a new array, so callers may modify the result.
        switch (type) {
            case TYPE_OIL: return new int[]{3, 5000};
            case TYPE_SERVICE: return new int[]{6, 10000};
            case TYPE_INSURANCE: return new int[]{12, 0};
            case TYPE_MECHANIC: return new int[]{12, 0};
            case TYPE_TIRES: return new int[]{0, 40000};
            case TYPE_BATTERY: return new int[]{24, 0};
            default: return new int[]{0, 0};
        }
    }
}
