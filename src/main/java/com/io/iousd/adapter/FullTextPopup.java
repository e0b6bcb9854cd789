package com.io.iousd.adapter;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;

/**
 * Tap-to-read handler for clamped text: tapping a text view whose text is
 * cut off opens a dialog showing the full text.
 *
 * <p>Overflow is decided by the laid-out text
 * ({@code Layout.getEllipsisCount(lastLine) > 0}), not by a fixed character
 * count, so short text opens nothing and long text opens the popup.
 */
final class FullTextPopup {

    private FullTextPopup() {}

    /** Accent colours per venue type: the main colour and its container colour. */
    enum Accent {
        RESTAURANT(R.color.fuel_orange, R.color.fuel_orange_container),
        HOSPITAL(R.color.fuel_red, R.color.fuel_red_container);

        final int color;
        final int container;

        Accent(int color, int container) {
            this.color = color;
            this.container = container;
        }
    }

    /**
     * Arms {@code target} to show the full {@code message} when it is tapped
     * and its text is cut off.
     */
    static void attach(TextView target, String message, String title,
                       String badgeText, Accent accent) {
        // Both checks run at tap time rather than when attached, so they see the current layout. A
        // rebind replaces this listener instead of adding another.
        target.setOnClickListener(v -> {
            // Blank or whitespace-only text opens nothing, and the dialog always receives the
            // trimmed text.
            if (message == null || message.trim().isEmpty()) return;
            if (!isEllipsized(target)) return;
            show(v.getContext(), title, message.trim(), badgeText, accent);
        });
    }

    /**
     * Whether the text is clamped on its last line. False before the first
     * layout pass, when there is no layout yet.
     */
    private static boolean isEllipsized(TextView tv) {
        Layout layout = tv.getLayout();
        if (layout == null) return false;
        // Clamping under maxLines puts the ellipsis on the last line, so only that line is
        // checked. The lastLine guard covers a layout with no lines.
        int lastLine = layout.getLineCount() - 1;
        return lastLine >= 0 && layout.getEllipsisCount(lastLine) > 0;
    }

    /** Shows the full-text dialog. */
    static void show(Context context, String title, String message,
                     String badgeText, Accent accent) {
        // Inflated with no parent, so the root's layout params are dropped; the window size is set
        // explicitly at the end instead.
        View content = LayoutInflater.from(context)
                .inflate(R.layout.dialog_full_text, null);

        int color = ContextCompat.getColor(context, accent.color);
        int container = ContextCompat.getColor(context, accent.container);
        float density = context.getResources().getDisplayMetrics().density;

        // Badge circle in the accent's container colour.
        TextView badge = content.findViewById(R.id.tvPopupBadge);
        GradientDrawable badgeBg = new GradientDrawable();
        badgeBg.setShape(GradientDrawable.OVAL);
        badgeBg.setColor(container);
        badge.setBackground(badgeBg);
        badge.setText(badgeText);

        TextView name = content.findViewById(R.id.tvPopupTitle);
        name.setText(title != null ? title.trim() : "");

        TextView body = content.findViewById(R.id.tvPopupMessage);
        body.setText(message);

        Dialog dialog = new Dialog(context);
        // Must come before setContentView, because Android rejects window features requested after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);

        // OK button: accent fill with a ripple over its own shape; closes the dialog.
        TextView ok = content.findViewById(R.id.btnPopupOk);
        GradientDrawable okBg = new GradientDrawable();
        okBg.setColor(color);
        okBg.setCornerRadius(22 * density);
        // 0x33FFFFFF is white at low alpha for the pressed ripple. With a null mask, the ripple is
        // clipped to okBg's rounded shape.
        ok.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x33FFFFFF), okBg, null));
        ok.setOnClickListener(v -> dialog.dismiss());

        // Copies the full text to the clipboard.
        TextView copy = content.findViewById(R.id.btnPopupCopy);
        copy.setTextColor(color);
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                // The clip holds the full message, labelled with the title or with an empty label.
                // With no clipboard service, nothing is copied and no toast shows.
                cm.setPrimaryClip(ClipData.newPlainText(
                        title == null ? "" : title, message));
                Toast.makeText(context,
                        AppLanguage.str(R.string.copied), Toast.LENGTH_SHORT).show();
            }
        });

        Window window = dialog.getWindow();
        if (window != null) {
            // The content view draws its own card; without this the dialog
            // would show the platform's background behind the rounded one.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getDecorView().setLayoutDirection(AppLanguage.layoutDirection());
        }

        dialog.show();

        // Width is at most 420dp and never wider than the screen minus margins.
        if (window != null) {
            // Sized after show() so the theme's default dialog width doesn't replace it. At
            // density 2.625 on a 1080 px screen: margin 63, max 1103, width min(954, 1103) = 954.
            int margin = Math.round(24 * density);
            int maxWidth = Math.round(420 * density);
            int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            int width = Math.min(screenWidth - margin * 2, maxWidth);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
