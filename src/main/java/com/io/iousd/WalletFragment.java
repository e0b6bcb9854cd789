/*
 * Shows the wallet's records, a summary of the chosen period and the dialogs that add, edit or
 * delete records, categories and recurring templates. loadData is the hub: it posts any due
 * recurring occurrences under RecurringOccurrenceGenerator.LOCK, sorts all stored records, works
 * out savings-fund balances over all time, filters by the type and range chips, and hands the
 * result to the adapter and the summary row. Each dialog writes through PreferencesManager and
 * then calls loadData again. The fields typeFilter, allTime and countedCache shape every load. The
 * sync listener is installed in onResume and removed in onPause.
 */
package com.io.iousd;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecurringOccurrenceGenerator;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.tools.PayAmount;
import com.io.iousd.tools.ToolUi;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.BuiltInNames;
import com.io.iousd.util.IconPicker;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.PlannedItemAlarmScheduler;
import com.io.iousd.util.RecurringAlarmScheduler;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;
import com.io.iousd.util.WalletCategoryIcons;
import com.io.iousd.util.WalletImageStorage;
import com.io.iousd.util.WalletSyncEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import static com.io.iousd.data.local.PreferencesManager.TYPE_EXPENSE;
import static com.io.iousd.data.local.PreferencesManager.TYPE_INCOME;
import static com.io.iousd.data.local.PreferencesManager.TYPE_SAVINGS;

/**
 * Wallet tab: income / expense / savings records grouped by category, a period summary,
 * the add / edit record dialog, recurring payments and the hooks into the shared-wallet sync.
 */
public class WalletFragment extends Fragment {

    /**
     * The order of this array is the order of the type chips in CategoryPicker.
     */
    private static final String[] TYPES = {TYPE_EXPENSE, TYPE_INCOME, TYPE_SAVINGS};
    /**
     * Subfolder name handed to WalletImageStorage when a picked photo is copied into app storage.
     */
    private static final String IMAGE_DIR = "wallet_images";

    private RecyclerView rvWallet;
    private WalletAdapter adapter;
    private ChipGroup typeChips;
    private ChipGroup rangeChips;
    /** null = all types. */
    private String typeFilter;
    /**
     * False limits the list and the summary to records dated in the current calendar month. The
     * range chips set it.
     */
    private boolean allTime;
    /** Category asked for by openCategory before the view existed. */
    private String pendingCategory;
    /** Per-load cache of PreferencesManager.isCategoryCounted. */
    private final Map<String, Boolean> countedCache = new HashMap<>();

    /**
     * The one add or recurring dialog being tracked. Each dialog's own dismiss listener clears it
     * only while it is still the tracked one, so a newer dialog is never forgotten.
     */
    private AlertDialog activeAddDialog;
    /**
     * Registered in onCreate because an activity-result launcher must be registered before the
     * fragment is started.
     */
    private ActivityResultLauncher<String> pickImageLauncher;
    /** Receives the stored path of a photo picked for the open add dialog. */
    private Consumer<String> onPhotoPicked;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picked content is copied into app storage, and the copy's path goes to whichever
        // consumer the open add dialog set last.
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            // A null uri means the picker was cancelled. The other checks drop results that arrive
            // after the fragment detached or when no dialog asked for a photo.
            if (uri == null || !isAdded() || onPhotoPicked == null) return;
            String path = WalletImageStorage.copyToInternalStorage(requireContext(), uri, IMAGE_DIR);
            if (path != null) onPhotoPicked.accept(path);
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wallet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new WalletAdapter();
        rvWallet = view.findViewById(R.id.rvWallet);
        rvWallet.setLayoutManager(new LinearLayoutManager(getContext()));
        rvWallet.setAdapter(adapter);

        // Tapping a row reopens that record in the add dialog as an edit.
        adapter.setOnRecordClickListener(this::showAddDialog);
        adapter.setOnImageClickListener(this::showImage);
        // The adapter reports the record's draft state and it is passed inverted as "confirmed". A
        // draft row starts the cost-confirmation flow, and a done row is planned again.
        adapter.setOnOccurrenceToggleListener((record, draft) -> onPendingToggled(record, !draft));
        adapter.setOnCategoryLongClickListener(this::showCategoryDialog);
        View btnCollapseAll = view.findViewById(R.id.btnCollapseAllWallet);
        btnCollapseAll.setOnClickListener(v -> adapter.collapseAll());
        // The collapse-all button shows only while the adapter reports at least one expanded
        // section.
        adapter.setOnExpandStateChangeListener(any ->
                btnCollapseAll.setVisibility(any ? View.VISIBLE : View.GONE));

        SwipeRefreshLayout swipe = view.findViewById(R.id.swipeRefreshWallet);
        // Pull-to-refresh starts a sync and reloads local data at once. The spinner is stopped
        // immediately instead of waiting for the sync; sync results arrive through the listener
        // set in onResume.
        swipe.setOnRefreshListener(() -> {
            WalletSyncEngine.requestSync(requireContext());
            loadData();
            swipe.setRefreshing(false);
        });

        typeChips = view.findViewById(R.id.chipGroupWalletType);
        // The checked chip's tag is a type string. With no chip checked, typeFilter becomes null
        // and every type is shown.
        typeChips.setOnCheckedStateChangeListener((g, ids) -> {
            View chip = g.findViewById(g.getCheckedChipId());
            typeFilter = chip != null ? (String) chip.getTag() : null;
            loadData();
        });
        rangeChips = view.findViewById(R.id.chipGroupWalletRange);
        rangeChips.setOnCheckedStateChangeListener((g, ids) -> {
            // Only the all-time chip widens the range. Any other chip, or none, means the current
            // month.
            allTime = g.getCheckedChipId() == R.id.chipWalletAllTime;
            loadData();
        });

        view.findViewById(R.id.btnWalletRecurring).setOnClickListener(v -> showRecurringList());
        view.findViewById(R.id.btnWalletSync).setOnClickListener(v -> {
            WalletSyncEngine.requestSync(requireContext());
            Toast.makeText(getContext(), AppLanguage.str(R.string.syncing), Toast.LENGTH_SHORT).show();
        });
        view.findViewById(R.id.fabAddWallet).setOnClickListener(v -> showAddDialog(null));
        loadData();
        // A category asked for before the view existed is opened only after the first loadData, so
        // the adapter already has sections to expand.
        if (pendingCategory != null) {
            String category = pendingCategory;
            pendingCategory = null;
            openCategory(category);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skipped when there is no view, because loadData and the listener need requireView().
        if (getView() == null) return;
        // Sync merges save silently; this listener is how they reach the screen.
        WalletSyncEngine.setOnWalletChangedListener(() -> {
            // The listener can fire after the fragment has left the screen, so it checks
            // attachment and view again before reloading.
            if (isAdded() && getView() != null) loadData();
        });
        WalletSyncEngine.requestSync(requireContext());
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so sync merges stop triggering reloads while the fragment is paused.
        WalletSyncEngine.setOnWalletChangedListener(null);
    }

    // =================== LIST + SUMMARY ===================

    void loadData() {
        // Rebuilds everything shown on the tab from storage. It runs on every filter change, save,
        // delete, resume and sync callback.
        Context ctx = requireContext();
        // Templates are saved back only when a period's occurrence was generated.
        synchronized (RecurringOccurrenceGenerator.LOCK) {
            // Templates are loaded, advanced and saved inside one lock, so another holder of LOCK
            // cannot interleave its own read-modify-write of the template list.
            ArrayList<RecurringWalletRecord> templates = PreferencesManager.loadRecurringWalletRecords(ctx);
            boolean generated = false;
            for (RecurringWalletRecord t : templates) {
                // The |= keeps the loop going after the first hit, so every due template gets its
                // occurrence in the same pass.
                generated |= RecurringOccurrenceGenerator.generateIfDue(ctx, t);
            }
            if (generated) PreferencesManager.saveRecurringWalletRecords(ctx, templates);
        }
        // Cleared on every load so a changed counted flag for a category shows up in this summary.
        countedCache.clear();
        ArrayList<WalletRecord> all = PreferencesManager.loadWalletRecords(ctx);
        // Newest first, undated last; the adapter keeps this order for sections and rows.
        all.sort((a, b) -> {
            Date da = AppDateFormat.parse(a.getDate());
            Date db = AppDateFormat.parse(b.getDate());
            // Undated records sort last. If a is undated it returns 1, or 0 when both are undated.
            // If only b is undated it returns -1.
            if (da == null || db == null) return da == null ? (db == null ? 0 : 1) : -1;
            // Arguments are reversed so the later date comes first. For example, a dated in March
            // and b in May gives a positive result, and b goes ahead of a.
            return db.compareTo(da);
        });

        List<WalletRecord> inRange = new ArrayList<>();
        List<WalletRecord> shown = new ArrayList<>();
        List<WalletRecord> withdrawals = new ArrayList<>();
        // Savings sections show the whole fund: [0] = LBP net, [2] = USD net (index 1 unused).
        Map<String, double[]> funds = new HashMap<>();
        // Fund balances are gathered from every record before the range check, so a savings
        // section shows its whole history even in month view.
        for (WalletRecord r : all) {
            String fund = r.getFundCategory();
            // An expense counts as a withdrawal only when it names a non-empty fund category.
            boolean isWithdrawal = TYPE_EXPENSE.equals(r.getType()) && fund != null && !fund.isEmpty();
            // Drafts and excluded records do not move fund balances. The category counted flag is
            // not checked here, so uncounted categories still affect funds.
            if (!Boolean.TRUE.equals(r.getPending()) && r.isIncluded()) {
                if (TYPE_SAVINGS.equals(r.getType())) addTo(funds, r.getCategory(), r, 1);
                else if (isWithdrawal) addTo(funds, fund, r, -1);
            }
            // Records outside the range are dropped only after they have added to the funds.
            if (!allTime && !inThisMonth(r.getDate())) continue;
            inRange.add(r);
            if (typeFilter == null || typeFilter.equals(r.getType())) shown.add(r);
            // Withdrawals are expense records, but they are also collected when the savings filter
            // is on, so the adapter can show them under their fund.
            if (isWithdrawal && (typeFilter == null || TYPE_SAVINGS.equals(typeFilter))) withdrawals.add(r);
        }
        adapter.setFundBalances(funds);
        adapter.setData(shown, withdrawals);

        View root = requireView();
        // The empty label follows the filtered list, not inRange. A type filter with no matches
        // shows it even when the summary has totals.
        root.findViewById(R.id.tvWalletEmpty).setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
        root.findViewById(R.id.btnWalletSync).setVisibility(
                WalletSyncEngine.isLinked(ctx) ? View.VISIBLE : View.GONE);
        // The summary uses inRange, so it ignores the type filter and always covers all three
        // types for the period.
        updateSummary(root, inRange);
    }

    /**
     * Adds the record to its fund with the given sign. For example, saving $100 and then spending
     * $30 from that fund leaves b[2] at 70.
     */
    private static void addTo(Map<String, double[]> funds, String category, WalletRecord r, int sign) {
        // Records without a category name are left out of every fund.
        if (category == null || category.isEmpty()) return;
        double[] b = funds.get(category);
        // The array is created the first time a category appears. Slot 1 stays zero.
        if (b == null) funds.put(category, b = new double[3]);
        b[0] += sign * MoneyFormat.parseAmount(r.getAmountLL());
        b[2] += sign * WalletAdapter.usdEquivalent(r);
    }

    private static boolean inThisMonth(String date) {
        // Unparseable or missing dates return false, so undated records appear only in the
        // all-time range.
        Date d = AppDateFormat.parse(date);
        if (d == null) return false;
        Calendar c = Calendar.getInstance();
        // The record's year and month are compared with the device's current date in the default
        // time zone.
        Calendar now = Calendar.getInstance();
        c.setTime(d);
        return c.get(Calendar.YEAR) == now.get(Calendar.YEAR) && c.get(Calendar.MONTH) == now.get(Calendar.MONTH);
    }

    /** Drafts, excluded records and records of an uncounted category count nowhere. */
    private boolean counts(WalletRecord r) {
        // These checks come before the cache lookup, so drafts and excluded records never touch
        // PreferencesManager.
        if (Boolean.TRUE.equals(r.getPending()) || !r.isIncluded()) return false;
        // A null category is stored under "" so all uncategorised records share one cache entry.
        String cat = r.getCategory() != null ? r.getCategory() : "";
        Boolean counted = countedCache.get(cat);
        if (counted == null) {
            counted = PreferencesManager.isCategoryCounted(requireContext(), cat);
            countedCache.put(cat, counted);
        }
        return counted;
    }

    private void updateSummary(View root, List<WalletRecord> inRange) {
        // Each record adds its USD equivalent to exactly one of income, expense or savings. Any
        // type other than income or savings is treated as expense.
        double income = 0, expense = 0, savings = 0, fromFunds = 0;
        for (WalletRecord r : inRange) {
            if (!counts(r)) continue;
            double usd = WalletAdapter.usdEquivalent(r);
            if (TYPE_INCOME.equals(r.getType())) income += usd;
            else if (TYPE_SAVINGS.equals(r.getType())) savings += usd;
            else {
                expense += usd;
                // Expenses that name a fund are also added to fromFunds, which is added back when
                // the remainder is computed.
                if (r.getFundCategory() != null && !r.getFundCategory().isEmpty()) fromFunds += usd;
            }
        }
        // Expenses paid out of a savings fund were already taken out when they were saved.
        double left = income - expense - savings + fromFunds;
        ((TextView) root.findViewById(R.id.tvWalletIncomeTotal)).setText(WalletAdapter.usdText(income));
        ((TextView) root.findViewById(R.id.tvWalletExpenseTotal)).setText(WalletAdapter.usdText(expense));
        ((TextView) root.findViewById(R.id.tvWalletSavingsTotal)).setText(WalletAdapter.usdText(savings));
        TextView tvLeft = root.findViewById(R.id.tvWalletLeft);
        // The minus is isolated so an RTL line keeps it in front of the "$".
        tvLeft.setText(left < -0.005 ? "\u2066-" + WalletAdapter.usdText(left) + "\u2069" : WalletAdapter.usdText(left));
        // The same threshold picks red for a real shortfall and green otherwise.
        tvLeft.setTextColor(ContextCompat.getColor(requireContext(), left < -0.005 ? R.color.fuel_red : R.color.fuel_green));
    }

    /** Opens the category's section (notification / widget tap), widening the filters when needed. */
    public void openCategory(String category) {
        // Before the view exists the request is stored, and onViewCreated replays it after its
        // first load.
        if (adapter == null || getView() == null) {
            pendingCategory = category;
            return;
        }
        // Checking the All chip runs the type listener, which reloads the list before the lookup.
        if (typeFilter != null) typeChips.check(R.id.chipWalletAll);
        int pos = adapter.expandAndGetPosition(category);
        // A miss in month view switches to all time, which reloads through the range listener, and
        // then tries once more.
        if (pos < 0 && !allTime) {
            rangeChips.check(R.id.chipWalletAllTime);
            pos = adapter.expandAndGetPosition(category);
        }
        // If both lookups return a negative position, the list is not scrolled.
        if (pos >= 0) ((LinearLayoutManager) rvWallet.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
    }

    // =================== PENDING / PHOTO ===================

    /** Confirming a planned item asks what it really cost (PayAmount); otherwise it is planned again. */
    private void onPendingToggled(WalletRecord record, boolean confirmed) {
        // Not confirmed: the record becomes a draft again, loses its done date and gets its
        // reminder scheduled again. Confirmed: the real amount is asked first.
        Context ctx = requireContext();
        if (!confirmed) {
            record.setPending(true);
            record.setDoneDate(null);
            PreferencesManager.updateWalletRecord(ctx, -1, record);
            PlannedItemAlarmScheduler.schedule(ctx, record);
            loadData();
            return;
        }
        // The first callback receives the saved record, or null. The second callback only reloads.
        PayAmount.confirm(ctx, record.getId(), saved -> {
            // The callback can run after the fragment detached, so nothing is written or reloaded
            // unless it is still attached.
            if (saved != null && isAdded()) {
                saved.setPending(false);
                saved.setDoneDate(AppDateFormat.today());
                PreferencesManager.updateWalletRecord(ctx, -1, saved);
                PlannedItemAlarmScheduler.cancel(ctx, saved.getId());
            }
            // Reloads even when nothing was saved, so the row's toggle returns to its stored
            // state.
            if (isAdded()) loadData();
        }, () -> { if (isAdded()) loadData(); });
    }

    private void showImage(WalletRecord record) {
        ImageView image = new ImageView(requireContext());
        image.setAdjustViewBounds(true);
        // Loads the local file at the record's stored image path into a bare ImageView inside a
        // dialog.
        Glide.with(this).load(new File(record.getImagePath())).into(image);
        new StyledDialogBuilder(requireContext())
                .setTitle(record.getDisplayTitle())
                .setView(image)
                .setPositiveButton(AppLanguage.str(R.string.btn_close), null)
                .show();
    }

    // =================== ADD / EDIT RECORD ===================

    public void openAddDialog() {
        // Public entry point that ignores calls while the fragment is not attached.
        if (!isAdded()) return;
        showAddDialog(null);
    }

    public void dismissActiveAddDialog() {
        // Only the tracked dialog is closed. Dialogs opened elsewhere in the fragment are not
        // affected.
        if (activeAddDialog != null && activeAddDialog.isShowing()) activeAddDialog.dismiss();
    }

    /** A null record opens an empty "new record" dialog. */
    private void showAddDialog(@Nullable WalletRecord existing) {
        // Closes any earlier add or recurring dialog first, so activeAddDialog refers to a single
        // open dialog.
        dismissActiveAddDialog();
        Context ctx = requireContext();
        LinearLayout form = ToolUi.form(ctx);
        // The starting type is the record's own type, then the active type filter, then expense.
        String type = existing != null && existing.getType() != null ? existing.getType()
                : typeFilter != null ? typeFilter : TYPE_EXPENSE;
        // A new record passes a null category, so the picker preselects the last category used for
        // the type.
        CategoryPicker picker = new CategoryPicker(form, type, existing != null ? existing.getCategory() : null);

        // Fund: an expense may be paid out of a savings category.
        ArrayList<String> funds = PreferencesManager.loadSavingsCategories(ctx);
        // The fund chip whose tag matches oldFund, ignoring case, starts checked. The "none" chip
        // has tag "" and starts checked when there is no old fund.
        String oldFund = existing != null ? existing.getFundCategory() : null;
        TextView fundLabel = ToolUi.label(ctx, form, AppLanguage.str(R.string.wallet_fund_label));
        ChipGroup fundChips = ToolUi.chipGroup(ctx, form, true);
        ToolUi.chip(ctx, fundChips, AppLanguage.str(R.string.wallet_fund_none), "", oldFund == null || oldFund.isEmpty());
        for (String f : funds) {
            ToolUi.chip(ctx, fundChips, WalletCategoryIcons.iconFor(ctx, f, TYPE_SAVINGS) + " " + BuiltInNames.display(f),
                    f, f.equalsIgnoreCase(oldFund));
        }
        Runnable fundVisibility = () -> {
            // The fund row shows only for expenses and only when savings categories exist. It is
            // run again whenever the picker's type changes.
            int v = TYPE_EXPENSE.equals(picker.type()) && !funds.isEmpty() ? View.VISIBLE : View.GONE;
            fundLabel.setVisibility(v);
            fundChips.setVisibility(v);
        };
        picker.onTypeChanged = fundVisibility;
        fundVisibility.run();

        // The record's own rate is reused when it is positive, otherwise the stored default rate
        // is used. A null primary currency becomes "LL" inside AmountFields.
        AmountFields amounts = new AmountFields(form,
                existing != null ? existing.getAmountUsd() : null,
                existing != null ? existing.getAmountLL() : null,
                existing != null && existing.getExchangeRate() > 0 ? existing.getExchangeRate()
                        : PreferencesManager.getExchangeRate(ctx),
                existing != null ? existing.getPrimaryCurrency() : "LL");

        // Single-element arrays let the picker lambdas below change values the save handler reads
        // later.
        String[] date = {existing != null && existing.getDate() != null
                ? AppDateFormat.display(existing.getDate()) : AppDateFormat.today()};
        TextView dateRow = ToolUi.pickerRow(ctx, form, "📅 " + date[0]);
        dateRow.setOnClickListener(v -> ToolUi.pickDate(getParentFragmentManager(), date[0], d -> {
            date[0] = d;
            dateRow.setText("📅 " + d);
        }));

        ToolUi.label(ctx, form, AppLanguage.str(R.string.detail_notes));
        EditText etNotes = ToolUi.field(ctx, form, "", existing != null ? existing.getNotes() : null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // photo[0] is the dialog's current photo; a newly picked one is deleted unless saved.
        String oldPhoto = existing != null ? existing.getImagePath() : null;
        // photo[0] may become null (removed), a new path, or stay oldPhoto. The original file is
        // deleted only on save.
        String[] photo = {oldPhoto};
        TextView photoRow = ToolUi.pickerRow(ctx, form, "");
        Runnable showPhoto = () -> photoRow.setText(photo[0] != null
                ? AppLanguage.str(R.string.wallet_photo_attached) : "📷 " + AppLanguage.str(R.string.add_photo));
        showPhoto.run();
        photoRow.setOnClickListener(v -> {
            // With no photo the row opens the picker. With a photo the same row removes it.
            if (photo[0] == null) {
                // The consumer is replaced on each tap, so a result always goes to the dialog that
                // asked last.
                onPhotoPicked = path -> { photo[0] = path; showPhoto.run(); };
                pickImageLauncher.launch("image/*");
                return;
            }
            // A photo picked in this dialog is deleted right away when removed. The record's
            // original file is kept until save, because cancel must restore it.
            if (!photo[0].equals(oldPhoto)) WalletImageStorage.delete(photo[0]);
            photo[0] = null;
            showPhoto.run();
        });

        CheckBox cbPending = checkBox(form, AppLanguage.str(R.string.wallet_pending),
                existing != null && Boolean.TRUE.equals(existing.getPending()));
        // A record without a reminder time starts at 10:00.
        int[] time = {existing != null ? existing.getNotifyHour() : 10, existing != null ? existing.getNotifyMinute() : 0};
        CheckBox cbRemind = reminder(form, existing != null && existing.isNotifyEnabled(), time);
        View remindBox = (View) cbRemind.getParent();
        // Reminders only apply to planned items, so the reminder box is hidden unless "pending" is
        // checked.
        cbPending.setOnCheckedChangeListener((b, on) -> remindBox.setVisibility(on ? View.VISIBLE : View.GONE));
        remindBox.setVisibility(cbPending.isChecked() ? View.VISIBLE : View.GONE);
        CheckBox cbCounted = checkBox(form, AppLanguage.str(R.string.counted_in_summary),
                existing == null || existing.isIncluded());

        // Read by the dismiss listener to tell a save from a cancel.
        boolean[] saved = {false};
        AlertDialog.Builder builder = new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(existing != null ? R.string.edit_record : R.string.wallet_add_title))
                .setView(scroll(form))
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete), (d, w) -> confirmDelete(existing));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            // On cancel, a newly picked photo that was never saved is deleted. The original is
            // never deleted here.
            if (!saved[0] && photo[0] != null && !photo[0].equals(oldPhoto)) WalletImageStorage.delete(photo[0]);
            if (activeAddDialog == dialog) activeAddDialog = null;
        });
        activeAddDialog = dialog;
        dialog.show();
        // Set after show(): a failed check keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Checks run in order (category, then amount), and each failure returns early and
            // leaves the dialog open.
            String category = picker.category();
            if (category == null) {
                Toast.makeText(ctx, AppLanguage.str(R.string.wallet_category_required), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!amounts.valid()) {
                amounts.usd.setError(AppLanguage.str(R.string.pay_amount_required));
                return;
            }
            String recordType = picker.type();
            // An existing record is changed in place and then written back. A new one starts from
            // the picker's type and category.
            WalletRecord r = existing != null ? existing : new WalletRecord(recordType, category, null, null, null, null);
            r.setType(recordType);
            r.setCategory(category);
            amounts.applyTo(r);
            r.setDate(date[0]);
            String notes = etNotes.getText().toString().trim();
            r.setNotes(notes.isEmpty() ? null : notes);
            Object fund = ToolUi.checkedTag(fundChips);
            // The fund is stored only for expenses with a real fund chip checked. Switching the
            // type away from expense clears it.
            r.setFundCategory(TYPE_EXPENSE.equals(recordType) && fund != null && !"".equals(fund) ? (String) fund : null);
            // When the photo changed, the old file is deleted and the remote URL and sync fields
            // are reset so the new local file is the one kept.
            if (!Objects.equals(photo[0], oldPhoto)) {
                WalletImageStorage.delete(oldPhoto);
                r.setImagePath(photo[0]);
                r.setImageUrl(null);
                r.setImageSynced(null, null);
            }
            // A record that never had the flag keeps null, so it shows no pending toggle.
            r.setPending(cbPending.isChecked() ? Boolean.TRUE : r.getPending() != null ? Boolean.FALSE : null);
            // Notification is turned on only when both "pending" and "remind" are checked.
            r.setNotifyEnabled(cbPending.isChecked() && cbRemind.isChecked());
            r.setNotifyHour(time[0]);
            r.setNotifyMinute(time[1]);
            // setIncluded is called only when the value actually differs.
            if (cbCounted.isChecked() != r.isIncluded()) r.setIncluded(cbCounted.isChecked());

            // The category is registered for its type and remembered as the last one used, which
            // CategoryPicker preselects next time.
            PreferencesManager.addCategoryIfNew(ctx, recordType, category);
            PreferencesManager.saveLastCategory(ctx, recordType, category);
            if (existing != null) PreferencesManager.updateWalletRecord(ctx, -1, r);
            else PreferencesManager.addWalletRecord(ctx, r);
            if (r.isNotifyEnabled()) ToolUi.requestNotificationPermission(requireActivity());
            PlannedItemAlarmScheduler.schedule(ctx, r);
            // Set before dismiss() so the dismiss listener keeps the newly saved photo.
            saved[0] = true;
            dialog.dismiss();
            loadData();
        });
    }

    private void confirmDelete(WalletRecord record) {
        new StyledDialogBuilder(requireContext())
                .setTitle(AppLanguage.str(R.string.delete_record_title))
                .setMessage(AppLanguage.str(R.string.are_you_sure))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                    Context ctx = requireContext();
                    // Removes the record, its planned-item alarm and its photo file, then reloads
                    // the list.
                    PreferencesManager.deleteWalletRecord(ctx, -1, record.getId());
                    PlannedItemAlarmScheduler.cancel(ctx, record.getId());
                    WalletImageStorage.delete(record.getImagePath());
                    loadData();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    // =================== CATEGORIES ===================

    /** Long press on a section header: rename, icon, monthly budget, counted toggle, delete. */
    private void showCategoryDialog(String category, String type) {
        Context ctx = requireContext();
        // Income budgets are stored apart from expense budgets under the same category name.
        boolean income = TYPE_INCOME.equals(type);
        LinearLayout form = ToolUi.form(ctx);
        EditText etName = ToolUi.field(ctx, form, AppLanguage.str(R.string.wallet_new_category_hint),
                BuiltInNames.display(category), InputType.TYPE_CLASS_TEXT);
        ToolUi.label(ctx, form, AppLanguage.str(R.string.choose_icon_optional));
        ChipGroup icons = new ChipGroup(ctx);
        IconPicker.populate(ctx, icons, PreferencesManager.getCategoryIcon(ctx, category), IconPicker.WALLET_ICONS);
        form.addView(icons);

        EditText etBudget = null;
        // Savings categories have no budget field, so budgetField stays null for them.
        if (!TYPE_SAVINGS.equals(type)) {
            ToolUi.label(ctx, form, AppLanguage.str(R.string.wallet_budget_label));
            double budget = PreferencesManager.getCategoryBudgetUsd(ctx, category, income);
            // An existing budget is shown without trailing zeros and with separators. For example,
            // 1500.0 becomes "1500" before grouping.
            etBudget = ToolUi.field(ctx, form, "$", budget > 0 ? MoneyFormat.group(usdPlain(budget)) : null,
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            etBudget.addTextChangedListener(new ThousandsSeparatorTextWatcher(etBudget));
            if (budget > 0) {
                // The status line compares this month's counted total for the category against its
                // budget.
                ToolUi.label(ctx, form, AppLanguage.str(R.string.wallet_budget_status,
                        WalletAdapter.usdText(monthTotal(category, type)), WalletAdapter.usdText(budget)));
            }
        }
        CheckBox cbCounted = checkBox(form, AppLanguage.str(R.string.counted_in_summary),
                PreferencesManager.isCategoryCounted(ctx, category));

        // Effectively-final copy of etBudget so the save lambda can read it.
        EditText budgetField = etBudget;
        new StyledDialogBuilder(ctx)
                .setTitle(WalletCategoryIcons.iconFor(ctx, category, type) + " " + BuiltInNames.display(category))
                .setView(scroll(form))
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    String name = category;
                    String typed = etName.getText().toString().trim();
                    // renameCategory moves the icon, budget and counted flag to the new name; the
                    // dialog's values are then stored under it.
                    if (!typed.isEmpty() && !typed.equals(BuiltInNames.display(category))) {
                        PreferencesManager.renameCategory(ctx, type, category, typed);
                        name = typed;
                    }
                    // Icon, counted flag and budget are written under name, which after a rename
                    // is the new name.
                    PreferencesManager.setCategoryIcon(ctx, name, IconPicker.getSelected(icons));
                    PreferencesManager.setCategoryCounted(ctx, name, cbCounted.isChecked());
                    if (budgetField != null) {
                        PreferencesManager.setCategoryBudgetUsd(ctx, name, income,
                                MoneyFormat.parseAmount(budgetField.getText().toString()));
                    }
                    loadData();
                })
                .setNeutralButton(AppLanguage.str(R.string.btn_delete), (d, w) -> new StyledDialogBuilder(ctx)
                        .setMessage(AppLanguage.str(R.string.wallet_delete_category_message, BuiltInNames.display(category)))
                        .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d2, w2) -> {
                            // Deletion goes through a second confirmation dialog and then reloads
                            // the list.
                            PreferencesManager.deleteCategory(ctx, type, category);
                            loadData();
                        })
                        .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                        .show())
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /** This month's counted USD total of one category. */
    private double monthTotal(String category, String type) {
        // Reads records fresh from storage. counts() applies the same draft, excluded and
        // uncounted rules as the summary.
        double total = 0;
        for (WalletRecord r : PreferencesManager.loadWalletRecords(requireContext())) {
            if (type.equals(r.getType()) && category.equals(r.getCategory())
                    && inThisMonth(r.getDate()) && counts(r)) {
                total += WalletAdapter.usdEquivalent(r);
            }
        }
        return total;
    }

    // =================== RECURRING ===================

    private void showRecurringList() {
        Context ctx = requireContext();
        // Row i of the list matches template i, so a tap on a row selects that template.
        ArrayList<RecurringWalletRecord> list = PreferencesManager.loadRecurringWalletRecords(ctx);
        String[] rows = new String[list.size()];
        String[] days = AppLanguage.strArray(R.array.day_names_mon_first);
        for (int i = 0; i < rows.length; i++) {
            // For a weekly template, Sunday (1) maps to (1 + 5) % 7 = 6, the last name, and Monday
            // (2) maps to 0.
            RecurringWalletRecord t = list.get(i);
            // A template shows its USD amount when it has one, otherwise its LBP amount.
            String amount = t.getAmountUsd() != null && !t.getAmountUsd().isEmpty()
                    ? "$" + MoneyFormat.group(t.getAmountUsd())
                    : MoneyFormat.group(t.getAmountLL()) + " " + AppLanguage.str(R.string.currency_lbp);
            // Calendar.DAY_OF_WEEK (Sunday = 1) to the Monday-first name list.
            String when = RecurringWalletRecord.FREQUENCY_WEEKLY.equals(t.getFrequency())
                    ? AppLanguage.str(R.string.wallet_recurring_weekly_on, days[(t.getDayOfWeek() + 5) % 7])
                    : AppLanguage.str(R.string.wallet_recurring_monthly_on, t.getDayOfMonth());
            rows[i] = WalletCategoryIcons.iconFor(ctx, t.getCategory(), t.getType()) + " " + t.getDisplayTitle()
                    + "  •  " + amount + "\n" + when;
        }
        AlertDialog.Builder builder = new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.wallet_recurring_title))
                .setPositiveButton(AppLanguage.str(R.string.btn_add), (d, w) -> openAddRecurringDialog())
                .setNegativeButton(AppLanguage.str(R.string.btn_close), null);
        // An empty list shows a message instead of items. Tapping a row asks to stop that
        // template.
        if (rows.length == 0) builder.setMessage(AppLanguage.str(R.string.wallet_recurring_empty));
        else builder.setItems(rows, (d, i) -> confirmStopRecurring(list.get(i)));
        builder.show();
    }

    private void confirmStopRecurring(RecurringWalletRecord template) {
        new StyledDialogBuilder(requireContext())
                .setTitle(template.getDisplayTitle())
                .setMessage(AppLanguage.str(R.string.wallet_recurring_stop))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, w) -> {
                    // The alarm is cancelled before the template is removed under the generator
                    // lock. Records already posted from the template are left as they are.
                    RecurringAlarmScheduler.cancel(requireContext(), template);
                    synchronized (RecurringOccurrenceGenerator.LOCK) {
                        PreferencesManager.deleteRecurringWalletRecordById(requireContext(), template.getId());
                    }
                    loadData();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * Public entry point. Like the add dialog, it closes any tracked dialog and becomes the
     * tracked one.
     */
    public void openAddRecurringDialog() {
        if (!isAdded()) return;
        dismissActiveAddDialog();
        Context ctx = requireContext();
        LinearLayout form = ToolUi.form(ctx);
        // The picker starts on expense with no category given, so it preselects the last expense
        // category.
        CategoryPicker picker = new CategoryPicker(form, TYPE_EXPENSE, null);
        ToolUi.label(ctx, form, AppLanguage.str(R.string.wallet_recurring_name));
        EditText etTitle = ToolUi.field(ctx, form, "", null, InputType.TYPE_CLASS_TEXT);
        // No amounts are given and primary is USD, so an amount typed into either field fills the
        // other through the default rate.
        AmountFields amounts = new AmountFields(form, null, null, PreferencesManager.getExchangeRate(ctx), "USD");

        Calendar today = Calendar.getInstance();
        ToolUi.label(ctx, form, AppLanguage.str(R.string.wallet_frequency));
        ChipGroup freq = ToolUi.chipGroup(ctx, form, true);
        ToolUi.chip(ctx, freq, AppLanguage.str(R.string.wallet_monthly), RecurringWalletRecord.FREQUENCY_MONTHLY, true);
        ToolUi.chip(ctx, freq, AppLanguage.str(R.string.wallet_weekly), RecurringWalletRecord.FREQUENCY_WEEKLY, false);
        // The day-of-month field starts at today's day.
        EditText etDay = ToolUi.field(ctx, form, AppLanguage.str(R.string.wallet_day_of_month),
                String.valueOf(today.get(Calendar.DAY_OF_MONTH)), InputType.TYPE_CLASS_NUMBER);
        ChipGroup weekDays = ToolUi.chipGroup(ctx, form, true);
        String[] names = AppLanguage.strArray(R.array.day_names_mon_first);
        for (int i = 0; i < 7; i++) {
            // Monday-first index to Calendar.DAY_OF_WEEK: Monday = 2 ... Saturday = 7, Sunday = 1.
            int dow = (i + 1) % 7 + 1;
            // For example, i = 6 (Sunday) gives (6 + 1) % 7 + 1 = 1. The chip for today's weekday
            // starts checked.
            ToolUi.chip(ctx, weekDays, names[i], dow, dow == today.get(Calendar.DAY_OF_WEEK));
        }
        // Monthly shows the day field and weekly shows the weekday chips. It runs once now and
        // again on every frequency change.
        Runnable dayVisibility = () -> {
            boolean weekly = RecurringWalletRecord.FREQUENCY_WEEKLY.equals(ToolUi.checkedTag(freq));
            etDay.setVisibility(weekly ? View.GONE : View.VISIBLE);
            weekDays.setVisibility(weekly ? View.VISIBLE : View.GONE);
        };
        freq.setOnCheckedStateChangeListener((g, ids) -> dayVisibility.run());
        dayVisibility.run();

        // New templates default to a 10:00 reminder, and the reminder starts switched on.
        int[] time = {10, 0};
        CheckBox cbNotify = reminder(form, true, time);
        EditText etLimit = ToolUi.field(ctx, form, AppLanguage.str(R.string.wallet_recurring_limit), null,
                InputType.TYPE_CLASS_NUMBER);

        AlertDialog dialog = new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.wallet_recurring_add))
                .setView(scroll(form))
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();
        dialog.setOnDismissListener(d -> { if (activeAddDialog == dialog) activeAddDialog = null; });
        activeAddDialog = dialog;
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String category = picker.category();
            // The day is parsed with the money parser and truncated to an int. It is only
            // range-checked for monthly templates.
            int day = (int) MoneyFormat.parseAmount(etDay.getText().toString());
            String frequency = (String) ToolUi.checkedTag(freq);
            boolean weekly = RecurringWalletRecord.FREQUENCY_WEEKLY.equals(frequency);
            if (category == null) {
                Toast.makeText(ctx, AppLanguage.str(R.string.wallet_category_required), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!amounts.valid()) {
                amounts.usd.setError(AppLanguage.str(R.string.pay_amount_required));
                return;
            }
            // Day 1 to 31 is accepted for every month, whatever the month's length.
            if (!weekly && (day < 1 || day > 31)) {
                etDay.setError(AppLanguage.str(R.string.wallet_day_of_month));
                return;
            }
            String type = picker.type();
            // The first occurrence is built first so applyTo can fill in the amounts, which the
            // template then copies.
            WalletRecord first = new WalletRecord(type, category, null, null, null, null);
            amounts.applyTo(first);
            Integer dow = (Integer) ToolUi.checkedTag(weekDays);
            RecurringWalletRecord t = new RecurringWalletRecord(type, category, first.getAmountLL(), first.getAmountUsd(),
                    null, amounts.primary, amounts.rate, frequency, weekly ? 1 : day, dow != null ? dow : Calendar.MONDAY);
            String title = etTitle.getText().toString().trim();
            t.setTitle(title.isEmpty() ? null : title);
            t.setNotifyEnabled(cbNotify.isChecked());
            t.setNotifyHour(time[0]);
            t.setNotifyMinute(time[1]);
            int limit = (int) MoneyFormat.parseAmount(etLimit.getText().toString());
            // A blank or non-positive limit leaves the occurrence limit unset.
            if (limit > 0) t.setOccurrenceLimit(limit);

            // The template's first occurrence (count 1) is this period's, posted now as planned.
            Calendar now = Calendar.getInstance();
            first.setTitle(t.getTitle());
            // The occurrence is dated on the template's due date in the current period.
            first.setDate(AppDateFormat.format(RecurringOccurrenceGenerator.dueDateForCurrentPeriod(t, now).getTime()));
            first.setPending(true);
            first.setRecurringTemplateId(t.getId());
            // The current period is marked as done so that loadData's generation pass does not
            // post a second occurrence for it.
            t.setLastGeneratedPeriodKey(RecurringOccurrenceGenerator.periodKey(t.getFrequency(), now));
            // Added under the same lock loadData holds while it reads and saves templates.
            synchronized (RecurringOccurrenceGenerator.LOCK) {
                PreferencesManager.addRecurringWalletRecord(ctx, t);
            }
            PreferencesManager.addCategoryIfNew(ctx, type, category);
            PreferencesManager.addWalletRecord(ctx, first);
            // An alarm is scheduled only when the reminder is on and the occurrence limit is not
            // yet used up.
            if (t.isNotifyEnabled() && !t.isExhausted()) {
                ToolUi.requestNotificationPermission(requireActivity());
                RecurringAlarmScheduler.scheduleNext(ctx, t);
            }
            dialog.dismiss();
            loadData();
        });
    }

    // =================== DIALOG PARTS ===================

    private static ScrollView scroll(View content) {
        // Wraps a dialog form so long forms can scroll.
        ScrollView sv = new ScrollView(content.getContext());
        sv.addView(content);
        return sv;
    }

    private static CheckBox checkBox(LinearLayout form, String text, boolean checked) {
        CheckBox cb = new CheckBox(form.getContext());
        cb.setText(text);
        cb.setChecked(checked);
        form.addView(cb);
        return cb;
    }

    /** "Remind me" checkbox and the time row it shows, in their own box; time is {hour, minute}. */
    private CheckBox reminder(LinearLayout form, boolean on, int[] time) {
        // Checkbox and time row share one vertical box. showAddDialog hides that box through the
        // checkbox's parent.
        LinearLayout box = new LinearLayout(form.getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        form.addView(box);
        CheckBox cb = checkBox(box, AppLanguage.str(R.string.wallet_remind), on);
        TextView row = ToolUi.pickerRow(form.getContext(), box, "");
        // Refreshes the time text and shows the row only while the box is checked.
        Runnable show = () -> {
            row.setText("⏰ " + ToolUi.timeText(ToolUi.time(time[0], time[1])));
            row.setVisibility(cb.isChecked() ? View.VISIBLE : View.GONE);
        };
        cb.setOnCheckedChangeListener((b, c) -> show.run());
        // The picked "hh:mm" text is parsed back into the caller's time array, so the caller reads
        // the new hour and minute at save time.
        row.setOnClickListener(v -> ToolUi.pickTime(getParentFragmentManager(), ToolUi.time(time[0], time[1]), hhMm -> {
            int[] t = ToolUi.parseTime(hhMm);
            time[0] = t[0];
            time[1] = t[1];
            show.run();
        }));
        show.run();
        return cb;
    }

    /** Two decimals at most, no trailing zeros: 2.50 gives "2.5". */
    private static String usdPlain(double value) {
        // Rounds half up to two places. For example, 1.005 gives 1.01, and 100 stays "100" because
        // toPlainString avoids the 1E+2 form that stripTrailingZeros produces.
        return java.math.BigDecimal.valueOf(value).setScale(2, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static String typeLabel(String type) {
        // Any type other than income or savings gets the expense label.
        if (TYPE_INCOME.equals(type)) return AppLanguage.str(R.string.wallet_type_income);
        return AppLanguage.str(TYPE_SAVINGS.equals(type) ? R.string.wallet_type_savings : R.string.wallet_type_expense);
    }

    /** Type chips, the type's category chips and a "new" chip that shows a name field. */
    private static final class CategoryPicker {
        /**
         * Type chips and category chips. Both are single-choice groups.
         */
        final ChipGroup types, cats;
        final EditText newName;
        /**
         * Set by the owner after construction and null-checked, so the initial fill never calls
         * it.
         */
        Runnable onTypeChanged;

        CategoryPicker(LinearLayout form, String type, @Nullable String category) {
            Context ctx = form.getContext();
            types = ToolUi.chipGroup(ctx, form, true);
            for (String t : TYPES) ToolUi.chip(ctx, types, typeLabel(t), t, t.equals(type));
            ToolUi.label(ctx, form, AppLanguage.str(R.string.wallet_category_label));
            cats = ToolUi.chipGroup(ctx, form, true);
            newName = ToolUi.field(ctx, form, AppLanguage.str(R.string.wallet_new_category_hint), null,
                    InputType.TYPE_CLASS_TEXT);
            // The "new" chip has tag "". Checking it reveals the name field.
            cats.setOnCheckedStateChangeListener((g, ids) ->
                    newName.setVisibility("".equals(ToolUi.checkedTag(g)) ? View.VISIBLE : View.GONE));
            // An existing record's category is kept even if it has left the list. Otherwise the
            // type's last used category is preselected.
            fill(category != null ? category : PreferencesManager.getLastCategory(ctx, type), category != null);
            types.setOnCheckedStateChangeListener((g, ids) -> {
                // A type change refills with the new type's last category, without forcing it into
                // the list.
                fill(PreferencesManager.getLastCategory(ctx, type()), false);
                if (onTypeChanged != null) onTypeChanged.run();
            });
        }

        String type() {
            Object t = ToolUi.checkedTag(types);
            // With no type chip checked, expense is assumed.
            return t != null ? (String) t : TYPE_EXPENSE;
        }

        /** A record's own category is offered even when it is not in the list. */
        private void fill(String selected, boolean keep) {
            // Rebuilds the category chips for the current type. The "new" chip is always added
            // last.
            Context ctx = cats.getContext();
            String type = type();
            ArrayList<String> names = PreferencesManager.loadCategories(ctx, type);
            boolean listed = false;
            for (String n : names) listed |= n.equalsIgnoreCase(selected);
            if (keep && !listed) names.add(selected);
            // With a match the selected name is checked. Otherwise the first chip is checked, or
            // the "new" chip if the list is empty.
            boolean match = keep || listed;
            cats.removeAllViews();
            for (int i = 0; i < names.size(); i++) {
                String n = names.get(i);
                ToolUi.chip(ctx, cats, WalletCategoryIcons.iconFor(ctx, n, type) + " " + BuiltInNames.display(n), n,
                        match ? n.equalsIgnoreCase(selected) : i == 0);
            }
            ToolUi.chip(ctx, cats, AppLanguage.str(R.string.wallet_new_category), "", names.isEmpty());
            // The name field is cleared on every refill. It shows right away only when there are
            // no categories to pick.
            newName.setText("");
            newName.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
        }

        @Nullable
        String category() {
            // Returns null when no chip is checked or the typed new name is blank.
            Object tag = ToolUi.checkedTag(cats);
            if (tag == null) return null;
            String name = "".equals(tag) ? newName.getText().toString().trim() : (String) tag;
            return name.isEmpty() ? null : name;
        }
    }

    /** USD and LBP fields kept in step through an editable rate; the one typed last is primary. */
    private static final class AmountFields {
        /**
         * The USD and LBP fields, plus the row that shows and edits the rate.
         */
        final EditText usd, ll;
        final TextView rateRow;
        /**
         * LBP per dollar, used both ways in convert.
         */
        float rate;
        String primary;
        /**
         * Set while convert writes the other field, so that write does not flip primary or start a
         * second conversion.
         */
        private boolean syncing;

        AmountFields(LinearLayout form, @Nullable String usdValue, @Nullable String llValue, float rate, String primary) {
            Context ctx = form.getContext();
            this.rate = rate;
            // Any value other than "USD", including null, is treated as LBP.
            this.primary = "USD".equals(primary) ? "USD" : "LL";
            ToolUi.label(ctx, form, AppLanguage.str(R.string.pay_amount_usd));
            usd = ToolUi.field(ctx, form, "$", MoneyFormat.group(usdValue),
                    InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            ToolUi.label(ctx, form, AppLanguage.str(R.string.pay_amount_ll));
            ll = ToolUi.field(ctx, form, AppLanguage.str(R.string.currency_lbp), MoneyFormat.group(llValue),
                    InputType.TYPE_CLASS_NUMBER);
            // The separator watchers are added before the conversion watchers, so each field is
            // regrouped before its value is read.
            usd.addTextChangedListener(new ThousandsSeparatorTextWatcher(usd));
            ll.addTextChangedListener(new ThousandsSeparatorTextWatcher(ll));
            usd.addTextChangedListener(watcher("USD"));
            ll.addTextChangedListener(watcher("LL"));
            rateRow = ToolUi.pickerRow(ctx, form, "");
            showRate();
            rateRow.setOnClickListener(v -> changeRate());
        }

        private TextWatcher watcher(String currency) {
            return new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    if (syncing) return;
                    // Whichever field the user edits last becomes primary and drives the other
                    // field.
                    primary = currency;
                    convert();
                }
            };
        }

        /** Rewrites the other field from the primary one, e.g. $12.5 at 90,000 gives 1,125,000. */
        private void convert() {
            syncing = true;
            if ("USD".equals(primary)) {
                double dollars = MoneyFormat.parseAmount(usd.getText().toString());
                // A zero or empty USD amount clears the LBP field instead of writing 0.
                ll.setText(dollars > 0 ? MoneyFormat.group(String.valueOf(Math.round(dollars * rate))) : "");
            } else {
                double liras = MoneyFormat.parseAmount(ll.getText().toString());
                // For example, 450,000 at 90,000 gives 5, shown as "5".
                usd.setText(liras > 0 ? MoneyFormat.group(usdPlain(liras / rate)) : "");
            }
            syncing = false;
        }

        private void showRate() {
            // The rate is rounded to a whole number of LBP for display.
            rateRow.setText(AppLanguage.str(R.string.exchange_rate_used_change,
                    MoneyFormat.group(String.valueOf(Math.round(rate))) + " " + AppLanguage.str(R.string.currency_lbp)));
        }

        private void changeRate() {
            Context ctx = rateRow.getContext();
            LinearLayout form = ToolUi.form(ctx);
            EditText et = ToolUi.field(ctx, form, AppLanguage.str(R.string.exchange_rate),
                    MoneyFormat.group(String.valueOf(Math.round(rate))), InputType.TYPE_CLASS_NUMBER);
            et.addTextChangedListener(new ThousandsSeparatorTextWatcher(et));
            new StyledDialogBuilder(ctx)
                    .setTitle(AppLanguage.str(R.string.exchange_rate))
                    .setView(form)
                    .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                        double value = MoneyFormat.parseAmount(et.getText().toString());
                        // A non-positive entry is ignored and the old rate kept. This also keeps
                        // the division in convert away from zero.
                        if (value <= 0) return;
                        rate = (float) value;
                        showRate();
                        // The other field is rewritten from the current primary value using the
                        // new rate.
                        convert();
                    })
                    .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                    .show();
        }

        boolean valid() {
            // Valid when either field holds a positive amount.
            return MoneyFormat.parseAmount(usd.getText().toString()) > 0
                    || MoneyFormat.parseAmount(ll.getText().toString()) > 0;
        }

        /**
         * Separators are stripped and then applied again, so stored amounts have a single
         * grouping. Empty fields become null.
         */
        void applyTo(WalletRecord r) {
            String dollars = MoneyFormat.strip(usd.getText().toString());
            String liras = MoneyFormat.strip(ll.getText().toString());
            r.setAmountUsd(dollars.isEmpty() ? null : MoneyFormat.group(dollars));
            r.setAmountLL(liras.isEmpty() ? null : MoneyFormat.group(liras));
            r.setPrimaryCurrency(primary);
            r.setExchangeRate(rate);
        }
    }
}
