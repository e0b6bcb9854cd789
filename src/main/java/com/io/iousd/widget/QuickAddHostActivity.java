/*
 * Hosts one add screen, picked by a string key, inside an invisible container so that only the
 * dialogs that screen opens are seen, and sends missing, locked or unknown keys to MainActivity
 * instead. onCreate picks the fragment and adds it with commitNow, and onResume then posts the
 * add-dialog call for the wallet and fuel screens, while the other screens get an open_add
 * argument. The opened flag links onResume and onWindowFocusChanged: once it is set, the activity
 * finishes when its window regains focus and still holds it 400 ms later.
 */
package com.io.iousd.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.io.iousd.MainActivity;
import com.io.iousd.MainPagerAdapter;
import com.io.iousd.R;
import com.io.iousd.SavedFuelFragment;
import com.io.iousd.WalletFragment;
import com.io.iousd.tools.ContactsFragment;
import com.io.iousd.tools.DebtsFragment;
import com.io.iousd.tools.DocumentsFragment;
import com.io.iousd.tools.MedicinesFragment;
import com.io.iousd.tools.NotesFragment;
import com.io.iousd.tools.PriceAlertsFragment;
import com.io.iousd.tools.PriceBookFragment;
import com.io.iousd.util.PremiumManager;

/**
 * Transparent host for the quick-add widget: opens the real add screen for a
 * key inside a hidden window. Locked or unknown keys open the app instead.
 */
public class QuickAddHostActivity extends AppCompatActivity {

    public static final String EXTRA_KEY = "quick_add_key";
    private static final String HOST_TAG = "quick_add_screen";

    private boolean opened;

    /**
     * NEW_TASK with CLEAR_TASK clears the task this activity would join before starting it, so
     * each widget tap starts a fresh host.
     */
    public static Intent intent(Context ctx, String key) {
        return new Intent(ctx, QuickAddHostActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(EXTRA_KEY, key);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // Hidden container for the hosted screen; only its dialogs are seen.
        FrameLayout root = new FrameLayout(this);
        root.setId(R.id.quick_add_host);
        root.setVisibility(View.INVISIBLE);
        setContentView(root);
        String key = getIntent().getStringExtra(EXTRA_KEY);
        if (s != null) {
            // Recreated: the FragmentManager already restored the screen,
            // so the intent is not handled again.
            opened = true; return;
        }
        // A null key must be caught here, because the switch in screenFor would throw
        // NullPointerException on a null string.
        if (key == null || locked(key)) { openInApp(key); return; }
        Fragment f = screenFor(key);
        if (f == null) { openInApp(key); return; }
        // commitNow runs the transaction at once, so the fragment and its view can exist by the
        // time onResume looks them up by HOST_TAG.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.quick_add_host, f, HOST_TAG).commitNow();
    }

    @Override protected void onResume() {
        super.onResume();
        if (opened) return;
        opened = true;
        String key = getIntent().getStringExtra(EXTRA_KEY);
        Fragment f = getSupportFragmentManager().findFragmentByTag(HOST_TAG);
        // Nothing is posted when no screen was added, for example after openInApp took the key.
        if (f == null || f.getView() == null) return;
        // The dialog call is deferred to the view's message queue, and the fragment may be
        // detached by then, hence the isAdded check.
        f.getView().post(() -> {
            if (!f.isAdded()) return;
            if (f instanceof WalletFragment) {
                // For example, "subscription" maps to WalletFragment and opens the recurring
                // dialog, while "expense" maps to the same fragment and opens the plain add
                // dialog.
                if ("subscription".equals(key)) {
                    ((WalletFragment) f).openAddRecurringDialog();
                } else {
                    ((WalletFragment) f).openAddDialog();
                }
            } else if (f instanceof SavedFuelFragment) {
                ((SavedFuelFragment) f).openAddDialog();
            }
        });
    }

    public static Fragment screenFor(String key) {
        // Wallet and fuel screens get no open_add argument; onResume opens their dialogs instead.
        if ("expense".equals(key) || "subscription".equals(key)) {
            return new WalletFragment();
        }
        if ("fuel".equals(key)) {
            return new SavedFuelFragment();
        }
        Fragment f;
        switch (key) {
            case "note":        f = new NotesFragment(); break;
            case "document":    f = new DocumentsFragment(); break;
            case "contact":     f = new ContactsFragment(); break;
            case "medicine": f = new MedicinesFragment(); break;
            case "price_alert": f = new PriceAlertsFragment(); break;
            case "price_book":  f = new PriceBookFragment(); break;
            case "debt":        f = new DebtsFragment(); break;
            default:
                return null; // fallback: open the app
        }
        // Direct-open straight into the add flow, not a list-plus-button.
        Bundle b = new Bundle();
        b.putBoolean("open_add", true);
        f.setArguments(b);
        return f;
    }

    /**
     * Only three keys are gated here. For example, "fuel" counts as locked when the saved tab
     * position is locked.
     */
    private boolean locked(String key) {
        if ("expense".equals(key)) {
            return PremiumManager.isPositionLocked(this, MainPagerAdapter.POSITION_WALLET);
        }
        if ("fuel".equals(key)) {
            return PremiumManager.isPositionLocked(this, MainPagerAdapter.POSITION_SAVED);
        }
        if ("subscription".equals(key)) {
            return PremiumManager.isSubscriptionsLocked(this);
        }
        // Other keys are not gated here.
        return false;
    }

    private void openInApp(String key) {
        Intent go = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("widget_target", "quick_add");
        // The key is null here when the intent carried no extra, and then only widget_target is
        // sent.
        if (key != null) go.putExtra("widget_category", key);
        startActivity(go);
        finish();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // After recreation opened is already true, so a restored host also closes once focus
        // returns to it.
        if (hasFocus && opened) {
            // Delayed so a brief focus return (e.g. between dialogs) does
            // not close the host right away.
            getWindow().getDecorView().postDelayed(() -> {
                if (!isFinishing() && hasWindowFocus()) finish();
            }, 400L);
        }
    }

    @Override public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
