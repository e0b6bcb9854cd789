package com.io.iousd;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.io.iousd.adapter.HospitalAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.Hospital;
import com.io.iousd.data.model.MyRateResponse;
import com.io.iousd.data.repository.DataRepository;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * "Hospitals" tab.
 * <p>
 * Shows a swipe-to-refresh, searchable list of every hospital.
 * Favorites appear first. Toggling a heart rebuilds the list in place,
 * keeping the scroll position, and scrolls to the top when the adapter asks for it.
 */
public class HospitalsFragment extends Fragment {

    private HospitalAdapter adapter;
    private final DataRepository repository = new DataRepository();

    /** Latest loaded order; the favorites-first list is rebuilt from this. */
    private final List<Hospital> sourceHospitals = new ArrayList<>();
    /** Full list with favorites first, before the search filter is applied. */
    private final List<Hospital> allHospitals = new ArrayList<>();
    private Set<String> favoriteIds = new HashSet<>();

    private TextView tvCount;
    private View layoutEmpty;
    private TextView tvEmptyTitle, tvEmptySubtitle;
    private SwipeRefreshLayout swipeRefresh;
    private EditText etSearch;
    private boolean loading;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hospitals, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvCount = view.findViewById(R.id.tvHospitalsCount);
        layoutEmpty = view.findViewById(R.id.layoutHospitalsEmpty);
        tvEmptyTitle = view.findViewById(R.id.tvHospitalsEmptyTitle);
        tvEmptySubtitle = view.findViewById(R.id.tvHospitalsEmptySubtitle);

        adapter = new HospitalAdapter();
        RecyclerView recyclerView = view.findViewById(R.id.rvHospitals);
        final LinearLayoutManager lm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);

        adapter.setOnFavoriteChangedListener((newFavorites, nowFavorite) -> {
            // Replace the favorite set before rebuilding, because rebuildFavoritesFirst, the
            // header count and the empty state all read this field.
            favoriteIds = newFavorites;
            // Rebuild in place while keeping the scroll position.
            Parcelable pos = lm.onSaveInstanceState();
            rebuildFavoritesFirst();
            applyFilter(etSearch.getText().toString()); // rebuild rows + heart state
            lm.onRestoreInstanceState(pos);
            if (nowFavorite) {
                recyclerView.smoothScrollToPosition(0);
            }
        });

        swipeRefresh = view.findViewById(R.id.swipeRefreshHospitals);
        swipeRefresh.setColorSchemeColors(
                ContextCompat.getColor(requireContext(), R.color.fuel_red));
        swipeRefresh.setOnRefreshListener(this::refreshHospitals);

        etSearch = view.findViewById(R.id.etSearchHospitals);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilter(s.toString());
            }
        });

        favoriteIds = PreferencesManager.getFavoriteHospitals(requireContext());
        // Hearts are set on the adapter before the first setData, so rows render with the saved
        // favorites from the start.
        adapter.setFavorites(favoriteIds);

        // Show whatever the activity already has loaded
        MainActivity activity = (MainActivity) requireActivity();
        List<Hospital> cached = activity.getHospitals();
        // Runs even when the cache is null or empty; the lists are then cleared and the empty hint
        // or spinner state is updated.
        showHospitals(cached);

        // No cache (e.g. opened first thing) → go get the data ourselves
        if (cached == null || cached.isEmpty()) {
            // Setting the spinner by code does not fire the refresh listener, so the fetch is
            // started directly.
            swipeRefresh.setRefreshing(true);
            refreshHospitals();
        }
    }

    /**
     * Pull fresh data from the API, store it in the activity's cache,
     * then rebuild this list.
     */
    private void refreshHospitals() {
        // While loading, updateEmptyState keeps the empty hint hidden.
        loading = true;
        updateEmptyState();
        repository.getMyRate(new DataRepository.DataCallback<List<MyRateResponse>>() {
            @Override
            public void onSuccess(List<MyRateResponse> result) {
                // The response can arrive after the fragment is detached; requireContext and
                // requireActivity would throw then.
                if (!isAdded()) return;
                loading = false;
                swipeRefresh.setRefreshing(false);
                // Only the first response element is used. A null or empty result keeps the
                // current list and just re-evaluates the empty hint.
                List<Hospital> hospitals =
                        (result != null && !result.isEmpty()) ? result.get(0).getHospitals() : null;
                if (hospitals != null) {
                    ((MainActivity) requireActivity()).setHospitals(hospitals);
                    showHospitals(hospitals);
                } else {
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) return;
                loading = false;
                swipeRefresh.setRefreshing(false);
                updateEmptyState();
                Toast.makeText(requireContext(),
                        AppLanguage.str(R.string.hospitals_refresh_failed), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Reload the RecyclerView from {@code list}, favorites first, then re-filter. */
    private void showHospitals(@Nullable List<Hospital> list) {
        // Cleared first so a repeated load replaces the list instead of appending to it.
        sourceHospitals.clear();
        if (list != null) sourceHospitals.addAll(list);
        rebuildFavoritesFirst();
        applyFilter(etSearch.getText().toString());
    }

    /**
     * Builds the favorites-first list from the most recently loaded list,
     * so a heart toggle can reorder without refetching.
     */
    private void rebuildFavoritesFirst() {
        allHospitals.clear();
        // Two passes keep the loaded order inside each group. Example: loaded A, B, C with C a
        // favorite gives C, A, B.
        for (Hospital h : sourceHospitals) {
            if (favoriteIds.contains(h.getId())) allHospitals.add(h);
        }
        for (Hospital h : sourceHospitals) {
            if (!favoriteIds.contains(h.getId())) allHospitals.add(h);
        }
    }

    /** Refreshes the count line above the list for the given visible set. */
    private void updateHeaderCount(List<Hospital> shown, boolean filtering) {
        // Favorites are counted among the visible rows only, while totals below always use the
        // full list.
        int fav = 0;
        for (Hospital h : shown) {
            if (favoriteIds.contains(h.getId())) fav++;
        }
        String text = filtering
                ? AppLanguage.plural(R.plurals.hospitals_shown_of, allHospitals.size(),
                shown.size(), allHospitals.size())
                : AppLanguage.plural(R.plurals.hospitals_count, allHospitals.size(),
                allHospitals.size());
        if (fav > 0) {
            text += "  •  " + AppLanguage.str(R.string.favorites_count, fav);
        }
        tvCount.setText(text);
        // Hidden only when nothing is loaded; a search with no match still shows "0 of N".
        tvCount.setVisibility(allHospitals.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** Shows the empty hint whenever nothing is displayed and nothing is loading. */
    private void updateEmptyState() {
        // Reads the adapter's item count, so it must run after setData.
        if (loading || adapter.getItemCount() > 0) {
            layoutEmpty.setVisibility(View.GONE);
            return;
        }
        // Tells "nothing loaded" apart from "search matched nothing".
        if (allHospitals.isEmpty()) {
            tvEmptyTitle.setText(AppLanguage.str(R.string.hospitals_empty_title));
            tvEmptySubtitle.setText(AppLanguage.str(R.string.pull_to_reload));
        } else {
            tvEmptyTitle.setText(AppLanguage.str(R.string.no_results));
            tvEmptySubtitle.setText(AppLanguage.str(R.string.try_another_name));
        }
        layoutEmpty.setVisibility(View.VISIBLE);
    }

    /** Filters the list by hospital name; an empty query shows everything. */
    private void applyFilter(String query) {
        // Locale.ROOT keeps case mapping independent of the device language; trimming makes
        // surrounding spaces irrelevant.
        String filter = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Hospital> filtered = new ArrayList<>();
        for (Hospital hospital : allHospitals) {
            // A hospital without a name matches only the empty query.
            String name = hospital.getName() != null
                    ? hospital.getName().toLowerCase(Locale.ROOT) : "";
            if (filter.isEmpty() || name.contains(filter)) filtered.add(hospital);
        }
        adapter.setData(filtered);
        updateHeaderCount(filtered, !filter.isEmpty());
        updateEmptyState();
    }
}
