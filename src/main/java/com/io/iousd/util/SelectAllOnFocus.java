package com.io.iousd.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Window;
import android.widget.EditText;

/**
 * Input-wide UX rule: a text field that takes focus selects ALL its content by
 * default — fill fields fast by retyping instead of erasing first.
 *
 * <p>Mechanism: a global focus listener per window. The selection is deferred
 * with {@code post()} and re-checks {@code hasFocus()}, so it runs after the
 * field is fully focused.
 */
public final class SelectAllOnFocus {

    private SelectAllOnFocus() {}

    /** Attach the behaviour to a dialog window. */
    public static void attach(Dialog dialog) {
        if (dialog == null) return;
        attach(dialog.getWindow());
    }

    /** Attach to one window. */
    public static void attach(Window window) {
        if (window == null) return;
        // Each call adds another listener. Attaching the same window twice means selectAll runs
        // twice.
        window.getDecorView().getViewTreeObserver()
                .addOnGlobalFocusChangeListener((oldFocus, newFocus) -> {
                    // Refocusing the same view, or focusing anything other than an EditText,
                    // leaves the selection as it is.
                    if (newFocus == oldFocus
                            || !(newFocus instanceof EditText)) return;
                    EditText field = (EditText) newFocus;
                    // Disabled or non-editable fields are left alone.
                    if (!field.isEnabled() || field.getKeyListener() == null) return;
                    // Focus may have moved on before this runs, hence the hasFocus() re-check. An
                    // empty field has nothing to select.
                    field.post(() -> {
                        if (field.hasFocus() && field.length() > 0) {
                            field.selectAll();
                        }
                    });
                });
    }

    /** All Activities: each one's own window, attached when it is created. */
    public static void attachToActivities(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) {
                // Only activity windows are covered here. Dialogs need attach(Dialog) on their
                // own.
                attach(a.getWindow());
            }
            @Override public void onActivityStarted(Activity a) {}
            @Override public void onActivityResumed(Activity a) {}
            @Override public void onActivityPaused(Activity a) {}
            @Override public void onActivityStopped(Activity a) {}
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            @Override public void onActivityDestroyed(Activity a) {}
        });
    }
}
