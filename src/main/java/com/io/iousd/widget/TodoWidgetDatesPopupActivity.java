package com.io.iousd.widget;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.io.iousd.R;

/**
 * Tiny floating popup that shows a task's (or a subtask's) add date and update date,
 * anchored beside the widget icon the user tapped.
 */
public class TodoWidgetDatesPopupActivity extends AppCompatActivity {

    public static final String EXTRA_ADDED = "todo_widget_dates_added";
    public static final String EXTRA_UPDATED = "todo_widget_dates_updated";

    /**
     * The card is positioned only after layout. Its size is needed for the placement maths and is
     * zero before the first layout pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todo_widget_dates_popup);

        View root = findViewById(R.id.datesPopupRoot);
        View card = findViewById(R.id.datesPopupCard);
        TextView tvAdded = findViewById(R.id.tvDatesPopupAdded);
        TextView tvUpdated = findViewById(R.id.tvDatesPopupUpdated);

        // Wrap in an LTR isolate so the date text keeps its order inside an RTL layout.
        tvAdded.setText(ltr(getIntent().getStringExtra(EXTRA_ADDED)));
        String updated = getIntent().getStringExtra(EXTRA_UPDATED);
        if (updated != null) {
            tvUpdated.setText(ltr(updated));
            findViewById(R.id.datesPopupUpdatedRow).setVisibility(View.VISIBLE);
        }

        // Tapping anything outside the card dismisses it.
        root.setOnClickListener(v -> finish());

        // Position the card next to the tapped icon once we know its measured size.
        root.post(() -> positionCard(root, card));
    }

    /** Wraps text in a left-to-right isolate. */
    private static String ltr(String text) {
        // Null passes through unchanged, so a missing date leaves the TextView empty rather than
        // showing only the isolate marks.
        return text == null ? null : "\u2066" + text + "\u2069";
    }

    /**
     * Places the card under the anchor, or above it when it would overflow below, then clamps it
     * inside an 8dp margin. At density 2.0, the 16px margin puts the card 8px under the icon.
     */
    private void positionCard(View root, View card) {
        Rect anchor = getIntent().getSourceBounds();
        int margin = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics()));
        int screenW = root.getWidth();
        int screenH = root.getHeight();
        int cardW = card.getWidth();
        int cardH = card.getHeight();

        float x;
        float y;
        if (anchor == null) {
            x = (screenW - cardW) / 2f;
            y = (screenH - cardH) / 2f;
        } else {
            int[] rootPos = new int[2];
            root.getLocationOnScreen(rootPos);
            // Source bounds are in screen coordinates. Subtracting the root's screen position
            // converts them to coordinates inside the root.
            x = anchor.left - rootPos[0];
            y = anchor.bottom - rootPos[1] + margin / 2f; // below the icon
            if (y + cardH > screenH - margin) {           // no room below -> above the icon
                y = anchor.top - rootPos[1] - cardH - margin / 2f;
            }
        }
        // Keep the card fully on-screen.
        x = Math.max(margin, Math.min(x, screenW - cardW - margin));
        y = Math.max(margin, Math.min(y, screenH - cardH - margin));
        card.setX(x);
        card.setY(y);
        // The card is only shown after it has moved, so it never appears briefly at its layout
        // position.
        card.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The popup closes as soon as it leaves the screen, so it is never found again in the
        // background.
        if (!isFinishing()) finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Dismissing the popup is instant, matching the no-animation launch.
        overridePendingTransition(0, 0);
    }
}
