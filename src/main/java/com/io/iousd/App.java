package com.io.iousd;

import android.app.Application;
import android.content.res.Configuration;

import com.io.iousd.tools.MonthlyReportWorker;
import com.io.iousd.tools.PriceWatch;
import com.io.iousd.util.AppLanguage;

public class App extends Application {

    @Override
    public void onCreate() {
        // Language is applied first in process start, then the background jobs are scheduled each
        // time the process starts.
        super.onCreate();
        // Apply the saved language setting.
        AppLanguage.init(this);
        // Schedule the background price check.
        PriceWatch.schedule(this);
        // Schedule the monthly report.
        MonthlyReportWorker.schedule(this);
        // Schedule the oil-change and car care km check.
        com.io.iousd.util.OilReminder.schedule(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-reads the language whenever the system configuration changes, such as a locale
        // switch.
        AppLanguage.syncFromSystem(this);
    }
}
