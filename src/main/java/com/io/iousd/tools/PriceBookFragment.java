/*
 * Lists price-book items as cards on the list screen that ToolListFragment provides, filtered by a
 * search bar inserted below the header. bind loads every item from PriceBook, sorts by last
 * update, adds a card for each item that matches the query and returns the total item count. A
 * card opens a dialog with all prices of the item, and from there the entry editor or a delete
 * confirmation. Each path that changes data saves through PriceBook and then calls refresh. Prices
 * in different currencies are compared in dollars through ToolMoney.toUsd, so the cheapest mark
 * depends on the saved exchange rate.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import java.util.ArrayList;

/** Price book: what each thing cost, where and when, with the cheapest price seen. */
public class PriceBookFragment extends ToolListFragment {

    /**
     * The current search text, checked against each item in bind; empty means every item matches.
     */
    private String query = "";
    /**
     * Kept so bind can hide the bar while the book has no items; stays null until onCreateView
     * adds it, which is why bind checks for null.
     */
    private View searchBar;

    @Override protected int accentColor() { return R.color.price_book_accent; }
    @Override protected int headerBackground() { return R.drawable.bg_stat_tile; }
    @Override protected String headerIcon() { return "🏷️"; }
    @Override protected String title() { return AppLanguage.str(R.string.home_tool_price_book); }
    @Override protected int headerInfo() { return R.string.price_book_info; }
    @Override protected String emptyIcon() { return "🛒"; }
    @Override protected String emptyTitle() { return AppLanguage.str(R.string.price_book_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.price_book_empty_subtitle); }
    @Override protected String addLabel() { return AppLanguage.str(R.string.price_book_add); }
    /**
     * With no item and no entry the editor starts blank, and saving files the price under whatever
     * title is typed.
     */
    @Override protected void onAdd() { showEntryEditor(null, null); }

    @Override
    protected String subtitle(int count) {
        // Zero has its own string instead of a plural form; any other count fills the plural with
        // the count.
        return count == 0 ? AppLanguage.str(R.string.price_book_subtitle_empty)
                : AppLanguage.plural(R.plurals.price_book_count, count, count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Cleared before the base view is built, so a recreated list and its new, empty search bar
        // agree that nothing is filtered.
        query = "";
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // The search bar goes in at index 1 of the header's parent, so it sits right after that
        // parent's first child.
        View header = root.findViewById(R.id.toolHeader);
        // No header drawable of its own: the neutral tile takes the price-book colour.
        header.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.price_book_container)));
        ((LinearLayout) header.getParent()).addView(searchBar = DocumentsFragment.searchBar(requireContext(),
                AppLanguage.str(R.string.price_book_search_hint), q -> {
                    // Each change of the search text stores it and rebuilds the list with the new
                    // filter.
                    query = q;
                    refresh();
                }), 1);
        return root;
    }

    @Override
    protected int bind() {
        ArrayList<PriceBook.Item> all = PriceBook.load(requireContext());
        // Visibility follows the whole book, not the filtered result, so a search with no hits
        // keeps the bar on screen and lets the user clear it.
        if (searchBar != null) searchBar.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
        // The item priced most recently comes first.
        all.sort((a, b) -> Long.compare(b.updated, a.updated));
        int shown = 0;
        for (PriceBook.Item item : all) {
            // Items that fail the filter are skipped, but they still count in the value returned
            // below.
            if (!PriceBook.matches(item, query)) continue;
            addItemCard(item);
            shown++;
        }
        // The no-results label appears only when items exist and none match; an empty book adds
        // nothing here.
        if (shown == 0 && !all.isEmpty()) addSectionLabel(AppLanguage.str(R.string.no_results));
        return all.size();
    }

    /** The lowest entry, compared in dollars; null when there are none. */
    private PriceBook.Entry cheapest(PriceBook.Item item) {
        // A strict less-than keeps the earliest of equal prices. Example: $3 and 150,000 LBP at a
        // saved rate of 90,000 compare as 3 against about 1.67, so the LBP entry wins. With no
        // rate set, LBP converts to 0 and always counts as cheapest.
        PriceBook.Entry best = null;
        for (PriceBook.Entry e : item.entries) {
            if (best == null || usd(e) < usd(best)) best = e;
        }
        return best;
    }

    private double usd(PriceBook.Entry e) {
        return ToolMoney.toUsd(requireContext(), e.price, e.currency);
    }

    /** "$2.5 · Spinneys · 1L · 03-05-2025". */
    private static String entryLine(PriceBook.Entry e) {
        // Null place, details or date are left out, so an entry with only a price shows just the
        // formatted amount.
        StringBuilder sb = new StringBuilder(ToolMoney.format(e.price, e.currency));
        for (String part : new String[]{e.place, e.details, e.date}) {
            if (part != null) sb.append(" · ").append(part);
        }
        return sb.toString();
    }

    private void addItemCard(PriceBook.Item item) {
        ArrayList<PriceBook.Entry> sorted = item.sortedEntries();
        StringBuilder sub = new StringBuilder();
        // The first line shows the first entry of sortedEntries; an item with no entries gets an
        // empty subtitle.
        if (!sorted.isEmpty()) sub.append("💰 ").append(entryLine(sorted.get(0)));
        PriceBook.Entry low = cheapest(item);
        // The cheapest line is added only with two or more prices and when the cheapest is a
        // different object from the one already on the first line.
        if (sorted.size() > 1 && low != sorted.get(0)) {
            sub.append("\n").append(AppLanguage.str(R.string.price_book_cheapest, entryLine(low)));
        }
        // The third text is the number of prices, as a plural.
        addCard("🏷️", R.drawable.bg_icon_circle_green, item.title, sub.toString(),
                AppLanguage.plural(R.plurals.price_book_prices, sorted.size(), sorted.size()),
                R.color.price_book_accent, null, null, v -> showItem(item));
    }

    /** Every price of an item, newest first; a row opens it for editing. */
    private void showItem(PriceBook.Item item) {
        Context ctx = requireContext();
        LinearLayout body = ToolUi.form(ctx);
        // A one-slot array lets the row listeners, built before the dialog exists, reach it; the
        // slot is filled below before the dialog is shown, so no row can be tapped earlier.
        AlertDialog[] holder = new AlertDialog[1];
        PriceBook.Entry low = cheapest(item);
        for (PriceBook.Entry e : item.sortedEntries()) {
            // The star appears only when there is more than one price, because a lone price is
            // trivially the cheapest.
            String line = (e == low && item.entries.size() > 1 ? "⭐ " : "• ") + entryLine(e)
                    + (e.note != null ? "\n   " + e.note : "");
            ToolUi.pickerRow(ctx, body, line).setOnClickListener(v -> {
                // This list closes before the editor opens, so the two dialogs never stack.
                holder[0].dismiss();
                showEntryEditor(item, e);
            });
        }
        ScrollView sv = new ScrollView(ctx);
        sv.addView(body);
        // Positive adds a new price to this item, and neutral asks before deleting the whole item
        // with all its prices.
        holder[0] = new StyledDialogBuilder(ctx)
                .setTitle("🏷️ " + item.title)
                .setView(sv)
                .setPositiveButton(AppLanguage.str(R.string.price_book_add_price), (di, w) -> showEntryEditor(item, null))
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .setNeutralButton(AppLanguage.str(R.string.btn_delete), (di, w) -> confirmDelete(item))
                .create();
        holder[0].show();
    }

    /**
     * Adds a price (to the item of that title, made if new) or edits one. A null item starts from
     * the title field; changing the title of an existing item renames it.
     */
    private void showEntryEditor(PriceBook.Item item, PriceBook.Entry existing) {
        Context ctx = requireContext();
        // An existing entry is edited in place, but its fields are written only in the save
        // handler, so cancel leaves it untouched.
        PriceBook.Entry e = existing != null ? existing : new PriceBook.Entry();
        LinearLayout body = ToolUi.form(ctx);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.price_book_item));
        AutoCompleteTextView title = new AutoCompleteTextView(ctx);
        title.setHint(AppLanguage.str(R.string.price_book_item_hint));
        title.setSingleLine(true);
        title.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Suggestions come from existing titles after one typed character; picking one with no
        // item given adds the price to that item by name.
        title.setThreshold(1);
        title.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_dropdown_item_1line,
                PriceBook.titles(ctx)));
        if (item != null) title.setText(item.title);
        body.addView(title);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.price_book_price));
        // A price of zero or less, as a new entry has, leaves the field empty with a "0" hint;
        // otherwise plain gives editable text, e.g. 2.50 becomes "2.5".
        EditText price = ToolUi.field(ctx, body, "0", e.price > 0 ? ToolMoney.plain(e.price) : null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ThousandsSeparatorTextWatcher.attach(price);
        ChipGroup cur = ToolUi.chipGroup(ctx, body, true);
        // Exactly one chip is checked: the dollar chip whenever isLbp rejects the currency, null
        // included.
        ToolUi.chip(ctx, cur, "$", "usd", !ToolMoney.isLbp(e.currency));
        ToolUi.chip(ctx, cur, AppLanguage.str(R.string.currency_lbp), "lbp", ToolMoney.isLbp(e.currency));

        ToolUi.label(ctx, body, AppLanguage.str(R.string.price_book_place));
        EditText place = ToolUi.field(ctx, body, AppLanguage.str(R.string.price_book_place_hint), e.place,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        ToolUi.label(ctx, body, AppLanguage.str(R.string.price_book_details));
        EditText details = ToolUi.field(ctx, body, AppLanguage.str(R.string.price_book_details_hint), e.details,
                InputType.TYPE_CLASS_TEXT);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.detail_date));
        // A one-slot array lets the picker callback replace the chosen date; new entries start on
        // today, and the entry's date changes only on save.
        String[] date = {e.date != null ? e.date : AppDateFormat.today()};
        TextView dateRow = ToolUi.pickerRow(ctx, body, "📅 " + date[0]);
        dateRow.setOnClickListener(v -> ToolUi.pickDate(getParentFragmentManager(), date[0],
                d -> { date[0] = d; dateRow.setText("📅 " + d); }));

        ToolUi.label(ctx, body, AppLanguage.str(R.string.detail_notes));
        EditText note = ToolUi.field(ctx, body, "", e.note, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        ScrollView sv = new ScrollView(ctx);
        sv.addView(body);
        StyledDialogBuilder b = new StyledDialogBuilder(ctx);
        b.setTitle(AppLanguage.str(existing == null ? R.string.price_book_add_price : R.string.price_book_edit_price))
                .setView(sv)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            // Only an existing price can be deleted, and that is reached only from showItem, which
            // always passes its item.
            b.setNeutralButton(AppLanguage.str(R.string.btn_delete), (di, w) -> {
                item.entries.remove(existing);
                // An item lives only as long as it has prices.
                if (item.entries.isEmpty()) PriceBook.delete(requireContext(), item.id);
                else PriceBook.save(requireContext(), item);
                refresh();
            });
        }
        // The save listener is set after show so a failed check can return without closing the
        // dialog, which a listener given to setPositiveButton would do.
        AlertDialog dlg = b.create();
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Trims and collapses runs of whitespace, so "  Olive   oil " is saved as "Olive oil"
            // and matches the same title next time.
            String name = title.getText().toString().trim().replaceAll("\\s+", " ");
            if (name.isEmpty()) {
                title.setError(AppLanguage.str(R.string.tool_name_required));
                return;
            }
            double entered = ToolMoney.parse(price.getText().toString());
            // Any amount not above zero is refused with an error on the field.
            if (entered <= 0) {
                price.setError(AppLanguage.str(R.string.tool_amount_required));
                return;
            }
            e.price = entered;
            // The checked chip's tag is "usd" or "lbp", as set when the chips were made.
            e.currency = (String) ToolUi.checkedTag(cur);
            e.place = DocumentsFragment.text(place);
            e.details = DocumentsFragment.text(details);
            e.date = date[0];
            e.note = DocumentsFragment.text(note);
            // With no item the price is filed by name; otherwise a new price is appended, while an
            // edited one is already in the list. Either way the title is overwritten, which
            // renames the item.
            if (item == null) {
                PriceBook.addEntry(requireContext(), name, e);
            } else {
                if (existing == null) item.entries.add(e);
                item.title = name;
                PriceBook.save(requireContext(), item);
            }
            dlg.dismiss();
            refresh();
        }));
        dlg.show();
    }

    private void confirmDelete(PriceBook.Item item) {
        new StyledDialogBuilder(requireContext())
                .setMessage(AppLanguage.str(R.string.tool_delete_confirm, item.title))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (di, w) -> {
                    // Removes the item by id together with every price it holds.
                    PriceBook.delete(requireContext(), item.id);
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }
}
