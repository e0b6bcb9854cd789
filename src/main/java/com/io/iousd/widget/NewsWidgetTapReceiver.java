/*
 * Tells a single tap on the widget's news button from a double tap. A single tap opens
 * MainActivity on the news target after a 500 ms wait, and a second tap within that wait opens
 * PitoActivity instead. The timing state is static, so it carries across broadcasts only within
 * the same process.
 */
package com.io.iousd.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.io.iousd.MainActivity;
import com.io.iousd.news.pito.PitoActivity;

public class NewsWidgetTapReceiver extends BroadcastReceiver {
    private static final long DOUBLE_TAP_MS = 500L;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static long firstTapAt;
    private static Runnable pendingNews;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is kept because the delayed runnable outlives this receiver
        // call.
        final Context appContext = context.getApplicationContext();
        long now = SystemClock.uptimeMillis();
        // Δεύτερο πάτημα μέσα στο όριο → επεξεργαστής αντί για ειδήσεις.
        if (pendingNews != null && now - firstTapAt <= DOUBLE_TAP_MS) {
            handler.removeCallbacks(pendingNews);
            pendingNews = null;
            openEditor(appContext);
            return;
        }

        firstTapAt = now;
        pendingNews = new Runnable() {
            @Override
            public void run() {
                // Clearing the field first means the next tap after the news launch starts a new
                // pair.
                pendingNews = null;
                openNews(appContext);
            }
        };
        handler.postDelayed(pendingNews, DOUBLE_TAP_MS);
    }

    private static void openNews(Context context) {
        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        open.putExtra("widget_target", "news");
        context.startActivity(open);
    }

    private static void openEditor(Context context) {
        Intent open = new Intent(context, PitoActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(open);
    }
}
