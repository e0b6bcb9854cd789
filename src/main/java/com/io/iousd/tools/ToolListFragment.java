package com.io.iousd.tools;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.InfoTip;
import com.io.iousd.util.ListViewMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Base screen for a tool list: a header, cards added by the subclass, an empty state and an add
 * button. The list is rebuilt on every resume.
 */
public abstract class ToolListFragment extends Fragment {

    public interface OnToggle {
        void onToggle(boolean on);
    }

    protected LinearLayout listContainer;
    private View emptyView;
    private TextView tvSubtitle;
    private TextView btnHeaderAction;
    /** Group key -> open, for the groups toggled or unfolded on this screen. */
    private final Map<String, Boolean> openGroups = new HashMap<>();

    protected abstract int headerBackground();

    protected abstract String headerIcon();

    protected abstract String title();

    protected abstract int accentColor();

    protected abstract String addLabel();

    protected abstract String emptyIcon();

    protected abstract String emptyTitle();

    protected abstract String emptySubtitle();

    /**
     * Adds this screen's cards to listContainer, which refresh() has already cleared, and returns
     * the item count. A count of 0 shows the empty view.
     */
    protected abstract int bind();

    protected abstract String subtitle(int count);

    protected abstract void onAdd();

    /** Optional header action text; null hides the header action button. */
    @Nullable
    protected String headerAction() {
        return null;
    }

    @Nullable
    protected String headerActionDescription() {
        return null;
    }

    protected boolean isHeaderActionOn() {
        return false;
    }

    protected void onHeaderAction() {
    }

    /** String resource explaining this tool, shown as a tip from the title; 0 = none. */
    protected int headerInfo() {
        return 0;
    }

    /** This screen's ListViewMode (LIST, GRID or COMPACT), switched from the header toggle. */
    protected int viewMode() {
        return ListViewMode.get(requireContext(), viewModeKey());
    }

    private String viewModeKey() {
        return "tool_" + getClass().getSimpleName();
    }

    protected int dp(int value) {
        return DialogStyler.dp(requireContext(), value);
    }

    protected void updateHeaderAction() {
        // Null until onCreateView assigns it. Subclasses may call this earlier or after refresh()
        // from callbacks.
        if (btnHeaderAction == null) return;
        String action = headerAction();
        btnHeaderAction.setVisibility(action == null ? View.GONE : View.VISIBLE);
        if (action == null) return;
        btnHeaderAction.setText(action);
        btnHeaderAction.setContentDescription(headerActionDescription());
        // A white circle marks the "on" state. The translucent badge marks "off".
        btnHeaderAction.setBackgroundResource(isHeaderActionOn()
                ? R.drawable.bg_circle_white
                : R.drawable.bg_icon_badge_translucent);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tool_list, container, false);

        view.findViewById(R.id.toolHeader).setBackgroundResource(headerBackground());
        ((TextView) view.findViewById(R.id.tvToolIcon)).setText(headerIcon());
        TextView tvTitle = view.findViewById(R.id.tvToolTitle);
        // With an info text the title gets an ⓘ and shows the text when tapped.
        tvTitle.setText(headerInfo() != 0 ? title() + " ⓘ" : title());
        if (headerInfo() != 0) InfoTip.attach(tvTitle, headerInfo());
        tvSubtitle = view.findViewById(R.id.tvToolSubtitle);

        listContainer = view.findViewById(R.id.toolListContainer);
        emptyView = view.findViewById(R.id.toolEmpty);
        ((TextView) view.findViewById(R.id.tvToolEmptyIcon)).setText(emptyIcon());
        ((TextView) view.findViewById(R.id.tvToolEmptyTitle)).setText(emptyTitle());
        ((TextView) view.findViewById(R.id.tvToolEmptySubtitle)).setText(emptySubtitle());

        ExtendedFloatingActionButton fab = view.findViewById(R.id.fabToolAdd);
        // Strip the ➕ symbol from the label; the FAB shows an icon instead
        String label = addLabel().replace("➕", "").trim();
        fab.setText(label);
        fab.setIconResource(R.drawable.pito_ic_add);
        fab.setIconTint(ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), R.color.white)));
        fab.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        fab.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(requireContext(), accentColor())));
        fab.setOnClickListener(v -> onAdd());

        // The button is assigned after the rest of the view is set up. updateHeaderAction() is the
        // first point where it can be shown or hidden.
        btnHeaderAction = view.findViewById(R.id.btnToolHeaderAction);
        btnHeaderAction.setOnClickListener(v -> onHeaderAction());
        updateHeaderAction();
        ListViewMode.attach((ImageView) view.findViewById(R.id.btnToolViewMode), viewModeKey(), mode -> {
            ListViewMode.announce(requireContext(), mode);
            refresh();
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding on every resume picks up changes made on other screens or in dialogs.
        refresh();
        // Opened straight into the add flow (QuickAddHostActivity); the flag is consumed so it
        // fires once, not on every resume or after recreation.
        Bundle args = getArguments();
        if (args != null && args.getBoolean("open_add")) {
            args.remove("open_add");
            onAdd();
        }
    }

    public void refresh() {
        // refresh() may be called from callbacks while the fragment is detached or before the view
        // exists. Both cases do nothing.
        if (!isAdded() || listContainer == null) return;
        // Clearing first stops repeated refreshes from appending duplicate cards.
        listContainer.removeAllViews();
        int count = bind();
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
        tvSubtitle.setText(subtitle(count));
        updateHeaderAction();
    }

    /**
     * Adds an item card to the list.
     *
     * @param iconChar      symbol drawn inside the icon badge (e.g. "💧", "✢")
     * @param iconBg        drawable resource for icon badge background
     * @param title         primary text
     * @param details       hint / secondary detail text; null or empty = hidden
     * @param statusLabel   short status text (e.g. "Active", "5 logs"); null = hidden
     * @param statusColorId color resource for status text
     * @param enabledSwitch null = no switch; true/false = switch that calls onToggle
     * @param onToggle      callback when switch changes; null = switch is decorative
     * @param onClick       card-body tap callback; null = no click listener
     */
    protected View addCard(String iconChar, int iconBg,
                           String title, String details,
                           @Nullable String statusLabel, @ColorRes int statusColorId,
                           @Nullable Boolean enabledSwitch,
                           @Nullable OnToggle onToggle,
                           @Nullable View.OnClickListener onClick) {
        // The card is inflated unattached so it gets the container's layout params. It is appended
        // to the end of the list at the bottom of this method.
        View card = LayoutInflater.from(requireContext())
                .inflate(R.layout.item_tool_card, listContainer, false);

        TextView tvIcon = card.findViewById(R.id.tvCardIcon);
        tvIcon.setText(iconChar);
        tvIcon.setBackgroundResource(iconBg);

        ((TextView) card.findViewById(R.id.tvCardTitle)).setText(title);

        TextView tvDetails = card.findViewById(R.id.tvCardDetails);
        tvDetails.setText(details);
        tvDetails.setVisibility(details == null || details.isEmpty() ? View.GONE : View.VISIBLE);

        TextView tvStatus = card.findViewById(R.id.tvCardStatus);
        // With a null label the status view keeps its visibility from the layout.
        if (statusLabel != null) {
            int color = ContextCompat.getColor(requireContext(), statusColorId);
            tvStatus.setText(statusLabel);
            tvStatus.setTextColor(color);
            // translucent background tint using the status color
            tvStatus.setBackgroundTintList(ColorStateList.valueOf(
                    (color & 0x00FFFFFF) | 0x22000000));
            tvStatus.setVisibility(View.VISIBLE);
        }

        MaterialSwitch sw = card.findViewById(R.id.swCardEnabled);
        if (enabledSwitch != null) {
            sw.setVisibility(View.VISIBLE);
            sw.setChecked(enabledSwitch);
            // The listener is attached after setChecked, so setting the initial state never fires
            // onToggle.
            sw.setOnCheckedChangeListener((btn, isChecked) -> {
                if (onToggle != null) onToggle.onToggle(isChecked);
            });
        }

        if (onClick != null) card.setOnClickListener(onClick);

        listContainer.addView(card);
        return card;
    }

    /** Small bold section label between card groups. */
    protected void addSectionLabel(String text) {
        TextView tv = new TextView(requireContext());
        tv.setText(text);
        tv.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_secondary));
        tv.setTextSize(13f);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        int pad = DialogStyler.dp(requireContext(), 4f);
        // The vertical padding is double the horizontal: 4dp at the sides, 8dp above and below.
        tv.setPadding(pad, pad * 2, pad, pad * 2);
        listContainer.addView(tv);
    }

    /**
     * Adds a tappable group header (title, and a count or total in a pill) that folds its group.
     * Returns whether the group is open: the caller adds the group's cards only then. The header
     * is the last view added, so callers may attach more listeners to it.
     */
    protected boolean addGroupHeader(String key, String title, String countOrTotal,
                                     @ColorRes int colorRes, @ColorRes int containerColorRes,
                                     boolean collapsedByDefault) {
        Boolean stored = openGroups.get(key);
        boolean open = stored != null ? stored : !collapsedByDefault;
        int color = ContextCompat.getColor(requireContext(), colorRes);

        LinearLayout row = new LinearLayout(requireContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(4), dp(10), dp(4), dp(6));
        TextView tvTitle = new TextView(requireContext());
        tvTitle.setText((open ? "▾ " : AppLanguage.isEnglish() ? "▸ " : "◂ ") + title);
        tvTitle.setTextColor(color);
        tvTitle.setTextSize(14f);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView pill = new TextView(requireContext());
        pill.setText(countOrTotal);
        pill.setTextColor(color);
        pill.setTextSize(12f);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setPadding(dp(10), dp(3), dp(10), dp(3));
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(12));
        bg.setColor(ContextCompat.getColor(requireContext(), containerColorRes));
        pill.setBackground(bg);
        row.addView(pill);

        row.setOnClickListener(v -> {
            openGroups.put(key, !open);
            refresh();
        });
        listContainer.addView(row);
        return open;
    }

    /** Opens these groups (null keys are skipped), e.g. the one a just-saved item lands in. */
    protected void unfoldGroups(String... keys) {
        for (String key : keys) if (key != null) openGroups.put(key, true);
    }
}
