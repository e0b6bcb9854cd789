package com.io.iousd.home;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.io.iousd.R;

/** Small shared pieces of the Home / My Day layout sheets, on top of HomeSheet's builders. */
final class HomeLayout {

    private HomeLayout() {}

    /** A bold, muted heading above a group of rows. */
    static View sectionLabel(Context c, String text) {
        TextView tv = HomeSheet.text(c, text, 13, R.color.text_secondary, true);
        LinearLayout.LayoutParams lp = HomeSheet.matchWrap();
        lp.topMargin = HomeSheet.dp(c, 14);
        lp.bottomMargin = HomeSheet.dp(c, 6);
        tv.setLayoutParams(lp);
        return tv;
    }

    /** A round ▲/▼ reorder button; a disabled one is faded and ignores taps. */
    static View arrow(Context c, String glyph, boolean enabled, Runnable onClick) {
        int tint = HomeSheet.color(c, R.color.primary);
        TextView tv = HomeSheet.iconCircle(c, glyph, HomeSheet.withAlpha(tint, 0x22), 34);
        tv.setTextColor(tint);
        ((LinearLayout.LayoutParams) tv.getLayoutParams()).setMarginStart(HomeSheet.dp(c, 6));
        tv.setEnabled(enabled);
        tv.setAlpha(enabled ? 1f : 0.3f);
        if (enabled) tv.setOnClickListener(v -> onClick.run());
        return tv;
    }
}
