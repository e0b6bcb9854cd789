/*
 * Wires the quick-add widget's four buttons for every instance. Fuel, wallet and home each open
 * MainActivity with a widget_target extra naming that tab, while news sends a broadcast to
 * NewsWidgetTapReceiver so that single and double taps can be told apart.
 */
package com.io.iousd.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.io.iousd.MainActivity;
import com.io.iousd.R;

public class QuickAddWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_add);

            // Κάθε κουμπί ανοίγει την αντίστοιχη καρτέλα· οι Ειδήσεις περνούν από τον NewsWidgetTapReceiver.
            views.setOnClickPendingIntent(R.id.widgetBtnFuel,
                    buildLaunchPendingIntent(context, "fuel", 101));
            views.setOnClickPendingIntent(R.id.widgetBtnWallet,
                    buildLaunchPendingIntent(context, "wallet", 102));
            views.setOnClickPendingIntent(R.id.widgetBtnHome,
                    buildLaunchPendingIntent(context, "home", 105));
            // The broadcast carries no action or extras, because the receiver only measures tap
            // timing.
            views.setOnClickPendingIntent(R.id.widgetBtnNews,
                    PendingIntent.getBroadcast(context, 103,
                            new Intent(context, NewsWidgetTapReceiver.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private static PendingIntent buildLaunchPendingIntent(Context context, String target, int requestCode) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("widget_target", target);
        // Request codes 101, 102 and 105 keep the three activity PendingIntents separate; with one
        // shared code, FLAG_UPDATE_CURRENT would leave every button holding the last target's
        // extras.
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
