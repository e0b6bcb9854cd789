/*
 * Shows a modal dialog where the user confirms what a wallet record actually cost, in a dollar
 * field and an LL field that mirror each other through an editable exchange rate. `confirm` loads
 * the record and any recurring template from `PreferencesManager`, prefills both fields and wires
 * watchers and a rate row that share mutable state held in one-element arrays: the rate, the
 * last-edited currency, a re-entrancy flag and a completion flag. On the positive button it does
 * one of three things: records a skip, saves the changed amounts (optionally stamping the series
 * and updating the template), or hands back the record untouched. `onDone` receives the result,
 * and `onCancel` runs on any other dismissal.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.data.local.RecurringOccurrenceGenerator;
import com.io.iousd.data.model.RecurringWalletRecord;
import com.io.iousd.data.model.WalletRecord;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.DialogStyler;
import com.io.iousd.util.MoneyFormat;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * "Pay amounts" dialog for entering what a payment actually cost. USD + LL fields
 * with a two-way exchange-rate conversion (editable rate), a "from now on" checkbox for
 * a recurring series, and a skip option. Saves the record and, if asked, its template.
 */
public final class PayAmount
{
    /**
     * Static helpers only; never instantiated.
     */
    private PayAmount()
    {
    }

    /**
     * Shows the pay dialog for the record, prefilled from the recurring template when the
     * record has no amounts set yet. Returns null (and reports null) if the record is missing.
     */
    public static AlertDialog confirm(Context context, final String recordId,
                                      Consumer<WalletRecord> onDone, Runnable onCancel)
    {
        // When the id is null or no longer stored, no dialog is built, `onDone` gets null and the
        // caller gets a null dialog.
        WalletRecord record = find(context, recordId);
        if (record == null)
        {
            onDone.accept(null);
            return null;
        }
        RecurringWalletRecord template = template(context, record.getRecurringTemplateId());
        // A record without a positive stored rate falls back to the app-wide preference rate.
        float rate = record.getExchangeRate() > 0f ? record.getExchangeRate()
                                                   : PreferencesManager.getExchangeRate(context);
        // Held in an array so the rate-row and watcher lambdas all see the replacement value
        // chosen in `changeRate`.
        float[] rateHolder = {rate};

        LinearLayout field = ToolUi.form(context);
        TextView hint = new TextView(context);
        hint.setText(AppLanguage.str(R.string.pay_hint));
        hint.setTextSize(13f);
        hint.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary));
        field.addView(hint);

        // These initial values are also the baseline for the "changed" test on save, so a dollar
        // amount derived here from LL counts as unchanged.
        String initUsd = usdOf(record, rate);
        String initLl = MoneyFormat.strip(record.getAmountLL());
        String prefillUsd;
        String prefillLl;
        // The template prefills only when both record amounts parse to zero or less. For example,
        // a record with empty amounts and a template of $15 opens at 15, while any existing record
        // amount keeps the record's own values.
        if (template != null && MoneyFormat.parseAmount(initUsd) <= 0
            && MoneyFormat.parseAmount(initLl) <= 0)
        {
            prefillUsd = MoneyFormat.strip(template.getAmountUsd());
            prefillLl = MoneyFormat.strip(template.getAmountLL());
        }
        else
        {
            prefillUsd = initUsd;
            prefillLl = initLl;
        }

        ToolUi.label(context, field, AppLanguage.str(R.string.pay_amount_usd));
        final EditText usd = ToolUi.field(context, field, "$", MoneyFormat.group(prefillUsd),
                                          InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        ToolUi.label(context, field, AppLanguage.str(R.string.pay_amount_ll));
        final EditText ll = ToolUi.field(context, field, AppLanguage.str(R.string.currency_lbp),
                                         MoneyFormat.group(prefillLl), InputType.TYPE_CLASS_NUMBER);
        ThousandsSeparatorTextWatcher.attach(usd);
        ThousandsSeparatorTextWatcher.attach(ll);

        // Tracks which field the user typed in last, starting from the record's primary currency
        // or "LL". It decides which side a rate change recomputes and is stored as the primary
        // currency.
        final String[] editing = {record.getPrimaryCurrency() != null ? record.getPrimaryCurrency() : "LL"};
        // Writing one field fires the other field's watcher. Without this flag the two would keep
        // rewriting each other and `editing` would flip to the wrong side.
        final boolean[] syncing = {false};

        usd.addTextChangedListener(new Watcher(() -> {
            if (syncing[0])
            {
                return;
            }
            editing[0] = "USD";
            syncing[0] = true;
            double dollars = MoneyFormat.parseAmount(usd.getText().toString());
            // At rate 89,500, typing 12.5 sets LL to the rounded 1,118,750. A zero or unparsable
            // amount clears the LL field.
            ll.setText(dollars > 0 ? MoneyFormat.group(String.valueOf(Math.round(dollars * rateHolder[0]))) : "");
            syncing[0] = false;
        }));
        ll.addTextChangedListener(new Watcher(() -> {
            if (syncing[0])
            {
                return;
            }
            editing[0] = "LL";
            syncing[0] = true;
            double liras = MoneyFormat.parseAmount(ll.getText().toString());
            // At rate 89,500, typing 500,000 LL gives 5.586…, shown as 5.59 by `usdText`. A zero
            // amount clears the dollar field.
            usd.setText(liras > 0 ? MoneyFormat.group(usdText(liras / rateHolder[0])) : "");
            syncing[0] = false;
        }));

        TextView rateRow = new TextView(context);
        rateRow.setTextSize(12f);
        rateRow.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary));
        rateRow.setPadding(0, DialogStyler.dp(context, 8f), 0, DialogStyler.dp(context, 4f));
        rateRow.setText(rateText(rateHolder[0]));
        // A new rate recomputes only the side the user did not type in, so the typed amount stays
        // fixed. The flag stops the rewrite from changing `editing`, and a non-positive other side
        // is left as it is.
        rateRow.setOnClickListener(v -> changeRate(context, rateHolder[0], newRate -> {
            rateHolder[0] = newRate;
            rateRow.setText(rateText(newRate));
            syncing[0] = true;
            if ("USD".equals(editing[0]))
            {
                double dollars = MoneyFormat.parseAmount(usd.getText().toString());
                if (dollars > 0)
                {
                    ll.setText(MoneyFormat.group(String.valueOf(Math.round(dollars * newRate))));
                }
            }
            else
            {
                double liras = MoneyFormat.parseAmount(ll.getText().toString());
                if (liras > 0)
                {
                    usd.setText(MoneyFormat.group(usdText(liras / newRate)));
                }
            }
            syncing[0] = false;
        }));
        field.addView(rateRow);

        // A series exists through the template, or else through the record's own series id. The
        // checkbox and skip hint appear only when there is one.
        String seriesId = template != null ? template.getId() : record.getSeriesId();
        final CheckBox future;
        if (seriesId != null)
        {
            future = new CheckBox(context);
            future.setText(AppLanguage.str(R.string.pay_apply_future));
            future.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary));
            future.setChecked(true);
            LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            flp.topMargin = DialogStyler.dp(context, 10f);
            field.addView(future, flp);
        }
        else
        {
            future = null;
        }

        if (seriesId != null)
        {
            TextView skipHint = new TextView(context);
            skipHint.setText(AppLanguage.str(R.string.pay_skip_hint));
            skipHint.setTextSize(12f);
            skipHint.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary));
            skipHint.setPadding(0, DialogStyler.dp(context, 6f), 0, 0);
            field.addView(skipHint);
        }

        final boolean[] done = {false};
        // The positive button gets no listener here and is replaced after `show()`, because only
        // then does `getButton` return it. This keeps the dialog open when validation fails
        // instead of auto-dismissing.
        final AlertDialog dialog = new StyledDialogBuilder(context)
                .setTitle("✓ " + record.getDisplayTitle())
                .setView(field)
                .setPositiveButton(AppLanguage.str(R.string.sub_mark_paid), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();
        // `done` is set only on a successful save, so back, cancel or outside taps are what
        // trigger `onCancel`.
        dialog.setOnDismissListener(d -> { if (!done[0] && onCancel != null) onCancel.run(); });
        dialog.show();

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String usdText = MoneyFormat.strip(usd.getText().toString().trim());
            String llText = MoneyFormat.strip(ll.getText().toString().trim());
            boolean bothEmpty = MoneyFormat.parseAmount(usdText) <= 0
                                && MoneyFormat.parseAmount(llText) <= 0;
            // A skip needs both amounts at zero or less, a series, and at least one non-empty
            // field, such as typing "0". Two blank fields show the required-amount error instead.
            boolean skipped = bothEmpty && seriesId != null
                              && (!usdText.isEmpty() || !llText.isEmpty());
            if (bothEmpty && !skipped)
            {
                usd.setError(AppLanguage.str(R.string.pay_amount_required));
                return;
            }
            // Compared numerically through `same`, so grouping separators or "12.50" versus "12.5"
            // do not count as a change.
            boolean changed = !(same(usdText, initUsd) && same(llText, initLl));
            WalletRecord saved;
            if (skipped)
            {
                // A skip stores "0"/"0" and links the record to the series, with a null series
                // timestamp.
                saved = save(context, recordId, "0", "0", editing[0], seriesId, null);
            }
            else if (changed)
            {
                // Only when the checkbox exists and is ticked do the record get the series id and
                // the current time, and does the template get updated.
                boolean adjust = future != null && future.isChecked();
                Long seriesAt = adjust ? System.currentTimeMillis() : null;
                saved = save(context, recordId, llText, usdText, editing[0],
                             adjust ? seriesId : null, seriesAt);
                // A record linked only through its own series id gets the series fields, but no
                // template is written.
                if (adjust && saved != null && template != null)
                {
                    saveTemplate(context, template.getId(), saved, seriesAt);
                }
            }
            else
            {
                // Nothing is written when the amounts did not change.
                saved = record;
            }
            done[0] = true;
            dialog.dismiss();
            // If `save` no longer finds the record, the record loaded at open time is reported
            // instead.
            onDone.accept(saved != null ? saved : record);
        });
        return dialog;
    }

    /**
     * Linear scan of the stored records, returning the first id match or null.
     */
    private static WalletRecord find(Context context, String recordId)
    {
        if (recordId == null)
        {
            return null;
        }
        for (WalletRecord r : PreferencesManager.loadWalletRecords(context))
        {
            if (recordId.equals(r.getId()))
            {
                return r;
            }
        }
        return null;
    }

    /**
     * Same lookup as `find`, over the recurring templates.
     */
    private static RecurringWalletRecord template(Context context, String recurringId)
    {
        if (recurringId == null)
        {
            return null;
        }
        for (RecurringWalletRecord r : PreferencesManager.loadRecurringWalletRecords(context))
        {
            if (recurringId.equals(r.getId()))
            {
                return r;
            }
        }
        return null;
    }

    /**
     * The rate is shown rounded to a whole number, so 89,500.4 displays as 89,500.
     */
    private static String rateText(float rate)
    {
        return AppLanguage.str(R.string.exchange_rate_used_change,
                MoneyFormat.group(String.valueOf(Math.round(rate))) + " " + AppLanguage.str(R.string.currency_lbp));
    }

    /**
     * A secondary dialog prefilled with the rounded current rate. `onSet` runs only for a positive
     * parsed value, otherwise saving closes it with no change.
     */
    private static void changeRate(Context context, float current, Consumer<Float> onSet)
    {
        LinearLayout field = ToolUi.form(context);
        final EditText rate = ToolUi.field(context, field, AppLanguage.str(R.string.exchange_rate),
                                           MoneyFormat.group(String.valueOf(Math.round(current))),
                                           InputType.TYPE_CLASS_NUMBER);
        ThousandsSeparatorTextWatcher.attach(rate);
        new StyledDialogBuilder(context)
                .setTitle(AppLanguage.str(R.string.exchange_rate))
                .setView(field)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, w) -> {
                    double value = MoneyFormat.parseAmount(rate.getText().toString());
                    if (value > 0)
                    {
                        onSet.accept((float) value);
                    }
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
        rate.requestFocus();
    }

    /**
     * A stored dollar amount wins. Otherwise it is derived from LL divided by the rate, or left
     * empty when there is no positive LL amount.
     */
    private static String usdOf(WalletRecord record, float rate)
    {
        String stored = MoneyFormat.strip(record.getAmountUsd());
        if (!stored.isEmpty())
        {
            return stored;
        }
        double liras = MoneyFormat.parseAmount(record.getAmountLL());
        return liras > 0 ? usdText(liras / rate) : "";
    }

    /**
     * Rounds half-up to cents, then drops trailing zeros without exponent notation. For example,
     * 5.586 becomes "5.59", 12.50 becomes "12.5" and 7.0 becomes "7".
     */
    private static String usdText(double value)
    {
        return java.math.BigDecimal.valueOf(value)
                .setScale(2, java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    /**
     * Treats amounts within 0.0001 of each other as equal, which absorbs formatting differences
     * and float noise.
     */
    private static boolean same(String left, String right)
    {
        return Math.abs(MoneyFormat.parseAmount(left) - MoneyFormat.parseAmount(right)) < 0.0001;
    }

    /**
     * Reloads the list, updates the matching record in place and writes it back by index. It
     * returns null when the id is gone, and the series fields are touched only when a series id is
     * passed.
     */
    private static WalletRecord save(Context context, String recordId, String amountLl,
                                     String amountUsd, String primary, String seriesId,
                                     Long seriesAt)
    {
        ArrayList<WalletRecord> records = PreferencesManager.loadWalletRecords(context);
        for (int i = 0; i < records.size(); i++)
        {
            WalletRecord r = records.get(i);
            if (!recordId.equals(r.getId()))
            {
                continue;
            }
            apply(r, amountLl, amountUsd, primary);
            if (seriesId != null)
            {
                r.setSeriesId(seriesId);
                r.setSeriesAmountAt(seriesAt);
            }
            PreferencesManager.updateWalletRecord(context, i, r);
            return r;
        }
        return null;
    }

    private static void apply(WalletRecord record, String amountLl, String amountUsd, String primary)
    {
        // An empty LL amount is stored as "0", while an empty dollar amount is stored as null.
        record.setAmountLL(MoneyFormat.group(amountLl.isEmpty() ? "0" : amountLl));
        record.setAmountUsd(amountUsd.isEmpty() ? null : MoneyFormat.group(amountUsd));
        record.setPrimaryCurrency(primary);
        double dollars = MoneyFormat.parseAmount(amountUsd);
        double liras = MoneyFormat.parseAmount(amountLl);
        // The rate is recomputed only when both sides are positive. For example, 1,118,750 / 12.5
        // gives 89,500, and otherwise the previous rate stays.
        if (dollars > 0 && liras > 0)
        {
            record.setExchangeRate((float) (liras / dollars));
        }
    }

    private static void saveTemplate(Context context, String recurringId, WalletRecord record,
                                     Long seriesAt)
    {
        // Held on the generator's lock so this read-modify-write of the template list cannot
        // interleave with occurrence generation writing the same list.
        synchronized (RecurringOccurrenceGenerator.LOCK)
        {
            ArrayList<RecurringWalletRecord> records = PreferencesManager.loadRecurringWalletRecords(context);
            for (RecurringWalletRecord r : records)
            {
                if (!recurringId.equals(r.getId()))
                {
                    continue;
                }
                r.setAmountLL(record.getAmountLL());
                r.setAmountUsd(record.getAmountUsd());
                r.setPrimaryCurrency(record.getPrimaryCurrency());
                // A non-positive record rate leaves the template's rate unchanged.
                if (record.getExchangeRate() > 0)
                {
                    r.setExchangeRate(record.getExchangeRate());
                }
                if (seriesAt != null)
                {
                    r.setAmountUpdatedAt(seriesAt);
                }
                // The whole list is written once the match is updated. With no match, nothing is
                // written.
                PreferencesManager.saveRecurringWalletRecords(context, records);
                return;
            }
        }
    }

    /**
     * Runs its callback after every edit, including programmatic `setText` calls, which is why the
     * callers need the `syncing` guard.
     */
    private static final class Watcher implements android.text.TextWatcher
    {
        private final Runnable onChange;

        Watcher(Runnable onChange)
        {
            this.onChange = onChange;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(android.text.Editable s)
        {
            onChange.run();
        }
    }
}
