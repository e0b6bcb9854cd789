package com.io.iousd.util;

import android.app.Activity;
import android.app.LocaleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.io.iousd.R;

import java.util.Locale;

/**
 * The saved language lives in SharedPreferences and defaults to Arabic; any code other than "en"
 * counts as not English.
 */
public final class AppLanguage {

    public static final String ARABIC = "ar";
    public static final String ENGLISH = "en";

    private static final String PREFS = "app_language";
    private static final String KEY = "language";

    private AppLanguage() {}

    public static String get(Context context) {
        return prefs(context).getString(KEY, ARABIC);
    }

    public static boolean isEnglish(Context context) {
        return ENGLISH.equals(get(context));
    }

    /** The application context, kept so we can re-wrap on language change. */
    private static Context appContext;

    /** Cached resource view for the active language, rebuilt on language change. */
    private static Context localizedContext;
    private static String localizedLang;

    /** True when the active language is English. */
    public static boolean isEnglish() {
        // init must run first, otherwise appContext is null and the preference lookup throws.
        return isEnglish(appContext);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        String code = get(appContext);
        // On API 33 and up, a per-app locale chosen in system Settings wins; the saved code is
        // pushed only when none is set.
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager lm = appContext.getSystemService(LocaleManager.class);
            // Respect a per-app locale set in system Settings before
            // falling back to the in-app preference.
            if (!syncFromSystem(appContext)) {
                lm.setApplicationLocales(LocaleList.forLanguageTags(code));
            }
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code));
        }
    }

    private static boolean checkedThisLaunch;

    /**
     * Once per launch: if the saved language and the live resources locale
     * disagree, pushes the saved language to the app locale list, or recreates
     * this activity when the list already matches. Returns true when the
     * activity will be recreated.
     */
    public static boolean ensureApplied(Activity activity) {
        // This is a process-wide static flag, so only the first activity of a launch is checked.
        if (checkedThisLaunch) return false;
        checkedThisLaunch = true;

        String want = get(activity);
        String live = activity.getResources().getConfiguration()
                .getLocales().get(0).getLanguage();
        // Only language codes are compared, so region or script differences never trigger a
        // change.
        if (want.equals(live)) return false;

        // Push the correct locale to the system list so resources resolve right.
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager lm = activity.getSystemService(LocaleManager.class);
            LocaleList current = lm.getApplicationLocales();
            if (current.isEmpty() || !want.equals(current.get(0).getLanguage())) {
                lm.setApplicationLocales(LocaleList.forLanguageTags(want));
                return true; // setApplicationLocales recreates the activity itself
            }
        } else {
            LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
            if (current.isEmpty() || current.get(0) == null
                    || !want.equals(current.get(0).getLanguage())) {
                AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(want));
                return true;
            }
        }
        // Lists already agree but resources are stale — recreate.
        new Handler(Looper.getMainLooper()).post(activity::recreate);
        return true;
    }

    /**
     * If a per-app language is set in system Settings, the in-app preference
     * follows it. Returns false only when no per-app locale is set on API 33+.
     */
    public static boolean syncFromSystem(Context context) {
        // Below API 33 the preference is left as is; init never reaches this for those versions.
        if (Build.VERSION.SDK_INT < 33) return true;
        LocaleManager lm = context.getSystemService(LocaleManager.class);
        LocaleList system = lm.getApplicationLocales();
        if (system.isEmpty()) return false;
        // Any system language other than English is saved as Arabic, so "fr" maps to "ar".
        String lang = ENGLISH.equals(system.get(0).getLanguage()) ? ENGLISH : ARABIC;
        prefs(context).edit().putString(KEY, lang).apply();
        return true;
    }

    public static void set(Context context, String code) {
        // Saving first means get() already returns the new code when the locale change recreates
        // activities.
        prefs(context).edit().putString(KEY, code).apply();
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager lm = context.getSystemService(LocaleManager.class);
            lm.setApplicationLocales(LocaleList.forLanguageTags(code));
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(code));
        }
    }

    public static void toggle(Context context) {
        set(context, isEnglish(context) ? ARABIC : ENGLISH);
    }

    // ------------------------------------------------------------------
    // LANGUAGE-BOUND RESOURCES. Resolved through the application context
    // re-wrapped with an explicit Configuration for the language persisted
    // in SharedPreferences, so they follow the current saved language.
    // ------------------------------------------------------------------

    /** Localized string in the current saved language. */
    public static String str(int id) {
        return localized().getString(id);
    }

    public static String str(int id, Object... args) {
        return localized().getString(id, args);
    }

    public static String[] strArray(int id) {
        return localized().getResources().getStringArray(id);
    }

    public static String plural(int id, int qty, Object... args) {
        return localized().getResources().getQuantityString(id, qty, args);
    }

    /** Localized text direction from the given context's resources. */
    public static int textDirection(Context context) {
        // This reads the given context's resources, not the saved-language cache used by str().
        return context.getResources().getInteger(R.integer.ui_text_direction);
    }

    /** RTL for Arabic, LTR for English — for raw widget layout direction. */
    public static int layoutDirection() {
        return isEnglish(appContext) ? View.LAYOUT_DIRECTION_LTR
                : View.LAYOUT_DIRECTION_RTL;
    }

    /** Sets a widget's layout direction from the current language. */
    public static void localizeWidget(RemoteViews views, int viewId) {
        views.setInt(viewId, "setLayoutDirection", layoutDirection());
    }

    /** A context whose resources resolve to the saved language. */
    public static Context wrap(Context base) {
        Locale locale = new Locale(get(base));
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        // This derives RTL from the locale, so Arabic views lay out right to left.
        config.setLayoutDirection(locale);
        return base.createConfigurationContext(config);
    }

    /**
     * synchronized keeps localizedContext and localizedLang updated as a pair. The first call
     * always builds, because localizedLang starts null; later calls rebuild only after the saved
     * language changes.
     */
    private static synchronized Context localized() {
        String lang = get(appContext);
        if (!lang.equals(localizedLang)) {
            localizedContext = wrap(appContext);
            localizedLang = lang;
        }
        return localizedContext;
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives every caller the same preferences file,
        // whichever context it passes.
        return context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
