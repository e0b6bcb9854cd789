package com.io.iousd.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.io.iousd.R;

/**
 * هوية الحوارات: خلفية مستديرة بلون السطح، أزرار بلون التطبيق، واتجاه النص حسب لغة التطبيق.
 */
public final class DialogStyler {

    private DialogStyler() {}

    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /** Applies the look now (window) and when the dialog first attaches (buttons, which the
     *  dialog builds only on show). No show listener is taken, so callers keep their own. */
    public static void style(AlertDialog dialog) {
        Context c = dialog.getContext();
        Window window = dialog.getWindow();
        if (window == null) return;
        TypedArray theme = c.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(theme.getColor(0, 0xFFFFFFFF));
        theme.recycle();
        bg.setCornerRadius(dp(c, 22));
        window.setBackgroundDrawable(new InsetDrawable(bg, dp(c, 20), dp(c, 12), dp(c, 20), dp(c, 12)));
        View decor = window.getDecorView();
        forceRtlText(decor);
        decor.setLayoutDirection(AppLanguage.isEnglish(c)
                ? View.LAYOUT_DIRECTION_LTR : View.LAYOUT_DIRECTION_RTL);
        decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                for (int which : new int[]{AlertDialog.BUTTON_POSITIVE,
                        AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = dialog.getButton(which);
                    if (b == null) continue;
                    b.setAllCaps(false);
                    b.setTextColor(ContextCompat.getColor(c, R.color.primary));
                }
            }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    /** A bold, multi-line dialog title for setCustomTitle. */
    public static TextView titleView(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        tv.setPadding(dp(context, 24), dp(context, 20), dp(context, 24), dp(context, 8));
        forceRtlText(tv);
        return tv;
    }

    /**
     * Text in the tree reads in the app language's direction (RTL for Arabic) even when it starts
     * with Latin letters or digits. Set on the root, so children added later inherit it.
     */
    public static void forceRtlText(View root) {
        root.setTextDirection(AppLanguage.isEnglish(root.getContext())
                ? View.TEXT_DIRECTION_LTR : View.TEXT_DIRECTION_RTL);
    }
}
