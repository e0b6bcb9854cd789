package com.io.iousd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView που δεν κάνει δικό του scroll.
 * Αντί να κόβει τα στοιχεία, μετρά και δείχνει ΟΛΑ τα στοιχεία του —
 * το scroll το αναλαμβάνει το γονικό layout.
 */
public class NonScrollableRecyclerView extends RecyclerView {

    public NonScrollableRecyclerView(Context context) {
        super(context);
    }

    public NonScrollableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NonScrollableRecyclerView(Context context, AttributeSet attrs,
                                     int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // AT_MOST with a huge height lets every item be measured at full size. Shifting by 2 keeps
        // the size inside MeasureSpec's 30-bit field, whose top 2 bits hold the mode. The width
        // spec is passed through unchanged.
        super.onMeasure(widthSpec,
                View.MeasureSpec.makeMeasureSpec(
                        Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST));
    }
}
