/*
 * Makes the cut/copy/paste/select-all menus of text fields use the phone's system language instead
 * of the app's language. Each window's callback is wrapped in a reflective proxy, and a focus
 * listener is added to the window. When a text view gains focus, or a floating action mode starts,
 * the view tree is walked and a shared renaming callback is installed on every selectable or
 * editable TextView. That callback looks up the system string for each known menu item id in a
 * Resources object built for the phone's locales. This Resources object is cached in static fields
 * and rebuilt only when those locales change.
 */
package com.io.iousd.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * App-wide text menu: text-selection / clipboard / autofill menu items are
 * renamed into the PHONE'S language rather than the app's own language. One
 * callback proxy per window covers activities and dialogs, including
 * DialogFragment dialogs.
 */
public final class SystemTextMenu {

    /**
     * Set once, from the first attached window, and never reset; phoneResources() returns null
     * until it is set, and rename() then leaves titles alone.
     */
    private static Context appContext;
    /**
     * phoneResources and phoneLocalesShown form one cache and are read and written only inside the
     * synchronized block in phoneResources().
     */
    private static Resources phoneResources;
    private static LocaleList phoneLocalesShown;

    private SystemTextMenu() {}

    /** Attach to one dialog's window. */
    public static void attach(Dialog dialog) {
        if (dialog == null) return;
        attach(dialog.getWindow());
    }

    /**
     * Safe to call more than once on the same window, because an existing Hook proxy is detected
     * and skipped. Each call that does wrap also adds one focus listener.
     */
    public static void attach(Window window) {
        if (window == null) return;
        Window.Callback original = window.getCallback();
        if (original == null) return; // nothing to wrap
        // The check needs both conditions: some other proxy could wrap the callback, and only one
        // whose handler is a Hook counts as already attached.
        if (Proxy.isProxyClass(original.getClass())
                && Proxy.getInvocationHandler(original) instanceof Hook) {
            return; // already attached
        }
        if (appContext == null) appContext = window.getContext().getApplicationContext();
        // The focus listener prepares a newly focused text view before any menu opens.
        window.getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener(
                (oldFocus, newFocus) -> {
                    if (newFocus instanceof TextView) prepare(newFocus);
                });
        // Only Window.Callback is proxied, so the proxy keeps the interface but loses any other
        // type the original callback implemented.
        window.setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(),
                new Class[]{Window.Callback.class},
                new Hook(window, original)));
    }

    /**
     * All Activities — and every DialogFragment opening over them, caught
     * through the fragment lifecycle once it has started.
     */
    public static void attachToActivities(Application app) {
        // Activities created before registration are not covered; only windows of activities
        // created afterward are attached.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                attach(a.getWindow());
                if (a instanceof FragmentActivity) {
                    ((FragmentActivity) a).getSupportFragmentManager()
                            .registerFragmentLifecycleCallbacks(
                                    new FragmentManager.FragmentLifecycleCallbacks() {
                                        // By onFragmentStarted a DialogFragment's dialog has
                                        // normally been created. getDialog() can still be null,
                                        // for example when the dialog is not shown, and
                                        // attach(Dialog) just returns then. The true flag also
                                        // registers for child fragments.
                                        @Override public void onFragmentStarted(FragmentManager fm, Fragment f) {
                                            if (f instanceof DialogFragment) {
                                                attach(((DialogFragment) f).getDialog());
                                            }
                                        }
                                    }, true);
                }
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }

    private static final class Hook implements InvocationHandler {
        private final Window window;
        private final Window.Callback original;

        Hook(Window window, Window.Callback original) {
            this.window = window;
            this.original = original;
        }

        /**
         * Every Window.Callback method goes through here. Only
         * onWindowStartingActionMode(callback, type) with type 1 does extra work, and then the
         * call still goes on to the original.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args)
                throws Throwable {
            // 1 is ActionMode.TYPE_FLOATING — the copy/paste/select-all popup.
            if ("onWindowStartingActionMode".equals(method.getName())
                    && args != null && args.length == 2
                    && Integer.valueOf(1).equals(args[1])) {
                try {
                    // peekDecorView returns the decor without creating one, so no view is forced
                    // into existence just to prepare it.
                    View decor = window.peekDecorView();
                    if (decor != null) prepare(decor);
                } catch (RuntimeException ignored) {
                    // never let cosmetics block the menu itself
                }
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException wrapped) {
                // Unwrapping the cause makes callers see the same exception the original callback
                // threw, not the reflection wrapper.
                throw wrapped.getCause();
            }
        }
    }

    /**
     * Parallel to ITEM_STRINGS: index i pairs a menu item id with the system string name looked up
     * for it, so both arrays must keep the same length and order.
     */
    private static final int[] ITEM_IDS = {
            android.R.id.cut, android.R.id.copy, android.R.id.paste,
            android.R.id.pasteAsPlainText, android.R.id.selectAll,
            android.R.id.shareText, android.R.id.replaceText,
            android.R.id.autofill, android.R.id.undo, android.R.id.redo};

    private static final String[] ITEM_STRINGS = {
            "cut", "copy", "paste", "paste_as_plain_text", "selectAll",
            "share", "replace", "autofill", "undo", "redo"};

    /**
     * Installed as a view's selection and insertion action-mode callback;
     * renames the menu items when the action mode is created and prepared.
     */
    private static final ActionMode.Callback RENAME = new ActionMode.Callback() {
        // Returning true from create and prepare lets the action mode go on with its default
        // items; only their titles change.
        @Override public boolean onCreateActionMode(ActionMode m, Menu menu) {
            rename(menu); return true;
        }
        @Override public boolean onPrepareActionMode(ActionMode m, Menu menu) {
            rename(menu); return true;
        }
        // Returning false leaves every item click to the view's default handling.
        @Override public boolean onActionItemClicked(ActionMode m, MenuItem i) { return false; }
        @Override public void onDestroyActionMode(ActionMode m) {}
    };

    /**
     * Recurses depth-first through ViewGroups. A TextView that is neither selectable nor an editor
     * is skipped, though its children are still visited if it is also a ViewGroup.
     */
    private static void prepare(View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.isTextSelectable() || tv.onCheckIsTextEditor()) {
                // Install only when the view has no callback of its own, so an
                // existing one is never replaced.
                if (tv.getCustomSelectionActionModeCallback() == null) {
                    tv.setCustomSelectionActionModeCallback(RENAME);
                }
                if (tv.getCustomInsertionActionModeCallback() == null) {
                    tv.setCustomInsertionActionModeCallback(RENAME);
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                prepare(group.getChildAt(i));
            }
        }
    }

    /**
     * The phone's own languages, read through the system locale manager or the
     * non-overridden system resources — never through this process's
     * app-language configuration. Queried live on every call.
     */
    private static LocaleList phoneLocales() {
        // On API 33 and later the locale manager gives the device's locales even when a per-app
        // language is set. Otherwise the system Resources configuration is read.
        if (Build.VERSION.SDK_INT >= 33 && appContext != null) {
            LocaleManager lm = appContext.getSystemService(LocaleManager.class);
            if (lm != null) return lm.getSystemLocales();
        }
        return Resources.getSystem().getConfiguration().getLocales();
    }

    /** The system menu strings, in the phone's language (rebuilt only on change). */
    private static Resources phoneResources() {
        // rename() can run for many views, so the static cache is read and rebuilt under the class
        // lock.
        synchronized (SystemTextMenu.class) {
            if (appContext == null) return null;
            LocaleList current = phoneLocales();
            if (phoneResources == null || !current.equals(phoneLocalesShown)) {
                // Copying the app configuration keeps its other settings, such as density and
                // night mode, and replaces only the locales.
                Configuration c =
                        new Configuration(
                                appContext.getResources().getConfiguration());
                c.setLocales(current);
                phoneResources = appContext.createConfigurationContext(c).getResources();
                phoneLocalesShown = current;
            }
            return phoneResources;
        }
    }

    private static void rename(Menu menu) {
        Resources phone = phoneResources();
        if (phone == null) return;
        for (int i = 0; i < ITEM_IDS.length; i++) {
            MenuItem item = menu.findItem(ITEM_IDS[i]);
            if (item == null) continue;
            // The system string is looked up by name in the android package. A result of 0 means
            // no such string, and the item keeps its current title.
            int id = phone.getIdentifier(ITEM_STRINGS[i], "string", "android");
            if (id == 0) continue;
            try {
                // A NotFoundException here is swallowed, so one missing string leaves that item
                // unchanged but the loop goes on.
                item.setTitle(phone.getString(id));
            } catch (Resources.NotFoundException ignored) {
            }
        }
    }
}
