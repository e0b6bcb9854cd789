/*
 * Shows a searchable contact book on top of the ToolListFragment list screen, with data read from
 * and written to the Contacts store. On each bind() the contacts are loaded and sorted by name.
 * With a search query they are filtered into a flat list; without one they are grouped into
 * favourites, then built-in kinds, then custom categories, then "other". Every card gets a
 * favourite star and a row of call, WhatsApp, copy and share buttons. Dialogs edit a contact, the
 * default WhatsApp message and custom categories; each saves through Contacts and then calls
 * refresh(). The query field, updated on each keystroke, is the only state the filter reads.
 */
package com.io.iousd.tools;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.io.iousd.R;
import com.io.iousd.util.AppLanguage;
import com.io.iousd.util.ListViewMode;
import com.io.iousd.util.StyledDialogBuilder;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Contact book - delivery riders, workers, shops, others plus any
 * custom category the user invents - each entry dialable, WhatsApp-able,
 * copyable and shareable, with ONE default message that gets prefilled
 * on every "Send via WhatsApp".
 */
public class ContactsFragment extends ToolListFragment {

    /**
     * Name placeholders for the default message. withName replaces both forms whatever the UI
     * language, so a message written under either language still gets the contact's name.
     */
    private static final String NAME_TAG = "{الاسم}";
    private static final String NAME_TAG_EN = "{name}";

    /** Group key for the pinned favourites group. */
    private static final String GROUP_FAVORITES = "favorites";
    /** Group-key prefix for a custom category. */
    private static final String CUSTOM_PREFIX = "c|";
    /** Sentinel for the chip dialogue's "+ new kind" affordance. */
    private static final String NEW_KIND = "new";

    /** The fixed built-in kinds, "other" last. */
    private static final String[] KINDS = {
            "delivery", "worker", "shop",
            "other"
    };

    /**
     * Current search text, written by the search field's watcher and read by bind(). An empty or
     * all-blank value means no filtering.
     */
    private String query = "";
    /**
     * Kept so bind() can hide the search bar while the contact book is empty.
     */
    private View searchBar;

    @Override protected String title() { return AppLanguage.str(R.string.home_tool_contacts); }
    @Override protected String headerIcon() { return "📇"; }
    @Override protected int accentColor() { return R.color.contacts_accent; }
    @Override protected int headerBackground() { return R.drawable.bg_header_contacts; }
    @Override protected int headerInfo() { return R.string.contact_info; }
    @Override protected String emptyIcon() { return "📇"; }
    @Override protected String emptyTitle() { return AppLanguage.str(R.string.contact_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.contact_empty_subtitle); }
    @Override protected String addLabel() { return AppLanguage.str(R.string.contact_add); }
    /**
     * Null means a new contact; showEditor then creates a fresh Contacts.Item.
     */
    @Override protected void onAdd() { showEditor(null); }

    @Override protected String headerAction() { return "✉️"; }
    @Override protected String headerActionDescription() {
        return AppLanguage.str(R.string.contact_default_message);
    }
    @Override protected boolean isHeaderActionOn() {
        // isAdded() is checked first because requireContext() throws once the fragment is
        // detached. The action counts as on only while a default message is stored.
        return isAdded() && Contacts.defaultMessage(requireContext()) != null;
    }
    @Override protected void onHeaderAction() { showDefaultMessage(); }

    @Override protected String subtitle(int total) {
        // A total of zero picks the separate empty-book text; otherwise the count is formatted
        // into the subtitle string.
        return total == 0
                ? AppLanguage.str(R.string.contact_subtitle_empty)
                : AppLanguage.str(R.string.contact_subtitle, total);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup c,
                             @Nullable Bundle savedInstanceState) {
        // The view, and with it the search field, is rebuilt empty, so the stored query is cleared
        // to match the field.
        query = "";
        View root = super.onCreateView(inflater, c, savedInstanceState);
        // Move the header action right before the view-mode toggle.
        View actionButton = root.findViewById(R.id.btnToolHeaderAction);
        View viewMode = root.findViewById(R.id.btnToolViewMode);
        // Assumes the header action and the view-mode toggle share one parent, so the index from
        // that parent is valid for the insert.
        ViewGroup actions = (ViewGroup) actionButton.getParent();
        actions.removeView(actionButton);
        // indexOfChild is read after the removal, so the index is correct even when the button sat
        // before viewMode.
        actions.addView(actionButton, actions.indexOfChild(viewMode));
        // The search bar goes directly below the header.
        LinearLayout parent = (LinearLayout) root.findViewById(R.id.toolHeader).getParent();
        searchBar = buildSearchBar();
        // Index 1 places the search bar right after the header, provided the header is the
        // parent's first child.
        parent.addView(searchBar, 1);
        return root;
    }

    /**
     * Builds a padded vertical wrapper holding one single-line search field. Every text change
     * stores the text in query and triggers refresh().
     */
    private View buildSearchBar() {
        Context ctx = requireContext();
        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), dp(12), dp(16), 0);

        EditText search = new EditText(ctx);
        search.setHint(AppLanguage.str(R.string.contact_search_hint));
        search.setSingleLine(true);
        search.setTextSize(14);
        search.setBackgroundResource(R.drawable.bg_search_pill);
        search.setPadding(dp(16), dp(10), dp(16), dp(10));
        // Text direction follows the locale, so a right-to-left language gets right-aligned hint
        // and input.
        search.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                query = s.toString();
                refresh();
            }
        });
        wrap.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    /** True when the contact matches the search query. */
    private static boolean matches(Contacts.Item item, String query) {
        // Locale.ROOT keeps lowercasing the same on every device locale.
        String q = query.trim().toLowerCase(Locale.ROOT);
        // A query that is blank after trimming matches every contact.
        if (q.isEmpty()) return true;
        for (String field : new String[] { item.name, item.notes, kindLabel(kindOf(item)) }) {
            if (field != null && field.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        // Digits-only match, so the user can find "0300" by typing part
        // of a number from the middle of it.
        String digits = q.replaceAll("[^0-9]", "");
        // Punctuation and spaces are stripped from both sides. For example, the query "03-00"
        // becomes "0300" and matches the phone "03 003 000", whose digits "03003000" contain it. A
        // query with no digits never reaches this comparison as a match.
        return !digits.isEmpty() && item.phone != null
                && item.phone.replaceAll("[^0-9]", "").contains(digits);
    }

    @Override
    protected int bind() {
        ArrayList<Contacts.Item> all =
                Contacts.load(requireContext());
        if (searchBar != null) {
            // With no contacts at all there is nothing to search, so the bar is hidden.
            searchBar.setVisibility(all.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // Contacts with a null name sort as if the name were empty, which places them first.
        all.sort((a, b) -> String.CASE_INSENSITIVE_ORDER
                .compare(a.name != null ? a.name : "", b.name != null ? b.name : ""));

        // A search shows one flat, ungrouped list with no headers. The pinned and group layout
        // below is skipped entirely.
        if (!query.trim().isEmpty()) {
            int shown = 0;
            for (Contacts.Item item : all) {
                if (!matches(item, query)) continue;
                addContactCard(item);
                shown++;
            }
            // When nothing matches, a "no results" label takes the place of the cards.
            if (shown == 0) addSectionLabel(AppLanguage.str(R.string.no_results));
            return all.size();
        }

        // Pinned favourites first, on their own;
        ArrayList<Contacts.Item> favorites = new ArrayList<>();
        for (Contacts.Item item : all) if (item.favorite) favorites.add(item);
        // addGroupHeader's result is used as the group's expanded state. The favourites header is
        // always drawn, but its cards only when it is expanded. A favourite also appears again in
        // its own kind group below.
        if (!favorites.isEmpty()
                && addGroupHeader(GROUP_FAVORITES, AppLanguage.str(R.string.pw_section_favorites),
                String.valueOf(favorites.size()), R.color.fuel_orange, R.color.fuel_orange_container, false)) {
            for (Contacts.Item item : favorites) addContactCard(item);
        }

        // Walks the keys in display order; empty groups get no header.
        for (String key : groupKeys()) {
            ArrayList<Contacts.Item> group = new ArrayList<>();
            for (Contacts.Item item : all) {
                // The comparison ignores case, so a contact whose stored custom name differs only
                // in capitalisation from the category list still lands in that group.
                if (key.equalsIgnoreCase(kindOf(item))) group.add(item);
            }
            if (group.isEmpty()) continue;
            boolean expanded = addGroupHeader(key, kindLabel(key),
                    String.valueOf(group.size()),
                    R.color.contacts_accent, R.color.contacts_container, false);
            // Long-press a custom category's header for rename / delete.
            if (key.startsWith(CUSTOM_PREFIX)) {
                String name = key.substring(CUSTOM_PREFIX.length());
                // The header just added by addGroupHeader is taken to be the container's last
                // child. The group size is captured now, when the list is built.
                listContainer.getChildAt(listContainer.getChildCount() - 1)
                        .setOnLongClickListener(v -> {
                            showCustomKindActions(name, group.size());
                            return true;
                        });
            }
            // A collapsed group shows only its header.
            if (expanded) for (Contacts.Item item : group) addContactCard(item);
        }
        return all.size();
    }

    /** Built-in kinds (minus "other") plus customs, "other" last. */
    private ArrayList<String> groupKeys() {
        ArrayList<String> keys = new ArrayList<>();
        for (String kind : KINDS) {
            if (!"other".equals(kind)) keys.add(kind);
        }
        for (String custom : Contacts.customKinds(requireContext())) {
            keys.add(CUSTOM_PREFIX + custom);
        }
        keys.add("other");
        return keys;
    }

    /** The group key an entry files under. */
    private static String kindOf(Contacts.Item item) {
        // A "custom" kind with a blank custom name falls through. "custom" is not in KINDS, so
        // such an entry files under "other".
        if ("custom".equals(item.kind)
                && item.customKind != null && !item.customKind.trim().isEmpty()) {
            return CUSTOM_PREFIX + item.customKind.trim();
        }
        for (String kind : KINDS) if (kind.equals(item.kind)) return kind;
        // Unknown and null kinds also end up here, since kind.equals(null) is false.
        return "other";
    }

    private static String kindLabel(String kind) {
        // The prefix keeps a custom category named like a built-in apart. A custom "shop" has the
        // key "c|shop" and the label "🏷️ shop", not the built-in shop label.
        if (kind.startsWith(CUSTOM_PREFIX)) {
            return "🏷️ " + kind.substring(CUSTOM_PREFIX.length());
        }
        switch (kind) {
            case "delivery": return AppLanguage.str(R.string.contact_kind_delivery);
            case "worker": return AppLanguage.str(R.string.contact_kind_worker);
            case "shop": return AppLanguage.str(R.string.contact_kind_shop);
            // Covers "other" and any unrecognised key.
            default: return AppLanguage.str(R.string.contact_kind_other);
        }
    }

    private static String kindIcon(String kind) {
        switch (kind) {
            case "delivery": return "🛵";
            case "worker": return "🔧";
            case "shop": return "🏪";
            case "other": return "👤";
            // Custom keys start with "c|", so they never match a case and all share the tag icon.
            default: return "🏷️";
        }
    }

    private static int kindIconBackground(String kind) {
        switch (kind) {
            case "delivery": return R.drawable.bg_icon_circle_orange;
            case "worker": return R.drawable.bg_icon_circle_yellow;
            case "shop": return R.drawable.bg_icon_circle_violet;
            case "other": return R.drawable.bg_icon_circle_blue;
            // Custom categories share the green circle.
            default: return R.drawable.bg_icon_circle_green;
        }
    }

    /**
     * Builds a card through the base class's addCard, then rebuilds it so a button row sits under
     * the content. Tapping the card opens the editor for this same item object.
     */
    private void addContactCard(Contacts.Item item) {
        String kind = kindOf(item);
        StringBuilder info = new StringBuilder();
        // Isolate the number left-to-right so its digits keep their
        // order inside right-to-left text.
        info.append("\u2066").append(item.phone).append("\u2069");
        if (item.notes != null && !item.notes.isEmpty()) {
            info.append("\n").append(item.notes);
        }
        View card = addCard(kindIcon(kind), kindIconBackground(kind),
                item.name, info.toString(), null, R.color.text_secondary,
                null, null, v -> showEditor(item));
        // Must run before the restructuring below: addStarButton finds the content row as the
        // card's first child, which stops being true once content is moved into body.
        addStarButton(card, item);

        ViewGroup cardView = (ViewGroup) card;
        LinearLayout content = (LinearLayout) cardView.getChildAt(0);
        // The content row is detached from the card so it can be nested inside a vertical body. A
        // view can have only one parent at a time.
        cardView.removeView(content);
        // A small bottom padding of 8dp leaves room before the button row.
        content.setPadding(content.getPaddingLeft(), content.getPaddingTop(),
                content.getPaddingRight(), dp(8));

        LinearLayout body = new LinearLayout(requireContext());
        body.setOrientation(LinearLayout.VERTICAL);
        body.addView(content, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(buttonsRow(item), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardView.addView(body);
    }

    /** Adds a ⭐/☆ favourite toggle to the card's content row. */
    private void addStarButton(View card, Contacts.Item item) {
        LinearLayout content = (LinearLayout) ((ViewGroup) card).getChildAt(0);
        Context ctx = requireContext();
        TextView star = new TextView(ctx);
        star.setText(item.favorite ? "⭐" : "☆");
        star.setTextSize(22);
        star.setGravity(Gravity.CENTER);
        star.setTextColor(ContextCompat.getColor(ctx,
                item.favorite ? R.color.fuel_orange : R.color.text_secondary));
        star.setContentDescription(AppLanguage.str(item.favorite
                ? R.string.doc_favorite_remove : R.string.doc_favorite_add));
        TypedValue tv = new TypedValue();
        ctx.getTheme().resolveAttribute(
                android.R.attr.selectableItemBackgroundBorderless, tv, true);
        // The theme's borderless selectable background gives the star a touch ripple without a
        // box.
        star.setBackgroundResource(tv.resourceId);
        star.setOnClickListener(v -> {
            // The in-memory item is flipped first, so the saved copy and the toast both reflect
            // the new state.
            item.favorite = !item.favorite;
            Contacts.save(requireContext(), item);
            Toast.makeText(requireContext(),
                    AppLanguage.str(item.favorite
                            ? R.string.doc_favorite_added : R.string.doc_favorite_removed),
                    Toast.LENGTH_SHORT).show();
            refresh();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(40), dp(40));
        lp.setMarginStart(dp(4));
        // In a vertical row the star goes first, at the end edge;
        // otherwise it is appended.
        boolean vertical = content.getOrientation() == LinearLayout.VERTICAL;
        if (vertical) {
            lp.gravity = Gravity.END;
        }
        // Index 0 places the star above the rest of a vertical row. Otherwise getChildCount()
        // appends it after the existing children.
        content.addView(star, vertical ? 0 : content.getChildCount(), lp);
    }

    /** Call / WhatsApp / copy / share buttons. */
    private LinearLayout buttonsRow(Contacts.Item item) {
        LinearLayout row = new LinearLayout(requireContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(dp(12), 0, dp(12), dp(12));
        // Grid mode shows icons only. The other modes add a label under each icon.
        boolean labels = viewMode() != ListViewMode.GRID;
        // Each call passes null as the label in grid mode, which actionButton treats as icon-only.
        row.addView(actionButton("📞", labels
                        ? AppLanguage.str(R.string.contact_action_call) : null,
                R.color.docs_accent, R.color.docs_container,
                () -> call(item)));
        row.addView(actionButton("💬", labels
                        ? AppLanguage.str(R.string.contact_action_whatsapp) : null,
                R.color.fuel_green, R.color.primary_container,
                () -> whatsapp(item)));
        row.addView(actionButton("📋", labels
                        ? AppLanguage.str(R.string.contact_action_copy) : null,
                R.color.text_secondary, R.color.divider,
                () -> copy(item)));
        row.addView(actionButton("📤", labels
                        ? AppLanguage.str(R.string.contact_action_share) : null,
                R.color.contacts_accent, R.color.contacts_container,
                () -> share(item)));
        return row;
    }

    /** One emoji button; a label beneath it in the label view modes. */
    private TextView actionButton(String icon, String label, int fg, int bg,
                                  Runnable action) {
        Context ctx = requireContext();
        TextView button = new TextView(ctx);
        button.setText(label != null ? icon + "\n" + label : icon);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(label != null ? 12 : 16);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(ContextCompat.getColor(ctx, fg));
        button.setMaxLines(2);
        button.setEllipsize(TextUtils.TruncateAt.END);
        button.setPadding(dp(2), dp(7), dp(2), dp(7));
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ContextCompat.getColor(ctx, bg));
        shape.setCornerRadius(dp(12));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(ContextCompat.getColor(ctx, fg) & 0x00FFFFFF | 0x33000000),
                shape, null));
        // Icon-only buttons fall back to the emoji as their accessibility description.
        button.setContentDescription(label != null ? label : icon);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.setMarginStart(dp(3));
        lp.setMarginEnd(dp(3));
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    private void call(Contacts.Item item) {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + Contacts.dialNumber(item.phone))));
        } catch (Exception ignored) {
            // No dialer installed.
        }
    }

    /**
     * Copies the number, then opens the chat with the default message
     * prefilled.
     */
    private void whatsapp(Contacts.Item item) {
        // A null result means the phone cannot be turned into a WhatsApp number. The user is told,
        // and nothing is copied or opened.
        String number = Contacts.whatsappNumber(item.phone);
        if (number == null) {
            Toast.makeText(requireContext(), AppLanguage.str(R.string.contact_phone_required),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Copy the number too, with a toast saying so.
        ClipboardManager cm = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // Copying is skipped quietly when the clipboard service is unavailable, and the chat still
        // opens.
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("phone", number));
            Toast.makeText(requireContext(),
                    AppLanguage.str(R.string.number_copied, number),
                    Toast.LENGTH_SHORT).show();
        }
        // A null default message stays null through withName and is passed on as such.
        String message = withName(Contacts.defaultMessage(requireContext()), item.name);
        // openWhatsApp reports false when the chat could not be opened, which gets its own toast.
        if (!Contacts.openWhatsApp(requireContext(), number, message)) {
            Toast.makeText(requireContext(), AppLanguage.str(R.string.contact_no_whatsapp),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void copy(Contacts.Item item) {
        ClipboardManager cm = (ClipboardManager) requireContext()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;
        // The raw phone text is copied here, unlike whatsapp(), which copies the converted number.
        cm.setPrimaryClip(ClipData.newPlainText("phone", item.phone));
        Toast.makeText(requireContext(), AppLanguage.str(R.string.number_copied, item.phone),
                Toast.LENGTH_SHORT).show();
    }

    private void share(Contacts.Item item) {
        StringBuilder text = new StringBuilder();
        // The shared text has the name and phone on separate lines, with notes added as a third
        // line only when present.
        text.append("👤 ").append(item.name).append("\n📞 ").append(item.phone);
        if (item.notes != null && !item.notes.isEmpty()) {
            text.append("\n📝 ").append(item.notes);
        }
        // A chooser is always shown, titled with the share label, rather than going straight to a
        // default app.
        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text.toString()),
                AppLanguage.str(R.string.contact_action_share)));
    }

    /**
     * Expands the shared message's {name}/{الاسم} tag to the contact's
     * name - so a plain "hello {name}" reads personally instead of
     * shipping the literal tag.
     */
    private static String withName(String template, String name) {
        // For example, the template "hello {name}" with the name "Sam" gives "hello Sam". A null
        // name removes the tag and leaves "hello ".
        if (template == null) return null;
        if (name == null) name = "";
        return template.replace(NAME_TAG, name).replace(NAME_TAG_EN, name);
    }

    /**
     * Edits the text prefilled on every WhatsApp send. The name tag
     * inserted is {name} in English and the Arabic token otherwise.
     */
    private void showDefaultMessage() {
        Context ctx = requireContext();
        LinearLayout content = ToolUi.form(ctx);
        ToolUi.label(ctx, content, AppLanguage.str(R.string.contact_default_message_label));
        EditText message = ToolUi.field(ctx, content,
                AppLanguage.str(R.string.contact_default_message_hint),
                Contacts.defaultMessage(ctx), InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Only the tag offered for insertion depends on the language. Both tags are expanded on
        // send.
        final String nameTag = AppLanguage.isEnglish() ? NAME_TAG_EN : NAME_TAG;
        ToolUi.pickerRow(ctx, content,
                AppLanguage.str(R.string.contact_default_message_insert_name, nameTag))
                .setOnClickListener(v -> {
                    // A negative selection means the field has no cursor, so the tag is added at
                    // the end. min/max handle a selection dragged backwards, where start is past
                    // end. For example, with "Hi " and no cursor, start and end are both 3 and the
                    // tag is appended.
                    int start = message.getSelectionStart() < 0
                            ? message.getText().length() : message.getSelectionStart();
                    int end = message.getSelectionEnd() < 0
                            ? message.getText().length() : message.getSelectionEnd();
                    message.getText().replace(Math.min(start, end), Math.max(start, end), nameTag);
                    message.requestFocus();
                });
        ToolUi.label(ctx, content, AppLanguage.str(R.string.contact_default_message_note))
                .setTextSize(12);

        StyledDialogBuilder builder = new StyledDialogBuilder(ctx);
        builder.setTitle(AppLanguage.str(R.string.contact_default_message))
                .setView(content)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), (d, which) -> {
                    // The field's text is saved as typed, including an empty string. Clearing the
                    // message is done through the delete button.
                    Contacts.setDefaultMessage(requireContext(), message.getText().toString());
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        // Delete is offered only when a message exists, and passes null to clear it.
        if (Contacts.defaultMessage(ctx) != null) {
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete), (d, which) -> {
                Contacts.setDefaultMessage(requireContext(), null);
                refresh();
            });
        }
        builder.show();
    }

    /** Long-pressed custom-category header: rename or delete it. */
    private void showCustomKindActions(String kind, int count) {
        String[] actions = {
                AppLanguage.str(R.string.contact_kind_rename),
                AppLanguage.str(R.string.contact_kind_delete)
        };
        new StyledDialogBuilder(requireContext())
                .setTitle("🏷️ " + kind)
                .setItems(actions, (d, which) -> {
                    // Item 0 is rename; any other index is delete, matching the order of the
                    // actions array.
                    if (which == 0) showRenameCustomKind(kind);
                    else confirmDeleteCustomKind(kind, count);
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    private void showRenameCustomKind(String oldKind) {
        Context ctx = requireContext();
        LinearLayout form = ToolUi.form(ctx);
        ToolUi.label(ctx, form, AppLanguage.str(R.string.contact_kind_new_name));
        EditText nameField = ToolUi.field(ctx, form,
                AppLanguage.str(R.string.contact_kind_new_hint), oldKind,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nameField.setSelectAllOnFocus(true);

        // The save button gets a null listener here and is rewired after the dialog is shown. The
        // custom click handler can then return early on bad input without the dialog closing.
        AlertDialog dialog = new StyledDialogBuilder(ctx)
                .setTitle(AppLanguage.str(R.string.contact_kind_rename))
                .setView(form)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .create();
        dialog.setOnShowListener(d -> {
            // getButton returns the button only once the dialog is showing, hence the show
            // listener.
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                String newKind = nameField.getText().toString().trim();
                if (newKind.isEmpty()) {
                    nameField.setError(AppLanguage.str(R.string.contact_kind_new_required));
                    return;
                }
                for (String existing : Contacts.customKinds(requireContext())) {
                    // When the new name matches a different existing category ignoring case, that
                    // category's spelling is used, so the two merge instead of coexisting. The old
                    // category itself is skipped, so renaming "gym" to "Gym" keeps the new
                    // capitalisation.
                    if (!existing.equalsIgnoreCase(oldKind) && existing.equalsIgnoreCase(newKind)) {
                        newKind = existing;
                    }
                }
                Contacts.moveCustomKind(requireContext(), oldKind, newKind);
                dialog.dismiss();
                refresh();
            });
        });
        dialog.show();
    }

    private void confirmDeleteCustomKind(String kind, int count) {
        new StyledDialogBuilder(requireContext())
                .setMessage(AppLanguage.str(R.string.contact_kind_delete_confirm, kind, count))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, which) -> {
                    // Null as the target category is passed to moveCustomKind for the deletion.
                    Contacts.moveCustomKind(requireContext(), kind, null);
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }

    /**
     * An existing item is edited in place, but its fields change only after all validation passes.
     */
    private void showEditor(@Nullable Contacts.Item existing) {
        Context ctx = requireContext();
        Contacts.Item item = existing != null ? existing : new Contacts.Item();

        LinearLayout content = ToolUi.form(ctx);
        ToolUi.label(ctx, content, AppLanguage.str(R.string.contact_name));
        EditText name = ToolUi.field(ctx, content,
                AppLanguage.str(R.string.contact_name_hint), item.name,
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        ToolUi.label(ctx, content, AppLanguage.str(R.string.contact_phone));
        EditText phone = ToolUi.field(ctx, content, "03 123 456", item.phone,
                InputType.TYPE_CLASS_PHONE);

        ToolUi.label(ctx, content, AppLanguage.str(R.string.contact_note));
        EditText notes = ToolUi.field(ctx, content,
                AppLanguage.str(R.string.contact_note_hint), item.notes,
                InputType.TYPE_CLASS_TEXT
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        ToolUi.label(ctx, content, AppLanguage.str(R.string.contact_kind));
        ChipGroup kindChips = ToolUi.chipGroup(ctx, content, true);
        // Preselects the chip for the item's current group key; a new item has a null kind, so
        // "other" is preselected.
        String selected = kindOf(item);
        for (String kind : KINDS) {
            ToolUi.chip(ctx, kindChips, kindLabel(kind), kind, kind.equals(selected));
        }
        // Existing custom types as chips too - reusing a name elsewhere
        // should not force the user to retype it.
        for (String custom : Contacts.customKinds(ctx)) {
            String key = CUSTOM_PREFIX + custom;
            // Custom chips are compared ignoring case so a stored name in different capitalisation
            // still preselects its chip.
            ToolUi.chip(ctx, kindChips, kindLabel(key), key, key.equalsIgnoreCase(selected));
        }
        // The new-kind chip is never preselected; its tag is the NEW_KIND sentinel, which no
        // prefixed custom key can equal.
        Chip newKindChip = ToolUi.chip(ctx, kindChips,
                AppLanguage.str(R.string.contact_kind_new), NEW_KIND, false);

        // The new-kind name reveals itself only while its chip is on.
        TextView newKindLabel = ToolUi.label(ctx, content,
                AppLanguage.str(R.string.contact_kind_new_name));
        EditText newKindName = ToolUi.field(ctx, content,
                AppLanguage.str(R.string.contact_kind_new_hint), null,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        newKindLabel.setVisibility(View.GONE);
        newKindName.setVisibility(View.GONE);
        // The reveal runs posted, after the check change.
        Runnable revealNewKind = () -> {
            boolean show = newKindChip.isChecked();
            // Skips the work when visibility already matches. This avoids a repeated requestFocus
            // when the chip is toggled again.
            if ((newKindName.getVisibility() == View.VISIBLE) == show) return;
            newKindLabel.setVisibility(show ? View.VISIBLE : View.GONE);
            newKindName.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show) newKindName.requestFocus();
        };
        // Posting delays the reveal until after the chip group has finished its check change.
        newKindChip.setOnCheckedChangeListener((buttonView, isChecked) ->
                buttonView.post(revealNewKind));

        CheckBox favorite = new CheckBox(ctx);
        favorite.setText(AppLanguage.str(R.string.pw_favorite));
        favorite.setChecked(item.favorite);
        content.addView(favorite);

        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(content);

        StyledDialogBuilder builder = new StyledDialogBuilder(ctx);
        builder.setTitle(AppLanguage.str(existing == null
                        ? R.string.contact_add : R.string.contact_edit))
                .setView(scroll)
                .setPositiveButton(AppLanguage.str(R.string.btn_save), null)
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null);
        if (existing != null) {
            builder.setNeutralButton(AppLanguage.str(R.string.btn_delete),
                    (d, which) -> confirmDelete(existing));
        }
        AlertDialog dialog = builder.create();
        // Same pattern as the rename dialog: the positive button is wired after showing, so
        // validation failures keep the dialog open.
        dialog.setOnShowListener(d -> {
            Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                String n = name.getText().toString().trim();
                if (n.isEmpty()) {
                    name.setError(AppLanguage.str(R.string.tool_name_required));
                    return;
                }
                String num = phone.getText().toString().trim();
                // A contact needs at least three dialable digits.
                if (Contacts.dialNumber(num).replace("+", "").length() < 3) {
                    phone.setError(AppLanguage.str(R.string.contact_phone_required));
                    return;
                }
                // Null when no chip is checked. Item.kind then becomes null, which kindOf files
                // under "other".
                String picked = (String) ToolUi.checkedTag(kindChips);
                String customKind = null;
                if (NEW_KIND.equals(picked)) {
                    String typed = newKindName.getText().toString().trim();
                    if (typed.isEmpty()) {
                        newKindName.setError(
                                AppLanguage.str(R.string.contact_kind_new_required));
                        return;
                    }
                    // Reuse an existing spelling's case instead of
                    // starting a second category over a capitalisation.
                    customKind = typed;
                    for (String known : Contacts.customKinds(requireContext())) {
                        if (known.equalsIgnoreCase(typed)) customKind = known;
                    }
                } else if (picked != null && picked.startsWith(CUSTOM_PREFIX)) {
                    customKind = picked.substring(CUSTOM_PREFIX.length());
                }
                item.name = n;
                item.phone = num;
                // Any custom category is stored as kind "custom" plus its name. Built-in picks
                // store the key itself and clear customKind.
                item.kind = customKind != null ? "custom" : picked;
                item.customKind = customKind;
                item.favorite = favorite.isChecked();
                String note = notes.getText().toString().trim();
                // Blank notes are stored as null, which the card and share text treat as no notes.
                item.notes = note.isEmpty() ? null : note;
                Contacts.save(requireContext(), item);
                // Unfold the groups the saved contact lands in.
                unfoldGroups(kindOf(item),
                        item.favorite ? GROUP_FAVORITES : null);
                dialog.dismiss();
                refresh();
            });
        });
        dialog.show();
    }

    private void confirmDelete(Contacts.Item item) {
        new StyledDialogBuilder(requireContext())
                .setMessage(AppLanguage.str(R.string.tool_delete_confirm, item.name))
                .setPositiveButton(AppLanguage.str(R.string.btn_delete), (d, which) -> {
                    // Deletion is by id, so it applies to the stored record even though item is
                    // the object shown on the card.
                    Contacts.delete(requireContext(), item.id);
                    refresh();
                })
                .setNegativeButton(AppLanguage.str(R.string.btn_cancel), null)
                .show();
    }
}
