/*
 * Lists car-maintenance items loaded through CarCare, sorted by days left and grouped under a
 * label per vehicle, with each item drawn as a card carrying a coloured due badge. Tapping a card
 * opens an action menu that leads to a mark-done form, a history dialog or the editor. Every path
 * that writes through CarCare (mark done, save, delete) calls refresh() afterwards. The editor
 * keeps its picked dates in one-element arrays shared with the date-picker callbacks and a
 * recalculation Runnable, so the next-due date follows the last-done date and month interval until
 * the user picks a date directly. Saving is wired through the dialog's show listener so that a
 * missing vehicle name can keep the dialog open.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The car-maintenance log: track per-vehicle service intervals,
 * see what's overdue or due soon, mark jobs done, and optionally ask for a notification.
 */
public class CarCareFragment extends ToolListFragment {

    /**
     * Header and empty-state hooks for ToolListFragment; the add action opens the editor with
     * null, which the editor treats as creating a new item.
     */
    @Override protected String  headerIcon()         { return "🚗"; }
    @Override protected String  title()              { return AppLanguage.str(R.string.car_care_title); }
    @Override protected int     headerBackground()   { return R.drawable.bg_header_car_care; }
    @Override protected int     accentColor()        { return R.color.fuel_blue; }
    @Override protected String  emptyIcon()          { return "🚗"; }
    @Override protected String  emptyTitle()         { return AppLanguage.str(R.string.car_care_empty_title); }
    @Override protected String  emptySubtitle()      { return AppLanguage.str(R.string.car_care_empty_subtitle); }
    @Override protected String  addLabel()           { return AppLanguage.str(R.string.car_care_add); }
    @Override protected void    onAdd()              { showEditor(null); }

    /**
     * Reloads the items from CarCare to count the due ones; count itself only decides the empty
     * text and the plain-count fallback.
     */
    @Override protected String subtitle(int count) {
        if (count == 0) return AppLanguage.str(R.string.car_care_subtitle_none);
        int due = 0;
        for (CarCareItem it : CarCare.load(requireContext())) {
            // Items whose daysLeft is null are never counted as due.
            Long d = CarCare.daysLeft(it);
            // Overdue items have negative days, so they count as due too, alongside those due
            // within CarCare.SOON_DAYS.
            if (d != null && d <= CarCare.SOON_DAYS) due++;
        }
        // For example, five items where one is overdue and one falls within SOON_DAYS give the due
        // plural with 2; with none due, the total count is shown instead.
        return due > 0
                ? AppLanguage.plural(R.plurals.car_care_due_count, due, due)
                : AppLanguage.plural(R.plurals.car_care_count, count, count);
    }

    /**
     * Returns the number of cards bound, one per loaded item.
     */
    @Override protected int bind() {
        Context ctx = requireContext();
        ArrayList<CarCareItem> items = CarCare.load(ctx);
        // Most-overdue / soonest-due first; items without a due date sink to the bottom.
        Collections.sort(items, (a, b) -> {
            // Comparator example: days of -3, 10, null and 0 sort as -3, 0, 10, null.
            Long da = CarCare.daysLeft(a), db = CarCare.daysLeft(b);
            if (da == null && db == null) return 0;
            if (da == null) return 1;
            if (db == null) return -1;
            return Long.compare(da, db);
        });

        // Group by vehicle so multi-car users get a header per car.
        Map<String, ArrayList<CarCareItem>> byVehicle = new LinkedHashMap<>();
        for (CarCareItem it : items) {
            // A null vehicle is keyed as the empty string, so items with null and "" vehicles
            // share one group. Because the list is already sorted and LinkedHashMap keeps
            // insertion order, groups appear in the order of their most urgent item.
            String key = it.vehicle != null ? it.vehicle : "";
            if (!byVehicle.containsKey(key)) byVehicle.put(key, new ArrayList<>());
            byVehicle.get(key).add(it);
        }
        for (Map.Entry<String, ArrayList<CarCareItem>> e : byVehicle.entrySet()) {
            // A single unnamed group gets no header, but once there are several groups even the
            // unnamed one gets a label, made of an icon and an empty name.
            if (byVehicle.size() > 1 || !e.getKey().isEmpty()) {
                // Falls back to the car icon when no icon is stored for this vehicle name.
                String icon = PreferencesManager.getVehicleIcon(ctx, e.getKey());
                addSectionLabel((icon != null ? icon : "🚗") + " " + e.getKey());
            }
            for (CarCareItem it : e.getValue()) bindItem(it);
        }
        return items.size();
    }

    /**
     * Builds a subtitle with a "last done" line and a "next" line, either of which may be absent,
     * then picks a badge from daysLeft.
     */
    private void bindItem(CarCareItem it) {
        StringBuilder sub = new StringBuilder();
        if (it.lastDate != null) {
            sub.append(AppLanguage.str(R.string.car_last_done, it.lastDate));
            if (it.lastKm > 0) sub.append(" · ").append(km(it.lastKm));
        }
        String nextPart = null;
        if (it.nextDate != null) nextPart = AppLanguage.str(R.string.car_next, it.nextDate);
        // With only a km target, the next label is built with an empty date argument and the km
        // text is appended to it; when both a date and a km target exist they are joined with " ·
        // ".
        if (it.nextKm() > 0) {
            String k = km(it.nextKm());
            nextPart = (nextPart != null ? nextPart + " · " : AppLanguage.str(R.string.car_next, "")) + k;
        }
        if (nextPart != null) {
            if (sub.length() > 0) sub.append('\n');
            sub.append(nextPart);
        }

        // Badge mapping: null gives no badge; a negative value is overdue (red); 0 is due today
        // (red); 1 to SOON_DAYS is orange; anything later keeps the default green. For example, -4
        // gives the overdue plural with 4.
        Long days = CarCare.daysLeft(it);
        String badge;
        int badgeColor = R.color.fuel_green;
        if (days == null) {
            badge = null;
        } else if (days < 0) {
            badge = AppLanguage.plural(R.plurals.car_overdue_days, (int) -days, (int) -days);
            badgeColor = R.color.fuel_red;
        } else if (days == 0) {
            badge = AppLanguage.str(R.string.car_due_today_short);
            badgeColor = R.color.fuel_red;
        } else if (days <= CarCare.SOON_DAYS) {
            badge = AppLanguage.plural(R.plurals.car_due_in, days.intValue(), days.intValue());
            badgeColor = R.color.fuel_orange;
        } else {
            badge = AppLanguage.plural(R.plurals.car_due_in, days.intValue(), days.intValue());
        }

        // Tapping the card opens the action menu for this item.
        addCard(CarCareItem.icon(it.type), R.drawable.bg_icon_circle_blue,
                it.displayName(), sub.toString(), badge, badgeColor,
                null, null, v -> showActions(it));
    }

    /**
     * Digits are grouped by MoneyFormat.group and the localised km unit is appended.
     */
    private static String km(long k) {
        return MoneyFormat.group(String.valueOf(k)) + " " + AppLanguage.str(R.string.km);
    }

    private void showActions(CarCareItem it) {
        Context ctx = requireContext();
        String[] labels = {
                AppLanguage.str(R.string.car_mark_done),
                AppLanguage.str(R.string.car_history),
                AppLanguage.str(R.string.menu_edit)
        };
        new StyledDialogBuilder(ctx)
                .setTitle(CarCareItem.icon(it.type) + " " + it.displayName() + " · " + it.vehicle)
                .setItems(labels, (d, which) -> {
                    // Indices follow the order of the labels array: 0 marks done, 1 shows history,
                    // and any other index opens the editor.
                    if (which == 0)      showDoneDialog(it);
                    else if (which == 1) showHistory(it);
                    else                 showEditor(it);
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    /** "Mark done": record the service date / odometer / cost / notes. */
    private void showDoneDialog(CarCareItem it) {
        Context ctx = requireContext();
        LinearLayout f = ToolUi.form(ctx);

        // A one-element array lets the picker callback replace the date; it defaults to today.
        final String[] date = {AppDateFormat.today()};
        ToolUi.label(ctx, f, AppLanguage.str(R.string.detail_date));
        TextView dateRow = ToolUi.pickerRow(ctx, f, "📅 " + date[0]);
        dateRow.setOnClickListener(v ->
                ToolUi.pickDate(getParentFragmentManager(), date[0], d -> { date[0] = d; dateRow.setText("📅 " + d); }));

        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_odometer));
        EditText etKm = ToolUi.field(ctx, f, AppLanguage.str(R.string.car_odometer_hint), null,
                InputType.TYPE_CLASS_NUMBER);
        // Grouping is inserted while the user types, so the value is read back through
        // MoneyFormat.parseAmount rather than a plain integer parse.
        etKm.addTextChangedListener(new ThousandsSeparatorTextWatcher(etKm));

        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_cost));
        // Cost stays free text and is passed trimmed, without parsing, to markDone.
        EditText etCost = ToolUi.field(ctx, f, AppLanguage.str(R.string.car_cost_hint), null,
                InputType.TYPE_CLASS_TEXT);

        ToolUi.label(ctx, f, AppLanguage.str(R.string.detail_notes));
        EditText etNotes = ToolUi.field(ctx, f, "", null, InputType.TYPE_CLASS_TEXT);

        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.car_mark_done))
                .setView(f)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    // The cast drops any fractional part of the parsed odometer value.
                    long km = (long) MoneyFormat.parseAmount(etKm.getText().toString());
                    CarCare.markDone(ctx, it, date[0], km,
                            etCost.getText().toString().trim(), etNotes.getText().toString().trim());
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** Show this item's service history. */
    private void showHistory(CarCareItem it) {
        StringBuilder sb = new StringBuilder();
        // Entries are separated by a blank line; km appears only when positive, and cost and notes
        // only when non-empty.
        for (CarCareItem.Entry e : it.history) {
            if (sb.length() > 0) sb.append("\n\n");
            sb.append("📅 ").append(e.date);
            if (e.km > 0) sb.append("  •  ").append(km(e.km));
            if (e.cost != null && !e.cost.isEmpty()) sb.append("  •  💵 ").append(e.cost);
            if (e.notes != null && !e.notes.isEmpty()) sb.append('\n').append(e.notes);
        }
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.car_history) + " · " + it.displayName())
                .setMessage(sb.length() > 0 ? sb.toString() : AppLanguage.str(R.string.car_history_empty))
                .setPositiveButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    // ── Add / edit a care item ─────────────────────────────────────────────────

    private void showEditor(CarCareItem existing) {
        Context ctx = requireContext();
        LinearLayout f = ToolUi.form(ctx);

        // Vehicle — pick an existing one, or add a new name.
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_vehicle));
        ChipGroup vGroup = ToolUi.chipGroup(ctx, f, true);
        ArrayList<String> vehicles = PreferencesManager.loadVehicleNames(ctx);
        // When editing, the item's own vehicle is the default; for a new item it is the last
        // vehicle used. A default that is missing from the saved list is prepended so it still
        // gets a checked chip.
        String defaultVehicle = existing != null ? existing.vehicle
                : PreferencesManager.getLastVehicleName(ctx);
        if (defaultVehicle != null && !defaultVehicle.isEmpty() && !vehicles.contains(defaultVehicle)) {
            vehicles.add(0, defaultVehicle);
        }
        boolean anyVehicleChecked = false;
        for (String v : vehicles) {
            // The default's chip is checked; if the default is null, the first chip is. Example:
            // saved [A, B] with default "C" becomes [C, A, B] with C checked. An empty default
            // checks nothing, which leaves the add-new chip checked.
            boolean checked = v.equals(defaultVehicle)
                    || (!anyVehicleChecked && defaultVehicle == null && v.equals(vehicles.get(0)));
            anyVehicleChecked |= checked;
            ToolUi.chip(ctx, vGroup, v, v, checked);
        }
        // The add-new chip has a null tag; a null checkedTag is how new-vehicle mode is detected,
        // both here and on save.
        ToolUi.chip(ctx, vGroup, AppLanguage.str(R.string.add_new_vehicle), null, !anyVehicleChecked);
        TextView newVName = ToolUi.label(ctx, f, AppLanguage.str(R.string.car_new_vehicle_name));
        EditText etNewVehicle = ToolUi.field(ctx, f,
                AppLanguage.str(R.string.dialog_add_fuel_et_vehicle_name_hint), null, InputType.TYPE_CLASS_TEXT);
        // Keep the new-vehicle field visible until a real vehicle is chosen.
        final boolean initialNew = !anyVehicleChecked;
        newVName.setVisibility(initialNew ? View.VISIBLE : View.GONE);
        etNewVehicle.setVisibility(initialNew ? View.VISIBLE : View.GONE);
        vGroup.setOnCheckedStateChangeListener((g, ids) -> {
            // checkedTag is also null when no chip is checked, which likewise shows the new-name
            // field.
            boolean isNew = ToolUi.checkedTag(vGroup) == null;
            newVName.setVisibility(isNew ? View.VISIBLE : View.GONE);
            etNewVehicle.setVisibility(isNew ? View.VISIBLE : View.GONE);
        });

        // Care type.
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_type));
        ChipGroup tGroup = ToolUi.chipGroup(ctx, f, true);
        // New items start on the "oil" type.
        String defaultType = existing != null ? existing.type : "oil";
        for (String t : CarCareItem.TYPES) {
            ToolUi.chip(ctx, tGroup, CarCareItem.icon(t) + " " + CarCareItem.typeLabel(t), t, t.equals(defaultType));
        }
        TextView tOtherLabel = ToolUi.label(ctx, f, AppLanguage.str(R.string.car_other_name_label));
        EditText etOtherName = ToolUi.field(ctx, f, AppLanguage.str(R.string.car_other_name_hint),
                existing != null ? existing.title : null, InputType.TYPE_CLASS_TEXT);
        // The name field is shown only for "other", but on save item.title is always read from it,
        // even while it is hidden.
        tOtherLabel.setVisibility("other".equals(defaultType) ? View.VISIBLE : View.GONE);
        etOtherName.setVisibility("other".equals(defaultType) ? View.VISIBLE : View.GONE);

        // Last done date + odometer.
        final String[] lastDate = {existing != null && existing.lastDate != null ? existing.lastDate : AppDateFormat.today()};
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_last_done_label));
        TextView lastDateRow = ToolUi.pickerRow(ctx, f, "📅 " + lastDate[0]);
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_last_km_label));
        // The saved odometer reading is prefilled, grouped, only when it is positive.
        EditText etLastKm = ToolUi.field(ctx, f, AppLanguage.str(R.string.car_odometer_hint),
                existing != null && existing.lastKm > 0 ? MoneyFormat.group(String.valueOf(existing.lastKm)) : null,
                InputType.TYPE_CLASS_NUMBER);
        etLastKm.addTextChangedListener(new ThousandsSeparatorTextWatcher(etLastKm));

        // Interval in months and km.
        int[] def0 = CarCareItem.defaultInterval(defaultType);
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_interval_months_label));
        EditText etInterval = ToolUi.field(ctx, f, AppLanguage.str(R.string.car_interval_months_hint),
                String.valueOf(existing != null ? existing.intervalMonths : def0[0]), InputType.TYPE_CLASS_NUMBER);
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_interval_km_label));
        EditText etKmInterval = ToolUi.field(ctx, f, AppLanguage.str(R.string.car_interval_km_hint),
                String.valueOf(existing != null ? existing.intervalKm : def0[1]), InputType.TYPE_CLASS_NUMBER);

        // Next-due date — auto-derived from last-done + months, but the user can override it
        // by picking a date (which sets the month interval to 0).
        ToolUi.label(ctx, f, AppLanguage.str(R.string.car_next_date));
        // The next date starts from the saved value; the immediate recalcRef.run() below replaces
        // it at open whenever the month interval is positive.
        final String[] nextDate = {existing != null ? existing.nextDate : null};
        TextView nextDateRow = ToolUi.pickerRow(ctx, f, "");

        // Recomputes the next-due date when a month interval is set, then refreshes the row.
        final Runnable recalcRef = new Runnable() {
            @Override public void run() {
                int months = parseInt(etInterval.getText().toString());
                // With 0 months the next date is left unchanged, which preserves a manually picked
                // date.
                if (months > 0) nextDate[0] = CarCare.computeNextDate(lastDate[0], months);
                nextDateRow.setText("📅 " + (nextDate[0] != null ? nextDate[0]
                        : AppLanguage.str(R.string.car_next_date_pick)));
            }
        };
        // Run once so the row has text before the dialog shows.
        recalcRef.run();

        nextDateRow.setOnClickListener(v ->
                ToolUi.pickDate(getParentFragmentManager(),
                        nextDate[0] != null ? nextDate[0] : AppDateFormat.today(),
                        d -> { nextDate[0] = d; etInterval.setText("0"); nextDateRow.setText("📅 " + d); }));

        lastDateRow.setOnClickListener(v ->
                ToolUi.pickDate(getParentFragmentManager(), lastDate[0], d -> {
                    // A new last-done date moves the next date only while the month interval is
                    // positive.
                    lastDate[0] = d; lastDateRow.setText("📅 " + d); recalcRef.run();
                }));

        etInterval.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            // Every edit of the interval recalculates; typing 6, for example, sets the next date
            // to computeNextDate(lastDate, 6).
            @Override public void afterTextChanged(Editable s) { recalcRef.run(); }
        });

        tGroup.setOnCheckedStateChangeListener((g, ids) -> {
            String t = (String) ToolUi.checkedTag(tGroup);
            // Unchecking every chip gives a null tag and leaves the form as it is.
            if (t == null) return;
            boolean other = "other".equals(t);
            tOtherLabel.setVisibility(other ? View.VISIBLE : View.GONE);
            etOtherName.setVisibility(other ? View.VISIBLE : View.GONE);
            // Only prefill the interval for a brand-new item (don't clobber a saved one).
            if (existing == null) {
                int[] def = CarCareItem.defaultInterval(t);
                etInterval.setText(String.valueOf(def[0]));
                etKmInterval.setText(String.valueOf(def[1]));
            }
        });

        // Notify-me checkbox.
        CheckBox cbNotify = new CheckBox(ctx);
        cbNotify.setText(AppLanguage.str(R.string.car_notify));
        // Notification is on by default for new items.
        cbNotify.setChecked(existing == null || existing.notify);
        f.addView(cbNotify);

        ToolUi.label(ctx, f, AppLanguage.str(R.string.detail_notes));
        EditText etNotes = ToolUi.field(ctx, f, "", existing != null ? existing.notes : null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // The form is wrapped in a ScrollView because it can be taller than the dialog.
        ScrollView sv = new ScrollView(ctx);
        sv.addView(f);

        StyledDialogBuilder builder = new StyledDialogBuilder(ctx);
        builder.setTitle(AppLanguage.str(existing == null ? R.string.car_care_add : R.string.car_care_edit))
                .setView(sv)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            // Delete is offered only when editing, and removes the item by its id.
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                CarCare.delete(ctx, existing.id);
                refresh();
            });
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String vehicle = (String) ToolUi.checkedTag(vGroup);
            // A null tag means the add-new chip is selected, so the typed name is used.
            if (vehicle == null) vehicle = etNewVehicle.getText().toString().trim();
            if (vehicle.isEmpty()) { etNewVehicle.setError(AppLanguage.str(R.string.car_vehicle_required)); return; }

            // Editing mutates the existing object in place before it is saved.
            CarCareItem item = existing != null ? existing : new CarCareItem();
            item.vehicle = vehicle;
            item.type     = (String) ToolUi.checkedTag(tGroup);
            item.title    = etOtherName.getText().toString().trim();
            item.lastDate = lastDate[0];
            item.lastKm   = (long) MoneyFormat.parseAmount(etLastKm.getText().toString());
            // Blank or unparsable interval fields are stored as 0 by parseInt.
            item.intervalMonths = parseInt(etInterval.getText().toString());
            item.intervalKm     = parseInt(etKmInterval.getText().toString());
            item.nextDate = nextDate[0];
            item.notify   = cbNotify.isChecked();
            item.notes    = etNotes.getText().toString().trim();

            // A new vehicle name is stored so it appears as a chip next time.
            PreferencesManager.addVehicleNameIfNew(ctx, vehicle);
            CarCare.save(ctx, item);
            // Notification permission is requested only when notify is ticked.
            if (item.notify) ToolUi.requestNotificationPermission(requireActivity());
            // The dialog must be dismissed explicitly because the default button handler was
            // replaced.
            dialog.dismiss();
            refresh();
        }));
        dialog.show();
    }

    /** parseInt with a 0 fallback. */
    private static int parseInt(String s) {
        // Any text that Integer.parseInt rejects after MoneyFormat.strip and trim, including an
        // empty string, yields 0.
        try { return Integer.parseInt(MoneyFormat.strip(s).trim()); }
        catch (NumberFormatException e) { return 0; }
    }
}
