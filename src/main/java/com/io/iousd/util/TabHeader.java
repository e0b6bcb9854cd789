/*
 * Switches a header ImageButton between an active look (white circle background, icon tinted with
 * the given color) and an inactive one (translucent badge, white icon).
 */
package com.io.iousd.util;

import android.content.res.ColorStateList;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;

import com.io.iousd.R;

/** أيقونة رأس نشطة (دائرة بيضاء بلون {@code activeColorRes}) أو شفافة بأيقونة بيضاء. */
public final class TabHeader {
    private TabHeader() {}

    /**
     * activeColorRes is a color resource id, resolved through ContextCompat, not a color int.
     */
    public static void setOn(ImageButton b, boolean on, int activeColorRes) {
        b.setBackgroundResource(on ? R.drawable.bg_circle_white
                : R.drawable.bg_icon_badge_translucent);
        int tint = on ? activeColorRes : R.color.white;
        b.setImageTintList(ColorStateList.valueOf(
                ContextCompat.getColor(b.getContext(), tint)));
    }
}
