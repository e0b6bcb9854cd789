/*
 * Displays wallet records in a RecyclerView as collapsible category sections, with each amount
 * shown in USD and LBP. setData stores the filtered records and the fund withdrawals, then
 * rebuildRows groups records by category in encounter order, merges each withdrawal into its
 * savings section, and flattens headers plus the records of expanded sections into the rows list.
 * getItemViewType, onBindViewHolder and getItemCount all read that list. Expansion state lives in
 * expandedCategories and survives setData calls; tapping a header toggles it and rebuilds. Taps,
 * toggles and long-presses are passed out through the listener interfaces rather than handled
 * here.
 */
package com.io.iousd.adapter;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.WalletCategoryIcons;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class WalletAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View-type codes returned by getItemViewType; a Section row maps to TYPE_HEADER and anything
     * else maps to TYPE_ITEM.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM   = 1;

    // ── Dual-currency helpers ─

    /** "200" → "$200" (2 dp collapsed when whole). */
    public static String usdText(double amt) {
        // Formats the absolute value, so a negative amount is shown without a sign. For example,
        // 1234.5 becomes "1234.50" before grouping; only an exact ".00" tail is trimmed, so cents
        // are kept whenever they are non-zero.
        String s = MoneyFormat.group(String.format(java.util.Locale.US, "%.2f", Math.abs(amt)));
        if (s.endsWith(".00")) s = s.substring(0, s.length() - 3);
        return "$" + s;
    }

    /** The USD line — prefer the typed amountUsd, else convert LL. */
    public static String mainUsdText(com.io.iousd.data.model.WalletRecord r) {
        // A typed USD string is shown as entered, after grouping and without reformatting. Only
        // when it is null or empty is the amount derived through usdEquivalent, which converts the
        // LBP amount.
        if (r.getAmountUsd() != null && !r.getAmountUsd().isEmpty()) return "$" + MoneyFormat.group(r.getAmountUsd());
        return usdText(usdEquivalent(r));
    }

    /** The LBP line; prefixed with "≈ " when the primary currency is USD and a USD amount exists. */
    public static String secondaryLlText(com.io.iousd.data.model.WalletRecord r) {
        // An empty string means there is no LBP line; bindItem hides the secondary view in that
        // case.
        if (r.getAmountLL() == null || r.getAmountLL().isEmpty()) return "";
        // The "≈ " prefix marks the LBP figure as a conversion. It is added only when the primary
        // currency is exactly "USD" and a USD amount was also typed.
        boolean converted = "USD".equals(r.getPrimaryCurrency())
                && r.getAmountUsd() != null && !r.getAmountUsd().isEmpty();
        return (converted ? "≈ " : "") + MoneyFormat.group(r.getAmountLL())
                + " " + AppLanguage.str(R.string.currency_lbp);
    }

    /** USD equivalent for sorting / mixed-currency totals. */
    public static double usdEquivalent(com.io.iousd.data.model.WalletRecord r) {
        // Any unparseable amount falls through to the catch and yields 0. The section totals and
        // the header text then treat that record as worth nothing.
        try {
            // A typed USD amount wins over LBP, even when both are present.
            if (r.getAmountUsd() != null && !r.getAmountUsd().isEmpty())
                return Double.parseDouble(MoneyFormat.strip(r.getAmountUsd()));
            if (r.getAmountLL() != null && !r.getAmountLL().isEmpty()) {
                // A rate of zero or less falls back to PreferencesManager.DEFAULT_EXCHANGE_RATE,
                // so the division never divides by zero. The LBP string must parse as a whole
                // number through Long.parseLong. For example, an LBP amount that strips to 900000
                // at a rate of 90000 gives 10.0.
                float rate = r.getExchangeRate() > 0 ? r.getExchangeRate() : PreferencesManager.DEFAULT_EXCHANGE_RATE;
                return Long.parseLong(MoneyFormat.strip(r.getAmountLL())) / (double) rate;
            }
        } catch (NumberFormatException ignored) { }
        return 0;
    }

    /**
     * Signed USD text. A negative amount is wrapped in U+2066/U+2069 so an RTL
     * paragraph cannot reorder "-$20" into "$-20" — the sign stays immediately
     * before the digits.
     */
    private static String signedUsd(double amount) {
        // Formatting and trimming match usdText. The sign is decided separately in the return
        // statement.
        String s = MoneyFormat.group(String.format(java.util.Locale.US, "%.2f", Math.abs(amount)));
        if (s.endsWith(".00")) s = s.substring(0, s.length() - 3);
        // The -0.005 threshold keeps tiny negatives that round to "0.00" from showing as a signed
        // zero. For example, -0.004 gives "$0", while -20 gives "-$20" wrapped in the isolate
        // marks.
        return (amount < -0.005) ? ("\u2066-$" + s + "\u2069") : ("$" + s);
    }

    /**
     * Callback contracts for the hosting screen. Each listener is optional, and every call site
     * checks it for null before use.
     */
    public interface OnImageClickListener { void onImageClick(WalletRecord record); }
    public interface OnExpandStateChangeListener { void onExpandStateChanged(boolean anyExpanded); }
    public interface OnOccurrenceToggleListener { void onToggle(WalletRecord record, boolean checked); }
    public interface OnRecordClickListener { void onClick(WalletRecord record); }
    public interface OnCategoryLongClickListener { void onLongClick(String category, String type); }

    // Fund savings balances per category: [0]=LL net, [2]=USD net.
    private Map<String, double[]> fundBalances = new HashMap<>();

    /**
     * Does not notify or rebuild. Headers pick up the new balances on their next bind, for example
     * after setData or a toggle. A null map is replaced by an empty one, so lookups in bindHeader
     * never fail on a missing map.
     */
    public void setFundBalances(Map<String, double[]> balances) {
        this.fundBalances = balances != null ? balances : new HashMap<>();
    }

    // All currently-filtered records, regardless of collapse state
    private List<WalletRecord> allFiltered = new ArrayList<>();

    /**
     * One category group. Its type, isIncome and isSavings fields come from the first record seen
     * with that category, and later records with the same category join it whatever their own
     * type. Membership in withdrawals is tested by WalletRecord's equals and hashCode.
     */
    private static class Section {
        String type, category;
        boolean isIncome, isSavings;
        List<WalletRecord> records = new ArrayList<>();
        Set<WalletRecord> withdrawals = new HashSet<>(); // subset of records that are fund withdrawals
    }
    /**
     * Wraps a withdrawal record in rows so that onBindViewHolder can bind it with isWithdrawal
     * set, even though it is the same kind of object as a normal record.
     */
    private static class FundWithdrawalRow {
        final WalletRecord record;
        FundWithdrawalRow(WalletRecord r) { this.record = r; }
    }

    // category keys that are currently expanded
    private final Set<String> expandedCategories = new HashSet<>();

    // Flat display list: Section headers + visible WalletRecords / FundWithdrawalRows
    private List<Object> rows = new ArrayList<>();

    // Fund withdrawal records merged into their savings category
    private List<WalletRecord> fundWithdrawals = new ArrayList<>();

    private OnImageClickListener imageClickListener;
    private OnExpandStateChangeListener expandStateChangeListener;
    private OnOccurrenceToggleListener occurrenceToggleListener;
    private OnRecordClickListener recordClickListener;
    private OnCategoryLongClickListener categoryLongClickListener;

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<WalletRecord> records) {
        setData(records, new ArrayList<>());
    }

    @SuppressLint("NotifyDataSetChanged")
    public void setData(List<WalletRecord> records, List<WalletRecord> fundWithdrawals) {
        // The records list is kept by reference and iterated by every rebuild, so it must be
        // non-null. Unlike fundWithdrawals, a null here is not replaced.
        this.allFiltered = records;
        this.fundWithdrawals = fundWithdrawals != null ? fundWithdrawals : new ArrayList<>();
        // Each setData call rebuilds the rows, fully refreshes the list, and fires the
        // expand-state listener.
        rebuildRows();
    }

    public void setOnImageClickListener(OnImageClickListener l) {
        this.imageClickListener = l;
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener l) {
        this.expandStateChangeListener = l;
    }

    public void setOnOccurrenceToggleListener(OnOccurrenceToggleListener l) {
        this.occurrenceToggleListener = l;
    }

    public void setOnRecordClickListener(OnRecordClickListener l) {
        this.recordClickListener = l;
    }

    public void setOnCategoryLongClickListener(OnCategoryLongClickListener l) {
        this.categoryLongClickListener = l;
    }

    /** Marks a category expanded; takes effect on the next rebuild of the rows. */
    @SuppressLint("NotifyDataSetChanged")
    public void expandCategory(String category) {
        // The category stays in the set even if no section currently has that name, so it appears
        // expanded as soon as matching data arrives.
        if (category == null) return;
        expandedCategories.add(category);
    }

    /** Collapses every section (no-op when already all-collapsed). rebuildRows() notifies the adapter
     *  and fires onExpandStateChanged once. */
    @SuppressLint("NotifyDataSetChanged")
    public void collapseAll() {
        // The early return skips the rebuild and keeps the expand-state listener from firing again
        // when nothing was expanded.
        if (expandedCategories.isEmpty()) return;
        expandedCategories.clear();
        rebuildRows();
        // The layout request is posted so it runs after the current layout pass, as in
        // toggleCategory.
        if (recyclerView != null) recyclerView.post(recyclerView::requestLayout);
    }

    /** Like expandCategory but rebuilds and returns the current adapter position of the section header (-1 if not found). */
    @SuppressLint("NotifyDataSetChanged")
    public int expandAndGetPosition(String category) {
        // Scans the freshly rebuilt rows, so the index reflects the new expansion. It returns -1
        // when no section carries that name, though the category stays marked expanded.
        if (category == null) return -1;
        expandedCategories.add(category);
        rebuildRows();
        if (recyclerView != null) recyclerView.post(recyclerView::requestLayout);
        for (int i = 0; i < rows.size(); i++) {
            Object row = rows.get(i);
            if (row instanceof Section && category.equals(((Section) row).category)) return i;
        }
        return -1;
    }

    private RecyclerView recyclerView;

    @Override public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        // Keeps the attached list so that toggles can post a layout request. It is cleared on
        // detach, and every use checks it for null.
        recyclerView = rv;
    }
    @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        recyclerView = null;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void rebuildRows() {
        // Build section map in encounter order
        LinkedHashMap<String, Section> sectionMap = new LinkedHashMap<>();
        for (WalletRecord r : allFiltered) {
            String cat = r.getCategory();
            // Records with no category are left out of every section, so they are never displayed.
            if (cat == null || cat.isEmpty()) continue;
            Section s = sectionMap.get(cat);
            if (s == null) {
                s = new Section();
                s.category = cat;
                s.type = r.getType();
                s.isIncome = "income".equals(r.getType());
                s.isSavings = "savings".equals(r.getType());
                sectionMap.put(cat, s);
            }
            s.records.add(r);
        }

        // Tag and merge fund withdrawal records into their target savings section.
        Set<Section> dirtySections = new HashSet<>();
        for (WalletRecord w : fundWithdrawals) {
            // Withdrawals are grouped by the fund they draw from, not by their own category.
            String cat = w.getFundCategory();
            if (cat == null || cat.isEmpty()) continue;
            Section s = sectionMap.get(cat);
            // A fund with no records in the current filter still gets a savings section. It is
            // appended after all record-based sections, following LinkedHashMap insertion order.
            if (s == null) {
                s = new Section();
                s.category = cat;
                s.type = "savings";
                s.isSavings = true;
                sectionMap.put(cat, s);
            }
            // Only merge withdrawals into savings sections — an expense with the same category name
            // must not have fund withdrawals injected into it
            if (!s.isSavings) continue;
            s.withdrawals.add(w);
            s.records.add(w);
            dirtySections.add(s);
        }
        // Re-sort sections that received withdrawals by date, newest first, undated last
        for (Section s : dirtySections) {
            // Only sections that received withdrawals are re-sorted; other sections keep the input
            // order. The comparator orders by parsed date, newest first, with records whose date
            // does not parse at the end. Collections.sort is stable, so records with equal or
            // unparseable dates keep their relative order.
            Collections.sort(s.records, (a, b) -> {
                Date da = AppDateFormat.parse(a.getDate());
                Date db = AppDateFormat.parse(b.getDate());
                if (da == null && db == null) return 0;
                if (da == null) return 1;
                if (db == null) return -1;
                return db.compareTo(da);
            });
        }

        // Build flat rows; withdrawal records get a lightweight wrapper so the item binds as a withdrawal
        List<Object> newRows = new ArrayList<>();
        // Every section contributes a header; its records follow only when its category is
        // expanded. Collapsed sections therefore take up exactly one row each.
        for (Section s : sectionMap.values()) {
            newRows.add(s);
            if (expandedCategories.contains(s.category)) {
                for (WalletRecord r : s.records) {
                    // Records that were merged from fundWithdrawals are wrapped, so the same
                    // record object binds as a withdrawal only in that section.
                    newRows.add(s.withdrawals.contains(r) ? new FundWithdrawalRow(r) : r);
                }
            }
        }
        rows = newRows;
        // A full refresh is used because row positions can shift arbitrarily when sections expand
        // or collapse.
        notifyDataSetChanged();

        if (expandStateChangeListener != null) {
            // Fires on every rebuild, including setData, and reports whether any category is
            // marked expanded, whether or not it has a section.
            expandStateChangeListener.onExpandStateChanged(!expandedCategories.isEmpty());
        }
    }

    private void toggleCategory(String category) {
        // Flips a single category, so several sections can be open at once.
        if (expandedCategories.contains(category)) expandedCategories.remove(category);
        else expandedCategories.add(category);
        rebuildRows();
        // Schedule a layout pass via post() so it runs after the current layout batch.
        if (recyclerView != null) recyclerView.post(recyclerView::requestLayout);
    }

    @Override
    public int getItemViewType(int position) {
        // Records and withdrawal wrappers share one item layout; only headers differ.
        return (rows.get(position) instanceof Section) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The returned holder type must match the row type, because onBindViewHolder casts without
        // checking.
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_wallet_category_header, parent, false);
            return new HeaderViewHolder(v);
        } else {
            // One row layout for all wallet types (savings-blue / income-green / expense-red dot)
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_wallet, parent, false);
            return new ItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Section) {
            bindHeader((HeaderViewHolder) holder, (Section) row);
        } else if (row instanceof FundWithdrawalRow) {
            // Withdrawals bind with isWithdrawal set, which changes the type label, the icon tint
            // and the notes line.
            bindItem((ItemViewHolder) holder, ((FundWithdrawalRow) row).record, true);
        } else {
            bindItem((ItemViewHolder) holder, (WalletRecord) row, false);
        }
    }

    private void bindHeader(HeaderViewHolder h, Section s) {
        // Every visual property below is set on each bind, because recycled header views keep
        // whatever the previous section left on them.
        boolean expanded = expandedCategories.contains(s.category);
        // savings → BLUE, income → GREEN, expense → RED; chevron/count/balance ride the same palette.
        int typeColorRes = accentColor(s.isSavings, s.isIncome);

        // Uncounted categories are dimmed to 55% alpha and marked with the 🚫 suffix, but their
        // totals are computed the same way.
        boolean counted = PreferencesManager.isCategoryCounted(h.itemView.getContext(), s.category);

        // Container-colored fill when expanded, white when collapsed; the count pill inverts.
        android.content.Context hctx = h.itemView.getContext();
        android.util.DisplayMetrics hdm = hctx.getResources().getDisplayMetrics();
        int headerContainerRes = s.isSavings ? R.color.fuel_blue_container
                : s.isIncome ? R.color.primary_container : R.color.fuel_red_container;
        int headerColor = androidx.core.content.ContextCompat.getColor(hctx, typeColorRes);
        android.graphics.drawable.GradientDrawable headerBg =
                new android.graphics.drawable.GradientDrawable();
        headerBg.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        // Corner radius is given in dp and converted with the display density; a new background
        // drawable is built on each bind.
        headerBg.setCornerRadius(10f * hdm.density);
        headerBg.setColor(androidx.core.content.ContextCompat.getColor(hctx,
                expanded ? headerContainerRes : R.color.white));
        h.itemView.setBackground(headerBg);
        h.vDot.setBackgroundResource(s.isSavings ? R.drawable.bg_dot_blue
                : s.isIncome ? R.drawable.bg_dot_green : R.drawable.bg_dot_red);

        h.itemView.setAlpha(counted ? 1.0f : 0.55f);
        h.tvIcon.setText(WalletCategoryIcons.iconFor(h.itemView.getContext(), s.category, s.type));
        h.tvCategory.setText(BuiltInNames.display(s.category) + (counted ? "" : " \uD83D\uDEAB"));

        h.tvCategory.setTextColor(headerColor);
        h.tvChevron.setTextColor(expanded
                ? headerColor
                : androidx.core.content.ContextCompat.getColor(hctx, R.color.text_secondary));

        // The count includes pending, excluded and merged withdrawal records, unlike the totals
        // computed below.
        h.tvCount.setText(String.valueOf(s.records.size()));
        h.tvCount.setTextColor(androidx.core.content.ContextCompat.getColor(
                h.itemView.getContext(), typeColorRes));
        android.graphics.drawable.GradientDrawable pillBg =
                new android.graphics.drawable.GradientDrawable();
        pillBg.setCornerRadius(hdm.density * 20f);
        pillBg.setColor(expanded
                ? androidx.core.content.ContextCompat.getColor(hctx, R.color.white)
                : androidx.core.content.ContextCompat.getColor(hctx, headerContainerRes));
        h.tvCount.setBackground(pillBg);

        long totalLl = 0;
        double totalUsd = 0;
        for (WalletRecord r : s.records) {
            // Draft (pending) and excluded occurrences never count in section totals
            if (Boolean.TRUE.equals(r.getPending()) || !r.isIncluded()) continue;
            if (r.getAmountLL() != null && !r.getAmountLL().isEmpty()) {
                // Only records with an LBP string add to the LBP total. The USD total uses
                // usdEquivalent, so a record typed in LBP alone still contributes its converted
                // value.
                try { totalLl += Long.parseLong(MoneyFormat.strip(r.getAmountLL())); } catch (NumberFormatException ignored) {}
            }
            totalUsd += usdEquivalent(r);
        }
        long balanceLl = totalLl;
        double balanceUsd = totalUsd;
        // Savings sections show the full-fund net balance instead of the in-range slice.
        if (s.isSavings) {
            double[] balances = fundBalances.get(s.category);
            balanceLl = balances != null ? Math.round(balances[0]) : 0;
            balanceUsd = balances != null && balances.length > 2 ? balances[2] : 0;
        }
        // Only savings balances can turn red, and the LBP figure decides first. For example, an
        // LBP balance of 0 with a USD balance of -15 is negative and shows "-$15" in red; an LBP
        // balance of -520000 is negative whatever the USD value.
        boolean negative   = s.isSavings && (balanceLl < 0 || (balanceLl == 0 && balanceUsd < 0));
        // The header itself shows only the USD figure; the LBP figure is visible only in the
        // popup.
        h.tvTotal.setText(signedUsd(balanceUsd));
        h.tvTotal.setTextColor(androidx.core.content.ContextCompat.getColor(
                hctx, negative ? R.color.fuel_red : R.color.text_secondary));
        // Final copies of the balances are taken for the click lambda, which needs effectively
        // final values.
        final long fLl = balanceLl;
        final double fUsd = balanceUsd;
        // Tapping the total opens a popup showing the same balances in both currencies.
        h.tvTotal.setOnClickListener(v -> showTotalPopup(v.getContext(), s, fLl, fUsd));

        // Collapsed arrow points right in English, left otherwise
        h.tvChevron.setText(expanded ? "▾"
                : (com.io.iousd.util.AppLanguage.isEnglish() ? "▸" : "◂"));
        // A tap anywhere else on the header toggles the section.
        h.itemView.setOnClickListener(v -> toggleCategory(s.category));
        // The long-press always returns true, so it is consumed even with no listener set and
        // never also triggers the click.
        h.itemView.setOnLongClickListener(v -> {
            if (categoryLongClickListener != null)
                categoryLongClickListener.onLongClick(s.category, s.type);
            return true;
        });
    }

    /**
     * Category total popup: colored soft round header icon (blue/green/red), bold title
     * and a muted subtitle, then the total in USD and in LBP.
     */
    private void showTotalPopup(android.content.Context context, Section s, long balanceLl, double balanceUsd) {
        // Uses the same accent color and container color choice as the header, so the popup
        // matches the section that opened it.
        int typeColorRes = accentColor(s.isSavings, s.isIncome);
        int accent = androidx.core.content.ContextCompat.getColor(context, typeColorRes);
        int softBg = androidx.core.content.ContextCompat.getColor(context,
                s.isSavings ? R.color.fuel_blue_container
                : s.isIncome ? R.color.primary_container : R.color.fuel_red_container);

        android.widget.LinearLayout col = new android.widget.LinearLayout(context);
        col.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Inherited direction lets the popup follow the dialog's RTL or LTR layout.
        col.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_INHERIT);
        col.setPadding(dp(context, 22), dp(context, 22), dp(context, 22), dp(context, 4));

        // ── Header: icon bubble + bold title + muted context line ──
        android.widget.LinearLayout header = new android.widget.LinearLayout(context);
        header.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        col.addView(header);

        android.widget.TextView icon = new android.widget.TextView(context);
        icon.setText(WalletCategoryIcons.iconFor(context, s.category, s.type));
        icon.setTextSize(22);
        icon.setGravity(android.view.Gravity.CENTER);
        android.graphics.drawable.GradientDrawable bubble =
                new android.graphics.drawable.GradientDrawable();
        bubble.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        bubble.setColor(softBg);
        icon.setBackground(bubble);
        header.addView(icon, new android.widget.LinearLayout.LayoutParams(dp(context, 52), dp(context, 52)));

        android.widget.LinearLayout titles = new android.widget.LinearLayout(context);
        titles.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams titlesLp =
                new android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titlesLp.setMarginStart(dp(context, 14));
        header.addView(titles, titlesLp);

        android.widget.TextView title = new android.widget.TextView(context);
        title.setText(com.io.iousd.util.BuiltInNames.display(s.category));
        title.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary));
        title.setTextSize(18);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(android.view.Gravity.START);
        titles.addView(title);

        android.widget.TextView subtitle = new android.widget.TextView(context);
        // Savings sections show a fixed current-balance caption. Other sections use a plural
        // string selected by the record count, passing the type label and the count as format
        // arguments.
        subtitle.setText(s.isSavings
                ? com.io.iousd.util.AppLanguage.str(R.string.wallet_current_balance)
                : com.io.iousd.util.AppLanguage.plural(R.plurals.wallet_section_total,
                        s.records.size(), typeLabel(s.isSavings, s.isIncome), s.records.size()));
        subtitle.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary));
        subtitle.setTextSize(13);
        subtitle.setGravity(android.view.Gravity.START);
        subtitle.setPadding(0, dp(context, 2), 0, 0);
        titles.addView(subtitle);

        // The USD row gets a 20dp top margin to separate it from the header; the LBP row below it
        // uses 10dp.
        col.addView(currencyRow(context, "💵",
                com.io.iousd.util.AppLanguage.str(R.string.wallet_in_usd),
                signedUsd(balanceUsd), accent, softBg, 20));
        col.addView(currencyRow(context, "🇱🇧",
                com.io.iousd.util.AppLanguage.str(R.string.wallet_in_lbp),
                signedGroup(balanceLl) + " " + com.io.iousd.util.AppLanguage.str(R.string.currency_lbp),
                accent, softBg, 10));

        // The OK button has no handler; pressing it simply closes the dialog.
        new com.io.iousd.util.StyledDialogBuilder(context)
                .setView(col)
                .setPositiveButton(com.io.iousd.util.AppLanguage.str(R.string.btn_ok), null)
                .show();
    }

    /** One currency line: [icon + label] ... [big digits], on a soft tinted rounded bg. */
    private static android.view.View currencyRow(android.content.Context context, String flag,
                                                 String label, String value, int accent, int softBg,
                                                 int topMarginDp) {
        // Builds a fresh row each time with no XML layout; all sizes pass through dp() so they
        // scale with screen density.
        android.widget.LinearLayout row = new android.widget.LinearLayout(context);
        row.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14));
        android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
        bg.setColor(softBg);
        bg.setCornerRadius(dp(context, 16));
        row.setBackground(bg);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(context, topMarginDp);
        row.setLayoutParams(lp);

        android.widget.TextView labelView = new android.widget.TextView(context);
        labelView.setText(flag + "  " + label);
        labelView.setTextDirection(com.io.iousd.util.AppLanguage.textDirection(labelView.getContext()));
        labelView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary));
        labelView.setTextSize(13.5f);
        labelView.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
        // The label takes zero width with weight 1, which pushes the value view to the end edge of
        // the row.
        row.addView(labelView, new android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        android.widget.TextView valueView = new android.widget.TextView(context);
        valueView.setText(value);
        valueView.setTextColor(accent);
        valueView.setTextSize(19);
        valueView.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        valueView.setGravity(android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL);
        android.widget.LinearLayout.LayoutParams vLp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        vLp.setMarginStart(dp(context, 10));
        row.addView(valueView, vLp);
        return row;
    }

    private static int dp(android.content.Context c, float v) {
        // Rounds to the nearest pixel. For example, 22dp at density 2.75 gives 60.5, which rounds
        // to 61.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** 5,400,000 / -520,000 → grouped signed amount, negatives LTR-isolated (no suffix word). */
    private static String signedGroup(long v) {
        // Groups the absolute value so the separator logic sees digits only; the sign is added
        // back outside the isolate marks.
        String s = MoneyFormat.group(String.valueOf(Math.abs(v)));
        return v < 0 ? "\u2066-" + s + "\u2069" : s;
    }

    private static String typeLabel(boolean isSavings, boolean isIncome) {
        // Savings takes precedence over income, matching accentColor.
        if (isSavings) return AppLanguage.str(R.string.wallet_type_savings);
        return AppLanguage.str(isIncome ? R.string.wallet_type_income : R.string.wallet_type_expense);
    }

    /**
     * Wallet accent colors: savings → BLUE, income → GREEN, expense → RED.
     * The category tag, amount and balance all ride this same palette.
     */
    private static int accentColor(boolean isSavings, boolean isIncome) {
        // Only resource ids are returned here; callers resolve them to colors with ContextCompat.
        if (isSavings) return R.color.fuel_blue;
        return isIncome ? R.color.fuel_green : R.color.fuel_red;
    }

    private void bindItem(ItemViewHolder h, WalletRecord r, boolean isWithdrawal) {
        // A record whose type is neither "income" nor "savings" is styled as an expense.
        boolean isIncome  = "income".equals(r.getType());
        boolean isSavings = "savings".equals(r.getType());
        int accent = accentColor(isSavings, isIncome);

        // ── Draft (planned) = TRUE; confirmed = FALSE; null is shown as confirmed.
        Boolean pendingFlag = r.getPending();
        // pendingCapable separates records that have a pending flag from those where it is null;
        // only flagged records get the checkbox.
        boolean pendingCapable = pendingFlag != null;
        boolean isPending = Boolean.TRUE.equals(pendingFlag);
        boolean isIncluded = r.isIncluded();

        // Look: excluded (🚫) occurrences render dimmed
        h.itemView.setAlpha(isIncluded ? 1.0f : 0.55f);

        android.content.Context ctx = h.itemView.getContext();
        float dp = ctx.getResources().getDisplayMetrics().density;
        // savings / withdrawal → BLUE container; income → GREEN container; expense → RED container
        int iconBg = isSavings || isWithdrawal ? R.color.fuel_blue_container
                : (isIncome ? R.color.primary_container : R.color.fuel_red_container);

        // Items are flat white cards without stroke
        com.google.android.material.card.MaterialCardView anchor =
                (com.google.android.material.card.MaterialCardView) h.itemView;
        anchor.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(ctx,
                R.color.white));
        anchor.setStrokeWidth(0);
        h.vDot.setBackgroundResource(isSavings ? R.drawable.bg_dot_blue
                : isIncome ? R.drawable.bg_dot_green : R.drawable.bg_dot_red);
        h.tvIcon.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(ctx, iconBg)));
        // Outer start margin of 18dp (inner layout untouched)
        android.view.ViewGroup.MarginLayoutParams mlp =
                (android.view.ViewGroup.MarginLayoutParams) anchor.getLayoutParams();
        int gap = (int) (18 * dp);
        // RecyclerView item layout params extend MarginLayoutParams, so this cast holds. The
        // margin is reassigned only when it differs, which avoids a layout request on every bind.
        if (mlp != null && mlp.getMarginStart() != gap) {
            mlp.setMarginStart(gap);
            anchor.setLayoutParams(mlp);
        }

        // localized type badge (+ 🚫 marker when excluded)
        h.tvType.setText((isWithdrawal
                ? AppLanguage.str(R.string.wallet_withdrawal)
                : typeLabel(isSavings, isIncome))
                + (isIncluded ? "" : " \uD83D\uDEAB"));
        h.tvType.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
                androidx.core.content.ContextCompat.getColor(h.itemView.getContext(), accent)));

        h.tvCategory.setText(r.getDisplayTitle());
        h.tvIcon.setText(WalletCategoryIcons.iconFor(h.itemView.getContext(), r.getCategory(), r.getType()));

        // Draft occurrences: struck through + grey until confirmed
        h.tvCategory.setPaintFlags(isPending
                ? (h.tvCategory.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG)
                : (h.tvCategory.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
        h.tvCategory.setTextColor(androidx.core.content.ContextCompat.getColor(
                h.itemView.getContext(), isPending ? R.color.text_tertiary : R.color.text_primary));

        // USD is the big primary line, LBP the secondary
        h.tvAmount.setText(mainUsdText(r));
        String sec = secondaryLlText(r);
        h.tvAmountSecondary.setText(sec);
        h.tvAmountSecondary.setVisibility(sec.isEmpty() ? View.GONE : View.VISIBLE);
        h.tvAmount.setPaintFlags(isPending
                ? (h.tvAmount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG)
                : (h.tvAmount.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG));
        h.tvAmount.setTextColor(androidx.core.content.ContextCompat.getColor(
                h.itemView.getContext(), isPending ? R.color.text_tertiary : accent));

        // The attribution tag is appended to the date, so the date view shows it too.
        h.tvDate.setText(AppDateFormat.display(r.getDate()) + otherMemberTag(ctx, r));
        h.tvDate.setTextDirection(AppLanguage.textDirection(h.tvDate.getContext()));

        // rate line, only when a rate is set
        if (r.getExchangeRate() > 0) {
            // The rate is rounded to a whole number before grouping; for example, 89500.4 prints
            // as "89500".
            h.tvRate.setText(AppLanguage.str(R.string.exchange_rate_value,
                    MoneyFormat.group(String.format(Locale.US, "%.0f", r.getExchangeRate())) + " "
                            + AppLanguage.str(R.string.currency_lbp)));
            h.tvRate.setVisibility(View.VISIBLE);
        } else {
            h.tvRate.setVisibility(View.GONE);
        }

        // tvNotes holds the fund-source line and/or the notes text; show if either exists.
        String fundCat  = r.getFundCategory();
        boolean hasFund  = fundCat != null && !fundCat.isEmpty();
        String notes     = r.getNotes();
        boolean hasNotes = notes != null && !notes.isEmpty();
        if (hasFund || hasNotes) {
            String text = "";
            // A withdrawal names the expense it paid, using the record's own category. A normal
            // record names the savings fund it came from.
            if (hasFund) {
                String fundSource = BuiltInNames.display(fundCat);
                text = isWithdrawal
                        ? AppLanguage.str(R.string.wallet_paid_expense,
                                BuiltInNames.display(r.getCategory()))
                        : AppLanguage.str(R.string.wallet_from_savings, fundSource);
            }
            // When a fund line and notes both exist, the notes go on a second line.
            if (hasNotes) text = hasFund ? (text + "\n" + notes) : notes;
            h.tvNotes.setText(text);
            h.tvNotes.setVisibility(View.VISIBLE);
        } else {
            h.tvNotes.setVisibility(View.GONE);
        }

        // Pending toggle: checked = draft; tapping reports the new state. Records without
        // a pending flag show no toggle.
        h.cbPending.setOnCheckedChangeListener(null);
        if (pendingCapable) {
            h.cbPending.setVisibility(View.VISIBLE);
            h.cbPending.setChecked(isPending);
            // Reports the new checked state and the record but changes nothing locally. The row
            // updates only when new data is supplied.
            h.cbPending.setOnCheckedChangeListener((btn, checked) -> {
                if (occurrenceToggleListener != null) occurrenceToggleListener.onToggle(r, checked);
            });
        } else {
            h.cbPending.setVisibility(View.GONE);
        }

        h.itemView.setOnClickListener(v -> {
            if (recordClickListener != null) recordClickListener.onClick(r);
        });

        // The image path must point to an existing file; the button is hidden for missing files as
        // well as empty paths.
        boolean hasImg = r.getImagePath() != null && !r.getImagePath().isEmpty()
                && new File(r.getImagePath()).exists();
        h.btnViewImage.setVisibility(hasImg ? View.VISIBLE : View.GONE);
        if (hasImg) h.btnViewImage.setOnClickListener(v -> {
            if (imageClickListener != null) imageClickListener.onImageClick(r);
        });
    }

    /** Family-sync attribution shown inside the meta line when the record came from
        ANOTHER member (created or last edited). Own records → empty string. */
    private static String otherMemberTag(android.content.Context ctx, WalletRecord r) {
        String creator = r.getSyncCreatedBy();
        // Records without a creator id get no tag at all, even when an editor id is set.
        if (creator == null) return "";
        String me = com.io.iousd.data.local.PreferencesManager.getDeviceId(ctx);
        // The creator tag appears only when the creator is not this device; the device id is read
        // from preferences on every call.
        String tag = creator.equals(me) ? "" : ("  •  \uD83D\uDC64 " + nameOr(r.getSyncCreatedByName()));
        String editor = r.getSyncUpdatedBy();
        // The editor tag is added only for a third party, one who is neither the creator nor this
        // device. For example, creator A, this device B and editor C give both tags; creator B and
        // editor C give only the edit tag.
        if (editor != null && !editor.equals(creator) && !editor.equals(me)) {
            tag += "  •  ✏️ " + nameOr(r.getSyncUpdatedByName());
        }
        return tag;
    }

    private static String nameOr(String name) {
        // Falls back to the localized generic member label when the synced name is null or empty.
        return (name == null || name.isEmpty()) ? AppLanguage.str(R.string.member) : name;
    }

    @Override
    public int getItemCount() { return rows.size(); }

    /**
     * The view lookups run once per inflated header and are reused on every bind.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        View vDot;
        TextView tvIcon, tvCategory, tvCount, tvTotal, tvChevron;
        HeaderViewHolder(@NonNull View v) {
            super(v);
            vDot        = v.findViewById(R.id.vHeaderDot);
            tvIcon      = v.findViewById(R.id.tvHeaderIcon);
            tvCategory  = v.findViewById(R.id.tvHeaderCategory);
            tvCount     = v.findViewById(R.id.tvHeaderCount);
            tvTotal     = v.findViewById(R.id.tvHeaderTotal);
            tvChevron   = v.findViewById(R.id.tvHeaderChevron);
        }
    }

    /**
     * Holds every item view once; bindItem sets or hides each of them on every bind.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        View vDot;
        TextView tvIcon, tvCategory, tvType, tvAmount, tvAmountSecondary, tvDate, tvRate, tvNotes;
        ImageButton btnViewImage;
        CheckBox cbPending;
        ItemViewHolder(@NonNull View v) {
            super(v);
            vDot                = v.findViewById(R.id.vWalletDot);
            tvIcon              = v.findViewById(R.id.tvWalletIcon);
            tvCategory          = v.findViewById(R.id.tvWalletCategory);
            tvType              = v.findViewById(R.id.tvWalletType);
            tvAmount            = v.findViewById(R.id.tvWalletAmount);
            tvAmountSecondary   = v.findViewById(R.id.tvWalletAmountSecondary);
            tvDate              = v.findViewById(R.id.tvWalletDate);
            tvRate              = v.findViewById(R.id.tvWalletRowRate);
            tvNotes             = v.findViewById(R.id.tvWalletNotes);
            btnViewImage        = v.findViewById(R.id.btnViewWalletImage);
            cbPending           = v.findViewById(R.id.cbWalletPending);
        }
    }

}
