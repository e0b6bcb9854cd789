/*
 * Lists every saved price alert as a card and opens a dialog that creates, edits or deletes one;
 * all reads and writes go through PriceWatch, and each change ends with refresh() so the list is
 * rebuilt. Each card shows the rule's set sides, the latest persisted price, and a reached or
 * waiting status. In the editor, a family chip row and an optional unit row resolve to one asset
 * string through selectedAsset. Two runnables share the one-slot chosen array: syncUnits rebuilds
 * the unit row, then updateSummary records the resolved asset and refreshes the price readout and
 * field hints.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import java.util.ArrayList;

/**
 * Lists the user's price alerts — each a ceiling, a floor, or both on one asset —
 * and edits them. A background worker keeps prices current and posts a
 * notification when a target is reached.
 */
public class PriceAlertsFragment extends ToolListFragment {

    @Override protected String title()         { return AppLanguage.str(R.string.price_alerts_title); }
    @Override protected String headerIcon()    { return "\uD83D\uDD14"; /* bell */ }
    @Override protected String emptyIcon()     { return "\uD83D\uDD14"; /* bell */ }
    @Override protected String emptyTitle()    { return AppLanguage.str(R.string.price_alerts_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.price_alerts_empty_subtitle); }
    @Override protected String addLabel()      { return AppLanguage.str(R.string.price_alerts_add); }
    /**
     * Passing null opens the editor in create mode, with no delete button and the "add" title.
     */
    @Override protected void   onAdd()         { showEditor(null); }

    @Override
    protected String subtitle(int shown) {
        // The count is passed both as the plural quantity and as the format argument.
        return shown == 0 ? AppLanguage.str(R.string.price_alerts_subtitle_none)
                : AppLanguage.plural(R.plurals.price_alerts_count, shown, shown);
    }

    @Override
    protected int bind() {
        Context ctx = requireContext();
        // One snapshot is read per bind, so every card is judged against the same prices.
        PriceSnapshot snap = PriceWatch.snapshot(ctx);
        ArrayList<PriceAlert> alerts = PriceWatch.alerts(ctx);

        for (PriceAlert a : alerts) {
            double current = snap.get(a.asset);
            String title = PriceAlert.label(a.asset);

            StringBuilder detail = new StringBuilder();
            // A target of zero or less means that side is unset, so only positive sides get a
            // line; each line ends in a newline, leaving the current price on the last line.
            if (a.high   > 0) detail.append(AppLanguage.str(R.string.price_alert_rule_above,
                    PriceAlert.format(a.asset, a.high))).append('\n');
            if (a.low    > 0) detail.append(AppLanguage.str(R.string.price_alert_rule_below,
                    PriceAlert.format(a.asset, a.low))).append('\n');
            detail.append(AppLanguage.str(R.string.price_alert_current, PriceAlert.format(a.asset, current)));
            detail.append("  •  ").append(AppLanguage.str(a.once ? R.string.price_alert_once_short
                    : R.string.price_alert_always_short));

            // Status stays null when the alert is disabled or its price reads 0 (not yet fetched),
            // so no verdict is shown on a missing price.
            String status = null;
            int statusColor = R.color.text_secondary;
            if (a.enabled && current > 0) {
                boolean met = a.isMet(current);
                status = AppLanguage.str(met ? R.string.price_alert_status_reached
                        : R.string.price_alert_status_waiting);
                statusColor = met ? R.color.fuel_green : R.color.premium_violet;
            }

            addCard(PriceAlert.icon(a.asset), R.drawable.bg_icon_circle_muted,
                    title, detail.toString(), status, statusColor, a.enabled,
                    on -> {
                        // setEnabled also re-seeds the alert's met memory against the stored price
                        // and reschedules the background worker; refresh then redraws the cards.
                        PriceWatch.setEnabled(ctx, a.id, on);
                        refresh();
                    },
                    v -> showEditor(a));
        }
        // Disabled alerts are included in this count.
        return alerts.size();
    }

    // ------------------------------------------------------------------------
    // Editor — build or edit one alert's rule
    // ------------------------------------------------------------------------
    private void showEditor(PriceAlert existing) {
        Context ctx = requireContext();
        // Read once when the dialog opens, so the readout does not change while it stays open.
        PriceSnapshot snap = PriceWatch.snapshot(ctx);   // live prices, for the labels

        LinearLayout form = ToolUi.form(ctx);

        // ── Asset picker: the price you care about ────────────────────────
        ToolUi.label(ctx, form, AppLanguage.str(R.string.price_alert_which_price));
        ChipGroup groups = ToolUi.chipGroup(ctx, form, true);
        // A new alert starts on the dollar family.
        String startAsset = existing != null ? existing.asset : "usd";
        // The family chip is pre-checked when it is the start asset's family, so a "gold_18" alert
        // opens with gold checked.
        for (String g : PriceAlert.ASSETS) {
            ToolUi.chip(ctx, groups, PriceAlert.icon(g) + " " + PriceAlert.groupLabel(g),
                    g, g.equals(PriceAlert.group(startAsset)));
        }
        ChipGroup units = ToolUi.chipGroup(ctx, form, true);

        // The current price under the picker, so targets are judged against now.
        final String[] chosen = {startAsset};
        // Starts empty; updateSummary fills it once an asset resolves.
        TextView currentLabel = ToolUi.label(ctx, form, "");

        // Rebuild the unit row for the selected family. Hidden for anything but
        // gold and silver, which are the only families with sub-units.
        Runnable syncUnits = () -> {
            String g = (String) ToolUi.checkedTag(groups);
            units.removeAllViews();
            String[] options = "gold".equals(g) ? PriceAlert.GOLD_UNITS
                    : "silver".equals(g) ? PriceAlert.SILVER_UNITS : null;
            units.setVisibility(options == null ? View.GONE : View.VISIBLE);
            if (options == null) return;
            // When rebuilding the family already chosen, the previously chosen unit stays checked;
            // otherwise the first unit is. Editing a "gold_18" alert therefore reopens with the
            // gold_18 chip checked.
            boolean sameGroup = PriceAlert.group(chosen[0]).equals(g);
            for (String u : options) {
                ToolUi.chip(ctx, units, PriceAlert.unitLabel(u), u,
                        u.equals(sameGroup ? chosen[0] : options[0]));
            }
        };
        // Run once up front so the unit row matches the start family before the first readout.
        syncUnits.run();

        // ── The rule: a ceiling, a floor, or both ─────────────────────────
        ToolUi.label(ctx, form, AppLanguage.str(R.string.price_alert_when));
        ToolUi.label(ctx, form, AppLanguage.str(R.string.price_alert_goes_above));
        // Only a positive stored target is pre-filled; a zero side leaves the field empty.
        EditText high = ToolUi.field(ctx, form, "",
                existing != null && existing.high > 0 ? targetText(existing.asset, existing.high) : null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        high.addTextChangedListener(new ThousandsSeparatorTextWatcher(high));
        ToolUi.label(ctx, form, AppLanguage.str(R.string.price_alert_goes_below));
        EditText low = ToolUi.field(ctx, form, "",
                existing != null && existing.low > 0 ? targetText(existing.asset, existing.low) : null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        low.addTextChangedListener(new ThousandsSeparatorTextWatcher(low));

        // Repeating every time, or one shot and done — a new alert defaults to
        // repeating.
        ToolUi.label(ctx, form, AppLanguage.str(R.string.price_alert_repeat));
        ChipGroup repeat = ToolUi.chipGroup(ctx, form, true);
        boolean onceAlready = existing != null && existing.once;
        // Chip tags are Booleans, false for repeating and true for once; the save handler reads
        // the checked one back as the once flag.
        ToolUi.chip(ctx, repeat, AppLanguage.str(R.string.price_alert_repeat_always), false, !onceAlready);
        ToolUi.chip(ctx, repeat, AppLanguage.str(R.string.price_alert_repeat_once), true, onceAlready);

        // ── Live readout: update the current price and field hints as things change ──
        Runnable updateSummary = () -> {
            String asset = selectedAsset(groups, units);
            // With no chip checked, the readout and hints keep their previous values.
            if (asset == null) return;
            chosen[0] = asset;
            currentLabel.setText(AppLanguage.str(R.string.price_alert_current,
                    PriceAlert.format(asset, snap.get(asset))));
            // The hint names the currency the target is typed in: "$" for dollar-priced assets,
            // the LBP label otherwise.
            high.setHint(PriceAlert.inUsd(asset) ? "$" : AppLanguage.str(R.string.currency_lbp));
            low.setHint(PriceAlert.inUsd(asset)  ? "$" : AppLanguage.str(R.string.currency_lbp));
        };
        // syncUnits must run first so selectedAsset reads the rebuilt unit row, not the old
        // family's chips.
        groups.setOnCheckedStateChangeListener((g, ids) -> { syncUnits.run(); updateSummary.run(); });
        units.setOnCheckedStateChangeListener((g, ids) -> updateSummary.run());
        updateSummary.run();

        ScrollView sv = new ScrollView(ctx); sv.addView(form);

        StyledDialogBuilder b = new StyledDialogBuilder(ctx);
        // The positive button gets no listener here; it is replaced once the dialog shows, so a
        // failed check can return without the dialog closing.
        b.setTitle(AppLanguage.str(existing == null ? R.string.price_alerts_add : R.string.price_alert_edit))
                .setView(sv)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) b.setNeutralButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
            PriceWatch.deleteAlert(ctx, existing.id); refresh();
        });

        AlertDialog dialog = b.create();
        // The listener can only be attached after show, when getButton returns the created button.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double h = MoneyFormat.parseAmount(high.getText().toString());
            double l = MoneyFormat.parseAmount(low.getText().toString());
            // At least one side must be set; a value of zero or below counts as unset.
            if (h <= 0 && l <= 0) {
                Toast.makeText(ctx, AppLanguage.str(R.string.price_alert_need_one), Toast.LENGTH_SHORT).show();
                return;
            }
            // Both sides set needs low strictly under high: high 100 with low 100 or 120 is
            // rejected.
            if (h > 0 && l > 0 && l >= h) {
                low.setError(AppLanguage.str(R.string.price_alert_range_invalid));
                return;
            }
            PriceAlert alert = existing != null ? existing : new PriceAlert();
            alert.asset = selectedAsset(groups, units);
            // Negative entries are clamped to 0, which keeps the "zero means unset" rule that bind
            // and targetText rely on.
            alert.high  = Math.max(h, 0);
            alert.low   = Math.max(l, 0);
            alert.once  = Boolean.TRUE.equals(ToolUi.checkedTag(repeat));
            // Saving always re-enables the alert, including a one-shot alert already retired.
            alert.enabled = true;
            // saveAlert assigns an id to a new alert, seeds its met memory from the snapshot so an
            // already-passed target does not notify at once, and reschedules the worker.
            PriceWatch.saveAlert(ctx, alert);
            ToolUi.requestNotificationPermission(requireActivity());
            dialog.dismiss();
            refresh();
        }));
        dialog.show();
    }

    /** The asset to watch: the picked unit when a metal family shows the row,
     *  otherwise the picked family itself. */
    private static String selectedAsset(ChipGroup groups, ChipGroup units) {
        // A visible unit row with nothing checked falls back to the family tag.
        if (units.getVisibility() == View.VISIBLE) {
            Object unit = ToolUi.checkedTag(units);
            if (unit != null) return (String) unit;
        }
        return (String) ToolUi.checkedTag(groups);
    }

    /** Pre-fill a target in the shape the field expects for its currency. */
    private static String targetText(String asset, double value) {
        // Dollar values drop a trailing ".0", so 25.0 becomes "25" and 25.5 stays; other values
        // are rounded to whole units with a US locale, 89500.4 giving "89500", then passed to
        // MoneyFormat.group.
        return PriceAlert.inUsd(asset)
                ? String.valueOf(value).replaceAll("\\.0$", "")
                : MoneyFormat.group(String.format(java.util.Locale.US, "%.0f", value));
    }

    @Override protected int accentColor()      { return R.color.premium_violet; }
    @Override protected int headerBackground() { return R.drawable.bg_header_price_alerts; }
}
