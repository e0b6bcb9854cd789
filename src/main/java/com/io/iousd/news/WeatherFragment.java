/*
 * Renders the weather tab from two server replies: a full forecast payload and a separate text
 * bulletin. onViewCreated wires the toggles and the hourly strip, paints any cached payload for
 * the saved city, then calls load, which fires both requests in parallel. Each reply is dropped
 * unless the fragment is attached and its sequence number is still the newest; otherwise it binds
 * and calls loaded(), and the spinner stops once both have reported. bindForecast fans one payload
 * out to the hero, alerts, hourly, daily and detail sections, while bindBulletin renders the
 * bulletin on its own. The static lastForecast and the saved city preference are shared with
 * bindHero and loadHero, so a home-screen card and this tab show the same city.
 */
package com.io.iousd.news;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.io.iousd.R;
import com.io.iousd.news.model.ContentModel;
import com.io.iousd.news.model.RestManager;
import com.io.iousd.news.model.WeatherFull;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.ListViewMode;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.StyledDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The weather tab:
 *   • current conditions on a gradient "hero" sky card
 *   • weather alerts sent by the server
 *   • hourly forecast (horizontal strip, grid or compact)
 *   • a daily forecast with a shared temperature-range bar [min───max]
 *   • today's detail tiles (humidity/wind+gust/UV/sunrise-set/pressure/clouds/
 *     dew point)
 *   • the official weather bulletin whenever the server has one
 *   • share for both sources + pull-to-refresh + city picker with a "nearest" option
 *
 * The city persists in SharedPreferences. The last bound payload is kept in a
 * static field so the hero and the tab show the same city's forecast at once.
 */
public class WeatherFragment extends Fragment {

    /**
     * Preferences file read by both the instance helper prefs() and the static savedCity(), so the
     * tab and the home card resolve the same saved city.
     */
    private static final String PREFS = "weather_ui";
    /**
     * Holds the server's city key. It is rewritten after every accepted forecast, so a
     * location-based load leaves the nearest city saved for later plain loads.
     */
    private static final String PREF_CITY = "city";

    /** Last payload bound to a hero; re-shown at once while the saved city is unchanged. */
    private static WeatherFull lastForecast;

    /** View-mode keys, one per section, each toggled independently. */
    private static final String KEY_WEATHER = "weather";
    /**
     * Each key stores its own mode through ListViewMode, so the hourly, daily and details sections
     * switch independently.
     */
    private static final String KEY_WEATHER_HOURLY = "weather_hourly";
    private static final String KEY_WEATHER_DETAILS = "weather_details";

    /**
     * Last accepted payload for this instance. It stays null until the first success, and hint()
     * uses that null to choose between a toast and writing the error into the condition text.
     */
    private WeatherFull data;
    /**
     * Replaced only by a successful non-null bulletin reply; a failed reply keeps the previous
     * one, and bindBulletin re-renders whatever is held.
     */
    private ContentModel bulletin;
    /**
     * Flipped by tapping the bulletin card. It lives only as long as this fragment instance and
     * starts collapsed.
     */
    private boolean bulletinExpanded;
    /**
     * Replies still outstanding for the newest load. load sets it to 2, one for each request, and
     * loaded() counts it down.
     */
    private int pending;
    /** Id of the newest load; replies from older loads are dropped. */
    private int loadSeq;
    private SwipeRefreshLayout swipe;
    /**
     * Registered once in onCreate and launched from the city picker when coarse location is not
     * yet granted.
     */
    private ActivityResultLauncher<String> locationPermission;
    /** The inflated tab view. */
    private View root;

    /** One adapter for both the list and grid hourly modes (GridLayoutManager in
     *  grid mode, horizontal LayoutManager in list mode). */
    private final HourAdapter hourAdapter = new HourAdapter();
    /** {@link WeatherFull.Day#date}s of compact daily rows whose range bar is shown
     *  (session-only memo). */
    private final Set<String> compactOpenDays = new HashSet<>();
    /** Current "Now" stub visibility (animate only on edges). */
    private boolean nowPillShown;

    /**
     * requireContext throws when detached, so every caller runs from UI callbacks or from network
     * callbacks already guarded by isAdded().
     */
    private SharedPreferences prefs() {
        return requireContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Claims each touch stream for the strip on ACTION_DOWN, and hands it back
     * to the parent once the drag turns out to be mostly vertical, or on
     * up/cancel.
     */
    private static void claimSidewaysSwipes(@NonNull RecyclerView rv) {
        // Platform distance in pixels a finger must move before it counts as a drag. The first
        // move past it in either axis fixes the gesture's direction.
        final int touchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        // One-element arrays let the anonymous listener update values captured from this method,
        // because captured locals must be effectively final.
        final float[] downXY = new float[2];
        final boolean[] decided = {false};
        rv.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downXY[0] = e.getX();
                        downXY[1] = e.getY();
                        decided[0] = false;
                        // Blocks the parent from intercepting as soon as the finger lands, before
                        // any direction is known, so an ancestor cannot take a sideways drag in
                        // its first few pixels.
                        view.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (!decided[0]) {
                            float dx = Math.abs(e.getX() - downXY[0]);
                            float dy = Math.abs(e.getY() - downXY[1]);
                            // Worked case with a slop of 16 px: dx 10 and dy 30 passes the slop
                            // and 30 > 15, so the parent may intercept again; dx 30 and dy 20
                            // fails 20 > 45, so the strip keeps the drag.
                            if (dx > touchSlop || dy > touchSlop) {
                                decided[0] = true;
                                // Mostly vertical drags go back to the parent.
                                if (dy > dx * 1.5f)
                                    view.getParent().requestDisallowInterceptTouchEvent(false);
                            }
                        }
                        // The listener only adjusts parent interception and never consumes an
                        // event, so the RecyclerView still does its own scrolling.
                        return false;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Releases the block at the end of every gesture, so the next touch stream
                        // starts fresh from ACTION_DOWN.
                        view.getParent().requestDisallowInterceptTouchEvent(false);
                        return false;
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result can arrive after the fragment detaches, hence the isAdded check. A grant goes
        // straight to locate(); a denial only shows a toast, and the spinner was never started on
        // this path.
        locationPermission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (!isAdded()) return;
                    if (granted) locate();
                    else Toast.makeText(requireContext(),
                            AppLanguage.str(R.string.weather_location_denied), Toast.LENGTH_LONG)
                            .show();
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weather, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Kept for the bind methods and the now-pill logic, which look views up through it;
        // updateNowPill and scrollBackToNow return early while it is null.
        root = v;
        swipe = v.findViewById(R.id.swipeRefreshWeather);
        swipe.setColorSchemeResources(R.color.fuel_blue);
        // Pull-to-refresh always reloads the saved city by key (null location), even if the
        // current data came from a location fix.
        swipe.setOnRefreshListener(() -> load(null));
        v.findViewById(R.id.btnWeatherShare).setOnClickListener(x -> share());
        v.findViewById(R.id.btnWeatherCity).setOnClickListener(x -> pickCity());
        // One view-mode toggle per section, each independent.
        ImageView tgWeather = v.findViewById(R.id.btnWeatherViewMode);
        // A daily-mode toggle rebuilds only the daily section and does nothing until a payload
        // exists.
        ListViewMode.attach(tgWeather, KEY_WEATHER, x -> {
            if (data != null && isAdded()) bindDaily(requireContext());
        });
        ImageView tgDetails = v.findViewById(R.id.btnWeatherDetailsViewMode);
        // Details take the first daily entry as today for the sunrise and sunset tiles, and null
        // when the daily list is empty.
        ListViewMode.attach(tgDetails, KEY_WEATHER_DETAILS, x -> {
            if (data != null && isAdded())
                bindDetails(requireContext(), data.current,
                        data.daily().isEmpty() ? null : data.daily().get(0));
        });
        // Hourly strip — horizontal in list/compact mode, a 4-column grid in grid mode.
        RecyclerView rvHourly = v.findViewById(R.id.rvWeatherHourly);
        rvHourly.setAdapter(hourAdapter);
        // Must run after setAdapter, because applyHourlyMode sets the adapter's mode and then
        // installs the matching layout manager.
        applyHourlyMode(hourlyMode());                 // owns the layout manager
        ImageView tgHourly = v.findViewById(R.id.btnWeatherHourlyViewMode);
        // Each later toggle goes through the same path, so the layout manager, nested scrolling
        // and pill state are always swapped together.
        ListViewMode.attach(tgHourly, KEY_WEATHER_HOURLY, m -> applyHourlyMode(m));
        rvHourly.setItemAnimator(null);                // rebinds snap, don't cross-fade
        // Keep sideways drags on the strip rather than its ancestors.
        claimSidewaysSwipes(rvHourly);
        // "Now" pill while the strip is scrolled away from the current hour;
        // tap = back to now.
        rvHourly.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView r, int dx, int dy) {
                // Fires on every scroll frame; updateNowPill starts an animation only when the
                // pill's shown state flips, so repeated calls mostly just recompute edges.
                updateNowPill();
            }
        });
        v.findViewById(R.id.btnWeatherNow).setOnClickListener(x -> scrollBackToNow());

        // The cache is used only when its city key equals the saved key; otherwise the tab would
        // briefly show another city's forecast.
        WeatherFull cached = lastForecast;
        if (cached != null && cached.city != null
                && cached.city.key.equals(savedCity(requireContext()))) {
            data = cached;       // show the last city's forecast INSTANTLY on re-entry
            bindForecast();
        }
        // A network load always follows, even after a cache paint, so the cached payload is
        // replaced on success and left in place on failure.
        swipe.setRefreshing(true);
        load(null);
    }

    /** Pending loads (forecast + bulletin); the spinner stops on the last one. */
    private void load(android.location.Location loc) {
        // One count per request started below. Every callback path of the newest load that runs
        // while attached calls loaded() exactly once, including failures; older replies are dropped.
        pending = 2;
        // Captured by the four callbacks below. A reply carrying an older seq is dropped without
        // touching pending, so a refresh followed quickly by a city pick cannot stop the newer
        // spinner early.
        final int seq = ++loadSeq;
        RestManager rm = new RestManager();

        // Exactly one of city key and coordinates is sent: the saved key for a plain load, or lat
        // and lon when a location fix is given.
        String cityKey = loc == null ? prefs().getString(PREF_CITY, "beirut") : null;
        // Locale.US keeps a dot as the decimal separator on any device locale, and two decimals
        // round the fix, e.g. latitude 33.8938 becomes "33.89".
        String lat = loc == null ? null :
                String.format(java.util.Locale.US, "%.2f", loc.getLatitude());
        String lon = loc == null ? null :
                String.format(java.util.Locale.US, "%.2f", loc.getLongitude());

        rm.getNewsService(requireContext(), com.io.iousd.data.api.RetrofitClient.base("https://news-api.example/", "news/"))
                .get_weather_full(cityKey, lat, lon)
                .enqueue(new Callback<WeatherFull>() {
                    @Override
                    public void onResponse(@NonNull Call<WeatherFull> c,
                                           @NonNull Response<WeatherFull> r) {
                        if (!isAdded() || seq != loadSeq) return;
                        WeatherFull d = r.body();
                        // A reply counts only when HTTP succeeded, the body's success flag is set
                        // and current conditions are present. Anything else falls to hint() and
                        // leaves data as it was.
                        if (r.isSuccessful() && d != null && d.success && d.current != null) {
                            data = d;
                            // Saving the server's city key means a location-based answer becomes
                            // the saved city, which the picker then marks and later loads reuse.
                            if (d.city != null)
                                prefs().edit().putString(PREF_CITY, d.city.key).apply();
                            bindForecast();
                        } else {
                            hint();
                        }
                        // Called after both branches, so a rejected body still counts toward
                        // stopping the spinner.
                        loaded();
                    }

                    @Override
                    public void onFailure(@NonNull Call<WeatherFull> c, @NonNull Throwable t) {
                        // Same guard as onResponse: a stale or detached failure is ignored
                        // entirely.
                        if (!isAdded() || seq != loadSeq) return;
                        hint();
                        loaded();
                    }
                });

        rm.getNewsService(requireContext(), com.io.iousd.data.api.RetrofitClient.base("https://news-api.example/", "news/"))
                .get_weather().enqueue(new Callback<ContentModel>() {
                    @Override
                    public void onResponse(@NonNull Call<ContentModel> c,
                                           @NonNull Response<ContentModel> r) {
                        if (!isAdded() || seq != loadSeq) return;
                        // The bulletin is swapped only on a good body, but it is re-rendered
                        // either way so the section reflects whatever is currently held.
                        if (r.isSuccessful() && r.body() != null) bulletin = r.body();
                        bindBulletin();
                        loaded();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ContentModel> c, @NonNull Throwable t) {
                        if (!isAdded() || seq != loadSeq) return;
                        bindBulletin();
                        loaded();
                    }
                });
    }

    private void loaded() {
        // Worked case: load sets 2; the forecast reply leaves 1 and the spinner keeps turning; the
        // bulletin reply leaves 0 and it stops. The <= test also stops it if extra decrements
        // arrive.
        if (--pending <= 0) swipe.setRefreshing(false);
    }

    private void hint() {
        // With data already shown the old forecast stays on screen and only a short toast appears;
        // with no data the message takes the place of the condition text in the hero.
        if (data != null)   // stale is better than blank
            Toast.makeText(requireContext(), AppLanguage.str(R.string.server_unreachable),
                    Toast.LENGTH_SHORT).show();
        else ((TextView) root.findViewById(R.id.tvWeatherCondition))
                .setText(AppLanguage.str(R.string.server_unreachable));
    }

    private void pickCity() {
        // The city list comes from the last payload, so before any successful load the picker has
        // nothing to offer.
        List<WeatherFull.City> cities = data != null ? data.cities() : new ArrayList<>();
        if (cities.isEmpty()) {  // no city list yet — refresh the active city instead
            swipe.setRefreshing(true);
            load(null);
            return;
        }
        // The saved key decides which row gets the marker prefix; other rows get padding spaces so
        // the names line up.
        String active = prefs().getString(PREF_CITY, "beirut");
        // One extra slot because index 0 is the "nearest" entry, so city i sits at labels[i + 1];
        // with three cities the array has four labels.
        String[] labels = new String[cities.size() + 1];
        labels[0] = AppLanguage.str(R.string.weather_nearest);
        for (int i = 0; i < cities.size(); i++) {
            WeatherFull.City c = cities.get(i);
            labels[i + 1] = (c.key.equals(active) ? "\u2705 " : "      ") + cityName(c);
        }
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.weather_pick_city))
                .setItems(labels, (dlg, which) -> {
                    if (which == 0) {
                        // Coarse permission already granted goes straight to locate(); otherwise
                        // the launcher asks, and its callback in onCreate calls locate() on a
                        // grant.
                        if (ContextCompat.checkSelfPermission(requireContext(),
                                Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) locate();
                        else locationPermission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
                    } else {
                        // which counts the "nearest" row, so tapping which = 2 picks
                        // cities.get(1). The key is saved before load(null) because load reads the
                        // city from preferences.
                        prefs().edit().putString(PREF_CITY, cities.get(which - 1).key).apply();
                        swipe.setRefreshing(true);
                        load(null);
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private static String cityName(WeatherFull.City c) {
        // Returns c.en when AppLanguage reports English and c.ar otherwise; both the hero label
        // and the picker rows use it.
        return AppLanguage.isEnglish() ? c.en : c.ar;
    }

    /** Coarse fix from the Android location framework
     *  (getCurrentLocation on API 30+, requestSingleUpdate below that). */
    @SuppressWarnings("MissingPermission")
    private void locate() {
        Context ctx = requireContext();
        android.location.LocationManager lm = (android.location.LocationManager)
                ctx.getSystemService(Context.LOCATION_SERVICE);
        String provider = null;
        if (lm != null) {
            // Candidates are tried in order and the first enabled one wins, so the network
            // provider takes precedence whenever it is enabled.
            List<String> candidates = new ArrayList<>();
            candidates.add(android.location.LocationManager.NETWORK_PROVIDER);
            // The fused and GPS providers are only tried on API 31+.
            if (Build.VERSION.SDK_INT >= 31)
                candidates.add(android.location.LocationManager.FUSED_PROVIDER);
            if (Build.VERSION.SDK_INT >= 31)
                candidates.add(android.location.LocationManager.GPS_PROVIDER);
            for (String p : candidates) {
                try {
                    // isProviderEnabled can throw for a provider this build does not know, which
                    // only skips that candidate.
                    if (lm.isProviderEnabled(p)) { provider = p; break; }
                } catch (Exception ignored) {} // provider unknown on this build
            }
        }
        // No enabled provider ends here with a toast, before the spinner is started.
        if (provider == null) {
            Toast.makeText(ctx, AppLanguage.str(R.string.weather_location_off),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // The spinner turns on before the fix; every path after this either calls load, which
        // stops it through loaded(), or turns it off itself.
        swipe.setRefreshing(true);
        try {
            android.location.Location last = lm.getLastKnownLocation(provider);
            // 60 * 60 * 1000 is 3,600,000 ms. A fix taken 30 minutes ago (1,800,000 ms old) is
            // used at once; one taken 90 minutes ago triggers a fresh request.
            if (last != null
                    && System.currentTimeMillis() - last.getTime() < 60 * 60 * 1000L) {
                load(last);          // a fix < 1h old is good enough
                return;
            }
            if (Build.VERSION.SDK_INT >= 30) {
                // Null means no cancellation signal. The callback runs on the main thread and may
                // receive null, which onFix handles.
                lm.getCurrentLocation(provider, null, ContextCompat.getMainExecutor(ctx),
                        this::onFix);
            } else {
                // Below API 30 a one-shot listener on the main looper delivers the fix; only
                // onLocationChanged matters, so the other callbacks are empty.
                lm.requestSingleUpdate(provider, new android.location.LocationListener() {
                    @Override public void onLocationChanged(@NonNull android.location.Location l) {
                        onFix(l);
                    }
                    @Override public void onStatusChanged(String p, int s, Bundle e) {}
                    @Override public void onProviderEnabled(@NonNull String p) {}
                    @Override public void onProviderDisabled(@NonNull String p) {}
                }, android.os.Looper.getMainLooper());
            }
        } catch (SecurityException e) {   // permission raced away
            // No load was started on this path, so the spinner has to be stopped by hand here.
            swipe.setRefreshing(false);
            Toast.makeText(ctx, AppLanguage.str(R.string.weather_location_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void onFix(android.location.Location loc) {
        // The fix can arrive after the user has left the tab; without this check requireContext()
        // below would throw.
        if (!isAdded()) return;
        // A null fix stops the spinner that locate() started, since no load follows.
        if (loc == null) {
            swipe.setRefreshing(false);
            Toast.makeText(requireContext(), AppLanguage.str(R.string.weather_location_failed),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A real fix reloads by coordinates; load's replies later stop the spinner and save the
        // city the server resolved.
        load(loc);
    }

    private void bindForecast() {
        // Requires data with non-null current conditions; both callers, the cache path and a
        // successful reply, set data only after that check.
        Context ctx = requireContext();
        WeatherFull.Current c = data.current;
        WeatherFull.Day today = data.daily().isEmpty() ? null : data.daily().get(0);

        // The same hero visual fills the Weather tab and, when the activity
        // has one, the home weather card.
        bindHero(ctx, root.findViewById(R.id.heroWeather), data, true);
        // The activity may not have a home card, in which case only the tab's hero is painted.
        View homeCard = requireActivity().findViewById(R.id.cardWeatherHome);
        if (homeCard != null) bindHero(ctx, homeCard, data, false);

        // Each section clears and rebuilds its own container, so rebinding the same payload does
        // not duplicate views.
        bindAlerts(ctx);
        bindHourly(ctx);
        bindDaily(ctx);
        bindDetails(ctx, c, today);
    }

    // ------------------------------------------------------- HERO VISUAL ----

    /** The saved city key for the weather card (same pref the tab writes). */
    private static String savedCity(Context ctx) {
        // Static twin of prefs() for callers without a fragment instance, such as loadHero; it
        // uses the same file, key and default.
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(PREF_CITY, "beirut");
    }

    /**
     * Fill the hero visual from a payload — shared by the Weather tab and the
     * home card. Also remembers the payload for the next visit.
     */
    public static void bindHero(@NonNull Context ctx, @NonNull View hero,
                                @NonNull WeatherFull d, boolean tabCard) {
        WeatherFull.Current c = d.current;
        WeatherFull.Day today = d.daily().isEmpty() ? null : d.daily().get(0);
        // Set on every bind, including from loadHero, so whichever host bound last provides the
        // instant paint for the next tab visit.
        lastForecast = d;  // serve the next TAB visit instantly, same city

        TextView btn = hero.findViewById(R.id.btnWeatherCity);
        // The tab's hero adds a trailing marker after the city name to signal that it opens the
        // picker; the home card shows the name alone.
        btn.setText("\ud83d\udccd " + (d.city != null ? cityName(d.city) : "")
                + (tabCard ? "  \u25be" : ""));
        ((TextView) hero.findViewById(R.id.tvWeatherTemp)).setText(deg(c.temp));
        ((TextView) hero.findViewById(R.id.tvWeatherCondition))
                .setText(WeatherSymbols.label(c.symbol));
        ((TextView) hero.findViewById(R.id.tvWeatherIcon))
                .setText(WeatherSymbols.emoji(c.symbol));

        StringBuilder feels = new StringBuilder(
                AppLanguage.str(R.string.weather_feels, deg(c.feels)));
        // Today's high and low follow the feels-like text only when the daily list has a first
        // entry.
        if (today != null)
            feels.append("   \u2191").append(deg(today.max)).append("  \u2193").append(deg(today.min));
        ((TextView) hero.findViewById(R.id.tvWeatherFeels)).setText(feels.toString());

        String updated = "";
        // updatedAt is in Unix seconds (time() multiplies by 1000), and 0 or less means unknown,
        // so the stamp is left empty; the stale suffix is appended either way.
        if (d.updatedAt > 0)
            updated = AppLanguage.str(R.string.weather_updated, time(d.updatedAt));
        if (d.stale)
            updated += AppLanguage.str(R.string.weather_stale);
        ((TextView) hero.findViewById(R.id.tvWeatherUpdated)).setText(updated);

        // Only the tab's hero gets info tips, so tapping the home card's text is not changed.
        if (tabCard) {
            // Info tips on the tab's own hero only.
            com.io.iousd.util.InfoTip.attach(hero.findViewById(R.id.tvWeatherTemp),
                    R.string.info_weather_temp);
            com.io.iousd.util.InfoTip.attach(hero.findViewById(R.id.tvWeatherFeels),
                    R.string.info_weather_feels);
            com.io.iousd.util.InfoTip.attach(hero.findViewById(R.id.tvWeatherUpdated),
                    R.string.info_weather_updated);
        }

        // The gradient colours come from the condition symbol and run top-left to bottom-right; a
        // new drawable is built on every bind.
        GradientDrawable sky = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                WeatherSymbols.sky(c.symbol));
        sky.setCornerRadius(DialogStyler.dp(ctx, 24));
        hero.setBackground(sky);
    }

    /**
     * Load + bind the hero card for a fragment host: paint instantly from the
     * session cache (same city), refresh in place, never touch it on failure.
     */
    public static void loadHero(@NonNull Fragment host, @NonNull View hero) {
        Context ctx = host.requireContext();
        // Paints from the session cache first, and only when its city matches the saved one;
        // otherwise the card stays in whatever visibility the host gave it.
        WeatherFull cached = lastForecast;
        if (cached != null && cached.city != null
                && cached.city.key.equals(savedCity(ctx))) {
            bindHero(ctx, hero, cached, false);
            hero.setVisibility(View.VISIBLE);
        }
        new RestManager().getNewsService(ctx, com.io.iousd.data.api.RetrofitClient.base("https://news-api.example/", "news/"))
                .get_weather_full(savedCity(ctx), null, null)
                .enqueue(new Callback<WeatherFull>() {
                    @Override
                    public void onResponse(@NonNull Call<WeatherFull> c,
                                           @NonNull Response<WeatherFull> r) {
                        // The reply can come back after the host has gone, so it is dropped unless
                        // the host is still attached.
                        if (!host.isAdded()) return;
                        WeatherFull d = r.body();
                        // Same acceptance rule as the tab's load. Success rebinds and shows the
                        // card, which also refreshes lastForecast for the tab.
                        if (r.isSuccessful() && d != null && d.success && d.current != null) {
                            bindHero(host.requireContext(), hero, d, false);
                            hero.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<WeatherFull> c, @NonNull Throwable t) {
                        // Keep the cached hero; stay invisible when none.
                    }
                });
    }

    private void bindAlerts(Context ctx) {
        LinearLayout holder = root.findViewById(R.id.containerWeatherAlerts);
        // Clears previous alert views first, since every forecast bind and every refresh comes
        // through here.
        holder.removeAllViews();
        for (String a : data.alerts()) {
            int res;
            // Only the seven known keys map to a string; any other key is skipped, so a new
            // server-side alert type adds nothing.
            switch (a) {
                case "heavy_rain": res = R.string.weather_alert_heavy_rain; break;
                case "heat":       res = R.string.weather_alert_heat;       break;
                case "frost":      res = R.string.weather_alert_frost;      break;
                case "uv":         res = R.string.weather_alert_uv;         break;
                case "wind":       res = R.string.weather_alert_wind;       break;
                case "fog":        res = R.string.weather_alert_fog;        break;
                case "storm":      res = R.string.weather_alert_storm;      break;
                default:           continue;   // unknown keys stay quiet, not broken
            }
            TextView tv = new TextView(ctx);
            tv.setText(AppLanguage.str(res));
            tv.setTextSize(13.5f);
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setTextColor(ContextCompat.getColor(ctx, R.color.fuel_red));
            tv.setGravity(Gravity.START);
            tv.setBackgroundResource(R.drawable.bg_stat_tile);
            tv.setBackgroundTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, R.color.fuel_red_container)));
            // Padding and top margin are converted from dp, so spacing scales with screen density.
            int p = DialogStyler.dp(ctx, 12);
            tv.setPadding(p, p, p, p);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DialogStyler.dp(ctx, 10);
            holder.addView(tv, lp);
        }
    }

    private void bindHourly(Context ctx) {
        List<WeatherFull.Hour> hours = data.hourly();
        // An empty hourly list hides both the section title and the strip rather than leaving an
        // empty row.
        boolean any = !hours.isEmpty();
        root.findViewById(R.id.rowWeatherHourlyTitle).setVisibility(any ? View.VISIBLE : View.GONE);
        RecyclerView rv = root.findViewById(R.id.rvWeatherHourly);
        rv.setVisibility(any ? View.VISIBLE : View.GONE);
        hourAdapter.setHours(hours);                 // the active mode renders them
        // Returns to the current hour on each new payload, so cell 0, the "now" cell, is in view.
        rv.scrollToPosition(0);
        // Scroll resets; measure pass settles on the next frame. Only the
        // horizontal strip shows the "now" pill — updateNowPill hides it in grid mode.
        rv.post(() -> { if (isAdded()) updateNowPill(); });
    }

    /** Current hourly mode (0 list · 1 grid · 2 compact). */
    private int hourlyMode() {
        // Reads the mode stored for the hourly key; callers compare it with the ListViewMode
        // constants.
        return ListViewMode.get(requireContext(), KEY_WEATHER_HOURLY);
    }

    /**
     * Owns the hourly strip's presentation for the given mode: the horizontal
     * LayoutManager (list/compact) vs a non-nested-scrolling 4-column grid (grid),
     * plus the "now" pill's refresh. Re-applied on every mode toggle.
     */
    private void applyHourlyMode(int mode) {
        RecyclerView rv = root.findViewById(R.id.rvWeatherHourly);
        // The mode is set before the layout manager swap because getItemViewType returns the mode,
        // so new holders are built for the new presentation.
        hourAdapter.setMode(mode);
        if (mode == ListViewMode.GRID) {
            // Grid mode turns nested scrolling off and the strip modes turn it back on, because
            // every toggle reuses the same RecyclerView.
            rv.setLayoutManager(new GridLayoutManager(requireContext(), 4));
            rv.setNestedScrollingEnabled(false);
        } else {
            rv.setLayoutManager(new LinearLayoutManager(requireContext(),
                    LinearLayoutManager.HORIZONTAL, false));
            rv.setNestedScrollingEnabled(true);
        }
        // Each swap starts at position 0 and asks ListViewMode to remeasure the view, then
        // re-checks the pill after layout, once sizes exist.
        rv.scrollToPosition(0);
        ListViewMode.remeasure(rv);
        rv.post(() -> { if (isAdded()) updateNowPill(); });
    }

    /** Show the "Now" stub when the current hour (cell 0) is scrolled off
     *  either edge, hide it otherwise. The arrow and the pill's side follow
     *  the edge cell 0 went past. In grid mode the pill is always hidden. */
    private void updateNowPill() {
        // Scroll and post callbacks can fire before onViewCreated stores root.
        if (root == null) return;
        TextView pill = root.findViewById(R.id.btnWeatherNow);
        RecyclerView rv = root.findViewById(R.id.rvWeatherHourly);
        // The cast holds in every mode because GridLayoutManager extends LinearLayoutManager.
        LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
        // Zero width means the strip has not been measured yet. Grid mode, an empty adapter or a
        // hidden strip all hide the pill at once without a fade.
        if (lm == null || hourAdapter.getItemCount() == 0 || rv.getVisibility() != View.VISIBLE
                || rv.getWidth() == 0 || hourlyMode() == ListViewMode.GRID) {
            nowPillShown = false;
            pill.animate().cancel();
            pill.setVisibility(View.GONE);
            return;
        }
        // findViewByPosition returns null once cell 0 has scrolled out and been recycled, so the
        // start-edge branch below covers that case.
        View cell0 = lm.findViewByPosition(0);
        boolean rtl = rv.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        boolean leftEdge;
        boolean rightEdge;
        if (cell0 == null) {
            // Cell 0 was recycled: it left past the start edge.
            leftEdge = !rtl;
            rightEdge = rtl;
        } else {
            // Worked case: strip width 1000, cell 0 left at -50 and 64 wide gives centre -18, so
            // leftEdge; in RTL, left 980 gives centre 1012, past the width, so rightEdge.
            int center = cell0.getLeft() + cell0.getWidth() / 2;
            leftEdge = center < 0;
            rightEdge = center > rv.getWidth();
        }
        if (!leftEdge && !rightEdge) {
            // Fades out only on the shown-to-hidden change; when already hidden nothing is
            // restarted.
            if (nowPillShown) {
                nowPillShown = false;
                pill.animate().cancel();
                pill.animate().alpha(0f).setDuration(150)
                        .withEndAction(() -> pill.setVisibility(View.GONE)).start();
            }
            return;
        }
        // The arrow sits on the side that points back toward the current hour.
        pill.setText(leftEdge ? ("\u25c0  " + AppLanguage.str(R.string.weather_now))
                : (AppLanguage.str(R.string.weather_now) + "  \u25b6"));
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pill.getLayoutParams();
        // Absolute LEFT and RIGHT match the edges, which are measured in raw pixel positions, so
        // the pill lands on the correct side in RTL too.
        int gravity = Gravity.CENTER_VERTICAL | (leftEdge
                ? Gravity.LEFT : Gravity.RIGHT);
        // Layout params are reapplied only when the side actually changes, which avoids a relayout
        // on every scroll frame.
        if (lp.gravity != gravity) { lp.gravity = gravity; pill.setLayoutParams(lp); }
        if (!nowPillShown) {
            nowPillShown = true;
            pill.animate().cancel();
            // Alpha is reset to 0 only if the pill was hidden, so a fade-out that was cut short
            // fades back in from its current alpha.
            if (pill.getVisibility() != View.VISIBLE) pill.setAlpha(0f);
            pill.setVisibility(View.VISIBLE);
            pill.animate().alpha(1f).setDuration(150).start();
        }
    }

    private void scrollBackToNow() {
        if (root == null) return;
        ((RecyclerView) root.findViewById(R.id.rvWeatherHourly)).smoothScrollToPosition(0);
    }

    private void bindDaily(Context ctx) {
        LinearLayout holder = root.findViewById(R.id.containerWeatherDaily);
        // Like the other sections, the daily list is rebuilt from scratch on every bind or mode
        // toggle.
        holder.removeAllViews();
        List<WeatherFull.Day> days = data.daily();
        boolean any = !days.isEmpty();
        root.findViewById(R.id.rowWeatherDailyTitle).setVisibility(any ? View.VISIBLE : View.GONE);
        holder.setVisibility(any ? View.VISIBLE : View.GONE);

        // The shared week range the bar positions are scaled against.
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        for (WeatherFull.Day d : days) {
            if (d.min != null) lo = Math.min(lo, d.min);
            if (d.max != null) hi = Math.max(hi, d.max);
        }
        // Worked case: mins 12 and 14 with maxes 20 and 24 give lo 12, hi 24, span 12. If all
        // values are equal, or none exist (the difference is negative infinity), span is clamped
        // to 1.
        double span = Math.max(1, hi - lo);

        // Forecast view mode: 0 list · 1 grid · 2 compact.
        int forecastMode = viewMode();
        // Grid returns early and draws no range bars, so lo, hi and span matter only to the list
        // and compact rows.
        if (forecastMode == ListViewMode.GRID) {
            // Grid cells carry their own tile background.
            holder.setBackground(null);
            holder.setPadding(0, 0, 0, 0);
            bindDailyGrid(ctx, holder, days);
            return;
        }

        holder.setBackgroundResource(R.drawable.bg_stat_tile);
        holder.setPadding(DialogStyler.dp(ctx, 14), DialogStyler.dp(ctx, 4),
                DialogStyler.dp(ctx, 14), DialogStyler.dp(ctx, 4));
        boolean compact = forecastMode == ListViewMode.COMPACT;
        for (int i = 0; i < days.size(); i++) {
            WeatherFull.Day d = days.get(i);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            int vp = DialogStyler.dp(ctx, compact ? 5 : 10);
            row.setPadding(0, vp, 0, vp);

            Calendar cal = RecipeUtils.parseDateKey(d.date);
            // The first row always reads "today"; later rows take their weekday from the parsed
            // date key.
            TextView dayName = small(ctx, i == 0 ? AppLanguage.str(R.string.today)
                    : RecipeUtils.dayName(RecipeUtils.mondayIndex(cal)),
                    14f, R.color.text_primary, true);
            dayName.setGravity(Gravity.START);
            row.addView(dayName,
                    new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 72),
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            row.addView(small(ctx, WeatherSymbols.emoji(d.symbol), 20f, R.color.text_primary, false),
                    new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 34),
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            // Rain chance, else the rain amount ("" if negligible).
            String rain = d.pop != null && d.pop >= 10 ? d.pop + "%"
                    : d.rain != null && d.rain >= 0.5 ? fmt1(d.rain) : "";
            row.addView(small(ctx, rain, 11f, R.color.fuel_blue, true),
                    new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 36),
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            row.addView(small(ctx, deg(d.min), 13.5f, R.color.text_secondary, false),
                    new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 38),
                            ViewGroup.LayoutParams.WRAP_CONTENT));

            // ───── the range bar: outline track, blue→red gradient fill ─────
            LinearLayout track = new LinearLayout(ctx);
            track.setOrientation(LinearLayout.HORIZONTAL);
            // Forced left-to-right, so the bar does not flip in RTL layouts.
            track.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);   // cold→hot reads LTR
            GradientDrawable tb = new GradientDrawable();
            tb.setColor(ContextCompat.getColor(ctx, R.color.outline));
            tb.setCornerRadius(DialogStyler.dp(ctx, 3));
            track.setBackground(tb);
            // A missing min or max falls back to the week's lo or hi, so that end of the fill
            // reaches the track's edge.
            double dMin = d.min != null ? d.min : lo, dMax = d.max != null ? d.max : hi;
            // Three weighted children split the track. With lo 12, hi 24, span 12 and a day of 14
            // to 20, the weights are 0.167 lead, 0.5 fill and 0.333 tail.
            track.addView(new View(ctx), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, (float) ((dMin - lo) / span)));
            View fill = new View(ctx);
            GradientDrawable fb = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0xFF4FB3F0, 0xFFF2A541});
            fb.setCornerRadius(DialogStyler.dp(ctx, 3));
            fill.setBackground(fb);
            track.addView(fill, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT,
                    (float) Math.max(0.04, (dMax - dMin) / span)));
            track.addView(new View(ctx), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, (float) ((hi - dMax) / span)));
            // Weight 1 gives the track whatever width the fixed-width columns around it leave.
            LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                    0, DialogStyler.dp(ctx, 6), 1f);
            tlp.setMargins(DialogStyler.dp(ctx, 6), 0, DialogStyler.dp(ctx, 6), 0);
            if (compact) {
                // Bar hidden by default; a tap on the row toggles it.
                String key = String.valueOf(d.date);
                // INVISIBLE rather than GONE keeps the bar's width, so the max column stays
                // aligned whether or not a bar is shown.
                track.setVisibility(compactOpenDays.contains(key) ? View.VISIBLE : View.INVISIBLE);
                row.setOnClickListener(x -> {
                    // remove returns false when the key was absent, which then adds it, so each
                    // tap flips the state; the set outlives rebinds within this fragment.
                    if (!compactOpenDays.remove(key)) compactOpenDays.add(key);
                    track.setVisibility(compactOpenDays.contains(key) ? View.VISIBLE : View.INVISIBLE);
                });
            }
            row.addView(track, tlp);

            row.addView(small(ctx, deg(d.max), 13.5f, R.color.text_primary, true),
                    new LinearLayout.LayoutParams(DialogStyler.dp(ctx, 38),
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.addView(row);

            // Dividers, 1 px tall, go between rows only, none after the last one.
            if (i < days.size() - 1) {
                View line = new View(ctx);
                line.setBackgroundColor(ContextCompat.getColor(ctx, R.color.divider));
                holder.addView(line, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
        }
    }

    /** Current forecast mode (0 list · 1 grid · 2 compact). */
    private int viewMode() {
        // Reads the stored mode for the daily section; bindDaily compares it with GRID and
        // COMPACT.
        return ListViewMode.get(requireContext(), KEY_WEATHER);
    }

    /**
     * Forecast as a 2-column grid of day tiles: weekday, symbol, the rain
     * chance, and the day's max big with the min beside it (no range bar here).
     */
    private void bindDailyGrid(Context ctx, LinearLayout holder, List<WeatherFull.Day> days) {
        LinearLayout row = null;
        for (int i = 0; i < days.size(); i++) {
            WeatherFull.Day d = days.get(i);
            // Even indices open a new row, so the days pair up as 0-1, 2-3 and so on.
            if (i % 2 == 0) {                       // start a new 2-wide row
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                holder.addView(row);
            }
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setBackgroundResource(R.drawable.bg_stat_tile);
            int p = DialogStyler.dp(ctx, 10);
            cell.setPadding(p, p, p, p);

            Calendar cal = RecipeUtils.parseDateKey(d.date);
            cell.addView(small(ctx, i == 0 ? AppLanguage.str(R.string.today)
                            : RecipeUtils.dayName(RecipeUtils.mondayIndex(cal)),
                    14f, R.color.text_primary, true));
            cell.addView(small(ctx, WeatherSymbols.emoji(d.symbol), 28f,
                    R.color.text_primary, false));

            // Rain chance is the per-day figure worth showing ("" if negligible).
            String rain = d.pop != null && d.pop >= 10 ? "\ud83d\udca7 " + d.pop + "%"
                    : d.rain != null && d.rain >= 0.5 ? "\ud83d\udca7 " + fmt1(d.rain) : "";
            if (!rain.isEmpty())
                cell.addView(small(ctx, rain, 11.5f, R.color.fuel_blue, true));

            // max big, min beside it.
            LinearLayout temps = new LinearLayout(ctx);
            temps.setOrientation(LinearLayout.HORIZONTAL);
            temps.setGravity(Gravity.CENTER);
            temps.setPadding(0, DialogStyler.dp(ctx, 4), 0, 0);
            temps.addView(small(ctx, deg(d.max), 16f, R.color.text_primary, true));
            TextView mn = small(ctx, deg(d.min), 13.5f, R.color.text_secondary, false);
            mn.setPadding(DialogStyler.dp(ctx, 8), 0, 0, 0);
            temps.addView(mn);
            cell.addView(temps);

            // Equal weights split each row between its two cells.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 4),
                    DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 4));
            row.addView(cell, lp);
        }
        // With an odd count the last row gets a 1 px-tall weighted spacer, so 7 days give 4 rows
        // and the seventh tile stays half width.
        if (row != null && days.size() % 2 == 1) {  // keep the last odd cell half-width
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, 1, 1f);
            lp.setMargins(DialogStyler.dp(ctx, 4), 0, DialogStyler.dp(ctx, 4), 0);
            row.addView(new View(ctx), lp);
        }
    }

    /** Current details mode (0 list · 1 grid · 2 compact). */
    private int detailsMode() {
        // Stored mode for the details section; it sets how many tiles fit per row.
        return ListViewMode.get(requireContext(), KEY_WEATHER_DETAILS);
    }

    private void bindDetails(Context ctx, WeatherFull.Current c, WeatherFull.Day today) {
        LinearLayout holder = root.findViewById(R.id.containerWeatherDetails);
        holder.removeAllViews();

        // [emoji, label, value, info tip] per tile.
        List<String[]> items = new ArrayList<>();
        if (c.humidity != null)
            items.add(new String[]{"\ud83d\udca7", AppLanguage.str(R.string.weather_humidity),
                    c.humidity + "%", AppLanguage.str(R.string.info_weather_humidity)});
        if (c.wind != null) {
            String v = c.wind + " " + AppLanguage.str(R.string.weather_kmh);
            // A known direction puts an arrow and a compass name before the speed.
            if (c.windDir != null) v = windArrow(c.windDir) + " " + windName(c.windDir) + " \u00b7 " + v;
            // The gust line appears only when gusts exceed the mean wind by more than 10: wind 20
            // with gust 35 adds it, gust 28 does not.
            if (c.gust != null && c.gust > c.wind + 10)
                v += "\n" + AppLanguage.str(R.string.weather_gust, c.gust);
            items.add(new String[]{"\ud83c\udf2c", AppLanguage.str(R.string.weather_wind), v,
                    AppLanguage.str(R.string.info_weather_wind)});
        }
        if (c.uv != null)
            items.add(new String[]{"\u2600\ufe0f", AppLanguage.str(R.string.weather_uv),
                    fmt1(c.uv) + " \u00b7 " + uvLevel(c.uv),
                    AppLanguage.str(R.string.info_weather_uv)});
        if (c.pressure != null)
            items.add(new String[]{"\ud83c\udf9a", AppLanguage.str(R.string.weather_pressure),
                    c.pressure + " hPa", AppLanguage.str(R.string.info_weather_pressure)});
        // Sunrise and sunset come from the first daily entry, and both tiles are skipped when the
        // daily list is empty.
        if (today != null && today.sunrise != null)
            items.add(new String[]{"\ud83c\udf05", AppLanguage.str(R.string.weather_sunrise),
                    time(today.sunrise), AppLanguage.str(R.string.info_weather_sunrise)});
        if (today != null && today.sunset != null)
            items.add(new String[]{"\ud83c\udf07", AppLanguage.str(R.string.weather_sunset),
                    time(today.sunset), AppLanguage.str(R.string.info_weather_sunset)});
        if (c.clouds != null)
            items.add(new String[]{"\u2601\ufe0f", AppLanguage.str(R.string.weather_clouds),
                    c.clouds + "%", AppLanguage.str(R.string.info_weather_clouds)});
        if (c.dew != null)
            items.add(new String[]{"\ud83c\udf21", AppLanguage.str(R.string.weather_dew),
                    deg(c.dew), AppLanguage.str(R.string.info_weather_dew)});

        // Only the title is hidden when no tile qualifies; the container is simply left empty.
        root.findViewById(R.id.rowWeatherDetailsTitle)
                .setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);

        int mode = detailsMode();
        boolean listMode = mode == ListViewMode.LIST;   // list = one horizontal tile per row
        boolean compact = mode == ListViewMode.COMPACT;
        // One tile per row in list mode, three in compact and two otherwise (grid).
        int perRow = listMode ? 1 : (compact ? 3 : 2);
        LinearLayout row = null;
        for (int idx = 0; idx < items.size(); idx++) {
            if (idx % perRow == 0) {
                row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.HORIZONTAL);
                holder.addView(row);
            }
            String[] it = items.get(idx);
            LinearLayout tile = new LinearLayout(ctx);
            tile.setOrientation(listMode ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            if (listMode) tile.setGravity(Gravity.CENTER_VERTICAL);   // label | value
            tile.setBackgroundResource(R.drawable.bg_stat_tile);
            int p = DialogStyler.dp(ctx, compact ? 8 : 12);
            tile.setPadding(p, listMode ? DialogStyler.dp(ctx, 10) : p, p,
                    listMode ? DialogStyler.dp(ctx, 10) : p);
            TextView label = small(ctx, it[0] + "  " + it[1],
                    compact ? 11f : (listMode ? 13.5f : 12.5f), R.color.text_secondary, false);
            label.setGravity(Gravity.START);
            label.setTextDirection(AppLanguage.textDirection(ctx));
            // In list mode the label takes the spare width with weight 1, pushing the value to the
            // row's end.
            if (listMode) tile.addView(label, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));   // label grows → value hugs end
            else tile.addView(label);
            TextView value = small(ctx, it[2], compact ? 13.5f : (listMode ? 15f : 16f),
                    R.color.text_primary, true);
            value.setGravity(listMode ? Gravity.END : Gravity.START);
            value.setTextDirection(AppLanguage.textDirection(ctx));
            value.setPadding(listMode ? DialogStyler.dp(ctx, 8) : 0, listMode ? 0 : DialogStyler.dp(ctx, 4),
                    0, 0);
            tile.addView(value);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 4),
                    DialogStyler.dp(ctx, 4), DialogStyler.dp(ctx, 4));
            // The whole tile gets the info tip, not just its label.
            com.io.iousd.util.InfoTip.attach(tile, it[3]);
            row.addView(tile, lp);
        }
        // Pad a short last row so its tiles keep the same width as the rest.
        for (int extra = items.size() % perRow; row != null && extra > 0 && extra < perRow; extra++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, 1, 1f);
            lp.setMargins(DialogStyler.dp(ctx, 4), 0, DialogStyler.dp(ctx, 4), 0);
            row.addView(new View(ctx), lp);
        }
    }

    private void bindBulletin() {
        Context ctx = requireContext();
        LinearLayout holder = root.findViewById(R.id.containerWeatherBulletin);
        holder.removeAllViews();
        // Clears first and then returns early, so a bulletin with blank general text removes any
        // card shown before.
        if (bulletin == null || bulletin.getGeneral() == null
                || bulletin.getGeneral().trim().isEmpty()) return;

        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_section_primary);
        int p = DialogStyler.dp(ctx, 14);
        card.setPadding(p, p, p, p);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = DialogStyler.dp(ctx, 14);
        holder.addView(card, lp);

        String head = AppLanguage.str(R.string.weather_bulletin_title);
        String stamp = bulletin.getTime();
        if (stamp != null && !stamp.isEmpty())
            head += "  \u00b7  " + bulletin.getNashra_time() + " " + stamp.split(" ")[0];
        TextView headTv = small(ctx, head, 14.5f, R.color.primary_dark, true);
        headTv.setGravity(Gravity.START);
        headTv.setTextDirection(AppLanguage.textDirection(ctx));
        card.addView(headTv);

        TextView gen = small(ctx, bulletin.getGeneral().trim(), 14f, R.color.text_primary, false);
        gen.setGravity(Gravity.START);
        gen.setTextDirection(AppLanguage.textDirection(ctx));
        gen.setLineSpacing(DialogStyler.dp(ctx, 4), 1f);
        gen.setPadding(0, DialogStyler.dp(ctx, 8), 0, 0);
        card.addView(gen);

        if (bulletinExpanded) {
            // The expanded view starts with the bulletin's own first day, name and text.
            addBulletinDay(ctx, card, bulletin.getDayname(), bulletin.getDay());
            String[] fuller = {bulletin.getDay2(), bulletin.getDay3(), bulletin.getDay4()};
            for (String dayStr : fuller) {
                if (dayStr == null || dayStr.trim().isEmpty()) continue;
                // Each later day is split at its first colon: "Tue: sunny" gives name "Tue" and
                // body "sunny". No colon, or one at index 0, gives an empty name and the whole
                // string as the body.
                int colon = dayStr.indexOf(':');
                String name = colon > 0 ? dayStr.substring(0, colon).trim() : "";
                String body = colon > 0 ? dayStr.substring(colon + 1).trim() : dayStr.trim();
                addBulletinDay(ctx, card, name, body);
            }
        }

        TextView toggle = small(ctx, AppLanguage.str(bulletinExpanded
                        ? R.string.weather_bulletin_less : R.string.weather_bulletin_more),
                13f, R.color.primary, true);
        toggle.setGravity(Gravity.START);
        toggle.setTextDirection(AppLanguage.textDirection(ctx));
        toggle.setPadding(0, DialogStyler.dp(ctx, 10), 0, 0);
        // Tap the card to expand/collapse; long-press it to share the bulletin.
        card.setOnClickListener(x -> {
            bulletinExpanded = !bulletinExpanded;
            bindBulletin();
        });
        // The long-press share also includes the current forecast when one exists, since share()
        // builds from both sources.
        card.setOnLongClickListener(x -> {
            share();
            return true;
        });
        card.addView(toggle);
    }

    private void addBulletinDay(Context ctx, LinearLayout card, String day, String text) {
        // Null day names or texts show as empty strings rather than the word "null".
        TextView dh = small(ctx, "\ud83d\udcc5 " + (day == null ? "" : day), 13.5f, R.color.primary_dark, true);
        dh.setGravity(Gravity.START);
        dh.setTextDirection(AppLanguage.textDirection(ctx));
        dh.setPadding(0, DialogStyler.dp(ctx, 12), 0, 0);
        card.addView(dh);
        TextView dt = small(ctx, text == null ? "" : text, 13.5f, R.color.text_primary, false);
        dt.setGravity(Gravity.START);
        dt.setTextDirection(AppLanguage.textDirection(ctx));
        dt.setLineSpacing(DialogStyler.dp(ctx, 3), 1f);
        dt.setPadding(0, DialogStyler.dp(ctx, 2), 0, 0);
        card.addView(dt);
    }

    private void share() {
        StringBuilder sb = new StringBuilder();
        // The forecast part needs current conditions; the daily range and rain chance come from
        // the first daily entry when present.
        if (data != null && data.current != null) {
            sb.append(AppLanguage.str(R.string.weather_share_now,
                    WeatherSymbols.emoji(data.current.symbol),
                    data.city != null ? cityName(data.city) : ""));
            sb.append("\n\n- ").append(AppLanguage.str(R.string.weather_share_current,
                    deg(data.current.temp), WeatherSymbols.label(data.current.symbol)));
            if (!data.daily().isEmpty()) {
                WeatherFull.Day t = data.daily().get(0);
                sb.append("\n- ").append(AppLanguage.str(R.string.weather_share_range,
                        deg(t.max), deg(t.min)));
                // The rain line uses the same 10% floor as the daily rows.
                if (t.pop != null && t.pop >= 10)
                    sb.append("\n- ").append(AppLanguage.str(R.string.weather_share_rain, t.pop));
            }
        }
        // The bulletin text is appended after a blank line when forecast text came first.
        if (bulletin != null && bulletin.getGeneral() != null) {
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(bulletinMessage(bulletin));
        }
        // With neither source available nothing is shared and no chooser opens.
        if (sb.length() == 0) return;
        // Any exception from starting the chooser is turned into a short toast.
        try {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, sb.toString());
            startActivity(Intent.createChooser(share, AppLanguage.str(R.string.news_main_activity_text)));
        } catch (Exception e) {
            android.widget.Toast.makeText(requireContext(), AppLanguage.str(R.string.share_failed),
                    android.widget.Toast.LENGTH_SHORT).show();
        }
    }

    private static String bulletinMessage(ContentModel item) {
        StringBuilder message = new StringBuilder();
        // The heading and field labels are fixed literal text; only the item's getters vary from
        // call to call.
        message.append("\u200f\ud83c\uddf1\ud83c\udde7 *\u0627\u0644\u0627\u062d\u0648\u0627\u0644 \u0627\u0644\u062c\u0648\u064a\u0629 \u0641\u064a \u0644\u0628\u0646\u0627\u0646 (\u0627\u0644\u0646\u0634\u0631\u0629 \u0627\u0644\u0631\u0633\u0645\u064a\u0629):*\n\n");
        message.append("- \ud83c\udf0d *\u0627\u0644\u062d\u0627\u0644\u0629 \u0627\u0644\u0639\u0627\u0645\u0629:* ").append(item.getGeneral());
        message.append("\n\n- \ud83d\udcc5 *").append(item.getDayname()).append(":* ").append(item.getDay());

        String[] fullerWeek = {item.getDay2(), item.getDay3(), item.getDay4()};
        for (String day : fullerWeek) {
            if (day != null && !day.trim().isEmpty()) {
                int colonIndex = day.indexOf(':');
                if (colonIndex != -1) {
                    // The day name keeps its colon and is wrapped in asterisks: "Tue: sunny"
                    // becomes "*Tue:* sunny". A day without a colon is appended as is.
                    String dayName = day.substring(0, colonIndex + 1).trim();
                    String dayForecast = day.substring(colonIndex + 1).trim();
                    day = "*" + dayName + "* " + dayForecast;
                }
                message.append("\n\n- \ud83d\udcc6 ").append(day);
            }
        }
        return message.toString();
    }

    // ------------------------------------------------------------ helpers ----

    private static String deg(Double v) {
        // Math.round rounds halves up: 21.5 gives "22", and -0.5 gives "0". Null returns a
        // placeholder dash.
        return v == null ? "\u2014" : Math.round(v) + "\u00b0";
    }

    private static String fmt1(double v) {
        // Values under 10 keep one decimal and larger ones none: 0.75 gives "0.8" and 12.6 gives
        // "13". Locale.US keeps a dot separator.
        return String.format(java.util.Locale.US, v < 10 ? "%.1f" : "%.0f", v);
    }

    private static String hourLabel(long unixSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixSeconds * 1000L);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Uses the device's default time zone. Hour 0 gives 12 am, 12 gives 12 pm and 13 gives 1
        // pm.
        return ((h % 12) == 0 ? 12 : h % 12) + " " + AppLanguage.str(h < 12 ? R.string.time_am : R.string.time_pm);
    }

    private static String time(long unixSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(unixSeconds * 1000L);
        int h = c.get(Calendar.HOUR_OF_DAY);
        // Same 12-hour rule with zero-padded minutes: 18:05 local gives "6:05" followed by the pm
        // string.
        return String.format(java.util.Locale.US, "%d:%02d %s",
                (h % 12) == 0 ? 12 : h % 12, c.get(Calendar.MINUTE),
                AppLanguage.str(h < 12 ? R.string.time_am : R.string.time_pm));
    }

    /** 8 compass arrows for the wind row, pointing where the wind blows to. */
    private static String windArrow(int deg) {
        String[] of = {"\u2193", "\u2199", "\u2190", "\u2196", "\u2191", "\u2197", "\u2192", "\u2198"};
        // The double modulo maps negative degrees into 0-359 (-90 becomes 270), and dividing by 45
        // picks one of 8 sectors: 270 gives index 6, and 350 rounds to 8, which wraps to 0.
        return of[Math.round(((deg % 360) + 360) % 360 / 45f) % 8];
    }

    private static String windName(int deg) {
        // Uses the same sector index as windArrow, so the name and arrow always agree; the string
        // array must hold 8 entries.
        return AppLanguage.strArray(R.array.weather_wind_dirs)[Math.round(((deg % 360) + 360) % 360 / 45f) % 8];
    }

    private static String uvLevel(double uv) {
        // Bands by bound: 2.9 is low, 3 to 5.9 moderate, 6 to 7.9 high, 8 to 10.9 very high, and
        // 11 or more extreme.
        if (uv < 3) return AppLanguage.str(R.string.weather_uv_low);
        if (uv < 6) return AppLanguage.str(R.string.weather_uv_moderate);
        if (uv < 8) return AppLanguage.str(R.string.weather_uv_high);
        if (uv < 11) return AppLanguage.str(R.string.weather_uv_very_high);
        return AppLanguage.str(R.string.weather_uv_extreme);
    }

    private static TextView small(Context ctx, String text, float sp, int color, boolean bold) {
        TextView v = new TextView(ctx);
        v.setText(text);
        v.setTextSize(sp);
        v.setTextColor(ContextCompat.getColor(ctx, color));
        // Centered by default; callers that need start alignment reset gravity afterwards.
        v.setGravity(Gravity.CENTER);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }

    /**
     * Hourly cells. Three presentations off one binder:
     *  0 list    — fixed-width cells in the horizontal strip.
     *  1 grid    — full-column-width tiles, at most 24 hours.
     *  2 compact — narrower cells with smaller text.
     * Cell height wraps its content. A live toggle calls {@link #setMode} so the
     * open strip re-lays out.
     */
    private static class HourAdapter extends RecyclerView.Adapter<HourAdapter.Holder> {

        /**
         * A private copy of the payload's list, so later changes to the caller's list do not reach
         * the adapter without setHours.
         */
        private final List<WeatherFull.Hour> hours = new ArrayList<>();
        private int mode = ListViewMode.LIST;

        /** Switch presentation, rebinding whatever is visible in the new layout. */
        void setMode(int m) {
            // A repeated mode does nothing; a change forces a full rebind, because the item count
            // and view type both depend on the mode.
            if (mode == m) return;
            mode = m;
            notifyDataSetChanged();
        }

        /**
         * The view type is the mode, so after a toggle no holder built for one presentation is
         * bound in another.
         */
        @Override public int getItemViewType(int position) { return mode; }

        void setHours(List<WeatherFull.Hour> list) {
            hours.clear();
            hours.addAll(list);
            notifyDataSetChanged();
        }

        @Override public int getItemCount() {
            // Grid mode caps the tiles at 24; with 48 hours that gives 6 rows of 4.
            return mode == ListViewMode.GRID ? Math.min(24, hours.size()) : hours.size();
        }

        @NonNull @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup p, int type) {
            Context ctx = p.getContext();
            boolean tile = type == ListViewMode.GRID;     // grid tile
            boolean compact = type == ListViewMode.COMPACT;
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setBackgroundResource(R.drawable.bg_stat_tile);
            int p1 = DialogStyler.dp(ctx, compact ? 5 : 8);
            cell.setPadding(p1, compact ? DialogStyler.dp(ctx, 6) : DialogStyler.dp(ctx, tile ? 8 : 10),
                    p1, compact ? DialogStyler.dp(ctx, 6) : DialogStyler.dp(ctx, tile ? 8 : 10));
            // Grid tiles span the column width; strip cells keep an explicit width.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    tile ? ViewGroup.LayoutParams.MATCH_PARENT
                            : DialogStyler.dp(ctx, compact ? 50 : 64),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            int m = DialogStyler.dp(ctx, compact ? 3 : 4);
            lp.setMargins(m, tile ? m : 0, m, tile ? m : 0);   // grid rows need vertical gap
            cell.setLayoutParams(lp);
            return new Holder(cell);
        }

        @Override
        public void onBindViewHolder(@NonNull Holder h, int i) {
            LinearLayout cell = h.cell;
            Context ctx = cell.getContext();
            WeatherFull.Hour hh = hours.get(i);
            // Holders are reused, so old children are removed before the cell is rebuilt.
            cell.removeAllViews();
            // Position 0 is treated as the current hour: it shows the "now" text in bold and gets
            // a tinted background.
            boolean now = i == 0;
            // Highlight the current hour's cell.
            cell.setBackgroundTintList(now ? ColorStateList.valueOf(
                    ContextCompat.getColor(ctx, R.color.fuel_blue_container)) : null);

            boolean compact = mode == ListViewMode.COMPACT;
            cell.addView(small(ctx, now ? AppLanguage.str(R.string.weather_now) : hourLabel(hh.time),
                    compact ? 11f : 12f, R.color.text_secondary, now));
            TextView em = small(ctx, WeatherSymbols.emoji(hh.symbol),
                    compact ? 18f : 24f, R.color.text_primary, false);
            int vp = DialogStyler.dp(ctx, compact ? 2 : 4);
            em.setPadding(0, vp, 0, vp);
            cell.addView(em);
            cell.addView(small(ctx, deg(hh.temp), compact ? 13.5f : 15f, R.color.text_primary, true));
            // Rain chance of at least 10% wins, then any rain above 0; otherwise a single space
            // keeps the row, so every cell has the same height.
            String trailing = hh.pop != null && hh.pop >= 10 ? "\ud83d\udca7" + hh.pop + "%"
                    : hh.rain != null && hh.rain > 0 ? "\ud83d\udca7" + fmt1(hh.rain) : " ";
            cell.addView(small(ctx, trailing, compact ? 10f : 11f, R.color.fuel_blue, false));
        }

        /**
         * The holder keeps a reference to the cell so binding can rebuild its children without a
         * view lookup.
         */
        static class Holder extends RecyclerView.ViewHolder {
            final LinearLayout cell;
            Holder(@NonNull LinearLayout cell) { super(cell); this.cell = cell; }
        }
    }
}
