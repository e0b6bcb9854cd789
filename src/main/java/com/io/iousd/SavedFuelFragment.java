/*
 * Shows saved fuel and oil purchases from PreferencesManager as a filtered list, with a
 * per-vehicle spending summary for a chosen date range, a six-month bar chart and a liters/price
 * calculator. Records are added, edited and deleted through dialogs. loadData reloads allRecords,
 * refreshes the range, rebuilds the vehicle filter chips, then calls updateSummary and
 * applyFilter; every chip, search or range change ends in applyFilter, which reads the shared
 * range millis, selection sets and search query. Saving a record also creates or updates a linked
 * wallet expense. Two guard flags, calcUpdating and usdAmountUpdating, stop paired text watchers
 * from rewriting each other in a loop.
 */
package com.io.iousd;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.io.iousd.adapter.SavedFuelAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.data.model.SavedFuelRecord;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.data.repository.DataRepository;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.IconPicker;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.TabHeader;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Most helpers call requireView or requireContext, so they assume the fragment is attached and its
 * view exists; the public entry points and the async callbacks check isAdded first for that
 * reason.
 */
public class SavedFuelFragment extends Fragment {

    /**
     * Decides what loadData does with the range: THIS_MONTH and ALL_TIME are recomputed from today
     * on every reload, while CUSTOM keeps whatever millis were stored by the picker or the
     * first-load fallback.
     */
    private enum SummaryRangeMode { THIS_MONTH, ALL_TIME, CUSTOM }

    private RecyclerView rvSaved;
    private SavedFuelAdapter adapter;
    /**
     * Kept in storage order as returned by loadRecords; positions in this list are passed to
     * PreferencesManager.deleteRecord and updateRecord, so it has to be reloaded after every write
     * before an index is taken from it again.
     */
    private ArrayList<SavedFuelRecord> allRecords;
    /**
     * Holds the keys "fuel" and/or "oil"; applyFilter maps the record types "car_fuel" and
     * "car_oil" onto them, and any other record type never matches.
     */
    private final Set<String> selectedTypeFilters = new HashSet<>();
    private Chip filterChipAll;
    private Chip filterChipFuel;
    private Chip filterChipOil;
    /**
     * Full-tank LBP price strings from the first entry of the last successful fetch; while they
     * are empty, the calculator watchers return without writing anything.
     */
    private String currentFuelPrice = "";
    private String currentGazPrice = "";
    /**
     * Copied into each new or edited fuel record as its tank price date, and shown next to the
     * price label.
     */
    private String currentFuelPriceDate = "";

    /**
     * A record passes the vehicle filter when its name is selected here or when it is missing from
     * knownVehicleNames, so vehicles without a chip are never hidden.
     */
    private final Set<String> selectedVehicleFilters = new HashSet<>();
    /**
     * Names that already had a chip on the last rebuild; setupVehicleFilterChips uses it to
     * auto-select only names that show up for the first time.
     */
    private final Set<String> knownVehicleNames = new HashSet<>();
    private String searchQuery = "";

    /**
     * UTC-midnight epoch millis of the first and last day of the range, both inclusive. They are
     * boxed Longs because the date-range picker works with Pair<Long, Long>. computeRangeKeys
     * unboxes them, so they must be set before any filter or summary runs.
     */
    private Long summaryFromMillis;
    private Long summaryToMillis;
    private SummaryRangeMode rangeMode = SummaryRangeMode.THIS_MONTH;

    // Calculator fields
    private TextInputEditText calcFuelLiters, calcFuelPrice, calcGazLiters, calcGazPrice;
    /**
     * Set while code writes into a liters or price field, so the linked watcher on the other field
     * returns at once instead of writing back.
     */
    private boolean calcUpdating = false;

    /**
     * Cleared by the first loadData, which is the only pass that can switch to the last-month
     * fallback range and force-select every filter.
     */
    private boolean isFirstLoad = true;
    /**
     * Exchange rate (LBP per USD) used by the open add/edit dialog: the record's own rate when
     * editing, the stored rate otherwise, or a value typed through the change-rate dialog.
     */
    private float currentDialogRate;
    /**
     * "LL" or "USD": whichever amount field the user typed in last, so reconvertAtCurrentRate
     * knows which side to keep.
     */
    private String currentPrimaryCurrency = "LL";
    /**
     * Same role as calcUpdating, for the LBP/USD field pair.
     */
    private boolean usdAmountUpdating = false;

    /**
     * When false, updateSummary hides the per-vehicle rows and the trend chart; the totals lines
     * stay visible.
     */
    private boolean summaryExpanded = false;

    /**
     * The add/edit dialog currently shown, if any, so that a new one replaces it and the host can
     * dismiss it.
     */
    private AlertDialog activeAddDialog;

    /**
     * Wallet category strings used by syncLinkedWalletRecord: this one for fuel records and the
     * next for oil records.
     */
    private static final String WALLET_CATEGORY_FUEL = "بنزين";
    private static final String WALLET_CATEGORY_OIL  = "زيت";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_saved_fuel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter and an empty list are created before anything else, so filter and summary
        // code that runs before the first loadData has a list to walk.
        adapter = new SavedFuelAdapter();
        allRecords = new ArrayList<>();

        rvSaved = view.findViewById(R.id.rvSaved);
        rvSaved.setLayoutManager(new LinearLayoutManager(getContext()));
        rvSaved.setAdapter(adapter);

        SwipeRefreshLayout swipeRefresh = view.findViewById(R.id.swipeRefreshFuel);
        // loadData runs synchronously on the main thread, so the refresh spinner can be stopped
        // right after it returns.
        swipeRefresh.setOnRefreshListener(() -> {
            loadData();
            swipeRefresh.setRefreshing(false);
        });

        adapter.setOnRecordClickListener(this::showRecordDetailDialog);
        // Passing a null chip and field makes the vehicle edit dialog change only the stored name,
        // icon and counted flag; there is no add dialog to update.
        adapter.setOnVehicleLongClickListener(vehicleType ->
                showVehicleEditDialog(vehicleType, null, null));

        // Collapse-all button — visible only while at least one row is expanded.
        ImageButton btnCollapseAll = view.findViewById(R.id.btnCollapseAllFuel);
        btnCollapseAll.setOnClickListener(v -> adapter.collapseAll());
        adapter.setOnExpandStateChangeListener(anyExpanded ->
                btnCollapseAll.setVisibility(anyExpanded ? View.VISIBLE : View.GONE));

        // Search
        android.widget.EditText etSearch = view.findViewById(R.id.etFuelSearch);
        etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                // The query is trimmed; an empty query matches every record.
                searchQuery = s.toString().trim();
                applyFilter();
            }
        });

        // Calculator & summary toggles
        setupCalculatorToggle(view);
        setupSummaryToggle(view);

        filterChipAll = view.findViewById(R.id.chipAll);
        filterChipFuel = view.findViewById(R.id.chipFuel);
        filterChipOil = view.findViewById(R.id.chipOil);

        // Both type filters start selected, and the chips are checked to match, so the first list
        // shows everything.
        selectedTypeFilters.add("fuel");
        selectedTypeFilters.add("oil");
        filterChipFuel.setChecked(true);
        filterChipOil.setChecked(true);

        // The new state comes from the set, not from the chip's own toggled state, and is then
        // pushed to the chip; the set stays the source of truth.
        filterChipFuel.setOnClickListener(v -> {
            boolean wasChecked = selectedTypeFilters.contains("fuel");
            filterChipFuel.setChecked(!wasChecked);
            if (!wasChecked) selectedTypeFilters.add("fuel"); else selectedTypeFilters.remove("fuel");
            syncFilterAllChip();
            applyFilter();
        });

        filterChipOil.setOnClickListener(v -> {
            boolean wasChecked = selectedTypeFilters.contains("oil");
            filterChipOil.setChecked(!wasChecked);
            if (!wasChecked) selectedTypeFilters.add("oil"); else selectedTypeFilters.remove("oil");
            syncFilterAllChip();
            applyFilter();
        });

        filterChipAll.setOnClickListener(v -> {
            // Acts as a toggle over everything: if all types and all vehicles in range are
            // selected it clears them all, otherwise it selects them all.
            boolean newState = !isEverythingSelected();
            setAllFiltersChecked(newState);
            applyFilter();
        });

        view.findViewById(R.id.fabAdd).setOnClickListener(v -> showAddDialog(null));

        // Must run before setupVehicleFilterChips and loadData, because they call
        // computeRangeKeys, which would throw on unboxing a null range.
        setRangeThisMonth();

        setupCalculator(view);
        setupVehicleFilterChips(view);
        setupSummaryDateRangeButton(view);
        // The price fetch is asynchronous and only fills the calculator when it returns; loadData
        // below runs at once with an empty price.
        loadCurrentFuelPrice();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also follows onViewCreated on the first show, so loadData runs twice then; the
        // rvSaved check skips calls made before the view is set up.
        if (!isAdded() || rvSaved == null) return;

        loadData();
        // Coming back to the screen resets every type and vehicle chip to selected, so choices
        // made before leaving are dropped.
        setAllFiltersChecked(true);
        applyFilter();
    }

    // Styled dialog title helper
    private void setRtlTitle(AlertDialog.Builder builder, String text) {
        // Builds a custom title view with START gravity and inherited layout direction, so the
        // title lines up with the app's text direction. The dp sizes are scaled by density; at
        // density 2.0 that gives 40 px side, 36 px top and 16 px bottom padding.
        android.widget.TextView title = new android.widget.TextView(requireContext());
        title.setText(text);
        title.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_primary));
        title.setTextSize(18f);
        title.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        title.setGravity(android.view.Gravity.START);
        title.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        int padV = (int) (18 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, padV, pad, (int) (8 * getResources().getDisplayMetrics().density));
        builder.setCustomTitle(title);
    }

    // =================== CALCULATOR TOGGLE ===================

    private void setupCalculatorToggle(View view) {
        CardView calculatorSection = view.findViewById(R.id.cardCalculator);
        ImageButton btnToggle = view.findViewById(R.id.btnToggleCalculator);
        ViewGroup root = (ViewGroup) calculatorSection.getParent();

        btnToggle.setOnClickListener(v -> {
            // The transition has to start before the visibility change so the change is animated;
            // calling it afterwards would make the card jump.
            TransitionManager.beginDelayedTransition(root, new AutoTransition());
            boolean isVisible = calculatorSection.getVisibility() == View.VISIBLE;
            calculatorSection.setVisibility(isVisible ? View.GONE : View.VISIBLE);
            // The header button's on state shows the new visibility, which is the inverse of the
            // visibility read before the change.
            TabHeader.setOn(btnToggle, !isVisible, R.color.header_my_fuel_accent);
        });
    }

    private void setupSummaryToggle(View view) {
        ImageButton btnToggle = view.findViewById(R.id.btnToggleSummary);
        // Uses the calculator card's parent as the transition root, so the summary expanding and
        // collapsing animates inside the same container.
        ViewGroup root = (ViewGroup) view.findViewById(R.id.cardCalculator).getParent();

        btnToggle.setOnClickListener(v -> {
            TransitionManager.beginDelayedTransition(root, new AutoTransition());
            summaryExpanded = !summaryExpanded;
            TabHeader.setOn(btnToggle, summaryExpanded, R.color.header_my_fuel_accent);
            // updateSummary reads summaryExpanded to show or hide the vehicle rows and the chart,
            // so the flag must be flipped first.
            updateSummary();
        });
    }

    // =================== CALCULATOR ===================

    private void setupCalculator(View view) {
        calcFuelLiters = view.findViewById(R.id.calcFuelLiters);
        calcFuelPrice = view.findViewById(R.id.calcFuelPrice);
        calcGazLiters = view.findViewById(R.id.calcGazLiters);
        calcGazPrice = view.findViewById(R.id.calcGazPrice);

        // Each field selects its whole text on focus; the selectAll is posted so it runs after the
        // focus event has been handled.
        selectAllOnFocus(calcFuelLiters);
        selectAllOnFocus(calcFuelPrice);
        selectAllOnFocus(calcGazLiters);
        selectAllOnFocus(calcGazPrice);

        // Group thousands in the price fields while typing.
        calcFuelPrice.addTextChangedListener(new ThousandsSeparatorTextWatcher(calcFuelPrice));
        calcGazPrice.addTextChangedListener(new ThousandsSeparatorTextWatcher(calcGazPrice));

        // 20L tank for fuel, 10L for propane (gaz) — two-way link:
        // editing liters fills the price, editing the price back-calculates the
        // (fractional) number of liters.
        linkLitersAndPrice(calcFuelLiters, calcFuelPrice, () -> currentFuelPrice, 20f);
        // Gaz example: a 10 L tank price of 500000 gives 50000 per liter, so 3 liters fill the
        // price field with 150000, and typing 100000 as the price gives 2.00 liters.
        linkLitersAndPrice(calcGazLiters, calcGazPrice, () -> currentGazPrice, 10f);
    }

    private void selectAllOnFocus(TextInputEditText field) {
        field.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                field.post(field::selectAll);
            }
        });
    }

    /**
     * Keeps a liters field and a price field (LBP) in two-way sync for a given
     * tank. {@code tankPriceSupplier} provides the current full-tank price for
     * that fuel type; {@code tankSizeLiters} is that tank's capacity (20L for
     * fuel, 10L for gaz).
     */
    private void linkLitersAndPrice(EditText litersField, EditText priceField,
                                     PriceSupplier tankPriceSupplier, float tankSizeLiters) {
        // Liters to price: the tank price is stripped of grouping and divided by the tank size.
        // With 1000000 for 20 L, that is 50000 per liter, and 15 liters give 750000. The liters
        // text is parsed as it is, so input such as "1,5" throws and is ignored.
        litersField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                // Returns when the other watcher is writing this field; without it each setText
                // would run the opposite watcher and the two would rewrite each other.
                if (calcUpdating) return;
                String tankPriceStr = tankPriceSupplier.get();
                // Nothing happens before a tank price has been loaded or while the field is empty,
                // so clearing a field leaves its partner as it is.
                if (tankPriceStr == null || tankPriceStr.isEmpty() || s.toString().isEmpty()) return;
                try {
                    float pricePerLiter = Float.parseFloat(MoneyFormat.strip(tankPriceStr)) / tankSizeLiters;
                    float liters = Float.parseFloat(s.toString());
                    calcUpdating = true;
                    // Locale.US and %.0f give plain ASCII digits with no decimal part, which the
                    // thousands watcher on the price field can then group.
                    priceField.setText(String.format(Locale.US, "%.0f", liters * pricePerLiter));
                    calcUpdating = false;
                } catch (NumberFormatException e) {
                    // Parsing fails before the flag is set, so this reset only makes sure a failed
                    // edit never leaves the flag stuck on.
                    calcUpdating = false;
                }
            }
        });

        // Price to liters: 750,000 stripped to 750000, divided by 50000 per liter, gives "15.00"
        // liters with two decimals.
        priceField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                if (calcUpdating) return;
                String tankPriceStr = tankPriceSupplier.get();
                if (tankPriceStr == null || tankPriceStr.isEmpty() || s.toString().isEmpty()) return;
                try {
                    float pricePerLiter = Float.parseFloat(MoneyFormat.strip(tankPriceStr)) / tankSizeLiters;
                    // A zero or negative tank price would make the division give Infinity or NaN,
                    // so nothing is written.
                    if (pricePerLiter <= 0) return;
                    float price = Float.parseFloat(MoneyFormat.strip(s.toString()));
                    calcUpdating = true;
                    litersField.setText(String.format(Locale.US, "%.2f", price / pricePerLiter));
                    calcUpdating = false;
                } catch (NumberFormatException e) {
                    calcUpdating = false;
                }
            }
        });
    }

    /** Supplies the current full-tank LBP price for a fuel type. */
    private interface PriceSupplier {
        String get();
    }

    private void loadCurrentFuelPrice() {
        loadCurrentFuelPrice(null);
    }

    /**
     * Fetches prices, stores the first list entry's 95 price, gaz price and date, and fills the
     * calculator price fields. onLoaded runs after both success and failure, but only while the
     * fragment is attached. On failure or an empty list the stored prices stay as they were.
     */
    private void loadCurrentFuelPrice(Runnable onLoaded) {
        DataRepository repo = new DataRepository();
        repo.getFuelPrices(new DataRepository.DataCallback<java.util.List<FuelPrice>>() {
            @Override
            public void onSuccess(java.util.List<FuelPrice> data) {
                // Only touch the fragment's views if it's still attached.
                if (isAdded() && data != null && !data.isEmpty()) {
                    currentFuelPrice = data.get(0).getPrice95();
                    currentGazPrice = data.get(0).getGaz();
                    currentFuelPriceDate = data.get(0).getFuelDate();

                    // The flag stays set while the price fields are filled, so their watchers do
                    // not compute liters; the liters fields keep their current values.
                    calcUpdating = true;
                    if (currentFuelPrice != null && !currentFuelPrice.isEmpty()) {
                        try {
                            // Divided by 20 and multiplied by 20 again, so the field shows the
                            // full-tank price itself: "1000000" gives 50000 per liter and then
                            // "1000000". This parse skips MoneyFormat.strip, so a grouped string
                            // throws and the field is left unchanged.
                            float pricePerLiter = Float.parseFloat(currentFuelPrice) / 20f;
                            calcFuelPrice.setText(String.format(Locale.US, "%.0f", pricePerLiter * 20f));
                        } catch (NumberFormatException ignored) {}
                    }
                    if (currentGazPrice != null && !currentGazPrice.isEmpty()) {
                        try {
                            float pricePerLiter = Float.parseFloat(currentGazPrice) / 10f;
                            calcGazPrice.setText(String.format(Locale.US, "%.0f", pricePerLiter * 10f));
                        } catch (NumberFormatException ignored) {}
                    }
                    calcUpdating = false;
                }
                // Runs even when the data was null or empty, so callers always get their callback
                // while attached.
                if (onLoaded != null && isAdded()) onLoaded.run();
            }
            @Override
            public void onFailure(String error) {
                if (onLoaded != null && isAdded()) onLoaded.run();
            }
        });
    }

    // =================== DATA LOADING ===================

    private void loadData() {
        // Called from dialog callbacks and swipe refresh that can outlive the view; requireContext
        // and requireView below need an attached fragment.
        if (!isAdded()) return;

        allRecords = PreferencesManager.loadRecords(requireContext());
        // Refreshes the automatic ranges so the end tracks today and ALL_TIME tracks the earliest
        // record; a CUSTOM range is left alone.
        if (rangeMode == SummaryRangeMode.THIS_MONTH) {
            setRangeThisMonth();
        } else if (rangeMode == SummaryRangeMode.ALL_TIME) {
            setRangeAllTime();
        }

        // On the very first load, if the current range has no records yet
        // (common right at the start of a new month), show "last month till
        // today" instead so the user sees useful data.
        if (isFirstLoad) {
            // Runs only once, because isFirstLoad is cleared below; a CUSTOM range set here
            // survives later reloads since CUSTOM is never recomputed.
            if (!hasAnyRecordInCurrentRange()) {
                setRangeLastMonthTillToday();
            }
        }

        // The vehicle chips are rebuilt before setAllFiltersChecked, so the chips that method
        // checks already exist for the current range.
        setupVehicleFilterChips(requireView());
        if (isFirstLoad) {
            isFirstLoad = false;
            setAllFiltersChecked(true);
        }
        // The summary and the list both read the same range keys; the summary also restyles the
        // range buttons.
        updateSummary();
        applyFilter();
    }

    /** Returns {fromKey, toKey} as day keys (see {@link #dayKey}). */
    private int[] computeRangeKeys() {
        // Reads the range millis in UTC, where they are midnights, to get the calendar dates; for
        // example, zero-based month 2, day 5 of year Y gives key Y*10000 + 205.
        int[] fromYmd = ymdFromUtcMillis(summaryFromMillis);
        int[] toYmd = ymdFromUtcMillis(summaryToMillis);
        int fromKey = dayKey(fromYmd[0], fromYmd[1], fromYmd[2]);
        int toKey = dayKey(toYmd[0], toYmd[1], toYmd[2]);
        return new int[]{fromKey, toKey};
    }

    /**
     * clear() zeroes every field including milliseconds, so the result is exactly midnight UTC of
     * that calendar date, the same form the Material date pickers use for selections.
     */
    private static long utcMillisForYmd(int year, int monthZeroBased, int day) {
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(year, monthZeroBased, day, 0, 0, 0);
        return utc.getTimeInMillis();
    }

    /** THIS_MONTH: calendar month 1st -> today. */
    private void setRangeThisMonth() {
        // Today's date is read in the device zone and stored as UTC midnight of that date, so it
        // labels a calendar day rather than an instant.
        java.util.Calendar now = java.util.Calendar.getInstance();

        summaryFromMillis = utcMillisForYmd(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), 1);
        summaryToMillis = utcMillisForYmd(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH));
        rangeMode = SummaryRangeMode.THIS_MONTH;
    }

    /** ALL_TIME: from the earliest stored record's date up to today. */
    private void setRangeAllTime() {
        java.util.Calendar today = java.util.Calendar.getInstance();
        long todayStart = utcMillisForYmd(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH), today.get(java.util.Calendar.DAY_OF_MONTH));

        // With no records, or none with a parseable date, the range is just today; records dated
        // after today do not move the end.
        long earliest = todayStart;
        for (com.io.iousd.data.model.SavedFuelRecord r : allRecords) {
            java.util.Date d = com.io.iousd.util.AppDateFormat.parse(r.getDate());
            if (d == null) continue;
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(d);
            // Each record's local date is turned into UTC midnight so it compares directly with
            // todayStart.
            long dayStart = utcMillisForYmd(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
            if (dayStart < earliest) earliest = dayStart;
        }

        summaryFromMillis = earliest;
        summaryToMillis = todayStart;
        rangeMode = SummaryRangeMode.ALL_TIME;
    }

    /** CUSTOM: last month, 1st day of that month -> today (auto-fallback). */
    private void setRangeLastMonthTillToday() {
        java.util.Calendar now = java.util.Calendar.getInstance();

        int lastMonthYear = now.get(java.util.Calendar.YEAR);
        int lastMonth = now.get(java.util.Calendar.MONTH) - 1;
        // In January, MONTH is 0, so "last month" wraps to 11 of the previous year; the range then
        // starts on December 1 of that year.
        if (lastMonth < 0) {
            lastMonth = 11;
            lastMonthYear--;
        }

        summaryFromMillis = utcMillisForYmd(lastMonthYear, lastMonth, 1);
        summaryToMillis = utcMillisForYmd(now.get(java.util.Calendar.YEAR), now.get(java.util.Calendar.MONTH), now.get(java.util.Calendar.DAY_OF_MONTH));
        // Marked CUSTOM so the next loadData keeps this range instead of resetting it to this
        // month.
        rangeMode = SummaryRangeMode.CUSTOM;
    }

    /** Whether any stored record falls inside the current summaryFromMillis..summaryToMillis window. */
    private boolean hasAnyRecordInCurrentRange() {
        // No records counts as an empty range, which makes the first load fall back to the
        // last-month range.
        if (allRecords == null || allRecords.isEmpty()) return false;

        int[] keys = computeRangeKeys();
        int fromKey = keys[0];
        int toKey = keys[1];

        for (com.io.iousd.data.model.SavedFuelRecord r : allRecords) {
            java.util.Date d = com.io.iousd.util.AppDateFormat.parse(r.getDate());
            if (d == null) continue;
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(d);
            // Record dates are keyed from local calendar fields and range dates from UTC fields of
            // midnight millis; both are plain calendar-date labels, so they compare directly.
            int recKey = dayKey(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
            if (recKey >= fromKey && recKey <= toKey) return true;
        }
        return false;
    }

    /** Called whenever the date range changes (any of the 3 range buttons). */
    private void onDateRangeChanged() {
        // The vehicle chips list only vehicles with records in the range, so a new range needs a
        // rebuild before the summary and list are refreshed.
        setupVehicleFilterChips(requireView());  // rebuild vehicle list for new range
        updateSummary();
        applyFilter();
    }

    /** Highlights the active one among the 3 date-range buttons. */
    private void updateRangeButtonStyles() {
        if (!isAdded()) return;
        // The buttons are looked up again on each call because this can run from paths that do not
        // hold references to them.
        TextView btnRangeThisMonth = requireView().findViewById(R.id.btnRangeThisMonth);
        TextView btnRangeAll = requireView().findViewById(R.id.btnRangeAll);
        TextView btnRangeCustom = requireView().findViewById(R.id.btnSummaryDateRange);

        setRangeButtonActive(btnRangeThisMonth, rangeMode == SummaryRangeMode.THIS_MONTH);
        setRangeButtonActive(btnRangeAll, rangeMode == SummaryRangeMode.ALL_TIME);
        setRangeButtonActive(btnRangeCustom, rangeMode == SummaryRangeMode.CUSTOM);
    }

    /**
     * The active button gets the filled background and white text; the others get the plain
     * background and primary_dark text.
     */
    private void setRangeButtonActive(TextView btn, boolean active) {
        btn.setBackgroundResource(
                active ? R.drawable.bg_rect_summary_button_active : R.drawable.bg_rect_summary_button);
        btn.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(),
                active ? R.color.white : R.color.primary_dark));
    }

    // =================== FILTERING ===================

    /** Returns vehicle names for records inside the current date range only. */
    private ArrayList<String> getAllVehicleNames() {
        int[] keys = computeRangeKeys();
        int fromKey = keys[0];
        int toKey = keys[1];

        // A LinkedHashSet drops duplicate names but keeps the order of first appearance in
        // allRecords, which becomes the chip order. Null and empty names are left out.
        java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
        if (allRecords == null) return new ArrayList<>(seen);

        for (com.io.iousd.data.model.SavedFuelRecord r : allRecords) {
            java.util.Date d = com.io.iousd.util.AppDateFormat.parse(r.getDate());
            if (d == null) continue;
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(d);
            int recKey = dayKey(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
            if (recKey >= fromKey && recKey <= toKey) {
                String v = r.getVehicleType();
                if (v != null && !v.isEmpty()) seen.add(v);
            }
        }
        return new ArrayList<>(seen);
    }

    /**
     * Lowercases both sides with Locale.ROOT so matching does not depend on the device locale's
     * case rules; a null value never matches, and query must not be null.
     */
    private static boolean containsIgnoreCase(String value, String query) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }

    /** Sortable day key: year * 10000 + zero-based month * 100 + day of month. */
    private static int dayKey(int year, int monthZeroBased, int dayOfMonth) {
        // The month takes at most 1100 and the day at most 31, so the lower part stays under 10000
        // and keys sort like dates: the last day of year Y is Y*10000+1131, below (Y+1)*10000+1
        // for the next day.
        return year * 10000 + monthZeroBased * 100 + dayOfMonth;
    }

    private void applyFilter() {
        int[] keys = computeRangeKeys();
        int fromKey = keys[0];
        int toKey = keys[1];

        ArrayList<SavedFuelRecord> filtered = new ArrayList<>();
        // Walks storage from the end; the stable sort below keeps that order among records with
        // the same date, so the later stored one comes first.
        for (int i = allRecords.size() - 1; i >= 0; i--) {
            SavedFuelRecord record = allRecords.get(i);
            java.util.Date parsed = com.io.iousd.util.AppDateFormat.parse(record.getDate());
            // Records whose date does not parse are never shown in the list.
            if (parsed == null) continue;
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTime(parsed);
            int recKey = dayKey(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
            if (recKey < fromKey || recKey > toKey) continue;

            boolean typeMatch = ("car_fuel".equals(record.getType()) && selectedTypeFilters.contains("fuel"))
                    || ("car_oil".equals(record.getType()) && selectedTypeFilters.contains("oil"));

            // Records whose vehicle has no chip, such as a null or empty name, pass this test, so
            // deselecting vehicles never hides them.
            boolean vehicleMatch = selectedVehicleFilters.contains(record.getVehicleType())
                    || !knownVehicleNames.contains(record.getVehicleType());

            // An empty query lets every record through; otherwise the text must appear in the
            // vehicle name or the notes, ignoring case.
            boolean searchMatch = searchQuery.isEmpty()
                    || containsIgnoreCase(record.getVehicleType(), searchQuery)
                    || containsIgnoreCase(record.getNotes(), searchQuery);

            if (typeMatch && vehicleMatch && searchMatch) {
                filtered.add(record);
            }
        }

        // Newest first, independent of storage order; unparseable dates go last.
        filtered.sort((a, b) -> {
            java.util.Date da = com.io.iousd.util.AppDateFormat.parse(a.getDate());
            java.util.Date db = com.io.iousd.util.AppDateFormat.parse(b.getDate());
            if (da == null && db == null) return 0;
            if (da == null) return 1;
            if (db == null) return -1;
            return db.compareTo(da);
        });

        adapter.setData(filtered);
        // A layout pass is requested on the next frame, and skipped if the fragment has been
        // detached in the meantime.
        rvSaved.post(() -> { if (isAdded()) rvSaved.requestLayout(); });
    }

    private boolean isEverythingSelected() {
        // Only vehicles inside the current range count; with none in range, having both types
        // selected is enough to count as everything.
        if (!selectedTypeFilters.contains("fuel") || !selectedTypeFilters.contains("oil")) return false;
        for (String name : getAllVehicleNames()) {
            if (!selectedVehicleFilters.contains(name)) return false;
        }
        return true;
    }

    private void syncFilterAllChip() {
        filterChipAll.setChecked(isEverythingSelected());
    }

    private void setAllFiltersChecked(boolean checked) {
        // Clears the selections first, so passing false leaves both the type and vehicle sets
        // empty and the list shows only records without a vehicle chip.
        selectedTypeFilters.clear();
        if (checked) {
            selectedTypeFilters.add("fuel");
            selectedTypeFilters.add("oil");
        }
        filterChipFuel.setChecked(checked);
        filterChipOil.setChecked(checked);

        ArrayList<String> names = getAllVehicleNames();
        selectedVehicleFilters.clear();
        if (checked) selectedVehicleFilters.addAll(names);
        // Checks every chip in the group directly, since the chip listeners only run on clicks and
        // would not update on their own.
        ChipGroup cg = requireView().findViewById(R.id.vehicleFilterChipGroup);
        for (int i = 0; i < cg.getChildCount(); i++) {
            View child = cg.getChildAt(i);
            if (child instanceof com.google.android.material.chip.Chip) {
                ((com.google.android.material.chip.Chip) child).setChecked(checked);
            }
        }
        filterChipAll.setChecked(checked);
    }

    /**
     * Rebuilds the vehicle chips for the current range. Names seen for the first time are
     * selected, then both sets are cut to the current names. For example, with known {A,B} and
     * selected {A}, a range giving {B,C} leaves selected {C} and known {B,C}. A name that leaves
     * the range is forgotten, so it comes back selected.
     */
    private void setupVehicleFilterChips(View view) {
        ChipGroup vehicleGroup = view.findViewById(R.id.vehicleFilterChipGroup);
        vehicleGroup.removeAllViews();

        ArrayList<String> vehicles = getAllVehicleNames();

        for (String v : vehicles) {
            if (!knownVehicleNames.contains(v)) {
                selectedVehicleFilters.add(v);
            }
        }

        knownVehicleNames.addAll(vehicles);
        selectedVehicleFilters.retainAll(vehicles);
        knownVehicleNames.retainAll(vehicles);

        LayoutInflater inflater = LayoutInflater.from(requireContext());

        for (String v : vehicles) {
            com.google.android.material.chip.Chip chip = (com.google.android.material.chip.Chip)
                    inflater.inflate(R.layout.item_vehicle_chip, vehicleGroup, false);
            chip.setText(v);
            // Filter-chip styling is applied explicitly so checked and
            // unchecked chips are clearly distinguishable.
            chip.setChipBackgroundColorResource(R.color.chip_choice_background_filter);
            chip.setTextColor(androidx.core.content.ContextCompat.getColorStateList(requireContext(), R.color.chip_choice_text_filter));
            chip.setChipStrokeColorResource(R.color.chip_choice_stroke_filter);
            // Stroke width of 1 dp converted to pixels, such as 3 px at density 3.0.
            chip.setChipStrokeWidth(1 * requireContext().getResources().getDisplayMetrics().density);
            chip.setCheckedIconVisible(false);
            chip.setChecked(selectedVehicleFilters.contains(v));
            // Same pattern as the type chips: the selection set decides the new state and the chip
            // is set to match.
            chip.setOnClickListener(x -> {
                boolean wasChecked = selectedVehicleFilters.contains(v);
                chip.setChecked(!wasChecked);
                if (!wasChecked) selectedVehicleFilters.add(v);
                else selectedVehicleFilters.remove(v);
                syncFilterAllChip();
                applyFilter();
            });
            vehicleGroup.addView(chip);
        }

        // Skipped when the All chip has not been looked up yet.
        if (filterChipAll != null) syncFilterAllChip();
    }

    private void setupSummaryDateRangeButton(View view) {
        TextView btnRangeThisMonth = view.findViewById(R.id.btnRangeThisMonth);
        TextView btnRangeAll = view.findViewById(R.id.btnRangeAll);
        TextView btnRangeCustom = view.findViewById(R.id.btnSummaryDateRange);

        // Both preset buttons recompute the range from today and then rebuild chips, summary and
        // list through onDateRangeChanged.
        btnRangeThisMonth.setOnClickListener(v -> {
            setRangeThisMonth();
            onDateRangeChanged();
        });

        btnRangeAll.setOnClickListener(v -> {
            setRangeAllTime();
            onDateRangeChanged();
        });

        btnRangeCustom.setOnClickListener(v -> {
            com.google.android.material.datepicker.MaterialDatePicker.Builder<androidx.core.util.Pair<Long, Long>> builder =
                    com.google.android.material.datepicker.MaterialDatePicker.Builder.dateRangePicker();
            builder.setTitleText(AppLanguage.str(R.string.choose_period));
            // Opens the picker on the current range; its selection comes back as UTC-midnight
            // millis, which computeRangeKeys reads in UTC.
            builder.setSelection(new androidx.core.util.Pair<>(summaryFromMillis, summaryToMillis));
            com.google.android.material.datepicker.MaterialDatePicker<androidx.core.util.Pair<Long, Long>> picker = builder.build();
            picker.addOnPositiveButtonClickListener(selection -> {
                summaryFromMillis = selection.first;
                summaryToMillis = selection.second;
                rangeMode = SummaryRangeMode.CUSTOM;
                onDateRangeChanged();
            });
            picker.show(getParentFragmentManager(), "summary_date_range");
        });
    }

    // =================== SUMMARY ===================

    /** Returns {year, monthZeroBased, dayOfMonth} for a UTC-midnight epoch millis value. */
    private static int[] ymdFromUtcMillis(long utcMillis) {
        // Reading the fields in UTC returns the calendar date that the midnight millis labels,
        // whatever the device zone is.
        java.util.Calendar utc = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(utcMillis);
        return new int[]{
                utc.get(java.util.Calendar.YEAR),
                utc.get(java.util.Calendar.MONTH),
                utc.get(java.util.Calendar.DAY_OF_MONTH)
        };
    }

    private void updateSummary() {
        if (!isAdded()) return;

        LinearLayout summaryContainer = getView().findViewById(R.id.summaryContentContainer);
        TextView tvSummaryTitle = getView().findViewById(R.id.tvSummaryTitle);

        String rangeText;
        int[] computedKeys = computeRangeKeys();
        int fromKey = computedKeys[0];
        int toKey = computedKeys[1];

        // THIS_MONTH and ALL_TIME use fixed titles; CUSTOM shows both end dates, rebuilt as local
        // calendars so AppDateFormat formats the same calendar days.
        switch (rangeMode) {
            case ALL_TIME:
                rangeText = AppLanguage.str(R.string.summary_all);
                break;
            case CUSTOM: {
                int[] fromYmd = ymdFromUtcMillis(summaryFromMillis);
                int[] toYmd = ymdFromUtcMillis(summaryToMillis);
                java.util.Calendar fc = java.util.Calendar.getInstance();
                fc.set(fromYmd[0], fromYmd[1], fromYmd[2]);
                java.util.Calendar tc = java.util.Calendar.getInstance();
                tc.set(toYmd[0], toYmd[1], toYmd[2]);
                rangeText = AppLanguage.str(R.string.summary_range, com.io.iousd.util.AppDateFormat.format(fc.getTime()), com.io.iousd.util.AppDateFormat.format(tc.getTime()));
                break;
            }
            case THIS_MONTH:
            default:
                rangeText = AppLanguage.str(R.string.fragment_saved_fuel_tv_summary_title);
                break;
        }
        tvSummaryTitle.setText(rangeText);
        updateRangeButtonStyles();

        // vehicle -> [fuelLiters, fuelLL, oilLL, fuelUsd, oilUsd, fuelEquivUsd, oilEquivUsd]
        LinkedHashMap<String, float[]> vehicleSummary = new LinkedHashMap<>();

        float totalFuelLL = 0, totalOilLL = 0, totalLiters = 0;
        float totalFuelEquivUsd = 0, totalOilEquivUsd = 0;

        for (SavedFuelRecord record : allRecords) {
            // Records marked as not counted are left out of every total and vehicle row.
            if (!record.isIncluded()) continue;
            try {
                java.util.Date parsed = com.io.iousd.util.AppDateFormat.parse(record.getDate());
                if (parsed == null) continue;
                java.util.Calendar c = java.util.Calendar.getInstance();
                c.setTime(parsed);
                int recKey = dayKey(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
                if (recKey < fromKey || recKey > toKey) continue;

                String v = record.getVehicleType();
                // Records without a vehicle name are skipped before any totals are added, so they
                // count in neither the per-vehicle rows nor the overall totals.
                if (v == null || v.isEmpty()) continue;

                float[] sums = vehicleSummary.get(v);
                if (sums == null) { sums = new float[7]; vehicleSummary.put(v, sums); }

                // Only commas are removed before Long.parseLong. Any other non-digit, or a null
                // cost, throws, and the catch below drops the whole record from the summary.
                String costStr = record.getYourCost().replace(",", "");
                float equivUsd = 0;
                float recUsd = 0;
                if (record.getUsdAmount() != null && !record.getUsdAmount().isEmpty()) {
                    recUsd = Float.parseFloat(MoneyFormat.strip(record.getUsdAmount()));
                }
                long amountLL = Long.parseLong(costStr);
                // Uses the recorded USD amount when it is positive, otherwise converts the LBP
                // amount at the record's rate or the stored rate.
                equivUsd = usdEquivalent(record, amountLL, recUsd);

                // Only the two known types add to the sums; a record of another type still creates
                // a zero entry, which the row loop skips.
                if ("car_fuel".equals(record.getType())) {
                    sums[0] += record.getLitrCount();
                    sums[1] += (float) amountLL;
                    sums[3] += recUsd;
                    sums[5] += equivUsd;
                    totalLiters += record.getLitrCount();
                    totalFuelLL += (float) amountLL;
                    totalFuelEquivUsd += equivUsd;
                } else if ("car_oil".equals(record.getType())) {
                    sums[2] += (float) amountLL;
                    sums[4] += recUsd;
                    sums[6] += equivUsd;
                    totalOilLL += (float) amountLL;
                    totalOilEquivUsd += equivUsd;
                }
            } catch (Exception ignored) {}
        }

        TextView tvFuelTotal = getView().findViewById(R.id.tvFuelTotal);
        TextView tvOilTotal = getView().findViewById(R.id.tvOilTotal);

        setSummaryMoney(tvFuelTotal, totalFuelEquivUsd, totalFuelLL, totalLiters);
        // A negative liters value tells setSummaryMoney to leave the liters part out for oil.
        setSummaryMoney(tvOilTotal, totalOilEquivUsd, totalOilLL, -1);

        summaryContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        boolean hasAny = false;

        for (Map.Entry<String, float[]> entry : vehicleSummary.entrySet()) {
            float[] sums = entry.getValue();
            // A vehicle is shown only if it has a positive LBP total for fuel or for oil; USD-only
            // sums do not qualify.
            if (sums[1] <= 0 && sums[2] <= 0) continue;
            hasAny = true;

            View row = inflater.inflate(R.layout.item_summary_vehicle, summaryContainer, false);

            TextView tvIcon = row.findViewById(R.id.tvSummaryVehicleIcon);
            TextView tvName = row.findViewById(R.id.tvSummaryVehicleName);
            View rowFuel = row.findViewById(R.id.rowSummaryFuel);
            View rowOil = row.findViewById(R.id.rowSummaryOil);
            TextView tvFuelValue = row.findViewById(R.id.tvSummaryFuelValue);
            TextView tvOilValue = row.findViewById(R.id.tvSummaryOilValue);

            tvName.setText(entry.getKey());
            tvIcon.setText(vehicleIcon(entry.getKey()));

            if (sums[1] > 0) {
                rowFuel.setVisibility(View.VISIBLE);
                setSummaryMoney(tvFuelValue, sums[5], sums[1], sums[0]);
            } else {
                rowFuel.setVisibility(View.GONE);
            }

            if (sums[2] > 0) {
                rowOil.setVisibility(View.VISIBLE);
                setSummaryMoney(tvOilValue, sums[6], sums[2], -1);
            } else {
                rowOil.setVisibility(View.GONE);
            }

            summaryContainer.addView(row);
        }

        // The vehicle rows need both at least one row and the expanded state; the totals lines
        // above are always visible.
        summaryContainer.setVisibility(hasAny && summaryExpanded ? View.VISIBLE : View.GONE);

        View fuelTrendContainer = getView().findViewById(R.id.fuelTrendContainer);
        fuelTrendContainer.setVisibility(summaryExpanded ? View.VISIBLE : View.GONE);
        // The chart covers a fixed six-month window and ignores the summary range, so it is
        // rebuilt on every summary update.
        updateMonthlyTrendChart();
    }

    private void updateMonthlyTrendChart() {
        if (!isAdded()) return;
        com.github.mikephil.charting.charts.BarChart chart = requireView().findViewById(R.id.chartFuelTrend);

        // Fixed last-6-months buckets, oldest -> current, anchored to today.
        final long[] monthTotals = new long[6];
        final int[] monthKeys = new int[6];
        final ArrayList<String> monthLabels = new ArrayList<>();

        {
            // Starts five months back and moves to day 1 before stepping, so month steps are never
            // affected by short months. Keys are year*12 + month: with current zero-based month 1
            // of year Y, the keys run from (Y-1)*12+8 to Y*12+1.
            java.util.Calendar cursor = java.util.Calendar.getInstance();
            cursor.add(java.util.Calendar.MONTH, -5);
            cursor.set(java.util.Calendar.DAY_OF_MONTH, 1);
            for (int i = 0; i < 6; i++) {
                monthKeys[i] = cursor.get(java.util.Calendar.YEAR) * 12 + cursor.get(java.util.Calendar.MONTH);
                monthLabels.add(com.io.iousd.util.AppDateFormat.monthLabel(cursor));
                cursor.add(java.util.Calendar.MONTH, 1);
            }
        }

        for (SavedFuelRecord record : allRecords) {
            if (!record.isIncluded()) continue;
            // Only the counted flag applies here; type and vehicle filters are ignored, and each
            // bar sums raw LBP costs rather than USD.
            addToMonthBucket(monthTotals, monthKeys, record.getDate(), record.getYourCost());
        }

        ArrayList<com.github.mikephil.charting.data.BarEntry> entries = new ArrayList<>();
        // Bar x positions are the bucket indexes 0 to 5, which the label formatter maps back to
        // month labels.
        for (int i = 0; i < 6; i++) entries.add(new com.github.mikephil.charting.data.BarEntry(i, (float) monthTotals[i]));

        com.github.mikephil.charting.data.BarDataSet dataSet =
                new com.github.mikephil.charting.data.BarDataSet(entries, AppLanguage.str(R.string.monthly_spending));
        dataSet.setColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.fuel_blue));
        dataSet.setDrawValues(false);

        // 0.6 bar width on a 1.0 interval leaves a constant 0.4 gap between bars.
        com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(dataSet);
        barData.setBarWidth(0.6f);
        chart.setData(barData);
        chart.getDescription().setEnabled(false);
        chart.getLegend().setEnabled(false);
        chart.setTouchEnabled(false);

        // Explicit -0.5..5.5 axis range instead of fitBars keeps both outer
        // margins equal.
        chart.setFitBars(false);
        chart.getAxisRight().setEnabled(false);
        chart.getAxisLeft().setTextColor(0xFF666666);
        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisMinimum(-0.5f);
        xAxis.setAxisMaximum(5.5f);
        xAxis.setGranularity(1f);
        xAxis.setGranularityEnabled(true);
        xAxis.setCenterAxisLabels(false);
        xAxis.setTextColor(0xFF666666);
        xAxis.setTextSize(9.5f);
        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Labels are looked up by the rounded x value; anything outside 0 to 5 gets an
                // empty label.
                int idx = Math.round(value);
                return idx >= 0 && idx < monthLabels.size() ? monthLabels.get(idx) : "";
            }
        });
        chart.invalidate();
    }

    /**
     * Adds a record's LBP cost to the bucket whose year*12+month key matches its date. Dates
     * outside the six months, or that do not parse, add nothing. A null or empty cost counts as 0,
     * and a cost that still fails to parse after MoneyFormat.strip is skipped.
     */
    private static void addToMonthBucket(long[] buckets, int[] monthKeys,
                                          String dateStr, String costStr) {
        java.util.Date parsed = com.io.iousd.util.AppDateFormat.parse(dateStr);
        if (parsed == null) return;
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(parsed);
        int key = c.get(java.util.Calendar.YEAR) * 12 + c.get(java.util.Calendar.MONTH);
        for (int i = 0; i < monthKeys.length; i++) {
            if (monthKeys[i] == key) {
                try {
                    long cost = (costStr == null || costStr.isEmpty()) ? 0 : Long.parseLong(MoneyFormat.strip(costStr));
                    buckets[i] += cost;
                } catch (NumberFormatException ignored) {}
                return;
            }
        }
    }

    /**
     * Equivalent USD value of a record. If a USD amount was recorded, use it
     * as-is. Otherwise convert this record's LL amount using the record's own
     * saved exchange rate, falling back to the stored current rate.
     */
    private float usdEquivalent(SavedFuelRecord record, long amountLL, float usdAmount) {
        if (usdAmount > 0) return usdAmount;
        float rate = record.getExchangeRate() > 0
                ? record.getExchangeRate()
                : PreferencesManager.getExchangeRate(requireContext());
        // For example, 900000 LBP at a rate of 90000 gives 10 USD; with no positive rate from
        // either source the value is 0.
        return rate > 0 ? amountLL / rate : 0;
    }

    /**
     * Summary line format: "$300  •  264,000 LBP  •  15.5 L" — USD total first
     * (bold, larger), then the LBP total, then liters (pass a negative
     * {@code liters} to omit it, e.g. for oil).
     */
    private void setSummaryMoney(TextView tv, float usd, float ll, float liters) {
        // Formats to two decimals and groups the number, then drops a trailing ".00": 300 becomes
        // "300" while 12.5 stays "12.50". The LBP total is cast to long, so any fraction is cut
        // off.
        String usdText = MoneyFormat.group(String.format(Locale.US, "%.2f", usd));
        if (usdText.endsWith(".00")) {
            usdText = usdText.substring(0, usdText.length() - 3);
        }
        SpannableStringBuilder sb = new SpannableStringBuilder("$" + usdText);
        // The USD part is bold and 1.2 times larger; everything appended after secondaryStart gets
        // the secondary color.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new RelativeSizeSpan(1.2f), 0, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int secondaryStart = sb.length();
        sb.append("  •  ").append(MoneyFormat.group(String.valueOf((long) ll))).append(" ").append(AppLanguage.str(R.string.currency_lbp));
        if (liters >= 0) {
            sb.append("  •  ").append(AppLanguage.str(R.string.liters_value, String.format(Locale.US, "%.1f", liters)));
        }
        sb.setSpan(
                new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(
                        requireContext(), R.color.text_secondary)),
                secondaryStart, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setTextDirection(AppLanguage.textDirection(tv.getContext()));
        tv.setText(sb);
    }

    private String vehicleIcon(String vehicleName) {
        String saved = PreferencesManager.getVehicleIcon(requireContext(), vehicleName);
        // Falls back to a default icon when no icon was saved for that vehicle name.
        return saved != null ? saved : "🚗";
    }

    // =================== RECORD DETAIL ===================

    private void showEditDialog(SavedFuelRecord record) {
        showAddDialog(record);
    }

    /**
     * The record's position in allRecords is found when the dialog opens and used on confirm; a
     * record no longer in the list opens no dialog.
     */
    private void confirmDeleteRecord(SavedFuelRecord record) {
        int index = allRecords.indexOf(record);
        if (index < 0) return;

        AlertDialog.Builder builder = new StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.delete_record_title));
        builder.setMessage(AppLanguage.str(R.string.are_you_sure))
                .setPositiveButton(AppLanguage.str(R.string.btn_yes), (d, w) -> {
                    deleteLinkedWalletRecord(record.getId()); // FIRST, before the record disappears
                    PreferencesManager.deleteRecord(requireContext(), index);
                    // Reloads so allRecords matches storage before any index is used again.
                    loadData();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_no), null)
                .show();
    }

    /**
     * Stores the vehicle's counted flag and flips isIncluded on each of its records that differ,
     * writing only when something changed. It works on a fresh copy from storage, not allRecords,
     * so the caller must reload afterwards.
     */
    private void setVehicleCounted(String vehicleName, boolean counted) {
        PreferencesManager.setVehicleCounted(requireContext(), vehicleName, counted);
        ArrayList<SavedFuelRecord> records = PreferencesManager.loadRecords(requireContext());
        boolean changed = false;
        for (SavedFuelRecord r : records) {
            if (vehicleName.equals(r.getVehicleType()) && r.isIncluded() != counted) {
                r.setIncluded(counted);
                changed = true;
            }
        }
        if (changed) {
            PreferencesManager.saveRecords(requireContext(), records);
        }
    }

    private void showRecordDetailDialog(SavedFuelRecord record) {
        // Any type other than "car_fuel" is shown with oil colors and the oil label.
        boolean isOil = !"car_fuel".equals(record.getType());
        int color = isOil
                ? R.color.fuel_orange
                : R.color.fuel_blue;

        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutDirection(View.LAYOUT_DIRECTION_INHERIT);
        layout.setPadding(pad, 0, pad, 0);

        // Header: vehicle icon + vehicle name + type badge
        LinearLayout header = new LinearLayout(requireContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(header);

        int iconSize = (int) (48 * density);
        TextView vehicleIcon = new TextView(requireContext());
        vehicleIcon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));
        vehicleIcon.setGravity(Gravity.CENTER);
        vehicleIcon.setBackgroundResource(R.drawable.bg_icon_circle_muted);
        vehicleIcon.setTextSize(20);
        vehicleIcon.setText(vehicleIcon(record.getVehicleType()));
        header.addView(vehicleIcon);

        LinearLayout headerText = new LinearLayout(requireContext());
        headerText.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams headerTextParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        headerTextParams.setMarginStart((int) (12 * density));
        headerText.setLayoutParams(headerTextParams);
        header.addView(headerText);

        TextView vehicleName = new TextView(requireContext());
        vehicleName.setText(record.getVehicleType());
        vehicleName.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_primary));
        vehicleName.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        vehicleName.setTextSize(17);
        vehicleName.setGravity(Gravity.START);
        headerText.addView(vehicleName);

        TextView typeBadge = new TextView(requireContext());
        typeBadge.setText(AppLanguage.str(isOil ? R.string.fuel_type_oil : R.string.fuel_type_fuel));
        typeBadge.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.white));
        typeBadge.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        typeBadge.setTextSize(11);
        typeBadge.setBackgroundResource(R.drawable.chip_bg);
        typeBadge.setBackgroundTintList(android.content.res.ColorStateList.valueOf(androidx.core.content.ContextCompat.getColor(requireContext(), color)));
        int badgePadH = (int) (10 * density);
        int badgePadV = (int) (3 * density);
        typeBadge.setPadding(badgePadH, badgePadV, badgePadH, badgePadV);
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        badgeParams.topMargin = (int) (5 * density);
        typeBadge.setLayoutParams(badgeParams);
        headerText.addView(typeBadge);

        // Big amount display (USD), with the LBP amount below it when present —
        // the same text as the per-record list rows.
        TextView amountText = new TextView(requireContext());
        amountText.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        amountText.setTextSize(24);
        amountText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), color));
        amountText.setGravity(Gravity.START);
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        amountParams.topMargin = pad;
        amountText.setLayoutParams(amountParams);
        layout.addView(amountText);
        // The amount texts come from the adapter's helpers, so the dialog matches the list row;
        // the LBP line is added only when that helper returns text.
        amountText.setText(SavedFuelAdapter.mainUsdText(record));
        String secondaryLl = SavedFuelAdapter.secondaryLlText(record);
        if (!secondaryLl.isEmpty()) {
            addSecondaryAmount(layout, secondaryLl);
        }

        addDivider(layout, 18);

        // Detail rows
        if ("car_fuel".equals(record.getType())) {
            addDetailRow(layout, AppLanguage.str(R.string.detail_liters), AppLanguage.str(R.string.liters_value, String.format(Locale.US, "%.1f", record.getLitrCount())));
        }
        String tankPriceNote = "";
        if (record.getTankPriceDate() != null && !record.getTankPriceDate().isEmpty()) {
            String formatted = com.io.iousd.util.AppDateFormat.fromIso(record.getTankPriceDate());
            // The tank price date note appears only when it is present and fromIso can format it.
            if (formatted != null) tankPriceNote = " (" + formatted + ")";
        }
        addDetailRow(layout, AppLanguage.str(R.string.detail_tank), MoneyFormat.group(record.getTankeCost()) + " " + AppLanguage.str(R.string.currency_lbp) + tankPriceNote);
        addDetailRow(layout, AppLanguage.str(R.string.detail_date), com.io.iousd.util.AppDateFormat.display(record.getDate()));
        // Records without a positive saved rate have no exchange-rate row.
        if (record.getExchangeRate() > 0) {
            addDetailRow(layout, AppLanguage.str(R.string.detail_exchange_rate), "1$ = " + MoneyFormat.group(String.format(Locale.US, "%.0f", record.getExchangeRate())) + " " + AppLanguage.str(R.string.currency_lbp));
        }
        if (record.getNotes() != null && !record.getNotes().isEmpty()) addDetailRow(layout, AppLanguage.str(R.string.detail_notes), record.getNotes());
        addDetailRow(layout, AppLanguage.str(R.string.detail_counting), AppLanguage.str(record.isIncluded() ? R.string.counted_in_summary : R.string.not_counted_in_summary));

        // Bottom action buttons — pill-style Edit & Delete.
        LinearLayout actionRow = new LinearLayout(requireContext());
        actionRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = (int) (18 * getResources().getDisplayMetrics().density);
        rowParams.bottomMargin = (int) (16 * getResources().getDisplayMetrics().density);
        actionRow.setLayoutParams(rowParams);
        layout.addView(actionRow);

        AlertDialog.Builder detailBuilder = new StyledDialogBuilder(requireContext());
        setRtlTitle(detailBuilder, AppLanguage.str(R.string.record_details));
        detailBuilder.setView(layout);
        // No "OK" — the dialog is dismissed with the Edit/Delete pills below,
        // or the standard outside-tap/back.
        AlertDialog dialog = detailBuilder.create();

        int btnPadV = (int) (13 * getResources().getDisplayMetrics().density);
        int btnGap = (int) (10 * getResources().getDisplayMetrics().density);

        TextView btnEdit = new TextView(requireContext());
        btnEdit.setText(AppLanguage.str(R.string.menu_edit));
        btnEdit.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.white));
        btnEdit.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnEdit.setTextSize(14.5f);
        btnEdit.setGravity(Gravity.CENTER);
        btnEdit.setBackgroundResource(R.drawable.bg_button_pill_green);
        btnEdit.setElevation(3 * getResources().getDisplayMetrics().density);
        btnEdit.setPadding(0, btnPadV, 0, btnPadV);
        LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        editParams.setMarginEnd(btnGap);
        btnEdit.setLayoutParams(editParams);
        // The details dialog is closed before the edit dialog opens, so only one is on screen.
        btnEdit.setOnClickListener(v -> {
            dialog.dismiss();
            showEditDialog(record);
        });
        actionRow.addView(btnEdit);

        TextView btnDelete = new TextView(requireContext());
        btnDelete.setText(AppLanguage.str(R.string.delete_pill));
        btnDelete.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.white));
        btnDelete.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        btnDelete.setTextSize(14.5f);
        btnDelete.setGravity(Gravity.CENTER);
        btnDelete.setBackgroundResource(R.drawable.bg_button_pill_red);
        btnDelete.setElevation(3 * getResources().getDisplayMetrics().density);
        btnDelete.setPadding(0, btnPadV, 0, btnPadV);
        btnDelete.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Deleting asks for confirmation in a separate dialog after this one closes.
        btnDelete.setOnClickListener(v -> {
            dialog.dismiss();
            confirmDeleteRecord(record);
        });
        actionRow.addView(btnDelete);

        dialog.show();
    }

    /**
     * Adds the smaller LBP line under the main amount in the tertiary text color.
     */
    private void addSecondaryAmount(LinearLayout layout, String text) {
        float density = getResources().getDisplayMetrics().density;

        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_tertiary));
        tv.setTextSize(13);
        tv.setGravity(Gravity.START);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) (2 * density);
        tv.setLayoutParams(params);
        layout.addView(tv);
    }

    /**
     * Adds a stacked label-over-value pair with 12 dp of space below it.
     */
    private void addDetailRow(LinearLayout layout, String label, String value) {
        float density = getResources().getDisplayMetrics().density;

        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = (int) (12 * density);
        row.setLayoutParams(params);

        TextView tvLabel = new TextView(requireContext());
        tvLabel.setText(label);
        tvLabel.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_secondary));
        tvLabel.setTextSize(11.5f);
        tvLabel.setGravity(Gravity.START);
        row.addView(tvLabel);

        TextView tvValue = new TextView(requireContext());
        tvValue.setText(value);
        tvValue.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_primary));
        tvValue.setTextSize(14.5f);
        tvValue.setGravity(Gravity.START);
        LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        valParams.topMargin = (int) (2 * density);
        tvValue.setLayoutParams(valParams);
        row.addView(tvValue);

        layout.addView(row);
    }

    /**
     * Adds a 1 dp line with the same margin above and below, given in dp.
     */
    private void addDivider(LinearLayout layout, int marginDp) {
        float density = getResources().getDisplayMetrics().density;
        View div = new View(requireContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * density));
        params.bottomMargin = params.topMargin = (int) (marginDp * density);
        div.setLayoutParams(params);
        div.setBackgroundColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.divider));
        layout.addView(div);
    }

    // =================== ADD / EDIT DIALOG ===================

    private static final int ADD_NEW_VEHICLE_LABEL = R.string.add_new_vehicle;

    /**
     * Fills the add dialog's chip group with the stored vehicle names plus an add-new chip; all of
     * them share one click handler over a common list for single selection. The chip whose name
     * equals pendingSelectedVehicle is selected, otherwise the add-new chip is.
     */
    private void setupVehicleChips(ChipGroup chipGroup, EditText etVehicle, String pendingSelectedVehicle) {
        ArrayList<String> vehicles = PreferencesManager.loadVehicleNames(requireContext());
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        ArrayList<Chip> chips = new ArrayList<>();
        View.OnClickListener onChipClick = v -> selectVehicleChip(chips, (Chip) v, etVehicle);

        Chip selectedChip = null;
        for (String vehicle : vehicles) {
            Chip chip = (Chip) inflater.inflate(R.layout.item_vehicle_chip, chipGroup, false);
            chip.setText(vehicle);
            chip.setOnClickListener(onChipClick);
            // A long press opens the vehicle edit dialog with this chip and the name field, so a
            // rename also updates the open add dialog.
            chip.setOnLongClickListener(v -> {
                Chip longClicked = (Chip) v;
                showVehicleEditDialog(longClicked.getText().toString(), longClicked, etVehicle);
                return true;
            });
            chip.setCloseIconVisible(true);
            chip.setOnCloseIconClickListener(v -> confirmDeleteVehicleChip((Chip) v, chipGroup, etVehicle, pendingSelectedVehicle));
            chipGroup.addView(chip);
            chips.add(chip);

            if (vehicle.equals(pendingSelectedVehicle)) {
                selectedChip = chip;
            }
        }

        Chip addNew = (Chip) inflater.inflate(R.layout.item_vehicle_chip, chipGroup, false);
        addNew.setText(ADD_NEW_VEHICLE_LABEL);
        addNew.setOnClickListener(onChipClick);
        chipGroup.addView(addNew);
        chips.add(addNew);

        if (selectedChip != null) {
            selectVehicleChip(chips, selectedChip, etVehicle);
        } else {
            selectVehicleChip(chips, addNew, etVehicle);
            // A pending name that is not a stored vehicle is put in the free-text field;
            // selectVehicleChip clears the field first, so this write must come after it.
            if (pendingSelectedVehicle != null && !pendingSelectedVehicle.isEmpty()) {
                etVehicle.setText(pendingSelectedVehicle);
            }
        }
    }

    /**
     * Edits a vehicle's name, icon and counted flag. chip and etVehicle are null when it is opened
     * from the list. On save a non-empty new name renames the stored name, and oldName is
     * reassigned so the icon and counted flag are written under the new name. loadData then
     * refreshes everything.
     */
    private void showVehicleEditDialog(String vehicleName, Chip chip, EditText etVehicle) {
        float density = getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, 0);

        EditText etName = new EditText(requireContext());
        etName.setText(vehicleName);
        etName.setSelectAllOnFocus(true);
        etName.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        layout.addView(etName);

        TextView tvIconLabel = new TextView(requireContext());
        tvIconLabel.setText(AppLanguage.str(R.string.choose_icon_optional));
        tvIconLabel.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_secondary));
        tvIconLabel.setTextSize(12);
        LinearLayout.LayoutParams iconLabelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconLabelParams.topMargin = (int) (14 * density);
        tvIconLabel.setLayoutParams(iconLabelParams);
        layout.addView(tvIconLabel);

        ChipGroup iconPicker = new ChipGroup(requireContext());
        iconPicker.setChipSpacingHorizontal(pad / 4);
        IconPicker.populate(requireContext(), iconPicker, PreferencesManager.getVehicleIcon(requireContext(), vehicleName), IconPicker.VEHICLE_ICONS);
        layout.addView(iconPicker);

        android.widget.CheckBox cbCounted = new android.widget.CheckBox(requireContext());
        cbCounted.setText(AppLanguage.str(R.string.vehicle_counted));
        cbCounted.setChecked(PreferencesManager.isVehicleCounted(requireContext(), vehicleName));
        LinearLayout.LayoutParams cbParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cbParams.topMargin = (int) (14 * density);
        cbCounted.setLayoutParams(cbParams);
        layout.addView(cbCounted);

        AlertDialog.Builder builder = new StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.edit_vehicle));
        builder.setView(layout)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String oldName = vehicleName;
                    String newName = etName.getText().toString().trim();
                    if (!newName.isEmpty() && !newName.equals(oldName)) {
                        PreferencesManager.renameVehicleName(requireContext(), oldName, newName);
                        if (chip != null) chip.setText(newName);
                        // The add dialog's name field only follows the rename when this chip is
                        // the selected one.
                        if (chip != null && chip.isChecked() && etVehicle != null) {
                            etVehicle.setText(newName);
                        }
                        oldName = newName;
                    }
                    PreferencesManager.setVehicleIcon(requireContext(), oldName, IconPicker.getSelected(iconPicker));
                    setVehicleCounted(oldName, cbCounted.isChecked());
                    loadData();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Deletes the stored vehicle name only; records that use it are not changed. The dialog's
     * chips are rebuilt, and if the deleted vehicle was the pending one, an empty pending name
     * makes the add-new chip selected. The list-side chips and the filter are refreshed as well.
     */
    private void confirmDeleteVehicleChip(Chip chip, ChipGroup chipGroup, EditText etVehicle, String pendingSelectedVehicle) {
        String vehicleName = chip.getText().toString();

        AlertDialog.Builder builder = new StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.delete_vehicle));
        builder.setMessage(AppLanguage.str(R.string.delete_vehicle_message, vehicleName))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                    PreferencesManager.deleteVehicleName(requireContext(), vehicleName);
                    chipGroup.removeAllViews();
                    String nextPendingSelected = vehicleName.equals(pendingSelectedVehicle) ? "" : pendingSelectedVehicle;
                    setupVehicleChips(chipGroup, etVehicle, nextPendingSelected);
                    setupVehicleFilterChips(requireView());
                    applyFilter();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Selects only the given chip. The add-new chip shows an empty, focused text field; any other
     * chip writes its name into the hidden field. The save button reads the name from this field
     * in both cases.
     */
    private void selectVehicleChip(ArrayList<Chip> chips, Chip selected, EditText etVehicle) {
        for (Chip chip : chips) {
            chip.setChecked(chip == selected);
        }

        if (AppLanguage.str(R.string.add_new_vehicle).contentEquals(selected.getText())) {
            etVehicle.setText("");
            etVehicle.setVisibility(View.VISIBLE);
            etVehicle.requestFocus();
        } else {
            etVehicle.setText(selected.getText());
            etVehicle.setVisibility(View.GONE);
        }
    }

    // =================== WALLET SYNC ===================

    /**
     * Creates or updates the WalletRecord linked to {@code record}.
     * Called right after PreferencesManager.addRecord()/updateRecord() in
     * the add/edit dialog.
     */
    private void syncLinkedWalletRecord(SavedFuelRecord record) {
        if (!isAdded() || record.getId() == null) return;

        // Any type other than "car_oil" is filed under the fuel category.
        String category = "car_oil".equals(record.getType()) ? WALLET_CATEGORY_OIL : WALLET_CATEGORY_FUEL;

        ArrayList<WalletRecord> wallet = PreferencesManager.loadWalletRecords(requireContext());
        int existingIdx = -1;
        for (int i = 0; i < wallet.size(); i++) {
            // The first wallet record linked by this record's id is updated in place; with none, a
            // new wallet record is added.
            if (record.getId().equals(wallet.get(i).getLinkedFuelRecordId())) { existingIdx = i; break; }
        }

        String vehicle = record.getVehicleType();
        // With both a vehicle and notes, the notes are the vehicle icon prefix and name, a bullet
        // separator, then the notes; with only notes they are the notes alone; with neither they
        // are empty.
        String notes = ((vehicle != null && !vehicle.isEmpty()) ? ("🚗 " + vehicle) : "")
                + ((record.getNotes() != null && !record.getNotes().isEmpty()) ? ((vehicle != null && !vehicle.isEmpty()) ? " • " : "") + record.getNotes() : "");

        WalletRecord wr = existingIdx >= 0 ? wallet.get(existingIdx) : new WalletRecord();
        wr.setType("expense");
        wr.setCategory(category);
        wr.setAmountLL(record.getYourCost());
        wr.setAmountUsd(record.getUsdAmount());
        wr.setDate(record.getDate());
        wr.setNotes(notes);
        wr.setPrimaryCurrency(record.getPrimaryCurrency());
        wr.setExchangeRate(record.getExchangeRate());
        wr.setLinkedFuelRecordId(record.getId());

        PreferencesManager.addCategoryIfNew(requireContext(), false, category);
        if (existingIdx >= 0) {
            PreferencesManager.updateWalletRecord(requireContext(), existingIdx, wr);
        } else {
            PreferencesManager.addWalletRecord(requireContext(), wr);
        }
    }

    /** Removes the first WalletRecord linked to {@code linkedRecordId}. */
    private void deleteLinkedWalletRecord(String linkedRecordId) {
        if (!isAdded() || linkedRecordId == null) return;
        // Only the first linked wallet record is removed; both its position and its id are passed
        // to the delete call.
        ArrayList<WalletRecord> wallet = PreferencesManager.loadWalletRecords(requireContext());
        for (int i = 0; i < wallet.size(); i++) {
            if (linkedRecordId.equals(wallet.get(i).getLinkedFuelRecordId())) {
                PreferencesManager.deleteWalletRecord(requireContext(), i, wallet.get(i).getId());
                break;
            }
        }
    }

    /**
     * Builds the add dialog, or the edit dialog when existingRecord is given. Any dialog already
     * showing is closed first. The rate and primary currency fields are reset for this dialog. A
     * saved currency other than "USD" is treated as "LL". A new record starts on the last vehicle
     * used.
     */
    private void showAddDialog(SavedFuelRecord existingRecord) {
        if (activeAddDialog != null && activeAddDialog.isShowing()) {
            activeAddDialog.dismiss();
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_fuel, null);

        EditText etVehicle = dialogView.findViewById(R.id.etVehicleName);
        ChipGroup vehicleChipGroup = dialogView.findViewById(R.id.vehicleChipGroup);
        EditText etAmount = dialogView.findViewById(R.id.etAmountPaid);
        EditText etLiters = dialogView.findViewById(R.id.etLitersPaid);
        View litersFieldGroup = dialogView.findViewById(R.id.litersFieldGroup);
        View usdFieldGroup = dialogView.findViewById(R.id.usdFieldGroup);
        EditText etUsd = dialogView.findViewById(R.id.etUsdAmount);
        TextView tvUsdRate = dialogView.findViewById(R.id.tvUsdRate);
        TextView tvFuelRate = dialogView.findViewById(R.id.tvFuelDefaultRate);
        TextView tvFuelPriceRef = dialogView.findViewById(R.id.tvFuelPriceLabel);
        EditText etNotes = dialogView.findViewById(R.id.etNotes);
        com.google.android.material.chip.Chip chipFuel = dialogView.findViewById(R.id.chipTypeFuel);
        com.google.android.material.chip.Chip chipOil = dialogView.findViewById(R.id.chipTypeOil);
        TextView tvDate = dialogView.findViewById(R.id.tvRecordDate);

        CheckBox cbCounted = dialogView.findViewById(R.id.cbFuelCounted);
        cbCounted.setChecked(existingRecord == null || existingRecord.isIncluded());

        currentDialogRate = (existingRecord != null && existingRecord.getExchangeRate() > 0)
                ? existingRecord.getExchangeRate()
                : PreferencesManager.getExchangeRate(requireContext());
        currentPrimaryCurrency = existingRecord != null
                ? ("USD".equals(existingRecord.getPrimaryCurrency()) ? "USD" : "LL")
                : "LL";

        setupVehicleChips(vehicleChipGroup, etVehicle, existingRecord != null ? existingRecord.getVehicleType() : PreferencesManager.getLastVehicleName(requireContext()));
        tvDate.setText(existingRecord != null && existingRecord.getDate() != null
                ? com.io.iousd.util.AppDateFormat.display(existingRecord.getDate())
                : com.io.iousd.util.AppDateFormat.today());
        tvDate.setOnClickListener(v -> {
            com.google.android.material.datepicker.MaterialDatePicker.Builder<Long> builder =
                    com.google.android.material.datepicker.MaterialDatePicker.Builder.datePicker();
            builder.setTitleText(AppLanguage.str(R.string.choose_date));
            // The shown date is parsed as a local date and turned into UTC midnight for the
            // picker; the picked value is read back in UTC, so the same calendar day is shown in
            // any zone.
            java.util.Date current = com.io.iousd.util.AppDateFormat.parse(tvDate.getText().toString());
            if (current != null) {
                java.util.Calendar sel = java.util.Calendar.getInstance();
                sel.setTime(current);
                builder.setSelection(utcMillisForYmd(sel.get(java.util.Calendar.YEAR), sel.get(java.util.Calendar.MONTH), sel.get(java.util.Calendar.DAY_OF_MONTH)));
            }
            com.google.android.material.datepicker.MaterialDatePicker<Long> picker = builder.build();
            picker.addOnPositiveButtonClickListener(utcMillis -> {
                int[] ymd = ymdFromUtcMillis(utcMillis);
                java.util.Calendar picked = java.util.Calendar.getInstance();
                picked.set(ymd[0], ymd[1], ymd[2]);
                tvDate.setText(com.io.iousd.util.AppDateFormat.format(picked.getTime()));
            });
            picker.show(getParentFragmentManager(), "record_date_picker");
        });

        // Switching to fuel shows the liters field again and the price label, if a price is
        // loaded.
        chipFuel.setOnClickListener(v -> {
            chipFuel.setChecked(true);
            chipOil.setChecked(false);
            litersFieldGroup.setVisibility(View.VISIBLE);
            usdFieldGroup.setVisibility(View.VISIBLE);
            refreshFuelPriceLabel(tvFuelPriceRef);
        });

        chipOil.setOnClickListener(v -> {
            chipOil.setChecked(true);
            chipFuel.setChecked(false);
            litersFieldGroup.setVisibility(View.GONE);
            usdFieldGroup.setVisibility(View.VISIBLE);
            tvFuelPriceRef.setVisibility(View.GONE);
            // Clearing the amounts runs the linked watchers; the USD field is cleared last, so the
            // primary currency reads "USD" until the next edit.
            etAmount.setText("");
            etUsd.setText("");
        });

        // Thousands grouping on both amount fields; all parsing below goes
        // through MoneyFormat.strip().
        etAmount.addTextChangedListener(new ThousandsSeparatorTextWatcher(etAmount));
        etUsd.addTextChangedListener(new ThousandsSeparatorTextWatcher(etUsd));
        // The dialog's liters and LBP amount use the fuel tank link. A liters edit fills the
        // amount, and the LBP/USD watcher added later then fills USD. For example, at 50000 per
        // liter and a rate of 90000, 10 liters give 500000 LBP and 5.56 USD.
        linkLitersAndPrice(etLiters, etAmount, () -> currentFuelPrice, 20f);

        // Shows the rate implied by the two amount fields after either field changes.
        TextWatcher usdDisplayWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) { updateUsdRateDisplay(etAmount, etUsd, tvUsdRate); }
        };
        etAmount.addTextChangedListener(usdDisplayWatcher);
        etUsd.addTextChangedListener(usdDisplayWatcher);

        refreshFuelRateLabel(tvFuelRate);
        tvFuelRate.setOnClickListener(v -> showChangeExchangeRateDialog(tvFuelRate, etAmount, etUsd));
        // Added after the liters link, so on each amount change the liters watcher runs before the
        // USD conversion, in the order the watchers were added.
        linkAmountLLAndUsd(etAmount, etUsd);

        if (existingRecord != null) {
            etNotes.setText(existingRecord.getNotes());
            boolean isOil = "car_oil".equals(existingRecord.getType());
            chipOil.setChecked(isOil);
            chipFuel.setChecked(!isOil);
            litersFieldGroup.setVisibility(isOil ? View.GONE : View.VISIBLE);
            usdFieldGroup.setVisibility(View.VISIBLE);

            // Both flags are set while the saved values are filled in, so liters and USD are not
            // recalculated and the record appears exactly as stored. The implied-rate line still
            // updates.
            calcUpdating = true;
            usdAmountUpdating = true;
            etAmount.setText(existingRecord.getYourCost());
            if (!isOil) {
                etLiters.setText(String.format(Locale.US, "%.2f", existingRecord.getLitrCount()));
            }

            if (existingRecord.getUsdAmount() != null && !existingRecord.getUsdAmount().isEmpty()) {
                etUsd.setText(existingRecord.getUsdAmount());
            }
            calcUpdating = false;
            usdAmountUpdating = false;
        }

        // For fuel, the label first shows the cached price, then a fresh fetch updates it; when
        // editing, liters are recomputed from the fetched price.
        if (chipOil.isChecked()) {
            tvFuelPriceRef.setVisibility(View.GONE);
        } else {
            refreshFuelPriceLabel(tvFuelPriceRef);
            loadCurrentFuelPrice(() -> {
                refreshFuelPriceLabel(tvFuelPriceRef);
                if (existingRecord != null) {
                    recalcLitersFromCurrentPrice(etAmount, etLiters);
                }
            });
        }
        // Tapping the price label fetches again, recomputes liters from the current amount and
        // confirms with a toast while attached.
        tvFuelPriceRef.setOnClickListener(v -> {
            loadCurrentFuelPrice(() -> {
                refreshFuelPriceLabel(tvFuelPriceRef);
                recalcLitersFromCurrentPrice(etAmount, etLiters);
                if (isAdded()) {
                    Toast.makeText(getContext(), AppLanguage.str(R.string.fuel_price_updated), Toast.LENGTH_SHORT).show();
                }
            });
        });

        AlertDialog.Builder builder = new StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(existingRecord != null ? R.string.edit_record : R.string.add_fuel_record));
        builder.setView(dialogView)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String vehicleType = etVehicle.getText().toString().trim();
                    String totalAmount = etAmount.getText().toString();

                    // Without a vehicle name or an amount, a toast is shown and nothing is saved.
                    if (vehicleType.isEmpty() || totalAmount.isEmpty()) {
                        Toast.makeText(getContext(), AppLanguage.str(R.string.fill_all_fields), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    boolean isOil = chipOil.isChecked();
                    String recordType = isOil ? "car_oil" : "car_fuel";
                    float liters = 0;

                    if (!isOil) {
                        try {
                            // Fuel liters that do not parse are saved as 0.
                            liters = Float.parseFloat(etLiters.getText().toString());
                        } catch (NumberFormatException ignored) {}
                    }

                    String usdStr = etUsd.getText().toString().trim();
                    if (usdStr.isEmpty()) usdStr = null;

                    // When a USD amount is given, the saved rate comes from the two amounts:
                    // 900000 LBP with 10 USD saves 90000. Otherwise the dialog rate is kept.
                    float exchangeRate = currentDialogRate;
                    if (usdStr != null) {
                        try {
                            float llVal = Float.parseFloat(MoneyFormat.strip(totalAmount));
                            float usdVal = Float.parseFloat(MoneyFormat.strip(usdStr));
                            if (usdVal > 0) exchangeRate = llVal / usdVal;
                        } catch (NumberFormatException ignored) {}
                    }
                    String primaryCurrency = currentPrimaryCurrency;

                    String dateStr = tvDate.getText().toString();
                    // The name is added to the stored vehicle list if new and remembered as the
                    // default for the next add dialog.
                    PreferencesManager.addVehicleNameIfNew(requireContext(), vehicleType);
                    PreferencesManager.saveLastVehicleName(requireContext(), vehicleType);

                    if (existingRecord != null) {
                        // The edit replaces the stored record at its position in allRecords; if
                        // the record is no longer in the list, nothing is written.
                        int idx = allRecords.indexOf(existingRecord);
                        if (idx >= 0) {
                            // Fuel records store the current tank price and its date; oil records
                            // store "0" and no date.
                            SavedFuelRecord updated = new SavedFuelRecord(liters, !isOil ? currentFuelPrice : "0", totalAmount, dateStr, recordType, etNotes.getText().toString(), vehicleType);
                            updated.setUsdAmount(usdStr);
                            updated.setPrimaryCurrency(primaryCurrency);
                            updated.setExchangeRate(exchangeRate);
                            updated.setIncluded(cbCounted.isChecked());
                            updated.setTankPriceDate(isOil ? null : currentFuelPriceDate);
                            // The existing id is kept so the linked wallet record is found again;
                            // a record without an id gets a new one.
                            updated.setId(existingRecord.getId() != null ? existingRecord.getId() : java.util.UUID.randomUUID().toString());
                            PreferencesManager.updateRecord(requireContext(), idx, updated);
                            syncLinkedWalletRecord(updated);
                        }
                    } else {
                        SavedFuelRecord newRecord = new SavedFuelRecord(liters, !isOil ? currentFuelPrice : "0", totalAmount, dateStr, recordType, etNotes.getText().toString(), vehicleType);
                        newRecord.setUsdAmount(usdStr);
                        newRecord.setPrimaryCurrency(primaryCurrency);
                        newRecord.setExchangeRate(exchangeRate);
                        newRecord.setIncluded(cbCounted.isChecked());
                        newRecord.setTankPriceDate(isOil ? null : currentFuelPriceDate);
                        newRecord.setId(java.util.UUID.randomUUID().toString());
                        PreferencesManager.addRecord(requireContext(), newRecord);
                        syncLinkedWalletRecord(newRecord);
                    }
                    // Reloads so the list, chips and summary include the saved record.
                    loadData();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);

        AlertDialog dialog = builder.create();
        // The dismiss callback can arrive after a newer dialog has taken the slot, so it clears
        // the field only if it still points to this dialog.
        dialog.setOnDismissListener(d -> {
            if (activeAddDialog == dialog) {
                activeAddDialog = null;
            }
        });
        activeAddDialog = dialog;
        dialog.show();
    }

    /**
     * Lets the host close the add dialog.
     */
    public void dismissActiveAddDialog() {
        if (activeAddDialog != null && activeAddDialog.isShowing()) {
            activeAddDialog.dismiss();
        }
    }

    public void openAddDialog() {
        if (!isAdded()) return;
        showAddDialog(null);
    }

    /** An oil change for {@code vehicle} (the oil reminder's tap): the add dialog set to oil. */
    public void openAddOilDialog(String vehicle) {
        if (!isAdded()) return;
        PreferencesManager.saveLastVehicleName(requireContext(), vehicle);
        showAddDialog(null);
        activeAddDialog.findViewById(R.id.chipTypeOil).performClick();
    }

    /**
     * Shows LBP divided by USD as the implied rate: 900000 and 10 give 90000, grouped by
     * MoneyFormat.group. It hides when either field is empty, USD is not positive, or a value does
     * not parse.
     */
    private void updateUsdRateDisplay(EditText etAmount, EditText etUsd, TextView tvUsdRate) {
        try {
            String llStr = MoneyFormat.strip(etAmount.getText().toString());
            String usdStr = MoneyFormat.strip(etUsd.getText().toString());
            if (llStr.isEmpty() || usdStr.isEmpty()) {
                tvUsdRate.setVisibility(View.GONE);
                return;
            }
            float ll = Float.parseFloat(llStr);
            float usd = Float.parseFloat(usdStr);
            if (usd <= 0) { tvUsdRate.setVisibility(View.GONE); return; }
            tvUsdRate.setText(AppLanguage.str(R.string.exchange_rate_value, MoneyFormat.group(String.format(Locale.US, "%.0f", ll / usd)) + " " + AppLanguage.str(R.string.currency_lbp)));
            tvUsdRate.setVisibility(View.VISIBLE);
        } catch (NumberFormatException e) {
            tvUsdRate.setVisibility(View.GONE);
        }
    }

    private void refreshFuelRateLabel(TextView tvLabel) {
        // Shows the dialog rate rounded to whole LBP.
        tvLabel.setText(AppLanguage.str(R.string.exchange_rate_used_change, MoneyFormat.group(String.format(Locale.US, "%.0f", currentDialogRate)) + " " + AppLanguage.str(R.string.currency_lbp)));
    }

    /**
     * Hidden while no fuel price is loaded; otherwise shows the grouped tank price, followed by
     * its formatted date when one is known.
     */
    private void refreshFuelPriceLabel(TextView tvLabel) {
        if (currentFuelPrice == null || currentFuelPrice.isEmpty()) {
            tvLabel.setVisibility(View.GONE);
            return;
        }
        String dateNote = "";
        if (currentFuelPriceDate != null && !currentFuelPriceDate.isEmpty()) {
            String formatted = com.io.iousd.util.AppDateFormat.fromIso(currentFuelPriceDate);
            if (formatted != null) dateNote = " (" + formatted + ")";
        }
        tvLabel.setText(AppLanguage.str(R.string.fuel_price_used_update, MoneyFormat.group(currentFuelPrice) + " " + AppLanguage.str(R.string.currency_lbp) + dateNote));
        tvLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Recomputes liters from the amount and the 20 L fuel tank price: 750000 at 50000 per liter
     * gives "15.00". The flag keeps the liters watcher from rewriting the amount.
     */
    private void recalcLitersFromCurrentPrice(EditText etAmount, EditText etLiters) {
        if (currentFuelPrice == null || currentFuelPrice.isEmpty()) return;
        String amountStr = MoneyFormat.strip(etAmount.getText().toString());
        if (amountStr.isEmpty()) return;
        try {
            float pricePerLiter = Float.parseFloat(currentFuelPrice) / 20f;
            if (pricePerLiter <= 0) return;
            float amount = Float.parseFloat(amountStr);
            calcUpdating = true;
            etLiters.setText(String.format(Locale.US, "%.2f", amount / pricePerLiter));
            calcUpdating = false;
        } catch (NumberFormatException ignored) {
            calcUpdating = false;
        }
    }

    /**
     * Typing LBP marks LBP as primary and fills USD with two decimals; typing USD marks USD and
     * fills LBP with no decimals. At a rate of 90000, 450000 gives 5.00 and 5 gives 450000.
     * Because the flag is set during these writes, a computed value never changes the primary
     * currency.
     */
    private void linkAmountLLAndUsd(EditText etAmount, EditText etUsd) {
        etAmount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (usdAmountUpdating) return;
                currentPrimaryCurrency = "LL";
                String llStr = MoneyFormat.strip(s.toString());
                if (llStr.isEmpty() || currentDialogRate <= 0) return;
                try {
                    float ll = Float.parseFloat(llStr);
                    usdAmountUpdating = true;
                    etUsd.setText(String.format(Locale.US, "%.2f", ll / currentDialogRate));
                    usdAmountUpdating = false;
                } catch (NumberFormatException e) {
                    usdAmountUpdating = false;
                }
            }
        });

        etUsd.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int c) {}
            public void afterTextChanged(Editable s) {
                if (usdAmountUpdating) return;
                currentPrimaryCurrency = "USD";
                String usdStr = MoneyFormat.strip(s.toString());
                if (usdStr.isEmpty() || currentDialogRate <= 0) return;
                try {
                    float usd = Float.parseFloat(usdStr);
                    usdAmountUpdating = true;
                    etAmount.setText(String.format(Locale.US, "%.0f", usd * currentDialogRate));
                    usdAmountUpdating = false;
                } catch (NumberFormatException e) {
                    usdAmountUpdating = false;
                }
            }
        });
    }

    /**
     * Asks for a new rate for this dialog only; it is kept in currentDialogRate and not written to
     * PreferencesManager here. Values that are not positive or do not parse are ignored.
     */
    private void showChangeExchangeRateDialog(TextView tvLabel, EditText etAmount, EditText etUsd) {
        EditText etRate = new EditText(requireContext());
        etRate.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        etRate.setText(String.format(Locale.US, "%.0f", currentDialogRate));
        etRate.setSelectAllOnFocus(true);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        etRate.setPadding(pad, pad, pad, pad);

        AlertDialog.Builder builder = new StyledDialogBuilder(requireContext());
        setRtlTitle(builder, AppLanguage.str(R.string.exchange_rate));
        builder.setView(etRate)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    try {
                        float newRate = Float.parseFloat(MoneyFormat.strip(etRate.getText().toString()));
                        if (newRate > 0) {
                            currentDialogRate = newRate;
                            refreshFuelRateLabel(tvLabel);
                            reconvertAtCurrentRate(etAmount, etUsd);
                        }
                    } catch (NumberFormatException ignored) {}
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Keeps the amount the user typed last and recomputes the other one at the new rate: with USD
     * primary, 10 at 95000 gives 950000 LBP. The flag is set for both writes and cleared in
     * finally, even if parsing throws.
     */
    private void reconvertAtCurrentRate(EditText etAmount, EditText etUsd) {
        if (currentDialogRate <= 0) return;
        try {
            usdAmountUpdating = true;
            if ("USD".equals(currentPrimaryCurrency)) {
                String usdStr = MoneyFormat.strip(etUsd.getText().toString());
                if (!usdStr.isEmpty()) {
                    float usd = Float.parseFloat(usdStr);
                    etAmount.setText(String.format(Locale.US, "%.0f", usd * currentDialogRate));
                }
            } else {
                String llStr = MoneyFormat.strip(etAmount.getText().toString());
                if (!llStr.isEmpty()) {
                    float ll = Float.parseFloat(llStr);
                    etUsd.setText(String.format(Locale.US, "%.2f", ll / currentDialogRate));
                }
            }
        } catch (NumberFormatException ignored) {
        } finally {
            usdAmountUpdating = false;
        }
    }
}
