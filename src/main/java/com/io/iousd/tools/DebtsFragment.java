package com.io.iousd.tools;

import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.chip.ChipGroup;
import com.io.iousd.MainActivity;
import com.io.iousd.R;
import com.io.iousd.adapter.WalletAdapter;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.StyledDialogBuilder;
import com.io.iousd.util.ThousandsSeparatorTextWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DebtsFragment extends ToolListFragment {

    /**
     * Current search text. bind() treats it as no search when it is blank after trimming, so a
     * query of only spaces still shows the sectioned view.
     */
    private String query = "";
    /**
     * Kept so bind() can hide the search bar when nothing is stored. It stays null until
     * onCreateView adds the bar, which is why bind() checks it before use.
     */
    private View searchBar;

    @Override protected int accentColor() { return R.color.debts_accent; }
    @Override protected int headerBackground() { return R.drawable.bg_header_debts; }
    @Override protected String headerIcon() { return "💸"; }
    @Override protected String title() { return AppLanguage.str(R.string.home_tool_debts); }
    @Override protected int headerInfo() { return R.string.debt_info; }

    @Override protected String emptyIcon() { return "🤝"; }
    @Override protected String emptyTitle() { return AppLanguage.str(R.string.debt_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.debt_empty_subtitle); }

    @Override protected String addLabel() { return AppLanguage.str(R.string.debt_add); }
    @Override protected void onAdd() { showEditor(null); }

    /**
     * After the base teardown, asks the host to reload its wallet, so totals shown there reflect
     * payments made here. Nothing happens unless the host is a MainActivity.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // تُحدَّث المحفظة بعد إغلاق الشاشة.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).reloadWallet();
    }

    @Override
    protected String subtitle(int count) {
        // المتبقّي لا المبلغ الأصلي، بالدولار: لك وعليك.
        double toMe = 0, iOwe = 0;
        for (Debts.Item d : Debts.load(requireContext())) {
            if (d.isSettled()) continue;
            double usd = ToolMoney.toUsd(requireContext(), d.remaining(), d.currency);
            if (d.owedToMe()) toMe += usd; else iOwe += usd;
        }
        if (toMe == 0 && iOwe == 0) return AppLanguage.str(R.string.debt_subtitle_clear);
        return AppLanguage.str(R.string.debt_subtitle,
                WalletAdapter.usdText(toMe), WalletAdapter.usdText(iOwe));
    }

    /**
     * Clears the query first so that a view rebuilt on the same fragment instance does not keep
     * filtering by text its fresh, empty field no longer shows.
     */
    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater,
            android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        query = "";
        // The search bar is added at index 1 of the header's parent, directly after the header.
        // This relies on that parent being a LinearLayout with the header as its first child,
        // otherwise the cast or the order breaks.
        android.view.View root = super.onCreateView(inflater, container, savedInstanceState);
        // شريط البحث يُضاف تحت رأس الأداة مباشرةً.
        ((android.widget.LinearLayout) root.findViewById(R.id.toolHeader).getParent())
                .addView(searchBar = buildSearchBar(), 1);
        return root;
    }

    /** حقل بحث واحد يطابق الاسم والملاحظات والهاتف والمبلغ. */
    private android.view.View buildSearchBar() {
        android.content.Context ctx = requireContext();
        android.widget.LinearLayout wrap = new android.widget.LinearLayout(ctx);
        wrap.setOrientation(android.widget.LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), dp(12), dp(16), 0);

        EditText field = new EditText(ctx);
        field.setHint(AppLanguage.str(R.string.debt_search_hint));
        field.setSingleLine(true);
        field.setTextSize(14);
        field.setBackgroundResource(R.drawable.bg_search_pill);
        field.setPadding(dp(16), dp(10), dp(16), dp(10));
        // اتجاه النص يتبع لغة الجهاز.
        field.setTextDirection(android.view.View.TEXT_DIRECTION_LOCALE);
        // Each edit stores the text and rebuilds the whole list, so filtering is live as the user
        // types.
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                query = s.toString();
                refresh();
            }
        });
        wrap.addView(field, new android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /** يطابق الاسم والملاحظات دون حساسية لحالة الأحرف، والهاتف والمبلغ بالأرقام وحدها. */
    private static boolean matches(Debts.Item d, String q) {
        String needle = q.trim().toLowerCase(java.util.Locale.ROOT);
        if (needle.isEmpty()) return true;
        for (String s : new String[] { d.person, d.notes }) {
            if (s != null && s.toLowerCase(java.util.Locale.ROOT).contains(needle)) return true;
        }
        // الأرقام وحدها تُطابَق بلا فواصل.
        String digits = needle.replaceAll("[^0-9]", "");
        if (digits.isEmpty()) return false;
        if (d.phone != null && d.phone.replaceAll("[^0-9]", "").contains(digits)) return true;
        // The amount is compared as digits of ToolMoney.plain's text, so a query of "15" also hits
        // an amount of 150 or 1500.
        return ToolMoney.plain(d.amount).replaceAll("[^0-9]", "").contains(digits);
    }

    @Override
    protected int bind() {
        ArrayList<Debts.Item> all = Debts.load(requireContext());
        // The search bar is hidden when nothing is stored, and shown again as soon as any debt
        // exists.
        if (searchBar != null) searchBar.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);

        if (!query.trim().isEmpty()) {
            // بحث: قائمة واحدة بلا أقسام، والمُسوّاة في آخرها.
            ArrayList<Debts.Item> hits = new ArrayList<>();
            for (Debts.Item d : all) if (matches(d, query)) hits.add(d);
            // Collections.sort is stable, so unsettled matches come first (false sorts before
            // true) and each group keeps the order Debts.load returned.
            Collections.sort(hits, (a, b) -> Boolean.compare(a.isSettled(), b.isSettled()));
            for (Debts.Item d : hits) addDebtCard(d);
            if (hits.isEmpty()) addSectionLabel(AppLanguage.str(R.string.no_results));
            return all.size();
        }

        // ثلاثة أقسام: لي، عليّ، مُسوّى.
        ArrayList<Debts.Item> toMe = new ArrayList<>(), iOwe = new ArrayList<>(), settled = new ArrayList<>();
        // isSettled is checked first, so a settled debt lands in the settled section whatever its
        // direction.
        for (Debts.Item d : all) {
            if (d.isSettled()) settled.add(d);
            else if (d.owedToMe()) toMe.add(d);
            else iOwe.add(d);
        }
        // الأقرب موعدًا أولًا داخل كلّ قسم.
        Comparator<Debts.Item> byDue = (a, b) -> {
            Long da = ToolReminders.daysUntil(a.dueDate);
            Long db = ToolReminders.daysUntil(b.dueDate);
            if (da != null && db != null) return Long.compare(da, db);
            if (da != null) return -1;
            if (db != null) return 1;
            // بلا مواعيد: حسب تاريخ الدين.
            Long na = ToolReminders.daysUntil(a.date), nb = ToolReminders.daysUntil(b.date);
            // Without due dates, the debt dates decide, so an older debt (more negative) comes
            // first. An unreadable or missing date counts as 0, the same as today.
            return Long.compare(na == null ? 0 : na, nb == null ? 0 : nb);
        };
        Collections.sort(toMe, byDue);
        Collections.sort(iOwe, byDue);

        // عنوان القسم يحمل مجموعه.
        if (!toMe.isEmpty() && addGroupHeader("to_me", AppLanguage.str(R.string.debt_section_to_me),
                leftUsd(toMe), R.color.fuel_green, R.color.primary_container, false)) {
            for (Debts.Item d : toMe) addDebtCard(d);
        }
        if (!iOwe.isEmpty() && addGroupHeader("i_owe", AppLanguage.str(R.string.debt_section_i_owe),
                leftUsd(iOwe), R.color.fuel_orange, R.color.fuel_orange_container, false)) {
            for (Debts.Item d : iOwe) addDebtCard(d);
        }
        // The settled header carries the number of settled debts instead of a USD sum.
        if (!settled.isEmpty() && addGroupHeader("settled", AppLanguage.str(R.string.debt_section_settled),
                String.valueOf(settled.size()), R.color.text_secondary, R.color.divider, true)) {
            for (Debts.Item d : settled) addDebtCard(d);
        }
        return all.size();
    }

    /** مجموع متبقّي قسمٍ ما بالدولار، لعنوانه. */
    private String leftUsd(ArrayList<Debts.Item> items) {
        double sum = 0;
        for (Debts.Item d : items) sum += ToolMoney.toUsd(requireContext(), d.remaining(), d.currency);
        return WalletAdapter.usdText(sum);
    }

    /**
     * Builds one card. The subtitle shows either the paid total and settle date, or the
     * remaining-of-amount, followed by the debt date and notes. The badge reflects status or due
     * date.
     */
    private void addDebtCard(Debts.Item d) {
        boolean settled = d.isSettled();
        // السطر الفرعي: المبلغ أو المتبقّي منه، ثم التاريخ والملاحظات.
        StringBuilder sub = new StringBuilder();
        if (settled) {
            sub.append(AppLanguage.str(R.string.debt_paid_total, ToolMoney.format(d.amount, d.currency)));
            if (d.settledDate != null) sub.append(" · ").append(d.settledDate);
        } else {
            // "X left of Y" appears only after some payment has been made; otherwise just the full
            // amount is shown.
            if (d.paid() > 0) sub.append(AppLanguage.str(R.string.debt_left_of,
                    ToolMoney.format(d.remaining(), d.currency),
                    ToolMoney.format(d.amount, d.currency)));
            else sub.append(ToolMoney.format(d.amount, d.currency));
        }
        if (d.date != null) sub.append("\n📅 ").append(AppLanguage.str(R.string.debt_since, d.date));
        if (d.notes != null && !d.notes.isEmpty()) sub.append("\n").append(d.notes);

        String badge = null;
        int badgeColor = R.color.text_secondary;
        // A settled debt always gets the settled badge, even if it still has a due date.
        if (settled) {
            badge = AppLanguage.str(R.string.debt_status_settled);
            badgeColor = R.color.fuel_green;
        } else if (d.dueDate != null) {
            Long days = ToolReminders.daysUntil(d.dueDate);
            if (days == null) {
                // تاريخ غير مفهوم: بلا شارة.
            } else if (days < 0) {
                badge = AppLanguage.str(R.string.debt_status_overdue, -days);
                badgeColor = R.color.fuel_red;
            } else if (days == 0) {
                badge = AppLanguage.str(R.string.debt_status_today);
                badgeColor = R.color.fuel_orange;
            } else {
                badge = AppLanguage.str(R.string.debt_status_due_in, days, d.dueDate);
                // Due in 1 to 3 days is orange; due in 4 or more days uses the tool accent color.
                badgeColor = days <= 3L
                        ? R.color.fuel_orange : R.color.debts_accent;
            }
        }
        // The emoji follows the direction, while the circle background is muted for any settled
        // debt and otherwise green or orange by direction.
        addCard(d.owedToMe() ? "💰" : "🤝",
                settled ? R.drawable.bg_icon_circle_muted
                        : (d.owedToMe() ? R.drawable.bg_icon_circle_green : R.drawable.bg_icon_circle_orange),
                d.person, sub.toString(), badge, badgeColor, null, null,
                v -> showActions(d));
    }

    /** إجراءات الدين حسب حالته واتجاهه. */
    private void showActions(Debts.Item d) {
        android.content.Context ctx = requireContext();
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();

        if (!d.isSettled()) {
            labels.add(AppLanguage.str(R.string.debt_action_payment));
            actions.add(() -> showPaymentDialog(d));
            labels.add(AppLanguage.str(R.string.debt_action_settle));
            actions.add(() -> {
                // Settles with today's date, then rebuilds so the card moves to the settled
                // section.
                Debts.markSettled(ctx, d, AppDateFormat.today());
                refresh();
            });
            if (d.owedToMe()) {
                labels.add(AppLanguage.str(R.string.debt_action_remind));
                actions.add(() -> sendReminder(d));
            }
        } else {
            labels.add(AppLanguage.str(R.string.debt_action_reopen));
            actions.add(() -> {
                Debts.reopen(ctx, d);
                refresh();
            });
        }
        labels.add(AppLanguage.str(R.string.debt_action_edit));
        actions.add(() -> showEditor(d));

        StyledDialogBuilder b = new StyledDialogBuilder(ctx);
        b.setTitle((d.owedToMe() ? "💰 " : "🤝 ") + d.person);
        LinearLayout body = ToolUi.form(ctx);
        // ملخّص الدين ودفعاته.
        ToolUi.label(ctx, body, summaryText(d)).setTextSize(14);
        b.setView(body);

        // صفوف الإجراءات داخل الحوار نفسه؛ كلّ صفّ يغلقه ثم ينفّذ إجراءه.
        String[] names = labels.toArray(new String[0]);
        // The row listeners are created before the dialog exists, so a one-slot array lets them
        // reach it afterwards. Each row dismisses this dialog before running its action, so any
        // follow-up dialog does not stack on top of it.
        final AlertDialog[] holder = new AlertDialog[1];
        LinearLayout rows = new LinearLayout(ctx);
        rows.setOrientation(LinearLayout.VERTICAL);
        body.addView(rows);
        for (int i = 0; i < names.length; i++) {
            final int idx = i;
            ToolUi.pickerRow(ctx, rows, names[i]).setOnClickListener(v -> {
                if (holder[0] != null) holder[0].dismiss();
                actions.get(idx).run();
            });
        }
        b.setNegativeButton(AppLanguage.str(R.string.btn_close), null);
        holder[0] = b.create();
        holder[0].show();
    }

    /** الملخّص الذي يُقرأ قبل فتح الإجراءات. */
    private String summaryText(Debts.Item d) {
        StringBuilder sb = new StringBuilder();
        sb.append(AppLanguage.str(d.owedToMe() ? R.string.debt_direction_to_me
                : R.string.debt_direction_i_owe)).append("\n");
        sb.append(AppLanguage.str(R.string.debt_summary,
                ToolMoney.format(d.amount, d.currency),
                ToolMoney.format(d.paid(), d.currency),
                ToolMoney.format(d.remaining(), d.currency)));
        if (d.dueDate != null) sb.append("\n").append(AppLanguage.str(R.string.debt_due_on, d.dueDate));
        if (d.payments != null && !d.payments.isEmpty()) {
            sb.append("\n\n").append(AppLanguage.str(R.string.debt_payments)).append(":");
            for (Debts.Payment p : d.payments) {
                sb.append("\n• ").append(p.date != null ? p.date : "").append("  ")
                        .append(ToolMoney.format(p.amount, d.currency));
                if (p.note != null && !p.note.isEmpty()) sb.append(" · ").append(p.note);
            }
        }
        return sb.toString();
    }

    // ----------------------------------------------------------------- دفعة
    private void showPaymentDialog(Debts.Item d) {
        android.content.Context ctx = requireContext();
        LinearLayout body = ToolUi.form(ctx);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_payment_amount,
                ToolMoney.isLbp(d.currency) ? AppLanguage.str(R.string.currency_lbp) : "$"));
        EditText amount = ToolUi.field(ctx, body, "0",
                ToolMoney.plain(d.remaining()), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Formats the typed amount with thousands separators; ToolMoney.parse is what reads the
        // text back.
        com.io.iousd.util.ThousandsSeparatorTextWatcher.attach(amount);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_payment_date));
        // A one-element array lets the date picker callback replace the chosen date from inside
        // the lambda.
        final String[] date = {AppDateFormat.today()};
        TextView dateView = ToolUi.pickerRow(ctx, body, "📅 " + date[0]);
        dateView.setOnClickListener(v -> ToolUi.pickDate(getParentFragmentManager(), date[0],
                d2 -> { date[0] = d2; dateView.setText("📅 " + d2); }));

        ToolUi.label(ctx, body, AppLanguage.str(R.string.detail_notes));
        EditText note = ToolUi.field(ctx, body, "", null, InputType.TYPE_CLASS_TEXT);

        AlertDialog dlg = new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.debt_action_payment))
                .setView(body)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();
        // The save listener is attached after showing, in place of the default one. AlertDialog
        // buttons normally dismiss on click, and this keeps the dialog open when the amount is
        // zero, negative or unparsable.
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            double entered = ToolMoney.parse(amount.getText().toString());
            if (entered <= 0) {
                amount.setError(AppLanguage.str(R.string.tool_amount_required));
                return;
            }
            String n = note.getText().toString().trim();
            // A blank note is stored as null rather than as an empty string.
            Debts.addPayment(requireContext(), d, entered, date[0], n.isEmpty() ? null : n);
            dlg.dismiss();
            refresh();
        }));
        dlg.show();
    }

    // ----------------------------------------------------------------- تذكير
    /** يرسل تذكيرًا عبر واتساب إن توفّر رقم صالح، وإلا عبر قائمة المشاركة. */
    private void sendReminder(Debts.Item d) {
        String text = d.dueDate != null
                ? AppLanguage.str(R.string.debt_share_text_due, d.person,
                        ToolMoney.format(d.remaining(), d.currency), d.dueDate)
                : AppLanguage.str(R.string.debt_share_text, d.person,
                        ToolMoney.format(d.remaining(), d.currency));
        String wa = Contacts.whatsappNumber(d.phone);
        // Falls through to the system share chooser when no WhatsApp number can be derived from
        // the phone, or when opening WhatsApp reports failure.
        if (wa != null && Contacts.openWhatsApp(requireContext(), wa, text)) return;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, AppLanguage.str(R.string.debt_action_remind)));
    }

    // --------------------------------------------------------------- المُحرِّر

    private void showEditor(Debts.Item existing) {
        android.content.Context ctx = requireContext();
        Debts.Item d = existing != null ? existing : new Debts.Item();

        LinearLayout body = ToolUi.form(ctx);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_direction));
        ChipGroup dir = ToolUi.chipGroup(ctx, body, true);
        ToolUi.chip(ctx, dir, AppLanguage.str(R.string.debt_direction_to_me), "owed_to_me", d.owedToMe());
        ToolUi.chip(ctx, dir, AppLanguage.str(R.string.debt_direction_i_owe), "i_owe", !d.owedToMe());

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_person));
        EditText person = ToolUi.field(ctx, body, AppLanguage.str(R.string.debt_person_hint),
                d.person, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_phone));
        EditText phone = ToolUi.field(ctx, body, "03 123 456",
                d.phone, InputType.TYPE_CLASS_PHONE);

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_amount));
        EditText amount = ToolUi.field(ctx, body, "0",
                d.amount > 0 ? ToolMoney.plain(d.amount) : null,
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        com.io.iousd.util.ThousandsSeparatorTextWatcher.attach(amount);

        ChipGroup cur = ToolUi.chipGroup(ctx, body, true);
        ToolUi.chip(ctx, cur, "$", "usd", !ToolMoney.isLbp(d.currency));
        ToolUi.chip(ctx, cur, AppLanguage.str(R.string.currency_lbp), "lbp", ToolMoney.isLbp(d.currency));

        ToolUi.label(ctx, body, AppLanguage.str(R.string.debt_date));
        final String[] date = {d.date != null ? d.date : AppDateFormat.today()};
        TextView dateView = ToolUi.pickerRow(ctx, body, "📅 " + date[0]);
        dateView.setOnClickListener(v -> ToolUi.pickDate(getParentFragmentManager(), date[0],
                v2 -> { date[0] = v2; dateView.setText("📅 " + v2); }));

        // موعد السداد اختياري، وخيار التذكير يظهر معه.
        final String[] due = {d.dueDate};
        android.widget.CheckBox hasDue = new android.widget.CheckBox(ctx);
        hasDue.setText(AppLanguage.str(R.string.debt_has_due));
        hasDue.setChecked(due[0] != null);
        body.addView(hasDue);
        TextView dueView = ToolUi.pickerRow(ctx, body, "⏰ " + (due[0] != null ? due[0] : AppDateFormat.today()));
        dueView.setVisibility(due[0] != null ? View.VISIBLE : View.GONE);
        // When there is no due date, today is stored anyway, so ticking the box and saving without
        // picking a date saves today.
        if (due[0] == null) due[0] = AppDateFormat.today();

        android.widget.CheckBox remind = new android.widget.CheckBox(ctx);
        remind.setText(AppLanguage.str(R.string.debt_remind));
        remind.setChecked(d.remind);
        // The reminder checkbox is visible exactly when the due picker is, and the listener below
        // keeps both toggling together.
        remind.setVisibility(dueView.getVisibility());
        body.addView(remind);
        hasDue.setOnCheckedChangeListener((b, on) -> {
            dueView.setVisibility(on ? View.VISIBLE : View.GONE);
            remind.setVisibility(on ? View.VISIBLE : View.GONE);
        });
        dueView.setOnClickListener(v -> ToolUi.pickDate(getParentFragmentManager(), due[0],
                v2 -> { due[0] = v2; dueView.setText("⏰ " + v2); }));

        ToolUi.label(ctx, body, AppLanguage.str(R.string.detail_notes));
        EditText notes = ToolUi.field(ctx, body, "", d.notes,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        android.widget.ScrollView sv = new android.widget.ScrollView(ctx);
        sv.addView(body);

        StyledDialogBuilder sb = new StyledDialogBuilder(ctx);
        sb.setTitle(AppLanguage.str(existing == null ? R.string.debt_add : R.string.debt_edit))
                .setView(sv).setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            // Delete is offered only when editing. The neutral button closes the editor and opens
            // a confirmation.
            sb.setNeutralButton(AppLanguage.str(R.string.btn_delete), (di, w) -> confirmDelete(existing));
        }
        AlertDialog dlg = sb.create();
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String name = person.getText().toString().trim();
            if (name.isEmpty()) {
                person.setError(AppLanguage.str(R.string.tool_name_required));
                return;
            }
            double entered = ToolMoney.parse(amount.getText().toString());
            if (entered <= 0) {
                amount.setError(AppLanguage.str(R.string.tool_amount_required));
                return;
            }
            // The chip tags are "owed_to_me" or "i_owe" for direction, and "usd" or "lbp" for
            // currency.
            d.direction = (String) ToolUi.checkedTag(dir);
            d.person = name;
            String ph = phone.getText().toString().trim();
            d.phone = ph.isEmpty() ? null : ph;
            d.amount = entered;
            d.currency = (String) ToolUi.checkedTag(cur);
            d.date = date[0];
            // Unticking the due checkbox clears the due date even if one was picked.
            d.dueDate = hasDue.isChecked() ? due[0] : null;
            d.remind = remind.isChecked();
            String n = notes.getText().toString().trim();
            d.notes = n.isEmpty() ? null : n;
            // دينٌ مُسوّى صار له متبقٍّ بعد التعديل يُعاد فتحه.
            if (d.settled && d.remaining() > 0.0001) {
                d.settled = false;
                d.settledDate = null;
            }
            // Notification permission is requested only when a reminder can actually fire, meaning
            // a due date is set and the reminder box is ticked.
            if (d.dueDate != null && d.remind) ToolUi.requestNotificationPermission(requireActivity());
            Debts.save(requireContext(), d);
            // يُفتح قسم الدين المحفوظ ليظهر فيه.
            unfoldGroups(d.isSettled() ? "settled"
                    : (d.owedToMe() ? "to_me" : "i_owe"));
            dlg.dismiss();
            refresh();
        }));
        dlg.show();
    }

    /**
     * Asks for confirmation, then deletes by id and rebuilds the list. Cancelling does nothing.
     */
    private void confirmDelete(Debts.Item d) {
        new StyledDialogBuilder(requireContext())
                .setMessage(AppLanguage.str(R.string.tool_delete_confirm, d.person))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete),
                        (di, w) -> {
                            Debts.delete(requireContext(), d.id);
                            refresh();
                        })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null).show();
    }
}
