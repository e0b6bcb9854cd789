package com.io.iousd.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Universal on-screen guidance. {@link #attach} turns any view into a tip trigger:
 * tapping it opens a small bubble anchored to the view that explains how the
 * feature works. The bubble dismisses itself after a reading time scaled to the
 * text length; texts that would need longer than the cap stay until tapped.
 */
public final class InfoTip {

    /** Late-resolved text, so tips pick up the active language when tapped. */
    public interface Text { String get(); }

    /** Base display time before the per-character reading time is added. */
    private static final long BASE_MILLIS = 3000;
    /** Extra reading milliseconds added per character. */
    private static final long PER_CHAR_MILLIS = 80;
    /** Longest automatic display time; longer texts get no dismiss timer. */
    private static final long MAX_AUTO_MILLIS = 12000;

    /**
     * Main-looper handler, so dismiss timers run on the UI thread that owns the popup.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * At most one bubble is on screen; every show and timer goes through this reference.
     */
    private static PopupWindow current;

    private InfoTip() {}

    /** Attach a tip explanation (string resource id) to {@code anchor}. */
    public static void attach(@Nullable View anchor, int stringResId) {
        attach(anchor, () -> AppLanguage.str(stringResId));
    }

    /** Attach a raw tip explanation to {@code anchor}. */
    public static void attach(@Nullable View anchor, @NonNull String text) {
        attach(anchor, () -> text);
    }

    /** Attach a late-resolved tip explanation to {@code anchor}. */
    public static void attach(@Nullable View anchor, @NonNull Text text) {
        if (anchor == null) return;
        anchor.setOnClickListener(v -> {
            String value = text.get();
            if (value == null || value.isEmpty()) return;
            show(v, value);
        });
    }

    /** Pop the bubble over the anchor and schedule its dismissal. */
    public static void show(@NonNull View anchor, @NonNull String text) {
        // Runs before the window check, so tapping an unattached anchor still closes the previous
        // tip.
        dismiss();
        // showAtLocation needs the anchor's window token.
        if (anchor.getWindowToken() == null) return;   // anchor not attached to a window
        Context context = anchor.getContext();

        TextView bubble = new TextView(context);
        bubble.setText(text);
        bubble.setTextColor(0xFFFFFFFF);
        bubble.setTextSize(13.5f);
        bubble.setLineSpacing(DialogStyler.dp(context, 2), 1.0f);
        bubble.setTextDirection(AppLanguage.textDirection(context));
        bubble.setMaxWidth(DialogStyler.dp(context, 280));
        int paddingH = DialogStyler.dp(context, 14);
        int paddingV = DialogStyler.dp(context, 10);
        bubble.setPadding(paddingH, paddingV, paddingH, paddingV);

        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE1F2A26);
        background.setCornerRadius(DialogStyler.dp(context, 12));
        bubble.setBackground(background);
        bubble.setElevation(DialogStyler.dp(context, 6));

        PopupWindow popup = new PopupWindow(bubble,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The bubble is not focusable, so tapping it is the explicit way to close it.
        bubble.setOnClickListener(v -> dismiss());

        // place the bubble above the anchor (below when there is no room)
        bubble.measure(
                View.MeasureSpec.makeMeasureSpec(DialogStyler.dp(context, 280), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.UNSPECIFIED);
        int bubbleWidth = bubble.getMeasuredWidth();
        int bubbleHeight = bubble.getMeasuredHeight();
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        Rect screen = new Rect();
        anchor.getWindowVisibleDisplayFrame(screen);
        int gap = DialogStyler.dp(context, 6);
        int margin = DialogStyler.dp(context, 8);

        int x = location[0] + anchor.getWidth() / 2 - bubbleWidth / 2;
        // Keeps the bubble within the visible frame minus the margin; when it is wider than that,
        // the left edge wins because the max is applied last.
        x = Math.max(screen.left + margin, Math.min(x, screen.right - margin - bubbleWidth));
        int y = location[1] - bubbleHeight - gap;
        // Falls back to below the anchor; the bottom edge is not checked again.
        if (y < screen.top + margin) y = location[1] + anchor.getHeight() + gap;

        popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        current = popup;

        // dismiss the bubble when its anchor leaves the screen
        View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {}
            @Override public void onViewDetachedFromWindow(View v) {
                // Removes itself on the first detach so the listener does not outlive one show.
                v.removeOnAttachStateChangeListener(this);
                // Only closes this bubble; a newer tip that replaced it stays up.
                if (current == popup) dismiss();
            }
        };
        anchor.addOnAttachStateChangeListener(detach);
        popup.setOnDismissListener(() -> anchor.removeOnAttachStateChangeListener(detach));

        long millis = showMillis(text);
        // The timer is never cancelled, so the check stops a stale timer from closing a later
        // bubble.
        if (millis > 0) HANDLER.postDelayed(() -> { if (current == popup) dismiss(); }, millis);
    }

    /** Reading time for {@code text} — 0 means no timer (past the cap). */
    private static long showMillis(@NonNull String text) {
        // For example, 50 chars give 3000 + 4000 = 7000 ms; 112 chars give 11960 ms; 113 chars
        // give 12040, which is over the cap, so 0.
        long millis = BASE_MILLIS + PER_CHAR_MILLIS * text.length();
        return millis > MAX_AUTO_MILLIS ? 0 : millis;
    }

    /** Remove any tip currently on screen. */
    public static void dismiss() {
        if (current != null) {
            // Failures from an already-removed window are ignored, and the reference is cleared
            // either way.
            try { current.dismiss(); } catch (Exception ignored) {}
            current = null;
        }
    }
}
