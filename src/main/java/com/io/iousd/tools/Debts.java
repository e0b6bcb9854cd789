package com.io.iousd.tools;

import android.content.Context;

import com.io.iousd.R;
import com.io.iousd.data.local.PreferencesManager;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Shared store + logic for the Debt Tracker.
 * <p>
 * Two directions are tracked with one model:
 * <ul>
 *   <li>{@link #OWED_TO_ME} — money other people owe you</li>
 *   <li>{@link #I_OWE} — money you owe other people</li>
 * </ul>
 * Amounts remember their own currency; totals are converted to USD and LBP,
 * using the current exchange rate for LBP.
 */
public final class Debts {

    public static final String OWED_TO_ME = "owed_to_me";
    public static final String I_OWE      = "i_owe";

    private Debts() {}

    private static final String FILE = "debts";
    private static final String KEY_ITEMS = "items";
    private static final String CHANNEL_ID = "debt_reminders";

    // ── Data ──────────────────────────────────────────────────────────
    public static class Item {
        public String id;
        public String direction = OWED_TO_ME;
        public String person;
        public String phone;
        public double amount;
        public String currency = "usd";
        public String date;          // recorded date
        public String dueDate;       // promised repayment date
        public String notes;
        public boolean remind = true;
        public boolean settled;
        public String settledDate;
        public ArrayList<Payment> payments = new ArrayList<>();

        /**
         * Any direction other than I_OWE counts as owed to me, including null or an unrecognised
         * value.
         */
        public boolean owedToMe() { return !I_OWE.equals(direction); }

        public double paid() {
            double total = 0;
            if (payments != null) for (Payment p : payments) total += p.amount;
            return total;
        }

        /** Outstanding balance, never below zero. */
        public double remaining() { return Math.max(0, amount - paid()); }

        /**
         * The 0.0001 tolerance absorbs floating-point leftovers from summing payments. An
         * explicitly settled flag also counts, whatever the balance.
         */
        public boolean isSettled() { return settled || remaining() <= 0.0001; }
    }

    /** One partial repayment recorded against a debt. */
    public static class Payment {
        public double amount;
        public String date;
        public String note;
    }

    // ── Persistence ───────────────────────────────────────────────────
    public static ArrayList<Item> load(Context context) {
        ArrayList<Item> items = JsonStore.loadList(context, FILE, KEY_ITEMS, Item.class);
        // Stored JSON may lack the payments array. Normalising here lets callers add payments
        // without a null check.
        for (Item d : items) if (d.payments == null) d.payments = new ArrayList<>();
        return items;
    }

    public static Item find(Context context, String id) {
        // Each call loads a fresh copy. Changes to the returned item are not stored until it is
        // passed to save. Every stored item must have a non-null id.
        for (Item d : load(context)) if (d.id.equals(id)) return d;
        return null;
    }

    /** Create or update, and keep the debt's reminder in sync. */
    public static void save(Context context, Item item) {
        // A new id guarantees no match below, so a new item is appended.
        if (item.id == null) item.id = UUID.randomUUID().toString();
        ArrayList<Item> all = load(context);
        boolean replaced = false;
        for (int i = 0; i < all.size(); i++) {
            // There is no break, so every entry with this id is replaced.
            if (all.get(i).id.equals(item.id)) { all.set(i, item); replaced = true; }
        }
        if (!replaced) all.add(item);
        JsonStore.saveList(context, FILE, KEY_ITEMS, all);
        // The reminder is rescheduled from the saved state, so settling or clearing the due date
        // cancels it.
        schedule(context, item);
    }

    public static void delete(Context context, String id) {
        ArrayList<Item> all = load(context);
        all.removeIf(d -> d.id.equals(id));
        JsonStore.saveList(context, FILE, KEY_ITEMS, all);
        ToolReminders.cancel(context, "debt", id);
    }

    /** Replace the whole list. */
    public static void replaceAll(Context context, ArrayList<Item> items) {
        // Reminders are cancelled for the old list first. Otherwise items missing from the new
        // list would keep firing, because rescheduleAll only visits stored items.
        for (Item d : load(context)) ToolReminders.cancel(context, "debt", d.id);
        JsonStore.saveList(context, FILE, KEY_ITEMS, items);
        rescheduleAll(context);
    }

    /** Record a partial repayment — caps at the remaining balance. */
    public static void addPayment(Context context, Item debt, double amount, String date, String note) {
        Payment p = new Payment();
        // The payment is capped at the balance. Example: 50 remaining and 80 paid records 50.
        p.amount = Math.min(amount, debt.remaining());
        p.date = date;
        p.note = note;
        debt.payments.add(p);
        // Paying off the balance settles the debt and stamps it with this payment's date.
        if (debt.remaining() <= 0.0001) {
            debt.settled = true;
            debt.settledDate = date;
        }
        save(context, debt);
    }

    /** Settle the debt outright, recording any remaining balance as a payment. */
    public static void markSettled(Context context, Item debt, String date) {
        double remaining = debt.remaining();
        // The final payment is added only if something is still owed, so payments sum to the
        // amount.
        if (remaining > 0.0001) {
            Payment p = new Payment();
            p.amount = remaining;
            p.date = date;
            debt.payments.add(p);
        }
        debt.settled = true;
        debt.settledDate = date;
        save(context, debt);
    }

    /**
     * Earlier payments are kept. If the payments cover the amount, the last one, which settled
     * the debt, is taken back, so the balance is owed again and its reminder is rescheduled.
     */
    public static void reopen(Context context, Item debt) {
        if (debt.remaining() <= 0.0001 && !debt.payments.isEmpty()) {
            debt.payments.remove(debt.payments.size() - 1);
        }
        debt.settled = false;
        debt.settledDate = null;
        save(context, debt);
    }

    // ── Running balances ──────────────────────────────────────────────
    public static final class Totals {
        public double toMeUsd, toMeLbp, iOweUsd, iOweLbp;
        public int toMeCount, iOweCount;

        public boolean any() { return toMeCount + iOweCount > 0; }
    }

    /** Outstanding totals across open debts, in USD and LBP. */
    public static Totals totals(Context context) {
        Totals totals = new Totals();
        float rate = PreferencesManager.getExchangeRate(context);
        for (Item d : load(context)) {
            // Settled debts are excluded, so totals and counts reflect open debts only.
            if (d.isSettled()) continue;
            double rem = d.remaining();
            double remUsd = ToolMoney.toUsd(context, rem, d.currency);
            // LBP balances are added as they are. Others are multiplied by the rate, for example
            // 20 at a rate of 1000 gives 20,000. With no positive rate they add 0 to the LBP
            // total.
            double remLbp = ToolMoney.isLbp(d.currency) ? rem : (rate > 0 ? rem * rate : 0);
            if (d.owedToMe()) {
                totals.toMeUsd += remUsd;
                totals.toMeLbp += remLbp;
                totals.toMeCount++;
            } else {
                totals.iOweUsd += remUsd;
                totals.iOweLbp += remLbp;
                totals.iOweCount++;
            }
        }
        return totals;
    }

    // ── Reminders ─────────────────────────────────────────────────────
    static void schedule(Context context, Item item) {
        // The reminder is cancelled, not just skipped, so an earlier alarm cannot fire after
        // reminders are turned off, the debt is settled or the due date is removed.
        if (!item.remind || item.isSettled() || item.dueDate == null) {
            ToolReminders.cancel(context, "debt", item.id);
            return;
        }
        ToolReminders.schedule(context, "debt", item.id, item.dueDate, 1, 0);
    }

    public static void rescheduleAll(Context context) {
        for (Item d : load(context)) schedule(context, d);
    }

    /** Called when a debt reminder fires. */
    static void onReminder(Context context, String id, String fireDateStr) {
        // The debt is reloaded because it may have changed or been deleted since the alarm was
        // set.
        Item debt = find(context, id);
        if (debt == null || !debt.remind || debt.isSettled()) return;
        // A stale alarm for an earlier due date is ignored.
        if (!fireDateStr.equals(debt.dueDate)) return;
        Long days = ToolReminders.daysUntil(fireDateStr);
        // Nothing is shown when the date cannot be read or has already passed.
        if (days == null || days < 0) return;

        String amount = ToolMoney.format(debt.remaining(), debt.currency);
        String when = ToolReminders.whenText(days);
        String body = debt.owedToMe()
                ? AppLanguage.str(R.string.debt_reminder_owed_to_me, debt.person, amount, when)
                : AppLanguage.str(R.string.debt_reminder_i_owe, debt.person, amount, when);

        // The title emoji distinguishes the two directions.
        ToolReminders.show(context, "debt", id, CHANNEL_ID,
                R.string.channel_debts,
                (debt.owedToMe() ? "💰 " : "🤝 ") + debt.person,
                body, "debts");
    }
}
