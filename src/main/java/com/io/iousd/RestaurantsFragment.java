/*
 * Shows a searchable list of restaurants, with favorites first and then the newest entries. The
 * list comes from the hosting activity's cache, or from a repository fetch when that cache is
 * empty; a fetched list is written back to the activity. allRestaurants holds the full sorted
 * list, and applyFilter builds the visible subset from it on every change, then refreshes the
 * header count and the empty view. When a favorite is toggled, the list is re-sorted and the
 * current query is reapplied without losing the scroll position. A dialog collects a restaurant
 * name and menu links and sends them as a JSON array string.
 */
package com.io.iousd;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.io.iousd.adapter.RestaurantAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.MyRateResponse;
import com.io.iousd.data.model.Restaurant;
import com.io.iousd.data.repository.DataRepository;
import com.io.iousd.news.model.RestManager;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.StyledDialogBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.ResponseBody;

import org.json.JSONArray;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RestaurantsFragment extends Fragment {

    /**
     * Sent as one of the fields of every menu-link suggestion.
     */
    private static final String MESSAGES_SOURCE_TAG = "ionews_restaurant_menu";

    private final DataRepository repository = new DataRepository();
    /**
     * Full unfiltered list, kept sorted; the adapter only ever receives filtered copies built from
     * it, and showRestaurants clears and refills it.
     */
    private final List<Restaurant> allRestaurants = new ArrayList<>();

    private RestaurantAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private EditText etSearch;
    private TextView tvCount;
    private View layoutEmpty;
    private TextView tvEmptyTitle;
    private TextView tvEmptySubtitle;
    /**
     * Loaded from preferences on view creation, then replaced by whatever set the adapter reports;
     * both the sort and the header's favorite count read it.
     */
    private Set<String> favoriteIds = new HashSet<>();
    /**
     * True while a fetch is in flight, so the empty view stays hidden instead of showing "no
     * restaurants" during the first load.
     */
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_restaurants, container, false);
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvCount = view.findViewById(R.id.tvRestaurantsCount);
        layoutEmpty = view.findViewById(R.id.layoutRestaurantsEmpty);
        tvEmptyTitle = view.findViewById(R.id.tvRestaurantsEmptyTitle);
        tvEmptySubtitle = view.findViewById(R.id.tvRestaurantsEmptySubtitle);

        adapter = new RestaurantAdapter();
        RecyclerView rv = view.findViewById(R.id.rvRestaurants);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        rv.setLayoutManager(layoutManager);
        rv.setAdapter(adapter);

        swipeRefresh = view.findViewById(R.id.swipeRefreshRestaurants);
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(requireContext(), R.color.fuel_orange));
        swipeRefresh.setOnRefreshListener(this::refreshRestaurants);

        // The layout manager state is saved before re-sorting and refiltering because setData
        // would otherwise reset the scroll; it is restored afterwards, and the list scrolls to the
        // top only when the adapter says the item moved there.
        adapter.setOnFavoriteChangedListener((ids, movedToTop) -> {
            favoriteIds = ids;
            Parcelable scrollState = layoutManager.onSaveInstanceState();
            sortFavoritesFirstThenLatest(allRestaurants, ids);
            applyFilter(etSearch.getText().toString());
            layoutManager.onRestoreInstanceState(scrollState);
            if (movedToTop) {
                rv.smoothScrollToPosition(0);
            }
        });

        // Must be assigned before showRestaurants runs below, because applyFilter reads the
        // current search text from it.
        etSearch = view.findViewById(R.id.etSearchRestaurants);
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit refilters the whole master list from scratch, so clearing the field
                // shows everything again.
                applyFilter(s.toString());
            }
        });

        // Favorites are loaded before the first showRestaurants call so the initial sort already
        // puts them first.
        favoriteIds = PreferencesManager.getFavoriteRestaurants(requireContext());
        adapter.setFavorites(favoriteIds);

        MainActivity activity = (MainActivity) requireActivity();
        // May be null; showRestaurants treats null as an empty list.
        List<Restaurant> cached = activity.getRestaurants();
        showRestaurants(cached);

        // A fetch happens here only when nothing is cached; otherwise a new list needs a
        // pull-to-refresh. The spinner is turned on by hand because calling refreshRestaurants
        // directly does not go through the refresh listener.
        if (cached == null || cached.isEmpty()) {
            swipeRefresh.setRefreshing(true);
            refreshRestaurants();
        }

        View suggestLinkBtn = view.findViewById(R.id.btnSuggestMenuLink);
        suggestLinkBtn.setOnClickListener(v -> showSuggestMenuLinkDialog());
    }

    private void refreshRestaurants() {
        // Setting loading before updateEmptyState hides any empty message while the request runs.
        loading = true;
        updateEmptyState();

        repository.getMyRate(new DataRepository.DataCallback<List<MyRateResponse>>() {
            @Override
            public void onSuccess(List<MyRateResponse> data) {
                // The callback can arrive after the fragment is detached, and requireActivity
                // would then throw.
                if (!isAdded()) return;

                loading = false;
                swipeRefresh.setRefreshing(false);

                List<Restaurant> restaurants = null;

                if (data != null && !data.isEmpty()) {
                    // Only the first response element's restaurants are used; any further elements
                    // are ignored.
                    restaurants = data.get(0).getRestaurants();
                }

                // A null result keeps the list already shown and only recomputes the empty state,
                // while an empty non-null list replaces it with nothing.
                if (restaurants != null) {
                    MainActivity activity = (MainActivity) requireActivity();
                    activity.setRestaurants(restaurants);
                    showRestaurants(restaurants);
                } else {
                    updateEmptyState();
                }
            }

            @Override
            public void onFailure(String message) {
                if (!isAdded()) return;

                loading = false;
                swipeRefresh.setRefreshing(false);
                // On failure the current list stays on screen; the empty view appears only if
                // nothing is shown.
                updateEmptyState();

                Toast.makeText(requireContext(),
                        AppLanguage.str(R.string.restaurants_refresh_failed),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRestaurants(List<Restaurant> data) {
        allRestaurants.clear();
        if (data != null) {
            allRestaurants.addAll(data);
        }

        // Re-sorting on each load keeps favorites on top even when the source order differs.
        sortFavoritesFirstThenLatest(allRestaurants, favoriteIds);
        applyFilter(etSearch.getText().toString());
    }

    /**
     * favoriteCount counts only favorites among the shown items. For example, with 20 restaurants
     * and a query matching 3, one of them a favorite, the header reads as "3 of 20" (plural chosen
     * by 20) followed by a favorites count of 1.
     */
    private void updateHeaderCount(List<Restaurant> shown, boolean filtered) {
        int favoriteCount = 0;
        for (Restaurant restaurant : shown) {
            if (favoriteIds.contains(restaurant.getId())) {
                favoriteCount++;
            }
        }

        String base;
        if (filtered) {
            base = AppLanguage.plural(
                    R.plurals.restaurants_shown_of,
                    allRestaurants.size(),
                    shown.size(),
                    allRestaurants.size()
            );
        } else {
            base = AppLanguage.plural(
                    R.plurals.restaurants_count,
                    allRestaurants.size(),
                    allRestaurants.size()
            );
        }

        String text = favoriteCount > 0
                ? base + "  \u2022  " + AppLanguage.str(R.string.favorites_count, favoriteCount)
                : base;

        tvCount.setText(text);
        // Hidden entirely when there is no data at all, even while a filter is typed.
        tvCount.setVisibility(allRestaurants.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void updateEmptyState() {
        // Empty means nothing is in the adapter and no fetch is pending; the branch below tells
        // "no data" apart from "no search match".
        boolean empty = !loading && adapter.getItemCount() <= 0;

        if (!empty) {
            layoutEmpty.setVisibility(View.GONE);
            return;
        }

        if (allRestaurants.isEmpty()) {
            tvEmptyTitle.setText(AppLanguage.str(R.string.restaurants_empty_title));
            tvEmptySubtitle.setText(AppLanguage.str(R.string.pull_to_reload));
        } else {
            tvEmptyTitle.setText(AppLanguage.str(R.string.no_results));
            tvEmptySubtitle.setText(AppLanguage.str(R.string.try_another_name_or_location));
        }

        layoutEmpty.setVisibility(View.VISIBLE);
    }

    private void showSuggestMenuLinkDialog() {
        View view = LayoutInflater.from(requireContext())
                .inflate(R.layout.dialog_suggest_menu_link, null);

        EditText etName = view.findViewById(R.id.etMenuRestaurantName);
        EditText etDetails = view.findViewById(R.id.etMenuDetails);
        LinearLayout linksContainer = view.findViewById(R.id.menuLinksContainer);
        TextView btnAddLink = view.findViewById(R.id.btnAddMenuLink);
        Button btnSave = view.findViewById(R.id.btnSaveMenuLink);

        // One link field is added up front so the form always starts with an input.
        addMenuLinkField(linksContainer);
        btnAddLink.setOnClickListener(v -> addMenuLinkField(linksContainer));

        AlertDialog dialog = new StyledDialogBuilder(requireContext())
                .setView(view)
                .setCancelable(true)
                .create();

        // The name is checked first, then blank link fields are skipped; saving needs a name and
        // at least one non-blank link.
        btnSave.setOnClickListener(v -> {
            String restaurantName = etName.getText().toString().trim();
            String details = etDetails.getText().toString().trim();

            if (restaurantName.isEmpty()) {
                Toast.makeText(requireContext(),
                        AppLanguage.str(R.string.enter_restaurant_name),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            JSONArray linksArray = new JSONArray();

            // Each child of the container is a single link field
            for (int i = 0; i < linksContainer.getChildCount(); i++) {
                EditText etLink = (EditText) linksContainer.getChildAt(i);
                String link = etLink.getText().toString().trim();

                if (!link.isEmpty()) {
                    linksArray.put(link);
                }
            }

            if (linksArray.length() == 0) {
                Toast.makeText(requireContext(),
                        AppLanguage.str(R.string.enter_menu_link),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // The button is disabled and the dialog closed right away; the send carries on in the
            // background, and its result appears only as a toast.
            btnSave.setEnabled(false);
            sendMenuLinkSuggestion(restaurantName, details, linksArray.toString());
            dialog.dismiss();
        });

        dialog.show();
    }

    private void addMenuLinkField(LinearLayout container) {
        View row = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_menu_link, container, false);
        container.addView(row);
    }

    private void sendMenuLinkSuggestion(String restaurantName, String details, String linksJson) {
        // When no details are given, a fixed default text is sent in their place.
        String finalDetails = details.isEmpty()
                ? "\u0627\u0642\u062a\u0631\u0627\u062d \u0631\u0627\u0628\u0637 \u0642\u0627\u0626\u0645\u0629 \u0637\u0639\u0627\u0645"
                : details;

        // A fresh service is built for each suggestion; the five arguments are passed positionally
        // to send_msg.
        new RestManager().getNewsService(
                requireContext(),
                com.io.iousd.data.api.RetrofitClient.base("https://news-api.example/", "news/")
        ).send_msg(
                restaurantName,
                finalDetails,
                linksJson,
                MESSAGES_SOURCE_TAG,
                "send_mokata3a"
        ).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;

                // A non-2xx reply asks the user to retry, while a transport failure in onFailure
                // reports no connection.
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(),
                            AppLanguage.str(R.string.suggestion_sent),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(requireContext(),
                            AppLanguage.str(R.string.send_error_retry),
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;

                Toast.makeText(requireContext(),
                        AppLanguage.str(R.string.no_internet),
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Favorites come before non-favorites. Within the same group, two parsable dates are ordered
     * newest first. If either date fails to parse, the raw strings are compared in reverse, with
     * null read as an empty string, so such items end up in descending text order.
     */
    private void sortFavoritesFirstThenLatest(List<Restaurant> list, Set<String> favorites) {
        Collections.sort(list, (a, b) -> {
            boolean aFav = favorites.contains(a.getId());
            boolean bFav = favorites.contains(b.getId());

            if (aFav != bFav) {
                return aFav ? -1 : 1;
            }

            Date dateA = parseRestaurantDate(a.getDate());
            Date dateB = parseRestaurantDate(b.getDate());

            if (dateA != null && dateB != null) {
                return dateB.compareTo(dateA); // latest first
            }

            String dateStringA = a.getDate() != null ? a.getDate() : "";
            String dateStringB = b.getDate() != null ? b.getDate() : "";

            return dateStringB.compareTo(dateStringA); // latest first
        });
    }

    /**
     * Patterns are tried in order, with a non-lenient English-locale format, so "MMM" month names
     * parse as English abbreviations. A year-month-day value without a time fails the first
     * pattern and matches the second. Because parse does not have to consume the whole string, a
     * full timestamp would also fit the second pattern, so the longer pattern is listed first.
     * Null is returned when nothing matches.
     */
    private Date parseRestaurantDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd",
                "dd-MM-yyyy",
                "dd-MMM-yyyy"
        };

        for (String pattern : patterns) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
                format.setLenient(false);
                return format.parse(value);
            } catch (ParseException ignored) {
                // Try next format.
            }
        }

        return null;
    }

    private void applyFilter(String query) {
        // The query is trimmed and lowercased with the root locale, so " Cafe " becomes "cafe" and
        // matches any name or location containing it; an empty query keeps every restaurant.
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Restaurant> filtered = new ArrayList<>();

        for (Restaurant restaurant : allRestaurants) {
            String name = restaurant.getName() != null
                    ? restaurant.getName().toLowerCase(Locale.ROOT)
                    : "";

            String location = restaurant.getLocation() != null
                    ? restaurant.getLocation().toLowerCase(Locale.ROOT)
                    : "";

            boolean matches = q.isEmpty() || name.contains(q) || location.contains(q);

            if (matches) {
                filtered.add(restaurant);
            }
        }

        // setData must come before updateEmptyState, which decides from adapter.getItemCount
        // whether anything is visible.
        adapter.setData(filtered);
        updateHeaderCount(filtered, !q.isEmpty());
        updateEmptyState();
    }
}
