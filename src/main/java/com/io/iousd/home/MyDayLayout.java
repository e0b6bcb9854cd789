/*
 * Keeps the user's layout for the My Day screen: the order and visibility of a fixed set of big
 * cards, and the visibility of two quick-access buttons. Both cards and buttons share one
 * hidden-key set, while only cards have a saved order, stored as a comma-joined key string. Reads
 * always go back to SharedPreferences, so callers see changes made by the settings sheet at once.
 * The sheet rebuilds its rows from storage after every change and tells its host only on dismiss,
 * and only if something changed.
 */
package com.io.iousd.home;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * "Daily essentials" — the ordered row of big cards on My Day (Job, Medicines,
 * Total Money…). Each card can be reordered and hidden, and the quick-access
 * buttons can be hidden. Persists its own order and hidden set in SharedPreferences.
 */
public final class MyDayLayout {

    /**
     * Card keys are written into a comma-joined order string, so a key must not contain a comma.
     */
    public static final String JOB         = "job";
    public static final String MEDICINES   = "medicines";
    public static final String TASKS       = "tasks";
    public static final String MONEY       = "money";
    public static final String CAR         = "car";
    public static final String DOCUMENTS   = "documents";
    public static final String MEAL        = "meal";
    public static final String SPENDING    = "spending";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String DEBTS       = "debts";

    // "Quick Access" — small square utility BUTTONS. `order()` only lists the big
    // cards, so it is unaffected; visibility is checked per-button via isButtonShown.
    public static final String BUTTON_NOTES = "btn_notes";
    public static final String BUTTON_PRICE_BOOK = "btn_price_book";

    /** True unless the user hid this quick-access button. */
    public static boolean isButtonShown(Context ctx, String key) {
        // Reads the shared hidden set, so a key hidden from the settings sheet reports false here
        // straight away.
        return !hidden(ctx).contains(key);
    }

    /**
     * The one preferences file holding both the order string and the hidden set; the reset action
     * clears all of it.
     */
    private static final String PREFS    = "my_day_layout";
    private static final String KEY_ORDER  = "order";
    private static final String KEY_HIDDEN = "hidden";

    /**
     * Array order is the default on-screen order, and each card's index is where it is backfilled
     * when missing from the saved order.
     */
    private static final Card[] CARDS = {
            new Card(JOB,         null,        R.string.my_day_job),
            new Card(MEDICINES,   null,        R.string.my_day_medicines),
            new Card(TASKS,       null,        R.string.my_day_tasks),
            new Card(MONEY,       null,        R.string.my_day_money),
            new Card(CAR,         null,        R.string.my_day_car),
            new Card(DOCUMENTS,   null,        R.string.my_day_documents),
            new Card(MEAL,        null,        R.string.my_day_meal),
            new Card(SPENDING,    null,        R.string.my_day_spending),
            new Card(SUBSCRIPTIONS,"🔁",      R.string.home_tool_subscriptions),
            new Card(DEBTS,        "🤝",      R.string.my_day_debts)
    };

    /**
     * Buttons never enter the saved order; they are only shown or hidden through the shared hidden
     * set.
     */
    private static final Card[] BUTTONS = {
            new Card(BUTTON_NOTES, "📝", R.string.home_tool_notes),
            new Card(BUTTON_PRICE_BOOK, "🏷️", R.string.home_tool_price_book)
    };

    private MyDayLayout() {}

    /**
     * Cards are compared by reference (no equals override), which works because byKey hands back
     * the same instances held in CARDS.
     */
    private static final class Card {
        final String key;
        final String icon;   // null → label without icon; else a text emoji prefix
        final int name;
        Card(String key, String icon, int name) { this.key = key; this.icon = icon; this.name = name; }
        /**
         * With an icon, the label is the emoji, a space and the localized name; without one, just
         * the name.
         */
        String label() { return icon != null ? icon + " " + AppLanguage.str(name) : AppLanguage.str(name); }
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Card keys in the user's saved order (unknown cards dropped, new cards at their default position). */
    public static List<String> order(Context ctx) {
        // Cards with no saved order, or absent from it, still appear, so the result always holds
        // every card once.
        List<String> out = new ArrayList<>();
        for (Card c : cards(ctx)) out.add(c.key);
        return out;
    }

    /** The on-screen order as Cards. */
    private static List<Card> cards(Context ctx) {
        // A null string means nothing was saved, and the backfill below then yields the default
        // CARDS order.
        String saved = prefs(ctx).getString(KEY_ORDER, null);
        List<Card> out = new ArrayList<>();
        if (saved != null) {
            for (String key : saved.split(",")) {
                Card c = byKey(key);
                // Unknown keys are dropped and repeated keys kept only at their first place;
                // "money,job,bogus,job" gives [MONEY, JOB].
                if (c != null && !out.contains(c)) out.add(c);
            }
        }
        // Backfill any card added since the last save, at its default position.
        for (int i = 0; i < CARDS.length; i++) {
            // Continuing that example: JOB at i=0 is present, MEDICINES goes to min(1,2)=1, TASKS
            // to min(2,3)=2, and so on. The min keeps the insert index in range when the saved
            // list is shorter than i.
            if (!out.contains(CARDS[i])) out.add(Math.min(i, out.size()), CARDS[i]);
        }
        return out;
    }

    private static Card byKey(String key) {
        // Linear scan over CARDS; returns null for any unknown key, including the empty string
        // that splitting "" yields.
        for (Card c : CARDS) if (c.key.equals(key)) return c;
        return null;
    }

    /** Keys of the cards and buttons the user hid (a fresh, mutable copy). */
    public static Set<String> hidden(Context ctx) {
        // Copying lets callers add or remove keys and write the set back without changing the
        // instance getStringSet returned.
        return new HashSet<>(prefs(ctx).getStringSet(KEY_HIDDEN, new HashSet<>()));
    }

    /**
     * Joins keys in list order, [MONEY, JOB] giving "money,job"; the full list is saved, so
     * backfilled cards are persisted too.
     */
    private static void saveOrder(Context ctx, List<Card> cards) {
        StringBuilder sb = new StringBuilder();
        for (Card c : cards) {
            if (sb.length() > 0) sb.append(',');
            sb.append(c.key);
        }
        prefs(ctx).edit().putString(KEY_ORDER, sb.toString()).apply();
    }

    /** "My Day card layout" — a bottom sheet to reorder and hide cards. */
    static void showSettings(Context ctx, Runnable onChanged) {
        HomeSheet s = new HomeSheet(ctx, AppLanguage.str(R.string.my_day_settings_title),
                AppLanguage.str(R.string.my_day_settings_subtitle));
        // Notify the host ONLY when something was actually changed (reorder /
        // hide / show / reset) — not when the sheet is opened and closed.
        final boolean[] dirty = {false};
        s.dialog.setOnDismissListener(d -> {
            if (dirty[0] && onChanged != null) onChanged.run();
        });

        s.body.addView(HomeLayout.sectionLabel(ctx, AppLanguage.str(R.string.my_day_settings_cards)));
        LinearLayout cards = new LinearLayout(ctx);
        cards.setOrientation(LinearLayout.VERTICAL);
        s.body.addView(cards, HomeSheet.matchWrap());

        // The rebuild only reorders/toggles rows in place — the sheet stays open.
        Runnable[] rebuild = new Runnable[1];
        // The runnable refers to itself through the array so the row buttons can rebuild the list
        // they belong to; each run marks the sheet dirty.
        rebuild[0] = () -> {
            dirty[0] = true;
            fillRows(ctx, cards, rebuild[0]);
        };
        // The first fill calls fillRows directly, not through rebuild, so just opening the sheet
        // leaves dirty false.
        fillRows(ctx, cards, rebuild[0]);

        // Quick-access buttons — show/hide only.
        s.body.addView(HomeLayout.sectionLabel(ctx, AppLanguage.str(R.string.my_day_settings_buttons)));
        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setOrientation(LinearLayout.VERTICAL);
        s.body.addView(buttons, HomeSheet.matchWrap());
        Runnable[] rebuildButtons = new Runnable[1];
        // Same self-referencing rebuild for the button section, which shares the dirty flag with
        // the cards section.
        rebuildButtons[0] = () -> {
            dirty[0] = true;
            fillButtonRows(ctx, buttons, rebuildButtons[0]);
        };
        fillButtonRows(ctx, buttons, rebuildButtons[0]);

        TextView reset = HomeSheet.text(ctx, AppLanguage.str(R.string.home_customize_reset), 14,
                R.color.primary_dark, true);
        reset.setGravity(Gravity.CENTER);
        reset.setPadding(0, HomeSheet.dp(ctx, 12), 0, HomeSheet.dp(ctx, 4));
        // Clearing removes both the saved order and the hidden set, and both sections are redrawn
        // so they show the default order with everything visible.
        reset.setOnClickListener(v -> {
            prefs(ctx).edit().clear().apply();
            rebuild[0].run();
            rebuildButtons[0].run();
        });
        s.body.addView(reset, HomeSheet.matchWrap());
        s.show();
    }

    /** A switch row per card, with up/down to reorder. */
    private static void fillRows(Context ctx, LinearLayout container, Runnable rebuild) {
        // Rows are recreated from storage each time, so the index captured by each row's arrows
        // matches the current order.
        container.removeAllViews();
        List<Card> cards = cards(ctx);
        Set<String> hidden = hidden(ctx);
        for (int pos = 0; pos < cards.size(); pos++) {
            final int index = pos;
            Card card = cards.get(index);
            final boolean on = !hidden.contains(card.key);
            LinearLayout row = HomeSheet.card(ctx, null);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(HomeSheet.dp(ctx, 14), HomeSheet.dp(ctx, 8), HomeSheet.dp(ctx, 8), HomeSheet.dp(ctx, 8));
            // Hidden cards stay listed, only dimmed, so they can be switched back on.
            row.setAlpha(on ? 1f : 0.6f);

            TextView name = HomeSheet.text(ctx, card.label(), 14.5f, R.color.text_primary, true);
            name.setMaxLines(2);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            // Passes index > 0 so the first row gets false; after moving, the list is rebuilt from
            // the newly saved order.
            row.addView(HomeLayout.arrow(ctx, "▲", index > 0, () -> {
                move(ctx, index, index - 1);
                rebuild.run();
            }));
            row.addView(HomeLayout.arrow(ctx, "▼", index < cards.size() - 1, () -> {
                move(ctx, index, index + 1);
                rebuild.run();
            }));

            MaterialSwitch sw = new MaterialSwitch(ctx);
            sw.setChecked(on);
            // Reads a fresh hidden set inside the listener, so changes made by other rows since
            // this row was built, and hidden button keys, are kept when it is written back.
            sw.setOnCheckedChangeListener((b, checked) -> {
                Set<String> now = hidden(ctx);
                if (checked) now.remove(card.key); else now.add(card.key);
                prefs(ctx).edit().putStringSet(KEY_HIDDEN, now).apply();
                rebuild.run();
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.setMarginStart(HomeSheet.dp(ctx, 4));
            row.addView(sw, sp);

            LinearLayout.LayoutParams lp = HomeSheet.matchWrap();
            lp.bottomMargin = HomeSheet.dp(ctx, 8);
            container.addView(row, lp);
        }
    }

    /** Show/hide-only rows for the quick-access buttons (no reordering). */
    private static void fillButtonRows(Context ctx, LinearLayout container, Runnable rebuild) {
        container.removeAllViews();
        Set<String> hidden = hidden(ctx);
        for (Card button : BUTTONS) {
            final boolean on = !hidden.contains(button.key);
            LinearLayout row = HomeSheet.card(ctx, null);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(HomeSheet.dp(ctx, 14), HomeSheet.dp(ctx, 8), HomeSheet.dp(ctx, 8), HomeSheet.dp(ctx, 8));
            row.setAlpha(on ? 1f : 0.6f);
            TextView name = HomeSheet.text(ctx, button.label(), 14.5f, R.color.text_primary, true);
            name.setMaxLines(2);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            MaterialSwitch sw = new MaterialSwitch(ctx);
            sw.setChecked(on);
            sw.setOnCheckedChangeListener((b, checked) -> {
                Set<String> now = hidden(ctx);
                if (checked) now.remove(button.key); else now.add(button.key);
                prefs(ctx).edit().putStringSet(KEY_HIDDEN, now).apply();
                rebuild.run();
            });
            row.addView(sw);
            LinearLayout.LayoutParams lp = HomeSheet.matchWrap();
            lp.bottomMargin = HomeSheet.dp(ctx, 8);
            container.addView(row, lp);
        }
    }

    /** Move the card at {@code from} to {@code to} on the reorder-able list. */
    private static void move(Context ctx, int from, int to) {
        // Example: with [A, B, C], move(2, 1) removes C giving [A, B], then inserts it at 1 giving
        // [A, C, B]. An out-of-range target leaves the order unchanged.
        List<Card> cards = new ArrayList<>(cards(ctx));
        if (to < 0 || to >= cards.size()) return;
        Card c = cards.remove(from);
        cards.add(to, c);
        saveOrder(ctx, cards);
    }
}
