/*
 * Lists the saved notes inside the ToolListFragment frame; the overrides only supply its texts,
 * icons and colours. bind reads the notes in Notes.sorted order, keeps those that match the
 * current query and adds a card for each. A search field is inserted under the header, and it is
 * shown only once there are at least SEARCH_THRESHOLD notes. Adding, tapping or deleting opens
 * NoteEditor with refresh as the callback, so the list is rebuilt after each change. A long press
 * shares the note.
 */
package com.io.iousd.tools;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.io.iousd.R;
import com.io.iousd.util.AppDateFormat;
import com.io.iousd.util.AppLanguage;

import java.util.ArrayList;

/**
 * Bloc de notas con título y contenido de texto libre.
 */
public class NotesFragment extends ToolListFragment {

    private static final int PREVIEW_CHARS = 180;

    /** Mínimo de notas para que aparezca el buscador. */
    private static final int SEARCH_THRESHOLD = 5;

    /**
     * Current search text. Typing changes it, and updateSearchBar resets it when the bar hides.
     */
    private String query = "";
    private EditText searchField;
    private View searchBar;
    /**
     * True while the code itself clears the field, so the text watcher ignores that change.
     */
    private boolean clearingSearch;

    @Override protected String headerIcon() { return "📝"; }
    @Override protected String title() { return AppLanguage.str(R.string.home_tool_notes); }
    @Override protected String emptyIcon() { return "🗒️"; }
    @Override protected String emptyTitle() { return AppLanguage.str(R.string.note_empty_title); }
    @Override protected String emptySubtitle() { return AppLanguage.str(R.string.note_empty_subtitle); }
    @Override protected String addLabel() { return AppLanguage.str(R.string.note_add); }
    @Override protected void onAdd() { NoteEditor.show(requireContext(), null, this::refresh); }
    @Override protected String subtitle(int count) {
        return count == 0
                ? AppLanguage.str(R.string.note_subtitle_empty)
                : AppLanguage.str(R.string.note_subtitle, count);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view comes with an empty search field, so the query is reset to match it before
        // the base class builds the list.
        query = "";
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout headerParent = (LinearLayout) view.findViewById(R.id.toolHeader).getParent();
        searchBar = buildSearchBar();
        // Index 1 puts the search bar straight after the first child of the header's parent
        // layout.
        headerParent.addView(searchBar, 1);
        return view;
    }

    @NonNull
    private View buildSearchBar() {
        Context context = requireContext();
        LinearLayout wrap = new LinearLayout(context);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(16), dp(12), dp(16), 0);

        EditText field = new EditText(context);
        field.setHint(AppLanguage.str(R.string.note_search_hint));
        field.setSingleLine(true);
        field.setTextSize(14);
        field.setBackgroundResource(R.drawable.bg_search_pill);
        field.setPadding(dp(16), dp(10), dp(16), dp(10));
        field.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Without this guard, the setText("") in updateSearchBar would call refresh()
                // again from inside bind.
                if (clearingSearch) return;
                query = s.toString();
                refresh();
            }
        });
        searchField = field;
        wrap.addView(field, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return wrap;
    }

    @Override
    protected int bind() {
        ArrayList<Notes.Item> notes = Notes.sorted(requireContext());
        // Runs before the loop, so a query cleared here already applies to this pass.
        updateSearchBar(notes.size());
        int shown = 0;
        for (Notes.Item item : notes) {
            if (!Notes.matches(item, query)) continue;
            addNoteCard(item);
            shown++;
        }
        // The "no results" label appears only when notes exist but none match; an empty list adds
        // nothing here.
        if (shown == 0 && !notes.isEmpty()) {
            addSectionLabel(AppLanguage.str(R.string.no_results));
        }
        // Returns the total number of notes, not the number shown: 7 notes with 2 matches returns
        // 7.
        return notes.size();
    }

    /** Muestra el buscador solo con varias notas; al ocultarse limpia el filtro. */
    private void updateSearchBar(int total) {
        // searchBar is null until onCreateView has built it.
        if (searchBar == null) return;
        boolean show = total >= SEARCH_THRESHOLD;
        searchBar.setVisibility(show ? View.VISIBLE : View.GONE);
        // Dropping to, for example, 4 notes while a filter is active clears it; otherwise a hidden
        // filter would keep hiding notes.
        if (!show && !query.isEmpty()) {
            query = "";
            clearingSearch = true;
            searchField.setText("");
            clearingSearch = false;
        }
    }

    private void addNoteCard(Notes.Item item) {
        StringBuilder subtitle = new StringBuilder();
        // Unlike Notes.preview, this keeps line breaks and only cuts at PREVIEW_CHARS. A
        // 200-character text shows its first 180 characters, trimmed, plus "…".
        String preview = item.text == null ? "" : item.text.trim();
        if (!preview.isEmpty()) {
            subtitle.append(preview.length() > PREVIEW_CHARS
                    ? preview.substring(0, PREVIEW_CHARS).trim() + "…"
                    : preview);
        }
        // The time of the last edit goes on its own line below the preview, or stands alone when
        // the text is empty.
        if (item.updated > 0) {
            if (subtitle.length() > 0) subtitle.append("\n");
            subtitle.append("🕓 ").append(AppDateFormat.dateTime(item.updated));
        }

        // Pinned notes get the pin icon, the yellow circle and the pinned badge; other notes get
        // the note icon and the muted circle with no badge.
        addCard(item.pinned ? "📌" : "📝",
                item.pinned ? R.drawable.bg_icon_circle_yellow : R.drawable.bg_icon_circle_muted,
                Notes.displayTitle(item),
                subtitle.toString(),
                item.pinned ? AppLanguage.str(R.string.note_pinned) : null,
                R.color.notes_accent,
                null, null,
                v -> NoteEditor.show(requireContext(), item, this::refresh))
                .setOnLongClickListener(v -> {
                    NoteEditor.share(requireContext(), item);
                    // Returning true consumes the long press, so the tap handler does not also
                    // open the editor.
                    return true;
                });
    }

    @Override protected int headerBackground() { return R.drawable.bg_header_notes; }
    @Override protected int accentColor() { return R.color.notes_accent; }
    @Override protected int headerInfo() { return R.string.note_info; }
}
