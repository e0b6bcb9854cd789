/*
 * Draws a price widget from the latest PriceSnapshot kept by PriceWatch: the USD buy price, fuel
 * 95, gold, and the time the snapshot was taken. Enabling the first instance schedules PriceWatch
 * and triggers an immediate check, and disabling the last instance schedules it again. updateAll
 * lets other code redraw every instance from the current snapshot, and tapping anywhere on the
 * widget opens MainActivity.
 */
package com.io.iousd.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.tools.PriceAlert;
import com.io.iousd.tools.PriceSnapshot;
import com.io.iousd.tools.PriceWatch;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Widget τιμών: USD, βενζίνη 95 και χρυσός, με την ώρα της τελευταίας ενημέρωσης.
 */
public class PricesWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        // Each instance gets its own build, and each build reads the snapshot anew.
        for (int id : appWidgetIds) manager.updateAppWidget(id, build(context));
    }

    @Override
    public void onEnabled(Context context) {
        // Προγραμματισμός ελέγχου τιμών και άμεσος έλεγχος.
        PriceWatch.schedule(context);
        PriceWatch.checkNow(context);
    }

    @Override
    public void onDisabled(Context context) {
        // Τελευταίο widget → επαναπρογραμματισμός του ελέγχου τιμών.
        PriceWatch.schedule(context);
    }

    /** Υπάρχει τουλάχιστον ένα widget στην οθόνη; */
    public static boolean hasWidgets(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(
                new ComponentName(context, PricesWidgetProvider.class));
        // A null id list and an empty one both count as no widget.
        return ids != null && ids.length > 0;
    }

    public static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
                new ComponentName(context, PricesWidgetProvider.class));
        if (ids == null || ids.length == 0) return;
        // Built once and shared, because all instances show the same snapshot.
        RemoteViews views = build(context);
        for (int id : ids) manager.updateAppWidget(id, views);
    }

    private static RemoteViews build(Context context) {
        RemoteViews views = new RemoteViews(
                context.getPackageName(), R.layout.widget_prices);
        AppLanguage.localizeWidget(views, R.id.widgetPricesRoot);

        PriceSnapshot s = PriceWatch.snapshot(context);

        views.setTextViewText(R.id.widgetPriceUsdLabel,
                "💵 " + AppLanguage.str(R.string.price_asset_usd));
        // A value of zero or below shows a dash. Otherwise %.0f with Locale.US rounds it to a
        // whole number with ASCII digits, so 1234.6 becomes "1235" before MoneyFormat groups it.
        views.setTextViewText(R.id.widgetPriceUsd, s.usdBuy > 0
                ? MoneyFormat.group(String.format(Locale.US, "%.0f", s.usdBuy)) : "—");
        views.setTextViewText(R.id.widgetPriceFuelLabel,
                "⛽ " + AppLanguage.str(R.string.price_asset_fuel95));
        views.setTextViewText(R.id.widgetPriceFuel, s.fuel95 > 0
                ? MoneyFormat.group(String.format(Locale.US, "%.0f", s.fuel95)) : "—");
        views.setTextViewText(R.id.widgetPriceGoldLabel,
                "🥇 " + AppLanguage.str(R.string.price_asset_gold));
        // Gold has no zero check here; PriceAlert.format decides how its value is shown.
        views.setTextViewText(R.id.widgetPriceGold,
                PriceAlert.format("gold", s.gold));

        // An updatedAt of 0 means no snapshot yet; otherwise the epoch time is shown as day-month
        // hour:minute in the device's default time zone.
        views.setTextViewText(R.id.widgetPricesUpdated, s.updatedAt > 0
                ? AppLanguage.str(R.string.prices_widget_updated,
                        new SimpleDateFormat("dd-MM HH:mm", Locale.US)
                                .format(new Date(s.updatedAt)))
                : AppLanguage.str(R.string.prices_widget_waiting));

        // Unlike the other widgets, this intent sets no widget_target extra.
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        views.setOnClickPendingIntent(R.id.widgetPricesRoot,
                PendingIntent.getActivity(context, 960, open,
                        PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE));
        return views;
    }
}
