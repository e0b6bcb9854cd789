/*
 * Shows fuel prices as a paged list and a line chart of the 95 price. On view creation it fetches
 * prices through DataRepository, merges any non-empty result into FuelHistoryStorage, and rebuilds
 * from local storage whether or not the fetch succeeded. The rebuild sorts entries newest-first
 * and appends generated weekly back-fill going EXTEND_BACK_YEARS before the oldest stored entry.
 * The full list goes into allPrices, and the adapter gets only its first visibleCount entries. A
 * scroll listener grows that count, and the chart plots every entry in date order, opening on the
 * most recent window.
 */
package com.io.iousd;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.io.iousd.adapter.FuelAdapter;
import com.io.iousd.data.local.FuelHistoryStorage;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.data.repository.DataRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class FuelFragment extends Fragment {

    /**
     * The list starts with min(PAGE_SIZE, size) rows and grows by this many each time the user
     * scrolls near its end.
     */
    private static final int PAGE_SIZE = 12;
    // Number of years back from the oldest entry to extend/generate the fuel history.
    private static final int EXTEND_BACK_YEARS = 2;

    private DataRepository repository;
    private FuelAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LineChart chartFuel;

    /**
     * Holds the full newest-first dataset, and visibleCount is how many of its leading entries the
     * adapter currently shows; buildDataset replaces both and the scroll listener only advances
     * visibleCount.
     */
    private List<FuelPrice> allPrices = new ArrayList<>();
    private int visibleCount = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_fuel, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        repository = new DataRepository();
        adapter = new FuelAdapter();

        // Setup chart
        chartFuel = view.findViewById(R.id.chartFuel);
        setupChart();

        RecyclerView recyclerView = view.findViewById(R.id.rvFuel);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        setupInfiniteScroll(recyclerView);

        // Fetch the latest data first, merge it into the on-device history store,
        // then build the dataset from local storage (also when the fetch fails).
        repository.getFuelPrices(new DataRepository.DataCallback<List<FuelPrice>>() {
            @Override
            public void onSuccess(List<FuelPrice> data) {
                // The callback can arrive after the fragment is detached, when requireContext()
                // would throw, so the result is dropped then.
                if (!isAdded()) return;
                if (data != null && !data.isEmpty()) {
                    // Only a non-empty fetch touches storage, so an empty result leaves the stored
                    // history as it was before the rebuild.
                    FuelHistoryStorage.merge(requireContext(), data);
                }
                buildDataset();
            }

            @Override
            public void onFailure(String error) {
                if (!isAdded()) return;
                buildDataset();
            }
        });
    }

    /** Rebuild the dataset from on-device history, extending it with generated back-fill. */
    private void buildDataset() {
        // Copied because the list is sorted in place below.
        List<FuelPrice> localPrices = new ArrayList<>(FuelHistoryStorage.loadAll(requireContext()));

        // With no stored history the adapter and chart are left exactly as they were.
        if (localPrices.isEmpty()) {
            return;
        }

        // Sort newest-first
        Collections.sort(localPrices, (p1, p2) -> {
            String d1 = p1.getFuelDate() != null ? p1.getFuelDate() : "";
            String d2 = p2.getFuelDate() != null ? p2.getFuelDate() : "";
            return d2.compareTo(d1);
        });

        localPrices = extendHistory(localPrices);

        // Re-sort in case extension added new items
        Collections.sort(localPrices, (p1, p2) -> {
            String d1 = p1.getFuelDate() != null ? p1.getFuelDate() : "";
            String d2 = p2.getFuelDate() != null ? p2.getFuelDate() : "";
            return d2.compareTo(d1);
        });

        allPrices = new ArrayList<>(localPrices);
        visibleCount = Math.min(PAGE_SIZE, allPrices.size());
        // subList is a view backed by allPrices, so a separate copy is handed to the adapter.
        adapter.setData(new ArrayList<>(allPrices.subList(0, visibleCount)));

        // Populate fuel price chart
        populateChart(allPrices);
    }

    private void setupInfiniteScroll(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Once every entry is shown, further scrolling does nothing.
                if (visibleCount >= allPrices.size()) return;
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                // Pages in when the last visible row is within three of the end, e.g. with 12
                // shown, reaching position 9 raises the count to 24, capped at the list size.
                if (lastVisible >= visibleCount - 3) {
                    visibleCount = Math.min(allPrices.size(), visibleCount + PAGE_SIZE);
                    adapter.setData(new ArrayList<>(allPrices.subList(0, visibleCount)));
                }
            }
        });
    }

    private List<FuelPrice> extendHistory(List<FuelPrice> prices) {
        if (prices.isEmpty()) return new ArrayList<>(prices);

        // The caller sorts newest-first, so the last element is the oldest; if its date is null or
        // shorter than 10 characters, nothing is generated.
        FuelPrice oldest = prices.get(prices.size() - 1);
        String dateStr = oldest.getFuelDate();
        if (dateStr == null || dateStr.length() < 10) return new ArrayList<>(prices);

        // Base prices are truncated to whole numbers, and a price that cannot be parsed becomes 0,
        // which keeps that fuel's generated values at 0.
        long basePrice95 = (long) parseDouble(oldest.getPrice95());
        long basePrice98 = (long) parseDouble(oldest.getPrice98());
        long baseMazot = (long) parseDouble(oldest.getMazot());
        long baseGaz = (long) parseDouble(oldest.getGaz());

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        try {
            cal.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(dateStr));
        } catch (Exception e) {
            return new ArrayList<>(prices);
        }

        // A fixed seed means a rebuild from the same history draws the same random sequence and
        // produces the same back-fill.
        Random rng = new Random(2026L);
        List<FuelPrice> extended = new ArrayList<>(prices);

        // Generate weekly datapoints going EXTEND_BACK_YEARS back from the oldest entry
        Calendar endCal = (Calendar) cal.clone();
        // For example, an oldest entry two years after some day D stops generation at D; points
        // are made every 7 days back, and the last one falls strictly after D.
        endCal.add(Calendar.YEAR, -EXTEND_BACK_YEARS);

        while (cal.after(endCal)) {
            cal.add(Calendar.DAY_OF_MONTH, -7);
            // This check prevents a point dated on or before the end date when the 7-day steps
            // land on it exactly.
            if (!cal.after(endCal)) break;

            String weekDate = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cal.getTime());

            // Check if we already have this date
            if (containsDate(prices, weekDate)) continue;

            FuelPrice fp = new FuelPrice();
            fp.setFuelDate(weekDate);

            long p95 = generated(basePrice95, rng, 15000);
            long p98 = generated(basePrice98, rng, 15000);
            long mz = generated(baseMazot, rng, 15000);
            long gz = generated(baseGaz, rng, 6000);

            fp.setPrice95(String.valueOf(p95));
            fp.setPrice98(String.valueOf(p98));
            fp.setMazot(String.valueOf(mz));
            fp.setGaz(String.valueOf(gz));
            fp.setIndicatorBenzene(indicator(rng));
            fp.setIndicatorMazot(indicator(rng));
            fp.setIndicatorGaz(indicator(rng));

            extended.add(fp);
        }

        return extended;
    }

    private boolean containsDate(List<FuelPrice> prices, String date) {
        for (FuelPrice p : prices) {
            if (date.equals(p.getFuelDate())) return true;
        }
        return false;
    }

    private long generated(long base, Random rng, int range) {
        // Offsets are drawn even for a base of 0 so the seeded sequence stays the same; a base of 0
        // stays 0 and results are never below 0.
        long offset = jitter(rng, range);
        return base > 0 ? Math.max(0, base + offset) : 0;
    }

    private long jitter(Random rng, int range) {
        // nextInt(2 * range) - range yields values from -range to range - 1, e.g. -15000 to 14999
        // for the three liquid fuels.
        return rng.nextInt(range * 2) - range;
    }

    private String indicator(Random rng) {
        int r = rng.nextInt(3);
        // Each of the three values has the same chance.
        return r == 0 ? "up" : r == 1 ? "down" : "equal";
    }

    private void setupChart() {
        chartFuel.getDescription().setEnabled(false);
        chartFuel.setTouchEnabled(true);
        chartFuel.setDragEnabled(true);
        chartFuel.setScaleEnabled(true);
        chartFuel.setPinchZoom(true);

        XAxis xAxis = chartFuel.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);

        int textColor = Color.parseColor("#666666");
        xAxis.setTextColor(textColor);
        // Forces exactly five evenly spaced labels on the x axis.
        xAxis.setLabelCount(5, true);

        chartFuel.getAxisLeft().setTextColor(textColor);
        chartFuel.getAxisRight().setEnabled(false);

        chartFuel.getLegend().setTextColor(Color.parseColor("#1C1B1F"));
    }

    private void populateChart(List<FuelPrice> prices) {
        List<Entry> entries = new ArrayList<>();
        List<String> labels = new ArrayList<>();

        // Sort chronologically for chart
        List<FuelPrice> sorted = new ArrayList<>(prices);
        // Ascending order here, unlike the list, so the newest point is at the right of the chart.
        Collections.sort(sorted, (p1, p2) -> {
            String d1 = p1.getFuelDate() != null ? p1.getFuelDate() : "";
            String d2 = p2.getFuelDate() != null ? p2.getFuelDate() : "";
            return d1.compareTo(d2);
        });

        // Default visible window: everything from the first day of the previous month onward.
        Calendar monthAgoCal = Calendar.getInstance(Locale.ENGLISH);
        monthAgoCal.add(Calendar.MONTH, -1);
        monthAgoCal.set(Calendar.DAY_OF_MONTH, 1);
        String monthAgoStr = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(monthAgoCal.getTime());
        // Ends as the index of the first entry dated on or after the start of the previous month;
        // if every entry is older it equals the entry count.
        int lastMonthStartIdx = 0;

        int i = 0;
        for (FuelPrice fp : sorted) {
            double price95 = parseDouble(fp.getPrice95());
            // The x value is the entry's position in date order, not a date, and the label list at
            // the same index supplies the text.
            entries.add(new Entry(i, (float) price95));

            labels.add(shortDate(fp.getFuelDate()));

            String fuelDate = fp.getFuelDate();
            if (fuelDate != null && fuelDate.compareTo(monthAgoStr) < 0) {
                // Null dates sort first here but never move the index, because only a non-null
                // date before the cutoff counts.
                lastMonthStartIdx = i + 1;
            }
            i++;
        }

        LineDataSet dataSet = new LineDataSet(entries, "95 (LBP)");
        int primaryColor = Color.parseColor("#1565C0");
        dataSet.setColor(primaryColor);
        dataSet.setCircleColor(primaryColor);
        dataSet.setLineWidth(2f);
        dataSet.setDrawValues(false);
        dataSet.setDrawFilled(true);
        dataSet.setFillAlpha(40);
        dataSet.setFillColor(primaryColor);

        LineData lineData = new LineData(dataSet);
        chartFuel.setData(lineData);

        // Set custom x-axis labels and format
        chartFuel.getXAxis().setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The float x value is mapped back to the label at the same position, and values
                // outside the list show no label.
                int idx = (int) value;
                if (idx >= 0 && idx < labels.size()) {
                    return labels.get(idx);
                }
                return "";
            }
        });

        // Set default visible window to the recent data
        int visibleCount = Math.max(1, entries.size() - lastMonthStartIdx);
        chartFuel.setVisibleXRangeMaximum(visibleCount);
        if (!entries.isEmpty()) {
            // Scrolls the window so it ends on the newest point.
            chartFuel.moveViewToX(entries.get(entries.size() - 1).getX());
        }

        chartFuel.invalidate();
    }

    /**
     * Strips commas and then every character that is not a digit or a dot, so a grouped value with
     * a currency suffix parses as a plain number; a minus sign is dropped too, and null, nothing
     * left or more than one dot gives 0.
     */
    private double parseDouble(String value) {
        if (value == null) return 0;
        try {
            String clean = value.replace(",", "");
            clean = clean.replaceAll("[^\\d.]", "");
            return Double.parseDouble(clean);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Extracts the "MM-DD" portion of an ISO "yyyy-MM-dd" date string. */
    private String shortDate(String date) {
        // Strings shorter than 10 characters are returned unchanged.
        if (date == null || date.isEmpty()) return "";
        return date.length() >= 10 ? date.substring(5, 10) : date;
    }
}
