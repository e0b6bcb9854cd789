/*
 * Shows saved fuel and oil records in a RecyclerView as collapsible sections, one per vehicle
 * type. setData stores the list, and rebuildRows groups it by vehicle into a flat row list: a
 * Section header for each vehicle, followed by its records only when that vehicle is in
 * expandedVehicles. Tapping a header toggles that vehicle, rebuilds the rows and asks the attached
 * RecyclerView to re-layout. Header totals and item rows both get their amounts from the static
 * helpers usdEquivalent, mainUsdText and secondaryLlText.
 */
package com.io.iousd.adapter;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SavedFuelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes: getItemViewType returns them and onCreateViewHolder branches on them to
     * choose a layout.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM   = 1;

    public interface OnRecordClickListener { void onClick(SavedFuelRecord r); }

    /** Fired after the rows are rebuilt, telling whether any section is expanded. */
    public interface OnExpandStateChangeListener { void onExpandStateChanged(boolean anyExpanded); }

    /** Fired when the user long-presses a vehicle header. */
    public interface OnVehicleLongClickListener { void onLongClick(String vehicle); }

    /**
     * Holds the caller's list by reference, not a copy, so later edits to that list appear only
     * after the next setData or rebuild.
     */
    private List<SavedFuelRecord> allFiltered = new ArrayList<>();
    /** Vehicles whose section is expanded. Empty by default. */
    private final Set<String> expandedVehicles = new HashSet<>();

    // Display list: mixes Section (header row) and SavedFuelRecord (child row).
    private List<Object> rows = new ArrayList<>();

    private OnRecordClickListener recordClickListener;
    private OnExpandStateChangeListener expandStateChangeListener;
    private OnVehicleLongClickListener vehicleLongClickListener;
    /**
     * Null while detached, so collapseAll and toggleVehicle then skip the relayout request.
     */
    private RecyclerView recyclerView;

    /**
     * Keep a reference to the RecyclerView that hosts this adapter so it can
     * be asked to re-layout after a vehicle section is expanded or collapsed.
     */
    @Override public void onAttachedToRecyclerView(@NonNull RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
        recyclerView = rv;
    }
    @Override public void onDetachedFromRecyclerView(@NonNull RecyclerView rv) {
        super.onDetachedFromRecyclerView(rv);
        // Dropping the reference means later toggles post nothing to a view that no longer hosts
        // this adapter.
        recyclerView = null;
    }

    /**
     * expandedVehicles is kept across calls, so a section stays open if its vehicle is still
     * present. Passing null makes rebuildRows throw a NullPointerException when it iterates.
     */
    public void setData(List<SavedFuelRecord> data) {
        this.allFiltered = data;
        rebuildRows();
    }

    public void setOnRecordClickListener(OnRecordClickListener l) { this.recordClickListener = l; }
    public void setOnExpandStateChangeListener(OnExpandStateChangeListener l) { this.expandStateChangeListener = l; }
    public void setOnVehicleLongClickListener(OnVehicleLongClickListener l) { this.vehicleLongClickListener = l; }

    /** Collapses every expanded vehicle section. */
    public void collapseAll() {
        // Returning early avoids a rebuild and a listener callback when nothing would change.
        if (expandedVehicles.isEmpty()) return;
        expandedVehicles.clear();
        rebuildRows();
        // The relayout is posted, so it runs later on the UI thread's queue rather than inside
        // this call.
        if (recyclerView != null) recyclerView.post(recyclerView::requestLayout);
    }

    private void rebuildRows() {
        // Group records by vehicleType
        Map<String, Section> grouped = new LinkedHashMap<>();
        for (SavedFuelRecord r : allFiltered) {
            // Records with a null or empty vehicle type are dropped and never appear, not even
            // under a header.
            if (r.getVehicleType() == null || r.getVehicleType().isEmpty()) continue;
            // LinkedHashMap keeps sections in order of first appearance; records for A, B, A give
            // section A with two records, then B with one.
            Section s = grouped.get(r.getVehicleType());
            if (s == null) {
                s = new Section();
                s.vehicle = r.getVehicleType();
                grouped.put(r.getVehicleType(), s);
            }
            s.records.add(r);
        }

        List<Object> newRows = new ArrayList<>();
        for (Section s : grouped.values()) {
            newRows.add(s);  // header
            // A collapsed vehicle contributes only its header. With A expanded holding 3 records
            // and B collapsed, rows are [A, r, r, r, B], five rows.
            if (expandedVehicles.contains(s.vehicle)) newRows.addAll(s.records);
        }
        rows = newRows;
        // The whole list is refreshed because header and child positions shift on any toggle.
        notifyDataSetChanged();
        if (expandStateChangeListener != null) {
            // Fires on every rebuild, including setData, not only when a header is tapped.
            expandStateChangeListener.onExpandStateChanged(!expandedVehicles.isEmpty());
        }
    }

    private void toggleVehicle(String vehicle) {
        if (expandedVehicles.contains(vehicle)) expandedVehicles.remove(vehicle);
        else                                    expandedVehicles.add(vehicle);
        rebuildRows();
        if (recyclerView != null) recyclerView.post(recyclerView::requestLayout);
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the row's class, which keeps onBindViewHolder's casts in step
        // with the holder that was created.
        return rows.get(position) instanceof Section ? TYPE_HEADER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_fuel_vehicle_header, parent, false);
            return new HeaderViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.item_saved_fuel, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof Section) {
            bindHeader((HeaderViewHolder) holder, (Section) row);
        } else {
            bindItem((ItemViewHolder) holder, (SavedFuelRecord) row);
        }
    }

    private void bindHeader(HeaderViewHolder h, final Section s) {
        boolean expanded = expandedVehicles.contains(s.vehicle);
        // The counted flag is read from preferences on each bind; a vehicle that is not counted
        // gets the 🚫 marker and is dimmed below.
        boolean counted = PreferencesManager.isVehicleCounted(h.itemView.getContext(), s.vehicle);
        String icon = PreferencesManager.getVehicleIcon(h.itemView.getContext(), s.vehicle);
        h.tvIcon.setText(icon != null ? icon : "🚗");
        h.tvVehicle.setText(s.vehicle + (counted ? "" : " 🚫"));
        // The count shows every record in the section, including excluded ones that the totals
        // skip.
        h.tvCount.setText(String.valueOf(s.records.size()));

        // Total = sum of what each included record paid
        double totalUsd = 0;
        long totalLbp = 0;
        for (SavedFuelRecord r : s.records) {
            // Excluded records add nothing to either total.
            if (!r.isIncluded()) continue;
            if (r.getYourCost() != null && !r.getYourCost().isEmpty()) {
                try {
                    // An unparsable cost adds nothing to the LBP total, but usdEquivalent is still
                    // called and may add USD from a saved USD amount.
                    totalLbp += Long.parseLong(MoneyFormat.strip(r.getYourCost()));
                } catch (NumberFormatException ignored) {}
            }
            totalUsd += usdEquivalent(r);
        }
        // Bold USD total followed by a smaller, secondary-colored LBP total
        SpannableStringBuilder sb = new SpannableStringBuilder(WalletAdapter.usdText(totalUsd));
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Marks where the LBP part begins, so bold covers only the USD text and the color and size
        // spans cover only the LBP text.
        int start = sb.length();
        sb.append("  ").append(MoneyFormat.group(String.valueOf(totalLbp)))
          .append(" ").append(AppLanguage.str(R.string.currency_lbp));
        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(h.itemView.getContext(), R.color.text_secondary)),
                start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(0.85f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Resetting the typeface leaves the StyleSpan as the only source of bold in this view.
        h.tvTotal.setTypeface(Typeface.DEFAULT);
        h.tvTotal.setText(sb);
        h.tvTotal.setTextDirection(AppLanguage.textDirection(h.tvTotal.getContext()));

        // The chevron points down when expanded. When collapsed it points right for English and
        // left otherwise, following the reading direction.
        h.tvChevron.setText(expanded ? "▾" : (AppLanguage.isEnglish() ? "▸" : "◂"));
        // Listeners are set again on every bind because recycled holders move between sections;
        // each lambda captures this bind's Section.
        h.itemView.setOnClickListener(v -> toggleVehicle(s.vehicle));
        h.itemView.setOnLongClickListener(v -> {
            if (vehicleLongClickListener != null) vehicleLongClickListener.onLongClick(s.vehicle);
            // Returning true consumes the long press, so a tap toggle is not also fired.
            return true;
        });
        // Dim if vehicle type is not counted in total
        h.itemView.setAlpha(counted ? 1.0f : 0.55f);
    }

    /**
     * USD value of a record: uses the saved USD amount when present,
     * otherwise converts the LBP amount with the record's exchange rate,
     * or a default rate when the record has none.
     */
    public static double usdEquivalent(SavedFuelRecord r) {
        try {
            // A saved USD amount takes precedence over converting the LBP cost.
            if (r.getUsdAmount() != null && !r.getUsdAmount().isEmpty()) {
                return Double.parseDouble(MoneyFormat.strip(r.getUsdAmount()));
            }
            if (r.getYourCost() != null && !r.getYourCost().isEmpty()) {
                // The cost is parsed as a long and widened, so division is floating point; 900000
                // LBP at a rate of 90000 gives 10.0.
                double lbp = Long.parseLong(MoneyFormat.strip(r.getYourCost()));
                // A rate of zero or below falls back to the preferences default instead of
                // dividing by it.
                float rate = r.getExchangeRate() > 0 ? r.getExchangeRate() : PreferencesManager.DEFAULT_EXCHANGE_RATE;
                return lbp / rate;
            }
        } catch (NumberFormatException ignored) {}
        return 0;
    }

    /** Saved USD amount if present, otherwise the estimated USD value. */
    public static String mainUsdText(SavedFuelRecord r) {
        if (r.getUsdAmount() != null && !r.getUsdAmount().isEmpty()) {
            // The saved string is grouped as entered rather than parsed and reformatted through
            // usdText.
            return "$" + MoneyFormat.group(r.getUsdAmount());
        }
        return WalletAdapter.usdText(usdEquivalent(r));
    }

    /** LBP amount as secondary text, prefixed with "≈" when USD is the primary currency. */
    public static String secondaryLlText(SavedFuelRecord r) {
        if (r.getYourCost() == null || r.getYourCost().isEmpty()) return "";
        // "≈" appears only when the record's primary currency is USD and a USD amount is saved,
        // marking the LBP figure as secondary.
        boolean isUsdPrimary = "USD".equals(r.getPrimaryCurrency())
            && r.getUsdAmount() != null && !r.getUsdAmount().isEmpty();
        String prefix = isUsdPrimary ? "≈ " : "";
        return prefix + MoneyFormat.group(r.getYourCost()) + " " + AppLanguage.str(R.string.currency_lbp);
    }

    private void bindItem(ItemViewHolder h, final SavedFuelRecord r) {
        // Any type other than "car_fuel", including null, is shown as oil with the orange badge.
        boolean isCar = "car_fuel".equals(r.getType());
        boolean included = r.isIncluded();
        // Excluded records are dimmed to the same alpha as headers for uncounted vehicles.
        h.itemView.setAlpha(included ? 1.0f : 0.55f);

        // Type badge — orange for oil, blue for car fuel
        h.tvType.setText((isCar ? AppLanguage.str(R.string.fuel_type_fuel)
                                : AppLanguage.str(R.string.fuel_type_oil))
                         + (included ? "" : " 🚫"));
        h.tvType.setBackgroundTintList(ColorStateList.valueOf(
            ContextCompat.getColor(h.itemView.getContext(),
                isCar ? R.color.fuel_blue : R.color.fuel_orange)));

        h.tvVehicle.setText(r.getVehicleType());

        // USD (with date and liters) then the plain LBP amount as a secondary line.
        String litersPart = isCar
            ? " | " + AppLanguage.str(R.string.liters_value, String.format(Locale.US, "%.1f", r.getLitrCount()))
            : "";
        String dateInfo = " (" + AppDateFormat.display(r.getDate()) + ")";
        h.tvDetails.setText(mainUsdText(r) + dateInfo + litersPart);

        String llText = secondaryLlText(r);
        h.tvAmountSecondary.setText(llText);
        // The secondary line is hidden entirely when the record has no LBP cost, rather than shown
        // empty.
        h.tvAmountSecondary.setVisibility(llText.isEmpty() ? View.GONE : View.VISIBLE);

        // Tank price, followed by its date when one is stored
        String tankDateSuffix = "";
        if (r.getTankPriceDate() != null && !r.getTankPriceDate().isEmpty()) {
            // The date suffix is added only when the stored ISO date converts; otherwise the tank
            // price shows alone.
            String tankDisplay = AppDateFormat.fromIso(r.getTankPriceDate());
            if (tankDisplay != null) tankDateSuffix = " (" + tankDisplay + ")";
        }
        h.tvTankInfo.setText(
            AppLanguage.str(R.string.tank_price, MoneyFormat.group(r.getTankeCost()) + " " + AppLanguage.str(R.string.currency_lbp)) + tankDateSuffix);

        // Exchange rate — only show if positive
        if (r.getExchangeRate() > 0) {
            // The rate is rounded to whole units with %.0f before grouping, so 89500.0 becomes
            // 89500.
            h.tvRate.setText(AppLanguage.str(R.string.exchange_rate_value, MoneyFormat.group(String.format(Locale.US, "%.0f", r.getExchangeRate())) + " " + AppLanguage.str(R.string.currency_lbp)));
            h.tvRate.setVisibility(View.VISIBLE);
        } else {
            h.tvRate.setVisibility(View.GONE);
        }

        // Notes — only show if non-empty
        if (r.getNotes() != null && !r.getNotes().isEmpty()) {
            h.tvNotes.setText(r.getNotes());
            h.tvNotes.setVisibility(View.VISIBLE);
        } else {
            h.tvNotes.setVisibility(View.GONE);
        }

        // The lambda captures this bind's record, so a recycled row reports the record it
        // currently shows.
        h.itemView.setOnClickListener(v -> {
            if (recordClickListener != null) recordClickListener.onClick(r);
        });
    }

    @Override
    public int getItemCount() { return rows.size(); }

    // ─── Row types ─────────────────────────────────────────────────────────

    private static class Section {
        /**
         * The vehicle key shared by every record in the section; records keep their order from the
         * source list.
         */
        String vehicle;
        List<SavedFuelRecord> records = new ArrayList<>();
    }

    // ─── ViewHolders ───────────────────────────────────────────────────────

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views for a section header row, looked up once when the holder is created.
         */
        TextView tvIcon, tvVehicle, tvCount, tvTotal, tvChevron;
        HeaderViewHolder(@NonNull View v) {
            super(v);
            tvIcon    = v.findViewById(R.id.tvFuelHeaderIcon);
            tvVehicle = v.findViewById(R.id.tvFuelHeaderVehicle);
            tvCount   = v.findViewById(R.id.tvFuelHeaderCount);
            tvTotal   = v.findViewById(R.id.tvFuelHeaderTotal);
            tvChevron = v.findViewById(R.id.tvFuelHeaderChevron);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views for a single record row, looked up once so binds reuse them.
         */
        TextView tvVehicle, tvType, tvDetails, tvAmountSecondary, tvTankInfo, tvRate, tvNotes;
        ItemViewHolder(@NonNull View v) {
            super(v);
            tvVehicle   = v.findViewById(R.id.tvSavedVehicle);
            tvType      = v.findViewById(R.id.tvSavedType);
            tvDetails   = v.findViewById(R.id.tvSavedDetails);
            tvAmountSecondary = v.findViewById(R.id.tvSavedAmountSecondary);
            tvTankInfo  = v.findViewById(R.id.tvSavedTankInfo);
            tvRate      = v.findViewById(R.id.tvSavedRate);
            tvNotes     = v.findViewById(R.id.tvSavedNotes);
        }
    }
}
