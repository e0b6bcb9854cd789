package com.io.iousd.util;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.io.iousd.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** One shared "view mode" program for every long list in the app.
 *  Three modes, persisted per screen key:
 *   - LIST — one item per row, full detail.
 *   - GRID — two columns, denser (adds span/spacing on RecyclerViews,
 *     stacks paired LinearLayout rows into one column).
 *   - COMPACT — one item per row with its own icon and label. */
public final class ListViewMode {
    /**
     * These values are both the persisted ints and the popup menu item ids.
     */
    public static final int LIST = 0;
    public static final int GRID = 1;
    public static final int COMPACT = 2;

    // Keys for every long list screen.
    public static final String KEY_WEATHER_DETAILS = "weather_details";
    public static final String KEY_RECIPES = "recipes";
    public static final String KEY_ONLINE_RECIPES = "online_recipes";

    private static final String PREFS = "list_view_modes";

    private ListViewMode() {}

    public static int get(Context context, String key) {
        // Default: LIST everywhere except the recipe and weather-detail lists,
        // which start in GRID.
        int defaultMode = (KEY_RECIPES.equals(key) || KEY_ONLINE_RECIPES.equals(key)
                || KEY_WEATHER_DETAILS.equals(key)) ? GRID : LIST;
        // Stored per key in a private preferences file; a stored value is returned as is, without
        // a range check.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, defaultMode);
    }

    /** Span count for a GridLayoutManager under {@code key}: GRID = 2, else 1. */
    public static int spanCount(Context context, String key) {
        return get(context, key) == GRID ? 2 : 1;
    }

    /** True when this key wants the two-column GRID rendering. */
    public static boolean isGrid(Context context, String key) {
        return get(context, key) == GRID;
    }

    /** Wires the header toggle: mode icon + popup with the three modes.
     *  Persists the choice, repaints the icon and invokes {@code change}. */
    public static void attach(ImageView icon, String key, OnChange change) {
        Context context = icon.getContext();
        paint(icon, get(context, key));
        icon.setContentDescription(AppLanguage.str(R.string.view_mode_title));
        icon.setOnClickListener(v -> {
            // Read at tap time so the checkmark reflects the latest persisted mode.
            int current = get(context, key);
            PopupMenu popup = new PopupMenu(context, icon);
            popup.getMenu().add(0, LIST, 0, (current == LIST ? "✓  " : "")
                    + AppLanguage.str(R.string.view_mode_list));
            popup.getMenu().add(0, GRID, 1, (current == GRID ? "✓  " : "")
                    + AppLanguage.str(R.string.view_mode_grid));
            popup.getMenu().add(0, COMPACT, 2, (current == COMPACT ? "✓  " : "")
                    + AppLanguage.str(R.string.view_mode_compact));
            popup.setOnMenuItemClickListener(item -> {
                int chosen = item.getItemId();
                // Choosing the active mode writes nothing and does not call the callback.
                if (chosen == get(context, key)) return true;
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().putInt(key, chosen).apply();
                paint(icon, chosen);
                // Runs after the write is queued, so get() inside the callback already returns the
                // chosen mode.
                change.onChange(chosen);
                return true;
            });
            popup.show();
        });
    }

    /** Short confirmation toast after switching mode. */
    public static void announce(Context context, int mode) {
        // Any mode other than GRID or COMPACT is announced as the list mode.
        String label = AppLanguage.str(mode == GRID ? R.string.view_mode_grid
                : mode == COMPACT ? R.string.view_mode_compact : R.string.view_mode_list);
        Toast.makeText(context, AppLanguage.str(R.string.view_mode_changed, label), Toast.LENGTH_SHORT).show();
    }

    private static void paint(ImageView icon, int mode) {
        icon.setImageResource(mode == GRID ? R.drawable.ic_view_grid
                : mode == COMPACT ? R.drawable.ic_view_compact : R.drawable.ic_view_list);
    }

    /** GRID layout for rows built from LinearLayouts: stack the row vertically,
     *  give the header the full width and lay the actions out in one row below it. */
    public static void stackForGrid(LinearLayout container, View header, LinearLayout actions) {
        int gap = dp(container.getContext(), 6);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.START);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerParams.topMargin = dp(container.getContext(), 8);
        header.setLayoutParams(headerParams);
        // With no actions, only the header is restyled.
        if (actions == null) return;
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        actionsParams.topMargin = gap;
        actions.setLayoutParams(actionsParams);
        boolean first = true;
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt(i);
            // Children without margin params are skipped and do not count as the first child.
            if (!(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) continue;
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            margins.topMargin = 0;
            margins.bottomMargin = 0;
            // Only the first margin-capable child has no leading gap.
            margins.setMarginStart(first ? 0 : gap);
            margins.setMarginEnd(0);
            child.setLayoutParams(margins);
            first = false;
        }
    }

    /** Lays the actions out inline in one horizontal row. */
    public static void inlineActions(LinearLayout actions) {
        int gap = dp(actions.getContext(), 4);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        boolean first = true;
        for (int i = 0; i < actions.getChildCount(); i++) {
            View child = actions.getChildAt(i);
            if (!(child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) continue;
            ViewGroup.MarginLayoutParams margins =
                    (ViewGroup.MarginLayoutParams) child.getLayoutParams();
            margins.topMargin = 0;
            margins.setMarginStart(first ? 0 : gap);
            child.setLayoutParams(margins);
            first = false;
        }
    }

    /** Card fold: the visible {@code details} stay hidden until the card is
     *  tapped; while they are revealed, a tap opens the item via {@code openItem}. */
    public static void revealOnTap(View container, View.OnClickListener openItem,
                                   Set<String> expandedKeys, String key, View... details) {
        // A null clampedText makes clampedLines unused.
        revealOnTap(container, openItem, expandedKeys, key, null, 0, details);
    }

    /** As above; {@code clampedText} is additionally limited to
     *  {@code clampedLines} lines while folded. Expanded keys live in
     *  {@code expandedKeys}, so the state survives rebinds. */
    public static void revealOnTap(View container, View.OnClickListener openItem,
                                   Set<String> expandedKeys, String key, TextView clampedText,
                                   int clampedLines, View... details) {
        // Only details visible at bind time fold; ones already hidden by the caller stay hidden.
        List<View> shown = new ArrayList<>();
        for (View detail : details) {
            if (detail != null && detail.getVisibility() == View.VISIBLE) shown.add(detail);
        }
        if (shown.isEmpty() && clampedText == null) {
            // Nothing to fold: hide a fold icon left over from an earlier bind.
            Object tag = container.getTag(R.id.compact_fold);
            // The tag is the icon that placeFoldIcon cached on this container.
            if (tag instanceof View) ((View) tag).setVisibility(View.GONE);
            container.setOnClickListener(openItem);
            // A null listener still makes the view clickable, so clickability is turned off
            // explicitly.
            if (openItem == null) container.setClickable(false);
            return;
        }
        // One-slot holder, because the fold icon's callback must call refresh before refresh can
        // be built around that icon.
        Runnable[] refresh = new Runnable[1];
        View foldIcon = placeFoldIcon(container,
                shown.isEmpty() ? clampedText : shown.get(shown.size() - 1), () -> {
                    expandedKeys.remove(key);
                    refresh[0].run();
                });
        refresh[0] = () -> {
            boolean open = expandedKeys.contains(key);
            for (View detail : shown) detail.setVisibility(open ? View.VISIBLE : View.GONE);
            if (clampedText != null) clampedText.setMaxLines(open ? Integer.MAX_VALUE : clampedLines);
            if (foldIcon != null) foldIcon.setVisibility(open ? View.VISIBLE : View.GONE);
        };
        // Applies the stored state at once, so a rebound card keeps its expanded or folded look.
        refresh[0].run();
        if (openItem != null) {
            // Tapping a revealed detail folds it back, unless it has its own action.
            for (View detail : shown) {
                // Details with their own click action keep it; ones tagged here were wired by an
                // earlier bind and are rewired for this key.
                if (detail.hasOnClickListeners() && detail.getTag(R.id.compact_fold) == null) continue;
                detail.setTag(R.id.compact_fold, Boolean.TRUE);
                detail.setOnClickListener(v -> {
                    expandedKeys.remove(key);
                    refresh[0].run();
                });
            }
        }
        // Folded: a tap expands. Expanded: a tap opens the item, or folds back when there is no
        // openItem.
        container.setOnClickListener(v -> {
            boolean open = expandedKeys.contains(key);
            if (open && openItem != null) {
                openItem.onClick(v);
                return;
            }
            if (open) expandedKeys.remove(key); else expandedKeys.add(key);
            refresh[0].run();
            if (!open) {
                // Animates only when opening.
                Motion.riseIn(shown.toArray(new View[0]));
                if (foldIcon != null) Motion.riseIn(foldIcon);
            }
        });
    }

    /** Places the ▴ fold icon right after {@code below} in its vertical parent
     *  (climbing out of horizontal rows first). The icon is cached on
     *  {@code container}; returns null when no such parent exists. */
    public static TextView placeFoldIcon(View container, View below, Runnable onFold) {
        Object tag = container.getTag(R.id.compact_fold);
        TextView icon = tag instanceof TextView ? (TextView) tag : null;
        // The cached icon is detached from its old parent first, because addView rejects a view
        // that already has a parent.
        if (icon != null && icon.getParent() instanceof ViewGroup) {
            ((ViewGroup) icon.getParent()).removeView(icon);
        }
        View anchor = below;
        // Climbs out of horizontal rows so the icon lands below the whole row instead of beside
        // the detail.
        while (anchor != null && anchor != container && anchor.getParent() instanceof LinearLayout
                && ((LinearLayout) anchor.getParent()).getOrientation() == LinearLayout.HORIZONTAL) {
            anchor = (View) anchor.getParent();
        }
        // Gives up when the climb reaches the container or a parent that is not a LinearLayout.
        if (anchor == null || anchor == container || !(anchor.getParent() instanceof LinearLayout)) {
            return null;
        }
        Context context = container.getContext();
        if (icon == null) {
            icon = new TextView(context);
            icon.setText("▴");
            icon.setTextSize(16);
            icon.setTextColor(ContextCompat.getColor(context, R.color.text_secondary));
            icon.setGravity(Gravity.CENTER);
            int paddingH = dp(context, 14);
            int paddingV = dp(context, 2);
            icon.setPadding(paddingH, paddingV, paddingH, paddingV);
            icon.setContentDescription(AppLanguage.str(R.string.compact_fold));
            // Created and styled once per container; later binds reuse it.
            container.setTag(R.id.compact_fold, icon);
        }
        LinearLayout parent = (LinearLayout) anchor.getParent();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        parent.addView(icon, parent.indexOfChild(anchor) + 1, params);
        // Starts hidden; the caller's refresh decides whether it shows.
        icon.setVisibility(View.GONE);
        // Replaced on every call so the icon folds the key of the current bind.
        icon.setOnClickListener(v -> onFold.run());
        return icon;
    }

    /** Sizes {@code view} to a square of {@code sizeDp} dp. */
    public static void square(View view, int sizeDp) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Needs existing layout params; the view must already be attached to a parent layout.
        params.width = params.height = dp(view.getContext(), sizeDp);
        view.setLayoutParams(params);
    }

    public static int px(Context context, float dpValue) {
        return dp(context, dpValue);
    }

    /** Adds a small horizontal gap on both sides of every item. */
    public static void addGridSpacing(RecyclerView list) {
        int half = dp(list.getContext(), 4);
        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
                // 4 dp on each side, so neighbouring items end up 8 dp apart.
                outRect.set(half, 0, half, 0);
            }
        });
    }

    /** Applies {@code mode} to a RecyclerView: GRID = 2 spans, else 1. */
    public static void apply(RecyclerView list, int mode) {
        RecyclerView.LayoutManager layoutManager = list.getLayoutManager();
        // Other layout managers keep their span layout; only decorations and layout are refreshed.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(mode == GRID ? 2 : 1);
        }
        // Forces item offsets to be recomputed for the new span count.
        list.invalidateItemDecorations();
        remeasure(list);
    }

    /** Requests a layout now, on the next frame and once more shortly after. */
    public static void remeasure(RecyclerView list) {
        // The later passes catch items whose size settles after the first layout.
        list.requestLayout();
        list.post(list::requestLayout);
        list.postDelayed(list::requestLayout, 350);
    }

    private static int dp(Context context, float dpValue) {
        // Rounds to the nearest pixel: 6 dp at density 2.625 is 15.75, giving 16 px.
        return Math.round(dpValue * context.getResources().getDisplayMetrics().density);
    }

    public interface OnChange {
        void onChange(int mode);
    }
}
