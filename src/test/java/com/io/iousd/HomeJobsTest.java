/*
 * Drives the app's Home screen, its tools and the background price watcher under Robolectric, and
 * checks what views, shares, dialogs, the widget and notifications show. Most tests begin with
 * startHome, which waits until the rate, fuel and gold-chart replies have reached the screen and
 * silver has reached the PriceWatch snapshot. The assertions then rebuild the expected text from
 * HomeDataCache, PriceWatch.snapshot and MoneyFormat rather than from fixed numbers. HomeDataCache
 * statics are cleared before each test. The widget and alert tests use WorkManager's test driver
 * to meet constraints and period delays, so PriceWatchWorker runs before the assertions that
 * follow.
 */
package com.io.iousd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.Gson;
import com.io.iousd.data.HomeDataCache;
import com.io.iousd.data.local.FuelHistoryStorage;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.model.ExchangeRate;
import com.io.iousd.tools.PriceAlert;
import com.io.iousd.tools.PriceSnapshot;
import com.io.iousd.tools.PriceWatch;
import com.io.iousd.tools.PriceWatchWorker;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.widget.PricesWidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** The Home jobs and the price watcher with its widget, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * The Robolectric application, used by the helpers that read started activities and by the
     * tests that read preferences, WorkManager and the notification service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so every cached value asserted comes from that test's own loads and
     * not from values an earlier test left behind.
     */
    @Before
    public void emptyProcessCache() {
        // A new process starts with no Home cache; Robolectric keeps statics between tests.
        HomeDataCache.fuelPrice = HomeDataCache.previousFuelPrice = null;
        HomeDataCache.exchangeRates = null;
        // The spot prices are primitives, so zero is their empty value where the other fields use
        // null.
        HomeDataCache.goldSpotPrice = HomeDataCache.silverSpotPrice = 0;
        HomeDataCache.goldHistory = HomeDataCache.silverHistory = null;
    }

    private static void idle() {
        // Runs every task now queued on the main looper; clicks that post their work need this
        // before their dialogs or started intents can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher start, then Home's rate, fuel and gold chart replies. */
    private MainActivity startHome() {
        // setup() only takes the activity through its lifecycle, and the network replies come
        // later, so the wait below is needed before any value can be read.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // All four conditions must hold together; any one alone would let a test read a card whose
        // reply had not arrived yet.
        TestApp.await(() -> a.findViewById(R.id.cardExchangeRate).getVisibility() == View.VISIBLE
                && a.findViewById(R.id.cardFuelHome).getVisibility() == View.VISIBLE
                && ((LineChart) a.findViewById(R.id.chartGoldSilver)).getData() != null
                && PriceWatch.snapshot(a).silver > 0);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Looks up from the decor view, so an id anywhere in the activity's window can be found.
     */
    private static String text(MainActivity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Uses Locale.US so the decimal separator is a dot whatever the default locale is; for
     * example, 1234.5 becomes "1234.50" before MoneyFormat.group and the dollar sign are applied.
     */
    private static String usd(double v) {
        return "$" + MoneyFormat.group(String.format(Locale.US, "%.2f", v));
    }

    /** Lays a list out so its rows exist as views. */
    private static RecyclerView laidOut(MainActivity root, int id) {
        // A RecyclerView creates its row views only after it is measured and laid out; without
        // this step getChildAt(0) has no row to return.
        RecyclerView rv = root.findViewById(id);
        // Exact sizes of 1080 by 4000 pixels give the list room for several rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /**
     * Takes the next started intent off the shadow application's queue; it is null when nothing
     * was started, which the share test relies on.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String sharedText() {
        // Shares go through a chooser, and the text sits on the wrapped intent in EXTRA_INTENT.
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * Clicks the view, then drains the looper so the click's posted work has run.
     */
    private void open(MainActivity a, int button) {
        a.findViewById(button).performClick();
        idle();
    }

    @Test
    public void homeShowsLivePricesAndFeedsTheSnapshot() throws Exception {
        MainActivity a = startHome();
        PriceSnapshot s = PriceWatch.snapshot(a);
        // The LBP suffix, with its leading space, as it follows each amount on Home.
        String lbp = " " + AppLanguage.str(R.string.currency_lbp);
        assertTrue(s.usdBuy > 0 && s.fuel95 > 0 && s.gold > 0);
        // The USD buy rate is shown with no decimals.
        assertEquals(MoneyFormat.group(String.format(Locale.US, "%.0f", s.usdBuy)) + lbp,
                text(a, R.id.tvExchangeRateValue));
        // The rates list has one row for each cached rate.
        assertEquals(HomeDataCache.exchangeRates.size(),
                ((RecyclerView) a.findViewById(R.id.rvHomeRates)).getAdapter().getItemCount());
        assertEquals(MoneyFormat.group(HomeDataCache.fuelPrice.getPrice95()) + lbp, text(a, R.id.tvHome95));
        // The change against the week before, signed.
        long diff = Math.round(MoneyFormat.parseAmount(HomeDataCache.fuelPrice.getPrice95())
                - MoneyFormat.parseAmount(HomeDataCache.previousFuelPrice.getPrice95()));
        assertEquals(MoneyFormat.formatDelta(diff), text(a, R.id.tvHome95Delta));
        // Gold's karat table: 21k per gram and the 8 g lira.
        View gold = a.findViewById(R.id.cardGoldDetails);
        // 31.1035 is grams per troy ounce and 0.875 is 21/24 purity; with an ounce at 3110.35, a
        // gram of pure gold is 100, 21k is 87.50, and the 8 g lira is 700.00.
        assertEquals(usd(s.gold / 31.1035 * 0.875), text(gold, R.id.tvDetail4Value));
        assertEquals(usd(s.gold / 31.1035 * 0.875 * 8), text(gold, R.id.tvDetail8Value));
        LineChart chart = a.findViewById(R.id.chartGoldSilver);
        // The chart shows at most 50 points, even when the history holds more.
        assertEquals(Math.min(50, HomeDataCache.goldHistory.size()), chart.getData().getEntryCount());
        assertEquals(AppLanguage.str(R.string.gold), chart.getData().getDataSets().get(0).getLabel());

        // Silver card: its details and its chart.
        a.findViewById(R.id.cardSilver).performClick();
        TestApp.await(() -> AppLanguage.str(R.string.silver)
                .equals(chart.getData().getDataSets().get(0).getLabel()));
        View silver = a.findViewById(R.id.cardSilverDetails);
        assertEquals(View.GONE, gold.getVisibility());
        // A kilo is 1000 / 31.1035, about 32.15 ounces, times the silver ounce price.
        assertEquals(usd(s.silver * 1000 / 31.1035), text(silver, R.id.tvDetail8Value));

        // Pull to refresh loads again and stops the spinner (the gesture ends in this listener).
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // The refresh listener is private to SwipeRefreshLayout and is only called at the end of a
        // gesture, so it is read by reflection and called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Clearing the fuel record lets the assertNotNull below prove that the refresh loaded it
        // again.
        HomeDataCache.fuelPrice = null;
        // The spinner is switched on first so the wait can see the listener's path switch it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestApp.await(() -> !swipe.isRefreshing());
        assertNotNull(HomeDataCache.fuelPrice);
    }

    @Test
    public void sharesFuelOnlyOrAllPricesAsText() {
        MainActivity a = startHome();
        PriceSnapshot s = PriceWatch.snapshot(a);
        open(a, R.id.btnShareFuel);
        String fuel = sharedText();
        assertTrue(fuel.contains(AppLanguage.str(R.string.share_fuel_title, s.fuelDate)));
        // Each fuel line pairs the shown price with its shown delta in parentheses.
        assertTrue(fuel.contains("95: " + text(a, R.id.tvHome95) + " (" + text(a, R.id.tvHome95Delta) + ")"));
        // The fuel-only share carries no dollar amounts.
        assertFalse(fuel.contains("$"));
        open(a, R.id.btnShareAll);
        String all = sharedText();
        assertTrue(all.contains(AppLanguage.str(R.string.share_ounce_line,
                MoneyFormat.group(String.format(Locale.US, "%.2f", s.gold)))));
        assertTrue(all.contains(AppLanguage.str(R.string.share_kilo_line,
                MoneyFormat.group(String.format(Locale.US, "%.2f", s.silver * 1000 / 31.1035)))));
        // No fuel record: a toast, no share sheet.
        HomeDataCache.fuelPrice = null;
        open(a, R.id.btnShareFuel);
        assertEquals(AppLanguage.str(R.string.fuel_data_unavailable), ShadowToast.getTextOfLatestToast());
        // A null here proves that no chooser was started after the toast.
        assertEquals(null, nextStarted());
    }

    @Test
    public void premiumCardsStayHiddenWhileTheLicenceServerRefuses() {
        MainActivity a = startHome();
        // A new install with a licence server that refuses: no status is cached, so no card.
        assertEquals(null, app.getSharedPreferences("premium", Context.MODE_PRIVATE).getString("status_json", null));
        assertEquals(View.GONE, a.findViewById(R.id.cardPremium).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.cardOffer).getVisibility());
    }

    @Test
    public void cachedSubscriptionShowsDaysLeftAndTheOffer() {
        // Dates are written in Beirut time in this format, which is the form the cached status
        // uses here.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Beirut"));
        long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
        // The grant runs from 20 days ago to 10 days and 2 hours ahead, so about a third of the
        // roughly 30 days remain, hence the 10 and the 33 asserted below; the two extra hours keep
        // more than ten whole days left while the test runs.
        String status = new Gson().toJson(java.util.Map.of("success", true,
                "locked_tabs", List.of("wallet", "todo"), "unlocked_tabs", List.of("wallet", "todo"),
                "granted_at", f.format(now - 20 * day),
                "expires_at", f.format(now + 10 * day + TimeUnit.HOURS.toMillis(2)),
                "offer", java.util.Map.of("id", 7, "title", "Eid", "label", "-30%", "ends_at", f.format(now + 2 * day))));
        // What an earlier server reply left; the stand-in's refusal keeps it.
        app.getSharedPreferences("premium", Context.MODE_PRIVATE).edit().putString("status_json", status).commit();
        MainActivity a = startHome();
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardPremium).getVisibility());
        assertEquals("10", text(a, R.id.tvPremiumDays));
        assertEquals(33, ((android.widget.ProgressBar) a.findViewById(R.id.pbPremium)).getProgress());
        assertEquals("Eid", text(a, R.id.tvOfferTitle));
        a.findViewById(R.id.cardPremium).performClick();
        idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        info.dismiss();
        a.findViewById(R.id.cardOffer).performClick();
        idle();
        // A different dialog showing proves the offer card opens its own dialog and does not
        // reopen the premium one.
        assertTrue(ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fuelCardOpensThePagedHistoryAndChart() {
        MainActivity a = startHome();
        open(a, R.id.cardFuelHome);
        RecyclerView rv = a.findViewById(R.id.rvFuel);
        TestApp.await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        // The count of stored fuel rows after loading, used to size the chart check below.
        int served = FuelHistoryStorage.loadAll(a).size();
        assertTrue(served > 1);
        // The list's first page is 12 rows.
        assertEquals(12, rv.getAdapter().getItemCount());
        // Two years of weekly rows before the oldest served one fill the chart.
        int points = ((LineChart) a.findViewById(R.id.chartFuel)).getData().getEntryCount();
        // Two years of weekly rows is about 104, so more than 100 points beyond the stored rows
        // shows the older series was added.
        assertTrue(points > served + 100);
        // Scrolling near the end adds whole pages.
        laidOut(a, R.id.rvFuel).scrollBy(0, 100_000);
        int shown = rv.getAdapter().getItemCount();
        // A multiple of 12 above 12 shows that whole pages were appended.
        assertTrue(shown > 12 && shown % 12 == 0);
    }

    @Test
    public void restaurantsSearchFavouriteMenuAndSuggestion() {
        MainActivity a = startHome();
        open(a, R.id.btnRestaurants);
        RecyclerView rv = a.findViewById(R.id.rvRestaurants);
        TestApp.await(() -> rv.getAdapter().getItemCount() > 0);
        int all = a.getRestaurants().size();
        assertEquals(all, rv.getAdapter().getItemCount());
        View row = laidOut(a, R.id.rvRestaurants).getChildAt(0);
        ImageView image = row.findViewById(R.id.ivRestaurantImage);
        // The row image loads asynchronously, so the test waits for its drawable.
        TestApp.await(() -> image.getDrawable() != null);
        assertEquals(View.VISIBLE, image.getVisibility());

        row.findViewById(R.id.btnViewMenu).performClick();
        Intent menu = nextStarted();
        assertEquals(Intent.ACTION_VIEW, menu.getAction());
        assertTrue(menu.getDataString().startsWith("https://"));
        String name = text(row, R.id.tvRestaurantName);
        row.findViewById(R.id.btnFavoriteRestaurant).performClick();
        // One click stores exactly one favourite.
        assertEquals(1, PreferencesManager.getFavoriteRestaurants(a).size());
        row.findViewById(R.id.tvRestaurantLocation).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        ((EditText) a.findViewById(R.id.etSearchRestaurants)).setText(name);
        assertEquals(1, rv.getAdapter().getItemCount());
        // The count line joins the shown-of-total plural and the favourites count with a bullet
        // and two spaces on each side.
        assertEquals(AppLanguage.plural(R.plurals.restaurants_shown_of, all, 1, all)
                + "  \u2022  " + AppLanguage.str(R.string.favorites_count, 1), text(a, R.id.tvRestaurantsCount));
    }

    @Test
    public void menuLinkSuggestionIsSentOnceNameAndLinkAreGiven() {
        MainActivity a = startHome();
        open(a, R.id.btnRestaurants);
        open(a, R.id.btnSuggestMenuLink);
        Dialog d = ShadowDialog.getLatestDialog();
        View save = d.findViewById(R.id.btnSaveMenuLink);
        // Saving with everything empty is refused first for the name.
        save.performClick();
        assertEquals(AppLanguage.str(R.string.enter_restaurant_name), ShadowToast.getTextOfLatestToast());
        ((EditText) d.findViewById(R.id.etMenuRestaurantName)).setText("Test " + System.nanoTime());
        save.performClick();
        assertEquals(AppLanguage.str(R.string.enter_menu_link), ShadowToast.getTextOfLatestToast());
        // With a name but no link, the save is refused and the dialog stays open.
        assertTrue(d.isShowing());
        d.findViewById(R.id.btnAddMenuLink).performClick();
        LinearLayout links = d.findViewById(R.id.menuLinksContainer);
        ((EditText) links.getChildAt(1)).setText("https://menus.example/new");
        save.performClick();
        assertFalse(d.isShowing());
        TestApp.await(() -> AppLanguage.str(R.string.suggestion_sent).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void hospitalsSearchFavouriteAndDial() {
        MainActivity a = startHome();
        open(a, R.id.btnHospitals);
        RecyclerView rv = a.findViewById(R.id.rvHospitals);
        TestApp.await(() -> rv.getAdapter().getItemCount() > 0);
        View row = laidOut(a, R.id.rvHospitals).getChildAt(0);
        TextView phone = (TextView) ((LinearLayout) row.findViewById(R.id.layoutHospitalPhones)).getChildAt(0);
        row.findViewById(R.id.btnCall).performClick();
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI keeps only digits and plus signs from the shown number.
        assertEquals("tel:" + phone.getText().toString().replaceAll("[^0-9+]", ""), dial.getDataString());
        row.findViewById(R.id.btnFavoriteHospital).performClick();
        assertEquals(1, PreferencesManager.getFavoriteHospitals(a).size());
        ((EditText) a.findViewById(R.id.etSearchHospitals)).setText("zzz");
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.layoutHospitalsEmpty).getVisibility());
        assertEquals(AppLanguage.str(R.string.no_results), text(a, R.id.tvHospitalsEmptyTitle));
    }

    @Test
    public void pricesWidgetSchedulesTheWatcherWhichFillsIt() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Adding the widget makes the provider draw its waiting text and queue the watcher.
        int id = widgets.createWidget(PricesWidgetProvider.class, R.layout.widget_prices);
        assertEquals(AppLanguage.str(R.string.prices_widget_waiting),
                text(widgets.getViewFor(id), R.id.widgetPricesUpdated));
        WorkManager wm = WorkManager.getInstance(app);
        // The unique work "price_watch" is queued once a widget exists.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork("price_watch").get().get(0).getState());
        // onEnabled's check now, once the network is there.
        for (WorkInfo w : wm.getWorkInfosByTag(PriceWatchWorker.class.getName()).get()) {
            // Only one-time requests have no periodicity info; meeting their constraints runs the
            // immediate check without waiting for the periodic one.
            if (w.getPeriodicityInfo() == null)
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(w.getId());
        }
        PriceSnapshot s = PriceWatch.snapshot(app);
        assertTrue(s.usdBuy > 0 && s.fuel95 > 0 && s.gold > 0 && s.silver > 0 && s.updatedAt > 0);
        View v = widgets.getViewFor(id);
        // The widget shows whole numbers with no currency suffix.
        assertEquals(MoneyFormat.group(String.format(Locale.US, "%.0f", s.usdBuy)), text(v, R.id.widgetPriceUsd));
        assertEquals(MoneyFormat.group(String.format(Locale.US, "%.0f", s.fuel95)), text(v, R.id.widgetPriceFuel));
        assertEquals(PriceAlert.format("gold", s.gold), text(v, R.id.widgetPriceGold));
        // The updated line contains the snapshot time as day-month hours:minutes.
        assertTrue(text(v, R.id.widgetPricesUpdated).contains(
                new SimpleDateFormat("dd-MM HH:mm", Locale.US).format(new java.util.Date(s.updatedAt))));
    }

    @Test
    public void watcherRunsOnlyWhileAnAlertIsOnAndNotifiesItsCrossing() throws Exception {
        WorkManager wm = WorkManager.getInstance(app);
        // App start with no widget and no alert: nothing queued.
        assertTrue(wm.getWorkInfosForUniqueWork("price_watch").get().stream()
                .allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
        // The rate the Home screen last showed, below the alert's target.
        PriceWatch.onRateLoaded(app, new Gson().fromJson("{\"r_buy\":\"1000\"}", ExchangeRate.class));
        PriceAlert alert = new PriceAlert();
        alert.asset = PriceAlert.ASSET_USD;
        alert.high = 2000;
        alert.once = true;
        PriceWatch.saveAlert(app, alert);
        WorkInfo periodic = wm.getWorkInfosForUniqueWork("price_watch").get().get(0);
        assertEquals(WorkInfo.State.ENQUEUED, periodic.getState());

        // Notifications are allowed before the worker runs, so the alert can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(periodic.getId());
        // Meeting both the constraints and the period delay lets the periodic run happen now.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(periodic.getId());
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's tap intent carries open_tool "price_alerts", which names the tool to
        // open.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals("price_alerts", tap.getStringExtra("open_tool"));
        // A one-time alert switches itself off, and with nothing left to watch the job goes.
        assertFalse(PriceWatch.alerts(app).get(0).enabled);
        assertTrue(wm.getWorkInfosForUniqueWork("price_watch").get().stream()
                .allMatch(w -> w.getState() == WorkInfo.State.CANCELLED));
    }
}
