package com.io.iousd.widget;

import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.io.iousd.MainActivity;
import com.io.iousd.home.MyDaySheet;

/**
 * Transparent popup for the home-screen My Day widget. Picking a category
 * opens the app's My Day page for that category.
 */
public class MyDayPopupActivity extends AppCompatActivity {

    /**
     * Set on first resume so returning to the activity does not show the sheet again.
     */
    private boolean shown;

    @Override protected void onResume() {
        super.onResume();
        if (shown) return;
        shown = true;
        // Picking a category calls open; closing the sheet finishes the popup.
        MyDaySheet.show(this, this::open, this::finish);
    }

    private void open(String category) {
        Intent go = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("widget_target", "my_day")
                .putExtra("widget_category", category);
        startActivity(go);
    }

    /**
     * Closes without animation.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}
