/*
 * Shows a bottom sheet of Quick Add destinations laid out as a grid of tappable tiles, three per
 * row. The tiles come from a fixed table in which each entry pairs a key with an icon, a label, a
 * hint and two colours. grid builds rows as it walks the table and pads the last row with empty
 * spaces. Picking a tile passes its key to a callback; in the sheet, that callback closes the
 * dialog and then calls MainActivity.quickAdd with the key.
 */
package com.io.iousd.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.util.function.Consumer;

/**
 * The "Quick Add" sheet — a 3-column grid of destinations.
 * {@link #grid(Context, Consumer)} builds the grid on its own so it can also be
 * used outside the sheet.
 */
public final class QuickAddSheet {

    /**
     * Columns per row; grid also uses it for the column index that decides the start margin.
     */
    private static final int PER_ROW = 3;

    // Keys are passed to MainActivity#quickAdd().
    public static final String EXPENSE     = "expense";
    public static final String FUEL        = "fuel";
    public static final String TASK        = "task";
    public static final String DEBT        = "debt";
    public static final String SUBSCRIPTION = "subscription";
    public static final String PRICE_ALERT = "price_alert";
    public static final String MEDICINE    = "medicine";
    public static final String DOCUMENT    = "document";
    public static final String CONTACT     = "contact";
    public static final String NOTE        = "note";
    public static final String PRICE_BOOK  = "price_book";

    /**
     * Table order is grid order, left to right and top to bottom. Its 11 entries give rows of 3,
     * 3, 3 and 2.
     */
    private static final Tile[] TILES = {
            new Tile(EXPENSE,  "💸", R.string.quick_add_expense,  R.string.quick_add_expense_hint,  R.color.fuel_red,        R.color.fuel_red_container),
            new Tile(FUEL,     "⛽", R.string.quick_add_fuel,     R.string.quick_add_fuel_hint,     R.color.fuel_orange,     R.color.fuel_orange_container),
            new Tile(TASK,     "✅", R.string.quick_add_task,     R.string.quick_add_task_hint,     R.color.fuel_blue,       R.color.fuel_blue_container),
            new Tile(DEBT,     "🤝", R.string.quick_add_debt,     R.string.quick_add_debt_hint,     R.color.debts_accent,    R.color.debts_container),
            new Tile(SUBSCRIPTION, "🔄", R.string.quick_add_subscription, R.string.quick_add_subscription_hint, R.color.subs_accent, R.color.subs_container),
            new Tile(PRICE_ALERT,  "🔔", R.string.quick_add_price_alert,  R.string.quick_add_price_alert_hint, R.color.premium_violet, R.color.premium_soft),
            new Tile(MEDICINE, "💊", R.string.quick_add_medicine, R.string.quick_add_medicine_hint, R.color.teal_700,       R.color.primary_container),
            new Tile(DOCUMENT, "📄", R.string.quick_add_document, R.string.quick_add_document_hint, R.color.docs_accent,     R.color.docs_container),
            new Tile(CONTACT,  "📇", R.string.quick_add_contact,  R.string.quick_add_contact_hint,  R.color.contacts_accent, R.color.contacts_container),
            new Tile(NOTE,       "📝", R.string.quick_add_note,       R.string.quick_add_note_hint,       R.color.notes_accent,     R.color.notes_container),
            new Tile(PRICE_BOOK, "🏷️", R.string.quick_add_price_book, R.string.quick_add_price_book_hint, R.color.price_book_accent, R.color.price_book_container)
    };

    private QuickAddSheet() {}

    public static void show(MainActivity activity) {
        HomeSheet s = new HomeSheet(activity,
                AppLanguage.str(R.string.quick_add_title),
                AppLanguage.str(R.string.quick_add_subtitle));
        s.body.addView(grid(activity, key -> {
            // The dialog is dismissed before quickAdd runs, so the destination is not opened
            // underneath the sheet.
            s.dialog.dismiss();
            activity.quickAdd(key);
        }), HomeSheet.matchWrap());
        s.show();
    }

    /** Builds the tile grid; {@code onPick} receives the chosen tile key. */
    public static View grid(Context ctx, Consumer<String> onPick) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);

        // Stays null until i = 0 creates the first row, so every tile has a row to go into.
        LinearLayout row = null;
        for (int i = 0; i < TILES.length; i++) {
            // Every third index starts a new horizontal row, each with a 10dp bottom margin.
            if (i % PER_ROW == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = HomeSheet.matchWrap();
                lp.bottomMargin = HomeSheet.dp(ctx, 10);
                root.addView(row, lp);
            }
            final Tile tile = TILES[i];
            // The tile key is captured per iteration, so each click reports its own key.
            row.addView(tile(ctx, tile, () -> onPick.accept(tile.key)), cell(ctx, i % PER_ROW));
        }
        // Keep the last row's tiles the same width as a full row.
        for (int remainder = TILES.length % PER_ROW; remainder > 0 && remainder < PER_ROW; remainder++) {
            row.addView(new Space(ctx), cell(ctx, remainder));
        }
        return root;
    }

    private static LinearLayout.LayoutParams cell(Context ctx, int column) {
        // Zero width with weight 1 gives each cell an equal third of the row; MATCH_PARENT height
        // stretches a tile to the tallest in its row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        // Only columns after the first get a start margin, so the gaps fall between tiles and not
        // at the row's edge.
        if (column > 0) lp.setMarginStart(HomeSheet.dp(ctx, 10));
        return lp;
    }

    private static LinearLayout tile(Context ctx, Tile tile, Runnable onClick) {
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = HomeSheet.dp(ctx, 10);
        root.setPadding(pad, HomeSheet.dp(ctx, 16), pad, HomeSheet.dp(ctx, 14));

        GradientDrawable surface = new GradientDrawable();
        surface.setCornerRadius(HomeSheet.dp(ctx, 20));
        surface.setColor(HomeSheet.color(ctx, tile.container));
        // The ripple colour comes from the tile's accent colour passed through withAlpha with 64,
        // and it is drawn over the rounded container-coloured surface.
        root.setBackground(new RippleDrawable(
                ColorStateList.valueOf(HomeSheet.withAlpha(HomeSheet.color(ctx, tile.accent), 64)),
                surface, null));
        root.setOnClickListener(v -> onClick.run());

        // The icon sits on a white circle.
        root.addView(HomeSheet.iconCircle(ctx, tile.icon,
                HomeSheet.color(ctx, R.color.white), 50));

        // The accent colour resource also colours the label, matching the ripple.
        TextView label = HomeSheet.text(ctx, AppLanguage.str(tile.label), 14, tile.accent, true);
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(1);
        LinearLayout.LayoutParams lp = HomeSheet.matchWrap();
        lp.topMargin = HomeSheet.dp(ctx, 9);
        root.addView(label, lp);

        TextView hint = HomeSheet.text(ctx, AppLanguage.str(tile.hint), 11, R.color.text_secondary, false);
        hint.setGravity(Gravity.CENTER);
        hint.setMaxLines(2);
        LinearLayout.LayoutParams hp = HomeSheet.matchWrap();
        hp.topMargin = HomeSheet.dp(ctx, 2);
        root.addView(hint, hp);
        return root;
    }

    /**
     * accent and container hold colour resource ids; label and hint hold string resource ids that
     * are resolved through AppLanguage.
     */
    private static final class Tile {
        final String key;
        final String icon;
        final int label;
        final int hint;
        final int accent;
        final int container;

        Tile(String key, String icon, int label, int hint, int accent, int container) {
            this.key = key;
            this.icon = icon;
            this.label = label;
            this.hint = hint;
            this.accent = accent;
            this.container = container;
        }
    }
}
