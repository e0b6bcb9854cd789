package com.io.iousd.widget;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.io.iousd.MainActivity;
import com.io.iousd.MainPagerAdapter;
import com.io.iousd.util.MealPlanUi;
import com.io.iousd.util.PremiumManager;

/**
 * Transparent launcher for the meal widget's day cell. Shows the day's meal
 * plan sheet, or opens the Recipes tab in the app (with the date) when there
 * is no date or planning is locked.
 */
public class MealDayPopupActivity extends AppCompatActivity {

    public static final String EXTRA_DATE = "meal_date";
    private static final String HOST_TAG = "meal_day_host";

    /**
     * Guards onResume so the sheet or the app launch happens only once, even when this activity
     * resumes again.
     */
    private boolean shown;

    /** Headless host fragment handed to MealPlanUi. */
    public static class Host extends Fragment {}

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        // A recreated activity keeps its restored host, so only a first start adds one; commitNow
        // makes it findable by tag in onResume.
        if (getSupportFragmentManager().findFragmentByTag(HOST_TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(new Host(), HOST_TAG).commitNow();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (shown) return;
        shown = true;
        String date = getIntent().getStringExtra(EXTRA_DATE);
        // No date or planning locked: open the Recipes tab in the app instead.
        if (date == null
                || PremiumManager.isPositionLocked(this, MainPagerAdapter.POSITION_RECIPES)) {
            Intent go = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("widget_target", "recipes");
            if (date != null) go.putExtra(EXTRA_DATE, date);
            startActivity(go);
            finish();
            return;
        }
        // Widgets are refreshed through this callback so the day cell reflects plan changes.
        MealPlanUi.showDay(getSupportFragmentManager().findFragmentByTag(HOST_TAG), date,
                () -> MealPlanWidgetProvider.refreshAll(this));
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Once shown, focus back on this transparent window means nothing covers it; close after
        // 300 ms if it still has focus.
        if (hasFocus && shown) {
            getWindow().getDecorView().postDelayed(() -> {
                if (!isFinishing() && hasWindowFocus()) finish();
            }, 300L);
        }
    }

    @Override public void finish() {
        super.finish();
        // No close animation for this invisible popup.
        overridePendingTransition(0, 0);
    }
}
