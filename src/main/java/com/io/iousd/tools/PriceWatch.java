package com.io.iousd.tools;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.data.api.RetrofitClient;
import com.io.iousd.data.model.ExchangeRate;
import com.io.iousd.data.model.FuelPrice;
import com.io.iousd.data.model.GoldPrice;
import com.io.iousd.data.model.MyRateResponse;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.widget.PricesWidgetProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import retrofit2.Response;

/**
 * The price-watch engine: the persisted snapshot, the list of alerts, and the
 * two things that have to run without the user looking at the screen —
 *
 * <ul>
 *   <li>{@link #checkAlerts} compares the snapshot to every alert and posts a
 *       notification the first time one crosses out of "not yet there".
 *   <li>{@link #schedule} keeps {@link PriceWatchWorker} queued while any active
 *       alert or any home-screen widget still has a price to fetch, and cancels
 *       it (so no background traffic) once nothing would use the data.
 * </ul>
 *
 * Feeds already on screen push values in through the {@code onXxxLoaded} hooks.
 */
public final class PriceWatch {

    private static final String FILE        = "price_watch";
    private static final String KEY_SNAPSHOT = "snapshot";
    private static final String KEY_ALERTS   = "alerts";

    private static final String CHANNEL_ID = "price_alerts";
    private static final String WORK_NAME  = "price_watch";

    private PriceWatch() {}

    // ------------------------------------------------------------------------
    // Snapshot
    // ------------------------------------------------------------------------

    @NonNull
    public static PriceSnapshot snapshot(@NonNull Context ctx) {
        // With nothing stored, every field is zero, so every get() returns 0 until a feed lands.
        PriceSnapshot s = JsonStore.load(ctx, FILE, KEY_SNAPSHOT, PriceSnapshot.class);
        return s != null ? s : new PriceSnapshot();
    }

    private static void saveSnapshot(Context ctx, PriceSnapshot s) {
        // Every save stamps the time and redraws the home-screen widgets.
        s.updatedAt = System.currentTimeMillis();
        JsonStore.save(ctx, FILE, KEY_SNAPSHOT, s);
        PricesWidgetProvider.updateAll(ctx);
    }

    private static void applyFuel(PriceSnapshot s, FuelPrice f) {
        if (f == null) return;
        // A blank or non-positive feed value keeps the previous price, so a partial feed never
        // zeroes a known price.
        s.fuel95  = amount(f.getPrice95(), s.fuel95);
        s.fuel98  = amount(f.getPrice98(), s.fuel98);
        s.diesel  = amount(f.getMazot(),   s.diesel);
        s.gas     = amount(f.getGaz(),     s.gas);
        // The date is only replaced when the feed carries one.
        if (f.getFuelDate() != null) s.fuelDate = f.getFuelDate();
    }

    private static void applyRate(PriceSnapshot s, ExchangeRate r) {
        if (r == null) return;
        s.usdBuy = amount(r.getRBuy(), s.usdBuy);
    }

    /** Parse a feed amount, falling back to the last good value when it's empty. */
    private static double amount(String raw, double fallback) {
        double v = MoneyFormat.parseAmount(raw);
        return v > 0 ? v : fallback;
    }

    /** Called by the fuel feed whenever it loads, so the widget never lags the screen. */
    public static void onFuelLoaded(Context ctx, FuelPrice f) {
        PriceSnapshot s = snapshot(ctx);
        applyFuel(s, f);
        saveSnapshot(ctx, s);
    }

    public static void onRateLoaded(Context ctx, ExchangeRate r) {
        PriceSnapshot s = snapshot(ctx);
        applyRate(s, r);
        saveSnapshot(ctx, s);
    }

    public static void onMetalLoaded(Context ctx, String metal, double price) {
        // Non-positive prices are dropped. Any metal code other than "XAU" is stored as silver.
        if (price <= 0) return;
        PriceSnapshot s = snapshot(ctx);
        if ("XAU".equals(metal)) s.gold = price; else s.silver = price;
        saveSnapshot(ctx, s);
    }

    /** Every family's current value, fetched from the network — the worker's source. */
    static PriceSnapshot fetchBlocking(Context ctx) {
        // This starts from the stored snapshot, and each feed sits in its own try. A failed or
        // empty feed leaves its last values in place and doesn't stop the others. Only the first
        // list entry of each feed is used.
        PriceSnapshot s = snapshot(ctx);
        boolean fetched = false;
        try {
            Response<List<FuelPrice>> fuel = RetrofitClient.getMainApi().getFuelPrices().execute();
            if (fuel.body() != null && !fuel.body().isEmpty()) { applyFuel(s, fuel.body().get(0)); fetched = true; }
        } catch (Exception ignored) {}

        try {
            Response<List<MyRateResponse>> rate = RetrofitClient.getMainApi().getMyRate().execute();
            if (rate.body() != null && !rate.body().isEmpty() && rate.body().get(0).getExchangeRates() != null
                    && !rate.body().get(0).getExchangeRates().isEmpty()) {
                applyRate(s, rate.body().get(0).getExchangeRates().get(0));
                fetched = true;
            }
        } catch (Exception ignored) {}

        try {
            Response<GoldPrice> gold =
                    RetrofitClient.getGoldApi().getGoldPrice("XAU").execute();
            if (gold.body() != null && gold.body().getPrice() > 0) { s.gold = gold.body().getPrice(); fetched = true; }
        } catch (Exception ignored) {}

        try {
            Response<GoldPrice> silver =
                    RetrofitClient.getGoldApi().getGoldPrice("XAG").execute();
            if (silver.body() != null && silver.body().getPrice() > 0) { s.silver = silver.body().getPrice(); fetched = true; }
        } catch (Exception ignored) {}

        // The snapshot is saved, and updatedAt advanced, only when at least one feed returned a value.
        if (fetched) saveSnapshot(ctx, s);
        return s;
    }

    // ------------------------------------------------------------------------
    // Alerts
    // ------------------------------------------------------------------------

    @NonNull
    public static ArrayList<PriceAlert> alerts(@NonNull Context ctx) {
        ArrayList<PriceAlert> list = JsonStore.loadList(ctx, FILE, KEY_ALERTS, PriceAlert.class);
        for (PriceAlert a : list) a.normalize();
        return list;
    }

    private static void saveAlerts(Context ctx, ArrayList<PriceAlert> list) {
        JsonStore.saveList(ctx, FILE, KEY_ALERTS, list);
        // Every write to the alert list re-evaluates whether the worker should stay queued.
        schedule(ctx);
    }

    public static synchronized void saveAlert(Context ctx, @NonNull PriceAlert alert) {
        if (alert.id == null) alert.id = UUID.randomUUID().toString();
        // Seed the "met" memory against the live price, so saving an alert that is
        // already past its target doesn't fire a stale notification.
        alert.syncMet(snapshot(ctx).get(alert.asset));

        ArrayList<PriceAlert> all = alerts(ctx);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // Every entry with a matching id is replaced, not just the first.
            if (all.get(i).id.equals(alert.id)) { all.set(i, alert); replaced = true; }
        }
        if (!replaced) all.add(alert);
        saveAlerts(ctx, all);
    }

    public static synchronized void replaceAlerts(Context ctx, @NonNull ArrayList<PriceAlert> list) {
        PriceSnapshot s = snapshot(ctx);
        // Imported alerts are normalized and seeded like saveAlert does, so none notify on the
        // first check just for already being past target.
        for (PriceAlert a : list) { a.normalize(); a.syncMet(s.get(a.asset)); }
        saveAlerts(ctx, list);
    }

    public static synchronized void deleteAlert(Context ctx, @NonNull String id) {
        ArrayList<PriceAlert> all = alerts(ctx);
        // Iterating backwards lets entries be removed in place without skipping any.
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).id.equals(id)) all.remove(i);
        saveAlerts(ctx, all);
    }

    public static synchronized void setEnabled(Context ctx, @NonNull String id, boolean enabled) {
        ArrayList<PriceAlert> all = alerts(ctx);
        for (PriceAlert a : all) {
            if (!a.id.equals(id)) continue;
            a.enabled = enabled;
            a.syncMet(snapshot(ctx).get(a.asset));
        }
        saveAlerts(ctx, all);
    }

    // ------------------------------------------------------------------------
    // Checking
    // ------------------------------------------------------------------------

    /**
     * Test every enabled alert against {@code snap} and notify on anything that
     * has newly reached its target.
     */
    static synchronized void checkAlerts(Context ctx, PriceSnapshot snap) {
        ArrayList<PriceAlert> all = alerts(ctx);
        boolean retiredAny = false;
        boolean changed = false;

        for (PriceAlert a : all) {
            double current = snap.get(a.asset);
            // Skipped alerts keep their met memory unchanged.
            if (!a.enabled || current <= 0) continue;

            boolean high = a.isHigh(current);
            boolean low  = a.isLow(current);

            boolean fired = false;
            // Only a stored FALSE fires. A null memory, which is never seeded, doesn't, and
            // neither does TRUE, which is already reported.
            if (high && Boolean.FALSE.equals(a.metHigh)) { notify(ctx, a, current, true);  fired = true; }
            if (low  && Boolean.FALSE.equals(a.metLow))  { notify(ctx, a, current, false); fired = true; }

            if (fired) {
                a.lastTriggeredAt = System.currentTimeMillis();
                // A one-shot alert switches itself off after its first notification.
                if (a.once) { a.enabled = false; retiredAny = true; }
            }
            // Re-arm a rule the moment its price drops back out, so a second dip
            // into the same zone notifies again.
            if (!Boolean.valueOf(high).equals(a.metHigh) || !Boolean.valueOf(low).equals(a.metLow) || fired) {
                a.metHigh = high; a.metLow = low;
                changed = true;
            }
        }

        // Retiring an alert goes through saveAlerts so the worker can be cancelled if nothing
        // stays enabled. A state-only change is written directly, skipping rescheduling.
        if (retiredAny) saveAlerts(ctx, all);
        else if (changed) JsonStore.saveList(ctx, FILE, KEY_ALERTS, all);
    }

    private static void notify(Context ctx, PriceAlert a, double current, boolean above) {
        // Without the permission nothing is posted, yet the caller still records the crossing as
        // met, so it won't be reported later.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        NotificationManager nm = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id doesn't duplicate it, so this is repeated on
        // every post.
        if (nm != null) nm.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, AppLanguage.str(R.string.channel_price_alerts),
                NotificationManager.IMPORTANCE_HIGH));

        // Tapping it opens the app on the price-alerts tool.
        Intent open = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("open_tool", "price_alerts");
        // The request code is per alert, so taps on different alerts don't share one
        // PendingIntent.
        PendingIntent tap = PendingIntent.getActivity(
                ctx, a.id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        double target = above ? a.high : a.low;
        String title = PriceAlert.icon(a.asset) + " " + AppLanguage.str(
                above ? R.string.price_alert_hit_above : R.string.price_alert_hit_below,
                PriceAlert.label(a.asset),
                PriceAlert.format(a.asset, target));

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(AppLanguage.str(R.string.price_alert_now, PriceAlert.format(a.asset, current)))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(tap);

        // A stable id per alert-and-side, so a repeat replaces the earlier
        // notification instead of stacking up.
        int notifId = ("price_" + a.id + (above ? "_high" : "_low")).hashCode();
        NotificationManagerCompat.from(ctx).notify(notifId, b.build());
    }

    // ------------------------------------------------------------------------
    // Background scheduling
    // ------------------------------------------------------------------------

    /**
     * Make sure the worker is queued exactly when something needs fresh prices
     * and not otherwise. Called after every change to the alerts.
     */
    public static void schedule(@NonNull Context ctx) {
        Context app = ctx.getApplicationContext();
        // A placed widget alone keeps the worker running, even with no enabled alerts.
        boolean needed = PricesWidgetProvider.hasWidgets(app);
        for (PriceAlert a : alerts(app)) if (a.enabled) { needed = true; break; }

        WorkManager wm = WorkManager.getInstance(app);
        if (!needed) {
            wm.cancelUniqueWork(WORK_NAME);
            return;
        }

        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Runs hourly, and only while a network connection is available.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(PriceWatchWorker.class, 1, TimeUnit.HOURS)
                .setConstraints(c)
                .build();
        // KEEP leaves an already queued schedule untouched, so the frequent calls from saveAlerts
        // don't restart the hourly period.
        wm.enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Fetch and check right now. */
    public static void checkNow(@NonNull Context ctx) {
        Constraints c = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // This is a separate one-time run, not tied to the unique periodic work, so it neither
        // replaces nor cancels it.
        WorkManager.getInstance(ctx.getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(PriceWatchWorker.class)
                .setConstraints(c)
                .build());
    }
}
