package com.io.iousd.util;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.io.iousd.R;

// One source for the date navigation arrows: a tinted chevron drawable set as
// the view's inset foreground, laid out in the app language's direction.
public final class ChevronUi {

    private ChevronUi() {}

    public static void set(TextView arrow, boolean forward, int tintColor) {
        // Text is cleared so only the foreground chevron shows.
        arrow.setText("");
        // Direction comes from the app language, not the device, so back and forward arrows match
        // the rest of the screen.
        arrow.setLayoutDirection(AppLanguage.layoutDirection());
        Drawable icon = ContextCompat.getDrawable(arrow.getContext(), forward
                ? R.drawable.ic_chevron_forward : R.drawable.ic_chevron_back).mutate();
        icon.setTintList(ColorStateList.valueOf(tintColor));
        int inset = DialogStyler.dp(arrow.getContext(), 9);
        arrow.setForeground(new InsetDrawable(icon, inset));
        arrow.setContentDescription(AppLanguage.str(forward
                ? R.string.chevron_next : R.string.chevron_previous));
    }
}
