/*
 * Builds the medicine reminders screen. bind() loads the reminders and today's taken doses, sorts
 * them into person groups and draws an optional collapsible header per group plus one card per
 * medicine into listContainer. Dialogs for editing, marking doses taken and renaming or deleting
 * persons write through MedicineReminders and then call refresh(). onResume registers a change
 * listener with MedicineSyncEngine and requests a sync; onPause clears that listener. The editor
 * keeps its values in chip tags and small holder arrays, and reads them back only when Save is
 * tapped.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.RecipeUtils;
import com.io.iousd.util.StyledDialogBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Medicines: reminders for taking medicines, optionally grouped by person ("For whom").
 */
public class MedicinesFragment extends ToolListFragment {

    @Override protected String headerIcon() { return "💊"; }
    @Override protected String title() { return AppLanguage.str(R.string.medicines_title); }
    @Override protected String emptyIcon() { return "💊"; }
    @Override protected String emptyTitle() { return AppLanguage.str(R.string.medicines_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.medicines_empty_subtitle); }
    @Override protected String addLabel() { return AppLanguage.str(R.string.medicines_add); }
    /**
     * A null argument makes showEditor build an empty form, and its Save creates a new Medicine
     * instead of updating one.
     */
    @Override protected void onAdd() { showEditor(null); }

    /* Header action: link menu for medicine sync. */
    @Override protected String headerAction() { return "🔗"; }

    @Override protected String headerActionDescription() {
        return AppLanguage.str(R.string.medicine_link_action);
    }

    @Override protected boolean isHeaderActionOn() {
        // isAdded() is tested first because requireContext() throws IllegalStateException when the
        // fragment is not attached.
        return isAdded() && MedicineSyncEngine.isLinked(requireContext());
    }

    @Override protected void onHeaderAction() {
        // The menu receives refresh as its callback, so link changes made from it can redraw the
        // list.
        MedicineLinkUi.showMenu(this, this::refresh);
    }

    @Override public void onResume() {
        super.onResume();
        // The listener is set only while the screen is resumed. onPause sets it back to null, so
        // sync changes do not call refresh on a paused fragment.
        MedicineSyncEngine.setOnChangedListener(this::refresh);
        /* Sync as soon as the screen opens. */
        MedicineSyncEngine.requestSync(requireContext());
    }

    @Override public void onPause() {
        super.onPause();
        MedicineSyncEngine.setOnChangedListener(null);
    }

    @Override
    protected String subtitle(int count) {
        // A count of zero uses its own string. Otherwise count is passed twice, once to pick the
        // plural form and once as the format argument.
        return count == 0
                ? AppLanguage.str(R.string.medicines_subtitle_none)
                : AppLanguage.plural(R.plurals.medicines_count, count, count);
    }

    @Override protected int accentColor() { return R.color.teal_700; }
    @Override protected int headerBackground() { return R.drawable.bg_header_medicines; }

    @Override
    protected int bind() {
        Context ctx = requireContext();
        ArrayList<Medicine> items = MedicineReminders.load(ctx);
        ArrayList<MedicineReminders.TakenDose> taken = MedicineReminders.takenDoses(ctx);
        String today = RecipeUtils.todayKey();
        Calendar nowCal = Calendar.getInstance();
        // nowTime is compared as a string with stored take times in bindMedicine. That comparison
        // gives clock order only when both sides use the same zero-padded form as the "09:00"
        // default.
        String nowTime = ToolUi.time(
                nowCal.get(Calendar.HOUR_OF_DAY), nowCal.get(Calendar.MINUTE));

        /* Group by person — unassigned medicines first, then the known persons. */
        Map<String, ArrayList<Medicine>> groups = new LinkedHashMap<>();
        // The empty key is inserted first, so LinkedHashMap iteration puts the unassigned group
        // ahead of the persons, which follow in the order persons() returns.
        groups.put("", new ArrayList<>());
        for (String person : MedicineReminders.persons(ctx)) {
            groups.put(person, new ArrayList<>());
        }
        for (Medicine m : items) {
            // The trimmed person name is used so it matches the group keys. A medicine whose
            // person is not among persons() would find no list here.
            String key = m.hasPerson() ? m.person.trim() : "";
            groups.get(key).add(m);
        }

        // multi becomes true as soon as any known person exists, even one with no medicines.
        // Example: one person with zero medicines and three unassigned ones gives size 2. The
        // general header then shows "(3)" and the empty person group is skipped.
        boolean multi = groups.size() > 1;
        for (Map.Entry<String, ArrayList<Medicine>> group : groups.entrySet()) {
            ArrayList<Medicine> medicines = group.getValue();
            if (medicines.isEmpty()) continue;
            String person = group.getKey();
            // Stored collapse state is consulted only when headers are shown. With a single group
            // every medicine is listed with no header.
            boolean collapsed = multi && MedicineReminders.isCollapsed(ctx, person);
            if (multi) addPersonHeader(ctx, person, medicines.size(), collapsed);
            if (collapsed) continue;
            for (Medicine med : medicines) {
                bindMedicine(ctx, med, taken, today, nowCal, nowTime);
            }
        }
        // Returns the total number of medicines, including those hidden in collapsed sections, not
        // the number of cards drawn.
        return items.size();
    }

    /** Collapsible person section header with rename / delete actions. */
    private void addPersonHeader(Context ctx, String person, int count,
                                 boolean collapsed) {
        int pad = DialogStyler.dp(ctx, 6);

        LinearLayout header = new LinearLayout(ctx);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundResource(R.drawable.bg_summary_row_income);
        header.setPaddingRelative(DialogStyler.dp(ctx, 12), pad, pad, pad);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hp.topMargin = DialogStyler.dp(ctx, 10);
        hp.bottomMargin = pad;

        TextView label = new TextView(ctx);
        // The empty key is the unassigned group and gets its own localized label. Named groups get
        // a person emoji prefix.
        String name = person.isEmpty()
                ? AppLanguage.str(R.string.medicine_person_general) : "👤 " + person;
        // The arrow reflects the collapsed flag from this bind: ▸ for collapsed, ▾ for expanded.
        label.setText((collapsed ? "▸  " : "▾  ") + name + "  (" + count + ")");
        label.setTextSize(15);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextColor(ContextCompat.getColor(ctx, R.color.teal_700));
        label.setPadding(0, DialogStyler.dp(ctx, 8), 0, DialogStyler.dp(ctx, 8));
        header.addView(label, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // Tapping stores the inverse of the value captured at bind time, then refreshes so the
        // section is redrawn with its cards shown or hidden.
        header.setOnClickListener(v -> {
            MedicineReminders.setCollapsed(ctx, person, !collapsed);
            refresh();
        });

        // The unassigned group has nothing to rename or delete, so only named persons get the two
        // action buttons.
        if (!person.isEmpty()) {
            header.addView(headerButton(ctx, "✏️", AppLanguage.str(R.string.medicine_person_rename),
                    v -> showRenamePerson(person)));
            header.addView(headerButton(ctx, "🗑", AppLanguage.str(R.string.medicine_person_delete),
                    v -> showDeletePerson(person, count)));
        }

        // Adds the header with a 10dp top margin, separating each section from the cards above it.
        listContainer.addView(header, hp);
    }

    /** Small circular header button. */
    private static TextView headerButton(Context ctx, String emoji, String cd,
                                         View.OnClickListener action) {
        // A fixed 40dp square, so the circular background stays round. The content description
        // gives the emoji-only button an accessible label.
        int size = DialogStyler.dp(ctx, 40);
        TextView tv = new TextView(ctx);
        tv.setText(emoji);
        tv.setTextSize(17);
        tv.setGravity(Gravity.CENTER);
        tv.setContentDescription(cd);
        tv.setBackgroundResource(R.drawable.bg_icon_circle_muted);
        tv.setOnClickListener(action);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMarginStart(DialogStyler.dp(ctx, 6));
        tv.setLayoutParams(lp);
        return tv;
    }

    private void showRenamePerson(String oldName) {
        Context ctx = requireContext();
        LinearLayout form = ToolUi.form(ctx);
        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_person_name));
        EditText nameField = ToolUi.field(ctx, form,
                AppLanguage.str(R.string.medicine_person_hint), oldName,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        StyledDialogBuilder builder = new StyledDialogBuilder(ctx);
        // The positive button is created with a null listener and rewired in onShowListener.
        // AlertDialog would otherwise dismiss on every tap, even when validation fails.
        AlertDialog dialog = builder.setTitle(AppLanguage.str(R.string.medicine_person_rename))
                .setView(form)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).create();

        dialog.setOnShowListener(d -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String newName = nameField.getText().toString().trim();
                // A blank name keeps the dialog open with a field error instead of renaming.
                if (newName.isEmpty()) {
                    nameField.setError(AppLanguage.str(R.string.medicine_person_required));
                    return;
                }
                // An unchanged name skips the store call but still closes the dialog and
                // refreshes.
                if (!newName.equals(oldName)) {
                    MedicineReminders.renamePerson(ctx, oldName, newName);
                }
                dialog.dismiss();
                refresh();
            });
        });
        dialog.show();
    }

    private void showDeletePerson(String person, int count) {
        Context ctx = requireContext();
        // Offers two ways to delete. The positive button passes true to deletePerson and the
        // neutral button passes false, and each then refreshes. Cancel does nothing.
        new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.medicine_person_delete_title, person))
                .setMessage(AppLanguage.plural(
                        R.plurals.medicine_person_delete_message, count, count))
                .setPositiveButton(AppLanguage.str(R.string.medicine_person_delete_all), (d, w) -> {
                    MedicineReminders.deletePerson(ctx, person, true);
                    refresh();
                })
                .setNeutralButton(AppLanguage.str(R.string.medicine_person_keep_medicines), (d, w) -> {
                    MedicineReminders.deletePerson(ctx, person, false);
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private void bindMedicine(Context ctx, Medicine med,
                              ArrayList<MedicineReminders.TakenDose> taken,
                              String today, Calendar nowCal, String nowTime) {
        /* Compact schedule — taken times show a checkmark. */
        StringBuilder sched = new StringBuilder();
        // Each take time is prefixed ✅ if it is recorded as taken for today and 🕐 otherwise,
        // joined with bullets. Example: "✅ 08:00  •  🕐 20:00" when only the morning dose is
        // logged, with each time shown through ToolUi.timeText.
        for (String time : med.times) {
            if (sched.length() > 0) sched.append("  •  ");
            boolean done = MedicineReminders.isTaken(taken, med.id, today, time);
            sched.append(done ? "✅ " : "🕐 ").append(ToolUi.timeText(time));
        }
        /* Multi-line card: dose (if set), schedule, days (+ end date). */
        StringBuilder meta = new StringBuilder();
        // The dose line is added only when a dose string is present and non-empty, so cards
        // without one start with the schedule.
        if (med.dose != null && !med.dose.isEmpty()) meta.append(med.dose).append('\n');
        // Interval medicines get an extra "every N hours" line, with intervalHours used both to
        // pick the plural form and as its format argument.
        if (med.isInterval()) {
            meta.append(AppLanguage.plural(
                    R.plurals.medicine_every_hours, med.intervalHours, med.intervalHours))
                    .append('\n');
        }
        meta.append(sched).append('\n').append(daysText(med.days));
        if (med.endDate != null) {
            meta.append("  •  ").append(AppLanguage.str(R.string.medicine_until, med.endDate));
        }
        if (!med.sound) {
            meta.append("  •  ").append(AppLanguage.str(R.string.medicine_silent_short));
        }
        /* Last line: today's progress toward the next reminder. */
        String status = null;
        int statusColor = R.color.teal_700;
        // The status line appears only when the medicine is enabled, active today according to
        // activeOn, and has at least one time. Otherwise status stays null.
        if (med.enabled && MedicineReminders.activeOn(med, nowCal) && !med.times.isEmpty()) {
            int done = 0;
            String nextTime = null;
            String overdue = null;
            // Each slot falls into one of three cases: taken, past-or-now (overwritten each time,
            // so the last one is kept), or future (only the first is kept). Example: times 08:00,
            // 14:00, 20:00 at 15:00 with 08:00 taken gives done=1, overdue=14:00, next=20:00. A
            // slot equal to the current minute counts as overdue.
            for (String time : med.times) {
                if (MedicineReminders.isTaken(taken, med.id, today, time)) {
                    done++;
                } else if (time.compareTo(nowTime) <= 0) {
                    overdue = time; /* last past-due slot */
                } else if (nextTime == null) {
                    nextTime = time; /* first upcoming slot */
                }
            }
            // An overdue slot wins over an upcoming one and turns the line red.
            if (overdue != null) {
                status = AppLanguage.str(R.string.medicine_due_now, ToolUi.timeText(overdue));
                statusColor = R.color.fuel_red;
            } else if (nextTime != null) {
                status = AppLanguage.str(R.string.medicine_next_dose,
                        done, med.times.size(), ToolUi.timeText(nextTime));
            } else {
                status = AppLanguage.str(R.string.medicine_today_progress, done, med.times.size());
                statusColor = R.color.fuel_green;
            }
        }

        addCard("💊", R.drawable.bg_icon_circle_green, med.name, meta.toString(),
                status, statusColor, med.enabled, on -> {
            MedicineReminders.setEnabled(ctx, med.id, on);
            refresh();
        }, v -> showActions(med));
    }

    /** "Every day" or a list of day names — compact day-of-week summary. */
    static String daysText(int mask) {
        // EVERY_DAY has bits 0 to 6 set, one per day, so every day is selected. Bit i matches
        // dayName(i): mask 5 (bits 0 and 2) lists dayName(0) and dayName(2).
        if (mask == Medicine.EVERY_DAY) {
            return AppLanguage.str(R.string.medicine_every_day);
        }
        StringBuilder sb = new StringBuilder();
        // Only bits 0 to 6 are read, so higher bits are ignored. A mask of 0 returns an empty
        // string.
        for (int i = 0; i < 7; i++) {
            if ((mask & (1 << i)) != 0) {
                if (sb.length() > 0) sb.append(AppLanguage.str(R.string.list_separator));
                sb.append(RecipeUtils.dayName(i));
            }
        }
        return sb.toString();
    }

    /** Actions for one medicine: log a dose (not yet taken today) or edit. */
    private void showActions(Medicine med) {
        Context ctx = requireContext();
        // Taken doses are reloaded here instead of reusing bind's list, so doses marked since the
        // last draw are excluded.
        ArrayList<MedicineReminders.TakenDose> taken = MedicineReminders.takenDoses(ctx);
        String today = RecipeUtils.todayKey();

        /* Only slots that still need marking are offered. */
        ArrayList<String> pendingTimes = new ArrayList<>();
        // pendingTimes and items are parallel lists, so the tapped row index in the click handler
        // maps straight back to its time slot.
        for (String time : med.times) {
            if (!MedicineReminders.isTaken(taken, med.id, today, time)) pendingTimes.add(time);
        }
        ArrayList<String> items = new ArrayList<>();
        for (String time : pendingTimes) {
            items.add(AppLanguage.str(R.string.medicine_mark_taken, ToolUi.timeText(time)));
        }

        StyledDialogBuilder builder = new StyledDialogBuilder(ctx);
        builder.setTitle("💊 " + med.name + (med.hasPerson() ? " · " + med.person.trim() : ""));
        // With nothing left to mark, the dialog shows a message with times.size() passed as both
        // done and total, in place of the list.
        if (items.isEmpty()) {
            builder.setMessage(AppLanguage.str(R.string.medicine_today_progress,
                    med.times.size(), med.times.size()));
        } else {
            builder.setItems(items.toArray(new String[0]), (d, which) -> {
                MedicineReminders.markTaken(ctx, med.id, pendingTimes.get(which));
                refresh();
            });
        }
        // Edit passes this same Medicine to the editor, which updates that object in place on
        // save.
        builder.setPositiveButton(AppLanguage.str(R.string.edit),
                (d, w) -> showEditor(med))
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    /** Add / edit dialog. {@code medicine == null} → creating a new one. */
    private void showEditor(Medicine medicine) {
        Context ctx = requireContext();
        LinearLayout form = ToolUi.form(ctx);

        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_name));
        EditText nameField = ToolUi.field(ctx, form,
                AppLanguage.str(R.string.medicine_name_hint),
                medicine != null ? medicine.name : null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        /* For whom — none / existing person / new person inline (tag null). */
        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_for_whom));
        ChipGroup personGroup = ToolUi.chipGroup(ctx, form, true);
        // The current person is trimmed so it can match the person chip tags exactly and pre-check
        // the right chip.
        String currentPerson = (medicine != null && medicine.hasPerson())
                ? medicine.person.trim() : "";
        // The "none" chip's tag is the empty string, so saving with it checked stores "" as the
        // person.
        ToolUi.chip(ctx, personGroup, AppLanguage.str(R.string.medicine_person_none),
                "", currentPerson.isEmpty());
        for (String person : MedicineReminders.persons(ctx)) {
            ToolUi.chip(ctx, personGroup, "👤 " + person, person, person.equals(currentPerson));
        }
        // The "new person" chip's tag is null, which isNewPersonChecked uses to recognise it.
        ToolUi.chip(ctx, personGroup, AppLanguage.str(R.string.medicine_person_new),
                null, false);

        /* Inline "new person" name field — shown only with the chip above. */
        TextView newPersonLabel = ToolUi.label(ctx, form,
                AppLanguage.str(R.string.medicine_person_name));
        EditText newPersonField = ToolUi.field(ctx, form,
                AppLanguage.str(R.string.medicine_person_hint), null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Both views start hidden because the new-person chip starts unchecked. The listener below
        // shows them only while that chip is checked.
        newPersonLabel.setVisibility(View.GONE);
        newPersonField.setVisibility(View.GONE);
        personGroup.setOnCheckedStateChangeListener((group, ids) -> {
            boolean isNew = isNewPersonChecked(personGroup);
            newPersonLabel.setVisibility(isNew ? View.VISIBLE : View.GONE);
            newPersonField.setVisibility(isNew ? View.VISIBLE : View.GONE);
        });

        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_dose));
        EditText doseField = ToolUi.field(ctx, form,
                AppLanguage.str(R.string.medicine_dose_hint),
                medicine != null ? medicine.dose : null,
                InputType.TYPE_CLASS_TEXT);

        /* Schedule type — fixed times of day vs. equal hour intervals. */
        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_schedule));
        ChipGroup modeGroup = ToolUi.chipGroup(ctx, form, true);
        boolean isInterval = medicine != null && medicine.isInterval();
        ToolUi.chip(ctx, modeGroup, AppLanguage.str(R.string.medicine_mode_times),
                "times", !isInterval);
        ToolUi.chip(ctx, modeGroup, AppLanguage.str(R.string.medicine_mode_interval),
                "interval", isInterval);

        /* "Times of day" section — fixed clock times. */
        LinearLayout timesSection = ToolUi.form(ctx);
        timesSection.setPadding(0, 0, 0, 0);
        form.addView(timesSection);
        ToolUi.label(ctx, timesSection, AppLanguage.str(R.string.medicine_times));
        ChipGroup timesGroup = ToolUi.chipGroup(ctx, timesSection, false);
        // The list is a copy, so adding or removing chips does not change the medicine until Save
        // assigns it. Interval medicines start empty here and fall back to the "09:00" default.
        ArrayList<String> times = medicine != null && !medicine.isInterval()
                ? new ArrayList<>(medicine.times) : new ArrayList<>();
        if (times.isEmpty()) times.add("09:00");
        /* Rebuilds the time chips: tap a chip to change its time, ✕ removes it. */
        Runnable[] rebuild = new Runnable[1];
        rebuild[0] = () -> {
            timesGroup.removeAllViews();
            // Sorting on every rebuild keeps the chips in clock order, given zero-padded times.
            Collections.sort(times);
            for (String time : times) {
                Chip chip = ToolUi.chip(ctx, timesGroup, "🕐 " + ToolUi.timeText(time), time, false);
                chip.setCheckable(false);
                chip.setCloseIconVisible(true);
                chip.setOnCloseIconClickListener(v -> {
                    // Removing can empty the list. In times mode, Save then rejects the form with
                    // a toast.
                    times.remove(time);
                    rebuild[0].run();
                });
                // Picking a new time replaces the old one, and a picked time already in the list
                // is not added twice. Example: with 09:00 and 21:00, changing 09:00 to 21:00
                // leaves only 21:00.
                chip.setOnClickListener(v -> ToolUi.pickTime(
                        getParentFragmentManager(), time, picked -> {
                            times.remove(time);
                            if (!times.contains(picked)) times.add(picked);
                            rebuild[0].run();
                        }));
            }
        };
        rebuild[0].run();
        Button addTime = new Button(ctx);
        addTime.setText(AppLanguage.str(R.string.medicine_add_time));
        addTime.setOnClickListener(v -> ToolUi.pickTime(
                getParentFragmentManager(), "09:00", picked -> {
                    // A duplicate time from the add button is silently ignored.
                    if (!times.contains(picked)) times.add(picked);
                    rebuild[0].run();
                }));
        timesSection.addView(addTime);

        /* "Every N hours" section — chip row + first dose time, then a
         * live preview of the doses derived from both pickers. */
        LinearLayout intervalSection = ToolUi.form(ctx);
        intervalSection.setPadding(0, 0, 0, 0);
        form.addView(intervalSection);

        ToolUi.label(ctx, intervalSection, AppLanguage.str(R.string.medicine_interval_every));
        ChipGroup intervalGroup = ToolUi.chipGroup(ctx, intervalSection, true);
        // New medicines and times-mode medicines pre-check the 6-hour chip if INTERVAL_HOURS
        // contains 6. Chip tags are the hour counts, autoboxed to Integer.
        int checkedHours = (medicine != null && medicine.isInterval())
                ? medicine.intervalHours : 6;
        for (int hours : Medicine.INTERVAL_HOURS) {
            ToolUi.chip(ctx, intervalGroup,
                    AppLanguage.plural(R.plurals.medicine_hours_chip, hours, hours),
                    hours, hours == checkedHours);
        }

        ToolUi.label(ctx, intervalSection, AppLanguage.str(R.string.medicine_first_dose));
        // A holder array lets the picker callback change the first dose time captured by the
        // lambdas. The default is 08:00 unless an interval medicine has its own first time.
        String[] firstHolder = {medicine != null && medicine.isInterval() && medicine.firstTime != null
                ? medicine.firstTime : "08:00"};
        TextView firstTimeRow = ToolUi.pickerRow(ctx, intervalSection, "");
        TextView preview = ToolUi.label(ctx, intervalSection, "");
        // Updates the first-dose row and recomputes the preview with Medicine.intervalTimes. If no
        // hours chip is checked, it returns after updating the row and leaves the previous preview
        // text.
        Runnable refreshInterval = () -> {
            firstTimeRow.setText("🕐 " + ToolUi.timeText(firstHolder[0]));
            Object hours = ToolUi.checkedTag(intervalGroup);
            if (hours == null) return;
            StringBuilder sb = new StringBuilder();
            for (String dose : Medicine.intervalTimes(firstHolder[0], (Integer) hours)) {
                if (sb.length() > 0) sb.append("  •  ");
                sb.append(ToolUi.timeText(dose));
            }
            preview.setText(AppLanguage.str(R.string.medicine_interval_preview, sb.toString()));
        };
        refreshInterval.run();
        // The preview is recomputed both when the hour chip changes and when a new first dose time
        // is picked.
        intervalGroup.setOnCheckedStateChangeListener((g, ids) -> refreshInterval.run());
        firstTimeRow.setOnClickListener(v -> ToolUi.pickTime(
                getParentFragmentManager(), firstHolder[0], picked -> {
                    firstHolder[0] = picked;
                    refreshInterval.run();
                }));

        /* Show the section matching the selected schedule type. */
        Runnable refreshMode = () -> {
            boolean interval = "interval".equals(ToolUi.checkedTag(modeGroup));
            timesSection.setVisibility(interval ? View.GONE : View.VISIBLE);
            intervalSection.setVisibility(interval ? View.VISIBLE : View.GONE);
        };
        refreshMode.run();
        modeGroup.setOnCheckedStateChangeListener((g, ids) -> refreshMode.run());

        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_days));
        ChipGroup dayGroup = ToolUi.chipGroup(ctx, form, false);
        // New medicines start with every day checked. Each day chip's tag is its bit index i,
        // which Save turns back into a mask.
        int mask = medicine != null ? medicine.days : Medicine.EVERY_DAY;
        for (int i = 0; i < 7; i++) {
            ToolUi.chip(ctx, dayGroup, RecipeUtils.dayName(i), i, (mask & (1 << i)) != 0);
        }

        /* Alert type — with sound vs. silent. */
        ToolUi.label(ctx, form, AppLanguage.str(R.string.medicine_alert_type));
        ChipGroup soundGroup = ToolUi.chipGroup(ctx, form, true);
        // New medicines default to sound on. The sound chip tags are Booleans, read back on Save
        // with Boolean.TRUE.equals.
        boolean withSound = medicine == null || medicine.sound;
        ToolUi.chip(ctx, soundGroup, AppLanguage.str(R.string.medicine_with_sound), true, withSound);
        ToolUi.chip(ctx, soundGroup, AppLanguage.str(R.string.medicine_silent), false, !withSound);

        /* Optional end date — hidden until the checkbox is checked. */
        String[] endHolder = {medicine != null ? medicine.endDate : null};
        CheckBox hasEnd = new CheckBox(ctx);
        hasEnd.setText(AppLanguage.str(R.string.medicine_has_end));
        hasEnd.setChecked(endHolder[0] != null);
        form.addView(hasEnd);
        TextView endRow = ToolUi.pickerRow(ctx, form,
                "📅 " + (endHolder[0] != null ? endHolder[0] : AppDateFormat.today()));
        endRow.setVisibility(endHolder[0] != null ? View.VISIBLE : View.GONE);
        // After the row text is set, the holder defaults to today. The date picker then opens on
        // today, and checking the box without picking saves today.
        if (endHolder[0] == null) endHolder[0] = AppDateFormat.today();
        // Unchecking only hides the row and keeps the holder. Save looks at isChecked() to decide
        // whether to store a date.
        hasEnd.setOnCheckedChangeListener((b, checked) ->
                endRow.setVisibility(checked ? View.VISIBLE : View.GONE));
        endRow.setOnClickListener(v -> ToolUi.pickDate(
                getParentFragmentManager(), endHolder[0], picked -> {
                    endHolder[0] = picked;
                    endRow.setText("📅 " + picked);
                }));

        ToolUi.label(ctx, form, AppLanguage.str(R.string.detail_notes));
        EditText notesField = ToolUi.field(ctx, form,
                AppLanguage.str(R.string.medicine_notes_hint),
                medicine != null ? medicine.notes : null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // The form is wrapped in a ScrollView because it can be taller than the dialog.
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(form);

        StyledDialogBuilder builder = new StyledDialogBuilder(ctx);
        builder.setTitle(AppLanguage.str(medicine == null
                        ? R.string.medicines_add : R.string.medicine_edit))
                .setView(scroll)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (medicine != null) {
            // Delete exists only when editing. It removes the medicine by id and refreshes.
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                MedicineReminders.delete(ctx, medicine.id);
                refresh();
            });
        }
        AlertDialog dialog = builder.create();

        // Save is rewired after show so that failed checks can return early and keep the dialog
        // open.
        dialog.setOnShowListener(d -> {
            Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            save.setOnClickListener(v -> {
                String name = nameField.getText().toString().trim();
                if (name.isEmpty()) {
                    nameField.setError(AppLanguage.str(R.string.medicine_name_required));
                    return;
                }
                String person;
                // The new-person chip takes the typed name and requires it to be non-blank. Any
                // other chip's String tag is used directly, with "" meaning no person.
                if (isNewPersonChecked(personGroup)) {
                    person = newPersonField.getText().toString().trim();
                    if (person.isEmpty()) {
                        newPersonField.setError(AppLanguage.str(R.string.medicine_person_required));
                        return;
                    }
                } else {
                    person = (String) ToolUi.checkedTag(personGroup);
                }
                boolean interval = "interval".equals(ToolUi.checkedTag(modeGroup));
                /* Build take times from the active schedule type. */
                Object hoursTag = ToolUi.checkedTag(intervalGroup);
                // Interval mode with a checked hours chip derives times from the first dose and
                // interval. Otherwise the fixed-times list is copied.
                ArrayList<String> takeTimes = interval && hoursTag != null
                        ? Medicine.intervalTimes(firstHolder[0], (Integer) hoursTag)
                        : new ArrayList<>(times);
                if (takeTimes.isEmpty()) {
                    Toast.makeText(ctx, AppLanguage.str(R.string.medicine_times_required),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Builds the day mask from the checked chips' tags. Example: chips 0 and 2 checked
                // give 1 | 4 = 5.
                int dayMask = 0;
                for (int i = 0; i < dayGroup.getChildCount(); i++) {
                    Chip chip = (Chip) dayGroup.getChildAt(i);
                    if (chip.isChecked()) dayMask |= 1 << (Integer) chip.getTag();
                }
                if (dayMask == 0) {
                    Toast.makeText(ctx, AppLanguage.str(R.string.medicine_days_required),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                // Editing changes the existing object in place, while a new Medicine is created
                // only for the add flow.
                Medicine m = medicine != null ? medicine : new Medicine();
                m.name = name;
                m.person = person;
                m.dose = doseField.getText().toString().trim();
                m.notes = notesField.getText().toString().trim();
                m.times = takeTimes;
                m.mode = interval ? "interval" : "times";
                // intervalHours and firstTime are reset to 0 and null in times mode, so stale
                // interval values are not kept.
                m.intervalHours = interval && hoursTag != null ? (Integer) hoursTag : 0;
                m.firstTime = interval ? firstHolder[0] : null;
                m.days = dayMask;
                m.sound = Boolean.TRUE.equals(ToolUi.checkedTag(soundGroup));
                m.endDate = hasEnd.isChecked() ? endHolder[0] : null;
                // Saving always re-enables the reminder, even if it was switched off before
                // editing.
                m.enabled = true;
                MedicineReminders.save(ctx, m);
                // Notification permission is requested on every save, since the saved reminders
                // rely on notifications.
                ToolUi.requestNotificationPermission(requireActivity());
                dialog.dismiss();
                refresh();
            });
        });
        dialog.show();
    }

    /** The "new person" chip is the one without a tag. */
    private static boolean isNewPersonChecked(ChipGroup personGroup) {
        for (int i = 0; i < personGroup.getChildCount(); i++) {
            Chip chip = (Chip) personGroup.getChildAt(i);
            if (chip.isChecked()) return chip.getTag() == null;
        }
        return false;
    }
}
