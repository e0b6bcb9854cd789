package com.io.iousd.home;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.Motion;
import com.io.iousd.util.SelectAllOnFocus;
import com.io.iousd.util.SystemTextMenu;

/**
 * Shared themed bottom-sheet shell for the Home surface. It owns the rounded top + drag handle,
 * the themed head (title / subtitle, with an optional trailing circle action), the scrollable
 * body, and the transparent container that lets the rounded drawable show.
 *
 * Sheets add their own content via {@link #body} and wire dismissal with {@link #dialog}.
 */
final class HomeSheet {
    final BottomSheetDialog dialog;
    final TextView title;
    final TextView subtitle;
    final ScrollView scroll;
    final LinearLayout body;

    HomeSheet(Context context, String titleText, String subtitleText) {
        dialog = new BottomSheetDialog(context);
        Motion.autoReveal(dialog);
        SelectAllOnFocus.attach(dialog);
        SystemTextMenu.attach(dialog);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundResource(R.drawable.bg_sheet_top);
        root.setPadding(dp(context, 18), dp(context, 10), dp(context, 18), dp(context, 18));
        root.setLayoutDirection(AppLanguage.layoutDirection());

        // Drag handle.
        View handle = new View(context);
        handle.setBackgroundResource(R.drawable.bg_sheet_handle);
        LinearLayout.LayoutParams handleLp = new LinearLayout.LayoutParams(dp(context, 40), dp(context, 5));
        handleLp.gravity = Gravity.CENTER_HORIZONTAL;
        handleLp.bottomMargin = dp(context, 14);
        root.addView(handle, handleLp);

        // Themed head: title + subtitle. titleAction(...) wraps the title in a row for a trailing icon.
        title = text(context, titleText, 20, R.color.text_primary, true);
        root.addView(title, matchWrap());
        subtitle = text(context, subtitleText, 13.5f, R.color.text_secondary, false);
        LinearLayout.LayoutParams subLp = matchWrap();
        subLp.topMargin = dp(context, 2);
        subLp.bottomMargin = dp(context, 14);
        root.addView(subtitle, subLp);
        // A null or empty subtitle is hidden, and its 2dp top and 14dp bottom margins go with it.
        if (subtitleText == null || subtitleText.isEmpty()) subtitle.setVisibility(View.GONE);

        // Scrollable body; each sheet appends its own rows here.
        scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        // Lets the sheet behavior coordinate with this scroll view, so scrolling the body does not
        // drag the sheet until the body reaches its top.
        scroll.setNestedScrollingEnabled(true);
        // Right gutter so the scrollbar drag handle sits next to the scrollable body.
        root.addView(withHandle(context, dialog.getBehavior(), scroll, body,
                color(context, R.color.primary), false, 16), matchWrap());
        DialogStyler.forceRtlText(root);
        dialog.setContentView(root);
        dialog.setOnShowListener(d -> {
            // Clear the container background so the rounded sheet drawable shows, and open fully.
            View sheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            // If the material container id is not found, the sheet keeps its default background
            // and state.
            if (sheet == null) return;
            sheet.setBackgroundColor(Color.TRANSPARENT);
            BottomSheetBehavior<View> b = BottomSheetBehavior.from(sheet);
            // Skipping the collapsed state makes the sheet open straight to fully expanded, and a
            // downward drag dismisses it instead of stopping at a peek height.
            b.setSkipCollapsed(true);
            b.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }

    void show() {
        dialog.show();
    }

    /** Adds a themed trailing circle action to the title row and returns it for click wiring. */
    TextView titleAction(Context context, String label, int colorRes) {
        LinearLayout row;
        // The first call moves the title into a tagged horizontal row at the title's old index,
        // and later calls reuse that row. Repeated actions therefore line up after the title in
        // call order. This assumes the title's parent is a LinearLayout.
        if (title.getParent() instanceof LinearLayout && HOME_TITLE_ROW_TAG.equals(((View) title.getParent()).getTag())) {
            row = (LinearLayout) title.getParent();
        } else {
            LinearLayout parent = (LinearLayout) title.getParent();
            int index = parent.indexOfChild(title);
            parent.removeView(title);

            row = new LinearLayout(context);
            row.setTag(HOME_TITLE_ROW_TAG);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // A zero width with weight 1 gives the title whatever space the fixed 38dp actions
            // leave.
            row.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            parent.addView(row, index, matchWrap());
        }

        TextView action = iconCircle(context, label, color(context, colorRes), 38);
        TypedValue out = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, out, true);
        // Uses the theme's borderless ripple as the press feedback on the circle.
        action.setForeground(ContextCompat.getDrawable(context, out.resourceId));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(context, 38), dp(context, 38));
        lp.setMarginStart(dp(context, 8));
        row.addView(action, lp);
        return action;
    }

    private static final String HOME_TITLE_ROW_TAG = "sheet_title_row";

    // ===================== Themed builders =====================

    /** Places a sheet's scroll view next to a slim, draggable scrollbar lane (track + thumb in the
     *  accent colour). Returns the container to add to the sheet root in place of the bare
     *  ScrollView; the scrollbar shows only when the body overflows. */
    static View withHandle(Context context, BottomSheetBehavior<?> behavior, ScrollView sv,
            View contentView, int accent, boolean bleed, int laneWidthDp) {
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // With bleed off, touches on the body are left to the sheet, so it can still be dragged
        // from there.
        if (bleed) {
            // Hold the sheet while the body is being touched so it scrolls instead of dragging.
            sv.setOnTouchListener((v, ev) -> {
                holdSheet(v, behavior, ev.getActionMasked());
                return false;
            });
        }
        FrameLayout wrap = new FrameLayout(context);
        View track = new View(context);
        track.setBackground(rounded(withAlpha(accent, 46), dp(context, 3)));
        wrap.addView(track, new FrameLayout.LayoutParams(dp(context, 4),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));
        View thumb = new View(context);
        thumb.setBackground(rounded(accent, dp(context, 4)));
        wrap.addView(thumb, new FrameLayout.LayoutParams(dp(context, 6),
                dp(context, 36), Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        // Thumb-position sync — reused by scroll and layout events.
        final int[] thumbH = {dp(context, 36)};
        Runnable sync = () -> {
            int range = contentView.getHeight() - sv.getHeight();
            int trackH = wrap.getHeight() - thumbH[0];
            // The thumb's offset follows the scroll fraction. For example, content 1000, viewport
            // 400 and lane 400 with a 160 thumb give range 600 and trackH 240, so scrollY 300
            // moves the thumb 120. The float cast keeps the product from truncating before the
            // division.
            thumb.setTranslationY(range > 0 && trackH > 0
                    ? (float) trackH * sv.getScrollY() / range : 0);
        };
        sv.setOnScrollChangeListener((v, sx, sy, ox, oy) -> sync.run());
        wrap.setOnTouchListener((v, ev) -> {
            // Alpha 0 means the body fits and there is nothing to drag.
            if (wrap.getAlpha() == 0f) return false; // scrollbar hidden when nothing scrolls
            int a = ev.getActionMasked();
            holdSheet(v, behavior, a);
            if (a == MotionEvent.ACTION_DOWN) {
                // Grab: haptic tick, thumb pops out and the track widens.
                v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                thumb.animate().scaleX(2.3f).scaleY(1.15f).setDuration(180)
                        .setInterpolator(new OvershootInterpolator(2.5f)).start();
                track.animate().scaleX(2f).alpha(1f).setDuration(180).start();
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                thumb.animate().scaleX(1f).scaleY(1f).setDuration(220)
                        .setInterpolator(new DecelerateInterpolator()).start();
                track.animate().scaleX(1f).alpha(1f).setDuration(220).start();
                // The scroll position was already set by the last move, so release only shrinks
                // the thumb and track back.
                return true; // last move already set the scroll; just deflate
            }
            int range = contentView.getHeight() - sv.getHeight();
            int trackH = wrap.getHeight() - thumbH[0];
            if (range > 0 && trackH > 0) {
                // The finger marks the thumb's centre, so half a thumb is subtracted before
                // mapping onto the track. Clamping to 0..1 keeps drags past either end pinned to
                // the top or bottom of the content.
                float frac = Math.max(0f, Math.min(1f, (ev.getY() - thumbH[0] / 2f) / trackH));
                sv.scrollTo(0, Math.round(frac * range));
            }
            return true;
        });

        int gutter = dp(context, laneWidthDp);
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The scroll view stops short of the end by the gutter. The lane fills at most 14dp of
        // that gutter at the end edge.
        lp.setMarginEnd(gutter);
        container.addView(sv, lp);
        container.addView(wrap, new FrameLayout.LayoutParams(Math.min(dp(context, 14), gutter), 0, Gravity.END));
        // Pull the container into the parent's end padding so the scrollbar lane sits at the edge.
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                // The listener is removed first, so the margin is applied only on the first
                // attach. It does nothing if the parent's params carry no margins.
                v.removeOnAttachStateChangeListener(this);
                ViewGroup.LayoutParams p = v.getLayoutParams();
                if (p instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams) p).setMarginEnd(-gutter);
                    v.setLayoutParams(p);
                }
                if (v.getParent() instanceof ViewGroup) {
                    ((ViewGroup) v.getParent()).setClipToPadding(false);
                }
            }
            @Override public void onViewDetachedFromWindow(View v) {}
        });

        // This listener is never removed and runs after every layout. Each write is guarded by a
        // comparison so it does not retrigger layout needlessly.
        ViewTreeObserver.OnGlobalLayoutListener update = () -> {
            int vh = sv.getHeight();
            int ch = contentView.getHeight();
            boolean scrolls = vh > 0 && ch > vh;
            wrap.setAlpha(scrolls ? 1f : 0f);
            int want = scrolls ? View.VISIBLE : View.INVISIBLE;
            if (wrap.getVisibility() != want) wrap.setVisibility(want);
            // Lock the handle lane to the viewport height.
            ViewGroup.LayoutParams hp = wrap.getLayoutParams();
            // The lane is added with height 0, so it stays invisible and untouchable until this
            // pass gives it the viewport's height. Writing only on change avoids requesting a
            // layout on every pass.
            if (hp.height != vh) { hp.height = vh; wrap.setLayoutParams(hp); }
            // Thumb length proportional to the visible fraction, with a minimum.
            int h = Math.max(dp(context, 28), ch > 0 ? vh * vh / ch : vh);
            if (h != thumbH[0]) {
                thumbH[0] = h;
                ViewGroup.LayoutParams tp = thumb.getLayoutParams();
                tp.height = h;
                thumb.setLayoutParams(tp);
            }
            sync.run();
        };
        // Re-sync whenever the body's content or size changes.
        sv.getViewTreeObserver().addOnGlobalLayoutListener(update);
        return container;
    }

    /** Stops the sheet from intercepting/dragging on touch down and re-enables dragging on
     *  release or cancel. Call from a control's OnTouchListener next to its own logic. */
    static void holdSheet(View v, BottomSheetBehavior<?> behavior, int action) {
        // The sheet is left undraggable from DOWN until an UP or CANCEL arrives, so callers must
        // forward every touch action, not just the first.
        if (action == MotionEvent.ACTION_DOWN) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            behavior.setDraggable(false);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            behavior.setDraggable(true);
        }
    }

    /** A solid rounded pill/track fill. */
    static GradientDrawable rounded(int fillColor, int radiusPx) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fillColor);
        gd.setCornerRadius(radiusPx);
        return gd;
    }

    static int dp(Context c, float v) {
        return DialogStyler.dp(c, v);
    }

    static LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    static TextView text(Context c, String s, float sp, int colorRes, boolean bold) {
        TextView tv = new TextView(c);
        tv.setText(s);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(ContextCompat.getColor(c, colorRes));
        tv.setGravity(Gravity.START);
        if (bold) tv.setTypeface(Typeface.DEFAULT_BOLD);
        return tv;
    }

    static LinearLayout card(Context c, View.OnClickListener click) {
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_sheet_card);
        card.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        // Without a listener, the card is explicitly set non-clickable.
        if (click != null) card.setOnClickListener(click); else card.setClickable(false);
        return card;
    }

    /** A circular tinted icon/emoji chip. */
    static TextView iconCircle(Context c, String glyph, int tint, int sizeDp) {
        TextView tv = new TextView(c);
        tv.setText(glyph);
        tv.setGravity(Gravity.CENTER);
        // The glyph is 42% of the circle's size, e.g. about 16sp in a 38dp circle.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeDp * 0.42f);
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.OVAL);
        bg.setColor(tint);
        tv.setBackground(bg);
        tv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return tv;
    }

    /** "Open all" trailing link with a chevron. */
    static TextView openAll(Context c, int accentColorRes) {
        // Unlike chevron and pill, this takes a colour resource id, not a resolved colour.
        TextView tv = text(c, AppLanguage.str(R.string.my_day_open_all), 13, accentColorRes, true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        // The drawable is mutated before tinting, so other users of the same drawable keep their
        // own tint.
        Drawable chev = ContextCompat.getDrawable(c, R.drawable.ic_chevron_forward).mutate();
        chev.setTint(ContextCompat.getColor(c, accentColorRes));
        int s = dp(c, 16);
        // Bounds must be set here because relative compound drawables are drawn with the bounds
        // they already have.
        chev.setBounds(0, 0, s, s);
        tv.setCompoundDrawablesRelative(null, null, chev, null);
        tv.setCompoundDrawablePadding(dp(c, 1));
        return tv;
    }

    /** A trailing chevron for nav rows. */
    static ImageView chevron(Context c, int sizeDp, int tint) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(R.drawable.ic_chevron_forward);
        iv.setImageTintList(ColorStateList.valueOf(tint));
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** A small tinted status pill. */
    static TextView pill(Context c, String label, int fgColor) {
        TextView tv = new TextView(c);
        tv.setText(label);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextColor(fgColor);
        tv.setSingleLine(true);
        tv.setPadding(dp(c, 9), dp(c, 3), dp(c, 9), dp(c, 3));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(c, 12));
        bg.setColor(withAlpha(fgColor, 0x22));
        tv.setBackground(bg);
        return tv;
    }

    static int color(Context c, int colorRes) {
        return ContextCompat.getColor(c, colorRes);
    }

    /**
     * Replaces the top byte with alpha and keeps the RGB bytes, e.g. withAlpha(0xFF112233, 0x22)
     * gives 0x22112233. Only the low 8 bits of alpha survive the shift, so 0..255 is the usable
     * range.
     */
    static int withAlpha(int color, int alpha) {
        return (alpha << 24) | (color & 0x00FFFFFF);
    }
}
