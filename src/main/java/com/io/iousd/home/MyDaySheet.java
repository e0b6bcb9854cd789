/*
 * Builds the My Day dialog on top of a HomeSheet: show creates the sheet and an inner vertical
 * container, and fill repopulates that container from MyDayLayout's stored order, hidden set and
 * button flags. Every card and tile calls one pick consumer, which forwards the key to the host
 * and then dismisses the dialog. The gear action hands fill to MyDayLayout.showSettings, so the
 * settings screen can rebuild the content in place without the sheet being reopened. ENTRIES maps
 * each key to its icon, label and tint, and keys with no entry are never drawn.
 */
package com.io.iousd.home;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.RecipeUtils;

import java.util.Set;
import java.util.function.Consumer;

/**
 * The "My Day" sheet: the daily cards in the user's order (hidden ones left out), then the
 * quick-access buttons. Picking one hands its key to the host; the gear opens the layout settings.
 */
public final class MyDaySheet {

    /**
     * Lookup table only: the display order comes from MyDayLayout.order, not from this array; the
     * last two keys belong to the quick-access button row rather than the card list.
     */
    private static final Entry[] ENTRIES = {
            new Entry(MyDayLayout.JOB,           "💼", R.string.my_day_job,              R.color.fuel_blue_container),
            new Entry(MyDayLayout.MEDICINES,     "💊", R.string.my_day_medicines,        R.color.primary_container),
            new Entry(MyDayLayout.TASKS,         "✅", R.string.my_day_tasks,            R.color.fuel_blue_container),
            new Entry(MyDayLayout.MONEY,         "💰", R.string.my_day_money,            R.color.priority_medium_container),
            new Entry(MyDayLayout.CAR,           "🚗", R.string.my_day_car,              R.color.fuel_orange_container),
            new Entry(MyDayLayout.DOCUMENTS,     "📄", R.string.my_day_documents,        R.color.docs_container),
            new Entry(MyDayLayout.MEAL,          "🍽️", R.string.my_day_meal,             R.color.recipe_container),
            new Entry(MyDayLayout.SPENDING,      "💸", R.string.my_day_spending,         R.color.fuel_red_container),
            new Entry(MyDayLayout.SUBSCRIPTIONS, "🔁", R.string.home_tool_subscriptions, R.color.subs_container),
            new Entry(MyDayLayout.DEBTS,         "🤝", R.string.my_day_debts,            R.color.debts_container),
            new Entry(MyDayLayout.BUTTON_NOTES,      "📝", R.string.home_tool_notes,      R.color.notes_container),
            new Entry(MyDayLayout.BUTTON_PRICE_BOOK, "🏷️", R.string.home_tool_price_book, R.color.price_book_container)
    };

    private MyDaySheet() {}

    /** Shows the sheet; a pick calls {@code onOpenCategory} with the card/button key and closes it. */
    public static void show(Context ctx, Consumer<String> onOpenCategory, Runnable onDismiss) {
        HomeSheet s = new HomeSheet(ctx, AppLanguage.str(R.string.my_day_sheet_title),
                RecipeUtils.dayLabel(RecipeUtils.todayKey()));
        s.dialog.setOnDismissListener(d -> onDismiss.run());
        // A separate container, not s.body itself, so that fill can clear and rebuild its own
        // children without touching anything else the sheet body holds.
        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        s.body.addView(content, HomeSheet.matchWrap());
        // Host first, then dismiss; dismissing fires the listener set above, so on every pick
        // onDismiss runs after onOpenCategory.
        Consumer<String> pick = key -> {
            onOpenCategory.accept(key);
            s.dialog.dismiss();
        };
        Runnable fill = () -> fill(ctx, content, pick);
        s.titleAction(ctx, "⚙️", R.color.primary_container)
                .setOnClickListener(v -> MyDayLayout.showSettings(ctx, fill));
        fill.run();
        s.show();
    }

    /**
     * Clears the container before adding, so calling it again after a settings change gives one
     * fresh copy of each row instead of duplicates.
     */
    private static void fill(Context ctx, LinearLayout content, Consumer<String> pick) {
        content.removeAllViews();
        Set<String> hidden = MyDayLayout.hidden(ctx);
        for (String key : MyDayLayout.order(ctx)) {
            Entry e = entry(key);
            // Keys in the stored order that have no entry, or that are hidden, are skipped without
            // a placeholder.
            if (e == null || hidden.contains(key)) continue;
            LinearLayout row = HomeSheet.card(ctx, v -> pick.accept(key));
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.addView(HomeSheet.iconCircle(ctx, e.icon, HomeSheet.color(ctx, e.tint), 38));
            TextView name = HomeSheet.text(ctx, AppLanguage.str(e.label), 15, R.color.text_primary, true);
            // Zero width with weight 1 lets the label take all the leftover width, which pushes
            // the chevron to the row's end.
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            np.setMarginStart(HomeSheet.dp(ctx, 12));
            row.addView(name, np);
            row.addView(HomeSheet.chevron(ctx, 18, HomeSheet.color(ctx, R.color.text_secondary)));
            LinearLayout.LayoutParams lp = HomeSheet.matchWrap();
            lp.bottomMargin = HomeSheet.dp(ctx, 8);
            content.addView(row, lp);
        }
        LinearLayout buttons = new LinearLayout(ctx);
        // The buttons always come in this fixed order, whatever the card order says; each one
        // appears only if MyDayLayout.isButtonShown allows it.
        for (String key : new String[]{MyDayLayout.BUTTON_NOTES, MyDayLayout.BUTTON_PRICE_BOOK}) {
            if (!MyDayLayout.isButtonShown(ctx, key)) continue;
            Entry e = entry(key);
            LinearLayout tile = HomeSheet.card(ctx, v -> pick.accept(key));
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.addView(HomeSheet.iconCircle(ctx, e.icon, HomeSheet.color(ctx, e.tint), 40));
            TextView name = HomeSheet.text(ctx, AppLanguage.str(e.label), 13.5f, R.color.text_primary, true);
            name.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams np = HomeSheet.matchWrap();
            np.topMargin = HomeSheet.dp(ctx, 6);
            tile.addView(name, np);
            // Equal weights split the row evenly: two tiles get half each, and a single shown tile
            // spans the full width.
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Only tiles after the first get a start margin, so with two tiles the gap is one 10dp
            // margin and there is none at the outer edge.
            if (buttons.getChildCount() > 0) tp.setMarginStart(HomeSheet.dp(ctx, 10));
            buttons.addView(tile, tp);
        }
        // The heading and the row are added only when at least one tile survived the checks above.
        if (buttons.getChildCount() > 0) {
            content.addView(HomeLayout.sectionLabel(ctx, AppLanguage.str(R.string.my_day_settings_buttons)));
            content.addView(buttons, HomeSheet.matchWrap());
        }
        // Reached with zero children only when every card is hidden or unknown and both buttons
        // are off.
        if (content.getChildCount() == 0) {
            TextView empty = HomeSheet.text(ctx, AppLanguage.str(R.string.my_day_sheet_empty), 14, R.color.text_secondary, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, HomeSheet.dp(ctx, 16), 0, HomeSheet.dp(ctx, 16));
            content.addView(empty, HomeSheet.matchWrap());
        }
    }

    /**
     * Linear scan over the twelve entries; returns null for an unknown key, which fill treats as
     * "skip".
     */
    private static Entry entry(String key) {
        for (Entry e : ENTRIES) if (e.key.equals(key)) return e;
        return null;
    }

    /**
     * label and tint are resource ids: a string and a colour.
     */
    private static final class Entry {
        final String key;
        final String icon;
        final int label;
        final int tint;

        Entry(String key, String icon, int label, int tint) {
            this.key = key;
            this.icon = icon;
            this.label = label;
            this.tint = tint;
        }
    }
}
